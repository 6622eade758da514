// Stand-in for Minecraft 1.21.11's class_11256 (?): plain, called members only.
package net.minecraft;

public class class_11256 {
    public int comp_4122() { return 0; } // ?
    public int comp_4123() { return 0; } // ?
    public int comp_4124() { return 0; } // ?
    public int comp_4125() { return 0; } // ?
    public class_8030 comp_4128() { return null; } // ?
    public float comp_4133() { return 0; } // ?
    public static class_8030 method_71535(int p0, int p1, int p2, int p3, class_8030 p4) { return null; } // ?
}
