package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.music.Mood;

import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_243;

import org.joml.Vector3f;

/** Everything a draw step needs, resolved once for the whole frame: the sky, the dance, the
 *  mood of the moment. Not stored, not shared - just saved from being passed around by hand. */
final class MoodFrame {
    // The music.
    Mood mood;
    float clock, dt, strength;
    boolean calm;
    float punch;
    /**
     * Starts true; everything else starts at zero or null until filled for the frame.
     */
    boolean rig = true;

    // The pulse.
    float hit, thump, pulse, beat; boolean down, line;
    int bars, inBar;
    /**
     * -1 until a phase is known.
     */
    float phase = -1;
    float bpm;
    float chorus, build; boolean chorusStart, chorusEnd, drop;
    /**
     * Starts far past a hit, so no after-hit boost before the first one.
     */
    float sinceHit = 99;
    float energy; boolean heard;

    // The view directions.
    Vector3f right, up, forward;

    float far, sight, daylight;

    /** How strongly the show plays: fuller in the chorus, held back in a build, with a
     *  short boost after a hit. */
    float part() {
        // Ranges from about 0.28 in a full build to 1.35 in a chorus right after a hit; at 2.5
        // seconds after the hit the boost is gone.
        return (0.62f + 0.38f * chorus) * (1f - 0.55f * build)
                + 0.35f * Math.max(0f, 1f - sinceHit / 2.5f);
    }

    /** Quads gathered per render type. */
    Map<class_1921, ViewQuads> batches;

    /** Horizontal angle of the look direction. */
    double lookAzimuth() { return Math.atan2(lookX, -lookZ); }

    /** Horizontal look direction. */
    float lookX, lookZ;

    /**
     * Position relative to the camera; camera must be set first.
     */
    float[] view(double x, double y, double z) {
        return new float[]{(float) (x - camera.field_1352),
                (float) (y - camera.field_1351),
                (float) (z - camera.field_1350)};
    }

    /** Camera position; {@link #view} measures from it. */
    class_243 camera;

    class_243 feet;
}
