/*
 * Stages a summoning in which a figure fades in inside a beam of light at a point ahead of the
 * eye, holds the tool in its hand and then presents it floating in front of itself. Every timing
 * value comes from SkinCourier for the current scene time, so draw, events and tool can be called
 * in any order for any time. setUp must run before the first draw, since it builds both player
 * models and picks the skin. The last drawn tool position is kept in world coordinates, so the
 * camera can follow it even after it moves.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.SkinCourier;

import net.minecraft.class_10055;
import net.minecraft.class_1068;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Summoning scene in which a courier figure appears in a beam of light ({@link SkinCourier}),
 * holds the tool and then presents it in front of itself.
 */
final class CourierScene implements Summoning {

    private static final int GOLD = 0xFFFFD27A;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Built once in setUp and reused for later scenes; figure picks one by the skin's slimArms
     * flag.
     */
    private class_591 wide, slim;
    private final class_10055 state = new class_10055();
    private class_2960 skin = class_1068.method_62620().comp_1626().comp_3627();
    private boolean slimArms;
    /** Last drawn position of the tool, in world coordinates. */
    private final double[] hand = new double[3];
    private boolean handKnown;

    @Override public float ahead() { return 1.0F; }
    @Override public float headroom() { return 3.0F; }

    @Override
    public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        if (wide == null) {
            wide = new class_591(class_310.method_1551().method_31974().method_32072(class_5602.field_27577), false);
            slim = new class_591(class_310.method_1551().method_31974().method_32072(class_5602.field_27581), true);
        }
        state.field_53543 = true;
        state.field_53544 = true;
        state.field_53545 = true;
        state.field_53546 = true;
        state.field_53530 = true;
        state.field_53531 = true;
        // Forgets the previous scene's tool position, so tool falls back to the figure's footing
        // until the first frame draws it.
        handKnown = false;
        chooseSkin();
    }

    private void chooseSkin() {
        ShowSkin.Look look = ShowSkin.choose();
        skin = look.texture();
        slimArms = look.slim();
    }

    /**
     * Passes the same colour as both ends of WorldQuads.mix, so only the fade argument changes the
     * result.
     */
    private static int alpha(int color, float fade) { return WorldQuads.mix(color, color, 0f, fade); }

    /** Where the figure stands at the given time: on the ground ahead of the eye. */
    private static double[] standing(ArsenalStage stage, float seconds) {
        // For example, with the eye at x 10, z 20, ahead direction (0, 1) and step 3, the figure
        // stands at x 10, z 23, with y taken from the stage's ground cell there.
        float step = SkinCourier.standing(seconds);
        double x = stage.eyeX + stage.aheadX * step;
        double z = stage.eyeZ + stage.aheadZ * step;
        return new double[]{x, stage.cellAt(x, z), z};
    }

    /** The tool's position relative to the camera: where it was last drawn, or else above the
     *  figure's footing. */
    @Override
    public float[] tool(ArsenalStage stage, float freshnessSeconds) {
        // The fourth component is always 1.
        if (handKnown) return new float[] {(float) (hand[0] - stage.camX), (float) (hand[1] - stage.camY), (float) (hand[2] - stage.camZ), 1f};
        double[] at = standing(stage, freshnessSeconds);
        // Before anything is drawn, the tool is assumed to be 1.1 above where the figure stands at
        // the given time.
        return new float[] {(float) (at[0] - stage.camX), (float) (at[1] + 1.1 - stage.camY), (float) (at[2] - stage.camZ), 1f};
    }

    /** Rising motes around the figure while the light is on, plus sparks and a shockwave at two
     *  fixed moments. */
    @Override
    public void events(ArsenalStage stage, float timeSeconds, float frameSeconds) {
        float fade = SkinCourier.light(timeSeconds);
        // Spawns at most one mote per frame. At 60 frames per second, quality 1 and full light the
        // chance is about 0.67 per frame, roughly 40 motes a second. Once the product exceeds 1,
        // the one-per-frame cap limits the rate.
        if (fade > 0.05F && stage.random.nextFloat() < frameSeconds * 40f * ArsenalStage.quality() * fade) {
            double[] at = standing(stage, timeSeconds);
            double turn = stage.random.nextDouble() * Math.PI * 2.0;
            float spread = 0.5F + stage.random.nextFloat() * 0.4F;
            // Motes start at a random angle, 0.5 to 0.9 out from the figure and up to 1.8 above
            // its feet.
            ArsenalStage.Bit bit = stage.add(9, at[0] + Math.sin(turn) * spread, at[1] + stage.random.nextFloat() * 1.8F, at[2] + Math.cos(turn) * spread);
            bit.vy = 0.8F + stage.random.nextFloat() * 1.2F;
            bit.look(1.0F, 0.09F, 0.03F, 0xFFFFF4D0, 0xFFD27A);
        }
        if (Summoning.passed(stage, timeSeconds, 0.3F) || Summoning.passed(stage, timeSeconds, 7.7F)) {
            double[] at = standing(stage, timeSeconds);
            stage.sparks(at[0], at[1] + 1.0, at[2], 30, 3.0F, 0xFFFFF4D0, GOLD, 0.08F, 0.6F);
            stage.shockwave(at[0], at[1], at[2], 2.5F, 0.5F, GOLD);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float timeSeconds) {
        double[] at = standing(stage, timeSeconds);
        // All drawing below works relative to the camera.
        float x = (float) (at[0] - stage.camX);
        float y = (float) (at[1] - stage.camY);
        float z = (float) (at[2] - stage.camZ);
        float light = SkinCourier.light(timeSeconds);
        if (light > 0.01F) {
            float[] base = {x, y, z};
            float[] top = {x, y + 2.8F, z};
            // A wide faint gold beam and a narrower, brighter white core, both 2.8 tall. Width and
            // opacity scale with the light, and the ground ring grows from radius 0.9 to 1.2.
            stage.beam(base, top, 0.9F * light, alpha(GOLD, 0.45F * light));
            stage.beam(base, top, 0.35F * light, alpha(WHITE, 0.6F * light));
            stage.groundRing(x, y + 0.04F, z, 0.9F + 0.3F * light, alpha(GOLD, 0.8F * light));
        }
        float present = SkinCourier.present(timeSeconds);
        // The beam can show before the figure does. The shadow and figure wait until present rises
        // above 0.01.
        if (present <= 0.01F) return;
        WorldQuads.ground(stage.shaded(ShowEffects.SOFT), x, y + 0.02F, z, 0.55F, alpha(0xFF000000, 0.35F * present));
        figure(stage, timeSeconds, x, y, z, present);
    }

    /** The courier on the player model with the chosen skin, posed from
     *  {@link de.alvera.preiswaechter.draw.arsenal.SkinCourier#limbs}. */
    private void figure(ArsenalStage stage, float timeSeconds, float x, float y, float z, float present) {
        class_591 model = slimArms ? slim : wide;
        // The scene time is converted at 20 per second before the model sets itself up from state.
        state.field_53328 = timeSeconds * 20f;
        model.method_62110(state);
        float[] pose = SkinCourier.limbs(timeSeconds);
        // The limb values are written after method_62110, so the SkinCourier pose holds whatever
        // that setup assigned to them.
        model.field_3401.field_3654 = pose[0];   // right arm
        model.field_3401.field_3675 = pose[1];
        model.field_3401.field_3674 = pose[2];
        model.field_27433.field_3654 = pose[3];  // left arm
        model.field_27433.field_3675 = pose[4];
        model.field_27433.field_3674 = pose[5];
        model.field_3392.field_3654 = pose[6];   // legs and head
        model.field_3397.field_3654 = pose[7];
        model.field_3398.field_3654 = pose[8];
        model.field_3398.field_3675 = 0f;
        // turn the figure towards the eye
        double eyeX = stage.eyeX, eyeZ = stage.eyeZ;
        // Angle in degrees from the figure's world position to the eye, used to face the figure
        // toward it.
        float toward = (float) Math.toDegrees(Math.atan2(eyeX - (x + stage.camX), eyeZ - (z + stage.camZ)));
        int light = lightAt(stage, x, y + 1f, z, SkinCourier.light(timeSeconds));
        int tint = alpha(WHITE, present);
        class_4587 matrix = stage.pose;
        matrix.method_22903();
        matrix.method_46416(x, y, z);
        matrix.method_22907(class_7833.field_40716.rotationDegrees(toward + 180f));
        // Translating up, rotating by pose[9] and translating back makes the lean pivot 0.75 above
        // the feet rather than at them.
        float arm = 0.75f;   // pivot height of the lean
        matrix.method_46416(0f, arm, 0f);
        matrix.method_22907(class_7833.field_40714.rotationDegrees(pose[9]));
        matrix.method_46416(0f, -arm, 0f);
        // For example, the scale grows from 0.85 times 0.9375, about 0.80, at present 0 to 0.9375
        // at present 1.
        float scale = 0.85F + 0.15F * present;
        matrix.method_22905(scale * 0.9375F, scale * 0.9375F, scale * 0.9375F);
        // The flip of x and y and the shift down by 1.501 turn the model's downward-built
        // coordinates upright, with its feet on the point.
        matrix.method_22905(-1f, -1f, 1f);
        matrix.method_46416(0f, -1.501f, 0f);
        // The callback gets a frame pose and copies it into a fresh stack, because the model
        // render takes a stack, not a single pose.
        stage.collector.method_73483(matrix, class_12249.method_76000(skin), (frame, buffer) ->
            model.method_62100(stack(frame), buffer, light, class_4608.field_21444, tint));
        // the tool sits in the right hand until it is presented; its position is kept for the camera
        boolean offered = SkinCourier.offering(timeSeconds) >= 0.5F;
        // This runs only while the tool is held and the offering has not passed its halfway mark;
        // from then on presented draws it instead.
        if (SkinCourier.holding(timeSeconds) && !offered) {
            matrix.method_22903();
            model.method_72859(state, class_1306.field_6183, matrix);
            matrix.method_22907(class_7833.field_40714.rotationDegrees(-90f));
            matrix.method_22907(class_7833.field_40716.rotationDegrees(180f));
            matrix.method_46416(0.0625f, 0.125f, -0.625f);
            stage.held(21, stage.tool, matrix, true);
            // Transforming the origin gives the tool's camera-relative position, and adding the
            // camera turns it into world coordinates.
            Vector3f head = matrix.method_23760().method_23761().transformPosition(new Vector3f());
            hand[0] = head.x + stage.camX;
            hand[1] = head.y + stage.camY;
            hand[2] = head.z + stage.camZ;
            handKnown = true;
            matrix.method_22909();
        }
        matrix.method_22909();
        // Runs after the figure's pose is popped, because presented places the tool from
        // camera-relative coordinates alone.
        if (SkinCourier.holding(timeSeconds) && offered) presented(stage, timeSeconds, x, y, z, toward);
    }

    /** The tool floating in front of the figure, with a pulsing glow ({@link ArsenalGlow#overlay}). */
    private void presented(ArsenalStage stage, float timeSeconds, float x, float y, float z, float yaw) {
        double radians = Math.toRadians(yaw);
        float reach = 0.62f;
        // The tool sits 0.62 along the facing direction at height 1.22. For example, yaw 0 gives
        // sin 0 and cos 1, so it sits at z plus 0.62. It bobs by 0.02 while the glow pulses
        // between 0.20 and 0.40.
        float gx = x + (float) Math.sin(radians) * reach;
        float gy = y + 1.22f;
        float gz = z + (float) Math.cos(radians) * reach;
        float bob = 0.02f * Ease.sin(timeSeconds * 3f);
        float pulse = 0.30f + 0.10f * Ease.sin(timeSeconds * 4f);
        stage.item(21, stage.tool, gx, gy + bob, gz, 0.9f, yaw, 0f, 45f,
            ArsenalGlow.overlay(stage.material, pulse));
        stage.light(gx, gy, gz, 0.80f, alpha(GOLD, 0.35f));
        hand[0] = gx + stage.camX;
        hand[1] = gy + stage.camY;
        hand[2] = gz + stage.camZ;
        handKnown = true;
    }

    /** The world's light at a camera-relative point, brightened by the beam and never below 4. */
    private int lightAt(ArsenalStage stage, float x, float y, float z, float bright) {
        // Packed value returned when there is no level to sample.
        if (stage.level == null) return 0xF000F0;
        class_2338 at = class_2338.method_49637(x + stage.camX, y + stage.camY, z + stage.camZ);
        int block = stage.level.method_8314(class_1944.field_9282, at);
        int sky = stage.level.method_8314(class_1944.field_9284, at);
        // For example, block light 2 under half beam brightness becomes max(2, round(7.5) = 8, 4)
        // = 8, while sky light is only raised to 4.
        return class_765.method_23687(Math.max(Math.max(block, Math.round(15f * bright)), 4), Math.max(sky, 4));
    }

    /** A fresh matrix stack holding a copy of the given pose. */
    private static class_4587 stack(class_4587.class_4665 source) {
        class_4587 copy = new class_4587();
        // Both the position matrix and the normal matrix are copied, so lighting normals match the
        // pose.
        copy.method_23760().method_23761().set(source.method_23761());
        copy.method_23760().method_23762().set(source.method_23762());
        return copy;
    }
}
