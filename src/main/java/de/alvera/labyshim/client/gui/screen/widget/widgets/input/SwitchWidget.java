package de.alvera.labyshim.client.gui.screen.widget.widgets.input;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Consumer;

import net.minecraft.class_332;

/**
 * Ein/Aus-Schalter, dessen Spur und Hebel bei einer Änderung weich zum neuen Zustand gleiten.
 */
public class SwitchWidget extends AbstractWidget<Widget> {

    private boolean value;
    private final Consumer<Boolean> listener;

    /** Angezeigter Zustand (0..1) für die Animation; -1 = noch nicht gezeichnet, springt dann
     *  direkt auf den Soll-Wert, statt zu gleiten. */
    private float shown = -1;

    /**
     * @param listener wird bei jedem Umschalten mit dem neuen Wert aufgerufen.
     */
    private SwitchWidget(Consumer<Boolean> listener) {
        this.listener = listener;
        /* Umschalten beim Drücken, nicht beim Loslassen. */
        this.setPressOnRelease(false);
        // Toggle logic: flips the value, then notifies the listener with the new state.
        this.setPressable(() -> {
            var b = !this.value;
            this.value = b;
            if (this.listener != null) this.listener.accept(b);
        });
    }

    public static SwitchWidget create(Consumer<Boolean> listener) {
        return new SwitchWidget(listener);
    }

    /** Aktueller Wert. */
    public boolean getValue() { return this.value; }

    /** Setzt den Wert (ohne Rückruf). */
    public void setValue(boolean value) {
        this.value = value;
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
    public void renderWidget(ScreenContext ctx) {
        Bounds bounds = this.bounds;
        class_332 g = ctx.graphics();
        float opacity = opacity();
        /* Nähert den angezeigten Zustand pro Frame um 35 % an den Soll-Wert an. */
        float trans = this.value ? 1f : 0f;
        // Eases toward the target by 35% per frame; the first frame jumps straight to it, for
        // example 0 toward 1 gives 0.35, then 0.5775.
        this.shown = this.shown < 0f ? trans : this.shown + (trans - this.shown) * 0.35f;
        float h = bounds.getHeight();
        int track = blend(0x30FFFFFF, 0xC03DE0FF, this.shown);
        Draw.rounded(g, bounds.getX(), bounds.getY(), bounds.getWidth(), h, h / 2f, Draw.fade(track, opacity));
        /* Hebel: gleitet mit dem angezeigten Zustand über die Spur. */
        float knob = h - 4f;
        // Knob travel is the width minus a 2 px margin on each side and the knob size, scaled by
        // the shown state.
        float kx = bounds.getX() + 2f + (bounds.getWidth() - 4f - knob) * this.shown;
        Draw.rounded(g, kx, bounds.getY() + 2f, knob, knob, knob / 2f, Draw.fade(this.isHovered() ? 0xffffffff : 0xFFE6E9EF, opacity));
    }

    /** ARGB-Mischung nach Faktor {@code t} (0 = a, 1 = b). */
    static int blend(int a, int b, float t) {
        // The top byte uses an unsigned shift so a high alpha is not sign-extended.
        int ar = a >>> 24, ag = (a >> 16) & 0xff, ab = (a >> 8) & 0xff, aa = a & 0xff;
        int br = b >>> 24, bg = (b >> 16) & 0xff, bb = (b >> 8) & 0xff, ba = b & 0xff;
        // Interpolates each channel separately and rounds; t outside 0..1 could leave a channel's
        // 0..255 range and spill into its neighbours.
        return Math.round(ar + (br - ar) * t) << 24
                | Math.round(ag + (bg - ag) * t) << 16
                | Math.round(ab + (bb - ab) * t) << 8
                | Math.round(aa + (ba - aa) * t);
    }

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SwitchSetting {}

}
