package de.alvera.preiswaechter.kart;

import java.util.Locale;

/**
 * A kart item: what it is called, how it is put into play and what it does to a kart it reaches.
 */
public enum KartItem {

    /** The spark rocket. */
    ROCKET("Funkenrakete"),
    /** The bee swarm, slowing the kart it reaches. */
    BEES("Bienenschwarm"),
    /** The slime trap. */
    SLIME("Schleimfalle"),
    /** The spider web. */
    WEB("Spinnennetz"),
    /** The sugar turbo, the speed booster. */
    SUGAR("Zucker-Turbo"),
    /** The totem shield. */
    TOTEM("Totem-Schild"),
    /** The ender pearl, hops some metres along the road. */
    PEARL("Enderperle"),
    /** The frost breath, icing the kart it is aimed at. */
    FROST("Frostatem");

    /** Seconds the spark rocket spins a struck kart. */
    public static final float ROCKET_SPIN = 1.0F;

    /** Seconds the bees slow a struck kart, and by how much. */
    public static final float BEES_TIME = 1.6F;
    public static final float BEES_SLOW = 0.40F;

    /** Seconds the slime ices a struck kart, and how long it spins it. */
    public static final float SLIME_ICE = 1.5F;
    public static final float SLIME_SPIN = 0.8F;

    /** Seconds the web slows a struck kart, and by how much. */
    public static final float WEB_TIME = 2.2F;
    public static final float WEB_SLOW = 0.30F;

    /** Seconds of the sugar boost. */
    public static final float SUGAR_BOOST = 1.0F;

    /** Seconds of ice from the frost breath. */
    public static final float FROST_ICE = 3.0F;

    /** Cells the ender pearl hops at most. */
    public static final int PEARL_CELLS = 12;
    /** How far ahead of the kart a rocket starts, and how far behind it a trap is dropped. */
    private static final double LEAD = 0.8;
    private static final double DROP = 1.0;

    private final String label;

    KartItem(String label) {
        this.label = label;
    }

    /** What the item is called. */
    public String label() { return label; }

    /** The lower case name that travels on the wire. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** The item for a wire id, {@code null} for an unknown one. */
    public static KartItem byId(String raw) {
        for (KartItem item : values()) {
            if (item.id().equals(raw)) return item;
        }
        return null;
    }

    /** Whether the item is a shot that goes into the air. */
    public boolean flies() { return this == ROCKET || this == BEES; }

    /** Whether the item is laid down in the road. */
    public boolean lies() { return this == SLIME || this == WEB; }

    /** Whether the item can hit a kart at all. */
    public boolean hitsOthers() { return flies() || lies() || this == FROST; }

    /**
     * Strike a kart with the item, for a flying shot, a laid trap or the frost breath.
     *
     * @return {@code true} when the item hit, {@code false} otherwise.
     */
    public boolean strike(Kart kart) {
        if (this == FROST) {
            kart.ice(FROST_ICE);
            return true;
        }
        // Frost is handled above because it lands even when the kart's own hit check refuses;
        // every other item must pass that check, so a shielded kart is only iced by frost.
        if (!hitsOthers() || !kart.hit()) return false;
        switch (this) {
            case ROCKET -> kart.spin(ROCKET_SPIN);
            case BEES -> kart.slow(BEES_TIME, BEES_SLOW);
            // Slime both spins and ices: the spin is the shorter of the two, 0.8 against 1.5
            // seconds.
            case SLIME -> { kart.spin(SLIME_SPIN); kart.ice(SLIME_ICE); }
            case WEB -> kart.slow(WEB_TIME, WEB_SLOW);
            default -> { }
        }
        return true;
    }

    /**
     * Put the carried item into play for the kart. Boost, shield and pearl act on the kart at once; every use is
     * returned as a shot, aimed at {@code target} for bees and frost when that is not the owner.
     *
     * @return the shot for the used item, {@code null} for an empty hand.
     */
    public static Shot use(Track track, Kart kart, String instance, int owner, int target, long now) {
        KartItem item = kart.takeItem();
        if (item == null) return null;
        // Heading from yaw in degrees: yaw 0 points along +z, yaw 90 along -x.
        double dx = -Math.sin(Math.toRadians(kart.yaw));
        double dz = Math.cos(Math.toRadians(kart.yaw));
        double x = kart.x;
        double y = kart.y;
        double z = kart.z;
        switch (item) {
            case ROCKET -> {
                // A rocket starts 0.8 ahead of the kart so it does not begin inside the kart that
                // fired it.
                x += dx * LEAD;
                z += dz * LEAD;
            }
            case SLIME, WEB -> {
                double bx = x - dx * DROP;
                double bz = z - dz * DROP;
                // The trap is set 1.0 behind the kart only where that spot is drivable, otherwise
                // it stays under the kart.
                if (track.surfaceAt(bx, bz).drivable()) {
                    x = bx;
                    z = bz;
                }
                double top = track.topAt(x, z);
                // A NaN top means no ground height at that point, and the kart's own height is
                // kept.
                y = Double.isNaN(top) ? y : top;
            }
            case SUGAR -> kart.boost(SUGAR_BOOST);
            case TOTEM -> kart.protect();
            case PEARL -> pearl(track, kart);
            default -> { }
        }
        // Only bees and frost carry a target, and never the owner itself; -1 marks an unaimed
        // shot.
        int aimed = (item == BEES || item == FROST) && target != owner ? target : -1;
        // Boost, shield and pearl are returned as shots too, so every use can be passed on as an
        // event.
        return new Shot(item, instance, x, y, z, kart.yaw, now, owner, aimed);
    }

    /**
     * Put the kart down up to twelve cells further along the track. Without a way ahead from the track, the kart lands
     * on the farthest drivable point straight ahead before the first wall.
     */
    private static void pearl(Track track, Kart kart) {
        // The hop is a third of the track length in cells, kept between 1 and 12; a track of 18
        // gives 6.
        int steps = Math.max(1, Math.min(PEARL_CELLS, track.length() / 3));
        double[] landing = track.ahead(kart.x, kart.z, steps);
        if (landing == null) {
            double dx = -Math.sin(Math.toRadians(kart.yaw));
            double dz = Math.cos(Math.toRadians(kart.yaw));
            // Half-metre steps straight ahead, stopping at the first wall.
            for (double step = 0.5; step <= PEARL_CELLS; step += 0.5) {
                double x = kart.x + dx * step;
                double z = kart.z + dz * step;
                Surface surface = track.surfaceAt(x, z);
                if (surface == Surface.WALL) break;
                // The last drivable point before a wall wins, so the kart lands as far ahead as
                // the road allows.
                if (surface.drivable()) landing = new double[] { x, z, kart.yaw };
            }
        }
        // With neither a way ahead nor a drivable point, the kart stays where it is.
        if (landing != null) kart.teleport(track, landing[0], landing[1], (float) landing[2]);
    }
}
