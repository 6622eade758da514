// Stand-in for Minecraft 1.21.11's class_337 (client/gui/hud/BossBarHud): plain, called members only.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The boss bars at the top of the screen, by bar UUID. */
public class class_337 {
    private final class_310 client;
    private final Map<UUID, class_345> field_2060 = new LinkedHashMap<>(); // bossBars

    public class_337(class_310 client) { this.client = client; }

    public Map<UUID, class_345> bars() { return field_2060; }

    public void render(class_332 context) {
        int y = 12;
        for (class_345 bar : field_2060.values()) {
            class_2561 name = bar.method_5414();
            // Draws names only; Minecraft also draws the bars.
            if (name != null) context.method_27534(client.field_1772, name, context.method_51421() / 2, y - 9, -1);
            y += 19;
        }
    }
}
