package de.alvera.labyshim.client.gui.screen.widget.widgets.input;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.SliderInteraction;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;

import java.util.function.Function;

import net.minecraft.class_332;

/**
 * Horizontaler Slider: Beim Klicken oder Ziehen wird {@link #value} auf den Schritt gerundet, auf
 * den Bereich {@code [min, max]} begrenzt und das Callback {@link #interaction} bei einer
 * effektiven Änderung aufgerufen.
 *
 * <p>Die Beschriftung wird mittig im Slider über {@link #formatter} erzeugt.
 */
public class SliderWidget extends AbstractWidget<Widget> {

    private SliderInteraction interaction;
    private float min;
    private float max = 100;
    private float step = 1;
    private float value;
    private boolean dragging;

    private Function<Float, Component> formatter = v -> Component.text(String.valueOf(Math.round(v)));

    /**
     * Erstellt einen Slider mit dem übergebenen {@code interaction}-Callback, wobei die Reichweite auf 0–100 und nach 1 gestuft ist.
     */
    public SliderWidget(SliderInteraction interaction) {
        this.interaction = interaction;
    }

    /**
     * Verändert die Reichweite des Sliders.
     *
     * @param min Der Minimalwert.
     * @param max Der Maximalwert.
     */
    public SliderWidget range(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /**
     * Setzt, in welchen Schritten der Slider einrastet.
     *
     * @param step Die Schrittgröße für den Slider.
     */
    public SliderWidget steps(float step) {
        this.step = step;
        return this;
    }

    /**
     * Setzt den Wert des Sliders (ohne Rückruf).
     *
     * @param value Der neue Wert.
     */
    public void setValue(float value) { this.value = value; }

    /**
     * Gibt den aktuellen Wert des Sliders zurück.
     *
     * @return Der gesetzte Wert.
     */
    public float getValue() { return this.value; }

    /**
     * Setzt das Callback, das bei Wertänderungen aufgerufen wird.
     * @param interaction Das Callback, welches das Verhalten des Sliders
     *                    bei einer Interaktion modelliert. Darf {@code null} sein.
     */
    public void setInteraction(SliderInteraction interaction) { this.interaction = interaction; }

    /**
     * Setzt, wie der Slider angezeigt wird.
     *
     * @param formatter Eine Mapping-Funktion für den Wert.
     */
    public SliderWidget withFormatter(Function<Float, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    protected boolean fitsWidthByDefault() {
        return false;
    }

    @Override
    protected boolean fitsHeightByDefault() {
        return false;
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        // Reacts only to button 0 and starts a drag that stays active outside the bounds until
        // release.
        if (!this.isVisible() || !this.bounds.isInRectangle(mouseX, mouseY) || button != 0) return false;
        this.dragging = true;
        slideTo(mouseX);
        return true;
    }

    @Override
    public boolean mouseDragged(float mouseX, float mouseY, int button) {
        // Drags keep tracking after leaving the bounds because only the dragging flag is checked.
        if (!this.dragging) return false;
        slideTo(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        // Reports whether a drag ended, so a release is only consumed when this slider held it.
        boolean wasDragging = this.dragging;
        this.dragging = false;
        return wasDragging;
    }

    /** Übersetzt die Mausposition per Dreisatz in einen Wert, rundet auf den Schritt — und meldet
     *  Änderungen an {@link #interaction} (nur bei tatsächlicher Wertänderung). */
    private void slideTo(float mouseX) {
        Bounds bounds = this.bounds;
        float padding = 3;
        // Maps x within the track, inset by 3 px per side, to 0..1; the width is at least 1 to
        // avoid division by zero. For example x=53 on a 106 px slider at x=0 gives 50/100 = 0.5.
        float ratio = Math.max(0, Math.min(1, (mouseX - bounds.getX() - padding) / Math.max(1, bounds.getWidth() - padding * 2)));
        float raw = this.min + ratio * (this.max - this.min);
        // Snaps relative to min; a step of 0 or less disables snapping. For example min 0, step 5,
        // raw 12.4 gives 10.
        float stepped = this.step > 0 ? Math.round((raw - this.min) / this.step) * this.step + this.min : raw;
        // Clamping after snapping keeps steps that do not divide the range from overshooting max.
        float clamped = Math.max(this.min, Math.min(this.max, stepped));
        // Exact float comparison avoids firing the callback again when the drag stays within the
        // same step.
        if (clamped != this.value) {
            this.value = clamped;
            if (this.interaction != null) {
                this.interaction.updateValue(clamped);
            }
        }
    }

    @Override
    public void renderWidget(ScreenContext context) {
        Bounds bounds = this.bounds;
        class_332 g = context.graphics();
        float opacity = opacity();
        float width = bounds.getWidth();
        float height = bounds.getHeight();
        float radius = 3;

        Draw.rounded(g, bounds.getX(), bounds.getY(), width, height, radius, Draw.fade(0x60080A10, opacity));
        float range = this.max - this.min;
        // Guards against division by zero when min equals max; the fill then stays empty.
        float ratio = this.max == this.min ? 0 : (this.value - this.min) / range;
        // Inset by 1 px per side to match the fill's position; the ratio is clamped because
        // setValue does not clamp.
        float fillWidth = (width - 2) * Math.max(0, Math.min(1, ratio));
        Draw.rounded(g, bounds.getX() + 1, bounds.getY() + 1, fillWidth, height - 2, 2,
                Draw.fade(this.isHovered() || this.dragging ? 0x703DE0FF : 0x503DE0FF, opacity));
        Draw.border(g, bounds.getX(), bounds.getY(), width, height, radius, 1f,
                Draw.fade(this.isHovered() ? 0x40FFFFFF : 0x22FFFFFF, opacity));

        Component label = this.formatter.apply(this.value);
        float s = Draw.fontScale(0.8f);
        float w = Draw.font().method_27525(label.vanilla()) * s;
        Draw.text(g, label.vanilla(), bounds.getX() + (width - w) / 2f, bounds.getY() + (height - 8 * s) / 2f, s, Draw.fade(0xFFE6E9EF, opacity), false);
    }

}
