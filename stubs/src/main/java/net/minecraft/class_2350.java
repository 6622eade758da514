// Stand-in for Minecraft 1.21.11's class_2350 (util/math/Direction): plain, called members only.
package net.minecraft;

public enum class_2350 implements class_3542 {
    field_11033, field_11036, field_11043;
    public class_2350 field_11034; // EAST
    public class_2350 field_11035; // SOUTH
    public class_2350 field_11039; // WEST
    public int method_10148() { return 0; } // getOffsetX
    public class_2350 method_10153() { return null; } // getOpposite
    public class_2350 method_10160() { return null; } // rotateYCounterclockwise
    public int method_10164() { return 0; } // getOffsetY
    public int method_10165() { return 0; } // getOffsetZ
    public class_2350.class_2351 method_10166() { return null; } // getAxis
    public class_2382 method_62675() { return null; } // getVector
    public static enum class_2351 implements class_3542, java.util.function.Predicate {
        field_11048, field_11052;
        public class_2350.class_2351 field_11051; // Z
    }
}
