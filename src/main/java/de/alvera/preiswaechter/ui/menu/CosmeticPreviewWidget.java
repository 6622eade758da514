/*
 * Draws a turnable character preview in an outfit by passing its inner bounds, the shared angle
 * and tilt, and two flags to CosmeticPreview.draw on every render. Angle, tilt and both flags are
 * static fields, so every instance shows the same view, and the static helpers (turn, face, tip,
 * tipTo) change that view from outside. A left click inside the bounds records the press point and
 * the view at that moment. Later drags compute the new view from the total mouse offset since the
 * press, and release ends the drag. Turning and dragging keep the angle within -180..180 and the
 * tilt within MIN_PITCH..MAX_PITCH.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.v1_21_11.CosmeticPreview;

import java.util.function.Supplier;

/**
 * Eine drehbare Vorschau-Figur mit Outfit.
 * <p>
 * Drehwinkel und Neigung sind statisch und gelten für alle Instanzen; mit
 * gedrückter linker Maustaste lässt sich die Figur drehen und kippen.
 */
@AutoWidget
public final class CosmeticPreviewWidget extends SimpleWidget {

    /** Grad pro Pixel beim Ziehen */
    private static final float DEGREES_PER_PIXEL = 1.6F;
    /** Bereich, in dem sich die Puppe kippen lässt */
    private static final float MIN_PITCH = -60F;
    private static final float MAX_PITCH = 80F;

    /**
     * Starting yaw in degrees, the same default front view that the stage buttons use.
     */
    private static float angle = -25F;
    /**
     * Starting tilt, and the value face restores.
     */
    private static float pitch = -6F;
    /**
     * Passed unchanged to CosmeticPreview.draw as its second-to-last argument. It is static, so
     * the setter affects every instance.
     */
    private static boolean spread;
    /**
     * Passed unchanged to CosmeticPreview.draw as its last argument. Like spread, it is shared by
     * all instances.
     */
    private static boolean others;

    /**
     * Read again on every render, so a changed outfit shows without building a new widget.
     */
    private final Supplier<Outfit> outfit;
    /**
     * Per-instance drag state; only the widget that received the press reacts to drags, while the
     * view it changes is shared.
     */
    private boolean dragging;
    private float   dragX;
    private float   dragY;
    private float   dragAngle;
    private float   dragPitch;

    public CosmeticPreviewWidget(Supplier<Outfit> outfit) {
        this.outfit = outfit;
    }

    /** Dreht die Figur um den angegebenen Winkel. */
    static void turn(float delta) {
        // Example: an angle of 170 plus a delta of 45 gives 215, which wrap turns into -145.
        angle = wrap(angle + delta);
    }

    /** Dreht auf einen festen Blick und setzt die Neigung zurück. */
    public static void face(float value) {
        angle = value;
        pitch = -6F;
    }

    /** Neigt die Figur um den angegebenen Winkel, begrenzt auf den Kippbereich. */
    static void tip(float delta) {
        pitch = tipped(pitch + delta);
    }

    /** Neigt auf einen festen Blick. */
    public static void tipTo(float value) {
        pitch = tipped(value);
    }

    private static float tipped(float value) {
        // Clamps to -60..80; for example, tip(30) from 70 gives 100, which is clamped to 80.
        return Math.max(MIN_PITCH, Math.min(MAX_PITCH, value));
    }

    public static void spread(boolean value) {
        spread = value;
    }

    static boolean spread() {
        return spread;
    }

    static void others(boolean value) {
        others = value;
    }

    static boolean others() {
        return others;
    }

    private static float wrap(float value) {
        // Java's % keeps the sign of the dividend, so -200 stays -200 and is lifted to 160, while
        // 215 drops to -145. The result lies in -180..180.
        float degrees = value % 360F;
        if (degrees > 180F) degrees -= 360F;
        else if (degrees < -180F) degrees += 360F;
        return degrees;
    }

    @Override
    public void renderWidget(ScreenContext context) {
        super.renderWidget(context);

        Bounds bounds = this.bounds();
        int left = Math.round(bounds.getX(BoundsType.INNER));
        int top = Math.round(bounds.getY(BoundsType.INNER));
        // Right and bottom are derived from the already rounded left and top plus the inner size,
        // so the drawn area matches the inner bounds up to rounding.
        int right = Math.round(left + bounds.getWidth(BoundsType.INNER));
        int bottom = Math.round(top + bounds.getHeight(BoundsType.INNER));

        CosmeticPreview.draw(
                context.graphics(), left, top, right, bottom,
                angle, pitch, context.getTickDelta(), this.outfit.get(), spread, others
        );
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        // Only the left button (0) starts a drag, and only while the widget is visible and the
        // press is inside its bounds. Every other click goes to super.
        if (button == 0 && this.isVisible() && this.bounds().isInRectangle(mouseX, mouseY)) {
            this.dragging = true;
            this.dragX = mouseX;
            this.dragY = mouseY;
            // The view is snapshotted at the press so each drag event computes from the start
            // point instead of adding up small steps.
            this.dragAngle = angle;
            this.dragPitch = pitch;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Dreht und kippt relativ zur Position beim Drücken. */
    @Override
    public boolean mouseDragged(float mouseX, float mouseY, int button) {
        if (this.dragging) {
            // Moving right lowers the angle. Example: with dragAngle -25 and a 50 px move to the
            // right, the result is -25 - 80 = -105.
            float destination = this.dragAngle - (mouseX - this.dragX) * DEGREES_PER_PIXEL;
            destination %= 360F;
            if (destination > 180F) destination -= 360F;
            else if (destination < -180F) destination += 360F;
            angle = destination;
            // Moving down raises the tilt. Example: with dragPitch -6 and 100 px down, the result
            // is -6 + 120 = 114, clamped to 80.
            pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH,
                    this.dragPitch + (mouseY - this.dragY) * PITCH_PER_PIXEL));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button);
    }

    /**
     * Degrees of tilt per pixel of vertical drag; the horizontal rate is DEGREES_PER_PIXEL.
     */
    private static final float PITCH_PER_PIXEL = 1.2F;

    @Override
    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        boolean wasDragging = this.dragging;
        this.dragging = false;
        // A release that ends a drag counts as handled even if super does not consume it.
        return super.mouseReleased(mouseX, mouseY, button) || wasDragging;
    }
}
