/*
 * Hosts one Activity inside the game's screen class. The constructor attaches the activity, the
 * first init call lets it declare its document, and later callbacks go either to the activity or
 * to the document root from root(). Rendering places the root over the full screen, then draws a
 * hovered widget's tooltip on top. Keys reach the widget tree before the activity gets a turn.
 */
package de.alvera.labyshim.client.gui.screen.activity;

import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.key.InputType;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The bridge between an {@link Activity} and Minecraft's own window screen. It renders the
 * activity's document and forwards input and lifecycle events to it.
 */
public final class ActivityScreen extends class_437 {

    private final Activity activity;
    private boolean initialized;

    /**
     * Creates a screen for the given activity.
     *
     * @param activity the activity this screen hosts
     */
    public ActivityScreen(Activity activity) {
        // Every hosted activity gets this same fixed title.
        super(class_2561.method_43470("ChronoKit"));
        this.activity = activity;
        // From here on activity.screen() returns this screen; hosting the same activity in a
        // second screen would point it at that one instead.
        activity.attach(this);
    }

    /**
     * Returns the activity this screen hosts.
     *
     * @return the activity
     */
    public Activity activity() {
        return this.activity;
    }

    @Override
    protected void method_25426() {
        // The flag keeps initialize from running again on a later call to this method, which would
        // declare widgets into the same document a second time.
        if (!this.initialized) {
            this.initialized = true;
            this.activity.initialize(this.activity);
        }
    }

    @Override
    public void method_25393() {
        this.activity.tick();
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: no default background is drawn.
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        ScreenContext ctx = new ScreenContext(graphics, mouseX, mouseY, partialTick);
        // The screen's two size fields become the area that Activity.render places the document
        // over, starting at 0,0.
        this.activity.render(ctx, this.field_22789, this.field_22790);
        // Screen tooltip: hovered widget carrying one.
        AbstractWidget<?> hovered = this.activity.root().tooltipAt(mouseX, mouseY);
        // The tooltip is drawn after the document, and only when a widget is under the cursor and
        // carries tooltip text.
        if (hovered != null && hovered.getTooltip() != null)
            graphics.method_51447(this.field_22793, this.field_22793.method_1728(
                    hovered.getTooltip().text().vanilla(), 220), mouseX, mouseY);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        float mouseX = (float) event.comp_4798();
        float mouseY = (float) event.comp_4799();
        AbstractWidget<?> root = this.activity.root();
        // unfocusAll runs on the whole tree before each click is routed, so any focus that the
        // click handler sets is not cleared by it.
        root.unfocusAll(null);
        return root.mouseClicked(mouseX, mouseY, event.method_74245());
    }

    @Override
    public boolean method_25406(class_11909 event) {
        return this.activity.root()
                .mouseReleased((float) event.comp_4798(), (float) event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        return this.activity
                .root()
                .mouseDragged((float) event.comp_4798(), (float) event.comp_4799(), event.method_74245());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only the vertical scroll amount is passed on to the widgets.
        return this.activity.root().mouseScrolled((float) mouseX, (float) mouseY, (float) vertical);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Key.get turns an unmapped code into Key.NONE, so such presses still reach both handlers.
        Key key = Key.get(event.comp_4795());
        // Widgets first, the activity itself last.
        if (this.activity.root().keyPressed(key, InputType.ACTION)) return true;
        // Since the activity's default closes the screen on ESCAPE, a widget that consumes ESCAPE
        // keeps the screen open.
        return this.activity.keyPressed(key, InputType.ACTION);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Typed characters go only to the widget tree; the activity's keyPressed never sees them.
        return this.activity.root().charTyped(event.method_74226());
    }

    @Override
    public void method_29638(List<Path> paths) {
        this.activity.filesDropped(paths);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25432() {
        this.activity.onCloseScreen();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

}
