package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Ice-age show: frost and snow close in, ice spikes burst from the ground,
 * the bird raises a crystal and shatters it before the hand-over, then
 * everything thaws away.
 */
public final class IceAge implements ArsenalShow {

    public static final IceAge SHOW = new IceAge();

    public static final int MILLIS = 33500;
    public static final float CHILL = 0.0f, FREEZE = 0.5f, SNOW = 2.0f,
            NIGHT = 4.0f, AURORA = 4.0f, SPIKES = 6.0f, CALL = 10.0f,
            CRYSTAL = 18.5f, RISEN = 20.0f, DIVE = 21.4f, STRIKE = 22.4f,
            SHATTER = 24.0f, HANDOVER = 24.9f, REFORM = 25.6f, THAW = 26.0f,
            GONE = 33.0f;

    public static final float[] CRYSTAL_AT = {0f, 9f};
    public static final float CRYSTAL_TALL = 6.5f, CRYSTAL_RADIUS = 1.25f;

    public static final float TOOL_UP = 3.2f, TOOL_SIZE = 1.5f, BIRD_SCALE = 6.0f;

    /** Seeded spike cloud: {x, z, then per-spike size and rotation values}. */
    public static final float[][] SPIKE = buildSpikes();

    public static final float[][] CURTAINS = {
            {-20.0f, 120.0f, 16.0f, 52.0f},
            {35.0f, 90.0f, 22.0f, 60.0f},
            {-80.0f, 70.0f, 14.0f, 44.0f},
            {110.0f, 80.0f, 18.0f, 50.0f},
    };

    /** The bird's flight keys: {time, x, y, z}. */
    private static final float[][] WAY = {
            {10.0f, -50.0f, 38.0f, 70.0f}, {12.0f, -20.0f, 24.0f, 40.0f},
            {13.6f, 10.0f, 16.0f, 26.0f}, {15.0f, 24.0f, 13.0f, 4.0f},
            {16.4f, 8.0f, 10.0f, -16.0f}, {17.6f, -14.0f, 8.5f, -6.0f},
            {18.8f, -18.0f, 10.0f, 14.0f}, {20.0f, 0.0f, 18.0f, 26.0f},
            {21.4f, 6.0f, 22.0f, 18.0f}, {22.4f, 0.0f, 9.6f, 9.3f},
            {23.0f, 0.0f, 9.9f, 9.3f}, {24.0f, 0.0f, 10.2f, 9.3f},
            {25.0f, 0.0f, 22.0f, 14.0f}, {27.0f, -10.0f, 40.0f, 40.0f},
            {29.0f, -25.0f, 60.0f, 70.0f},
    };

    /** Ice-chime notes: {time, pitch}. */
    private static final float[][] CHIMES = {
            {4.6f, 0.75f}, {5.2f, 1.00f}, {5.8f, 0.84f}, {6.6f, 1.12f},
            {7.4f, 1.00f}, {8.4f, 0.67f}, {9.0f, 0.84f}, {9.6f, 0.75f},
            {11.6f, 1.12f}, {12.4f, 1.00f}, {13.2f, 0.84f}, {14.4f, 1.33f},
            {19.0f, 0.67f}, {19.6f, 0.84f}, {20.2f, 1.00f}, {28.0f, 1.00f},
            {28.8f, 0.84f}, {29.6f, 0.75f}, {30.8f, 0.5f},
    };

    private static final Cue[] CUES = buildCues();

    private IceAge() {
    }

    @Override    public int millis() {
        return MILLIS;
    }

    @Override    public float handover() {
        return HANDOVER;
    }

    @Override    public float reform() {
        return REFORM;
    }

    @Override    public float spin() {
        return 0.75f;
    }

    @Override    public Cue[] cues() {
        return CUES;
    }

    public static float night(float t) {
        // Fades in from 0.3 to 4.0 and fades out from 27.0 to 32.5.
        return Ease.window(t, 0.3f, NIGHT, DIVE + 5.6f, DIVE + 11.1f);
    }

    /** Frost cover: built up after the freeze, cleared again during the thaw. */
    public static float cover(float t) {
        // Reaches the full 34 at 5.0 s and thaws to zero between 26.5 and 32.4.
        return 34.0f
                * Ease.outCubic(Ease.seg(t, FREEZE, FREEZE + 4.5f))
                * (1f - Ease.inOutSine(Ease.seg(t, 26.5f, 32.4f)));
    }

    /** Snowfall strength, briefly thickened around the shatter. */
    public static float snow(float t) {
        float rain = Ease.window(t, SNOW, SNOW + 2.5f, 26.0f, 28.5f);
        float stir = 0.7f + 0.3f
                * Ease.window(t, 23.8f, 24.0f, 25.5f, 27.0f);
        return rain * stir;
    }

    /** Aurora strength with a slow shimmer. */
    public static float aurora(float t) {
        return Ease.window(t, AURORA, AURORA + 3.0f, 26.0f, 30.0f)
                * (0.85f + 0.15f * Ease.sin(t * 0.9f));
    }

    /** True when a 2.7-second breath lap boundary lies between the two times. */
    public static boolean breath(float prev, float t) {
        if (t < 1.5f || t > 28f) return false;
        float lap = 2.7f;
        // Laps count from 1.5 s. Requiring prev ≥ 1.5 stops a jump from before the start from
        // firing. For example, prev 4.1 and t 4.3 cross the boundary at 4.2.
        return (int) Math.floor((t - 1.5f) / lap) != (int) Math.floor((prev - 1.5f) / lap) && prev >= 1.5f;
    }

    /**
     * Height of spike {@code i}: each one bursts 0.28 s after the previous,
     * and they melt away one after another from 26.3 s on.
     */
    public static float spike(int i, float t) {
        // Must match burst(i), which the shake and the sound cues use. The last of the 14 spikes
        // (i=13) bursts at 9.64 s.
        float base = 6.0f + 0.28f * i;
        float rise = Ease.outBack(Ease.seg(t, base, base + 0.55f), 1.5f);
        // Spikes melt 0.2 s apart; the last starts at 28.9 s and is gone by 30.5 s.
        float fall0 = 26.3f + 0.2f * i;
        return Math.max(0f, rise * (1f - Ease.inCubic(Ease.seg(t, fall0, fall0 + 1.6f))));
    }

    public static float burst(int i) {
        return 6.0f + 0.28f * i;
    }

    /** Vertical offset of the crystal as it rises out of the ground. */
    public static float crystal(float t) {
        return -7f * (1f - Ease.inOutSine(Ease.seg(t, CRYSTAL, CRYSTAL + 1.5f)));
    }

    /** The crystal stands from its rise until it shatters. */
    public static boolean crystalShown(float t) {
        return t >= CRYSTAL && t < SHATTER;
    }

    /** How far the cracks have run, from the strike to the shatter. */
    public static float cracks(float t) {
        return Ease.outCubic(Ease.seg(t, STRIKE, STRIKE + 1.6f));
    }

    /** The crystal vibrates as the cracks run. */
    public static float tremble(float t) {
        return 0.06f * cracks(t) * Ease.sin(t * 61f);
    }

    /**
     * The bird's pose at time t: {pos xyz, yaw, pitch, roll, size,
     * visibility, settle}. While settled it turns to face the origin and
     * levels out.
     */
    public static float[] bird(float t) {
        float[] pos = KeyPath.at(WAY, t);
        float[] vel = KeyPath.velocity(WAY, t);
        float speed = (float) Math.sqrt(vel[0] * vel[0] + vel[1] * vel[1] + vel[2] * vel[2]);
        float yaw = KeyPath.yaw(vel);
        float pitch = Ease.clamp(KeyPath.pitch(vel), -45f, 45f);
        // Roll follows the heading change rate.
        float roll = Ease.clamp(
                -KeyPath.turn(KeyPath.yaw(KeyPath.velocity(WAY, t - 0.1f)),
                        KeyPath.yaw(KeyPath.velocity(WAY, t + 0.1f))) / 0.2f * 0.25f,
                -40f, 40f);
        // Fully settled from the strike until just before the shatter, then released by 24.3 s.
        float settle = Ease.window(t, DIVE + 0.7f, STRIKE, SHATTER - 0.1f, SHATTER + 0.3f);
        // atan2(−x, −z) is the heading from the bird towards the origin, in the same 0 = +Z
        // convention as KeyPath.yaw.
        yaw += KeyPath.turn(yaw, (float) Math.toDegrees(Math.atan2(-pos[0], -pos[2]))) * settle;
        pitch *= 1f - settle;
        roll *= 1f - settle;
        // Size grows with speed.
        float tilt = Ease.clamp(0.35f + speed / 30f, 0.35f, 1f);
        // Fades in between 10.0 and 11.2 s and out between 27.4 and 29.0 s.
        float vis = Ease.seg(t, CHILL + 10f, CHILL + 11.2f)
                * (1f - Ease.seg(t, REFORM + 1.8f, REFORM + 3.4f));
        return new float[]{pos[0], pos[1], pos[2], yaw, pitch, roll,
                tilt, vis, settle};
    }

    @Override    public ScreenFx screenFx(float t) {
        float frost = (0.4f * Ease.outCubic(Ease.seg(t, 0f, CHILL + 3.5f))
                + 0.25f * Ease.window(t, 23.9f, SHATTER, SHATTER + 1f, SHATTER + 3f))
                * (1f - Ease.inOutSine(Ease.seg(t, SHATTER + 3f, HANDOVER + 7.8f)));
        // The shock ring lasts 1.1 s after the shatter, expanding while it fades.
        float age = t - SHATTER;
        ScreenFx fx = ScreenFx.NONE;
        if (age >= 0f && age < 1.1f) {
            float fade = 1f - age / 1.1f;
            fx = ScreenFx.ring(0.6f * fade, 0.1f + 1.3f * Ease.outCubic(age / 1.1f))
                    .with(0.3f * fade, 0.15f * fade);
        }
        return fx.frosted(frost);
    }

    @Override    public float shake(float t) {
        float s = 0f;
        // Each spike burst gives a small jolt.
        for (int i = 0; i < SPIKE.length; ++i) {
            s += Ease.impulse(t, burst(i), 0.22f, 0.2f);
        }
        s += 0.2f * Ease.window(t, RISEN - 1.5f, RISEN - 1.2f, 19.7f, RISEN);
        s += Ease.impulse(t, STRIKE, 0.5f, 0.35f);
        s += 0.15f * Ease.window(t, STRIKE, STRIKE + 0.5f, 23.8f, SHATTER);
        s += Ease.impulse(t, SHATTER, 0.85f, 0.45f);
        // Overlapping jolts are capped at 1.
        return Math.min(1f, s);
    }

    @Override    public float flash(float t) {
        // SHATTER owns the eye; the strike announces itself first.
        return Ease.flash(t, SHATTER, 0.6f, 0.7f) + Ease.flash(t, STRIKE, 0.25f, 0.4f);
    }

    @Override public int    flashColor() { return 0xDFF6FF; }

    @Override
    public float veil(float t) {
        return 0.42f * night(t);
    }

    @Override    public int veilColor() {
        return 0x0A1C46;
    }

    /** Seeded scatter of 14 spikes around the origin. */
    private static float[][] buildSpikes() {
        Random rng = new Random(2026);
        List<float[]> out = new ArrayList<>();
        // This is a rejection loop: rejected draws are retried until 14 spikes exist. The fixed
        // seed gives the same layout on every run.
        while (out.size() < 14) {
            double yaw = rng.nextDouble() * Math.PI * 2.0;
            // Keep a 28° gap on either side of yaw 0.
            if (Math.abs(Math.toDegrees(yaw) - 0.0) < 28
                    || Math.abs(Math.toDegrees(yaw) - 360.0) < 28) continue;
            // Distance from the origin is between 8.5 and 15.5.
            float base = 8.5f + 7.0f * rng.nextFloat();
            float pitch = 0.6f + 0.7f * rng.nextFloat();
            out.add(new float[]{(float) Math.sin(yaw) * base, (float) Math.cos(yaw) * base,
                    pitch, 4f + 7.5f * rng.nextFloat(), 4f + 12f * rng.nextFloat(), rng.nextFloat() * 360f});
        }
        return out.toArray(new float[0][]);
    }

    /** All sound cues of the show, sorted by time. */
    private static Cue[] buildCues() {
        List<Cue> c = new ArrayList<>();
        // The chill sets in: wind, powder snow and footsteps.
        c.add(Cue.at(0.1f, "mob/breeze/idle_air1", 0.6f, 0.60f));
        c.add(Cue.at(CHILL + 0.4f, "block/powder_snow/break1", 0.8f, 0.70f));
        for (int i = 0; i < 5; ++i) {
            c.add(Cue.at(0.5f + 0.6f * i, "block/powder_snow/step" + (1 + i * 2), 0.7f, 0.6f));
        }
        c.add(Cue.at(1.2f, "random/glass2", 1.6f, 0.4f));
        // Wind loops under the whole flight.
        c.add(Cue.at(2.0f, "item/elytra/elytra_loop", 0.5f, 0.50f));
        c.add(Cue.at(7.0f, "item/elytra/elytra_loop", 0.45f, 0.45f));
        c.add(Cue.at(12.0f, "item/elytra/elytra_loop", 0.5f, 0.45f));
        c.add(Cue.at(17.0f, "item/elytra/elytra_loop", 0.45f, 0.45f));
        c.add(Cue.at(22.0f, "item/elytra/elytra_loop", 0.45f, 0.40f));
        for (float[] chime : CHIMES) {
            c.add(Cue.at(chime[0], "note/icechime", chime[1], 0.45f));
        }
        c.add(Cue.at(4.5f, "block/beacon/power1", 0.6f, 0.5f));
        // One cue per spike burst, alternating amethyst and glass.
        for (int i = 0; i < SPIKE.length; ++i) {
            c.add(Cue.at(burst(i),
                    i % 2 == 0 ? "block/amethyst_cluster/break" + (1 + i % 4) : "random/glass" + (1 + i % 3),
                    0.5f + 0.04f * i, 0.6f));
        }
        // The bird arrives.
        c.add(Cue.at(CALL, "mob/phantom/idle1", 0.45f, 0.9f));
        c.add(Cue.at(10.6f, "mob/phantom/idle3", 0.4f, 0.7f));
        for (int i = 0; i < 6; ++i) {
            c.add(Cue.at(12.0f + 1.4f * i, "mob/phantom/flap" + (1 + i), 0.5f, 0.6f));
        }
        c.add(Cue.at(16.0f, "mob/phantom/swoop2", 0.5f, 0.9f));
        c.add(Cue.at(17.0f, "mob/phantom/idle2", 0.45f, 0.8f));
        // The crystal rises.
        c.add(Cue.at(CRYSTAL, "block/amethyst_cluster/place1", 0.5f, 0.9f));
        c.add(Cue.at(18.9f, "block/amethyst/resonate1", 0.6f, 0.8f));
        c.add(Cue.at(19.9f, "block/bell/resonate", 1.4f, 0.6f));
        // Dive and strike; the cracks run.
        c.add(Cue.at(DIVE, "mob/phantom/swoop4", 0.45f, 1.0f));
        c.add(Cue.at(21.6f, "mob/phantom/idle4", 0.4f, 0.9f));
        c.add(Cue.at(STRIKE, "block/amethyst_cluster/break2", 0.4f, 1.0f));
        c.add(Cue.at(22.449999f, "random/glass1", 0.5f, 0.9f));
        for (int i = 0; i < 4; ++i) {
            c.add(Cue.at(22.75f + 0.35f * i, "block/amethyst/break" + (1 + i), 0.7f + 0.1f * i, 0.8f));
        }
        // Shatter.
        c.add(Cue.at(SHATTER, "random/glass3", 0.6f, 1.0f));
        c.add(Cue.at(24.02f, "block/amethyst_cluster/break4", 0.5f, 1.0f));
        c.add(Cue.at(24.05f, "mob/breeze/wind_burst2", 0.6f, 0.9f));
        c.add(Cue.at(24.3f, "mob/phantom/idle5", 0.5f, 0.8f));
        c.add(Cue.at(24.8f, "block/amethyst/shimmer", 1.2f, 0.8f));
        // Thaw: dripping water.
        c.add(Cue.at(26.5f, "block/pointed_dripstone/drip_water3", 1.0f, 0.6f));
        for (int i = 0; i < 6; ++i) {
            c.add(Cue.at(27.0f + 0.7f * i, "block/pointed_dripstone/drip_water" + (5 + i), 0.9f + 0.05f * i, 0.5f));
        }
        c.add(Cue.at(28.0f, "dig/snow2", 0.7f, 0.6f));
        c.add(Cue.at(31.8f, "block/amethyst/shimmer", 0.9f, 0.5f));
        // Cues are added out of time order; the beacon at 4.5 s, for example, comes after chimes
        // at 4.6 s. The list sort is stable, so cues with equal times keep the order they were
        // added in.
        c.sort((first, second) -> Float.compare(first.at(), second.at()));
        return c.toArray(new Cue[0]);
    }
}
