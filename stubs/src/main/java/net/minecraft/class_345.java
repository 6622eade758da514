// Stand-in for Minecraft 1.21.11's class_345 (client/gui/hud/ClientBossBar): plain, called members only.
package net.minecraft;

import java.util.UUID;

/** A boss bar the server showed: its id, name and fill. */
public class class_345 extends class_1259 {
    public class_345(UUID uuid, class_2561 name, float percent) {
        super(uuid, name);
        this.percent = percent;
    }
}
