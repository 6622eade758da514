package de.alvera.preiswaechter.v1_21_11;

/**
 * Baked Shapes for the vehicles ({@code scooter, tricycle, hoverboard, star}), the back items
 * ({@code paraglider, butterfly, dragonfly, lantern}), the {@code propeller} hat, the
 * {@code armSeat}, the {@code pouch} and the {@code carrier}. Each Shape is built on first use
 * from {@link BuddyShape.Part#box Boxes} with painted Faces; the Wings are flat, paint-only
 * Boxes.
 */
final class FriendCraft {

    private FriendCraft() {
    }

    private static FriendShapes.Shape scooter;

    static FriendShapes.Shape scooter() {
        // Each getter bakes its Shape once and caches it in the static field; the check and
        // assignment are not synchronised, so calls from two threads at once could bake twice.
        return scooter != null ? scooter : (scooter = FriendShapes.bake("scooter", scooterShape()));
    }

    private static FriendShapes.Shape tricycle;

    static FriendShapes.Shape tricycle() {
        return tricycle != null ? tricycle : (tricycle = FriendShapes.bake("tricycle", tricycleShape()));
    }

    private static FriendShapes.Shape hoverboard;

    static FriendShapes.Shape hoverboard() {
        return hoverboard != null ? hoverboard : (hoverboard = FriendShapes.bake("hoverboard", hoverboardShape()));
    }

    private static FriendShapes.Shape star;

    static FriendShapes.Shape star() {
        return star != null ? star : (star = FriendShapes.bake("star", starShape()));
    }

    private static FriendShapes.Shape paraglider;

    static FriendShapes.Shape paraglider() {
        return paraglider != null ? paraglider : (paraglider = FriendShapes.bake("paraglider", paragliderShape()));
    }

    private static FriendShapes.Shape butterfly;

    static FriendShapes.Shape butterfly() {
        return butterfly != null ? butterfly : (butterfly = FriendShapes.bake("butterfly", butterflyShape()));
    }

    private static FriendShapes.Shape dragonfly;

    static FriendShapes.Shape dragonfly() {
        return dragonfly != null ? dragonfly : (dragonfly = FriendShapes.bake("dragonfly", dragonflyShape()));
    }

    private static FriendShapes.Shape lantern;

    static FriendShapes.Shape lantern() {
        return lantern != null ? lantern : (lantern = FriendShapes.bake("lantern", lanternShape()));
    }

    private static FriendShapes.Shape propeller;

    static FriendShapes.Shape propeller() {
        return propeller != null ? propeller : (propeller = FriendShapes.bake("propeller", propellerShape()));
    }

    private static FriendShapes.Shape armSeat;

    static FriendShapes.Shape armSeat() {
        // The bake name uses an underscore, arm_seat, unlike the field name.
        return armSeat != null ? armSeat : (armSeat = FriendShapes.bake("arm_seat", armSeatShape()));
    }

    private static FriendShapes.Shape pouch;

    static FriendShapes.Shape pouch() {
        return pouch != null ? pouch : (pouch = FriendShapes.bake("pouch", pouchShape()));
    }

    private static FriendShapes.Shape carrier;

    static FriendShapes.Shape carrier() {
        return carrier != null ? carrier : (carrier = FriendShapes.bake("carrier", carrierShape()));
    }

    // ---- Paint Recipes -------------------------------------------------------

    /**
     * A glossy Surface, shared with {@link FriendWear}.
     */
    private static BuddyShape.Paint gloss(int base) {
        return FriendWear.gloss(base);
    }

    /**
     * A Wheel Face: dark Tyre with Tread grooves on the running Sides, coloured Spokes and a
     * dark Axle at the Centre of the Caps.
     */
    private static BuddyShape.Paint tyre(int rim) {
        return (face, u, v, w, h, flip) -> {
            if (face == BuddyShape.Face.SIDE_A || face == BuddyShape.Face.SIDE_B) {
                // Distance from the Face centre; for an even width the centre lies between texels,
                // e.g. w = 6 gives 2.5.
                double distance = Math.hypot(u - (w - 1) / 2.0f, v - (h - 1) / 2.0f);
                if (distance < 0.8) return 0xFF3A3D44;                      // axle
                // Spokes fill the ring inside 0.32·w, lit on one diagonal half (u + v < w) and
                // shaded on the other.
                if (distance < w * 0.32f) return BuddyShape.shade(rim, (u + v) < w ? 1.1f : 0.88f); // spokes
                // Texels beyond 0.55·w from the centre, the square's corners, return 0 so the Cap
                // reads round instead of square.
                return distance > w * 0.55f ? 0 : 0xFF1E1F22;               // rim / tyre
            }
            // The Cylinder Sides: alternate Tread grooves
            return (v % 2 == 0) ? 0xFF2B2C30 : 0xFF151618;
        };
    }

    // ---- Scooter -------------------------------------------------------------
    // Deck with two wheels; the handlebar is a tilted child part.

    private static BuddyShape scooterShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint deck = (face, u, v, w, h, flip) -> face == BuddyShape.Face.TOP
                ? BuddyShape.shade(0x2A2A30, 0.9f + 0.2f * BuddyShape.grain(u, v, 4))
                : BuddyShape.shade(0x35C0E0, face == BuddyShape.Face.BOTTOM ? 0.6f : 1.0f);
        BuddyShape.Paint chrome = gloss(0xC8CCD4);
        BuddyShape.Paint dark = BuddyShape.fur(0x2A2A30);

        BuddyShape.Part body = shape.part("body", null, 0, 0, 0);
        body.box(-1.5F, -3.0F, -6.0F, 3, 1, 12, deck);                  // deck
        body.box(-0.5F, -2.5F, 6.0F, 1, 1, 2, chrome);                 // mudguard

        shape.part("front", "body", 0, -1.5F, -7.0F)
                .box(-0.5F, -1.5F, -1.5F, 1, 3, 3, tyre(0xE8E8F0));
        shape.part("back", "body", 0, -1.5F, 7.0F)
                .box(-0.5F, -1.5F, -1.5F, 1, 3, 3, tyre(0xE8E8F0));

        // The trailing 0.18 is a rotation about x, tilting the head pipe and handlebar relative to
        // the deck.
        BuddyShape.Part bar = shape.part("bar", "body", 0, -2.0F, -7.0F, 0.18f, 0, 0);
        bar.box(-0.5F, -15.0F, -0.5F, 1, 14, 1, chrome);               // head pipe
        bar.box(-4.0F, -15.5F, -0.5F, 8, 1, 1, chrome);                // handlebar
        bar.box(-5.0F, -15.5F, -0.5F, 2, 1, 1, dark);                  // grip
        bar.box(3.0F, -15.5F, -0.5F, 2, 1, 1, dark);                   // grip
        return shape;
    }

    // ---- Tricycle --------------------------------------------------------------
    // A three-wheeler with a tilted steering fork carrying the front wheel's handlebar.

    private static BuddyShape tricycleShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint enamel = gloss(0xE23A4C);            // red
        BuddyShape.Paint brightEnamel = gloss(0xD8DCE2);
        BuddyShape.Paint steel = gloss(0x2A2A30);
        BuddyShape.Paint fabric = BuddyShape.fur(0x3A3D44);
        BuddyShape.Paint stripeCloth = (face, u, v, w, h, flip) ->
                (v % 2 == 0) ? 0xFFFF8FD0 : 0xFF8FD8FF; // bright stripes

        BuddyShape.Part body = shape.part("body", null, 0, 0, 0);
        body.box(-0.5F, -5.0F, -4.0F, 1, 1, 8, enamel);                // spine tube
        body.box(-2.0F, -6.5F, 0.5F, 4, 1, 4, steel);                  // seat plate
        body.box(-0.5F, -5.5F, 2.0F, 1, 1, 1, enamel);                 // seat post

        // Steering Column with Bar and streaming Ribbons
        BuddyShape.Part fork = shape.part("fork", "body", 0, -3.0F, -4.5F, -0.35f, 0, 0);
        fork.box(-1.5F, -8.0F, -0.5F, 1, 8, 1, enamel);               // left Column
        fork.box(0.5F, -8.0F, -0.5F, 1, 8, 1, enamel);                // right Column
        fork.box(-0.5F, -10.0F, -0.5F, 1, 2, 1, brightEnamel);        // Top Stub
        fork.box(-3.5F, -10.5F, -0.5F, 7, 1, 1, brightEnamel);        // Handlebar
        fork.box(-4.5F, -10.5F, -0.5F, 1, 4, 1, stripeCloth);         // left Ribbon
        fork.box(3.5F, -10.5F, -0.5F, 1, 4, 1, stripeCloth);          // right Ribbon

        // Wheels
        BuddyShape.Part frontWheel = shape.part("front", "body", 0, -3.0F, -4.5F);
        frontWheel.box(-0.5F, -3.0F, -3.0F, 1, 6, 6, tyre(0xF0F0F4));
        frontWheel.box(-2.5F, -0.5F, -0.5F, 5, 1, 1, brightEnamel);   // axle
        frontWheel.box(-3.5F, -0.5F, -2.0F, 1, 1, 1, fabric);         // pedal
        frontWheel.box(2.5F, -0.5F, 1.0F, 1, 1, 1, fabric);           // pedal
        BuddyShape.Part backWheels = shape.part("rear", "body", 0, -2.0F, 4.5F);
        backWheels.box(-4.5F, -2.0F, -2.0F, 1, 4, 4, tyre(0xF0F0F4));  // left Wheel
        backWheels.box(3.5F, -2.0F, -2.0F, 1, 4, 4, tyre(0xF0F0F4));   // right Wheel
        backWheels.box(-3.5F, -0.5F, -0.5F, 7, 1, 1, brightEnamel);   // axle
        return shape;
    }

    // ---- Hoverboard ---------------------------------------------------------
    // Flat board with nose, tail and two glowing coils underneath.

    private static BuddyShape hoverboardShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint metal = (face, u, v, w, h, flip) -> face == BuddyShape.Face.TOP
                ? BuddyShape.shade(0x24262E, 0.9f + 0.2f * BuddyShape.grain(u, v, 9))
                : BuddyShape.shade(0xE8EAF0, face == BuddyShape.Face.BOTTOM ? 0.55f : 0.95f);
        BuddyShape.Paint glow = (face, u, v, w, h, flip) -> face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM
                ? 0xFF6AF4FF : face == BuddyShape.Face.BOTTOM ? 0xFF40D8FF : 0;
        BuddyShape.Paint coil = gloss(0x3A3D48);
        BuddyShape.Paint undercar = (face, u, v, w, h, flip) ->
                face == BuddyShape.Face.BOTTOM ? 0xFF8AF8FF : 0; // under-glow

        BuddyShape.Part board = shape.part("board", null, 0, 0, 0);
        // The second Paint is used on the same box as the first; glow returns 0 on TOP, so the
        // deck top shows only the metal Paint there.
        board.box(-2.5F, -1.0F, -7.0F, 5, 1, 14, metal, glow);         // Deck
        board.box(-1.5F, -1.0F, -8.0F, 3, 1, 1, metal, glow);          // Nose
        board.box(-1.5F, -1.0F, 7.0F, 3, 1, 1, metal, glow);           // Tail
        // The coils sit at y = 0, one unit below the deck, so their BOTTOM Face carries the
        // under-glow.
        board.box(-1.5F, 0.0F, -5.5F, 3, 1, 3, coil, undercar);        // front Coil
        board.box(-1.5F, 0.0F, 2.5F, 3, 1, 3, coil, undercar);         // rear Coil
        return shape;
    }

    // ---- Star ------------------------------------------------------------
    // A yellow centre block with a face on front and back, and five tapering arms around it.

    private static BuddyShape starShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint warp = (face, u, v, w, h, flip) -> {
            float shade = face == BuddyShape.Face.TOP ? 1.12f
                    : face == BuddyShape.Face.BOTTOM ? 0.82f
                    : (face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK) ? 1.05f : 0.92f;
            return BuddyShape.shade(0xFFC83A, shade + 0.05f * BuddyShape.grain(u, v, 83));
        };
        BuddyShape.Paint eye = (face, u, v, w, h, flip) -> 0xFFFFD86A;
        BuddyShape.Paint starHead = (face, u, v, w, h, flip) -> {
            int colour = (face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK)
                    ? starFace(u, v) : 0;
            // Uses the face colour when starFace has one and falls back to the grainy body colour
            // for 0, so only the eyes, cheeks and mouth stand out.
            return colour != 0 ? colour : warp.at(face, u, v, w, h, flip);
        };
        BuddyShape.Paint dark = (face, u, v, w, h, flip) ->
                (face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK)
                && starFace(u, v) != 0 ? 0 : 0xFFFFD86A;

        // The centre block carries the face
        BuddyShape.Part ribbon = shape.part("star", null, 0, 0, 0);
        // The second Paint, dark, returns 0 exactly where starFace draws, so the face pixels are
        // not covered by it; everywhere else it shows the eye colour.
        ribbon.box(-4.5F, -4.5F, -2.0F, 9, 9, 4, starHead, dark); // centre block

        // Five arms, each tapering over three boxes
        for (int i = 0; i < 5; i++) {
            // Arms start at π/5 and step 2π/5 each, so i = 0..4 gives 36°, 108°, 180°, 252° and
            // 324°; the arm at 180° points straight down in the part's frame and the others spread
            // evenly.
            double angle = (Math.PI / 5) + i * 2 * Math.PI / 5; // arms a fifth of a turn apart
            BuddyShape.Part spoke = shape.part("arm" + i, null, 0, 0, 0,
                    0.0F, 0.0F, (float) angle);
            spoke.box(-3.0F, -6.5F, -1.5F, 6, 3, 3, warp, eye);
            spoke.box(-2.0F, -8.5F, -1.0F, 4, 2, 2, warp, eye);
            spoke.box(-1.0F, -10.5F, -0.5F, 2, 2, 1, warp, eye);
        }
        return shape;
    }

    /**
     * The Face on the front and back of the {@code 9x9} centre block: two eyes, two cheeks and
     * a mouth; {@code 0} where the body shows through.
     */
    private static int starFace(int u, int v) {
        // Coordinates assume the 9x9 FRONT or BACK Face of the centre block; u and v outside 0..8
        // simply fall through to 0.
        if ((u == 2 || u == 6) && (v == 3 || v == 4)) {
            return (v == 3 && u == 2) || (v == 3 && u == 6) ? 0xFF3A2414 : 0xFF2A1A10; // eyes
        }
        if ((u == 1 || u == 7) && v == 5) return 0xFFFF8A7A;           // cheeks
        // The mouth is a three-texel row at v = 6 plus the two corners at v = 5; the cheeks at u =
        // 1 and 7 on the same row are tested first and never overlap these.
        if ((v == 6 && u >= 3 && u <= 5) || (v == 5 && (u == 2 || u == 6))) {
            return 0xFF8A3A10; // mouth
        }
        return 0;
    }

    // ---- Paraglider --------------------------------------------------------------
    // A canopy of seven coloured cells fanned out in an arc above a seat.

    private static BuddyShape paragliderShape() {
        BuddyShape shape = new BuddyShape();

        // Every cell is a flat plate tilted a little further around the arc; the outer cells
        // are narrower and sit slightly lower, and every fourth row on top and bottom is a
        // darker seam.
        int[] colours = {0xE8402E, 0xF29A30, 0xF2D23A, 0x5AC85A, 0x3AA8E8, 0x6A5AE0, 0xC85AD8};
        for (int i = 0; i < colours.length; i++) {
            final int colour = colours[i];
            BuddyShape.Paint panel = (face, u, v, w, h, flip) -> {
                float shade = face == BuddyShape.Face.TOP ? 1.08f : face == BuddyShape.Face.BOTTOM ? 0.68f : 0.9f;
                // Every fourth row (v % 4 == 3) is darkened to 0.88 of the face shade, giving the
                // seams on top and bottom only.
                boolean seam = (face == BuddyShape.Face.TOP || face == BuddyShape.Face.BOTTOM) && v % 4 == 3;
                return BuddyShape.shade(colour, seam ? shade * 0.88f : shade);
            };
            // Cells are rotated about z by (i - 3)·0.21, so cell 3 is upright and cells 0 and 6
            // lean ±0.63 radians, fanning the canopy.
            BuddyShape.Part cap = shape.part("cell" + i, null, 0, 0, 0,
                    0.0F, 0.0F, (i - 3) * 0.21f);
            int width = (i == 0 || i == colours.length - 1) ? 5 : 6;
            // Outer cells drop by 0.4 per step from the middle, e.g. cell 0 starts at y = -28.8
            // against -30 for cell 3; -width / 2.0f keeps odd widths centred.
            cap.box(-width / 2.0f, -30.0F + Math.abs(i - 3) * 0.4f, -6.0F, width, 2, 12, panel);
        }

        // A cloth Seat with a Backrest.
        BuddyShape.Paint seat = BuddyShape.fur(0x2A2C33);
        BuddyShape.Part sitting = shape.part("seat", null, 0, 0, 0);
        sitting.box(-3.0F, -0.5F, -2.5F, 6, 1, 5, seat);               // seat cushion
        sitting.box(-3.0F, -5.0F, 2.0F, 6, 5, 1, seat);                // back rest
        return shape;
    }

    // ---- Butterfly -------------------------------------------------------------
    // A Body built of Boxes with four flat painted Wings, two on either side.

    private static BuddyShape butterflyShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint bodyPaint = BuddyShape.fur(0x2A2028);

        BuddyShape.Part body = shape.part("body", null, 0, 0, 0);
        body.box(-1.0F, -1.0F, -5.0F, 2, 2, 4, bodyPaint);             // Thorax
        body.box(-1.0F, -1.0F, -1.0F, 2, 2, 8, bodyPaint);             // Abdomen
        body.box(-1.0F, -1.0F, -7.0F, 2, 2, 2, bodyPaint);             // Head
        body.box(-1.5F, -4.0F, -8.0F, 1, 3, 1, bodyPaint);             // left antenna
        body.box(0.5F, -4.0F, -8.0F, 1, 3, 1, bodyPaint);              // right antenna

        for (int side = -1; side <= 1; side += 2) {
            boolean leftSide = side < 0;
            for (int pair = 0; pair <= 1; pair++) {
                boolean upper = pair == 1;
                final int span = upper ? 13 : 10;
                final int depth = upper ? 11 : 9;
                BuddyShape.Paint wing = (face, u, v, w, h, flip) ->
                        butterflyWing(leftSide, face, u, v, w, h, upper);
                // Part names join "u" or "l" for upper or lower with "r" when leftSide is true and
                // "l" otherwise; the four combinations stay distinct so no two parts share a name.
                BuddyShape.Part half = shape.part(
                        (upper ? "u" : "l") + (leftSide ? "r" : "l"), "body",
                        side * 1.0F, -0.5F, upper ? -3.0F : 1.0F);
                // A height of 0 makes the wing a flat plate with only TOP and BOTTOM to paint,
                // which is why butterflyWing returns 0 on every other Face. Left wings extend
                // toward negative x from the attachment point, right wings toward positive.
                half.box(leftSide ? -span : 0.0f, 0.0f, upper ? -depth + 3 : -1.0f, span, 0, depth, wing);
            }
        }
        return shape;
    }

    /**
     * The Wing colour at {@code (u, v)} of a {@code w x h} Face: an elliptical Wing with a dark,
     * white-dotted Edge and radial Veins, {@code 0} outside. The Span runs along {@code u},
     * flipped for the left Side.
     */
    private static int butterflyWing(boolean leftSide, BuddyShape.Face face, int u, int v, int w, int h, boolean upper) {
        if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM) return 0;
        // Normalises u to 0..1 along the span, mirrored on the left so 0 is always at the body. A
        // Face only one texel wide would divide by zero here; the wing boxes are 13 and 10 wide.
        float along = leftSide ? (float) (w - 1 - u) / (w - 1) : (float) u / (w - 1);
        float across = v / (float) (h - 1);
        float axisX = upper ? 0.55f : 0.50f;
        float axisY = upper ? 0.62f : 0.38f;
        // The ellipse is centred at (axisX, axisY) with half-axes 0.50 and 0.45, so d <= 1 is
        // inside; the upper wing's centre sits further from the body and toward the back.
        float x = (along - axisX) / 0.50f;
        float y = (across - axisY) / 0.45f;
        float d = x * x + y * y;
        if (d > 1.0f || along < 0.02f) return 0;              // outside, or at the body edge
        // The outer band of the ellipse, from d = 0.62 to 1, is the hem; dots only appear where d
        // < 0.9, so the outermost rim stays dark.
        if (d > 0.62f) {                                      // dark Edge hem with white dots
            boolean hem = (u + v) % 3 == 0 && d < 0.9f;
            return hem ? 0xFFFFFFFF : 0xFF161216;
        }
        // A vein falls where sin(6·angle) is near zero, so six rays fan out from a point just
        // inside the body edge (along + 0.1) at the ellipse's axis height; 0.16 sets their width.
        boolean vein = Math.abs(Math.sin(Math.atan2(across - axisY, along + 0.1) * 6.0)) < 0.16;
        if (vein) return 0xFF2A1A12;
        int ground = upper ? 0x3AA8F0 : 0x8A5AF0;              // blue upper wing / violet lower wing
        float shade = 1.1f - 0.35f * d;
        // The low 24 bits come from shade and are then given a fixed alpha of 0xF4, so the wing is
        // slightly see-through whatever alpha shade returns; & binds tighter than |, so the mask
        // applies first.
        return 0xF4000000 | BuddyShape.shade(ground, shade) & 0xFFFFFF;
    }

    // ---- Dragonfly -------------------------------------------------------------
    // Segmented body with two eyes and four long, thin, see-through wings.

    private static BuddyShape dragonflyShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint segment = (face, u, v, w, h, flip) -> {
            float shade = face == BuddyShape.Face.TOP ? 1.15f : face == BuddyShape.Face.BOTTOM ? 0.7f : 0.95f;
            int base = ((face == BuddyShape.Face.TOP || face == BuddyShape.Face.BOTTOM ? v : u) % 3 == 0)
                    ? 0x1E6A8A : 0x2EB8A8;
            return BuddyShape.shade(base, shade);
        };
        BuddyShape.Paint eye = gloss(0x3AE070);
        BuddyShape.Paint eyeDot = (face, u, v, w, h, flip) -> (face == BuddyShape.Face.FRONT
                || face == BuddyShape.Face.TOP) ? 0xFF8AFFB0 : 0;

        BuddyShape.Part body = shape.part("body", null, 0, 0, 0);
        body.box(-2.5F, -1.5F, -7.0F, 2, 2, 2, eye, eyeDot);           // left eye
        body.box(0.5F, -1.5F, -7.0F, 2, 2, 2, eye, eyeDot);            // right eye
        body.box(-1.0F, -1.0F, -6.0F, 2, 2, 2, segment);               // head
        body.box(-1.5F, -1.5F, -4.0F, 3, 3, 4, segment);               // thorax
        body.box(-0.5F, -0.5F, 0.0F, 1, 1, 13, segment);               // abdomen tail

        for (int side = -1; side <= 1; side += 2) {
            boolean leftSide = side < 0;
            for (int pair = 0; pair < 2; pair++) {
                boolean front = pair == 0;
                BuddyShape.Paint wing = (face, u, v, w, h, flip) -> {
                    if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM) return 0;
                    float along = leftSide ? (float) (w - 1 - u) / (w - 1) : (float) u / (w - 1);
                    float across = v / (float) (h - 1);
                    float halfGore = 0.5f - Math.abs(across - 0.5f); // distance from the wing's edge
                    // halfGore is 0.5 on the centre line and 0 at the edges; requiring it to
                    // exceed 0.5·along³ narrows the wing toward the tip, and at along = 1 nothing
                    // survives. The check on 0.98 also trims the last column.
                    if (halfGore < 0.5f * (float) Math.pow(along, 3) || along > 0.98f) return 0; // tapered tip
                    boolean vein = u % 3 == 0 || v == h / 2;            // veins
                    // Both colours carry their own alpha, 0xA0 for veins and 0x55 for membrane, so
                    // the wing reads as clear.
                    return vein ? 0xA0C8E8FF : 0x55E8F8FF;              // clear membrane between
                };
                BuddyShape.Part half = shape.part(
                        (front ? "f" : "b") + (leftSide ? "r" : "l"), "body",
                        side * 1.5F, -1.5F, front ? -3.0F : -1.0F);
                // Like the butterfly wings, these are zero-height plates with only TOP and BOTTOM
                // painted.
                half.box(leftSide ? -13.0f : 0.0f, 0.0f, -1.5f, 13, 0, 3, wing);
            }
        }
        return shape;
    }

    // ---- Lantern ----------------------------------------------------------------
    // Translucent red-ribbed paper panels around an inner glow, on a dark plate with a stem.

    private static BuddyShape lanternShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint frame = (face, u, v, w, h, flip) -> {
            if (face == BuddyShape.Face.BOTTOM) return 0;
            boolean rib = face != BuddyShape.Face.TOP && (u == 0 || u == w - 1 || u == w / 2);
            // Side panels darken by up to 15% toward the bottom row; Math.max(1, h - 1) avoids
            // dividing by zero for a one-row Face.
            float shade = face == BuddyShape.Face.TOP ? 0.9f : 1.0f - 0.15f * v / Math.max(1, h - 1);
            // The high byte is forced to 0xF0 so the paper is slightly translucent over the lamp
            // glow.
            return 0xF0000000 | BuddyShape.shade(rib ? 0xA82A1E : 0xE8482E, shade) & 0xFFFFFF;
        };
        BuddyShape.Paint lamp = (face, u, v, w, h, flip) -> {
            if (face == BuddyShape.Face.BOTTOM || face == BuddyShape.Face.TOP) return 0;
            boolean rib = u == 0 || u == w - 1 || u == w / 2;  // the ribs hide the glow
            // The glow peaks at 65% of the height and falls off linearly, down to 1 - 0.55·0.65 at
            // the top row.
            float heat = 1.0f - 0.55f * Math.abs(v / (float) Math.max(1, h - 1) - 0.65f);
            return rib ? 0 : BuddyShape.shade(0xFF9A40, heat);
        };
        BuddyShape.Paint brass = BuddyShape.fur(0x3A2A20);

        BuddyShape.Part lantern = shape.part("lantern", null, 0, 0, 0);
        lantern.box(-3.5F, -3.0F, -3.5F, 7, 1, 7, brass);              // plate
        lantern.box(-4.0F, -11.0F, -4.0F, 8, 8, 8, frame, lamp);       // body
        lantern.box(-3.0F, -13.0F, -3.0F, 6, 2, 6, frame, lamp);       // shoulder
        // The cap gets no lamp Paint, so nothing glows through it.
        lantern.box(-2.0F, -14.0F, -2.0F, 4, 1, 4, frame);             // cap
        lantern.box(-0.5F, -3.0F, -0.5F, 1, 3, 1, brass);              // stem
        return shape;
    }

    // ---- Propeller Hat ------------------------------------------------------------
    // A cap in four colour quarters with a two-coloured rotor on a short mast.

    private static BuddyShape propellerShape() {
        BuddyShape shape = new BuddyShape();
        int[] colours = {0xE23A4C, 0xF2D23A, 0x3A9AE8, 0x5AC85A};
        // TOP is split into four quadrants of colours; the sides cycle the four colours across u
        // in quarters of the width, with Math.max guarding a zero width.
        BuddyShape.Paint cap = (face, u, v, w, h, flip) -> BuddyShape.shade(colours[face == BuddyShape.Face.TOP
                ? (u < w / 2 ? 0 : 1) + (v < h / 2 ? 0 : 2)
                : u * 4 / Math.max(1, w) % 4],
                face == BuddyShape.Face.BOTTOM ? 0.7f : 1.0f);
        BuddyShape.Paint chrome = gloss(0xC8CCD4);
        BuddyShape.Paint blade = (face, u, v, w, h, flip) -> BuddyShape.shade(u < w / 2 ? 0xE23A4C : 0x3A9AE8,
                face == BuddyShape.Face.TOP ? 1.1f : 0.85f);

        BuddyShape.Part hat = shape.part("hat", null, 0, 0, 0);
        hat.box(-4.5F, -9.5F, -4.5F, 9, 2, 9, cap);                    // crown
        hat.box(-3.5F, -10.5F, -3.5F, 7, 1, 7, cap);                   // top
        hat.box(-2.0F, -6.5F, -6.0F, 4, 1, 2, cap);                    // peak
        hat.box(-0.5F, -12.5F, -0.5F, 1, 2, 1, chrome);                // mast

        // The rotor is a root part of its own rather than a child of hat, pivoting at the mast's
        // top at y = -12.5.
        BuddyShape.Part spin = shape.part("spin", null, 0, -12.5F, 0);
        spin.box(-7.0F, -0.5F, -1.0F, 14, 1, 2, blade);                // rotor
        spin.box(-0.5F, -1.0F, -0.5F, 1, 1, 1, chrome);                // hub
        return shape;
    }

    // ---- Arm Seat -----------------------------------------------------------------
    // A stitched ring with a buckle and a wooden plank underneath.

    private static BuddyShape armSeatShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint leather = (face, u, v, w, h, flip) -> face != BuddyShape.Face.TOP
                && face != BuddyShape.Face.BOTTOM && (v == 0 || v == h - 1) && u % 2 == 0
                ? 0xFFE8D2A8                                           // stitching
                : BuddyShape.shade(0x7A4A2A, 0.95f + 0.08f * BuddyShape.grain(u, v, 91));
        BuddyShape.Paint wood = (face, u, v, w, h, flip) -> BuddyShape.shade(0xB8854A,
                (face == BuddyShape.Face.TOP ? 1.08f : 0.92f) + 0.1f * BuddyShape.grain(u, v, 93));
        BuddyShape.Paint buckle = gloss(0xE2B84A);

        BuddyShape.Part seat = shape.part("seat", null, 0, 0, 0);
        seat.box(-2.5F, -1.5F, -2.5F, 5, 3, 1, leather);
        seat.box(-2.5F, -1.5F, 1.5F, 5, 3, 1, leather);
        seat.box(-2.5F, -1.5F, -1.5F, 1, 3, 3, leather);
        seat.box(1.5F, -1.5F, -1.5F, 1, 3, 3, leather);
        seat.box(2.5F, -0.5F, -0.5F, 1, 1, 1, buckle);
        seat.box(2.5F, 1.5F, -2.5F, 4, 1, 5, wood);                    // plank
        seat.box(2.5F, 2.5F, -2.0F, 1, 2, 1, wood);
        seat.box(2.5F, 2.5F, 1.0F, 1, 2, 1, wood);
        return shape;
    }

    // ---- Pouch ----------------------------------------------------------------------
    // An open leather pouch with a flap, a strap and a buckle.

    private static BuddyShape pouchShape() {
        BuddyShape shape = new BuddyShape();
        int leather = 0x8A5A33;
        BuddyShape.Paint bag = (face, u, v, w, h, flip) -> {
            if (face == BuddyShape.Face.TOP) {
                boolean edge = u == 0 || v == 0 || u == w - 1 || v == h - 1;
                return edge ? BuddyShape.shade(leather, 0.9f) : 0xFF2A1C12; // dark opening
            }
            // The ordinal times 13 shifts v per Face, so adjacent Faces do not repeat the same
            // grain pattern.
            return BuddyShape.shade(leather, 0.94f + 0.1f * BuddyShape.grain(u, v + face.ordinal() * 13, 97));
        };
        BuddyShape.Paint flap = BuddyShape.fur(0xA06A3C);
        BuddyShape.Paint strap = BuddyShape.fur(0x4A2E1A);
        BuddyShape.Paint buckle = gloss(0xE2B84A);

        BuddyShape.Part pouch = shape.part("pouch", null, 0, 0, 0);
        pouch.box(-2.0F, 0.0F, -4.0F, 4, 5, 4, bag);
        pouch.box(-2.0F, -0.5F, -4.5F, 4, 2, 1, flap);
        pouch.box(-2.5F, -0.5F, -0.5F, 5, 1, 1, strap);
        pouch.box(-0.5F, 1.5F, -4.75F, 1, 1, 1, buckle);
        return shape;
    }

    // ---- Carrier ----------------------------------------------------------------------
    // An open box with a dotted front and two straps.

    private static BuddyShape carrierShape() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint box = (face, u, v, w, h, flip) -> {
            if (face == BuddyShape.Face.TOP) {
                boolean edge = u == 0 || v == 0 || u == w - 1 || v == h - 1;
                return edge ? 0xFF5A88C8 : 0xFF1E2A40;
            }
            // Dots are drawn only on FRONT, where (u + 2v) is a multiple of 5, giving a diagonal
            // spacing of dots.
            boolean dot = (u + 2 * v) % 5 == 0 && face == BuddyShape.Face.FRONT;
            return dot ? 0xFFF4F6FA
                    : BuddyShape.shade(0x6A9AD8,
                    (face == BuddyShape.Face.BOTTOM ? 0.7f : 1.0f) + 0.05f * BuddyShape.grain(u, v, 101));
        };
        BuddyShape.Paint strap = BuddyShape.fur(0x4A6A98);

        BuddyShape.Part carrier = shape.part("carrier", null, 0, 0, 0);
        carrier.box(-3.5F, 0.0F, -3.0F, 7, 3, 4, box);
        carrier.box(-3.5F, -5.0F, 0.5F, 2, 5, 1, strap);
        carrier.box(1.5F, -5.0F, 0.5F, 2, 5, 1, strap);
        return shape;
    }
}
