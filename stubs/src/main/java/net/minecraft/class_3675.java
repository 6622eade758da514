// Stand-in for Minecraft 1.21.11's class_3675 (client/util/InputUtil): plain, called members only.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** Keys and the keyboard state: which GLFW key codes are held down right now (as GLFW answers). */
public class class_3675 {
    private static final Map<Integer, String> NAMES = Map.ofEntries(Map.entry(32, "space"), Map.entry(39, "apostrophe"),
            Map.entry(44, "comma"), Map.entry(45, "minus"), Map.entry(46, "period"), Map.entry(47, "slash"),
            Map.entry(256, "escape"), Map.entry(257, "enter"), Map.entry(258, "tab"), Map.entry(259, "backspace"),
            Map.entry(260, "insert"), Map.entry(261, "delete"), Map.entry(262, "right"), Map.entry(263, "left"),
            Map.entry(264, "down"), Map.entry(265, "up"), Map.entry(268, "home"), Map.entry(269, "end"),
            Map.entry(280, "caps.lock"), Map.entry(335, "keypad.enter"), Map.entry(340, "left.shift"),
            Map.entry(341, "left.control"), Map.entry(342, "left.alt"), Map.entry(344, "right.shift"),
            Map.entry(345, "right.control"), Map.entry(346, "right.alt"));
    public static final class_306 UNKNOWN_KEY = class_307.field_1668.method_1447(-1);

    public static boolean method_15987(class_1041 window, int code) { // isKeyPressed
        return GLFW.glfwGetKey(window.method_4490(), code) == GLFW.GLFW_PRESS;
    }

    /** A key or mouse button. */
    public static final class class_306 {
        private final class_307 type;
        private final int code;
        private final String translationKey;

        private class_306(class_307 type, int code, String translationKey) {
            this.type = type;
            this.code = code;
            this.translationKey = translationKey;
        }

        public String method_1441() { return translationKey; } // getTranslationKey

        public class_307 type() { return type; }

        public int code() { return code; }

        @Override public String toString() { return translationKey; }
    }

    /** Keyboard keys or mouse buttons. */
    public static enum class_307 {
        field_1668("key.keyboard"), // KEYSYM
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, class_306> keys = new HashMap<>();

        class_307(String prefix) { this.prefix = prefix; }

        public synchronized class_306 method_1447(int code) { // createFromCode
            class_306 key = keys.get(code);
            if (key == null) keys.put(code, key = new class_306(this, code, prefix + "." + name(code)));
            return key;
        }

        private String name(int code) {
            if (this == MOUSE) return code == 0 ? "left" : code == 1 ? "right" : code == 2 ? "middle" : String.valueOf(code + 1);
            if (code >= 65 && code <= 90 || code >= 48 && code <= 57) return String.valueOf((char) Character.toLowerCase(code));
            if (code >= 290 && code <= 314) return "f" + (code - 289);
            // Any keyboard code outside this short table, such as keypad digits, brackets or
            // semicolon, gets "unknown" here, unlike Minecraft, which names many more keys and
            // gives a code it has no name for "key.keyboard." plus the number.
            return NAMES.getOrDefault(code, "unknown");
        }
    }
}
