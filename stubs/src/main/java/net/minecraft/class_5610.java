// Stand-in for Minecraft 1.21.11's class_5610 (client/model/ModelPartData): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A part as declared: its boxes, its transform and its named children. */
public class class_5610 {
    private final List<class_5606.Box> boxes;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(List<class_5606.Box> boxes, class_5603 transform) {
        this.boxes = boxes;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) { // addChild
        class_5610 child = new class_5610(builder.method_32107(), transform);
        children.put(name, child);
        return child;
    }

    public class_5610 getChild(String name) { return children.get(name); }

    /** Builds the part tree. */
    public class_630 createPart(int textureWidth, int textureHeight) {
        List<class_630.class_628> cuboids = new ArrayList<>();
        // Only position, size and growth reach each baked cuboid. The texture size, and each box's
        // uv and mirror flag, are dropped, whereas the game uses them to lay out face texture
        // coordinates.
        for (class_5606.Box box : boxes) cuboids.add(box.bake());
        Map<String, class_630> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.createPart(textureWidth, textureHeight)));
        class_630 part = new class_630(cuboids, parts);
        part.setDefaultTransform(transform);
        part.setTransform(transform);
        return part;
    }
}
