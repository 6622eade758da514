package de.alvera.labyshim.client.gui.hud.hudwidget;

import de.alvera.labyshim.client.gui.hud.position.HudSize;
import de.alvera.labyshim.client.gui.screen.ScreenContext;

/**
 * A {@link HudWidget} that draws its whole content in {@link #render}: the one hook runs in both
 * frame passes — to {@linkplain RenderPhase#MEASURE size} the content and to {@linkplain
 * RenderPhase#RENDER paint} it.
 *
 * @param <T> widget config type
 */
public abstract class SimpleHudWidget<T extends HudWidgetConfig> extends HudWidget<T> {

    private final Class<T> configType;
    /**
     * One size instance is reused across passes, so measure() reads what the MEASURE render wrote.
     */
    private final HudSize size = new HudSize();

    protected SimpleHudWidget(String id, Class<T> configType) {
        super(id);
        this.configType = configType;
    }

    @Override
    protected T createConfig() {
        try {
            // The config type needs an accessible no-argument constructor; reflection failures
            // surface as IllegalStateException.
            return configType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Sizes this content in the {@link RenderPhase#MEASURE} pass and draws it in the {@link
     * RenderPhase#RENDER} pass.
     *
     * @param phase frame pass; only a {@linkplain RenderPhase#canRender() drawing} pass renders
     * @param context frame's screen context
     * @param editing editing flag, always {@code false} from this class
     * @param out the size the content's actual box is written to
     */
    public abstract void render(RenderPhase phase, ScreenContext context, boolean editing, HudSize out);

    @Override
    public float[] measure(ScreenContext context) {
        // The returned width and height are whatever render() wrote into the size during the
        // MEASURE pass.
        render(RenderPhase.MEASURE, context, false, size);
        return new float[] {size.getActualWidth(), size.getActualHeight()};
    }

    @Override
    public void draw(ScreenContext context) {
        // The size written here overwrites the measured values; it is not returned.
        render(RenderPhase.RENDER, context, false, size);
    }
}
