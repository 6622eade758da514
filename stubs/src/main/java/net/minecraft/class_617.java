// Stand-in for Minecraft 1.21.11's class_617 (client/render/entity/model/VexEntityModel): plain, called members only.
package net.minecraft;

public class class_617 extends class_583<class_10078> implements class_3881<class_10078> {
    public class_617(class_630 root) { super(root); }

    @Override public void method_2803(class_10078 state, class_1306 arm, class_4587 matrices) {
        root.method_32086("body").method_22703(matrices);
        root.method_32086("body").method_32086(arm == class_1306.field_6182 ? "left_arm" : "right_arm").method_22703(matrices);
    }
}
