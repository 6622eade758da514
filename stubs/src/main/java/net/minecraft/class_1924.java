// Stand-in for Minecraft 1.21.11's class_1924 (world/EntityView): plain, called members only.
package net.minecraft;

public interface class_1924 {
    default java.util.List method_18456() { return null; } // getPlayers
    default class_1657 method_18470(java.util.UUID p0) { return null; } // getPlayerByUuid
    default java.util.List method_8390(Class p0, class_238 p1, java.util.function.Predicate p2) { return null; } // getEntitiesByClass
}
