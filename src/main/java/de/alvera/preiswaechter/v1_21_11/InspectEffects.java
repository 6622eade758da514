package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.InspectMaterial;
import de.alvera.preiswaechter.draw.InspectStyle;
import de.alvera.preiswaechter.watch.ShopSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_11785;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;

import org.joml.Vector3f;

/**
 * Effects drawn around the held item while it is being inspected: stars,
 * motes and sparks, a trail behind the tip, a gleam, runes for enchanted
 * items and the matching sounds. Timings come from {@link InspectStyle}.
 */
public final class InspectEffects {

    private static final Random RANDOM = new Random();
    private static final int TRAIL_POINTS = 14;
    private static final int RUNE = 0xFFB890FF;

    private static InspectStyle style;
    private static float at = -1;
    private static float lastT = -1;

    // the held item's material, and whether it is enchanted
    private static InspectMaterial material = InspectMaterial.OTHER;
    private static boolean enchanted;
    private static long lastNanos;

    private static int hand = -1;
    private static int overlay = -1;
    private static boolean bright;

    // where the tool currently is, set by toolAt
    private static final float[] BASE = new float[3];
    private static final float[] TIP = new float[3];
    private static boolean seen;

    // short-lived stars, motes and sparks that move and fade on their own
    private static final List<Bit> BITS = new ArrayList<>();
    // the recent positions of the tip, newest first
    private static final ArrayDeque<float[]> TRAIL = new ArrayDeque<>();

    private static final class Bit {
        float x, y, z, vx, vy, vz;
        float age, life, size;
        float gravity;
        int colour;
        class_2960[] frames;
        boolean streak;
    }

    private InspectEffects() {
    }

    /**
     * Sets the style and progress of the current inspection. A negative
     * {@code t}, a missing style or {@code enabled == false} turns it off.
     */
    public static void begin(InspectStyle style, float t, String itemId, boolean enchanted, boolean enabled) {
        InspectEffects.style = enabled && style != null && t >= 0 ? style : null;
        at = (enabled && style != null && t >= 0) ? t : -1;
        if (InspectEffects.style != null) {
            InspectEffects.material = InspectMaterial.of(itemId);
            InspectEffects.enchanted = enchanted;
        }
    }

    /**
     * Called each frame before the held item is drawn: decides whether the
     * hand is shown and prepares the glint overlay.
     */
    public static void next(boolean holding) {
        hand = style != null && holding ? 0 : -1;
        overlay = -1;
        bright = false;
        if (hand == 0) {
            float glint = style.glint(at);
            if (glint > 0.02f) {
                // overlay strength follows the glint
                overlay = class_4608.method_23624(0.75f * glint, false);
                bright = glint > 0.15f;
            }
        }
    }

    /** Clears the hand state so the glint does not leak into the next hand. */
    public static void cooled() {
        hand = -1;
        overlay = -1;
        bright = false;
    }

    public static int hand() {
        return hand;
    }

    public static int overlay() {
        return overlay;
    }

    public static boolean bright() {
        return bright;
    }

    /** Records where the tool's base and tip are in this frame. */
    public static void toolAt(Vector3f base, Vector3f tip) {
        BASE[0] = base.x;
        BASE[1] = base.y;
        BASE[2] = base.z;
        TIP[0] = tip.x;
        TIP[1] = tip.y;
        TIP[2] = tip.z;
        seen = true;
    }

    /**
     * Called each frame after drawing: plays due sounds, spawns and moves the
     * bits, updates the trail and submits the effect geometry.
     */
    public static void frame(class_11785 out, int lever) {
        long nanos = System.nanoTime();
        // The step is capped at 0.05 s so a long stall, such as a paused game, moves the bits at
        // most one twentieth of a second. The first frame after start uses zero.
        float dt = lastNanos == 0 ? 0 : Math.min(0.05f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        
        // The fields are copied into locals so that this frame works on one consistent snapshot.
        InspectStyle style = InspectEffects.style;
        float at = InspectEffects.at;
        boolean seen = InspectEffects.seen;
        // seen is cleared every frame, so the effects only run on frames where toolAt was called
        // after the previous frame. Otherwise BASE and TIP would hold stale positions.
        InspectEffects.seen = false;
        // nothing playing or time ran backwards: start cue detection afresh
        if (style == null || at < lastT)
            lastT = -1;
        boolean live = style != null && at >= 0 && seen;
        if (live) {
            sounds(style, at);
            happenings(style, at, dt);
        }

        // While the item flies, the tip is added at the front and the list is cut to TRAIL_POINTS.
        // At other times one point is dropped from the tail each frame, so the trail shrinks away
        // rather than vanishing at once.
        if (live && style.flying(at)) {
            // The point is cloned because TIP is overwritten in place by the next toolAt.
            TRAIL.addFirst(TIP.clone());
            while (TRAIL.size() > TRAIL_POINTS)
                TRAIL.removeLast();
        } else if (!TRAIL.isEmpty()) {
            TRAIL.removeLast();
        }
        moveBits(dt);
        // This must come after sounds and happenings, because passed compares against lastT as the
        // previous frame's progress. Setting it earlier would make every cue miss.
        lastT = style == null ? -1 : at;

        // Drawing continues after the inspection ends until the last bits and trail points have
        // faded.
        if (!live && BITS.isEmpty() && TRAIL.isEmpty())
            return;

        ShowEffects.make();
        // one quad store per render type
        Map<class_1921, ViewQuads> stores = new LinkedHashMap<>();

        if (live) {
            gleam(stores, style, at, lever);
            if (enchanted)
                runes(stores, at, lever);
        }

        trail(stores, lever);
        for (Bit bit : BITS) {
            // The remaining fraction runs from 1 at spawn to 0 at death. For example, a bit with
            // age 0.25 and life 0.5 gives 0.5.
            float age = 1 - bit.age / bit.life;
            // fades out over the bit's life
            int luster = WorldQuads.mix(bit.colour, bit.colour, 0, age);
            if (bit.streak)
                ShowEffects.glowing(stores, ShowEffects.BEAM).band(bit.x, bit.y, bit.z,
                        bit.x - bit.vx * 0.03f, bit.y - bit.vy * 0.03f, bit.z - bit.vz * 0.03f,
                        bit.size, luster, lever);
            else if (bit.frames != null)
                ShowEffects.glowing(stores, bit.frames[Math.min(bit.frames.length - 1,
                        (int) (bit.age / bit.life * bit.frames.length))]).quad(
                        bit.x, bit.y, bit.z, bit.size, bit.age * 3, luster, 0, 0, 1, 1, lever);
            else
                ShowEffects.glowing(stores, ShowEffects.SOFT).quad(
                        bit.x, bit.y, bit.z, bit.size, 0, luster, 0, 0, 1, 1, lever);
        }

        class_4587 none = new class_4587();
        for (var entry : stores.entrySet())
            if (!entry.getValue().isEmpty())
                out.method_73483(none, entry.getKey(), entry.getValue()::draw);
    }

    /** Clears all bits and the trail. */
    public static void reset() {
        BITS.clear();
        TRAIL.clear();
        // This makes cue detection start afresh, so cues already passed are not replayed or
        // skipped wrongly.
        lastT = -1;
    }

    // ── positions along the tool ─────────────────────────────────────────────

    private static boolean passed(float t, float at) {
        // This is true when t falls between the previous progress lastT and the current one. A
        // negative current progress never fires.
        return at >= 0 && DragonFire.passed(lastT, t, at);
    }

    /**
     * f is a linear position from BASE (0) to TIP (1). For example, 0.85 is near the tip.
     */
    private static float[] along(float f) {
        return new float[]{
                BASE[0] + (TIP[0] - BASE[0]) * f,
                BASE[1] + (TIP[1] - BASE[1]) * f,
                BASE[2] + (TIP[2] - BASE[2]) * f};
    }

    // ── bits ─────────────────────────────────────────────────────────────────

    /** Spawns the bits that are due at this point of the animation. */
    private static void happenings(InspectStyle style, float at, float dt) {
        // sparkle moments: a big star near the tip and small ones along the tool
        for (float t : style.sparkles()) {
            if (passed(at, t)) {
                star(along(0.85f), 0.07f, 0.5f, 0xFFFFFFFF);
                for (int i = 0; i < 6; i++)
                    star(around(along(0.4f + 0.55f * RANDOM.nextFloat()), 0.03f), 0.025f,
                            0.4f + 0.3f * RANDOM.nextFloat(), shine());
            }
        }
        // the catch: a burst of sparks
        if (passed(at, style.caught())) {
            float[] point = along(0.7f);
            for (int i = 0; i < 14; i++)
                spark(point, 0.9f, 0xFFFFF0C0, 0.3f);
            star(point, 0.06f, 0.35f, 0xFFFFFFFF);
        }
        // material bits, per second
        float chance = switch (material) {
            case DIAMOND, GOLD, COPPER -> 11f;
            case NETHERITE -> 10f;
            case WATER -> 6f;
            case WIND -> 8f;
            case WOOD, STONE -> 4f;
            case IRON, OTHER -> 2.5f;
        };
        // chance is a rate per second. Multiplied by dt (at most 0.05) it gives the probability
        // for this frame, so 11 per second becomes at most 0.55 per frame.
        if (RANDOM.nextFloat() < chance * dt)
            materialBit(along(0.15f + 0.8f * RANDOM.nextFloat()));
    }

    /** The glitter colour for the current material. */
    private static int shine() {
        return switch (material) {
            case GOLD -> 0xFFFFDC6A;
            case DIAMOND -> 0xFFA8F4FF;
            case NETHERITE -> 0xFFFFA060;
            case COPPER -> RANDOM.nextBoolean() ? 0xFFFFA070 : 0xFF70F0D0;
            default -> 0xFFFFFFFF;
        };
    }

    /** One bit in the style of the current material. */
    private static void materialBit(float[] at) {
        switch (material) {
            case WATER -> {
                // a falling drop
                mote(around(at, 0.008f), 0.006f, 0.8f, 0xE06AB8FF).gravity = 0.9f;
            }
            case WOOD, STONE -> {
                // a slowly falling speck of dust
                mote(around(at, 0.01f), 0.004f, 0.9f,
                        material == InspectMaterial.WOOD ? 0xC0A07848 : 0xC0A8A8A8).gravity = 0.25f;
            }
            case WIND -> {
                // a thin spark that drifts upwards
                Bit streamer = spark(at, 0.12f, 0xA0E8F4FF, 0.5f);
                streamer.size = 0.0025f;
                streamer.gravity = -0.05f;
            }
            case GOLD, COPPER, DIAMOND -> {
                // a small star that slowly rises
                Bit sparkle = star(around(at, 0.03f), 0.022f + 0.016f * RANDOM.nextFloat(),
                        0.6f + 0.5f * RANDOM.nextFloat(), shine());
                sparkle.vy = 0.03f;
            }
            case NETHERITE -> {
                // a glowing ember
                Bit ember = mote(around(at, 0.02f), 0.01f + 0.008f * RANDOM.nextFloat(),
                        0.7f + 0.5f * RANDOM.nextFloat(),
                        RANDOM.nextFloat() < 0.3f ? 0xFFFFD080 : 0xFFFF6A20);
                // rises and drifts sideways a little
                ember.vy = 0.08f + 0.06f * RANDOM.nextFloat();
                ember.vx = (RANDOM.nextFloat() - 0.5f) * 0.04f;
            }
            case IRON, OTHER -> {
                // a plain, neutral shine
                star(around(at, 0.02f), 0.03f, 0.35f, 0xFFF0F6FF);
            }
        }
    }

    private static float[] around(float[] at, float spread) {
        return new float[]{
                at[0] + (RANDOM.nextFloat() - 0.5f) * 2 * spread,
                at[1] + (RANDOM.nextFloat() - 0.5f) * 2 * spread,
                at[2] + (RANDOM.nextFloat() - 0.5f) * spread};
    }

    /** An animated glitter star that stays in place unless given a velocity. */
    private static Bit star(float[] at, float size, float life, int colour) {
        Bit bit = new Bit();
        bit.x = at[0];
        bit.y = at[1];
        // The small z offset places stars and motes slightly in front of the tool.
        bit.z = at[2] + 0.005f;
        bit.size = size;
        bit.life = life;
        bit.colour = colour;
        bit.frames = ShowEffects.GLITTER;
        BITS.add(bit);
        return bit;
    }

    /** A simple soft dot. */
    private static Bit mote(float[] at, float size, float life, int colour) {
        Bit bit = new Bit();
        bit.x = at[0];
        bit.y = at[1];
        bit.z = at[2] + 0.005f;
        bit.size = size;
        bit.life = life;
        bit.colour = colour;
        BITS.add(bit);
        return bit;
    }

    /** A streak flying off in a random direction, pulled down by gravity. */
    private static Bit spark(float[] at, float speed, int colour, float life) {
        Bit bit = new Bit();
        bit.x = at[0];
        bit.y = at[1];
        bit.z = at[2];
        // The direction is chosen uniformly in the x–y plane. The upward term added to vy keeps
        // the burst from looking symmetric under gravity.
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        float velocity = speed * (0.4f + 0.6f * RANDOM.nextFloat());
        bit.vx = (float) Math.cos(angle) * velocity;
        bit.vy = (float) Math.sin(angle) * velocity * 0.8f + 0.2f * speed; // slightly biased upwards
        bit.vz = (RANDOM.nextFloat() - 0.3f) * velocity * 0.4f; // little depth movement
        bit.life = life * (0.6f + 0.8f * RANDOM.nextFloat());
        bit.size = 0.004f;
        bit.gravity = 1.6f;
        bit.colour = colour;
        bit.streak = true;
        BITS.add(bit);
        return bit;
    }

    private static void moveBits(float dt) {
        var it = BITS.iterator();
        while (it.hasNext()) {
            Bit bit = it.next();
            // Age is advanced first, and a bit whose age reaches its life is removed before it
            // moves. This means the fade factor seen in frame never goes negative.
            if ((bit.age += dt) >= bit.life) {
                it.remove();
                continue;
            }
            // Gravity acts on vy. A negative gravity, as used by the wind streamer, makes the bit
            // rise.
            bit.vy -= bit.gravity * dt;
            bit.x += bit.vx * dt;
            bit.y += bit.vy * dt;
            bit.z += bit.vz * dt;
        }
    }

    // ── gleam and runes ──────────────────────────────────────────────────────

    private static void gleam(Map<class_1921, ViewQuads> stores, InspectStyle style, float at, int lever) {
        ViewQuads soft = ShowEffects.glowing(stores, ShowEffects.SOFT);
        // a soft glow while the glint is on
        float glint = style.glint(at);
        if (glint > 0.02f) {
            float[] handle = along(0.55f);
            soft.quad(handle[0], handle[1], handle[2] + 0.010f,
                    0.09f + 0.05f * glint, 0, ShowEffects.color(0.35f * glint, 1, 1, 1), 0, 0, 1, 1, lever);
        }
        // a flickering bright point sweeping along the tool
        float sweep = style.sweep(at);
        if (sweep >= 0) {
            float[] spot = along(0.10f + 0.85f * sweep);
            // The flutter stays between 0.6 and 1.0, driven by wall-clock time rather than by
            // animation progress.
            float flutter = 0.8f + 0.2f * (float) Math.sin(System.currentTimeMillis() / 31.0);
            soft.quad(spot[0], spot[1], spot[2] + 0.010f, 0.035f * flutter, 0,
                    ShowEffects.color(0.9f, 1, 1, 1), 0, 0, 1, 1, lever);
            // with an animated, rotating glitter sprite on top
            ShowEffects.glowing(stores, ShowEffects.GLITTER[
                    (int) (System.currentTimeMillis() / 70 % ShowEffects.GLITTER.length)])
                    .quad(spot[0], spot[1], spot[2] + 0.012f, 0.030f,
                            System.currentTimeMillis() / 300f, ShowEffects.color(0.9f, 1, 1, 1),
                            0, 0, 1, 1, lever);
        }
    }

    private static void runes(Map<class_1921, ViewQuads> stores, float at, int lever) {
        float[] core = along(0.5f);
        // The fade-in lasts until at = 0.18 and the fade-out starts at 1 − 0.14 = 0.86. For
        // example, at 0.09 gives 0.5. Near the ends the value is at most 0.01, so nothing is
        // drawn.
        float in = Math.min(1f, Math.min(at / 0.18f, (1f - at) / 0.14f));
        if (in <= 0.01f)
            return;
        double phase = System.currentTimeMillis() / 900.0;
        for (int k = 0; k < 6; k++) {
            double angle = phase + k * Math.PI * 2 / 6;
            // Each rune has its own rise phase, offset by 0.37, which cycles 0 to 1 every 2.4 s.
            // sin(π·rise) fades the rune in and out over each cycle.
            float rise = (float) ((System.currentTimeMillis() / 2400.0 + k * 0.37) % 1);
            float x = core[0] + (float) Math.cos(angle) * 0.20f;
            float y = core[1] + (float) Math.sin(angle) * 0.10f + 0.06f * rise - 0.03f;
            float z = core[2] + (float) Math.sin(angle) * 0.04f;
            float alpha = in * (float) Math.sin(Math.PI * rise);
            // The multiplier 7 with offset 3 spreads the six runes across the sprite set instead
            // of picking neighbours.
            ShowEffects.glowing(stores, ShowEffects.RUNES[(k * 7 + 3) % ShowEffects.RUNES.length])
                    .quad(x, y, z, 0.034f, 0, WorldQuads.mix(RUNE, RUNE, 0, alpha), 0, 0, 1, 1, lever);
            ShowEffects.glowing(stores, ShowEffects.SOFT)
                    .quad(x, y, z - 0.002f, 0.050f, 0,
                            ShowEffects.color(0.3f * alpha, 0.7f, 0.5f, 1), 0, 0, 1, 1, lever);
        }
        // a soft glow at the core
        ShowEffects.glowing(stores, ShowEffects.SOFT).quad(core[0], core[1], core[2] - 0.02f, 0.24f, 0,
                ShowEffects.color(0.16f * in, 0.7f, 0.5f, 1), 0, 0, 1, 1, lever);
    }

    // ── the trail ────────────────────────────────────────────────────────────

    private static void trail(Map<class_1921, ViewQuads> stores, int lever) {
        if (TRAIL.size() < 2)
            return;
        ViewQuads beam = ShowEffects.glowing(stores, ShowEffects.BEAM);
        float[] previous = null;
        int index = 0, count = TRAIL.size();
        for (float[] point : TRAIL) {
            if (previous != null) {
                // Index 1 is the newest segment, so fade falls linearly toward the tail. For
                // example, with 14 points the last segment draws at 13/14 → fade ≈ 0.07.
                float fade = 1 - (float) index / count;
                // a wide faint band and a thin bright core, both fading towards the tail
                beam.band(previous[0], previous[1], previous[2], point[0], point[1], point[2],
                        0.012f * fade, ShowEffects.color(0.55f * fade, 1, 0.95f, 0.82f), lever);
                beam.band(previous[0], previous[1], previous[2], point[0], point[1], point[2],
                        0.004f * fade, ShowEffects.color(0.9f * fade, 1, 1, 1), lever);
            }
            previous = point;
            index++;
        }
    }

    // ── sounds ───────────────────────────────────────────────────────────────

    private static void sounds(InspectStyle style, float at) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null)
            return;
        ShopSounds sounds = addon.sounds();
        // the equip sound follows the material
        String load = switch (material) {
            case GOLD -> "item/armor/equip_gold1";
            case DIAMOND -> "item/armor/equip_diamond1";
            case NETHERITE -> "item/armor/equip_netherite1";
            case IRON -> "item/armor/equip_iron1";
            default -> "item/armor/equip_generic1";
        };
        // Each cue fires once, when the progress crosses its time since the previous frame.
        cue(sounds, at, 0.03f, load, 1.3f, 0.30f);
        // enchanted items add an enchanting table sound
        if (enchanted)
            cue(sounds, at, 0.10f, "block/enchantment_table/enchant" + (1 + RANDOM.nextInt(3)),
                    1.25f, 0.30f);
        for (float t : style.sparkles())
            cue(sounds, at, t, "random/orb", 1.75f + 0.15f * RANDOM.nextFloat(), 0.16f);
        float[] swooshes = style.swooshes();
        for (int i = 0; i < swooshes.length; i++)
            cue(sounds, at, swooshes[i], "entity/player/attack/sweep" + (1 + i % 6), 1.75f, 0.16f);
        cue(sounds, at, style.thrown(), "entity/player/attack/sweep1", 1.6f, 0.22f);
        // the catch: a click for SPIN, an equip sound otherwise
        if (style == InspectStyle.SPIN)
            cue(sounds, at, style.caught(), "random/click", 1.6f, 0.35f);
        else
            cue(sounds, at, style.caught(), "item/armor/equip_generic3", 1.4f, 0.40f);
        // putting the item away
        cue(sounds, at, 0.90f, "item/armor/equip_generic2", 1.1f, 0.20f);
    }

    private static void cue(ShopSounds sounds, float at, float t, String sound, float pitch, float weight) {
        if (passed(at, t))
            sounds.effect(sound, pitch, weight);
    }
}
