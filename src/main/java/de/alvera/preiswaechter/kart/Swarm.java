package de.alvera.preiswaechter.kart;

/// The bees: a swarm that follows the track towards its target and homes in once close.
public final class Swarm {

    /// Flight speed in blocks per second.
    public static final float SPEED = 16f;
    /// Turn rate in degrees per second; three times this once close to the target.
    public static final float TURN = 540f;
    /// Lifetime in ms.
    public static final long LIFE = 8000L;
    /**
     * HOME is not used in this file; fly uses its own 4-block range for homing.
     */
    public static final double HOME = 4.0d;
    public static final double RADIUS = 0.9d;
    /// Height above the ground.
    private static final double HEIGHT = 1.0d;
    /**
     * The flight is stepped in fixed 10 ms steps, so the path is the same however often step is
     * called.
     */
    private static final long STEP = 10L;
    /// Look-ahead passed to the autopilot while far from the target.
    private static final int AHEAD = 4;

    private final Shot shot;

    public double x;
    public double y;
    public double z;
    public float yaw;
    private long at;

    public Swarm(final Shot shot) {

        this.shot = shot;
        this.x = shot.x();
        this.y = shot.y() + HEIGHT;
        this.z = shot.z();
        this.yaw = shot.yaw();
        this.at = shot.time();
    }

    public Shot shot() {

        return this.shot;
    }

    /// Up to when the flight has been simulated.
    public long time() {

        return this.at;
    }

    public void step(final Track track, final double tX, final double tY, final double tZ, final long now) {

        // Never simulated past its life; any remainder shorter than a step waits for the next
        // call.
        final long until = Math.min(now, this.shot.time() + LIFE);

        while (this.at + STEP <= until) {

            this.at += STEP;
            this.fly(track, tX, tY, tZ, STEP / 1000f);
        }
    }

    private void fly(final Track track, final double tX, final double tY, final double tZ, final float dt) {

        // A NaN target means nothing to home on; the swarm then only follows the track.
        final boolean has = !Double.isNaN(tX) && !Double.isNaN(tZ);
        final double distance = has ? Math.hypot(tX - this.x, tZ - this.z) : Double.MAX_VALUE;

        /// Close to the target it heads straight for it; further away it follows the track.
        final double[] point = distance <= 4d ? null : Autopilot.aim(track, this.x, this.z, AHEAD);

        double laid = this.yaw;

        if (point != null)
            laid = Math.toDegrees(Math.atan2(-(point[0] - this.x), point[1] - this.z));
        else if (has)
            laid = Math.toDegrees(Math.atan2(-(tX - this.x), tZ - this.z));

        // Within 4 blocks it turns three times as fast, 1620 degrees/s, so it can close in on the
        // target.
        final float turn = distance <= 4d ? TURN * 3f * dt : TURN * dt;
        final double delta = Kart.wrap(laid - this.yaw);

        this.yaw = (float) Kart.wrap(this.yaw + Math.max(-turn, Math.min(turn, delta)));
        this.x += -Math.sin(Math.toRadians(this.yaw)) * SPEED * track.tempo() * dt;
        this.z += Math.cos(Math.toRadians(this.yaw)) * SPEED * track.tempo() * dt;

        /// Close to the target it moves to the target's height, otherwise it hovers above the ground.
        final double top = track.topAt(this.x, this.z);

        final double goal = distance <= 4d && !Double.isNaN(tY)
            ? tY + 0.5d
            : Double.isNaN(top) ? this.y : top + HEIGHT;

        // Height eases at 6/s, capped so a long step only reaches the goal.
        this.y += (goal - this.y) * Math.min(1f, 6f * dt);
    }

    public boolean gone(final long now) {

        return now >= this.shot.time() + LIFE;
    }

    /// Whether the swarm reaches its target; no one else can be hit.
    public boolean hits(final double tX, final double tY, final double tZ, final int player, final long now) {

        return player == this.shot.target()
            && !this.gone(now)
            && Math.hypot(tX - this.x, tZ - this.z) < RADIUS
            && Math.abs((tY + 0.5d) - this.y) < 1.5d;
    }
}
