/*
 * Dresses the world around the player to the current song's mood and submits it once per call of
 * submit. Each call measures the frame time, fades the shown mood in or out, and, on a genre
 * change, keeps the old mood's veil under a new one that spreads sideways. It then turns lyric
 * timing, the loudness meter and the beat grid into hits, pulses, build-ups and drops, and writes
 * them into the shared MoodFrame snapshot. The veil, rim, rings and motes here, and MoodRig,
 * MoodLasers and MoodScenery, read that snapshot and fill batches keyed by render layer. flush
 * hands those batches to the collector at the end. All state is static and carried from one call
 * to the next, so frame times and the edge detectors depend on one submit per frame.
 */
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
    /**
     * Mote kinds. spawn sets each kind's life, size, colour and starting motion, motes picks its
     * per-frame motion and how it is drawn, and belongs ties it to a mood.
     */
    private enum Kind {
        POLLEN, FIREFLY, EMBER, ASH, NEON, ORB, GLITTER, MIST, GLINT, GOLD, STARDUST, KICK
    }

    /**
     * One mutable particle. The position is in world coordinates, the velocity is in blocks per
     * second, age and life are in seconds, and lit is a brightness factor that multiplies its
     * alpha.
     */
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

    /**
     * born is the clock value when the ring was struck and reach is its final radius. big rings
     * live 1.8 s, the others 1.2 s.
     */
    private record Ring(double x, double y, double z, float born, float reach, float strength, boolean big) {}

    /**
     * spawn caps MOTES at MOST_MOTES. Both lists are cleared once a fading mood reaches zero.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    private static final List<Ring> RINGS = new ArrayList<>();
    private static final Random RANDOM = new Random();

    /** One frame's snapshot, the painters' input. Allocated once, refilled per frame. */
    private static final MoodFrame FRAME = new MoodFrame();

    /**
     * The mood being drawn and its 0..1 fade-in.
     */
    private static Mood shown;
    private static float fade;
    /**
     * The previous mood, kept under the wipe while leaveFade runs down.
     */
    private static Mood leaving;
    private static float leaveFade;
    /**
     * wipeFrom is the heading in radians where the new veil starts. wipe is its 0..1 progress, and
     * 1 means full cover.
     */
    private static double wipeFrom;
    private static float wipe = 1f;
    /**
     * 0 means no frame has been seen yet, so the first dt is 0.
     */
    private static long lastNanos;
    /**
     * Seconds summed from the clamped dt values. Ring ages, the synthetic-line timer and the drop
     * cool-down all compare against it.
     */
    private static float clock;
    /**
     * -1 means no line or word has been seen yet, so the first one counts as new.
     */
    private static int lastLine = -1;
    private static int lastWord = -1;
    /**
     * Compared by identity. A different lyrics object resets both trackers.
     */
    private static Object lyricsShown;
    /**
     * pulse rises on lines and decays over 0.8 s. beat rises on words and kicks and decays over
     * 0.22 s.
     */
    private static float pulse;
    private static float beat;
    private static float nextEvent;
    /**
     * Eased towards the measured energy. 0.6 is used while loudness is not heard.
     */
    private static float shownEnergy = 0.6f;
    /**
     * The kick counter's last value. Any change counts as one kick hit.
     */
    private static int lastKicks;
    private static float tempo = 1f;
    /**
     * thumpRaw is the hit envelope before calm mode. thump is what is shown.
     */
    private static float thump;
    private static float thumpRaw;
    private static boolean calm;
    private static float punchK = 1f;
    private static boolean tempoOn;
    private static int rimTone = 0xFFD87A20, rimTone2 = 0xFFD87A20;
    private static boolean inChorus;
    private static float chorusMix;
    /**
     * Long.MIN_VALUE means no grid beat has been seen, so the first beat after start-up is not a
     * strike.
     */
    private static long lastBeat = Long.MIN_VALUE;
    /**
     * Counts downbeats, from the grid or from lyric lines.
     */
    private static int bars;
    private static float quietFor;
    private static float nextDrop;
    /**
     * Starts large so painters do not see a recent drop on the first frames.
     */
    private static float sinceHit = 99f;
    /**
     * Set once a build-up passes 0.05. Cleared when a chorus starts, so one build grants at most
     * one drop.
     */
    private static boolean built;
    /**
     * Read and cleared in submit. A true value makes the next shown frame a drop. volatile makes a
     * write from any thread visible here.
     */
    private static volatile boolean forceDrop;

    private MoodWorld() {}

    /**
     * Updates the mood state from the music and submits this frame's mood effects.
     */
    public static void submit(class_4587 matrices, class_11659 collector, class_243 camera, Quaternionf quaternionf) {
        // Without the addon, its music, or both client fields, nothing is drawn and the rim is
        // switched off.
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        class_310 client = class_310.method_1551();
        if (addon == null || addon.music() == null || client.field_1687 == null || client.field_1724 == null) {
            MusicRim.off();
            return;
        }
        PreiswaechterConfig config = addon.configuration();
        Music music = addon.music();
        long now = System.currentTimeMillis();
        long nanos = System.nanoTime();
        // The step is clamped to 0.1 s, so a stall does not make fades or motes jump. A 250 ms
        // hitch counts as 0.1 s.
        float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        clock += dt;

        // Pauses shorter than 1500 ms keep the mood up.
        boolean active = config.enabled().get() && config.musicMoodOn().get()
                && (config.music().get() || music.demoRunning()) && music.song().any()
                && music.pausedFor(now) < 1500;
        Mood target = active ? music.mood() : null;

        // The camera's forward is -Z rotated by the view quaternion.
        Vector3f forward = quaternionf.transform(new Vector3f(0f, 0f, -1f));
        // Looking straight up or down leaves no horizontal part, so the heading falls back to (0,
        // -1).
        float horizontal = (float) Math.hypot(forward.x, forward.z);
        float lookX = horizontal < 1e-4f ? 0f : forward.x / horizontal;
        float lookZ = horizontal < 1e-4f ? -1f : forward.z / horizontal;

        // Three cases: one mood replacing another, a first mood appearing, and the mood going
        // away. In the last case shown stays until its fade reaches zero.
        if (target != shown) {
            if (target != null && shown != null) {
                // Different genre: the old one stays under the wipe until it is covered.
                leaving = shown;
                leaveFade = fade;
                shown = target;
                retire(target);
                fade = 0f;
                wipe = 0f;
                // The heading is measured from -Z towards +X, the same convention spawn uses, so
                // the wipe starts where the player is looking.
                wipeFrom = Math.atan2(lookX, -lookZ);
            } else if (target != null) {
                shown = target;
                fade = 0f;
                // A first mood has nothing to wipe over, so its veil covers at once and only fade
                // ramps up.
                wipe = 1f;
                retire(target);
            } else {
                // Fading out takes 1.4 s from full. Only then are the motes and rings dropped.
                fade = Math.max(0f, fade - dt / 1.4f);
                if (fade <= 0f) {
                    shown = null;
                    MOTES.clear();
                    RINGS.clear();
                }
            }
        } else if (shown != null) {
            // Fading in takes 2.2 s from zero.
            fade = Math.min(1f, fade + dt / 2.2f);
        }
        // The wipe completes in 4 s and the old veil lasts 4.2 s, so the old veil stays until the
        // new one has closed.
        wipe = Math.min(1f, wipe + dt / 4f);
        leaveFade = Math.max(0f, leaveFade - dt / 4.2f);
        if (leaveFade <= 0f) leaving = null;

        MoodFrame frame = FRAME;
        // With no mood shown, the frame still carries view data for the rig, lasers and scenery,
        // with a null mood and zero strength.
        if (shown == null) {
            leaving = null;
            MusicRim.off();
            frame.mood = null;
            frame.strength = 0f;
            // Rig, lasers and scenery may still be running while no mood is shown.
            if (MoodRig.anchor() != null || MoodScenery.busy() || MoodLasers.busy()) {
                // A LinkedHashMap keeps batches in the order painters first ask for them, and
                // flush submits them in that order.
                Map<class_1921, ViewQuads> bands = new LinkedHashMap<>();
                frame(frame, client, camera, quaternionf, lookX, lookZ, dt, bands);
                MoodRig.draw(frame);
                MoodLasers.draw(frame);
                MoodScenery.draw(frame);
                flush(matrices, collector, bands);
            }
            return;
        }

        // Runs on every frame a mood is shown, before any painter runs.
        MoodPaint.paint();
        ShowEffects.make();
        // The config strength is a percentage. Full fade at 80 gives a weight of 0.8.
        float weight = fade * config.musicMoodStrength().get() / 100f;

        // --- the song's pulse ---
        Music.Moment moment = music.moment(now);
        // A new lyrics object resets both trackers, so the first line of a new song registers.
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
        // A new line re-fires the word even when its index equals the last one.
        if (moment.word() >= 0 && (moment.word() != lastWord || line)) {
            lastWord = moment.word();
            word = true;
        }
        // Without lyrics, a synthetic line arrives every 7 to 13 s.
        if (!moment.lyrics().any() && clock >= nextEvent) {
            line = true;
            nextEvent = clock + 7f + RANDOM.nextFloat() * 6f;
        }
        // Exponential decays: 0.8 s after a line, pulse is e^-1, about 0.37.
        pulse = line ? 1f : pulse * (float) Math.exp(-dt / 0.8f);
        beat = word ? 1f : beat * (float) Math.exp(-dt / 0.22f);

        // --- the song's engine: knobs, bass, energy, build and drop ---
        punchK = Math.max(0.3f, Math.min(2f, config.musicPunch().get() / 100f));
        calm = config.musicCalm().get();
        boolean drums = config.musicBass().get();
        Loudness loud = music.loudness();
        boolean loudOn = config.musicMoodLoud().get() && loud.live(now) && music.song().playing();
        float realEnergy = loudOn ? loud.energy() : 0.6f;
        // Exponential easing with a 0.35 s time constant. At 60 fps each frame moves about 4.7% of
        // the gap.
        shownEnergy += (realEnergy - shownEnergy) * (1f - (float) Math.exp(-dt / 0.35f));
        int kicks = loud.kicks();
        // lastKicks is updated even when loudness is off, so turning it back on does not fire a
        // stale kick.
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
            // A strike fires only when the beat index changes, once per beat.
            if (b != lastBeat) {
                boolean startup = lastBeat == Long.MIN_VALUE;
                lastBeat = b;
                // Calm mode skips the off-beats of fast songs.
                boolean skip = calm && grid.bpm() > 110f && onBeat % 2 == 1;
                if (!startup && !skip) {
                    // Bar positions are counted from 0: the downbeat strikes at 1, the third beat
                    // at 0.7 and the others at 0.5.
                    strike = onBeat == 0 ? 1f : onBeat == 2 ? 0.7f : 0.5f;
                    first = onBeat == 0;
                    if (first) bars++;
                }
            }
            if (kickHit) music.nudgeBeat(moment); // the kick was real: nudges the grid
        } else {
            // Forgetting the beat keeps a returning grid's first beat from striking.
            lastBeat = Long.MIN_VALUE;
            // Without a grid, lines strike as downbeats, then kicks, then words, but words only
            // while loudness is off.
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
        // chorusIn and chorusOut are true only on the frame the chorus starts or ends.
        boolean chorusIn = inChorusNow && !inChorus;
        boolean chorusOut = !inChorusNow && inChorus;
        inChorus = inChorusNow;
        float build = buildUp(moment, grid, inChorusNow);
        if (build > 0.05f) built = true;
        // Quiet time builds while loudness is heard below 0.4 energy, holds while it is heard at
        // any other level, and resets when it is not heard.
        quietFor = loudOn && realEnergy < 0.4f ? quietFor + dt : loudOn ? quietFor : 0f;
        // A drop needs 1.5 s of quiet, then energy above 0.78, and at least 8 s since the last
        // drop.
        boolean drop = loudOn && quietFor >= 1.5f && realEnergy > 0.78f && clock >= nextDrop;
        // A chorus reached after a build-up counts as a drop as well.
        if (chorusIn && built || forceDrop) {
            drop = true;
            forceDrop = false;
        }
        if (chorusIn) built = false;
        if (drop) {
            quietFor = 0f;
            nextDrop = clock + 8f;
        }
        // Time since the last drop or chorus start. The painters get it as frame.sinceHit.
        sinceHit = (drop || chorusIn) ? 0f : sinceHit + dt;
        // The chorus makes every hit a little stronger.
        float boost = 1f + 0.3f * chorusMix;
        // Example: a downbeat deep in a chorus with punch 1 peaks at 1 * 1.3 * 1 = 1.3.
        if (strike > 0f) thumpRaw = Math.max(thumpRaw, strike * boost * punchK);
        if (drop || chorusIn) {
            thumpRaw = Math.max(thumpRaw, (drop ? 1.6f : 1.25f) * punchK);
            pulse = 1f;
        }
        // The envelope decays with a 0.21 s time constant.
        thumpRaw *= (float) Math.exp(-dt / 0.21f);
        // Calm mode clamps the thump and eases it: quicker up than down.
        if (calm) {
            // Calm mode caps the shown thump at 0.5 and at 0.45 of the raw envelope. A raw 1.6
            // drop shows at most 0.5, reached with a 0.2 s rise.
            float ceiling = Math.min(0.5f, thumpRaw * 0.45f);
            float tau = ceiling > thump ? 0.2f : 0.8f;
            thump += (ceiling - thump) * (1f - (float) Math.exp(-dt / tau));
        } else {
            thump = thumpRaw;
        }
        // The thump also lifts beat and pulse, so sizes and the veil follow the hits.
        beat = Math.max(beat, Math.min(1f, thump));
        pulse = Math.max(pulse, thump * 0.6f);

        if (loudOn) {
            weight *= 0.3f + 1.0f * shownEnergy; // 0.30..1.30
            // Motion runs at 0.55x when silent and up to 1.45x at full energy.
            tempo = 0.55f + 0.9f * shownEnergy;
        } else {
            tempo = 1f;
        }
        // The chorus speeds things up a little, loud or not.
        tempo *= 1f + 0.35f * chorusMix;

        // The batches are rebuilt on every frame.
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
        // The rim gets fade times strength, without the energy scaling applied to weight.
        rim(config, fade * config.musicMoodStrength().get() / 100f, grid, dt);

        class_243 eye = client.field_1724.method_73189();

        // --- veils: leaving under the rising new wipe, new on top ---
        if (leaving != null) veil(frame, leaving, leaveFade * config.musicMoodStrength().get() / 100f, true);
        veil(frame, shown, weight, false);
        // --- bursts and kick rings on the hits ---
        if (strike > 0f || drop || chorusIn) {
            // Drops weigh 1.6 and chorus starts 1.25 when they outweigh the grid strike.
            float weightHit = Math.max(strike, drop ? 1.6f : chorusIn ? 1.25f : 0f);
            burst(shown, weightHit, eye, lookX, lookZ);
            // Rings only on strong hits and only for the moods that have waves. Big rings come with
            // drops, chorus starts, chorus downbeats and hip-hop downbeats; the rest scale with the hit.
            if (drums && waves(shown)
                    && (weightHit >= 1f || (grid == null && kickHit && weightHit >= 0.8f))) {
                boolean big = drop || chorusIn || (first && inChorusNow)
                        || (shown == Mood.HIPHOP && first);
                // With punch 1, a big ring reaches 26 blocks and a hit of 1 reaches 13.
                float reach = big ? 18f + 8f * punchK
                        : 5f + 8f * weightHit * (0.6f + 0.4f * punchK);
                // The strength is capped at 1.3. Calm mode shrinks the reach by 30% and halves the
                // strength.
                RINGS.add(new Ring(eye.field_1352, eye.field_1351, eye.field_1350, clock, calm ? reach * 0.7f : reach,
                        Math.min(1.3f, weightHit) * (calm ? 0.5f : 1f), big));
            }
        }
        // frame.chorus is the eased chorusMix and frame.down is this frame's downbeat, so pop
        // drops 26 falling streamers per chorus bar.
        if (shown == Mood.POP && frame.chorus > 0.5f && frame.down) {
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

    /**
     * Copies the view data the painters share into the snapshot. It reads the player field
     * unguarded, so it runs only after submit's null checks.
     */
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
        // up × right gives the view direction.
        frame.forward = new Vector3f(frame.up).cross(frame.right); // view direction
        // Example: a value of 12 gives sight 192 and far 115.2. far stays within 40..170.
        frame.sight = client.field_1690.method_38521() * 16;
        frame.far = Math.max(40f, Math.min(170f, frame.sight * 0.6f));
        frame.daylight = SkyClock.daylight();
        frame.batches = bands;
    }

    /** Submits every non-empty batch to the collector, in insertion order. */
    private static void flush(class_4587 matrices, class_11659 collector, Map<class_1921, ViewQuads> bands) {
        // A fresh matrix stack carries a copy of the caller's top matrix, and every batch is
        // submitted with it.
        class_4587 world = new class_4587();
        world.method_23760().method_23761().set(matrices.method_23760().method_23761());
        for (var band : bands.entrySet()) {
            if (band.getValue().isEmpty()) continue;
            collector.method_73483(world, band.getKey(), band.getValue()::draw);
        }
    }

    /** 0..1 while the chorus is approaching, zero without chorus info. */
    private static float buildUp(Music.Moment moment, Music.Beat grid, boolean inChorus) {
        Lyrics lyrics = moment.lyrics();
        // Zero unless the next lyric line exists, is a chorus line, and the chorus has not begun
        // yet.
        if (inChorus || !lyrics.any() || moment.next() < 0 || moment.next() >= lyrics.lines().size()
                || !lyrics.chorus(moment.next())) return 0f;
        // The last bar before the chorus (four beats), or two seconds without a beat grid.
        float window = grid != null ? 240000f / grid.bpm() : 2000f;
        long until = lyrics.lines().get(moment.next()).start() - moment.position();
        if (until <= 0 || until > window) return 0f;
        // Example: 500 ms before the chorus in a 2000 ms window gives 0.75.
        return 1f - until / window;
    }

    // ---------------------------------------------------------------- colours, rim and veil

    /** Share of the clouds hidden under a full veil. */
    private static final float CLOUDS_GONE = 0.75f;
    /**
     * 24 sides times 6 elevation bands, each drawn twice, makes 288 quads per veil.
     */
    private static final int VEIL_SIDES = 24;
    private static final int VEIL_BANDS = 6;
    /** Most motes alive at once. */
    private static final int MOST_MOTES = 700;

    private static float clouds = 1f;
    /**
     * Set by each new-mood veil. cloudsKept reads it to detect a veil that has stopped being
     * drawn.
     */
    private static long veiledAt;
    /**
     * rimSurge decays over 0.6 s. moteDue carries fractional mote spawns from frame to frame.
     */
    private static float rimSurge;
    private static float moteDue;

    /**
     * The share of the game's clouds to keep under the mood's veil; 1 while no veil was drawn in
     * the last quarter second.
     */
    public static float cloudsKept() {
        // Draws older than 250 ms count as stale, and the clouds return in full.
        return System.nanoTime() - veiledAt > 250_000_000L ? 1f : clouds;
    }

    /** Sky tone and accent of a mood, rgb. */
    private static int[] tones(Mood mood) {
        // Callers OR in an opaque alpha byte where they need ARGB.
        return switch (mood) {
            case CHILL -> new int[]{0x4FD6A0, 0xA8E6FF};
            case ROCK -> new int[]{0xE03A12, 0xFFB040};
            case ELECTRO -> new int[]{0x8A3CFF, 0x30E8FF};
            case POP -> new int[]{0xFF6FB0, 0xFFE0F4};
            case HIPHOP -> new int[]{0xF0B030, 0x9A4CFF};
            case CLASSIC -> new int[]{0x2A3C9A, 0xD8D0FF};
        };
    }

    /**
     * The music rim: glows in the mood's colours (swapped in the chorus) and pulses with the hits,
     * or breathes over the bar in calm mode; its strip swells towards a chorus and on a drop.
     */
    private static void rim(PreiswaechterConfig config, float strength, Music.Beat grid, float dt) {
        // Below 0.01 strength the rim would be invisible, so it is switched off.
        if (!config.musicRim().get() || strength <= 0.01f) {
            MusicRim.off();
            return;
        }
        int[] tone = tones(shown);
        // Both tones ease towards their targets with a 0.6 s time constant. In a chorus the two
        // tones swap places.
        float k = 1f - (float) Math.exp(-dt / 0.6f);
        rimTone = MoodPaint.mix(rimTone, 0xFF000000 | (inChorus ? tone[1] : tone[0]), k);
        rimTone2 = MoodPaint.mix(rimTone2, 0xFF000000 | (inChorus ? tone[0] : tone[1]), k);
        float push;
        if (calm) {
            // Over the whole bar with a grid, otherwise over two seconds.
            float phase = tempoOn && grid != null ? (grid.tick().inBar() + grid.tick().phase()) / 4f : clock * 0.5f % 1f;
            // A raised cosine from 0 to 0.35 and back over each cycle.
            push = 0.35f * (0.5f - 0.5f * (float) Math.cos(phase * Math.PI * 2));
        } else {
            push = Math.min(1.2f, FRAME.thump);
        }
        // Drops and chorus starts surge to 1. Otherwise the surge decays, but not below the
        // current build-up.
        rimSurge = FRAME.drop || FRAME.chorusStart ? 1f : Math.max(FRAME.build, rimSurge * (float) Math.exp(-dt / 0.6f));
        // Example: at strength 1, alpha runs from 0.16 at rest to 0.784 at full push in a full
        // chorus.
        float alpha = strength * (0.16f + 0.42f * push + 0.12f * FRAME.chorus);
        MusicRim.set(MoodPaint.RIM, MoodPaint.SURGE, alpha, rimTone, rimTone2, calm ? rimSurge * 0.5f : rimSurge);
    }

    /**
     * The tinted veil over the sky: strongest at the horizon, a little brighter on each line. A new
     * veil spreads from where the camera looked at the change; the leaving one stays underneath.
     */
    private static void veil(MoodFrame frame, Mood mood, float strength, boolean leaving) {
        // Only the new mood's veil records the cloud share and time. At full strength a quarter of
        // the clouds remain.
        if (!leaving) {
            clouds = 1f - CLOUDS_GONE * Math.max(0f, Math.min(1f, strength));
            veiledAt = System.nanoTime();
        }
        // The cloud share above is recorded even when the veil is too faint to draw.
        if (strength <= 0.005f) return;
        ViewQuads sky = MoodPaint.tint(frame.batches);
        int tone = tones(mood)[0];
        float radius = frame.far * 0.92f;
        // Deeper at night, and a little brighter on each line.
        float level = strength * (0.6f + 0.4f * (1f - frame.daylight)) * (1f + 0.25f * frame.pulse);
        for (int s = 0; s < VEIL_SIDES; s++) {
            double a0 = Math.PI * 2 * s / VEIL_SIDES;
            double a1 = Math.PI * 2 * (s + 1) / VEIL_SIDES;
            // The leaving veil stays at full cover while the new one spreads over it.
            float cover0 = leaving ? 1f : wiped(a0);
            float cover1 = leaving ? 1f : wiped(a1);
            // Sides the wipe has not reached yet add no quads.
            if (cover0 <= 0.001f && cover1 <= 0.001f) continue;
            for (int b = 0; b < VEIL_BANDS; b++) {
                // The bands run from 0.12 rad below the horizon up to the zenith.
                float e0 = -0.12f + (float) (Math.PI / 2 + 0.12) * b / VEIL_BANDS;
                float e1 = -0.12f + (float) (Math.PI / 2 + 0.12) * (b + 1) / VEIL_BANDS;
                int c00 = MoodPaint.argb(level * cover0 * veilAlpha(e0), tone);
                int c10 = MoodPaint.argb(level * cover1 * veilAlpha(e0), tone);
                int c11 = MoodPaint.argb(level * cover1 * veilAlpha(e1), tone);
                int c01 = MoodPaint.argb(level * cover0 * veilAlpha(e1), tone);
                float[] p00 = MoodPaint.onSky(a0, e0, radius), p10 = MoodPaint.onSky(a1, e0, radius);
                float[] p11 = MoodPaint.onSky(a1, e1, radius), p01 = MoodPaint.onSky(a0, e1, radius);
                // Both windings, so the dome shows from inside whatever the culling.
                sky.corners(p00[0], p00[1], p00[2], p10[0], p10[1], p10[2], p11[0], p11[1], p11[2],
                        p01[0], p01[1], p01[2], c00, c10, c11, c01, MoodPaint.FULL_LIGHT);
                sky.corners(p01[0], p01[1], p01[2], p11[0], p11[1], p11[2], p10[0], p10[1], p10[2],
                        p00[0], p00[1], p00[2], c01, c11, c10, c00, MoodPaint.FULL_LIGHT);
            }
        }
    }

    /** 0.4 at the horizon, down to 0.1 overhead. */
    private static float veilAlpha(float elevation) {
        // At or below the horizon this gives 0.4, and straight up 0.1.
        float up = 1f - (float) Math.sin(Math.max(0f, elevation));
        return 0.1f + 0.3f * up * up;
    }

    /** How far the new veil covers this heading: it spreads both ways from wipeFrom. */
    private static float wiped(double azimuth) {
        if (wipe >= 1f) return 1f;
        // away is the angle off wipeFrom as a share of π: 0 at the start heading, 1 opposite it.
        float away = (float) (Math.abs(MoodPaint.turn(wipeFrom, azimuth)) / Math.PI);
        // Example: at wipe 0.5, a side 90 degrees off has away 0.5, giving (0.6 - 0.5) / 0.2 = 0.5
        // before MoodPaint.smooth.
        return MoodPaint.smooth((wipe * 1.2f - away) / 0.2f);
    }

    // ---------------------------------------------------------------- motes and rings

    /** A handful of the mood's motes around the player on a hit, and sparks on the strong ones. */
    private static void burst(Mood mood, float weightHit, class_243 eye, float lookX, float lookZ) {
        Kind kind = switch (mood) {
            // Chill shows pollen in daylight above 0.5 and fireflies otherwise.
            case CHILL -> FRAME.daylight > 0.5f ? Kind.POLLEN : Kind.FIREFLY;
            case ROCK -> Kind.EMBER;
            case ELECTRO -> Kind.NEON;
            case POP -> Kind.ORB;
            case HIPHOP -> Kind.GOLD;
            case CLASSIC -> Kind.GLINT;
        };
        // Example: a drop outside calm mode gives round(8 * 1.6) = 13 motes, and a calm hit of 1
        // gives 3.
        int count = Math.round((calm ? 3f : 8f) * Math.min(1.6f, weightHit));
        for (int i = 0; i < count; i++) spawn(kind, eye, lookX, lookZ, 1);
        // Strong hits outside calm mode add 6 KICK sparks.
        if (weightHit >= 1f && !calm) for (int i = 0; i < 6; i++) spawn(Kind.KICK, eye, lookX, lookZ, 1);
    }

    /**
     * Adds one mote: variant 0 drifts somewhere in view, 1 bursts out close to the player, 2 falls
     * from above in front of the player.
     */
    private static void spawn(Kind kind, class_243 eye, float lookX, float lookZ, int variant) {
        // At the cap, new motes are silently dropped.
        if (MOTES.size() >= MOST_MOTES) return;
        Mote m = new Mote();
        m.kind = kind;
        // Bursts scatter all round the player. Other variants stay within 1.4 rad of the view
        // heading.
        double heading = Math.atan2(lookX, -lookZ) + (RANDOM.nextFloat() * 2f - 1f) * (variant == 1 ? Math.PI : 1.4f);
        float dist = switch (variant) {
            case 1 -> 1.5f + RANDOM.nextFloat() * 3.5f;
            case 2 -> 1f + RANDOM.nextFloat() * 7f;
            default -> 3f + RANDOM.nextFloat() * 19f;
        };
        // With the same heading convention, heading 0 points along -Z.
        float outX = (float) Math.sin(heading), outZ = (float) -Math.cos(heading);
        m.x = eye.field_1352 + outX * dist;
        m.z = eye.field_1350 + outZ * dist;
        m.y = eye.field_1351 + switch (variant) {
            case 1 -> RANDOM.nextFloat() * 2f - 1.2f;
            case 2 -> 5f + RANDOM.nextFloat() * 3f;
            default -> switch (kind) {
                case MIST -> -1.4f + RANDOM.nextFloat() * 0.6f;
                case ASH, GOLD, GLITTER -> 4f + RANDOM.nextFloat() * 6f;
                case EMBER -> -2f + RANDOM.nextFloat() * 3f;
                default -> -1f + RANDOM.nextFloat() * 5f;
            };
        };
        m.phase = RANDOM.nextFloat() * 6.2831855f;
        m.roll = RANDOM.nextFloat() * 6.2831855f;
        m.spin = (RANDOM.nextFloat() * 2f - 1f) * 2f;
        m.lit = 1f;
        float life;
        switch (kind) {
            case POLLEN -> { life = 6f; m.size = 0.06f; m.colour = 0xFFF6E08A; m.vy = 0.05f; }
            case FIREFLY -> { life = 5f; m.size = 0.09f; m.colour = 0xFFC8FF60; }
            case EMBER -> { life = 2.5f; m.size = 0.07f; m.colour = 0xFFFF7A20; m.vy = 0.8f + RANDOM.nextFloat() * 0.8f; }
            case ASH -> { life = 6f; m.size = 0.12f; m.colour = 0xFF3A3A40; m.vy = -0.25f; }
            case NEON -> {
                life = 1.8f;
                m.size = 0.08f;
                m.colour = RANDOM.nextBoolean() ? 0xFF30E8FF : 0xFFFF3CE0;
                // Neon streaks across the view, along the circle around the player.
                float speed = (2f + RANDOM.nextFloat() * 2f) * (RANDOM.nextBoolean() ? 1 : -1);
                m.vx = -outZ * speed;
                m.vz = outX * speed;
            }
            case ORB -> {
                int[] pastel = {0xFFFFB0D8, 0xFFB0E0FF, 0xFFFFF0A0, 0xFFC8B0FF};
                life = 5f;
                m.size = 0.25f;
                m.colour = pastel[RANDOM.nextInt(pastel.length)];
                m.vy = 0.15f;
            }
            case GLITTER -> {
                int[] streamer = {0xFFFF6FB0, 0xFFFFD040, 0xFF8AD8FF, 0xFFC8B0FF};
                life = 3f;
                m.size = 0.1f;
                m.colour = streamer[RANDOM.nextInt(streamer.length)];
                m.vy = -1.2f;
            }
            case MIST -> { life = 7f; m.size = 2.5f; m.colour = 0x70E8F4F0; m.vx = (RANDOM.nextFloat() - 0.5f) * 0.6f; }
            case GLINT -> { life = 0.6f; m.size = 0.18f; m.colour = 0xFFF4F0FF; }
            case GOLD -> { life = 3f; m.size = 0.08f; m.colour = 0xFFFFD040; m.vy = -0.5f; }
            case STARDUST -> { life = 4f; m.size = 0.08f; m.colour = 0xFFD8D0FF; m.vy = 0.2f; }
            // KICK takes the accent tone of the shown mood, or of POP when none is shown.
            default -> { life = 0.6f; m.size = 0.12f; m.colour = 0xFF000000 | tones(shown == null ? Mood.POP : shown)[1]; }
        }
        // Each life is stretched randomly by up to 60%.
        m.life = life * (1f + RANDOM.nextFloat() * 0.6f);
        if (variant == 1) {
            // Bursts fly out from the player and up.
            float speed = kind == Kind.KICK ? 4f + RANDOM.nextFloat() * 3f : 1.5f + RANDOM.nextFloat() * 2f;
            m.vx += outX * speed;
            m.vz += outZ * speed;
            m.vy += 1f + RANDOM.nextFloat();
            // Burst motes live at most 2.5 s, whatever their kind's life.
            m.life = Math.min(m.life, 2.5f);
        }
        MOTES.add(m);
    }

    /** The kick rings: each rolls out over the ground from where it was struck and fades. */
    private static void rings(MoodFrame frame, Mood mood, float weight) {
        Iterator<Ring> it = RINGS.iterator();
        // With no rings, no batch is requested.
        if (!it.hasNext()) return;
        ViewQuads quads = MoodPaint.glowing(frame.batches, MoodPaint.WAVE);
        int colour = tones(mood)[1];
        while (it.hasNext()) {
            Ring ring = it.next();
            float life = ring.big() ? 1.8f : 1.2f;
            float age = (clock - ring.born()) / life;
            // Rings outside their 0..1 life are removed here.
            if (age >= 1f || age < 0f) {
                it.remove();
                continue;
            }
            // A cubic ease-out: halfway through its life a ring is at 87.5% of its reach.
            float out = 1f - (1f - age) * (1f - age) * (1f - age);
            float radius = Math.max(0.1f, ring.reach() * out);
            float alpha = Math.min(1f, weight) * ring.strength() * (1f - age) * (ring.big() ? 0.9f : 0.7f);
            double ground = MoodPaint.ground(ring.x(), ring.z());
            // When the ground is unknown or more than 3 blocks from the strike height, the ring
            // sits 1.5 blocks below the strike point.
            double y = Double.isNaN(ground) || Math.abs(ground - ring.y()) > 3 ? ring.y() - 1.5 : ground;
            float[] at = frame.view(ring.x(), y + 0.08, ring.z());
            MoodPaint.flat(quads, at[0], at[1], at[2], radius, MoodPaint.argb(alpha, colour));
        }
    }

    /** Keeps the mood's drifting motes around the player, moves them and draws them. */
    private static void motes(MoodFrame frame, Mood mood, float weight, float dt) {
        Kind[] ambient = switch (mood) {
            case CHILL -> frame.daylight > 0.5f ? new Kind[]{Kind.POLLEN, Kind.MIST} : new Kind[]{Kind.FIREFLY, Kind.MIST};
            case ROCK -> new Kind[]{Kind.EMBER, Kind.ASH};
            case ELECTRO -> new Kind[]{Kind.NEON};
            case POP -> new Kind[]{Kind.ORB};
            case HIPHOP -> new Kind[]{Kind.GOLD};
            case CLASSIC -> new Kind[]{Kind.STARDUST, Kind.GLINT};
        };
        // Example: full weight outside calm mode wants 70 ambient motes, and calm mode wants 40.
        int wanted = Math.round((calm ? 40f : 70f) * Math.min(1f, weight));
        int own = 0;
        for (Mote p : MOTES) for (Kind kind : ambient) if (p.kind == kind) own++;
        // At most 25 ambient spawns per second. own++ also counts this frame's spawns against the
        // target.
        moteDue += dt * 25f;
        while (moteDue >= 1f) {
            moteDue -= 1f;
            if (own++ < wanted) spawn(ambient[RANDOM.nextInt(ambient.length)], frame.feet, frame.lookX, frame.lookZ, 0);
        }

        float level = Math.min(1f, weight);
        for (Iterator<Mote> it = MOTES.iterator(); it.hasNext(); ) {
            Mote p = it.next();
            p.age += dt;
            double far = Math.hypot(p.x - frame.feet.field_1352, p.z - frame.feet.field_1350);
            // Motes die when their life runs out or when they are more than 60 blocks from the
            // player's feet horizontally.
            if (p.age >= p.life || far > 60) {
                it.remove();
                continue;
            }
            // Positions scale with the music tempo. Age and roll run on real time.
            float step = dt * tempo;
            switch (p.kind) {
                case FIREFLY -> {
                    p.vx += (RANDOM.nextFloat() - 0.5f) * 2f * dt;
                    p.vy += (RANDOM.nextFloat() - 0.5f) * 1f * dt;
                    p.vz += (RANDOM.nextFloat() - 0.5f) * 2f * dt;
                    p.lit = 0.5f + 0.5f * (float) Math.sin(clock * 3f + p.phase);
                }
                case EMBER -> p.lit = 0.7f + 0.3f * (float) Math.sin(clock * 17f + p.phase);
                case KICK -> {
                    // KICK sparks lose speed over about a third of a second and fall at 2 blocks
                    // per second squared.
                    float drag = (float) Math.exp(-3f * dt);
                    p.vx *= drag;
                    p.vy = p.vy * drag - 2f * dt;
                    p.vz *= drag;
                }
                case GLINT -> p.lit = (float) Math.sin(Math.PI * p.age / p.life);
                default -> { }
            }
            // Light motes sway on the air.
            float sway = p.kind == Kind.POLLEN || p.kind == Kind.ORB || p.kind == Kind.ASH || p.kind == Kind.GLITTER ? 0.3f : 0f;
            p.x += (p.vx + sway * (float) Math.sin(clock * 0.9f + p.phase)) * step;
            p.y += p.vy * step;
            p.z += (p.vz + sway * (float) Math.cos(clock * 0.7f + p.phase)) * step;
            p.roll += p.spin * dt;

            float k = p.age / p.life;
            // Fades in over the first 10% of life and out over the last 25%. At 90% of life the
            // factor is 0.4.
            float alpha = level * Math.min(1f, k / 0.1f) * Math.min(1f, (1f - k) / 0.25f) * p.lit;
            if (alpha <= 0.01f) continue;
            float[] at = frame.view(p.x, p.y, p.z);
            // Most kinds grow up to 30% on the beat. ASH and MIST are drawn at their base size.
            float size = p.size * (1f + 0.3f * beat);
            // The colour's own alpha byte scales the fade, so MIST stays partly see-through.
            int colour = MoodPaint.argb(alpha * (p.colour >>> 24) / 255f, p.colour);
            switch (p.kind) {
                case ASH -> MoodPaint.square(MoodPaint.tint(frame.batches, MoodPaint.FLAKE), at[0], at[1], at[2],
                        frame.right, frame.up, p.size, p.roll, colour);
                case MIST -> MoodPaint.square(MoodPaint.tint(frame.batches, MoodPaint.SMOKE), at[0], at[1], at[2],
                        frame.right, frame.up, p.size, p.roll, colour);
                case NEON -> MoodPaint.band(MoodPaint.glowing(frame.batches, MoodPaint.CONE), at[0], at[1], at[2],
                        at[0] - p.vx * 0.25f, at[1] - p.vy * 0.25f, at[2] - p.vz * 0.25f, size, colour);
                case GLITTER -> MoodPaint.band(MoodPaint.glowing(frame.batches, MoodPaint.STREAK), at[0], at[1], at[2],
                        at[0], at[1] + 0.6f, at[2], size, colour);
                case ORB -> MoodPaint.square(MoodPaint.glowing(frame.batches, MoodPaint.ORB), at[0], at[1], at[2],
                        frame.right, frame.up, size, 0f, colour);
                case GLINT, GOLD, STARDUST -> MoodPaint.square(MoodPaint.glowing(frame.batches, MoodPaint.STAR),
                        at[0], at[1], at[2], frame.right, frame.up, size, p.roll, colour);
                case KICK -> MoodPaint.square(MoodPaint.glowing(frame.batches, MoodPaint.GLOW), at[0], at[1], at[2],
                        frame.right, frame.up, size, 0f, colour);
                default -> MoodPaint.square(MoodPaint.glowing(frame.batches, MoodPaint.DOT), at[0], at[1], at[2],
                        frame.right, frame.up, size, 0f, colour);
            }
        }
    }

    /** Moods that get kick rings. */
    private static boolean waves(Mood mood) {
        // Only chill and classic go without rings.
        return mood != Mood.CHILL && mood != Mood.CLASSIC;
    }

    /** Motes of other moods fade out within 1.6 seconds. */
    private static void retire(Mood mood) {
        // Motes of kinds not tied to the new mood get at most 1.6 s more life from their current
        // age.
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
