package de.alvera.labyshim.client.gui.hud.hudwidget.text;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.render.font.RenderableComponent;

import java.util.Objects;

/**
 * One line of a {@link TextHudWidget}: a label and the value it observes, rendered as
 * {@code [label] value} in the widget's key, bracket and value colors.
 * <p>{@link #updateAndFlush} sets a new value and rebuilds {@link #renderableComponent} through
 * {@link #flushInternal()}, which subclasses override to render the line differently.</p>
 */
public class TextLine {

    /**
     * Whether the line is drawn. The widget draws only VISIBLE lines and is hidden as a whole while
     * none is VISIBLE.
     */
    public enum State {
        HIDDEN,
        VISIBLE
    }

    private final TextHudWidget<?> widget;
    private final Component label;
    private Object value;
    private State state = State.VISIBLE;

    /** The current value as a component; plain values are wrapped as text. */
    protected Component valueComponent;
    /** What the widget draws; rebuilt on every flush. */
    protected RenderableComponent renderableComponent;

    /**
     * Creates the line and flushes its first value, so the line has something to render at once.
     *
     * @param widget {@link TextHudWidget} that contains this line
     * @param label label of the line
     * @param value value object this line observes
     */
    public TextLine(TextHudWidget<?> widget, Component label, Object value) {
        this.widget = widget;
        this.label = label;
        this.value = value;
        // The value is converted before the first flush because flushInternal reads
        // valueComponent. A subclass override runs here before the subclass's own field
        // initializers.
        this.valueComponent = component(value);
        flushInternal();
    }

    public State state() {
        return this.state;
    }

    /**
     * Only records the state. The rendered line is not rebuilt.
     */
    public void setState(State state) {
        this.state = state;
    }

    /** What the widget draws, or {@code null} when there is nothing to draw. */
    public RenderableComponent renderable() {
        return this.renderableComponent;
    }

    /**
     * Sets a new value and rebuilds the rendered line.
     *
     * @param value the new value, a {@link Component} or any object shown by its string form
     * @return whether the value differed from the previous one; an equal value is not flushed again
     */
    public boolean updateAndFlush(Object value) {
        // Components compare by identity, so a newly built component is always flushed.
        if (Objects.equals(this.value, value)) {
            return false;
        }
        this.value = value;
        this.valueComponent = component(value);
        flushInternal();
        return true;
    }

    /**
     * Builds {@link #renderableComponent} from the label and {@link #valueComponent}. An empty
     * label leaves only the value.
     */
    protected void flushInternal() {
        TextHudWidgetConfig config = config();
        // Colors are read from the config on every flush, so a changed color shows only after the
        // next flush.
        Component line = updateColor(valueComponent, TextColor.color(config.valueColor().get().get()));
        // Compares the label's plain text, so a label with styling but no text counts as empty.
        // The label must not be null.
        if (!label.plain().isEmpty()) {
            TextColor bracket = TextColor.color(config.bracketColor().get().get());
            line = Component.text("[", bracket)
                    .append(updateColor(label, TextColor.color(config.keyColor().get().get())))
                    .append(Component.text("] ", bracket))
                    .append(line);
        }
        // The renderable is replaced on every flush, so callers re-read renderable() instead of
        // keeping an old one.
        renderableComponent = RenderableComponent.builder().disableCache().format(line);
    }

    /**
     * The config of the widget this line belongs to.
     *
     * @param <T> config type the caller expects
     */
    @SuppressWarnings("unchecked")
    protected <T extends TextHudWidgetConfig> T config() {
        // Unchecked: if T does not match the widget's config class, the ClassCastException appears
        // where the caller uses the result.
        return (T) widget.config();
    }

    /**
     * Returns a copy of the component colored with the given color. Parts that carry their own
     * color keep it, so the color only fills in where the component sets none.
     *
     * @param component component to color
     * @param color color to apply
     * @return the colored copy
     */
    protected Component updateColor(Component component, TextColor color) {
        Component copy = component.copy();
        // Only the top component's own color is checked. When it has one, the given color is not
        // applied at all.
        if (copy.getColor() == null) {
            copy.color(color);
        }
        return copy;
    }

    private static Component component(Object value) {
        // A null value shows as empty text.
        return value instanceof Component component ? component : Component.text(Objects.toString(value, ""));
    }
}
