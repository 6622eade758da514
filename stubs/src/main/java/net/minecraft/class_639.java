// Stand-in for Minecraft 1.21.11's class_639 (client/network/ServerAddress): plain, called members only.
package net.minecraft;

public class class_639 {
    public static class_639 method_2950(String p0) { return null; } // parse
    public String method_2952() { return null; } // getAddress
    public int method_2954() { return 0; } // getPort
}
