package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.music.Loudness;
import de.alvera.preiswaechter.music.Lyrics;
import de.alvera.preiswaechter.music.Mood;
import de.alvera.preiswaechter.music.Music;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dresses the world around the player to the playing song's mood: drifting motes, kick rings rolling
 * over the ground, a tinted sky veil and the music rim. Everything is batched per frame and submitted
 * at the end of {@link #submit}.
 */
public final class MoodWorld {
    private enum Kind {
        POLLEN, FIREFLY, EMBER, ASH, NEON, ORB, GLITTER, MIST, GLINT, GOLD, STARDUST, KICK
    }

    private static final class Mote {
        Kind kind;
        double x, y, z;
        float vx, vy, vz;
        float age, life;
        float size;
        int colour;
        float phase;
        float roll;
        float spin;
        float lit;
    }

    private record Ring(double x, double y, double z, float born, float reach, float strength, boolean big) {}

    private static final List<Mote> MOTES = new ArrayList<>();
    private static final List<Ring> RINGS = new ArrayList<>();
    private static final Random RANDOM = new Random();

    /** One frame's snapshot, the painters' input. Allocated once, refilled per frame. */
    private static final MoodFrame FRAME = new MoodFrame();

    private static Mood shown;
    private static float fade;
    private static Mood leaving;
    private static float leaveFade;
    private static double wipeFrom;
    private static float wipe = 1f;
    private static long lastNanos;
    private static float clock;
    private static int lastLine = -1;
    private static int lastWord = -1;
    private static Object lyricsShown;
    private static float pulse;
    private static float beat;
    private static float nextEvent;
    private static float shownEnergy = 0.6f;
    private static int lastKicks;
    private static float tempo = 1f;
    private static float thump;
    private static float thumpRaw;
    private static boolean calm;
    private static float punchK = 1f;
    private static boolean tempoOn;
    private static int rimTone = 0xFFD87A20, rimTone2 = 0xFFD87A20;
    private static boolean inChorus;
    private static float chorusMix;
    private static long lastBeat = Long.MIN_VALUE;
    private static int bars;
    private static float quietFor;
    private static float nextDrop;
    private static float sinceHit = 99f;
    private static boolean built;
    private static volatile boolean forceDrop;

    private MoodWorld() {}

    /**
     * Updates the mood state from the music and submits this frame's mood effects.
     */
    public static void submit(class_4587 matrices, class_11659 collector, class_243 camera, Quaternionf quaternionf) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        class_310 client = class_310.method_1551();
        // Without the addon, the music or a loaded world and player, the rim is switched off and
        // nothing is drawn. The mood state is left untouched.
        if (addon == null || addon.music() == null || client.field_1687 == null || client.field_1724 == null) {
            MusicRim.off();
            return;
        }
        PreiswaechterConfig config = addon.configuration();
        Music music = addon.music();
        long now = System.currentTimeMillis();
        long nanos = System.nanoTime();
        // The first frame after start has no previous timestamp and gets zero. Later gaps are
        // capped at 0.1 s, so a stall or a tab-out cannot jump the fades and decays ahead in one
        // step.
        float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        clock += dt;

        boolean active = config.enabled().get() && config.musicMoodOn().get()
                && (config.music().get() || music.demoRunning()) && music.song().any()
                && music.pausedFor(now) < 1500;
        Mood target = active ? music.mood() : null;

        // The camera's forward direction is reduced to a flat heading. Looking straight up or down
        // falls back to -Z so the division stays defined.
        Vector3f forward = quaternionf.transform(new Vector3f(0f, 0f, -1f));
        float horizontal = (float) Math.hypot(forward.x, forward.z);
        float lookX = horizontal < 1e-4f ? 0f : forward.x / horizontal;
        float lookZ = horizontal < 1e-4f ? -1f : forward.z / horizontal;

        if (target != shown) {
            if (target != null && shown != null) {
                // Different genre: the old one stays under the wipe until it is covered.
                leaving = shown;
                leaveFade = fade;
                shown = target;
                retire(target);
                fade = 0f;
                wipe = 0f;
                // This is the yaw the wipe starts from. Looking straight along -Z gives 0, and the
                // value is measured towards +X.
                wipeFrom = Math.atan2(lookX, -lookZ);
            } else if (target != null) {
                shown = target;
                fade = 0f;
                wipe = 1f;
                retire(target);
            } else {
                // With no target the mood fades out over 1.4 s. Motes and rings are only cleared
                // once the fade reaches zero, so nothing pops away mid-fade.
                fade = Math.max(0f, fade - dt / 1.4f);
                if (fade <= 0f) {
                    shown = null;
                    MOTES.clear();
                    RINGS.clear();
                }
            }
        } else if (shown != null) {
            fade = Math.min(1f, fade + dt / 2.2f);
        }
        // The wipe covers the sky in 4 s and the leaving veil fades in 4.2 s, so the old mood is
        // still there under the wipe until it is fully covered.
        wipe = Math.min(1f, wipe + dt / 4f);
        leaveFade = Math.max(0f, leaveFade - dt / 4.2f);
        if (leaveFade <= 0f) leaving = null;

        MoodFrame frame = FRAME;
        if (shown == null) {
            leaving = null;
            MusicRim.off();
            frame.mood = null;
            frame.strength = 0f;
            // Rig, lasers and scenery may still be running while no mood is shown.
            if (MoodRig.anchor() != null || MoodScenery.busy() || MoodLasers.busy()) {
                // Rig, lasers and scenery get a fresh band map and a frame with zero strength and
                // no mood.
                Map<class_1921, ViewQuads> bands = new LinkedHashMap<>();
                frame(frame, client, camera, quaternionf, lookX, lookZ, dt, bands);
                MoodRig.draw(frame);
                MoodLasers.draw(frame);
                MoodScenery.draw(frame);
                flush(matrices, collector, bands);
            }
            return;
        }

        MoodPaint.paint();
        ShowEffects.make();
        float weight = fade * config.musicMoodStrength().get() / 100f;

        // --- the song's pulse ---
        Music.Moment moment = music.moment(now);
        if (moment.lyrics() != lyricsShown) {
            lyricsShown = moment.lyrics();
            lastLine = lastWord = -1;
        }
        boolean line = false;
        boolean word = false;
        if (moment.line() >= 0 && moment.line() != lastLine) {
            lastLine = moment.line();
            line = true;
        }
        // A new line re-arms the word even when its index equals the last word, so the first word
        // of each line always fires.
        if (moment.word() >= 0 && (moment.word() != lastWord || line)) {
            lastWord = moment.word();
            word = true;
        }
        // Without lyrics, a synthetic line fires every 7 to 13 s so the mood still pulses.
        if (!moment.lyrics().any() && clock >= nextEvent) {
            line = true;
            nextEvent = clock + 7f + RANDOM.nextFloat() * 6f;
        }
        pulse = line ? 1f : pulse * (float) Math.exp(-dt / 0.8f);
        beat = word ? 1f : beat * (float) Math.exp(-dt / 0.22f);

        // --- the song's engine: knobs, bass, energy, build and drop ---
        punchK = Math.max(0.3f, Math.min(2f, config.musicPunch().get() / 100f));
        calm = config.musicCalm().get();
        boolean drums = config.musicBass().get();
        Loudness loud = music.loudness();
        boolean loudOn = config.musicMoodLoud().get() && loud.live(now) && music.song().playing();
        float realEnergy = loudOn ? loud.energy() : 0.6f;
        // This is exponential smoothing with a 0.35 s time constant. Using dt keeps it the same at
        // any frame rate.
        shownEnergy += (realEnergy - shownEnergy) * (1f - (float) Math.exp(-dt / 0.35f));
        int kicks = loud.kicks();
        boolean kickHit = loudOn && kicks != lastKicks;
        lastKicks = kicks;
        if (kickHit) beat = Math.max(beat, 0.85f);

        // --- grid / strength ---
        Music.Beat grid = music.beat(moment);
        tempoOn = grid != null;
        boolean inChorusNow = Music.chorusAt(moment);
        float strike = 0f;
        boolean first = false;
        int onBeat = 0;
        float gridPhase = -1f;
        if (grid != null) {
            long b = grid.tick().beat();
            onBeat = grid.tick().inBar();
            gridPhase = grid.tick().phase();
            if (b != lastBeat) {
                // The first beat after a reset sets the reference without striking, so joining
                // mid-song does not open with a false hit.
                boolean startup = lastBeat == Long.MIN_VALUE;
                lastBeat = b;
                // Calm mode skips the off-beats of fast songs.
                boolean skip = calm && grid.bpm() > 110f && onBeat % 2 == 1;
                if (!startup && !skip) {
                    // The downbeat strikes 1, the third beat 0.7 and the others 0.5.
                    strike = onBeat == 0 ? 1f : onBeat == 2 ? 0.7f : 0.5f;
                    first = onBeat == 0;
                    if (first) bars++;
                }
            }
            // A real kick nudges the grid, but only when a grid exists.
            if (kickHit) music.nudgeBeat(moment); // the kick was real: nudges the grid
        } else {
            lastBeat = Long.MIN_VALUE;
            if (line) {
                strike = 1f;
                first = true;
                bars++;
            } else if (kickHit) {
                strike = 0.8f;
            } else if (word && !loudOn) {
                strike = 0.4f;
            }
        }

        // --- chorus atmosphere, build-up and drop ---
        chorusMix += ((inChorusNow ? 1f : 0f) - chorusMix) * (1f - (float) Math.exp(-dt / 1f));
        boolean chorusIn = inChorusNow && !inChorus;
        boolean chorusOut = !inChorusNow && inChorus;
        inChorus = inChorusNow;
        float build = buildUp(moment, grid, inChorusNow);
        if (build > 0.05f) built = true;
        // Quiet time only grows while loudness is heard and energy is below 0.4. Loud frames hold
        // it, and no loudness resets it.
        quietFor = loudOn && realEnergy < 0.4f ? quietFor + dt : loudOn ? quietFor : 0f;
        // A drop needs at least 1.5 s of quiet followed by energy above 0.78, and can come at most
        // once every 8 s.
        boolean drop = loudOn && quietFor >= 1.5f && realEnergy > 0.78f && clock >= nextDrop;
        // A chorus reached after a build-up counts as a drop as well.
        if (chorusIn && built || forceDrop) {
            drop = true;
            forceDrop = false;
        }
        // Any chorus entry consumes the build-up, whether it became a drop or not.
        if (chorusIn) built = false;
        if (drop) {
            quietFor = 0f;
            nextDrop = clock + 8f;
        }
        // Only drops and chorus starts reset the time since the last hit. Ordinary beats do not.
        sinceHit = (drop || chorusIn) ? 0f : sinceHit + dt;
        // The chorus makes every hit a little stronger.
        float boost = 1f + 0.3f * chorusMix;
        if (strike > 0f) thumpRaw = Math.max(thumpRaw, strike * boost * punchK);
        if (drop || chorusIn) {
            thumpRaw = Math.max(thumpRaw, (drop ? 1.6f : 1.25f) * punchK);
            pulse = 1f;
        }
        // The thump decays with a 0.21 s time constant. The hits above only raise it, never lower
        // it.
        thumpRaw *= (float) Math.exp(-dt / 0.21f);
        // Calm mode clamps the thump and eases it: quicker up than down.
        if (calm) {
            // In calm mode a drop with punch 1 gives 1.6 × 0.45 = 0.72, which is capped to 0.5.
            // Rises then ease in over 0.2 s and falls over 0.8 s.
            float ceiling = Math.min(0.5f, thumpRaw * 0.45f);
            float tau = ceiling > thump ? 0.2f : 0.8f;
            thump += (ceiling - thump) * (1f - (float) Math.exp(-dt / tau));
        } else {
            thump = thumpRaw;
        }
        beat = Math.max(beat, Math.min(1f, thump));
        pulse = Math.max(pulse, thump * 0.6f);

        if (loudOn) {
            // Energy 0 leaves 30 % of the weight and energy 1 gives 130 %. Tempo ranges from 0.55
            // to 1.45 before the chorus boost.
            weight *= 0.3f + 1.0f * shownEnergy; // 0.30..1.30
            tempo = 0.55f + 0.9f * shownEnergy;
        } else {
            tempo = 1f;
        }
        // The chorus speeds things up a little, loud or not.
        tempo *= 1f + 0.35f * chorusMix;

        Map<class_1921, ViewQuads> bands = new LinkedHashMap<>();
        frame(frame, client, camera, quaternionf, lookX, lookZ, dt, bands);
        frame.mood = shown;
        frame.strength = weight;
        frame.calm = calm;
        frame.punch = punchK;
        frame.rig = config.musicRig().get();
        frame.hit = strike;
        frame.down = first;
        frame.bars = bars;
        frame.inBar = onBeat;
        frame.phase = gridPhase;
        frame.bpm = grid != null ? grid.bpm() : 0f;
        frame.thump = thump;
        frame.pulse = pulse;
        frame.beat = beat;
        frame.line = line;
        frame.chorus = chorusMix;
        frame.chorusStart = chorusIn;
        frame.chorusEnd = chorusOut;
        frame.build = build;
        frame.drop = drop;
        frame.sinceHit = sinceHit;
        frame.energy = shownEnergy;
        frame.heard = loudOn;
        rim(config, fade * config.musicMoodStrength().get() / 100f, grid, dt);

        class_243 eye = client.field_1724.method_73189();

        // --- veils: leaving under the rising new wipe, new on top ---
        if (leaving != null) veil(frame, leaving, leaveFade * config.musicMoodStrength().get() / 100f, true);
        veil(frame, shown, weight, false);
        // --- bursts and kick rings on the hits ---
        if (strike > 0f || drop || chorusIn) {
            float weightHit = Math.max(strike, drop ? 1.6f : chorusIn ? 1.25f : 0f);
            burst(shown, weightHit, eye, lookX, lookZ);
            // Rings only on strong hits and only for the moods that have waves. Big rings come with
            // drops, chorus starts, chorus downbeats and hip-hop downbeats; the rest scale with the hit.
            if (drums && waves(shown)
                    && (weightHit >= 1f || (grid == null && kickHit && weightHit >= 0.8f))) {
                boolean big = drop || chorusIn || (first && inChorusNow)
                        || (shown == Mood.HIPHOP && first);
                // With punch 1, a big ring reaches 26 blocks. A small ring at hit 1 reaches 5 + 8
                // = 13 blocks.
                float reach = big ? 18f + 8f * punchK
                        : 5f + 8f * weightHit * (0.6f + 0.4f * punchK);
                // The ring is anchored where the player stood at the hit and is timed from the
                // clock, so it does not follow the player.
                RINGS.add(new Ring(eye.field_1352, eye.field_1351, eye.field_1350, clock, calm ? reach * 0.7f : reach,
                        Math.min(1.3f, weightHit) * (calm ? 0.5f : 1f), big));
            }
        }
        if (shown == Mood.POP && frame.chorus > 0.5f && frame.down) {
            // Twenty-six streamers are spawned on every chorus downbeat in pop.
            for (int i = 0; i < 26; i++) spawn(Kind.GLITTER, eye, lookX, lookZ, 2); // falling streamers
        }
        // The creatures first, then rings and motes on top.
        MoodRig.draw(frame);
        MoodLasers.draw(frame);
        MoodScenery.draw(frame);
        rings(frame, shown, weight);
        motes(frame, shown, weight, dt);
        flush(matrices, collector, bands);
    }

    private static void frame(MoodFrame frame, class_310 client, class_243 camera, Quaternionf quaternionf, float lookX,
                              float lookZ, float dt, Map<class_1921, ViewQuads> bands) {
        frame.clock = clock;
        frame.dt = dt;
        frame.camera = camera;
        frame.feet = client.field_1724.method_73189();
        frame.lookX = lookX;
        frame.lookZ = lookZ;
        frame.right = quaternionf.transform(new Vector3f(1f, 0f, 0f));
        frame.up = quaternionf.transform(new Vector3f(0f, 1f, 0f));
        // Up × right gives the view direction, matching the -Z forward used above.
        frame.forward = new Vector3f(frame.up).cross(frame.right); // view direction
        frame.sight = client.field_1690.method_38521() * 16;
        // Render distance in chunks becomes blocks. For example, 12 chunks give 192 × 0.6 = 115.2,
        // and the result is kept between 40 and 170.
        frame.far = Math.max(40f, Math.min(170f, frame.sight * 0.6f));
        frame.daylight = SkyClock.daylight();
        frame.batches = bands;
    }

    /** Submits every non-empty batch to the collector, in insertion order. */
    private static void flush(class_4587 matrices, class_11659 collector, Map<class_1921, ViewQuads> bands) {
        class_4587 world = new class_4587();
        // Only the pose matrix is copied, into a fresh stack, so the batches draw in world space
        // no matter what is pushed on the caller's stack later.
        world.method_23760().method_23761().set(matrices.method_23760().method_23761());
        for (var band : bands.entrySet()) {
            // Empty batches are skipped, so bands that were created but not filled submit nothing.
            if (band.getValue().isEmpty()) continue;
            collector.method_73483(world, band.getKey(), band.getValue()::draw);
        }
    }

    /** 0..1 while the chorus is approaching, zero without chorus info. */
    private static float buildUp(Music.Moment moment, Music.Beat grid, boolean inChorus) {
        Lyrics lyrics = moment.lyrics();
        if (inChorus || !lyrics.any() || moment.next() < 0 || moment.next() >= lyrics.lines().size()
                || !lyrics.chorus(moment.next())) return 0f;
        // The last bar before the chorus (four beats), or two seconds without a beat grid.
        float window = grid != null ? 240000f / grid.bpm() : 2000f;
        long until = lyrics.lines().get(moment.next()).start() - moment.position();
        // A chorus line already started, or one further than the window away, gives no build-up.
        if (until <= 0 || until > window) return 0f;
        // The value rises linearly towards the chorus line. For example, 500 ms left in a 2000 ms
        // window gives 0.75.
        return 1f - until / window;
    }

    /** Moods that get kick rings. */
    private static boolean waves(Mood mood) {
        return mood != Mood.CHILL && mood != Mood.CLASSIC;
    }

    /** Motes of other moods fade out within 1.6 seconds. */
    private static void retire(Mood mood) {
        // Life is only ever shortened, to at most 1.6 s beyond the current age. A mote already
        // closer to its end keeps its own life.
        for (Mote p : MOTES) if (!belongs(p.kind, mood)) p.life = Math.min(p.life, p.age + 1.6f);
    }

    /** Whether a mote kind belongs to the mood; kick motes belong to every mood. */
    private static boolean belongs(Kind kind, Mood own) {
        return switch (kind) {
            case POLLEN, FIREFLY -> own == Mood.CHILL;
            case EMBER, ASH -> own == Mood.ROCK;
            case NEON -> own == Mood.ELECTRO;
            case ORB, GLITTER -> own == Mood.POP;
            case MIST, GLINT -> false;
            default -> false;
        };
    }
}
