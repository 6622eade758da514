package de.alvera.preiswaechter.draw;

/**
 * One frame of a draw animation: where the weapon model sits, and how it is turned.
 *
 * This is a pure transform applied to the model's pose. It never touches the item
 * itself, so it only changes how the weapon looks while arriving or leaving.
 *
 * Translation in x, y, z, rotation in degrees, and a uniform scale.
 */
public record DrawPose(float x, float y, float z,
                       float rotX, float rotY, float rotZ,
                       float scale) {

    /** No animation in flight: draw the item exactly as it would be held. */
    public static final DrawPose REST = new DrawPose(0f, 0f, 0f, 0f, 0f, 0f, 1f);

    /**
     * Mirror the pose across the YZ plane, for an off-hand draw.
     */
    public DrawPose mirrored() {
        return new DrawPose(-x, y, z, rotX, -rotY, -rotZ, scale);
    }
}
