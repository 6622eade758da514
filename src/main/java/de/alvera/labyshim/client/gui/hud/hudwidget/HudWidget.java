package de.alvera.labyshim.client.gui.hud.hudwidget;

import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;

/**
 * Base class for HUD widgets. Subclasses create their config and render through the content hooks.
 *
 * @param <T> widget config type
 */
public abstract class HudWidget<T extends HudWidgetConfig> {

    private final String id;

    /**
     * A frame pass the content is rendered in.
     */
    public enum RenderPhase {
        /** Sizes the content; nothing is drawn. */
        MEASURE,
        /** Draws the content. */
        RENDER;

        /** Whether this pass actually draws. */
        public boolean canRender() {
            return this == RENDER;
        }
    }

    /**
     * Null until setup() runs; accessors return null and the null-checks below treat the widget as
     * config-less until then.
     */
    private T config;

    protected HudWidget(String id) {
        this.id = id;
    }

    /** Unique id of this widget. */
    public String getId() {
        return id;
    }

    /** This widget's config. */
    public T config() {
        return config;
    }

    public T getConfig() {
        return config();
    }

    /**
     * Enables or disables this widget's config, if it has one.
     */
    public void updateEnabledState(boolean enabled) {
        // Before setup() there is no config, so the call is silently ignored rather than
        // remembered.
        if (config != null) {
            config.setEnabled(enabled);
        }
    }

    /** Creates this widget's config instance based on whatever type is needed. */
    protected abstract T createConfig();

    /** Creates the config, applies the preconfigured values and loads it. */
    public void setup() {
        // Order matters: preconfigured values must be applied before load() so loaded values can
        // override them.
        config = createConfig();
        initializePreConfigured(config);
        load(config);
    }

    /**
     * Applies any hard-coded configuration here, if there was any.
     *
     * @param config this widget's config
     */
    public void initializePreConfigured(T config) {}

    /**
     * Loads any configuration for this widget.
     *
     * @param config this widget's config
     */
    public void load(T config) {}

    /** Adds this widget to the given category. */
    public void bindCategory(HudWidgetCategory category) {}

    /** Attaches the icon for this widget. */
    public void setIcon(Icon icon) {}

    /** Whether this widget renders in game: true without a config, otherwise when it is enabled. */
    public boolean isVisibleInGame() {
        // A widget whose setup() has not run counts as visible.
        return config == null || config.isEnabled();
    }

    /**
     * Returns this widget's "is shown" property.
     *
     * @return the property or {@code null}
     */
    public ConfigProperty<Boolean> shownSetting() {
        // Null means no "is shown" property; subclasses override to expose one.
        return null;
    }

    /**
     * Called on a tick.
     *
     * @param inGame whether the widgets were rendered in game
     */
    public void onTick(boolean inGame) {}

    /**
     * Measures this widget's content box.
     *
     * @param context frame's screen context
     * @return {@code [width, height]}
     */
    public abstract float[] measure(ScreenContext context);

    /**
     * Draws this widget's content.
     *
     * @param context frame's screen context
     */
    public abstract void draw(ScreenContext context);
}
