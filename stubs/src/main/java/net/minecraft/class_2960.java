// Stand-in for Minecraft 1.21.11's class_2960 (util/Identifier): plain, called members only.
package net.minecraft;

public class class_2960 implements java.lang.Comparable {
    public static class_2960 method_12829(String p0) { return null; } // tryParse
    public String method_12832() { return null; } // getPath
    public String method_12836() { return null; } // getNamespace
    public static class_2960 method_60654(String p0) { return null; } // of
    public static class_2960 method_60655(String p0, String p1) { return null; } // of
    public static class_2960 method_60656(String p0) { return null; } // ofVanilla
}
