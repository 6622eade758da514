// Stand-in for Minecraft 1.21.11's class_3881 (client/render/entity/model/ModelWithArms): plain, called members only.
package net.minecraft;

/** A model that can move the pose to one of its hands. */
public interface class_3881<S extends class_10017> {
    void method_2803(S state, class_1306 arm, class_4587 matrices); // setArmAngle
}
