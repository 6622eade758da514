// Stand-in for Minecraft 1.21.11's class_1259 (entity/boss/BossBar): plain, called members only.
package net.minecraft;

import java.util.UUID;

public abstract class class_1259 {
    private final UUID uuid;
    protected class_2561 name;
    public float percent = 1.0F;

    /**
     * Random UUID, empty name; Minecraft's constructor also demands colour and style.
     */
    protected class_1259() { this(UUID.randomUUID(), class_2561.method_43473()); }
    protected class_1259(UUID uuid, class_2561 name) { this.uuid = uuid; this.name = name; }

    public UUID getUuid() { return uuid; }
    public class_2561 method_5414() { return name; } // getName
    public void setName(class_2561 name) { this.name = name; }
}
