// Stand-in for Minecraft 1.21.11's class_3959 (world/RaycastContext): plain, called members only.
package net.minecraft;

public class class_3959 {
    private final class_243 start, end;
    private final class_3959.class_3960 shapeType;
    private final class_3959.class_242 fluidHandling;
    private final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3959.class_3960 shapeType, class_3959.class_242 fluidHandling, class_1297 entity) {
        this.start = start; this.end = end; this.shapeType = shapeType; this.fluidHandling = fluidHandling; this.entity = entity;
    }

    public class_243 start() { return start; }
    public class_243 end() { return end; }
    public class_3959.class_3960 shapeType() { return shapeType; }
    public class_3959.class_242 fluidHandling() { return fluidHandling; }
    public class_1297 entity() { return entity; }

    /**
     * Minecraft also has SOURCE_ONLY and WATER modes.
     */
    public static enum class_242 { // FluidHandling
        field_1348, // NONE
        field_1347 // ANY
    }

    /**
     * Minecraft also has OUTLINE and FALLDAMAGE_RESETTING shapes.
     */
    public static enum class_3960 { // ShapeType
        field_17558, // COLLIDER
        field_23142 // VISUAL
    }
}
