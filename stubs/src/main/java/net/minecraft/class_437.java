// Stand-in for Minecraft 1.21.11's class_437 (client/gui/screen/Screen): plain, called members only.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A screen: title, size, its child widgets (drawn and given input) and the hooks subclasses fill in. */
public abstract class class_437 extends class_362 implements class_4068 {
    public final class_2561 field_22785; // title
    public class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    public class_327 field_22793; // textRenderer
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; } // getTitle

    /** Opens the screen at the given size: clears the children and builds them anew. */
    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25395(null);
        method_25426();
    }

    protected void method_25426() { } // init

    @Override public List<? extends class_364> method_25396() { return children; } // children

    public <T extends class_364 & class_4068> T method_37063(T child) { // addDrawableChild
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected void method_37067() { // clearChildren
        children.clear();
        drawables.clear();
    }

    /** Draws the background, then the screen. */
    public void renderWithTooltip(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Draws nothing here; Minecraft's screens draw a blurred or darkened background by default.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { } // renderBackground

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        // Only Esc is handled here; Minecraft's screens also move focus with Tab and arrow keys.
        if (input.method_74230() && method_25422()) {
            method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    public void method_25393() { } // tick
    public void method_25419() { field_22787.method_1507(null); } // close
    public void method_25432() { } // removed
    public void method_49589() { } // onDisplayed
    public boolean method_25421() { return true; } // shouldPause
    public boolean method_25422() { return true; } // shouldCloseOnEsc
    public void method_29638(List<Path> paths) { } // filesDragged
}
