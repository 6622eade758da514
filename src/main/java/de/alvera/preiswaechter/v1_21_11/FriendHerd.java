/*
 * Draws a mimi's mount for one frame, poses its rider to match and reports where the rider sits.
 * ride builds every model on first use through make, bundles the call's inputs into a Herd record
 * and hands it to the behaviour chosen by mimi.kind. Each behaviour advances timers kept on the
 * mimi (phase, moment, momentWait, sit, still, hop and the offset fields), then calls beast or
 * beastAt. These frame the pose, run a prep Runnable that fills one of the shared static render
 * states, pose the model, measure a named part and queue the draw through submit. The measured box
 * goes to FriendMounts.sitOn to place the seat before the behaviour adjusts seat angles and limbs,
 * so drawing must come before the seat is used; because beasts share state objects and models,
 * submit reruns prep when the queued draw executes.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendKind;

import java.util.List;

import net.minecraft.class_10006;
import net.minecraft.class_10013;
import net.minecraft.class_10016;
import net.minecraft.class_10017;
import net.minecraft.class_10032;
import net.minecraft.class_10033;
import net.minecraft.class_10037;
import net.minecraft.class_10042;
import net.minecraft.class_10063;
import net.minecraft.class_10067;
import net.minecraft.class_10081;
import net.minecraft.class_10746;
import net.minecraft.class_10747;
import net.minecraft.class_12249;
import net.minecraft.class_1767;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_4791;
import net.minecraft.class_555;
import net.minecraft.class_5599;
import net.minecraft.class_560;
import net.minecraft.class_5602;
import net.minecraft.class_566;
import net.minecraft.class_574;
import net.minecraft.class_576;
import net.minecraft.class_583;
import net.minecraft.class_598;
import net.minecraft.class_601;
import net.minecraft.class_611;
import net.minecraft.class_630;
import net.minecraft.class_7280;
import net.minecraft.class_7833;
import net.minecraft.class_8973;
import net.minecraft.class_9945;
import net.minecraft.class_9947;

import org.joml.Vector3f;

/**
 * The rideable herd: each {@link FriendKind} beast is drawn with its vanilla
 * entity model and render state, posed by hand every frame, and tells the
 * rider where to sit and how to hold their limbs.
 */
final class FriendHerd {

    /**
     * Evaluates to 0.3125, since the 16f / 16f factor cancels.
     */
    private static final float LEGS = 0.3125f * 16f / 16f;

    /**
     * Prefixes textures/entity/ and appends .png, so tex("cow/warm_cow") names
     * textures/entity/cow/warm_cow.png; every texture constant below is built through it.
     */
    private static class_2960 tex(String where) {
        return class_2960.method_60656("textures/entity/" + where + ".png");
    }

    // ── models ──────────────────────────────────────────────────────────────

    private static final class_2960[] COWS = {
            tex("cow/temperate_cow"), tex("cow/warm_cow"), tex("cow/cold_cow"),
            tex("cow/red_mooshroom"), tex("cow/brown_mooshroom")};
    private static final class_2960 SHEEP = tex("sheep/sheep");
    /**
     * Drawn as a second pass over SHEEP with the same render state, tinted by the dye colour
     * instead of white.
     */
    private static final class_2960 WOOL = tex("sheep/sheep_wool");
    private static final class_2960 DONKEY = tex("horse/donkey");
    private static final class_2960 MULE = tex("horse/mule");
    private static final class_2960 HOGLIN = tex("hoglin/hoglin");
    private static final class_2960 ZOGLIN = tex("hoglin/zoglin");
    private static final class_2960 SPIDER = tex("spider/spider");
    private static final class_2960 CAVE_SPIDER = tex("spider/cave_spider");
    /**
     * Shared by both spider coats: spider() picks CAVE_SPIDER or SPIDER for the body but lays this
     * texture over either at full brightness.
     */
    private static final class_2960 SPIDER_EYES = tex("spider_eyes");
    private static final class_2960 SKELETON_HORSE = tex("horse/horse_skeleton");
    private static final class_2960 ZOMBIE_HORSE = tex("horse/horse_zombie");
    private static final class_2960 ENDERMAN = tex("enderman/enderman");
    /**
     * Passed through FriendPaint.grey before use, so the coat colour from tint() is what colours
     * the eyes.
     */
    private static final class_2960 ENDERMAN_EYES = tex("enderman/enderman_eyes");
    /**
     * Used as-is for coat 0 and as a greyed copy tinted by the coat colour for every other coat;
     * MAGMA, BLAZE and BREEZE follow the same rule.
     */
    private static final class_2960 GOLEM = tex("iron_golem/iron_golem");
    private static final class_2960 MAGMA = tex("slime/magmacube");
    private static final class_2960 BLAZE = tex("blaze");
    private static final class_2960 WARDEN = tex("warden/warden");
    /**
     * The four warden layers are drawn by layer(), each greyed and tinted with the coat colour
     * scaled by its own brightness.
     */
    private static final class_2960 WARDEN_GLOW = tex("warden/warden_bioluminescent_layer");
    private static final class_2960 WARDEN_HEART = tex("warden/warden_heart");
    private static final class_2960 WARDEN_SPOTS_1 = tex("warden/warden_pulsating_spots_1");
    private static final class_2960 WARDEN_SPOTS_2 = tex("warden/warden_pulsating_spots_2");
    private static final class_2960 BREEZE = tex("breeze/breeze");
    private static final class_2960 BREEZE_EYES = tex("breeze/breeze_eyes");
    /**
     * Drawn on the separate breezeWind model with a texture offset that wraps as time passes.
     */
    private static final class_2960 BREEZE_WIND = tex("breeze/breeze_wind");

    /**
     * Five models in the same order as COWS, indexed together by the coat index; the last two are
     * separate instances built from the same key, so both mooshroom coats share geometry and
     * differ only by texture. Every model field stays null until make() runs.
     */
    private static class_560[] cows;
    /**
     * Doubles as make()'s done flag: once non-null, make() returns without rebuilding anything.
     */
    private static class_601 sheep;
    private static class_598 wool;
    /**
     * Each paired model (donkey and mule, hoglin and zoglin, the two horses) shares one render
     * state, since a beast draws only one of the pair, chosen by coat.
     */
    private static class_9945 donkey;
    private static class_9945 mule;
    private static class_4791 hoglin;
    private static class_4791 zoglin;
    private static class_611 spider;
    private static class_9947 skeletonHorse;
    private static class_9947 zombieHorse;
    private static class_566<class_10016> enderman;
    private static class_574 golem;
    private static class_576 magma;
    private static class_555 blaze;
    private static class_7280 warden;
    private static class_8973 breeze;
    private static class_8973 breezeWind;

    // one render state per model kind, filled by hand before each pose
    private static final class_10042 COW_STATE = new class_10042();
    private static final class_10063 SHEEP_STATE = new class_10063();
    private static final class_10013 DONKEY_STATE = new class_10013();
    private static final class_10032 HOGLIN_STATE = new class_10032();
    /**
     * Same type as COW_STATE and BLAZE_STATE but a separate instance, and left out of the
     * two-field setup make() gives the cow, sheep and horse states.
     */
    private static final class_10042 SPIDER_STATE = new class_10042();
    /**
     * Also listed in make()'s class_10042 loop, so its type is a class_10042 subtype; both horse
     * coats share it.
     */
    private static final class_10033 HORSE_STATE = new class_10033();
    private static final class_10016 ENDERMAN_STATE = new class_10016();
    private static final class_10037 GOLEM_STATE = new class_10037();
    private static final class_10067 MAGMA_STATE = new class_10067();
    private static final class_10042 BLAZE_STATE = new class_10042();
    private static final class_10081 WARDEN_STATE = new class_10081();
    /**
     * Shared by breeze and breezeWind: each pass's prep rewrites it and the part visibility before
     * that pass draws.
     */
    private static final class_10006 BREEZE_STATE = new class_10006();

    /**
     * No instances; all state is static and shared across every ride.
     */
    private FriendHerd() {}

    /**
     * Builds every model once from the part trees held by in, keyed by class_5602 constants, and
     * seeds the render-state fields that no prep rewrites. It must run before any model field is
     * read, which is why ride() calls it first on every call.
     */
    private static void make() {
        if (sheep != null) return;
        class_5599 in = class_310.method_1551().method_31974();
        cows = new class_560[] {
                new class_560(in.method_32072(class_5602.field_52959)),
                new class_10747(in.method_32072(class_5602.field_56497)),
                new class_10746(in.method_32072(class_5602.field_56495)),
                new class_560(in.method_32072(class_5602.field_53835)),
                new class_560(in.method_32072(class_5602.field_53835))};
        sheep = new class_601(in.method_32072(class_5602.field_52995));
        wool = new class_598(in.method_32072(class_5602.field_52996));
        donkey = new class_9945(in.method_32072(class_5602.field_27550));
        mule = new class_9945(in.method_32072(class_5602.field_27616));
        hoglin = new class_4791(in.method_32072(class_5602.field_27573));
        zoglin = new class_4791(in.method_32072(class_5602.field_27637));
        spider = new class_611(in.method_32072(class_5602.field_27658));
        skeletonHorse = new class_9947(in.method_32072(class_5602.field_52998));
        zombieHorse = new class_9947(in.method_32072(class_5602.field_53007));
        enderman = new class_566<>(in.method_32072(class_5602.field_27560));
        golem = new class_574(in.method_32072(class_5602.field_27608));
        magma = new class_576(in.method_32072(class_5602.field_27613));
        blaze = new class_555(in.method_32072(class_5602.field_27684));
        warden = new class_7280(in.method_32072(class_5602.field_38328));
        breeze = new class_8973(in.method_32072(class_5602.field_47443));
        breezeWind = new class_8973(in.method_32072(class_5602.field_52153));
        // Every state gets field_61821 zeroed here; nothing else in this class writes it, so the
        // value holds for all later frames.
        for (class_10017 state : new class_10017[] {COW_STATE, SHEEP_STATE, DONKEY_STATE, HOGLIN_STATE,
                SPIDER_STATE, HORSE_STATE, ENDERMAN_STATE, GOLEM_STATE, MAGMA_STATE, BLAZE_STATE,
                WARDEN_STATE, BREEZE_STATE}) {
            state.field_61821 = 0;
        }
        // Only the cow, sheep and horse states get these two fields; SPIDER_STATE and BLAZE_STATE
        // share the type but keep their defaults.
        for (class_10042 beast : new class_10042[] {COW_STATE, SHEEP_STATE, HORSE_STATE}) {
            beast.field_53457 = true;
            beast.field_53454 = 0.5f;
        }
        // These flags and MAGMA_STATE.field_53575 are set once here and no prep touches them, so
        // they persist across frames and beasts.
        DONKEY_STATE.field_53310 = true;
        DONKEY_STATE.field_53348 = true;
        HORSE_STATE.field_53348 = true;
        MAGMA_STATE.field_53575 = 1;
        BREEZE_STATE.field_54963.method_41322(0);
    }

    /**
     * Float wrapper around Math.sin, used for every oscillation and wave below.
     */
    private static float sin(float a) {
        return (float) Math.sin(a);
    }
    /**
     * Clamps x to [0, 1] and applies the smoothstep curve 3c² − 2c³: 0.25 gives 0.15625, 0.5 gives
     * 0.5, anything at or past 1 gives 1. Eases the donkey's rear and the planted blend.
     */
    private static float smooth(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        return c * c * (3f - 2f * c);
    }

    /**
     * Finds the position of mimi.coat among the kind's coats by id; if no id matches it returns 0,
     * so an unrecognised coat is drawn as the first. Behaviours compare the result with fixed
     * indices (0 default skin, 1 alternate model, 2 pink motes), and the cow and sheep use it to
     * index their arrays.
     */
    private static int coat(FriendsWorld.Mimi mimi) {
        List<FriendKind.Coat> v = mimi.kind.coats();
        for (int i = 0; i < v.size(); i++)
            if (v.get(i).id().equals(mimi.coat)) return i;
        return 0;
    }

    /**
     * Looks up the chosen coat's rgb and forces the top byte to 0xFF, so a coat rgb of 0x3366AA
     * becomes the opaque tint 0xFF3366AA.
     */
    private static int tint(FriendsWorld.Mimi mimi) {
        return 0xFF000000 | mimi.kind.coats().get(coat(mimi)).rgb();
    }

    /** 0 = full bright, 1 = pitch dark, from a packed light value. */
    private static float dark(ArsenalStage stage, int light) {
        // 15728880 is 0xF000F0, so both nibbles read below would be 15 and the formula would give
        // 0 anyway; the shortcut skips it. The same value is passed as the light for every glowing
        // layer in this class.
        if (light == 15728880) return 0f;
        // Takes the larger of the nibble at bits 4–7 and the nibble at bits 20–23 less
        // stage.level.method_8594() (0 with no level), over 15. Nibbles 3 and 12 with a level term
        // of 4 give max(3, 8) / 15, so dark ≈ 0.47; a level term above the high nibble leaves the
        // low nibble to decide.
        return 1f - (float) Math.max((light >> 4) & 0xF, ((light >> 20) & 0xF)
                - (stage.level == null ? 0 : stage.level.method_8594())) / 15f;
    }

    /**
     * Draws the mimi's beast at the given spot, poses the rider for it and
     * returns where the rider sits.
     *
     * @see FriendMounts.Seat
     */
    static FriendMounts.Seat ride(ArsenalStage stage, FriendsWorld.Mimi mimi, float x, float y, float z, float scale,
            FriendFigure.Pose sit, int light, float dt) {
        // Lazy model creation; after the first call this is a single null check.
        make();
        // s rescales the rider's scale so that 0.34 gives 1 and 0.17 gives 0.5; model sizes,
        // effect sizes and stride rates below are expressed per s.
        float s = scale / 0.34f;
        // Normalised gait speed capped at 1: a speed of 0.8 gives 0.5, and anything from 1.6 up
        // gives 1.
        float run = Math.min(1f, mimi.speed / 1.6f);
        // Counts how long the mimi has been nearly stopped and resets to 0 once speed reaches
        // 0.12; the sheep grazes after 1.5 of it and the donkey twitches after 3.
        mimi.still = mimi.speed < 0.12f ? mimi.still + dt : 0f;
        // The seat starts on the given spot facing mimi.yaw; the behaviour then moves it onto the
        // measured body.
        FriendMounts.Seat seat = new FriendMounts.Seat();
        seat.x = x;
        seat.y = y;
        seat.z = z;
        seat.yaw = mimi.yaw;
        // Bundles the per-call values so each behaviour takes one argument; the seat and figure it
        // holds are the same objects the behaviour mutates and ride returns.
        Herd deck = new Herd(stage, mimi, x, y, z, scale, s, run, seat, sit, light, dt);
        // A kind without a case here draws nothing and returns the unmoved seat.
        switch (mimi.kind) {
            case COW -> cow(deck);
            case SHEEP -> sheep(deck);
            case DONKEY -> donkey(deck);
            case HOGLIN -> hoglin(deck);
            case SPIDER -> spider(deck);
            case SKELETON_HORSE -> skeletonHorse(deck);
            case ENDERMAN -> enderman(deck);
            case IRON_GOLEM -> golem(deck);
            case MAGMA_CUBE -> magma(deck);
            case BLAZE -> blaze(deck);
            case WARDEN -> warden(deck);
            case BREEZE -> breeze(deck);
        }
        return seat;
    }

    /** Everything one behaviour needs for one ride: where the beast stands,
     *  how fast it moves, the seat it fills in and the figure whose limbs it
     *  poses. */
    private record Herd(ArsenalStage stage, FriendsWorld.Mimi mimi, float x, float y, float z,
            float scale, float s, float run, FriendMounts.Seat seat,
            FriendFigure.Pose figure, int light, float dt) {
        /**
         * Time base for all oscillations; behaviours also multiply it by 20 into each state's
         * field_53328.
         */
        float t() {
            return mimi.age;
        }

        /**
         * Turns a stage-relative x into a world x by adding the camera; callers pass offsets such
         * as cos(a) * r to spread particles around the beast.
         */
        double worldX(float localX) {
            return stage.camX + x + localX;
        }
    }

    // ── the cow: now and then a moo with the head thrown back ───────────────

    private static void cow(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        // Stride phase grows with speed and shrinks with s, so a beast drawn twice as large takes
        // half as many strides over the same ground.
        mimi.phase += deck.dt * mimi.speed * 4f / deck.s;
        // moment below 0 means idle with momentWait counting down; at 0 or above it is the age of
        // the current moo.
        mimi.momentWait -= deck.dt;
        if (mimi.moment < 0 && mimi.momentWait <= 0f) {
            // Starting the moo sets moment to 0, so this branch and its sound fire on one frame
            // only.
            mimi.moment = 0f;
            FriendsWorld.sound(mimi, class_3417.field_14780, 0.14f, 1.5f);
        }
        float kick = 0f;
        if (mimi.moment >= 0f) {
            mimi.moment += deck.dt;
            // p runs from 0 to 1 over 1.4 of time and kick = sin(π·p) peaks halfway: moment 0.35
            // gives p 0.25 and kick ≈ 0.71.
            float p = mimi.moment / 1.4f;
            if (p >= 1f) {
                mimi.moment = -1f;
                // Ends the moo and schedules the next one 14 to 28 later.
                mimi.momentWait = 14f + deck.stage.random.nextFloat() * 14f;
            } else kick = sin(3.1415927f * p);
        }
        float back = kick;
        // Idle sway is full when nearly stopped and 35% when moving, and fades out as the head
        // goes back.
        float idle = (deck.run < 0.1f ? 1f : 0.35f) * (1f - back);
        // Final copies for the prep lambda, which runs again when the queued draw executes.
        float phase = mimi.phase, speed = deck.run, time = t;
        int cow = coat(mimi);
        // cows[cow] and COWS[cow] must stay in the same order for a coat to get its own model and
        // texture.
        float[] yoke = beast(deck, (class_583) cows[cow], COW_STATE, COWS[cow], deck.light, 0xFFFFFFFF,
                0.72f * deck.s, () -> {
                    COW_STATE.field_53450 = phase;
                    COW_STATE.field_53451 = speed;
                    // At full kick the −28 term dominates and idle has zeroed the sway.
                    COW_STATE.field_53448 = -28f * back + 5f * sin(time * 7f) * idle;
                    COW_STATE.field_53447 = 6f * sin(time * 3.5f) * idle;
                    COW_STATE.field_53328 = time * 20f;
                }, "body", null);
        FriendMounts.sitOn(deck.seat, yoke, deck.scale);
        // Raises the seat 0.05 of scale above where sitOn put it.
        deck.seat.y += 0.05f * deck.scale;
        // Shifts the seat 2/16 of scale along the yaw: yaw 0 moves it toward −z, yaw 90 toward +x.
        double d1 = 2f * (1f / 16f) * deck.scale;
        deck.seat.x += (float) (Math.sin(Math.toRadians(deck.seat.yaw)) * d1);
        deck.seat.z -= (float) (Math.cos(Math.toRadians(deck.seat.yaw)) * d1);
        FriendMounts.straddle(deck.figure);
        deck.figure.rightArmX = deck.figure.leftArmX = -0.75f;
        // During the loud part of the moo (kick above 0.3, so p between about 0.1 and 0.9) the
        // rider tips the head and throws the right arm.
        if (back > 0.3f) {
            deck.figure.headPitch = -0.25f;
            deck.figure.rightArmX = -1.4f;
            deck.figure.rightArmZ = -0.5f;
        }
    }

    // ── the sheep: grazes when left standing, wool dyed by its coat ────────

    private static final class_1767[] DYES = {class_1767.field_7952, class_1767.field_7967, class_1767.field_7944,
            class_1767.field_7963, class_1767.field_7957, class_1767.field_7964, class_1767.field_7946,
            class_1767.field_7947, class_1767.field_7961, class_1767.field_7942, class_1767.field_7955,
            class_1767.field_7951, class_1767.field_7966, class_1767.field_7945, class_1767.field_7958,
            class_1767.field_7954};

    /**
     * Draws the sheep in two passes over one state, body then dyed wool, and eases a grazing
     * amount that both passes share.
     */
    private static void sheep(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        mimi.phase += deck.dt * mimi.speed * 4.5f / deck.s;
        // after standing still a while it now and then puts its head down to graze
        boolean wants = mimi.still > 1.5f && sin(t * 0.33f + mimi.seed) > -0.35f;
        // Moves sit toward 1 or 0 by a frame-rate-independent fraction: with dt 0.1, 1 − e^−0.3 ≈
        // 0.26 of the gap closes per frame.
        mimi.sit += ((wants ? 1f : 0f) - mimi.sit) * (1f - (float) Math.exp(-3f * deck.dt));
        float graze = mimi.sit;
        // Named cow but holds the sheep's coat index; indices 0–15 pick one dye, any higher index
        // cycles through them.
        int cow = coat(mimi);
        // Rainbow: u = t·1.2 walks the 16 dyes, blending DYES[⌊u⌋ mod 16] into the next by u's
        // fraction; t 2 gives u 2.4, 40% of the way from DYES[2] to DYES[3].
        int sheepDye = cow >= DYES.length // rainbow: blend through the dyes
                ? mix(DYES[(int) (t * 1.2f) % DYES.length].method_7787(),
                        DYES[((int) (t * 1.2f) + 1) % DYES.length].method_7787(),
                        t * 1.2f - (int) (t * 1.2f))
                : DYES[cow].method_7787();
        // mix returns only RGB, so alpha is forced opaque here.
        sheepDye |= 0xFF000000;
        float phase = mimi.phase, speed = deck.run, time = t;
        // Only the body's box is kept for the seat; the wool pass's result is discarded.
        float[] yoke = beast(deck, (class_583) sheep, SHEEP_STATE, SHEEP, deck.light, 0xFFFFFFFF,
                0.78f * deck.s, () -> {
                    SHEEP_STATE.field_53450 = phase;
                    SHEEP_STATE.field_53451 = speed;
                    SHEEP_STATE.field_53559 = graze;
                    SHEEP_STATE.field_53560 = graze * (0.63f + 0.22f * sin(time * 9f));
                    SHEEP_STATE.field_53328 = time * 20f;
                }, "body", null);
        // Same prep body as the first pass, so the wool pose matches the body when both queued
        // draws replay.
        beast(deck, (class_583) wool, SHEEP_STATE, WOOL, deck.light, sheepDye, 0.78f * deck.s,
                () -> {
                    SHEEP_STATE.field_53450 = phase;
                    SHEEP_STATE.field_53451 = speed;
                    SHEEP_STATE.field_53559 = graze;
                    SHEEP_STATE.field_53560 = graze * (0.63f + 0.22f * sin(time * 9f));
                    SHEEP_STATE.field_53328 = time * 20f;
                }, "body", null);
        FriendMounts.sitOn(deck.seat, yoke, deck.scale);
        // The lift combines 0.0875 of the model size and 0.075 of the rider scale.
        deck.seat.y += 0.0875f * (0.78f * deck.s) + 0.075f * deck.scale;
        FriendMounts.straddle(deck.figure);
        deck.figure.rightArmX = deck.figure.leftArmX = -0.6f;
        deck.figure.rightArmZ = 0.25f;
        deck.figure.leftArmZ = -0.25f;
        // Only a mimi marked yours bleats, on average once per 26 of time, since the chance per
        // frame is dt / 26.
        if (mimi.yours && deck.stage.random.nextFloat() < deck.dt / 26f)
            FriendsWorld.sound(mimi, class_3417.field_14603, 0.13f, 1.5f);
    }

    /**
     * Blends two packed RGB values channel by channel, truncating each to an int and dropping
     * alpha: 0xFF0000 to 0x0000FF at u 0.25 gives 0xBF003F.
     */
    private static int mix(int a, int b, float u) {
        return (int) (((a >> 16) & 255) * (1f - u) + ((b >> 16) & 255) * u) << 16
                | (int) (((a >> 8) & 255) * (1f - u) + ((b >> 8) & 255) * u) << 8
                | (int) ((a & 255) * (1f - u) + (b & 255) * u);
    }

    /** While {@code among} holds, the beast is drawn at a fixed world spot
     *  (pulled along to stay within 1.8 of the rider); once released it eases
     *  back to the rider over {@code settle} seconds, at once if
     *  {@code settle} is zero or the spot is more than 8 away. */
    private static float[] planted(Herd deck, boolean among, float settle) {
        FriendsWorld.Mimi m = deck.mimi;
        // World position of the rider's spot; offsetToX/Z hold the beast's world anchor, and
        // offsetX serves as a 0–1 hold weight.
        double lx = deck.stage.camX + deck.x, lz = deck.stage.camZ + deck.z;
        // Distance from the rider to the anchor; it drives both the 1.8 tether and the snap beyond
        // 8.
        double gap = Math.hypot(lx - m.offsetToX, lz - m.offsetToZ);
        if (among) {
            // Weight 0 means no hold is running, so the anchor is dropped at the rider's current
            // spot.
            if (m.offsetX <= 0) {
                m.offsetToX = (float) lx;
                m.offsetToZ = (float) lz;
            } else if (gap > 1.8) { // stay near the rider
                // Slides the anchor along the line to the rider until it sits exactly 1.8 away:
                // with a gap of 3, each offset is scaled by 0.6.
                m.offsetToX = (float) (lx + (m.offsetToX - lx) * 1.8 / gap);
                m.offsetToZ = (float) (lz + (m.offsetToZ - lz) * 1.8 / gap);
            }
            // Stays at 1 for as long as among is true.
            m.offsetX = 1f;
        } else if (m.offsetX > 0f) {
            // Fades the weight by dt / settle each frame; with settle 1.1 a full weight reaches 0
            // after 1.1 of time.
            m.offsetX = settle <= 0f || gap > 8.0 ? 0f
                    : Math.max(0f, m.offsetX - deck.dt / settle);
        }
        // No hold: the beast is drawn on the rider's spot.
        if (m.offsetX <= 0f) return new float[] {deck.x, deck.z};
        // Eases the weight and returns stage-relative coordinates between the rider (weight 0) and
        // the anchor (weight 1).
        float e = smooth(m.offsetX);
        return new float[] {(float) (deck.x + (m.offsetToX - lx) * e),
                (float) (deck.z + (m.offsetToZ - lz) * e)};
    }

    // ── the donkey (or mule): sometimes rears up as it sets off ─────────────

    private static void donkey(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        // Here sit tracks a smoothed copy of run, so it stays low for a while after the donkey
        // sets off.
        mimi.sit += (deck.run - mimi.sit) * (1f - (float) Math.exp(-2f * deck.dt));
        mimi.momentWait -= deck.dt;
        // A rear can begin only while moving faster than 0.3 with the smoothed run still below
        // 0.25, that is, just after setting off.
        if (mimi.moment < 0f && mimi.momentWait <= 0f && deck.run > 0.3f && mimi.sit < 0.25f) {
            // 60% chance to rear; otherwise it tries again after 5.
            if (deck.stage.random.nextFloat() < 0.6f) {
                mimi.moment = 0f;
                FriendsWorld.sound(mimi, class_3417.field_14661, 0.13f, 1.4f);
            } else mimi.momentWait = 5f;
        }
        float rear = 0f;
        if (mimi.moment >= 0f) {
            mimi.moment += deck.dt;
            // The rear lasts 1.8 of time, then the next is scheduled 10 to 22 later.
            if (mimi.moment >= 1.8f) {
                mimi.moment = -1f;
                mimi.momentWait = 10f + deck.stage.random.nextFloat() * 12f;
            } else {
                float r = 0.2f;
                // Eases up over the first 0.2 and down over 1.6 to 1.8: moment 0.1 gives 0.5,
                // moment 1.0 gives 1, moment 1.7 gives 0.5.
                rear = smooth(mimi.moment / r) * (1f - smooth((mimi.moment - 1.6f) / r));
            }
        }
        // Holds the donkey where it reared while the rider's spot moves on, then eases it back
        // over 1.1.
        float[] pos = planted(deck, rear > 0f, 1.1f);
        // After a rear, while the beast still trails behind, the legs keep a fixed gait so it
        // appears to catch up.
        boolean rested = rear <= 0f && mimi.offsetX > 0f;
        float speed = rear > 0f ? 0f : rested ? 1f : deck.run;
        // Phase freezes while rearing; while catching up it advances as if speed were 2.4.
        mimi.phase += deck.dt * (rested ? 2.4f : mimi.speed) * 4f / deck.s * (rear > 0f ? 0 : 1);
        // Twitch starts only after standing still for 3 and uses only the positive half of the
        // sine.
        float phase = mimi.phase, time = t, twitch = mimi.still > 3f
                ? Math.max(0f, sin(time * 0.3f + mimi.seed)) : 0f;
        // nod swings within ±30·rear and also turns the body yaw by 0.15 of it, up to ±4.5 at full
        // rear.
        float nod = rear * 30f * sin(time * 11f);
        // Coat index 1 selects the mule model and texture; every other coat draws the donkey.
        boolean asMule = coat(mimi) == 1;
        float[] yoke = beastAt(deck, pos[0], deck.y, pos[1], deck.seat.yaw - nod * 0.15f,
                asMule ? (class_583) mule : (class_583) donkey,
                DONKEY_STATE, asMule ? MULE : DONKEY, deck.light, 0xFFFFFFFF, 0.44f * deck.s, () -> {
                    DONKEY_STATE.field_53450 = phase;
                    DONKEY_STATE.field_53451 = speed;
                    DONKEY_STATE.field_53349 = twitch;
                    DONKEY_STATE.field_53447 = nod;
                    DONKEY_STATE.field_53328 = time * 20f;
                }, "body", null);
        FriendMounts.sitOn(deck.seat, yoke, deck.scale);
        FriendMounts.straddle(deck.figure);
        if (rear > 0f) {
            deck.seat.pitch = -6f * rear; // the body raises with the forelegs
            // While rearing the legs kick in opposite phase and the right arm goes up.
            deck.figure.rightLegX = -0.9f + 0.6f * sin(t * 14f);
            deck.figure.leftLegX = -0.9f - 0.6f * sin(t * 14f);
            deck.figure.rightArmX = -2.2f + 0.4f * sin(t * 12f);
            deck.figure.rightArmZ = 0.3f;
            deck.figure.leftArmX = -0.8f;
        } else deck.figure.rightArmX = deck.figure.leftArmX = -0.8f;
    }

    // ── the hoglin (or zoglin): dust at each stride, now and then a snort ──

    private static void hoglin(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        // Previous phase, kept to detect half-stride crossings.
        float was = mimi.phase;
        mimi.phase += deck.dt * mimi.speed * 5.5f / deck.s;
        // Dust puffs each time phase crosses a multiple of π, once per half-cycle of sin(phase):
        // going from 3.0 to 3.2 crosses π and puffs. Only while run exceeds 0.3.
        if (deck.run > 0.3f && (int) (was / 3.141592653589793)
                != (int) (mimi.phase / 3.141592653589793))
            FriendsWorld.smoke(deck.worldX(0f), deck.stage.camY + deck.y + 0.02,
                    deck.stage.camZ + deck.z, 0.15f, 0.035f * deck.s);
        mimi.momentWait -= deck.dt;
        // Snorts on a timer whether moving or not, 5 to 14 apart.
        if (mimi.moment < 0f && mimi.momentWait <= 0f) {
            mimi.moment = 0f;
            FriendsWorld.sound(mimi, class_3417.field_22256, 0.12f, 1.6f);
        }
        int dash = 0;
        if (mimi.moment >= 0f) {
            mimi.moment += deck.dt;
            // The snort lasts 0.5; during it dash counts down from 10 to 1, so moment 0.26 gives
            // 10 − 5 = 5.
            if (mimi.moment >= 0.5f) {
                mimi.moment = -1f;
                mimi.momentWait = 5f + deck.stage.random.nextFloat() * 9f;
            } else dash = 10 - (int) (mimi.moment * 20f);
        }
        // Vertical bob of up to 0.03·s, peaking twice per stride and vanishing when stopped.
        float bob = Math.abs(sin(mimi.phase)) * 0.03f * deck.s * deck.run;
        float phase = mimi.phase, speed = deck.run;
        int skew = dash;
        boolean asZoglin = coat(mimi) == 1;
        float[] flank = beastAt(deck, deck.x, deck.y + bob, deck.z, deck.seat.yaw,
                asZoglin ? (class_583) zoglin : (class_583) hoglin, HOGLIN_STATE,
                asZoglin ? ZOGLIN : HOGLIN, deck.light, 0xFFFFFFFF, 0.4f * deck.s, () -> {
                    HOGLIN_STATE.field_53450 = phase;
                    HOGLIN_STATE.field_53451 = speed;
                    HOGLIN_STATE.field_53398 = skew;
                    HOGLIN_STATE.field_53328 = t * 20f;
                }, "body", null);
        FriendMounts.sitOn(deck.seat, flank, deck.scale);
        deck.seat.y += 0.05f * deck.scale;
        // Moves the seat 1/16 of s along the yaw; unlike the cow's shift, this one scales with s.
        double d2 = 1f * (1f / 16f) * deck.s;
        deck.seat.x += (float) (Math.sin(Math.toRadians(deck.seat.yaw)) * d2);
        deck.seat.z -= (float) (Math.cos(Math.toRadians(deck.seat.yaw)) * d2);
        // Rolls the seat up to ±4 in time with the stride, scaled by run.
        deck.seat.roll = 4f * sin(mimi.phase) * deck.run;
        FriendMounts.straddle(deck.figure);
        deck.figure.rightArmX = deck.figure.leftArmX = -0.85f;
        deck.figure.rightArmZ = 0.15f;
        deck.figure.leftArmZ = -0.15f;
    }

    // ── the spider (or cave spider), with glowing eyes ──────────────────────

    private static void spider(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        // A phase rate of 9 gives the quick leg patter.
        mimi.phase += deck.dt * mimi.speed * 9f / deck.s;
        float phase = mimi.phase, speed = deck.run, time = t;
        boolean cave = coat(mimi) == 1;
        // Shared by the body and the eye pass, so both pose identically when replayed.
        Runnable prep = () -> {
            SPIDER_STATE.field_53450 = phase;
            SPIDER_STATE.field_53451 = speed;
            SPIDER_STATE.field_53447 = 12f * sin(time * 0.7f + mimi.seed);
            SPIDER_STATE.field_53328 = time * 20f;
        };
        // Both coats use the same eye overlay at full brightness; the seat is measured from body1.
        float[] web = beast(deck, (class_583) spider, SPIDER_STATE, cave ? CAVE_SPIDER : SPIDER,
                deck.light, 0xFFFFFFFF, 0.47f * deck.s, prep,
                "body1", () -> submit(deck.stage, (class_583) spider, SPIDER_STATE,
                        class_12249.method_76014(SPIDER_EYES),
                        15728880, 0xFFFFFFFF, prep));
        FriendMounts.sitOn(deck.seat, web, deck.scale);
        // sit a little further back on the abdomen
        final double ag = 0.09375f * (0.47f * deck.s);
        deck.seat.x -= (float) (Math.sin(Math.toRadians(deck.seat.yaw)) * ag);
        deck.seat.z += (float) (Math.cos(Math.toRadians(deck.seat.yaw)) * ag);
        FriendMounts.straddle(deck.figure);
        // The legs splay wider to straddle the broad body.
        deck.figure.rightLegZ = 0.75f;
        deck.figure.leftLegZ = -0.75f;
        deck.figure.rightArmX = deck.figure.leftArmX = -0.7f;
        // Skitter sound only for a mimi marked yours moving above 0.4, on average once per 5 of
        // time.
        if (mimi.yours && deck.run > 0.4f && deck.stage.random.nextFloat() < deck.dt / 5f)
            FriendsWorld.sound(mimi, class_3417.field_14760, 0.05f, 1.7f);
    }

    // ── the skeleton horse (or zombie horse): its bones glow in the dark ────

    private static void skeletonHorse(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        mimi.phase += deck.dt * mimi.speed * 4f / deck.s;
        float phase = mimi.phase, speed = deck.run, time = t;
        boolean rot = coat(mimi) == 1;
        // Coat 1 swaps both the model and the texture to the zombie horse.
        class_9947 dead = rot ? zombieHorse : skeletonHorse;
        class_2960 skin = rot ? ZOMBIE_HORSE : SKELETON_HORSE;
        // Snort sway only when nearly stopped, on the positive half of a slow sine, up to 0.8.
        float snort = deck.run < 0.1f ? Math.max(0f, sin(t * 0.27f + mimi.seed)) * 0.8f : 0f;
        // shake reads moment before this frame's timer update at the end of the method, so a new
        // shake shows from the next frame.
        float shake = mimi.moment >= 0f ? 1f : 0f, shiver = t;
        Runnable prep = () -> {
            HORSE_STATE.field_53450 = phase;
            HORSE_STATE.field_53451 = speed;
            HORSE_STATE.field_53349 = snort;
            HORSE_STATE.field_53447 = 8f * shake * sin(shiver * 30f);
            HORSE_STATE.field_53328 = shiver * 20f;
        };
        // in the dark the bones glow, zombies green, skeletons blue
        float glow = Math.max(0f, dark(deck.stage, deck.light) - 0.35f) / 0.65f
                * (0.85f + 0.15f * sin(t * 2f));
        // Scales a fixed colour by glow, greenish for zombies and bluish for skeletons: glow 0.5
        // on a skeleton gives 0xFF1E2D41.
        int eyes = rot ? 0xFF000000 | (int) (35 * glow) << 16 | (int) (85 * glow) << 8
                | (int) (45 * glow) : 0xFF000000 | (int) (60 * glow) << 16
                | (int) (90 * glow) << 8 | (int) (130 * glow);
        // The glow pass redraws the same skin at full brightness tinted by eyes, and is skipped
        // when glow is at or below 0.02.
        float[] yoke = beast(deck, (class_583) dead, HORSE_STATE, skin,
                deck.light, 0xFFFFFFFF, 0.62f * deck.s, prep, "body", glow > 0.02f
                ? () -> submit(deck.stage, (class_583) dead, HORSE_STATE,
                class_12249.method_76014(skin),
                15728880, eyes, prep) : null);
        FriendMounts.sitOn(deck.seat, yoke, deck.scale);
        FriendMounts.straddle(deck.figure);
        deck.figure.rightArmX = deck.figure.leftArmX = -0.9f;
        // The shake timer runs after drawing; a new shake plays its sound on the frame it starts.
        mimi.momentWait -= deck.dt;
        if (mimi.moment < 0f && mimi.momentWait <= 0f) {
            mimi.moment = 0f;
            FriendsWorld.sound(mimi, class_3417.field_14984, 0.12f, 1.5f);
        } else if (mimi.moment >= 0f) {
            mimi.moment += deck.dt;
            // A shake lasts just over 0.5; the next comes 9 to 21 later.
            if (mimi.moment > 0.5f) {
                mimi.moment = -1f;
                mimi.momentWait = 9f + deck.stage.random.nextFloat() * 12f;
            }
        }
        // Drifting glints appear only once glow passes 0.3, about two per unit of time.
        if (glow > 0.3f && deck.stage.random.nextFloat() < deck.dt * 2f)
            FriendsWorld.glint(deck.worldX(0f), deck.stage.camY + deck.y + 0.3 * deck.s,
                    deck.stage.camZ + deck.z, rot ? 0xFFA0FFB0 : 0xFFC8E4FF, 0.025f * deck.s, -0.2f);
    }

    // ── the enderman: vanishes and re-forms down the road every so often ──

    private static void enderman(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        mimi.momentWait -= deck.dt;
        // A blink can start only while moving faster than 0.4.
        if (mimi.moment < 0f && mimi.momentWait <= 0f && deck.run > 0.4f) mimi.moment = 0f;
        boolean away = false;
        if (mimi.moment >= 0f) {
            // For the first 0.7 of a blink the beast is away: frozen at its anchor while the rider
            // moves on.
            float long_ = 0.7f;
            float before = mimi.moment;
            mimi.moment += deck.dt;
            away = mimi.moment < long_;
            // In the second half of being away, motes gather around the anchor, which is already
            // in world coordinates.
            if (away && mimi.moment > long_ / 2 && deck.stage.random.nextFloat() < deck.dt * 30f)
                FriendsWorld.glint(mimi.offsetToX + (deck.stage.random.nextFloat() - 0.5f) * 0.3f * deck.s,
                        deck.stage.camY + deck.y + deck.stage.random.nextFloat() * 0.8f * deck.s,
                        mimi.offsetToZ + (deck.stage.random.nextFloat() - 0.5f) * 0.3f * deck.s,
                        0xFFC070FF, 0.04f * deck.s, -0.3f);
            // Fires once, on the frame moment crosses 0.7: sparks at the old anchor (converted
            // back to stage coordinates) and at the rider, and planted with settle 0 then snaps
            // the beast to the rider.
            if (before < long_ && mimi.moment >= long_) { // the blink
                sparks(deck, (float) (mimi.offsetToX - deck.stage.camX),
                        (float) (mimi.offsetToZ - deck.stage.camZ));
                sparks(deck, deck.x, deck.z);
                FriendsWorld.sound(mimi, class_3417.field_14879,
                        0.13f, 1.4f);
            }
            // Nothing is held between 0.7 and 1; at 1 the blink ends and the next waits 8 to 18.
            if (mimi.moment > 1f) {
                mimi.moment = -1f;
                mimi.momentWait = 8f + deck.stage.random.nextFloat() * 10f;
            }
        }
        float[] pos = planted(deck, away, 0f); // held in place until the blink
        float speed = away ? 0f : deck.run;
        // The legs freeze while away.
        mimi.phase += deck.dt * mimi.speed * 3.5f / deck.s * (away ? 0 : 1);
        // twitch swings within ±35 while away and is 0 otherwise.
        float phase = mimi.phase, time = t, twitch = away ? 35f * sin(time * 6f) : 0f;
        Runnable prep = () -> {
            ENDERMAN_STATE.field_53450 = phase;
            ENDERMAN_STATE.field_53451 = speed;
            ENDERMAN_STATE.field_53447 = twitch;
            ENDERMAN_STATE.field_53328 = time * 20f;
        };
        // The eye colour is the coat colour; the eye texture is greyed so the tint shows.
        int eyes = tint(mimi);
        // Measured from the head part; the seat is then lowered from there.
        float[] yoke = beastAt(deck, pos[0], deck.y, pos[1], deck.seat.yaw, enderman, ENDERMAN_STATE,
                ENDERMAN, deck.light, 0xFFFFFFFF, 0.32f * deck.s, prep,
                "head", () -> submit(deck.stage, enderman, ENDERMAN_STATE,
                        class_12249.method_76014(
                                FriendBeasts.FriendPaint.grey(ENDERMAN_EYES)),
                        15728880, eyes, prep));
        FriendMounts.sitOn(deck.seat, yoke, deck.scale);
        float drop = 0.16f * deck.s; // sit lower and further forward on the tall body
        // The net change lowers the seat by drop and raises it by 0.0875 of scale.
        deck.seat.y -= drop - 0.0875f * deck.scale;
        // Forward shift of half the drop plus 0.1125 of scale, along the yaw.
        double d3 = drop * .5f + 0.1125f * deck.scale;
        deck.seat.x += (float) (Math.sin(Math.toRadians(deck.seat.yaw)) * d3);
        deck.seat.z -= (float) (Math.cos(Math.toRadians(deck.seat.yaw)) * d3);
        // No straddle call here; legs and arms are set directly for the high seat.
        deck.figure.rightLegX = deck.figure.leftLegX = -1.05f;
        deck.figure.rightLegZ = 0.55f;
        deck.figure.leftLegZ = -0.55f;
        deck.figure.rightArmX = deck.figure.leftArmX = -1.25f;
        deck.figure.rightArmZ = -0.35f;
        deck.figure.leftArmZ = 0.35f;
        // While away, the rider's head swings from side to side.
        if (away) deck.figure.headYaw = 0.5f * sin(t * 6f);
        if (deck.stage.random.nextFloat() < deck.dt * 2.5f) // ambient ender dust
            FriendsWorld.glint(deck.worldX(pos[0] - deck.x), deck.stage.camY + deck.y + 0.35 * deck.s,
                    deck.stage.camZ + pos[1], 0xFFC070FF, 0.02f * deck.s, -0.25f);
    }

    /**
     * Stacks 22 glints in a column at stage-relative (ox, oz), from 0.05·s up to 1.1·s in steps of
     * 0.05·s, every third one in the lighter colour.
     */
    private static void sparks(Herd deck, float ox, float oz) {
        for (int i = 0; i < 22; i++)
            FriendsWorld.glint(deck.stage.camX + ox, deck.stage.camY + deck.y + (0.05 + i * 0.05) * deck.s,
                    deck.stage.camZ + oz, i % 3 == 0 ? 0xFFF0B0FF : 0xFFB050FF, 0.06f * deck.s, -0.5f);
    }

    // ── the iron golem: now and then holds out a poppy for a while ──────────

    private static void golem(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        float was = mimi.phase;
        mimi.phase += deck.dt * mimi.speed * 3.2f / deck.s;
        // Footstep sound at each half-stride, only for a mimi marked yours moving above 0.3.
        if (mimi.yours && deck.run > 0.3f && (int) (was / 3.141592653589793)
                != (int) (mimi.phase / 3.141592653589793))
            FriendsWorld.sound(mimi, class_3417.field_15233, 0.05f, 1.6f);
        // The wait runs at 30% speed while walking, so the poppy mostly comes out when standing.
        mimi.momentWait -= deck.dt * (deck.run < 0.1f ? 1f : 0.3f);
        if (mimi.moment < 0f && mimi.momentWait <= 0f) {
            mimi.moment = 0f;
        }
        float hold = 0f;
        if (mimi.moment >= 0f) {
            mimi.moment += deck.dt;
            // The poppy is held for 4.5, then the next wait is 14 to 26.
            if (mimi.moment >= 4.5f) {
                mimi.moment = -1f;
                mimi.momentWait = 14f + deck.stage.random.nextFloat() * 12f;
            } else hold = 1f;
        }
        float phase = mimi.phase, speed = deck.run;
        boolean up = hold > 0;
        Runnable prep = () -> {
            GOLEM_STATE.field_53450 = phase;
            GOLEM_STATE.field_53451 = speed;
            // field_53431 is 300 while holding and 0 otherwise.
            GOLEM_STATE.field_53431 = up ? 300 : 0;
            GOLEM_STATE.field_53328 = t * 20f;
        };
        // Coat 0 keeps the original skin untinted; any other coat uses the greyed skin tinted with
        // the coat colour.
        boolean granite = coat(mimi) == 0;
        class_2960 skin = granite ? GOLEM
                : FriendBeasts.FriendPaint.grey(GOLEM);
        int tinted = granite ? 0xFFFFFFFF : tint(mimi);
        float[] cab = beast(deck, (class_583) golem, GOLEM_STATE, skin, deck.light,
                tinted, 0.3f * deck.s, prep, "head", up ? () -> {
            // the poppy, placed in the posed model part by hand
                    class_4587 pose = deck.stage.pose;
                    // Pushed separately so the poppy transforms are undone before beastAt pops its
                    // own frame.
                    pose.method_22903();
                    // prep and method_17097 run first, so method_2809().method_22703 applies this
                    // frame's pose and the poppy follows the posed model.
                    prep.run();
                    golem.method_17097(GOLEM_STATE);
                    golem.method_2809().method_22703(pose);
                    // Offsets in model pixels (1/16 each) from that point, then scales to half and
                    // turns −90 about the block's centre before moving the corner back.
                    pose.method_46416(-19 * (1f / 16f), 17 * (1f / 16f), -15 * (1f / 16f));
                    pose.method_46416(0.5f, 0.5f, 0.5f);
                    pose.method_22905(0.5f, 0.5f, 0.5f);
                    pose.method_22907(class_7833.field_40714.rotationDegrees(-90));
                    pose.method_46416(-0.5f, -0.5f, -0.5f);
                    // Drawn with the beast's own light rather than at full brightness.
                    deck.stage.collector.method_73481(pose, class_2246.field_10449
                            .method_9564(), deck.light, class_4608.field_21444, 0);
                    pose.method_22909();
                } : null);
        FriendMounts.sitOn(deck.seat, cab, deck.scale);
        // Uses FriendBeasts.dangle rather than straddle, as the magma cube, blaze and warden also
        // do.
        FriendBeasts.dangle(deck.seat, deck.figure, deck.scale);
        if (up) {
            // While the poppy is out, the seat tips 12 and the rider waves both arms in mirror
            // image.
            deck.seat.pitch = 12f;
            deck.figure.headPitch = 0.35f;
            float wave = sin(t * 13f);
            deck.figure.rightArmX = deck.figure.leftArmX = -1.3f;
            deck.figure.rightArmZ = -0.25f - 0.25f * wave;
            deck.figure.leftArmZ = 0.25f + 0.25f * wave;
            if (deck.stage.random.nextFloat() < deck.dt * 1.5f)
                FriendsWorld.glint(deck.worldX(0f), deck.stage.camY + deck.y + 0.85 * deck.s,
                        deck.stage.camZ + deck.z, 0xFFFF8AB0, 0.03f * deck.s, -0.3f);
        } else {
            deck.figure.rightArmX = deck.figure.leftArmX = -0.35f;
            deck.figure.rightArmZ = 0.35f;
            deck.figure.leftArmZ = -0.35f;
        }
    }

    // ── the magma cube: hops along, squashing on each landing ───────────────

    private static void magma(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        // hop at 0 or above is progress through a jump; below 0 the cube is on the ground.
        float was = mimi.hop;
        // while moving, it rests a moment after landing before the next hop
        if (mimi.hop < 0f && mimi.hopRest < 0.4f && mimi.speed > 0.35f) mimi.hopRest += deck.dt;
        // Until 0.4 of rest has built up while moving, FriendMounts.hop is not called and the cube
        // stays at height 0; a slow or stopped cube calls it every frame.
        float off = mimi.hop < 0f && mimi.hopRest < 0.4f && mimi.speed > 0.35f ? 0f
                : FriendMounts.hop(mimi, deck.dt, 0.4f * deck.s);
        if (was >= 0f && mimi.hop < 0f) { // landing: a ring of embers
            // Twelve embers, one every 30° on a circle of radius 0.15·s, alternating two colours.
            for (int i = 0; i < 12; i++) {
                double a = i * 3.141592653589793 * 2 / 12;
                FriendsWorld.glint(deck.worldX((float) Math.cos(a) * 0.15f * deck.s),
                        deck.stage.camY + deck.y + 0.04, deck.stage.camZ + deck.z + Math.sin(a) * 0.15 * deck.s,
                        i % 2 == 0 ? 0xFFFFC040 : 0xFFFF6A20, 0.035f * deck.s, -0.7f);
            }
            FriendsWorld.sound(mimi, class_3417.field_14749, 0.12f, 1.4f);
        }
        // Airborne, the cube stretches up to 1.14 at mid-jump; landed, it starts at 0.78 and
        // recovers as hopRest grows: 0.1 gives about 0.857, and from about 0.29 it is back to 1.
        float squash = mimi.hop >= 0f ? 1f + 0.14f * sin(3.1415927f * mimi.hop)
                : 1f - 0.22f * Math.max(0f, 1f - mimi.hopRest * 3.5f);
        // field_53574 peaks at 0.22 mid-jump; the actual lift comes from off.
        float hop = mimi.hop >= 0f ? 0.22f * sin(3.1415927f * mimi.hop) : 0f;
        boolean igneous = coat(mimi) == 0;
        class_2960 skin = igneous ? MAGMA
                : FriendBeasts.FriendPaint.grey(MAGMA);
        int tinted = igneous ? 0xFFFFFFFF : tint(mimi);
        float t = deck.t();
        float size = 0.72f * deck.s;
        Runnable prep = () -> {
            MAGMA_STATE.field_53574 = hop;
            MAGMA_STATE.field_53328 = t * 20f;
        };
        class_4587 pose = deck.stage.pose;
        pose.method_22903(); // the squash is applied outside the frame
        pose.method_46416(deck.x, deck.y + off, deck.z);
        // x and z scale by 1/√squash so volume stays constant: a squash of 0.78 widens to about
        // 1.13.
        pose.method_22905(1f / (float) Math.sqrt(squash), squash, 1f / (float) Math.sqrt(squash));
        // Frames at the local origin because the translate above already applied the spot.
        FriendMounts.frame(deck.stage, 0f, 0f, 0f, deck.seat.yaw, size);
        prep.run();
        magma.method_22958(MAGMA_STATE);
        // Measures every cube of the model with all() rather than one named part.
        float[] cab = deck.stage.back(all(magma.method_63512(), pose));
        // Drawn at full brightness whatever deck.light is.
        submit(deck.stage, (class_583) magma, MAGMA_STATE, class_12249.method_75994(skin), 15728880, tinted, prep);
        // Pops the squash frame; every push between here and there must stay balanced.
        pose.method_22909();
        FriendMounts.sitOn(deck.seat, cab, deck.scale);
        FriendBeasts.dangle(deck.seat, deck.figure, deck.scale);
        // The arms go up while airborne.
        deck.figure.rightArmX = deck.figure.leftArmX = mimi.hop >= 0f ? -2.5f : -0.3f;
        deck.figure.rightArmZ = mimi.hop >= 0f ? 0.45f : 0.7f;
        deck.figure.leftArmZ = mimi.hop >= 0f ? -0.45f : -0.7f;
        // & binds before |, so the light is alpha 0x50 over orange for the default coat, or over
        // the coat colour otherwise.
        deck.stage.light(deck.x, deck.y + 0.05f, deck.z, 0.32f * deck.s,
                0x50000000 | (tinted == 0xFFFFFFFF ? 0xFF7020 : tinted & 0xFFFFFF));
    }

    // ── the blaze: hovers, shedding embers and smoke ────────────────────────

    private static void blaze(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        // Hover height of 0.2·s with a ±0.04·s wobble, offset per mimi by seed.
        float hover = (0.2f + 0.04f * sin(t * 2.2f + mimi.seed)) * deck.s;
        boolean brass = coat(mimi) == 0;
        class_2960 skin = brass ? BLAZE
                : FriendBeasts.FriendPaint.grey(BLAZE);
        int tinted = brass ? 0xFFFFFFFF : tint(mimi);
        Runnable prep = () -> BLAZE_STATE.field_53328 = t * 20f;
        // Drawn at full brightness and measured from the head.
        float[] cab = beastAt(deck, deck.x, deck.y + hover, deck.z, deck.seat.yaw, (class_583) blaze, BLAZE_STATE,
                skin, 15728880, tinted, 0.38f * deck.s, prep, "head", null);
        FriendMounts.sitOn(deck.seat, cab, deck.scale);
        FriendBeasts.dangle(deck.seat, deck.figure, deck.scale);
        deck.seat.roll = 3f * sin(t * 1.3f);
        deck.figure.rightArmX = deck.figure.leftArmX = -0.3f;
        deck.figure.rightArmZ = 0.55f;
        deck.figure.leftArmZ = -0.55f;
        int flame = brass ? 0xFFFFB030 : 0xFF70E0FF; // embers / soul fire
        // A chance of dt·10 per frame gives about ten embers per unit of time, at most one per
        // frame once dt reaches 0.1.
        if (deck.stage.random.nextFloat() < deck.dt * 10f) { // embers around it
            double a = deck.stage.random.nextFloat() * 3.141592653589793 * 2;
            FriendsWorld.glint(deck.worldX((float) Math.cos(a) * 0.17f * deck.s),
                    deck.stage.camY + deck.y + hover + deck.stage.random.nextFloat() * 0.3 * deck.s,
                    deck.stage.camZ + deck.z + Math.sin(a) * 0.17 * deck.s,
                    flame, 0.03f * deck.s, -0.5f);
        }
        if (deck.stage.random.nextFloat() < deck.dt * 2f)
            FriendsWorld.smoke(deck.worldX(0f), deck.stage.camY + deck.y + hover + 0.1 * deck.s,
                    deck.stage.camZ + deck.z, 0.25f, 0.04f * deck.s);
        // Evaluates as 0x40000000 | (flame & 0xFFFFFF), since & binds tighter than |.
        deck.stage.light(deck.x, deck.y + hover + 0.2f * deck.s, deck.z, 0.3f * deck.s, 0x40000000 | flame & 0xFFFFFF);
        // Only a mimi marked yours makes this sound, on average once per 18 of time.
        if (mimi.yours && deck.stage.random.nextFloat() < deck.dt / 18f)
            FriendsWorld.sound(mimi, class_3417.field_14734, 0.06f, 1.5f);
    }

    // ── the warden: heavy steps, pulsing spots, a beating heart ─────────────

    private static void warden(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        float was = mimi.phase;
        // A slow phase rate for the heavy gait.
        mimi.phase += deck.dt * mimi.speed * 2.6f / deck.s;
        // Every warden, not only one marked yours, stamps with dust and sound at each half-stride.
        if (deck.run > 0.25f && (int) (was / 3.141592653589793)
                != (int) (mimi.phase / 3.141592653589793)) {
            FriendsWorld.smoke(deck.worldX(0f), deck.stage.camY + deck.y + 0.02,
                    deck.stage.camZ + deck.z, 0.12f, 0.045f * deck.s);
            FriendsWorld.sound(mimi, class_3417.field_38077, 0.06f, 1.6f);
        }
        // beat is the fractional part of t·0.7 plus seed, so one heartbeat lasts 1/0.7 of time.
        float beat = (t * 0.7f + mimi.seed) % 1f;
        // Two triangle peaks, each 1/12 wide on either side: full height at beat 0.1 and 0.7 at
        // beat 0.25; beat 0.15 gives 0.4.
        float pulse = Math.max(0f, 1f - Math.abs(beat - 0.1f) * 12f)
                + 0.7f * Math.max(0f, 1f - Math.abs(beat - 0.25f) * 12f);
        float dark = dark(deck.stage, deck.light);
        float phase = mimi.phase, speed = deck.run;
        Runnable prep = () -> {
            WARDEN_STATE.field_53450 = phase;
            WARDEN_STATE.field_53451 = speed;
            WARDEN_STATE.field_53608 = pulse;
            WARDEN_STATE.field_53607 = pulse * 0.6f;
            WARDEN_STATE.field_53328 = t * 20f;
        };
        // Coat colour without alpha, used to tint every glowing layer and the pooled light.
        int stain = tint(mimi) & 0xFFFFFF;
        float glow = 0.35f + 0.65f * dark; // the marks glow brighter in the dark
        // Two spot sets pulse out of step by 2.4 radians, each dark for half its cycle.
        float spotA = Math.max(0f, sin(t * 2.1f)) * glow;
        float spotB = Math.max(0f, sin(t * 2.1f + 2.4f)) * glow;
        // Measured from the head; the extra callback draws the glow layers inside the same frame.
        float[] cab = beast(deck, (class_583) warden, WARDEN_STATE, WARDEN, deck.light, 0xFFFFFFFF,
                0.22f * deck.s, prep, "head", () -> {
            layer(deck, WARDEN_GLOW, glow, stain, prep);
            layer(deck, WARDEN_SPOTS_1, spotA, stain, prep);
            layer(deck, WARDEN_SPOTS_2, spotB, stain, prep);
            // The heart never drops below 0.25 and is capped at 1.
            layer(deck, WARDEN_HEART, Math.min(1f, 0.25f + pulse), stain, prep);
        });
        FriendMounts.sitOn(deck.seat, cab, deck.scale);
        FriendBeasts.dangle(deck.seat, deck.figure, deck.scale);
        deck.seat.roll = 4f * sin(mimi.phase) * deck.run;
        deck.figure.rightArmX = deck.figure.leftArmX = -0.3f;
        deck.figure.rightArmZ = 0.5f;
        deck.figure.leftArmZ = -0.5f;
        // Alpha reaches 90 only at full dark with pulse 1; << binds before |, so stain fills the
        // low 24 bits.
        if (dark > 0.4f) // its own light pools around it
            deck.stage.light(deck.x, deck.y + 0.35f * deck.s, deck.z, 0.35f * deck.s,
                    (int) (90 * dark * (0.6f + 0.4f * pulse)) << 24 | stain);
    }

    private static void layer(Herd deck, class_2960 skin, float gain, int stain, Runnable prep) {
        if (gain <= 0.02f) return; // unlit marks are skipped, not multiplied
        // Gain above 1 would push a channel past 255, so it is capped before scaling.
        gain = Math.min(1f, gain);
        // Scales each channel of stain by gain over opaque alpha: stain 0x40C0FF at gain 0.5 gives
        // 0xFF20607F.
        submit(deck.stage, (class_583) warden, WARDEN_STATE,
                class_12249.method_76014(FriendBeasts.FriendPaint.grey(skin)), 15728880,
                0xFF000000 | (int) (((stain >> 16) & 255) * gain) << 16
                        | (int) (((stain >> 8) & 255) * gain) << 8 | (int) ((stain & 255) * gain),
                prep);
    }

    // ── the breeze: hovers and sways, motes drifting around it ──────────────

    private static void breeze(Herd deck) {
        FriendsWorld.Mimi mimi = deck.mimi;
        float t = deck.t();
        // A smaller lift than the blaze's: 0.05·s ± 0.03·s.
        float lift = (0.05f + 0.03f * sin(t * 3f + mimi.seed)) * deck.s;
        boolean chary = coat(mimi) == 0;
        class_2960 skin = chary ? BREEZE
                : FriendBeasts.FriendPaint.grey(BREEZE);
        int tinted = chary ? 0xFFFFFFFF : tint(mimi);
        // Each of the three passes has its own prep that sets the time and picks which parts of
        // the shared model are visible; because submit reruns prep at draw time, each queued draw
        // sees its own visibility.
        Runnable prep = () -> {
            BREEZE_STATE.field_53328 = t * 20f;
            only(breeze, breeze.method_55819(), breeze.method_55821());
        };
        Runnable winds = () -> {
            BREEZE_STATE.field_53328 = t * 20f;
            only(breeze, breeze.method_55820());
        };
        Runnable drift = () -> {
            BREEZE_STATE.field_53328 = t * 20f;
            only(breezeWind, breezeWind.method_55822());
        };
        float[] cab = beastAt(deck, deck.x, deck.y + lift, deck.z, deck.seat.yaw, (class_583) breeze, BREEZE_STATE,
                skin, deck.light, tinted, 0.4f * deck.s, prep, "head", () -> {
            // Eye pass on the same breeze model at full brightness, showing only method_55820's
            // part.
            submit(deck.stage, (class_583) breeze, BREEZE_STATE, class_12249.method_76016(
                            BREEZE_EYES), 15728880, 0xFFFFFFFF, winds);
            // Wind pass on breezeWind with texture offset (t·0.4) mod 1, which wraps every 2.5 of
            // time: t 3 gives 0.2.
            submit(deck.stage, (class_583) breezeWind, BREEZE_STATE,
                            class_12249.method_75967(BREEZE_WIND, t * 20f * 0.02f % 1f, 0f),
                    deck.light, 0xFFFFFFFF, drift);
        });
        FriendMounts.sitOn(deck.seat, cab, deck.scale);
        FriendMounts.straddle(deck.figure);
        deck.figure.rightLegZ = 0.65f;
        deck.figure.leftLegZ = -0.65f;
        deck.figure.rightArmX = deck.figure.leftArmX = -0.6f;
        deck.figure.rightArmZ = 0.3f;
        deck.figure.leftArmZ = -0.3f;
        deck.seat.roll = 5f * sin(t * 2.4f);
        // Coat 2 gets pink motes; every other coat gets green and gold.
        int[] motes = coat(mimi) == 2 ? new int[] {0xFFF7B8D4, 0xFFF29AC4, 0xFFFFE0EE}
                : new int[] {0xFF5DA02E, 0xFF7CC444, 0xFFB9D96B, 0xFFC89A3A};
        // About nine motes per unit of time, on a ring of radius 0.18·s to 0.28·s at random
        // heights up to 0.25·s.
        if (deck.stage.random.nextFloat() < deck.dt * 9f) {
            double a = deck.stage.random.nextFloat() * 3.141592653589793 * 2;
            float r = (0.18f + 0.1f * deck.stage.random.nextFloat()) * deck.s;
            FriendsWorld.glint(deck.worldX((float) Math.cos(a) * r),
                    deck.stage.camY + deck.y + deck.stage.random.nextFloat() * 0.25 * deck.s,
                    deck.stage.camZ + deck.z + Math.sin(a) * r,
                    motes[deck.stage.random.nextInt(motes.length)], 0.03f * deck.s, -0.55f);
        }
        if (mimi.yours && deck.stage.random.nextFloat() < deck.dt / 20f)
            FriendsWorld.sound(mimi, class_3417.field_47193, 0.06f, 1.5f);
    }

    /** Hides all four breeze parts but the given ones, so one cached model can
     *  draw its parts as several submits in one frame. */
    private static void only(class_8973 breeze, class_630... parts) {
        // Hides all four first so leftovers from the previous pass do not show; with no parts
        // given, nothing stays visible. Called with breezeWind, it hides that model's own four
        // parts.
        breeze.method_55819().field_3665 = false;
        breeze.method_55820().field_3665 = false;
        breeze.method_55821().field_3665 = false;
        breeze.method_55822().field_3665 = false;
        for (class_630 part : parts) part.field_3665 = true;
    }

    // ── shared: pose a model in the seat frame, measure it, submit it ──────

    private static <S extends class_10017> float[] beast(Herd deck,
            class_583<S> model, S state, class_2960 texture,
            int light, int tint, float size, Runnable prep, String part, Runnable extra) {
        // Draws at the rider's own spot and yaw; behaviours call beastAt directly when the beast
        // is displaced, lifted or turned.
        return beastAt(deck, deck.x, deck.y, deck.z, deck.seat.yaw, model, state, texture, light, tint, size, prep, part, extra);
    }

    /**
     * Poses the model for this frame, measures the named part, queues the draw and then runs extra
     * inside the same frame, returning the measured box as converted by stage.back.
     */
    private static <S extends class_10017> float[] beastAt(Herd deck,
            float x, float y, float z, float seatYaw, class_583<S> model, S state,
            class_2960 texture, int light, int tint, float size, Runnable prep, String part,
            Runnable extra) {
        ArsenalStage stage = deck.stage;
        class_4587 pose = stage.pose;
        // This push and the pop at the end must pair so one beast's frame does not carry into the
        // next.
        pose.method_22903();
        FriendMounts.frame(stage, x, y, z, seatYaw, size);
        // prep must run before posing, as the shared state may still hold another beast's or
        // pass's values.
        prep.run();
        model.method_2819(state);
        // The part is measured while the pose stack holds the beast's frame.
        float[] cab = stage.back(FriendMounts.box(model.method_63512(), pose, part));
        submit(stage, model, state, class_12249.method_75994(texture), light, tint, prep);
        // extra runs with the frame still pushed, so overlays and attached items share the beast's
        // transform.
        if (extra != null) extra.run();
        pose.method_22909();
        return cab;
    }

    /** Queues the model for drawing; the state is set and the model posed
     *  again when the draw runs. */
    private static <S extends class_10017> void submit(ArsenalStage stage,
            class_583<S> model, S state,
            class_1921 type, int light, int tint, Runnable prep) {
        // The callback runs later, when the collector draws; by then later passes may have changed
        // the shared state or, for the breeze, part visibility, so it reruns prep and poses the
        // model again before rendering with the given light and tint.
        stage.collector.method_73483(stage.pose, type, (pose, vb) -> {
            prep.run();
            model.method_2819(state);
            model.method_62100(FriendMounts.stack(pose), vb, light, class_4608.field_21444, tint);
        });
    }

    /** Bounds of every cube under the part in the pose's space: min x, y, z,
     *  then max x, y, z. */
    private static float[] all(class_630 root, class_4587 pose) {
        // Starts inverted so the first corner replaces every bound; a part tree with no cubes
        // returns these sentinels unchanged.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        root.method_35745(pose, (entry, name, index, cube) -> {
            // Bits 0, 1 and 2 of c choose between the paired fields on x, y and z: c 5 takes
            // field_3648, field_3644 and field_3646.
            for (int c = 0; c < 8; c++) {
                // Cube fields are in sixteenths, hence the /16 before the entry's matrix maps the
                // corner into the pose's space.
                Vector3f v = entry.method_23761().transformPosition(
                        ((c & 1) == 0 ? cube.field_3645 : cube.field_3648) / 16f,
                        ((c & 2) == 0 ? cube.field_3644 : cube.field_3647) / 16f,
                        ((c & 4) == 0 ? cube.field_3643 : cube.field_3646) / 16f, new Vector3f());
                box[0] = Math.min(box[0], v.x);
                box[1] = Math.min(box[1], v.y);
                box[2] = Math.min(box[2], v.z);
                box[3] = Math.max(box[3], v.x);
                box[4] = Math.max(box[4], v.y);
                box[5] = Math.max(box[5], v.z);
            }
        });
        return box;
    }

}
