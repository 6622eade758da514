/*
 * Builds the models and animations for ten buddies. shape() assembles a BuddyShape from named
 * parts, each made of boxes whose cells are coloured by Paint lambdas; a Paint gets the face, the
 * cell coordinates, the box size and a boolean that switches between two face drawings, and a
 * second Paint on a box serves as a glow overlay that returns 0 for cells it leaves dark. trick()
 * returns a new BuddyTrick whose methods all take the current age: pose and animate adjust model
 * parts looked up by name, tool and toolTurn place the held tool, events spawn bursts and
 * particles, and draw adds lights, quads and billboards. The static helpers turn grid pixels
 * measured from the buddy into world points (px, spot), map them onto the stage (at), and blend or
 * arc between them. Wheel and Shoot draw the body themselves at an offset and set a flag during
 * that call, so that solid() can hide the ordinary body while it is away.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_630;

/**
 * Shapes and tricks for the teapot, donut, book, candle, dice, star, planet,
 * crystal, UFO and ice cream buddies.
 */
final class BuddyCrewF {

    /**
     * Packed colour ints returned as they are by the face painters for eyes, highlight cells,
     * cheeks, mouths and tongues, so every buddy in this crew shares one set of face colours.
     */
    private static final int WHITE = -1;
    private static final int EYE = -15067614;
    private static final int SHINE = -1;
    private static final int BLUSH = -25932;
    private static final int MOUTH = -11917774;
    private static final int TONGUE = -34150;

    private static final float PIXEL = 0.03875F;
    /**
     * Vertical pivot in grid pixels above the base; tipped() turns points around this height, so
     * the spout, lid and UFO lights follow the body's tilt around the same centre.
     */
    private static final float MID = 9.9F;
    /**
     * Extra grid pixels between a surface and the tool's reference point; Pour and Chime add it
     * when they set the tool on something, and Pour subtracts it again to find the tool's lower
     * end.
     */
    private static final float STANDS = 4.4F;

    /**
     * Sprinkle palette shared by the donut glaze, the flung sprinkle strands and the sprinkled
     * scoop; every reader takes the index modulo the length, so any non-negative index is in
     * range.
     */
    private static final int[] SPRINKLE = {
            -36944, -8118, -10831617, -9445254,
            -1, -24512, -5211393,
    };

    /**
     * Particle textures that st.glow draws as billboards: FLAME for the dancing candle flame and
     * its trail, NOTE for the notes rising off the crystal.
     */
    private static final class_2960 FLAME = class_2960.method_60656("textures/particle/flame.png");
    private static final class_2960 NOTE = class_2960.method_60656("textures/particle/note.png");

    /**
     * Holds only static helpers and nested trick classes, so it is never created.
     */
    private BuddyCrewF() {
    }

    /**
     * Builds a new shape on every call; a Buddy value that is not one of these ten falls to the
     * default and yields null, which the caller has to check.
     */
    static BuddyShape shape(Buddy buddy) {
        return switch (buddy) {
            case TEAPOT -> teapot();
            case DONUT -> donut();
            case BOOK -> book();
            case CANDLE -> candle();
            case DICE -> dice();
            case STAR -> star();
            case PLANET -> planet();
            case CRYSTAL -> crystal();
            case UFO -> ufo();
            case ICE_CREAM -> iceCream();
            default -> null;
        };
    }

    /**
     * Returns a fresh trick on every call, which matters because Wheel and Shoot keep a drawing
     * field that must not be shared between two buddies drawn at once; buddies outside this crew
     * yield null.
     */
    static BuddyTrick trick(Buddy buddy) {
        return switch (buddy) {
            case TEAPOT -> new Pour();
            case DONUT -> new Wheel();
            case BOOK -> new Spell();
            case CANDLE -> new Dance();
            case DICE -> new Tumble();
            case STAR -> new Shoot();
            case PLANET -> new Moons();
            case CRYSTAL -> new Chime();
            case UFO -> new Abduct();
            case ICE_CREAM -> new Wobble();
            default -> null;
        };
    }

    /** 0 down low, 1 working. */
    static float on(float age) {
        // The window rises between ages 1.05 and 1.15 and falls between 1.75 and 1.90, the same
        // span in which most tricks return a tool position; Moons and Chime use it to scale their
        // wobble, arm pose and extras.
        return Ease.window(age, 1.05F, 1.15F, 1.75F, 1.90F);
    }

    /**
     * Size of one grid pixel in world units at this age: the scene's height divided by 22, so
     * every offset given in grid pixels grows and shrinks with the buddy. A tall() of 0.88 gives
     * 0.04 per pixel.
     */
    static float px(BuddyScene sc, float age) {
        return sc.tall(age) / 22.0F;
    }

    /**
     * Grid offsets become a world point: x is the creature's x plus right pixels, y is the scene
     * base plus up pixels, and z is the creature's z minus forward pixels, so forward points
     * toward smaller z. With px 0.04, right 10 and up 12 give x + 0.4 and base + 0.48.
     */
    static float[] spot(BuddyScene sc, float age, float right, float up, float forward) {
        float[] p = Buddy.creature(age);
        float s = px(sc, age);
        // The height comes from sc.base rather than the creature's own y (p[1]), so points
        // measured upward from the feet follow whatever base the scene reports at this age.
        return new float[] {p[0] + right * s, sc.base(age) + up * s, p[2] - forward * s};
    }

    /**
     * Every buddy-space point is passed through here before it reaches a light, burst or
     * billboard; the draw code never hands raw creature coordinates to the stage.
     */
    static float[] at(BuddyScene sc, ArsenalStage st, float[] buddy) {
        return sc.at(st, buddy[0], buddy[1], buddy[2]);
    }

    /**
     * Blends componentwise into a new array, so callers may change the result (arc adds its lift
     * to it) without touching a or b.
     */
    static float[] mix(float[] a, float[] b, float t) {
        return new float[] {Ease.mix(a[0], b[0], t), Ease.mix(a[1], b[1], t), Ease.mix(a[2], b[2], t)};
    }

    /** A carry that travels in an arc instead of a straight line. */
    static float[] arc(float[] a, float[] b, float t, float lift) {
        float[] p = mix(a, b, t);
        // The lift follows sin(pi t), which is 0 at both ends and full at t = 0.5, so the path
        // still starts at a and ends at b exactly; at t = 0.25 the point sits about 0.71 lift
        // above the straight line.
        p[1] += lift * Ease.sin(3.1415927F * t);
        return p;
    }

    /** Parabola over the window, peaking at its middle. */
    static float hop(float age, float from, float to) {
        // Ages on or outside the edges give 0, so the hop has no discontinuity at either end and
        // needs no clamping by callers.
        if (age <= from || age >= to) return 0.0F;
        float t = (age - from) / (to - from);
        // With t the progress through the window, 4t(1 - t) peaks at exactly 1 when t = 0.5; at t
        // = 0.25 it is 0.75. Callers multiply by a height in grid pixels, as in Pour.lid's 5-pixel
        // jump.
        return 4.0F * t * (1.0F - t);
    }

    /** Stable per-item jitter. */
    static float rnd(int seed, int n) {
        // Depends only on seed and n, so the same sprinkle, twinkle or shard gets the same jitter
        // every frame and no state has to be stored; each item uses several n values to draw
        // independent numbers.
        return BuddyShape.grain(seed * 31 + 7, n * 17 + 3, 0x1091);
    }

    /** World spot of the tool (falls back to the held spot when none is drawn). */
    static float[] toolAt(BuddyScene sc, ArsenalStage st, BuddyTrick tr, float age) {
        // Tricks return null from tool() outside their active window, so effects aimed at the tool
        // still get a point from sc.held at those ages.
        float[] p = tr.tool(sc, age);
        if (p == null) p = sc.held(age);
        return at(sc, st, p);
    }

    /** Point rotated by the tilt around the buddy's middle, in grid pixels. */
    static float[] tipped(float ax, float ay, float tiltDeg) {
        // Rotates the point (ax, ay - MID) by tiltDeg and shifts it back up by MID. With tilt 90,
        // ax 1 and ay equal to MID, the result is (0, MID - 1): positive tilt turns +x downward.
        double rad = Math.toRadians(tiltDeg);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float y = ay - MID;
        return new float[] {ax * c + y * s, MID - ax * s + y * c};
    }

    /** One arch stroke: a row under each corner. */
    static boolean arch(int u, int v, int left, int w, int row) {
        // True for a run of w cells on the given row plus one cell on the next row just beyond
        // each end. With left 2, w 2 and row 3 the cells are (2,3), (3,3), (1,4) and (4,4).
        return v == row && u >= left && u < left + w
                || v == row + 1 && (u == left - 1 || u == left + w);
    }

    /** Tilts the head back as the arms come up. */
    static void upright(Function<String, class_630> part, BuddyModel.State state) {
        class_630 head = part.apply("head");
        // The added tilt stays 0 until state.arms passes 0.5 and reaches 0.18 at arms 1, so only
        // the raised-arm part of a pose moves the head.
        if (head != null) head.field_3654 += 0.18F * Math.max(0.0F, state.arms - 0.5F) * 2.0F;
    }

    static void face(ViewQuads v, BuddyScene sc, ArsenalStage st,
            float ax, float ay, float az, float ux, float uy, float uz,
            float vx, float vy, float vz, int color) {
        // All three corners go through the scene mapping first and the spans are taken afterwards,
        // so the quad stays correct under whatever scaling or rotation sc.at applies.
        float[] o = sc.at(st, ax, ay, az);
        float[] a = sc.at(st, ax + ux, ay + uy, az + uz);
        float[] b = sc.at(st, ax + vx, ay + vy, az + vz);
        // The plane gets the mapped origin, the two mapped edge vectors, the colour and a fixed
        // last argument shared with the beam quads in Abduct.
        v.plane(o[0], o[1], o[2],
                a[0] - o[0], a[1] - o[1], a[2] - o[2],
                b[0] - o[0], b[1] - o[1], b[2] - o[2],
                color, 0xF000F0);
    }

    /** Quad box in buddy space: optional top plus four sides. */
    static void box(ViewQuads v, BuddyScene sc, ArsenalStage st,
            float cx, float y0, float cz, float hw, float h, float hd,
            int top, int sideA, int sideB, boolean capTop) {
        // No bottom face is drawn. The top is drawn only when capTop is set, which the cup uses
        // for its saucer and handle but not for the open body and rim.
        if (capTop) face(v, sc, st, cx, y0 + h, cz, hw, 0, 0, 0, 0, hd, top);
        // The face at cz - hd takes sideB while the front face and both x faces take sideA, so one
        // side of the box can be given a different shade.
        face(v, sc, st, cx, y0, cz - hd, hw, 0, 0, 0, h, 0, sideB);
        face(v, sc, st, cx, y0, cz + hd, hw, 0, 0, 0, h, 0, sideA);
        face(v, sc, st, cx - hw, y0, cz, 0, 0, hd, 0, h, 0, sideA);
        face(v, sc, st, cx + hw, y0, cz, 0, 0, hd, 0, h, 0, sideA);
    }

    /** One soft smoke puff with a faint light around it. */
    static void puff(BuddyScene sc, ArsenalStage st, float[] p, float size, float grow, float alpha, int seed) {
        // Puffs that would be invisible or degenerate are skipped before any stage work is done.
        if (alpha <= 0.01F || size <= 0.001F) return;
        float[] at = at(sc, st, p);
        float near = sc.near();
        // grow from 0 to 1 picks one of twelve smoke frames, clamped to 11 so grow 1.0 does not
        // run past the array; the rotation grows with both the seed and grow, so neighbouring
        // puffs turn differently.
        WorldQuads.billboard(st.shaded(ShowEffects.SMOKE[Math.min(11, (int) (grow * 12.0F))]),
                at[0], at[1], at[2], size * near, seed * 1.7F + grow * 2.0F, st.right, st.up,
                BuddyScene.alpha(-722177, alpha));
        // Each puff also adds a faint light 1.3 times its size whose alpha is 0.12 of the puff's.
        st.light(at[0], at[1], at[2], 1.3F * size * near, BuddyScene.alpha(WHITE, 0.12F * alpha));
    }

    /** One sprinkle strand: flies from {@code land}, then lies on the floor and fades. */
    static void sprinkle(BuddyScene sc, ArsenalStage st, ViewQuads v, float[] land,
            float vx, float vy, float vz, float age, float floor, float len, int color,
            float twirl, float spin) {
        // Strands with a negative age have not been flung yet and draw nothing.
        if (age < 0.0F) return;
        // Gravity scales with len, the same scale factor that the callers apply to the launch
        // speeds, so a bigger buddy throws the same arc, only larger.
        float g = 6.0F * len;
        // fall is the downward speed when the strand reaches the floor, sqrt(vy^2 + 2gh). With vy
        // 1, len 1 (g 6) and a height of 0.5 above the floor: fall = sqrt(7), about 2.646.
        float fall = (float) Math.sqrt(vy * vy + 2.0F * g * Math.max(0.0F, land[1] - floor));
        // Solving y(t) = floor for the later root gives the landing time; in the example (1 +
        // 2.646) / 6 is about 0.608, and plugging that back into the flight formula lands on the
        // floor.
        float landAt = (vy + fall) / g;
        // A strand stays on the floor for 0.3 after landing and then disappears for good.
        if (age > landAt + 0.3F) return;
        // Horizontal travel stops at the landing time, so a strand lying on the floor no longer
        // slides.
        float s = Math.min(age, landAt);
        float x = land[0] + vx * s;
        float z = land[2] + vz * s;
        float half = 0.022F * len;
        float ang = twirl + s * spin;
        float shrink = 1.0F;
        float y;
        float[] tip;
        // In flight the strand's half-length vector spins in the x-y plane; after landing it lies
        // in the x-z plane, flat on the floor.
        if (age < landAt) {
            y = land[1] + vy * age - 0.5F * g * age * age;
            tip = new float[] {(float) Math.cos(ang) * half, (float) Math.sin(ang) * half, 0.0F};
        } else {
            // The resting height is kept just above the floor so the strand shows on top of the
            // floor surface.
            y = floor + 0.004F;
            tip = new float[] {(float) Math.cos(ang) * half, 0.0F, (float) Math.sin(ang) * half};
            // The fade factor goes from 1 to 0 between 0.12 and 0.3 after landing; it is applied
            // as alpha through BuddyScene.alpha, not to the width.
            shrink = 1.0F - Ease.seg(age - landAt, 0.12F, 0.3F);
        }
        // Both ends are mapped separately, so the ribbon follows the stage mapping even when the
        // strand is tilted.
        float[] lo = sc.at(st, x - tip[0], y - tip[1], z - tip[2]);
        float[] hi = sc.at(st, x + tip[0], y + tip[1], z + tip[2]);
        WorldQuads.ribbon(v, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2],
                0.0085F * len * sc.near(), BuddyScene.alpha(color, shrink));
    }

    // ------------------------------------------------------------------ teapot

    static BuddyShape teapot() {
        int green = 9361598;
        int dark = 6273180;
        int cream = 15910490;
        BuddyShape s = new BuddyShape();
        // Base body colour: grain noise between 0.96 and 1.02, the top lightened by 0.07, the
        // bottom darkened by 0.14, and on side faces taller than 2 cells a darkening that reaches
        // 0.12 on the last row, because v / (h - 1) is 1 there.
        BuddyShape.Paint body = (face, u, v, w, h, c) -> {
            float g = 0.96F + 0.06F * BuddyShape.grain(u + face.ordinal() * 13, v, 211);
            if (face == BuddyShape.Face.TOP) g += 0.07F;
            else if (face == BuddyShape.Face.BOTTOM) g -= 0.14F;
            else if (h > 2) g -= 0.12F * v / (h - 1);
            return BuddyShape.shade(green, g);
        };
        // Row 0 of every side face becomes a cream band; the side faces other than the front also
        // get dots on even rows from 2 to h - 2 wherever (u + v) mod 4 is 0. Every other cell
        // falls back to the body paint.
        BuddyShape.Paint stripes = (face, u, v, w, h, c) -> {
            boolean side = face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM;
            if (side && v == 0) return BuddyShape.shade(cream, 0.94F + 0.1F * BuddyShape.grain(u, face.ordinal(), 5));
            if (side && face != BuddyShape.Face.FRONT && v >= 2 && v < h - 1
                    && v % 2 == 0 && Math.floorMod(u + v, 4) == 0) return -589830;
            return body.at(face, u, v, w, h, c);
        };
        // Only the front face below row 0 can carry a face; everything else keeps the stripes.
        // When the boolean is set, eyes are arches at columns 2 and 8 on row 3 with a square
        // mouth; otherwise BuddyBodies.eye draws eyes and the mouth curves up at its corners.
        BuddyShape.Paint face = (fc, u, v, w, h, c) -> {
            if (fc != BuddyShape.Face.FRONT || v == 0) return stripes.at(fc, u, v, w, h, c);
            if (c) {
                if (arch(u, v, 2, 2, 3) || arch(u, v, 8, 2, 3)) return EYE;
                if ((u == 5 || u == 6) && (v == 6 || v == 7)) return MOUTH;
            } else {
                int e = BuddyBodies.eye(u, v, 2, 8, 3, 2, 2);
                if (e != 0) return e;
                if (v == 6 && (u == 5 || u == 6) || v == 5 && (u == 4 || u == 7)) return MOUTH;
            }
            if (v == 5 && (u == 1 || u == 10)) return BLUSH;
            return stripes.at(fc, u, v, w, h, c);
        };
        // Overlay that glows only on row 0 of the side faces, the cream band, and returns 0
        // everywhere else.
        BuddyShape.Paint rim = (fc, u, v, w, h, c) ->
                fc != BuddyShape.Face.TOP && fc != BuddyShape.Face.BOTTOM && v == 0 ? -10860520 : 0;
        // The lid keeps the body paint on its top face and shows cream on its sides and bottom.
        BuddyShape.Paint lid = (fc, u, v, w, h, c) -> fc == BuddyShape.Face.TOP
                ? body.at(fc, u, v, w, h, c) : BuddyShape.shade(cream, 0.95F + 0.08F * BuddyShape.grain(u, v, fc.ordinal() + 7));
        // The knob's first cell is the highlight on every face except the bottom, the rest a pale
        // shaded colour.
        BuddyShape.Paint knob = (fc, u, v, w, h, c) -> u == 0 && v == 0 && fc != BuddyShape.Face.BOTTOM ? SHINE
                : BuddyShape.shade(16773364, 0.94F + 0.06F * BuddyShape.grain(u, v, fc.ordinal() + 3));
        // The top face of the last spout box is painted dark, the rest like the body.
        BuddyShape.Paint spout = (fc, u, v, w, h, c) -> fc == BuddyShape.Face.TOP
                ? -13739446 : body.at(fc, u, v, w, h, c);
        BuddyShape.Paint paw = BuddyBodies.paw(dark, cream);
        // Parts are created by name and parent; Pour.animate looks up "cap" and "handle" by these
        // strings, so renaming a part here silently turns its animation off.
        s.part("right_leg", null, -3.0F, 22.0F, 0.0F).box(-1.5F, 0.0F, -1.5F, 3, 2, 3, paw);
        s.part("left_leg", null, 3.0F, 22.0F, 0.0F).box(-1.5F, 0.0F, -1.5F, 3, 2, 3, paw);
        s.part("body", null, 0.0F, 22.0F, 0.0F)
                .box(-4.5F, -1.0F, -4.5F, 9, 1, 9, BuddyShape.fur(dark));
        // The head is a child of body, and cap, spout and handle are children of head, so moving
        // the head carries the whole pot with it.
        s.part("head", "body", 0.0F, -1.0F, 0.0F)
                .box(-6.0F, -10.0F, -5.0F, 12, 10, 10, face, rim)
                .box(-5.0F, -11.0F, -4.0F, 10, 1, 8, body);
        s.part("cap", "head", 0.0F, -11.0F, 0.0F)
                .box(-3.5F, -1.0F, -3.5F, 7, 1, 7, lid)
                .box(-2.5F, -2.0F, -2.5F, 5, 1, 5, body)
                .box(-1.0F, -4.0F, -1.0F, 2, 2, 2, knob, BuddyShape.flat(-9805736));
        // The spout steps out to the left and upward in four boxes; Pour.spout and the tea stream
        // use a fixed grid point for the spout tip, so they do not follow edits to these boxes.
        s.part("spout", "head", -6.0F, -4.0F, 0.0F)
                .box(-2.0F, -1.0F, -1.5F, 2, 3, 3, body)
                .box(-3.5F, -3.0F, -1.0F, 2, 3, 2, body)
                .box(-5.0F, -5.0F, -1.0F, 2, 3, 2, body)
                .box(-6.0F, -6.0F, -1.0F, 2, 1, 2, spout);
        s.part("handle", "head", 6.0F, -5.0F, 0.0F)
                .box(0.0F, -3.0F, -1.0F, 2, 1, 2, body)
                .box(2.0F, -3.0F, -1.0F, 1, 5, 2, body)
                .box(0.0F, 1.0F, -1.0F, 2, 1, 2, body);
        return s;
    }

    /**
     * Timeline in ages: the tool settles on the lid at SET, the kettle whistles from WHISTLE, the
     * lid pops at POP, the cup appears at CUP, tea runs from POUR to POURED, the tool goes back
     * from DOWN, and the cup is gone shortly after CUP_GONE.
     */
    static final class Pour implements BuddyTrick {
        private static final float SET = 1.17F;
        private static final float WHISTLE = 1.23F;
        private static final float POP = 1.3499999F;
        private static final float CUP = 1.3599999F;
        private static final float POUR = 1.43F;
        private static final float POURED = 1.6099999F;
        private static final float DOWN = 1.65F;
        private static final float CUP_GONE = 2.33F;
        private static final int STEAM = 8;
        private static final int STREAM = 8;
        /**
         * The cup stands 16 grid pixels to the left of the buddy, on the same side as the spout.
         */
        private static final float CUP_RIGHT = -16.0F;
        private static final int TEA = -256348116;

        private static float pressure(float age) {
            // Pressure builds before the pop and dies away soon after it; it drives the lid
            // rattle, the body shake, the swell and the tool's trembling.
            return Ease.window(age, 1.1099999F, 1.23F, 1.3299999F, 1.3799999F);
        }

        private static float tip(float age) {
            // The tilt window for pouring: it rises from 1.37 to 1.45, holds until 1.59 and falls
            // back by 1.69.
            return Ease.window(age, 1.37F, 1.4499999F, 1.5899999F, 1.6899999F);
        }

        /** How high the lid rattles and jumps. */
        private static float lid(float age) {
            // A rattle of up to 0.9 pixels driven by pressure, plus a 5-pixel jump over POP to
            // 1.63; at age 1.49, the jump's midpoint, the jump alone lifts the lid 5 pixels.
            return 0.9F * pressure(age) * Math.abs(Ease.sin(age * 55.0F))
                    + 5.0F * hop(age, POP, 1.6299999F);
        }

        private static float cup(float age) {
            // The cup pops in with an outBack overshoot between CUP and 1.46, then shrinks away
            // between CUP_GONE and 2.45, well after the tool has gone back.
            return Ease.outBack(Ease.seg(age, CUP, 1.4599999F), 1.7F)
                    * (1.0F - Ease.inCubic(Ease.seg(age, CUP_GONE, 2.4499998F)));
        }

        /** Spout tip, local grid pixels, following the body's wobble. */
        private float[] spout(BuddyScene sc, float age) {
            // The tip point is rotated by the current wobble, so the tea stream starts from the
            // spout even while the body tilts 30 degrees.
            float[] t = tipped(-11.0F, 12.8F, wobble(age));
            return spot(sc, age, t[0], t[1], 0.0F);
        }

        /** The cup at the buddy's side: world position plus its pixel scale. */
        private static float[] cupAt(BuddyScene sc, float age) {
            float[] p = Buddy.creature(age);
            float s = px(sc, age);
            // The fourth entry is the pixel size; y is the creature's ground height rather than
            // sc.base, and z is one pixel forward of the buddy.
            return new float[] {p[0] + CUP_RIGHT * s, p[1], p[2] - s, s};
        }

        @Override
        public float floating(float age) {
            // The body rises by up to 0.12 while it tips to pour.
            return 0.12F * tip(age);
        }

        @Override
        public float wobble(float age) {
            // At full tip the body leans -30 degrees; while pressure builds a shake of up to 2.5
            // degrees is added on top.
            return -30.0F * tip(age) + 2.5F * pressure(age) * Ease.sin(age * 70.0F);
        }

        @Override
        public float swell(float age) {
            // The body swells by up to 5 percent under pressure.
            return 1.0F + 0.05F * pressure(age);
        }

        @Override
        public boolean otherFace(float age) {
            // The other face is shown from just before the whistle until the pour is over.
            return age > 1.21F && age < 1.6499999F;
        }

        @Override
        public float glow(float age, float gaze) {
            // The glow rests at 0.3 and flashes up when the lid pops.
            return 0.3F + 0.5F * Ease.flash(age, POP, 1.0F, 0.2F);
        }

        @Override
        public float lift() {
            // Fixed lift value that the trick reports to its caller.
            return 0.3F;
        }

        @Override
        public void pose(BuddyModel.State state, float age) {
            // The arms are held at 0.5 during the trick, and the nod dips briefly on the pop.
            state.arms = 0.5F;
            state.nod -= 0.12F * Ease.impulse(age, POP, 1.0F, 0.06F);
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            float age = state.age;
            class_630 cap = part.apply("cap");
            if (cap != null) {
                // Subtracts the same lid() height that draw uses for the steam's start point, so
                // the lid part and the steam leaving it stay together.
                cap.field_3656 -= lid(age);
                // Rocks while pressure builds and gets a short shake when the lid lands again at
                // 1.63.
                cap.field_3674 += 0.12F * pressure(age) * Ease.sin(age * 47.0F)
                        + 0.15F * Ease.impulse(age, 1.6299999F, 1.0F, 0.05F)
                        * Ease.sin(age * 60.0F);
                // One full turn of 6.283 radians between POP and the lid's landing, fast at first
                // because of outCubic.
                cap.field_3675 += 6.283F * Ease.outCubic(Ease.seg(age, POP, 1.6299999F));
            }
            class_630 handle = part.apply("handle");
            // The handle waggles only while Buddy.waving is non-zero.
            if (handle != null) handle.field_3674 += 0.15F * Buddy.waving(age) * Ease.sin(age * 18.0F);
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            // Outside the active window tool() returns null, which toolAt and draw turn into the
            // held spot or no effect.
            if (age < 1.05F || age >= 1.75F) return null;
            // The set point sits on the lid, raised by the current lid height plus STANDS, so the
            // tool rides up and down with the rattle.
            float[] set = spot(sc, age, 0.4F * pressure(age) * Ease.sin(age * 70.0F),
                    18.0F + lid(age) + STANDS, 0.0F);
            // The arc starts from the held spot at the fixed age 1.05, so its start point does not
            // drift while the tool travels.
            if (age < SET) return arc(sc.held(1.05F), set, Ease.outCubic(Ease.seg(age, 1.05F, SET)), 0.1F * sc.zoom());
            if (age < POP) return set;
            // After the pop the tool hangs 27 pixels up, bobbing 0.6 pixels, to catch the steam.
            float[] tipd = spot(sc, age, 0.0F, 27.0F + 0.6F * Ease.sin(age * 9.0F), 0.0F);
            if (age < 1.4499999F) {
                return mix(set, tipd, Ease.outCubic(Ease.seg(age, POP, 1.4499999F)));
            }
            if (age < DOWN) return tipd;
            // From DOWN to 1.75 the tool goes back to the current held spot, so it meets the hand
            // wherever the hand is by then.
            return mix(tipd, sc.held(age), Ease.inOutSine(Ease.seg(age, DOWN, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // Roll stays around -45 degrees with a pressure tremble and a small sway while rising
            // after the pop.
            float flip = -45.0F + 9.0F * pressure(age) * Ease.sin(age * 50.0F)
                    + 6.0F * Ease.seg(age, POP, 1.4499999F) * Ease.sin(age * 7.0F);
            // The first entry spins 540 degrees between POP and DOWN; the last entry is 1, the
            // full size that Abduct lowers to hide its tool.
            return new float[] {540.0F * Ease.outCubic(Ease.seg(age, POP, DOWN)), 0.0F, flip, 1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            // The bursts are tied to Summoning.passed for their age, which is checked in each
            // events call.
            if (Summoning.passed(st, age, POP)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 19.0F, 0.0F)), 10, -1507338, 1.0F);
            }
            float[] cup = cupAt(sc, age);
            if (Summoning.passed(st, age, 1.4099998F)) {
                // The second burst lands on the cup 4 cup pixels up just as the stream first
                // reaches it.
                sc.burst(st, sc.at(st, cup[0], cup[1] + 4.0F * cup[3], cup[2]), 6, -25912, 0.6F);
            }
            // steam rising off the cup while the tea runs in
            if (age > 1.4899999F && age < POURED && st.random.nextFloat() < intensity * 20.0F * ArsenalStage.quality()) {
                float[] at = sc.at(st, cup[0], cup[1] + 4.6F * cup[3], cup[2]);
                // sc.at results are offset by the camera position before st.add, so the new bit
                // gets the scene position plus st.camX, st.camY and st.camZ.
                ArsenalStage.Bit b = st.add(3, at[0] + st.camX, at[1] + st.camY, at[2] + st.camZ);
                b.vx = st.spread(0.3F);
                b.vy = 0.5F + 0.4F * st.random.nextFloat();
                b.vz = st.spread(0.3F);
                // The negative gravity together with an upward start speed of 0.5 to 0.9 makes the
                // steam climb, while drag slows its sideways drift.
                b.gravity = -6.0F;
                b.drag = 0.4F;
                b.look(0.3F, 0.02F * sc.zoom(), 0.012F * sc.zoom(), -999296, 1622700076);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            // zoom includes the creature's own scale p[3], so steam sizes shrink with the buddy.
            float zoom = sc.zoom() * Buddy.creature(age)[3];
            float near = sc.near() * sc.zoom();
            // steam puffs from the spout, stronger once the kettle whistles
            for (int i = 0; i < STEAM; i++) {
                // Eight puffs are born 0.032 apart from 1.11 and each lives 0.34: puff 3 is born
                // at 1.206 and shows until 1.546.
                float born = 1.1099999F + 0.032F * i;
                float life = age - born;
                float last = 0.34F;
                if (life < 0.0F || life > last) continue;
                float t = life / last;
                // The start point is taken at the puff's birth age, so a puff stays where it was
                // let out even as the spout moves.
                float[] at = spout(sc, born);
                // Puffs born after the whistle starts drift 0.30 sideways instead of 0.168, with
                // the drift following 1 - (1 - t)^2, fast at first.
                float drop = born > WHISTLE ? 1.0F : 0.4F;
                puff(sc, st, new float[] {
                        at[0] - (0.08F + 0.22F * drop) * zoom * (1.0F - (1.0F - t) * (1.0F - t)),
                        at[1] + (0.02F + 0.3F * life) * zoom,
                        at[2] - 0.02F * zoom
                }, (0.022F + 0.05F * t) * zoom, t, 0.75F * (1.0F - t), i);
            }
            // steam drawn from the lid opening up to the raised tool
            float whistle = Ease.window(age, POP, 1.3899999F, 1.61F, 1.6899999F);
            if (whistle > 0.01F) {
                // The lip is the lid opening turned with the body, raised by the lid height like
                // the cap part.
                float[] t = tipped(0.0F, 16.0F + lid(age), wobble(age));
                float[] lip = spot(sc, age, t[0], t[1], 0.0F);
                float[] tilt = tool(sc, age);
                if (tilt != null) {
                    // The mouth is STANDS pixels below the tool point, the tool's lower end.
                    float[] mouth = {tilt[0], tilt[1] - STANDS * px(sc, age), tilt[2]};
                    for (int i = 0; i < 6; i++) {
                        // Six puffs run from the lip to the tool in 0.24 seconds each, staggered
                        // by a sixth; at POP + 0.12 puff 0 is halfway.
                        float f = (age - POP) / 0.24F + i / 6.0F;
                        // The wrap restarts each puff at the lip; its alpha follows sin(pi f), so
                        // it fades in and out at both ends instead of jumping.
                        f %= 1.0F;
                        float[] p = mix(lip, mouth, f);
                        p[0] += 0.012F * zoom * Ease.sin(age * 11.0F + i * 2);
                        puff(sc, st, p, (0.03F + 0.035F * f) * zoom, 0.2F + 0.6F * f,
                                0.6F * whistle * Ease.sin(3.1415927F * f), i + 20);
                    }
                    float[] at = at(sc, st, mouth);
                    st.light(at[0], at[1], at[2], 0.28F * near * whistle, BuddyScene.alpha(WHITE, 0.25F * whistle));
                }
            }
            cupAndTea(sc, st, age, zoom);
        }

        /** The cup beside the buddy, the tea stream from the spout and the steam off the rim. */
        private void cupAndTea(BuddyScene sc, ArsenalStage st, float age, float zoom) {
            // When the cup has shrunk to nothing the whole cup, stream and steam are skipped.
            float grow = cup(age);
            if (grow <= 0.01F) return;
            float[] c = cupAt(sc, age);
            // s shrinks with grow, so the cup's boxes pop in and out from their centre around the
            // fixed cup position.
            float s = c[3] * grow;
            float baseY = c[1];
            ViewQuads out = st.solid(ShowEffects.FLAT);
            // Saucer with its top, the open cup body, a rim band and a handle, all measured in cup
            // pixels from the ground.
            BuddyCrewF.box(out, sc, st, c[0], baseY + 0.4F * s, c[2], 4.5F * s, 0.4F * s, 4.5F * s, -1, -2235668, -986376, true);
            BuddyCrewF.box(out, sc, st, c[0], baseY + 2.9F * s, c[2], 3.0F * s, 2.1F * s, 3.0F * s, -1, -1775376, -591877, false);
            BuddyCrewF.box(out, sc, st, c[0], baseY + 4.65F * s, c[2], 3.15F * s, 0.35F * s, 3.15F * s, -30024, -1544034, -30024, false);
            BuddyCrewF.box(out, sc, st, c[0] - 3.6F * s, baseY + 3.1F * s, c[2], 0.6F * s, 1.2F * s, 0.5F * s, -1, -2235668, -986376, true);
            // tea inside, climbing while it fills
            float tea = Ease.seg(age, 1.4799999F, 1.6299999F);
            if (tea > 0.0F) {
                BuddyCrewF.face(out, sc, st, c[0], baseY + (1.1F + 3.3F * tea) * s, c[2], 2.85F * s, 0, 0, 0, 0, 2.85F * s, -5215700);
            }
            // the curving stream, spout to cup
            float opened = Ease.seg(age, POUR, 1.4899999F);
            float closed = Ease.seg(age, 1.5699999F, 1.6399999F);
            if (opened > closed) {
                float[] start = spout(sc, age);
                double lean = Math.toRadians(wobble(age));
                // the spout's exit direction, rotated with the body
                float ex = -0.55F * (float) Math.cos(lean) + 0.83F * (float) Math.sin(lean);
                float ey = 0.55F * (float) Math.sin(lean) + 0.83F * (float) Math.cos(lean);
                // The control point sits 4 cup pixels along the exit direction, so the stream
                // leaves along the spout before curving down to the rim at 4.5 cup pixels.
                float[] ctrl = {start[0] + 4.0F * ex * c[3], start[1] + 4.0F * ey * c[3], start[2]};
                float[] end = {c[0], baseY + 4.5F * c[3], c[2]};
                ViewQuads stream = st.shaded(ShowEffects.FLAT);
                float[] p0 = null;
                for (int k = 0; k <= STREAM; k++) {
                    // The nine samples cover only the part of the curve between closed and opened,
                    // so the same loop draws a growing, full and shrinking stream.
                    float f = Ease.mix(closed, opened, k / (float) STREAM);
                    float inv = 1.0F - f;
                    // Quadratic Bezier: (1-f)^2 start + 2f(1-f) ctrl + f^2 end, mapped onto the
                    // stage per point.
                    float[] p = at(sc, st, new float[] {
                            inv * inv * start[0] + 2 * f * inv * ctrl[0] + f * f * end[0],
                            inv * inv * start[1] + 2 * f * inv * ctrl[1] + f * f * end[1],
                            inv * inv * start[2] + 2 * f * inv * ctrl[2] + f * f * end[2]
                    });
                    // Each segment needs the previous point, so the first sample only seeds p0; a
                    // wide tea-coloured ribbon and a narrow lighter core are drawn over each
                    // other.
                    if (p0 != null) {
                        WorldQuads.ribbon(stream, p0[0], p0[1], p0[2], p[0], p[1], p[2],
                                0.75F * c[3] * sc.near(), TEA);
                        WorldQuads.ribbon(stream, p0[0], p0[1], p0[2], p[0], p[1], p[2],
                                0.25F * c[3] * sc.near(), -1057963920);
                    }
                    p0 = p;
                }
            }
            // hot steam off the rim once the tea is served
            float warm = Ease.seg(age, 1.56F, 1.7099999F) * grow;
            for (int i = 0; i < 3 && warm > 0.01F; i++) {
                // Adding 1 keeps f from going below zero before POURED, where Java's remainder
                // would otherwise return a negative phase; each of the three puffs rises 7 cup
                // pixels over 0.6 seconds.
                float f = (age - POURED) / 0.6F + i / 3.0F + 1.0F;
                f %= 1.0F;
                puff(sc, st, new float[] {c[0] + 0.5F * s * Ease.sin(age * 5.0F + i * 2), baseY + (5.0F + 7.0F * f) * s, c[2]},
                        (0.02F + 0.03F * f) * zoom, f, 0.45F * (1.0F - f) * warm, i + 40);
            }
        }
    }

    // ------------------------------------------------------------------ donut

    /** Face marks on the donut front, in ring coordinates; 0 where there is none. */
    private static int donutFace(int u, int v, boolean closed) {
        // Coordinates are centred ring coordinates, not box cells. The closed branch draws arched
        // eyes, a flat mouth and a tongue; the open branch draws 2x2 eyes with one highlight cell
        // each and a smile.
        if (closed) {
            if (v == -2 && (u == -6 || u == -5 || u == 4 || u == 5)
                    || v == -1 && (u == -7 || u == -4 || u == 3 || u == 6)) {
                return EYE;
            }
            if (v == 3 && u >= -2 && u <= 1) return MOUTH;
            if (v == 4 && (u == -1 || u == 0)) return TONGUE;
        } else {
            if ((u == -6 || u == -5 || u == 4 || u == 5) && (v == -2 || v == -1)) {
                return (u == -6 || u == 4) && v == -2 ? WHITE : EYE;
            }
            if (v == 3 && (u == -2 || u == 1) || v == 4 && (u == -1 || u == 0)) return MOUTH;
        }
        // Both variants share a cheek mark at row 0 on the far columns.
        if (v == 0 && (u == -7 || u == 6)) return -42374;
        return 0;
    }

    /** Glazed ring painter for one part; coordinates are the part's (x0,y0). */
    private static BuddyShape.Paint ring(int x0, int y0) {
        // Paint factory: each row box of the ring gets its own instance carrying that box's
        // offset, so one face and sprinkle layout spans all of them.
        int dough = 14852694;
        int doughLight = 16178344;
        int glaze = 16748224;
        int glazeShine = 16757974;
        return (face, u, v, w, h, closed) -> {
            if (face == BuddyShape.Face.FRONT) {
                // Adding the box offset turns box cells into ring coordinates; cell (0, 0) of the
                // row box at (-4, -8) is ring point (-4, -8).
                int su = x0 + u;
                int sv = y0 + v;
                int mark = donutFace(su, sv, closed);
                if (mark != 0) return mark;
                // sprinkles only toward the outer edge, sparse and stable
                float speck = BuddyShape.grain(su * 5 + 40, sv * 7 + 40, 131);
                // Inside the central rectangle around the face, and wherever the grain is 0.84 or
                // less, the glaze shows; only the remaining outer cells get sprinkles, with a
                // lighter patch at the upper left.
                if (sv > -4 && sv < 5 && su > -8 && su < 7 || !(speck > 0.84F)) {
                    return BuddyShape.shade(sv <= -6 && su >= -3 && su <= -1 ? glazeShine : glaze,
                            0.96F + 0.06F * BuddyShape.grain(su, sv, 7));
                }
                // The sprinkle colour comes from the same grain value, so it too is stable per
                // cell.
                return SPRINKLE[(int) (speck * 997.0F) % SPRINKLE.length];
            }
            // Side, top and bottom faces use a per-box seed from x0 and y0, so neighbouring boxes
            // do not share the same grain.
            float heat = 0.94F + 0.08F * BuddyShape.grain(u + face.ordinal() * 9, v, x0 * 7 + y0);
            if (face == BuddyShape.Face.BACK) return BuddyShape.shade(dough, heat - 0.05F);
            // glaze running over the front edge of the sides
            boolean seam = face == BuddyShape.Face.TOP ? v == h - 1
                    : face == BuddyShape.Face.SIDE_A ? u == w - 1
                    : face == BuddyShape.Face.SIDE_B && u == 0;
            // On columns whose grain passes 0.7, glaze reaches one row further, giving an uneven
            // drip edge.
            boolean jam = BuddyShape.grain(face == BuddyShape.Face.TOP ? u : v, face.ordinal(), x0 * 13 + y0) > 0.7F
                    && (face == BuddyShape.Face.TOP ? v == h - 2
                    : face == BuddyShape.Face.SIDE_A ? u == w - 2 : face == BuddyShape.Face.SIDE_B && u == 1);
            if (seam || jam) return BuddyShape.shade(glaze, 0.95F);
            // A lighter dough line runs down the middle column of the side faces and the middle
            // row of the top and bottom; the bottom is darkened by 0.12.
            return BuddyShape.shade((face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM
                    ? u == w / 2 : v == h / 2) ? doughLight : dough,
                    heat - (face == BuddyShape.Face.BOTTOM ? 0.12F : 0.0F));
        };
    }

    /** The ring is built from stepped rows, each painted by {@link #ring}. */
    static BuddyShape donut() {
        int dough = 14852694;
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint feet = BuddyShape.fur(11564090);
        s.part("right_leg", null, -2.5F, 22.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 2, 2, feet);
        s.part("left_leg", null, 2.5F, 22.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 2, 2, feet);
        // body holds no boxes; it only gives the pivot that head and the arms hang from.
        s.part("body", null, 0.0F, 22.0F, 0.0F);
        BuddyShape.Part head = s.part("head", "body", 0.0F, -8.0F, 0.0F);
        // Each row is {x, y, width, height}: the two middle rows are split at x -3 and 3, which
        // leaves the hole; every box is 6 deep from z -3.
        int[][] rows = {
                {-4, -8, 8, 2}, {-6, -6, 12, 2}, {-7, -4, 14, 1},
                {-8, -3, 5, 6}, {3, -3, 5, 6},
                {-7, 3, 14, 1}, {-6, 4, 12, 2}, {-4, 6, 8, 2},
        };
        for (int[] r : rows) {
            head.box(r[0], r[1], -3.0F, r[2], r[3], 6, ring(r[0], r[1]));
        }
        BuddyShape.Paint paw = BuddyBodies.paw(dough, 11564090);
        s.part("right_arm", "body", -8.0F, -9.0F, 0.0F).box(-2.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("left_arm", "body", 8.0F, -9.0F, 0.0F).box(0.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        return s;
    }

    /**
     * Timeline: the tool lands on the hub at UP, the body rolls out from OUT to AWAY, rolls back
     * from BACK to HOME, and the tool leaves at HOME.
     */
    static final class Wheel implements BuddyTrick {
        private static final float UP = 1.15F;
        private static final float OUT = 1.17F;
        private static final float AWAY = 1.41F;
        private static final float BACK = 1.4499999F;
        private static final float HOME = 1.67F;
        private static final float FAR = 0.55F;
        private static final float RADIUS = 8.0F;
        /**
         * Number of sprinkle strands thrown while the ring rolls.
         */
        private static final int COUNT = 26;

        /**
         * True only while draw renders the rolled body itself; solid() returns 1 during that call
         * and 0 outside it while the body is away.
         */
        private boolean drawing;

        /** How far the rolling body is out to the side: out, then back. */
        private static float away(float age) {
            // Out from 0 to FAR between OUT and AWAY, then back to 0 between BACK and HOME. At
            // 1.43 the first term is 1 and the second 0, giving the full 0.55.
            return FAR * (Ease.inOutSine(Ease.seg(age, OUT, AWAY)) - Ease.inOutSine(Ease.seg(age, BACK, HOME)));
        }

        /** Tucked window: legs and arms fold in. */
        private static float tuck(float age) {
            // Limbs fold in from 1.13 to 1.19 and unfold from 1.65 to 1.72, covering the whole
            // roll.
            return Ease.window(age, 1.13F, 1.1899999F, 1.65F, 1.7199999F);
        }

        @Override
        public float floating(float age) {
            // The body sinks by 0.0775 while tucked, the same distance as two grid pixels at the
            // 0.03875 scale.
            return -0.0775F * tuck(age);
        }

        @Override
        public float wobble(float age) {
            // Roll angle equals distance over a radius of 0.31, turned to degrees: at 0.55 that is
            // about 1.77 radians, near -102 degrees; a decaying shake after HOME settles it.
            return -(float) Math.toDegrees(away(age) / 0.31F)
                    + 7.0F * Ease.impulse(age, HOME, 1.0F, 0.08F) * Ease.sin((age - HOME) * 30.0F);
        }

        @Override
        public float solid(float age) {
            // While the body is away the regular body is hidden; only the render started from draw
            // (drawing true) is opaque.
            return away(age) != 0.0F && !drawing ? 0.0F : 1.0F;
        }

        @Override
        public boolean otherFace(float age) {
            return age > OUT && age < 1.7099999F;
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
            // The limb factor drops to 0.05 at full tuck, so the limbs shrink almost away but
            // never reach zero.
            float tuck = 1.0F - 0.95F * tuck(state.age);
            for (String name : new String[]{"right_arm", "left_arm", "right_leg", "left_leg"}) {
                class_630 p = part.apply(name);
                if (p != null) {
                    // The same factor multiplies all three fields, so each limb keeps its
                    // proportions.
                    p.field_37938 *= tuck;
                    p.field_37939 *= tuck;
                    p.field_37940 *= tuck;
                }
            }
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // s includes the creature's scale, the same factor draw uses for the body offset.
            float s = sc.zoom() * Buddy.creature(age)[3];
            float[] hub = spot(sc, age, 0.0F, 22.4F, 0.0F);
            // The hub moves left by away(age) * s, exactly the offset draw passes to sc.body, so
            // the tool stays on the rolling ring.
            hub[0] -= away(age) * s;
            if (age < UP) return arc(sc.held(1.05F), hub, Ease.outCubic(Ease.seg(age, 1.05F, UP)), 0.12F * sc.zoom());
            if (age < HOME) return hub;
            return mix(hub, sc.held(age), Ease.inOutSine(Ease.seg(age, HOME, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // A central difference over plus and minus 0.01 gives the roll speed; the tool turns 5
            // degrees per unit of speed and shakes along with the body's settle after HOME.
            float spin = -45.0F
                    + 5.0F * ((away(age + 0.01F) - away(age - 0.01F)) / 0.02F)
                    + 10.0F * Ease.impulse(age, HOME, 1.0F, 0.08F) * Ease.sin((age - HOME) * 30.0F);
            return new float[] {0.0F, 0.0F, spin, 1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            // The burst goes off as the ring comes home.
            if (Summoning.passed(st, age, HOME)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 9.0F, 3.0F)), 10, -25912, 0.9F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            float s = sc.zoom() * p[3];
            float a = away(age);
            // The body is drawn here only while it is away; try/finally clears the flag even if
            // sc.body throws.
            if (a != 0.0F) {
                drawing = true;
                try {
                    sc.body(st, age, -a * s, 0.0F, 0.0F, 1.0F);
                } finally {
                    drawing = false;
                }
            }
            // Sprinkles start only once the roll has begun.
            if (age < OUT) return;
            ViewQuads v = st.shaded(ShowEffects.FLAT);
            float px = px(sc, age);
            for (int i = 0; i < COUNT; i++) {
                // Landing times spread evenly over 1.19 to 1.61, each shifted by up to 0.6 of a
                // slot; strand 0 goes at 1.19 plus 0.42 times 0.6 times its jitter, divided by 26.
                float land = 1.1899999F + 0.42000002F * (i + 0.6F * rnd(i, 1)) / COUNT;
                float age0 = age - land;
                if (age0 < 0.0F) continue;
                // Strands thrown before 1.43 fly to +x, those thrown later to -x, matching the
                // roll out and back.
                float dir = land < 1.43F ? 1.0F : -1.0F;
                // The launch point follows where the ring was at the throw, five pixels to the
                // throwing side and 16 up from the base at that age.
                float[] from = {p[0] - away(land) * s + dir * 5.0F * px, sc.base(land) + 16.0F * px, p[2] - 3.0F * px};
                // Speeds, tilt and spin come from rnd, so each strand repeats the same flight
                // every frame; the floor is the creature's ground height.
                sprinkle(sc, st, v, from, dir * (0.4F + 0.6F * rnd(i, 2)) * s,
                        (0.7F + 0.7F * rnd(i, 3)) * s, (rnd(i, 4) - 0.6F) * 0.7F * s, age0, p[1], s,
                        SPRINKLE[i % SPRINKLE.length], rnd(i, 5) * 3.14F, (rnd(i, 6) - 0.5F) * 16.0F);
            }
        }
    }

    // ------------------------------------------------------------------- book

    static BuddyShape book() {
        int cover = 7619776;
        int spine = 5122698;
        int page = 15909450;
        int edge = 16182482;
        int marking = -7710008;
        BuddyShape s = new BuddyShape();
        // Cover colour with grain keyed on stretched coordinates, darker by 0.15 on the bottom.
        BuddyShape.Paint coverPaint = (face, u, v, w, h, c) ->
                BuddyShape.shade(cover, 0.92F + 0.1F * BuddyShape.grain(u * 3 + face.ordinal(), v * 2, 301)
                        - (face == BuddyShape.Face.BOTTOM ? 0.15F : 0.0F));
        BuddyShape.Paint pages = (face, u, v, w, h, c) ->
                BuddyShape.shade(page, 0.94F + 0.1F * BuddyShape.grain(u, v, face.ordinal() + 41));
        // Back panel: a one-cell spine-coloured frame, text lines on odd rows inside it where the
        // grain passes 0.3, plain paper elsewhere.
        BuddyShape.Paint panel = (face, u, v, w, h, c) -> {
            if (u == 0 || u == w - 1 || v == 0 || v == h - 1) return BuddyShape.shade(spine, 1.0F);
            // text lines inside the frame
            if (v % 2 == 1 && v >= 2 && v <= h - 3 && u >= 2 && u <= w - 3
                    && BuddyShape.grain(u, v, 17) > 0.3F) return marking;
            return BuddyShape.shade(edge, 0.96F + 0.05F * BuddyShape.grain(u, v, 19));
        };
        // The front cover: page-coloured corner blocks of 2x2 cells, a frame, a gem at (6, 4) with
        // a ring at Manhattan distance 1 to 2, then the face.
        BuddyShape.Paint front = (face, u, v, w, h, c) -> {
            if (face == BuddyShape.Face.BACK) return panel.at(face, u, v, w, h, c);
            if (face != BuddyShape.Face.FRONT) return coverPaint.at(face, u, v, w, h, c);
            // corner pieces
            if ((u <= 1 || u >= w - 2) && (v <= 1 || v >= h - 2)) return pages.at(face, u, v, w, h, c);
            if (u == 0 || u == w - 1 || v == 0 || v == h - 1) return BuddyShape.shade(spine, 1.0F);
            // the gem above the face
            int gem = Math.abs(u - 6) + Math.abs(v - 4);
            if (gem == 0) return -34072;
            if (gem <= 2) return pages.at(face, u, v, w, h, c);
            if (c) {
                // With the boolean set, arched eyes at row 7, a flat mouth on row 10 and a tongue;
                // otherwise eyes from BuddyBodies.eye and a mouth that turns up at row 9.
                if (arch(u, v, 3, 2, 7) || arch(u, v, 8, 2, 7)) return EYE;
                if (v == 10 && u >= 5 && u <= 7) return MOUTH;
                if (v == 11 && u == 6) return TONGUE;
            } else {
                int e = BuddyBodies.eye(u, v, 3, 8, 7, 2, 2);
                if (e != 0) return e;
                if (v == 10 && u >= 5 && u <= 7 || v == 9 && (u == 4 || u == 8)) return MOUTH;
            }
            if (v == 9 && (u == 2 || u == 10)) return BLUSH;
            return coverPaint.at(face, u, v, w, h, c);
        };
        // Glow overlay for the cover: the gem in front, the text lines inside.
        BuddyShape.Paint markPaint = (face, u, v, w, h, c) -> {
            if (face == BuddyShape.Face.BACK) {
                // The back glows where panel returns exactly the marking colour, so the glow
                // follows panel's text rule with no second copy of it.
                return panel.at(face, u, v, w, h, c) == marking ? -5213953 : 0;
            }
            if (face != BuddyShape.Face.FRONT) return 0;
            int gem = Math.abs(u - 6) + Math.abs(v - 4);
            // The gem centre and its ring glow in two colours; every other face stays dark.
            return gem == 0 ? -25872 : gem <= 2 ? -9809888 : 0;
        };
        // The open page block: a rune circle, and ruled edges on the sides.
        BuddyShape.Paint leaves = (face, u, v, w, h, c) -> {
            if (face == BuddyShape.Face.FRONT) {
                // Distance from cell (5, 6) picks a ring of width about 1.1 around radius 3.6 and,
                // inside 2.6, the star's vertical, horizontal and diagonal lines; row 11 adds a
                // dotted line.
                float d = (float) Math.sqrt((u - 5) * (u - 5) + (v - 6) * (v - 6));
                boolean circle = Math.abs(d - 3.6F) < 0.55F;
                boolean star = d < 2.6F && (u == 5 || v == 6 || Math.abs(u - 5) == Math.abs(v - 6));
                boolean line = v == 11 && u >= 1 && u <= 9 && BuddyShape.grain(u, v, 23) > 0.3F;
                if (!circle && !star && !line) {
                    return BuddyShape.shade(edge, 0.97F + 0.04F * BuddyShape.grain(u, v, 29));
                }
                return marking;
            }
            // The edges of the page block are ruled by alternating shades: odd columns on side
            // faces and odd rows on top and bottom are darker.
            return BuddyShape.shade(edge,
                    (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM ? u % 2 == 1 : v % 2 == 1)
                            ? 0.86F : 0.98F);
        };
        // The rune glows on the front of the page block by comparing with the marking colour, like
        // the cover's back.
        BuddyShape.Paint leavesGlow = (face, u, v, w, h, c) -> face == BuddyShape.Face.FRONT
                && leaves.at(face, u, v, w, h, c) == marking ? -3632897 : 0;
        BuddyShape.Paint sidePaint = (face, u, v, w, h, c) -> {
            // page edges show on one side
            if (face == BuddyShape.Face.SIDE_A && (v == 2 || v == 3 || v == h - 4 || v == h - 3)) {
                return pages.at(face, u, v, w, h, c);
            }
            return BuddyShape.shade(spine, 0.95F + 0.08F * BuddyShape.grain(u, v, face.ordinal() + 51));
        };
        BuddyShape.Paint paw = BuddyBodies.paw(spine, page);
        s.part("right_leg", null, -3.0F, 21.0F, 0.5F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("left_leg", null, 3.0F, 21.0F, 0.5F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("body", null, 0.0F, 21.0F, 0.0F);
        // The head holds the page block, a back cover behind it and the spine at the left; the
        // front cover is its own part so it can swing.
        s.part("head", "body", 0.0F, 0.0F, 0.0F)
                .box(-5.5F, -14.0F, -2.5F, 11, 13, 5, leaves, leavesGlow)
                .box(-6.5F, -15.0F, 2.5F, 13, 15, 1, coverPaint)
                .box(-7.5F, -15.0F, -3.5F, 1, 15, 7, sidePaint);
        // The cover part is pivoted at its left edge (x -6.5, z -2.5), and Spell.animate turns it
        // by name; Spell.onCover measures its points from a fixed grid point near this hinge, so
        // both must be moved together.
        s.part("cover", "head", -6.5F, 0.0F, -2.5F)
                .box(0.0F, -15.0F, -1.0F, 13, 15, 1, front, markPaint);
        s.part("scarf_end", "head", 2.5F, -14.0F, 0.0F)
                .box(-0.5F, -2.0F, -0.5F, 1, 2, 1, BuddyShape.flat(-2084790))
                .box(-0.5F, -2.0F, 0.5F, 1, 1, 2, BuddyShape.flat(-4186056));
        s.part("right_arm", "body", -7.5F, -9.0F, 0.0F).box(-2.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("left_arm", "body", 6.5F, -9.0F, 0.0F).box(0.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        return s;
    }

    /**
     * Timeline: the cover opens from OPEN to WIDE, shuts from SHUT and claps closed at CLAP; six
     * pages flip starting at PAGE_FROM, PAGE_STEP apart, each lasting PAGE_TIME.
     */
    static final class Spell implements BuddyTrick {
        private static final float OPEN = 1.1099999F;
        private static final float WIDE = 1.23F;
        private static final float SHUT = 1.6099999F;
        private static final float CLAP = 1.67F;
        /**
         * ANGLE is the full opening in radians, about 126 degrees.
         */
        private static final float ANGLE = 2.2F;
        private static final int PAGES = 6;
        private static final float PAGE_FROM = 1.2199999F;
        private static final float PAGE_STEP = 0.055F;
        private static final float PAGE_TIME = 0.12F;

        /** How far the front cover is open; closed before OPEN, shut by CLAP. */
        private static float open(float age) {
            if (age < OPEN || age >= CLAP) return 0.0F;
            // The outBack overshoot can push the value past 1, so users clamp it: onCover to 1.1,
            // glow and draw to 1.
            return Ease.outBack(Ease.seg(age, OPEN, WIDE), 1.5F)
                    * (1.0F - Ease.inCubic(Ease.seg(age, SHUT, CLAP)));
        }

        private static float rise(float age) {
            return Ease.window(age, 1.05F, 1.1999999F, 1.67F, 1.87F);
        }

        private static float[] over(BuddyScene sc, float age) {
            // The tool hovers four pixels to the left, six forward and 24 up, bobbing 0.8 pixels.
            return spot(sc, age, -4.0F, 24.0F + 0.8F * Ease.sin(age * 7.0F), 6.0F);
        }

        /** Spot on the opened cover. */
        private static float[] onCover(BuddyScene sc, float age, float span, float up) {
            // a is the cover's current angle; span and up locate a point on the opened cover,
            // starting from the hinge at right -6.5 and forward 2.6.
            float a = ANGLE * Ease.clamp(open(age), 0.0F, 1.1F);
            // At a = 0 the point lies span pixels to the right of the hinge; as the cover swings
            // the point turns forward around it.
            return spot(sc, age, -6.5F + span * Ease.cos(a), up, 2.6F + span * Ease.sin(a));
        }

        @Override
        public float floating(float age) {
            float r = rise(age);
            // Rises by 0.1 while held up, plus a small bob.
            return 0.1F * r + 0.012F * r * Ease.sin(age * 6.0F);
        }

        @Override
        public float wobble(float age) {
            return 3.0F * rise(age) * Ease.sin(age * 5.0F);
        }

        @Override
        public float glow(float age, float gaze) {
            // Glow climbs from 0.25 to 1 as the cover opens.
            return 0.25F + 0.75F * Ease.clamp(open(age), 0.0F, 1.0F);
        }

        @Override
        public float lift() {
            return 0.3F;
        }

        @Override
        public boolean otherFace(float age) {
            return age > 1.65F && age < 2.05F;
        }

        @Override
        public void pose(BuddyModel.State state, float age) {
            // Arms blend toward 0.5 by rise, so they return smoothly to their previous pose.
            state.arms = Ease.mix(state.arms, 0.5F, rise(age));
            // The nod jumps when the cover claps shut.
            state.nod += 0.15F * Ease.impulse(age, CLAP, 1.0F, 0.06F);
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
            float age = state.age;
            class_630 cover = part.apply("cover");
            if (cover != null) {
                // flutter is active between 0.72 and 1.0, before the trick window, and flap only
                // while Buddy.waving is non-zero; both add to the opening angle.
                float flutter = Ease.window(age, 0.71999997F, 0.8F, 0.88F, 1.0F);
                float flap = Buddy.waving(age) * Math.abs(Ease.sin((age - 1.95F) * 14.0F));
                cover.field_3675 += ANGLE * open(age) + 0.45F * flutter + 0.3F * flap;
            }
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float[] over = over(sc, age);
            // The arc starts from the held spot at age 1.05, so the start point is fixed while the
            // tool travels.
            if (age < WIDE) return arc(sc.held(1.05F), over, Ease.inOutSine(Ease.seg(age, 1.05F, WIDE)), 0.05F * sc.zoom());
            if (age < 1.5899999F) return over;
            // The tool hovers until 1.59, then heads back to the current held spot by 1.75.
            return mix(over, sc.held(age), Ease.inOutSine(Ease.seg(age, 1.5899999F, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // The first entry turns 200 degrees while the book is open.
            return new float[] {
                    200.0F * Ease.inOutSine(Ease.seg(age, WIDE, SHUT)),
                    0.0F,
                    -45.0F + 5.0F * Ease.sin(age * 6.0F),
                    1.0F
            };
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            float s = sc.zoom() * Buddy.creature(age)[3];
            // A small burst at 1.19, when the cover is first fully open, in front of the pages.
            if (Summoning.passed(st, age, 1.1899999F)) {
                sc.burst(st, at(sc, st, spot(sc, age, -3.0F, 12.0F, 6.0F)), 12, -3632897, 0.9F);
            }
            if (Summoning.passed(st, age, CLAP)) {
                // Two bursts at the same spot on the clap, one white and one coloured.
                float[] at = at(sc, st, spot(sc, age, 0.0F, 12.0F, 4.0F));
                sc.burst(st, at, 8, WHITE, 1.0F);
                sc.burst(st, at, 8, -3632897, 0.8F);
            }
            // motes drawn off the open book toward the tool
            if (open(age) > 0.6F && age < SHUT && st.random.nextFloat() < intensity * 30.0F * ArsenalStage.quality()) {
                // Half the motes start anywhere across the front, half on the opened cover itself.
                boolean wide = st.random.nextBoolean();
                float[] from = at(sc, st, wide
                        ? spot(sc, age, st.spread(4.0F), 10.0F + 6.0F * st.random.nextFloat(), 3.0F)
                        : onCover(sc, age, 2.0F + 9.0F * st.random.nextFloat(), 8.0F + 7.0F * st.random.nextFloat()));
                float[] to = toolAt(sc, st, this, age);
                ArsenalStage.Bit b = st.add(11, from[0] + st.camX, from[1] + st.camY, from[2] + st.camZ);
                // The speed is the gap divided by 0.4, so without drag a mote would reach the tool
                // in 0.4 seconds; drag 0.5 slows it on the way.
                b.vx = (to[0] - from[0]) / 0.4F;
                b.vy = (to[1] - from[1]) / 0.4F;
                b.vz = (to[2] - from[2]) / 0.4F;
                b.drag = 0.5F;
                b.look(0.42F, 0.05F * s, 0.025F * s, -990977, 1084252415);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float near = sc.near() * sc.zoom();
            // The book light and the tool light scale with how far the cover is open.
            float lit = Ease.clamp(open(age), 0.0F, 1.0F);
            if (lit > 0.01F) {
                float[] at = at(sc, st, spot(sc, age, -4.0F, 12.0F, 6.0F));
                st.light(at[0], at[1], at[2], 0.55F * near * lit, BuddyScene.alpha(-3632897, 0.4F * lit));
                float[] hand = toolAt(sc, st, this, age);
                st.light(hand[0], hand[1], hand[2], 0.35F * near * lit, BuddyScene.alpha(-2047745, 0.35F * lit));
            }
            ViewQuads v = st.solid(ShowEffects.FLAT);
            float px = px(sc, age);
            float[] p = Buddy.creature(age);
            float base = sc.base(age);
            // Pages flip over one after another.
            for (int i = 0; i < PAGES; i++) {
                // Page i starts at PAGE_FROM + i * PAGE_STEP and takes PAGE_TIME: page 2 flips
                // between 1.33 and 1.45.
                float from = PAGE_FROM + i * PAGE_STEP;
                float t = Ease.seg(age, from, from + PAGE_TIME);
                if (t <= 0.0F || t >= 1.0F) continue;
                // Each page turns through 2.134 radians, about 122 degrees, slightly less than the
                // cover's ANGLE.
                float arc = 2.134F * Ease.inOutSine(t);
                // ox and oz are the page's edge vector of length 5.5 pixels turning around the
                // spine; brightness follows |cos| so the page is darkest side-on.
                float ox = 5.5F * px * Ease.cos(arc);
                float oz = -5.5F * px * Ease.sin(arc);
                float bright = 0.8F + 0.2F * Math.abs(Ease.cos(arc));
                // The page quad starts 5.5 pixels left of the buddy, 10.5 up and 2.6 forward and
                // spans ox, oz across and 6.2 pixels upward.
                BuddyCrewF.face(v, sc, st, p[0] - 5.5F * px + ox, base + 10.5F * px, p[2] - 2.6F * px + oz,
                        ox, 0.0F, oz, 0.0F, 6.2F * px, 0.0F,
                        BuddyShape.shade(16050380, bright));
            }
        }
    }

    // ----------------------------------------------------------------- candle

    static BuddyShape candle() {
        int wax = 16773592;
        int waxEdge = 16775918;
        int stand = 15249472;
        int standDark = 12091432;
        BuddyShape s = new BuddyShape();
        // Wax drips: on side faces, columns whose grain passes 0.55 get a lighter drip from the
        // top down to row 1, 2, 3 or 4 depending on a second grain.
        BuddyShape.Paint barrel = (face, u, v, w, h, c) -> {
            // wax drips running down from the top
            boolean striped = face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM
                    && v <= 1 + (int) (3.0F * BuddyShape.grain(u, face.ordinal(), 61))
                    && BuddyShape.grain(u, face.ordinal(), 62) > 0.55F;
            float g = 0.96F + 0.05F * BuddyShape.grain(u, v, face.ordinal() + 63);
            if (face == BuddyShape.Face.TOP) {
                // The top face shows an inner pool colour with a one-cell border two cells wide;
                // sides darken by up to 0.08 toward the bottom.
                return BuddyShape.shade(u >= 2 && u <= w - 3 && v >= 2 && v <= h - 3
                        ? 15785144 : waxEdge, g);
            }
            if (h > 2) g -= 0.08F * v / (h - 1);
            return BuddyShape.shade(striped ? waxEdge : wax, g);
        };
        // With the boolean set, arched eyes on row 3, a mouth and tongue below; otherwise eyes
        // from BuddyBodies.eye and a small smile.
        BuddyShape.Paint face = (fc, u, v, w, h, c) -> {
            if (fc != BuddyShape.Face.FRONT) return barrel.at(fc, u, v, w, h, c);
            if (c) {
                if (arch(u, v, 1, 2, 3) || arch(u, v, 5, 2, 3)) return EYE;
                if ((u == 3 || u == 4) && v == 6) return MOUTH;
                if ((u == 3 || u == 4) && v == 7) return TONGUE;
            } else {
                int e = BuddyBodies.eye(u, v, 1, 5, 3, 2, 2);
                if (e != 0) return e;
                if (v == 6 && (u == 2 || u == 5) || v == 7 && (u == 3 || u == 4)) return MOUTH;
            }
            if (v == 5 && (u == 0 || u == 7)) return -22384;
            return barrel.at(fc, u, v, w, h, c);
        };
        // The overlay glows on the cheek cells, on the whole top face and on the top two rows of
        // the sides, and is 0 elsewhere.
        BuddyShape.Paint edging = (fc, u, v, w, h, c) -> {
            // cheek glow and the warm rim at the top
            if (fc == BuddyShape.Face.FRONT && v == 5 && (u == 0 || u == 7)) return -10473448;
            return fc == BuddyShape.Face.TOP || fc != BuddyShape.Face.BOTTOM && v <= 1
                    ? -9420776 : 0;
        };
        BuddyShape.Paint holder = (fc, u, v, w, h, c) -> BuddyShape.shade(
                fc == BuddyShape.Face.BOTTOM ? standDark : stand,
                0.92F + 0.12F * BuddyShape.grain(u, v, fc.ordinal() + 71));
        // The flame core is bright with one highlight cell at (0, 0) and a paler bottom; the rim
        // overlay glows brighter on row 0.
        BuddyShape.Paint core = (fc, u, v, w, h, c) -> fc == BuddyShape.Face.BOTTOM
                ? -8080 : u == 0 && v == 0 ? -2880 : -26080;
        BuddyShape.Paint rim = (fc, u, v, w, h, c) -> v == 0 ? -3936 : -20432;
        BuddyShape.Paint tip = BuddyShape.flat(-8096);
        s.part("right_leg", null, -2.0F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, holder);
        s.part("left_leg", null, 2.0F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, holder);
        // The holder is a base plate, a one-pixel raised border on all four edges and a small
        // handle out at +x.
        s.part("body", null, 0.0F, 21.0F, 0.0F)
                .box(-5.0F, -1.0F, -5.0F, 10, 1, 10, holder)
                .box(-5.0F, -2.0F, -5.0F, 10, 1, 1, holder)
                .box(-5.0F, -2.0F, 4.0F, 10, 1, 1, holder)
                .box(-5.0F, -2.0F, -4.0F, 1, 1, 8, holder)
                .box(4.0F, -2.0F, -4.0F, 1, 1, 8, holder)
                .box(5.0F, -1.0F, -1.5F, 3, 1, 1, holder)
                .box(5.0F, -1.0F, 0.5F, 3, 1, 1, holder)
                .box(7.0F, -1.0F, -0.5F, 1, 1, 1, holder);
        s.part("head", "body", 0.0F, -1.0F, 0.0F)
                .box(-4.0F, -12.0F, -4.0F, 8, 12, 8, face, edging);
        // The wick and flame are children of head, so they follow its sway; Dance.animate scales
        // the "flame" part by name.
        s.part("wick", "head", 0.0F, -12.0F, 0.0F)
                .box(-0.5F, -1.5F, -0.5F, 1, 2, 1, BuddyShape.flat(-12965344));
        s.part("flame", "head", 0.0F, -13.5F, 0.0F)
                .box(-1.0F, -3.0F, -1.0F, 2, 3, 2, core, rim)
                .box(-0.5F, -5.0F, -0.5F, 1, 2, 1, tip, tip);
        BuddyShape.Paint hand = BuddyShape.fur(wax);
        s.part("right_arm", "head", -4.0F, -6.0F, 0.0F).box(-2.0F, 0.0F, -1.0F, 2, 3, 2, hand);
        s.part("left_arm", "head", 4.0F, -6.0F, 0.0F).box(0.0F, 0.0F, -1.0F, 2, 3, 2, hand);
        return s;
    }

    /**
     * Timeline: the flame leaves the wick at LEAP, arcs over to the tool, circles it from ROUND to
     * HOMEWARD, arcs home by HOME; the tool is beside the buddy from HOLD until UP.
     */
    static final class Dance implements BuddyTrick {
        private static final float HOLD = 1.17F;
        private static final float LEAP = 1.15F;
        private static final float ROUND = 1.25F;
        private static final float HOMEWARD = 1.51F;
        private static final float HOME = 1.5899999F;
        private static final float UP = 1.6299999F;
        private static final int TRAIL = 4;

        /** World spot beside the buddy, mid flame-height. */
        private static float[] beside(BuddyScene sc, float age) {
            // The spot sits 10 pixels right, 12 up and 4 forward, bobbing slightly up and down.
            float[] p = spot(sc, age, 10.0F, 12.0F, 4.0F);
            p[1] += 0.008F * sc.zoom() * Ease.sin(age * 9.0F);
            return p;
        }

        /** A point on the small loop the flame dances around the tool. */
        private static float[] round(float[] p, float angle, float s) {
            // The loop is 0.2 s wide in x and 0.15 s deep in z, with a vertical ripple at twice
            // the angle; angle 0 gives p + 0.2 s in x, 0.02 s higher.
            return new float[] {p[0] + 0.2F * s * Ease.cos(angle),
                    p[1] + 0.02F * s + 0.06F * s * Ease.sin(angle * 2.0F),
                    p[2] - 0.15F * s * Ease.sin(angle)};
        }

        /** Where the flame is while it has left the wick, or null while it sits on it. */
        private float[] flame(BuddyScene sc, float age) {
            // Outside LEAP to HOME this returns null, so events and draw skip the flame effects.
            if (age < LEAP || age >= HOME) return null;
            float s = sc.zoom() * Buddy.creature(age)[3];
            // The apex is the top of the wick at 19.5 pixels up, where the flame leaves and lands.
            float[] apex = spot(sc, age, 0.0F, 19.5F, 0.0F);
            float[] side = beside(sc, age);
            if (age < ROUND) {
                // The outward arc ends at loop angle 0, so the loop phase starts exactly where the
                // arc stops.
                return arc(apex, round(side, 0.0F, s), Ease.inOutSine(Ease.seg(age, LEAP, ROUND)), 0.12F * s);
            }
            if (age < HOMEWARD) {
                // 12.566 radians is two full loops; since angle 4 pi is the same point as angle 0,
                // the return arc also starts without a jump.
                return round(side, 12.566371F * Ease.seg(age, ROUND, HOMEWARD), s);
            }
            return arc(round(side, 0.0F, s), apex, Ease.inOutSine(Ease.seg(age, HOMEWARD, HOME)), 0.1F * s);
        }

        @Override
        public float wobble(float age) {
            // Sways up to 5 degrees while the flame dances.
            return 5.0F * dancing(age) * Ease.sin(age * 13.0F);
        }

        private static float dancing(float age) {
            // Ramps in from 1.2 to 1.3 and out from HOMEWARD to HOME, just inside the loop phase.
            return Ease.window(age, 1.2F, 1.3F, HOMEWARD, HOME);
        }

        @Override
        public boolean otherFace(float age) {
            return age > 1.5699999F && age < 1.9F;
        }

        @Override
        public float glow(float age, float gaze) {
            // Glow flares up to 0.9 when the flame comes home, with a fast flicker on top.
            return 0.45F + 0.45F * flare(age) + 0.1F * Ease.sin(age * 23.0F);
        }

        @Override
        public float lift() {
            return 0.42F;
        }

        /** 0 calm, 1 flared up after the flame comes home. */
        private static float flare(float age) {
            // Flares between HOME and 1.64 and dies away by 1.9.
            return Ease.window(age, HOME, 1.6399999F, 1.7F, 1.9F);
        }

        @Override
        public void pose(BuddyModel.State state, float age) {
            // state.flare is set each pose call, so the flare does not persist past the window.
            state.flare = flare(age);
            // Arms lift toward 0.5 while the tool is held beside.
            state.arms = Ease.mix(state.arms, 0.5F, Ease.window(age, 1.05F, HOLD, UP, 1.75F));
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
            class_630 flame = part.apply("flame");
            if (flame != null) {
                // The wick's own flame shrinks while the dancing flame is away.
                float f = 1.0F - 0.8F * away(state.age);
                flame.field_37938 *= f;
                flame.field_37939 *= f;
                flame.field_37940 *= f;
            }
        }

        /** How much the flame is away from the wick. */
        private static float away(float age) {
            return Ease.window(age, 1.13F, 1.18F, 1.56F, 1.6099999F);
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float[] far = beside(sc, age);
            // The tool moves from the current held spot to the spot beside the buddy between 1.05
            // and HOLD.
            if (age < HOLD) return mix(sc.held(age), far, Ease.inOutSine(Ease.seg(age, 1.05F, HOLD)));
            if (age < UP) return far;
            return mix(far, sc.held(age), Ease.inOutSine(Ease.seg(age, UP, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            return new float[] {0.0F, 0.0F, -45.0F + 6.0F * dancing(age) * Ease.sin(age * 8.0F), 1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            // s includes the creature scale, so ember sizes shrink with the buddy.
            float s = sc.zoom() * Buddy.creature(age)[3];
            // Embers trail off the dancing flame.
            float[] snuff = flame(sc, age);
            // Embers spawn only while the flame is off the wick, at a chance of intensity * 36 *
            // quality per call.
            if (snuff != null && st.random.nextFloat() < intensity * 36.0F * ArsenalStage.quality()) {
                float[] at = at(sc, st, snuff);
                ArsenalStage.Bit b = st.add(3, at[0] + st.camX, at[1] + st.camY, at[2] + st.camZ);
                b.vx = st.spread(0.12F);
                b.vy = 0.25F + 0.3F * st.random.nextFloat();
                b.vz = st.spread(0.12F);
                b.gravity = 0.4F;
                b.drag = 1.2F;
                b.look(0.45F + 0.3F * st.random.nextFloat(), 0.03F * s, 0.01F * s, -8070, 16728080);
            }
            // A spray of sparks at the wick as the flame lands home.
            if (Summoning.passed(st, age, HOME)) {
                float[] at = at(sc, st, spot(sc, age, 0.0F, 20.0F, 0.0F));
                st.sparks(at[0] + st.camX, at[1] + st.camY, at[2] + st.camZ, 14, 0.9F,
                        -8070, -40944, 0.03F * s, 0.9F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            float near = sc.near() * sc.zoom();
            // The product of two sines keeps the flicker between 0.7 and 1.0.
            float flicker = 0.85F + 0.15F * Ease.sin(age * 29.0F) * Ease.sin(age * 17.0F);

            // Light on the wick, dimmed while the flame is away.
            float bright = flare(age);
            // veil dims the wick light to 0.25 of its radius while the flame is away; the flare
            // raises the light by 2 pixels.
            float veil = 1.0F - 0.75F * away(age);
            float[] tip = at(sc, st, spot(sc, age, 0.0F, 19.5F + 2.0F * bright, 0.0F));
            st.light(tip[0], tip[1], tip[2], (0.22F + 0.50F * bright) * near * p[3] * veil,
                    BuddyScene.alpha(-20416, (0.35F + 0.30F * bright) * flicker));
            st.light(tip[0], tip[1], tip[2], 0.06F * near * p[3] * veil,
                    BuddyScene.alpha(WHITE, 0.6F * flicker));

            float[] at = flame(sc, age);
            // Without a dancing flame only the wick light is drawn.
            if (at == null) return;

            // A fading trail behind the dancing flame.
            for (int i = TRAIL; i >= 1; i--) {
                // Four earlier positions 0.022 apart trail behind; the age is clamped to LEAP so
                // the first frames still get a point.
                float[] old = flame(sc, Math.max(LEAP, age - i * 0.022F));
                if (old == null) continue;
                float[] o = at(sc, st, old);
                // Fade drops from 0.8 for the nearest trail glow to 0.2 for the oldest.
                float fade = 1.0F - i / (float) (TRAIL + 1);
                st.glow(FLAME, o[0], o[1], o[2], 0.05F * near * fade, 0.0F,
                        BuddyScene.alpha(-16288, 0.5F * fade));
            }

            float[] lit = at(sc, st, at);
            st.light(lit[0], lit[1], lit[2], 0.2F * near, BuddyScene.alpha(-26064, 0.55F * flicker));
            st.glow(FLAME, lit[0], lit[1] + 0.02F * near, lit[2], 0.07F * near * (1.0F + 0.12F * Ease.sin(age * 31.0F)),
                    0.1F * Ease.sin(age * 13.0F), BuddyScene.alpha(WHITE, 1.0F));
            st.light(lit[0], lit[1], lit[2], 0.04F * near, BuddyScene.alpha(WHITE, 0.8F));

            // The tool glows while the flame dances around it.
            float hold = dancing(age);
            // The tool glows only while the flame dances round it.
            if (hold > 0.01F) {
                float[] hand = toolAt(sc, st, this, age);
                st.light(hand[0], hand[1], hand[2], 0.35F * near * hold, BuddyScene.alpha(-26048, 0.4F * hold));
            }
        }
    }

    // ------------------------------------------------------------------- dice

    /** Whether cell (u, v) of a face belongs to a pip of the given value. */
    private static boolean pip(int u, int v, int value) {
        // Pips sit in 2x2 cells at columns 2-3, 5-6, 8-9 and rows 2-3, 5-6, 8-9 of a 12-cell face.
        boolean l = u >= 2 && u <= 3;
        boolean c = u >= 5 && u <= 6;
        boolean r = u >= 8 && u <= 9;
        boolean t = v >= 2 && v <= 3;
        boolean m = v >= 5 && v <= 6;
        boolean b = v >= 8 && v <= 9;
        return switch (value) {
            // A single pip is the 4x4 block at 4..7 with its four corners removed, a rounded spot.
            case 1 -> u >= 4 && u <= 7 && v >= 4 && v <= 7
                    && (u != 4 && u != 7 || v != 4 && v != 7);
            case 2 -> l && t || r && b;
            case 3 -> l && t || c && m || r && b;
            case 4 -> (l || r) && (t || b);
            case 5 -> (l || r) && (t || b) || c && m;
            // Any value other than 1 to 5 draws six pips: two columns of three.
            default -> (l || r) && (t || m || b);
        };
    }

    static BuddyShape dice() {
        int ivory = 16185082;
        int ivoryShade = 14211812;
        int pipColor = -14802376;
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint cube = (face, u, v, w, h, c) -> {
            // A one-cell rim is shaded darker than the inner face.
            boolean rim = u == 0 || v == 0 || u == w - 1 || v == h - 1;
            float g = 0.97F + 0.04F * BuddyShape.grain(u, v, face.ordinal() + 81);
            int plain = BuddyShape.shade(rim ? ivoryShade : ivory, face == BuddyShape.Face.BOTTOM ? g - 0.1F : g);
            if (face == BuddyShape.Face.FRONT) {
                if (c) {
                    // With the boolean set the eyes are arches in pip colour; otherwise 2x3 eye
                    // blocks with one highlight cell each.
                    if (arch(u, v, 2, 2, 4) || arch(u, v, 8, 2, 4)) return pipColor;
                    if (v == 7 && u >= 4 && u <= 7) return MOUTH;
                    if (v == 8 && (u == 5 || u == 6)) return TONGUE;
                } else {
                    if (BuddyBodies.in(u, v, 2, 3, 2, 3) || BuddyBodies.in(u, v, 8, 3, 2, 3)) {
                        return (u == 2 || u == 8) && v == 3 ? WHITE : pipColor;
                    }
                    if (v == 8 && (u == 5 || u == 6) || v == 7 && (u == 4 || u == 7)) return MOUTH;
                }
                if (v == 6 && (u == 1 || u == 10)) return BLUSH;
                return plain;
            }
            int value;
            // The boolean swaps the top and bottom faces between 6 and 1, keeping them opposite;
            // the sides show 2 and 3 and the back falls to 4.
            value = switch (face) {
                case TOP -> c ? 6 : 1;
                case BOTTOM -> c ? 1 : 6;
                case SIDE_A -> 2;
                case SIDE_B -> 3;
                default -> 4;
            };
            // A single pip gets its own colour; every other value uses the pip colour.
            if (pip(u, v, value)) return value == 1 ? -2086856 : pipColor;
            return plain;
        };
        // The overlay glows on the six-pip layout of the top face and nowhere else.
        BuddyShape.Paint wear = (face, u, v, w, h, c) ->
                face == BuddyShape.Face.TOP && pip(u, v, 6) ? -12224 : 0;
        BuddyShape.Paint paw = BuddyBodies.paw(15263984, 2764880);
        s.part("right_leg", null, -3.0F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("left_leg", null, 3.0F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("body", null, 0.0F, 21.0F, 0.0F);
        // The whole die is one 12x12x12 head box on top of the body pivot.
        s.part("head", "body", 0.0F, 0.0F, 0.0F)
                .box(-6.0F, -12.0F, -6.0F, 12, 12, 12, cube, wear);
        s.part("right_arm", "body", -6.0F, -7.0F, 0.0F).box(-2.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("left_arm", "body", 6.0F, -7.0F, 0.0F).box(0.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        return s;
    }

    /**
     * Timeline: a crouch at FLICK, the jump at JUMP, one turn from SPIN_FROM to SPIN_TO, the
     * landing at LAND, and the tool down on top at ON_TOP; PEAK is when the tool is highest.
     */
    static final class Tumble implements BuddyTrick {
        private static final float FLICK = 1.1099999F;
        private static final float JUMP = 1.15F;
        private static final float SPIN_FROM = 1.17F;
        private static final float SPIN_TO = 1.48F;
        private static final float SIX = 1.3499999F;
        private static final float LAND = 1.51F;
        private static final float PEAK = 1.3299999F;
        private static final float ON_TOP = 1.6299999F;

        private static float air(float age) {
            // A full hop from JUMP to LAND followed by a small bounce of 0.18 from LAND to 1.61.
            return hop(age, JUMP, LAND) + 0.18F * hop(age, LAND, 1.61F);
        }

        private static float six(float age) {
            if (age < LAND) return 0.0F;
            // After landing the six glows at 0.35, flashes to 1 at 1.54 and fades out between 2.4
            // and 2.55.
            float pop = Ease.flash(age, 1.54F, 1.0F, 0.35F);
            return (0.35F + 0.65F * pop) * (1.0F - Ease.seg(age, 2.4F, 2.55F));
        }

        @Override
        public float floating(float age) {
            // The hop lifts the body up to 0.32 at its peak.
            return 0.32F * air(age);
        }

        @Override
        public float roll(float age) {
            return Ease.inOutSine(Ease.seg(age, SPIN_FROM, SPIN_TO));
        }

        /** A whole turn while it rolls. */
        @Override
        public float twirl(float age) {
            // One full turn eased over the spin window, in degrees.
            return 360.0F * Ease.inOutSine(Ease.seg(age, SPIN_FROM, SPIN_TO));
        }

        @Override
        public boolean otherFace(float age) {
            return age >= SIX && age < 2.6F;
        }

        @Override
        public float glow(float age, float gaze) {
            return six(age);
        }

        @Override
        public float lift() {
            return 0.45F;
        }

        @Override
        public void pose(BuddyModel.State state, float age) {
            // state.hop takes the larger of its current value and this window, so another hop
            // already set is kept.
            float hop = Ease.window(age, JUMP, 1.1899999F, 1.47F, LAND);
            state.hop = Math.max(state.hop, hop);
            state.arms = Ease.mix(state.arms, 0.2F, hop);
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
            float age = state.age;
            class_630 body = part.apply("body");
            if (body != null) {
                // Squash before the jump and on both landings.
                float pre = Ease.window(age, 1.05F, FLICK, 1.13F, JUMP);
                // Two landing impulses, the second half as strong; Math.min caps their sum at 1 so
                // overlapping impulses do not overshoot.
                float land = Ease.impulse(age, LAND, 1.0F, 0.06F)
                        + 0.5F * Ease.impulse(age, 1.61F, 1.0F, 0.05F);
                // field_37939 shrinks by up to 30 percent while the other two grow by up to 16
                // percent, squashing the body on the crouch and both landings.
                body.field_37939 *= 1.0F - 0.12F * pre - 0.18F * Math.min(1.0F, land);
                body.field_37938 *= 1.0F + 0.06F * pre + 0.10F * Math.min(1.0F, land);
                body.field_37940 *= 1.0F + 0.06F * pre + 0.10F * Math.min(1.0F, land);
            }
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float[] p = Buddy.creature(age);
            float px = px(sc, age);
            float[] top = spot(sc, age, 0.0F, 19.4F, 0.0F);
            // High above the buddy at the peak, then down onto its top.
            float[] box = {p[0], p[1] + 34.0F * px, p[2]};
            // outCubic rises fast to the peak; inCubic then drops slowly at first and fast at the
            // end, like a fall.
            if (age < PEAK) return mix(sc.held(1.05F), box, Ease.outCubic(Ease.seg(age, 1.05F, PEAK)));
            if (age < ON_TOP) return mix(box, top, Ease.inCubic(Ease.seg(age, PEAK, ON_TOP)));
            if (age < 1.69F) return top;
            return mix(top, sc.held(age), Ease.inOutSine(Ease.seg(age, 1.69F, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // One full turn between 1.05 and ON_TOP on the second axis.
            float spin = 360.0F * Ease.inOutSine(Ease.seg(age, 1.05F, ON_TOP));
            // After landing on top the tool rocks with a decaying shake.
            float rock = -45.0F + 12.0F * Ease.impulse(age, ON_TOP, 1.0F, 0.07F)
                    * Ease.sin((age - ON_TOP) * 40.0F);
            return new float[] {0.0F, spin, rock, 1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            // Three bursts: dust on landing, the six flash at 1.54 where glow and draw also flash,
            // and a small one where the tool lands.
            if (Summoning.passed(st, age, LAND)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 1.0F, 4.0F)), 8, WHITE, 0.9F);
            }
            if (Summoning.passed(st, age, 1.54F)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 15.5F, 0.0F)), 14, -12224, 1.10F);
            }
            if (Summoning.passed(st, age, ON_TOP)) {
                sc.burst(st, toolAt(sc, st, this, age), 6, WHITE, 0.6F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            // s includes the creature's scale, so the dust ring and puffs scale with it.
            float s = sc.zoom() * p[3];
            float near = sc.near();
            float nearZoom = near * sc.zoom();
            // Dust ring and smoke puffs where it lands.
            float land = age - LAND;
            // The dust plays for 0.4 seconds after landing; e eases from 0 to 1 over that span.
            if (land >= 0.0F && land < 0.40F) {
                float e = Ease.outCubic(land / 0.40F);
                float[] ground = sc.at(st, p[0], p[1] + 0.01F, p[2]);
                st.groundRing(ground[0], ground[1] + 0.02F * near, ground[2],
                        (0.12F + 0.45F * e) * s * near, BuddyScene.alpha(-1054502, 0.75F * (1.0F - e)));
                for (int i = 0; i < 4; i++) {
                    // Four puffs 90 degrees apart, each shifted by its own jitter, spread outward
                    // and up as e grows.
                    float ang = 6.283F * (i + 0.5F) / 4.0F + rnd(i, 7);
                    float dist = (0.17F + 0.20F * e) * s;
                    float[] at = sc.at(st, p[0] + Ease.cos(ang) * dist,
                            p[1] + (0.04F + 0.07F * e) * s, p[2] + Ease.sin(ang) * dist * 0.7F);
                    // Smoke frames run through all twelve as e goes from 0 to 1, clamped at 11.
                    WorldQuads.billboard(st.shaded(ShowEffects.SMOKE[Math.min(11, (int) (e * 12.0F))]),
                            at[0], at[1], at[2], (0.045F + 0.07F * e) * s * near, rnd(i, 8) * 6.28F,
                            st.right, st.up, BuddyScene.alpha(-1514276, 0.55F * (1.0F - e)));
                }
            }
            float six = six(age);
            if (six > 0.01F) {
                float[] at = at(sc, st, spot(sc, age, 0.0F, 15.5F, 0.0F));
                st.light(at[0], at[1], at[2], 0.30F * nearZoom * six, BuddyScene.alpha(-12224, 0.45F * six));
            }
        }
    }

    // ----------------------------------------------------------------- star

    static BuddyShape star() {
        int glow = 16767050;
        int glowLight = 16772758;
        int glowEdge = 15771696;
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint body = (face, u, v, w, h, c) -> {
            // Front, back and top are lit faces with rare bright specks where the grain passes
            // 0.93; the other faces use a darker edge colour.
            if (face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK || face == BuddyShape.Face.TOP) {
                boolean hot = BuddyShape.grain(u * 3 + face.ordinal(), v * 5, 92) > 0.93F;
                return hot ? -792
                        : BuddyShape.shade(face == BuddyShape.Face.TOP ? glowLight : glow,
                                0.96F + 0.06F * BuddyShape.grain(u, v, face.ordinal() + 93));
            }
            return BuddyShape.shade(glowEdge, 0.95F + 0.08F * BuddyShape.grain(u, v, face.ordinal() + 91));
        };
        BuddyShape.Paint face = (fc, u, v, w, h, c) -> {
            if (fc != BuddyShape.Face.FRONT) return body.at(fc, u, v, w, h, c);
            // With the boolean set the eyes are arches on row 2; otherwise eyes from
            // BuddyBodies.eye, then a small mouth below.
            if (c) {
                if (arch(u, v, 1, 2, 2) || arch(u, v, 6, 2, 2)) return EYE;
                if (v == 5 && u >= 3 && u <= 5) return MOUTH;
                if (v == 6 && u == 4) return TONGUE;
            } else {
                int e = BuddyBodies.eye(u, v, 1, 6, 2, 2, 2);
                if (e != 0) return e;
                if (v == 5 && (u == 3 || u == 5) || v == 6 && u == 4) return MOUTH;
            }
            if (v == 4 && (u == 0 || u == 8)) return -26006;
            return BuddyShape.shade((u >= 2 && u <= 6 && v >= 1 && v <= 6) ? glowLight : glow,
                    0.97F + 0.05F * BuddyShape.grain(u, v, 94));
        };
        // Glow overlay: everywhere but the eyes and mouth.
        BuddyShape.Paint ink = (fc, u, v, w, h, c) -> -14288;
        // The face box glows everywhere except on the eyes and the mouth area in rows 4 to 6,
        // columns 3 to 5.
        BuddyShape.Paint outlined = (fc, u, v, w, h, c) -> {
            if (fc == BuddyShape.Face.FRONT && (BuddyBodies.eye(u, v, 1, 6, 2, 2, 2) != 0
                    || v >= 4 && v <= 6 && u >= 3 && u <= 5)) return 0;
            return -14288;
        };
        // Each leg, arm and the head tip is a stack of shrinking boxes, which builds the star's
        // five points out of blocks.
        s.part("right_leg", null, -2.0F, 18.0F, 0.0F)
                .box(-2.0F, 0.0F, -2.0F, 3, 2, 4, body, ink)
                .box(-2.5F, 2.0F, -1.5F, 2, 2, 3, body, ink)
                .box(-3.0F, 4.0F, -1.0F, 1, 2, 2, body, ink);
        s.part("left_leg", null, 2.0F, 18.0F, 0.0F)
                .box(-1.0F, 0.0F, -2.0F, 3, 2, 4, body, ink)
                .box(0.5F, 2.0F, -1.5F, 2, 2, 3, body, ink)
                .box(2.0F, 4.0F, -1.0F, 1, 2, 2, body, ink);
        s.part("body", null, 0.0F, 18.0F, 0.0F);
        s.part("head", "body", 0.0F, 0.0F, 0.0F)
                .box(-4.5F, -8.0F, -2.5F, 9, 8, 5, face, outlined)
                .box(-3.0F, -10.0F, -2.0F, 6, 2, 4, body, ink)
                .box(-2.0F, -12.0F, -1.5F, 4, 2, 3, body, ink)
                .box(-1.0F, -14.0F, -1.0F, 2, 2, 2, body, ink)
                .box(-0.5F, -15.0F, -0.5F, 1, 1, 1, body, ink);
        s.part("right_arm", "body", -4.5F, -6.0F, 0.0F)
                .box(-2.0F, -2.0F, -2.0F, 2, 4, 4, body, ink)
                .box(-4.0F, -1.5F, -1.5F, 2, 3, 3, body, ink)
                .box(-6.0F, -1.0F, -1.0F, 2, 2, 2, body, ink)
                .box(-7.0F, -0.5F, -0.5F, 1, 1, 1, body, ink);
        s.part("left_arm", "body", 4.5F, -6.0F, 0.0F)
                .box(0.0F, -2.0F, -2.0F, 2, 4, 4, body, ink)
                .box(2.0F, -1.5F, -1.5F, 2, 3, 3, body, ink)
                .box(4.0F, -1.0F, -1.0F, 2, 2, 2, body, ink)
                .box(6.0F, -0.5F, -0.5F, 1, 1, 1, body, ink);
        return s;
    }

    /**
     * Timeline: the tool arrives above at LIFT, the star flies one loop from FLY to LANDED; RADIUS
     * is the loop radius before scaling.
     */
    static final class Shoot implements BuddyTrick {
        private static final float LIFT = 1.17F;
        private static final float FLY = 1.15F;
        private static final float LANDED = 1.5999999F;
        private static final float RADIUS = 0.38F;
        private static final int TAIL = 10;
        private static final int RING = 28;

        /**
         * True only while draw renders the moved body; solid() returns 1 then and 0 for the
         * regular body during the flight.
         */
        private boolean drawing;

        /** Progress around the loop, 0 to 1. */
        private static float round(float age) {
            // Eased progress from 0 to 1 over the flight.
            return Ease.inOutSine(Ease.seg(age, FLY, LANDED));
        }

        /** Offset on the loop circle, starting and ending at the bottom. */
        private static float[] loop(float phase) {
            // x = R sin and y = R (1 - cos): phase 0 is the bottom (0, 0), 0.25 gives (R, R), 0.5
            // is the top at (0, 2R).
            double a = 6.283185307179586 * phase;
            return new float[] {RADIUS * (float) Math.sin(a), RADIUS * (1.0F - (float) Math.cos(a))};
        }

        private static boolean flying(float age) {
            return age > FLY && age < LANDED;
        }

        /** Centre of the star in the world at a given loop phase. */
        private static float[] middle(BuddyScene sc, float age, float phase) {
            float[] p = Buddy.creature(age);
            float s = sc.zoom() * p[3];
            float[] l = loop(phase);
            // The star's centre sits 9.9 pixels above the base, the same height as MID, plus the
            // loop offset scaled by zoom and creature size.
            return new float[] {p[0] + l[0] * s,
                    sc.base(age) + 9.9F * px(sc, age) + l[1] * s,
                    p[2]};
        }

        @Override
        public float wobble(float age) {
            // Two full spins, 720 degrees, over the flight plus a slow sway.
            return 720.0F * round(age) + 4.0F * Ease.sin(age * 3.0F);
        }

        @Override
        public float solid(float age) {
            // Only the body drawn from draw is visible during the flight.
            return flying(age) && !drawing ? 0.0F : 1.0F;
        }

        @Override
        public boolean otherFace(float age) {
            return flying(age);
        }

        @Override
        public float glow(float age, float gaze) {
            // Glow shimmers around 0.5, rises with the gaze and flashes after landing; Math.min
            // caps it at 1.
            return Math.min(1.0F, 0.5F + 0.2F * Ease.sin(age * 7.0F) * Ease.sin(age * 3.1F)
                    + 0.3F * gaze + 0.4F * Ease.flash(age, LANDED, 1.0F, 0.3F));
        }

        @Override
        public float lift() {
            return 0.3F;
        }

        @Override
        public void pose(BuddyModel.State state, float age) {
            // hop is forced to 0 during the flight so no other hop lifts the body off the loop.
            if (flying(age)) state.hop = 0.0F;
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            // Arms held out to the sides, raised as they lift; the right one waves.
            float lift = Ease.clamp((state.arms - 0.5F) * 2.0F, 0.0F, 1.0F);
            class_630 right = part.apply("right_arm");
            class_630 left = part.apply("left_arm");
            if (right == null || left == null) return;
            // These assignments replace the fields instead of adding to them, so any earlier
            // animation of these arm fields is overwritten; both arms must exist or neither is
            // changed.
            right.field_3654 = 0.0F;
            left.field_3654 = 0.0F;
            // The right arm rises further by up to 0.6 when waving.
            right.field_3674 = 0.32F + 0.4F * lift + 0.6F * state.waving * (0.5F + 0.5F * state.wave);
            left.field_3674 = -0.32F - 0.4F * lift;
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float sway = 0.5F * Ease.sin(age * 6.0F);
            // high and low differ by about 6.7 pixels; the window below moves the tool down for
            // the middle of the loop and back up before landing.
            float[] high = spot(sc, age, 0.0F, 26.4F + sway, 0.0F);
            float[] low = spot(sc, age, 0.0F, 19.706451F + sway, 0.0F);
            float[] held = mix(high, low,
                    Ease.window(age, 1.1899999F, 1.27F, 1.4999999F, 1.5799999F));
            // The arc starts from the held spot at the fixed age 1.05.
            if (age < LIFT) return arc(sc.held(1.05F), held, Ease.outCubic(Ease.seg(age, 1.05F, LIFT)), 0.05F * sc.zoom());
            if (age < LANDED) return held;
            return mix(held, sc.held(age), Ease.inOutSine(Ease.seg(age, LANDED, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // The first entry turns a full 360 degrees along with the loop.
            return new float[] {
                    360.0F * round(age),
                    0.0F,
                    -45.0F,
                    1.0F
            };
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            float s = sc.zoom() * Buddy.creature(age)[3];
            // quality scales both spawn chances below.
            float quality = ArsenalStage.quality();
            // Sparks falling off the star while it flies its loop.
            if (flying(age) && st.random.nextFloat() < intensity * 45.0F * quality) {
                float[] p = at(sc, st, middle(sc, age, round(age)));
                // A small random sideways offset keeps sparks from stacking on one point.
                ArsenalStage.Bit b = st.add(9, p[0] + st.camX + st.spread(0.03F), p[1] + st.camY,
                        p[2] + st.camZ + st.spread(0.03F));
                b.vx = st.spread(0.08F);
                b.vy = -0.2F;
                b.vz = st.spread(0.08F);
                b.drag = 0.8F;
                b.look(0.55F + 0.3F * st.random.nextFloat(), 0.06F * s, 0.015F * s,
                        st.random.nextBoolean() ? WHITE : -8080, 16756800);
            }
            if (Summoning.passed(st, age, LANDED)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 3.0F, 2.0F)), 16, -8080, 1.2F);
            }
            // A rare glimmer on a star point while it stands.
            if (!flying(age) && st.random.nextFloat() < intensity * 3.0F * quality) {
                // Five glimmer points in grid pixels, one of which is picked at random each time.
                float[][] at = {{0, 21}, {-11, 12}, {11, 12}, {-5, 0}, {5, 0}};
                float[] o = at[st.random.nextInt(at.length)];
                sc.burst(st, at(sc, st, spot(sc, age, o[0], o[1], 1.0F)), 2, WHITE, 0.3F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            float s = sc.zoom() * p[3];
            float near = sc.near() * sc.zoom();
            float phase = round(age);
            if (flying(age)) {
                // The body is drawn here, moved along the loop.
                float[] l = loop(phase);
                drawing = true;
                try {
                    sc.body(st, age, l[0] * s, l[1] * s, 0.0F, 1.0F);
                } finally {
                    drawing = false;
                }
                float[] at = at(sc, st, middle(sc, age, phase));
                st.light(at[0], at[1], at[2], 0.30F * near, BuddyScene.alpha(-8080, 0.45F));
            }
            // The tail behind the star, hot core over a wider streak.
            if (age > FLY && age < 1.7799999F) {
                float[] head = at(sc, st, middle(sc, age, phase));
                for (int i = 1; i <= TAIL; i++) {
                    // Each tail sample is the position from 0.018 seconds earlier per step,
                    // clamped to FLY so early samples sit at the loop start.
                    float[] tail = at(sc, st, middle(sc, age,
                            round(Math.max(FLY, age - i * 0.018F))));
                    // t falls from 1 at the head to 0.1 at the last segment; both width and alpha
                    // shrink with it.
                    float t = 1.0F - (i - 1) / (float) TAIL;
                    st.beam(head, tail, (0.075F - 0.006F * i) * near * t, BuddyScene.alpha(-16320, 0.8F * t));
                    st.beam(head, tail, 0.022F * near * t, BuddyScene.alpha(WHITE, 0.9F * t));
                    // The segment end becomes the next segment's start, making one continuous
                    // streak.
                    head = tail;
                }
            }
            // A thin line tracing the loop flown so far.
            float trail = Ease.seg(age, FLY, 1.1999999F) * (1.0F - Ease.seg(age, LANDED, 1.8F));
            if (trail > 0.01F) {
                float[] prev = at(sc, st, middle(sc, age, 0.0F));
                for (int i = 1; i <= RING; i++) {
                    float f = i / (float) RING;
                    // Segments are drawn only up to the current phase, so the line grows behind
                    // the star; after landing phase is 1 and the full loop shows.
                    if (f > phase) break;
                    float[] at = at(sc, st, middle(sc, age, f));
                    st.beam(prev, at, 0.018F * near, BuddyScene.alpha(-5984, 0.45F * trail));
                    prev = at;
                }
                float[] hand = toolAt(sc, st, this, age);
                st.light(hand[0], hand[1], hand[2], 0.3F * near * trail, BuddyScene.alpha(-8080, 0.3F * trail));
                return;
            }
        }
    }

    // --------------------------------------------------------------- planet

    /** Painter for one piece of the planet's ring, banded by distance from the centre. */
    private static BuddyShape.Paint band(float band, float where) {
        // Painter for one ring piece; band and where are the piece's x and z offsets, so cell
        // distances are measured from the ring's centre.
        return (face, u, v, w, h, c) -> {
            if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM) {
                return BuddyShape.shade(13150328, 0.95F);
            }
            // Distance from the centre of the cell is cut to an int: cell (0, 0) of the piece at
            // (-5, -11) is at about 11.42, ring 11.
            int ring = (int) (float) Math.hypot(band + u + 0.5F, where + v + 0.5F);
            // Ring 9 gets the outer band colour; other rings alternate between two shades by
            // parity.
            int color = ring == 9 ? 13150328 : ring % 2 == 0 ? 15916198 : 15124624;
            return BuddyShape.shade(color, (face == BuddyShape.Face.BOTTOM ? 0.85F : 1.0F)
                    + 0.05F * BuddyShape.grain(u, v, (int) (band * 3.0F + where)));
        };
    }

    static BuddyShape planet() {
        int planet = 16756848;
        int stripe = 15239760;
        int stripeLight = 16765088;
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint shell = (face, u, v, w, h, c) -> {
            // Top and bottom faces use vv = -1 and get the light stripe; sides stripe by row mod
            // 3.
            int vv = face == BuddyShape.Face.TOP || face == BuddyShape.Face.BOTTOM ? -1 : v;
            // Boxes at most 2 rows tall shift their stripe by one row, so the thin cap boxes still
            // show a stripe.
            int ribbon = vv < 0 ? stripeLight
                    : Math.floorMod(vv + (h > 2 ? 0 : 1), 3) == 1 ? stripe
                    : Math.floorMod(vv, 3) == 2 ? stripeLight : planet;
            float g = 0.95F + 0.07F * BuddyShape.grain(u * 2, v, face.ordinal() + 111);
            return BuddyShape.shade(ribbon, face == BuddyShape.Face.BOTTOM ? g - 0.12F : g);
        };
        BuddyShape.Paint front = (face, u, v, w, h, c) -> {
            if (face != BuddyShape.Face.FRONT) return shell.at(face, u, v, w, h, c);
            // With the boolean set the eyes are arches on row 1; otherwise BuddyBodies.eye draws
            // them.
            if (c) {
                if (arch(u, v, 3, 2, 1) || arch(u, v, 7, 2, 1)) return EYE;
                if (v == 4 && (u == 5 || u == 6)) return MOUTH;
                if (v == 5 && (u == 5 || u == 6)) return TONGUE;
            } else {
                int e = BuddyBodies.eye(u, v, 3, 7, 1, 2, 2);
                if (e != 0) return e;
                if (v == 4 && (u == 5 || u == 6) || v == 3 && (u == 4 || u == 7)) return MOUTH;
            }
            if (v == 3 && (u == 2 || u == 9)) return BLUSH;
            // The face area stays one plain colour instead of stripes.
            if (u >= 1 && u <= w - 2 && v <= 5) {
                return BuddyShape.shade(planet, 0.97F + 0.05F * BuddyShape.grain(u, v, 113));
            }
            return shell.at(face, u, v, w, h, c);
        };
        BuddyShape.Paint paw = BuddyShape.fur(14188618);
        s.part("right_leg", null, -2.0F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("left_leg", null, 2.0F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, paw);
        s.part("body", null, 0.0F, 21.0F, 0.0F);
        // Five stacked boxes of widths 6, 10, 12, 10 and 6 make a rounded sphere around the head
        // pivot.
        s.part("head", "body", 0.0F, -6.5F, 0.0F)
                .box(-3.0F, 5.5F, -3.0F, 6, 1, 6, shell)
                .box(-5.0F, 3.5F, -5.0F, 10, 2, 10, shell)
                .box(-6.0F, -3.5F, -6.0F, 12, 7, 12, front)
                .box(-5.0F, -5.5F, -5.0F, 10, 2, 10, shell)
                .box(-3.0F, -6.5F, -3.0F, 6, 1, 6, shell);
        // The tilted ring around the planet, built from eight flat pieces.
        BuddyShape.Part halo = s.part("halo", "head", 0.0F, 0.5F, 0.0F, 0.3F, 0.0F, -0.15F);
        // Each piece is {x, z, width, depth}; together they frame a square ring from 5 to 11 out
        // from the centre, one pixel thick.
        float[][] rings = {
                {-5.0F, -11.0F, 10.0F, 3.0F}, {-5.0F, 8.0F, 10.0F, 3.0F},
                {-11.0F, -5.0F, 3.0F, 10.0F}, {8.0F, -5.0F, 3.0F, 10.0F},
                {-8.0F, -8.0F, 3.0F, 3.0F}, {5.0F, -8.0F, 3.0F, 3.0F},
                {-8.0F, 5.0F, 3.0F, 3.0F}, {5.0F, 5.0F, 3.0F, 3.0F},
        };
        BuddyShape.Paint haloGlow = (face, u, v, w, h, c) -> face == BuddyShape.Face.TOP ? -8363984 : 0;
        for (float[] r : rings) {
            // Each piece gets a band painter built from its own offset, so ring colours run
            // continuously across pieces.
            halo.box(r[0], -0.5F, r[1], (int) r[2], 1, (int) r[3], band(r[0], r[1]), haloGlow);
        }
        return s;
    }

    /**
     * Timeline: the tool moves into orbit by OUT and circles once from ROUND_FROM to ROUND_TO;
     * WIDE is kept as a constant alongside them.
     */
    static final class Moons implements BuddyTrick {
        private static final float OUT = 1.15F;
        private static final float ROUND_FROM = 1.1099999F;
        private static final float ROUND_TO = 1.6099999F;
        private static final float WIDE = 0.5F;
        /**
         * Each moon row is read as radius in pixels, orbit period in seconds, start angle,
         * vertical flattening and cube size in pixels.
         */
        private static final float[][] MOONS = {
                {15.0F, 1.7F, 0.0F, 0.28F, 3.2F},
                {20.0F, 2.6F, 3.1F, 0.18F, 2.4F},
        };
        private static final int[] MOON_COLOURS = {-2301718, -6632449};
        private static final int TWINKLES = 8;

        private static float[] middle(BuddyScene sc, float age) {
            return spot(sc, age, 0.0F, 9.5F, 0.0F);
        }

        /** Orbit angle of moon {@code i}: a steady circle plus two fast laps during the trick. */
        private static float moon(int i, float age) {
            float[] m = MOONS[i];
            // A steady circle with the moon's period, plus 12.566 radians, two extra laps, eased
            // over 1.05 to 1.85.
            return m[2] + 6.283F * age / m[1] + 12.566F * Ease.inOutSine(Ease.seg(age, 1.05F, 1.85F));
        }

        /** Moon position given its angle and radius, same tilt for all moons. */
        private static float[] orbit(float[] middle, float radius, float angle, float flatten) {
            // x follows cos; y drops by sin times flatten and z moves back by 0.9 sin, a tilted
            // ellipse. At angle pi/2 the moon sits radius * flatten lower and 0.9 radius back.
            float focus = Ease.sin(angle);
            return new float[]{
                    middle[0] + radius * Ease.cos(angle),
                    middle[1] - radius * focus * flatten,
                    middle[2] - radius * focus * 0.9F,
            };
        }

        @Override
        public float wobble(float age) {
            // Sways up to 4 degrees while on() is up.
            return 4.0F * on(age) * Ease.sin(age * 9.0F);
        }

        @Override
        public boolean otherFace(float age) {
            return age > ROUND_FROM && age < 1.8F;
        }

        @Override
        public float glow(float age, float gaze) {
            // Glow follows gaze from 0.3 to 0.9.
            return 0.3F + 0.6F * gaze;
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            float age = state.age;
            class_630 halo = part.apply("halo");
            if (halo == null) return;
            // Slow idle turn plus a fast sweep during the trick, a slight
            // tilt, and a rocking wave afterwards.
            halo.field_3675 += 0.8F * age + 9.4244995F * Ease.inOutSine(Ease.seg(age, 1.05F, 1.85F));
            // A small tilt runs all the time; the rocking wave is added only while Buddy.waving is
            // non-zero.
            halo.field_3674 += 0.06F * Ease.sin(age * 2.3F)
                    + 0.12F * Buddy.waving(age) * Ease.sin((age - 1.95F) * 12.0F);
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float s = sc.zoom() * Buddy.creature(age)[3];
            // The tool's seat goes once round a flatter orbit of radius 0.5 s between ROUND_FROM
            // and ROUND_TO.
            float angle = 6.283F * Ease.inOutSine(Ease.seg(age, ROUND_FROM, ROUND_TO));
            float[] seat = orbit(middle(sc, age), 0.5F * s, angle, 0.22F);
            // ROUND_FROM comes before OUT, so the seat is already moving when the tool reaches it.
            if (age < OUT) return mix(sc.held(age), seat, Ease.inOutSine(Ease.seg(age, 1.05F, OUT)));
            if (age < ROUND_TO) return seat;
            return mix(seat, sc.held(age), Ease.inOutSine(Ease.seg(age, ROUND_TO, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // The tool spins 540 degrees on its second axis while orbiting.
            return new float[] {0.0F, 540.0F * Ease.inOutSine(Ease.seg(age, ROUND_FROM, ROUND_TO)), -45.0F, 1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            // A burst at the tool when its orbit ends.
            if (Summoning.passed(st, age, ROUND_TO)) {
                sc.burst(st, toolAt(sc, st, this, age), 10, -12128, 0.8F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            // Nothing is drawn while the creature is almost shrunk away.
            if (p[3] < 0.05F) return;
            float s = sc.zoom() * p[3];
            float near = sc.near();
            float px = px(sc, age);
            float on = on(age);
            float[] middle = middle(sc, age);
            ViewQuads v = st.solid(ShowEffects.FLAT);
            for (int i = 0; i < MOONS.length; i++) {
                float[] m = MOONS[i];
                float angle = moon(i, age);
                float[] at = at(sc, st, orbit(middle, m[0] * px, angle, m[3]));
                // Moons are cubes spinning at about 57 degrees per radian of their orbit, each
                // offset by 40 degrees.
                BuddyCrewB.cube(v, at, m[4] * px * near, angle * 57.0F + i * 40, 20.0F, MOON_COLOURS[i]);
                st.light(at[0], at[1], at[2], 1.4F * m[4] * px * near, BuddyScene.alpha(MOON_COLOURS[i], 0.3F));
                // Fading glows behind each moon while the trick runs.
                for (int t = 1; t <= 3 && on > 0.05F; t++) {
                    float[] old = at(sc, st, orbit(middle, m[0] * px, moon(i, age - t * 0.025F), m[3]));
                    st.light(old[0], old[1], old[2], (0.9F - 0.2F * t) * m[4] * px * near,
                            BuddyScene.alpha(MOON_COLOURS[i], 0.35F * on * (1.0F - t / 4.0F)));
                }
            }
            // Without the trick running only the moons are drawn.
            if (on <= 0.01F) return;
            float[] hand = toolAt(sc, st, this, age);
            st.light(hand[0], hand[1], hand[2], 0.30F * near * sc.zoom() * on, BuddyScene.alpha(-12128, 0.3F * on));
            for (int i = 0; i < TWINKLES; i++) {
                // Eight twinkles flash at start times spread from 1.1 to 1.65, each lasting about
                // 0.18.
                float start = 1.0999999F + 0.55F * rnd(i, 1);
                float t = Ease.flash(age, start, 1.0F, 0.18F);
                if (t <= 0.01F) continue;
                float ang = 6.283F * rnd(i, 2);
                float dist = (0.35F + 0.30F * rnd(i, 3)) * s;
                float[] at = sc.at(st, middle[0] + dist * Ease.cos(ang),
                        middle[1] + dist * Ease.sin(ang) * 0.8F + 0.1F * s, middle[2] - 0.2F * s);
                // rnd times 7.99 picks one of eight glitter frames, indices 0 to 7.
                st.glow(ShowEffects.GLITTER[(int) (rnd(i, 4) * 7.99F)], at[0], at[1], at[2],
                        0.05F * s * near * t, ang, BuddyScene.alpha(WHITE, t));
            }
        }
    }

    // -------------------------------------------------------------- crystal

    /** Amethyst facets in three tones; the glowing variant is the overlay. */
    private static BuddyShape.Paint amethyst(boolean dark) {
        // Facet pattern: cells on (u + v) mod 5 diagonals and the whole top are the light tone,
        // cells on (u - v) mod 7 diagonals the dark tone; with dark set, fixed overlay colours
        // replace the shaded ones.
        return (face, u, v, w, h, c) -> {
            boolean mid = Math.floorMod(u + v, 5) == 0 || face == BuddyShape.Face.TOP;
            boolean deep = !mid && Math.floorMod(u - v, 7) == 0;
            if (dark) {
                return mid ? -4685584 : deep ? -12966800 : -9812808;
            }
            int base = mid ? 13148415 : deep ? 6961848 : 10117856;
            float g = 0.95F + 0.08F * BuddyShape.grain(u, v, face.ordinal() + 121);
            return BuddyShape.shade(base, face == BuddyShape.Face.BOTTOM ? g - 0.12F : g);
        };
    }

    static BuddyShape crystal() {
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint gem = amethyst(false);
        BuddyShape.Paint fire = amethyst(true);
        BuddyShape.Paint front = (face, u, v, w, h, c) -> {
            if (face != BuddyShape.Face.FRONT) return gem.at(face, u, v, w, h, c);
            // With the boolean set the eyes are flat lines on row 3; otherwise BuddyBodies.eye
            // draws them.
            if (c) {
                if (v == 3 && (u == 1 || u == 2 || u == 5 || u == 6)) return EYE;
                if ((u == 3 || u == 4) && (v == 5 || v == 6)) return MOUTH;
            } else {
                int e = BuddyBodies.eye(u, v, 1, 5, 2, 2, 2);
                if (e != 0) return e;
                if (v == 5 && (u == 2 || u == 5) || v == 6 && (u == 3 || u == 4)) return MOUTH;
            }
            if (v == 4 && (u == 0 || u == 7)) return BLUSH;
            // The left column of the front is lighter, a facet edge.
            return BuddyShape.shade(u == 0 ? 13148415 : 11039976,
                    0.97F + 0.05F * BuddyShape.grain(u, v, 123));
        };
        // The front overlay skips the eyes and the block in rows 3 to 6, columns 2 to 5, so the
        // face stays dark.
        BuddyShape.Paint facets = (face, u, v, w, h, c) -> {
            if (face == BuddyShape.Face.FRONT
                    && (BuddyBodies.eye(u, v, 1, 5, 2, 2, 2) != 0
                    || v >= 3 && v <= 6 && u >= 2 && u <= 5)) return 0;
            return fire.at(face, u, v, w, h, c);
        };
        BuddyShape.Paint belt = (face, u, v, w, h, c) -> {
            // The last row of every side and the bottom is the dark belt edge.
            if (face != BuddyShape.Face.TOP && v == h - 1) {
                return BuddyShape.shade(5592414, 0.95F + 0.08F * BuddyShape.grain(u, v, 125));
            }
            return BuddyShape.shade(15000284, 0.94F + 0.08F * BuddyShape.grain(u * 3, v * 2, 126));
        };
        BuddyShape.Paint paw = BuddyBodies.paw(6974068, 4539726);
        s.part("right_leg", null, -2.5F, 21.0F, 0.5F).box(-1.5F, 0.0F, -1.5F, 3, 3, 3, paw);
        s.part("left_leg", null, 2.5F, 21.0F, 0.5F).box(-1.5F, 0.0F, -1.5F, 3, 3, 3, paw);
        s.part("body", null, 0.0F, 21.0F, 0.0F)
                .box(-5.0F, -2.0F, -4.0F, 10, 2, 8, belt);
        // Four boxes stacked to a point make the main crystal; "head", "crystal_r" and "crystal_l"
        // are looked up by name in Chime.animate.
        s.part("head", "body", 0.0F, -2.0F, 0.0F)
                .box(-4.0F, -10.0F, -3.5F, 8, 10, 7, front, facets)
                .box(-3.0F, -12.0F, -2.5F, 6, 2, 5, gem, fire)
                .box(-2.0F, -14.0F, -1.5F, 4, 2, 3, gem, fire)
                .box(-1.0F, -16.0F, -1.0F, 2, 2, 2, gem, fire);
        // Crystals growing out of the head and the shoulder.
        s.part("crystal_r", "head", -3.5F, -7.0F, 0.0F, 0.0F, 0.0F, -0.55F).box(-1.5F, -6.0F, -1.5F, 3, 6, 3, gem, fire)
                .box(-1.0F, -8.0F, -1.0F, 2, 2, 2, gem, fire)
                .box(-0.5F, -9.0F, -0.5F, 1, 1, 1, gem, fire);
        s.part("crystal_l", "head", 3.5F, -6.0F, 0.5F, 0.0F, 0.0F, 0.6F).box(-1.5F, -5.0F, -1.5F, 3, 5, 3, gem, fire)
                .box(-1.0F, -7.0F, -1.0F, 2, 2, 2, gem, fire);
        s.part("crystal_b", "head", 1.5F, -9.0F, 2.5F, 0.45F, 0.0F, 0.25F).box(-1.0F, -5.0F, -1.0F, 2, 5, 2, gem, fire)
                .box(-0.5F, -6.0F, -0.5F, 1, 1, 1, gem, fire);
        s.part("crystal_s", "body", 4.5F, -2.0F, -2.0F, 0.0F, 0.0F, 0.5F)
                .box(-1.0F, -3.0F, -1.0F, 2, 3, 2, gem, fire);
        s.part("right_arm", "body", -4.0F, -7.0F, 0.0F).box(-2.0F, 0.0F, -1.0F, 2, 3, 2, gem, fire);
        s.part("left_arm", "body", 4.0F, -7.0F, 0.0F).box(0.0F, 0.0F, -1.0F, 2, 3, 2, gem, fire);
        return s;
    }

    /**
     * TAPS are the three strike times; TIPS the grid points struck, in the same order; NOTES the
     * colour of each strike; SHINE the start of the shard burst.
     */
    static final class Chime implements BuddyTrick {
        private static final float[] TAPS = {1.1899999F, 1.3299999F, 1.4699999F};
        private static final float[][] TIPS = {{-8.2F, 19.7F}, {0.0F, 21.0F}, {7.45F, 16.8F}};
        private static final int[] NOTES = {-25888, -3632897, -6629121};
        private static final float SHINE = 1.53F;
        private static final int SHARDS = 8;

        private static float hum(float age) {
            // Hums from 1.03 until just after the first tap.
            return Ease.window(age, 1.03F, 1.1099999F, TAPS[0] - 0.02F, TAPS[0] + 0.05F);
        }

        private static float ring(float age) {
            float f = 0.0F;
            // Each tap adds an impulse; the sum is capped at 1 when they overlap.
            for (float tap : TAPS) f += Ease.impulse(age, tap, 1.0F, 0.07F);
            return Math.min(1.0F, f);
        }

        private static float shine(float age) {
            // Shines from 1.49 to 1.95, holding full from 1.57 to 1.75.
            return Ease.window(age, 1.49F, 1.5699999F, 1.75F, 1.95F);
        }

        private static float[] over(BuddyScene sc, float age, int shard, float up) {
            // The point is TIPS plus STANDS plus up pixels, one forward, so up 4 is above a
            // crystal and up 0 is on it.
            return spot(sc, age, TIPS[shard][0], TIPS[shard][1] + STANDS + up, 1.0F);
        }

        @Override
        public float wobble(float age) {
            // A fine tremble while it hums plus a shake on each hit.
            return 1.6F * hum(age) * Ease.sin(age * 95.0F)
                    + 2.5F * ring(age) * Ease.sin(age * 80.0F);
        }

        @Override
        public float glow(float age, float gaze) {
            // Sum of the parts clamped to the range 0 to 1.
            return Ease.clamp(0.3F + 0.2F * hum(age) + 0.5F * ring(age) + 0.6F * shine(age), 0.0F, 1.0F);
        }

        @Override
        public boolean otherFace(float age) {
            // The other face shows from just before the first tap to 1.85.
            return age > TAPS[0] - 0.03F && age < 1.85F;
        }

        @Override
        public float lift() {
            return 0.3F;
        }

        @Override
        public void pose(BuddyModel.State state, float age) {
            // Arms follow on() toward 0.5.
            state.arms = Ease.mix(state.arms, 0.5F, on(age));
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
            float age = state.age;
            // Each struck part jiggles when its beat lands.
            String[] ear = {"crystal_r", "head", "crystal_l"};
            for (int i = 0; i < TAPS.length; i++) {
                class_630 p = part.apply(ear[i]);
                if (p != null) {
                    p.field_3674 += 0.08F * Ease.impulse(age, TAPS[i], 1.0F, 0.08F) * Ease.sin(age * 70.0F);
                }
            }
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float s = sc.zoom() * Buddy.creature(age)[3];
            // Until 0.06 before the first tap the tool arcs from the held spot to above crystal 0.
            if (age < TAPS[0] - 0.06F) {
                return arc(sc.held(age), over(sc, age, 0, 4.0F), Ease.inOutSine(Ease.seg(age, 1.05F, TAPS[0] - 0.06F)), 0.06F * s);
            }
            // For each tap: before it, the tool drops onto its crystal in its last 0.06 seconds;
            // after it and up to 0.06 before the next tap, it arcs up to above the next crystal.
            // At 1.30 the loop reaches i = 1 halfway through that drop.
            for (int i = 0; i < TAPS.length; i++) {
                if (age < TAPS[i]) {
                    // Rise above the crystal, then strike down onto it.
                    return mix(over(sc, age, i, 4.0F), over(sc, age, i, 0.0F),
                            Ease.inCubic(Ease.seg(age, TAPS[i] - 0.06F, TAPS[i])));
                }
                if (i + 1 < TAPS.length && age < TAPS[i + 1] - 0.06F) {
                    return arc(over(sc, age, i, 0.0F), over(sc, age, i + 1, 4.0F),
                            Ease.inOutSine(Ease.seg(age, TAPS[i], TAPS[i + 1] - 0.06F)), 0.07F * s);
                }
            }
            // After the last tap, from TAPS[2] + 0.02, the tool arcs back to the held spot; before
            // that the clamped progress keeps it on crystal 2.
            return arc(over(sc, age, 2, 0.0F), sc.held(age),
                    Ease.inOutSine(Ease.seg(age, TAPS[2] + 0.02F, 1.75F)), 0.05F * s);
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // A small twist of the tool at each hit.
            float flick = 0.0F;
            // Each tap adds a twist window from 0.06 before to 0.06 after, up to 20 degrees.
            for (float tap : TAPS) flick += Ease.window(age, tap - 0.06F, tap - 0.01F, tap, tap + 0.06F);
            return new float[] {0.0F, 20.0F * flick, -45.0F, 1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            for (int i = 0; i < TAPS.length; i++) {
                // A coloured burst at each crystal as it is struck.
                if (Summoning.passed(st, age, TAPS[i])) {
                    sc.burst(st, at(sc, st, spot(sc, age, TIPS[i][0], TIPS[i][1], 1.0F)), 6, NOTES[i], 0.6F);
                }
            }
            // Occasional glints while the whole buddy shines.
            float shine = shine(age);
            // Glints come at a chance scaled by intensity, quality and shine.
            if (shine > 0.2F && st.random.nextFloat() < intensity * 30.0F * ArsenalStage.quality() * shine) {
                sc.burst(st, at(sc, st, spot(sc, age, st.spread(7.0F), 4.0F + 16.0F * st.random.nextFloat(), 2.0F)), 1,
                        st.random.nextBoolean() ? WHITE : -2576129, 0.3F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            float s = sc.zoom() * p[3];
            float near = sc.near() * sc.zoom();
            float hum = hum(age);
            if (hum > 0.01F) {
                float[] at = at(sc, st, spot(sc, age, 0.0F, 12.0F, 2.0F));
                st.light(at[0], at[1], at[2], 0.40F * near * hum, BuddyScene.alpha(-3632897, 0.25F * hum));
            }
            // Per crystal: a flash, two ripple rings and a rising note.
            for (int i = 0; i < TAPS.length; i++) {
                float age0 = age - TAPS[i];
                // Each strike's effects last 0.6 seconds.
                if (age0 < 0.0F || age0 > 0.6F) continue;
                float[] tip = at(sc, st, spot(sc, age, TIPS[i][0], TIPS[i][1], 1.0F));
                float flash = Ease.flash(age, TAPS[i], 1.0F, 0.15F);
                if (flash > 0.01F) {
                    st.light(tip[0], tip[1], tip[2], 0.20F * near * flash, BuddyScene.alpha(NOTES[i], 0.8F * flash));
                    st.light(tip[0], tip[1], tip[2], 0.06F * near * flash, BuddyScene.alpha(WHITE, flash));
                }
                for (int r = 0; r < 2; r++) {
                    // Two rings 0.07 seconds apart each expand over 0.35 seconds and fade.
                    float rt = (age0 - 0.07F * r) / 0.35F;
                    if (rt < 0.0F || rt > 1.0F) continue;
                    st.glow(ShowEffects.CIRCLE, tip[0], tip[1], tip[2],
                            (0.04F + 0.45F * Ease.outCubic(rt)) * near, 0.0F,
                            BuddyScene.alpha(NOTES[i], 0.75F * (1.0F - rt)));
                }
                // The note rises 0.35 s and drifts sideways by (i - 1): crystal 0 left, crystal 1
                // straight up, crystal 2 right.
                float rise = Ease.outCubic(age0 / 0.6F);
                float[] note = sc.at(st, spot(sc, age, TIPS[i][0], TIPS[i][1], 1.0F)[0] + (i - 1) * 0.08F * s * rise,
                        spot(sc, age, 0.0F, TIPS[i][1] + 3.0F, 1.0F)[1] + 0.35F * s * rise,
                        p[2] - 0.05F * s);
                // The note fades in over 0.06 seconds and out between 0.4 and 0.6.
                st.glow(NOTE, note[0], note[1], note[2], 0.05F * near, 0.3F * Ease.sin(age0 * 9.0F),
                        BuddyScene.alpha(NOTES[i], Math.min(1.0F, age0 / 0.06F) * (1.0F - Ease.seg(age0, 0.4F, 0.6F))));
            }
            float shine = shine(age);
            if (shine <= 0.01F) return;
            float[] at = at(sc, st, spot(sc, age, 0.0F, 13.0F, 2.0F));
            st.light(at[0], at[1], at[2], 0.7F * near * shine, BuddyScene.alpha(-3632897, 0.35F * shine));
            // Shards fly out from the body after the shine flash.
            float age0 = age - SHINE;
            ViewQuads v = st.solid(ShowEffects.FLAT);
            for (int i = 0; i < SHARDS && age0 > 0.0F; i++) {
                // Eight shards spread around a full circle, each shifted by its own jitter.
                float ang = 6.283F * (i + 0.4F * rnd(i, 1)) / SHARDS;
                // Shards reach their full distance in 0.35 seconds and keep rising 0.3 s per
                // second.
                float dist = (0.20F + 0.12F * rnd(i, 2)) * s * Ease.outCubic(Math.min(1.0F, age0 / 0.35F));
                float[] shard = sc.at(st, p[0] + Ease.cos(ang) * dist,
                        sc.base(age) + (0.35F + 0.25F * rnd(i, 3)) * s + 0.3F * s * age0,
                        p[2] - Ease.sin(ang) * dist * 0.6F);
                // The half-size scales with shine, so the shards shrink away as the shine fades
                // after 1.75.
                float half = 1.6F * px(sc, age) * sc.near() * shine;
                BuddyCrewB.cube(v, shard, half, age0 * 300.0F + i * 45, 45.0F,
                        i % 2 == 0 ? -3628801 : -6659360);
                st.light(shard[0], shard[1], shard[2], 2.5F * half, BuddyScene.alpha(-2576129, 0.45F * shine));
            }
        }
    }

    // ------------------------------------------------------------------ UFO

    static BuddyShape ufo() {
        int hull = 13160668;
        int hullDark = 9082022;
        int trim = 6976648;
        int dome = 9236656;
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint top = (face, u, v, w, h, c) -> {
            // Ribs run along every fourth row and column of the top face.
            boolean rib = face == BuddyShape.Face.TOP && (u % 4 == 0 || v % 4 == 0);
            float g = 0.95F + 0.06F * BuddyShape.grain(u, v, face.ordinal() + 131);
            return BuddyShape.shade(face == BuddyShape.Face.BOTTOM ? hullDark : rib ? 11844810 : hull, g);
        };
        int[] lights = {-42406, -10166, -10823425, -8585366};
        BuddyShape.Paint under = (face, u, v, w, h, c) -> {
            if (face == BuddyShape.Face.TOP) return top.at(face, u, v, w, h, c);
            if (face == BuddyShape.Face.BOTTOM) return BuddyShape.shade(hullDark, 0.90F);
            // Rim lights sit on row 0 at every third cell from 1; the colour cycles by u / 3 and
            // the face so each side starts on a different colour.
            if (v == 0 && u % 3 == 1) return lights[Math.floorMod(u / 3 + face.ordinal(), lights.length)];
            return BuddyShape.shade(v == 0 ? trim : hull,
                    0.95F + 0.05F * BuddyShape.grain(u, v, 133));
        };
        // Glow overlay for the rim lights.
        BuddyShape.Paint rimLit = (face, u, v, w, h, c) -> {
            // Same test and colour formula as under, so each glowing cell matches the light drawn
            // beneath it.
            boolean lit = face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM
                    && v == 0 && u % 3 == 1;
            return lit ? lights[Math.floorMod(u / 3 + face.ordinal(), lights.length)] : 0;
        };
        BuddyShape.Paint cockpit = (face, u, v, w, h, c) -> {
            if (face == BuddyShape.Face.TOP) return BuddyShape.shade(13172704, 1.0F);
            // a glint on the glass
            if ((face == BuddyShape.Face.SIDE_A || face == BuddyShape.Face.FRONT) && u + v == 2) {
                return -1507342;
            }
            float g = 0.96F + 0.05F * BuddyShape.grain(u, v, face.ordinal() + 135) - 0.06F * v / Math.max(1, h - 1);
            return BuddyShape.shade(dome, g);
        };
        BuddyShape.Paint dish = (face, u, v, w, h, c) -> {
            if (face != BuddyShape.Face.FRONT) return cockpit.at(face, u, v, w, h, c);
            // With the boolean set the eyes are flat lines on row 2; otherwise 2x3 blocks with one
            // highlight cell each.
            if (c) {
                if (v == 2 && (u == 1 || u == 2 || u == 5 || u == 6)) return EYE;
                if ((u == 3 || u == 4) && (v == 4 || v == 5)) return MOUTH;
            } else {
                if (BuddyBodies.in(u, v, 1, 1, 2, 3) || BuddyBodies.in(u, v, 5, 1, 2, 3)) {
                    return (u == 1 || u == 5) && v == 1 ? WHITE : EYE;
                }
                if (v == 5 && (u == 3 || u == 4)) return -13735356;
            }
            if (v == 4 && (u == 0 || u == 7)) return -22336;
            if (v == 0 && (u == 1 || u == 2)) return -1507342;
            return cockpit.at(face, u, v, w, h, c);
        };
        // Glow overlay for the dome, leaving the eyes dark.
        BuddyShape.Paint glass = (face, u, v, w, h, c) ->
                face == BuddyShape.Face.FRONT && (BuddyBodies.in(u, v, 1, 1, 2, 3)
                        || BuddyBodies.in(u, v, 5, 1, 2, 3)) ? 0 : -14000064;
        BuddyShape.Paint paw = BuddyBodies.paw(hull, hullDark);
        // The legs are angled outward by their last rotation argument.
        s.part("right_leg", null, -5.0F, 21.0F, 0.0F, 0.0F, 0.0F, 0.30F)
                .box(-0.5F, 0.0F, -0.5F, 1, 2, 1, paw)
                .box(-1.0F, 2.0F, -1.0F, 2, 1, 2, paw);
        s.part("left_leg", null, 5.0F, 21.0F, 0.0F, 0.0F, 0.0F, -0.30F)
                .box(-0.5F, 0.0F, -0.5F, 1, 2, 1, paw)
                .box(-1.0F, 2.0F, -1.0F, 2, 1, 2, paw);
        // Discs stack upward; the widest disc has slabs and corner cubes on all four sides, giving
        // a rounder outline.
        BuddyShape.Part body = s.part("body", null, 0.0F, 21.0F, 0.0F)
                .box(-4.0F, -1.0F, -4.0F, 8, 1, 8, top)
                .box(-6.0F, -2.0F, -6.0F, 12, 1, 12, top)
                .box(-6.0F, -4.0F, -6.0F, 12, 2, 12, under, rimLit)
                .box(-6.0F, -4.0F, -9.0F, 12, 2, 3, under, rimLit)
                .box(-6.0F, -4.0F, 6.0F, 12, 2, 3, under, rimLit)
                .box(-9.0F, -4.0F, -6.0F, 3, 2, 12, under, rimLit)
                .box(6.0F, -4.0F, -6.0F, 3, 2, 12, under, rimLit);
        for (int[] corner : new int[][]{{-8, -8}, {6, -8}, {-8, 6}, {6, 6}}) {
            body.box(corner[0], -4.0F, corner[1], 2, 2, 2, under, rimLit);
        }
        body.box(-6.0F, -5.0F, -6.0F, 12, 1, 12, top);
        s.part("head", "body", 0.0F, -5.0F, 0.0F)
                .box(-4.0F, -6.0F, -4.0F, 8, 6, 8, dish, glass)
                .box(-3.0F, -7.0F, -3.0F, 6, 1, 6, cockpit, glass)
                .box(-1.5F, -8.0F, -1.5F, 3, 1, 3, cockpit, glass);
        // The antenna sits on top of the head; Abduct.draw places its blinking light at a fixed
        // tilted point 20 pixels up.
        s.part("antenna", "head", 0.0F, -8.0F, 0.0F)
                .box(-0.5F, -3.0F, -0.5F, 1, 3, 1, top)
                .box(-1.0F, -5.0F, -1.0F, 2, 2, 2, BuddyShape.flat(-42390), BuddyShape.flat(-38278));
        return s;
    }

    /**
     * Timeline: the beam brightens by BRIGHT, the tool rises into the saucer from RISE to INSIDE,
     * stays hidden until POP and then pops out on top.
     */
    static final class Abduct implements BuddyTrick {
        private static final float BRIGHT = 1.13F;
        private static final float RISE = 1.13F;
        private static final float INSIDE = 1.43F;
        private static final float POP = 1.5699999F;
        private static final int LIGHTS = 8;
        private static final int MOTES = 6;
        private static final int[] COLOURS = {-42406, -10166, -10823425, -8585366};

        /** Strength of the tractor beam: a faint early glow, then the full beam. */
        private static float beam(float age) {
            // A faint beam at 0.3 from 0.56 to 1.1, then the full beam until 1.53; Math.max lets
            // the full beam take over without a dip.
            return Math.max(0.3F * Ease.window(age, 0.56F, 0.66F, 1.05F, 1.0999999F),
                    Ease.window(age, 1.05F, BRIGHT, INSIDE, 1.53F));
        }

        private static float busy(float age) {
            // Busy from 1.41 to 1.59, while the tool is inside.
            return Ease.window(age, 1.41F, 1.4499999F, 1.54F, 1.5899999F);
        }

        private static float noise(float age, int line) {
            // rnd on the integer part of age * 30 changes 30 times a second and is mapped to -1 to
            // 1.
            return rnd((int) (age * 30.0F), line) * 2.0F - 1.0F;
        }

        /** Where the tool hangs below the saucer. */
        private static float[] under(BuddyScene sc, float age) {
            // The tool hangs 2.5 pixels below the base, one forward, bobbing 0.4 pixels.
            return spot(sc, age, 0.0F, -2.5F + 0.4F * Ease.sin(age * 4.0F), 1.0F);
        }

        @Override
        public float floating(float age) {
            // The saucer floats 0.32 all the time, bobs, and rises 0.08 more during the trick.
            return 0.32F + 0.03F * Ease.sin(age * 3.2F) + 0.08F * Ease.window(age, 1.05F, 1.15F, POP, 1.75F);
        }

        @Override
        public float wobble(float age) {
            // A slow sway plus 7 degrees of jitter while busy.
            return 3.0F * Ease.sin(age * 2.5F) + 7.0F * busy(age) * noise(age, 1);
        }

        @Override
        public float twirl(float age) {
            // One spin after the tool has returned, from 1.97 to 2.37.
            return 360.0F * Ease.inOutSine(Ease.seg(age, 1.97F, 2.3700001F));
        }

        @Override
        public boolean otherFace(float age) {
            return age > 1.0899999F && age < 1.67F;
        }

        @Override
        public float glow(float age, float gaze) {
            // Blinks between 1 and 0.3 every 1/14 of a second; glow is capped at 1.
            float blink = (int) (age * 14.0F) % 2 == 0 ? 1.0F : 0.3F;
            return Math.min(1.0F, 0.35F + 0.4F * beam(age) + 0.4F * busy(age) * blink);
        }

        @Override
        public float lift() {
            return 0.35F;
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            // No lower age bound: the tool hangs under the saucer at any age before 1.75.
            if (age >= 1.75F) return null;
            float[] hold = under(sc, age);
            if (age < RISE) return hold;
            // Pulled up into the saucer, held inside, then popped out on top.
            if (age < INSIDE) return mix(hold, spot(sc, age, 0.0F, 3.0F, 0.0F), Ease.inOutSine(Ease.seg(age, RISE, INSIDE)));
            if (age < POP) return spot(sc, age, 0.0F, 3.0F, 0.0F);
            // Pops from the top at 21 pixels back to the held spot.
            return mix(spot(sc, age, 0.0F, 21.0F, 0.0F), sc.held(age), Ease.outCubic(Ease.seg(age, POP, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age >= 1.75F) return null;
            if (age < RISE) return new float[] {0.0F, 0.0F, -45.0F + 8.0F * Ease.sin(age * 3.0F), 1.0F};
            // Spins and shrinks away on the way in, stays hidden, then pops back.
            if (age < INSIDE) return new float[] {720.0F * Ease.inOutSine(Ease.seg(age, RISE, INSIDE)), 0.0F, -45.0F, 1.0F - Ease.seg(age, 1.37F, INSIDE)};
            if (age < POP) return new float[] {0.0F, 0.0F, -45.0F, 0.0F};
            return new float[] {360.0F * Ease.outCubic(Ease.seg(age, POP, 1.75F)), 0.0F, -45.0F, Ease.outBack(Ease.seg(age, POP, 1.65F), 1.8F)};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            float quality = ArsenalStage.quality();
            // A small burst inside when the tool is taken in, a bigger one on top when it pops.
            if (Summoning.passed(st, age, INSIDE)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 2.0F, 0.0F)), 8, -5177408, 0.6F);
            }
            if (Summoning.passed(st, age, POP)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 21.0F, 0.0F)), 14, -5177408, 1.1F);
            }
            // Sparks off the rim while it is busy inside.
            if (busy(age) > 0.2F && st.random.nextFloat() < intensity * 30.0F * quality) {
                float ang = 6.283F * st.random.nextFloat();
                // Sparks start on a circle of 9 pixels, 6 up.
                float[] at = at(sc, st, spot(sc, age, 9.0F * Ease.cos(ang), 6.0F, 9.0F * Ease.sin(ang)));
                st.sparks(at[0] + st.camX, at[1] + st.camY, at[2] + st.camZ,
                        2, 0.6F, -1, -10823425, 0.025F * sc.zoom(), 0.3F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            float[] p = Buddy.creature(age);
            float s = sc.zoom() * p[3];
            float near = sc.near();
            float nearZoom = near * sc.zoom();
            float px = px(sc, age);
            // The beam scales with the creature size.
            float tract = beam(age) * p[3];
            if (tract > 0.01F) {
                // The beam from the saucer's underside down to the ground.
                float[] top = at(sc, st, spot(sc, age, 0.0F, 2.8F, 0.0F));
                float[] ground = sc.at(st, p[0], p[1] + 0.01F, p[2]);
                // Two cones: a wide dim outer one and a narrow brighter inner one, each fading
                // toward the ground.
                cone(st, top, ground, 4.0F * px * near, 11.0F * px * near,
                        BuddyScene.alpha(-7274608, 0.25F * tract), BuddyScene.alpha(-7274608, 0.05F * tract));
                cone(st, top, ground, 2.2F * px * near, 6.0F * px * near,
                        BuddyScene.alpha(-1507346, 0.55F * tract), BuddyScene.alpha(-5177408, 0.15F * tract));
                WorldQuads.ground(st.glowing(ShowEffects.SOFT), ground[0], ground[1] + 0.01F * near, ground[2],
                        0.3F * s * near, BuddyScene.alpha(-7274608, 0.45F * tract));
                st.groundRing(ground[0], ground[1] + 0.02F * near, ground[2], 0.18F * s * near,
                        BuddyScene.alpha(-5177408, 0.55F * tract));
                st.light(top[0], top[1], top[2], 0.12F * nearZoom, BuddyScene.alpha(WHITE, 0.6F * tract));
                for (int i = 0; i < MOTES; i++) {
                    // Six motes rise from ground to top in 1/1.6 seconds each, staggered by a
                    // sixth.
                    float rise = (age * 1.6F + i / (float) MOTES) % 1.0F;
                    float[] mote = mix(ground, top, rise);
                    // Motes wander sideways along the camera's right vector, less as they rise.
                    float wander = (rnd(i, 1) - 0.5F) * 6.0F * px * near * (1.0F - 0.5F * rise);
                    st.light(mote[0] + st.right.x * wander, mote[1], mote[2] + st.right.z * wander,
                            0.025F * nearZoom, BuddyScene.alpha(-1507346, 0.8F * tract * Ease.sin(3.1415927F * rise)));
                }
            }
            if (p[3] > 0.05F) {
                // Rim lights chasing around, one at a time.
                int hot = (int) (age * (6.0F + 18.0F * Math.max(beam(age), busy(age)))) % LIGHTS;
                for (int i = 0; i < LIGHTS; i++) {
                    // Light 0 sits at the front, 9 pixels forward; tipped turns each light with
                    // the body's wobble.
                    float arc = 6.283F * i / LIGHTS - 1.5707964F;
                    float[] belt = tipped(9.0F * Ease.cos(arc), 6.0F, wobble(age));
                    float[] lit = at(sc, st, spot(sc, age, belt[0], belt[1], -9.0F * Ease.sin(arc)));
                    float flare = i == hot ? 1.0F : 0.35F;
                    st.light(lit[0], lit[1], lit[2], (0.05F + 0.04F * flare) * nearZoom * p[3],
                            BuddyScene.alpha(COLOURS[i % COLOURS.length], 0.8F * flare));
                }
                // The blinking light on the antenna.
                float on = (int) (age * 4.0F) % 2 == 0 ? 1.0F : 0.25F;
                float[] hat = tipped(0.0F, 20.0F, wobble(age));
                float[] at = at(sc, st, spot(sc, age, hat[0], hat[1], 0.0F));
                st.light(at[0], at[1], at[2], 0.09F * nearZoom * p[3], BuddyScene.alpha(-42390, 0.7F * on));
            }
        }

        /** Camera-facing beam quad, {@code topRadius} wide at the top and {@code groundRadius} at the ground. */
        private void cone(ArsenalStage st, float[] top, float[] ground, float topRadius, float groundRadius, int topColor, int groundColor) {
            ViewQuads v = st.glowing(ShowEffects.BEAM);
            // r is the top half-width and m the ground half-width, both along the camera's right
            // vector.
            float r = topRadius, m = groundRadius;
            float rx = st.right.x;
            float ry = st.right.y;
            float rz = st.right.z;
            // Corners are ground right, top right, top left and ground left; ground and top
            // colours give a vertical fade.
            v.corners(
                    ground[0] + rx * m, ground[1] + ry * m, ground[2] + rz * m,
                    top[0] + rx * r, top[1] + ry * r, top[2] + rz * r,
                    top[0] - rx * r, top[1] - ry * r, top[2] - rz * r,
                    ground[0] - rx * m, ground[1] - ry * m, ground[2] - rz * m,
                    groundColor, topColor, topColor, groundColor, 0xF000F0);
        }
    }

    // Ice cream

    private static BuddyShape.Paint scoop(int flavor, int lineColor, boolean sprinkles) {
        // flavor is both the base colour and part of the grain seed, so two scoops do not share
        // the same pattern.
        return (face, u, v, w, h, c) -> {
            // Sprinkles on the top and upper rows only.
            float g = BuddyShape.grain(u * 5 + 3, v * 3 + 1, face.ordinal() + 141 + flavor);
            // Sprinkles only on the top face and the top two rows of the sides, where the grain
            // passes 0.8.
            if (sprinkles && face != BuddyShape.Face.BOTTOM
                    && (face == BuddyShape.Face.TOP || v <= 1) && g > 0.8F) {
                return SPRINKLE[(int) (g * 991.0F) % SPRINKLE.length];
            }
            // Rare dark cells where the grain is under 0.07 on the sides and bottom.
            if (g < 0.07F && face != BuddyShape.Face.TOP) {
                return BuddyShape.shade(lineColor, 1.0F);
            }
            float shade = 0.96F + 0.05F * BuddyShape.grain(u, v, face.ordinal() + 143);
            if (face == BuddyShape.Face.TOP) shade += 0.06F;
            else if (face == BuddyShape.Face.BOTTOM) shade -= 0.12F;
            return BuddyShape.shade(flavor, shade);
        };
    }

    static BuddyShape iceCream() {
        int waffle = 14723160;
        int waffleLine = 12091452;
        int flavor = 16754888;
        BuddyShape s = new BuddyShape();

        // Cone: a crossed wafer pattern on the sides.
        BuddyShape.Paint cone = (face, u, v, w, h, c) -> {
            // Diagonal wafer lines where (u + v) or (u - v) is a multiple of 3, except on the top.
            boolean stroke = Math.floorMod(u + v, 3) == 0 || Math.floorMod(u - v, 3) == 0;
            float g = 0.95F + 0.07F * BuddyShape.grain(u, v, face.ordinal() + 145);
            return BuddyShape.shade(stroke && face != BuddyShape.Face.TOP ? waffleLine : waffle, g);
        };
        BuddyShape.Paint rim = BuddyShape.fur(15778426);
        BuddyShape.Paint top = scoop(flavor, 14700666, false);
        BuddyShape.Paint face = (fc, u, v, w, h, c) -> {
            if (fc != BuddyShape.Face.FRONT) return top.at(fc, u, v, w, h, c);
            // With the boolean set the eyes are arches on row 1; otherwise BuddyBodies.eye draws
            // them.
            if (c) {
                if (arch(u, v, 2, 2, 1) || arch(u, v, 6, 2, 1)) return EYE;
                if (v == 4 && u >= 3 && u <= 6) return MOUTH;
                if (v == 5 && (u == 4 || u == 5)) return TONGUE;
            } else {
                int e = BuddyBodies.eye(u, v, 2, 6, 1, 2, 2);
                if (e != 0) return e;
                if (v == 4 && (u == 3 || u == 6) || v == 5 && (u == 4 || u == 5)) return MOUTH;
            }
            if (v == 3 && (u == 1 || u == 8)) return -38256;
            return BuddyShape.shade(flavor, 0.97F + 0.04F * BuddyShape.grain(u, v, 147));
        };
        BuddyShape.Paint drip = BuddyShape.fur(flavor);
        s.part("right_leg", null, -1.2F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, BuddyShape.fur(waffleLine));
        s.part("left_leg", null, 1.2F, 21.0F, 0.0F).box(-1.0F, 0.0F, -1.0F, 2, 3, 2, BuddyShape.fur(waffleLine));
        // Cone boxes widen upward from 3 to 7, with a rim on top.
        s.part("body", null, 0.0F, 21.0F, 0.0F)
                .box(-1.5F, -2.0F, -1.5F, 3, 2, 3, cone)
                .box(-2.5F, -4.0F, -2.5F, 5, 2, 5, cone)
                .box(-3.5F, -6.0F, -3.5F, 7, 2, 7, cone)
                .box(-4.5F, -7.0F, -4.5F, 9, 1, 9, rim);
        // The head box carries the face; three small boxes hang below its edge as drips.
        s.part("head", "body", 0.0F, -7.0F, 0.0F)
                .box(-5.0F, -6.0F, -5.0F, 10, 6, 10, face)
                .box(-4.0F, -7.0F, -4.0F, 8, 1, 8, top)
                .box(-3.5F, 0.0F, -5.0F, 1, 1, 1, drip)
                .box(1.5F, 0.0F, -5.0F, 1, 2, 1, drip)
                .box(4.0F, 0.0F, -2.0F, 1, 1, 1, drip);
        BuddyShape.Paint sprinkled = scoop(11071688, 5913130, true);
        // The scoop is a child of head; Wobble.animate moves "head" and "scoop" by name.
        s.part("scoop", "head", 0.0F, -7.0F, 0.0F)
                .box(-4.0F, -4.0F, -4.0F, 8, 4, 8, sprinkled)
                .box(-3.0F, -5.0F, -3.0F, 6, 1, 6, sprinkled)
                .box(-1.5F, -6.0F, -1.5F, 3, 1, 3, sprinkled);
        BuddyShape.Paint hand = BuddyShape.fur(waffle);
        s.part("right_arm", "body", -4.5F, -6.0F, 0.0F).box(-2.0F, 0.0F, -1.0F, 2, 3, 2, hand);
        s.part("left_arm", "body", 4.5F, -6.0F, 0.0F).box(0.0F, 0.0F, -1.0F, 2, 3, 2, hand);
        return s;
    }

    /**
     * Timeline: the tool is planted at PLANT, the swaying runs from SWAY to STILL, the scoop hops
     * from HOP and splats down at SPLAT, and the tool leaves at UP; SPEED is the sway rate in
     * radians per second.
     */
    static final class Wobble implements BuddyTrick {
        private static final float PLANT = 1.17F;
        private static final float SWAY = 1.15F;
        private static final float STILL = 1.5699999F;
        private static final float HOP = 1.55F;
        private static final float SPLAT = 1.6899999F;
        private static final float UP = 1.67F;
        private static final float SPEED = 30.0F;
        private static final int GROUPS = 5;
        private static final int EACH = 6;

        private static float sway(float age) {
            return Ease.window(age, SWAY, 1.2099999F, 1.4899999F, STILL);
        }

        /** Sway of the lower part (head on body). */
        private static float lower(float age) {
            // The lower part sways up to 0.12 radians.
            return 0.12F * sway(age) * Ease.sin((age - SWAY) * SPEED);
        }

        /** Sway of the scoop on the head, lagging behind. */
        private static float upper(float age) {
            // The scoop sways up to 0.20 radians, 0.9 radians behind.
            return 0.20F * sway(age) * Ease.sin((age - SWAY) * SPEED - 0.9F);
        }

        /** The scoop's hop before it lands again. */
        private static float jump(float age) {
            // A 4.5-pixel hop peaking at 1.62.
            return 4.5F * hop(age, HOP, SPLAT);
        }

        private static float splat(float age) {
            // The splat impulse is capped at 1.
            return Math.min(1.0F, Ease.impulse(age, SPLAT, 1.0F, 0.06F));
        }

        /** When each group of sprinkles is flung off: at sway peaks, the last on the splat. */
        private static float flung(int i) {
            // 2.4708 is pi/2 + 0.9, the first peak of upper; each next group comes pi later, at
            // the opposite peak. Group 0 goes at about 1.232, group 3 at about 1.547; the last
            // goes at SPLAT.
            return i < GROUPS - 1 ? SWAY + (2.4707963F + i * 3.1415927F) / SPEED : SPLAT;
        }

        /** Scoop top (x, y, swing angle) in grid pixels, rising with the jump. */
        private static float[] top(float age) {
            float lower = lower(age);
            float upper = upper(age);
            float r = 6.0F + jump(age);
            // A two-link chain: the head link of 7 pixels from 10 pixels up turns by lower, the
            // scoop link of 6 + jump turns by lower + upper. At rest the top is (0, 23).
            return new float[] {7.0F * Ease.sin(lower) + r * Ease.sin(lower + upper),
                    10.0F + 7.0F * Ease.cos(lower) + r * Ease.cos(lower + upper),
                    lower + upper};
        }

        @Override
        public boolean otherFace(float age) {
            return age > SWAY && age < 1.85F;
        }

        @Override
        public float lift() {
            return 0.35F;
        }

        @Override
        public void animate(Function<String, class_630> part, BuddyModel.State state) {
            upright(part, state);
            float age = state.age;
            // A squash at twice the sway rate.
            float wind = sway(age) * Ease.sin((age - SWAY) * SPEED * 2.0F);
            class_630 head = part.apply("head");
            if (head != null) {
                head.field_3674 += lower(age);
                head.field_37938 *= 1.0F + 0.05F * wind;
                head.field_37940 *= 1.0F + 0.05F * wind;
                head.field_37939 *= 1.0F - 0.06F * wind;
            }
            class_630 ice = part.apply("scoop");
            if (ice != null) {
                float squash = splat(age);
                ice.field_3674 += upper(age);
                // The scoop rises by the jump and flattens on the splat.
                ice.field_3656 -= jump(age);
                // Flattens when it lands back on the head.
                ice.field_37939 *= 1.0F - 0.25F * squash;
                ice.field_37938 *= 1.0F + 0.15F * squash;
                ice.field_37940 *= 1.0F + 0.15F * squash;
            }
        }

        @Override
        public float[] tool(BuddyScene sc, float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            float[] top = top(age);
            // Just above the scoop, following its swing.
            float[] anchor = spot(sc, age, top[0] + 2.6F * Ease.sin(top[2]),
                    top[1] + 2.6F * Ease.cos(top[2]), 0.0F);
            if (age < PLANT) {
                // The arc starts from the held spot at the fixed age 1.05.
                return arc(sc.held(1.05F), anchor, Ease.outCubic(Ease.seg(age, 1.05F, PLANT)), 0.1F * sc.zoom());
            }
            if (age < UP) return anchor;
            return mix(anchor, sc.held(age), Ease.inOutSine(Ease.seg(age, UP, 1.75F)));
        }

        @Override
        public float[] toolTurn(float age) {
            if (age < 1.05F || age >= 1.75F) return null;
            // The tool tilts by half the swing angle in degrees.
            return new float[] {0.0F, 0.0F,
                    -45.0F + 0.5F * (float) Math.toDegrees(top(age)[2]),
                    1.0F};
        }

        @Override
        public void events(BuddyScene sc, ArsenalStage st, float age, float intensity) {
            // A burst when the tool is planted and another on the splat.
            if (Summoning.passed(st, age, PLANT)) {
                float[] top = top(age);
                sc.burst(st, at(sc, st, spot(sc, age, top[0], top[1], 0.0F)), 6, -16160, 0.6F);
            }
            if (Summoning.passed(st, age, SPLAT)) {
                sc.burst(st, at(sc, st, spot(sc, age, 0.0F, 20.0F, 2.0F)), 10, -5705528, 0.9F);
            }
        }

        @Override
        public void draw(BuddyScene sc, ArsenalStage st, float age) {
            // No sprinkles before the sway starts.
            if (age < SWAY) return;
            float[] p = Buddy.creature(age);
            float s = sc.zoom() * p[3];
            ViewQuads v = st.shaded(ShowEffects.FLAT);
            for (int i = 0; i < GROUPS; i++) {
                float land = flung(i);
                float age0 = age - land;
                if (age0 < 0.0F) continue;
                // Each group flies off to the side the scoop swung toward;
                // the last one sprays both ways.
                float[] top = top(land);
                // Even groups fly to +x, odd to -x, and the last sprays both ways by strand.
                float dir = i == GROUPS - 1 ? 0.0F : i % 2 == 0 ? 1.0F : -1.0F;
                for (int j = 0; j < EACH; j++) {
                    int index = i * EACH + j;
                    float s2 = dir != 0.0F ? dir : j % 2 == 0 ? 1.0F : -1.0F;
                    // Each strand starts up to 3 pixels sideways and 1.5 to 3 pixels below the
                    // top.
                    float[] from = spot(sc, land, top[0] + s2 * 3.0F * rnd(index, 1),
                            top[1] - 1.5F - 1.5F * rnd(index, 2), 1.0F);
                    // Speeds, tilt and spin come from rnd, so each strand repeats the same flight
                    // every frame; the floor is the creature's ground height.
                    sprinkle(sc, st, v, from, s2 * (0.45F + 0.6F * rnd(index, 3)) * s,
                            (0.6F + 0.6F * rnd(index, 4)) * s, (rnd(index, 5) - 0.6F) * 0.6F * s,
                            age0, p[1], s, SPRINKLE[index % SPRINKLE.length],
                            rnd(index, 6) * 3.14F, (rnd(index, 7) - 0.5F) * 16.0F);
                }
            }
        }
    }
}
