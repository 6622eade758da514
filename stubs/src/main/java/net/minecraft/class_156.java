// Stand-in for Minecraft 1.21.11's class_156 (util/Util): plain, called members only.
package net.minecraft;

public class class_156 {
    public static class_156.class_158 method_668() { return null; } // getOperatingSystem
    public static enum class_158 {
        ;
        public void method_672(java.io.File p0) { } // open
        public void method_673(java.net.URI p0) { } // open
    }
}
