package de.alvera.preiswaechter.kart;

/// Drives a kart along the racing line: the test drive ("Probefahrt") and the bees' way along the track.
public final class Autopilot {

    /// How many line numbers ahead the kart aims at standstill, and how many more per block/s.
    private static final double LOOK = 3d;
    private static final double LOOK_PER_SPEED = 0.35d;
    private static final double LOOK_MOST = 10d;
    /// A heading error of this many degrees gives full steering.
    private static final float FULL_STEER = 35f;
    /// From this heading error on, the throttle is eased for the turn.
    private static final float SHARP = 70f;
    /// An item is used after being held this long, in seconds.
    private static final float HOLD = 1f;

    private Autopilot() {
    }

    /// The input that steers the kart towards the racing line ahead.
    public static Kart.Input drive(final Track track, final Kart kart) {

        // The look-ahead grows with speed, for example 3 + 10 × 0.35 = 6.5 at 10 blocks/s. It is
        // capped at 10 from 20 blocks/s on, and reversing counts as standstill.
        final double ahead = Math.min(LOOK_MOST, LOOK + Math.max(0f, kart.speed) * LOOK_PER_SPEED);
        double[] point = aim(track, kart.x, kart.z, ahead);

        /// Off the line, the next place up the road serves; without one, it rolls on straight.
        if (point == null)
            point = track.ahead(kart.x, kart.z, (int) Math.round(LOOK));

        // With no point at all, the kart rolls straight on at half throttle.
        if (point == null)
            return new Kart.Input(0.5f, 0f, false);

        // The heading towards the point, in the kart's convention: yaw 0 along +z, 90 along -x.
        final double wanted = Math.toDegrees(Math.atan2(-(point[0] - kart.x), point[1] - kart.z));
        final float error = (float) Kart.wrap(wanted - kart.yaw);
        // For example, an error of 17.5 degrees steers at half; from 35 on it saturates.
        final float steer = Math.max(-1f, Math.min(1f, error / FULL_STEER));
        final float gas = Math.abs(error) > SHARP ? 0.5f : 1f;
        final boolean use = kart.item() != null && kart.heldFor() >= HOLD;

        return new Kart.Input(gas, steer, false, use);
    }

    /// The point on the racing line `ahead` numbers further on, `{x, z}`, or `null` off the track.
    public static double[] aim(final Track track, final double x, final double z, final double ahead) {

        final double along = track.along(x, z);

        if (along < 0)
            return null;

        return track.linePoint(along + ahead);
    }
}
