// Stand-in for Minecraft 1.21.11's class_312 (client/Mouse): plain, called members only.
package net.minecraft;

/** The mouse: position in scaled screen coordinates, buttons and scrolling, for the open screen or the key bindings. */
public class class_312 {
    private final class_310 field_1779; // client
    private double field_1789; // cursorDeltaX
    private double field_1787; // cursorDeltaY
    public double x, y;
    private int activeButton = -1;

    public class_312(class_310 client) { this.field_1779 = client; }

    /** The cursor moved: drags on the open screen while a button is held, else turns into look movement. */
    public void onCursorPos(long window, double x, double y) {
        class_437 screen = field_1779.field_1755;
        if (screen != null && activeButton != -1) {
            screen.method_25403(new class_11909(x, y, new class_11910(activeButton, 0)), x - this.x, y - this.y);
        } else if (screen == null) {
            field_1789 += x - this.x;
            field_1787 += y - this.y;
        }
        this.x = x;
        this.y = y;
    }

    /** A button event; action 1 is a press, 0 a release. */
    public void method_1601(long window, class_11910 input, int action) { // onMouseButton
        boolean press = action == 1;
        class_437 screen = field_1779.field_1755;
        if (screen != null) {
            class_11909 click = new class_11909(x, y, input);
            if (press) {
                activeButton = input.comp_4801();
                screen.method_25402(click, false);
            } else {
                activeButton = -1;
                screen.method_25406(click);
            }
        } else {
            class_3675.class_306 key = class_3675.class_307.MOUSE.method_1447(input.comp_4801());
            class_304.setKeyPressed(key, press);
            if (press) class_304.onKeyPressed(key);
        }
    }

    public void method_1598(long window, double horizontal, double vertical) { // onMouseScroll
        class_437 screen = field_1779.field_1755;
        // With no screen open the scroll is dropped in this stub, unlike Minecraft, which moves
        // the selected hotbar slot.
        if (screen != null) screen.method_25401(x, y, horizontal, vertical);
    }

    /** Applies the movement gathered since the last update; there is no camera to turn, so it is dropped. */
    public void method_1606(double timeDelta) { // updateMouse
        field_1789 = 0;
        field_1787 = 0;
    }
}
