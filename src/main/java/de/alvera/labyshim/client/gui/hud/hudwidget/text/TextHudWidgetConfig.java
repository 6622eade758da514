/*
 * Extends the base widget config with label, value and bracket colors for text widgets, each held
 * in its own final ConfigProperty and returned by an accessor.
 */
package de.alvera.labyshim.client.gui.hud.hudwidget.text;

import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidgetConfig;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;

/**
 * Base config for {@link TextHudWidget}: key, value and bracket colors.
 */
public class TextHudWidgetConfig extends HudWidgetConfig {

    /** Color wrapper. */
    public record Color(int get) {}

    private final ConfigProperty<Color> label = new ConfigProperty<>(new Color(0xFFFFFF));
    private final ConfigProperty<Color> value = new ConfigProperty<>(new Color(0xFFFFFF));
    /**
     * The bracket color starts from a different default than the label and value colors.
     */
    private final ConfigProperty<Color> bracket = new ConfigProperty<>(new Color(0xAAAAAA));

    /**
     * Returns the label property; callers get the same property object each time, so changes made
     * through it persist in this config.
     */
    public ConfigProperty<Color> keyColor() {
        return label;
    }

    public ConfigProperty<Color> valueColor() {
        return value;
    }

    public ConfigProperty<Color> bracketColor() {
        return bracket;
    }
}
