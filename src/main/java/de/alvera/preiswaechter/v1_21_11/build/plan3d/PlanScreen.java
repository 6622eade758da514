package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.util.math.vector.DoubleVector3;
import de.alvera.preiswaechter.build.MarketSearch;
import de.alvera.preiswaechter.build.PlanCamera;
import de.alvera.preiswaechter.build.PlanFilter;
import de.alvera.preiswaechter.build.PlanProgress;
import de.alvera.preiswaechter.render.HighlightMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8030;

/**
 * Was der Reiter zeigt, als Werte  die Zahlen für die Zeile unter dem Verlauf, der Schnitt
 * durch das Haus, die Stellung der Ansicht und die Blöcke, die fehlen.
 */
public final class PlanScreen {

    /** @param name block  @param item item-id  @param count anzahl  @param kind index der blockart */
    public record Need(String name, String item, int count, int kind) {
    }

    /** @param name bauplanname  @param size blöcke im plan  @param done fertig
     *  @param missing fehlend  @param wrong falsch  @param unseen noch nicht gesehen
     *  @param percent fertig-anteil in prozent  @param minY tiefe  @param maxY höhe
     *  @param width  breite  @param height höhe  @param length länge
     *  @param layer betrachteter-abschnitt-text  @param wholePercent gesamt-fertig-anteil, prozent */
    public record Summary(String name, int size, int done, int missing, int wrong, int unseen,
            int percent, int minY, int maxY, int width, int height, int length, String layer,
            int wholePercent) {
    }

    /** Der angeklickte Baustein, erklärt. */
    public record Picked(String name, String item, int x, int y, int z, String state, int kind,
            byte code, String actual) {
    }

    /** Blickwinkel und Zoom der 3D-Ansicht. */
    private static float yaw = -35f;
    /**
     * Same start values as FIRST_YAW and FIRST_PITCH, which reset brings back.
     */
    private static float pitch = 28f;
    private static float zoom = 1f;
    private static PlanFilter filter = PlanFilter.ALL;
    /** Ebene, bis zu der gezeichnet wird  2147483647, wenn der Regler am Oben steht. */
    private static int cut = Integer.MAX_VALUE;
    /** Ganzer Block, der heller gezeichnet wird, -1 ohne Erwählung. */
    private static int highlight = -1;
    /** Block, auf den geklickt wurde, dessen Erklärung steht unter dem Bild. */
    private static int picked = -1;
    /** Der Plan, für den Schnitt, Markierung, Auswahl und Blick gelten. */
    private static Object viewOf;
    /** Wann der angezeigte Fortschrittsstand zuletzt übernommen wurde. */
    private static long progressAt;
    /** Revision, die zuletzt sichtbar wurde  folgt dem Plan drei Sekunden nach, wenn er sich ändert. */
    private static int progressSeen;
    /** Gezählte Blöcke und wann  gezählt wird, wenn die Ansicht es will. */
    private static int[] counted;
    /**
     * countedShape leaves out the revision, so a changing plan within the same section still hits
     * the one-second cache.
     */
    private static long countedShape;
    private static long countedAt;
    private static long countedKey;

    /** Verschiebung des Bauplans auf der Fläche. */
    private static float panX;
    private static float panY;
    /** Ob der Spieler die Stellung verändert hat; nur dann liefert {@link #customView} Werte. */
    private static boolean custom;

    /** Was heller gezählt steht, gemerkt wie die übrigen Zähler. */
    private static Object litOf;
    private static class_2248 litBlock;
    private static int litRevision;

    private PlanScreen() {
    }

    /**
     * Der aktuelle Plan. Bei einem Wechsel werden Schnitt, Markierung, Auswahl und Blick
     * zurückgesetzt.
     */
    public static PlanBlocks plan() {
        final PlanBlocks plan = PlanTracker.plan();
        // The check is by identity: any new PlanBlocks object from the tracker counts as a switch
        // and resets the view, even for the same file.
        if (plan != viewOf) {
            viewOf = plan;
            cut = Integer.MAX_VALUE;
            highlight = -1;
            picked = -1;
            reset();
        }
        return plan;
    }

    /** Die angezeigte Fortschrittsrevision, höchstens alle drei Sekunden nachgezogen. */
    private static int progressShown(final PlanBlocks plan) {
        final long now = System.currentTimeMillis();
        // The revision is taken over at most every 3000 ms, so state() and thus the screen change
        // at most that often because of progress.
        if (plan != null && now - progressAt >= 3000) {
            progressAt = now;
            progressSeen = plan.progress().revision();
        }
        return progressSeen;
    }

    /** Kennzahl für alles, was der Reiter anzeigt. */
    public static int state() {
        final PlanBlocks plan = plan();
        // Each view setting goes into one hash with its own prime factor; if the number changes,
        // the tab has something new to show. Equal numbers can still come from different states.
        return System.identityHashCode(plan) * 31 + (PlanTracker.reading() ? 1 : 0)
                + PlanTracker.problem().hashCode() * 7 + picked * 13 + filter.ordinal() * 17 + highlight * 19
                + Arrays.hashCode(PlanTracker.layers()) * 23 + (real ? 29 : 0) + progressShown(plan) * 37;
    }

    public static boolean reading() {
        return PlanTracker.reading();
    }

    public static String problem() {
        return PlanTracker.problem();
    }

    /**
     * Pläne, die zu groß zum Lesen sind.
     *
     * @return bauplannamen
     */
    public static String[] tooBig() {
        return PlanTracker.tooBig();
    }

    public static Summary summary() {
        final PlanBlocks plan = plan();
        if (plan == null) {
            return null;
        }
        final int[] layers = PlanTracker.layers();
        final int[] tally = counts(plan, layers);
        return new Summary(plan.name, plan.size(), tally[2], tally[1], tally[3], tally[0],
                percent(tally), plan.minY, plan.maxY,
                plan.maxX - plan.minX + 1, plan.maxY - plan.minY + 1,
                plan.maxZ - plan.minZ + 1, layerName(layers), plan.progress().percent());
    }

    /**
     * Zählt die Blöcke nach Fortschritt, bei gewähltem Abschnitt nur die darin.
     *
     * @return ungesehen, fehlt, fertig, falsch
     */
    public static int[] counts(final PlanBlocks plan, final int[] layers) {
        final PlanProgress progress = plan.progress();
        if (layers == null) {
            return new int[] {
                    progress.count((byte) 0), progress.count((byte) 1),
                    progress.count((byte) 2), progress.count((byte) 3) };
        }
        // key includes the revision and shape does not: a changed revision is counted again, but
        // only once the previous count is at least 1000 ms old.
        final long key = progress.revision() * 31L + Arrays.hashCode(layers) + System.identityHashCode(plan) * 17L;
        // Bei gleichem Abschnitt und Plan wird höchstens einmal pro Sekunde neu gezählt.
        final long shape = Arrays.hashCode(layers) + System.identityHashCode(plan) * 17L;
        final long now = System.currentTimeMillis();
        if (key == countedKey || (shape == countedShape && counted != null && now - countedAt < 1000)) {
            // A copy is handed out so callers cannot change the cached array.
            return counted.clone();
        }
        countedShape = shape;
        countedAt = now;
        final int[] count = new int[4];
        // Array index equals the progress code 0 to 3: unseen, missing, done, wrong.
        for (int i = 0; i < plan.size(); i++) {
            final long at = plan.pos(i);
            if (PlanPicture.within(layers, class_2338.method_10061(at),
                    class_2338.method_10071(at), class_2338.method_10083(at))) {
                count[progress.get(i)]++;
            }
        }
        counted = count;
        countedKey = key;
        return count.clone();
    }

    /** Vergisst zwischengespeicherte Zählungen, den Plan der Ansicht und die Stellung. */
    static void forget() {
        counted = null;
        countedKey = 0L;
        litOf = null;
        litBlock = null;
        viewOf = null;
        cut = Integer.MAX_VALUE;
        highlight = -1;
        picked = -1;
        reset();
        PlanPicture.forget();
    }

    public static int percent(final int[] tally) {
        final int total = tally[0] + tally[1] + tally[2] + tally[3];
        // An empty selection counts as 100 percent. Rounding is down, so for example 2 done of 3
        // gives 66.
        return total == 0 ? 100 : (int) Math.floor(100.0 * tally[2] / total);
    }

    public static String layerName(final int[] layers) {
        if (layers == null) {
            return "";
        }
        // layers[0] is the axis, where 0 names x, 2 names z and anything else has no prefix;
        // layers[1] and layers[2] are the range.
        final String axis = layers[0] == 0 ? "x " : (layers[0] == 2 ? "z " : "");
        return layers[1] == layers[2] ? "Ebene " + axis + layers[1]
                : "Ebenen " + axis + layers[1] + " bis " + layers[2];
    }

    // Stellung

    public static PlanFilter filter() {
        return filter;
    }

    public static void filter(final PlanFilter next) {
        filter = next;
        // A new filter can hide the picked block, so the pick is cleared.
        picked = -1;
    }

    /** Bis zu welcher Ebene von unten, {@code Integer.MAX_VALUE} für alle. */
    public static int cut() {
        return cut;
    }

    public static void cut(final int level) {
        cut = level;
    }

    /**
     * Welcher Block heller stehen soll, {@code -1} für keiner. Ein zweiter Griff an dieselbe Zeile
     * nimmt ihn zurück.
     */
    public static int highlight() {
        return highlight;
    }

    public static void highlight(final int block) {
        // Choosing the highlighted block again turns the highlight off.
        highlight = highlight == block ? -1 : block;
    }

    public static void turn(final float dYaw, final float dPitch) {
        yaw = wrap(yaw + dYaw * 0.8f);
        // Pitch is held between -89 and 89 degrees, short of straight up or down; yaw is wrapped
        // instead.
        pitch = Math.max(-89f, Math.min(89f, pitch + dPitch * 0.6f));
        custom = true;
    }

    public static void zoom(final float steps) {
        // Each step scales zoom by 1.18, and zoom stays between 0.4 and 12; for example 2 steps
        // from 1 give about 1.39.
        zoom = Math.max(0.4f, Math.min(12f, zoom * (float) Math.pow(1.18, steps)));
        custom = true;
    }

    /** Den Bauplan um ein Stück auf der Fläche schieben, in Bildpunkten. */
    public static void pan(final float dx, final float dy, final int width, final int height) {
        final PlanBlocks plan = plan();
        if (plan == null) {
            return;
        }
        final int[] b = PlanPicture.box(plan, PlanTracker.layers());
        final PlanCamera cam = PlanCamera.of(b[0], b[1], b[2], b[3], b[4], b[5],
                yaw, pitch, zoom, width, height);
        // Pixels are divided by the camera's scale so the shift is held in plan units; with a
        // scale of 0 nothing moves.
        if (cam.fit > 0) {
            panX += dx / cam.fit;
            panY += dy / cam.fit;
            custom = true;
        }
    }

    /** Blick, Zoom, Schnitt und Verschiebung zurück auf den Anfang. */
    public static void reset() {
        // This also sets cut back to the top, so plan() switching plans clears the cut twice in a
        // row.
        yaw = FIRST_YAW;
        pitch = FIRST_PITCH;
        zoom = 1f;
        cut = Integer.MAX_VALUE;
        panX = 0;
        panY = 0;
        custom = false;
    }

    /**
     * Die vom Spieler gewählte Stellung (yaw, pitch, zoom, panX, panY), sonst {@code null}.
     */
    public static float[] customView() {
        return custom ? new float[] {yaw, pitch, zoom, panX, panY} : null;
    }

    /** Die Stellung, mit der der 3D-Reiter aufgeht. */
    public static final float FIRST_YAW = -35f;
    public static final float FIRST_PITCH = 28f;

    /** Den Winkel in den Bereich ±180 bringen. */
    private static float wrap(final float value) {
        // Java's % keeps the sign, so for example -190 stays -190 and then becomes 170.
        float out = value % 360f;
        if (out > 180f) {
            out -= 360f;
        } else if (out < -180f) {
            out += 360f;
        }
        return out;
    }

    // Bild

    /**
     * Zeichnet den Bauplan. Solange das Bild berechnet wird, steht ein Hinweis darüber.
     */
    public static void draw(final class_332 graphics, final int left, final int top,
            final int right, final int bottom, final class_8030 state) {
        final PlanBlocks plan = plan();
        if (plan == null) {
            return;
        }
        try {
            final int[] view = PlanTracker.layers();
            PlanPicture.submit(graphics, plan, left, top, right, bottom, state, yaw, pitch,
                    zoom, filter, view != null ? Integer.MAX_VALUE : cut, highlight, picked,
                    view, panX, panY, real);
            if (PlanPicture.drawing(plan)) {
                final class_327 font = class_310.method_1551().field_1772;
                final String text = "3D-Bild wird berechnet …";
                // The font height of 9 is taken as the text height so the notice sits centered
                // vertically.
                graphics.method_25303(font, text, (left + right - font.method_1727(text)) / 2,
                        (top + bottom - 9) / 2, 0xFF9AA3B5);
            }
        } catch (final LinkageError unsupported) {
            // Wo nicht gezeichnet werden kann, wenigstens ein Hinweis.
            graphics.method_25303(class_310.method_1551().field_1772,
                    "3D-Ansicht hier nicht verfügbar", left + 6, top + 6, 0xFFE4E7EE);
        }
    }

    /** Der markierte Block, im ganzen Plan nach Fortschritt gezählt.
     *  @param name blockname  @param counts ungesehen, fehlt, fertig, falsch */
    public record Marked(String name, int[] counts) { }

    public static Marked marked() {
        final PlanBlocks plan = plan();
        // The check against kinds.length guards against a highlight index left from an earlier
        // plan with more block types.
        if (plan == null || highlight < 0 || highlight >= plan.kinds.length) {
            return null;
        }
        // Nur neu zählen, wenn sich Plan, Block oder Revision geändert haben.
        final class_2248 block = plan.kinds[highlight].method_26204();
        final PlanProgress progress = plan.progress();
        // Counting covers the whole plan, not the chosen section, and reruns only when plan, block
        // or revision changes.
        if (litOf != plan || litBlock != block || litRevision != progress.revision()) {
            litOf = plan;
            litBlock = block;
            litRevision = progress.revision();
            litCounts = new int[4];
            for (int i = 0; i < plan.size(); i++) {
                if (plan.wanted(i).method_26204() == block) {
                    litCounts[progress.get(i)]++;
                }
            }
        }
        // A copy is returned so the cached counts stay unchanged.
        return new Marked(block.method_9518().getString(), litCounts.clone());
    }

    private static int[] litCounts = new int[4];

    /** Schalter für die Darstellung, wird an das Bild weitergegeben. */
    private static boolean real;

    public static boolean real() {
        return real;
    }

    public static void real(final boolean value) {
        real = value;
    }

    public static boolean zoomKey() {
        return class_310.method_1551().method_74188();
    }

    /**
     * Wählt den Block unter dem Mauszeiger, den dort am nächsten liegenden der gezeichneten
     * Bausteine, und nimmt den gleichen Griff zurück, der das Erwählen war.
     *
     * @param x maus-x in Bildpunkten, bezogen auf die linke obere Ecke des Bildfelds
     * @param y maus-y
     * @param width bildbreite
     * @param height bild-höhe
     */
    public static void pick(final float x, final float y, final int width, final int height) {
        final PlanBlocks plan = plan();
        if (plan == null) {
            return;
        }
        final int[] layers = PlanTracker.layers();
        final int[] b = PlanPicture.box(plan, layers);
        final PlanCamera cam = PlanCamera.of(
                b[0], b[1], b[2], b[3], b[4], b[5], yaw, pitch, zoom, width, height);
        final PlanProgress progress = plan.progress();
        // Zeiger auf Bildmitte, Verschiebung und Mitte des Plans beziehen.
        final float[] middle = PlanPicture.middle(plan, layers, yaw, pitch);
        // Mouse coordinates are taken relative to the image center, then panning and the plan
        // center are removed, scaled by cam.fit, for the camera's ray test.
        final int[] hit = cam.pick(x - width / 2.0 - (panX - middle[0]) * cam.fit,
                y - height / 2.0 - (panY - middle[1]) * cam.fit,
                (px, py, pz) -> {
                    final int i = plan.at(class_2338.method_10064(px, py, pz));
                    // Without a section the cut level limits what can be hit; with a section, the
                    // section does.
                    if (i < 0 || (layers == null && py > cut) || !PlanPicture.within(layers, px, py, pz)) {
                        return false;
                    }
                    final int c = filter.how(progress.get(i));
                    // Was nicht gezeichnet wird, kann auch nicht erwählt werden.
                    return c == 0 || c == 1 || (c == 2 && filter == PlanFilter.ALL);
                });
        final int now = hit == null ? -1 : plan.at(class_2338.method_10064(
                hit[0], hit[1], hit[2]));
        // Clicking the same block again clears the pick; a miss also sets it to -1.
        picked = now == picked ? -1 : now;
    }

    /** @return der angeklickte block, erklärt, sonst {@code null} */
    public static Picked picked() {
        final PlanBlocks plan = plan();
        if (plan == null || picked < 0 || picked >= plan.size()) {
            return null;
        }
        final class_2680 want = plan.wanted(picked);
        final long at = plan.pos(picked);
        final String state = switch (plan.progress().get(picked)) {
            case 2 -> "fertig";
            case 1 -> "fehlt";
            case 3 -> "falsch";
            default -> "noch nicht gesehen";
        };
        // Bei einem falschen Baustein nennen, was dort wirklich steht.
        String actualName = "";
        final byte code = plan.progress().get(picked);
        final class_638 level = class_310.method_1551().field_1687;
        // Code 3 with the right block but another state counts as wrongly rotated, and the actual
        // name is left empty.
        if (code == 3 && level != null) {
            final class_2680 there = level.method_8320(class_2338.method_10092(at));
            actualName = there.method_26204() == want.method_26204() ? "falsch gedreht"
                    : there.method_26204().method_9518().getString();
            if (there.method_26204() == want.method_26204()) {
                return new Picked(want.method_26204().method_9518().getString(), item(want.method_26204()),
                        class_2338.method_10061(at), class_2338.method_10071(at),
                        class_2338.method_10083(at), "falsch gedreht", plan.kind[picked], code, "");
            }
        }
        return new Picked(want.method_26204().method_9518().getString(), item(want.method_26204()),
                class_2338.method_10061(at),
                class_2338.method_10071(at),
                class_2338.method_10083(at), state, plan.kind[picked], code, actualName);
    }

    public static void unpick() {
        picked = -1;
    }

    /**
     * Die Blöcke mit dem gegebenen Fortschritt im gewählten Abschnitt, je Block gezählt, die
     * häufigsten zuerst.
     *
     * @return bedarf je block
     */
    public static List<Need> needs(final byte code) {
        final PlanBlocks plan = plan();
        if (plan == null) {
            return List.of();
        }
        final Map<class_2248, int[]> count = new HashMap<>();
        final PlanProgress progress = plan.progress();
        final int[] layers = PlanTracker.layers();
        for (int i = 0; i < plan.size(); i++) {
            final long at = plan.pos(i);
            if (progress.get(i) == code && PlanPicture.within(layers, class_2338.method_10061(at),
                    class_2338.method_10071(at), class_2338.method_10083(at))) {
                // The array holds the count and the first block-type index seen, where -1 means
                // none yet.
                final int[] tally = count.computeIfAbsent(plan.wanted(i).method_26204(), b -> new int[] {0, -1});
                tally[0]++;
                if (tally[1] < 0) {
                    tally[1] = plan.kind[i];
                }
            }
        }
        final List<Need> out = new ArrayList<>();
        for (final Map.Entry<class_2248, int[]> entry : count.entrySet()) {
            out.add(new Need(entry.getKey().method_9518().getString(), item(entry.getKey()),
                    entry.getValue()[0], entry.getValue()[1]));
        }
        // Sorted by count descending, ties by name, so the order stays stable between frames.
        out.sort(Comparator.<Need>comparingInt(n -> n.count).reversed().thenComparing(n -> n.name));
        return out;
    }

    /** Die Item-ID des Blocks, leer ohne Item. */
    private static String item(final class_2248 block) {
        final class_1792 item = block.method_8389();
        // Blocks without an item get an empty ID rather than null.
        return item == null ? ""
                : class_7923.field_41178.method_10221(item).toString();
    }

    /** Das Lichtsignal für den erwählten Block stellen. */
    public static void showInWorld() {
        final PlanBlocks plan = plan();
        if (plan == null || picked < 0 || picked >= plan.size()) {
            return;
        }
        beam(plan.pos(picked));
    }

    /**
     * Wählt den Baustein dieses Blocks mit dem gegebenen Fortschritt, der dem Spieler am nächsten
     * steht, und stellt dort das Lichtsignal.
     */
    public static void find(final int block, final byte code) {
        final PlanBlocks plan = plan();
        final class_746 player = class_310.method_1551().field_1724;
        if (plan == null || player == null || block < 0 || block >= plan.kinds.length) {
            return;
        }
        final class_2248 want = plan.kinds[block].method_26204();
        final PlanProgress progress = plan.progress();
        int bestI = -1;
        double best = Double.MAX_VALUE;
        // The search runs over the whole plan regardless of the section, using squared distance
        // from each block center to the player.
        for (int i = 0; i < plan.size(); i++) {
            if (progress.get(i) != code || plan.wanted(i).method_26204() != want) {
                continue;
            }
            final long at = plan.pos(i);
            final double dx = class_2338.method_10061(at) + 0.5 - player.method_23317();
            final double dy = class_2338.method_10071(at) + 0.5 - player.method_23318();
            final double dz = class_2338.method_10083(at) + 0.5 - player.method_23321();
            final double d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
                bestI = i;
            }
        }
        if (bestI >= 0) {
            picked = bestI;
            beam(plan.pos(bestI));
        }
    }

    /** Das Lichtsignal in der Welt, falls eines steht. */
    private static HighlightMarker shown;
    /** Wann es spätestens verschwindet. */
    private static long shownUntil;
    /** Seit wann es steht; in den ersten drei Sekunden zählt die Nähe des Spielers nicht. */
    private static long shownAt;
    private static final long SHOWN_MS = 90_000L;

    private static void beam(final long at) {
        // Only one signal at a time: any earlier one is removed first.
        clearBeam();
        shown = HighlightMarker.beam(class_2338.method_10061(at),
                class_2338.method_10071(at), class_2338.method_10083(at), 0xFFE14D);
        // The registry key holds the packed position, so a signal on the same block gets the same
        // key again.
        Laby.references().worldObjectRegistry()
                .register("preiswaechter_bauplan_" + at, shown);
        shownAt = System.currentTimeMillis();
        shownUntil = shownAt + SHOWN_MS;
    }

    private static void clearBeam() {
        if (shown != null) {
            shown.remove();
            shown = null;
        }
    }

    /**
     * Räumt das Lichtsignal ab, sobald der Spieler nah genug ist oder die Zeit um ist.
     */
    static void tick(final class_310 client) {
        if (shown == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        boolean arrived = false;
        // During the first 3 seconds nearness is ignored, so a signal set right by the player does
        // not vanish at once.
        if (client.field_1724 != null && now - shownAt > 3_000L) {
            final DoubleVector3 c = shown.position();
            final double dx = c.getX() - client.field_1724.method_23317();
            final double dy = c.getY() - client.field_1724.method_23318();
            final double dz = c.getZ() - client.field_1724.method_23321();
            // Within 2.5 blocks of the signal's position counts as arrived; squared values are
            // compared so no root is needed.
            arrived = dx * dx + dy * dy + dz * dz < 2.5 * 2.5;
        }
        if (arrived || now > shownUntil) {
            clearBeam();
        }
    }

    /**
     * Schickt den Suchbefehl für das Material des Bausteins, wenn es gültig ist und eine
     * Verbindung besteht.
     *
     * @param name materialname des bausteins
     */
    public static void toMarket(final String name) {
        final String material = MarketSearch.material(name);
        final class_310 client = class_310.method_1551();
        // The command is sent only with a valid material and an open server connection; otherwise
        // nothing happens.
        if (material != null && MarketSearch.valid(material) && client.method_1562() != null) {
            client.method_1562().method_45730(MarketSearch.command(material));
        }
    }
}
