/*
 * Wraps a class_332 graphics object and forwards rectangle, rounded-rectangle, icon and text
 * requests to Draw or Icon.render, passing every color through Draw.fade with one shared opacity.
 * The opacity given to opacity(float) stays in force for all later calls on the same canvas, so a
 * caller that lowers it must raise it again before drawing at full opacity.
 */
package de.alvera.labyshim.client.gui.screen.state;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.icon.Icon;

import net.minecraft.class_332;

public final class ScreenCanvas {

    private final class_332 graphics;
    /**
     * Starts at 1 so colors reach Draw.fade at full opacity until opacity(float) changes it.
     */
    private float opacity = 1F;

    public ScreenCanvas(class_332 graphics) {
        this.graphics = graphics;
    }

    public class_332 graphics() {
        return graphics;
    }

    public void opacity(float opacity) {
        this.opacity = opacity;
    }

    public void submitRelativeRect(float x, float y, float width, float height, int color) {
        Draw.rect(graphics, x, y, width, height, Draw.fade(color, opacity));
    }

    public void submitRelativeRect(float x, float y, float width, float height, int color, RoundedData data) {
        submitRect(x, y, width, height, color, data);
    }

    /**
     * A null RoundedData falls back to a plain rectangle; otherwise the rounded fill is drawn
     * first and the border, only when its width is above zero, on top with its own faded color.
     */
    public void submitRect(float x, float y, float width, float height, int color, RoundedData data) {
        if (data == null) {
            submitRelativeRect(x, y, width, height, color);
            return;
        }
        Draw.rounded(graphics, x, y, width, height, data.radius(), Draw.fade(color, opacity));
        if (data.borderWidth() > 0F) {
            Draw.border(graphics, x, y, width, height, data.radius(), data.borderWidth(), Draw.fade(data.borderColor(), opacity));
        }
    }

    public void submitRoundedRect(float x, float y, float width, float height, int color, RoundedData data) {
        submitRect(x, y, width, height, color, data);
    }

    public void submitIcon(Icon icon, float x, float y, float width, float height) {
        submitIcon(icon, x, y, width, height, false, 0xFFFFFFFF);
    }

    /**
     * A null icon draws nothing rather than failing.
     */
    public void submitIcon(Icon icon, float x, float y, float width, float height, boolean clip, int color) {
        if (icon != null) {
            icon.render(graphics, x, y, width, height, Draw.fade(color, opacity));
        }
    }

    public void submitIcon(Icon icon, float x, float y, float width, float height, int color) {
        submitIcon(icon, x, y, width, height, false, color);
    }

    /**
     * Only bit 1 of flags is read; it becomes the last boolean argument of Draw.text, and the
     * scale is fixed at 1.
     */
    public void submitText(Component text, float x, float y, int color, int flags) {
        Draw.text(graphics, text.vanilla(), x, y, 1F, Draw.fade(color, opacity), (flags & 1) != 0);
    }

    public void submitText(Component text, float x, float y, int color, float scale, int flags) {
        Draw.text(graphics, text.vanilla(), x, y, scale, Draw.fade(color, opacity), (flags & 1) != 0);
    }

    public void submitRelativeRoundedRect(float x, float y, float width, float height, int color, RoundedData data) {
        submitRect(x, y, width, height, color, data);
    }
    public void submitText(String text, float x, float y, int color, int flags) {
        submitText(Component.text(text), x, y, color, flags);
    }
}
