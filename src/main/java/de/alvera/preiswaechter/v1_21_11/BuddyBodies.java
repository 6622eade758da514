/*
 * Builds the three-dimensional bodies of the companions and keeps each one after it is first
 * built. `of` picks a per-buddy builder that returns a BuddyShape made of named parts and boxes,
 * and each box carries a Paint that chooses a colour for every pixel of every face. `make` bakes
 * that shape into a class_630 root, paints it into four textures whose keys come from `own`, and
 * wraps model and keys in a Body. The capsule takes the same path through its own cache field, and
 * `sleepy` separately draws and registers one small 8x8 texture, once. The shared helpers (belly,
 * paw, eye, spotted, shell, pad, ore, moon) are reused across builders, so changing one changes
 * every companion that calls it.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.v1_21_11.BuddyShape.Face;
import de.alvera.preiswaechter.v1_21_11.BuddyShape.Paint;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;

/**
 * Die Begleiter als gebackene Körper: Modell aus Teilen und Kästen, dazu vier Texturen.
 */
final class BuddyBodies {

    /**
     * The private constructor keeps the class a holder of static builders and caches; nothing in
     * it creates an instance.
     */
    private BuddyBodies() {}

    /** Ein gebackener Körper mit seinen vier Texturen. */
    static final class Body {

        /**
         * Built by make from the baked root and whatever shape.find returns for that same root.
         */
        final BuddyModel model;

        /**
         * These four keys come from own() with the suffixes _skin, _alt, _glow and _white, and
         * make paints them with the indices 0, 1, 2 and 3 in that order.
         */
        final class_2960 skin;
        final class_2960 alt;
        final class_2960 glow;
        final class_2960 white;

        Body(BuddyModel model, class_2960 skin, class_2960 alt, class_2960 glow, class_2960 white) {
            this.model = model;
            this.skin = skin;
            this.alt = alt;
            this.glow = glow;
            this.white = white;
        }
    }

    /**
     * Cache filled lazily by of(). Because it is an EnumMap keyed by Buddy, each buddy has at most
     * one entry, so its textures are painted at most once per cache entry.
     */
    private static final Map<Buddy, Body> BODIES = new EnumMap<>(Buddy.class);

    /** Die Kapsel, einmal gebacken und danach wiederverwendet. */
    private static Body capsule;

    /** Augenfarbe und Lichtpunkt im Auge. */
    static final int EYE = 0xFF1A1622;
    /**
     * -1 has every bit set. It is non-zero, which eye() relies on, because its callers treat a
     * result of 0 as "not an eye pixel".
     */
    static final int SHINE = -1;

    /**
     * Returns the cached Body, building it on the first request. Later calls for the same buddy
     * return the same instance.
     */
    static Body of(Buddy buddy) {
        Body body = BODIES.get(buddy);
        if (body == null) {
            // Only the constants listed here have builders in this class. Every other constant
            // goes to the default branch and is shaped by BuddyCrew.shape, so a new enum value
            // needs no change here unless it gets its own builder.
            BuddyShape shape = switch (buddy) {
                case FOX -> fox();
                case BUNNY -> bunny();
                case PENGUIN -> penguin();
                case FIREFLY -> firefly();
                case BEAR -> bear();
                case TURTLE -> turtle();
                case HAMSTER -> hamster();
                case DRAGON -> dragon();
                case AXOLOTL -> axolotl();
                case GHOST -> ghost();
                case SALAMANDER -> salamander();
                case JELLYFISH -> jellyfish();
                case SQUIRREL -> squirrel();
                case MOLE -> mole();
                case ARMADILLO -> armadillo();
                case SHEEP -> sheep();
                case SPARROW -> sparrow();
                case ROBOT -> robot();
                case SEAL -> seal();
                default -> BuddyCrew.shape(buddy);
            };
            body = make(buddy.name().toLowerCase(Locale.ROOT), shape);
            // The body is stored only after make has returned. A builder or paint call that throws
            // therefore leaves no entry, and the next call tries again.
            BODIES.put(buddy, body);
        }
        return body;
    }

    /** Die Kapsel, beim ersten Aufruf gebacken. */
    static Body capsule() {
        // Same lazy pattern as of(), but held in its own field because the capsule is not a Buddy
        // constant. Its keys are "capsule_skin" through "capsule_white".
        if (capsule == null) {
            capsule = make("capsule", capsuleShape());
        }
        return capsule;
    }

    /**
     * The order is fixed: bake first, then paint the four keys, then build the model from the
     * baked root. The name alone decides the texture keys, so each body needs its own name or two
     * bodies would paint over the same keys.
     */
    private static Body make(String name, BuddyShape shape) {
        class_630 root = shape.bake();
        class_2960 skin = own(name + "_skin");
        class_2960 alt = own(name + "_alt");
        class_2960 glow = own(name + "_glow");
        class_2960 white = own(name + "_white");
        // The index passed to paint pairs with its key: 0 for skin, 1 for alt, 2 for glow and 3
        // for white, the same order as the Body constructor arguments.
        shape.paint(skin, 0);
        shape.paint(alt, 1);
        shape.paint(glow, 2);
        shape.paint(white, 3);
        // shape.find receives the root that was baked above, so the model and the parts looked up
        // for it come from one tree.
        return new Body(new BuddyModel(root, shape.find(root)), skin, alt, glow, white);
    }

    static class_2960 own(String path) {
        // Every key lives in the "preiswaechter" namespace under "buddy/". For example,
        // own("fox_glow") gives the path "buddy/fox_glow", and SLEEP uses the same scheme with
        // "sleep".
        return class_2960.method_60655("preiswaechter", "buddy/" + path);
    }

    // ───── malen ─────

    /** Fell mit hellerem Bauch auf der Vorderseite; Rand und obere Ecken bleiben Fellfarbe. */
    static Paint belly(int color, int light) {
        // Both colours become Paints once per call. The returned lambda then only decides, pixel
        // by pixel, which of the two to ask.
        Paint base = BuddyShape.fur(color);
        Paint bright = BuddyShape.fur(light);
        return (f, x, y, w, h, tx) -> {
            // The rim is the leftmost and rightmost columns plus the two pixels just inside them
            // on row 0. On a face six wide that is x = 0 and x = 5 on every row, plus (1, 0) and
            // (4, 0), which rounds the top corners of the light patch.
            boolean rim = x == 0 || x == w - 1 || (y == 0 && (x == 1 || x == w - 2));
            // Only the front face can get the lighter colour. The call is forwarded with unchanged
            // arguments, so either Paint sees the same coordinates and face.
            return f == Face.FRONT && !rim ? bright.at(f, x, y, w, h, tx)
                                           : base.at(f, x, y, w, h, tx);
        };
    }

    /** Pfote: Sohle und unterste Reihe der Seiten in Zehenfarbe, sonst Fell. */
    static Paint paw(int fur, int toe) {
        Paint base = BuddyShape.fur(fur);
        Paint toes = BuddyShape.fur(toe);
        return (f, x, y, w, h, tx) -> {
            // The bottom face is entirely toe colour. On the four side faces only the last row, y
            // = h − 1, is toe colour, and the top face never is. On a paw three high, rows 0 and 1
            // stay fur and row 2 turns toe colour.
            if (f == Face.BOTTOM || (f != Face.TOP && y == h - 1)) {
                return toes.at(f, x, y, w, h, tx);
            }
            return base.at(f, x, y, w, h, tx);
        };
    }

    /** Ob das Pixel in diesem Rechteck liegt. */
    static boolean in(int x, int y, int x0, int y0, int w, int h) {
        // The rectangle is half-open: it covers x0 to x0 + w − 1 and y0 to y0 + h − 1. So in(2, 3,
        // 1, 2, 2, 2) is true and in(3, 3, 1, 2, 2, 2) is false, and a width or height of zero
        // never matches.
        return x >= x0 && x < x0 + w && y >= y0 && y < y0 + h;
    }

    /**
     * Zwei gleich große Augen bei x0 und x1 auf Höhe y0, mit Lichtpunkt oben links;
     * außerhalb der Augen 0.
     */
    static int eye(int x, int y, int x0, int x1, int y0, int w, int h) {
        // The first eye is tested before the second, so if the two rectangles overlap the first
        // one wins. With eye(x, y, 1, 5, 1, 2, 2) the eyes cover columns 1–2 and 5–6 on rows 1–2,
        // with the shine at (1, 1) and (5, 1).
        if (in(x, y, x0, y0, w, h)) {
            return x == x0 && y == y0 ? SHINE : EYE;
        }
        if (in(x, y, x1, y0, w, h)) {
            return x == x1 && y == y0 ? SHINE : EYE;
        }
        // Callers compare the result with 0 and otherwise fall through to their own face colours.
        // This works because EYE and SHINE are both non-zero.
        return 0;
    }

    /** Fell mit vereinzelten Flecken, außer auf der Vorderseite. */
    static Paint spotted(int coat, int spot) {
        // The spot test scales the coordinates and seeds grain with the face ordinal plus 50, so
        // each face gets its own scatter. A pixel becomes a spot when grain exceeds 0.84.
        Paint base = BuddyShape.fur(coat);
        return (f, x, y, w, h, tx) -> f != Face.FRONT
                && BuddyShape.grain(x * 5, y * 3, f.ordinal() + 50) > 0.84f
                                       ? BuddyShape.shade(spot, 1.0f)
                                       : base.at(f, x, y, w, h, tx);
    }

    // ───── schlafen ─────

    /** Ein „Z“ in 8x8 für schlafende Begleiter. */
    static final class_2960 SLEEP = own("sleep");

    /**
     * Guards sleepy() so the texture is drawn and registered once. It is set before any work, so a
     * second call returns at once even if the first one threw part-way.
     */
    private static boolean slept;

    static void sleepy() {
        if (slept) {
            return;
        }
        slept = true;
        // An 8x8 texture whose label comes from a supplier. Its pixels are filled through the
        // object returned by method_4525, and only then is method_4524 called.
        class_1043 sleep = new class_1043(() -> "ChronoKit buddy/sleep", 8, 8, false);
        class_1011 px = sleep.method_4525();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The Z has two parts. The bars are rows 1 and 6 from x = 1 to x = 6. The diagonal
                // is x = 7 − y for rows 2 to 5, giving (5, 2), (4, 3), (3, 4) and (2, 5). Since &&
                // binds tighter than ||, these are two separate cases.
                boolean bow = (y == 1 || y == 6) && x >= 1 && x <= 6
                              || y >= 2 && y <= 5 && x == 7 - y;
                // Stroke pixels get -1 and all others get 0, so all 64 pixels are written
                // explicitly.
                px.method_61941(x, y, bow ? -1 : 0);
            }
        }
        sleep.method_4524();
        // Registration under the SLEEP key happens only after the pixels are written and
        // method_4524 has run.
        class_310.method_1551().method_1531().method_4616(SLEEP, sleep);
    }

    /** Hamster: großer Kopf mit Backen, Ohren mit farbigen Spitzen, ein geknickter Schwanz. */
    private static BuddyShape hamster() {
        // The six-digit colours are only passed into fur, paw, belly or shade. ink carries 0xFF in
        // its top byte because the muzzle, cheek and ear Paints return it as a pixel value
        // directly.
        int fur = 0xF2B33D;
        int light = 0xFFF0C8;
        int ink = 0xFF4FC8FF;
        BuddyShape shape = new BuddyShape();

        // The second argument of part names the parent part and is null for the legs and body. The
        // legs are rooted at y = 21 with boxes 3 high, so they end at 24, and the body box rises 6
        // from the same y = 21.
        shape.part("right_leg", null, -2, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, light));
        shape.part("left_leg", null, 2, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, light));
        shape.part("body", null, 0, 21, 0).box(-3.5f, -6, -3, 7, 6, 6, belly(fur, light));

        Paint face = BuddyShape.fur(fur);
        // The front is tested in a fixed order: eyes, cheeks, nose, mouth, then the light lower
        // muzzle. Because the nose (4, 4) and the mouth pixels (3, 5) and (5, 5) also lie inside
        // the muzzle area, they must be checked before it. The eyes span columns 1–2 and 6–7 on
        // rows 2–4, with the shine at their top-left pixels.
        Paint muzzle = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return face.at(f, x, y, w, h, tx);
            if (in(x, y, 1, 2, 2, 3) || in(x, y, 6, 2, 2, 3)) {
                return x == 1 && y == 2 || x == 6 && y == 2 ? SHINE : EYE;
            }
            if (y >= 5 && (x <= 1 || x >= 7)) return ink;            // Wangen
            if (x == 4 && y == 4) return 0xFFFF8FA8;                  // Näschen
            if (y == 5 && (x == 3 || x == 5)) return 0xFF6A3A20;      // das Mündchen
            if (y >= 4 && x >= 2 && x <= 6) {
                return BuddyShape.shade(light, 0.97f + 0.05f * BuddyShape.grain(x, y, 3));
            }
            return face.at(f, x, y, w, h, tx);
        };
        // zweite Schicht: nur die Wangen
        Paint cheek = (f, x, y, w, h, tx) -> f == Face.FRONT && y >= 5 && (x <= 1 || x >= 7)
                ? ink : 0;
        // The head gets the full muzzle Paint plus a second layer. The second layer's test matches
        // the muzzle's cheek test exactly, so both layers mark the same cheek pixels in ink.
        shape.part("head", "body", 0, -6, 0).box(-4.5f, -7, -4.5f, 9, 7, 8, muzzle, cheek);

        // Ohren aus zwei Stücken, die obere Kante in Wangenfarbe
        Paint earFace = (f, x, y, w, h, tx) -> f == Face.TOP || (f != Face.BOTTOM && y == 0)
                ? ink : face.at(f, x, y, w, h, tx);
        // earTip repeats earFace's test but returns 0 elsewhere. The second layer therefore holds
        // only the top face and the top row of the upper ear piece.
        Paint earTip = (f, x, y, w, h, tx) -> f == Face.TOP || (f != Face.BOTTOM && y == 0)
                ? ink : 0;
        // Each ear is two boxes: a plain 2x2 stub, and a wider 3x2 piece above it painted with
        // earFace and earTip. The trailing value is 0.25 for the right ear and −0.25 for the left,
        // and the upper piece starts at −2.5 on the right but −0.5 on the left, so it widens
        // toward the outside on each side.
        shape.part("right_ear", "head", -3, -7, 0, 0, 0, 0.25f)
                .box(-1, -2, -0.5f, 2, 2, 1, face).box(-2.5f, -4, -0.5f, 3, 2, 1, earFace, earTip);
        shape.part("left_ear", "head", 3, -7, 0, 0, 0, -0.25f)
                .box(-1, -2, -0.5f, 2, 2, 1, face).box(-0.5f, -4, -0.5f, 3, 2, 1, earFace, earTip);

        // The arms attach at x = ±3.5, which is half the body box's width of 7. Their boxes start
        // at −2 on the right and at 0 on the left, so each extends away from the body.
        shape.part("right_arm", "body", -3.5f, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(fur, light));
        shape.part("left_arm", "body", 3.5f, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(fur, light));

        // der Schwanz aus drei Stücken, die Spitze in Wangenfarbe
        shape.part("tail", "body", 0, -1.5f, 3, 0.5f, 0, 0)
                .box(-0.5f, -3, 0, 1, 3, 1, face)
                .box(0.5f, -5, 0, 1, 3, 1, face)
                .box(-0.5f, -7, 0, 1, 2, 1, BuddyShape.flat(ink), BuddyShape.flat(ink));
        return shape;
    }

    /** Fuchs: buschiger Schwanz mit heller Spitze, spitze Ohren, dunkle Pfoten. */
    private static BuddyShape fox() {
        // tip carries 0xFF in its top byte because tuft returns it as a pixel value directly,
        // while brush passes it through shade.
        int fur = 0xE8622A;
        int belly = 0xFFE6C8;
        int paw = 0x4A2A20;
        int tip = 0xFFFFC23A;
        BuddyShape shape = new BuddyShape();
        Paint coat = BuddyShape.fur(fur);
        Paint cream = BuddyShape.fur(belly);

        // One paw Paint serves both legs; the arms each build their own from the same two colours.
        Paint leg = paw(fur, paw);
        shape.part("right_leg", null, -1.8f, 21, 0.5f).box(-1, 0, -1, 2, 3, 2, leg);
        shape.part("left_leg", null, 1.8f, 21, 0.5f).box(-1, 0, -1, 2, 3, 2, leg);

        // Bauch mit heller Brust
        Paint body = (f, x, y, w, h, tx) -> f == Face.FRONT && y <= 3
                && Math.abs(x * 2 + 1 - w) <= 2 * (4 - y) ? cream.at(f, x, y, w, h, tx)
                                                            : coat.at(f, x, y, w, h, tx);
        // On the front's rows 0 to 3, the chest keeps pixels where |2x + 1 − w| ≤ 2(4 − y). For a
        // front six wide, rows 0 and 1 allow every column. Row 2 gives |2x − 5| ≤ 4, so x = 1 to
        // 4. Row 3 gives ≤ 2, so only x = 2 and 3. The result is a downward-pointing cream wedge.
        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, body);

        // Kopf: Augen und helle Wangen vorn
        Paint head = (f, x, y, w, h, tx) -> {
            // The front holds eyes at columns 1–2 and 5–6 on rows 2–3, with the shine at (1, 2)
            // and (5, 2). From row 4 down, the outer two columns on each side (x ≤ 1 and x ≥ 6)
            // turn cream.
            if (f == Face.FRONT) {
                if (in(x, y, 1, 2, 2, 2) || in(x, y, 5, 2, 2, 2)) {
                    return x == 1 && y == 2 || x == 5 && y == 2 ? SHINE : EYE;
                }
                if (y >= 4 && (x <= 1 || x >= 6)) return cream.at(f, x, y, w, h, tx);
            }
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -6, -3.5f, 8, 6, 7, head);

        // Schnauze mit dunkler Nase
        Paint snout = (f, x, y, w, h, tx) ->
                f == Face.FRONT && x == 1 && y == 0 ? EYE : cream.at(f, x, y, w, h, tx);
        // The nose is the single front pixel (1, 0), drawn in the eye colour; every other snout
        // pixel is cream.
        shape.part("muzzle", "head", 0, -2, -3.5f).box(-1.5f, -1, -2, 3, 2, 2, snout);

        // Ohren: spitz zulaufend, vorn mit einem helleren Streifen in der Mitte
        Paint ear = (f, x, y, w, h, tx) -> {
            // The switch cuts the ear's outline. On the front and back, rows 0 and 1 show only
            // column 1. The sides show only from row 2 down, the top never shows, and the bottom
            // always does; hidden pixels return 0. As an enum switch expression with no default,
            // it must name every Face constant, so adding one stops this from compiling.
            boolean shown = switch (f) {
                case FRONT, BACK -> y >= 2 || x == 1;
                case SIDE_A, SIDE_B -> y >= 2;
                case TOP -> false;
                case BOTTOM -> true;
            };
            if (!shown) return 0;
            // Below the tip row, the middle column of the front takes the paw colour brightened by
            // 1.3, forming the inner stripe.
            return f == Face.FRONT && x == 1 && y >= 1 ? BuddyShape.shade(paw, 1.3f)
                                                       : coat.at(f, x, y, w, h, tx);
        };
        // Both ears share the same box and Paint; only the x offset and the trailing value, 0.12
        // against −0.12, are mirrored.
        shape.part("right_ear", "head", -2.5f, -6, -0.5f, 0, 0, 0.12f).box(-1.5f, -4, -0.5f, 3, 4, 1, ear);
        shape.part("left_ear", "head", 2.5f, -6, -0.5f, 0, 0, -0.12f).box(-1.5f, -4, -0.5f, 3, 4, 1, ear);

        // der Stirnbüschel, oben heller
        Paint tuft = (f, x, y, w, h, tx) -> y == 0 && f != Face.BOTTOM
                ? 0xFFFFE07A : tip;
        // tuft is passed as both layers, so the tuft appears in the second layer as well,
        // including its brighter top row.
        shape.part("tuft", "head", 0, -6, -1).box(-1, -2, -1, 2, 2, 2, tuft, tuft);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(fur, paw));
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(fur, paw));

        // der Schwanz, die Spitze in eigener Farbe
        Paint brush = (f, x, y, w, h, tx) -> BuddyShape.shade(tip,
                0.9f + 0.2f * BuddyShape.grain(x, y, f.ordinal()));
        // The tail is a 5x5x7 box in plain coat, followed by a 4x4x2 box starting at z = 7 that
        // continues it and is painted with brush on both layers. The two trailing values 0.7 and
        // 0.55 apply to the whole tail part.
        shape.part("tail", "body", 0, -2, 2.5f, 0.7f, 0.55f, 0)
                .box(-2.5f, -2.5f, 0, 5, 5, 7, coat)
                .box(-2, -2, 7, 4, 4, 2, brush, brush);
        return shape;
    }

    /** Schildkröte: gestufter Panzer auf dem Rücken, gestreifter Bauch, Flossenarme. */
    private static BuddyShape turtle() {
        int skin = 0x5ED0C8;
        int belly = 0xF4E3A0;
        BuddyShape shape = new BuddyShape();

        Paint leg = BuddyShape.fur(skin);
        shape.part("right_leg", null, -2, 21, 0).box(-1.5f, 0, -1.5f, 3, 3, 3, leg);
        shape.part("left_leg", null, 2, 21, 0).box(-1.5f, 0, -1.5f, 3, 3, 3, leg);

        // der Bauch mit zwei dunkleren Streifen
        Paint chest = (f, x, y, w, h, tx) -> f != Face.FRONT || x == 0 || x == w - 1
                ? leg.at(f, x, y, w, h, tx)
                : BuddyShape.shade(belly, y == 2 || y == 4 ? 0.86f : 0.98f + 0.04f * BuddyShape.grain(x, y, 5));
        // On the chest, every face but the front, and the front's outer columns, stays plain skin.
        // Rows 2 and 4 of the inner front are shaded to 0.86 to form the two stripes, while the
        // other rows vary slightly with grain. The shell tiers that follow sit at z = 0, 4, 6 and
        // 8 with depths 4, 2, 2 and 2, so each starts where the previous one ends, and their
        // widths fall 12, 9, 6, 3.
        shape.part("body", null, 0, 21, 0).box(-3.5f, -6, -3, 7, 6, 6, chest);

        // der Panzer: vier Stufen, nach hinten kleiner
        shape.part("shell", "body", 0, -3, 3, 0.35f, 0, 0)
                .box(-6, -5.5f, 0, 12, 10, 4, shell(0))
                .box(-4.5f, -4, 4, 9, 8, 2, shell(1))
                .box(-3, -3, 6, 6, 6, 2, shell(2))
                .box(-1.5f, -1.5f, 8, 3, 3, 2, shell(3));

        // The eyes are 2x3 at columns 1–2 and 5–6 from row 2, and they are checked first. Row 5
        // then holds the cheeks at the outer two columns on each side and the mouth at x = 3 and
        // 4.
        Paint head = (f, x, y, w, h, tx) -> {
            if (f == Face.FRONT) {
                if (in(x, y, 1, 2, 2, 3) || in(x, y, 5, 2, 2, 3)) {
                    return x == 1 && y == 2 || x == 5 && y == 2 ? SHINE : EYE;
                }
                if (y == 5 && (x <= 1 || x >= 6)) return 0xFFFF9AB0;    // die Wangen
                if (y == 5 && (x == 3 || x == 4)) return 0xFF2A7A74;    // das Mündchen
            }
            return leg.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -7, -3.5f, 8, 7, 7, head);

        // The arms are flippers: one unit wide and three deep, in plain skin with no paw
        // colouring.
        shape.part("right_arm", "body", -3.5f, -5, -0.5f).box(-1, 0, -1.5f, 1, 4, 3, leg);
        shape.part("left_arm", "body", 3.5f, -5, -0.5f).box(0, 0, -1.5f, 1, 4, 3, leg);

        // A short 1x1x2 stub at the body's back, in plain skin.
        shape.part("tail", "body", 0, -0.5f, 3).box(-0.5f, -0.5f, 0, 1, 1, 2, leg);
        return shape;
    }

    /**
     * Each tier index gets its own Paint. The grain is sampled 31 columns further per tier so
     * neighbouring tiers do not repeat each other's pattern, and tier 3 skips the panes and is
     * dark throughout.
     */
    private static Paint shell(int plate) {
        // schräges Muster aus hellen und dunklen Feldern; die letzte Stufe ist ganz dunkel
        int light = 0xF8D2B8;
        int dark = 0xD9826A;
        return (f, x, y, w, h, tx) -> {
            float grain = 0.95f + 0.08f * BuddyShape.grain(x + plate * 31, y, f.ordinal());
            if (plate == 3) return BuddyShape.shade(dark, grain);
            // A pixel is a dark pane when x + y + 2·plate is a multiple of four, so the panes run
            // diagonally and shift by two per tier. For plate 1, (2, 0) gives 4 and is dark, while
            // (3, 0) gives 5 and is light. floorMod keeps the test valid even if the sum were
            // negative.
            boolean pane = Math.floorMod(x + y + plate * 2, 4) == 0;
            return BuddyShape.shade(pane ? dark : light, grain);
        };
    }

    /** Axolotl: breiter Kopf, äußere Kiemen, ein Seerosenblatt mit Blüte als Hut. */
    private static BuddyShape axolotl() {
        int skin = 0x9BE3B0;
        int belly = 0xD6F5DC;
        int gill = 0xFF6FA8;
        BuddyShape shape = new BuddyShape();

        Paint leg = BuddyShape.fur(skin);
        shape.part("right_leg", null, -2, 21, 0).box(-1, 0, -1, 2, 3, 2, leg);
        shape.part("left_leg", null, 2, 21, 0).box(-1, 0, -1, 2, 3, 2, leg);
        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, belly(skin, belly));

        // The eyes are two rows tall at x = 1 and x = 7 with no shine pixel, and they are checked
        // before the cheeks at (1, 4) and (7, 4). The smile is the corners (2, 3) and (6, 3) plus
        // row 4 from x = 3 to 5.
        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return leg.at(f, x, y, w, h, tx);
            if ((x == 1 || x == 7) && (y == 2 || y == 3)) return EYE;
            if (y == 4 && (x == 1 || x == 7)) return 0xFFFF9AC0;  // Wange
            if (y == 3 && (x == 2 || x == 6) || y == 4 && x >= 3 && x <= 5) return 0xFF2E6B45; // das Lächeln
            return leg.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4.5f, -6, -3.5f, 9, 6, 7, head);

        // drei Kiemen je Seite, gefächert
        Paint gill3 = BuddyShape.fur(gill);
        Paint gillTip = BuddyShape.flat(0xFF803050);
        // For i = 0, 1, 2 the gills sit at y = −5, −3 and −1. The right gill takes flare[i] and
        // the left takes −flare[i], so the fan is mirrored. The index in each name keeps the six
        // part names distinct.
        float[] flare = {0.6f, 0.0f, -0.6f};
        for (int i = 0; i < 3; i++) {
            shape.part("gill_r" + i, "head", -4.5f, -5 + i * 2, 0, 0, 0, flare[i])
                    .box(-3, -0.5f, -0.5f, 3, 1, 1, gill3, gillTip);
            shape.part("gill_l" + i, "head", 4.5f, -5 + i * 2, 0, 0, 0, -flare[i])
                    .box(0, -0.5f, -0.5f, 3, 1, 1, gill3, gillTip);
        }

        // The hat hangs from the head, the flower from the hat, and each petal from the flower, so
        // the offsets of the bloom add up along that chain.
        shape.part("hat", "head", 0, -6, 0, 0, 0, 0.12f)
                .box(-5, -1, -4.5f, 10, 1, 9, pad());
        // die Blüte auf dem Blatt: Mitte und vier Blütenblätter
        shape.part("flower", "hat", 1, -1, 0).box(-1, -2, -1, 2, 2, 2, BuddyShape.flat(0xFFFFE066), BuddyShape.flat(0xFFB09030));
        // The petal's top row is a pale tip, and the rest is grainy petal colour. flowerVein is
        // the flat second layer for every petal.
        Paint flowerLeaf = (f, x, y, w, h, tx) -> y == 0 && f != Face.BOTTOM
                ? 0xFFFFD0EA
                : BuddyShape.shade(0xFF9AD0, 0.95f + 0.08f * BuddyShape.grain(x, y, f.ordinal()));
        Paint flowerVein = BuddyShape.flat(0xFF602848);
        // Two petals sit at z = ±1 with boxes 2 wide and 1 deep, and two sit at x = ±1 with boxes
        // 1 wide and 2 deep, so each faces outward from the flower.
        shape.part("petal0", "flower", 0, -1, -1).box(-1, -3, -0.5f, 2, 3, 1, flowerLeaf, flowerVein);
        shape.part("petal1", "flower", 0, -1, 1).box(-1, -3, -0.5f, 2, 3, 1, flowerLeaf, flowerVein);
        shape.part("petal2", "flower", -1, -1, 0).box(-0.5f, -3, -1, 1, 3, 2, flowerLeaf, flowerVein);
        shape.part("petal3", "flower", 1, -1, 0).box(-0.5f, -3, -1, 1, 3, 2, flowerLeaf, flowerVein);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 3, 2, leg);
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 3, 2, leg);

        // ein flacher Ruderschwanz, an den Seiten in Bauchfarbe
        Paint tail = (f, x, y, w, h, tx) -> BuddyShape.shade(
                f == Face.SIDE_A || f == Face.SIDE_B ? belly : skin,
                0.95f + 0.06f * BuddyShape.grain(x, y, 9));
        // The tail is a 1x4x6 blade. Its two side faces use the belly colour and every other face
        // uses skin, with a light grain.
        shape.part("tail", "body", 0, -1.5f, 2.5f, 0.25f, 0, 0).box(-0.5f, -2, 0, 1, 4, 6, tail);
        return shape;
    }

    /** Das Seerosenblatt — mit Adern und einem Ausschnitt, die Ecken abgerundet. */
    private static Paint pad() {
        return (f, x, y, w, h, tx) -> {
            // A corner is any of the four pixels where an outer column meets an outer row; the top
            // and bottom faces leave these empty.
            boolean corner = (x == 0 || x == w - 1) && (y == 0 || y == h - 1);
            if (f == Face.TOP) {
                // On the top, the corners and a notch at columns 5–6, rows 0–3, return 0, cutting
                // the notch out of the leaf.
                if (corner || x >= 5 && x <= 6 && y <= 3) return 0;   // der Ausschnitt
                // Veins follow column 4, row 4 and both diagonals through (4, 4). For example, (1,
                // 1) gives |−3| = |−3| and is a vein, while (2, 1) gives 2 against 3 and is leaf.
                boolean vein = x == 4 || y == 4 || Math.abs(x - 4) == Math.abs(y - 4);
                float g = 0.95f + 0.10f * BuddyShape.grain(x, y, 4);
                return BuddyShape.shade(vein ? 0x2E7D32 : 0x4CAF50, g);
            }
            // The bottom is a brighter plain leaf with the same empty corners. The four side faces
            // are plain vein colour.
            if (f == Face.BOTTOM) return corner ? 0 : BuddyShape.shade(0x4CAF50, 1.15f);
            return BuddyShape.shade(0x2E7D32, 1.0f);
        };
    }

    /** Geist: ein Laken mit gezacktem Saum, vorn das Gesicht. */
    private static BuddyShape ghost() {
        // eye carries 0xFF in its top byte because the face Paint returns it as a pixel value
        // directly.
        int body = 0xEDE6FF;
        int shade = 0xD2C8F0;
        int eye = 0xFF1C1830;
        BuddyShape shape = new BuddyShape();

        Paint laken = (f, x, y, w, h, tx) -> {
            float g = 0.97f + 0.05f * BuddyShape.grain(x, y, f.ordinal());
            // senkrechte Falten in dunklerem Ton an den Seiten
            boolean zipfel = f != Face.TOP && f != Face.BOTTOM && Math.floorMod(x, 3) == 2;
            // The darker folds fall on every third column, x = 2, 5, 8 and so on, and only on the
            // four side faces.
            return BuddyShape.shade(zipfel ? shade : body, g);
        };
        // The body is rooted at y = 22. The hem part sits at the body's own origin and is made of
        // four strips 2 wide, starting at x = −4, −2, 0 and 2, with heights 2, 1, 2, 1, which
        // makes the edge ragged.
        shape.part("body", null, 0, 22, 0).box(-4, -6, -4, 8, 6, 8, laken);

        // der Saum ist nicht gerade: abwechselnd lange und kurze Streifen
        shape.part("hem", "body", 0, 0, 0)
                .box(-4, 0, -4, 2, 2, 8, laken)
                .box(-2, 0, -4, 2, 1, 8, laken)
                .box(0, 0, -4, 2, 2, 8, laken)
                .box(2, 0, -4, 2, 1, 8, laken);

        // das Gesicht nur auf der Vorderseite: zwei Augenfenster und ein Mund
        Paint face = (f, x, y, w, h, tx) -> {
            // Faces other than the front are plain sheet; the front is tested in order: eye
            // windows, mouth, cheeks, then sheet.
            if (f != Face.FRONT) return laken.at(f, x, y, w, h, tx);
            // Each window is 3 wide and 4 tall, from (1, 1) and (5, 1). round marks their corners
            // in columns 1, 3, 5, 7 on rows 1 and 4, and those pixels stay sheet colour.
            boolean window = in(x, y, 1, 1, 3, 4) || in(x, y, 5, 1, 3, 4);
            // die Ecken der Fenster bleiben frei, damit sie rund wirken
            boolean round = (x == 1 || x == 3 || x == 5 || x == 7) && (y == 1 || y == 4);
            if (window && !round) return eye;
            // der Mund: offen mit Zunge oder nur ein Punkt
            if (tx) {
                // With tx set, the mouth is open: row 6 from x = 2 to 6, the corners (2, 5) and
                // (6, 5), and row 7 from 3 to 5 with the tongue at (4, 7). Without tx the mouth is
                // the single pixel (4, 6).
                if (y == 6 && x >= 2 && x <= 6 || y == 5 && (x == 2 || x == 6)) return eye;
                if (y == 7 && x >= 3 && x <= 5) return x == 4 ? 0xFFFF7FA8 : eye;   // die Zunge
            } else if (x == 4 && y == 6) return eye;
            // Wangen
            if (y == 5 && (x <= 1 || x >= 7)) return 0xFFFFC0E0;
            return laken.at(f, x, y, w, h, tx);
        };
        // zweite Schicht: helle Punkte in den Augen
        Paint cheek = (f, x, y, w, h, tx) ->
                f == Face.FRONT && (x == 2 || x == 6) && (y == 2 || y == 3)
                        ? 0xFFB89CFF : 0;
        // The second layer lights only (2, 2), (2, 3), (6, 2) and (6, 3), all inside the eye
        // windows. The extra 7x1x7 box sits on top of the 9-wide head as a narrower cap.
        shape.part("head", "body", 0, -6, 0).box(-4.5f, -8, -4.5f, 9, 8, 9, face, cheek)
                .box(-3.5f, -9, -3.5f, 7, 1, 7, laken);

        // die Arme sind Stummel
        shape.part("right_arm", "body", -4, -5, -0.5f).box(-2, 0, -1, 2, 3, 2, laken);
        // Both arms are 2x3x2 stubs in sheet colour, attached at the body's sides at x = ±4.
        shape.part("left_arm", "body", 4, -5, -0.5f).box(0, 0, -1, 2, 3, 2, laken);

        // ein kleiner Zipfel hinten am Kopf
        shape.part("tail", "head", 0, -8.5f, 3).box(-0.5f, -0.5f, 0, 1, 1, 2, laken);
        return shape;
    }

    /**
     * Salamander — gefleckt, mit heller Kehle, einer Kerze auf dem Kopf und einer winzigen Flamme.
     */
    private static BuddyShape salamander() {
        int lavaBase = 0xF26A3C;
        int belly = 0xFFD27A;
        int spot = 0xB8401E;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(lavaBase);
        // spots is built once and shared by the head's non-front faces and the tail's first box.
        Paint spots = spotted(lavaBase, spot);
        shape.part("right_leg", null, -1.8f, 21, 0.5f).box(-1, 0, -1, 2, 3, 2, paw(lavaBase, spot));
        shape.part("left_leg", null, 1.8f, 21, 0.5f).box(-1, 0, -1, 2, 3, 2, paw(lavaBase, spot));

        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, belly(lavaBase, belly));

        // Kopf: vorn Gesicht, sonst gefleckt
        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return spots.at(f, x, y, w, h, tx);
            // The eyes cover columns 1–2 and 5–6 on rows 1–2, and they take precedence over the
            // smile and cheeks.
            int e = eye(x, y, 1, 5, 1, 2, 2); if (e != 0) return e;
            // The smile is row 4 from x = 2 to 5, with raised corners at (1, 3) and (6, 3).
            if (y == 4 && x >= 2 && x <= 5 || y == 3 && (x == 1 || x == 6)) return 0xFF7A2410; // das Lachen
            if (y == 4 && (x == 0 || x == 7)) return BuddyShape.shade(belly, 1.0f);  // die Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -6, -4, 8, 6, 7, head);

        // eine Kerze auf dem Kopf
        Paint wax = (f, x, y, w, h, tx) -> BuddyShape.shade(
                f != Face.TOP && x == 0 && y <= 1 ? 0xFFFFFF : 0xFFF0D8,
                0.96f + 0.05f * BuddyShape.grain(x, y, f.ordinal()));
        // The candle sits on the head at y = −6, the head box's top edge. The wax's left column is
        // lighter on its top two rows, except on the top face.
        shape.part("candle", "head", 0, -6, -0.5f).box(-1, -3, -1, 2, 3, 2, wax);
        // The wick Paint is used as both layers: the top row is pale on every face but the bottom,
        // and the rest is the deeper flame colour.
        Paint wick = (f, x, y, w, h, tx) -> y == 0 && f != Face.BOTTOM ? 0xFFFFF0A0 : 0xFFFFA030;
        shape.part("flame", "candle", 0, -3, 0).box(-1, -2, -1, 2, 2, 2, wick, wick);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(lavaBase, spot));
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(lavaBase, spot));

        // ein gefleckter Schwanz mit farbiger Spitze
        shape.part("tail", "body", 0, -1, 2.5f, 0.35f, 0.45f, 0)
                .box(-1.5f, -1.5f, 0, 3, 3, 5, spots)
                .box(-1, -1, 5, 2, 2, 3, BuddyShape.fur(0xFFB040), BuddyShape.flat(0xFF804010));
        return shape;
    }

    /** Qualle: ein Schirm mit Krone, vier Tentakel und zwei Fäden als Arme. */
    private static BuddyShape jellyfish() {
        int bell = 0xFFB0DC;
        int deep = 0xE88AC0;
        int bright = 0xFFF0FA;
        BuddyShape shape = new BuddyShape();
        // The body part has no box. It only supplies an anchor at y = 15 from which the head,
        // tentacles and arms hang, and the tentacles, 6 long, end at 21.
        shape.part("body", null, 0, 15, 0);

        // Schirm: nach unten dunkler, vereinzelte helle Tupfen, die Unterseite satt
        Paint shade = (f, x, y, w, h, tx) -> {
            // The bottom face takes the deep colour at 0.9 with no dots and no gradient.
            if (f == Face.BOTTOM) return BuddyShape.shade(deep, 0.9f);
            boolean dot = BuddyShape.grain(x * 3, y * 5, f.ordinal() + 11) > 0.86f;
            // The brightness falls by up to 0.08 from the top row to the last. The h > 2 guard
            // avoids dividing by h − 1 = 0 on one-row faces, and it also exempts two-row faces. On
            // a face six high, row 5 loses the full 0.08.
            float g = 0.97f + 0.06f * BuddyShape.grain(x, y, f.ordinal())
                      - (h > 2 ? 0.08f * y / (h - 1) : 0);
            return BuddyShape.shade(dot ? bright : bell, g);
        };
        Paint crown = (f, x, y, w, h, tx) -> f != Face.BOTTOM
                && BuddyShape.grain(x * 3, y * 5, f.ordinal() + 11) > 0.86f ? 0xFF7FE8FF : 0;

        // The crown layer uses the same grain test as the dots in shade, so on the faces where the
        // dots appear, the second layer lights exactly those pixels.
        Paint flesh = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return shade.at(f, x, y, w, h, tx);
            // The eyes cover columns 2–3 and 5–6 on rows 2–3, with the shine at (2, 2) and (5, 2).
            // The cheeks at (1, 4) and (7, 4) and the mouth at (4, 4) follow.
            int e = eye(x, y, 2, 5, 2, 2, 2); if (e != 0) return e;
            if (y == 4 && (x == 1 || x == 7)) return 0xFFFF7FB0;
            if (y == 4 && x == 4) return 0xFF8A3A6A;
            return BuddyShape.shade(bell, 0.98f + 0.04f * BuddyShape.grain(x, y, 2));
        };
        // The head is a 9x6x9 dome under a 7x1x7 top. Both boxes take crown as their second layer.
        shape.part("head", "body", 0, 0, 0).box(-4.5f, -6, -4.5f, 9, 6, 9, flesh, crown)
                .box(-3.5f, -7, -3.5f, 7, 1, 7, shade, crown);

        // Krone: drei durchscheinende Würfel auf dem Scheitel
        Paint crownBody = (f, x, y, w, h, tx) ->
                x == 0 && y == 0 && f != Face.BOTTOM ? 0xF0FFFFFF : 0xB0C8F4FF;
        // crownBody returns values whose top bytes, 0xF0 and 0xB0, are below 0xFF, unlike most
        // returned colours here. Only (0, 0) on non-bottom faces gets the brighter of the two.
        Paint crownRim = BuddyShape.flat(0xFF5AA0C0);
        // The three cubes are staggered in x, y and z so they do not sit in one line.
        shape.part("crown", "head", 0, -7, 0)
                .box(-2.5f, -2, -1, 2, 2, 2, crownBody, crownRim)
                .box(0.5f, -2.5f, -0.5f, 2, 2, 2, crownBody, crownRim)
                .box(-1, -3.5f, 0.5f, 2, 2, 2, crownBody, crownRim);

        // Tentacle and arm threads alternate by row: even rows bright, odd rows bell colour.
        Paint tentacle = (f, x, y, w, h, tx) -> BuddyShape.shade(y % 2 == 0 ? bright : bell, 0.98f);
        // Each pair is an x and z offset on the body. The first two tentacles sit further out at z
        // = 2.5, the other two closer in at z = 3.5.
        float[][] feet = {{-2.5f, 2.5f}, {2.5f, 2.5f}, {-1, 3.5f}, {1, 3.5f}};
        for (int i = 0; i < feet.length; i++) {
            shape.part("tentacle" + i, "body", feet[i][0], 0, feet[i][1])
                    .box(-0.5f, 0, -0.5f, 1, 6, 1, tentacle);
        }
        // zwei Fäden vorn an den Seiten als Arme
        shape.part("right_arm", "body", -3, 0, -2.5f).box(-0.5f, 0, -0.5f, 1, 5, 1, tentacle);
        // The two arm threads hang at the front (z = −2.5), 5 long instead of the tentacles' 6.
        shape.part("left_arm", "body", 3, 0, -2.5f).box(-0.5f, 0, -0.5f, 1, 5, 1, tentacle);
        return shape;
    }

    /** Eichhörnchen: gestreifte Mütze, Nagezähne und ein großer buschiger Schwanz. */
    private static BuddyShape squirrel() {
        int fur = 0xC8783A;
        int cream = 0xFFE8C8;
        int cap = 0x8A5A2E;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(fur);
        Paint pale = BuddyShape.fur(cream);
        shape.part("right_leg", null, -1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, cream));
        shape.part("left_leg", null, 1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, cream));
        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, belly(fur, cream));

        Paint skull = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // The eyes are three rows tall: columns 1–2 and 5–6 on rows 1–3, with the shine at (1,
            // 1) and (5, 1).
            int e = eye(x, y, 1, 5, 1, 2, 3); if (e != 0) return e;
            // Nase und die Zähne darunter
            if (y == 4 && (x == 3 || x == 4)) return 0xFF4A2A1A;
            // The teeth are (3, 5) and (4, 5) in -1. They come after the nose and before the cheek
            // test, so the cheeks cannot cover them.
            if (y == 5 && (x == 3 || x == 4)) return -1;
            // The pale cheeks cover the outer two columns on each side from row 4 down.
            if (y >= 4 && (x <= 1 || x >= 6)) return pale.at(f, x, y, w, h, tx);       // die hellen Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -6, -3.5f, 8, 6, 7, skull);

        // Mütze im Schachbrett aus hell und dunkel, mit Knopf
        Paint bark = (f, x, y, w, h, tx) -> BuddyShape.shade(cap,
                 Math.floorMod(x + y, 2) == 0 ? 0.82f : 1.05f);
        // The cap alternates 0.82 and 1.05 brightness by the parity of x + y, a checkerboard. The
        // second box is a 1x1x1 knob on top in a flat colour.
        shape.part("cap", "head", 0, -6, 0).box(-4.5f, -2, -4, 9, 2, 8, bark)
                .box(-0.5f, -3, -0.5f, 1, 1, 1, BuddyShape.flat(0xFF5A3A1E));

        // The ears sit at the head's corners. The trailing value is −0.5 on the right and 0.5 on
        // the left, the opposite sign from the hamster's ears.
        shape.part("right_ear", "head", -4, -6, -0.5f, 0, 0, -0.5f).box(-1, -2, -0.5f, 2, 2, 1, coat);
        shape.part("left_ear", "head", 4, -6, -0.5f, 0, 0, 0.5f).box(-1, -2, -0.5f, 2, 2, 1, coat);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(fur, cream));
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(fur, cream));

        // der hohe buschige Schwanz, oben hell
        Paint tail = (f, x, y, w, h, tx) -> y <= 1 && f != Face.BOTTOM
                ? BuddyShape.shade(cream, 0.97f)
                : BuddyShape.shade(0xD88A4A, 0.93f + 0.1f * BuddyShape.grain(x, y, f.ordinal() + 3));
        // The tail is a 5x10x4 box with a 4x3x4 cap starting at y = −12, which overlaps it by one
        // row. The pale top applies to rows 0 and 1 of each box separately.
        shape.part("tail", "body", 0, -1, 2.5f, -0.2f, 0, 0.35f).box(-2.5f, -10, 0, 5, 10, 4, tail)
                                                               .box(-2, -12, -1.5f, 4, 3, 4, tail);
        return shape;
    }

    /** Maulwurf: Schnauze mit Nase, kleine Augen, große Grabtatzen vorn. */
    private static BuddyShape mole() {
        int fur = 0x8C7CA8;
        int belly = 0xB8A8D0;
        int claw = 0xFFB0B8;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(fur);
        shape.part("right_leg", null, -1.8f, 21, 0).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, claw));
        shape.part("left_leg", null, 1.8f, 21, 0).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, claw));
        shape.part("body", null, 0, 21, 0).box(-3.5f, -6, -3, 7, 6, 6, belly(fur, belly));

        // breiter Kopf mit zugekniffenen Augen
        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // The eyes are drawn as two caret shapes: the peaks are (1, 2) and (7, 2), and the
            // feet are (0, 3), (2, 3), (6, 3) and (8, 3).
            if (y == 3 && (x == 0 || x == 2 || x == 6 || x == 8) || y == 2 && (x == 1 || x == 7)) {
                return EYE;
            }
            if (y == 4 && (x == 0 || x == 8)) return 0xFFFF9AB8;    // Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4.5f, -6, -3.5f, 9, 6, 7, head);

        // die Schnauze mit der Nase dran
        shape.part("snout", "head", 0, -1.5f, -3.5f).box(-1.5f, -1.5f, -2, 3, 2, 2, BuddyShape.fur(0xB8A0C8));
        // The nose is one colour, with a single -1 pixel at (0, 0). Its second layer is a flat
        // copy of the same colour.
        Paint nose = (f, x, y, w, h, tx) -> x == 0 && y == 0 ? -1 : 0xFF4FE8F0;
        shape.part("nose", "snout", 0, -0.5f, -2).box(-1, -1, -1, 2, 2, 1, nose, BuddyShape.flat(0xFF4FE8F0));

        // die Grabtatzen, größer als die übrigen Arme
        shape.part("right_arm", "body", -3.5f, -5, -0.5f).box(-2.5f, 0, -1.5f, 3, 4, 3, paw(fur, claw));
        // The digging paws are 3x4x3 where most arms are 2x4x2. Their boxes run from −2.5 to 0.5
        // on the right and −0.5 to 2.5 on the left, so each reaches half a unit back over the body
        // edge.
        shape.part("left_arm", "body", 3.5f, -5, -0.5f).box(-0.5f, 0, -1.5f, 3, 4, 3, paw(fur, claw));

        shape.part("tail", "body", 0, -1, 3).box(-0.5f, -0.5f, 0, 1, 1, 2, BuddyShape.flat(0xFFFFB0B8));
        return shape;
    }

    /** Gürteltier: steinerner Panzer mit Erzkörnern, Helm und gepanzerter Schwanz. */
    private static BuddyShape armadillo() {
        int carapace = 0xE8C8A8;
        int plate = 0xF8E4D0;
        int dark = 0xB89878;
        BuddyShape shape = new BuddyShape();

        Paint flesh = BuddyShape.fur(carapace);
        // rock and gems come from separate ore calls but test the same grain sample. The gem
        // grains of the second layer therefore sit exactly on the gem pixels of the base.
        Paint rock = ore(false);
        Paint gems = ore(true);
        shape.part("right_leg", null, -2, 21, 0).box(-1, 0, -1, 2, 3, 2, paw(carapace, dark));
        shape.part("left_leg", null, 2, 21, 0).box(-1, 0, -1, 2, 3, 2, paw(carapace, dark));
        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, belly(carapace, plate));

        // der Panzer auf dem Rücken
        shape.part("shell", "body", 0, -3, 0.5f).box(-4, -3.5f, -2, 8, 7, 6, rock, gems)
                .box(-3.5f, -4.5f, -1.5f, 7, 1, 5, rock, gems);

        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return flesh.at(f, x, y, w, h, tx);
            // The eyes cover columns 1–2 and 4–5 on rows 1–2; the cheeks at (0, 3) and (6, 3)
            // follow.
            int e = eye(x, y, 1, 4, 1, 2, 2); if (e != 0) return e;
            if (y == 3 && (x == 0 || x == 6)) return 0xFFFF9AB8;
            return flesh.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -1).box(-3.5f, -5, -3.5f, 7, 5, 6, head);
        // Schnauze mit dunkler Nasenkante
        Paint snout = (f, x, y, w, h, tx) -> f == Face.FRONT && y == 0
                ? 0xFF6A4A3A : flesh.at(f, x, y, w, h, tx);
        // Only the snout's front top row takes the dark edge; all other pixels are plain body
        // colour.
        shape.part("snout", "head", 0, -1.5f, -3.5f).box(-1, -1, -2, 2, 2, 2, snout);
        // die Ohren, vorn innen rosa
        Paint ear = (f, x, y, w, h, tx) -> f == Face.FRONT && y >= 1
                ? 0xFFFFA0B0 : flesh.at(f, x, y, w, h, tx);
        // The ear's front is pink from row 1 down; row 0 and every other face stay body colour.
        // The trailing value is 0.3 and −0.3.
        shape.part("right_ear", "head", -2.5f, -5, 0, 0, 0, 0.3f).box(-1, -3, -0.5f, 2, 3, 1, ear);
        shape.part("left_ear", "head", 2.5f, -5, 0, 0, 0, -0.3f).box(-1, -3, -0.5f, 2, 3, 1, ear);

        // der Helm auf dem Scheitel
        shape.part("helm", "head", 0, -5, 0.5f).box(-2.5f, -1, -2.5f, 5, 1, 4, rock, gems);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 3, 2, paw(carapace, dark));
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 3, 2, paw(carapace, dark));

        // der gepanzerte Schwanz
        shape.part("tail", "body", 0, -1, 3.5f, 0.6f, 0, 0).box(-1, -1, 0, 2, 2, 4, rock, gems);
        return shape;
    }

    /** Gestein mit Fugen und seltenen bunten Erzkörnern; als Auflage nur die Körner. */
    private static Paint ore(boolean overlay) {
        int stone = 0x8A8A96;
        int seam = 0x6E6E7A;
        int[] gems = {0xFFD84A, 0x6FF0FF, 0x4AE07A, 0xFF4A4A};
        return (f, x, y, w, h, tx) -> {
            // Gems and seams both depend on this grain sample. The scaled coordinates and the seed
            // offset of 21 keep it apart from the plain grain used for brightness.
            float grain = BuddyShape.grain(x * 7, y * 3, f.ordinal() + 21);
            if (grain > 0.9f) {
                // The gem colour index is the grain times 1000, truncated, modulo 4. A grain of
                // 0.937 gives 937 % 4 = 1, the second entry. The OR adds 0xFF as the top byte,
                // since the table holds six-digit values and the result is returned directly.
                return 0xFF000000 | gems[(int) (grain * 1000.0f) % gems.length];
            }
            // In overlay mode, everything that is not a gem returns 0.
            if (overlay) return 0;
            // The seams run vertically on the side faces (every third column, x ≡ 2 mod 3) and
            // horizontally on the top and bottom (y ≡ 2 mod 3).
            boolean fuge = f != Face.TOP && f != Face.BOTTOM
                    ? Math.floorMod(x, 3) == 2 : Math.floorMod(y, 3) == 2;
            return BuddyShape.shade(fuge ? seam : stone,
                    0.95f + 0.08f * BuddyShape.grain(x, y, f.ordinal()));
        };
    }

    /** Pinguin: weißer Bauch und Gesicht, Schnabel und Füße orange, ein gestreifter Schal. */
    private static BuddyShape penguin() {
        int back = 0x2A3550;
        int white = 0xF4F8FF;
        int beak = 0xFFFFA030;
        int scarf = 0xE04848;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(back);
        // The feet are 1 high at y = 23, so they end at 24, and the body is rooted at the same y =
        // 23 and rises 8.
        shape.part("right_leg", null, -1.5f, 23, 0).box(-1, 0, -2, 2, 1, 3, BuddyShape.flat(beak));
        shape.part("left_leg", null, 1.5f, 23, 0).box(-1, 0, -2, 2, 1, 3, BuddyShape.flat(beak));

        // der weiße Bauch, unten an den Ecken abgerundet
        Paint body = (f, x, y, w, h, tx) -> f == Face.FRONT && x >= 1 && x <= w - 2
                && y >= 1 && (y != h - 1 || x != 1 && x != w - 2)
                ? BuddyShape.shade(white, 0.97f + 0.04f * BuddyShape.grain(x, y, 6))
                : coat.at(f, x, y, w, h, tx);
        // The white belly covers the front's columns 1 to w − 2 from row 1 down, minus the two
        // bottom corners. For a front 7 wide and 8 high, that is columns 1–5 on rows 1–7, without
        // (1, 7) and (5, 7).
        shape.part("body", null, 0, 23, 0).box(-3.5f, -8, -3, 7, 8, 6, body);

        // das weiße Gesicht mit Augen und Wangen
        Paint head = (f, x, y, w, h, tx) -> {
            // The face mask is columns 1–5 and rows 1–5 on the front, minus its top corners (1, 1)
            // and (5, 1). Everything outside it is coat.
            boolean mask = f == Face.FRONT && x >= 1 && x <= 5 && y >= 1 && y <= 5
                    && (y != 1 || x != 1 && x != 5);
            if (!mask) return coat.at(f, x, y, w, h, tx);
            // The eyes are one column wide and two rows tall, at x = 2 and 4 on rows 2–3, with no
            // shine pixel.
            if ((x == 2 || x == 4) && (y == 2 || y == 3)) return EYE;
            if (y == 4 && (x == 1 || x == 5)) return 0xFFFFA8C0;   // Wangen
            return BuddyShape.shade(white, 1.0f);
        };
        shape.part("head", "body", 0, -8, -0.5f).box(-3.5f, -6, -3.5f, 7, 6, 7, head);
        shape.part("beak", "head", 0, -2.5f, -3.5f).box(-1, -0.5f, -1.5f, 2, 1, 2, BuddyShape.flat(beak));
        // The tuft is a 1x2x1 spike on top of the head in coat colour.
        shape.part("tuft", "head", 0, -6, -0.5f).box(-0.5f, -2, -0.5f, 1, 2, 1, coat);

        // der Schal mit hellen Streifen, oben schräg versetzt
        Paint stripes = (f, x, y, w, h, tx) -> BuddyShape.shade(
                Math.floorMod(x + (f == Face.TOP ? y : 0), 3) == 0 ? 0xF4F0F0 : scarf,
                0.96f + 0.06f * BuddyShape.grain(x, y, f.ordinal()));
        // A pixel is a light stripe when x, plus y on the top face only, is a multiple of three.
        // On the sides the stripes are vertical, while on the top they slant: (1, 2) gives 3 and
        // is light, (1, 1) gives 2 and is scarf.
        shape.part("scarf", "body", 0, -8, 0).box(-4, -0.5f, -3.5f, 8, 2, 7, stripes);
        // The scarf end hangs from the scarf rather than the body, so it follows the scarf's
        // offsets.
        shape.part("scarf_end", "scarf", 2.5f, 1.5f, -3.5f, 0.15f, 0, -0.2f).box(-1, 0, -0.5f, 2, 4, 1, stripes);

        // Flügel als Arme
        shape.part("right_arm", "body", -3.5f, -7, -0.5f).box(-1, 0, -1.5f, 1, 5, 3, coat);
        shape.part("left_arm", "body", 3.5f, -7, -0.5f).box(0, 0, -1.5f, 1, 5, 3, coat);
        // The wings are 1x5x3 slabs at the body's sides; the tail is a flat 2x1x2 piece behind.
        shape.part("tail", "body", 0, -1, 3).box(-1, -0.5f, 0, 2, 1, 2, coat);
        return shape;
    }

    /** Hase: lange Ohren, ein Mond auf der Stirn, ein runder weißer Schwanz. */
    private static BuddyShape bunny() {
        int fur = 0xF2EAFF;
        int inner = 0xD8A0FF;
        int moon = 0xFFFFE07A;
        int toe = 0xFFD0E8;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(fur);
        shape.part("right_leg", null, -1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, toe));
        shape.part("left_leg", null, 1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, toe));
        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, belly(fur, 0xFFFFFF));

        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // The moon is checked before the eyes. It only uses rows 0–1 and the eyes start at row
            // 2, so the two never overlap.
            if (moon(x, y)) return moon;
            int e = eye(x, y, 1, 5, 2, 2, 2);
            // The bunny recolours eye()'s result. SHINE becomes its own light value and EYE
            // becomes its own dark value, which is why it compares with SHINE instead of returning
            // e.
            if (e != 0) return e == SHINE ? 0xFFF0D8FF : 0xFF3A1A5A;
            if (y == 4 && (x == 3 || x == 4)) return 0xFFFF9AC0;          // Näschen
            if (y == 4 && (x == 0 || x == 7)) return BuddyShape.shade(inner, 1.1f);   // Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        // zweite Schicht: nur der Mond
        Paint glow = (f, x, y, w, h, tx) -> f == Face.FRONT && moon(x, y) ? moon : 0;
        // The second layer repeats moon(), so only the moon's four pixels appear there.
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -6, -3.5f, 8, 6, 7, head, glow);

        // lange Ohren, vorn innen farbig
        Paint ear = (f, x, y, w, h, tx) -> f == Face.FRONT && y >= 1 && y <= h - 2
                ? BuddyShape.shade(inner, 1.05f) : coat.at(f, x, y, w, h, tx);
        // The ears are 2x7x1. The inner colour covers the front's rows 1 to h − 2, leaving the top
        // and bottom rows in fur.
        shape.part("right_ear", "head", -2, -6, 0, 0, 0, 0.12f).box(-1, -7, -0.5f, 2, 7, 1, ear);
        shape.part("left_ear", "head", 2, -6, 0, 0, 0, -0.12f).box(-1, -7, -0.5f, 2, 7, 1, ear);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(fur, toe));
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(fur, toe));
        // The tail is a 3x3x2 white block behind the body.
        shape.part("tail", "body", 0, -1, 2.5f).box(-1.5f, -1.5f, 0, 3, 3, 2, BuddyShape.fur(0xFFFFFF));
        return shape;
    }

    /** Die Mondsichel auf der Stirn des Hasen. */
    private static boolean moon(int x, int y) {
        // The crescent is (2, 0) and (5, 0) above (3, 1) and (4, 1), a shallow U of four pixels.
        return y == 0 && (x == 2 || x == 5) || y == 1 && (x == 3 || x == 4);
    }

    /** Schaf: wolliger Körper mit vereinzelten Blüten, dunkle Beine, grauer Kopf. */
    private static BuddyShape sheep() {
        int wool = 0xFFF2FA;
        int face = 0xC8B8E0;
        int hoof = 0x5C4E72;
        BuddyShape shape = new BuddyShape();

        // fleece and blossoms share the same grain test with seed ordinal + 61, so the blossom
        // layer lights exactly the blossom pixels of the base.
        Paint fleece = (f, x, y, w, h, tx) -> BuddyShape.grain(x * 5, y * 7, f.ordinal() + 61) > 0.94f
                ? 0xFFFFE07A : BuddyShape.shade(wool, 0.92f + 0.1f * BuddyShape.grain(x, y, f.ordinal() + 2));
        Paint blossoms = (f, x, y, w, h, tx) -> BuddyShape.grain(x * 5, y * 7, f.ordinal() + 61) > 0.94f
                ? 0xFFFFE07A : 0;
        Paint skin = BuddyShape.fur(face);
        shape.part("right_leg", null, -2, 22, 0).box(-1, 0, -1, 2, 2, 2, BuddyShape.fur(hoof));
        shape.part("left_leg", null, 2, 22, 0).box(-1, 0, -1, 2, 2, 2, BuddyShape.fur(hoof));
        // The wool is four boxes: the 9x7x8 trunk, a 7x1x6 top, and two 1x4x5 side puffs at x =
        // −5.5 and 4.5, just outside the trunk's edges at ±4.5.
        shape.part("body", null, 0, 22, 0).box(-4.5f, -7, -4, 9, 7, 8, fleece, blossoms)
                .box(-3.5f, -8, -3, 7, 1, 6, fleece, blossoms)
                .box(-5.5f, -5.5f, -2.5f, 1, 4, 5, fleece, blossoms)
                .box(4.5f, -5.5f, -2.5f, 1, 4, 5, fleece, blossoms);

        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return skin.at(f, x, y, w, h, tx);
            // The eyes cover columns 1–2 and 4–5 on rows 1–2. The cheeks at (0, 3) and (6, 3) and
            // the nose at (3, 3) follow.
            int e = eye(x, y, 1, 4, 1, 2, 2); if (e != 0) return e;
            if (y == 3 && (x == 0 || x == 6)) return 0xFFFF9AC8;   // Wangen
            if (y == 3 && x == 3) return 0xFF5C4E72;               // Nase
            return skin.at(f, x, y, w, h, tx);
        };
        // The head hangs at z = −4, the trunk's front edge, with a box 4 deep, so it juts forward
        // from the wool.
        shape.part("head", "body", 0, -6, -4).box(-3.5f, -4, -3, 7, 5, 4, head);
        shape.part("tuft", "head", 0, -4, -0.5f).box(-3.5f, -2, -2, 7, 2, 4, fleece, blossoms);
        // The ears stick out sideways as 2x1x1 slabs, with the trailing value −0.5 on the right
        // and 0.5 on the left.
        shape.part("right_ear", "head", -3.5f, -2.5f, -1, 0, 0, -0.5f)
                .box(-2, -0.5f, -0.5f, 2, 1, 1, skin);
        shape.part("left_ear", "head", 3.5f, -2.5f, -1, 0, 0, 0.5f).box(0, -0.5f, -0.5f, 2, 1, 1, skin);
        // The arms use fleece as their only layer, so unlike the trunk and tuft they get no
        // blossom second layer.
        shape.part("right_arm", "body", -4.5f, -4, -2).box(-2, 0, -1, 2, 3, 2, fleece);
        shape.part("left_arm", "body", 4.5f, -4, -2).box(0, 0, -1, 2, 3, 2, fleece);
        return shape;
    }

    /** Drache: gerippter Bauch, Flügel, und auf dem Kopf noch die Eierschale. */
    private static BuddyShape dragon() {
        int scales = 0x8C78F0;
        int belly = 0xFFE8A0;
        int wing = 0xC0B0FF;
        int toe = 0xFFF0D0;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(scales);
        shape.part("right_leg", null, -1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(scales, toe));
        shape.part("left_leg", null, 1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(scales, toe));

        // der Bauch, in Reihen abwechselnd dunkler
        Paint body = (f, x, y, w, h, tx) -> f == Face.FRONT && x >= 1 && x <= w - 2
                ? BuddyShape.shade(belly, y % 2 == 1 ? 0.88f : 1.0f) : coat.at(f, x, y, w, h, tx);
        // On the front's inner columns, odd rows darken to 0.88, giving belly ridges; the outer
        // columns and the other faces are scales.
        shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5f, 6, 6, 5, body);

        // Kopf: offene Augen oder zugekniffene Winkel
        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // With tx the eyes are squeezed: (1, 1), (2, 2), (1, 3) form one chevron and (6, 1),
            // (5, 2), (6, 3) its mirror. Without tx, eye() draws open 2x2 eyes at columns 1–2 and
            // 5–6.
            if (tx) {
                if (x == 1 && (y == 1 || y == 3) || x == 2 && y == 2 || x == 6 && (y == 1 || y == 3)
                        || x == 5 && y == 2) {
                    return EYE;
                }
            } else {
                int e = eye(x, y, 1, 5, 1, 2, 2);
                if (e != 0) return e;
            }
            // The cheeks at (0, 3) and (7, 3) are drawn in both eye modes.
            if (y == 3 && (x == 0 || x == 7)) return 0xFFFFA0C8;   // Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -6, -4, 8, 6, 7, head);

        // Schnauze mit zwei Nasenlöchern
        Paint snout = (f, x, y, w, h, tx) -> f == Face.FRONT && y == 0 && (x == 1 || x == 2)
                ? 0xFF3A2A6A : coat.at(f, x, y, w, h, tx);
        // The nostrils are (1, 0) and (2, 0) on the snout's front.
        shape.part("snout", "head", 0, -1.5f, -4).box(-2, -1.5f, -2, 4, 3, 2, snout);

        // die Eierschale auf dem Kopf, unten gezackt und gesprenkelt
        Paint eggshell = (f, x, y, w, h, tx) -> {
            // On the four side faces, the odd columns of the last row return 0, which gives the
            // shell a jagged lower edge.
            if (f != Face.TOP && f != Face.BOTTOM && y == h - 1 && x % 2 == 1) return 0;
            // A pixel is a speckle when grain with seed ordinal + 31 exceeds 0.9.
            boolean dot = BuddyShape.grain(x * 5, y * 7, f.ordinal() + 31) > 0.9f;
            return BuddyShape.shade(dot ? 0xA8D8F0 : 0xFFFAF0, 0.97f + 0.04f * BuddyShape.grain(x, y, f.ordinal()));
        };
        // The eggshell sits on the head at its top edge (y = −6), 7x3x7 inside the 8-wide head.
        shape.part("shell", "head", 0, -6, -0.5f).box(-3.5f, -3, -3.5f, 7, 3, 7, eggshell);

        // Flügel in abwechselnden Streifen
        Paint wings = (f, x, y, w, h, tx) -> BuddyShape.shade(x % 2 == 0 ? scales : wing,
                0.95f + 0.06f * BuddyShape.grain(x, y, f.ordinal()));
        // The wings attach at the back (z = 2.5) and extend outward, right from −5 to 0 and left
        // from 0 to 5. Their two trailing values are mirrored in sign.
        shape.part("right_wing", "body", -1.5f, -5, 2.5f, 0, 0.5f, 0.25f).box(-5, -1, 0, 5, 4, 1, wings);
        shape.part("left_wing", "body", 1.5f, -5, 2.5f, 0, -0.5f, -0.25f).box(0, -1, 0, 5, 4, 1, wings);

        shape.part("right_arm", "body", -3, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(scales, toe));
        shape.part("left_arm", "body", 3, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(scales, toe));
        // The tail is a 2x2x5 coat box ending in a 3x1x2 belly-coloured tip at z = 5.
        shape.part("tail", "body", 0, -1, 2.5f, 0.3f, 0.3f, 0).box(-1, -1, 0, 2, 2, 5, coat)
                .box(-1.5f, -0.5f, 5, 3, 1, 2, BuddyShape.fur(belly));
        return shape;
    }

    /** Spatz: heller Bauch, Schirmmütze, dunkle Flügelspitzen. */
    private static BuddyShape sparrow() {
        int feathers = 0xB07A4A;
        int belly = 0xFFE8C8;
        int dark = 0x6A4A2E;
        int cap = 0x3F6FD8;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(feathers);
        // The legs are thin 1x2x2 flat-coloured pieces at y = 22; the body is rooted at the same
        // 22.
        shape.part("right_leg", null, -1.2f, 22, 0).box(-0.5f, 0, -1, 1, 2, 2, BuddyShape.flat(0xFFE08040));
        shape.part("left_leg", null, 1.2f, 22, 0).box(-0.5f, 0, -1, 1, 2, 2, BuddyShape.flat(0xFFE08040));
        shape.part("body", null, 0, 22, 0).box(-3.5f, -7, -3, 7, 7, 6, belly(feathers, belly));

        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // The eyes cover columns 1–2 and 4–5 on rows 1–2. The -1 cheeks at columns 0 and 6 on
            // rows 3–4 follow.
            int e = eye(x, y, 1, 4, 1, 2, 2); if (e != 0) return e;
            if (y >= 3 && y <= 4 && (x == 0 || x == 6)) return -1;   // helle Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -7, -0.5f).box(-3.5f, -6, -3.5f, 7, 6, 7, head);
        shape.part("beak", "head", 0, -2.5f, -3.5f).box(-1, -0.5f, -2, 2, 1, 2, BuddyShape.flat(0xFFFFC040));

        // die Mütze mit einem Abzeichen vorn und einem Schirm
        Paint hat = (f, x, y, w, h, tx) -> f == Face.FRONT && x == 3 && y == 0
                ? 0xFFFFD84A : BuddyShape.shade(cap, 0.96f + 0.06f * BuddyShape.grain(x, y, f.ordinal()));
        Paint badge = (f, x, y, w, h, tx) -> f == Face.FRONT && x == 3 && y == 0
                ? 0xFFFFD84A : 0;
        // The hat's badge pixel (3, 0) is repeated in the second layer. The second box is a 4x1x2
        // brim starting at z = −5, forward of the crown's front at −3.
        shape.part("cap", "head", 0, -6, 0).box(-3.5f, -2, -3, 7, 2, 6, hat, badge)
                .box(-2, -0.5f, -5, 4, 1, 2, BuddyShape.fur(0x2A4A9A));

        // Flügel mit dunkler unterer Kante
        Paint wing = (f, x, y, w, h, tx) -> y >= h - 1 ? BuddyShape.shade(dark, 1.0f)
                : coat.at(f, x, y, w, h, tx);
        // The wing's last row, y ≥ h − 1, is dark on every face, including the whole top and
        // bottom if they are one row high.
        shape.part("right_arm", "body", -3.5f, -6, -0.5f).box(-1, 0, -2, 1, 4, 4, wing);
        shape.part("left_arm", "body", 3.5f, -6, -0.5f).box(0, 0, -2, 1, 4, 4, wing);
        // The tail is a flat 3x1x3 dark piece; its trailing value 0.6 is the same as the turtle's
        // shell value used elsewhere, 0.35 aside.
        shape.part("tail", "body", 0, -2, 3, 0.6f, 0, 0)
                .box(-1.5f, -0.5f, 0, 3, 1, 3, BuddyShape.fur(dark));
        return shape;
    }

    /** Bär: heller Schnauzenfleck, gestreifte Zipfelmütze mit Bommel. */
    private static BuddyShape bear() {
        int fur = 0xB98A5E;
        int light = 0xF0D8B0;
        int hat = 0x4A68C8;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(fur);
        shape.part("right_leg", null, -1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, light));
        shape.part("left_leg", null, 1.8f, 21, 0.5f).box(-1, 0, -1.5f, 2, 3, 3, paw(fur, light));
        shape.part("body", null, 0, 21, 0).box(-3.5f, -6, -2.5f, 7, 6, 5, belly(fur, light));

        // Kopf: offene Augen oder zugekniffene mit offenem Maul
        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // With tx the eyes become short lines on row 3 (x = 1–2 and 6–7), and the mouth opens
            // as a 3x2 block at x = 3–5, rows 4–5, with the tongue at (4, 5). Without tx, eye()
            // draws 2x2 eyes at columns 1–2 and 6–7 on rows 2–3, and the nose is (4, 3).
            if (tx) {
                if (y == 3 && (x == 1 || x == 2 || x == 6 || x == 7)) return EYE;
                if (x >= 3 && x <= 5 && (y == 4 || y == 5)) {
                    return x == 4 && y == 5 ? 0xFFFF7FA8 : 0xFF3A2018;
                }
            } else {
                int e = eye(x, y, 1, 6, 2, 2, 2);
                if (e != 0) return e;
                if (x == 4 && y == 3) return 0xFF3A2018;   // Nase
            }
            // The muzzle patch, x = 3–5 from row 3 down, comes after the eye and mouth tests. The
            // nose, mouth and squinting eyes therefore stay visible on top of it.
            if (x >= 3 && x <= 5 && y >= 3) return BuddyShape.shade(light, 0.98f);   // Schnauze
            if (y == 4 && (x == 0 || x == 8)) return 0xFFFFA8C0;                        // Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -6, -0.5f).box(-4.5f, -6, -4, 9, 6, 7, head);
        shape.part("right_ear", "head", -4, -5, -0.5f, 0, 0, -0.3f).box(-1.5f, -2, -0.5f, 2, 2, 1, coat);
        shape.part("left_ear", "head", 4, -5, -0.5f, 0, 0, 0.3f).box(-0.5f, -2, -0.5f, 2, 2, 1, coat);

        // Zipfelmütze mit hellen Ringen an den Seiten
        Paint knit = (f, x, y, w, h, tx) -> BuddyShape.shade(
                Math.floorMod(y, 2) == 1 && f != Face.TOP && f != Face.BOTTOM ? 0xF0F4FF : hat,
                0.96f + 0.06f * BuddyShape.grain(x, y, f.ordinal()));
        // The cap is two stacked boxes, 8x2x7 and 6x2x5, both knitted. Odd rows on the sides get
        // the light rings.
        shape.part("cap", "head", 0, -6, 0, 0, 0, 0.15f).box(-4, -2, -3.5f, 8, 2, 7, knit)
                .box(-3, -4, -2.5f, 6, 2, 5, knit);
        // droop hangs from the cap and the pompom from droop, so the droop's trailing value of 0.9
        // carries the pompom along with it.
        shape.part("droop", "cap", 2, -4, 0, 0, 0, 0.9f).box(-1.5f, -3, -1.5f, 3, 3, 3, knit);
        shape.part("pompom", "droop", 0, -3, 0).box(-1, -2, -1, 2, 2, 2, BuddyShape.fur(0xFFFFFF));

        shape.part("right_arm", "body", -3.5f, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(fur, light));
        shape.part("left_arm", "body", 3.5f, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(fur, light));
        shape.part("tail", "body", 0, -1, 2.5f).box(-1, -1, 0, 2, 2, 1, coat);
        return shape;
    }

    /** Glühwürmchen: leuchtende Laterne am Hinterleib, Fühler, durchsichtige Flügel. */
    private static BuddyShape firefly() {
        int back = 0x2E5A3A;
        int face = 0x4A5A80;
        int lamp = 0xFFF07A;
        BuddyShape shape = new BuddyShape();

        // Rücken mit heller Mittelnaht, die Vorderseite heller
        Paint shell = (f, x, y, w, h, tx) -> {
            // The middle stripe is the column x = w / 2 in integer division on the top and back:
            // column 3 for a width of 6, column 2 for a width of 5.
            boolean stripe = (f == Face.TOP || f == Face.BACK) && x == w / 2;
            int color = stripe ? 0x4A8A5A : f == Face.FRONT ? 0x3A6A4A : back;
            return BuddyShape.shade(color, 0.95f + 0.08f * BuddyShape.grain(x, y, f.ordinal()));
        };
        // The body is rooted higher than the others, at y = 18. The lantern hangs below it from 0
        // to 4 and ends at 22.
        shape.part("body", null, 0, 18, 0).box(-3, -5, -2.5f, 6, 5, 5, shell);

        Paint glow = (f, x, y, w, h, tx) -> BuddyShape.shade(lamp,
                0.92f + 0.12f * BuddyShape.grain(x, y, f.ordinal()));
        // The lantern's second layer is one flat colour over the whole box.
        shape.part("lantern", "body", 0, 0, 0.5f)
                .box(-2.5f, 0, -1.5f, 5, 4, 4, glow, BuddyShape.flat(0xFFE8FF60));

        Paint skin = BuddyShape.fur(face);
        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return skin.at(f, x, y, w, h, tx);
            // The eye pattern is inverted: each 2x2 eye is SHINE except for one EYE pixel at (2,
            // 2) or (5, 2).
            if (in(x, y, 1, 1, 2, 2) || in(x, y, 4, 1, 2, 2)) {
                return (x == 2 || x == 5) && y == 2 ? EYE : SHINE;
            }
            if (y == 3 && (x == 0 || x == 6)) return 0xFFFF9AC0;   // Wangen
            if (y == 3 && x == 3) return EYE;                      // Mund
            return skin.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -5, -0.5f).box(-3.5f, -5, -3.5f, 7, 5, 6, head);

        // Fühler mit leuchtender Spitze
        Paint antenna = (f, x, y, w, h, tx) -> y == 0 ? 0xFF000000 | lamp
                : BuddyShape.shade(0x2A3A30, 1.0f);
        // The antenna's top row appears in both layers. The base uses lamp with 0xFF OR'ed into
        // the top byte because lamp is a six-digit value and is returned directly here.
        Paint antennaTip = (f, x, y, w, h, tx) -> y == 0 ? 0xFFE8FF60 : 0;
        // The antennae hang from the head but use the names right_ear and left_ear; the trailing
        // value is 0.35 and −0.35.
        shape.part("right_ear", "head", -1.5f, -5, -1.5f, 0, 0, 0.35f)
                .box(-0.5f, -4, -0.5f, 1, 4, 1, antenna, antennaTip);
        shape.part("left_ear", "head", 1.5f, -5, -1.5f, 0, 0, -0.35f)
                .box(-0.5f, -4, -0.5f, 1, 4, 1, antenna, antennaTip);

        // halb durchsichtige Flügel
        Paint wing = BuddyShape.flat(0x99D8F0FF);
        // The wings are flat 5x1x5 slabs with 0x99 in the top byte of their colour, lower than the
        // 0xFF used for the opaque returned colours.
        shape.part("right_wing", "body", -1, -5, 1, 0, 0, 0.35f)
                .box(-5, -0.5f, -1, 5, 1, 5, wing);
        shape.part("left_wing", "body", 1, -5, 1, 0, 0, -0.35f).box(0, -0.5f, -1, 5, 1, 5, wing);

        Paint limb = BuddyShape.fur(0x2A3A30);
        // The limbs are 1x3x1 sticks at the body's sides, x = ±3.
        shape.part("right_arm", "body", -3, -4, -0.5f).box(-1, 0, -0.5f, 1, 3, 1, limb);
        shape.part("left_arm", "body", 3, -4, -0.5f).box(0, 0, -0.5f, 1, 3, 1, limb);
        return shape;
    }

    /** Robbe: gefleckter Rücken, heller Bauch, Schnauze mit Nase, Mütze mit Schalende. */
    private static BuddyShape seal() {
        int fur = 0x9FB4CB;
        int light = 0xF0F4F8;
        int spot = 0x6F86A0;
        int nose = 0xFF2A2A33;
        int knit = 0xF8F8F6;
        int band = 0x26407A;
        int accent = 0xFFFFD860;
        BuddyShape shape = new BuddyShape();

        Paint coat = BuddyShape.fur(fur);
        Paint spots = spotted(fur, spot);
        Paint flipper = paw(fur, spot);
        // The hind flippers sit at the back (z = 3.5) and extend backward 3 units; their middle
        // trailing value is 0.5 and −0.5.
        shape.part("right_leg", null, -2, 23, 3.5f, 0, 0.5f, 0).box(-1, 0, 0, 2, 1, 3, flipper);
        shape.part("left_leg", null, 2, 23, 3.5f, 0, -0.5f, 0).box(-1, 0, 0, 2, 1, 3, flipper);

        // heller Bauch, unten bzw. oben an den Ecken abgerundet
        Paint lower = (f, x, y, w, h, tx) -> f == Face.FRONT && x >= 1
                && x <= w - 2 && (y != h - 1 || x != 1 && x != w - 2)
                ? BuddyShape.shade(light, 0.97f + 0.04f * BuddyShape.grain(x, y, 8))
                : spots.at(f, x, y, w, h, tx);
        // upper mirrors lower, but excludes the top corners (row 0) instead of the bottom ones.
        // The two body boxes therefore round the light belly at both ends.
        Paint upper = (f, x, y, w, h, tx) -> f == Face.FRONT && x >= 1
                && x <= w - 2 && (y != 0 || x != 1 && x != w - 2)
                ? BuddyShape.shade(light, 0.97f + 0.04f * BuddyShape.grain(x, y, 9))
                : spots.at(f, x, y, w, h, tx);
        // The body is a wide 10x5x9 lower box and a narrower 8x4x7 upper box stacked on it from y
        // = −9. The head is rooted at the upper box's top, y = −9.
        shape.part("body", null, 0, 23, 0).box(-5, -5, -4.5f, 10, 5, 9, lower)
                .box(-4, -9, -3.5f, 8, 4, 7, upper);

        Paint head = (f, x, y, w, h, tx) -> {
            if (f != Face.FRONT) return coat.at(f, x, y, w, h, tx);
            // The eyes cover columns 1–2 and 4–5 on rows 1–2. The cheeks at (0, 3) and (6, 3)
            // follow.
            int e = eye(x, y, 1, 4, 1, 2, 2); if (e != 0) return e;
            if (y == 3 && (x == 0 || x == 6)) return 0xFFFFB8C8;   // Wangen
            return coat.at(f, x, y, w, h, tx);
        };
        shape.part("head", "body", 0, -9, -0.5f).box(-3.5f, -6, -3, 7, 6, 6, head);

        // Schnauze mit Schnurrhaarpunkten an den Rändern
        Paint snout = (f, x, y, w, h, tx) -> f == Face.FRONT && y == 1
                && (x == 0 || x == w - 1) ? BuddyShape.shade(spot, 0.8f)
                : BuddyShape.shade(light, 0.98f + 0.04f * BuddyShape.grain(x, y, f.ordinal() + 3));
        // The whisker dots are (0, 1) and (w − 1, 1) on the snout's front; every other pixel is
        // light.
        shape.part("snout", "head", 0, -1.5f, -3).box(-2, -1, -2, 4, 2, 2, snout);
        // The nose is one colour, with a lighter pixel at (0, 0) on its front.
        Paint tip = (f, x, y, w, h, tx) -> f == Face.FRONT && x == 0 && y == 0
                ? 0xFF8A8A9A : nose;
        shape.part("nose", "snout", 0, -1, -2).box(-1, -1, -1, 2, 1, 1, tip);

        // Mütze mit farbigem Rand und einem Abzeichen vorn
        Paint cap = (f, x, y, w, h, tx) -> {
            // The h == 2 test limits the badge to faces two rows high, which on the 6x2x6 cap
            // includes its front. Only x = 2 and 3 on rows 0 and 1 get the accent.
            if (f == Face.FRONT && h == 2 && (x == 2 || x == 3) && y <= 1) return accent;
            // The last row of every side face is the band. On the two-row front the badge pixels
            // are tested first, so they win over the band at (2, 1) and (3, 1).
            if (f != Face.TOP && f != Face.BOTTOM && y == h - 1) return BuddyShape.shade(band, 1.0f);
            return BuddyShape.shade(knit, 0.96f + 0.05f * BuddyShape.grain(x, y, f.ordinal() + 21));
        };
        Paint badge = (f, x, y, w, h, tx) -> f == Face.FRONT && h == 2
                && (x == 2 || x == 3) && y <= 1 ? accent : 0;
        // The cap is shifted 0.5 to the side and carries the trailing value 0.18.
        shape.part("cap", "head", 0.5f, -6, 0, 0, 0, 0.18f)
                .box(-3, -2, -3, 6, 2, 6, cap, badge);
        // The scarf end hangs from the cap at its back edge (z = 3), so it follows the cap's
        // offsets.
        shape.part("scarf_end", "cap", 1, 0, 3, 0.35f, 0, 0)
                .box(-0.5f, 0, 0, 1, 3, 1, BuddyShape.fur(band));

        shape.part("right_arm", "body", -4, -8, -0.5f).box(-1, 0, -1.5f, 1, 5, 3, flipper);
        shape.part("left_arm", "body", 4, -8, -0.5f).box(0, 0, -1.5f, 1, 5, 3, flipper);
        return shape;
    }

    /** Roboter: Blech mit Rostflecken und Nieten, Zahnrad am Bauch, Bildschirmgesicht, Antenne. */
    private static BuddyShape robot() {
        int metal = 0xD8844E;
        int joint = 0xA85A34;
        int screen = 0x1E2A3A;
        int pixel = 0xFF6FF4FF;
        BuddyShape shape = new BuddyShape();

        // Blech: nach unten dunkler, Nieten an den Ecken, vereinzelt Flecken
        Paint plate = (f, x, y, w, h, tx) -> {
            // Rust spots are tested first, so they override rivets and the gradient. Grain with
            // seed ordinal + 41 above 0.9 makes a spot.
            if (BuddyShape.grain(x * 3, y * 5, f.ordinal() + 41) > 0.9f) {
                return BuddyShape.shade(0x5AC8A8, 0.95f);
            }
            // Rivets are the four corner pixels, but only on faces wider and taller than two. On a
            // face two high, every pixel would otherwise lie on a first or last row.
            boolean rivet = w > 2 && h > 2 && (x == 0 || x == w - 1) && (y == 0 || y == h - 1);
            // The brightness drops by up to 0.1 from the top row to the last, guarded like the
            // jellyfish gradient so one- and two-row faces skip it.
            return BuddyShape.shade(rivet ? 0xF0B080 : metal,
                    0.94f + 0.1f * BuddyShape.grain(x, y, f.ordinal()) - (h > 2 ? 0.1f * y / (h - 1) : 0));
        };
        shape.part("right_leg", null, -1.8f, 21, 0).box(-1.5f, 0, -1.5f, 3, 3, 3, plate);
        shape.part("left_leg", null, 1.8f, 21, 0).box(-1.5f, 0, -1.5f, 3, 3, 3, plate);
        shape.part("body", null, 0, 21, 0).box(-3.5f, -6, -3, 7, 6, 6, plate);

        // Zahnrad: vorn und hinten ohne Ecken, in der Mitte die Nabe
        Paint gear = (f, x, y, w, h, tx) -> {
            boolean corner = (x == 0 || x == w - 1) && (y == 0 || y == h - 1);
            // Every face is painted except the four corners of the front and back, which return 0
            // and round the gear's outline.
            if (f != Face.FRONT && f != Face.BACK || !corner) {
                // The hub is the front's 2x2 centre, x and y from 1 to 2.
                boolean hub = f == Face.FRONT && x >= 1 && x <= 2 && y >= 1 && y <= 2;
                return BuddyShape.shade(hub ? 0xA87830 : 0xE8B060, 1.0f);
            }
            return 0;
        };
        // The gear sits on the body's front at z = −3, a 4x4x1 plate with a flat second layer.
        shape.part("gear", "body", 0, -3, -3)
                .box(-2, -2, -1, 4, 4, 1, gear, BuddyShape.flat(0xFF806020));

        // Bildschirm mit Augen und Mund aus Pixeln
        Paint head = (f, x, y, w, h, tx) -> {
            // The screen is the front's inner columns 1 to w − 2 on rows 1–4. Everything else on
            // the head, including the other faces, is plate.
            boolean display = f == Face.FRONT && x >= 1 && x <= w - 2 && y >= 1 && y <= 4;
            if (!display) return plate.at(f, x, y, w, h, tx);
            if ((x == 2 || x == 5) && (y == 2 || y == 3) || y == 4 && (x == 3 || x == 4)) return pixel;
            return BuddyShape.shade(screen, 1.0f);
        };
        // The lit layer repeats the screen's pixel test, so the eyes (2–3 on columns 2 and 5) and
        // the mouth (3 and 4 on row 4) appear on both layers.
        Paint lit = (f, x, y, w, h, tx) -> f == Face.FRONT
                && ((x == 2 || x == 5) && (y == 2 || y == 3) || y == 4 && (x == 3 || x == 4)) ? pixel : 0;
        shape.part("head", "body", 0, -6, -0.5f).box(-4, -6, -3.5f, 8, 6, 7, head, lit);

        Paint bulb = BuddyShape.flat(0xFFFF5A5A);
        // The antenna is a 1x3x1 stem topped by a 2x2x2 bulb at y = −5, with the bulb painted flat
        // on both layers.
        shape.part("antenna", "head", 0, -6, 0).box(-0.5f, -3, -0.5f, 1, 3, 1, BuddyShape.fur(joint))
                .box(-1, -5, -1, 2, 2, 2, bulb, bulb);
        // The ears are 1x2x2 joint-coloured blocks on the head's sides at x = ±4.
        shape.part("right_ear", "head", -4, -3, 0).box(-1, -1, -1, 1, 2, 2, BuddyShape.fur(joint));
        shape.part("left_ear", "head", 4, -3, 0).box(0, -1, -1, 1, 2, 2, BuddyShape.fur(joint));
        shape.part("right_arm", "body", -3.5f, -5, -0.5f).box(-2, 0, -1, 2, 4, 2, paw(metal, joint));
        shape.part("left_arm", "body", 3.5f, -5, -0.5f).box(0, 0, -1, 2, 4, 2, paw(metal, joint));
        return shape;
    }

    /** Die Kapsel: eine gestufte Schale mit Rand und Knopf, darüber ein gestufter Deckel. */
    private static BuddyShape capsuleShape() {
        int cap = 0x2F63E0;
        int hull = 0xF4F7FF;
        int vent = 0xF2C14E;
        BuddyShape shape = new BuddyShape();
        Paint vase = BuddyShape.fur(hull);
        int rim = 0x1C2440;
        // der Rand: oben innen dunkel, sonst in Randfarbe
        Paint rimmed = (f, x, y, w, h, tx) -> {
            // The edge covers the outer ring of every face. Only the inner top area takes the dark
            // rim colour, and all else takes vent.
            boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
            return BuddyShape.shade(f == Face.TOP && !edge ? rim : vent,
                    0.92f + 0.12f * BuddyShape.grain(x, y, f.ordinal()));
        };
        Paint rimline = (f, x, y, w, h, tx) -> {
            boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
            // rimline never returns 0, so its second layer covers every pixel of both rim boxes:
            // the inner top in one colour, everything else in another.
            return f == Face.TOP && !edge ? 0xFF6FD8FF : 0xFF806020;
        };
        // Every tier is two crossing boxes, one wider in x and one wider in z, giving a
        // cross-shaped outline with cut corners. The rim is 9x7 crossed with 7x9. Below it the
        // bowl narrows through 8x6/6x8, 7x5/5x7 and 4x3/3x4 at y = 0.5, 2.5 and 3.5.
        shape.part("bottom", null, 0, 0, 0)
             .box(-4.5f, -0.5f, -3.5f, 9, 1, 7, rimmed, rimline)       // der Rand
             .box(-3.5f, -0.5f, -4.5f, 7, 1, 9, rimmed, rimline)
             .box(-4, 0.5f, -3, 8, 2, 6, vase)        // Schale
             .box(-3, 0.5f, -4, 6, 2, 8, vase)
             .box(-3.5f, 2.5f, -2.5f, 7, 1, 5, vase)
             .box(-2.5f, 2.5f, -3.5f, 5, 1, 7, vase)
             .box(-2, 3.5f, -1.5f, 4, 1, 3, vase)
             .box(-1.5f, 3.5f, -2, 3, 1, 4, vase);
        // der Knopf vorn, mit leuchtender Mitte
        shape.part("button", "bottom", 0, 0, -4.5f).box(-1.5f, -1.5f, -1, 3, 3, 1,
                (f, x, y, w, h, tx) -> f == Face.FRONT && x == 1 && y == 1 ? 0xFF7FF4FF
                        : BuddyShape.shade(vent, 1.08f), (f, x, y, w, h, tx) -> f == Face.FRONT && x == 1 && y == 1 ? 0xFF7FF4FF : 0);
        // The bottom face is rim colour, the top is brighter by 0.15, and a 3x3 glint sits at the
        // top's corner (0, 0). The lid part is offset to z = 4, and its boxes reach from z = −8 to
        // 0 relative to that, so they cover the same span of −4 to 4 as the rim, in cross-shaped
        // tiers rising 2, 1 and 1.
        Paint shell = (f, x, y, w, h, tx) -> {
            float g = 0.95f + 0.08f * BuddyShape.grain(x, y, f.ordinal());
            if (f == Face.BOTTOM) return BuddyShape.shade(rim, g);
            // The glint is tested before the general case, so it replaces the brighter top colour
            // in those nine pixels.
            if (f == Face.TOP && x <= 2 && y <= 2) return BuddyShape.shade(0x9FD0FF, g);   // Glanzfleck
            return BuddyShape.shade(cap, g + (f == Face.TOP ? 0.15f : 0));
        };
        // der Deckel über der Schale, nach oben gestuft
        shape.part("lid", null, 0, -0.5f, 4).box(-4, -2, -7, 8, 2, 6, shell)
                                              .box(-3, -2, -8, 6, 2, 8, shell)
                                              .box(-3.5f, -3, -6.5f, 7, 1, 5, shell)
                                              .box(-2.5f, -3, -7.5f, 5, 1, 7, shell)
                                              .box(-2, -4, -5.5f, 4, 1, 3, shell)
                                              .box(-1.5f, -4, -6, 3, 1, 4, shell);
        return shape;
    }

}
