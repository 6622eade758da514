// Stand-in for Minecraft 1.21.11's class_10008 (client/render/entity/state/CatEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10008 extends class_10024 {
    public class_2960 field_53297; // texture
    public class_1767 field_53299; // collarColor
}
