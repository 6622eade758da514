package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.music.Mood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Set pieces beside the rig: fire jets on the stage for rock, and paper lanterns rising into the
 * sky around the player for classical music.
 *
 * The jets stand on four inner rig slots and rise with the rig. A small pilot flame burns all the
 * time; drops and chorus starts shoot a tall column, downbeats in the chorus a shorter one. Calm
 * mode has no fire. Lanterns leave the ground one after another, sway as they climb and fade out
 * high up; when the mood changes, the ones in the air still float away.
 */
final class MoodScenery {

    /**
     * Rig slots the jets stand on. A slot whose prop position is null is skipped that frame.
     */
    private static final int[] PLACE = { 1, 7, 13, 19 };  // rig slots the jets stand on
    private static final int LANTERNS = 40;               // most lanterns in the air at once

    /**
     * All state is static, so it carries over between frames and there is one set of jets and
     * lanterns.
     */
    private static float fire;                            // how far the jets are shown
    private static float blast;                           // the current burst, decaying
    private static float lanternDue;
    private static final List<Lantern> SKY = new ArrayList<>();
    private static final Random RANDOM = new Random();

    /**
     * age counts up in seconds until it reaches life, then the lantern is removed. rise is the
     * climb per second.
     */
    private static final class Lantern {
        double x, y, z;
        float age, life, rise, phase, size;
    }

    private MoodScenery() {
    }

    /**
     * True while the jets have not faded out or any lantern is still in the air.
     */
    static boolean busy() {
        return fire > 0.002f || !SKY.isEmpty();
    }

    static void draw(MoodFrame fx) {
        // ---- fire jets on the stage ----
        boolean rock = fx.mood == Mood.ROCK && fx.rig && !fx.calm;
        // Outside rock or rig mode, fire eases toward 0. Otherwise it follows how far the rig has
        // risen.
        fire = MoodPaint.ease(fire, rock ? MoodRig.risen() : 0, fx.dt, 0.4f);
        // A drop or chorus start sets the full burst. A chorus downbeat lifts it to at least 0.6
        // without cutting a bigger burst short.
        if (rock && (fx.drop || fx.chorusStart)) blast = 1f;
        else if (rock && fx.down && fx.chorus > 0.5f) blast = Math.max(blast, 0.6f);
        // The burst decays with a 0.35 s time constant, independent of frame rate. It is about 37%
        // after 0.35 s and about 6% after 1 s.
        blast *= (float) Math.exp(-fx.dt / 0.35f);
        if (fire > 0.002f && MoodRig.anchor() != null) jets(fx);

        // ---- lanterns ----
        lanterns(fx);
    }

    private static void jets(MoodFrame fx) {
        float level = fire * fx.strength;
        ViewQuads flame = MoodPaint.glowing(fx.batches, MoodPaint.FLAME);
        ViewQuads glow = MoodPaint.glowing(fx.batches, MoodPaint.GLOW);
        for (int i = 0; i < PLACE.length; i++) {
            double[] spot = MoodRig.prop(PLACE[i]);
            if (spot == null) continue;
            float height = MoodRig.size();
            float risen = MoodPaint.smooth(MoodRig.propUp(PLACE[i]));
            // Until its prop has risen, a jet sits up to two rig heights below its spot: risen 0
            // puts it 2·height down.
            float[] base = fx.view(spot[0], spot[1] - (1 - risen) * 2 * height, spot[2]);

            // the nozzle: a dark block with a glowing rim
            MoodPaint.box(MoodPaint.solid(fx.batches), base[0], base[1] + 0.25f * height, base[2],
                    new float[] { 0.35f * height, 0, 0 }, new float[] { 0, 0.25f * height, 0 },
                    new float[] { 0, 0, 0.35f * height }, 0xFF000000 | MoodPaint.scaleRgb(0x4A4C56, 0.7f + 0.3f * fx.daylight));
            float top = base[1] + 0.5f * height;

            // pilot flame plus the burst, each jet a little out of step with the others
            float flicker = 0.85f + 0.15f * (float) Math.sin(fx.clock * 23f + i * 1.9f);
            // The pilot flame is 0.7·height tall. At full burst the flame is 7.9 to 9.7 heights,
            // times a flicker of 0.7 to 1.0.
            float tall = height * (0.7f + 9f * blast * (0.8f + 0.2f * (float) Math.sin(i * 2.3f + fx.clock * 5f))) * flicker;
            float wide = height * (0.35f + 0.5f * blast);
            MoodPaint.beam(flame, base[0], top, base[2], base[0], top + tall, base[2],
                    wide, wide * 0.3f, MoodPaint.argb(level, 0xFFB040), MoodPaint.argb(0, 0xFF4010), 1f, 0f);
            MoodPaint.beam(flame, base[0], top, base[2], base[0], top + tall * 0.6f, base[2],
                    wide * 0.5f, wide * 0.15f, MoodPaint.argb(level, 0xFFF0C0), MoodPaint.argb(0, 0xFFB040), 1f, 0f);
            MoodPaint.square(glow, base[0], top + tall * 0.3f, base[2], fx.right, fx.up,
                    wide * (1.5f + 2f * blast), 0, MoodPaint.argb(0.5f * level * (0.4f + 0.6f * blast), 0xFF7A20));
        }
    }

    private static void lanterns(MoodFrame fx) {
        boolean classic = fx.mood == Mood.CLASSIC && fx.strength > 0.01f;
        if (classic) {
            // Fractional accumulator: 1.2 lanterns a second, or 0.6 in calm, scaled by strength
            // capped at 1. Each whole unit launches one lantern.
            lanternDue += fx.dt * (fx.calm ? 0.6f : 1.2f) * Math.min(1f, fx.strength);
            while (lanternDue >= 1f) {
                lanternDue -= 1f;
                // At the cap, a due lantern is dropped rather than queued.
                if (SKY.size() < LANTERNS) SKY.add(launch(fx));
            }
        } else {
            // Reset so the mood's return does not launch a backlog at once.
            lanternDue = 0;
        }
        if (SKY.isEmpty()) return;
        ViewQuads paper = MoodPaint.glowing(fx.batches, MoodPaint.LANTERN);
        ViewQuads halo = MoodPaint.glowing(fx.batches, MoodPaint.GLOW);
        // The 0.3 floor keeps lanterns visible as they float away after the mood fades.
        float level = Math.min(1f, Math.max(fx.strength, 0.3f));
        for (Iterator<Lantern> it = SKY.iterator(); it.hasNext(); ) {
            Lantern l = it.next();
            // Without the mood, lanterns fade out within three seconds.
            if (!classic) l.life = Math.min(l.life, l.age + 3f);
            l.age += fx.dt;
            if (l.age >= l.life) {
                it.remove();
                continue;
            }
            l.y += l.rise * fx.dt;
            l.x += 0.25f * (float) Math.sin(fx.clock * 0.5f + l.phase) * fx.dt;
            l.z += 0.25f * (float) Math.cos(fx.clock * 0.4f + l.phase) * fx.dt;
            float k = l.age / l.life;
            // Lanterns fade in over the first 8% of their life and out over the last 30%. For a 25
            // s life, that is 2 s in and 7.5 s out.
            float alpha = level * Math.min(1f, k / 0.08f) * Math.min(1f, (1f - k) / 0.3f);
            float[] at = fx.view(l.x, l.y, l.z);
            float sway = 0.12f * (float) Math.sin(fx.clock * 1.1f + l.phase);
            float candle = 0.85f + 0.15f * (float) Math.sin(fx.clock * 9f + l.phase * 3f);
            MoodPaint.square(paper, at[0], at[1], at[2], fx.right, fx.up, l.size, sway,
                    MoodPaint.argb(alpha, MoodPaint.mix(0xFFFFB060, 0xFFFFE0A0, 0.5f * candle)));
            MoodPaint.square(halo, at[0], at[1], at[2], fx.right, fx.up, l.size * 2.6f, 0,
                    MoodPaint.argb(0.35f * alpha * candle, 0xFFA040));
        }
    }

    private static Lantern launch(MoodFrame fx) {
        Lantern l = new Lantern();
        // Lanterns launch within ±1.6 rad of the look direction, 6 to 30 blocks away.
        double heading = fx.lookAzimuth() + (RANDOM.nextFloat() * 2f - 1f) * 1.6f;
        float dist = 6f + RANDOM.nextFloat() * 24f;
        l.x = fx.feet.field_1352 + Math.sin(heading) * dist;
        l.z = fx.feet.field_1350 - Math.cos(heading) * dist;
        double ground = MoodPaint.ground(l.x, l.z);
        // If the ground is unknown or more than 12 from the feet height, the lantern starts at
        // feet height. Otherwise it starts half a block above the ground.
        l.y = Double.isNaN(ground) || Math.abs(ground - fx.feet.field_1351) > 12 ? fx.feet.field_1351 : ground + 0.5;
        l.rise = 0.8f + RANDOM.nextFloat() * 0.5f;
        l.life = 20f + RANDOM.nextFloat() * 10f;
        l.phase = RANDOM.nextFloat() * 6.2831855f;
        l.size = 0.35f + RANDOM.nextFloat() * 0.15f;
        return l;
    }
}
