// Stand-in for Minecraft 1.21.11's class_584 (client/render/entity/model/ParrotEntityModel): plain, called members only.
package net.minecraft;

public class class_584 extends class_583 {
    public static enum class_585 {
        field_3462, field_3463, field_3465;
    }
}
