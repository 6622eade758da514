/*
 * Forwards drawing requests to the game-side object given to the constructor, unwrapping each
 * caller's Stack with vanilla(). submitIcon picks a render type and hands over a callback that
 * writes one textured quad. submitComponent passes a component's text with colors and flags.
 */
package de.alvera.labyshim.laby3d.render.queue;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.render.matrix.Stack;
import de.alvera.labyshim.laby3d.render.queue.submissions.IconSubmission;

import org.joml.Matrix4f;

public final class SubmissionCollector {

    private static final int FULL_BRIGHT = 0x00f000f0;
    private final net.minecraft.class_11659 vanilla;

    public SubmissionCollector(net.minecraft.class_11659 vanilla) {
        this.vanilla = vanilla;
    }

    public void submitIcon(Stack stack, Icon icon,
                           IconSubmission.DisplayMode displayMode,
                           float x, float y, float w, float h, int color) {
        // SEE_THROUGH uses one render-type factory, and any other mode, NORMAL included, uses the
        // other; both take the icon texture.
        var renderType = displayMode == IconSubmission.DisplayMode.SEE_THROUGH
                ? net.minecraft.class_12249.method_76028(icon.texture())
                : net.minecraft.class_12249.method_76022(icon.texture());
        float u0 = icon.u0(), v0 = icon.v0(), u1 = icon.u1(), v1 = icon.v1();
        // With x=10, y=20, w=16, h=8 the corners are (10,28), (26,28), (26,20), (10,20). Bottom
        // corners take v1 and top corners v0; left corners take u0 and right corners u1.
        this.vanilla.method_73483(stack.vanilla(), renderType, (mStack, vc) -> {
            Matrix4f matrix = mStack.method_23761();
            // Unten links
            vc.method_22918(matrix, x, y + h, 0.0F).method_39415(color).method_22913(u0, v1).method_60803(FULL_BRIGHT);
            // Unten rechts
            vc.method_22918(matrix, x + w, y + h, 0.0F).method_39415(color).method_22913(u1, v1).method_60803(FULL_BRIGHT);
            // Oben rechts
            vc.method_22918(matrix, x + w, y, 0.0F).method_39415(color).method_22913(u1, v0).method_60803(FULL_BRIGHT);
            // Oben links
            vc.method_22918(matrix, x, y, 0.0F).method_39415(color).method_22913(u0, v0).method_60803(FULL_BRIGHT);
        });
    }

    public void submitComponent(Stack stack, Component component, float x, float y,
                                int color, int backColor, int uv, int textFlags) {
        // Bit 4 of textFlags picks one of two text modes, and bit 1 becomes the boolean argument.
        // For example, 5 sets both bits and 2 sets neither.
        var flag = (textFlags & 4) != 0 ? net.minecraft.class_327.class_6415.field_33994 : net.minecraft.class_327.class_6415.field_33993;
        this.vanilla.method_73478(stack.vanilla(), x, y, component.vanilla().method_30937(),
                (textFlags & 1) != 0, flag, backColor, color, uv, 0);
    }
}
