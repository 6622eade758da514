package de.alvera.labyshim.client.render.state.world;

import org.joml.Quaternionf;

/**
 * A snapshot of the camera orientation: the rotation {@code Quaternionf} plus yaw and pitch.
 */
public record CameraSnapshot(Quaternionf rotation, float getYaw, float getPitch) {
}
