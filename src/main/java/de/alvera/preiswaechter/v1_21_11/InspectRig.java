package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.HandGrip;
import de.alvera.preiswaechter.draw.HeldPose;
import de.alvera.preiswaechter.draw.InspectStyle;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Geometry of the inspect animation: the held item's model matrix and the
 * arm's model matrix, for both hands. The left hand mirrors the right along x.
 */
public final class InspectRig {

    private static final float HAND_X = 0.56f, HAND_Y = -0.52f, HAND_Z = -0.72f;

    /**
     * This maps the item model's unit cube into the right hand. The final translate centres the
     * cube on its origin before scaling.
     */
    private static final Matrix4f DISPLAY = new Matrix4f()
            .translate(0.0706250f, 0.2f, 0.0706250f)
            .rotateXYZ(0f, rad(-90), rad(25))
            .scale(0.68f)
            .translate(-0.5f, -0.5f, -0.5f);

    // endpoints of the item model's long axis in the right hand's frame
    private static final Vector3f GRIP = DISPLAY.transformPosition(0.1875f, 0.1875f, 0.5f, new Vector3f());
    private static final Vector3f TIP = DISPLAY.transformPosition(0.90625f, 0.90625f, 0.5f, new Vector3f());

    // fist point and arm direction per hand (right, left)
    private static final Vector3f[] FIST = new Vector3f[2];
    private static final Vector3f[] REACH = new Vector3f[2];

    static {
        for (int i = 0; i < 2; i++) {
            // m is +1 for the right hand and −1 for the left. It flips x offsets and the signs of
            // rotations about y and z.
            float m = i == 0 ? 1f : -1f;
            Matrix4f pose = new Matrix4f()
                    .translate(m * 0.64f, -0.6f, -0.72f).rotateY(rad(m * 45))
                    .translate(m * -1f, 3.6f, 3.5f).rotateZ(rad(m * 120)).rotateX(rad(200)).rotateY(rad(m * -135))
                    .translate(m * 5.6f, 0, 0).translate(m * -5 / 16f, 0.125f, 0).rotateZ(m * 0.1f);
            // FIST is where the arm model's hand sits. REACH is the unit direction from palm to
            // fist, and arm() aligns it with the shoulder-to-target direction.
            FIST[i] = pose.transformPosition(m * -1 / 16f, 10 / 16f, 0, new Vector3f());
            Vector3f palm = pose.transformPosition(m * -1 / 16f, -2 / 16f, 0, new Vector3f());
            REACH[i] = FIST[i].sub(palm, new Vector3f()).normalize();
        }
    }

    private InspectRig() {
    }

    private static float rad(float deg) {
        return (float) Math.toRadians(deg);
    }

    private static Vector3f side(Vector3f v, float m) {
        return new Vector3f(m * v.x, v.y, v.z);
    }

    /** The item's model matrix for {@code raw}, mirrored for the left hand when {@code m} is negative. */
    public static Matrix4f item(HeldPose raw, float m) {
        // The left hand uses the mirrored pose, so the authored values stay right-handed.
        HeldPose pose = m > 0 ? raw : raw.mirrored();
        Vector3f grip = side(GRIP, m), tip = side(TIP, m);
        // pose.pivot() is a fraction from grip (0) to tip (1) that the main rotations turn about.
        // The roll is applied separately about the item's own long axis through the grip.
        Vector3f pivot = new Vector3f(grip).lerp(tip, pose.pivot());
        Vector3f axis = new Vector3f(tip).sub(grip).normalize();
        return new Matrix4f()
                .translate(pose.x(), pose.y(), pose.z())
                .translate(pivot).rotateZ(rad(pose.rotZ())).rotateX(rad(pose.rotX())).rotateY(rad(pose.rotY()))
                .translate(-pivot.x, -pivot.y, -pivot.z).translate(grip)
                .rotate(rad(pose.roll()), axis.x, axis.y, axis.z).translate(-grip.x, -grip.y, -grip.z);
    }

    /** Where the grip sits in hand space for {@code pose}. */
    static Vector3f grip(HeldPose pose, float m) {
        // The item matrix is relative to the hand. Adding the hand offset, with x mirrored, gives
        // the grip in the same space as the shoulder in arm().
        return item(pose, m).transformPosition(side(GRIP, m), new Vector3f()).add(m * HAND_X, HAND_Y, HAND_Z);
    }

    /**
     * The arm's model matrix: the arm turns about the shoulder so the fist
     * reaches the grip, blended towards the grip of the plain holding pose by
     * {@link HandGrip#free()} and from the rest position by {@link HandGrip#shown()}.
     */
    public static Matrix4f arm(HandGrip ride, HeldPose pose, float m) {
        Vector3f rode = new Vector3f(m * ride.dx(), ride.dy(), ride.dz());
        Vector3f landing = grip(pose, m).add(rode);
        // free blends the target toward the plain holding pose's grip. At 1 the fist follows the
        // holding pose instead of the animated one.
        if (ride.free() > 0)
            landing.lerp(grip(InspectStyle.holding(), m).add(rode), ride.free());
        // shown blends from a fixed rest point (0) to the target (1).
        Vector3f rest = new Vector3f(m * 0.3f, -0.92f, -0.7f).lerp(landing, ride.shown());
        Vector3f shoulder = new Vector3f(m * 0.42f, -0.95f, -0.35f);
        Vector3f out = rest.sub(shoulder, new Vector3f()).normalize();
        int i = m > 0 ? 0 : 1;
        Quaternionf turn = new Quaternionf().rotationTo(REACH[i], out);
        // roll about the arm's direction
        turn.premul(new Quaternionf().rotationAxis(rad(m * ride.roll()), out.x, out.y, out.z));
        // FIST is moved to the origin, rotated and placed at the target, so the fist lands exactly
        // on rest.
        return new Matrix4f().translate(rest).rotate(turn).translate(-FIST[i].x, -FIST[i].y, -FIST[i].z);
    }
}
