// Stand-in for Minecraft 1.21.11's class_309 (client/Keyboard): plain, called members only.
package net.minecraft;

/** The keyboard: passes key and character events to the open screen, else to the key bindings. */
public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    public class_309(class_310 client) { this.client = client; }

    public void method_1455(String text) { clipboard = text == null ? "" : text; } // setClipboard
    public String method_1460() { return clipboard; } // getClipboard

    /** A key event; action 1 is a press, 2 a repeat, 0 a release. */
    public void method_1466(long window, int action, class_11908 input) { // onKey
        int code = input.comp_4795();
        class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(code);
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action != 0) screen.method_25404(input);
            else screen.method_16803(input);
        } else {
            class_304.setKeyPressed(key, action != 0);
            if (action == 1) {
                class_304.onKeyPressed(key);
                if (code == 290) client.field_1690.field_1842 = !client.field_1690.field_1842; // F1 hides the HUD
                if (code == 292) client.field_61504.shown = !client.field_61504.shown; // F3
            }
        }
    }

    /** A typed character, for the open screen. */
    public void onChar(long window, class_11905 input) {
        if (client.field_1755 != null) client.field_1755.method_25400(input);
    }
}
