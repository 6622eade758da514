// Stand-in for Minecraft 1.21.11's class_3881 (client/render/entity/model/ModelWithArms): plain, called members only.
package net.minecraft;

public interface class_3881 {
    default void method_2803(class_1306 p0, class_4587 p1) { } // setArmAngle
}
