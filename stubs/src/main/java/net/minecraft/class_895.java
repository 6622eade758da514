// Stand-in for Minecraft 1.21.11's class_895 (client/render/entity/EnderDragonEntityRenderer): plain, called members only.
package net.minecraft;

public class class_895 {
    /** Submits the healing beam from the pose's origin along (dx, dy, dz); it draws nothing here. */
    public static void method_3917(float dx, float dy, float dz, float age, class_4587 matrices, class_11659 queue, int light) { // renderCrystalBeam
        // Only two vertices are submitted here; the game submits a textured tube of quads around
        // the beam.
        queue.method_73483(matrices, class_12249.method_75994(class_2960.method_60656("textures/entity/end_crystal/end_crystal_beam.png")),
                (pose, vertices) -> {
                    vertices.method_56824(pose, 0, 0, 0).method_39415(0xFF000000).method_60803(light);
                    vertices.method_56824(pose, dx, dy, dz).method_39415(0xFFFFFFFF).method_60803(light);
                });
    }
}
