/*
 * Supplies body shapes and per-frame tricks for nine buddies, chosen by the two switch dispatchers
 * shape and trick, which return null for any other Buddy. Each shape is built from named, parented
 * boxes whose faces are coloured by Paint lambdas that pick one colour per cell, and several
 * lambdas switch to a variant when rev is set, the variant the comments call the other face. Each
 * trick is a BuddyTrick whose hooks turn the age into weights that bend the shared model state,
 * move parts looked up by name, place the held tool and draw pictures, lights and particles.
 * Shared helpers convert model pixels into scene points and supply hop curves, the common beat
 * weight and fixed per-index pseudo-random values. pictures() paints three small textures once and
 * registers them; the piglet, elephant and mimic tricks call it from setUp, and a static flag
 * stops it repainting.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.v1_21_11.BuddyShape.Face;
import de.alvera.preiswaechter.v1_21_11.BuddyShape.Paint;

import java.util.function.Function;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;

/** Batch C of the buddies: body shapes and tricks for nine creatures, plus a few
 *  small textures that are painted once at runtime ({@code pictures}). */
final class BuddyCrewC {

    // --- shared tints (ARGB) ---

    private static final int EYE = -15067614;
    /**
     * -1 is 0xFFFFFFFF, every channel full; used for fangs and teeth cells and, through
     * BuddyScene.alpha, as the tint for heart and coin pictures.
     */
    private static final int WH  = -1;

    // --- own textures ---

    static final class_2960 COIN    = BuddyBodies.own("crewc_coin");
    /**
     * CLOVER, COIN and CONFETTI get their pixels only when pictures() paints and registers a
     * texture under each id.
     */
    static final class_2960 CLOVER  = BuddyBodies.own("crewc_clover");
    static final class_2960 CONFETTI = BuddyBodies.own("crewc_confetti");
    /** Vanilla texture: a heart for the hug. */
    static final class_2960 HEART   = class_2960.method_60656("textures/particle/heart.png");

    /**
     * Indexed by (i + salt) % 6 in the elephant's confetti, so the second shower, with salt 50,
     * starts on entry 50 % 6 = 2 rather than 0.
     */
    private static final int[] CONFETTI_COLORS =
            { -42358, -10166, -10823425, -8591238, -5211393, -26048 };
    /**
     * Cycled by i % 3 across the fourteen falling clovers: clover 0 takes the first entry, clover
     * 4 the second.
     */
    private static final int[] CLOVER_TINTS =
            { -9641862, -7540598, -11745190 };

    /**
     * Holds only static members and nested classes; never instantiated.
     */
    private BuddyCrewC() {}

    /** The body shape for one of this batch's buddies, or null for any other. */
    static BuddyShape shape(Buddy b) {
        // Builds a fresh BuddyShape on every call; nothing is cached here, so each call pays for
        // the whole box list again.
        return switch (b) {
            case SLOTH    -> sloth();
            case KOALA    -> koala();
            case PIGLET   -> piglet();
            case MEERKAT  -> meerkat();
            case ELEPHANT -> elephant();
            case LION     -> lion();
            case SKELETON -> skeleton();
            case SLIME    -> slime();
            case MIMIC    -> mimic();
            default       -> null;
        };
    }

    /**
     * Returns a new trick object on every call; this matters for Slime, which keeps per-instance
     * state in its halves flag.
     */
    static BuddyTrick trick(Buddy b) {
        return switch (b) {
            case SLOTH    -> new Sloth();
            case KOALA    -> new Koala();
            case PIGLET   -> new Piglet();
            case MEERKAT  -> new Meerkat();
            case ELEPHANT -> new Elephant();
            case LION     -> new Lion();
            case SKELETON -> new Skeleton();
            case SLIME    -> new Slime();
            case MIMIC    -> new Mimic();
            default       -> null;
        };
    }

    // --- shared helpers: model units to world, tool, own beat ---

    /** The size of one model pixel in world units (the creature is 22 pixels tall). */
    static float px(BuddyScene s, float age) {
        // Every model-pixel offset in this class goes through this factor; for example, a scene
        // height of 0.66 makes one pixel 0.03 world units.
        return s.tall(age) / 22f;
    }

    /** A point relative to the creature, in model pixels: right, up from the feet, and
     *  towards the viewer. */
    static float[] spot(BuddyScene s, float age, float right, float up, float in) {
        // The x and z offsets start from the creature position, but the height starts from
        // s.base(age) rather than c[1]. in is subtracted, so a positive in lowers z. Example:
        // right 4.5, up 10, in 3 with a pixel of 0.03 gives offsets +0.135, +0.30 and -0.09.
        float[] c = Buddy.creature(age);
        float p = px(s, age);
        return new float[] { c[0] + right * p, s.base(age) + up * p, c[2] - in * p };
    }

    /** A spot beside and above the creature for a held tool. */
    static float[] aside(BuddyScene s, float age) {
        // Unlike spot, this scales by zoom times c[3] instead of the pixel size; the tool sits
        // 0.17 of that scale to the side, 0.15 of it towards smaller z, and at 36 % of the
        // creature's height.
        float[] c = Buddy.creature(age);
        float spot = s.zoom() * c[3];
        return new float[] { c[0] + spot * 0.17f, s.base(age) + s.tall(age) * 0.36f, c[2] - spot * 0.15f };
    }

    /**
     * Blends each of the three coordinates with the same weight t through Ease.mix; mix(held,
     * target, h) is how tricks slide the tool from its normal grip to their own spot.
     */
    static float[] mix(float[] a, float[] b, float t) {
        return new float[] { Ease.mix(a[0], b[0], t), Ease.mix(a[1], b[1], t), Ease.mix(a[2], b[2], t) };
    }

    /** Weight of the creature's own beat: 0 outside, 1 inside. */
    static float own(float age) {
        // The pose, animate and tool hooks of the meerkat, elephant, lion and skeleton share this
        // one beat, so their weights rise and fall at the same times.
        return Ease.window(age, 1.03f, 1.17f, 1.61f, 1.73f);
    }

    /** A sine hop of height h over (a, b); zero outside. */
    static float arc(float age, float a, float b, float h) {
        // The bounds are strict, so age exactly a or b returns 0. Example: arc(1.32, 1.17, 1.47,
        // 0.13) gives (1.32 - 1.17) / 0.30 = 0.5, a sine argument of π/2, and so the full height
        // 0.13.
        return (age > a && age < b) ? h * Ease.sin(3.1415927f * (age - a) / (b - a)) : 0f;
    }

    /** A fixed pseudo-random value per index and salt. */
    static float rnd(int salt, int i) {
        // The salt and the index enter grain through separate coordinates, salt*7+3 and i*13+5.
        // rnd(2, 1) reads grain(17, 18, 71), and the coins' rnd(i + 30, k) reads other cells than
        // the clovers' rnd(i, k), so the two showers are not correlated.
        return BuddyShape.grain(salt * 7 + 3, i * 13 + 5, 71);
    }

    /** A billboard picture of a texture at a scene point, sized in creature units;
     *  skipped when too small or nearly transparent. */
    static void picture(BuddyScene s, ArsenalStage stage, class_2960 t,
                        float x, float y, float z, float petals, float spin, int alpha) {
        // alpha >>> 24 is the unsigned top byte, so any alpha value below 3 is dropped before any
        // work; for example, 0x02FFFFFF gives 2 and draws nothing. A petals value at or below
        // 0.001 is dropped as well.
        if (petals <= 0.001f || alpha >>> 24 < 3) return;
        float[] sc = s.at(stage, x, y, z);
        // petals is halved and scaled by s.near() to give the billboard size, and the billboard is
        // laid out along stage.right and stage.up with the given spin.
        float sz = 0.5f * petals * s.near();
        WorldQuads.billboard(stage.shaded(t), sc[0], sc[1], sc[2],
                sz, spin, stage.right, stage.up, alpha);
    }

    /** A small sparkle at a stage point, scattered by {@code spread} and sized by {@code gfx}. */
    static void glint(ArsenalStage stage, float[] w, float spread, float gfx) {
        // w is a point from s.at, and camX, camY and camZ are added before stage.add, the same
        // pattern the lion uses for its sparks. The vertical scatter is only 0.6 of the
        // horizontal.
        ArsenalStage.Bit p = stage.add(9,
                w[0] + stage.camX + stage.spread(spread),
                w[1] + stage.camY + stage.spread(spread * 0.6f),
                w[2] + stage.camZ + stage.spread(spread));
        // The sparkle drifts upward at 0.15 plus up to 0.20, against a drag of 1.2.
        p.vy = 0.15f + 0.20f * stage.random.nextFloat();
        p.drag = 1.2f;
        p.look(0.45f + 0.25f * stage.random.nextFloat(), gfx, gfx * 0.3f, -2896, 16760896);
    }

    /** Small drops thrown up from a stage point; the count is scaled by the stage. */
    static void drops(ArsenalStage stage, float[] w, int count, float speed) {
        // The requested count goes through stage.many on each loop test, so the stage decides how
        // many drops are actually spawned.
        for (int i = 0; i < stage.many(count); i++) {
            ArsenalStage.Bit g = stage.add(3,
                    w[0] + stage.camX + stage.spread(0.05f),
                    w[1] + stage.camY,
                    w[2] + stage.camZ + stage.spread(0.05f));
            float[] ru = stage.direction();
            // Only the x and z parts of stage.direction() are used; the upward speed is drawn on
            // its own, between 0.6 and 1.4 times speed.
            g.vx = ru[0] * speed; g.vy = (0.6f + 0.8f * stage.random.nextFloat()) * speed; g.vz = ru[2] * speed;
            // The strong pull of -9 makes each drop fall back soon after the toss.
            g.gravity = -9f;
            g.drag = 0.30f;
            g.look(0.45f + 0.30f * stage.random.nextFloat(), 0.04f, 0.02f, -3604560, 1615644748);
        }
    }

    // =====================================================================
    // pictures (COIN/CLOVER/CONFETTI) painted once at runtime and registered as
    // dynamic textures; the heart is a vanilla texture
    // =====================================================================

    private interface Pix { int at(int rx, int ry); }

    /**
     * Set before painting begins, so the three textures are built at most once per run, and a
     * failure partway through leaves the flag set, with no retry.
     */
    private static boolean painted = false;

    static void pictures() {
        if (painted) return;
        painted = true;
        // dx and dy are doubled offsets from the centre 3.5, so for x in 0..7 they run over the
        // odd values -7..7. Example: corner (0, 0) gives d = 98, which is over 64 and transparent;
        // (0, 3) gives 49 + 1 = 50, which lands in the rim band between 36 and 64; (3, 3) gives 2
        // and takes the face colour.
        paint(COIN, 8, (x, y) -> {                  // a coin: rim, highlight, shadow
            int dx = 2 * x - 7, dy = 2 * y - 7;
            int d = dx * dx + dy * dy;
            if (d > 64) return 0x00000000;
            if (d > 36) return -3634656;
            // Three cells near the upper left take the highlight, and (4, 3) and (4, 4) take the
            // darker tone; every other cell inside radius 36 takes the plain face colour.
            return (x == 2 && (y == 2 || y == 3)) || (x == 3 && y == 2) ? -2368
                    : (x == 4 && (y == 3 || y == 4)) ? -2054096 : -12224;
        });
        paint(CLOVER, 8, (x, y) -> {                // four-leaf clover: four lobes, centre, veins
            // Lobes cover columns and rows 0-2 and 5-7, forming four 3×3 blocks, minus the four
            // outermost corners (0|7, 0|7). The central 2×2 at 3-4 is tested first as the stem, so
            // it is coloured although it lies outside every lobe.
            boolean on = (x <= 2 || x >= 5) && (y <= 2 || y >= 5) && !((x == 0 || x == 7) && (y == 0 || y == 7));
            boolean stem = (x == 3 || x == 4) && (y == 3 || y == 4);
            if (stem) return -4671304;
            if (!on) return 0x00000000;
            // The vein cells (2|5, 2|5) are the inner corner of each lobe. The lobes themselves
            // are painted white, so the colour given per clover by BuddyScene.alpha with
            // CLOVER_TINTS shows through.
            boolean vein = (x == 2 || x == 5) && (y == 2 || y == 5);
            return vein ? -3092272 : 0xFFFFFFFF;
        });
        // A 4×4 image with only rows 1 and 2 filled, giving a white 4×2 strip across the middle.
        paint(CONFETTI, 4, (x, y) -> y == 1 || y == 2 ? 0xFFFFFFFF : 0x00000000);  // streamer, dyed per object
    }

    private static void paint(class_2960 id, int size, Pix pix) {
        // The texture is size × size and its label is a fixed prefix plus the id's path.
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false);
        class_1011 img = texture.method_4525();
        // The image is filled row by row from pix. Each cell of the 8×8 pictures is asked exactly
        // once, so the lambdas must return a full ARGB value, including 0 for transparent cells.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.method_61941(x, y, pix.at(x, y));
        texture.method_4524();
        // method_4524 runs only after every pixel is written, and the texture is then registered
        // under id, which is how the static ids above become drawable.
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    // =====================================================================
    // 1. sloth — waves, yawns and lets sleep bubbles rise
    // =====================================================================

    private static BuddyShape sloth() {
        // The positive constants are below 0x1000000, so they carry no alpha byte, and they only
        // go to the BuddyShape and BuddyBodies helpers. NOSE is negative, so its top byte is set,
        // and the head lambda returns it directly as a cell colour.
        final int FUR = 11573884, BELLY = 14470314, FACE = 16050382, SPOT = 9349226, NOSE = -9809856;
        BuddyShape s = new BuddyShape();
        Paint fur = BuddyShape.fur(FUR);
        Paint spot = BuddyBodies.spotted(FUR, SPOT);
        Paint paw = BuddyBodies.paw(FUR, BELLY);

        // Parts with a null parent have their pivot at y 21; the legs hang 3 pixels down from
        // there, and the body box rises 6 pixels above its pivot, from -6 to 0.
        s.part("right_leg", null, -2f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("left_leg", null, 2f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        // belly front calm, back spotted
        Paint bod = BuddyBodies.belly(FUR, BELLY);
        // Only the front face takes the belly pattern; every other face takes the spotted fur.
        Paint body = (f, rx, ry, rw, rh, rev) -> f == Face.FRONT ? bod.at(f, rx, ry, rw, rh, rev)
                : spot.at(f, rx, ry, rw, rh, rev);
        s.part("body", null, 0f, 21f, 0f).box(-3.5f, -6f, -3f, 7, 6, 6, body);
        // head with a pale face mask, eyes, dark eye stripes and a mouth that opens on the other face
        Paint head = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return spot.at(f, rx, ry, rw, rh, rev);
            // The face mask covers rows 1-5 and columns 1-7 of the 9-wide front, minus the four
            // corner cells (1|7, 1|5). Cells outside the mask keep plain fur.
            boolean face = ry >= 1 && rx >= 1 && rx <= 7 && !((rx == 1 || rx == 7) && (ry == 1 || ry == 5));
            if (!face) return fur.at(f, rx, ry, rw, rh, rev);
            // The order of the tests decides who wins a cell: eyes first, then the dark stripes in
            // the NOSE colour beside them, then the lids, which appear only when rev is false.
            if (ry == 2 && (rx == 2 || rx == 3 || rx == 5 || rx == 6)) return EYE;
            if ((rx == 1 && (ry == 2 || ry == 3)) || (rx == 2 && ry == 3)
                    || (rx == 7 && (ry == 2 || ry == 3)) || (rx == 6 && ry == 3)) return NOSE;
            if (!rev && ry == 1 && (rx == 2 || rx == 3 || rx == 5 || rx == 6)) return BuddyShape.shade(FACE, 0.84f);
            // (4, 3) takes a fixed colour on both faces, before the mouth tests are reached.
            if (rx == 4 && ry == 3) return -12965342;
            if (rev) {
                // With rev set, a 3×2 block in rows 4-5, columns 3-5, becomes the open mouth, and
                // the cell (4, 5) takes a lighter colour; otherwise only three cells draw a small
                // curve.
                if (ry >= 4 && rx >= 3 && rx <= 5) {                        // yawning mouth
                    return rx == 4 && ry == 5 ? -30048 : -11916762;
                }
            } else if ((ry == 4 && (rx == 3 || rx == 5)) || (ry == 5 && rx == 4)) {
                return -7710136;                                            // dozing smile
            }
            // The cheeks sit in columns 1 and 7, outside the mouth's columns, so they show on both
            // faces.
            if (ry == 4 && (rx == 1 || rx == 7)) return -477008;            // cheeks
            // The remaining face cells get a slight per-cell brightness change, a factor of 0.97
            // plus 0.05 times grain.
            return BuddyShape.shade(FACE, 0.97f + 0.05f * BuddyShape.grain(rx, ry, 7));
        };
        // The head's pivot at -6 in body space is the top of the body box. A 7×1×6 tuft one row
        // higher sits on top of the 9×6×7 head.
        s.part("head", "body", 0f, -6f, -0.5f).box(-4.5f, -6f, -4f, 9, 6, 7, head)
         .box(-3.5f, -7f, -3f, 7, 1, 6, spot);                              // little crown tuft
        // the sprout: a stem with a leaf tuft, corners cut
        Paint sprout = (f, rx, ry, rw, rh, rev) -> {
            // On the top face, two opposite corners return 0, so they are left out of the leaf
            // square.
            if (f == Face.TOP && ((rx == 0 && ry == rh - 1) || (rx == rw - 1 && ry == 0))) return 0;
            // Cells with rx == ry on the top face take the lighter colour, which draws the
            // diagonal.
            int col = f == Face.TOP && (rx == ry) ? 9361530 : 6074442;      // lighter diagonal vein
            return BuddyShape.shade(col, 0.95f + 0.08f * BuddyShape.grain(rx, ry, f.ordinal()));
        };
        // The three trailing arguments of part are used here and on several ears and tails; this
        // sprout sets only the last one, to 0.35.
        s.part("sprout", "head", 1.5f, -7f, 0f, 0f, 0f, 0.35f)
         .box(-0.5f, -2f, -0.5f, 1, 2, 1, BuddyShape.flat(-11630022))       // stem
         .box(-0.5f, -3f, -1.5f, 3, 1, 3, sprout);                          // leaves
        // long arms with light claws
        Paint clawPaw = BuddyShape.flat(-1121076);
        // Each arm is a 2×6×2 box with a 2×2×1 claw box below its end, at y 6.
        s.part("right_arm", "body", -3.5f, -5f, -0.5f).box(-2f, 0f, -1f, 2, 6, 2, fur)
         .box(-2f, 6f, -1.5f, 2, 2, 1, clawPaw);
        s.part("left_arm", "body", 3.5f, -5f, -0.5f).box(0f, 0f, -1f, 2, 6, 2, fur)
         .box(0f, 6f, -1.5f, 2, 2, 1, clawPaw);
        // tail stub
        s.part("tail", "body", 0f, -1f, 3f).box(-1f, -1f, 0f, 2, 2, 1, fur);
        return s;
    }

    private static final class Sloth implements BuddyTrick {
        /**
         * YAWN is also the first time passed to the yawn window.
         */
        private static final float YAWN = 1.3299999f;

        @Override public void setUp() { BuddyBodies.sleepy(); }

        private static float wave(float age) { return Ease.window(age, 1.05f, 1.17f, 1.65f, 1.75f); }
        private static float yawn(float age) { return Ease.window(age, YAWN, 1.4699999f, 1.63f, 1.75f); }

        /**
         * The sway amplitude is 2 at rest and 5 while fully waving.
         */
        @Override public float wobble(float age) {        // a slow sway, stronger while waving
            return (2.0f + 3.0f * wave(age)) * Ease.sin(age * 2.4f);
        }
        /**
         * The other face is used while the yawn weight is above 0.35.
         */
        @Override public boolean otherFace(float age) { return yawn(age) > 0.35f; }

        @Override public void pose(BuddyModel.State st, float age) {
            // dozing: the chin dips with the yawn, a weary tilt joins it
            float y = yawn(age);
            // Both are added to whatever the state already holds, so the yawn stacks on the base
            // nod and tilt instead of replacing them.
            st.nod -= 0.32f * y;
            st.tilt += 0.12f * y;
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            // waving with the right arm
            float w = wave(age);
            class_630 rA = parts.apply("right_arm");
            if (rA != null && w > 0f) {
                // flap is 0 at age 1.05 (cos 0 = 1) and reaches 1 when the cosine argument is π,
                // near age 1.399; there field_3674 heads for -0.15 - 0.9 = -1.05.
                float flap = 0.5f - 0.5f * Ease.cos((age - 1.05f) * 9f);
                // Each mix is weighted by w, so at w = 0 the arm keeps the values set before this
                // hook, and at w = 1 the values are fully replaced.
                rA.field_3654 = Ease.mix(rA.field_3654, -2.65f, w);
                rA.field_3674 = Ease.mix(rA.field_3674, -0.15f - 0.9f * flap, w);
            }
            // the yawn stretches the head a little
            class_630 head = parts.apply("head");
            // Assigned on every frame, not only during the yawn, so this field is reset to 1
            // whenever the yawn weight is 0. At the full yawn it reaches 1.07.
            if (head != null) head.field_37939 = 1f + 0.07f * yawn(age);
        }

        @Override public float[] tool(BuddyScene s, float age) {
            float y = yawn(age);
            // Returns null outside the yawn, as the other tricks' tool hooks do outside their own
            // windows.
            if (y <= 0f) return null;
            float[] h = s.held(age);                       // the grip sags briefly during the yawn
            // At the full yawn the grip drops by 0.07 times zoom.
            h[1] -= 0.07f * y * s.zoom();
            return h;
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            // two sleep bubbles drifting up after the yawn
            float z = s.zoom();
            // Bubble i starts at 1.51 + 0.2·i, so at 1.51 and 1.71, and each one is drawn for 1.3
            // age units.
            for (int i = 0; i < 2; i++) {
                float iAge = age - (1.51f + 0.2f * i);
                if (iAge < 0f || iAge > 1.3f) continue;
                // Every bubble starts 3.5 pixels from the centre at a height of 16 pixels and
                // drifts by -0.08·iAge·zoom in x while rising by 0.22·iAge·zoom.
                float[] o = spot(s, age, -3.5f, 16f, 0f);
                float rise = 0.22f * iAge * z;
                float drift = 0.08f * iAge * z;
                // k fades in over the first 0.12 and out between 0.80 and 1.30; at iAge 0.06 it is
                // 0.5 times the fade-out factor.
                float k = Math.min(1f, iAge / 0.12f) * (1f - Ease.seg(iAge, 0.80f, 1.30f));
                // The size grows from 0.11 to 0.18 times zoom over the first 0.6, and the second
                // bubble is drawn at 0.75 of the first one's size.
                picture(s, stage, BuddyBodies.SLEEP, o[0] - drift, o[1] + rise, o[2],
                        (0.11f + 0.07f * Math.min(1f, iAge / 0.6f)) * z * (1f - 0.25f * i), 0.25f * Ease.sin(iAge * 3f),
                        BuddyScene.alpha(-1769512, k));
            }
        }
    }

    // =====================================================================
    // 2. koala — hugs the tool, with hearts rising
    // =====================================================================

    private static BuddyShape koala() {
        final int FUR = 10397362, BELLY = 15264496, PAW = 6975872, EAR = 15916258;
        BuddyShape s = new BuddyShape();
        Paint fur = BuddyShape.fur(FUR);
        Paint belly = (f, rx, ry, rw, rh, rev) -> {
            // grain decides per cell between BELLY and the second colour at a threshold of 0.3,
            // which gives a patchy belly; the same cell always gets the same choice.
            int c = BuddyShape.grain(rx * 3, ry * 5, f.ordinal() + 17) > 0.3f ? BELLY : 13817566;
            return BuddyShape.shade(c, 0.97f + 0.05f * BuddyShape.grain(rx, ry, 4));
        };
        Paint paw = BuddyBodies.paw(FUR, PAW);

        s.part("right_leg", null, -2f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("left_leg", null, 2f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("body", null, 0f, 21f, 0f).box(-3.5f, -6f, -3f, 7, 6, 6, BuddyBodies.belly(FUR, BELLY));
        Paint head = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return fur.at(f, rx, ry, rw, rh, rev);
            // With rev set, rows 3 and 4 of columns 1, 2, 6 and 7 draw the eye line and the blush
            // under it. Without rev, BuddyBodies.eye draws the eyes, and a return of 0 means the
            // cell is not an eye.
            if (rev) {
                if (ry == 3 && (rx == 1 || rx == 2 || rx == 6 || rx == 7)) return EYE;
                if (ry == 4 && (rx == 1 || rx == 2 || rx == 6 || rx == 7)) return -22340;  // blush
            } else {
                int face = BuddyBodies.eye(rx, ry, 1, 6, 2, 2, 2);
                if (face != 0) return face;
                if (ry == 4 && (rx == 1 || rx == 7)) return -19258;             // cheeks
            }
            // The chin, row 5 in columns 3-5, is painted on both faces; every other cell falls
            // back to fur.
            if (ry == 5 && rx >= 3 && rx <= 5) return BuddyShape.shade(BELLY, 1.00f);  // chin
            return fur.at(f, rx, ry, rw, rh, rev);
        };
        s.part("head", "body", 0f, -6f, -0.5f).box(-4.5f, -6f, -4f, 9, 6, 7, head);
        // big dark nose with one highlight
        Paint nose = (f, rx, ry, rw, rh, rev) -> {
            // The two lower corners of the front show fur, which rounds the nose; only the front's
            // top-left cell takes the highlight colour.
            if (f == Face.FRONT && ry == rh - 1 && (rx == 0 || rx == rw - 1)) return fur.at(f, rx, ry, rw, rh, rev);
            return f == Face.FRONT && rx == 0 && ry == 0 ? -9540998 : -13751498;
        };
        s.part("nose", "head", 0f, -2.5f, -4f).box(-1.5f, -1.5f, -1.5f, 3, 3, 2, nose);
        // round ears with pink inserts
        Paint ear = (f, rx, ry, rw, rh, rev) -> {
            // On the front and back, the four corners return 0, rounding the ear. The rim takes
            // the belly paint on both faces; the inner cells take the EAR colour on the front and
            // fur on the back. The other faces take the belly paint.
            if (f == Face.FRONT || f == Face.BACK) {
                if ((rx == 0 || rx == rw - 1) && (ry == 0 || ry == rh - 1)) return 0;
                boolean rim = rx == 0 || rx == rw - 1 || ry == 0 || ry == rh - 1;
                if (f == Face.FRONT && !rim) return BuddyShape.shade(EAR, 0.96f + 0.06f * BuddyShape.grain(rx, ry, 9));
                return f != Face.FRONT && !rim ? fur.at(f, rx, ry, rw, rh, rev) : belly.at(f, rx, ry, rw, rh, rev);
            }
            return belly.at(f, rx, ry, rw, rh, rev);
        };
        // The ears are mirrored: the pivots sit at ±4.5, the boxes reach outward (-4..1 against
        // -1..4), and the last argument flips sign.
        s.part("right_ear", "head", -4.5f, -5f, 0.5f, 0f, 0f, 0.2f).box(-4f, -3f, -1f, 5, 5, 2, ear);
        s.part("left_ear", "head", 4.5f, -5f, 0.5f, 0f, 0f, -0.2f).box(-1f, -3f, -1f, 5, 5, 2, ear);
        s.part("right_arm", "body", -3.5f, -5f, -0.5f).box(-2f, 0f, -1f, 2, 4, 2, paw);
        s.part("left_arm", "body", 3.5f, -5f, -0.5f).box(0f, 0f, -1f, 2, 4, 2, paw);
        s.part("tail", "body", 0f, -1.5f, 3f).box(-1f, -1f, 0f, 2, 2, 1, belly);
        return s;
    }

    private static final class Koala implements BuddyTrick {
        /**
         * The koala's weights for wobble, face, pose, arms, tool and glow all come from this one
         * window.
         */
        private static float hug(float age) { return Ease.window(age, 1.05f, 1.2099999f, 1.59f, 1.73f); }

        @Override public float lift() { return 0.32f; }
        @Override public float wobble(float age) {        // a gentle sway while hugging
            // The phase starts at the hug's first time, so the sway begins from sin 0.
            return 5f * hug(age) * Ease.sin((age - 1.05f) * 7f);
        }
        @Override public boolean otherFace(float age) { return hug(age) > 0.5f; }

        @Override public void pose(BuddyModel.State st, float age) {
            // snuggling: arms cradle the tool, head tilted and lowered
            float h = hug(age);
            // arms and tilt are blended towards their targets by the hug weight, while nod is
            // added on top.
            st.arms = Ease.mix(st.arms, 0.4f, h);
            st.tilt = Ease.mix(st.tilt, 0.26f, h);
            st.nod += 0.12f * h;
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            float h = hug(age);
            if (h <= 0f) return;
            // Taking the max with 0 keeps only the positive half of the sine, so the arms squeeze
            // in pulses of up to 0.12 and rest between them.
            float squeeze = 0.12f * Math.max(0f, Ease.sin((age - 1.05f) * 14f));  // rhythmic squeezing
            class_630 rA = parts.apply("right_arm"), lA = parts.apply("left_arm");
            if (rA != null && lA != null) {
                // Assigned, not blended, so any earlier value of this field is discarded while
                // hugging. At h = 1 and a peak squeeze it is ∓0.87 for the two arms.
                rA.field_3675 = -(0.75f + squeeze) * h;   // arms wrap around
                lA.field_3675 = (0.75f + squeeze) * h;
            }
            class_630 rE = parts.apply("right_ear"), lE = parts.apply("left_ear");
            if (rE != null && lE != null) {
                // Added in opposite directions, so the two ears tip symmetrically by 0.15 at the
                // full hug.
                rE.field_3674 += 0.15f * h;               // content ears
                lE.field_3674 -= 0.15f * h;
            }
        }

        @Override public float[] tool(BuddyScene s, float age) {
            float h = hug(age);
            if (h <= 0f) return null;
            // The target is 8 pixels up and 4.5 towards the viewer, which is blended with the
            // normal grip by the hug weight.
            return mix(s.held(age), spot(s, age, 0f, 8f, 4.5f), h);  // held tight against the chest
        }

        @Override public float[] toolTurn(float age) {
            float h = hug(age);
            if (h <= 0f) return null;
            // As h goes from 0 to 1, the third value moves from -45 to -15 and the fourth from 1
            // to 0.85.
            return new float[] { 0f, 0f, -45f + 30f * h, 1f - 0.15f * h };
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            float z = s.zoom();
            // a warm glow through the hug
            float h = hug(age);
            // The glow is skipped at very small weights; its size and alpha both scale with h.
            if (h > 0.01f) {
                float[] o = spot(s, age, 0f, 8f, 4f);
                float[] p = s.at(stage, o[0], o[1], o[2]);
                stage.light(p[0], p[1], p[2], 0.5f * s.near() * z * h, BuddyScene.alpha(-22328, 0.30f * h));
            }
            // a few hearts rising
            for (int i = 0; i < 4; i++) {
                // Heart i starts at 1.25 + 0.13·i, so at 1.25, 1.38, 1.51 and 1.64, and is drawn
                // for 0.95.
                float iAge = age - (1.25f + 0.13f * i);
                if (iAge < 0f || iAge > 0.95f) continue;
                // Even hearts lean 2.5 pixels one way and odd hearts the other, plus up to ±1.5
                // from rnd(i, 1) - 0.5 times 3.
                float drift = (i % 2 == 0 ? -2.5f : 2.5f) + (rnd(i, 1) - 0.5f) * 3f;
                float[] o = spot(s, age, drift, 16f, 2f);
                // The rise slows as it goes. Example: at iAge 0.95 it is 0.475 - 0.072 = 0.403
                // times zoom.
                float rise = (0.50f * iAge - 0.08f * iAge * iAge) * z;
                // The base size is 0.13 plus 0.04·rnd, and it pops in with an overshoot over the
                // first 0.15.
                float size = (0.13f + 0.04f * rnd(i, 2)) * z
                        * Ease.outBack(Ease.seg(iAge, 0f, 0.15f), 2.0f);
                // The hearts fade out over their last 0.3.
                float k = 1f - Ease.seg(iAge, 0.65f, 0.95f);
                picture(s, stage, BuddyCrewC.HEART,
                        o[0] + 0.04f * z * Ease.sin(iAge * 8f + i), o[1] + rise, o[2],
                        size, 0.2f * Ease.sin(iAge * 5f + i), BuddyScene.alpha(WH, k));
            }
        }
    }

    // =====================================================================
    // 3. piglet — hops with a lucky clover, clovers and coins rain down
    // =====================================================================

    private static BuddyShape piglet() {
        // CLOD is OR-ed with 0xFF000000 for the stem so that it gets an alpha byte; CLO only goes
        // through shade inside clover().
        final int PINK = 16757958, BELLY = 16768228, SNOUT = 16750768, PAW = 10118256, CLO = 5425248, CLOD = 3050042;
        BuddyShape s = new BuddyShape();
        Paint pink = BuddyShape.fur(PINK);
        Paint paw = BuddyBodies.paw(PINK, PAW);

        s.part("right_leg", null, -2f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("left_leg", null, 2f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("body", null, 0f, 21f, 0f).box(-3.5f, -6f, -3f, 7, 6, 6, BuddyBodies.belly(PINK, BELLY));
        Paint head = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return pink.at(f, rx, ry, rw, rh, rev);
            if (rev) {
                // With rev set, rows 1-2 form two closed-eye arcs and row 6 opens into a mouth
                // whose middle cell is lighter. Without rev, BuddyBodies.eye and a plain mouth
                // line are used.
                if ((ry == 2 && (rx == 0 || rx == 2 || rx == 6 || rx == 8))
                        || (ry == 1 && (rx == 1 || rx == 7))) return EYE;           // happy closed eyes
                if (ry == 6 && rx >= 3 && rx <= 5) return rx == 4 ? -34152 : -7720888;  // open mouth
            } else {
                int eye = BuddyBodies.eye(rx, ry, 1, 6, 1, 2, 2);
                if (eye != 0) return eye;
                if (ry == 6 && rx >= 3 && rx <= 5) return -4169606;             // mouth
            }
            // The cheeks are reached on both faces, since neither face's tests claim columns 1 and
            // 7 of row 4.
            if (ry == 4 && (rx == 1 || rx == 7)) return -30038;                 // cheeks
            return pink.at(f, rx, ry, rw, rh, rev);
        };
        // The head box is 9×7×7, one row taller than the sloth's and the koala's, so the mouth
        // fits in row 6.
        s.part("head", "body", 0f, -6f, -0.5f).box(-4.5f, -7f, -4f, 9, 7, 7, head);
        // the flat snout
        Paint snout = (f, rx, ry, rw, rh, rev) -> {
            // The nostrils are (1, 1) and (3, 1) on the 5×3 front, and the front's four corners
            // are shaded to 0.90 times the grain factor.
            if (f == Face.FRONT && ry == 1 && (rx == 1 || rx == 3)) return -5222290;    // nostrils
            return BuddyShape.shade(SNOUT, ((f == Face.FRONT && (rx == 0 || rx == rw - 1) && (ry == 0 || ry == rh - 1))
                    ? 0.90f : 1f) * (0.97f + 0.05f * BuddyShape.grain(rx, ry, f.ordinal())));
        };
        s.part("snout", "head", 0f, -2.5f, -4f).box(-2.5f, -1.5f, -1.5f, 5, 3, 2, snout);
        // folded ears
        Paint ear = (f, rx, ry, rw, rh, rev) -> {
            // TOP faces are always hidden and BOTTOM faces always kept. FRONT and BACK hide only
            // row 0 outside column 1; the sides hide row 0. On a 3-wide front, (0, 0) and (2, 0)
            // vanish and (1, 0) stays, which makes a pointed tip.
            boolean tipOff = switch (f) {
                case TOP -> true;
                case BOTTOM -> false;
                case FRONT, BACK -> !(ry >= 1 || rx == 1);
                default -> ry < 1;
            };
            if (tipOff) return 0;
            // The front column 1 below the tip takes the snout colour as the inner ear.
            return f == Face.FRONT && rx == 1 && ry >= 1
                    ? BuddyShape.shade(SNOUT, 0.95f) : pink.at(f, rx, ry, rw, rh, rev);
        };
        s.part("right_ear", "head", -3f, -7f, -1f, 0.55f, 0f, -0.25f).box(-1.5f, -3f, -0.5f, 3, 3, 1, ear);
        s.part("left_ear", "head", 3f, -7f, -1f, 0.55f, 0f, 0.25f).box(-1.5f, -3f, -0.5f, 3, 3, 1, ear);
        // the clover on a stalk above the head
        Paint lobe = (f, rx, ry, rw, rh, rev) -> clover(f, rx, ry, CLO, CLOD, false);
        Paint lobeD = (f, rx, ry, rw, rh, rev) -> clover(f, rx, ry, CLO, CLOD, true);
        // The stem uses a flat colour; the leaflet plane sits above it, from y -7 to -2.
        s.part("clover", "head", 3f, -6.5f, 1f, -0.3f, 0.3f, 0.35f)
         .box(-0.5f, -2f, -0.5f, 1, 2, 1, BuddyShape.flat(0xFF000000 | CLOD))
         .box(-2.5f, -7f, -0.5f, 5, 5, 1, lobe, lobeD);     // leaflet plane, front and back
        s.part("right_arm", "body", -3.5f, -5f, -0.5f).box(-2f, 0f, -1f, 2, 4, 2, paw);
        s.part("left_arm", "body", 3.5f, -5f, -0.5f).box(0f, 0f, -1f, 2, 4, 2, paw);
        // curly tail
        s.part("tail", "body", 0f, -2f, 3f).box(-0.5f, -0.5f, 0f, 1, 1, 2, pink)
         .box(-0.5f, -2.5f, 1f, 1, 2, 1, pink).box(0.5f, -2.5f, 0f, 1, 1, 1, pink);
        return s;
    }

    /** The clover leaflet: four lobes around a centre node; hidden cells return 0. */
    private static int clover(Face f, int rx, int ry, int lobe, int stick, boolean dark) {
        // front is true for both the FRONT and the BACK face.
        boolean front = f == Face.FRONT || f == Face.BACK;
        boolean gap = switch (f) {
            // Cells where gap is false return 0. On the 5×5 front and back, cells are kept when
            // neither rx nor ry is 2 (the four 2×2 lobes) or at the centre (2, 2), so the cross
            // between the lobes is hidden except for the centre node. The sides keep every row but
            // row 2, and the top and bottom every column but column 2.
            case FRONT, BACK -> (rx != 2 && ry != 2) || (rx == 2 && ry == 2);
            case SIDE_A, SIDE_B -> ry != 2;
            default -> rx != 2;
        };
        if (!gap) return 0;
        // dark returns one fixed colour before the centre-node test, so the dark variant shows no
        // separate node.
        if (dark) return -14788056;
        if (front && rx == 2 && ry == 2) return 0xFF000000 | stick;       // the centre node
        // The four outer corners, (0|4, 0|4), are brightened by 1.18; the rest varies between 0.95
        // and 0.95 plus 0.08 times grain.
        return BuddyShape.shade(lobe, (front && (rx == 0 || rx == 4) && (ry == 0 || ry == 4)) ? 1.18f : 0.95f + 0.08f * BuddyShape.grain(rx, ry, 3));
    }

    private static final class Piglet implements BuddyTrick {
        /**
         * Registers the CLOVER and COIN pictures before draw uses them.
         */
        @Override public void setUp() { pictures(); }    // CLOVER and COIN pictures

        private static float on(float age) { return Ease.window(age, 1.05f, 1.15f, 1.7f, 1.85f); }

        @Override public float floating(float age) {  // a high hop and a small one
            // Two hops meet at 1.47: the first peaks at 0.13 near 1.32, the second at 0.05 near
            // 1.56.
            return arc(age, 1.17f, 1.4699999f, 0.13f) + arc(age, 1.4699999f, 1.65f, 0.05f);
        }
        @Override public float wobble(float age) {       // quick happy wiggle
            // A fast wiggle of amplitude 7 times the trick weight.
            return 7f * on(age) * Ease.sin((age - 1.05f) * 16f);
        }
        @Override public boolean otherFace(float age) { return on(age) > 0.5f; }
        /**
         * Lifts a base glow of 0 to 0.3 and leaves a base of 1 at 1.
         */
        @Override public float glow(float age, float base) { return 0.3f + 0.7f * base; }

        @Override public void pose(BuddyModel.State st, float age) {
            // the hop reaches the pose too
            st.hop = Math.max(st.hop, Ease.clamp(floating(age) / 0.05f, 0f, 1f));
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            float on = on(age);
            if (on <= 0f) return;
            // ears flap in opposite directions, the clover sways
            float flap = 0.35f * on * Ease.sin(age * 22f);
            class_630 rE = parts.apply("right_ear"), lE = parts.apply("left_ear");
            if (rE != null && lE != null) {
                rE.field_3654 += flap;
                lE.field_3654 -= flap;
            }
            class_630 clover = parts.apply("clover");
            // The clover sways additively at its own frequency, 13, slower than the ears' 22.
            if (clover != null) clover.field_3674 += 0.2f * on * Ease.sin(age * 13f);
        }

        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            // lucky glints around the body while the trick is on
            if (on(age) > 0.05f && stage.random.nextFloat() < pps * 16f * ArsenalStage.quality()) {
                float z = s.zoom();
                float[] c = Buddy.creature(age);
                // The glints are scattered by spread(0.5)·zoom sideways, spread(0.3)·zoom in
                // depth, and from 20 % to 110 % of the creature's height.
                float[] w = s.at(stage, c[0] + stage.spread(0.5f) * z,
                        s.base(age) + s.tall(age) * (0.2f + 0.9f * stage.random.nextFloat()),
                        c[2] + stage.spread(0.3f) * z);
                glint(stage, w, 0.02f, 0.05f * z);
            }
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            float z = s.zoom();
            float[] c = Buddy.creature(age);
            // The shower starts from c[1], not from s.base, 0.3·zoom above the top of the
            // creature.
            float h = c[1] + s.tall(age) + 0.3f * z;       // the shower starts above the head
            // tumbling clovers in three greens
            for (int i = 0; i < 14; i++) {
                // Fourteen clovers start every 0.045 from 1.08, the last one at about 1.67, and
                // each is drawn for 0.95.
                float iAge = age - (1.0799999f + 0.045f * i);
                if (iAge < 0f || iAge > 0.95f) continue;
                float x = c[0] + (rnd(i, 1) - 0.5f) * 1.1f * z + 0.05f * z * Ease.sin(iAge * 7f + i);
                float zp = c[2] + (rnd(i, 2) - 0.5f) * 0.6f * z;
                // Example: at iAge 0.95 a clover has fallen 0.285 + 0.451 = 0.736 times zoom.
                float fall = 0.30f * iAge + 0.5f * iAge * iAge;       // floats down slowly
                float y = h + (0.15f * rnd(i, 3) * z) - fall * z;
                // The clovers fade in over the first 0.10 and out between 0.70 and 0.95.
                float k = Math.min(1f, iAge / 0.10f) * (1f - Ease.seg(iAge, 0.70f, 0.95f));
                // The spin is a fixed start of up to 6 from rnd(i, 5) plus a drift whose direction
                // and rate come from rnd(i, 6) - 0.5.
                picture(s, stage, CLOVER, x, y, zp, (0.11f + 0.04f * rnd(i, 4)) * z,
                        rnd(i, 5) * 6f + iAge * (rnd(i, 6) - 0.5f) * 6f,
                        BuddyScene.alpha(CLOVER_TINTS[i % CLOVER_TINTS.length], k));
            }
            // a few coins falling faster
            for (int i = 0; i < 9; i++) {
                // Nine coins start every 0.06 from 1.15 and are drawn for 0.7; their salts are
                // offset by 30 from the clovers'.
                float iAge = age - (1.15f + 0.06f * i);
                if (iAge < 0f || iAge > 0.7f) continue;
                float x = c[0] + (rnd(i + 30, 1) - 0.5f) * 1.0f * z;
                float zp = c[2] + (rnd(i + 30, 2) - 0.5f) * 0.5f * z;
                // The coins fall faster than the clovers: at iAge 0.7 they have dropped 0.35 +
                // 0.784 = 1.134 times zoom.
                float y = h + 0.10f * rnd(i + 30, 3) * z - (0.5f * iAge + 1.6f * iAge * iAge) * z;
                float k = Math.min(1f, iAge / 0.06f) * (1f - Ease.seg(iAge, 0.5f, 0.7f));
                // Even coins spin one way and odd coins the other, at 14 per age unit.
                picture(s, stage, COIN, x, y, zp, 0.1f * z, iAge * 14f * (i % 2 == 0 ? 1 : -1),
                        BuddyScene.alpha(WH, k));
            }
            // a soft glow while the trick is on
            float on = on(age);
            if (on > 0.01f) {
                // The glow sits 11 pixels up on the creature's axis, and its size and alpha scale
                // with the trick weight.
                float[] o = spot(s, age, 0f, 11f, 0f);
                float[] p = s.at(stage, o[0], o[1], o[2]);
                stage.light(p[0], p[1], p[2], 0.6f * s.near() * z * on, BuddyScene.alpha(-8070, 0.20f * on));
            }
        }
    }

    // =====================================================================
    // 4. meerkat — stands up, looks around and salutes
    // =====================================================================

    private static BuddyShape meerkat() {
        // BLACK is negative, so it already has an alpha byte; for the paw helper it is masked with
        // 0xFFFFFF down to its colour bits, matching the positive constants that helper gets
        // elsewhere.
        final int FUR = 14530692, FACE = 16049348, BLACK = -11650518, STRIPE = 12095584;
        BuddyShape s = new BuddyShape();
        Paint fur = BuddyShape.fur(FUR);
        Paint pawHand = BuddyBodies.paw(FUR, BLACK & 0xFFFFFF);

        // short legs
        s.part("right_leg", null, -1.5f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, pawHand);
        s.part("left_leg", null, 1.5f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, pawHand);
        // tall body with stripes on the back
        Paint bod = BuddyBodies.belly(FUR, FACE);
        // On the back face, odd rows except the last take the stripe colour; every other cell
        // takes the belly paint.
        Paint body = (f, rx, ry, rw, rh, rev) -> f == Face.BACK && (ry % 2 == 1 && ry < rh - 1)
                ? BuddyShape.shade(STRIPE, 0.97f + 0.05f * BuddyShape.grain(rx, ry, 2))
                : bod.at(f, rx, ry, rw, rh, rev);
        // The 6×8×5 body is two pixels taller than the others, so the head's pivot moves to -8.
        s.part("body", null, 0f, 21f, 0f).box(-3f, -8f, -2.5f, 6, 8, 5, body);
        // head with dark marks around the eyes and a pale lower face
        Paint head = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return fur.at(f, rx, ry, rw, rh, rev);
            // With rev set, only the eye row 1 at columns 2 and 4 is overridden; below that, the
            // same eye, mark and lower-face tests apply to both faces.
            if (rev && ry == 1 && (rx == 2 || rx == 4)) return BLACK;        // narrowed eyes
            int face = BuddyBodies.eye(rx, ry, 1, 4, 2, 2, 2);
            if (face != 0) return face;
            if ((rx == 0 || rx == 6) && (ry == 2 || ry == 3)) return BLACK;  // dark marks
            if (ry == 4 && (rx == 1 || rx == 5)) return BLACK;
            // Rows 4 and below take the pale face colour, and rows above take fur.
            return ry >= 4 ? BuddyShape.shade(FACE, 0.97f + 0.05f * BuddyShape.grain(rx, ry, 5)) : fur.at(f, rx, ry, rw, rh, rev);
        };
        s.part("head", "body", 0f, -8f, -0.5f).box(-3.5f, -6f, -3f, 7, 6, 6, head);
        // Only the front cell (1, 0) of the muzzle takes the dark colour.
        Paint muzzle = (f, rx, ry, rw, rh, rev) -> f == Face.FRONT && ry == 0 && rx == 1
                ? -14017000 : BuddyShape.shade(FACE, 0.97f + 0.05f * BuddyShape.grain(rx, ry, f.ordinal()));
        s.part("muzzle", "head", 0f, -1.5f, -3f).box(-1.5f, -1f, -2f, 3, 2, 2, muzzle);
        // small dark ears
        s.part("right_ear", "head", -3.5f, -3.5f, 0f).box(-1f, -1f, -0.5f, 1, 2, 1, BuddyShape.flat(BLACK));
        s.part("left_ear", "head", 3.5f, -3.5f, 0f).box(0f, -1f, -0.5f, 1, 2, 1, BuddyShape.flat(BLACK));
        // thin arms
        s.part("right_arm", "body", -3f, -7f, -1f).box(-1f, 0f, -1f, 1, 4, 2, pawHand);
        s.part("left_arm", "body", 3f, -7f, -1f).box(0f, 0f, -1f, 1, 4, 2, pawHand);
        // long tail with a dark tip
        s.part("tail", "body", 0f, -1f, 2.5f, -0.45f, 0f, 0f).box(-0.5f, -0.5f, 0f, 1, 1, 7, fur)
         .box(-0.5f, -0.5f, 7f, 1, 1, 2, BuddyShape.flat(BLACK));
        return s;
    }

    private static final class Meerkat implements BuddyTrick {
        private static final float SALUTE = 1.55f;

        /**
         * The coefficients 1, -2 and 1 add up to zero, which brings the turn back to the front
         * after 0.50; in between, the sum passes +1 and then -1.
         */
        private static float look(float age) {
            // looks one way, then the other, then back to the front
            float a = age - 1.05f;
            return Ease.inOutSine(Ease.seg(a, 0.04f, 0.15f)) - 2f * Ease.inOutSine(Ease.seg(a, 0.22f, 0.36f))
                    + Ease.inOutSine(Ease.seg(a, 0.42f, 0.50f));
        }
        /**
         * The salute window begins near 1.51 and ends by 1.79, inside the shared beat.
         */
        private static float salute(float age) {
            return Ease.window(age, 1.51f, 1.5999999f, 1.69f, 1.79f);
        }

        @Override public float floating(float age) { // stands up a little taller
            // The extra height is at most 0.025 and falls away from SALUTE to 1.63.
            return 0.025f * Ease.window(age, 1.05f, 1.13f, SALUTE, 1.63f);
        }
        @Override public boolean otherFace(float age) { return salute(age) > 0.4f; }

        @Override public void pose(BuddyModel.State st, float age) {
            // Only arms is blended, towards 0.12, by the shared beat.
            float h = own(age);
            st.arms = Ease.mix(st.arms, 0.12f, h);
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            float h = own(age);
            if (h <= 0f) return;
            // looking around
            class_630 head = parts.apply("head");
            if (head != null) {
                // At look -1 the head turns by -0.85. The head's field_3654 is also reduced by
                // 0.10 at the full beat.
                head.field_3675 += 0.85f * look(age);
                head.field_3654 -= 0.10f * h;
            }
            // the left paw comes up
            class_630 lA = parts.apply("left_arm");
            // Assigned through a blend on every frame of the beat, so the left arm reaches -0.55
            // at h = 1.
            if (lA != null) lA.field_3654 = Ease.mix(lA.field_3654, -0.55f, h);
            // the right paw salutes
            class_630 rA = parts.apply("right_arm");
            float sal = salute(age);
            if (rA != null && sal > 0f) {
                // The salute blends two fields towards -2.55 and 0.35 by its own weight, on top of
                // the beat.
                rA.field_3654 = Ease.mix(rA.field_3654, -2.55f, sal);   // up to the temple
                rA.field_3674 = Ease.mix(rA.field_3674, 0.35f, sal);
            }
            // the tail stops swaying while watching
            class_630 tail = parts.apply("tail");
            // Multiplied by 1 - h, so at the full beat field_3675 of the tail is zeroed; half a
            // beat halves it.
            if (tail != null) tail.field_3675 *= 1f - h;
        }

        @Override public float[] tool(BuddyScene s, float age) {
            float h = own(age);
            if (h <= 0f) return null;
            // The tool is blended towards 4.5 pixels to the side, 10 up and 3 towards the viewer.
            return mix(s.held(age), spot(s, age, 4.5f, 10f, 3f), h);
        }

        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            // a small burst at the saluting paw
            if (Summoning.passed(stage, age, 1.5899999f)) {
                float[] o = spot(s, age, -3.0f, 15.5f, 4.5f);
                s.burst(stage, s.at(stage, o[0], o[1], o[2]), 7, -8070, 0.6f);
            }
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            // a glitter flash at the saluting paw
            float glow = Ease.flash(age, 1.5899999f, 1f, 0.30f);
            if (glow > 0.01f) {
                float[] o = spot(s, age, -3f, 15.5f, 4.5f);
                float[] p = s.at(stage, o[0], o[1], o[2]);
                float z = s.near() * s.zoom();
                // The glitter frame advances 30 times per age unit and wraps with the array
                // length.
                stage.glow(ShowEffects.GLITTER[(int) (age * 30f) % ShowEffects.GLITTER.length],
                        p[0], p[1], p[2], 0.12f * z * glow, age * 3f, BuddyScene.alpha(-3920, glow));
                // A light at the same point, larger and dimmer than the glitter.
                stage.light(p[0], p[1], p[2], 0.2f * z * glow, BuddyScene.alpha(-8070, 0.6f * glow));
            }
        }
    }

    // =====================================================================
    // 5. elephant — raises the trunk and blows confetti twice
    // =====================================================================

    private static BuddyShape elephant() {
        // DARK is negative and is used only through BuddyShape.flat; the positive constants go
        // through the helpers.
        final int GREY = 11123670, BELLY = 13424876, DARK = -8482640, EAR = 16171730, TOENAIL = 16183004;
        BuddyShape s = new BuddyShape();
        Paint grey = BuddyShape.fur(GREY);
        Paint pawNail = BuddyBodies.paw(GREY, TOENAIL);

        // thick legs
        s.part("right_leg", null, -2f, 21f, 0.5f).box(-1.5f, 0f, -1.5f, 3, 3, 3, pawNail);
        s.part("left_leg", null, 2f, 21f, 0.5f).box(-1.5f, 0f, -1.5f, 3, 3, 3, pawNail);
        s.part("body", null, 0f, 21f, 0f).box(-4f, -6f, -3f, 8, 6, 6, BuddyBodies.belly(GREY, BELLY));
        // head with eyes and cheeks
        Paint head = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return grey.at(f, rx, ry, rw, rh, rev);
            // With rev set, two small arcs of three cells each replace the eyes; without rev,
            // BuddyBodies.eye draws them.
            if (rev) {
                if ((rx == 1 && (ry == 2 || ry == 4)) || (rx == 2 && ry == 3)
                        || (rx == 7 && (ry == 2 || ry == 4)) || (rx == 6 && ry == 3)) return EYE;
            } else {
                int face = BuddyBodies.eye(rx, ry, 1, 6, 2, 2, 2);
                if (face != 0) return face;
            }
            // The cheeks, two cells wide in row 5, show on both faces.
            if (ry == 5 && (rx == 1 || rx == 2 || rx == 6 || rx == 7)) return -479036;  // cheeks
            return grey.at(f, rx, ry, rw, rh, rev);
        };
        // A flat 1×2×1 tuft sticks up from the head, at y -8.5.
        s.part("head", "body", 0f, -6f, -0.5f).box(-4.5f, -7f, -4f, 9, 7, 7, head)
         .box(-0.5f, -8.5f, -1f, 1, 2, 1, BuddyShape.flat(DARK));  // tuft of hair on top
        // big flat ears with a pink inside, corners cut
        Paint ear = (f, rx, ry, rw, rh, rev) -> {
            // The front and back corners return 0. Only the front's inner cells take the EAR
            // colour; the rim and every other face keep grey.
            if ((f == Face.FRONT || f == Face.BACK) && (rx == 0 || rx == rw - 1) && (ry == 0 || ry == rh - 1)) return 0;
            boolean rim = rx == 0 || rx == rw - 1 || ry == 0 || ry == rh - 1;
            if (f == Face.FRONT && !rim) return BuddyShape.shade(EAR, 0.96f + 0.06f * BuddyShape.grain(rx, ry, 11));
            return grey.at(f, rx, ry, rw, rh, rev);
        };
        // The ears are mirrored by the sign of the second and third rotation arguments and by
        // which way the 5-wide box reaches.
        s.part("right_ear", "head", -4.5f, -4.5f, 0.5f, 0f, 0.45f, 0.1f).box(-5f, -3f, -0.5f, 5, 6, 1, ear);
        s.part("left_ear", "head", 4.5f, -4.5f, 0.5f, 0f, -0.45f, -0.1f).box(0f, -3f, -0.5f, 5, 6, 1, ear);
        // the trunk: three chained segments
        Paint skin = (f, rx, ry, rw, rh, rev) -> {
            int c = GREY;
            // Odd rows are darkened to 0.9, which gives ring wrinkles along the trunk.
            return BuddyShape.shade(c, (ry % 2 == 1 ? 0.9f : 1f)        // ring wrinkles
                    * (0.97f + 0.05f * BuddyShape.grain(rx, ry, f.ordinal() + 8)));
        };
        // Only the tip's bottom face takes the separate colour.
        Paint skinTip = (f, rx, ry, rw, rh, rev) -> f == Face.BOTTOM ? -1533264 : skin.at(f, rx, ry, rw, rh, rev);
        // Each segment hangs from the end of the previous one: trunk_mid is placed 3 down in trunk
        // space (the trunk box is 3 tall) and trunk_tip 2 down in trunk_mid space (that box is 2
        // tall). The rest angles are 0.15, -0.5 and -1.4.
        s.part("trunk", "head", 0f, -2f, -4f, 0.15f, 0f, 0f).box(-1f, 0f, -1f, 2, 3, 2, skin);
        s.part("trunk_mid", "trunk", 0f, 3f, 0f, -0.5f, 0f, 0f).box(-1f, 0f, -1f, 2, 2, 2, skin);
        s.part("trunk_tip", "trunk_mid", 0f, 2f, 0f, -1.4f, 0f, 0f).box(-1f, 0f, -1f, 2, 2, 2, skinTip);
        // arms
        s.part("right_arm", "body", -4f, -5f, -0.5f).box(-2f, 0f, -1f, 2, 4, 2, pawNail);
        s.part("left_arm", "body", 4f, -5f, -0.5f).box(0f, 0f, -1f, 2, 4, 2, pawNail);
        // the tail with a tuft
        s.part("tail", "body", 0f, -2f, 3f, 0.35f, 0f, 0f).box(-0.5f, 0f, -0.5f, 1, 3, 1, grey)
         .box(-1f, 3f, -1f, 2, 1, 2, BuddyShape.flat(DARK));
        return s;
    }

    private static final class Elephant implements BuddyTrick {
        /**
         * The first blast; the second is at 1.51, which events reaches as BLOW + 0.16.
         */
        private static final float BLOW = 1.3499999f;

        @Override public void setUp() { BuddyCrewC.pictures(); }  // CONFETTI picture

        /**
         * The raise window spans about 1.09 to 1.79.
         */
        private static float raise(float age) { return Ease.window(age, 1.0899999f, 1.27f, 1.63f, 1.79f); }
        private static float blast(float age) {
            // The second impulse is weighted 0.6 and is narrower, 0.06 against 0.08.
            return Ease.impulse(age, BLOW, 1f, 0.08f) + 0.6f * Ease.impulse(age, 1.5099999f, 1f, 0.06f);
        }
        /** Point of the trunk tip. */
        private static float[] tip(BuddyScene s, float age) { return spot(s, age, 0f, 18.5f, 5f); }

        @Override public boolean otherFace(float age) { return age > 1.31f && age < 1.6499999f; }  // trunk up, trumpeting

        @Override public void pose(BuddyModel.State st, float age) {
            // the paws come up, the head tips back while the trunk rises
            float h = own(age);
            st.arms = Ease.mix(st.arms, 0.50f, h);
            // The raise lowers nod by up to 0.25, and a narrow impulse at the first blast pushes
            // it back by up to 0.12.
            st.nod += -0.25f * raise(age) + Ease.impulse(age, BLOW, 0.12f, 0.06f);  // the first blast jolts the head
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            float rise = raise(age);
            float b = blast(age);
            class_630 tk = parts.apply("trunk"), tm = parts.apply("trunk_mid"), tt = parts.apply("trunk_tip");
            if (tk != null && tm != null && tt != null) {
                // trunk: swings gently when idle, stands up when raised
                float idl = 1f - rise;
                // The idle sway is added before the blends below, so at rise 1 the blends replace
                // it on field_3654, and idl is 0 there anyway.
                tk.field_3674 += 0.12f * idl * Ease.sin(age * 2.2f);
                tt.field_3654 += 0.15f * idl * Ease.sin(age * 3f);
                // The recoil is subtracted after the blend, so it acts at full strength whatever
                // rise is.
                tk.field_3654 = Ease.mix(tk.field_3654, -2.45f, rise) - 0.15f * b;   // recoil with the blast
                tm.field_3654 = Ease.mix(tm.field_3654, -0.30f, rise);
                // The tip's kick is added after its blend, 0.35 per unit of blast.
                tt.field_3654 = Ease.mix(tt.field_3654, -0.35f, rise) + 0.35f * b;   // the tip snaps forward
            }
            // the ears spread and flutter with the blasts
            class_630 rE = parts.apply("right_ear"), lE = parts.apply("left_ear");
            if (rE != null && lE != null) {
                // The flutter term is multiplied by min(1, 2b), so it appears only during the
                // blasts, at full strength from b = 0.5; the 0.6 base spread follows rise alone.
                float f = rise * (0.6f + 0.25f * Ease.sin(age * 26f) * Math.min(1f, 2f * b));
                rE.field_3675 -= f;
                lE.field_3675 += f;
            }
        }

        @Override public float[] tool(BuddyScene s, float age) {
            float h = own(age);
            return h <= 0f ? null : mix(s.held(age), aside(s, age), h);
        }

        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            // a burst at the trunk tip for each blast
            for (int b = 0; b < 2; b++) {
                float at = BLOW + 0.16f * b;
                if (Summoning.passed(stage, age, at)) {
                    // The tip is taken at the event time, not the current age.
                    float[] o = tip(s, at);
                    s.burst(stage, s.at(stage, o[0], o[1], o[2]), b == 0 ? 10 : 6, -3936, 1.2f);
                }
            }
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            float z = s.near() * s.zoom();
            // flashes at the trunk tip
            float blast = Math.min(1f, Ease.flash(age, BLOW, 1f, 0.25f) + 0.6f * Ease.flash(age, 1.5099999f, 1f, 0.2f));
            if (blast > 0.01f) {
                float[] o = tip(s, age);
                float[] p = s.at(stage, o[0], o[1], o[2]);
                stage.light(p[0], p[1], p[2], 0.35f * z * blast, BuddyScene.alpha(-2880, 0.70f * blast));
            }
            // confetti streamers from the trunk, one shower per blast
            confetti(s, stage, age, BLOW, 26, 0);
            confetti(s, stage, age, 1.5099999f, 14, 50);
        }

        private static void confetti(BuddyScene s, ArsenalStage stage, float age, float blow, int n, int salt) {
            float b = age - blow;
            // Each shower lasts 1.4 age units from its blast.
            if (b < 0f || b > 1.4f) return;
            float z = s.zoom();
            // The origin is taken at the blast time, so the shower stays where the trunk was when
            // it fired.
            float[] o = tip(s, blow);
            // Example: at b = 0.4, k = (1 - e^-1) / 2.5 ≈ 0.253; as b grows, k approaches 0.4.
            float k = (1f - (float) Math.exp(-2.5f * b)) / 2.5f;      // fast burst, then coast to a stop
            // The streamers fade in over 0.05 and out between 1.0 and 1.4.
            float fade = Math.min(1f, b / 0.05f) * (1f - Ease.seg(b, 1.0f, 1.4f));
            for (int i = 0; i < n; i++) {
                // side spans ±1.1 times rnd - 0.5 doubled; up adds up to 0.9 on top of 1.30; fwd
                // is positive once rnd(…, 3) passes 0.3.
                float side = (rnd(salt + i, 1) - 0.5f) * 2.2f;         // sideways drift
                float up = 1.30f + 0.9f * rnd(salt + i, 2);            // upward arc, more for some
                float fwd = (rnd(salt + i, 3) - 0.3f) * 0.8f;
                float x = o[0] + side * k * z + 0.03f * z * Ease.sin(b * 9f + (salt + i));
                // Example: up 1.3 at b = 1.0 gives k ≈ 0.367 and 1.3·0.367 - 0.55 ≈ -0.073, so the
                // streamer is just below the tip by then.
                float y = o[1] + (up * k - 0.55f * b * b) * z;         // gravity takes over
                // fwd is subtracted from z, matching spot, where a positive in moves towards
                // smaller z.
                float zc = o[2] - fwd * k * z;
                picture(s, stage, CONFETTI, x, y, zc, (0.09f + 0.03f * rnd(salt + i, 4)) * z,
                        rnd(salt + i, 5) * 6f + b * (4f + 6f * rnd(salt + i, 6)),   // tumbling spin
                        BuddyScene.alpha(CONFETTI_COLORS[(i + salt) % CONFETTI_COLORS.length], fade));
            }
        }
    }

    // =====================================================================
    // 6. lion — roars, with a glowing mane and a ray crown
    // =====================================================================

    private static BuddyShape lion() {
        // All four constants are positive and are only passed to the fur, paw, belly, shade and
        // mane helpers.
        final int GOLD = 15909994, BELLY = 16771262, MANE = 14712362, MANE2 = 16757322;
        BuddyShape s = new BuddyShape();
        Paint goldFur = BuddyShape.fur(GOLD);
        Paint paw = BuddyBodies.paw(GOLD, BELLY);

        s.part("right_leg", null, -1.8f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("left_leg", null, 1.8f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("body", null, 0f, 21f, 0f).box(-3f, -6f, -2.5f, 6, 6, 5, BuddyBodies.belly(GOLD, BELLY));
        // head: paler muzzle, eyes, a mouth that opens on the roaring face
        Paint head = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return goldFur.at(f, rx, ry, rw, rh, rev);
            // The eyes are tested before rev, so they look the same on both faces.
            int face = BuddyBodies.eye(rx, ry, 1, 4, 1, 2, 2);
            if (face != 0) return face;
            if (rev) {
                // With rev set, the brows in row 0, the fangs in row 4, the open mouth and the
                // tongue in row 5 are painted.
                if (ry == 0 && (rx == 2 || rx == 4)) return -8765408;     // frowning brows
                if (ry == 4 && (rx == 2 || rx == 4)) return WH;           // fangs
                if ((ry == 4 && rx == 3) || (ry == 5 && (rx == 2 || rx == 4))) return -10871270;  // open mouth
                if (ry == 5 && rx == 3) return -30054;                    // tongue
            } else if (ry == 4 && rx == 3 || ry == 5 && (rx == 2 || rx == 4)) return -8765392;  // closed mouth
            // The nose and cheeks in row 3 are shared by both faces.
            if (ry == 3 && rx == 3) return -6665670;                      // nose
            if (ry == 3 && (rx == 0 || rx == 6)) return -22352;           // cheeks
            // Row 3 and below, in columns 1-5, forms the pale muzzle; every other cell takes fur.
            return ry >= 3 && rx >= 1 && rx <= 5 ? BuddyShape.shade(BELLY, 0.97f + 0.05f * BuddyShape.grain(rx, ry, 6)) : goldFur.at(f, rx, ry, rw, rh, rev);
        };
        s.part("head", "body", 0f, -6f, -0.5f).box(-3.5f, -6f, -3.5f, 7, 6, 6, head);
        // the mane behind the head, front and back layers
        s.part("mane", "head", 0f, -3f, 0.5f)
         .box(-5.5f, -5.5f, -1f, 11, 11, 2, mane(MANE, MANE2, false), mane(MANE, MANE2, true));
        // ears with a pale inside
        Paint ear = (f, rx, ry, rw, rh, rev) -> f == Face.FRONT && ry == 1
                ? BuddyShape.shade(BELLY, 1.00f) : goldFur.at(f, rx, ry, rw, rh, rev);
        s.part("right_ear", "head", -2.5f, -6f, -1f).box(-1f, -2f, -0.5f, 2, 2, 1, ear);
        s.part("left_ear", "head", 2.5f, -6f, -1f).box(-1f, -2f, -0.5f, 2, 2, 1, ear);
        s.part("right_arm", "body", -3f, -5f, -0.5f).box(-2f, 0f, -1f, 2, 4, 2, paw);
        s.part("left_arm", "body", 3f, -5f, -0.5f).box(0f, 0f, -1f, 2, 4, 2, paw);
        // the tail with a mane-coloured tuft
        s.part("tail", "body", 0f, -1f, 2.5f, 0.6f, 0f, 0f).box(-0.5f, -0.5f, 0f, 1, 1, 6, goldFur)
         .box(-1f, -1f, 6f, 2, 2, 2, BuddyShape.fur(MANE));
        return s;
    }

    /** The mane: a diamond of fur around the face with a ragged outer edge, lighter outside;
     *  {@code back} paints the back layer in flat colours. */
    private static Paint mane(int dark, int lit, boolean back) {
        return (f, rx, ry, rw, rh, rev) -> {
            // The side faces draw a tuft on every even row from 2 to rh - 3 and return 0
            // elsewhere; the back layer uses one flat colour for them.
            if (f == Face.SIDE_A || f == Face.SIDE_B) return ry >= 2 && ry <= rh - 3 && ry % 2 == 0
                    ? (back ? -20416 : BuddyShape.shade(lit, 0.95f)) : 0;              // tufts on the sides
            // The top and bottom faces do the same along columns 2 to rw - 3.
            if (f == Face.TOP || f == Face.BOTTOM) return rx >= 2 && rx <= rw - 3 && rx % 2 == 0
                    ? (back ? -20416 : BuddyShape.shade(lit, 0.95f)) : 0;              // tufts on top and bottom
            // dx and dy are doubled distances from the centre. For the 11-wide front, rx 0 gives
            // 10 and rx 5 gives 0. Example: corner (0, 0) sums to 20, beyond 16, and is hidden;
            // (1, 0) sums to 18 and is hidden; (2, 0) sums to 16 and is kept.
            int dx = Math.abs(2 * rx - (rw - 1)), dy = Math.abs(2 * ry - (rh - 1));
            int dist = dx + dy;
            if (dist > 16) return 0;                                             // outside the diamond
            boolean fringe = !(Math.max(dx, dy) < 10 && dist < 16);
            // A cell is fringe when either distance reaches 10 or the sum reaches 16; there, cells
            // with an odd rx + ry return 0. Example: (3, 0) is fringe with an odd sum, so it is
            // hidden, while (2, 0) stays.
            if (fringe && (rx + ry) % 2 == 1) return 0;                          // ragged outer edge
            // Cells with both distances below 6 and a sum below 12 form the darker inner diamond;
            // the centre (5, 5) at distance 0 is inner.
            boolean outer = !(Math.max(dx, dy) < 6 && dist < 12);
            if (back) return outer ? -20416 : -8766960;
            return BuddyShape.shade(outer ? lit : dark, 0.94f + 0.10f * BuddyShape.grain(rx, ry, f.ordinal() + 40));
        };
    }

    private static final class Lion implements BuddyTrick {
        /**
         * ROAR is also the end time of the head-dip window in pose.
         */
        private static final float ROAR = 1.29f;

        /**
         * shine starts a little before the roar and fades out later, up to 1.95.
         */
        private static float shine(float age) { return Ease.window(age, 1.25f, 1.37f, 1.7f, 1.95f); }
        private static float roar(float a) { return Ease.window(a, 1.24f, ROAR, 1.6099999f, 1.6899999f); }

        @Override public boolean otherFace(float age) { return roar(age) > 0.3f; }
        @Override public float glow(float age, float base) {  // the mane glows, breathing
            // The floor is 0.22; at full shine the breathing keeps the glow between 0.22 +
            // 0.78·0.7 ≈ 0.77 and 1.0.
            return 0.22f + 0.78f * shine(age) * (0.85f + 0.15f * Ease.sin(age * 20f));
        }

        @Override public float wobble(float age) {            // the roar shakes the body
            // A fast shake of amplitude 2.5 at the full roar.
            return 2.5f * roar(age) * Ease.sin(age * 45f);
        }
        @Override public void pose(BuddyModel.State st, float age) {
            float h = own(age);
            st.arms = Ease.mix(st.arms, 0.50f, h);
            // the head dips before the roar and lifts with it
            float rs = Ease.window(age, 1.0699999f, 1.23f, 1.25f, ROAR);
            // The dip lowers nod by up to 0.22 and the roar raises it by up to 0.16.
            st.nod += -0.22f * rs + 0.16f * roar(age);
            // Multiplying by 1 - roar clears the tilt at the full roar.
            st.tilt *= 1f - roar(age);  // and holds it straight
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            // the roar: the right paw raises
            float r = roar(age);
            class_630 rA = parts.apply("right_arm");
            if (rA != null && r > 0f) {
                // The raised right arm is blended towards -2.1 and -0.45 by the roar weight.
                rA.field_3654 = Ease.mix(rA.field_3654, -2.1f, r);
                rA.field_3674 = Ease.mix(rA.field_3674, -0.45f, r);
            }
            // the mane pulses while shining
            class_630 mane = parts.apply("mane");
            if (mane != null) {
                // The pulse runs from 1 to 1.08 at full shine. It is assigned to two fields on
                // every frame, so they return to 1 when shine is 0; field_37940 is left alone.
                float pulse = 1f + 0.08f * shine(age) * (0.5f + 0.5f * Ease.sin(age * 14f));
                mane.field_37938 = pulse;
                mane.field_37939 = pulse;
            }
            // the tail lifts with the roar
            class_630 tail = parts.apply("tail");
            // The tail's field_3654 is raised additively, by up to 0.3.
            if (tail != null) tail.field_3654 += 0.3f * roar(age);
        }

        @Override public float[] tool(BuddyScene s, float age) {
            float h = own(age);
            return h <= 0f ? null : mix(s.held(age), aside(s, age), h);
        }

        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            float shine = shine(age);
            float z = s.zoom();
            // a burst in front of the face at the roar
            if (Summoning.passed(stage, age, ROAR)) {
                float[] o = spot(s, age, 0f, 12f, 2f);
                s.burst(stage, s.at(stage, o[0], o[1], o[2]), 10, -12192, 1.0f);
            }
            // sparks flying outwards from the mane while it shines
            if (shine > 0.1f && stage.random.nextFloat() < pps * 16f * ArsenalStage.quality()) {
                // The spark starts on a circle of radius 6.5 pixels around a point 12 up. Its
                // horizontal speed is along stage.rightX and rightZ and its vertical speed follows
                // the sine, so sparks spread in the plane of the circle at speed 0.5.
                float ang = stage.random.nextFloat() * 2f * 3.1415927f;
                float[] w = spot(s, age, 6.5f * Ease.cos(ang), 12f + 6.5f * Ease.sin(ang), 1.5f);
                float[] p = s.at(stage, w[0], w[1], w[2]);
                ArsenalStage.Bit bt = stage.add(9, p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ);
                bt.vx = (float) stage.rightX * Ease.cos(ang) * 0.5f;
                bt.vy = Ease.sin(ang) * 0.5f;
                bt.vz = (float) stage.rightZ * Ease.cos(ang) * 0.5f;
                bt.drag = 1.5f;
                bt.look(0.5f, 0.05f * z, 0.015f, -3936, 16756784);
            }
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            float shine = shine(age);
            float z = s.zoom();
            float n = s.near() * z;
            // The local px holds the pixel size and hides the static px method in the rest of this
            // method.
            float px = px(s, age);
            // a glow and a ring of rays around the head while shining
            float[] crown = spot(s, age, 0f, 12f, 1.5f);
            if (shine > 0.01f) {
                float[] cp = s.at(stage, crown[0], crown[1], crown[2]);
                stage.light(cp[0], cp[1], cp[2], 0.75f * n * shine, BuddyScene.alpha(-16320, 0.35f * shine));
                // twelve rays starting at the mane's edge
                for (int i = 0; i < 12; i++) {
                    // The rays are 30° apart (π/6) and the ring turns 0.8 rad per age unit,
                    // counted from ROAR.
                    float ang = i * 3.1415927f / 6f + (age - ROAR) * 0.8f;  // slowly turning
                    // The rays start 6.2 pixels out, just past the mane's 5.5-pixel half width;
                    // even rays reach 0.30·zoom·shine further and odd rays 0.18.
                    float inner = 6.2f * px, outer = inner + (i % 2 == 0 ? 0.30f : 0.18f) * z * shine;
                    float co = Ease.cos(ang), si = Ease.sin(ang);
                    float[] a1 = s.at(stage, crown[0] + co * inner, crown[1] + si * inner, crown[2]);
                    float[] a2 = s.at(stage, crown[0] + co * outer, crown[1] + si * outer, crown[2]);
                    // A wide beam and a thin core are drawn along the same segment.
                    stage.beam(a1, a2, 0.035f * n * shine, BuddyScene.alpha(-20432, 0.70f * shine));
                    stage.beam(a1, a2, 0.012f * n * shine, BuddyScene.alpha(-2880, 0.90f * shine));  // hot core
                }
            }
            // two rings travelling outwards from the roar
            for (int t = 0; t < 2; t++) {
                // Two rings start at ROAR and ROAR + 0.12 and are drawn for 0.35 each.
                float tAge = age - (ROAR + 0.12f * t);
                if (tAge < 0f || tAge > 0.35f) continue;
                // Each ring moves from 6 to 12 pixels towards the viewer as it ages.
                float[] o = spot(s, age, 0f, 10f, 6f + 6f * tAge / 0.35f);
                float[] p = s.at(stage, o[0], o[1], o[2]);
                // a runs from 0 to 1 over the ring's life: the size grows from 0.06 to 0.26 times
                // n and the alpha falls from 0.55 to 0.
                float a = tAge / 0.35f;
                stage.glow(ShowEffects.CIRCLE, p[0], p[1], p[2], (0.06f + 0.20f * a) * n, 0f,
                        BuddyScene.alpha(-5984, 0.55f * (1f - a)));
            }
        }
    }

    // =====================================================================
    // 7. skeleton — the head falls off, bounces and is put back
    // =====================================================================

    private static BuddyShape skeleton() {
        // DARK, HOLE and GLOW are negative and are returned directly as cell colours; BONE goes
        // through fur.
        final int BONE = 15921122, DARK = -11910568, HOLE = -14015946, GLOW = -7342849;
        BuddyShape s = new BuddyShape();
        Paint bone = BuddyShape.fur(BONE);

        // thin legs with feet
        s.part("right_leg", null, -1.5f, 21f, 0.5f).box(-0.5f, 0f, -0.5f, 1, 2, 1, bone).box(-1f, 2f, -1.5f, 2, 1, 3, bone);
        s.part("left_leg", null, 1.5f, 21f, 0.5f).box(-0.5f, 0f, -0.5f, 1, 2, 1, bone).box(-1f, 2f, -1.5f, 2, 1, 3, bone);
        // rib cage: dark gaps between the ribs, a solid breastbone and spine
        Paint rib = (f, rx, ry, rw, rh, rev) -> {
            // The top and bottom faces are plain bone. The front and back keep columns 2 and 3
            // solid, and every other face alternates bone on even rows with DARK on odd rows.
            if (f == Face.TOP || f == Face.BOTTOM) return bone.at(f, rx, ry, rw, rh, rev);
            if ((f == Face.FRONT || f == Face.BACK) && (rx == 2 || rx == 3)) return bone.at(f, rx, ry, rw, rh, rev);
            return ry % 2 == 0 ? bone.at(f, rx, ry, rw, rh, rev) : DARK;   // rib gaps
        };
        // The rib box reaches y -7.5, which is where the head's pivot is placed.
        s.part("body", null, 0f, 21f, 0f).box(-2.5f, -1.5f, -1.5f, 5, 2, 3, bone)          // pelvis
         .box(-0.5f, -3.5f, -0.5f, 1, 2, 1, bone)                                          // spine
         .box(-3f, -7.5f, -2f, 6, 4, 4, rib);                                              // ribs
        // skull: eye sockets with glowing eyes and a nose hole
        Paint skull = (f, rx, ry, rw, rh, rev) -> {
            if (f != Face.FRONT) return bone.at(f, rx, ry, rw, rh, rev);
            // The glowing eyes are tested first, so they win over the socket holes.
            if ((rx == 2 || rx == 6) && ry == 2) return GLOW;                 // glowing eyes
            boolean socket = (rx == 1 || rx == 3 || rx == 5 || rx == 7) && (ry == 1 || ry == 4);
            // Cells inside either BuddyBodies.in region become HOLE unless they are socket cells,
            // the odd columns of rows 1 and 4; (4, 5) is the nose hole.
            boolean eye = (BuddyBodies.in(rx, ry, 1, 1, 3, 4) && !socket)
                    || (BuddyBodies.in(rx, ry, 5, 1, 3, 4) && !socket);
            if (eye || (rx == 4 && ry == 5)) return HOLE;                      // sockets and nose hole
            return bone.at(f, rx, ry, rw, rh, rev);
        };
        // The second paint of the skull box draws only the two eye cells and returns 0 for every
        // other cell.
        Paint brow = (f, rx, ry, rw, rh, rev) -> f == Face.FRONT && (rx == 2 || rx == 6) && ry == 2 ? GLOW : 0;
        // A 7×1×6 cap sits on top of the 9×7×8 skull.
        s.part("head", "body", 0f, -7.5f, -0.5f).box(-4.5f, -8f, -4f, 9, 7, 8, skull, brow)
         .box(-3.5f, -9f, -3f, 7, 1, 6, bone);                                            // skull cap
        // The jaw's top front row alternates WH on even columns and DARK on odd ones.
        Paint teeth = (f, rx, ry, rw, rh, rev) -> f == Face.FRONT && ry == 0
                ? (rx % 2 == 0 ? WH : DARK) : bone.at(f, rx, ry, rw, rh, rev);
        s.part("jaw", "head", 0f, -1f, -1f).box(-3f, 0f, -3f, 6, 2, 4, teeth);             // teeth with gaps
        // a bow tie at the neck
        Paint bowTie = (f, rx, ry, rw, rh, rev) -> BuddyShape.shade(14698586, rx == rw / 2 ? 0.72f : (rx == 0 || rx == rw - 1 ? 1.08f : 0.95f));
        s.part("bow", "body", 0f, -6.5f, -2f).box(-2.5f, 0f, -1f, 5, 2, 1, bowTie);
        // thin bone arms with hands
        s.part("right_arm", "body", -3f, -7f, -0.5f).box(-1f, 0f, -0.5f, 1, 4, 1, bone).box(-1.5f, 4f, -1f, 2, 1, 2, bone);
        s.part("left_arm", "body", 3f, -7f, -0.5f).box(0f, 0f, -0.5f, 1, 4, 1, bone).box(-0.5f, 4f, -1f, 2, 1, 2, bone);
        return s;
    }

    private static final class Skeleton implements BuddyTrick {
        /** Stages of the fallen head: falls, lands, bounces, rests, is lifted back. */
        private static final float FALL = 1.15f, LAND = 1.3299999f, BOUNCE = 1.4499999f, LIFT = 1.55f, BACK = 1.67f;
        /**
         * The resting offset of the fallen head in model pixels; the bounce moves x a further 1.2,
         * to -7.7.
         */
        private static final float DX = -6.5f, DY = 9f, DZ = -3f;   // head offset on the ground
        /**
         * MIDDLE is the height of the skull's middle above its pivot, used to turn the head around
         * that point.
         */
        private static final float TIPPED = 0.25f, MIDDLE = -4f;   // resting tilt, pivot height

        /** Head offset and rotation (x, y, z, roll, pitch) while it is off the body; null otherwise. */
        private static float[] head(float age) {
         final float P = 6.2831855f;
            // null outside [FALL, BACK), so animate leaves the head alone there.
            if (age < FALL || age >= BACK) return null;
            if (age < LAND) {                                  // falling and rolling over once
                // x eases out, y grows as k² like a fall and z is linear. The roll reaches 2π +
                // 0.25, one full turn plus the resting tilt, and the pitch peaks at 0.5 halfway
                // through.
                float k = Ease.seg(age, FALL, LAND);
                float e = Ease.outCubic(k);
                return new float[] { DX * e, DY * k * k, DZ * k,
                        (P + TIPPED) * k, 0.5f * Ease.sin(3.1415927f * k) };
            }
            if (age < BOUNCE) {                                // one bounce
                float k = Ease.seg(age, LAND, BOUNCE);
                // Subtracting 3.5·sin lifts the head: halfway through the bounce, y is 9 - 3.5 =
                // 5.5. The roll starts at 0.25, a full turn away from the fall's end, so the angle
                // does not jump.
                return new float[] { DX - 1.2f * k, DY - 3.5f * Ease.sin(3.1415927f * k), DZ,
                        TIPPED + 0.3f * Ease.sin(3.1415927f * k), 0f };
            }
            // -7.7 equals DX - 1.2, where the bounce ends.
            if (age < LIFT) return new float[] { -7.7f, DY, DZ, TIPPED, 0f };
            // The roll runs from TIPPED to -2π, one turn back the other way, and ends on an angle
            // equal to 0. The -5·sin term lifts the head through an arc on the way.
            float k = Ease.inOutSine(Ease.seg(age, LIFT, BACK));   // lifted back onto the neck
            return new float[] { Ease.mix(-7.7f, 0f, k), Ease.mix(DY, 0f, k) - 5f * Ease.sin(3.1415927f * k),
                    Ease.mix(DZ, 0f, k), Ease.mix(TIPPED, -P, k), 0f };
        }

        /** Weight of the right arm reaching for the head. */
        private static float reach(float a) { return Ease.window(a, 1.4f, 1.53f, LIFT, BACK); }

        /** The rattle before the fall and after the head is back. */
        private static float rattle(float a) { return Ease.window(a, 1.05f, 1.0699999f, 1.13f, FALL) + Ease.window(a, BACK, 1.6899999f, 1.7299999f, 1.77f); }

        @Override public float lift() { return 0.4f; }
        @Override public float wobble(float age) {       // rattling, and leaning while reaching
            // The rattle shakes fast at frequency 70, and the reach leans the body by up to -12.
            return 6f * rattle(age) * Ease.sin(age * 70f) - 12f * reach(age);
		}
        @Override public float floating(float age) {      // a small hop when the head is back
            // A 0.04 hop between BACK and 1.79.
            return arc(age, BACK, 1.79f, 0.04f);
        }
        /**
         * The glow never drops below 0.55, and the flash at BACK pushes it to 1.
         */
        @Override public float glow(float age, float base) { return 0.55f + 0.45f * Math.min(1f, Ease.flash(age, BACK, 1f, 0.35f) + 0.5f * base); }

        @Override public void pose(BuddyModel.State st, float age) {
            float h = own(age);
            st.arms = Ease.mix(st.arms, 0.50f, h);
        }
        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            // the head leaves the body; rotation happens around a pivot in the middle of the skull
            class_630 head = parts.apply("head");
            float[] h = head(age);
            if (head != null && h != null) {
                // The pivot correction is zero with no turn: cm = cr = 1 and sr = sm = 0 give 0,
                // 0, 0. At a roll of π with no pitch, my = -4 - 4 = -8 and mx = mz = 0, which
                // moves the pivot so that the skull's middle stays put.
                float cm = Ease.cos(h[4]), sm = Ease.sin(h[4]), cr = Ease.cos(h[3]), sr = Ease.sin(h[3]);
                float mx = MIDDLE * cm * sr, my = MIDDLE - MIDDLE * cm * cr, mz = -MIDDLE * sm;
                // The positions are added to the values already in the part, while the rotations
                // below are assigned outright.
                head.field_3657 += h[0] + mx;
                head.field_3656 += h[1] + my;
                head.field_3655 += h[2] + mz;
                // h[3] (roll) goes to field_3674 and h[4] (pitch) to field_3654, and field_3675 is
                // zeroed, which drops any earlier turn while the head is off.
                head.field_3674 = h[3];
                head.field_3654 = h[4];
                head.field_3675 = 0f;

            }
            // the jaw chatters with the rattle and on landing
            class_630 jaw = parts.apply("jaw");
            if (jaw != null) {
                // fury sums the rattle and a window around landing and bounce, capped at 1; only
                // the positive half of the sine opens the jaw.
                float fury = rattle(age) + Ease.window(age, LAND, 1.3499999f, BOUNCE, 1.4999999f);
                jaw.field_3654 += 0.35f * Math.min(1f, fury) * Math.max(0f, Ease.sin(age * 40f));
            }
            // the right arm reaches down for the head and lifts it back
            class_630 rA = parts.apply("right_arm");
            float w = reach(age);
            if (rA != null && w > 0f) {
                // Before LIFT, k is 0 and the arm targets -0.35 and 0.6, reaching down; by BACK it
                // targets -2.9 and 0.1, up at the neck.
                float k = Ease.inOutSine(Ease.seg(age, LIFT, BACK));
                rA.field_3654 = Ease.mix(rA.field_3654, Ease.mix(-0.35f, -2.9f, k), w);
                rA.field_3674 = Ease.mix(rA.field_3674, Ease.mix(0.6f, 0.1f, k), w);
            }
        }

        @Override public float[] tool(BuddyScene s, float age) {
            float h = own(age);
            return h <= 0f ? null : mix(s.held(age), aside(s, age), h);
        }

        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            // dust where the head lands and bounces
            if (Summoning.passed(stage, age, LAND) || Summoning.passed(stage, age, BOUNCE)) {
                float[] c = spot(s, age, -7.7f, 0.5f, 3.5f);
                s.burst(stage, s.at(stage, c[0], c[1], c[2]), 5, -856094, 0.6f);
            }
            // a glowing burst when the head is back
            if (Summoning.passed(stage, age, BACK)) {
                // The burst uses the same colour as the GLOW constant of the eyes.
                float[] c = spot(s, age, 0f, 16f, 4.5f);
                s.burst(stage, s.at(stage, c[0], c[1], c[2]), 8, -7342849, 0.8f);
            }
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            // the eyes light up when the head is back
            float flash = Ease.flash(age, BACK, 1f, 0.35f);
            if (flash > 0.01f) {
                float n = s.near() * s.zoom();
                // side takes only -1 and 1, which puts one light 2 pixels to each side at a height
                // of 16.
                for (int side = -1; side <= 1; side += 2) {
                    float[] pt = spot(s, age, 2 * side, 16f, 4.5f);
                    float[] p = s.at(stage, pt[0], pt[1], pt[2]);
                    stage.light(p[0], p[1], p[2], 0.12f * n * flash, BuddyScene.alpha(-7342849, 0.8f * flash));
                }
            }
        }
    }

    // =====================================================================
    // 8. slime — splits into two hopping halves and merges again
    // =====================================================================

    private static BuddyShape slime() {
        // Only MOUTH is negative; SLIME, EDGE and INSIDE go through shade and are masked below.
        final int SLIME = 8185962, EDGE = 11599772, INSIDE = 4171845, MOUTH = -14788060;
        BuddyShape s = new BuddyShape();
        // an empty anchor part
        s.part("body", null, 0f, 24f, 0f);

        // the translucent cube with a face; brighter edges
        Paint face = (f, rx, ry, rw, rh, rev) -> {
            if (f == Face.FRONT) {
                // The eyes are checked before rev, so they are shared by both faces.
                int f1 = BuddyBodies.eye(rx, ry, 3, 8, 5, 3, 3);
                if (f1 != 0) return f1;
                if (rev) {
                    if (ry == 9 && rx >= 5 && rx <= 8) return MOUTH;           // open mouth
                    if (ry == 10 && (rx == 6 || rx == 7)) return -30048;      // tongue
                } else if ((ry == 9 && (rx == 5 || rx == 8)) || (ry == 10 && (rx == 6 || rx == 7))) return MOUTH;  // smile
                if (ry == 9 && (rx == 2 || rx == 3 || rx == 10 || rx == 11)) return -654337360;  // blush spots
                if ((ry == 1 && (rx == 1 || rx == 2)) || (ry == 2 && rx == 1)) return -520093697;  // gloss
            }
            // & binds tighter than |, so the shaded colour is first cut to its colour bits and
            // then given alpha 0xC8 (200); the face cells below get 0x8C (140), so the edges are
            // less see-through.
            if (rx == 0 || ry == 0 || rx == rw - 1 || ry == rh - 1) return 0xC8000000 | BuddyShape.shade(EDGE, 1.00f) & 0xFFFFFF;  // edges brighter
            return 0x8C000000 | BuddyShape.shade(SLIME, 0.94f + 0.10f * BuddyShape.grain(rx, ry, f.ordinal() + 5)) & 0xFFFFFF;
        };
        Paint core = (f, rx, ry, rw, rh, rev) -> BuddyShape.shade(INSIDE, 0.88f + 0.16f * BuddyShape.grain(rx, ry, f.ordinal() + 9));
        // The 7³ core and the 14³ outer box share the centre y = -7: -10.5 + 3.5 = -7 and -14 + 7
        // = -7.
        s.part("head", "body", 0f, 0f, 0f).box(-3.5f, -10.5f, -3.5f, 7, 7, 7, core)       // the inner core
         .box(-7f, -14f, -7f, 14, 14, 14, face);                                           // the translucent outer mass
        // stubby arms
        Paint blob = (f, rx, ry, rw, rh, rev) -> 0xB0000000 | BuddyShape.shade(SLIME, 1.05f) & 0xFFFFFF;
        // The arms sit at ±7, the sides of the outer box.
        s.part("right_arm", "body", -7f, -8f, 0f).box(-2f, 0f, -1f, 2, 3, 2, blob);
        s.part("left_arm", "body", 7f, -8f, 0f).box(0f, 0f, -1f, 2, 3, 2, blob);
        return s;
    }

    private static final class Slime implements BuddyTrick {
        /** The slime is drawn as two halves between SPLIT and MERGE. */
        private static final float SPLIT = 1.15f, MERGE = 1.65f;
        /**
         * Per-instance state, and the reason trick() returns a new Slime on each call. draw raises
         * the flag around the two s.body calls, so solid() reports 1 during them.
         */
        private boolean halves;   // set while the halves are drawn

        /** Sideways distance of each half from the centre, in creature units. */
        private static float apart(float age) {
            // 0 outside the split. At SPLIT the distance jumps to 0.07, widens towards 0.32 by
            // 1.33, and closes again from 1.47 to MERGE.
            if (age < SPLIT || age >= MERGE) return 0f;
            return (0.07f + 0.25f * Ease.outCubic(Ease.seg(age, SPLIT, 1.3299999f)))
                    * (1f - Ease.inOutSine(Ease.seg(age, 1.47f, MERGE)));
        }

        /** Hop height of the halves. */
        private static float hop(float age) {
            // Three hops of 0.12, 0.04 and 0.14, with flat gaps between 1.33 and 1.35 and between
            // 1.45 and 1.47.
            return arc(age, SPLIT, 1.3299999f, 0.12f) + arc(age, 1.35f, 1.45f, 0.04f)
                    + arc(age, 1.47f, MERGE, 0.14f);
        }

        /** A decaying wobble after a landing at {@code lift}. */
        private static float jiggle(float age, float lift) {
            // The time constant is 0.10. Example: 0.1 after the landing the envelope is e^-1 ≈
            // 0.37; after 0.5 the jiggle ends.
            if (age < lift || age > lift + 0.5f) return 0f;
            return (float) Math.exp(-(age - lift) / 0.10f) * Ease.sin((age - lift) * 45f);
        }

		/**
		 * Returns 0 only between SPLIT and MERGE while halves is false; during the two half draws
		 * it returns 1.
		 */
		@Override public float solid(float age) { return age >= SPLIT && age < MERGE && !halves ? 0f : 1f; }  // the whole slime is hidden while split
        /**
         * The other face lasts until 1.75, past MERGE.
         */
        @Override public boolean otherFace(float age) { return age >= SPLIT && age < 1.75f; }

        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            float age = st.age;
            class_630 head = parts.apply("head");
            if (head == null) return;
            // squashes before the split
            float grow = age < SPLIT ? Ease.inCubic(Ease.seg(age, 1.05f, SPLIT)) : 0f;
            // jiggles after landings and after the merge
            float jig = jiggle(age, 1.3299999f) + 0.6f * jiggle(age, 1.45f)
                    + 1.5f * jiggle(age, MERGE) + 0.8f * jiggle(age, 0.66f);
            // At grow 1 the three fields are 1.25, 1.10 and 0.80: two widen while the third
            // shrinks. All three are assigned on every frame.
            head.field_37938 = 1f + 0.25f * grow + 0.12f * jig;
            head.field_37940 = 1f + 0.10f * grow + 0.12f * jig;
            head.field_37939 = 1f - 0.20f * grow - 0.12f * jig;
        }

        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            float z = s.zoom();
            float[] c = Buddy.creature(age);
            // py is the same creature height as c[1], raised by 0.05·zoom.
            float py = Buddy.creature(age)[1] + 0.05f * z;
            // drops at the split
            if (Summoning.passed(stage, age, SPLIT)) BuddyCrewC.drops(stage, s.at(stage, c[0], py + 0.25f * z, c[2]), 12, 1.0f);
            // drops under each half when they land
            for (float t : new float[] { 1.3299999f, 1.45f }) {
                if (Summoning.passed(stage, age, t)) {
                    // apart is read at the landing time. At 1.33 it has reached 0.07 + 0.25 = 0.32
                    // with the closing factor still 1, and the same holds at 1.45, before 1.47, so
                    // both landings throw drops 0.32·zoom to each side.
                    float d = apart(t) * z;
                    BuddyCrewC.drops(stage, s.at(stage, c[0] - d, py, c[2]), 4, 0.7f);
                    BuddyCrewC.drops(stage, s.at(stage, c[0] + d, py, c[2]), 4, 0.7f);
                }
            }
            // The merge throws the most drops, 14 at speed 1.1.
            if (Summoning.passed(stage, age, MERGE)) BuddyCrewC.drops(stage, s.at(stage, c[0], py + 0.20f * z, c[2]), 14, 1.1f);  // drops at the merge
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            // while split, draw the body twice at a smaller scale, shifted apart and hopping
            if (age < SPLIT || age >= MERGE) return;
            float z = s.zoom();
            float gap = apart(age) * z;
            float h = hop(age) * z;
            halves = true;
            try {
                // Each half is drawn at 0.7 scale, one offset by -gap and one by +gap, both raised
                // by the same hop.
                s.body(stage, age, -gap, h, 0f, 0.7f);
                s.body(stage, age, gap, h, 0f, 0.7f);
            } finally { halves = false; }
        }
    }

    // =====================================================================
    // 9. mimic — a chest that opens and spits out coins
    // =====================================================================

    private static BuddyShape mimic() {
        // INSIDE and JAW are negative and are returned directly; the other constants go through
        // shade or helpers.
        final int WOOD = 11037232, DARK_WOOD = 8014368, RING = 15908928, RIM = 13144108, INSIDE = -14543846, JAW = -1810;
        BuddyShape s = new BuddyShape();
        Paint wood = (f, rx, ry, rw, rh, rev) ->
                BuddyShape.shade(WOOD, 0.90f + 0.14f * BuddyShape.grain(rx * 2, ry * 7, f.ordinal() + 3));
        Paint ring = (f, rx, ry, rw, rh, rev) ->
                BuddyShape.shade(RING, 0.93f + 0.12f * BuddyShape.grain(rx, ry, f.ordinal() + 30));
        // DARK_WOOD + 2 changes only the lowest colour bits.
        Paint paw = BuddyBodies.paw(DARK_WOOD + 2, RING);
        s.part("right_leg", null, -3.5f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        s.part("left_leg", null, 3.5f, 21f, 0.5f).box(-1f, 0f, -1.5f, 2, 3, 3, paw);
        // the chest: a low, wide box
        Paint chest = (f, rx, ry, rw, rh, rev) -> {
            // The top face is a rim in the ring paint around a dark inside.
            if (f == Face.TOP) return rx == 0 || rx == rw - 1 || ry == 0 || ry == rh - 1
                    ? ring.at(f, rx, ry, rw, rh, rev) : INSIDE;          // metal rim, dark inside
            if (f == Face.BOTTOM) return BuddyShape.shade(DARK_WOOD, 0.85f);
            // The side columns and the bottom row are metal bands on every side face.
            if (rx == 0 || rx == rw - 1 || ry == rh - 1) return ring.at(f, rx, ry, rw, rh, rev);  // metal bands
            // The top row draws teeth only on the front with rev set, across columns 2 to rw - 3,
            // even columns JAW and odd INSIDE; otherwise it is the RIM colour.
            if (ry == 0) return f == Face.FRONT && rev && rx >= 2 && rx <= rw - 3  // teeth on the other face
                    ? (rx % 2 == 0 ? JAW : INSIDE) : BuddyShape.shade(RIM, 1.00f);
            // Row 3 is a dark band across every side face.
            if (ry == 3) return BuddyShape.shade(DARK_WOOD, 1.00f);        // dark band
            return wood.at(f, rx, ry, rw, rh, rev);
        };
        // The chest box is 12×7×9, low and wide, rising from its pivot at 21.
        s.part("body", null, 0f, 21f, 0f).box(-6f, -7f, -4.5f, 12, 7, 9, chest);
        // the content: gold on top, eyes or teeth in front
        Paint tongue = (f, rx, ry, rw, rh, rev) -> {
            if (f == Face.TOP) {
                // Where grain passes 0.86 a sparkle colour is used; otherwise the gold is shaded
                // between 0.82 and 1.10.
                return BuddyShape.grain(rx * 3, ry * 5, 61) > 0.86f
                        ? -2896 : BuddyShape.shade(16764992, 0.82f + 0.28f * BuddyShape.grain(rx, ry, 62));  // gold with sparkles
            }
            if (f != Face.FRONT) return INSIDE;
            if (rev) {
                // With rev set, the arched eyes take rows 0-1 and the grin takes row 2, with the
                // tongue at columns 4-5.
                if ((ry == 1 && (rx == 1 || rx == 3 || rx == 6 || rx == 8)) || (ry == 0 && (rx == 2 || rx == 7)))
                    return JAW;                               // arched eyes
                if (ry == 2 && rx >= 2 && rx <= 7) return rx == 4 || rx == 5 ? -34150 : JAW;  // grin with a tongue
            } else if ((rx >= 1 && rx <= 3) || (rx >= 6 && rx <= 8)) return ry <= 1
                    ? (ry == 1 && (rx == 2 || rx == 7) ? EYE : JAW) : INSIDE;  // eyes with pupils
            return INSIDE;
        };
        Paint tongueRim = (f, rx, ry, rw, rh, rev) -> {
            if (f == Face.TOP) {
                // The same grain(rx*3, ry*5, 61) test as the tongue paint's top, so the sparkles
                // on both layers fall on the same cells.
                return BuddyShape.grain(rx * 3, ry * 5, 61) > 0.86f ? -8080 : -9811440;
            }
            // The front marks the arched-eye cells whatever rev is, and every other front cell
            // returns 0.
            return f == Face.FRONT
                    && (ry == 1 && (rx == 1 || rx == 3 || rx == 6 || rx == 8) || (ry == 0 && (rx == 2 || rx == 7)))
                    ? -7701936 : 0;
        };
        // The 10×3×7 content box sits on top of the chest, at -7.
        s.part("head", "body", 0f, -7f, 0f).box(-5f, -3f, -3.5f, 10, 3, 7, tongue, tongueRim);
        // the lid: metal bands and planks, teeth on its underside
        Paint chestTop = (f, rx, ry, rw, rh, rev) -> {
            // The teeth are the odd columns of the first and last rows of the lid's underside.
            if (f == Face.BOTTOM) return (ry == 0 || ry == rh - 1) && rx >= 1 && rx <= rw - 2 && rx % 2 == 1
                    ? JAW : INSIDE;                                 // tooth row at the edges
            if (f == Face.TOP) {
                // The two middle columns, rw / 2 and rw / 2 - 1 (6 and 5 for 12 wide), draw a band
                // across the lid along with the edges.
                if ((rx == 0 || rx == rw - 1) || (ry == 0 || ry == rh - 1) || rx == rw / 2 || rx == rw / 2 - 1) return ring.at(f, rx, ry, rw, rh, rev);
                // Every third column, starting at 1, is a darker plank line.
                return rx % 3 == 1 ? BuddyShape.shade(DARK_WOOD, 1.05f) : wood.at(f, rx, ry, rw, rh, rev);  // planks
            }
            if (rx == 0 || rx == rw - 1 || ry == 0) return ring.at(f, rx, ry, rw, rh, rev);
            if (ry == rh - 1) return BuddyShape.shade(RIM, 0.90f);        // lower lip of the lid
            return wood.at(f, rx, ry, rw, rh, rev);
        };
        // latch with a highlight and a keyhole
        Paint latch = (f, rx, ry, rw, rh, rev) -> f == Face.FRONT && rx == 0 && ry == 0 ? -2896
                : f == Face.FRONT && rx == 1 && ry == 1 ? -11915248 : ring.at(f, rx, ry, rw, rh, rev);
        // The pivot sits at the back edge, z 4.5, and the box reaches 9 forward, so the lid spans
        // the chest's depth of -4.5..4.5 and turns at the back. The latch sits 0.5 past the front.
        s.part("lid", "body", 0f, -7f, 4.5f).box(-6f, -5f, -9f, 12, 5, 9, chestTop)
         .box(-1f, -3f, -9.5f, 2, 2, 1, latch);                                            // latch sticking out at the front
        s.part("right_arm", "body", -6f, -5f, 0f).box(-2f, 0f, -1f, 2, 3, 2, paw);
        s.part("left_arm", "body", 6f, -5f, 0f).box(0f, 0f, -1f, 2, 3, 2, paw);

        return s;
    }

    private static final class Mimic implements BuddyTrick {
        private static final float OPENED = 1.1099999f;
        /**
         * Coins and bursts are keyed to these three times.
         */
        private static final float[] POP = { 1.25f, 1.3699999f, 1.49f };

        @Override public void setUp() { pictures(); }

        /**
         * 0 before OPENED. The outBack easing overshoots while opening, and the inCubic factor
         * closes it again between 1.61 and 1.73; values above 1 reach animate unclamped.
         */
        private static float open(float age) {
            if (age < OPENED) return 0f;
            return Ease.outBack(Ease.seg(age, OPENED, 1.2699999f), 1.8f)    // opening with an overshoot
                    * (1f - Ease.inCubic(Ease.seg(age, 1.61f, 1.73f)));      // closing again
        }

        /**
         * The other face is used from about 1.19 to 1.71.
         */
        @Override public boolean otherFace(float age) { return age > 1.1899999f && age < 1.71f; }

        @Override public void animate(Function<String, class_630> parts, BuddyModel.State st) {
            // the lid stays ajar, breathes, claps once early and opens wide for the trick
            float age = st.age;
            class_630 lid = parts.apply("lid");
            if (lid != null) {
                // The clap is an early window, from 0.75 to 0.94, before the trick's own times.
                float clap = Ease.window(age, 0.75f, 0.80f, 0.86f, 0.94f);
                // Assigned, not added. At rest the value is -0.42, breathing by ±0.04; the clap
                // adds -0.5, and the fully open lid reaches -2.02 ± 0.04.
                lid.field_3654 = -0.42f - 0.04f * Ease.sin(age * 5f) - 0.5f * clap - 1.6f * open(age);
            }
            // the content inside moves only a little with the body
            class_630 tongue = parts.apply("head");
            if (tongue != null) {
                // Both fields are scaled down to a quarter of whatever earlier code set.
                tongue.field_3654 *= 0.25f;
                tongue.field_3674 *= 0.25f;
            }
        }

        @Override public float glow(float age, float base) {
            // Clamping keeps the opening overshoot from pushing the glow past 1.
            return 0.35f + 0.65f * Ease.clamp(open(age), 0f, 1f);
        }

        @Override public float wobble(float age) {
            // shakes from the first pop on
            return 5f * Ease.window(age, POP[0], POP[0] + 0.05f, 1.6f, 1.75f) * Ease.sin(age * 18f);
        }
        @Override public void events(BuddyScene s, ArsenalStage stage, float age, float pps) {
            // glints above the open chest
            float k = open(age);
            float z = s.zoom();
            // Glints appear only when the lid is more than 0.30 open; the spawn chance per call
            // grows with pps times 22 and the quality.
            if (k > 0.30f && stage.random.nextFloat() < pps * 22f * ArsenalStage.quality()) {
                // The glints are scattered up to spread(4.0) pixels sideways and 10 to 13 pixels
                // up.
                float[] c = spot(s, age, stage.spread(4.0f), 10f + 3f * stage.random.nextFloat(), 0f);
                glint(stage, s.at(stage, c[0], c[1], c[2]), 0.02f, 0.05f * z);
            }
            for (float t : POP) {
                // Each pop time gives a burst of 6 particles, 11 pixels up.
                if (Summoning.passed(stage, age, t)) {
                    float[] c = spot(s, age, 0f, 11f, 0f);
                    s.burst(stage, s.at(stage, c[0], c[1], c[2]), 6, -10166, 0.9f);
                }
            }
        }

        @Override public void draw(BuddyScene s, ArsenalStage stage, float age) {
            // a warm light from the open chest
            float z = s.zoom();
            // The clamped opening scales the light's size and alpha.
            float k = Ease.clamp(open(age), 0f, 1f);
            if (k > 0.01f) {
                float[] o = spot(s, age, 0f, 11f, 0f);
                float[] p = s.at(stage, o[0], o[1], o[2]);
                stage.light(p[0], p[1], p[2], 0.50f * s.near() * z * k, BuddyScene.alpha(-12208, 0.45f * k));
            }
            // six coins per pop, thrown in arcs and stopped at the floor
            for (int b = 0; b < POP.length; b++) {
                // Each pop's coins are drawn for 0.90 after it.
                float pa = age - POP[b];
                if (pa < 0f || pa > 0.90f) continue;
                // The origin and the floor are taken at the pop time, not the current age, so
                // coins fly from where the chest was when they were thrown.
                float[] o = spot(s, POP[b], 0f, 11f, 0f);
                // The floor is 0.02 above the base, and Math.max below holds each coin there once
                // its arc drops lower.
                float floor = s.base(POP[b]) + 0.02f;
                float fade = 1f - Ease.seg(pa, 0.65f, 0.90f);
                for (int i = 0; i < 6; i++) {
                    // The salt runs from 0 to 17 over the three pops, so no two coins share rnd
                    // values.
                    int salt = b * 6 + i;
                    float x = o[0] + (rnd(salt, 1) - 0.5f) * 1.4f * pa * z;            // sideways drift
                    // Example with rnd 0: the height 1.5·pa - 3.2·pa² peaks at pa ≈ 0.234, about
                    // 0.176·zoom up, and returns to the origin height at pa ≈ 0.469; the floor
                    // clamp catches the coin after that.
                    float y = o[1] + ((1.5f + 0.6f * rnd(salt, 2)) * pa - 3.2f * pa * pa) * z;  // parabolic arc
                    float zc = o[2] - (0.15f + 0.35f * rnd(salt, 3)) * pa * z;       // thrown towards the viewer
                    // Even salts spin one way and odd salts the other, at 12 per age unit.
                    picture(s, stage, COIN, x, Math.max(floor, y), zc,
                            0.10f * z, pa * 12f * (salt % 2 == 0 ? 1 : -1),
                            BuddyScene.alpha(WH, fade));
                }
            }
        }
    }
}
