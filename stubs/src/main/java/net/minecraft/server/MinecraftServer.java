// Stand-in for Minecraft 1.21.11's net.minecraft.server.MinecraftServer: plain, called members only.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_4093;
import net.minecraft.class_5321;

public abstract class MinecraftServer extends class_4093 {
    protected final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();

    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); } // getWorld
    /**
     * The game's server has no such method; it creates its own worlds at startup.
     */
    public void addWorld(class_5321<class_1937> key, class_3218 world) { worlds.put(key, world); }
}
