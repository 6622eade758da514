package de.alvera.preiswaechter.draw;

/**
 * A held item's pose in the hand: position, rotation, roll and pivot.
 * Pure transform: only how it is held, never what it does.
 */
public record HeldPose(float x, float y, float z,
                       float rotX, float rotY, float rotZ,
                       float roll, float pivot) {

    public static final HeldPose REST = new HeldPose(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);

    public HeldPose mirrored() {
        // Roll flips with the yaw and bank; the pivot is left as it is.
        return new HeldPose(-x, y, z, rotX, -rotY, -rotZ, -roll, pivot);
    }

    public HeldPose plus(float ox, float oy, float oz, float pitch, float yaw, float bank, float rollAdd) {
        return new HeldPose(x + ox, y + oy, z + oz, rotX + pitch, rotY + yaw, rotZ + bank,
                roll + rollAdd, pivot);
    }

    public HeldPose about(float newPivot) {
        return new HeldPose(x, y, z, rotX, rotY, rotZ, roll, newPivot);
    }
}
