// Stand-in for Minecraft 1.21.11's class_239 (util/hit/HitResult): plain, called members only.
package net.minecraft;

public abstract class class_239 {
    public class_239.class_240 method_17783() { return null; } // getType
    public class_243 method_17784() { return null; } // getPos
    public static enum class_240 {
        field_1332;
        public class_239.class_240 field_1331; // ENTITY
        public class_239.class_240 field_1333; // MISS
    }
}
