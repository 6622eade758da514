/*
 * Draws Mimi in the world, either riding something or perched on a player. `along` branches on her
 * kind, which an active scene forces to WALK. It draws the mount itself for the built-in mobs and
 * shapes, or hands off to FriendMounts, FriendBeasts, FriendHangers, FriendFlyers or FriendWheels,
 * which return a Seat. It then layers reactions over the pose, draws her figure, her shadow and
 * her emotes, and stores her top. `onYou` places her on a player spot, optionally inside
 * player-scale and emote transforms that it unwinds before the love check. Both methods reuse the
 * one static POSE, clearing it at the start of each call, and build the models lazily through
 * make().
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.emotes.EmotePose;
import de.alvera.preiswaechter.emotes.Emotes;
import de.alvera.preiswaechter.friends.FriendKind;

import java.util.function.Supplier;

import net.minecraft.class_10002;
import net.minecraft.class_10015;
import net.minecraft.class_10017;
import net.minecraft.class_10028;
import net.minecraft.class_10042;
import net.minecraft.class_10045;
import net.minecraft.class_10077;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4495;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_580;
import net.minecraft.class_583;
import net.minecraft.class_587;
import net.minecraft.class_609;
import net.minecraft.class_614;
import net.minecraft.class_625;
import net.minecraft.class_7198;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7920;

import org.joml.Vector3f;

/**
 * Draws Mimi on her rides (vanilla mobs, shapes and the mounts of the other ride classes) and perched on the player.
 */
final class FriendRides {
    /**
     * Hip-to-feet height as a fraction of her size. Every seat height subtracts LEGS * size, so
     * the figure's origin drops below the seat and she sits on it rather than standing on it; at
     * size 0.34 that drop is about 0.106.
     */
    private static final float LEGS = 5f / 16f;
    /**
     * Warm sparkle colour in ARGB, used by the fairy dust and by the cheer burst in react.
     */
    private static final int SPARKLE = 0xfffff0b0;

    private FriendRides() {
    }

    /**
     * Texture ids for the built-in mob models; mob() and mobTranslucent() bind them as the render
     * layer.
     */
    private static final class_2960 PIG_SKIN = class_2960.method_60656("textures/entity/pig/temperate_pig.png");
    private static final class_2960 TURTLE_SKIN = class_2960.method_60656("textures/entity/turtle/big_sea_turtle.png");
    private static final class_2960 FROG_SKIN = class_2960.method_60656("textures/entity/frog/temperate_frog.png");
    private static final class_2960 BEE_SKIN = class_2960.method_60656("textures/entity/bee/bee.png");
    private static final class_2960 SLIME_SKIN = class_2960.method_60656("textures/entity/slime/slime.png");
    private static final class_2960 CART_SKIN = class_2960.method_60656("textures/entity/minecart.png");
    private static final class_2960 DRAGON_SKIN = class_2960.method_60656("textures/entity/enderdragon/dragon.png");
    /**
     * The dragon's eyes get a second pass in dragon(), drawn at full-bright light 0xf000f0
     * whatever the world light is.
     */
    private static final class_2960 DRAGON_EYES = class_2960.method_60656("textures/entity/enderdragon/dragon_eyes.png");

    /**
     * All null until make() runs. make() tests only pig, so the mob models are built together and
     * none of them may be cleared on its own; dragonModel is built separately inside dragon().
     */
    private static class_587 pig;
    private static class_614 turtle;
    private static class_7198 frog;
    private static class_4495 bee;
    private static class_609 slime;
    private static class_609 slimeOuter;
    private static class_580 cart;
    private static class_625 dragonModel;

    /**
     * One render state per mob, reused every frame. The mob() callbacks overwrite their animation
     * fields each time before the model reads them.
     */
    private static final class_10042 PIG_STATE = new class_10042();
    private static final class_10077 TURTLE_STATE = new class_10077();
    private static final class_10028 FROG_STATE = new class_10028();
    private static final class_10002 BEE_STATE = new class_10002();
    private static final class_10017 SLIME_STATE = new class_10017();
    private static final class_10045 CART_STATE = new class_10045();

    /**
     * Shared by along and onYou, and cleared at the start of each, so a pose never carries limbs
     * over from the previous call.
     */
    private static final FriendFigure.Pose POSE = new FriendFigure.Pose();
    /**
     * Filled by Emotes.pose in onYou after clear() resets it.
     */
    private static final EmotePose EMOTE = new EmotePose();

    /**
     * Builds every built-in mob model from the game's model set on first use. The pig == null
     * check makes later calls do nothing, so the two state flags set here are written once rather
     * than per frame.
     */
    private static void make() {
        if (pig == null) {
            class_5599 models = class_310.method_1551().method_31974();
            pig = new class_587(models.method_32072(class_5602.field_27621));
            turtle = new class_614(models.method_32072(class_5602.field_27673));
            frog = new class_7198(models.method_32072(class_5602.field_37935));
            bee = new class_4495(models.method_32072(class_5602.field_27682));
            slime = new class_609(models.method_32072(class_5602.field_27654));
            slimeOuter = new class_609(models.method_32072(class_5602.field_27655));
            cart = new class_580(models.method_32072(class_5602.field_27614));
            TURTLE_STATE.field_53601 = true;
            BEE_STATE.field_53269 = true;
        }
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    /** A stage point from model coordinates given in pixels. */
    private static Vector3f point(ArsenalStage stage, float x, float y, float z) {
        // Model pixels become blocks by dividing by 16 before stage.at maps them through the
        // current stage frame; for example x = 8.4 px becomes 0.525.
        return stage.at(x / 16f, y / 16f, z / 16f);
    }

    /**
     * Ignores delta and returns the top that along last stored, which is the height above her feet
     * used for things placed over her head.
     */
    static float top(FriendsWorld.Mimi mimi, float delta) {
        return mimi.top;
    }

    /** Mimi on her ride or on foot: the mount underneath, her figure on it. */
    static void along(ArsenalStage stage, FriendsWorld.Mimi mimi, float x, float y, float z, float size,
                      ShowSkin.Look look, int light, float delta) {
        // Must run before any branch touches pig, turtle, frog, bee, slime or cart.
        make();
        // Every distance constant below is scaled by unit, which is 1 at the reference size 0.34;
        // size 0.17 gives unit 0.5 and halves each offset.
        float unit = size / 0.34f;
        float age = mimi.age;
        // Speed mapped to a 0..1 walk strength, capped at 1: speed 0.8 gives 0.5, and any speed
        // from 1.6 upward gives 1.
        float gait = Math.min(1f, mimi.speed / 1.6f);
        FriendFigure.Pose pose = POSE;
        // Clear, then dress, then set head angles; the branches below then overwrite limb angles
        // on top of whatever the wear put there.
        pose.clear();
        FriendWear.dress(pose, mimi);
        pose.headYaw = rad(mimi.headYaw);
        pose.headPitch = rad(mimi.headPitch);

        // Where she sits and how her figure leans.
        float seatTop = -1f; // -1 unless a ride reports its own top
        float px = x, py = y, pz = z;
        float yaw = mimi.yaw, pitch = 0f, roll = 0f;
        boolean shown = true;
        // Any active scene sends her down the walking default branch, so no mount is drawn while a
        // scene runs.
        FriendKind kind = mimi.scene != null ? FriendKind.WALK : mimi.kind;
        // Only ground kinds and on-you kinds count as carnival; that alone enables the ground
        // shadow and the in-place jump at the end.
        boolean carnival = kind.place() == FriendKind.Place.GROUND || kind.place().onYou();
        switch (kind) {
            case PIG -> {
                // Phase grows with distance divided by unit, so a smaller pig takes proportionally
                // more strides for the same speed.
                mimi.phase += delta * mimi.speed * 5f / unit;
                float body = 0.42f * unit;
                // Bounce of |sin(phase)| * 0.025 * unit, scaled by gait, so a standing pig (gait
                // 0) does not bob.
                float bob = Math.abs(sin(mimi.phase)) * 0.025f * unit * gait;
                stage.pose.method_22903();
                mobFrame(stage, x, y + bob, z, yaw, body);
                float phase = mimi.phase;
                // phase and gait are copied into locals so the callback writes this frame's values
                // into the render state whenever the collector runs it.
                mob(stage, pig, PIG_STATE, PIG_SKIN, light, () -> {
                    PIG_STATE.field_53450 = phase;
                    PIG_STATE.field_53451 = gait;
                });
                stage.pose.method_22909();
                // Seat at 27/32 of the body height above the pig's base. With unit 1 and size 0.34
                // the body is 0.42, giving 0.354 - 0.106 = 0.248 above y, plus the bob.
                py = y + bob + 27f / 32f * body - LEGS * size;
                straddle(pose, 0.5f);
                pose.leftArmX = pose.rightArmX = -0.9f; // reins
                pose.rightArmZ = 0.15f;
                pose.leftArmZ = -0.15f;
            }
            case TURTLE -> {
                // The turtle's phase runs at 6 per unit speed against the pig's 5, so it paddles
                // faster for the same movement.
                mimi.phase += delta * mimi.speed * 6f / unit;
                float body = 0.3f * unit;
                stage.pose.method_22903();
                mobFrame(stage, x, y, z, yaw, body);
                float phase = mimi.phase;
                mob(stage, turtle, TURTLE_STATE, TURTLE_SKIN, light, () -> {
                    TURTLE_STATE.field_53450 = phase;
                    TURTLE_STATE.field_53451 = gait;
                });
                stage.pose.method_22909();
                // Seat at 19/32 of the turtle's body height; the turtle has no bob, so she sits
                // level.
                py = y + 19f / 32f * body - LEGS * size;
                pose.sit();
                pose.rightArmX = pose.leftArmX = -0.4f;
                pose.rightArmZ = 0.5f;
                pose.leftArmZ = -0.5f;
            }
            case FROG -> {
                float body = 0.85f * unit;
                // hop() advances the leap state in mimi.hop and mimi.hopRest and returns the lift,
                // up to 0.32 * unit at the middle of a leap.
                float hop = hop(mimi, delta, 0.32f * unit);
                stage.pose.method_22903();
                mobFrame(stage, x, y + hop, z, yaw, body);
                float phase = mimi.phase;
                // Gait is written as 0 so the frog's walk animation stays still; only the hop
                // height moves it.
                mob(stage, frog, FROG_STATE, FROG_SKIN, light, () -> {
                    FROG_STATE.field_53450 = phase;
                    FROG_STATE.field_53451 = 0f;
                    FROG_STATE.field_53384 = FROG_SKIN;
                });
                stage.pose.method_22909();
                py = y + hop + 12f / 32f * body - LEGS * size;
                pose.sit();
                // Arms up while leaping.
                boolean leaping = mimi.hop >= 0f;
                pose.rightArmX = pose.leftArmX = leaping ? -2.6f : -0.5f;
                pose.rightArmZ = leaping ? 0.4f : 0.2f;
                pose.leftArmZ = leaping ? -0.4f : -0.2f;
            }
            case SLIME -> {
                float body = 0.75f * unit;
                float hop = hop(mimi, delta, 0.42f * unit);
                // Stretch during the leap peaks at 1.12 when hop is 0.5. On landing (hopRest 0) it
                // squashes to 0.9, then eases back to 1 by hopRest 0.25.
                float squash = mimi.hop >= 0f
                        ? 1f + 0.12f * sin((float) Math.PI * mimi.hop) // stretched mid-jump
                        : 1f - 0.1f * Math.max(0f, 1f - mimi.hopRest * 4f); // squashes down for a beat on landing
                stage.pose.method_22903();
                stage.pose.method_46416(x, y + hop, z);
                // Scaling x and z by 1/sqrt(squash) keeps the volume constant, since the three
                // factors multiply to 1; for example squash 1.12 gives about 0.945 sideways.
                stage.pose.method_22905(1f / (float) Math.sqrt(squash), squash, 1f / (float) Math.sqrt(squash));
                // The translation is done before the squash scale, so mobFrame gets the origin;
                // this makes the slime squash about its own base instead of about the world
                // origin.
                mobFrame(stage, 0f, 0f, 0f, yaw, body);
                mob(stage, slime, SLIME_STATE, SLIME_SKIN, light, () -> {
                });
                // Drawn after the inner body with the same state and no callback, so both layers
                // share one animation.
                mobTranslucent(stage, slimeOuter, SLIME_STATE, SLIME_SKIN, light);
                stage.pose.method_22909();
                // The seat rides on half the squashed height, so she rises and sinks with the
                // stretch.
                py = y + hop + 0.5f * body * squash - LEGS * size;
                pose.sit();
                pose.leftArmX = pose.rightArmX = -0.3f;
                pose.rightArmZ = 0.7f;
                pose.leftArmZ = -0.7f;
            }
            case MINECART -> {
                // The phase advances here but nothing in this branch reads it; the wheel sparks
                // depend on gait alone.
                mimi.phase += delta * mimi.speed * 4f / unit;
                float body = 0.48f * unit;
                stage.pose.method_22903();
                stage.pose.method_46416(x, y, z);
                // The cart builds its own frame instead of calling mobFrame: it turns by 90 - yaw
                // instead of 180 - yaw and lifts by 6/16 before the flip, with no -1.501 drop.
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(90f - yaw));
                stage.pose.method_22905(body, body, body);
                stage.pose.method_46416(0f, 6f / 16f, 0f);
                stage.pose.method_22905(-1f, -1f, 1f);
                mob(stage, cart, CART_STATE, CART_SKIN, light, () -> {
                });
                stage.pose.method_22909();
                py = y + 0.2f * body - LEGS * size;
                pose.sit();
                pose.leftArmX = pose.rightArmX = -1.2f; // hands on the rim
                pose.rightArmZ = 0.3f;
                pose.leftArmZ = -0.3f;
                // Sparks from the wheels while moving.
                if (gait > 0.3f && stage.random.nextFloat() < delta * 6f) {
                    FriendsWorld.glint(stage.camX + x, stage.camY + y + 0.05, stage.camZ + z,
                            0xffffc060, 0.03f * unit, 0.4f);
                }
            }
            case HAMSTER_BALL -> {
                // Radius of the ball, 15/16 of her size; it is also the billboard's half size and
                // its height above y.
                float body = size * (15f / 16f);
                // The constant 2 keeps the phase running while she stands still, so she keeps
                // jogging inside the ball.
                mimi.phase += delta * (2f + mimi.speed * 9f / unit);
                pose.walk(mimi.phase, 0.3f + 0.7f * gait);
                float baseY = y + 0.04f * unit;
                float spin = mimi.phase * 0.7f;
                // The ball branch draws her itself and returns, so the shared tail, with its cheer
                // jump, shadow from the tail and emotes, never runs here; its own smaller-radius
                // shadow and top are set below.
                FriendFigure.draw(stage, look, px, baseY, pz, yaw, 8f * gait, 0f, size,
                        react(pose, mimi, false), light, 1f);
                WorldQuads.billboard(stage.shaded(FriendShapes.BALL), x, y + body, z, body, spin,
                        stage.right, stage.up, 0xffffffff);
                shadow(stage, x, y, z, 0.3f * unit);
                // Top set to the ball's full diameter, because the early return skips the Math.max
                // at the end.
                mimi.top = 2f * body;
                loveCheck(mimi, stage, x, y + body, z);
                return;
            }
            case JETPACK -> {
                pitch = 6f + 20f * gait; // leaning forward with speed
                // Hands to the straps.
                pose.rightArmZ = 0.55f + 0.08f * sin(age * 3f);
                pose.leftArmZ = -0.55f - 0.08f * sin(age * 3f);
                pose.leftArmX = pose.rightArmX = 0.15f;
                pose.rightLegX = 0.25f + 0.18f * sin(age * 2.2f);
                pose.leftLegX = 0.25f - 0.18f * sin(age * 2.2f);
                // Her placement frame is set up first so the jetpack and nozzle points attach to
                // her back; the method_22909 at the end of this branch pairs with it.
                FriendFigure.push(stage, px, py, pz, yaw, pitch, roll, size);
                FriendShapes.draw(stage, FriendShapes.jetpack, null, light, 1f, true);
                // Light, glow and smoke at both nozzles.
                float flicker = 0.75f + 0.25f * sin(age * 37f) * sin(age * 23f);
                // The two nozzles are mirrored at ±1.9 px, and each gets its own light, glow and
                // smoke roll.
                for (float nozzleX : new float[]{-1.9f, 1.9f}) {
                    Vector3f nozzle = point(stage, nozzleX, 8.4f, 3.5f);
                    stage.light(nozzle.x, nozzle.y, nozzle.z, 0.07f * unit * flicker, 0xc0ffa030);
                    stage.glow(ShowEffects.SOFT, nozzle.x, nozzle.y - 0.03f * unit, nozzle.z,
                            0.035f * unit, 0f, 0xf0fff0c0);
                    // Smoke chance is delta * 22 per nozzle each frame, so more frames or larger
                    // steps give proportionally more puffs.
                    if (stage.random.nextFloat() < delta * 22f) {
                        FriendsWorld.smoke(stage.camX + nozzle.x, stage.camY + nozzle.y - 0.04 * unit,
                                stage.camZ + nozzle.z, -0.6f, 0.035f * unit);
                    }
                }
                stage.pose.method_22909();
            }
            case DRAGON -> {
                float scale = 0.085f * unit;
                // The dragon model faces the other way from her yaw, so it turns by 180 - yaw.
                float dragonYaw = 180f - yaw;
                // Yaw history is sampled every 0.05 of accumulated delta: each sample shifts
                // mimi.yaws one slot older and puts the newest yaw at index 0. A step of delta
                // 0.12 makes two shifts and leaves 0.02 over.
                mimi.yawTick += delta;
                while (mimi.yawTick >= 0.05f) {
                    mimi.yawTick -= 0.05f;
                    System.arraycopy(mimi.yaws, 0, mimi.yaws, 1, mimi.yaws.length - 1);
                    mimi.yaws[0] = dragonYaw;
                }
                // Bank is twice the turn between the newest sample and the fifth one, clamped to
                // ±25°; for example 100° against 90° gives 20°. This needs at least five stored
                // yaws.
                float bank = Math.max(-25f, Math.min(25f, (mimi.yaws[0] - mimi.yaws[4]) * 2f));
                dragon(stage, x, y, z, dragonYaw, -6f * gait, bank, mimi.age * 1.1f, scale, mimi.yaws, light);
                // Seated on the neck.
                py = y + 0.78f * scale - LEGS * size;
                float reach = 0.3f * scale;
                px = x + (float) Math.sin(Math.toRadians(yaw)) * reach;
                pz = z - (float) Math.cos(Math.toRadians(yaw)) * reach;
                // She leans into the bank at 60 %, in the opposite sign.
                roll = -bank * 0.6f;
                straddle(pose, 0.6f);
                pose.leftArmX = pose.rightArmX = -1f;
                // A dragon moves air: a swept gust behind it.
                if (stage.random.nextFloat() < delta * 0.4f) {
                    for (int i = 0; i < 5; i++) {
                        FriendsWorld.glint(stage.camX + x - Math.sin(Math.toRadians(yaw)) * scale * 8,
                                stage.camY + y + scale, stage.camZ + z + Math.cos(Math.toRadians(yaw)) * scale * 8,
                                0xffc870ff, 0.05f * unit, -0.2f);
                    }
                }
            }
            case BEE -> {
                float body = 0.62f * unit;
                // The bee bobs with age, not speed, so it hovers even when still.
                float bob = 0.04f * unit * sin(age * 5f);
                stage.pose.method_22903();
                mobFrame(stage, x, y + bob, z, yaw, body);
                float wingPhase = age * 20f;
                // Wing phase runs at 20 per unit of age, independent of gait.
                mob(stage, bee, BEE_STATE, BEE_SKIN, light, () -> {
                    BEE_STATE.field_53328 = wingPhase;
                    BEE_STATE.field_53270 = false;
                });
                stage.pose.method_22909();
                // Seat at 19/32 of the bee's body height, plus the same bob so she rises and falls
                // with it.
                py = y + bob + 19f / 32f * body - LEGS * size;
                straddle(pose, 0.55f);
                pose.leftArmX = pose.rightArmX = -0.8f;
            }
            case BALLOON -> {
                // Adding the seed to the sway phase keeps Mimis with different seeds out of step.
                roll = 6f * sin(age * 1.3f + mimi.seed);
                pitch = 4f * sin(age * 1.1f);
                pose.rightArmX = -2.95f;
                pose.rightArmZ = 0.12f;
                pose.leftArmZ = -0.35f - 0.1f * sin(age * 1.7f);
                pose.rightLegX = 0.35f * sin(age * 2f);
                pose.leftLegX = -0.35f * sin(age * 2f);
                // This frame exists only to find her hand in the world; the figure itself is drawn
                // later in the shared tail with the same placement, so the string meets her hand.
                FriendFigure.push(stage, px, py, pz, yaw, pitch, roll, size);
                // Read before method_22909 so the point is taken in her frame at 4.6 px to the
                // side and 5.6 px below her origin.
                Vector3f hand = point(stage, -4.6f, -5.6f, 0f);
                stage.pose.method_22909();
                float rise = 0.3f * unit;
                float sway = 0.05f * unit * sin(age * 1.3f + 1f);
                // The tip sits 0.3 * unit above the hand and drifts sideways and forward with slow
                // sines.
                float tipX = hand.x + sway;
                float tipY = hand.y + rise;
                float tipZ = hand.z + 0.04f * unit * sin(age * 0.9f);
                WorldQuads.ribbon(stage.shaded(ShowEffects.FLAT), hand.x, hand.y, hand.z,
                        tipX, tipY, tipZ, 0.004f * unit, 0xffededed);
                // The balloon at the end of the string.
                stage.pose.method_22903();
                stage.pose.method_46416(tipX, tipY, tipZ);
                // The balloon turns with her yaw plus a slow ±20° spin and tilts by ±8°.
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw + 20f * sin(age * 0.7f)));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(8f * sin(age * 1.3f + 1f)));
                float puff = 0.9f * unit;
                stage.pose.method_22905(puff, puff, puff);
                // Flipped in x and y like the mob frames before the balloon shape is drawn.
                stage.pose.method_22905(-1f, -1f, 1f);
                FriendShapes.draw(stage, FriendShapes.balloon, null, light, 1f, false);
                stage.pose.method_22909();
                mimi.top = tipY - y + 0.55f * unit;
            }
            case BROOM -> {
                // A gentle pitch around -6° that rocks by ±3°.
                pitch = -6f + 3f * sin(age * 1.4f);
                straddle(pose, 0.35f);
                pose.leftLegX = pose.rightLegX = -0.55f; // feet up
                pose.leftArmX = pose.rightArmX = -1.15f;
                pose.rightArmZ = 0.12f;
                pose.leftArmZ = -0.12f;
                FriendFigure.push(stage, px, py, pz, yaw, pitch, roll, size);
                stage.pose.method_46416(0f, 7.6f / 16f, 0f); // down to the handle
                FriendShapes.draw(stage, FriendShapes.broom, null, light, 1f, false);
                // Read before method_22909 so the bristle point is 12 px back along the broom in
                // its frame.
                Vector3f tail = point(stage, 0f, 0f, 12f); // the bristles
                stage.pose.method_22909();
                // Magic sparkle off the bristles.
                if (stage.random.nextFloat() < delta * 18f) {
                    FriendsWorld.glint(stage.camX + tail.x, stage.camY + tail.y, stage.camZ + tail.z,
                            stage.random.nextBoolean() ? 0xffb98cff : 0xffffe08a, 0.035f * unit, 0.15f);
                }
            }
            case CARPET -> {
                pose.sit();
                pose.leftArmX = pose.rightArmX = -0.35f;
                pose.rightArmZ = 0.25f;
                pose.leftArmZ = -0.25f;
                pitch = 2f * sin(age * 1.2f);
                FriendFigure.push(stage, px, py, pz, yaw, pitch, roll, size);
                // Raised 19.8/32 into her frame and widened 1.5 × 1.3 before the carpet is drawn.
                stage.pose.method_46416(0f, 19.8f / 32f, 0f);
                stage.pose.method_22905(1.5f, 1f, 1.3f);
                // The carpet's segments ripple in a wave.
                FriendShapes.draw(stage, FriendShapes.carpet, shape -> {
                    for (int i = 0; i < 4; i++) {
                        shape.part("seg" + i).field_3654 = 0.14f * (float) Math.sin(age * 4f - i * 1.1f);
                    }
                }, light, 1f, false);
                stage.pose.method_22909();
            }
            case CLOUD -> {
                pose.sit();
                pose.leftArmX = pose.rightArmX = 0.55f;
                pose.rightArmZ = 0.35f;
                pose.leftArmZ = -0.35f;
                // This pitch reaches only her figure through the shared tail; the cloud frame
                // below uses 0, so the cloud stays level while she leans back.
                pitch = mimi.asleep ? -55f : -10f; // asleep she leans back
                FriendFigure.push(stage, px, py, pz, yaw, 0f, roll, size);
                stage.pose.method_46416(0f, 13f / 16f, 0f);
                stage.pose.method_22905(1.2f, 1.2f, 1.2f);
                // The cloud is drawn at full-bright light 0xf000f0 rather than the world light.
                FriendShapes.draw(stage, FriendShapes.cloud, null, 0xf000f0, 0.95f, false);
                stage.pose.method_22909();
            }
            case BUBBLE -> {
                pose.sit();
                // Legs bent up at -1.9 so she is curled inside the bubble.
                pose.leftLegX = pose.rightLegX = -1.9f;
                pose.leftArmX = pose.rightArmX = -1.25f;
                pose.rightArmZ = 0.25f;
                pose.leftArmZ = -0.25f;
                float bobPitch = 10f * sin(age * 0.7f + mimi.seed);
                float bobRoll = 12f * sin(age * 0.5f);
                FriendFigure.push(stage, px, py, pz, yaw, bobPitch, bobRoll, size);
                // The bubble centre is 2 px above her origin in the bobbing frame, read before
                // method_22909.
                Vector3f bubble = point(stage, 0f, 2f, 0f); // the bubble's centre
                stage.pose.method_22909();
                // The bubble pulses by ±3 % around 14/16 of her size.
                float bubbleSize = size * (14f / 16f) * (1f + 0.03f * sin(age * 5f));
                // Like the hamster ball, this branch draws her itself, sets top and returns before
                // the shared tail.
                FriendFigure.draw(stage, look, px, py, pz, yaw, bobPitch, bobRoll, size,
                        react(pose, mimi, false), light, 1f);
                WorldQuads.billboard(stage.shaded(FriendShapes.BUBBLE), bubble.x, bubble.y, bubble.z,
                        bubbleSize, age * 0.3f, stage.right, stage.up, 0xffffffff);
                mimi.top = bubble.y - y + bubbleSize;
                loveCheck(mimi, stage, bubble.x, bubble.y, bubble.z);
                return;
            }
            case ROCKET -> {
                pitch = -12f + 3f * sin(age * 2f);
                straddle(pose, 0.4f);
                pose.leftLegX = pose.rightLegX = -0.6f;
                pose.leftArmX = pose.rightArmX = -1.25f;
                FriendFigure.push(stage, px, py, pz, yaw, pitch, roll, size);
                stage.pose.method_46416(0f, 19f / 32f, 0f);
                FriendShapes.draw(stage, FriendShapes.rocket, null, light, 1f, true);
                Vector3f flame = point(stage, 0f, 0f, 8f);
                stage.pose.method_22909();
                // Flickering exhaust: light, glow, sparks and smoke.
                float flicker = 0.8f + 0.2f * sin(age * 41f);
                stage.light(flame.x, flame.y, flame.z, 0.09f * unit * flicker, 0xc0ff8a20);
                stage.glow(ShowEffects.SOFT, flame.x, flame.y, flame.z, 0.045f * unit, 0f, 0xf0fff4c0);
                // Sparks are rolled at delta * 30 and smoke at delta * 10, independently each
                // frame.
                if (stage.random.nextFloat() < delta * 30f) {
                    FriendsWorld.glint(stage.camX + flame.x, stage.camY + flame.y, stage.camZ + flame.z,
                            stage.random.nextBoolean() ? 0xffffb040 : 0xffff5a5a, 0.04f * unit, 0.4f);
                }
                if (stage.random.nextFloat() < delta * 10f) {
                    FriendsWorld.smoke(stage.camX + flame.x, stage.camY + flame.y, stage.camZ + flame.z,
                            0.1f, 0.03f * unit);
                }
            }
            case FAIRY -> {
                // Floating with flapping wings, unless she already wears wings.
                pitch = 5f;
                pose.rightArmZ = 0.4f;
                pose.leftArmZ = -0.4f;
                pose.leftArmX = pose.rightArmX = -0.25f;
                pose.rightLegX = -0.45f + 0.1f * sin(age * 2f);
                pose.leftLegX = 0.1f;
                FriendFigure.push(stage, px, py, pz, yaw, pitch, roll, size);
                if (pose.wings == null) {
                    // The flap angle swings between 0.25 and 0.7 rad; the left wing mirrors it
                    // with a negated value.
                    float flap = 0.25f + 0.45f * (0.5f + 0.5f * sin(age * 18f));
                    FriendShapes.draw(stage, FriendShapes.wings, shape -> {
                        shape.part("right").field_3675 = flap;
                        shape.part("left").field_3675 = -flap;
                    }, 0xf000f0, 0.9f, true);
                }
                // Read 12 px above her origin before method_22909; the pixie dust spawns from
                // here.
                Vector3f halo = point(stage, 0f, 12f, 0f);
                stage.pose.method_22909();
                // Pixie dust: random sparkles around her.
                if (stage.random.nextFloat() < delta * 14f) {
                    int[] sparkles = {SPARKLE, 0xffb8f0ff, 0xffffb8e8};
                    FriendsWorld.glint(stage.camX + halo.x, stage.camY + halo.y, stage.camZ + halo.z,
                            sparkles[stage.random.nextInt(sparkles.length)], 0.03f * unit, 0.35f);
                }
            }
            case PONY, CAMEL, LLAMA, WOLF, POLAR_BEAR, COPPER_GOLEM, SNIFFER, STRIDER, SHULKER, DOLPHIN,
                 SKATEBOARD, SLED, HAPPY_GHAST, HOT_AIR_BALLOON, PAPER_PLANE, UMBRELLA, UFO, ELYTRA -> {
                // FriendMounts draws the mount and returns where and how she sits; seat.shown can
                // hide her figure entirely.
                FriendMounts.Seat seat = FriendMounts.ride(stage, mimi, x, y, z, size, pose, light, delta);
                px = seat.x;
                py = seat.y;
                pz = seat.z;
                yaw = seat.yaw;
                pitch = seat.pitch;
                roll = seat.roll;
                shown = seat.shown;
            }
            case STAR_RIDER, SHOOTING_STAR, PARAGLIDER, BUTTERFLY, DRAGONFLY, SKY_LANTERN, PROPELLER,
                 PARROT, PHANTOM, GOKART, SCOOTER, TRICYCLE, HOVERBOARD, CHICKEN, CAT, FOX, ARMADILLO, GOAT,
                 RABBIT, PANDA, ALLAY, BOOK, AXOLOTL, SNOW_GOLEM, POGO, UNICYCLE, HOBBY_HORSE, CREEPER, COW,
                 SHEEP, DONKEY, HOGLIN, SPIDER, SKELETON_HORSE, ENDERMAN, IRON_GOLEM, MAGMA_CUBE, BLAZE, WARDEN,
                 BREEZE -> {
                // The ride may report its own top; keep that and restore the old value.
                float top = mimi.top;
                mimi.top = -1f;
                // The handlers are tried in a fixed order: beasts, then hangers, then any
                // AIR-place kind to the flyers, and everything else to the wheels. Because this
                // tests mimi.kind, not kind, it matches the switch only when no scene is active,
                // which the switch itself guarantees.
                FriendMounts.Seat seat = FriendBeasts.drawsHere(mimi.kind)
                        ? FriendBeasts.ride(stage, mimi, x, y, z, size, pose, light, delta)
                        : FriendHangers.drawsHere(mimi.kind)
                        ? FriendHangers.ride(stage, mimi, x, y, z, size, pose, light, delta)
                        : mimi.kind.place() == FriendKind.Place.AIR
                        ? FriendFlyers.ride(stage, mimi, x, y, z, size, pose, light, delta)
                        : FriendWheels.ride(stage, mimi, x, y, z, size, pose, light, delta);
                // Whatever the ride wrote (-1 if nothing) becomes seatTop; mimi.top is restored so
                // it changes only at the end of along.
                seatTop = mimi.top;
                mimi.top = top;
                px = seat.x;
                py = seat.y;
                pz = seat.z;
                yaw = seat.yaw;
                pitch = seat.pitch;
                roll = seat.roll;
                shown = seat.shown;
            }
            default -> {
                // Walking phase is 7.5 per unit speed, scaled by size like the rides.
                mimi.phase += delta * (mimi.speed * 7.5f / unit);
                // Emote body motion is consulted only while nearly still (speed below 0.3).
                FriendEmotes.Motion emo = mimi.speed < 0.3f ? FriendEmotes.body(mimi, unit) : null;
                // She sits for a sitting scene, while asleep with no cheer running, or when the
                // emote asks her to sit; sitting lowers her by LEGS plus 0.01.
                if (FriendScenes.sitting(mimi) || (mimi.asleep && mimi.cheer <= 0f) || emo != null && emo.sit) {
                    pose.sit();
                    pose.leftArmX = pose.rightArmX = -0.35f;
                    py = y - LEGS * size + 0.01f;
                } else if (emo != null) {
                    double toRadians = Math.toRadians(yaw);
                    // The emote's ahead and side offsets are turned into world x and z by her yaw;
                    // at yaw 0 this gives px = x − side and pz = z + ahead.
                    px = x + (float) (-Math.sin(toRadians) * emo.ahead - Math.cos(toRadians) * emo.side);
                    pz = z + (float) (Math.cos(toRadians) * emo.ahead - Math.sin(toRadians) * emo.side);
                    py = y + emo.lift;
                    yaw += emo.turn;
                    pitch = emo.pitch;
                    roll = emo.roll;
                } else {
                    pose.walk(mimi.phase, gait);
                    // Walking bounce of up to 0.06 * unit, scaled by gait.
                    py = y + Math.abs(sin(mimi.phase)) * 0.06f * unit * gait;
                    pose.rightArmZ = 0.08f;
                    pose.leftArmZ = -0.08f;
                }
                // Scene tilts are added to whatever the chosen pose set.
                pitch += FriendScenes.pitch(mimi);
                roll += FriendScenes.roll(mimi);
            }
        }

        // The returned pose is the same object, so the call matters only for its in-place changes.
        react(pose, mimi, carnival);
        // The in-place jump applies only to carnival kinds declared before PONY in FriendKind, so
        // reordering that enum changes which kinds bounce.
        float inPlace = carnival && kind.ordinal() < FriendKind.PONY.ordinal() ? cheerJump(mimi, unit) : 0f;
        // A ride that reports shown false hides both her figure and what she holds, but the
        // shadow, top, love check and emotes below still run.
        if (shown) {
            FriendFigure.draw(stage, look, px, py + inPlace, pz, yaw, pitch, roll, size, pose, light, 1f);
            FriendScenes.held(stage, mimi, px, py + inPlace, pz, yaw, pitch, roll, size, pose, light);
        }
        if (carnival) {
            shadow(stage, x, y, z, 0.24f * unit);
        }
        // Head height used for the love check, 18/16 of her size above her figure base.
        float lift = 18f / 16f * size;
        // Top is 24/16 of her size above her figure, or the ride's own top if that is higher; a
        // lone -1 seatTop never wins here.
        mimi.top = Math.max(seatTop, py + inPlace - y + 24f / 16f * size);
        loveCheck(mimi, stage, px, py + inPlace + lift, pz);
        // Emotes get the undisplaced py, so the cheer jump does not move them.
        FriendEmotes.draw(stage, mimi, px, py, pz, unit, delta);
    }

    /** Mimi perched on the player: shoulder, head, hand, halo, the charm and perch spots, or the backpack. */
    static void onYou(ArsenalStage stage, FriendsWorld.Mimi mimi, FriendKind.Place place, int side, class_742 player,
                      class_243 pos, float bodyYaw, float headYaw, float headPitch, float size, ShowSkin.Look look,
                      float tickDelta) {
        make();
        // Back spots stay empty while an emote puts the player against a backrest.
        boolean backSpot = place == FriendKind.Place.BACK || place == FriendKind.Place.PIGGYBACK
                || place == FriendKind.Place.HOOD;
        // This return comes before any stage frame is opened, so nothing needs unwinding.
        if (backSpot && Emotes.any() && EmoteRender.onBackrest(Emotes.active(player.method_5667()))) {
            return;
        }
        // Player scale, for example 0.5 for a half-size player. The frame is scaled about the
        // player's feet (translate, scale, translate back), and only when the scale differs from 1
        // by more than 1 % and is above 0.05.
        float scale = player.method_55693();
        boolean scaled = scale > 0.05f && Math.abs(scale - 1f) > 0.01f;
        // bx, by and bz are the player's feet relative to the camera; every frame below pivots on
        // them.
        float bx = (float) (pos.field_1352 - stage.camX);
        float by = (float) (pos.field_1351 - stage.camY);
        float bz = (float) (pos.field_1350 - stage.camZ);
        if (scaled) {
            stage.pose.method_22903();
            stage.pose.method_46416(bx, by, bz);
            stage.pose.method_22905(scale, scale, scale);
            stage.pose.method_46416(-bx, -by, -bz);
        }
        // Follow the player's emote body motion.
        EmotePose emote = EMOTE.clear();
        // The weight decides both whether the emote frame is opened here and whether it is closed
        // at the end. Any value at or below 0.01 is forced to 0, so the matching method_22909 is
        // skipped.
        float weight = Emotes.any() ? Emotes.pose(player.method_5667(), System.currentTimeMillis(), emote) : 0f;
        if (weight > 0.01f) {
            stage.pose.method_22903();
            stage.pose.method_46416(bx, by, bz);
            stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - bodyYaw));
            // Move into the player's body frame, apply the weighted offset (side, lift, backwards
            // for ahead) and the rotations about the pivot height, then turn and translate back,
            // so only the emote's motion remains.
            stage.pose.method_46416(emote.side * weight, emote.lift * weight, -emote.ahead * weight);
            if (emote.turn != 0f || emote.pitch != 0f || emote.roll != 0f) {
                stage.pose.method_46416(0f, emote.pivot, 0f);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(emote.turn * weight));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-emote.pitch * weight));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(-emote.roll * weight));
                stage.pose.method_46416(0f, -emote.pivot, 0f);
            }
            stage.pose.method_22907(class_7833.field_40716.rotationDegrees(-(180f - bodyYaw)));
            stage.pose.method_46416(-bx, -by, -bz);
        } else {
            weight = 0f;
        }
        // Every spot except BACK and PIGGYBACK draws her at 80 % size.
        if (place != FriendKind.Place.BACK && place != FriendKind.Place.PIGGYBACK) {
            size *= 0.8f;
        }
        float unit = size / 0.34f;
        float age = mimi.age;
        boolean sneaking = player.method_18276();
        // Sneaking lowers the perch by 0.3 and pushes it 0.2 forward.
        float crouch = sneaking ? 0.3f : 0f;
        float lean = sneaking ? 0.2f : 0f;
        // Unit vectors from the body yaw; at yaw 0, ahead is +Z and side is -X.
        double sideX = -Math.cos(Math.toRadians(bodyYaw));
        double sideZ = -Math.sin(Math.toRadians(bodyYaw));
        double aheadX = -Math.sin(Math.toRadians(bodyYaw));
        double aheadZ = Math.cos(Math.toRadians(bodyYaw));
        // Light is sampled 1.4 above the player's feet and used for all her parts and props.
        int lightAt = FriendsWorld.lightAt(stage.level, pos.field_1352, pos.field_1351 + 1.4, pos.field_1350);
        FriendFigure.Pose figure = POSE;
        figure.clear();
        FriendWear.dress(figure, mimi);
        float pitch = 0f;
        float roll = 0f;
        FriendPerches.Spot spot = null;
        float px;
        float py;
        float pz;
        float yaw;
        switch (place) {
            case SHOULDER -> {
                // Side 0 selects the shoulder at s = 1 and any other value selects the mirrored
                // one.
                float s = side == 0 ? 1f : -1f;
                // Slim arms sit closer in.
                float reach = player.method_52814().comp_1629() == class_7920.field_41122 ? 0.31f : 0.34f;
                px = (float) (pos.field_1352 + sideX * s * reach + aheadX * (lean - 0.03) - stage.camX);
                // The shoulder top is 1.405 above the feet, less the crouch.
                py = (float) (pos.field_1351 + 1.405 - crouch - stage.camY) - LEGS * size + 0.005f;
                pz = (float) (pos.field_1350 + sideZ * s * reach + aheadZ * (lean - 0.03) - stage.camZ);
                yaw = bodyYaw;
                figure.sit();
                figure.rightLegX = -0.75f + 0.3f * sin(age * 2.4f + s);
                figure.leftLegX = -0.75f + 0.3f * sin(age * 2.4f + s + 2.2f);
                figure.leftLegZ = 0f;
                figure.rightLegZ = 0f;
                // The arm poses are mirrored by side so the arm toward the player's head stays
                // tucked in.
                if (s > 0f) {
                    figure.leftArmX = -0.5f;
                    figure.leftArmZ = -0.9f;
                    figure.rightArmX = -0.7f;
                } else {
                    figure.rightArmX = -0.5f;
                    figure.rightArmZ = 0.9f;
                    figure.leftArmX = -0.7f;
                }
                // A slow glance of ±30°, offset 12° by side. Her head pitch follows 40 % of the
                // player's, clamped to −20°..25°.
                figure.headYaw = rad(30f * sin(age * 0.45f + mimi.seed) - 12f * s);
                figure.headPitch = rad(Math.max(-20f, Math.min(25f, headPitch * 0.4f)));
            }
            case HEAD -> {
                float headY = (float) (pos.field_1351 + 1.405 - crouch);
                double lookX = -Math.sin(Math.toRadians(headYaw));
                double lookZ = Math.cos(Math.toRadians(headYaw));
                float tilt = (float) Math.toRadians(headPitch);
                // She stays on the head top at radius 0.469 as it tilts: at pitch 0 the offset is
                // all up, and at 90° it is all forward along the look direction.
                float up = 0.469f * (float) Math.cos(tilt);
                float forward = 0.469f * (float) Math.sin(tilt);
                px = (float) (pos.field_1352 + aheadX * lean + lookX * forward - stage.camX);
                py = headY + up - (float) stage.camY - LEGS * size + 0.005f;
                pz = (float) (pos.field_1350 + aheadZ * lean + lookZ * forward - stage.camZ);
                yaw = headYaw;
                pitch = headPitch * 0.85f;
                figure.sit();
                figure.rightLegX = -1.25f + 0.15f * sin(age * 2.1f);
                figure.leftLegX = -1.25f + 0.15f * sin(age * 2.1f + 1.6f);
                figure.leftArmX = figure.rightArmX = 0.2f;
                figure.rightArmZ = 0.5f;
                figure.leftArmZ = -0.5f;
                figure.headYaw = rad(35f * sin(age * 0.38f + mimi.seed));
            }
            case HAND -> {
                // Applied on top of the earlier 0.8, so in the hand she is 0.68 of her base size.
                size *= 0.85f;
                float reach = player.method_52814().comp_1629() == class_7920.field_41122 ? 0.31f : 0.34f;
                float s = player.method_6068() == class_1306.field_6183 ? 1f : -1f;
                float limbPos = player.field_42108.method_48572(tickDelta);
                float limbSpeed = player.field_42108.method_48570(tickDelta);
                // The arm's walking swing.
                float swing = (float) Math.cos(limbPos * 0.6662f + (s > 0f ? Math.PI : 0.0)) * limbSpeed;
                boolean holding = !player.method_6047().method_7960();
                if (holding) {
                    // Holding an item halves the swing and raises the arm by 0.314 rad.
                    swing = swing * 0.5f - 0.314f;
                }
                float arm = 0.586f;
                // The hand lies at the end of an arm 0.586 long hanging from the shoulder; at
                // swing 0 it is straight down, with out equal to the lean.
                float down = -arm * (float) Math.cos(swing);
                float out = -arm * (float) Math.sin(swing) + lean;
                float shoulderY = (float) (pos.field_1351 + 1.375 - crouch);
                float grip = holding ? 0.2f : 0.05f;
                px = (float) (pos.field_1352 + sideX * s * (reach + 0.04) + aheadX * (out + grip * 0.9f)
                        - stage.camX);
                py = shoulderY + down + grip * 0.75f - (float) stage.camY - LEGS * size;
                pz = (float) (pos.field_1350 + sideZ * s * (reach + 0.04) + aheadZ * (out + grip * 0.9f)
                        - stage.camZ);
                // On a held tool she sits at its tip.
                Vector3f[] tool = FriendTool.tool(player.method_5628());
                if (tool != null) {
                    // The tip is just beyond tool[1] along the tool's line. With a scaled player
                    // the point is mapped back through (tip − b) / scale + b, because the scale
                    // frame is still applied when she is drawn.
                    Vector3f tip = new Vector3f(tool[0]).lerp(tool[1], 1.02f);
                    if (scaled) {
                        tip.sub(bx, by, bz).div(scale).add(bx, by, bz);
                    }
                    px = tip.x;
                    py = tip.y + 0.02f * unit - LEGS * size;
                    pz = tip.z;
                }
                yaw = bodyYaw;
                figure.sit();
                figure.rightLegX = -0.6f + 0.35f * sin(age * 2.6f);
                figure.leftLegX = -0.6f + 0.35f * sin(age * 2.6f + 2f);
                figure.leftArmX = figure.rightArmX = 0.3f;
                figure.rightArmZ = 0.5f;
                figure.leftArmZ = -0.5f;
                figure.headYaw = rad(30f * sin(age * 0.5f + mimi.seed));
            }
            case HALO -> {
                float headY = (float) (pos.field_1351 + 1.405 - crouch);
                // She hovers 0.92 ± 0.05 above the head top.
                float hover = 0.42f + 0.05f * sin(age * 2f);
                px = (float) (pos.field_1352 + aheadX * lean - stage.camX);
                py = headY + 0.5f + hover - (float) stage.camY;
                pz = (float) (pos.field_1350 + aheadZ * lean - stage.camZ);
                yaw = headYaw + 20f * sin(age * 0.4f + mimi.seed);
                figure.rightArmZ = 0.45f;
                figure.leftArmZ = -0.45f;
                figure.leftArmX = figure.rightArmX = -0.2f;
                figure.rightLegX = -0.35f;
                figure.leftLegX = 0.1f;
                // Her frame is opened with a fixed 5° pitch; the figure later uses this branch's
                // pitch of 0.
                FriendFigure.push(stage, px, py, pz, yaw, 5f, 0f, size);
                if (figure.wings == null) {
                    float flap = 0.2f + 0.3f * (0.5f + 0.5f * sin(age * 9f));
                    FriendShapes.draw(stage, FriendShapes.wings, shape -> {
                        shape.part("right").field_3675 = flap;
                        shape.part("left").field_3675 = -flap;
                    }, 0xf000f0, 0.95f, true);
                }
                // The ring point is 14 px below her origin, read before method_22909.
                Vector3f ring = point(stage, 0f, -14f, 0f);
                stage.pose.method_22909();
                // A pulsing glow ring with its light.
                float glow = 0.85f + 0.15f * sin(age * 3f);
                WorldQuads.ground(stage.glowing(ShowEffects.CIRCLE), ring.x, ring.y, ring.z,
                        0.16f * unit, WorldQuads.mix(0xffffd860, 0xffffd860, 0f, 0.9f * glow));
                stage.light(ring.x, ring.y, ring.z, 0.3f * unit,
                        WorldQuads.mix(0xffffe8a0, 0xffffe8a0, 0f, 0.35f * glow));
                // The chance is a flat 0.15 per frame, not scaled by delta, so the glint rate
                // follows the frame rate.
                if (stage.random.nextFloat() < 0.15f) {
                    FriendsWorld.glint(stage.camX + px, stage.camY + py, stage.camZ + pz, 0xfffff4c0,
                            0.025f * unit, 0.25f);
                }
            }
            case BELLY, CHARM, NECK, LEG, PIGGYBACK, HOOD -> {
                // Charm perches also get the emote pose and weight, and the spot's own size factor
                // multiplies her size.
                spot = FriendCharms.perch(stage, mimi, place, side, player, pos, bodyYaw, headYaw, size, figure,
                        tickDelta, lightAt, emote, weight);
                px = spot.x;
                py = spot.y;
                pz = spot.z;
                yaw = spot.yaw;
                pitch = spot.pitch;
                roll = spot.roll;
                size *= spot.size;
            }
            case ARM, HIP, CHEST, FOOT, BESIDE -> {
                // These spots are placed by FriendPerches without the emote data and keep her size
                // unchanged.
                spot = FriendPerches.perch(stage, mimi, place, side, player, pos, bodyYaw, headYaw, size, figure,
                        tickDelta, lightAt);
                px = spot.x;
                py = spot.y;
                pz = spot.z;
                yaw = spot.yaw;
                pitch = spot.pitch;
                roll = spot.roll;
            }
            default -> {
                // The backpack she rides in, looking out behind the player.
                float packY = (float) (pos.field_1351 + 1.33 - crouch - stage.camY);
                // How far the pack stands off the back, from FriendCharms.backOut, in the pack's
                // 0.9375 scale and in pixels.
                float out = FriendCharms.backOut(player) * 0.9375f / 16f;
                float packX = (float) (pos.field_1352 - aheadX * (0.13 + out - lean * 0.6) - stage.camX);
                float packZ = (float) (pos.field_1350 - aheadZ * (0.13 + out - lean * 0.6) - stage.camZ);
                stage.pose.method_22903();
                stage.pose.method_46416(packX, packY, packZ);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - bodyYaw));
                stage.pose.method_22907(class_7833.field_40714.rotationDegrees(sneaking ? -28f : 0f));
                stage.pose.method_22905(0.9375f, 0.9375f, 0.9375f);
                stage.pose.method_22905(-1f, -1f, 1f);
                FriendShapes.draw(stage, FriendShapes.backpack, null, lightAt, 1f, false);
                stage.pose.method_22909();
                // She sits inset inside the pack, facing backwards (yaw + 180), with her legs
                // hidden.
                float inset = 0.14648438f;
                px = (float) (packX - aheadX * inset);
                pz = (float) (packZ - aheadZ * inset);
                py = packY - 0.53125f * size;
                yaw = bodyYaw + 180f;
                pitch = sneaking ? -20f : 0f;
                figure.legs = false;
                // Now and then she waves.
                if ((age + mimi.seed) % 9f < 1.6f) {
                    figure.rightArmX = -2.6f;
                    figure.rightArmZ = -0.2f + 0.45f * sin(age * 13f);
                } else {
                    figure.rightArmX = -0.75f;
                    figure.rightArmZ = 0.25f;
                }
                figure.leftArmX = -0.75f;
                figure.leftArmZ = -0.25f;
                figure.headYaw = rad(40f * sin(age * 0.33f + mimi.seed));
                figure.headPitch = rad(-5f);
            }
        }
        react(figure, mimi, false);
        FriendFigure.draw(stage, look, px, py, pz, yaw, pitch, roll, size, figure, lightAt, 1f);
        // spot is set only by the charm and perch branches, whose after-hooks draw their extras
        // with the final size.
        if (spot != null) {
            FriendPerches.after(stage, mimi, spot, size, figure, lightAt);
            FriendCharms.after(stage, mimi, spot, size, figure, lightAt);
        }
        float lift = 1.125f * size;
        // The frames are closed in reverse order of opening: the emote frame first, then the scale
        // frame.
        if (weight > 0f) {
            stage.pose.method_22909();
        }
        if (scaled) {
            stage.pose.method_22909();
            // The position is scaled about the feet so the love check gets where she was actually
            // drawn; lift scales with it.
            px = bx + (px - bx) * scale;
            py = by + (py - by) * scale;
            pz = bz + (pz - bz) * scale;
            lift *= scale;
        }
        loveCheck(mimi, stage, px, py + lift, pz);
    }

    /** Legs astride a mount, spread by the given angle. */
    private static void straddle(FriendFigure.Pose pose, float rightLegZ) {
        // Both thighs at -0.9 rad, spread symmetrically by the given angle.
        pose.rightLegX = pose.leftLegX = -0.9f;
        pose.rightLegZ = rightLegZ;
        pose.leftLegZ = -rightLegZ;
    }

    /** Advances a hopping mount's leap and rest, returning the current hop height. */
    private static float hop(FriendsWorld.Mimi mimi, float delta, float height) {
        // A leap runs from hop 0 to 1 at 2.2 per unit of delta, about 0.45 long. Reaching 1 sets
        // hop to -1 and starts the rest.
        if (mimi.hop >= 0f) {
            mimi.hop += delta * 2.2f;
            if (mimi.hop >= 1f) {
                mimi.hop = -1f;
                mimi.hopRest = 0f;
            }
        } else {
            mimi.hopRest += delta;
            // Rest lasts 0.18 when moving faster than 0.35, otherwise 2.5 plus twice the seed's
            // fraction, giving 2.5 to 4.5.
            if (mimi.hopRest > (mimi.speed > 0.35f ? 0.18f : 2.5f + mimi.seed % 1f * 2f)) {
                mimi.hop = 0f;
            }
        }
        // Height follows sin(π·hop): zero at take-off and landing, full height at hop 0.5.
        return mimi.hop >= 0f ? height * sin((float) Math.PI * mimi.hop) : 0f;
    }

    /** Her limbs during reactions (cheer, wave, sleep, love), layered over the pose set so far. Returns the pose. */
    private static FriendFigure.Pose react(FriendFigure.Pose pose, FriendsWorld.Mimi mimi, boolean carnival) {
        // Match, game and scene posers are tried in that order; the first that returns true stops
        // the chain, and the rest of this method then changes nothing.
        if (MatchStage.pose(pose, mimi) || FriendPlay.pose(pose, mimi) || FriendScenes.pose(pose, mimi)) {
            // a match, game or scene has posed her already
        } else {
            float age = mimi.age;
            if (mimi.cheer > 0f && mimi.cheerDelay <= 0f) {
                // Cheering: arms high and flailing, head back.
                pose.rightArmX = -2.85f + 0.3f * sin(age * 15f);
                pose.leftArmX = -2.85f - 0.3f * sin(age * 15f);
                pose.rightArmZ = 0.45f;
                pose.leftArmZ = -0.45f;
                pose.headPitch = -0.35f;
                // One burst of sparkles as the cheer passes this mark.
                if (mimi.cheer > 2.2f && mimi.cheer - 0.05f <= 2.2f) {
                    for (int i = 0; i < 6; i++) {
                        FriendsWorld.glint(mimi.x, mimi.y + 0.5, mimi.z, SPARKLE, 0.04f, -0.5f);
                    }
                }
            } else if (mimi.wave > 0f) {
                pose.rightArmX = -2.7f;
                pose.rightArmZ = -0.15f + 0.5f * sin(age * 14f);
            } else if (mimi.asleep) {
                pose.headPitch = 0.6f;
                pose.headRoll = 0.18f;
                pose.rightArmZ = 0.05f; // arms down by her sides
                pose.leftArmZ = -0.05f;
            } else {
                FriendEmotes.pose(pose, mimi);
            }
            // The love head roll overrides any head roll set above, the sleeping one included.
            if (mimi.love > 0f) {
                pose.headRoll = 0.3f * sin(age * 6f);
            }
        }
        return pose;
    }

    /** How high she jumps in place: scene, match or game lift, else the cheer or love bounce. */
    private static float cheerJump(FriendsWorld.Mimi mimi, float unit) {
        // The priority order is scene, then match, then game, then cheer or love; a scene lift is
        // used unscaled, and the others are scaled by unit.
        if (mimi.scene != null) {
            return FriendScenes.lift(mimi);
        }
        if (mimi.match) {
            return MatchStage.jump(mimi) * unit;
        }
        if (mimi.game != null) {
            return FriendPlay.jump(mimi) * unit;
        }
        if (mimi.cheer <= 0f || mimi.cheerDelay > 0f) {
            // Without an active cheer, love gives a small 0.05 * unit bounce and anything else
            // gives 0.
            return mimi.love > 0f ? Math.abs(sin(mimi.age * 9f)) * 0.05f * unit : 0f;
        }
        return Math.abs(sin(mimi.age * 7.5f)) * 0.16f * unit;
    }

    /** Passes her head position in world coordinates to the love check. */
    private static void loveCheck(FriendsWorld.Mimi mimi, ArsenalStage stage, float x, float y, float z) {
        // Stage positions are camera-relative, so adding the camera gives world coordinates.
        FriendsWorld.loved(mimi, stage.camX + x, stage.camY + y, stage.camZ + z);
    }

    /** A soft round shadow on the ground. */
    private static void shadow(ArsenalStage stage, float x, float y, float z, float radius) {
        // Lifted 0.015 so it lies just above the ground plane, in translucent black.
        WorldQuads.ground(stage.shaded(ShowEffects.SOFT), x, y + 0.015f, z, radius, 0x55000000);
    }


    /** The ender dragon model, turned and scaled, its body trailing the recent yaws. */
    private static void dragon(ArsenalStage stage, float x, float y, float z, float yaw, float pitch,
                               float roll, float phase, float scale, float[] yaws, int light) {
        if (dragonModel == null) {
            dragonModel = new class_625(
                    class_310.method_1551().method_31974().method_32072(class_5602.field_27562));
        }
        // The yaws are copied so the callbacks draw this call's history even if mimi.yaws shifts
        // later.
        float[] yawsCopy = yaws.clone();
        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416(x, y, z);
        pose.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        pose.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
        pose.method_22905(scale, scale, scale);
        // The offsets and the -1.501 drop after the flip follow mobFrame's pattern, with extra
        // shifts for the dragon's model.
        pose.method_46416(0f, -2.5f, 0.5f);
        pose.method_46416(0f, 0f, 1f);
        pose.method_22905(-1f, -1f, 1f);
        pose.method_46416(0f, -1.501f, 0f);
        // A fresh state is built for each of the two passes, carrying the phase, the light and the
        // yaw history.
        Supplier<class_10015> supplier = () -> {
            var state = new class_10015();
            state.field_53313 = phase;
            state.field_53320 = 0f;
            state.field_61820 = light;
            state.field_61821 = 0;
            for (int i = yawsCopy.length - 1; i >= 0; i--) {
                state.field_53321.method_61483(0, -yawsCopy[i]); // oldest yaw first
            }
            return state;
        };
        // Skin pass at world light, then eye pass at full-bright; both re-apply the state before
        // drawing.
        stage.collector.method_73483(pose, class_12249.method_75994(DRAGON_SKIN), (entry, consumer) -> {
            dragonModel.method_23621(supplier.get());
            dragonModel.method_62100(stack(entry), consumer, light, class_4608.field_21444, -1);
        });
        stage.collector.method_73483(pose, class_12249.method_76014(DRAGON_EYES), (entry, consumer) -> {
            dragonModel.method_23621(supplier.get());
            dragonModel.method_62100(stack(entry), consumer, 0xf000f0, class_4608.field_21444, -1);
        });
        pose.method_22909();
    }

    /** Moves, turns and scales the stage for a vanilla mob model, flipped the vanilla way. */
    private static void mobFrame(ArsenalStage stage, float x, float y, float z, float yaw, float scale) {
        stage.pose.method_46416(x, y, z);
        // Turn by 180 - yaw, scale, flip x and y, then drop 1.501 so the model's feet line up with
        // the origin.
        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
        stage.pose.method_22905(scale, scale, scale);
        stage.pose.method_22905(-1f, -1f, 1f);
        stage.pose.method_46416(0f, -1.501f, 0f);
    }

    private static <S extends class_10017> void mob(ArsenalStage stage, class_583<S> model, S state,
                                                    class_2960 texture, int light, Runnable runnable) {
        // The callback runs the caller's runnable first, so fields it writes reach the model
        // before it is posed and drawn.
        stage.collector.method_73483(stage.pose, class_12249.method_75994(texture), (entry, consumer) -> {
            runnable.run();
            model.method_2819(state);
            model.method_62100(stack(entry), consumer, light, class_4608.field_21444, -1);
        });
    }

    private static <S extends class_10017> void mobTranslucent(ArsenalStage stage, class_583<S> model,
                                                               S state, class_2960 texture, int light) {
        // Same as mob but on the translucent layer and without a callback, so it reuses whatever
        // the state already holds.
        stage.collector.method_73483(stage.pose, class_12249.method_76000(texture), (entry, consumer) -> {
            model.method_2819(state);
            model.method_62100(stack(entry), consumer, light, class_4608.field_21444, -1);
        });
    }

    /** Her name over her head, white on a dim background. */
    static void name(ArsenalStage stage, String label, float x, float y, float z, float size) {
        name(stage, label, x, y, z, size, 0xffffffff, 0x50000000);
    }

    /** A line of text facing the camera, in the given colours. */
    static void name(ArsenalStage stage, String label, float x, float y, float z, float size,
                     int color, int background) {
        class_327 font = class_310.method_1551().field_1772;
        class_5481 text = class_2561.method_43470(label).method_30937();
        // Text scale grows with her size, at 0.012 for size 0.34.
        float scale = 0.012f * size / 0.34f;
        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416(x, y + 0.08f, z);
        pose.method_22907(stage.orientation);
        // The negative y scale turns the text upright in the camera-facing frame.
        pose.method_22905(scale, -scale, scale);
        // Centred by shifting left half the text width; drawn full-bright with the given colour
        // and background.
        stage.collector.method_73478(pose, -font.method_30880(text) / 2f, 0f, text, false,
                class_327.class_6415.field_33993, 0xf000f0, color, background, 0);
        pose.method_22909();
    }

    /** A fresh stack holding the entry's matrices. */
    private static class_4587 stack(class_4587.class_4665 entry) {
        // A new stack whose top entry holds the entry's position and normal matrices, so model
        // drawing starts from the frame the collector passed in.
        class_4587 copy = new class_4587();
        copy.method_23760().method_23761().set(entry.method_23761());
        copy.method_23760().method_23762().set(entry.method_23762());
        return copy;
    }
}
