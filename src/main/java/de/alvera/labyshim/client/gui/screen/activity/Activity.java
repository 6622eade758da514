package de.alvera.labyshim.client.gui.screen.activity;

import de.alvera.labyshim.client.gui.lss.Stylesheet;
import de.alvera.labyshim.client.gui.screen.Parent;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.key.InputType;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

/**
 * Base of a document-driven screen. Override {@link #initialize(Parent)} to declare
 * the document; each {@link Activity} is hosted by one {@link ActivityScreen}.
 *
 * <p>An activity may be {@link Link @Link}ed to a stylesheet resource; it is loaded once and
 * attached to the document root.
 */
public abstract class Activity implements Parent {

    /**
     * Not final: reload() swaps in a fresh root, so callers should not cache the result of
     * document().
     */
    private DivWidget document = new DivWidget();
    private final Stylesheet stylesheet;
    private ActivityScreen screen;

    protected Activity() {
        Link link = getClass().getAnnotation(Link.class);
        this.stylesheet = link == null ? null : Stylesheet.load(link.value());
        this.document.setStylesheet(this.stylesheet);
    }

    /**
     * Override to declare the design.
     */
    public void initialize(Parent document) {
    }

    public DivWidget document() {
        return this.document;
    }

    /**
     * Discard & rebuild the document (it will still be tied to this activity).
     */
    public void reload() {
        this.document = new DivWidget();
        this.document.setStylesheet(this.stylesheet);
        // The activity, not the new root, is passed as the Parent, the same as on first
        // initialization.
        initialize(this);
    }

    /**
     * Tick the document.
     */
    public void tick() {
        this.document.tick();
    }

    /**
     * Handle a key press forwarded by the screen. Return {@code true} to mark it as consumed.
     * The default closes the screen on ESC.
     */
    public boolean keyPressed(Key key, InputType input) {
        if (key == Key.ESCAPE) {
            // Opening a null screen closes the current one. Returning true stops the key from
            // reaching anything else.
            class_310.method_1551().method_1507(null);
            return true;
        }
        return false;
    }

    /**
     * Listener called when the hosting screen is removed.
     */
    public void onCloseScreen() {}

    /**
     * Called when one or more files are dropped onto the window. The default does nothing.
     *
     * @param paths the dropped file paths
     */
    public void filesDropped(List<Path> paths) {}

    /**
     * Package-private: the ActivityScreen constructor sets this, so an activity knows its host
     * only after being wrapped.
     */
    void attach(ActivityScreen screen) {
        this.screen = screen;
    }

    /**
     * The {@link ActivityScreen} managing this activity, or {@code null} while it has no
     * attached window.
     *
     * @return the hosting screen, or {@code null} if not yet attached
     */
    public ActivityScreen screen() {
        return this.screen;
    }

    void render(ScreenContext ctx, int width, int height) {
        // The root is re-placed on every frame at the full window size, so a window resize needs
        // no extra handling.
        this.document.place(0, 0, width, height);
        this.document.render(ctx, null);
    }

    /**
     * Typed as AbstractWidget so the screen can dispatch input without depending on DivWidget.
     */
    AbstractWidget<?> root() {
        return this.document;
    }

}
