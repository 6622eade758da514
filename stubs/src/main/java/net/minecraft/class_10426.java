// Stand-in for Minecraft 1.21.11's class_10426 (client/render/entity/state/ArmedEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10426 extends class_10042 {
    public class_1306 field_55303; // mainArm
    public class_572.class_573 field_55304 = class_572.class_573.field_3409; // rightArmPose
    public final class_10444 field_55305 = new class_10444(); // rightHandItemState
    public class_572.class_573 field_55306 = class_572.class_573.field_3409; // leftArmPose
    public final class_10444 field_55307 = new class_10444(); // leftHandItemState
}
