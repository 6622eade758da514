/*
 * Draws the vehicle or animal that one Mimi rides, animates it from her speed and turning, and
 * returns a seat that places and poses the rider on top of it. `ride` is the entry point. It first
 * calls `make` to bake the animal models, then works out a scale factor and a speed share and
 * updates the standstill timer and horn cooldown, then switches on the Mimi's kind. Wheeled craft
 * build their own pose-stack transform and read the seat off their own geometry. Animals go
 * through `FriendMounts.ride`, which returns a body box that `sitOn` turns into the seat. All
 * animation memory lives on the Mimi (wheel, phase, steer, sit, moment, honk timers), so `ride` is
 * meant to run once per Mimi per frame with that frame's elapsed seconds, while the static render
 * states are shared by every Mimi on the same animal.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10008;
import net.minecraft.class_10009;
import net.minecraft.class_10017;
import net.minecraft.class_10027;
import net.minecraft.class_10030;
import net.minecraft.class_10050;
import net.minecraft.class_10059;
import net.minecraft.class_12249;
import net.minecraft.class_1767;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3680;
import net.minecraft.class_4041;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_558;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_586;
import net.minecraft.class_596;
import net.minecraft.class_6227;
import net.minecraft.class_7833;
import net.minecraft.class_9082;
import net.minecraft.class_9997;

import org.joml.Vector3f;

/*
 * The rides a Mimi can be out on: wheeled craft and mounted animals. Each one is drawn here, animated
 * from the Mimi's speed and turning, and places the rider's seat and pose on top of it.
 */
final class FriendWheels {
    // The rider's leg length at scale 1, dropped from the seat height for sitting poses.
    private static final float BLOCK = 0.3125F;
    /**
     * Reference scale for the kart. `kartSize` is 0.5 × scale / KART, so at scale 0.36 the kart
     * comes out 0.5 units in size and the offset factor k is exactly 1.
     */
    private static final float KART = 0.36F;

    // ---------------------------------------------- Textures.

    private static final class_2960[] CHICKENS = {
        t("chicken/temperate_chicken"), t("chicken/warm_chicken")
    };

    /**
     * Eleven cat coats, indexed by `pick(mimi, CATS.length)`, so a given seed always gets the same
     * coat.
     */
    private static final class_2960[] CATS = {
        t("cat/tabby"), t("cat/black"), t("cat/red"), t("cat/siamese"),
        t("cat/british_shorthair"), t("cat/calico"), t("cat/persian"),
        t("cat/ragdoll"), t("cat/white"), t("cat/jellie"), t("cat/all_black")
    };
    /**
     * A single collar texture, drawn over the cat with a tint taken from one of the dyes below.
     */
    private static final class_2960 CAT_COLLAR = t("cat/cat_collar");
    /**
     * Six dye choices for the collar. The index is `pick(mimi, 18) % 6`; for example, a truncated
     * seed value of 25 gives 25 mod 18 = 7, then 7 % 6 = 1.
     */
    private static final class_1767[] COLLARS = {
        class_1767.field_7964, class_1767.field_7954, class_1767.field_7951,
        class_1767.field_7961, class_1767.field_7947, class_1767.field_7945
    };

    /**
     * Indexed in step with FOXES_ASLEEP: the same `dressing` index selects either the awake or the
     * sleeping skin, so both arrays must keep the same order and length.
     */
    private static final class_2960[] FOXES = {
        t("fox/fox"), t("fox/snow_fox")
    };
    private static final class_2960[] FOXES_ASLEEP = {
        t("fox/fox_sleep"), t("fox/snow_fox_sleep")
    };
    /**
     * Armadillos, goats and pandas have a single texture each, so no per-Mimi pick is made for
     * them.
     */
    private static final class_2960 ARMADILLO = t("armadillo");

    private static final class_2960 GOAT = t("goat/goat");

    /**
     * Six rabbit coats, chosen by the seed like the other animals.
     */
    private static final class_2960[] RABBITS = {
        t("rabbit/brown"), t("rabbit/white"), t("rabbit/black"),
        t("rabbit/gold"), t("rabbit/salt"), t("rabbit/white_splotched")
    };

    private static final class_2960 PANDA = t("panda/panda");

    /**
     * Stay null until `make` runs. `chicken` doubles as the flag that says all eight models are
     * baked.
     */
    private static class_558 chicken;
    private static class_3680 cat;
    private static class_3680 catCollar;
    private static class_4041 fox;
    private static class_9082 armadillo;
    private static class_6227 goat;
    private static class_596 rabbit;
    private static class_586 panda;

    /**
     * One render state per animal, shared by every Mimi riding that animal. Each draw's callback
     * overwrites the animated fields first, and any field the callback leaves alone keeps what
     * `make` or the previous Mimi left in it.
     */
    private static final class_10009 CHICKEN_STATE = new class_10009();
    private static final class_10008 CAT_STATE = new class_10008();
    private static final class_10027 FOX_STATE = new class_10027();
    private static final class_9997 ARMADILLO_STATE = new class_9997();
    private static final class_10030 GOAT_STATE = new class_10030();
    private static final class_10059 RABBIT_STATE = new class_10059();
    private static final class_10050 PANDA_STATE = new class_10050();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FriendWheels() {
    }

    /**
     * Builds an entity texture path, for example "cat/tabby" becomes
     * "textures/entity/cat/tabby.png", and resolves it with `class_2960.method_60656`.
     */
    private static class_2960 t(String path) {
        return class_2960.method_60656("textures/entity/" + path + ".png");
    }

    /** Bakes the animal models on first use; the render states are set up once alongside them. */
    private static void make() {
        // Because `chicken` is set to non-null in the same pass that builds all the others, the
        // bakery is read only on the very first call.
        if (chicken != null) {
            return;
        }
        // Every animal model below is built from a layer looked up in this one bakery.
        class_5599 bakery = class_310.method_1551().method_31974();

        chicken = new class_558(bakery.method_32072(class_5602.field_27691));
        cat = new class_3680(bakery.method_32072(class_5602.field_27686));
        catCollar = new class_3680(bakery.method_32072(class_5602.field_27687));
        fox = new class_4041(bakery.method_32072(class_5602.field_27566));
        armadillo = new class_9082(bakery.method_32072(class_5602.field_47876));
        goat = new class_6227(bakery.method_32072(class_5602.field_32581));
        rabbit = new class_596(bakery.method_32072(class_5602.field_27590));
        panda = new class_586(bakery.method_32072(class_5602.field_52987));

        // Nothing else sets these fields on our states, so fix them here once.
        for (class_10017 state : new class_10017[] {
            CHICKEN_STATE, CAT_STATE, FOX_STATE, ARMADILLO_STATE, GOAT_STATE, RABBIT_STATE, PANDA_STATE}) {
            state.field_61821 = 0;
        }
        GOAT_STATE.field_53387 = true;
        GOAT_STATE.field_53388 = true;
        PANDA_STATE.field_53457 = true;
    }

    /**
     * A float wrapper around `Math.sin`, used by every oscillation in this class.
     */
    private static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    /**
     * Picks a variant deterministically off the seed, so a Mimi always gets the same one.
     */
    private static int pick(FriendsWorld.Mimi mimi, int modulo) {
        // Multiplies the seed by 7.31, truncates toward zero, then applies `floorMod`, so negative
        // seeds still land in 0..modulo-1. For example, seed 1.5 gives 10.965, which truncates to
        // 10, and mod 7 gives 3; seed -1.5 gives -10, and `floorMod(-10, 7)` gives 4. The modulo
        // must be positive, because `floorMod` throws on zero.
        return Math.floorMod((int) (mimi.seed * 7.31F), modulo);
    }

    /**
     * Turning, of whatever sort the frame allows.
     *
     * Returns the turn rate in degrees a second, signed, and eases the steer towards it so the front
     * follows the turn without jumping. With no time passed the rate is zero.
     */
    private static float turn(FriendsWorld.Mimi mimi, float session) {
        // Takes the yaw change since the previous call, passes it through
        // `class_3532.method_15393`, and divides by the elapsed seconds. For example, 8 degrees
        // over 0.05 s gives 160 degrees a second.
        float turnRate = session > 0.0F ? class_3532.method_15393(mimi.yaw - mimi.lastYaw) / session : 0.0F;
        // Stores this frame's yaw as the reference for the next call, so `turn` should run once
        // per Mimi per frame.
        mimi.lastYaw = mimi.yaw;
        // 160 degrees a second counts as full lock, and the result is clamped to -1..1. For
        // example, 80 degrees a second gives a steer target of 0.5.
        float turn = Math.max(-1.0F, Math.min(1.0F, turnRate / 160.0F));
        // An exponential ease that does not depend on frame rate: each frame the steer closes 1 −
        // e^(−8·session) of the gap to the target. At 0.05 s that is about 33%.
        mimi.steer += (turn - mimi.steer) * (1.0F - (float) Math.exp(-8.0F * session));
        return turnRate;
    }

    /** Getting under way after a standstill, which is when the engine coughs. */
    private static boolean setOff(FriendsWorld.Mimi mimi) {
        // Edge detection: `went` holds last frame's `going`, so `boot` is true only on the first
        // frame after `following && going` switches from false to true. Calling this twice in one
        // frame would lose the edge.
        boolean going = mimi.following && mimi.going;
        boolean boot = going && !mimi.went;
        mimi.went = going;
        return boot;
    }

    /**
     * Draws whatever Mimi rides at the given spot and returns where the rider sits on it, with the
     * rider's pose set to match.
     */
    static FriendMounts.Seat ride(ArsenalStage stage, FriendsWorld.Mimi mimi, float x, float y, float z,
                                  float scale, FriendFigure.Pose pose, int light, float session) {
        // Must run before any of the animal cases touch the models.
        make();
        // The ride's size relative to scale 0.34. At scale 0.34, `out` is 1; at scale 0.68 it is
        // 2, and effect sizes, hover heights and animal sizes all grow linearly with it.
        float out = scale / 0.34F;
        float seconds = mimi.age;
        // The share of full speed, capped at 1. Speed 0.8 gives 0.5, and any speed of 1.6 or more
        // gives 1.
        float go = Math.min(1.0F, mimi.speed / 1.6F);
        // A fresh seat on every call, starting at the drawing spot and facing the Mimi's yaw. Each
        // case then overrides what its ride changes.
        FriendMounts.Seat seat = new FriendMounts.Seat();

        seat.x = x;
        seat.y = y;
        seat.z = z;
        seat.yaw = mimi.yaw;
        double towards = Math.toRadians(mimi.yaw);
        // The horizontal forward direction for this yaw. At yaw 0, forward is (0, 1) in x/z.
        float forwardX = (float) -Math.sin(towards);
        float forwardZ = (float) Math.cos(towards);
        float rightX = (float) -Math.cos(towards);
        float rightZ = (float) -Math.sin(towards);

        // How long Mimi has stood still drives the idle behaviour of several rides.
        mimi.still = (mimi.speed < 0.12F) ? mimi.still + session : 0.0F;
        // Counts down for every kind, so the horn and roll-up cooldowns set further down run in
        // real time. The value is allowed to go negative.
        mimi.honkWait -= session;

        switch (mimi.kind) {
            // The kart has enough state of its own that it is handled in a separate method, which
            // fills the same seat and pose.
            case GOKART -> kart(stage, mimi, x, y, z, scale, pose, light, session, seat);

            case SCOOTER -> {
                // The raw turn rate is kept here because the spark test below compares it against
                // 160 degrees a second.
                float swing = turn(mimi, session);

                // The wheel angle advances by distance over radius, with the radius at 0.09375 of
                // the frame. At scale 0.34 the frame is 0.289 and the radius about 0.0271, so
                // speed 1 spins the wheel at roughly 37 radians a second.
                mimi.wheel += session * mimi.speed / (0.09375F * scale * 0.85F);
                // The kick phase advances only above 15% of full speed, so the pushing leg comes
                // to rest when nearly stopped.
                if (go > 0.15F) {
                    mimi.phase += session * (3.0F + mimi.speed * 2.0F);
                }
                // Lean in degrees: full steer tilts the scooter 9 degrees.
                float lean = -mimi.steer * 9.0F;

                float frame = scale * 0.85F;
                // The push must be matched by the pop after drawing, because the same stage pose
                // is used by everything drawn afterwards. The -1 scale on X and Y mirrors the
                // shape, as every hand-built ride here does.
                stage.pose.method_22903();
                stage.pose.method_46416(x, y + 0.01F, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - mimi.yaw));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(lean));
                stage.pose.method_22905(frame, frame, frame);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                // The wheel angle and steer are copied into effectively final locals so the part
                // callback can capture them.
                float spin = mimi.wheel;
                float twist = mimi.steer;
                FriendShapes.draw(stage, FriendCraft.scooter(), shape -> {
                    (shape.part("front")).field_3654 = -spin;
                    (shape.part("back")).field_3654 = -spin;
                    (shape.part("bar")).field_3675 = twist * 0.45F;
                }, light, 1.0F, false);
                stage.pose.method_22909();

                // She stands on the deck and pushes with one foot.
                float deckY = 0.1875F * frame;
                // The rider stands 2.5/16 of the frame ahead of the centre, at deck height.
                seat.x = x + forwardX * (2.5F / 16.0F) * frame;
                seat.y = y + deckY;
                seat.z = z + forwardZ * (2.5F / 16.0F) * frame;
                seat.roll = lean;
                // The pushing leg swings with the kick phase, and its amplitude scales with speed.
                // At go 0.5 it reaches ±0.45 radians; at go 0.15 or below it stays at 0.
                pose.rightLegX = 0.9F * (go > 0.15F ? sin(mimi.phase) : 0.0F) * go;
                pose.leftLegX = -0.1F;
                pose.leftArmX = -1.55F;
                pose.rightArmX = -1.55F;
                pose.rightArmZ = 0.12F;
                pose.leftArmZ = -0.12F;
                // Looks into the turn.
                pose.headYaw = (float) Math.toRadians(-20.0F * mimi.steer);

                // A sharp turn at speed throws sparks.
                if (Math.abs(swing) > 160.0F && go > 0.5F && stage.random.nextFloat() < session * 10.0F) {
                    FriendsWorld.glint(
                        stage.camX + x, stage.camY + y + 0.03, stage.camZ + z, 0xFFFFE0A0, 0.02F * out, -0.3F);
                }
            }

            case TRICYCLE -> {
                // Only the steer easing is needed here, so the returned rate is discarded.
                turn(mimi, session);
                float frame = scale * 0.95F;
                // The wheel radius is 0.1875 of the frame, twice the scooter's relative radius.
                mimi.wheel += session * mimi.speed / (0.1875F * frame);

                // The frame leans out of the turn, following the steering.
                stage.pose.method_22903();
                stage.pose.method_46416(x, y + 0.01F, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - mimi.yaw));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(-mimi.steer * 4.0F));
                stage.pose.method_22905(frame, frame, frame);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                float spin = mimi.wheel;
                float twist = mimi.steer;
                FriendShapes.draw(stage, FriendCraft.tricycle(), shape -> {
                    (shape.part("front")).field_3654 = -spin;
                    (shape.part("rear")).field_3654 = -spin * 1.5F; // Smaller wheels for the same floor.
                    (shape.part("fork")).field_3675 = twist * 0.5F;
                    (shape.part("front")).field_3675 = twist * 0.5F;
                }, light, 1.0F, false);
                stage.pose.method_22909();

                // The saddle sits behind the middle of the frame.
                float layBy = 0.15625F * frame;
                seat.x = x - forwardX * layBy;
                // Saddle height minus the rider's leg length. At scale 0.34 the frame is 0.323, so
                // this is 0.131 − 0.106, about 0.025 above the ground.
                seat.y = y + 0.40625F * frame - BLOCK * scale;
                seat.z = z - forwardZ * layBy;
                seat.roll = -mimi.steer * 4.0F;
                pose.sit();
                // The legs are driven by the wheel angle in opposite phase, so the pedalling stays
                // locked to the wheel's turning.
                float legSwing = sin(mimi.wheel);
                pose.rightLegX = -1.2F + 0.38F * legSwing;
                pose.leftLegX = -1.2F - 0.38F * legSwing;
                pose.rightLegZ = 0.1F;
                pose.leftLegZ = -0.1F;
                pose.leftArmX = -1.0F;
                pose.rightArmX = -1.0F;
                pose.rightArmZ = 0.15F;
                pose.leftArmZ = -0.15F;

                // On setting off, with the cooldown spent, there is a 60% chance of a toot. It
                // starts a 7-second cooldown and schedules a second toot 0.22 s later.
                if (setOff(mimi) && mimi.honkWait <= 0.0F && stage.random.nextFloat() < 0.6F) {
                    mimi.honkWait = 7.0F;
                    mimi.honkAgain = 0.22F;
                    FriendsWorld.sound(mimi, class_3417.field_14793.comp_349(), 0.22F, 1.9F);
                }
                // The follow-up sounds only on the frame its timer crosses zero. After that the
                // timer stays at or below zero until the next first toot.
                if (mimi.honkAgain > 0.0F) {
                    mimi.honkAgain -= session;
                    if (mimi.honkAgain <= 0.0F) {
                        FriendsWorld.sound(mimi, class_3417.field_14793.comp_349(), 0.2F, 1.9F);
                    }
                }
            }

            case HOVERBOARD -> {
                turn(mimi, session);
                // Hovers 0.15 × out above the ground and bobs ±0.025 × out at 2.4 radians a
                // second.
                float lift = 0.15F * out + 0.025F * out * sin(seconds * 2.4F);

                float lean = -mimi.steer * 14.0F;
                stage.pose.method_22903();
                stage.pose.method_46416(x, y + lift, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - mimi.yaw));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(lean));
                // The nose dips by up to 6 degrees at full speed.
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-6.0F * go));
                stage.pose.method_22905(scale, scale, scale);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                FriendShapes.draw(stage, FriendCraft.hoverboard(), null, light, 1.0F, true);
                stage.pose.method_22909();

                // The visible proof a hoverboard hovers: what's under it glows, breathes, and leaves
                // bright motes behind.
                float thrum = 0.75F + 0.25F * sin(seconds * 5.0F);
                WorldQuads.ground(stage.glowing(ShowEffects.SOFT), x, y + 0.02F, z, 0.32F * out,
                    WorldQuads.mix(0xFF60E8FF, 0xFF60E8FF, 0.0F, 0.4F * thrum));
                stage.light(x, y + lift - 0.02F * out, z, 0.22F * out, 0x4060E8FF);
                // About nine motes a second, scattered within 0.12 × out of the centre.
                if (stage.random.nextFloat() < session * 9.0F) {
                    FriendsWorld.glint(stage.camX + x + stage.spread(0.12F) * out,
                        stage.camY + y + lift,
                        stage.camZ + z + stage.spread(0.12F) * out, 0xFF8AF8FF, 0.02F * out, 0.4F);
                }

                // Standing on it sideways, knees apart, arms out for balance.
                seat.y = y + lift + 0.0625F * scale;
                seat.roll = lean;
                // Standing 70 degrees off the direction of travel, with the head turned 60 degrees
                // back toward it.
                seat.yaw = mimi.yaw + 70.0F;
                pose.rightLegX = 0.25F;
                pose.leftLegX = -0.25F;
                pose.rightLegZ = 0.18F;
                pose.leftLegZ = -0.18F;
                pose.rightArmZ = 0.75F + 0.1F * sin(seconds * 2.0F);
                pose.leftArmZ = -0.75F - 0.1F * sin(seconds * 2.0F);
                pose.headYaw = (float) Math.toRadians(-60.0F);
            }

            case POGO -> {
                turn(mimi, session);
                // Bounces a little quicker when moving.
                mimi.phase += session * (mimi.speed > 0.35F ? 2.1F : 1.6F);
                float phase = mimi.phase - (float) Math.floor(mimi.phase);
                float stance = 0.22F; // Share of each bounce spent on the ground.
                float compression = 0.0F;
                float apex = 0.0F;
                // The flight height grows with speed, from 0.07 × out at a standstill to 0.24 ×
                // out at full speed.
                float height = (0.07F + 0.17F * go) * out;
                // Both curves are half sines. At phase 0.11 the spring is fully compressed (1). At
                // phase 0.61, flight progress is 0.39 / 0.78 = 0.5, so `apex` reaches the full
                // height.
                if (phase < stance) { // On the ground: the spring compresses.
                    compression = sin((float) Math.PI * phase / stance);
                } else {
                    apex = height * sin((float) Math.PI * (phase - stance) / (1.0F - stance));
                }
                // `mimi.wheel` holds last frame's bounce fraction here. When the fraction drops, a
                // new bounce has begun, and a squeak plays with a 30% chance.
                if (phase < mimi.wheel && stage.random.nextFloat() < 0.3F) {
                    FriendsWorld.sound(mimi, class_3417.field_14694, 0.05F, 1.7F);
                }
                mimi.wheel = phase;

                // Leans up to 9 degrees forward with speed, plus a 3-degree sway. The seed offsets
                // the sway so different riders don't bob in step.
                float pitch = 9.0F * go + 3.0F * sin(seconds * 1.3F + mimi.seed);
                float roll = 4.0F * sin(seconds * 2.1F + mimi.seed) * (1.0F - 0.5F * go)
                    - mimi.steer * 10.0F;
                // At full compression the stick slides 1.9 units and the spring shrinks to 45% of
                // its height.
                float shaft = 1.9F * compression;

                stage.pose.method_22903();
                stage.pose.method_46416(x, y + apex, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - mimi.yaw));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
                stage.pose.method_22905(scale, scale, scale);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                float squash = 1.0F - 0.55F * compression;
                FriendShapes.draw(stage, FriendTrinkets.pogo(), shape -> {
                    (shape.part("stick")).field_3656 = shaft;
                    (shape.part("spring")).field_37939 = squash;
                }, light, 1.0F, false);

                float footY = (-7.0F + shaft) / 16.0F;
                Vector3f where = stage.at(0.0F, footY, 3.0F / 16.0F); // Where the rider stands.
                // Popped only after `stage.at` has read the foot point through the posed
                // transform, so the seat lands on the tilted, bouncing peg.
                stage.pose.method_22909();
                seat.x = where.x;
                seat.y = where.y;
                seat.z = where.z;
                seat.pitch = pitch;
                seat.roll = roll;

                // Standing on it, gripping the handles, knees giving as the spring takes the weight.
                pose.rightLegX = pose.leftLegX = 0.12F * compression;
                pose.rightLegZ = 0.08F;
                pose.leftLegZ = -0.08F;
                pose.leftArmX = -0.95F;
                pose.rightArmX = -0.95F;
                pose.rightArmZ = -0.08F;
                pose.leftArmZ = 0.08F;
                pose.headPitch = (float) Math.toRadians(-8.0F + 10.0F * compression);

                // Now and then she does a trick.
                if (phase > 0.45F && phase < 0.8F && Math.floorMod((int) Math.floor(mimi.phase), 5) == 2) {
                    pose.rightLegZ = 0.7F;
                    pose.headPitch = (float) Math.toRadians(-18.0F);
                }
            }

            case UNICYCLE -> {
                turn(mimi, session);
                float frame = scale * 1.25F;

                // Near standstill the rider wobbles to keep balance, and the pedals turn with the wobble.
                float helpless = go < 0.15F ? 1.0F - go / 0.15F : 0.0F;
                float reel = 7.0F * sin(seconds * 1.9F + mimi.seed) * helpless;
                // The cosine partner of `reel` at the same frequency. Turned into radians and
                // multiplied by 3.5, it rocks the wheel back and forth while the rider balances in
                // place.
                float shake = 13.3F * (float) Math.cos(seconds * 1.9F + mimi.seed) * helpless;
                mimi.wheel += session * mimi.speed / (0.21875F * frame)
                    + session * (float) Math.toRadians(shake) * 3.5F;
                // Combines a slow sway that grows from 4 to 8 degrees at a standstill, a fast
                // 2.2-degree tremor, and 10 degrees of lean against the steer.
                float roll = (4.0F + 4.0F * helpless) * sin(seconds * 2.6F + mimi.seed)
                    + 2.2F * sin(seconds * 6.1F) - mimi.steer * 10.0F;
                float lean = 7.0F * go + reel;

                stage.pose.method_22903();
                stage.pose.method_46416(x, y + 0.01F, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - mimi.yaw));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-lean));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
                stage.pose.method_22905(frame, frame, frame);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                float spin = mimi.wheel;
                FriendShapes.draw(stage, FriendTrinkets.unicycle(),
                    shape -> (shape.part("wheel")).field_3654 = -spin, light, 1.0F, false);

                // The saddle point is read through the tilted transform before the pop, so the
                // seat follows the lean and roll.
                Vector3f where = stage.at(0.0F, -0.7F, 0.01875F); // The saddle.
                stage.pose.method_22909();
                seat.x = where.x;
                seat.y = where.y - BLOCK * 1.0F * scale;
                seat.z = where.z;
                seat.pitch = lean;
                seat.roll = roll;

                // Arms out to the sides for balance, leaning against the roll.
                pose.sit();
                float pedal = sin(mimi.wheel);
                pose.rightLegX = -0.3F + 0.5F * pedal;
                pose.leftLegX = -0.3F - 0.5F * pedal;
                pose.rightLegZ = 0.06F;
                pose.leftLegZ = -0.06F;
                // The arms counter the roll: 9 degrees of roll adds 0.4 radians to both arm Z
                // angles.
                float trim = roll / 9.0F;
                pose.rightArmX = pose.leftArmX = -0.2F + 0.12F * sin(seconds * 3.1F);
                pose.rightArmZ = 1.05F + 0.4F * trim;
                pose.leftArmZ = -1.05F + 0.4F * trim;
                pose.headRoll = (float) Math.toRadians(-roll * 0.5F);
            }

            case CHICKEN -> {
                // The walk phase advances with speed, divided by `out`, so a bigger animal takes
                // fewer steps over the same distance.
                mimi.phase += session * mimi.speed * 6.0F / out;
                float walk = mimi.phase;
                float ambling = go;
                // The chicken settles (1) when going fast or while the Mimi cheers, otherwise 0.
                // `mimi.sit` eases toward this target at rate 6.
                float brooding = Math.max(go > 0.7F ? 1 : 0, mimi.cheer > 0.0F ? 1 : 0);
                mimi.sit += (brooding - mimi.sit) * (1.0F - (float) Math.exp(-6.0F * session));
                float sitting = mimi.sit;
                class_2960 dress = CHICKENS[pick(mimi, CHICKENS.length)];
                // `FriendMounts.ride` draws the model with the callback applied and returns the
                // box of the named part, "body", which `sitOn` below turns into the seat.
                float[] rig = FriendMounts.ride(stage, chicken, CHICKEN_STATE, dress, light,
                    x, y, z, mimi.yaw, 0.9F * out, () -> {
                        CHICKEN_STATE.field_53450 = walk;
                        CHICKEN_STATE.field_53451 = ambling;
                        CHICKEN_STATE.field_53301 = seconds * 26.0F;
                        CHICKEN_STATE.field_53302 = sitting;
                        CHICKEN_STATE.field_53328 = seconds * 20.0F;
                    }, "body", null);

                FriendMounts.sitOn(seat, rig, scale);
                FriendMounts.straddle(pose);
                pose.leftArmX = -0.85F;
                pose.rightArmX = -0.85F;

                // Only for your own Mimi: a chance of session/25 per frame, which is about one
                // cluck every 25 seconds.
                if (mimi.yours && stage.random.nextFloat() < session / 25.0F) {
                    FriendsWorld.sound(mimi, class_3417.field_14871, 0.15F, 1.3F);
                }
            }

            case CAT -> {
                mimi.phase += session * mimi.speed * 5.0F / out;
                float walk = mimi.phase;
                float ambling = go;
                // After 1.2 s standing still, the cat loafs while a slow sine (period about 30 s)
                // stays above -0.4. That is about 63% of each cycle, so it gets up now and then.
                boolean loaf = mimi.still > 1.2F && sin(seconds * 0.21F + mimi.seed) > -0.4F;
                mimi.sit += ((loaf ? 1 : 0) - mimi.sit) * (1.0F - (float) Math.exp(-4.0F * session));
                // The eased value is turned into a yes/no at its halfway point, because the cat
                // state takes a boolean.
                boolean sitting = mimi.sit > 0.5F;

                class_2960 pelt = CATS[pick(mimi, CATS.length)];
                class_1767 necktie = COLLARS[pick(mimi, COLLARS.length * 3) % COLLARS.length];

                // The same callback is given to both the body draw and the collar draw, so the two
                // models pose identically.
                Runnable sit = () -> {
                    CAT_STATE.field_53450 = walk;
                    CAT_STATE.field_53451 = ambling;
                    CAT_STATE.field_53363 = sitting;
                    CAT_STATE.field_53362 = ambling > 0.9F;
                    CAT_STATE.field_53361 = false;
                    CAT_STATE.field_53297 = pelt;
                    CAT_STATE.field_53299 = necktie;
                    CAT_STATE.field_53328 = seconds * 20.0F;
                };
                // The collar is a second model drawn in the same frame, tinted with the dye colour.
                float size = 1.05F * out;
                float[] saddle = FriendMounts.ride(stage, cat, CAT_STATE, pelt, light, x, y, z,
                    mimi.yaw, size, sit, "body", null);
                // The collar gets its own push, and `FriendMounts.frame` rebuilds the transform
                // the body was drawn with, before the pop restores the stack.
                stage.pose.method_22903();
                FriendMounts.frame(stage, x, y, z, mimi.yaw, size);
                // Forces full alpha onto the dye's RGB colour.
                int tie = 0xFF000000 | necktie.method_7787();
                FriendMounts.model(stage, catCollar, CAT_STATE, CAT_COLLAR, light, tie, sit);
                stage.pose.method_22909();

                FriendMounts.sitOn(seat, saddle, scale);
                FriendMounts.straddle(pose);
                pose.rightArmX = pose.leftArmX = sitting ? -0.4F : -0.8F;
                if (sitting) {
                    seat.pitch = -18.0F; // Leans back while the cat sits.
                    pose.rightArmZ = -0.3F;
                    pose.leftArmZ = 0.3F;

                    // An occasional sound while sitting.
                    if (mimi.yours && stage.random.nextFloat() < session / 30.0F) {
                        FriendsWorld.sound(mimi, class_3417.field_14741, 0.2F, 1.2F);
                    }
                }
            }

            case FOX -> {
                mimi.phase += session * mimi.speed * 5.0F / out;
                float walk = mimi.phase;
                float ambling = go;
                // Sleeps while Mimi sleeps, unless cheering; sniffs about when standing still.
                boolean napping = mimi.asleep && mimi.cheer <= 0.0F;
                boolean sniffing = !napping && mimi.still > 1.5F;
                // One index for both skin arrays, so the fox keeps its coat when it falls asleep.
                int dressing = pick(mimi, FOXES.length);
                class_2960 pelt = napping ? FOXES_ASLEEP[dressing] : FOXES[dressing];
                float[] body = FriendMounts.ride(stage, fox, FOX_STATE, pelt, light, x, y, z,
                    mimi.yaw, 0.95F * out, () -> {
                        FOX_STATE.field_53450 = walk;
                        FOX_STATE.field_53451 = ambling;
                        FOX_STATE.field_53374 = napping;
                        FOX_STATE.field_53375 = sniffing;
                        FOX_STATE.field_53373 = false;
                        // The head sways gently only while sniffing.
                        FOX_STATE.field_53371 = sniffing ? 0.15F * sin(seconds * 1.1F) : 0.0F;
                        FOX_STATE.field_53328 = seconds * 20.0F;
                    }, "body", null);

                FriendMounts.sitOn(seat, body, scale);
                if (napping) { // Curled up: the arms tuck right in too.
                    pose.sit();
                    seat.pitch = 30.0F;
                    pose.leftArmX = -1.4F;
                    pose.rightArmX = -1.4F;
                    pose.rightArmZ = -0.4F;
                    pose.leftArmZ = 0.4F;
                } else {
                    FriendMounts.straddle(pose);
                    pose.leftArmX = -0.8F;
                    pose.rightArmX = -0.8F;
                }
                // About one sniff sound every 28 seconds, and only for your own Mimi.
                if (sniffing && mimi.yours && stage.random.nextFloat() < session / 28.0F) {
                    FriendsWorld.sound(mimi, class_3417.field_18063, 0.2F, 1.3F);
                }
            }

            case ARMADILLO -> {
                mimi.phase += session * mimi.speed * 6.0F / out;
                float walk = mimi.phase;
                float ambling = go;
                // Rolls up after standing still for a while, with a puff and a sound as it closes.
                boolean rolled = mimi.still > 1.4F;
                if (rolled && mimi.sit < 0.5F) {
                    mimi.sit = 1.0F;
                    for (int puff = 0; puff < 4; puff++) {
                        FriendsWorld.glint(stage.camX + x, stage.camY + y + 0.15 * out,
                            stage.camZ + z, 0xFFFFE8C0, 0.025F * out, -0.3F);
                    }
                    if (mimi.honkWait <= 0.0F) {
                        mimi.honkWait = 10.0F;
                        FriendsWorld.sound(mimi, class_3417.field_47716, 0.25F, 1.2F);
                    }
                } else if (!rolled) {
                    mimi.sit = 0.0F;
                }
                float[] body = FriendMounts.ride(stage, armadillo, ARMADILLO_STATE, ARMADILLO, light,
                    x, y, z, mimi.yaw, 1.1F * out, () -> {
                        ARMADILLO_STATE.field_53450 = walk;
                        ARMADILLO_STATE.field_53451 = ambling;
                        ARMADILLO_STATE.field_53241 = rolled;
                        ARMADILLO_STATE.field_53328 = seconds * 20.0F;
                    }, rolled ? "cube" : "body", null);

                FriendMounts.sitOn(seat, body, scale);
                if (rolled) {
                    pose.sit();
                    pose.rightLegZ = 0.4F;
                    pose.leftLegZ = -0.4F;
                    pose.leftArmX = 0.35F;
                    pose.rightArmX = 0.35F;
                    pose.rightArmZ = 0.45F;
                    pose.leftArmZ = -0.45F;
                } else {
                    FriendMounts.straddle(pose);
                    pose.leftArmX = -0.8F;
                    pose.rightArmX = -0.8F;
                }
            }

            case GOAT -> {
                mimi.phase += session * mimi.speed * 4.0F / out;
                float walk = mimi.phase;
                float ambling = go;
                // A jump now and then: an arc over 0.75 seconds, then a wait of 4 to 11 seconds.
                mimi.momentWait -= session;
                if (mimi.moment < 0.0F && mimi.momentWait <= 0.0F) {
                    mimi.moment = 0.0F;
                }
                float hump = 0.0F;
                float tilt = 0.0F;
                if (mimi.moment >= 0.0F) {
                    mimi.moment += session;
                    // The hump is a half sine that peaks at 0.45 × out halfway through. The tilt
                    // runs as a cosine from -25 to +25 degrees, passing through 0 at the peak.
                    float progress = mimi.moment / 0.75F;
                    if (progress >= 1.0F) {
                        mimi.moment = -1.0F;
                        // The next jump comes 4 to 11 seconds later.
                        mimi.momentWait = 4.0F + stage.random.nextFloat() * 7.0F;
                    } else {
                        hump = 0.45F * out * sin((float) Math.PI * progress);
                        tilt = -25.0F * (float) Math.cos(Math.PI * progress);
                    }
                }
                // The goat is drawn by hand rather than through `FriendMounts.ride`, so that the
                // body box can be read from the posed model under this same transform.
                float shrink = 0.5F * out;
                stage.pose.method_22903();
                stage.pose.method_46416(x, y + hump, z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - mimi.yaw));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-tilt));
                stage.pose.method_22905(shrink, shrink, shrink);
                stage.pose.method_22905(-1.0F, -1.0F, 1.0F);
                stage.pose.method_46416(0.0F, -1.501F, 0.0F);
                GOAT_STATE.field_53450 = walk;
                // The legs are held still in mid-air.
                GOAT_STATE.field_53451 = hump > 0.0F ? 0.0F : ambling;
                GOAT_STATE.field_53328 = seconds * 20.0F;
                goat.method_35741(GOAT_STATE); // Pose the parts before reading the body's box.
                // Read under the current stack, before the pop, so the box reflects the hump, tilt
                // and size.
                float[] body = FriendMounts.box(goat.method_63512(), stage.pose, "body");
                float legs = hump > 0.0F ? 0.0F : ambling;
                FriendMounts.model(stage, goat, GOAT_STATE, GOAT, light, -1,
                    () -> {
                        GOAT_STATE.field_53450 = walk;
                        GOAT_STATE.field_53451 = legs;
                        GOAT_STATE.field_53328 = seconds * 20.0F;
                    });
                stage.pose.method_22909();

                FriendMounts.sitOn(seat, body, scale);
                // The rider tips with the goat through the jump.
                seat.pitch = tilt;
                FriendMounts.straddle(pose);
                if (hump > 0.0F) {
                    pose.leftArmX = -2.5F;
                    pose.rightArmX = -2.5F;
                    pose.rightArmZ = 0.5F;
                    pose.leftArmZ = -0.5F;
                } else {
                    pose.leftArmX = -0.8F;
                    pose.rightArmX = -0.8F;
                }
            }

            case RABBIT -> {
                // `FriendMounts.hop` supplies the air height. While `mimi.hop` is 0 or above, a
                // hop is under way and its value also drives the crouch.
                float air = FriendMounts.hop(mimi, session, 0.3F * out);
                float crouch = mimi.hop >= 0.0F ? mimi.hop : 0.0F;
                class_2960 pelt = RABBITS[pick(mimi, RABBITS.length)];
                float[] body = FriendMounts.ride(stage, rabbit, RABBIT_STATE, pelt, light,
                    x, y + air, z, mimi.yaw, 1.25F * out, () -> {
                        RABBIT_STATE.field_53552 = crouch;
                        RABBIT_STATE.field_53328 = seconds * 20.0F;
                    }, "body", null);

                FriendMounts.sitOn(seat, body, scale);
                // The hop leans with the air — back on the way up, forward as it lands.
                seat.pitch = mimi.hop >= 0.0F ? (-12.0F * (float) Math.cos(Math.PI * mimi.hop)) : 0.0F;
                FriendMounts.straddle(pose);
                boolean kicking = mimi.hop >= 0.0F;
                pose.rightArmX = pose.leftArmX = kicking ? -2.4F : -0.7F;
                pose.rightArmZ = kicking ? 0.4F : 0.1F;
                pose.leftArmZ = kicking ? -0.4F : -0.1F;
            }

            case PANDA -> {
                mimi.phase += session * mimi.speed * 4.0F / out;
                float walk = mimi.phase;
                float ambling = go;
                // After 2.5 s standing still the panda sits down to eat. `mimi.sit` eases slowly
                // toward this, at rate 2.5.
                float eating = mimi.still > 2.5F ? 1.0F : 0.0F;
                mimi.sit += (eating - mimi.sit) * (1.0F - (float) Math.exp(-2.5F * session));

                // The roll, fired occasionally while she stands still.
                mimi.momentWait -= session;
                // A roll starts only after 1 s standing still and once the wait has run out, with
                // a sound as it begins.
                if (mimi.moment < 0.0F && mimi.momentWait <= 0.0F && mimi.still > 1.0F) {
                    mimi.moment = 0.0F;
                    FriendsWorld.sound(mimi, class_3417.field_15076, 0.22F, 1.4F);
                }
                boolean rolling = mimi.moment >= 0.0F;
                int frame = 0;
                if (rolling) {
                    mimi.moment += session;
                    // The roll's elapsed time counted in 20ths of a second. The roll ends once it
                    // passes 1.1 s (about 22 counts) and is followed by a 9 to 19 second wait.
                    frame = (int) (mimi.moment * 20.0F);
                    if (mimi.moment > 1.1F) {
                        mimi.moment = -1.0F;
                        mimi.momentWait = 9.0F + stage.random.nextFloat() * 10.0F;
                    }
                }
                float flop = mimi.sit;
                // Copied into effectively final locals for the callback.
                int turn = frame;
                float[] body = FriendMounts.ride(stage, panda, PANDA_STATE, PANDA, light,
                    x, y, z, mimi.yaw, 1.0F * out, () -> {
                        PANDA_STATE.field_53450 = walk;
                        PANDA_STATE.field_53451 = ambling;
                        PANDA_STATE.field_53506 = flop;
                        PANDA_STATE.field_53505 = flop > 0.5F;
                        PANDA_STATE.field_53501 = rolling;
                        PANDA_STATE.field_53502 = turn;
                        PANDA_STATE.field_53328 = seconds * 20.0F;
                    }, "body", null);

                FriendMounts.sitOn(seat, body, scale);
                // As she sits, the rider leans back.
                seat.pitch = -30.0F * flop;
                FriendMounts.straddle(pose);
                // The rider's arms go up during counts 9 to 15 of the roll.
                if (rolling && frame > 8 && frame < 16) {
                    pose.leftArmX = -2.7F;
                    pose.rightArmX = -2.7F;
                    pose.rightArmZ = 0.5F;
                    pose.leftArmZ = -0.5F;
                } else {
                    // The arms drop from -0.7 to -1.2 as the panda sits.
                    pose.rightArmX = pose.leftArmX = -0.7F - 0.5F * flop;
                }
            }
        }
        return seat;
    }

    /**
     * Draws the kart with its driver: wheels rolling with the distance covered, drifting in fast
     * turns, tail lamps, sparks, smoke and horn.
     */
    private static void kart(ArsenalStage stage, FriendsWorld.Mimi mimi, float x, float y, float z,
                             float scale, FriendFigure.Pose pose, int light, float session,
                             FriendMounts.Seat seat) {
        float out = scale / 0.34F;
        float turn = turn(mimi, session);

        // `moment` is also used by the goat and panda, which leave it at -1. The kart's own cycle
        // never goes below -0.6, so anything under -0.7 is reset to idle.
        if (mimi.moment < -0.7F) {
            mimi.moment = 0.0F;
        }

        float kartSize = 0.5F * scale / KART;
        // The multiplier for every offset below. At scale 0.36, `kartSize` is 0.5 and `k` is 1.
        float k = kartSize / 0.5F;
        // The wheel radius is 0.28125 of the kart size.
        mimi.wheel += session * mimi.speed / (0.28125F * kartSize);

        // Turning hard at speed tips it into a drift; it lets go again as soon as the turn eases.
        boolean sliding = mimi.speed > 2.2F && Math.abs(turn) > 70.0F;
        // The target drift is the turn rate over 200, clamped. For example, 100 degrees a second
        // gives 0.5. It is eased at rate 5.
        float want = sliding ? Math.max(-1.0F, Math.min(1.0F, turn / 200.0F)) : 0.0F;
        mimi.drift += (want - mimi.drift) * (1.0F - (float) Math.exp(-5.0F * session));

        // A drift held long enough is followed by a short spell with the lamps lit up.
        boolean reversing;
        // A small state machine. While sliding, `moment` counts seconds held. Releasing a drift
        // held over 0.9 s starts a lamp spell at -0.6, which counts back up to 0 over 0.6 s.
        // Releasing a shorter drift just clears it.
        if (sliding) mimi.moment = Math.max(0.0F, mimi.moment) + session;
        else if (mimi.moment > 0.9F) mimi.moment = -0.6F;
        else if (mimi.moment > 0.0F) mimi.moment = 0.0F;
        else if (mimi.moment < 0.0F) mimi.moment = Math.min(0.0F, mimi.moment + session);
        reversing = mimi.moment < 0.0F;
        // The body turns up to 22 degrees into the slide.
        float slide = mimi.drift * 22.0F;
        // Past 0.2 drift, the front wheels counter-steer against the slide; otherwise they follow
        // the normal steer.
        float steer = Math.abs(mimi.drift) > 0.2F ? -mimi.drift * 0.7F : mimi.steer;
        float roll = -steer * (Math.abs(mimi.drift) > 0.2F ? 6.0F : 3.5F);
        float yaw = mimi.yaw + slide;

        KartModel.Paintwork paint = KartModel.in(KART_COLOURS[pick(mimi, KART_COLOURS.length)]);

        class_4587 matrices = stage.pose;
        matrices.method_22903();
        matrices.method_46416(x, y, z);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        matrices.method_22905(kartSize, kartSize, kartSize);
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        KartModel.State state = new KartModel.State();
        // The wheel angle and the steer are the only animated inputs to the kart model.
        state.roll = mimi.wheel;
        state.steer = steer;
        // The lamp draw reuses the same state and matrices so it lies exactly over the body. It is
        // the only one of the two draws whose tint depends on the lamp spell.
        stage.collector.method_73490(paint.model(), state, matrices,
            class_12249.method_76000(paint.skin()), light, class_4608.field_21444, -1, null, 0, null);
        // The lamps' own pixels, full bright, dimmer outside the lit spell.
        stage.collector.method_73490(paint.model(), state, matrices,
            class_12249.method_76014(paint.glow()), 0xf000f0, class_4608.field_21444,
            WorldQuads.mix(-1, -1, 0.0F, reversing ? 1.0F : 0.55F), null, 0, null);
        matrices.method_22909();

        // The rear corners, behind the seat, out to the sides.
        double rad = Math.toRadians(yaw);
        // Recomputed from the slid yaw, so the tail lamps, smoke and sparks follow the drifting
        // body rather than the direction of travel.
        float fX = (float) -Math.sin(rad);
        float fZ = (float) Math.cos(rad);
        float rX = (float) -Math.cos(rad);
        float rZ = (float) -Math.sin(rad);

        // Sparks and smoke off the rear wheels while drifting.
        if (Math.abs(mimi.drift) > 0.3F) {
            // The colours switch from orange to blue once the drift has been held for more than
            // 0.9 s.
            boolean sparks = mimi.moment > 0.9F;
            for (int side = -1; side <= 1; side += 2) {
                // Each rear wheel sits 0.28 × k behind the centre and 0.33 × k out to one side.
                float tx = x - fX * 0.28F * k + rX * side * 0.33F * k;
                float tz = z - fZ * 0.28F * k + rZ * side * 0.33F * k;
                // About 26 sparks and 5 smoke puffs a second per side.
                if (stage.random.nextFloat() < session * 26.0F) {
                    FriendsWorld.glint(stage.camX + tx, stage.camY + y + 0.03, stage.camZ + tz,
                        sparks ? (stage.random.nextBoolean() ? 0xFF6AC8FF : 0xFFC8F0FF)
                               : (stage.random.nextBoolean() ? 0xFFFFB040 : 0xFFFFE070),
                        0.03F * out, -0.6F); // Drift sparks: orange, then blue once held long enough.
                }
                if (stage.random.nextFloat() < session * 5.0F) {
                    FriendsWorld.smoke(stage.camX + tx, stage.camY + y + 0.04, stage.camZ + tz, 0.25F, 0.03F * out);
                }
            }
        }

        // The back of the kart, where the lamp glow and the exhaust come from.
        float tailX = x - fX * 0.56F * k;
        float tailY = y + 0.36F * k;
        float tailZ = z - fZ * 0.56F * k;
        if (reversing) {
            // The lamp light's radius flickers between 0.5 and 1 times 0.14 × out.
            stage.light(tailX, tailY, tailZ, 0.14F * out * (0.75F + 0.25F * sin(mimi.age * 41.0F)), 0xC0FF8A30);
            stage.glow(ShowEffects.SOFT, tailX, tailY, tailZ, 0.05F * out, 0.0F, 0xF0FFF0C0);
        }

        // Setting off puffs smoke and may sound the horn, twice.
        boolean moving = setOff(mimi);
        if (moving) {
            FriendsWorld.smoke(stage.camX + tailX, stage.camY + tailY, stage.camZ + tailZ, 0.3F, 0.035F * out);
        }
        // Honks on setting off or during a strong cheer, once the cooldown has run out. A cheering
        // Mimi always honks; otherwise there is a 55% chance. A second honk follows 0.17 s later.
        if ((moving || mimi.cheer > 2.2F) && mimi.honkWait <= 0.0F && (mimi.cheer > 0.0F || stage.random.nextFloat() < 0.55F)) {
            mimi.honkWait = 7.0F;
            mimi.honkAgain = 0.17F;
            FriendsWorld.sound(mimi, class_3417.field_18311.comp_349(), 0.32F, 1.19F);
        }

        if (mimi.honkAgain > 0.0F) {
            mimi.honkAgain -= session;
            if (mimi.honkAgain <= 0.0F) {
                FriendsWorld.sound(mimi, class_3417.field_18311.comp_349(), 0.32F, 1.19F);
            }
        }

        float driverGap = 0.1F * k;
        // The seat is 0.1 × k behind the centre, at a height of 0.25 × k minus the leg length, and
        // it turns with the drift.
        seat.x = x - fX * driverGap;
        seat.y = y + 0.25F * k - BLOCK * 1.0F * scale;
        seat.z = z - fZ * driverGap;
        seat.yaw = yaw;
        seat.roll = -steer * 4.0F;
        pose.sit();
        pose.rightArmX = pose.leftArmX = -1.25F;
        // The hands shift on the wheel with the steer.
        pose.rightArmZ = 0.12F + 0.15F * steer;
        pose.leftArmZ = -0.12F + 0.15F * steer;
        pose.headYaw = -0.35F * steer; // Eyes on the road.
    }

    // Kart body colours, one picked per Mimi.
    private static final int[] KART_COLOURS = {
        0xE23A4C, 0x3A8AE8, 0x4CC85A, 0xF2C230, 0x9A5AE0, 0xF28A2E, 0xF06AB8
    };
}
