// Stand-in for Minecraft 1.21.11's class_362 (client/gui/AbstractParentElement): plain, called members only.
package net.minecraft;

/** A parent element: passes input to the child under the mouse or to the focused child. */
public abstract class class_362 implements class_4069 {
    private class_364 focused;
    private boolean dragging;
    private boolean focusedSelf;

    @Override public class_364 method_25399() { return focused; } // getFocused

    @Override
    public void method_25395(class_364 element) { // setFocused
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    @Override public void method_25365(boolean focused) { focusedSelf = focused; }
    @Override public boolean method_25370() { return focusedSelf; }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : method_25396()) {
            if (child.method_25405(click.comp_4798(), click.comp_4799()) && child.method_25402(click, doubled)) {
                method_25395(child);
                if (click.method_74245() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0) dragging = false;
        return focused != null && focused.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return focused != null && dragging && click.method_74245() == 0 && focused.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : method_25396())
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        return false;
    }

    @Override public boolean method_25404(class_11908 input) { return focused != null && focused.method_25404(input); }
    @Override public boolean method_16803(class_11908 input) { return focused != null && focused.method_16803(input); }
    @Override public boolean method_25400(class_11905 input) { return focused != null && focused.method_25400(input); }
}
