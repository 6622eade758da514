// Stand-in for Minecraft 1.21.11's class_1291 (entity/effect/StatusEffect): plain, called members only.
package net.minecraft;

public class class_1291 {
    public class_2561 method_5560() { return null; } // getName
    public boolean method_5573() { return false; } // isBeneficial
}
