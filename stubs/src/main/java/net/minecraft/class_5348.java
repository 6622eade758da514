// Stand-in for Minecraft 1.21.11's class_5348 (text/StringVisitable): plain, called members only.
package net.minecraft;

public interface class_5348 {
    default java.util.Optional method_27658(class_5348.class_5246 p0, class_2583 p1) { return null; } // visit
    static class_5348 method_29431(String p0, class_2583 p1) { return null; } // styled
    static class_5348 method_29432(java.util.List p0) { return null; } // concat
    static class_5348 method_29433(class_5348[] p0) { return null; } // concat
    public static interface class_5246 {
    }
}
