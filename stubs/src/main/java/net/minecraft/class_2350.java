// Stand-in for Minecraft 1.21.11's class_2350 (util/math/Direction): plain, called members only.
package net.minecraft;

public enum class_2350 implements class_3542 {
    field_11033("down", 0, -1, 0), // DOWN
    field_11036("up", 0, 1, 0), // UP
    field_11043("north", 0, 0, -1), // NORTH
    field_11035("south", 0, 0, 1), // SOUTH
    field_11039("west", -1, 0, 0), // WEST
    field_11034("east", 1, 0, 0); // EAST

    private final String id;
    private final int dx, dy, dz;

    class_2350(String id, int dx, int dy, int dz) { this.id = id; this.dx = dx; this.dy = dy; this.dz = dz; }

    public int method_10148() { return dx; } // getOffsetX
    public int method_10164() { return dy; } // getOffsetY
    public int method_10165() { return dz; } // getOffsetZ
    /**
     * A new vector is built on each call here, while Minecraft returns the one the direction
     * keeps.
     */
    public class_2382 method_62675() { return new class_2382(dx, dy, dz); } // getVector
    public class_2350 method_10153() { return values()[ordinal() ^ 1]; } // getOpposite
    /**
     * For up or down, the exception comes from the counterclockwise step, so its message names
     * CCW, unlike Minecraft's Y-rotation message.
     */
    public class_2350 method_10170() { // rotateYClockwise
        return method_10160().method_10153();
    }
    public class_2350 method_10160() { // rotateYCounterclockwise
        return switch (this) {
            case field_11043 -> field_11039;
            case field_11039 -> field_11035;
            case field_11035 -> field_11034;
            case field_11034 -> field_11043;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }
    public class_2350.class_2351 method_10166() { // getAxis
        return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }
    /** The horizontal direction a yaw in degrees faces. */
    public static class_2350 fromYaw(double yaw) {
        int i = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
        return new class_2350[] {field_11035, field_11039, field_11043, field_11034}[i];
    }
    @Override public String method_15434() { return id; } // asString
    @Override public String toString() { return id; }

    public static enum class_2351 implements class_3542, java.util.function.Predicate<class_2350> { // Axis
        field_11048("x"), field_11052("y"), field_11051("z");

        private final String id;

        class_2351(String id) { this.id = id; }

        @Override public boolean test(class_2350 d) { return d != null && d.method_10166() == this; }
        @Override public String method_15434() { return id; } // asString
    }
}
