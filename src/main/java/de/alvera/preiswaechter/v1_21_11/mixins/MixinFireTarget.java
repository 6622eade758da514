/*
 * Just before method_65614 hands its quads to class_11659.method_73480, this hook feeds points
 * taken from field_56964 to each active effect. Every point starts from the axis-aligned bounds of
 * all quad vertices and is mapped through the current matrix of matrices. The helpers differ only
 * in which point of those bounds they pick and whether DragonFireEffects.inView is applied.
 * Effects are checked in a fixed order, and each helper rescans every vertex, so with several
 * effects active the same list is walked more than once.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.DragonFireEffects;
import de.alvera.preiswaechter.v1_21_11.FriendHand;
import de.alvera.preiswaechter.v1_21_11.FriendTool;
import de.alvera.preiswaechter.v1_21_11.InspectEffects;
import de.alvera.preiswaechter.v1_21_11.PairEffects;
import de.alvera.preiswaechter.v1_21_11.ShowEffects;

import java.util.List;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_777;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_10444$class_10446")
public abstract class MixinFireTarget {

    @Unique // share of the centre-to-corner distance the head point is lifted by
    private static final float chronokit$HEAD_UP = 0.22f;

    /**
     * Only read here; each entry is read as four vertices through method_76648 with indices 0 to
     * 3.
     */
    @Shadow @Final private List<class_777> field_56964;

    @Inject(method = "method_65614",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11659;method_73480(Lnet/minecraft/class_4587;Lnet/minecraft/class_811;III[ILjava/util/List;Lnet/minecraft/class_1921;Lnet/minecraft/class_10444$class_10445;)V"))
    private void preiswaechter$aim(class_4587 matrices, class_11659 collector, int light, int overlay,
                                   int outline, CallbackInfo info) {
        // A negative value means no hot hand; zero or above is passed back unchanged as the first
        // argument of toolAt.
        int heat = DragonFireEffects.hotHand();
        // Every branch needs the empty check: with no quads the bounds stay at plus and minus
        // Float.MAX_VALUE, and maxX - minX overflows to negative infinity, giving non-finite
        // coordinates.
        if (heat >= 0 && !field_56964.isEmpty()) {
            DragonFireEffects.toolAt(heat, preiswaechter$head(matrices, field_56964));
        }
        if (ShowEffects.capturing() && !field_56964.isEmpty()) {
            ShowEffects.toolAt(preiswaechter$head(matrices, field_56964));
        }
        int paired = PairEffects.hand();
        if (paired >= 0 && !field_56964.isEmpty()) {
            PairEffects.toolAt(paired, preiswaechter$head(matrices, field_56964));
        }
        if (FriendHand.measuring() && !field_56964.isEmpty()) {
            // For bounds 0..1 in x and y, the two points are (0.12, 0.12) and (0.90, 0.90) at the
            // middle z, before the matrix and inView are applied.
            FriendHand.toolAt(preiswaechter$along(matrices, field_56964, 0.12f),
                    preiswaechter$along(matrices, field_56964, 0.90f));
        }
        if (FriendTool.measuring() && !field_56964.isEmpty()) {
            // Same fractions as FriendHand, but FriendTool gets the matrix-transformed points
            // without inView.
            FriendTool.toolAt(chronokit$raw(matrices, field_56964, 0.12f), chronokit$raw(matrices, field_56964, 0.90f));
        }
        if (InspectEffects.hand() >= 0 && !field_56964.isEmpty()) {
            InspectEffects.toolAt(preiswaechter$along(matrices, field_56964, 0.12f),
                    preiswaechter$along(matrices, field_56964, 0.90f));
        }
    }

    // like preiswaechter$along, but without passing the point through DragonFireEffects.inView
    @Unique
    private static Vector3f chronokit$raw(class_4587 matrices, List<class_777> quads, float along) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        // The maxima start at -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest
        // positive float and would mishandle all-negative coordinates.
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (class_777 quad : quads) {
            for (int v = 0; v < 4; v++) {
                Vector3fc p = quad.method_76648(v);
                minX = Math.min(minX, p.x());
                minY = Math.min(minY, p.y());
                minZ = Math.min(minZ, p.z());
                maxX = Math.max(maxX, p.x());
                maxY = Math.max(maxY, p.y());
                maxZ = Math.max(maxZ, p.z());
            }
        }
        // Along scales only x and y, and z is always the middle; along 0.5 gives the centre of the
        // x/y bounds.
        return matrices.method_23760().method_23761()
                .transformPosition(minX + (maxX - minX) * along, minY + (maxY - minY) * along,
                        (minZ + maxZ) / 2.0f, new Vector3f());
    }

    // the point at the given fraction across the quads' x/y bounds, at their middle z, passed through inView
    @Unique
    private static Vector3f preiswaechter$along(class_4587 matrices, List<class_777> quads, float along) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (class_777 quad : quads) {
            for (int v = 0; v < 4; v++) {
                Vector3fc p = quad.method_76648(v);
                minX = Math.min(minX, p.x());
                minY = Math.min(minY, p.y());
                minZ = Math.min(minZ, p.z());
                maxX = Math.max(maxX, p.x());
                maxY = Math.max(maxY, p.y());
                maxZ = Math.max(maxZ, p.z());
            }
        }
        // Gives the same point as chronokit$raw, but returns what inView makes of it.
        return DragonFireEffects.inView(matrices.method_23760().method_23761()
                .transformPosition(minX + (maxX - minX) * along, minY + (maxY - minY) * along,
                        (minZ + maxZ) / 2.0f, new Vector3f()));
    }

    // centre of the quads' bounds, lifted by a share of its distance to the lower corner
    @Unique
    private static Vector3f preiswaechter$head(class_4587 matrices, List<class_777> quads) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (class_777 quad : quads) {
            for (int v = 0; v < 4; v++) {
                Vector3fc p = quad.method_76648(v);
                minX = Math.min(minX, p.x());
                minY = Math.min(minY, p.y());
                minZ = Math.min(minZ, p.z());
                maxX = Math.max(maxX, p.x());
                maxY = Math.max(maxY, p.y());
                maxZ = Math.max(maxZ, p.z());
            }
        }
        float midZ = (minZ + maxZ) / 2.0f;
        Vector3f centre = DragonFireEffects.inView(matrices.method_23760().method_23761().transformPosition(
                (minX + maxX) / 2.0f, (minY + maxY) / 2.0f, midZ, new Vector3f()));
        // Both points pass through the matrix and inView before measuring, so the lift grows with
        // the size the quads end up at.
        float side = DragonFireEffects.inView(matrices.method_23760().method_23761()
                .transformPosition(minX, minY, midZ, new Vector3f())).distance(centre); // rebased like the centre
        // The lift runs along y of the resulting space, not the quads' own axes: side 0.5 gives
        // 0.22 * 2 * 0.5 = 0.22. add changes centre in place and returns it.
        return centre.add(0.0f, chronokit$HEAD_UP * 2.0f * side, 0.0f);
    }
}
