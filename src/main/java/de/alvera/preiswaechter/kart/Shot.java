package de.alvera.preiswaechter.kart;

/// A thrown item, fully described by where, when and for whom it was thrown; its position is computed
/// from that and the track whenever asked.
public record Shot(KartItem kind, String id, double x, double y, double z, float yaw, long time, int owner, int target) {

    public static final float ROCKET_SPEED = 22f;
    public static final long ROCKET_LIFE = 2000L;
    public static final long TRAP_LIFE = 30000L;
    /// Time before a trap can hit.
    public static final long TRAP_ARM = 400L;
    public static final double ROCKET_RADIUS = 0.75d;
    public static final double TRAP_RADIUS = 0.7d;

    /// Height of the rocket above the ground it follows.
    private static final double ROCKET_HEIGHT = 0.45d;
    /// The flight is traced in steps this long.
    private static final double STEP = 0.25d;
    /// Hits are judged along the path flown in this many ms before.
    private static final long SWEEP = 60L;

    /// How long the projectile lives; a rocket only until its path ends.
    public long life(final Track track) {

        return switch (this.kind) {
            // The life is the time to fly the reachable range, capped at ROCKET_LIFE; 11 blocks at
            // tempo 1 take 500 ms.
            case ROCKET -> Math.min(ROCKET_LIFE, (long) Math.ceil(this.range(track) / (ROCKET_SPEED * track.tempo()) * 1000d));
            case SLIME, WEB -> TRAP_LIFE;
            case BEES -> Swarm.LIFE;
            default -> 0L;
        };
    }

    public boolean live(final Track track, final long now) {

        return now < this.time + this.life(track);
    }

    /// Where the projectile is now, or nothing if it is already gone.
    public double[] at(final Track track, final long now) {

        if (this.kind == KartItem.ROCKET) {

            final long life = this.life(track);

            // The extra now > time check keeps a rocket whose life is zero visible at its launch
            // moment.
            if (now >= this.time + life && now > this.time)
                return null;

            return this.flight(track, Math.max(0L, now - this.time) / 1000d * ROCKET_SPEED * track.tempo());
        }

        if (this.kind.lies())
            return now >= this.time + TRAP_LIFE
                ? null
                : new double[] { this.x, this.y, this.z };

        /// Other kinds have no position here.
        return null;
    }

    /// How far a rocket can fly along the track.
    public double range(final Track track) {

        return this.march(track, ROCKET_SPEED * track.tempo() * ROCKET_LIFE / 1000d)[0];
    }

    /// Whether a driver is hit; a rocket never hits its owner.
    ///
    /// A rocket is checked against the segment between its position now and one sweep ago, because a
    /// fast rocket would otherwise jump past a driver between two ticks.
    public boolean hits(final Track track, final double px, final double py, final double pz, final int player, final long now) {

        if (this.kind == KartItem.ROCKET) {

            /// Never the owner, and not before launch.
            if (player == this.owner || now < this.time)
                return false;

            /// Checked along the last stretch flown, up to the end of its life.
            final long until = Math.min(now, this.time + Math.max(0L, this.life(track) - 1L));

            // A hit is still possible for one sweep after the end of life, judged on the last
            // stretch flown.
            if (now > until + SWEEP)
                return false;

            final double[] prev = this.at(track, Math.max(this.time, until - SWEEP));
            final double[] here = this.at(track, until);

            if (prev == null || here == null)
                return false;

            // The driver is lifted 0.3 before comparing heights, and must be within 1 block of the
            // rocket.
            return near(prev, here, px, pz) < ROCKET_RADIUS && Math.abs((py + 0.3d) - here[1]) < 1d;
        }

        if (!this.kind.lies())
            return false;

        /// Traps are armed only after a short delay.
        if (now < this.time + TRAP_ARM)
            return false;

        return now < this.time + TRAP_LIFE && Math.hypot(px - this.x, pz - this.z) < TRAP_RADIUS && Math.abs(py - this.y) < 0.8d;
    }

    private double[] flight(final Track track, final double far) {

        final double[] progress = this.march(track, far);

        final double dX = -Math.sin(Math.toRadians(this.yaw));
        final double dZ = Math.cos(Math.toRadians(this.yaw));

        return new double[] {
            this.x + dX * progress[0],
            progress[1] + ROCKET_HEIGHT,
            this.z + dZ * progress[0]
        };
    }

    /// Walks the rocket along its heading in small steps and returns how far it got and the ground
    /// height there.
    ///
    /// On drivable ground it follows the surface up to the climb height the track allows; elsewhere it
    /// keeps its height and stops at a drop into nothing or at ground more than a little above it.
    private double[] march(final Track track, final double far) {

        final double dX = -Math.sin(Math.toRadians(this.yaw));
        final double dZ = Math.cos(Math.toRadians(this.yaw));

        final double start = track.topAt(this.x, this.z);
        double floor = Double.isNaN(start) ? this.y : start;

        double travelled = 0d;
        double at = STEP;

        while (travelled < far) {

            final double reach = Math.min(at, far);
            // The step is cut to the exact distance on the last step, so the result never exceeds
            // far.
            final double test = reach;

            final double nX = this.x + dX * test;
            final double nZ = this.z + dZ * test;

            final Surface surface = track.surfaceAt(nX, nZ);
            final double top = track.topAt(nX, nZ);

            if (surface.drivable() && !Double.isNaN(top)) {

                /// Stops where the step up is higher than the track allows to climb.
                if (top - floor > track.climbAt(nX, nZ) + 0.05d)
                    break;

                floor = top;
            }
            else if (Double.isNaN(top) || top > floor + 0.55f)
                break;

            travelled = test;
            at += STEP;
        }

        return new double[] { travelled, floor };
    }

    /// How far `(px|pz)` is from the segment between the two points.
    private static double near(final double[] a, final double[] b, final double px, final double pz) {

        final double dX = b[0] - a[0];
        final double dZ = b[2] - a[2];
        final double span = dX * dX + dZ * dZ;
        // For two points at the same place the distance is measured to that point.
        final double at = span < 1.0E-9d
            ? 0d
            : Math.max(0d, Math.min(1d, ((px - a[0]) * dX + (pz - a[2]) * dZ) / span));

        return Math.hypot(a[0] + dX * at - px, a[2] + dZ * at - pz);
    }
}
