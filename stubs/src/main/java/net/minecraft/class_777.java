// Stand-in for Minecraft 1.21.11's class_777 (client/render/model/BakedQuad): plain, called members only.
package net.minecraft;

import org.joml.Vector3fc;

/** One quad of a baked model: four corner positions, four packed texture coordinates, its face. */
public record class_777(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long uv0, long uv1, long uv2, long uv3, int tintIndex, class_2350 comp_3723,
                        class_1058 sprite, boolean comp_3725, int lightEmission) {
    public Vector3fc method_76648(int corner) { // position
        return switch (corner) { case 0 -> position0; case 1 -> position1; case 2 -> position2; case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner); };
    }

    public long method_76649(int corner) { // packed uv
        return switch (corner) { case 0 -> uv0; case 1 -> uv1; case 2 -> uv2; case 3 -> uv3;
            default -> throw new IndexOutOfBoundsException(corner); };
    }

    public boolean method_3360() { return tintIndex != -1; } // hasTint
}
