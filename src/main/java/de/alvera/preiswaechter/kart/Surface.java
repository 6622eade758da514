/*
 * Maps course-map letters and block ids to surface kinds, each carrying the top speed, grip and
 * drag the kart gets on it. of() and letter() translate between a constant and its map letter, and
 * ofBlock() classifies a block id by exact names first, then by name patterns for paved ground,
 * then for soft ground. drivable() and track() split the constants differently: grass is drivable
 * but is not part of the track.
 */
package de.alvera.preiswaechter.kart;

/// What is under the tyres, with the top speed, grip and drag it gives the kart.
public enum Surface {

    /**
     * NONE and WALL carry all zeros, and drivable() is the check that keeps them out of driving.
     */
    NONE(0f, 0f, 0f),
    WALL(0f, 0f, 0f),
    ROAD(7.0f, 1.00f, 1.0f),
    START(7.0f, 1.00f, 1.0f),
    BOOST(7.0f, 1.00f, 1.0f),
    /**
     * Grass is drivable but slow: under half the road's top speed, with more than twice its drag.
     */
    GRASS(3.2f, 0.85f, 2.2f),
    /**
     * Ice has the highest top speed of all, but only about a sixth of the road's grip.
     */
    ICE(7.5f, 0.16f, 0.4f),
    SLOW(1.8f, 0.90f, 4.0f),
    SLIME(5.0f, 0.90f, 1.0f),
    HONEY(1.2f, 1.00f, 6.0f),
    JUMP(7.0f, 1.00f, 1.0f),
    ITEMS(7.0f, 1.00f, 1.0f),
    GEM(7.0f, 1.00f, 1.0f),
    LOOP(7.0f, 1.00f, 1.0f);

    /// Top speed.
    private final float top;
    /// Grip.
    private final float grip;
    /// Drag.
    private final float drag;

    Surface(final float top, final float grip, final float drag) {

        this.top = top;
        this.grip = grip;
        this.drag = drag;
    }

    public float top() {

        return this.top;
    }

    public float grip() {

        return this.grip;
    }

    public float drag() {

        return this.drag;
    }

    /**
     * True for every constant except NONE and WALL, so GRASS counts here even though track()
     * leaves it out.
     */
    public boolean drivable() {

        return this != NONE && this != WALL;
    }

    /// Whether this counts as part of the track; grass, walls and nothing do not.
    public boolean track() {

        return this == ROAD || this == START || this == BOOST
            || this == ICE  || this == SLOW  || this == SLIME
            || this == HONEY || this == JUMP || this == ITEMS
            || this == GEM || this == LOOP;
    }

    /// The surface for a map letter, `NONE` for an unknown letter.
    public static Surface of(final char cell) {

        // Scans the constants through letter(), so an unknown letter such as 'X' and the '.' of
        // NONE give the same NONE.
        for (final Surface surface : values()) {
            if (surface.letter() == cell)
                return surface;
        }

        return NONE;
    }

    /// The letter a course map writes on it.
    public char letter() {

        // As a switch expression over the enum, it must cover every constant, so adding a surface
        // without a letter fails to compile. Letters must stay distinct, or of() returns the first
        // match.
        return switch (this) {
            case NONE -> '.';
            case WALL -> '#';
            case ROAD -> 'R';
            case START -> 'S';
            case BOOST -> 'B';
            case GRASS -> 'G';
            case ICE -> 'I';
            case SLOW -> 'W';
            case SLIME -> 'L';
            case HONEY -> 'H';
            case JUMP -> 'J';
            case ITEMS -> 'A';
            case GEM -> 'E';
            case LOOP -> 'O';
        };
    }

    /// What a block id means for the drive.
    public static Surface ofBlock(final String raw) {

        // Only the "minecraft:" prefix, 10 characters long, is stripped; "minecraft:ice" becomes
        // "ice" and gives ICE.
        final String name = raw.startsWith("minecraft:") ? raw.substring(10) : raw;

        // Exact names come before the pattern rules, so "white_wool" gives START rather than ROAD
        // by "_wool".
        if (name.equals("black_wool") || name.equals("white_wool")) return START;
        if (name.equals("magenta_glazed_terracotta"))               return BOOST;
        if (name.equals("ice") || name.equals("packed_ice") || name.equals("blue_ice")) return ICE;
        if (name.equals("soul_sand") || name.equals("soul_soil"))   return SLOW;
        if (name.equals("sea_lantern"))                             return JUMP;
        /// Item gates.
        if (name.equals("amethyst_block"))                          return ITEMS;
        if (name.equals("emerald_block"))                           return GEM;
        if (name.equals("crying_obsidian"))                         return LOOP;
        if (name.equals("slime_block"))                             return SLIME;
        if (name.equals("honey_block"))                             return HONEY;

        /// Paved and built blocks count as road.
        if (name.endsWith("_concrete") || name.endsWith("terracotta") || name.contains("smooth_stone")
                || name.startsWith("polished_") || name.contains("bricks") || name.contains("quartz")
                || name.endsWith("_planks") || name.contains("tiles")
                || name.endsWith("_wool") || name.endsWith("_carpet")
                || name.contains("smooth_sandstone") || name.contains("cut_sandstone")
                || name.endsWith("_slab") || name.endsWith("_stairs")
                || name.equals("stone") || name.equals("andesite") || name.equals("diorite")
                || name.equals("granite") || name.contains("copper")
                || name.equals("dirt_path"))
            return ROAD;

        /// Soft ground counts as grass; every other block is a wall.
        if (name.contains("grass") || name.contains("dirt") || name.equals("sand") || name.equals("red_sand")
                || name.equals("gravel") || name.contains("moss") || name.contains("podzol")
                || name.contains("mycelium") || name.equals("snow") || name.equals("snow_block")
                || name.contains("mud") || name.contains("clay"))
            return GRASS;

        // Road patterns run before grass patterns, so "mud_bricks" gives ROAD; a block such as
        // "oak_log" matches neither and gives WALL.
        return WALL;
    }
}
