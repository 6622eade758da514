package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10034;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_630;

/** Biped body whose right arm is aimed along a given direction rather than hanging at the side. */
final class TitanModel extends class_572<class_10034> {

    TitanModel(class_630 root) {
        super(root);
    }

    /** Render state carrying the arm aim and the pose of the other parts. */
    static final class State extends class_10034 {
        /** Direction the aimed arm points along. */
        float armX;
        float armY = 1;
        float armZ;
        float armLength = 1;
        float lift;
        float headYaw;
        float headPitch;
        /** Added to the arm pitch, radians. */
        float tremble;
    }

    @Override
    public void method_17087(class_10034 state) {
        super.method_17087(state);
        if (!(state instanceof State s)) {
            return;
        }
        float x = s.armX;
        float y = s.armY;
        float z = s.armZ;
        // A near-zero direction leaves the arm rotation as the base pose set it.
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        float pitch;
        float yaw;
        if (len > 1.0E-4f) {
            float nx = x / len;
            float ny = y / len;
            float nz = z / len;
            // Pitch is the angle from +Y, clamped into acos's domain against rounding; (0,1,0)
            // gives pitch 0.
            pitch = (float) Math.acos(Math.max(-1f, Math.min(1f, ny)));
            yaw = (float) Math.atan2(nx, nz);
            field_3401.field_3654 = pitch + s.tremble;
            // Straight along +Y the yaw is undefined, so it is zeroed.
            field_3401.field_3675 = pitch < 0.001f ? 0 : yaw;
            field_3401.field_3674 = 0;
        }
        field_3401.field_37939 = s.armLength;
        field_27433.field_3654 = -0.6f * s.lift;
        field_27433.field_3675 = 0;
        field_27433.field_3674 = -0.5f * s.lift;
        field_3392.field_3654 = 0;
        field_3397.field_3654 = 0;
        field_3398.field_3654 = s.headPitch;
        field_3398.field_3675 = s.headYaw;
    }

    /** Everything but the aimed arm. */
    void renderWithoutArm(class_4587.class_4665 pose, class_4588 consumer) {
        field_3401.field_3665 = false;
        // 0x00F000F0 is full block and sky light, so the body draws at full brightness.
        method_62100(stack(pose), consumer, 0x00F000F0, class_4608.field_21444, -1);
        // Visibility is switched back on, because the shared model would otherwise stay hidden for
        // renderArm.
        field_3401.field_3665 = true;
    }

    /** The aimed arm on its own, in whatever pose {@link #method_17087} left it. */
    void renderArm(class_4587.class_4665 pose, class_4588 consumer) {
        field_3401.method_22698(stack(pose), consumer, 0x00F000F0, class_4608.field_21444);
    }

    /** A transform stack carrying just a pose. */
    private static class_4587 stack(class_4587.class_4665 pose) {
        class_4587 stack = new class_4587();
        // Only the pose matrix and normal matrix are copied into a fresh stack.
        stack.method_23760().method_23761().set(pose.method_23761());
        stack.method_23760().method_23762().set(pose.method_23762());
        return stack;
    }
}
