// Stand-in for Minecraft 1.21.11's class_309 (client/Keyboard): plain, called members only.
package net.minecraft;

public class class_309 {
    public void method_1455(String p0) { } // setClipboard
    public String method_1460() { return null; } // getClipboard
    public void method_1466(long p0, int p1, int p2, int p3, int p4) { } // onKey
}
