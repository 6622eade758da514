package de.alvera.preiswaechter.emotes;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Hilfsfunktionen für die Rumpfbeugung der Emotes und die Verankerung von Props.
 */
public final class EmoteBody {

    /** Höhe des Hüftgelenks, um das gebeugt wird, in Modell-Pixeln. */
    public static final float WAIST = 12F;

    private EmoteBody() {
    }

    /**
     * Converts degrees to radians, about pi / 180.
     */
    private static final float DEG = 0.017453292F;

    /**
     * Die Beugung des Rumpfes als Rotationsmatrix.
     *
     * @param scale Stärke der Beugung — 0 ergibt keine Beugung.
     */
    public static Matrix3f bend(EmotePose pose, float scale) {
        // Tilt goes to the Z axis, turn to Y and lean to X; tilt and turn are negated. A scale of
        // 0.5 halves every angle.
        return new Matrix3f().rotationZYX(
                -pose.torsoTilt * scale * DEG,
                -pose.torsoTurn * scale * DEG,
                pose.torsoLean * scale * DEG);
    }

    /** Ob da überhaupt was zu beugen ist. */
    public static boolean bends(EmotePose pose) {
        return pose.torsoLean != 0 || pose.torsoTurn != 0 || pose.torsoTilt != 0;
    }

    /**
     * Dreht eine Position um das Hüftgelenk und verrechnet die Winkel mit der Beugung.
     */
    public static void bend(Matrix3f rotation, Vector3f point, Vector3f angle) {
        // Moves the point so the hip joint at height WAIST becomes the origin; the rotation then
        // pivots around the hip, not the feet, and the shift is undone afterwards.
        point.y -= WAIST;
        rotation.transform(point);
        point.y += WAIST;

        // The torso rotation is applied after the part's own rotation, and the result is split
        // back into Euler angles; the vector is changed in place.
        Vector3f euler = new Matrix3f(rotation)
                .mul(new Matrix3f().rotationZYX(angle.z, angle.y, angle.x))
                .getEulerAnglesZYX(new Vector3f());
        angle.set(euler.x, euler.y, euler.z);
    }

    /**
     * Transformation der Brust aus der Pose (Teil 1) samt Rumpfbeugung.
     *
     * @return die übergebene Matrix, Verschiebung in Blöcken (Pixel / 16)
     */
    public static Matrix4f chest(EmotePose pose, float amount, Matrix4f into) {
        Vector3f moved = new Vector3f();
        Vector3f turned = new Vector3f();
        // Index 1 is the chest. Without a set pose it stays at zero offset and rotation, but still
        // follows the torso bend below.
        if (pose.set[1]) {
            turned.set(pose.rx[1] * amount * DEG,
                    pose.ry[1] * amount * DEG, pose.rz[1] * amount * DEG);
            moved.set(pose.px[1] * amount, pose.py[1] * amount, pose.pz[1] * amount);
        }
        if (bends(pose)) {
            // The same amount scales both the chest pose and the bend, so fading in blends both
            // together.
            bend(bend(pose, amount), moved, turned);
        }
        // Converts pixels to blocks, e.g. 8 px becomes 0.5; the passed matrix is overwritten and
        // returned.
        return into.translation(moved.x / 16F, moved.y / 16F, moved.z / 16F)
                .rotate(new Quaternionf().rotationZYX(turned.z, turned.y, turned.x));
    }

    /** Wo ein Prop befestigt wird. */
    public enum Anchor {
        /** am Boden unter dem Spieler */
        GROUND,
        /** an der Figur */
        FIGURE,
        /** am Rücken */
        BACK,
        /** in der Hand */
        HAND,
        /** am Fuß */
        FOOT,
    }

    /** Anker eines Props; null bei unbekanntem Namen. */
    public static Anchor anchor(Emote.Prop prop) {
        // Matches on the name of the prop; NONE counts as attached to the figure, and any name not
        // listed gives null, which callers must handle.
        return switch (prop.name()) {
            case "MUG", "POPCORN" -> Anchor.HAND;
            case "JETPACK" -> Anchor.BACK;
            case "GAMER_CHAIR", "BEAN_BAG", "THRONE", "DECK_CHAIR", "CAMPFIRE" -> Anchor.GROUND;
            case "BROOM", "CARPET", "HORSE", "HOVERBOARD", "CLOUD" -> Anchor.FIGURE;
            case "SNOWBALL", "GIFT", "COCOA", "BELLS" -> Anchor.HAND;
            case "SKATES" -> Anchor.FOOT;
            case "SNOWMAN", "SLED" -> Anchor.GROUND;
            case "NONE" -> Anchor.FIGURE;
            default -> null;
        };
    }
}
