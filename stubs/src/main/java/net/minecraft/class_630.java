// Stand-in for Minecraft 1.21.11's class_630 (client/model/ModelPart): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;

/**
 * A posable part: pivot, angles, scale, its boxes and named children. Rendering only walks the
 * tree with the part transforms (nothing is drawn). A child that the model asks for but does not
 * have is made empty on first request, because the stand-in's entity model layers have no geometry.
 */
public final class class_630 {
    public float field_3657; // pivotX
    public float field_3656; // pivotY
    public float field_3655; // pivotZ
    public float field_3654; // pitch
    public float field_3675; // yaw
    public float field_3674; // roll
    public float field_37938 = 1.0F; // xScale
    public float field_37939 = 1.0F; // yScale
    public float field_37940 = 1.0F; // zScale
    public boolean field_3665 = true; // visible
    public boolean field_38456; // hidden
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;
    private class_5603 defaultTransform = class_5603.field_27701;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.children = new LinkedHashMap<>(children);
    }

    public class_630 method_32086(String name) { // getChild
        // A missing child is made empty and kept; Minecraft's ModelPart throws for a name it
        // lacks.
        return children.computeIfAbsent(name, n -> new class_630(new ArrayList<>(), new LinkedHashMap<>()));
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public void method_33425(float pitch, float yaw, float roll) { field_3654 = pitch; field_3675 = yaw; field_3674 = roll; } // setAngles

    public void setTransform(class_5603 t) {
        field_3657 = t.comp_2997(); field_3656 = t.comp_2998(); field_3655 = t.comp_2999();
        field_3654 = t.pitch(); field_3675 = t.yaw(); field_3674 = t.roll();
        field_37938 = t.xScale(); field_37939 = t.yScale(); field_37940 = t.zScale();
    }

    public void setDefaultTransform(class_5603 t) { defaultTransform = t; }

    public class_5603 method_41921() { return defaultTransform; } // getDefaultTransform

    /** Back to the default transform, this part and its children. */
    public void method_41923() { // resetTransform
        setTransform(defaultTransform);
        for (class_630 child : children.values()) child.method_41923();
    }

    public void method_22703(class_4587 matrices) { // rotate
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F)
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F)
            matrices.method_22905(field_37938, field_37939, field_37940);
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) { // render
        method_22699(matrices, vertices, light, overlay, -1);
    }

    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) { // render
        if (!field_3665 || field_38456) return;
        matrices.method_22903();
        method_22703(matrices);
        for (class_630 child : children.values()) child.method_22699(matrices, vertices, light, overlay, color);
        matrices.method_22909();
    }

    /** Visits every box with the pose it is drawn with and its path ("" for this part, "a/b" below). */
    public void method_35745(class_4587 matrices, class_630.class_6229 consumer) { // forEachCuboid
        forEach(matrices, consumer, "");
    }

    private void forEach(class_4587 matrices, class_6229 consumer, String path) {
        if (cuboids.isEmpty() && children.isEmpty()) return;
        matrices.method_22903();
        method_22703(matrices);
        class_4587.class_4665 entry = matrices.method_23760();
        for (int i = 0; i < cuboids.size(); i++) consumer.method_35746(entry, path, i, cuboids.get(i));
        for (Map.Entry<String, class_630> child : children.entrySet())
            child.getValue().forEach(matrices, consumer, path.isEmpty() ? child.getKey() : path + "/" + child.getKey());
        matrices.method_22909();
    }

    public static class class_628 { // Cuboid
        public final float field_3645; // minX
        public final float field_3644; // minY
        public final float field_3643; // minZ
        public final float field_3648; // maxX
        public final float field_3647; // maxY
        public final float field_3646; // maxZ

        public class_628(float x, float y, float z, float sizeX, float sizeY, float sizeZ, float extraX, float extraY, float extraZ) {
            field_3645 = x - extraX; field_3644 = y - extraY; field_3643 = z - extraZ;
            field_3648 = x + sizeX + extraX; field_3647 = y + sizeY + extraY; field_3646 = z + sizeZ + extraZ;
        }
    }

    @FunctionalInterface
    public static interface class_6229 { // CuboidConsumer
        void method_35746(class_4587.class_4665 entry, String path, int index, class_628 cuboid);
    }
}
