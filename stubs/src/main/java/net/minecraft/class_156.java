// Stand-in for Minecraft 1.21.11's class_156 (util/Util): plain, called members only.
package net.minecraft;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public class class_156 {
    public static class_158 method_668() { // getOperatingSystem
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? class_158.field_1133 : os.contains("mac") ? class_158.field_1137
                : os.contains("linux") || os.contains("unix") ? class_158.field_1135 : class_158.field_1134;
    }

    public enum class_158 { // OperatingSystem
        field_1135, // LINUX
        field_1134, // SOLARIS (other)
        field_1133, // WINDOWS
        field_1137; // OSX

        /** The stand-in opens nothing: it prints what the game would hand to the system's opener. */
        public void method_673(URI uri) { System.out.println("[open] " + uri); } // open
        public void method_672(File file) { method_673(file.toURI()); } // open
        public void method_669(String uri) { method_673(URI.create(uri)); } // open
    }
}
