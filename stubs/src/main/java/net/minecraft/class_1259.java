// Stand-in for Minecraft 1.21.11's class_1259 (entity/boss/BossBar): plain, called members only.
package net.minecraft;

public abstract class class_1259 {
    public class_2561 method_5414() { return null; } // getName
}
