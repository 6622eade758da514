/*
 * Draws one of four buddy models (allay, enchanting book, axolotl or snow golem) for a figure and
 * returns a Seat that places the figure on or under it. Both drawing entry points first call
 * make(), which builds the shared models once and measures the allay. ride() derives a scale from
 * the figure height, pushes a pose transform, fills the reused state object inside the draw
 * callback, then sets the seat and the figure's limb pose. The static models and states are shared
 * by every buddy, so each draw sets all the fields it relies on again. book() draws the enchanting
 * book on its own with the same model.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendKind;

import net.minecraft.class_10000;
import net.minecraft.class_10042;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_557;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_5772;
import net.minecraft.class_583;
import net.minecraft.class_608;
import net.minecraft.class_7308;
import net.minecraft.class_7833;
import net.minecraft.class_9996;

/**
 * Draws the buddies that carry or hold the figure: allay, enchanting book, axolotl and
 * snow golem, each animated from the {@linkplain FriendsWorld.Mimi Mimi} clock, and
 * returns the seat the figure is placed on.
 */
final class FriendHangers {

    /** Leg length as a fraction of the figure's height, taken off when it sits. */
    private static final float LEGS = 5f / 16f;

    private static final class_2960 ALLAY = tex("allay/allay");
    private static final class_2960 BOOK  = tex("enchanting_table_book");
    private static final class_2960 SNOW_GOLEM = tex("snow_golem");

    /** Axolotl textures; one is picked per buddy from its seed. */
    private static final class_2960[] AXOLOTLS = {
            tex("axolotl/axolotl_lucy"), tex("axolotl/axolotl_lucy"),
            tex("axolotl/axolotl_gold"), tex("axolotl/axolotl_cyan"),
            tex("axolotl/axolotl_lucy"), tex("axolotl/axolotl_wild"),
            tex("axolotl/axolotl_gold"), tex("axolotl/axolotl_blue"),
    };

    /**
     * Null until make() runs; allay being non-null is the only check that all four models exist.
     */
    private static class_7308 allay;
    private static class_5772 axolotl;
    private static class_608 golem;
    private static class_557 book;

    /**
     * One state object per model is reused for every buddy and frame, so each draw callback
     * rewrites its fields.
     */
    private static final class_9996 ALLAY_STATE = new class_9996();
    private static final class_10000 AXOLOTL_STATE = new class_10000();
    private static final class_10042 GOLEM_STATE = new class_10042();

    private static float allayLow;    // bottom of the allay's body box at rest

    private FriendHangers() {}

    /**
     * For example, "allay/allay" gives the path textures/entity/allay/allay.png.
     */
    private static class_2960 tex(String path) {
        return class_2960.method_60656("textures/entity/" + path + ".png");
    }

    /** Whether this class draws the given kind. */
    static boolean drawsHere(FriendKind k) {
        // Must list exactly the kinds that ride() handles; any other kind falls to the empty
        // default branch.
        return k == FriendKind.ALLAY || k == FriendKind.BOOK
                || k == FriendKind.AXOLOTL || k == FriendKind.SNOW_GOLEM;
    }

    /**
     * Lazy, once-only setup that reads the client's entity model set, so the client must already
     * be running before either drawing method is called.
     */
    private static void make() {
        if (allay != null) return;
        class_5599 models = class_310.method_1551().method_31974();
        allay = new class_7308(models.method_32072(class_5602.field_38455));
        axolotl = new class_5772(models.method_32072(class_5602.field_28383));
        golem = new class_608(models.method_32072(class_5602.field_27656));
        book = new class_557(models.method_32072(class_5602.field_27685));

        // State that stays the same every frame is set once here.
        ALLAY_STATE.field_61821 = 0;
        AXOLOTL_STATE.field_61821 = 0;
        GOLEM_STATE.field_61821 = 0;
        AXOLOTL_STATE.field_53264 = 1;
        AXOLOTL_STATE.field_53263 = 0;
        AXOLOTL_STATE.field_53261 = 0;

        // Measure the allay's body at rest to know how far it hangs below its origin.
        class_4587 m = new class_4587();
        // The measuring pose mirrors X and Y and shifts down 1.501, so b[1] below is the lowest Y
        // of the body box in model space.
        m.method_46416(0f, 0f, 0f);
        m.method_22905(-1f, -1f, 1f);
        m.method_46416(0f, -1.501f, 0f);
        allay.method_42732(ALLAY_STATE);
        float[] b = FriendMounts.box(allay.method_63512(), m, "body");
        // A min Y at or above 1.7014117E38 is treated as no body box being found, and 0.25 is used
        // instead.
        allayLow = b[1] < 1.7014117E38f ? b[1] : 0.25f;
    }

    private static float sin(float x) {
        return (float) Math.sin(x);
    }

    /**
     * Draws the buddy for {@code m} and poses the figure on it; returns where the
     * figure sits.
     */
    static FriendMounts.Seat ride(ArsenalStage stage, FriendsWorld.Mimi m,
            float x, float y, float z, float h, FriendFigure.Pose pose, int light, float dt) {
        make();
        // The scale is 1 when the figure height is 0.34; h = 0.68 gives s = 2.
        float s = h / 0.34f;
        float t = m.age;
        // Speed is capped at 1 only from above; a speed of 0.8 gives 0.5 and 3 gives 1.
        float gait = Math.min(1f, m.speed / 1.6f);
        FriendMounts.Seat seat = new FriendMounts.Seat();

        // The seat starts at the given spot and yaw, and each branch overrides only what it
        // changes.
        seat.x = x;
        seat.y = y;
        seat.z = z;
        seat.yaw = m.yaw;
        float yaw = m.yaw;

        switch (m.kind) {
            case ALLAY -> {
                // The allay flies above and holds the figure up by the arms.
                float sway = 6f * sin(t * 1.5f + m.seed) + 4f * gait * sin(t * 0.7f);
                float float_ = 0.05f * s * sin(t * 2.3f);
                float s2 = 0.95f * s;
                // Subtracting the measured body bottom (scaled by s2) keeps that bottom at 1.5h +
                // 0.07s above y plus the bob, whatever the model's own offset.
                float lift = y + float_ + 1.5f * h + 0.07f * s - allayLow * s2;
                float spin = t * 20f;
                float tilt = 8f * gait;   // leans forward with speed

                // The yaw and forward tilt are applied about the allay's own point by translating
                // there and back, because FriendMounts.ride is given world coordinates.
                stage.pose.method_22903();
                stage.pose.method_46416(x, lift, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(tilt));
                stage.pose.method_46416(-x, -lift, -z);
                // Drawn full bright.
                FriendMounts.ride(stage, allay, ALLAY_STATE, ALLAY, 15728880,
                        x, lift, z, 180f, s2, () -> {
                            ALLAY_STATE.field_53328 = spin;
                            ALLAY_STATE.field_53450 = spin * 0.2f;
                            ALLAY_STATE.field_53451 = 0.3f + 0.5f * gait;
                            ALLAY_STATE.field_53240 = 0f;
                            ALLAY_STATE.field_53237 = false;
                            ALLAY_STATE.field_53238 = false;
                            ALLAY_STATE.field_53448 = 0f;
                            ALLAY_STATE.field_53447 = 0f;
                        }, "body", null);
                stage.pose.method_22909();

                // The seat follows only the bob and not the lift, so the figure hangs below the
                // allay.
                seat.y = y + float_;
                seat.roll = sway;
                seat.pitch = -tilt * 0.5f;

                // Limb values are in radians, as headPitch shows; -2.75 raises both arms overhead
                // toward the allay.
                pose.leftArmX = -2.75f;
                pose.rightArmX = pose.leftArmX;
                pose.rightArmZ = 0.55f;
                pose.leftArmZ = -0.55f;
                pose.rightLegX = 0.3f * sin(t * 2.1f);
                pose.leftLegX = -0.3f * sin(t * 2.1f + 0.4f);
                pose.headPitch = (float) Math.toRadians(10d);

                // A chance of dt·6 per frame gives about six glints per second; from dt = 1/6
                // upward, every frame glints.
                if (stage.random.nextFloat() < dt * 6f)
                    FriendsWorld.glint(stage.camX + x, stage.camY + lift + 0.2f * s2, stage.camZ + z,
                            0xFF9FE8FF, 0.025f * s, 0.15f);
            }

            case BOOK -> {
                // The figure sits on the floating book.
                float hover = 0.05f * s * sin(t * 1.6f + m.seed);
                float bank = 4f * sin(t * 1.1f) + 6f * gait;
                float item = 1f * s;
                // A short page flip at the start of every six-second cycle.
                float lc = frac(t / 6f + m.seed);
                float left = lc < 0.12f ? Math.max(0f, Math.min(1f, lc / 0.12f)) : 0f;
                float right = 0f;
                float lift = y + hover;

                // The yaw, the bank and the two 90° turns lay the book flat; the scale comes last
                // so the translation stays unscaled.
                stage.pose.method_22903();
                stage.pose.method_46416(x, lift, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-bank));
                // Laid flat.
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(90f));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(90f));
                stage.pose.method_22905(item, item, item);
                class_557.class_11650 bookRot =
                        new class_557.class_11650(t * 20f, left, right, 1f);
                stage.collector.method_73483(stage.pose,
                        class_12249.method_75994(BOOK), (em, buf) -> {
                            book.method_17073(bookRot);
                            book.method_62100(FriendMounts.stack(em), buf, light,
                                    class_4608.field_21444, 0xFFFFFFFF);
                        });
                stage.pose.method_22909();

                // With h = 0.34 and s = 1, the seat lands at lift + 0.07 − 0.10625, putting the
                // thighs on the cover.
                seat.y = lift + 0.07f * item - LEGS * h;   // the cover on the thighs
                seat.pitch = -bank;

                pose.sit();
                pose.leftArmX = -0.4f;
                pose.rightArmX = pose.leftArmX;
                pose.rightArmZ = 0.35f;
                pose.leftArmZ = -0.35f;

                if (stage.random.nextFloat() < dt * 5f) {
                    int tint = stage.random.nextBoolean() ? 0xFFB9A8FF : 0xFFFFF0B0; // page motes
                    FriendsWorld.glint(stage.camX + x, stage.camY + lift + 0.05f,
                            stage.camZ + z, tint, 0.022f * item, -0.25f);
                }
            }

            case AXOLOTL -> {
                // The phase advances with speed divided by scale, so a larger axolotl cycles more
                // slowly at the same speed.
                m.phase += dt * m.speed * 4f / s;
                float aScale = 0.85f * s;
                // floorMod keeps the index in 0..7 even for negative seeds; a seed of 0.5 gives 6
                // (gold). The duplicates weight lucy at 3/8 and gold at 2/8.
                class_2960 tex = AXOLOTLS[Math.floorMod((int) (m.seed * 13), AXOLOTLS.length)];
                float spin = t * 20f;
                float gill = gait;
                // The returned body box lets sitOn place the figure on the axolotl's back.
                float[] b = FriendMounts.ride(stage, axolotl, AXOLOTL_STATE, tex, light,
                        x, y, z, yaw, aScale, () -> {
                            AXOLOTL_STATE.field_53328 = spin;
                            AXOLOTL_STATE.field_53262 = gill;
                            AXOLOTL_STATE.field_53264 = 1f;
                            AXOLOTL_STATE.field_53263 = 0f;
                            AXOLOTL_STATE.field_53261 = 0f;
                            AXOLOTL_STATE.field_53448 = 0f;
                            AXOLOTL_STATE.field_53447 = 0f;
                        }, "body", null);
                FriendMounts.sitOn(seat, b, h);   // on the back
                FriendMounts.straddle(pose);       // one leg each side
                pose.leftArmX = -0.75f;
                pose.rightArmX = pose.leftArmX;
                pose.rightArmZ = 0.2f;
                pose.leftArmZ = -0.2f;
            }

            case SNOW_GOLEM -> {
                // The figure sits on a carved pumpkin placed on the golem's head.
                float drift = 0.36f * s;
                float roll = 3f * sin(t * 1.8f + m.seed) * (0.3f + gait);
                // The abs keeps the bob upward only, and gait makes it zero when standing still.
                float head = 0.015f * s * Math.abs(sin(t * 6f)) * gait;
                float aim = 12f * sin(t * 0.5f + m.seed);
                float spin = t * 20f;

                stage.pose.method_22903();
                stage.pose.method_46416(x, y, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
                stage.pose.method_46416(-x, -y, -z);
                // The head yaw aim is also taken off the pumpkin's yaw below, so the pumpkin turns
                // with the head.
                float[] b = FriendMounts.ride(stage, golem, GOLEM_STATE, SNOW_GOLEM, light,
                        x, y + head, z, 180f, drift, () -> {
                            GOLEM_STATE.field_53328 = spin;
                            GOLEM_STATE.field_53447 = aim;
                            GOLEM_STATE.field_53448 = 0f;
                        }, "head", null);
                stage.pose.method_22909();

                // Centre of the head box, where the pumpkin goes.
                float cx = (b[0] + b[3]) / 2f;
                // With s = 1, drift = 0.36, so the pumpkin size is 0.225 and its centre sits
                // 0.03375 above the middle of the head box.
                float cy = (b[1] + b[4]) / 2f + 3f / 32f * drift;
                float cz = (b[2] + b[5]) / 2f;
                float pk = 20f / 32f * drift;
                stage.block(class_2246.field_10147.method_9564(), cx, cy, cz, pk,
                        180f - yaw - aim, 0f, roll, light);

                seat.x = cx;
                seat.z = cz;
                // This is the pumpkin's top face minus leg length, plus a small gap that scales
                // with s.
                seat.y = cy + pk / 2f - LEGS * h + 0.005f * s;
                seat.roll = -roll * 0.6f;
                pose.sit();
                pose.leftLegX = -1.1f;
                pose.rightLegX = -1.1f;
                pose.leftArmX = 0.25f;
                pose.rightArmX = 0.25f;
                pose.rightArmZ = 0.55f;
                pose.leftArmZ = -0.55f;
                // Snow glints appear only above gait 0.2, that is, a speed over 0.32.
                if (gait > 0.2f && stage.random.nextFloat() < dt * 12f)
                    FriendsWorld.glint(stage.camX + x, stage.camY + y + 0.03, stage.camZ + z,
                            0xFFF4F8FF, 0.03f * s, 0.3f);
            }
            // Kinds that are not drawn here return the unchanged seat and draw nothing.
            default -> {
            }
        }
        return seat;
    }

    /**
     * Draws the enchanting book on its own at the given place, turn and scale, its
     * pages flipping with {@code t}.
     */
    static void book(ArsenalStage stage, float x, float y, float z, float yaw, float h,
            float t, float alpha, int light) {
        make();
        // Left and right are half a cycle apart, with a period of 4 in t; each ramp is clamped to
        // 0..1, so a phase of 0.5 gives 0.5.
        float lc = frac(t * 0.25f + 0.25f);
        float left = Math.max(0f, Math.min(1f, (lc * 1.6f) - 0.3f));
        float right = Math.max(0f, Math.min(1f, frac((t * 0.25f) + 0.75f) * 1.6f - 0.3f));

        stage.pose.method_22903();
        stage.pose.method_46416(x, y, z);
        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(90f - yaw));
        stage.pose.method_22907(class_7833.field_40718.rotationDegrees(30f));
        // Here h is used directly as the scale, unlike the s that ride() derives from the figure
        // height.
        stage.pose.method_22905(h, h, h);

        class_557.class_11650 state =
                new class_557.class_11650(t * 20f, left, right, alpha);
        stage.collector.method_73483(stage.pose, class_12249.method_75994(BOOK), (em, buf) -> {
            book.method_17073(state);
            book.method_62100(FriendMounts.stack(em), buf, light,
                    class_4608.field_21444, 0xFFFFFFFF);
        });
        stage.pose.method_22909();
    }

    /**
     * The result is always in [0,1), also for negatives: -0.25 gives 0.75.
     */
    private static float frac(float f) {
        return f - (float) Math.floor(f);
    }
}
