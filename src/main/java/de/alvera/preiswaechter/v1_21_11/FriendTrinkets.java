package de.alvera.preiswaechter.v1_21_11;

/**
 * Carried trinkets worn by friends, each built as a small {@link BuddyShape} and baked on first
 * use.
 */
final class FriendTrinkets {
    private FriendTrinkets() {}

    /** Baked voxel shapes, cached — they never change, so bake once and reuse the mesh. */
    private static FriendShapes.Shape bellyBag, cookie, keyring, amulet, link, hood, pogo, unicycle;

    static FriendShapes.Shape bellyBag() {
        // Lazy bake on first call and cached in a static field; this is not synchronized, so two
        // threads racing here may each bake once, and the last one stored wins.
        return bellyBag != null ? bellyBag : (bellyBag = FriendShapes.bake("belly_bag", bellyBagShape()));
    }

    static FriendShapes.Shape cookie() {
        return cookie != null ? cookie : (cookie = FriendShapes.bake("cookie", cookieShape()));
    }

    static FriendShapes.Shape keyring() {
        return keyring != null ? keyring : (keyring = FriendShapes.bake("keyring", keyringShape()));
    }

    static FriendShapes.Shape amulet() {
        return amulet != null ? amulet : (amulet = FriendShapes.bake("amulet", amuletShape()));
    }

    /** Gold chain link. */
    static FriendShapes.Shape link() {
        // The link shape takes its paint as a parameter, but only the gold variant is baked and
        // cached here.
        return link != null ? link : (link = FriendShapes.bake("chain_link", linkShape(GOLD)));
    }

    static FriendShapes.Shape hood() {
        return hood != null ? hood : (hood = FriendShapes.bake("hood", hoodShape()));
    }

    static FriendShapes.Shape pogo() {
        return pogo != null ? pogo : (pogo = FriendShapes.bake("pogo", pogoShape()));
    }

    static FriendShapes.Shape unicycle() {
        return unicycle != null ? unicycle : (unicycle = FriendShapes.bake("unicycle", unicycleShape()));
    }

    private static final BuddyShape.Paint GOLD = FriendWear.gloss(0xE8B83A);

    /** Mottled cloth: per-face shading plus a fine grain seeded by {@code seed}. */
    private static BuddyShape.Paint cloth(int color, int seed) {
        // Face factors are 1.06 on top, 0.72 on the bottom and 0.96 on the sides, plus up to ±0.07
        // of grain. Offsetting y by 7 per face ordinal keeps neighbouring faces from showing the
        // same grain pattern.
        return (face, x, y, w, h, flat) -> BuddyShape.shade(color,
                (face == BuddyShape.Face.TOP ? 1.06f : face == BuddyShape.Face.BOTTOM ? 0.72f : 0.96f)
                        + 0.07f * BuddyShape.grain(x, y + 7 * face.ordinal(), seed));
    }

    /** Belly bag with a flap, zip pull, side strap stubs and a belt. */
    private static BuddyShape bellyBagShape() {
        BuddyShape s = new BuddyShape();
        int bag = 0xE2732C;
        BuddyShape.Paint bagP = (face, x, y, w, h, flat) -> {
            if (face == BuddyShape.Face.TOP) {
                // The top face is drawn as a one-texel rim in bag colour around a dark opening, so
                // it reads as an open pocket.
                return (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? BuddyShape.shade(bag, 0.86f) : 0xFF2A1A10;
            }
            // Zip teeth along the second row of the front face.
            if (face == BuddyShape.Face.FRONT && y == 1) {
                // Alternate columns make the teeth: even x is dark, odd x is light.
                return (x % 2 == 0) ? 0xFF3A3A40 : 0xFF6A6A72;
            }
            return BuddyShape.shade(bag, (face == BuddyShape.Face.BOTTOM ? 0.7f : 0.97f)
                    + 0.07f * BuddyShape.grain(x, y + 11 * face.ordinal(), 131));
        };
        BuddyShape.Paint button = (face, x, y, w, h, flat) -> BuddyShape.shade(0x2E9AA0,
                face == BuddyShape.Face.FRONT && (x == 0 || x == w - 1) ? 0.8f
                        : 0.98f + 0.06f * BuddyShape.grain(x, y, 133));
        BuddyShape.Paint webP = BuddyShape.fur(0x2A2A30);

        BuddyShape.Part body = s.part("bag", null, 0, 0, 0);
        // Wide, squatty pocket pack.
        body.box(-3.5f, 0.0f, -3.0f, 7, 4, 3, bagP);
        body.box(-2.5f, 1.75f, -3.6f, 5, 2, 1, button);                // flap
        body.box(-0.5f, 0.6f, -3.35f, 1, 1, 1, GOLD);                  // zip pull
        // Side strap stubs.
        body.box(3.5f, 1.0f, -1.2f, 0.8f, 1.0f, 1.2f, webP);
        body.box(-4.3f, 1.0f, -1.2f, 0.8f, 1.0f, 1.2f, webP);

        // Belt running around the back.
        BuddyShape.Part belt = s.part("belt", null, 0, 0, 0);
        // The side belt strips start at z -0.3, overlapping the bag's back at z 0, so no gap shows
        // between bag and belt.
        belt.box(-4.3f, 1.0f, -0.3f, 0.3f, 1.0f, 4.6f, webP);          // left side
        belt.box(4.0f, 1.0f, -0.3f, 0.3f, 1.0f, 4.6f, webP);           // right side
        belt.box(-4.3f, 1.0f, 4.0f, 8.6f, 1.0f, 0.3f, webP);           // back
        // The buckle's x of 4.05 puts it just outside the right belt side at 4.0–4.3, so the two
        // don't sit in the same plane and fight for depth.
        belt.box(4.05f, 0.7f, 1.2f, 0.5f, 1.6f, 1.4f, BuddyShape.fur(0x1A1A1E));  // buckle
        return s;
    }

    /** A tiny cookie with chocolate chips. */
    private static BuddyShape cookieShape() {
        BuddyShape s = new BuddyShape();
        // Corners of the front and back faces stay empty; chips are scattered over those faces.
        BuddyShape.Paint disc = (face, x, y, w, h, flat) -> {
            if ((face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK)
                    && (x == 0 || x == w - 1) && (y == 0 || y == h - 1)) {
                // Returning 0 leaves these texels empty, fully transparent, which rounds off the
                // square disc at its four corners.
                return 0;
            }
            // This gives a fixed, repeating chip pattern. For example, (x,y) = (1,0) gives 3 % 4 =
            // 3, so no chip, while (0,1) gives 5 % 4 = 1, so a chip.
            if ((face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK) && (x * 3 + y * 5) % 4 == 1) {
                return 0xFF4A2A14;                                      // chocolate chip
            }
            return BuddyShape.shade(0xD08E4C, 0.95f + 0.1f * BuddyShape.grain(x, y, 137));
        };
        BuddyShape.Part cookie = s.part("cookie", null, 0, 0, 0);
        cookie.box(-1.5f, -1.5f, -0.4f, 3, 3, 1, disc);
        return s;
    }

    /** A metal ring with a key hanging below it. */
    private static BuddyShape keyringShape() {
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint steel = FriendWear.gloss(0xC8CCD4);
        BuddyShape.Part ring = s.part("ring", null, 0, 0, 0);
        // Square ring of four bars.
        ring.box(-0.9f, -0.9f, -0.25f, 1.8f, 0.4f, 0.5f, steel);
        ring.box(-0.9f, 0.5f, -0.25f, 1.8f, 0.4f, 0.5f, steel);
        ring.box(-0.9f, -0.5f, -0.25f, 0.4f, 1.0f, 0.5f, steel);
        ring.box(0.5f, -0.5f, -0.25f, 0.4f, 1.0f, 0.5f, steel);
        // The key below the ring.
        ring.box(-0.2f, 0.9f, -0.2f, 0.4f, 0.6f, 0.4f, steel);
        ring.box(-0.25f, 1.5f, -0.15f, 0.5f, 0.5f, 0.3f, steel);
        ring.box(-0.2f, 2.0f, -0.2f, 0.4f, 0.6f, 0.4f, steel);
        ring.box(-0.6f, 2.5f, -0.2f, 1.2f, 0.3f, 0.4f, steel);
        return s;
    }

    /** A gold-rimmed stone amulet with a gem at the top. */
    private static BuddyShape amuletShape() {
        BuddyShape s = new BuddyShape();
        BuddyShape.Paint stone = (face, x, y, w, h, flat) -> BuddyShape.shade(0x3A2050,
                0.9f + 0.15f * BuddyShape.grain(x, y, 139));
        BuddyShape.Paint gem = FriendWear.gloss(0x3ADA7A);

        BuddyShape.Part amulet = s.part("amulet", null, 0, 0, 0);
        // Bail and gold rim.
        amulet.box(-0.5f, 0.0f, -0.4f, 1.0f, 0.8f, 0.8f, GOLD);       // bail
        amulet.box(-1.5f, 0.8f, -0.6f, 3.0f, 0.6f, 1.2f, GOLD);   // top bar
        amulet.box(-2.5f, 1.2f, -0.6f, 1.1f, 0.6f, 1.2f, GOLD);
        amulet.box(1.4f, 1.2f, -0.6f, 1.1f, 0.6f, 1.2f, GOLD);
        amulet.box(-3.0f, 1.6f, -0.6f, 0.7f, 4.2f, 1.2f, GOLD);   // rim sides
        amulet.box(2.3f, 1.6f, -0.6f, 0.7f, 4.2f, 1.2f, GOLD);
        amulet.box(-2.5f, 5.6f, -0.6f, 1.1f, 0.6f, 1.2f, GOLD);
        amulet.box(1.4f, 5.6f, -0.6f, 1.1f, 0.6f, 1.2f, GOLD);
        amulet.box(-1.5f, 5.4f, -1.4f, 3.0f, 0.8f, 2.0f, GOLD);
        // Stone face inside the rim, and the gem in front of the bail.
        amulet.box(-2.4f, 1.3f, 0.3f, 4.8f, 4.6f, 0.5f, stone);
        // The gem sits at z -0.85, in front of the top bar's face at -0.6, so it stays visible.
        amulet.box(-0.45f, 0.9f, -0.85f, 0.9f, 0.9f, 0.4f, gem);
        return s;
    }

    /** One small cube-shaped chain link. */
    private static BuddyShape linkShape(BuddyShape.Paint steel) {
        BuddyShape s = new BuddyShape();
        BuddyShape.Part link = s.part("link", null, 0, 0, 0);
        link.box(-0.22f, -0.22f, -0.22f, 0.45f, 0.45f, 0.45f, steel);
        return s;
    }

    /** A hood with a band, face trim and eyes. */
    private static BuddyShape hoodShape() {
        BuddyShape s = new BuddyShape();
        int jersey = 0x6A7AA8;
        BuddyShape.Paint fabric = (face, x, y, w, h, flat) -> {
            if (face == BuddyShape.Face.TOP) {
                // A flat dark top hides the seam where the stepped dome layers meet.
                return 0xFF1C2030;
            }
            // w / 2 is integer division, so on an even width the darker column falls just right of
            // centre.
            boolean drawstring = face == BuddyShape.Face.BACK && x == w / 2;   // darker centre column on the back
            return BuddyShape.shade(jersey, (drawstring ? 0.85f : face == BuddyShape.Face.BOTTOM ? 0.7f : 0.97f)
                    + 0.06f * BuddyShape.grain(x, y + 5 * face.ordinal(), 141));
        };
        BuddyShape.Paint trim = cloth(0x55648C, 143);
        BuddyShape.Paint hem = cloth(0x5A6890, 145);
        BuddyShape.Paint eyeWhite = BuddyShape.fur(0xF2F2F4);
        BuddyShape.Paint pupil = BuddyShape.fur(0x2A2A30);

        BuddyShape.Part hood = s.part("hood", null, 0, 0, 0);
        // Stepped dome with a tail at the back.
        hood.box(-3.5f, 1.4f, 0.2f, 7, 2, 6, fabric);           // roomy dome
        hood.box(-3.0f, 3.4f, 0.3f, 6.0f, 1.5f, 5.4f, fabric);
        hood.box(-2.2f, 4.9f, 0.4f, 4.4f, 1.3f, 4.2f, fabric);
        hood.box(-1.2f, 6.2f, 0.5f, 2.4f, 1.0f, 2.8f, fabric);  // rounded crown top
        hood.box(-2.8f, 1.6f, 6.2f, 5.6f, 2.4f, 0.6f, fabric);  // tail
        // Band around the bottom of the hood.
        hood.box(-3.7f, 1.0f, 0.0f, 7.4f, 0.6f, 0.6f, trim);
        hood.box(-3.7f, 1.0f, 5.9f, 7.4f, 0.6f, 0.6f, trim);
        hood.box(-3.7f, 1.0f, 0.6f, 0.6f, 0.6f, 5.3f, trim);
        hood.box(3.1f, 1.0f, 0.6f, 0.6f, 0.6f, 5.3f, trim);
        hood.box(-3.2f, -0.6f, 0.0f, 6.4f, 1.6f, 0.6f, fabric);
        // Trim around the face, with eyes in front of it.
        hood.box(-4.3f, -0.6f, -4.4f, 8.6f, 1.2f, 0.4f, hem);
        hood.box(-4.3f, -0.6f, -4.0f, 0.4f, 1.2f, 4.2f, hem);
        hood.box(3.9f, -0.6f, -4.0f, 0.4f, 1.2f, 4.2f, hem);
        // The eye boxes sit at z -4.55, in front of the hem at -4.4, so the eyes draw over the
        // trim.
        hood.box(-3.5f, 0.6f, -4.55f, 0.35f, 2.6f, 0.3f, eyeWhite);   // left eye: white
        hood.box(3.15f, 0.6f, -4.55f, 0.35f, 2.4f, 0.3f, eyeWhite);   // right eye: white
        hood.box(-3.6f, 3.2f, -4.6f, 0.55f, 0.6f, 0.4f, pupil);  // left pupil, outer edge
        hood.box(3.05f, 3.0f, -4.6f, 0.55f, 0.6f, 0.4f, pupil);  // right pupil, outer edge
        return s;
    }

    /** A pogo stick with a coiled spring, foot pad, foot pegs and a handlebar. */
    private static BuddyShape pogoShape() {
        BuddyShape s = new BuddyShape();
        // Painted stick with light bands on its side faces.
        BuddyShape.Paint stick = (face, x, y, w, h, flat) -> {
            // The light band repeats every 6 texel rows, starting at row 2, and only on side
            // faces; the top and bottom keep the base colour.
            if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM && (y % 6) == 2) {
                return 0xFFF4F4F8;                                      // wrap band
            }
            return BuddyShape.shade(0xE03A4A, 0.94f + 0.1f * BuddyShape.grain(x, y, 147));
        };
        BuddyShape.Paint metal = FriendWear.gloss(0xC8CCD4);
        BuddyShape.Paint footPad = BuddyShape.fur(0x24242A);
        // The coil alternates light and dark on each texel row, ignoring face and grain.
        BuddyShape.Paint coil = (face, x, y, w, h, flat) -> ((y % 2) == 0) ? 0xFFB8BEC8 : 0xFF5A5E68;
        BuddyShape.Paint gripP = BuddyShape.fur(0x2A2A30);

        // Foot pad and lower shaft.
        BuddyShape.Part foot = s.part("foot", null, 0, 0, 0);
        foot.box(-0.75f, -1.0f, -0.75f, 1.5f, 1.0f, 1.5f, footPad);
        foot.box(-0.4f, -5.0f, -0.4f, 0.8f, 4.0f, 0.8f, metal);
        // Spring coil from y -1 up to -4.5.
        BuddyShape.Part spring = s.part("spring", null, 0, -1.0f, 0);
        spring.box(-1.1f, -3.5f, -1.1f, 2.2f, 3.5f, 2.2f, coil);
        // Rod + crossbar handle near the head.
        BuddyShape.Part rod = s.part("stick", null, 0, 0, 0);
        rod.box(-1.0f, -15.0f, -1.0f, 2.0f, 10.5f, 2.0f, stick);
        // Foot pegs.
        BuddyShape.Paint grip = FriendWear.gloss(0xF2C230);
        rod.box(-3.6f, -7.0f, -0.5f, 2.6f, 1.0f, 3.0f, grip);
        rod.box(1.0f, -7.0f, -0.5f, 2.6f, 1.0f, 3.0f, grip);
        rod.box(-0.4f, -16.0f, -0.4f, 0.8f, 1.0f, 0.8f, metal);   // top of rod
        rod.box(-3.5f, -16.6f, -0.5f, 7.0f, 0.8f, 1.0f, metal);   // crossbar
        rod.box(-4.3f, -16.8f, -0.6f, 1.6f, 1.2f, 1.2f, gripP);   // handle grips
        rod.box(2.7f, -16.8f, -0.6f, 1.6f, 1.2f, 1.2f, gripP);
        return s;
    }

    /**
     * A unicycle: an octagonal wheel part (treads, spokes, crank arms and pedals turn with it),
     * a fork and a seat.
     */
    private static BuddyShape unicycleShape() {
        BuddyShape s = new BuddyShape();
        // Wheel, centred on the axle.
        BuddyShape.Part wheel = s.part("wheel", null, 0, -3.5f, 0);
        BuddyShape.Paint tire = BuddyShape.fur(0x26272C);
        BuddyShape.Paint tread = FriendWear.gloss(0xD8DCE4);
        BuddyShape.Paint hubCap = FriendWear.gloss(0xF2C230);
        // Side lengths of regular octagons with inner radius 3.5 (tire) and 2.7 (tread).
        float treadD = 7.0f * (float) Math.tan(Math.PI / 8);
        // Same formula for the tread ring at inner radius 2.7: 5.4·0.414 ≈ 2.24.
        float gripD = 5.4f * (float) Math.tan(Math.PI / 8);
        for (int t = 0; t < 8; t++) {
            // Each band is rotated by t·45° about x around the wheel pivot, so eight bands close
            // the octagon; all are parented to "wheel" so they turn with it.
            BuddyShape.Part band = s.part("tread" + t, "wheel", 0, 0, 0, (float) (t * Math.PI / 4), 0, 0);
            band.box(-0.5f, -3.5f, -treadD / 2, 1.0f, 0.8f, treadD, tire);
            band.box(-0.35f, -2.75f, -gripD / 2, 0.7f, 0.4f, gripD, tread);
        }
        // Four spoke bars through the hub, parented to the wheel.
        BuddyShape.Paint spoke = FriendWear.gloss(0xC8CCD4);
        for (int sp = 0; sp < 4; sp++) {
            // Four bars at 45° steps are enough: each 5.0-long bar runs through the hub and covers
            // two opposite directions, giving eight spokes.
            BuddyShape.Part spoke2 = s.part("spoke" + sp, "wheel", 0, 0, 0, (float) (sp * Math.PI / 4), 0, 0);
            spoke2.box(-0.2f, -2.5f, -0.15f, 0.4f, 5.0f, 0.3f, spoke);
        }
        // Hub disc at the axle.
        wheel.box(-0.6f, -0.7f, -0.7f, 1.2f, 1.4f, 1.4f, hubCap);
        // Axle along x.
        wheel.box(-1.6f, -0.3f, -0.3f, 3.2f, 0.6f, 0.6f, spoke);
        // Crank arms and pedals.
        BuddyShape.Paint pedal = BuddyShape.fur(0x3A3A40);
        // Crank arms and pedals are boxes on the wheel part itself, so they rotate with the wheel;
        // they sit on opposite sides and ends, mirrored through the axle.
        wheel.box(1.6f, -0.3f, -0.3f, 0.5f, 0.6f, 2.4f, spoke);
        wheel.box(-2.1f, -0.3f, -2.1f, 0.5f, 0.6f, 2.4f, spoke);
        wheel.box(2.1f, -0.4f, 1.5f, 1.2f, 0.5f, 1.2f, pedal);
        wheel.box(-3.3f, -0.4f, -2.7f, 1.2f, 0.5f, 1.2f, pedal);
        // Fork: two bars up to the seat, cross-braced, plus the seat post and seat.
        BuddyShape.Paint frameP = FriendWear.gloss(0x3A8AE8);
        BuddyShape.Part frame = s.part("fork", null, 0, 0, 0);
        frame.box(-1.3f, -8.6f, -0.4f, 0.6f, 5.4f, 0.8f, frameP);
        frame.box(0.7f, -8.6f, -0.4f, 0.6f, 5.4f, 0.8f, frameP);
        frame.box(-1.3f, -9.2f, -0.4f, 2.6f, 0.6f, 0.8f, frameP);   // cross-brace
        frame.box(-0.35f, -10.2f, -0.35f, 0.7f, 1.0f, 0.7f, spoke);   // seat post
        BuddyShape.Paint seat = BuddyShape.fur(0x222226);
        frame.box(-1.2f, -10.9f, -2.0f, 2.4f, 0.8f, 3.6f, seat);   // seat
        frame.box(-0.8f, -11.2f, -2.2f, 1.6f, 0.6f, 1.0f, seat);   // seat back
        return s;
    }
}
