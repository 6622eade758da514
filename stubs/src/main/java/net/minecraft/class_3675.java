// Stand-in for Minecraft 1.21.11's class_3675 (client/util/InputUtil): plain, called members only.
package net.minecraft;

public class class_3675 {
    public static boolean method_15987(long p0, int p1) { return false; } // isKeyPressed
    public static class class_306 {
        public String method_1441() { return null; } // getTranslationKey
    }
    public static enum class_307 {
        field_1668;
        public class_3675.class_306 method_1447(int p0) { return null; } // createFromCode
    }
}
