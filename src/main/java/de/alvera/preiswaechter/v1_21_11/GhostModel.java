package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10078;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_617;
import net.minecraft.class_7833;

/**
 * Draws the spirit as a {@code class_617} with the vex skin: a tinted body pass and a glow pass
 * over it, scaled by clarity and turned by yaw.
 */
final class GhostModel {
    private GhostModel() {
    }

    private static final class_2960 SKIN = class_2960
            .method_60656("textures/entity/illager/vex.png");
    /**
     * Base size of the figure, multiplied by clarity.
     */
    private static final float SCALE = 1.05f;

    /**
     * How far, in scaled units, the body is lowered below the given position.
     */
    private static final float BODY_Y = 0.55f;
    private static class_617 model;
    private static class_1921 body;
    private static class_1921 glow;

    /**
     * Draws the spirit with its default body and glow colours.
     */
    static void submit(class_11785 queue, float x, float y, float z, float yaw, float clarity,
            float age, boolean hurt) {
        submit(queue, x, y, z, yaw, clarity, age, hurt, 0x9C6DFFA0, 0x5530FF80);
    }

    static void submit(class_11785 queue, float x, float y, float z, float yaw, float clarity,
            float age, boolean hurt, int bodyArgb, int glowArgb) {
        // Clarity at or below 0.01 would shrink the figure to nothing, so nothing is drawn.
        if (clarity <= 0.01f) {
            return;
        }
        // The model and render types are built on first draw and reused after that.
        if (model == null) {
            model = new class_617(class_310.method_1551().method_31974().method_32072(class_5602.field_27674));
            body = class_12249.method_76000(SKIN);
            glow = class_12249.method_76014(SKIN);
        }

        class_10078 state = new class_10078();
        state.field_53328 = age;
        state.field_53604 = hurt;
        // Full bright.
        state.field_61820 = 0xF000F0;
        state.field_61821 = 0;

        class_4587 matrices = new class_4587();
        matrices.method_46416(x, y, z);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        float scale = SCALE * clarity;
        matrices.method_22905(scale, scale, scale);
        // Lower the body so the given position sits within it rather than at its feet.
        matrices.method_46416(0f, -BODY_Y, 0f);
        // Flips X and Y and shifts by the model's 1.501 height offset, so the entity model, built
        // upside down around its feet, stands upright at the origin.
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_46416(0.0f, -1.5010f, 0.0f);

        // Body pass, then the glow pass over it.
        queue.method_73490((class_3879) model, state, matrices, body, 0xF000F0,
                class_4608.field_21444, bodyArgb, null, 0, null);
        queue.method_73490((class_3879) model, state, matrices, glow, 0xF000F0,
                class_4608.field_21444, glowArgb, null, 0, null);
    }
}
