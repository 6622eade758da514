/*
 * Draws song lyrics into the 3D view on every call to submit, which reads the configuration and
 * the current music moment and clears all state when lyrics are switched off or the lyrics object
 * changes. The current and upcoming lines are painted into images on a single background thread
 * and cached by key in ARTS, which holds at most SLOTS entries in least-recently-used order. Each
 * image claims one of SLOTS texture ids when it is first uploaded. sky places the sung line on a
 * sphere around the camera and reveals it up to the current word, while the previous line lifts
 * and fades. words spawns a drifting copy of each new word beside every direction. Both collect
 * camera-relative quads per render type, and submit then hands them to commands.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.music.LyricInk;
import de.alvera.preiswaechter.music.Lyrics;
import de.alvera.preiswaechter.music.Mood;
import de.alvera.preiswaechter.music.Music;
import de.alvera.preiswaechter.music.SkyDirections;
import de.alvera.preiswaechter.music.UnifontGlyphs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Die Liedtexte in der Welt: die gesungene Zeile als Bildplatte am Himmel und die
 * einzelnen Wörter, die neben dem Blick auftauchen, aufsteigen und verblassen. Die
 * Schrift malt {@link LyricInk}; hier werden die Bilder hochgeladen und platziert.
 */
public final class LyricsWorld {

    /** Zeichenhöhe, in der {@link LyricInk} die Zeilen malt. */
    private static final int LETTERS = 60;

    /** Wie viele Zeilenbilder (und Texturen) zugleich vorgehalten werden. */
    private static final int SLOTS = 12;

    /** Grundabstand der Himmelszeile. */
    private static final float SKY_DISTANCE = 72f;

    /** Grundabstand der schwebenden Wörter. */
    private static final float WORD_DISTANCE = 60f;

    /** Die Seite, auf der die Zeile bei Sonnenanker zuletzt stand. */
    private static int sunSide = 1;

    /** Sehwinkel eines Zeichens am Himmel. */
    private static final float SKY_LETTERS = (float) Math.toRadians(3.4);

    /** Sehwinkel eines Zeichens der schwebenden Wörter. */
    private static final float WORD_LETTERS = (float) Math.toRadians(4.0);

    /** Zeichen je Bildreihe, bevor umgebrochen wird. */
    private static final int ROW_CHARS = 24;

    /** Ab dieser Abweichung zwischen Blick und Anker folgt eine neue Zeile dem Blick. */
    private static final float TURNED = (float) Math.toRadians(50.0);

    /** Wie lange ein Wort lebt, ehe es verklingt, in Millisekunden. */
    private static final long WORD_LIFE_MS = 2600L;

    /** Wie viele Wörter je Richtung zugleich treiben (das ältere weicht dem neuen). */
    private static final int WORDS_AT_ONCE = 8;

    /** Volle Helligkeit (Himmels- und Blocklicht). */
    private static final int FULL_LIGHT = 0xF000F0;

    /** Malt die Zeilenbilder abseits des Render-Threads. */
    private static final java.util.concurrent.ExecutorService PAINTER =
            java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                // The painter thread is a daemon so it never holds the process open, and it runs
                // at minimum priority.
                Thread thread = new Thread(runnable, "ChronoKit Liedtext-Bilder");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    static {
        // Die Unifont-Glyphen kommen aus den Ressourcen des Spiels.
        UnifontGlyphs.source(() -> {
            // A RuntimeException during lookup and an IOException while opening both end as null,
            // so a missing font resource never propagates into UnifontGlyphs.
            try {
                return class_310.method_1551().method_1478()
                        .method_14486(class_2960.method_60656("font/unifont.zip"))
                        .map(resource -> {
                            try {
                                return resource.method_14482();
                            } catch (java.io.IOException e) {
                                return null;
                            }
                        }).orElse(null);
            } catch (RuntimeException e) {
                return null;
            }
        });
    }

    /**
     * One cached line image. It holds the painting future, the painted result once it is taken,
     * and the texture id once the image is uploaded.
     */
    private static final class Art {
        final java.util.concurrent.CompletableFuture<LyricInk.Painted> painting;
        LyricInk.Painted painted;
        class_2960 texture;

        Art(java.util.concurrent.CompletableFuture<LyricInk.Painted> painting) {
            this.painting = painting;
        }

        /**
         * Returns true once uploaded. Otherwise it waits for a normally completed future, since a
         * cancelled or failed future counts as exceptional, and it rejects a null or zero-width
         * image. If upload finds no free slot, texture stays null and the upload is tried again on
         * the next call.
         */
        boolean ready() {
            if (texture != null) return true;
            if (!painting.isDone() || painting.isCompletedExceptionally()) return false;
            LyricInk.Painted painted = painting.getNow(null);
            if (painted == null || painted.width() <= 0) return false;
            this.painted = painted;
            this.texture = upload(painted);
            return texture != null;
        }
    }

    /**
     * One drifting word copy. word indexes the word arrays of the image stored under art, the
     * position is fixed at birth, size is the world height of one em, and born is in milliseconds.
     */
    private static final class Floating {
        final String art;
        final int word;
        final double x, y, z; // im Stand der Geburt
        final float roll;
        final float size; // Weltgrösse einer Zeichenzelle
        final long born;

        Floating(String art, int word, double x, double y, double z, float roll, float size, long born) {
            this.art = art;
            this.word = word;
            this.x = x;
            this.y = y;
            this.z = z;
            this.roll = roll;
            this.size = size;
            this.born = born;
        }
    }

    /** Zuletzt benutzte Zeilenbilder zuletzt (Zugriffsreihenfolge). */
    private static final java.util.Map<String, Art> ARTS = new java.util.LinkedHashMap<>(16, 0.75F, true);

    /**
     * Slot ids are created lazily and reused. TAKEN[i] is true while some cached Art holds
     * TEXTURES[i] as its texture.
     */
    private static final class_2960[] TEXTURES = new class_2960[SLOTS];
    private static final boolean[] TAKEN = new boolean[SLOTS];

    /**
     * Insertion order is age order, so index 0 is the oldest word and is trimmed first.
     */
    private static final List<Floating> FLOATING = new ArrayList<>();
    private static final java.util.Random RANDOM = new java.util.Random();

    /**
     * line is the moment's line index last placed on the sky, with -1 meaning none. lineKey is the
     * ARTS key of that line's image.
     */
    private static int line = -1;
    private static String lineKey;
    private static long lineSince;
    /** Die waagrechte Richtung, in der die aktuelle Zeile am Himmel steht. */
    private static float anchorX, anchorZ = -1f;
    /** Die vorige Zeile, die noch nach oben ausblendet. */
    private static String previousKey;
    /**
     * The time and horizontal direction at which the previous line began to lift.
     */
    private static long previousSince;
    private static float previousX, previousZ;
    /**
     * The time at which the current line stopped being sung, or -1 while it is still sung. It
     * drives the 900 ms fade.
     */
    private static long goneSince = -1L;

    /**
     * lastWordLine and lastWord make each sung word spawn only once. side flips with every spawn.
     * lyricsShown is compared by reference.
     */
    private static int lastWordLine = -1;
    private static int side = 1;
    private static int lastWord = -1;
    private static Object lyricsShown;

    private LyricsWorld() {
    }

    /**
     * Malt Himmelszeile und schwebende Wörter.
     */
    public static void submit(class_4587 matrices, class_11659 commands, class_243 camera, Quaternionf direction) {
        // Returns early when there is no app or no music. Otherwise it checks the switches,
        // computes fade, prepares images and collects quads.
        PreiswaechterAddon app = PreiswaechterAddon.get();
        if (app == null || app.music() == null) return;
        PreiswaechterConfig config = app.configuration();
        boolean sky = config.musicSky().get(), words = config.musicWords().get();
        Music music = app.music();
        long now = System.currentTimeMillis();
        // Clears and stops when the add-on is off, when neither music nor the demo runs, when both
        // sky and words are off, or when the song has no lyrics.
        if (!config.enabled().get() || !(config.music().get() || music.demoRunning())
                || (!sky && !words) || !music.song().any()) {
            reset();
            return;
        }
        Music.Moment moment = music.moment(now);
        // A different lyrics object, for example another song, drops all line and word state.
        if (moment.lyrics() != lyricsShown) {
            reset();
            lyricsShown = moment.lyrics();
        }
        // Während der Pause blendet alles aus.
        float fade = config.musicOpacity().get() / 100f;
        // The pause fade falls linearly to zero over 700 ms. For example, 350 ms paused halves
        // fade.
        long pause = music.pausedFor(now);
        // fade can reach 0 here, which hides the sky line but still lets words run their
        // lifetimes.
        if (pause > 0L) fade *= Math.max(0f, 1f - pause / 700f);
        LyricInk.Hand hand = LyricInk.Hand.of(config.musicHand().get());
        LyricInk.Tint tint = tint(config, music);
        float sky_size = config.musicSize().get() / 100f;
        // viewRange is the option value times 16. It caps both rings so the text does not sit
        // farther out than that.
        float viewRange = class_310.method_1551().field_1690.method_38521() * 16f;
        float reach = config.musicDistance().get() / 100f;
        Lyrics.Line line = moment.current(), next = moment.upcoming();
        // Die nächste Zeile wird schon jetzt gemalt, damit sie rechtzeitig fertig ist.
        String artKey = null;
        // art also marks the key as recently used. Requesting next now starts painting it before
        // it is sung.
        if (line != null) artKey = art(line, hand, tint);
        if (next != null) art(next, hand, tint);
        // Waagrechte Blickrichtung; bei senkrechtem Blick gilt der bisherige Anker.
        Vector3f toward = direction.transform(new Vector3f(0, 0, -1));
        float bearingLength = (float) Math.hypot(toward.x, toward.z);
        float bearingX = bearingLength < 1e-4f ? anchorX : toward.x / bearingLength;
        float bearingZ = bearingLength < 1e-4f ? anchorZ : toward.z / bearingLength;

        // The insertion-ordered map fixes the draw order of render types as they are first touched
        // this frame.
        java.util.Map<class_1921, ViewQuads> collected = new java.util.LinkedHashMap<>();
        List<float[]> anchor = anchors(config);
        if (sky && fade > 0.01f) {
            // For example, reach 1.0 and a view range of 192 give min(72, 105.6) = 72. The ring
            // never drops below 24.
            float ring = Math.max(24f, Math.min(SKY_DISTANCE * reach, viewRange * 0.55f));
            // A fixed anchor carries its own height in element 2. Follow mode uses the configured
            // rise.
            float rise = anchor != null ? anchor.get(0)[2] : (float) Math.toRadians(config.musicRise().get());
            sky(collected, moment, line, artKey, now, bearingX, bearingZ, anchor, rise, ring, sky_size, fade);
        }
        if (words) {
            float ring = Math.max(20f, Math.min(WORD_DISTANCE * reach, viewRange * 0.5f));
            // Without fixed anchors, words scatter around the single current horizontal bearing at
            // height 0.
            words(collected, moment, artKey, now, camera, direction,
                    anchor != null ? anchor : List.of(new float[]{bearingX, bearingZ, 0f}),
                    config.musicWordsRise().get(), config.musicWordsSpread().get() / 100f, ring, sky_size, fade);
        } else {
            FLOATING.clear(); // weggeschaltet, erlischt lieber gleich, als dass es verklingt
        }
        if (collected.isEmpty()) return;

        // Gezeichnet wird relativ zur Kamera, nur mit deren Drehung.
        class_4587 destiny = new class_4587();
        destiny.method_23760().method_23761().set(matrices.method_23760().method_23761());
        for (java.util.Map.Entry<class_1921, ViewQuads> entry : collected.entrySet()) {
            // Render types whose quads stayed empty are not submitted.
            if (!entry.getValue().isEmpty()) {
                commands.method_73483(destiny, entry.getKey(), entry.getValue()::draw);
            }
        }
    }

    /**
     * Die Himmelszeile: eine Platte in fester Richtung, deren Schrift bis zum
     * gesungenen Wort aufgedeckt ist; die vorige Zeile steigt auf und blendet aus.
     */
    private static void sky(java.util.Map<class_1921, ViewQuads> sink, Music.Moment moment, Lyrics.Line line,
            String artKey, long now, float bearingX, float bearingZ, List<float[]> anchors, float rise,
            float radius, float scale, float fade) {
        // Fixed anchors overwrite anchorX/Z each frame, so follow mode resumes from the last fixed
        // direction when anchoring is switched off.
        if (anchors != null) {
            anchorX = anchors.get(0)[0];
            anchorZ = anchors.get(0)[1];
        }
        // A new line is detected when the moment's index differs and a line is sung. A line that
        // just ended keeps its index until the next one starts.
        if (moment.line() != LyricsWorld.line && line != null) {
            // Only a line that has not already started fading is moved up as the previous line,
            // along with the direction it stood in.
            if (LyricsWorld.lineKey != null && goneSince < 0L) {
                previousKey = LyricsWorld.lineKey;
                previousSince = now;
                previousX = anchorX;
                previousZ = anchorZ;
            }
            // Ohne festen Anker folgt die neue Zeile dem Blick erst, wenn er sich weit genug gedreht hat.
            float keep = LyricsWorld.anchorX * bearingX + LyricsWorld.anchorZ * bearingZ;
            if (anchors == null && (LyricsWorld.lineKey == null || keep < Math.cos(TURNED))) {
                LyricsWorld.anchorX = bearingX;
                LyricsWorld.anchorZ = bearingZ;
            }
            LyricsWorld.line = moment.line();
            LyricsWorld.lineKey = artKey;
            lineSince = now;
            goneSince = -1L;
        } else if (line == null && LyricsWorld.lineKey != null && goneSince < 0L) {
            goneSince = now; // Zeilen-Ende: langsam ausblenden
        }

        // half is the world height of one em on the sphere. For example, scale 1 and radius 72
        // give tan(3.4°)·72, about 4.28.
        float half = (float) Math.tan(SKY_LETTERS * scale) * radius;
        Art art = LyricsWorld.lineKey == null ? null : ARTS.get(LyricsWorld.lineKey);
        boolean ready = art != null && art.ready();
        // The previous line lives for 3000 ms. It stays fully opaque until 1600 ms and fades out
        // by 3000 ms.
        if (previousKey != null) {
            long age = now - previousSince;
            Art previous = ARTS.get(previousKey);
            if (age <= 3000L && previous != null) {
                if (previous.ready()) {
                    float fadeOut = 1f - smooth((age - 1600L) / 1400f);
                    // Over 350 ms it eases up by half the sum of both image heights plus 21
                    // pixels, turned into an angle through half/60 and the radius. Heights of 80
                    // and 80 give 101·4.28/60/72, about 0.1 rad.
                    float lifted = rise + ((previous.painted.height()
                            + (ready ? art.painted.height() : previous.painted.height())) / 2f + 21f)
                            * half / 60f * smooth(age / 350f) / radius;
                    if (anchors != null) {
                        for (float[] stroker : anchors) {
                            // Integer.MAX_VALUE as row shows every row in full.
                            place(sink, previous, Integer.MAX_VALUE, 0f, stroker[0], stroker[1], lifted, radius, half,
                                    fade * fadeOut);
                        }
                    } else {
                        place(sink, previous, Integer.MAX_VALUE, 0f, previousX, previousZ, lifted, radius, half,
                                fade * fadeOut);
                    }
                }
            } else {
                // Forget the previous line after 3000 ms or once its image has left the cache.
                previousKey = null;
            }
        }
        if (LyricsWorld.lineKey != null && ready) {
            // After the line ends, it eases out over 900 ms. At zero the key is cleared, so
            // nothing is drawn from the next frame on.
            float shown = goneSince < 0L ? 1f : 1f - smooth((now - goneSince) / 900f);
            if (shown <= 0f) {
                LyricsWorld.lineKey = null;
                return;
            }
            LyricInk.Painted painted = art.painted;
            int row = Integer.MAX_VALUE;
            float point = 0f;
            if (line != null) {
                // The word index is clamped to the last word. Before the first word it is -1, so
                // row -1 hides the whole line. With no line sung, row stays at MAX_VALUE and the
                // line shows in full.
                int word = Math.min(moment.word(), painted.wordTo().length - 1);
                if (word < 0) {
                    row = -1;
                } else {
                    // Aufgedeckt wird vom Anfang des Wortes (oder dem Ende des vorigen) bis über sein Ende.
                    row = painted.wordRow()[word];
                    // For example, a word that both opens and closes its row, spanning pixels 100
                    // to 160 at progress 0.5, gives head 91, tail 196 and point 143.5.
                    boolean first = word == 0 || painted.wordRow()[word - 1] != row;
                    boolean last = word == painted.wordTo().length - 1 || painted.wordRow()[word + 1] != row;
                    float head = first ? painted.wordFrom()[word] - 9f : painted.wordTo()[word - 1];
                    float tail = last ? painted.wordTo()[word] + 36f : painted.wordTo()[word] + 4.7999997f;
                    point = head + (tail - head) * moment.progress();
                }
            }
            if (anchors != null) {
                for (float[] stroker : anchors) {
                    place(sink, art, row, point, stroker[0], stroker[1], rise, radius, half, fade * shown);
                }
            } else {
                place(sink, art, row, point, LyricsWorld.anchorX, LyricsWorld.anchorZ, rise, radius, half,
                        fade * shown);
            }
        }
    }

    /**
     * Setzt ein Zeilenbild an den Himmel: Reihen vor {@code row} ganz, die Reihe
     * {@code row} bis {@code point} mit weichem Rand, spätere Reihen gar nicht.
     */
    private static void place(java.util.Map<class_1921, ViewQuads> sink, Art art, int row, float point,
            float bearingX, float bearingZ, float rise, float radius, float half, float fade) {
        // A negative row means nothing is revealed yet. Near-zero fade is skipped as invisible.
        if (row < 0 || fade <= 0.01f) return;
        LyricInk.Painted painted = art.painted;
        // perPixel converts image pixels to world units.
        float perPixel = half / painted.em();
        float halfWidth = painted.width() * perPixel / 2f;
        float cos = (float) Math.cos(rise);
        float sin = (float) Math.sin(rise);
        // The center sits on the sphere at the bearing and elevation rise. up is tilted by rise so
        // that it stays perpendicular to the center direction and the plate faces the camera at
        // the origin.
        float centerX = bearingX * cos * radius;
        float centerY = sin * radius;
        float centerZ = bearingZ * cos * radius;
        float rightX = -bearingZ;
        float rightZ = bearingX;
        float upX = -bearingX * sin;
        float upY = cos;
        float upZ = -bearingZ * sin;
        ViewQuads quads = ShowEffects.glowing(sink, art.texture);
        // Only rows up to row are drawn. Later rows stay hidden.
        for (int r = 0; r < painted.rows() && r <= row; r++) {
            float top = painted.bandTop()[r];
            float bottom = painted.bandBottom()[r];
            // The offset moves each band from the image center to its own place. v0 and v1 cut
            // that band out of the texture.
            float offset = (painted.height() / 2f - (top + bottom) / 2f) * perPixel;
            float halfHeight = (bottom - top) / 2f * perPixel;
            float v0 = top / painted.height();
            float v1 = bottom / painted.height();
            // point is measured against the full image width, so the revealed part of a row always
            // starts at the left edge.
            float shown = r < row ? 1f : Math.max(0f, Math.min(1f, point / painted.width()));
            if (shown <= 0f) continue;
            // The soft edge is up to 27 pixels wide. For example, at width 540 and shown 0.5,
            // solid is 0.45 and four steps of 0.0125 follow at alphas 0.875, 0.625, 0.375 and
            // 0.125 times fade.
            float edge = r < row ? 0f : Math.min(shown, 27f / painted.width());
            float solid = shown - edge;
            if (solid > 0f) {
                quad(quads, centerX, centerY, centerZ, rightX, rightZ, upX, upY, upZ, offset, halfWidth, halfHeight,
                        0f, solid, v0, v1, fade);
            }
            // Der Rand blendet in vier Stufen aus.
            int steps = edge > 0f ? 4 : 0;
            for (int step = 0; step < steps; step++) {
                quad(quads, centerX, centerY, centerZ, rightX, rightZ, upX, upY, upZ, offset, halfWidth, halfHeight,
                        solid + edge * step / steps, solid + edge * (step + 1) / steps, v0, v1,
                        fade * (1f - (step + 0.5f) / steps));
            }
        }
    }

    private static void quad(ViewQuads quads, float centerX, float centerY, float centerZ, float rightX,
            float rightZ, float upX, float upY, float upZ, float offset, float halfWidth, float halfHeight,
            float u0, float u1, float v0, float v1, float alpha) {
        // Maps the texture range u0..u1 onto the plate's width and passes plane a center plus
        // half-extent vectors, so u0 = 0 and u1 = 1 cover the whole width.
        float left = -halfWidth + 2f * halfWidth * u0;
        float right = -halfWidth + 2f * halfWidth * u1;
        float middle = (left + right) / 2f;
        float span = (right - left) / 2f;
        quads.plane(centerX + rightX * middle + upX * offset, centerY + upY * offset,
                centerZ + rightZ * middle + upZ * offset, rightX * span, 0f, rightZ * span, upX * halfHeight,
                upY * halfHeight, upZ * halfHeight, u0, v0, u1, v1, colour(alpha), FULL_LIGHT);
    }

    /**
     * Die schwebenden Wörter: jedes neu gesungene Wort erscheint seitlich neben jeder
     * Richtung, abwechselnd links und rechts, steigt langsam auf und verblasst.
     */
    private static void words(java.util.Map<class_1921, ViewQuads> sink, Music.Moment moment, String artKey,
            long now, class_243 camera, Quaternionf direction, List<float[]> anchors, int rise, float spread,
            float ring, float size, float fade) {
        // A word spawns only when a line image key exists, a word is sung, and that line or word
        // index changed since the last spawn.
        if (artKey != null && moment.word() >= 0
                && (moment.line() != lastWordLine || moment.word() != lastWord)) {
            lastWordLine = moment.line();
            lastWord = moment.word();
            Art art = ARTS.get(artKey);
            String text = moment.current().words().get(moment.word()).text();
            // Words without any letter or digit spawn nothing, but they are still recorded, so
            // they are not retried.
            if (art != null && art.ready() && text.chars().anyMatch(Character::isLetterOrDigit)) {
                side = -side;
                // The spread is clamped to 0.2–2.5. At 1.0 the minimum separation is 15° and the
                // turn range is 16°–62°.
                float width = Math.max(0.2f, Math.min(2.5f, spread));
                float apartAngle = (float) Math.toRadians(5f + 10f * Math.min(1f, width));
                float near = (float) Math.toRadians(16f * width);
                float far = (float) Math.toRadians(62f * width);
                // Nicht bis in die Nachbarrichtung streuen.
                float room = halfGap(anchors) - (float) Math.toRadians(6.0);
                if (room < far) {
                    far = Math.max((float) Math.toRadians(8.0), room);
                    near = Math.min(near, far * 0.35f);
                }
                for (float[] anchor : anchors) {
                    float ax = anchor[0];
                    float az = anchor[1];
                    float dx = ax;
                    float dz = az;
                    float pitch = 0f;
                    // Up to 14 random candidates are tried for one clear of existing words. If
                    // none is clear, the last candidate is used anyway.
                    for (int attempt = 0; attempt < 14; attempt++) {
                        // The anchor is rotated about the vertical axis by turn, toward the
                        // current side.
                        float turn = (near + RANDOM.nextFloat() * (far - near)) * side;
                        dx = (float) (ax * Math.cos(turn) - az * Math.sin(turn));
                        dz = (float) (ax * Math.sin(turn) + az * Math.cos(turn));
                        // Pitch is rise plus or minus 3 + 4·min(1.5, width) degrees, never below
                        // 0.5°.
                        pitch = (float) Math.toRadians(Math.max(0.5f,
                                rise + (RANDOM.nextFloat() * 2f - 1f) * (3f + 4f * Math.min(1.5f, width))));
                        if (apart(dx, dz, pitch, camera, apartAngle)) break;
                    }
                    // The distance lies between 75 and 100 percent of the ring, and the word size
                    // scales with it, so the apparent size stays near WORD_LETTERS ±15%.
                    float distance = ring * (0.75f + RANDOM.nextFloat() * 0.25f);
                    double x = camera.field_1352 + dx * Math.cos(pitch) * distance;
                    double y = camera.field_1351 + Math.sin(pitch) * distance;
                    double z = camera.field_1350 + dz * Math.cos(pitch) * distance;
                    float roll = (float) Math.toRadians(RANDOM.nextFloat() * 12f - 6f);
                    float wordSize = (float) Math.tan(WORD_LETTERS * size) * distance
                            * (0.85f + RANDOM.nextFloat() * 0.3f);
                    FLOATING.add(new Floating(artKey, moment.word(), x, y, z, roll, wordSize, now));
                }
                // The oldest words are dropped until at most WORDS_AT_ONCE per direction remain.
                while (FLOATING.size() > WORDS_AT_ONCE * anchors.size()) {
                    FLOATING.remove(0);
                }
            }
        }
        if (FLOATING.isEmpty()) return;
        // Camera-aligned right and up vectors make each word face the viewer.
        Vector3f right = direction.transform(new Vector3f(1f, 0f, 0f));
        Vector3f up = direction.transform(new Vector3f(0f, 1f, 0f));
        Iterator<Floating> iterator = FLOATING.iterator();
        while (iterator.hasNext()) {
            Floating floating = iterator.next();
            long age = now - floating.born;
            Art art = ARTS.get(floating.art);
            // Words are removed when older than their lifetime or when their image was evicted or
            // is not uploaded.
            if (age > WORD_LIFE_MS || art == null || !art.ready()) {
                iterator.remove();
                continue;
            }
            LyricInk.Painted painted = art.painted;
            // Guards against a word index beyond this image's word arrays.
            if (floating.word >= painted.wordFrom().length) {
                iterator.remove();
                continue;
            }
            // Opacity peaks at 0.8, fading in over 250 ms and out from 1700 to 2600 ms. At 2150 ms
            // it is 0.4·fade.
            float alpha = fade * 0.8f * (smooth(age / 250f) * (1f - smooth((age - 1700L) / 900f)));
            // Words that are nearly invisible are skipped but kept, since they may still be fading
            // in.
            if (alpha <= 0.01f) continue;
            float margin = 12f;
            // A 12-pixel margin around the word's span, clamped to the image, keeps glyph edges
            // from being cut off.
            float from = Math.max(0f, painted.wordFrom()[floating.word] - margin);
            float to = Math.min(painted.width(), painted.wordTo()[floating.word] + margin);
            int row = painted.wordRow()[floating.word];
            float top = painted.bandTop()[row];
            float bottom = painted.bandBottom()[row];
            float perPixel = floating.size / painted.em();
            float halfWidth = (to - from) * perPixel / 2f;
            float halfHeight = (bottom - top) * perPixel / 2f;
            float cos = (float) Math.cos(floating.roll);
            float sin = (float) Math.sin(floating.roll);
            float widthX = (right.x * cos + up.x * sin) * halfWidth;
            float widthY = (right.y * cos + up.y * sin) * halfWidth;
            float widthZ = (right.z * cos + up.z * sin) * halfWidth;
            float heightX = (up.x * cos - right.x * sin) * halfHeight;
            float heightY = (up.y * cos - right.y * sin) * halfHeight;
            float heightZ = (up.z * cos - right.z * sin) * halfHeight;
            // Each word rises 0.35 units per second, and its position is given relative to the
            // camera.
            ShowEffects.glowing(sink, art.texture).plane((float) (floating.x - camera.field_1352),
                    (float) (floating.y + age / 1000f * 0.35f - camera.field_1351),
                    (float) (floating.z - camera.field_1350), widthX, widthY, widthZ, heightX, heightY, heightZ,
                    from / painted.width(), top / painted.height(), to / painted.width(), bottom / painted.height(),
                    colour(alpha), FULL_LIGHT);
        }
    }

    /** Der halbe kleinste Winkel zwischen zwei Richtungen. */
    static float halfGap(List<float[]> anchors) {
        // The starting value exceeds anything acos returns, so fewer than two directions yield π.
        float smallest = 6.2831855f;
        for (int i = 0; i < anchors.size(); i++) {
            for (int j = i + 1; j < anchors.size(); j++) {
                // The dot product is clamped because rounding can push it just past ±1, where acos
                // would give NaN.
                smallest = Math.min(smallest, (float) Math.acos(Math.max(-1f, Math.min(1f,
                        anchors.get(i)[0] * anchors.get(j)[0] + anchors.get(i)[1] * anchors.get(j)[1]))));
            }
        }
        return smallest / 2f;
    }

    /** Ob die Richtung weit genug von allen schwebenden Wörtern entfernt liegt. */
    private static boolean apart(float dirX, float dirZ, float pitch, class_243 camera, float minAngle) {
        // The candidate is a unit vector. A word lying within minAngle of it, as seen from the
        // camera, rejects it. A word sitting at the camera is ignored.
        double x = dirX * Math.cos(pitch);
        double y = Math.sin(pitch);
        double z = dirZ * Math.cos(pitch);
        for (Floating floating : FLOATING) {
            double dx = floating.x - camera.field_1352;
            double dy = floating.y - camera.field_1351;
            double dz = floating.z - camera.field_1350;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length >= 0.001 && (x * dx + y * dy + z * dz) / length > Math.cos(minAngle)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Die festen Richtungen als {@code [x, z, Höhe]}, oder {@code null}, wenn die Zeile
     * dem Blick folgt.
     */
    static List<float[]> anchors(PreiswaechterConfig config) {
        // Fixed yaws map to (sin yaw, −cos yaw), so yaw 0 points to −Z and yaw 90 to +X, all at
        // the configured rise.
        String mode = config.musicAnchor().get();
        List<Integer> yaws = SkyDirections.of(mode, config.musicYaws().get(), config.musicYaw().get());
        if (!yaws.isEmpty()) {
            float rise = (float) Math.toRadians(config.musicRise().get());
            List<float[]> result = new ArrayList<>();
            for (Integer yaw : yaws) {
                double radians = Math.toRadians(yaw);
                result.add(new float[]{(float) Math.sin(radians), (float) -Math.cos(radians), rise});
            }
            return result;
        }
        if ("SUN".equalsIgnoreCase(mode)) {
            // Unter dem Horizont gilt der Mond, also die Gegenrichtung.
            float[] sun = SkyClock.sun();
            // Only the x and height parts of the sun vector are used. Slightly below the horizon
            // still counts as above.
            boolean above = sun[1] > -0.08f;
            float sunX = above ? sun[0] : -sun[0];
            float sunY = above ? sun[1] : -sun[1];
            // sunSide changes only when the body is clearly east or west, so near the zenith the
            // line stays on its last side.
            if (Math.abs(sunX) > 0.12f) {
                sunSide = sunX > 0f ? 1 : -1;
            }
            // The line sits 14° below the body, clamped to 6°–42°. For example, a height of 0.5
            // gives 30°, so the line sits at 16°.
            float height = (float) Math.asin(Math.max(-1f, Math.min(1f, sunY)));
            float rise = Math.max((float) Math.toRadians(6.0),
                    Math.min((float) Math.toRadians(42.0), height - (float) Math.toRadians(14.0)));
            return List.of(new float[]{sunSide, 0f, rise});
        }
        return null;
    }

    /**
     * AUTO takes the mood's tint when moods are on and a mood exists, and MOON otherwise.
     */
    static LyricInk.Tint tint(PreiswaechterConfig config, Music music) {
        String tint = config.musicTint().get();
        if ("AUTO".equalsIgnoreCase(tint)) {
            Mood mood = config.musicMoodOn().get() ? music.mood() : null;
            return mood == null ? LyricInk.Tint.MOON : mood.tint();
        }
        return LyricInk.Tint.of(tint);
    }

    /** Gibt den Schlüssel des Zeilenbilds zurück und lässt es bei Bedarf malen. */
    private static String art(Lyrics.Line line, LyricInk.Hand hand, LyricInk.Tint tint) {
        // The key includes hand, tint and the devFonts value, so a style change paints a new
        // image. Identical line text shares one image.
        String key = hand.name() + "|" + tint.name() + "|" + LyricInk.devFonts() + "|" + line.text();
        if (!ARTS.containsKey(key)) {
            List<int[]> words = new ArrayList<>();
            for (Lyrics.Word word : line.words()) {
                // Each word is passed as its from/to character range within the line.
                words.add(new int[]{word.from(), word.to()});
            }
            String text = line.text();
            // put appends the new entry at the end of access order, so it is the last to be
            // evicted.
            ARTS.put(key, new Art(CompletableFuture.supplyAsync(
                    () -> LyricInk.paint(text, words, hand, tint, LETTERS, ROW_CHARS), PAINTER)));
            // The least recently used image is evicted first, and release frees its texture slot.
            while (ARTS.size() > SLOTS) {
                Iterator<Map.Entry<String, Art>> iterator = ARTS.entrySet().iterator();
                Art eldest = iterator.next().getValue();
                iterator.remove();
                release(eldest);
            }
        } else {
            // In an access-ordered map, get moves the entry to the end.
            ARTS.get(key); // als zuletzt benutzt markieren
        }
        return key;
    }

    /**
     * Takes the lowest free slot and returns null when every slot is taken. The slot's id is
     * reused across images.
     */
    private static class_2960 upload(LyricInk.Painted painted) {
        int slot = -1;
        for (int i = 0; i < SLOTS; i++) {
            if (!TAKEN[i]) {
                slot = i;
                break;
            }
        }
        if (slot < 0) return null;
        if (TEXTURES[slot] == null) {
            TEXTURES[slot] = class_2960.method_60655("preiswaechter", "music/zeile_" + slot);
        }
        class_2960 id = TEXTURES[slot];
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), painted.width(),
                painted.height(), false);
        class_1011 image = texture.method_4525();
        int[] argb = painted.argb();
        for (int y = 0; y < painted.height(); y++) {
            for (int x = 0; x < painted.width(); x++) {
                // argb is row-major, one int per pixel.
                image.method_61941(x, y, argb[y * painted.width() + x]);
            }
        }
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
        // The slot counts as taken only after the texture has been registered under id.
        TAKEN[slot] = true;
        return id;
    }

    private static void release(Art art) {
        // cancel(false) stops a painting that has not started without interrupting one in
        // progress.
        art.painting.cancel(false);
        if (art.texture == null) return;
        for (int i = 0; i < SLOTS; i++) {
            // Freeing a slot is matched by id, since each slot's id is unique.
            if (art.texture.equals(TEXTURES[i])) {
                TAKEN[i] = false;
            }
        }
        art.texture = null;
    }

    /**
     * Clears line and word tracking but keeps the image cache, anchors and sides, so returning to
     * the same lyrics reuses painted images.
     */
    private static void reset() {
        line = -1;
        lineKey = null;
        previousKey = null;
        goneSince = -1L;
        lastWordLine = -1;
        lastWord = -1;
        FLOATING.clear();
        lyricsShown = null;
    }

    /** Weiss mit der gegebenen Deckkraft. */
    private static int colour(float alpha) {
        // The alpha goes into the top byte over white. For example, 0.5 gives 128 there.
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24 | 0xFFFFFF;
    }

    /**
     * Smoothstep on a clamped input. For example, 0.25 gives 0.15625, while 0 and 1 give 0 and 1.
     */
    private static float smooth(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }
}
