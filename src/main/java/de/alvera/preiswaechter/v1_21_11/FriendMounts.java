/*
 * Draws a Mimi's mount for one frame and returns where and how its rider should sit. The main ride
 * method switches on mimi.kind. Most model mounts go through the generic ride helper: frame places
 * the model, the setup fills the shared state, box measures a named part, and sitOn centres the
 * seat on top of it. The shaped mounts draw FriendShapes meshes, or nothing at all, and set the
 * seat height directly. make builds the models once, and one render state per kind is kept in
 * static fields, so every Mimi of a kind reuses the same state object.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendKind;

import java.util.Optional;

import net.minecraft.class_10007;
import net.minecraft.class_10012;
import net.minecraft.class_10017;
import net.minecraft.class_10033;
import net.minecraft.class_10043;
import net.minecraft.class_10055;
import net.minecraft.class_10057;
import net.minecraft.class_10065;
import net.minecraft.class_10068;
import net.minecraft.class_10070;
import net.minecraft.class_10085;
import net.minecraft.class_11259;
import net.minecraft.class_11260;
import net.minecraft.class_11262;
import net.minecraft.class_11577;
import net.minecraft.class_11651;
import net.minecraft.class_11679;
import net.minecraft.class_12249;
import net.minecraft.class_1767;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_4997;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_563;
import net.minecraft.class_578;
import net.minecraft.class_583;
import net.minecraft.class_590;
import net.minecraft.class_5955;
import net.minecraft.class_602;
import net.minecraft.class_624;
import net.minecraft.class_630;
import net.minecraft.class_7751;
import net.minecraft.class_7833;
import net.minecraft.class_8185;
import net.minecraft.class_889;
import net.minecraft.class_9947;

import org.joml.Vector3f;

/**
 * Mimis ride mounts: vanilla entity models or own shapes. For the model mounts the rider gets back
 * where the back of the mount is, so the body sits on it instead of hovering above the middle.
 */
final class FriendMounts {

    /**
     * Holds only static members and is not instantiated.
     */
    private FriendMounts() {}

    /**
     * Builds a texture id from a short path, for example "wolf/wolf_tame" becomes
     * "textures/entity/wolf/wolf_tame.png".
     */
    private static class_2960 tex(String path) {
        return class_2960.method_60656("textures/entity/" + path + ".png");
    }

    /**
     * Resolved once at class load. Some entries, such as the markings, carpet, collar, harness and
     * eyes, are extra layers drawn over a base model.
     */
    private static final class_2960 HORSE = tex("horse/horse_creamy");
    private static final class_2960 HORSE_MARKS = tex("horse/horse_markings_white");
    private static final class_2960 CAMEL = tex("camel/camel");
    private static final class_2960 LLAMA = tex("llama/white");
    private static final class_2960 LLAMA_CARPET = tex("equipment/llama_body/light_blue");
    private static final class_2960 WOLF = tex("wolf/wolf_tame");
    private static final class_2960 WOLF_COLLAR = tex("wolf/wolf_collar");
    private static final class_2960 BEAR = tex("bear/polarbear");
    private static final class_2960 GHAST = tex("ghast/happy_ghast");
    private static final class_2960 GHAST_HARNESS = tex("equipment/happy_ghast_body/light_blue_harness");
    private static final class_2960 GOLEM = tex("copper_golem/copper_golem");
    private static final class_2960 GOLEM_EYES = tex("copper_golem/copper_golem_eyes");
    private static final class_2960 SNIFFER = tex("sniffer/sniffer");
    private static final class_2960 STRIDER = tex("strider/strider");
    private static final class_2960 SHULKER = tex("shulker/shulker_pink");
    private static final class_2960 DOLPHIN = tex("dolphin");
    private static final class_2960 ELYTRA = tex("equipment/wings/elytra");

    /**
     * Null until make runs. horse doubles as the built flag, so make has to assign every model in
     * the same pass.
     */
    private static class_9947 horse;
    private static class_7751 camel;
    private static class_578 llama;
    private static class_578 llamaCarpet;
    private static class_624 wolf;
    private static class_590 bear;
    private static class_11260 ghast;
    private static class_11259 harness;
    private static class_11651 golem;
    private static class_8185 sniffer;
    private static class_4997 strider;
    private static class_602 shulker;
    private static class_889 dolphin;
    private static class_563 elytra;

    /**
     * One render state per kind, shared by every Mimi of that kind. Because draws are deferred,
     * each deferred draw sets its animation fields again right before rendering.
     */
    private static final class_10033 HORSE_STATE = new class_10033();
    private static final class_10007 CAMEL_STATE = new class_10007();
    private static final class_10043 LLAMA_STATE = new class_10043();
    private static final class_10085 WOLF_STATE = new class_10085();
    private static final class_10057 BEAR_STATE = new class_10057();
    private static final class_11262 GHAST_STATE = new class_11262();
    private static final class_11679 GOLEM_STATE = new class_11679();
    private static final class_10068 SNIFFER_STATE = new class_10068();
    private static final class_10070 STRIDER_STATE = new class_10070();
    private static final class_10065 SHULKER_STATE = new class_10065();
    private static final class_10012 DOLPHIN_STATE = new class_10012();
    private static final class_10055 ELYTRA_STATE = new class_10055();

    /**
     * Called at the start of every ride. It returns at once after the first build. It needs the
     * client's baked model set from class_310.method_1551().method_31974().
     */
    private static void make() {
        if (horse != null) return;
        class_5599 baked = class_310.method_1551().method_31974();
        horse = new class_9947(baked.method_32072(class_5602.field_52964));
        camel = new class_7751(baked.method_32072(class_5602.field_52957));
        llama = new class_578(baked.method_32072(class_5602.field_52983));
        llamaCarpet = new class_578(baked.method_32072(class_5602.field_52984));
        wolf = new class_624(baked.method_32072(class_5602.field_53004));
        bear = new class_590(baked.method_32072(class_5602.field_52981));
        ghast = new class_11260(baked.method_32072(class_5602.field_59956));
        harness = new class_11259(baked.method_32072(class_5602.field_59958));
        golem = new class_11651(baked.method_32072(class_5602.field_61688));
        sniffer = new class_8185(baked.method_32072(class_5602.field_52999));
        strider = new class_4997(baked.method_32072(class_5602.field_55119));
        // The shulker root is fetched separately so its "head" child can have field_3665 cleared
        // before the model wraps it.
        class_630 shellRoot = baked.method_32072(class_5602.field_27596);
        shellRoot.method_32086("head").field_3665 = false;
        shulker = new class_602(shellRoot);
        dolphin = new class_889(baked.method_32072(class_5602.field_52969));
        elytra = new class_563(baked.method_32072(class_5602.field_27559));
        // Zeroes field_61821 on eleven of the states. ELYTRA_STATE is not in the list and keeps
        // its constructed value.
        for (class_10017 state : new class_10017[] {HORSE_STATE, CAMEL_STATE, LLAMA_STATE, WOLF_STATE,
                BEAR_STATE, GHAST_STATE, GOLEM_STATE, SNIFFER_STATE, STRIDER_STATE, SHULKER_STATE, DOLPHIN_STATE})
            state.field_61821 = 0;
        // Fixed wolf fields. The collar tint in ride reuses the same class_1767.field_7954 value.
        // The 1.4F here is overwritten every wolf frame with 1.3F + 0.25F * tail.
        WOLF_STATE.field_53630 = WOLF;
        WOLF_STATE.field_53631 = class_1767.field_7954;
        WOLF_STATE.field_53626 = 1.4F;
        GOLEM_STATE.field_61811 = class_5955.class_5811.field_28704;
        GOLEM_STATE.field_61812 = class_11577.field_61292;
        GOLEM_STATE.field_62049 = Optional.empty();
        SHULKER_STATE.field_53571 = class_2350.field_11033;
        // field_53457 is set only on these eight states. Golem, ghast, shulker and elytra keep
        // their defaults.
        LLAMA_STATE.field_53457 = true;
        HORSE_STATE.field_53457 = true;
        CAMEL_STATE.field_53457 = true;
        BEAR_STATE.field_53457 = true;
        WOLF_STATE.field_53457 = true;
        SNIFFER_STATE.field_53457 = true;
        STRIDER_STATE.field_53457 = true;
        DOLPHIN_STATE.field_53457 = true;
    }

    /**
     * Float wrapper for Math.sin. Every caller passes radians built from time, phase or seed.
     */
    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    /** Whether this kind is a mount drawn by this class. */
    static boolean drawsHere(FriendKind kind) {
        // Depends on enum declaration order. Every constant from PONY through ELYTRA inclusive
        // counts as drawn here, so reordering FriendKind or adding a kind inside or outside that
        // span changes the answer.
        return kind.ordinal() >= FriendKind.PONY.ordinal() && kind.ordinal() <= FriendKind.ELYTRA.ordinal();
    }

    /**
     * Result of ride. x, y and z use the same camera-relative space as camX, camY and camZ. yaw,
     * pitch and roll are in degrees. shown is cleared only by the shulker branch, while the lid is
     * nearly shut.
     */
    static final class Seat {
        float x, y, z;
        float yaw;
        float pitch;
        float roll;
        boolean shown = true;
    }

    /**
     * Leg length as a fraction of rider size. Subtracting LEGS * live from a surface height puts
     * the hips, not the feet, on it; for example, live 0.34 gives 0.10625.
     */
    private static final float LEGS = 0.3125F;

    /** Draws the mount and places the rider. live is the rider's size. */
    static Seat ride(ArsenalStage stage, FriendsWorld.Mimi mimi, float camX, float camY, float camZ, float live,
                     FriendFigure.Pose pose, int light, float dt) {
        // Builds the models on first use. scale is 1 at rider size 0.34, so 0.68 doubles every
        // mount size such as 0.62F * scale.
        make();
        float scale = live / 0.34F;
        float time = mimi.age;
        // Capped walk amount, for example speed 0.8 gives 0.5, and any speed of 1.6 or more gives
        // 1.
        float stride = Math.min(1.0F, mimi.speed / 1.6F);
        Seat seat = new Seat();
        seat.x = camX;
        seat.y = camY;
        seat.z = camZ;
        seat.yaw = mimi.yaw;
        // Kept apart from seat.yaw because the skateboard branch turns the rider while the board
        // still follows heading.
        float heading = mimi.yaw;

        switch (mimi.kind) {
            case PONY -> {
                // Dividing by scale makes a bigger mount step more slowly at the same speed. For
                // example, dt 0.05, speed 1 and scale 1 add 0.2 to the phase.
                mimi.phase += dt * mimi.speed * 4.0F / scale;
                float phase = mimi.phase;
                float move = stride;
                // Grazing only while nearly stopped. The clamped sine makes it come and go, and
                // the seed keeps Mimis out of step.
                float graze = mimi.speed < 0.1F ? Math.max(0.0F, sin(time * 0.3F + mimi.seed)) : 0.0F;
                // The cheer reaction starts only after cheerDelay has run out and is capped at 1.
                float angry = mimi.cheer > 0.0F && mimi.cheerDelay <= 0.0F ? Math.min(1.0F, mimi.cheer) : 0.0F;
                // The values are copied into effectively final locals because the setup lambda
                // runs again inside the deferred draw, possibly after other Mimis have changed the
                // shared HORSE_STATE.
                float[] back = ride(stage, horse, HORSE_STATE, HORSE, light, camX, camY, camZ, heading,
                        0.62F * scale, () -> {
                            HORSE_STATE.field_53450 = phase;
                            HORSE_STATE.field_53451 = move;
                            HORSE_STATE.field_53349 = graze;
                            HORSE_STATE.field_53350 = angry;
                            HORSE_STATE.field_53348 = true;
                            HORSE_STATE.field_53328 = time * 20.0F;
                        }, "body", HORSE_MARKS);
                sitOn(seat, back, live);
                straddle(pose);
                pose.leftArmX = -0.9F; pose.rightArmX = -0.9F;
            }
            case CAMEL -> {
                mimi.phase += dt * mimi.speed * 3.0F / scale;
                float phase = mimi.phase;
                float move = stride;
                float[] back = ride(stage, camel, CAMEL_STATE, CAMEL, light, camX, camY, camZ, heading,
                        0.55F * scale, () -> {
                            CAMEL_STATE.field_53450 = phase;
                            CAMEL_STATE.field_53451 = move;
                            CAMEL_STATE.field_53328 = time * 20.0F;
                        }, "body", null);
                sitOn(seat, back, live);
                // The roll is scaled by move, so a standing camel (move 0) does not sway; at full
                // stride it rocks by up to 4 degrees.
                seat.roll = 4.0F * sin(mimi.phase * 0.7F) * move;
                straddle(pose);
                pose.leftArmX = -0.6F; pose.rightArmX = -0.6F;
                pose.rightArmZ = 0.25F; pose.leftArmZ = -0.25F;
            }
            case LLAMA -> {
                mimi.phase += dt * mimi.speed * 4.0F / scale;
                float phase = mimi.phase;
                float move = stride;
                float[] back = ride(stage, llama, LLAMA_STATE, LLAMA, light, camX, camY, camZ, heading,
                        0.65F * scale, () -> {
                            LLAMA_STATE.field_53450 = phase;
                            LLAMA_STATE.field_53451 = move;
                            LLAMA_STATE.field_53328 = time * 20.0F;
                        }, "body", null);
                // The carpet is drawn with its own model but in the same frame and with
                // LLAMA_STATE, so it sits on the llama.
                stage.pose.method_22903();
                frame(stage, camX, camY, camZ, heading, 0.65F * scale);
                model(stage, llamaCarpet, LLAMA_STATE, LLAMA_CARPET, light, -1);
                stage.pose.method_22909();
                sitOn(seat, back, live);
                straddle(pose);
                pose.leftArmX = -0.9F; pose.rightArmX = -0.9F;
            }
            case WOLF -> {
                mimi.phase += dt * mimi.speed * 6.0F / scale;
                float phase = mimi.phase;
                float move = stride;
                // While still, the wolf sits whenever the sine is above -0.2, which is a little
                // over half of each cycle, and stands for the rest.
                boolean sitting = mimi.speed < 0.15F && sin(time * 0.2F + mimi.seed) > -0.2F;
                // The tail wags faster while standing (14) than while sitting (9).
                float tail = sin(time * (sitting ? 9 : 14));
                float[] back = ride(stage, wolf, WOLF_STATE, WOLF, light, camX, camY, camZ, heading,
                        0.95F * scale, () -> {
                            WOLF_STATE.field_53450 = phase;
                            WOLF_STATE.field_53451 = move;
                            WOLF_STATE.field_53625 = sitting;
                            WOLF_STATE.field_53626 = 1.3F + 0.25F * tail;
                            WOLF_STATE.field_53627 = sitting ? 0.2F * sin(time * 1.3F) : 0.0F;
                            WOLF_STATE.field_53328 = time * 20.0F;
                        }, "body", null);
                stage.pose.method_22903();
                frame(stage, camX, camY, camZ, heading, 0.95F * scale);
                // Draws the collar over the wolf. OR-ing 0xFF000000 forces full alpha onto the
                // colour from method_7787.
                model(stage, wolf, WOLF_STATE, WOLF_COLLAR, light, 0xFF000000 | class_1767.field_7954.method_7787());
                stage.pose.method_22909();
                sitOn(seat, back, live);
                straddle(pose);
                pose.leftArmX = -0.7F; pose.rightArmX = -0.7F;
            }
            case POLAR_BEAR -> {
                mimi.phase += dt * mimi.speed * 4.0F / scale;
                float phase = mimi.phase;
                float move = stride;
                // Same gated, capped cheer value as the pony's.
                float rear = mimi.cheer > 0.0F && mimi.cheerDelay <= 0.0F ? Math.min(1.0F, mimi.cheer) : 0.0F;
                float[] back = ride(stage, bear, BEAR_STATE, BEAR, light, camX, camY, camZ, heading,
                        0.65F * scale, () -> {
                            BEAR_STATE.field_53450 = phase;
                            BEAR_STATE.field_53451 = move;
                            BEAR_STATE.field_53550 = rear;
                            BEAR_STATE.field_53328 = time * 20.0F;
                        }, "body", null);
                sitOn(seat, back, live);
                // Leans the rider 25 degrees to match the seated pose on the bear's back.
                seat.pitch = 25.0F;
                pose.sit();
                pose.leftArmX = -1.3F; pose.rightArmX = -1.3F;
                pose.rightArmZ = 0.5F; pose.leftArmZ = -0.5F;
            }
            case COPPER_GOLEM -> {
                mimi.phase += dt * mimi.speed * 5.0F / scale;
                float phase = mimi.phase;
                // The rider sits on the "head" part here, not on "body".
                float[] back = ride(stage, golem, GOLEM_STATE, GOLEM, light, camX, camY, camZ, heading,
                        0.8F * scale, () -> {
                            GOLEM_STATE.field_53450 = phase;
                            GOLEM_STATE.field_53451 = stride;
                            GOLEM_STATE.field_53328 = time * 20.0F;
                        }, "head", null);
                stage.pose.method_22903();
                frame(stage, camX, camY, camZ, heading, 0.8F * scale);
                // The eyes are a separate deferred draw with a fixed light of 0xF000F0 instead of
                // the scene light. They animate through method_72839 without rerunning the setup.
                stage.collector.method_73483(stage.pose, class_12249.method_76014(GOLEM_EYES),
                        (pose2, out) -> {
                            golem.method_72839(GOLEM_STATE);
                            golem.method_62100(stack(pose2), out, 0xF000F0, class_4608.field_21444, -1);
                        });
                stage.pose.method_22909();
                sitOn(seat, back, live);
                pose.sit();
                // The 1.5 radian offset keeps the two dangling legs swinging out of step.
                pose.rightLegX = -1.0F + 0.2F * sin(time * 2.0F);
                pose.leftLegX = -1.0F + 0.2F * sin(time * 2.0F + 1.5F);
                pose.leftArmX = 0.3F; pose.rightArmX = 0.3F;
                pose.rightArmZ = 0.5F; pose.leftArmZ = -0.5F;
            }
            case SNIFFER -> {
                mimi.phase += dt * mimi.speed * 3.0F / scale;
                float phase = mimi.phase;
                float move = stride;
                // Shared by the model state and the glint below, so the sniffing pose and its
                // particles start at the same speed.
                boolean still = mimi.speed < 0.15F;
                float[] back = ride(stage, sniffer, SNIFFER_STATE, SNIFFER, light, camX, camY, camZ, heading,
                        0.5F * scale, () -> {
                            SNIFFER_STATE.field_53450 = phase;
                            SNIFFER_STATE.field_53451 = move;
                            SNIFFER_STATE.field_53576 = still;
                            SNIFFER_STATE.field_53328 = time * 20.0F;
                        }, "body", null);
                sitOn(seat, back, live);
                straddle(pose);
                pose.leftArmX = -0.5F; pose.rightArmX = -0.5F;
                pose.rightArmZ = 0.4F; pose.leftArmZ = -0.4F;
                // On each still frame a glint appears with probability dt * 0.6. It is placed 0.4
                // * scale along the heading, and stage.camX, camY and camZ are added because glint
                // takes absolute coordinates.
                if (still && stage.random.nextFloat() < dt * 0.6F) {
                    FriendsWorld.glint(stage.camX + camX - Math.sin(Math.toRadians(heading)) * 0.4 * scale,
                            stage.camY + camY + 0.05, stage.camZ + camZ + Math.cos(Math.toRadians(heading)) * 0.4 * scale,
                            0xFFFFC0E0, 0.05F * scale, -0.4F);
                }
            }
            case STRIDER -> {
                mimi.phase += dt * mimi.speed * 4.0F / scale;
                float phase = mimi.phase;
                float[] back = ride(stage, strider, STRIDER_STATE, STRIDER, light, camX, camY, camZ, heading,
                        0.75F * scale, () -> {
                            STRIDER_STATE.field_53450 = phase;
                            STRIDER_STATE.field_53451 = stride;
                            STRIDER_STATE.field_53587 = true;
                            STRIDER_STATE.field_53328 = time * 20.0F;
                        }, "body", null);
                sitOn(seat, back, live);
                pose.sit();
                pose.leftArmX = -1.0F; pose.rightArmX = -1.0F;
                pose.rightArmZ = 0.2F; pose.leftArmZ = -0.2F;
            }
            case SHULKER -> {
                // Hop height is 0.25 * scale at the top of the arc.
                float bob = hop(mimi, dt, 0.25F * scale);
                // The lid opens only while resting (hop < 0). It grows to full over the first 2/3
                // of a unit of rest, then wobbles between 0.30 and 0.54.
                float peek = mimi.hop >= 0.0F ? 0.0F
                        : Math.min(1.0F, mimi.hopRest * 1.5F) * (0.42F + 0.12F * sin(time * 1.3F + mimi.seed));
                float fit = 0.6F * scale;
                stage.pose.method_22903();
                frame(stage, camX, camY + bob, camZ, heading, fit);
                float open = peek;
                // Set now, and again in the setup, because the deferred draw may run after another
                // shulker has changed the shared state.
                SHULKER_STATE.field_53568 = open;
                SHULKER_STATE.field_53570 = 0.0F;
                SHULKER_STATE.field_53569 = 0.0F;
                model(stage, shulker, SHULKER_STATE, SHULKER, light, -1, () -> {
                    SHULKER_STATE.field_53568 = open;
                    SHULKER_STATE.field_53328 = time * 20.0F;
                });
                stage.pose.method_22909();
                // The seat rises with the lid. For example, with scale 1 and peek 0.42 it adds
                // 0.1764 above the 0.05 base, then takes away the leg length.
                seat.y = camY + bob + 0.05F * scale + peek * 0.42F * scale - LEGS * live;
                // The rider is hidden during hops and at the start of each rest, until the lid
                // passes 0.12.
                seat.shown = peek > 0.12F;
                pose.legs = false;
                pose.leftArmX = -0.6F; pose.rightArmX = -0.6F;
                pose.rightArmZ = 0.3F; pose.leftArmZ = -0.3F;
            }
            case DOLPHIN -> {
                float leap = hop(mimi, dt, 0.7F * scale);
                // During a leap, hop goes from 0 to 1, so the pitch sweeps from -35 degrees at
                // take-off through 0 at the top to +35 at landing. At rest it is 0.
                float loop = -35.0F * (mimi.hop >= 0.0F ? (float) Math.cos(Math.PI * mimi.hop) : 0.0F);
                stage.pose.method_22903();
                // Built inline rather than through frame so the loop pitch can go between the
                // heading turn and the scale. The lift by 0.15 * scale, the flip and the 1.501
                // shift match frame.
                stage.pose.method_46416(camX, camY + leap + 0.15F * scale, camZ);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-loop));
                stage.pose.method_22905(0.9F * scale, 0.9F * scale, 0.9F * scale);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                stage.pose.method_46416(0.0F, -1.501F, 0.0F);
                boolean lively = mimi.speed > 0.2F || mimi.hop >= 0.0F;
                DOLPHIN_STATE.field_53309 = lively;
                DOLPHIN_STATE.field_53328 = time * 20.0F;
                // Animated before measuring so the body box follows the current pose. The draw
                // below rerun the same setup for the deferred pass.
                dolphin.method_62076(DOLPHIN_STATE);
                float[] back = stage.back(box(dolphin.method_63512(), stage.pose, "body"));
                model(stage, dolphin, DOLPHIN_STATE, DOLPHIN, light, -1, () -> {
                    DOLPHIN_STATE.field_53309 = lively;
                    DOLPHIN_STATE.field_53328 = time * 20.0F;
                });
                stage.pose.method_22909();
                sitOn(seat, back, live);
                seat.pitch = loop;
                straddle(pose);
                pose.leftArmX = -1.0F; pose.rightArmX = -1.0F;
                // Spray comes only while airborne, with probability dt * 25 per frame.
                if (mimi.hop >= 0.0F && stage.random.nextFloat() < dt * 25.0F) {
                    FriendsWorld.glint(stage.camX + camX, stage.camY + camY + leap, stage.camZ + camZ,
                            0xFFC8ECFF, 0.04F * scale, 0.6F);
                }
            }
            case SKATEBOARD -> {
                // A trick plays during the first 0.6 of every 6 time units. For example, cycle 0.3
                // gives spin 0.5, a lift of 0.22 * scale and a roll of 180 degrees; outside the
                // trick, spin is -1 and both are 0.
                float cycle = (time + mimi.seed) % 6.0F;
                float spin = cycle < 0.6F ? cycle / 0.6F : -1.0F;
                float trick = spin >= 0.0F ? 0.22F * scale * sin((float) Math.PI * spin) : 0.0F;
                float roll = spin >= 0.0F ? 360.0F * spin : 0.0F;
                stage.pose.method_22903();
                // The board rises only 0.8 of the trick height, while the seat uses the full
                // height.
                stage.pose.method_46416(camX, camY + trick * 0.8F + 0.03F * scale, camZ);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
                stage.pose.method_22905(live, live, live);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                FriendShapes.draw(stage, FriendShapes.skateboard, null, light, 1.0F, false);
                stage.pose.method_22909();
                // LEGS is not subtracted, so the rider stands on the board.
                seat.y = camY + trick + 0.0875F * live;
                pose.rightLegX = 0.2F; pose.leftLegX = -0.2F;
                pose.rightLegZ = 0.15F; pose.leftLegZ = -0.15F;
                pose.rightArmZ = 0.7F + 0.1F * sin(time * 2.0F);
                pose.leftArmZ = -0.7F - 0.1F * sin(time * 2.0F);
                // The body turns 70 degrees across the board, and the head turns back by -60
                // degrees (in radians) toward the direction of travel.
                seat.yaw = heading + 70.0F;
                pose.headYaw = (float) Math.toRadians(-60.0);
            }
            case SLED -> {
                stage.pose.method_22903();
                stage.pose.method_46416(camX, camY + 0.02F, camZ);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
                stage.pose.method_22905(live, live, live);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                stage.pose.method_46416(0.0F, -0.1875F, 0.0F);
                FriendShapes.draw(stage, FriendShapes.sled, null, light, 1.0F, false);
                stage.pose.method_22909();
                // The sled seat top is 0.2 * live; taking the leg length off sits the rider in it.
                seat.y = camY + 0.2F * live - LEGS * live;
                pose.sit();
                pose.leftArmX = -1.1F; pose.rightArmX = -1.1F;
                // Snow spray only when stride is above 0.3, which is speed above 0.48.
                if (stride > 0.3F && stage.random.nextFloat() < dt * 14.0F) {
                    FriendsWorld.glint(stage.camX + camX, stage.camY + camY + 0.05, stage.camZ + camZ,
                            0xFFF4FAFF, 0.04F * scale, 0.1F);
                }
            }
            case HAPPY_GHAST -> {
                // A small face value because the ghast model is drawn at 0.17 of the rider-based
                // scale.
                float flaunt = 0.17F * scale;
                // The bob of ±0.05 * scale is applied to both the ghast and the harness frames so
                // the harness stays on.
                float rise = 0.05F * scale * sin(time * 1.4F);
                float[] back = ride(stage, ghast, GHAST_STATE, GHAST, light, camX, camY + rise, camZ, heading,
                        flaunt, () -> GHAST_STATE.field_53328 = time * 20.0F, "body", null);
                stage.pose.method_22903();
                frame(stage, camX, camY + rise, camZ, heading, flaunt);
                model(stage, harness, GHAST_STATE, GHAST_HARNESS, light, -1);
                stage.pose.method_22909();
                sitOn(seat, back, live);
                pose.sit();
                pose.rightLegZ = 0.35F; pose.leftLegZ = -0.35F;
                pose.leftArmX = -0.3F; pose.rightArmX = -0.3F;
                pose.rightArmZ = 0.6F; pose.leftArmZ = -0.6F;
            }
            case HOT_AIR_BALLOON -> {
                float rock = 3.0F * sin(time * 0.9F + mimi.seed);
                stage.pose.method_22903();
                stage.pose.method_46416(camX, camY, camZ);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(rock));
                stage.pose.method_22905(live * 1.25F, live * 1.25F, live * 1.25F);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                FriendShapes.draw(stage, FriendShapes.hotAirBalloon, null, light, 1.0F, true);
                // Taken before the level is closed so the flame point uses the balloon's
                // transform. point divides by 16 before stage.at.
                Vector3f flame = point(stage, 0.0F, -10.0F, 0.0F);
                stage.pose.method_22909();
                // The product of the two sines lies in [-1, 1], so glow flickers between 0.4 and
                // 1.0.
                float glow = 0.7F + 0.3F * sin(time * 31.0F) * sin(time * 17.0F);
                stage.light(flame.x, flame.y, flame.z, 0.12F * scale * glow, 0xC0FFA030);
                // No leg length is subtracted and pose.legs is off, so the rider stands hidden to
                // the waist in the basket.
                seat.y = camY + 0.025F * (live * 1.25F);
                seat.roll = rock;
                pose.legs = false;
                pose.leftArmX = -0.7F; pose.rightArmX = -0.7F;
                pose.rightArmZ = 0.35F; pose.leftArmZ = -0.35F;
            }
            case PAPER_PLANE -> {
                float bank = 22.0F * sin(time * 0.7F + mimi.seed);
                float dive = 5.0F * sin(time * 1.4F);
                stage.pose.method_22903();
                stage.pose.method_46416(camX, camY, camZ);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-dive));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(bank));
                stage.pose.method_22905(live * 1.2F, live * 1.2F, live * 1.2F);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                FriendShapes.draw(stage, FriendShapes.paperPlane, null, light, 1.0F, false);
                stage.pose.method_22909();
                seat.y = camY + 0.03125F * live - LEGS * live;
                seat.pitch = dive;
                seat.roll = bank;
                pose.sit();
                pose.leftArmX = -0.6F; pose.rightArmX = -0.6F;
                pose.rightArmZ = 0.5F; pose.leftArmZ = -0.5F;
            }
            case UMBRELLA -> {
                float sway = 8.0F * sin(time * 1.1F + mimi.seed);
                seat.roll = sway;
                pose.rightArmX = -0.25F; pose.rightArmZ = 2.15F;
                pose.leftArmX = -0.2F; pose.leftArmZ = -0.45F;
                pose.rightLegX = 0.25F * sin(time * 1.6F);
                pose.leftLegX = -0.25F * sin(time * 1.6F);
                // The arm pose must be set before FriendFigure.hand reads it. The grip is measured
                // under the figure's transform, then that level is closed.
                FriendFigure.push(stage, camX, camY, camZ, heading, 0.0F, sway, live);
                Vector3f hand = FriendFigure.hand(pose, true);
                Vector3f grip = point(stage, hand.x, hand.y, hand.z);
                stage.pose.method_22909();
                // The umbrella is drawn at the grip, tilted 19 degrees plus 0.6 of the sway, and
                // spun by time * 20 degrees about the same axis used for heading.
                stage.pose.method_22903();
                stage.pose.method_46416(grip.x, grip.y, grip.z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(19.0F + sway * 0.6F));
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(time * 20.0F));
                stage.pose.method_22905(live * 1.6F, live * 1.6F, live * 1.6F);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                stage.pose.method_46416(0.0F, 0.05F, 0.0F);
                FriendShapes.draw(stage, FriendShapes.umbrella, null, light, 1.0F, false);
                stage.pose.method_22909();
            }
            case UFO -> {
                float tilt = 4.0F * sin(time * 2.2F);
                stage.pose.method_22903();
                stage.pose.method_46416(camX, camY, camZ);
                // The UFO spins with time and ignores heading.
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(time * 40.0F));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(tilt));
                stage.pose.method_22905(live * 1.3F, live * 1.3F, live * 1.3F);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                FriendShapes.draw(stage, FriendShapes.ufo, null, light, 1.0F, true);
                stage.pose.method_22909();
                // Searches for ground from one unit below the ship in absolute coordinates, then
                // subtracts stage.camY to return to camera space.
                float ground = (float) (FriendsWorld.groundAt(stage.level, stage.camX + camX, stage.camZ + camZ,
                        stage.camY + camY - 1.0) - stage.camY);
                float shine = 0.7F + 0.3F * sin(time * 4.0F);
                // A beam from just under the ship to the ground, with a ground disc; both pulse
                // with shine between 0.4 and 1.0.
                stage.beam(new float[] {camX, camY - 0.05F * scale, camZ}, new float[] {camX, ground, camZ},
                        0.35F * scale, WorldQuads.mix(0xFF7CFFB0, 0xFF7CFFB0, 0.0F, 0.35F * shine));
                WorldQuads.ground(stage.glowing(ShowEffects.SOFT), camX, ground + 0.02F, camZ, 0.35F * scale,
                        WorldQuads.mix(0xFF7CFFB0, 0xFF7CFFB0, 0.0F, 0.45F * shine));
                // The dome is a shaded billboard sized from the same 0.4375 * (live * 1.3) measure
                // as the seat offset below.
                WorldQuads.billboard(stage.shaded(FriendShapes.BALL), camX,
                        camY + 0.25F * (0.4375F * (live * 1.3F)) * 1.6F, camZ, 0.4375F * (live * 1.3F) * 0.8F, 0.0F,
                        stage.right, stage.up, 0xFFD8F4FF);
                seat.y = camY + 0.03125F * (live * 1.3F);
                pose.legs = false;
                pose.leftArmX = -0.4F; pose.rightArmX = -0.4F;
                pose.rightArmZ = 0.3F; pose.leftArmZ = -0.3F;
            }
            case ELYTRA -> {
                // The dive angle stays between 56 and 68 degrees.
                float dive = 62.0F + 6.0F * sin(time * 0.9F);
                seat.pitch = dive;
                float turn = FriendPlay.bank(mimi);
                // The idle sway of up to 10 degrees fades as the turn grows. For example, turn 20
                // halves it and adds 20; at |turn| 40 only the turn remains.
                seat.roll = 10.0F * sin(time * 0.6F + mimi.seed) * (1.0F - Math.abs(turn) / 40.0F) + turn;
                seat.y = camY + 0.25F * live;
                pose.rightArmZ = 0.25F; pose.leftArmZ = -0.25F;
                pose.rightLegX = 0.1F; pose.leftLegX = -0.1F;
                pose.headPitch = -0.9F;
                // The level opened by FriendFigure.push is closed by the method_22909 below, so
                // the wings follow the rider's dive and roll with a small back offset and a 0.62
                // scale.
                FriendFigure.push(stage, seat.x, seat.y, seat.z, heading, dive, seat.roll, live);
                stage.pose.method_46416(0.0F, 0.0F, 0.1375F);
                stage.pose.method_22905(0.62F, 0.62F, 0.62F);
                stage.collector.method_73483(stage.pose, class_12249.method_75994(ELYTRA),
                        (pose2, out) -> {
                            // Set inside the deferred draw because ELYTRA_STATE is shared.
                            ELYTRA_STATE.field_53415 = 0.35F;
                            ELYTRA_STATE.field_53416 = 0.0F;
                            ELYTRA_STATE.field_53417 = -1.3F;
                            elytra.method_17079(ELYTRA_STATE);
                            elytra.method_62100(stack(pose2), out, light, class_4608.field_21444, -1);
                        });
                stage.pose.method_22909();
                // A trail glint appears with probability dt * 8 per frame.
                if (stage.random.nextFloat() < dt * 8.0F) {
                    FriendsWorld.glint(stage.camX + camX, stage.camY + camY, stage.camZ + camZ,
                            0xFFE8F0FF, 0.03F * scale, 0.2F);
                }
            }
        }
        return seat;
    }

    /** Seats the rider centred on top of the back box, lowered by the leg length. */
    static void sitOn(Seat seat, float[] back, float live) {
        // back holds min x, y, z then max x, y, z. For example, {0, 1, 0, 1, 1.5, 2} with live
        // 0.34 gives x 0.5, z 1 and y 1.5 - 0.10625 = 1.39375.
        seat.x = (back[0] + back[3]) / 2.0F;
        seat.z = (back[2] + back[5]) / 2.0F;
        seat.y = back[4] - LEGS * live;
    }

    /** Riding legs: both forward, spread to either side. */
    static void straddle(FriendFigure.Pose pose) {
        // The legs are swung forward by 0.9 and spread by ±0.5, which is the value every saddle
        // mount uses.
        pose.rightLegX = -0.9F;
        pose.leftLegX = -0.9F;
        pose.rightLegZ = 0.5F;
        pose.leftLegZ = -0.5F;
    }

    /** Hop cycle with rests in between, shorter when moving fast; returns the height along a sine arc. */
    static float hop(FriendsWorld.Mimi mimi, float dt, float height) {
        // hop at 0 or above means airborne, with progress rising 1.9 per unit of dt, so a leap
        // lasts about 0.53. On landing, hop is set to -1 and the rest timer restarts.
        if (mimi.hop >= 0.0F) {
            mimi.hop += dt * 1.9F;
            if (mimi.hop >= 1.0F) {
                mimi.hop = -1.0F;
                mimi.hopRest = 0.0F;
            }
        } else {
            mimi.hopRest += dt;
            // The rest lasts 0.15 when speed is above 0.35; otherwise it is 3 plus three times the
            // seed's fractional part, which is 3 to 6 for non-negative seeds.
            if (mimi.hopRest > (mimi.speed > 0.35F ? 0.15F : 3.0F + mimi.seed % 1.0F * 3.0F)) mimi.hop = 0.0F;
        }
        // Returns a sine arc, for example height 0.25 at hop 0.5 gives 0.25, and 0 while resting.
        return mimi.hop >= 0.0F ? height * sin((float) Math.PI * mimi.hop) : 0.0F;
    }

    /**
     * Translates to the mount, turns by 180 - heading, scales by face, and flips x and y. Because
     * of the flip, the final -1.501 step moves the model up by 1.501 * face in the outer space.
     */
    static void frame(ArsenalStage stage, float camX, float camY, float camZ, float heading, float face) {
        stage.pose.method_46416(camX, camY, camZ);
        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
        stage.pose.method_22905(face, face, face);
        stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
        stage.pose.method_46416(0.0F, -1.501F, 0.0F);
    }

    /** Sets up, measures (one part) and draws. Returns the back box. */
    static <S extends class_10017> float[] ride(ArsenalStage stage, class_583<S> model, S state,
                                                class_2960 texture, int light, float camX, float camY, float camZ,
                                                float heading, float face, Runnable setup, String back,
                                                class_2960 overlay) {
        // The order matters: the setup fills the state, method_2819 animates, the back box is
        // measured from the animated parts at once, and only then are the draws queued.
        stage.pose.method_22903();
        frame(stage, camX, camY, camZ, heading, face);
        setup.run();
        model.method_2819(state);
        float[] box = stage.back(box(model.method_63512(), stage.pose, back));
        // The deferred draws rerun the setup because another Mimi of the same kind may change the
        // shared state before they execute.
        model(stage, model, state, texture, light, -1, setup);
        // An overlay reuses the same model and state, so the markings line up with the base layer.
        if (overlay != null) model(stage, model, state, overlay, light, -1, setup);
        stage.pose.method_22909();
        return box;
    }

    static <S extends class_10017> void model(ArsenalStage stage, class_583<S> model, S state,
                                              class_2960 texture, int light, int overlay) {
        // Passes an empty setup, so the deferred draw animates from whatever the state holds when
        // it runs.
        model(stage, model, state, texture, light, overlay, () -> {});
    }

    /** Runs the setup and animates again right before each deferred draw. */
    static <S extends class_10017> void model(ArsenalStage stage, class_583<S> model, S state,
                                              class_2960 texture, int light, int overlay, Runnable setup) {
        // Queued on stage.collector with the current pose. The lambda receives the pose when it
        // runs and draws with the given light, class_4608.field_21444 and the overlay colour.
        stage.collector.method_73483(stage.pose, class_12249.method_75994(texture), (pose, out) -> {
            setup.run();
            model.method_2819(state);
            model.method_62100(stack(pose), out, light, class_4608.field_21444, overlay);
        });
    }

    /** Bounds of the named part's cubes; a point above the origin if the part has none. */
    static float[] box(class_630 root, class_4587 poses, String part) {
        // Starts with inverted extremes so the first corner replaces them. Every cube whose path
        // ends in the part name is merged into one box.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        root.method_35745(poses, (pose, path, index, cube) -> {
            String name = "";
            // Keeps the last non-empty path segment, so nested parts are matched by their own name
            // only.
            for (String piece : path.split("/")) if (!piece.isEmpty()) name = piece;
            if (!name.equals(part)) return;
            // The three bits of corner choose between the paired cube coordinates on each axis.
            // Dividing by 16 converts model units before the pose transform.
            for (int corner = 0; corner < 8; corner++) {
                Vector3f point = pose.method_23761().transformPosition(
                        ((corner & 1) == 0 ? cube.field_3645 : cube.field_3648) / 16.0F,
                        ((corner & 2) == 0 ? cube.field_3644 : cube.field_3647) / 16.0F,
                        ((corner & 4) == 0 ? cube.field_3643 : cube.field_3646) / 16.0F, new Vector3f());
                box[0] = Math.min(box[0], point.x); box[1] = Math.min(box[1], point.y);
                box[2] = Math.min(box[2], point.z); box[3] = Math.max(box[3], point.x);
                box[4] = Math.max(box[4], point.y); box[5] = Math.max(box[5], point.z);
            }
        });
        // If no cube matched, the box collapses to the point (0, 1.5, 0) under the current pose,
        // so sitOn still gets a usable top.
        if (box[0] == Float.MAX_VALUE) {
            Vector3f origin = poses.method_23760().method_23761()
                    .transformPosition(0.0F, 1.5F, 0.0F, new Vector3f());
            return new float[] {origin.x, origin.y, origin.z, origin.x, origin.y, origin.z};
        }
        return box;
    }

    /**
     * Converts model units to stage.at's units by dividing by 16.
     */
    private static Vector3f point(ArsenalStage stage, float x, float y, float z) {
        return stage.at(x / 16.0F, y / 16.0F, z / 16.0F);
    }

    /** Copies a pose into a fresh pose stack. */
    static class_4587 stack(class_4587.class_4665 pose) {
        // Copies both matrices of the given entry into a new stack's top entry, so model draws
        // that take a class_4587 can use the pose supplied at draw time.
        class_4587 stack = new class_4587();
        stack.method_23760().method_23761().set(pose.method_23761());
        stack.method_23760().method_23762().set(pose.method_23762());
        return stack;
    }
}
