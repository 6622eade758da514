/*
 * Submits a scaled ender dragon model with its eyes to a render queue. The model and both render
 * types are created on the first call and reused after that. Each call fills a fresh render state
 * with the age and the negated trail offsets. It then builds a pose from position, yaw, pitch,
 * roll and size, and queues the body pass and the eye pass with the same state and pose.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10015;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_625;
import net.minecraft.class_7833;

/**
 * A small ender dragon drawn with vanilla's model, its body bent along a trail
 * of offsets.
 */
final class MiniDragon {
    private static final class_2960 SKIN = class_2960
            .method_60656("textures/entity/enderdragon/dragon.png");
    private static final class_2960 EYES = class_2960
            .method_60656("textures/entity/enderdragon/dragon_eyes.png");
    /** Base scale of the model. */
    static final float SCALE = 0.034f;
    private static final float BODY_Y = 2.5f;
    private static final float BODY_Z = -0.5f;
    /** Length of the trail along the spine. */
    static final int HISTORY = 26;
    /**
     * Shared by all calls; null until the first submit that passes the amount check.
     */
    private static class_625 model;
    private static class_1921 skin, eyes;

    private MiniDragon() {}

    static void submit(class_11785 queue, float x, float y, float z,
                       float yaw, float pitch, float roll, float ageTicks,
                       float amount, float[] trail) {
        // An amount at or below 0.01 draws nothing and leaves the model unloaded.
        if (amount <= 0.01f) return;
        if (model == null) {
            var loader = class_310.method_1551().method_31974();
            model = new class_625(loader.method_32072(
                    class_5602.field_27562));
            skin = class_12249.method_75994(SKIN);
            eyes = class_12249.method_76014(EYES);
        }
        var state = new class_10015();
        state.field_53313 = ageTicks;
        state.field_53320 = 0;
        state.field_61820 = 0xF000F0;
        state.field_61821 = 0;
        // Fed in reverse order of the trail.
        for (int i = trail.length - 1; i >= 0; i--) {
            // Each offset is negated before it is added.
            state.field_53321.method_61483(0, -trail[i]);
        }
        var pose = new class_4587();
        pose.method_46416(x, y, z);
        // Rotations are in degrees, applied as yaw, then pitch, then roll.
        pose.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        pose.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
        // amount scales the base size; at 0.5 the model is drawn at 0.017.
        float grow = SCALE * amount;
        pose.method_22905(grow, grow, grow);
        // Centre the body, then flip into model space.
        pose.method_46416(0, -BODY_Y, -BODY_Z);
        pose.method_46416(0, 0, 1);
        // Negating x and y turns the pose over into the model's own axes.
        pose.method_22905(-1, -1, 1);
        pose.method_46416(0, -1.501f, 0);
        queue.method_73490(model, state, pose, skin, 0xF000F0,
                class_4608.field_21444, -1, null, 0, null);
        // The eyes, drawn over the body.
        queue.method_73489(model, state, pose, eyes, 0xF000F0,
                class_4608.field_21444, 0, null);
    }
}
