package de.alvera.preiswaechter.v1_21_11;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_3879;
import net.minecraft.class_630;

/**
 * The kart model. The world renderer rolls the whole transform to bank;
 * the model applies <em>roll</em> to the wheels and <em>steer</em> to the
 * front pair and the steering wheel.
 */
final class KartModel extends class_3879<KartModel.State> {

    /** The car is scaled down so it fits inside the corridor. */
    static final float SCALE = 0.5F;

    /** Where the driver sits. */
    static final float SEAT_UP = 0.25F;

    static final float SEAT_BACK = 0.1F;

    /** Where the world renderer parks the model pivot, in kart units. */
    static final float PIPE_UP = 0.36F;

    static final float PIPE_BACK = 0.56F;

    /** Where the wheels sit. */
    static final float WHEEL_SIDE = 0.33F;

    static final float WHEEL_BACK = 0.28F;

    /** Per-frame pose: wheel roll and steering, in radians. */
    static final class State {

        float roll;

        float steer;
    }

    /** A car in one colour: the built model plus its two textures. */
    record Paintwork(KartModel model, class_2960 skin, class_2960 glow) {
    }

    /** Cached by colour. */
    private static final Map<Integer, Paintwork> PAINTED = new HashMap<>();

    /** Pivots the front wheels turn about. */
    private final class_630 frontLeftTurn;

    private final class_630 frontRightTurn;

    private final class_630[] wheels;

    private final class_630 steering;

    private static KartModel model;

    private KartModel(class_630 root, Map<String, class_630> parts) {
        super(root, class_12249::method_76000);
        this.frontLeftTurn = parts.get("fl_turn");
        this.frontRightTurn = parts.get("fr_turn");
        // The order is fl, fr, rl, rr. setupAnim treats all four the same way, so the order only
        // matters if code indexes into the array.
        this.wheels = new class_630[]{
                parts.get("fl"), parts.get("fr"), parts.get("rl"), parts.get("rr")};
        this.steering = parts.get("steering");
    }

    @Override
    public void method_2819(State state) {
        super.method_2819(state);
        for (class_630 wheel : wheels) {
            // The roll is negated about X so that a positive roll spins the wheels forward as seen
            // by the model.
            wheel.field_3654 = -state.roll;
        }
        // Both front pivots turn by the same angle. A steer of 1 rad gives about -0.45 rad at the
        // wheels and 1.1 rad at the steering wheel.
        frontLeftTurn.field_3675 = -0.45F * state.steer;
        frontRightTurn.field_3675 = -0.45F * state.steer;
        steering.field_3674 = 1.1F * state.steer;
    }

    /**
     * Returns the paintwork for a colour, baking and painting it on first
     * use. The model itself is built once and shared by all colours.
     */
    static Paintwork in(int colour) {
        // Colours are keyed on the full int, so two values that differ only in the alpha byte get
        // separate entries. Each entry still shares one model but has its own textures, which are
        // named from the low 24 bits only.
        Paintwork done = PAINTED.get(colour);
        if (done != null) {
            return done;
        }
        BuddyShape design = shape(colour);
        class_630 root = design.bake();
        // The first colour's baked root becomes the shared model, and roots baked for later
        // colours are discarded. This works because the part layout never depends on the colour.
        if (model == null) {
            model = new KartModel(root, design.find(root));
        }
        // Only the low 24 bits name the texture. For example, 0xFFCC2200 becomes "kart/cc2200".
        String id = String.format("kart/%06x", colour & 0xFFFFFF);
        class_2960 skin = class_2960.method_60655("preiswaechter", id + "_skin");
        class_2960 glow = class_2960.method_60655("preiswaechter", id + "_glow");
        design.paint(skin, 0);
        design.paint(glow, 2);
        Paintwork work = new Paintwork(model, skin, glow);
        PAINTED.put(colour, work);
        return work;
    }

    private static BuddyShape shape(int hull) {
        BuddyShape.Paint cowl = gloss(hull);
        BuddyShape.Paint wing = stripe(hull);
        // Everything that is not the hull.
        BuddyShape.Paint trim = gloss(0x2A2C31);
        BuddyShape.Paint glass = BuddyShape.fur(0x1C1D21);
        BuddyShape.Paint leather = gloss(0x878D96);
        BuddyShape.Paint chrome = gloss(0xD3D8DF);
        // A return of 0 leaves the texel to the layers beneath.
        BuddyShape.Paint lamp = (face, u, v, w, h, l) -> face == BuddyShape.Face.BACK ? 0xFFFF9A3C : 0;
        BuddyShape.Paint grill = (face, u, v, w, h, l) ->
                face == BuddyShape.Face.FRONT && v == 0
                        && (u == 1 || u == 2 || u == w - 2 || u == w - 3) ? 0xFFFFF4C8 : 0;
        BuddyShape.Paint tail = (face, u, v, w, h, l) ->
                face == BuddyShape.Face.BACK && v == 0
                        && (u == 0 || u == w - 1) ? 0xFFFF3030 : 0;
        BuddyShape.Paint tyre = tyre();
        BuddyShape.Paint rim = wheelRim();

        BuddyShape ours = new BuddyShape();
        // Everything roots at the body.
        ours.part("body", null, 0, 24, 0)
                .box(-8, -6, -13, 16, 2, 26, cowl)
                .box(-6, -8, -18, 12, 4, 6, wing)
                .box(-9, -5, -20, 18, 2, 2, trim, grill)
                .box(-10, -9, -6, 3, 4, 14, cowl)
                .box(7, -9, -6, 3, 4, 14, cowl)
                .box(-4, -8, 0, 8, 2, 7, glass)
                .box(-4, -15, 6, 8, 7, 2, glass)
                .box(-5, -11, 8, 10, 5, 6, leather, tail)
                .box(-3, -12, 14, 2, 2, 4, chrome, lamp)
                .box(1, -12, 14, 2, 2, 4, chrome, lamp)
                .box(-6, -17, 12, 1, 6, 1, trim)
                .box(5, -17, 12, 1, 6, 1, trim)
                .box(-10, -19, 10, 20, 2, 5, wing)
                // Steering column.
                .box(-1, -11, -9, 2, 4, 2, trim);
        // The column tilts by -0.75 rad about X, so the rim faces the driver.
        ours.part("steering", "body", 0, -12, -7, -0.75F, 0, 0)
                .box(-3, -3, -0.5F, 6, 6, 1, rim);
        // Front wheels sit on the turn pivots; their geometry is built
        // about the pivot.
        ours.part("fl_turn", "body", -9, -4, -10);
        ours.part("fl", "fl_turn", 0, 0, 0).box(-3, -4, -4, 3, 8, 8, tyre);
        ours.part("fr_turn", "body", 9, -4, -10);
        ours.part("fr", "fr_turn", 0, 0, 0).box(0, -4, -4, 3, 8, 8, tyre);
        // The rear wheels are larger (9 rather than 8) and hang half a unit lower, so their
        // bottoms line up with the front tyres.
        ours.part("rl", "body", -9, -4.5F, 9).box(-4, -4.5F, -4.5F, 4, 9, 9, tyre);
        ours.part("rr", "body", 9, -4.5F, 9).box(0, -4.5F, -4.5F, 4, 9, 9, tyre);
        return ours;
    }

    /** Glossy paint: shaded per face with a little grain. */
    private static BuddyShape.Paint gloss(int base) {
        return (face, u, v, w, h, l) -> {
            float scale = switch (face) {
                case TOP -> 1.18F;
                case BOTTOM -> 0.55F;
                case FRONT, BACK -> 0.95F;
                default -> 1.0F;
            };
            // Side faces get a lighter first row.
            if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM && v == 0) {
                scale += 0.10F;
            }
            // The grain is seeded by base plus the face ordinal, so every face and colour gets its
            // own noise. The shift is at most ±0.03.
            scale += (BuddyShape.grain(u, v, base + face.ordinal()) - 0.5F) * 0.06F;
            return BuddyShape.shade(base, scale);
        };
    }

    /** The hull colour with a light band down the middle of the top. */
    private static BuddyShape.Paint stripe(int base) {
        BuddyShape.Paint cowl = gloss(base);
        BuddyShape.Paint band = gloss(0xF2F2F2);
        return (face, u, v, w, h, l) ->
                face == BuddyShape.Face.TOP && Math.abs(u * 2 + 1 - w) <= 2
                        ? band.at(face, u, v, w, h, l) : cowl.at(face, u, v, w, h, l);
    }

    /** The tyre: hub, rim and rubber on the sides, tread rows elsewhere. */
    private static BuddyShape.Paint tyre() {
        return (face, u, v, w, h, l) -> {
            if (face == BuddyShape.Face.SIDE_A || face == BuddyShape.Face.SIDE_B) {
                // Centring on (w-1)/2 puts the centre between texels when the size is even. For
                // w=8 the centre is 3.5, so a radius under 1 covers the middle 2×2.
                double r = Math.hypot(u - (w - 1) / 2.0F, v - (h - 1) / 2.0F);
                if (r < 1.0) {
                    return 0xFF3A3D44;
                }
                // The rim extends out to 0.3 of the width, which is a radius of 2.4 on an 8-wide
                // side.
                if (r < w * 0.3F) {
                    return BuddyShape.shade(0xBFC4CC, u + v < w ? 1.1F : 0.9F);
                }
                return 0xFF1E1F22;
            }
            // Tread: alternating rows.
            int ring = (face == BuddyShape.Face.TOP || face == BuddyShape.Face.BOTTOM ? v : v) % 2 == 0
                    ? 1 : 0;
            return ring != 0 ? 0xFF2B2C30 : 0xFF151618;
        };
    }

    private static BuddyShape.Paint wheelRim() {
        return (face, u, v, w, h, l) -> {
            // A dark outer ring with a lighter hub in the middle.
            boolean grip = u == 0 || v == 0 || u == w - 1 || v == h - 1;
            // This marks the central 2×2 for even sizes, or the central 3×3 for odd sizes. Texels
            // outside it and away from the border return 0.
            boolean cross = Math.abs(u * 2 + 1 - w) <= 2 && Math.abs(v * 2 + 1 - h) <= 2;
            return grip ? 0xFF16171A : cross ? 0xFF6B7078 : 0;
        };
    }
}
