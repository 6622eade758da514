// Stand-in for Minecraft 1.21.11's class_11254 (?): plain, called members only.
package net.minecraft;

public class class_11254 {
    public int comp_4122; // ?
    public int comp_4123; // ?
    public int comp_4124; // ?
    public int comp_4125; // ?
    public class_8030 comp_4128; // ?
    public float comp_4133; // ?
    public class_8030 comp_4274; // ?
}
