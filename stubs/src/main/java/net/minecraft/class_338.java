// Stand-in for Minecraft 1.21.11's class_338 (client/gui/hud/ChatHud): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The chat: its lines (newest first), the messages the player sent, and the recent lines it shows. */
public class class_338 {
    private static final int MAX_LINES = 100;
    private final class_310 client;
    private final List<class_303> field_2061 = new ArrayList<>(); // messages
    private final List<String> sentHistory = new ArrayList<>();
    /** Called with every line the chat takes in, after the mod had its say. */
    public Consumer<class_2561> lineListener;

    public class_338(class_310 client) { this.client = client; }

    public void method_1812(class_2561 message) { method_44811(message, null, null); } // addMessage

    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) { // addMessage
        field_2061.add(0, new class_303(client.field_1705.ticks(), message, signature, indicator));
        while (field_2061.size() > MAX_LINES) field_2061.remove(field_2061.size() - 1);
        if (lineListener != null) lineListener.accept(message);
    }

    public List<class_303> lines() { return field_2061; }

    public void method_1803(String message) { // addToMessageHistory
        if (sentHistory.isEmpty() || !sentHistory.get(sentHistory.size() - 1).equals(message)) sentHistory.add(message);
    }

    public List<String> sentHistory() { return sentHistory; }

    /** Rebuilds the shown lines from the kept ones; they are read afresh on each render, so nothing is left to do. */
    public void method_1817() { } // reset

    public static int method_1806(double widthOption) { return (int) Math.floor(widthOption * 280.0 + 40.0); } // getWidth
    public static int method_1818(double heightOption) { return (int) Math.floor(heightOption * 160.0 + 20.0); } // getHeight

    /** Draws the lines of the last 10 seconds, or all that fit while the chat screen is open. */
    public void render(class_332 context, int currentTick, boolean focused) {
        int fit = method_1818(focused ? 1.0 : client.field_1690.method_41801().method_41753()) / 9;
        int shown = 0;
        for (class_303 line : field_2061) {
            if (shown >= fit || !focused && currentTick - line.comp_892() >= 200) break;
            // Lines are drawn unwrapped and without fading; Minecraft splits them to chat width
            // and fades old ones.
            context.method_51439(client.field_1772, line.comp_893(), 4, context.method_51443() - 40 - shown * 9, -1, true);
            shown++;
        }
    }
}
