package de.alvera.labyshim.client.gui.hud.hudwidget.text;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * Base class for HUD widgets that render a list of text lines.
 * <p>Subclasses populate {@link #lines} via {@link #createLine}, and the base renders them
 * sequentially top-to-bottom at a fixed height. Only lines in the VISIBLE state that have
 * something to render are drawn.</p>
 *
 * @param <T> widget config type
 */
public abstract class TextHudWidget<T extends TextHudWidgetConfig> extends HudWidget<T> {

    private static final int LINE = 10;
    private final List<TextLine> lines = new ArrayList<>();

    protected TextHudWidget(String id) {
        super(id);
    }

    @Override
    protected T createConfig() {
        // Always builds the base TextHudWidgetConfig; if T is a subclass, the cast is unchecked
        // and fails only where a caller uses T's own type, so subclasses with their own config
        // must override this.
        @SuppressWarnings("unchecked")
        T cfg = (T) new TextHudWidgetConfig();
        return cfg;
    }

    @Override
    public void load(T config) {
        // Every load discards existing lines, so lines must be created in or after load(), or they
        // are lost on the next setup().
        lines.clear();
    }

    /**
     * Adds one text line.
     *
     * @param label label of the line
     * @param value value object this line observes
     * @return the new line
     */
    public TextLine createLine(String label, Object value) {
        return createLine(label, value, TextLine::new);
    }

    /**
     * Adds one text line.
     *
     * @param label label of the line
     * @param value value object this line observes
     * @param factory factory which creates a known text line type
     * @return the new line
     * @param <L> custom line type
     */
    public <L extends TextLine> L createLine(String label, Object value, LineFactory<L> factory) {
        // The unchecked cast below holds as long as the factory returns an L.
        final TextLine l = factory.create(this, Component.text(label), value);
        lines.add(l);
        return (L) l;
    }

    /**
     * Adds one text line with a component label.
     *
     * @param label label of the line
     * @param value value object this line observes
     * @param factory factory which creates a known text line type
     * @return the new line
     * @param <L> custom line type
     */
    public <L extends TextLine> L createLine(Component label, Object value, LineFactory<L> factory) {
        final TextLine l = factory.create(this, label, value);
        lines.add(l);
        return (L) l;
    }

    @Override
    public boolean isVisibleInGame() {
        // Even when enabled, the widget is hidden unless at least one line is VISIBLE, whether or
        // not that line has a renderable.
        if (!super.isVisibleInGame()) return false;
        for (TextLine l : lines) {
            if (l.state() == TextLine.State.VISIBLE) return true;
        }
        return false;
    }

    @Override
    public float[] measure(ScreenContext context) {
        float w = 0, h = 0;
        for (TextLine l : lines) {
            if (l.state() != TextLine.State.VISIBLE || l.renderable() == null) continue;
            // Width is the widest visible line per the client font; lines without a renderable add
            // neither width nor height.
            w = Math.max(w, class_310.method_1551().field_1772.method_27525(l.renderable().component().vanilla()));
            // Each drawn line takes a fixed LINE pixels, e.g. three lines give height 30.
            h += LINE;
        }
        return new float[] {w, h};
    }

    @Override
    public void draw(ScreenContext context) {
        float y = 0;
        for (TextLine l : lines) {
            if (l.state() != TextLine.State.VISIBLE || l.renderable() == null) continue;
            // Drawn in opaque white with shadow; the config colors are not applied here. The skip
            // rule matches measure() so the drawn box equals the measured one.
            context.graphics().method_51439(class_310.method_1551().field_1772, l.renderable().component().vanilla(), 0, (int) y, 0xFFFFFFFF, true);
            y += LINE;
        }
    }

    @FunctionalInterface
    public interface LineFactory<L extends TextLine> {

        /**
         * Creates a text {@link TextLine}.
         *
         * @param widget {@link TextHudWidget} that will contain this line
         * @param label label of the line
         * @param value value object this line observes
         * @return text line
         */
        L create(TextHudWidget<?> widget, Component label, Object value);
    }
}
