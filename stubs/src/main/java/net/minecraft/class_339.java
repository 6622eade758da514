// Stand-in for Minecraft 1.21.11's class_339 (client/gui/widget/ClickableWidget): plain, called members only.
package net.minecraft;

/** A widget: a box on the screen with a message, clickable while active and visible. */
public abstract class class_339 implements class_4068, class_364, class_8021 {
    protected int x, y, width, height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;
    protected boolean hovered;
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        if (!field_22764) return;
        hovered = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
        if (hovered && tooltip != null) context.method_51438(class_310.method_1551().field_1772, tooltip.text, mouseX, mouseY);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta); // renderWidget

    /** A click on the widget; the widget decides what it does. */
    public void onClick(class_11909 click, boolean doubled) {
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) { // mouseClicked
        // Any mouse button counts and no sound plays; Minecraft takes only valid buttons and plays
        // a click sound.
        if (!field_22763 || !field_22764 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        onClick(click, doubled);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) { // isMouseOver
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override public void method_25365(boolean focused) { this.focused = focused; } // setFocused
    @Override public boolean method_25370() { return focused; } // isFocused
    public void method_25355(class_2561 message) { this.message = message; } // setMessage
    public class_2561 method_25369() { return message; } // getMessage
    public void method_25358(int width) { this.width = width; } // setWidth
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; } // setTooltip
    protected void method_37021(class_6382 builder) { } // appendDefaultNarrations
    protected abstract void method_47399(class_6382 builder); // appendClickableNarrations
    @Override public void method_46421(int x) { this.x = x; } // setX
    @Override public void method_46419(int y) { this.y = y; } // setY
    @Override public int method_46426() { return x; } // getX
    @Override public int method_46427() { return y; } // getY
}
