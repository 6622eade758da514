/*
 * Registers named keys with their GLFW codes and answers lookups by code, by name and by live
 * pressed state. Each constructor call puts the instance into BY_NAME and, for non-mouse keys,
 * into BY_ID, so the static constants fill both maps in declaration order as the class
 * initializes. MouseButton constants join BY_NAME only once that subclass is initialized, which
 * byName forces before searching. getName gives a display label while toString keeps the constant
 * name, and only the latter is what byName expects.
 */
package de.alvera.labyshim.client.gui.screen.key;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public class Key {

    /**
     * Both maps must be declared before the first constant, because the constructor writes into
     * them and a constant initialized earlier would find them still null.
     */
    private static final Map<String, Key> BY_NAME = new LinkedHashMap<>();
    private static final Map<Integer, Key> BY_ID = new LinkedHashMap<>();

    /**
     * NONE is created first, so BY_ID maps -1 to it and it heads values(); it is also the fallback
     * for every failed lookup.
     */
    public static final Key NONE = new Key("NONE", -1);

    // Letters A-Z
    public static final Key A = new Key("A", GLFW.GLFW_KEY_A);
    public static final Key B = new Key("B", GLFW.GLFW_KEY_B);
    public static final Key C = new Key("C", GLFW.GLFW_KEY_C);
    public static final Key D = new Key("D", GLFW.GLFW_KEY_D);
    public static final Key E = new Key("E", GLFW.GLFW_KEY_E);
    public static final Key F = new Key("F", GLFW.GLFW_KEY_F);
    public static final Key G = new Key("G", GLFW.GLFW_KEY_G);
    public static final Key H = new Key("H", GLFW.GLFW_KEY_H);
    public static final Key I = new Key("I", GLFW.GLFW_KEY_I);
    public static final Key J = new Key("J", GLFW.GLFW_KEY_J);
    public static final Key K = new Key("K", GLFW.GLFW_KEY_K);
    public static final Key L = new Key("L", GLFW.GLFW_KEY_L);
    public static final Key M = new Key("M", GLFW.GLFW_KEY_M);
    public static final Key N = new Key("N", GLFW.GLFW_KEY_N);
    public static final Key O = new Key("O", GLFW.GLFW_KEY_O);
    public static final Key P = new Key("P", GLFW.GLFW_KEY_P);
    public static final Key Q = new Key("Q", GLFW.GLFW_KEY_Q);
    public static final Key R = new Key("R", GLFW.GLFW_KEY_R);
    public static final Key S = new Key("S", GLFW.GLFW_KEY_S);
    public static final Key T = new Key("T", GLFW.GLFW_KEY_T);
    public static final Key U = new Key("U", GLFW.GLFW_KEY_U);
    public static final Key V = new Key("V", GLFW.GLFW_KEY_V);
    public static final Key W = new Key("W", GLFW.GLFW_KEY_W);
    public static final Key X = new Key("X", GLFW.GLFW_KEY_X);
    public static final Key Y = new Key("Y", GLFW.GLFW_KEY_Y);
    public static final Key Z = new Key("Z", GLFW.GLFW_KEY_Z);

    // Top-row digits (vs. numpad variants below)
    public static final Key NUM0 = new Key("NUM0", GLFW.GLFW_KEY_0);
    public static final Key NUM1 = new Key("NUM1", GLFW.GLFW_KEY_1);
    public static final Key NUM2 = new Key("NUM2", GLFW.GLFW_KEY_2);
    public static final Key NUM3 = new Key("NUM3", GLFW.GLFW_KEY_3);
    public static final Key NUM4 = new Key("NUM4", GLFW.GLFW_KEY_4);
    public static final Key NUM5 = new Key("NUM5", GLFW.GLFW_KEY_5);
    public static final Key NUM6 = new Key("NUM6", GLFW.GLFW_KEY_6);
    public static final Key NUM7 = new Key("NUM7", GLFW.GLFW_KEY_7);
    public static final Key NUM8 = new Key("NUM8", GLFW.GLFW_KEY_8);
    public static final Key NUM9 = new Key("NUM9", GLFW.GLFW_KEY_9);

    // Numpad digits
    public static final Key NUMPAD0 = new Key("NUMPAD0", GLFW.GLFW_KEY_KP_0);
    public static final Key NUMPAD1 = new Key("NUMPAD1", GLFW.GLFW_KEY_KP_1);
    public static final Key NUMPAD2 = new Key("NUMPAD2", GLFW.GLFW_KEY_KP_2);
    public static final Key NUMPAD3 = new Key("NUMPAD3", GLFW.GLFW_KEY_KP_3);
    public static final Key NUMPAD4 = new Key("NUMPAD4", GLFW.GLFW_KEY_KP_4);
    public static final Key NUMPAD5 = new Key("NUMPAD5", GLFW.GLFW_KEY_KP_5);
    public static final Key NUMPAD6 = new Key("NUMPAD6", GLFW.GLFW_KEY_KP_6);
    public static final Key NUMPAD7 = new Key("NUMPAD7", GLFW.GLFW_KEY_KP_7);
    public static final Key NUMPAD8 = new Key("NUMPAD8", GLFW.GLFW_KEY_KP_8);
    public static final Key NUMPAD9 = new Key("NUMPAD9", GLFW.GLFW_KEY_KP_9);

    // Function keys F1-F25 (to cover GLFW's full range)
    public static final Key F1 = new Key("F1", GLFW.GLFW_KEY_F1);
    public static final Key F2 = new Key("F2", GLFW.GLFW_KEY_F2);
    public static final Key F3 = new Key("F3", GLFW.GLFW_KEY_F3);
    public static final Key F4 = new Key("F4", GLFW.GLFW_KEY_F4);
    public static final Key F5 = new Key("F5", GLFW.GLFW_KEY_F5);
    public static final Key F6 = new Key("F6", GLFW.GLFW_KEY_F6);
    public static final Key F7 = new Key("F7", GLFW.GLFW_KEY_F7);
    public static final Key F8 = new Key("F8", GLFW.GLFW_KEY_F8);
    public static final Key F9 = new Key("F9", GLFW.GLFW_KEY_F9);
    public static final Key F10 = new Key("F10", GLFW.GLFW_KEY_F10);
    public static final Key F11 = new Key("F11", GLFW.GLFW_KEY_F11);
    public static final Key F12 = new Key("F12", GLFW.GLFW_KEY_F12);
    public static final Key F13 = new Key("F13", GLFW.GLFW_KEY_F13);
    public static final Key F14 = new Key("F14", GLFW.GLFW_KEY_F14);
    public static final Key F15 = new Key("F15", GLFW.GLFW_KEY_F15);
    public static final Key F16 = new Key("F16", GLFW.GLFW_KEY_F16);
    public static final Key F17 = new Key("F17", GLFW.GLFW_KEY_F17);
    public static final Key F18 = new Key("F18", GLFW.GLFW_KEY_F18);
    public static final Key F19 = new Key("F19", GLFW.GLFW_KEY_F19);
    public static final Key F20 = new Key("F20", GLFW.GLFW_KEY_F20);
    public static final Key F21 = new Key("F21", GLFW.GLFW_KEY_F21);
    public static final Key F22 = new Key("F22", GLFW.GLFW_KEY_F22);
    public static final Key F23 = new Key("F23", GLFW.GLFW_KEY_F23);
    public static final Key F24 = new Key("F24", GLFW.GLFW_KEY_F24);
    public static final Key F25 = new Key("F25", GLFW.GLFW_KEY_F25);

    // Navigation / action keys
    public static final Key ESCAPE = new Key("ESCAPE", GLFW.GLFW_KEY_ESCAPE);
    public static final Key ENTER = new Key("ENTER", GLFW.GLFW_KEY_ENTER);
    public static final Key TAB = new Key("TAB", GLFW.GLFW_KEY_TAB);
    public static final Key BACK = new Key("BACK", GLFW.GLFW_KEY_BACKSPACE); // backspace
    public static final Key INSERT = new Key("INSERT", GLFW.GLFW_KEY_INSERT);
    public static final Key DELETE = new Key("DELETE", GLFW.GLFW_KEY_DELETE);
    public static final Key ARROW_RIGHT = new Key("ARROW_RIGHT", GLFW.GLFW_KEY_RIGHT);
    public static final Key ARROW_LEFT = new Key("ARROW_LEFT", GLFW.GLFW_KEY_LEFT);
    public static final Key ARROW_DOWN = new Key("ARROW_DOWN", GLFW.GLFW_KEY_DOWN);
    public static final Key ARROW_UP = new Key("ARROW_UP", GLFW.GLFW_KEY_UP);
    public static final Key PAGE_UP = new Key("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP);
    public static final Key PAGE_DOWN = new Key("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN);
    public static final Key HOME = new Key("HOME", GLFW.GLFW_KEY_HOME);
    public static final Key END = new Key("END", GLFW.GLFW_KEY_END);
    public static final Key CAPS_LOCK = new Key("CAPS_LOCK", GLFW.GLFW_KEY_CAPS_LOCK);
    public static final Key SCROLL_LOCK = new Key("SCROLL_LOCK", GLFW.GLFW_KEY_SCROLL_LOCK);
    public static final Key NUM_LOCK = new Key("NUM_LOCK", GLFW.GLFW_KEY_NUM_LOCK);
    public static final Key PRINT = new Key("PRINT", GLFW.GLFW_KEY_PRINT_SCREEN);
    public static final Key PAUSE = new Key("PAUSE", GLFW.GLFW_KEY_PAUSE);

    // Punctuation / symbols (US-layout names)
    public static final Key SPACE = new Key("SPACE", GLFW.GLFW_KEY_SPACE);
    public static final Key APOSTROPHE = new Key("APOSTROPHE", GLFW.GLFW_KEY_APOSTROPHE);
    public static final Key COMMA = new Key("COMMA", GLFW.GLFW_KEY_COMMA);
    public static final Key MINUS = new Key("MINUS", GLFW.GLFW_KEY_MINUS);
    public static final Key PERIOD = new Key("PERIOD", GLFW.GLFW_KEY_PERIOD);
    public static final Key SLASH = new Key("SLASH", GLFW.GLFW_KEY_SLASH);
    public static final Key SEMICOLON = new Key("SEMICOLON", GLFW.GLFW_KEY_SEMICOLON);
    public static final Key EQUAL = new Key("EQUAL", GLFW.GLFW_KEY_EQUAL);
    public static final Key BRACKET_LEFT = new Key("BRACKET_LEFT", GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final Key BACKSLASH = new Key("BACKSLASH", GLFW.GLFW_KEY_BACKSLASH);
    public static final Key BRACKET_RIGHT = new Key("BRACKET_RIGHT", GLFW.GLFW_KEY_RIGHT_BRACKET);
    public static final Key GRAVE = new Key("GRAVE", GLFW.GLFW_KEY_GRAVE_ACCENT);
    public static final Key WORLD_1 = new Key("WORLD_1", GLFW.GLFW_KEY_WORLD_1);
    public static final Key WORLD_2 = new Key("WORLD_2", GLFW.GLFW_KEY_WORLD_2);

    // Numpad operators / modifiers
    public static final Key NUMPAD_DECIMAL = new Key("NUMPAD_DECIMAL", GLFW.GLFW_KEY_KP_DECIMAL);
    public static final Key NUMPAD_DIVIDE = new Key("NUMPAD_DIVIDE", GLFW.GLFW_KEY_KP_DIVIDE);
    public static final Key NUMPAD_MULTIPLY = new Key("NUMPAD_MULTIPLY", GLFW.GLFW_KEY_KP_MULTIPLY);
    public static final Key NUMPAD_SUBTRACT = new Key("NUMPAD_SUBTRACT", GLFW.GLFW_KEY_KP_SUBTRACT);
    public static final Key NUMPAD_ADD = new Key("NUMPAD_ADD", GLFW.GLFW_KEY_KP_ADD);
    public static final Key NUMPAD_ENTER = new Key("NUMPAD_ENTER", GLFW.GLFW_KEY_KP_ENTER);
    public static final Key NUMPAD_EQUAL = new Key("NUMPAD_EQUAL", GLFW.GLFW_KEY_KP_EQUAL);

    // Modifier keys
    public static final Key L_SHIFT = new Key("L_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT);
    public static final Key L_CONTROL = new Key("L_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL);
    public static final Key L_ALT = new Key("L_ALT", GLFW.GLFW_KEY_LEFT_ALT);
    public static final Key L_WIN = new Key("L_WIN", GLFW.GLFW_KEY_LEFT_SUPER);
    public static final Key R_SHIFT = new Key("R_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT);
    public static final Key R_CONTROL = new Key("R_CONTROL", GLFW.GLFW_KEY_RIGHT_CONTROL);
    public static final Key R_ALT = new Key("R_ALT", GLFW.GLFW_KEY_RIGHT_ALT);
    public static final Key R_WIN = new Key("R_WIN", GLFW.GLFW_KEY_RIGHT_SUPER);
    public static final Key MENU = new Key("MENU", GLFW.GLFW_KEY_MENU);

    /**
     * The constant name, used as the BY_NAME key and returned by name() and toString().
     */
    private final String name;
    /**
     * A GLFW key code for keyboard keys, a GLFW mouse button index for MouseButton, or -1 for
     * NONE.
     */
    private final int    id;

    /**
     * Protected so MouseButton can extend it; registration happens here, so every instance,
     * including one a subclass creates, is added to BY_NAME, where a later instance with the same
     * name replaces the earlier one.
     */
    protected Key(String name, int id) {
        this.name = name;
        this.id = id;
        BY_NAME.put(name, this);
        // Mouse buttons stay out of BY_ID because their indices 0 to 4 are a separate range from
        // key codes; with them included, Key.get(0) would return MouseButton.LEFT instead of NONE.
        // putIfAbsent lets the first key declared for a code win.
        if (!(this instanceof MouseButton))
            BY_ID.putIfAbsent(id, this);
    }

    public String name() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    /**
     * NONE and any other negative id report false without querying GLFW; otherwise the key state
     * is read from GLFW for the client's window handle.
     */
    public boolean isPressed() {
        if (this.id < 0)
            return false;
        return GLFW.glfwGetKey(class_310.method_1551().method_22683().method_4490(), this.id) == GLFW.GLFW_PRESS;
    }

    /**
     * Example: Key.get(GLFW.GLFW_KEY_A) returns A, while a code that no constant uses, or a mouse
     * button index such as 0, returns NONE.
     */
    public static Key get(int keyId) {
        return BY_ID.getOrDefault(keyId, NONE);
    }

    /**
     * Null maps to NONE; other input is trimmed and upper-cased with the root locale before the
     * map lookup, and a miss also gives NONE.
     */
    public static Key byName(String value) {
        if (value == null)
            return NONE;

        // Touch MouseButton so its constants are registered in BY_NAME.
        MouseButton.LEFT.getId();
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // The longer MOUSE_BUTTON_ prefix is checked first because it also starts with MOUSE_; the
        // other order would turn MOUSE_BUTTON_LEFT into BUTTON_LEFT and miss. Example: "
        // mouse_button_left " becomes MOUSE_BUTTON_LEFT, then LEFT, giving MouseButton.LEFT, while
        // "mouse_4" becomes 4 and gives NONE.
        if (normalized.startsWith("MOUSE_BUTTON_")) {
            normalized = normalized.substring("MOUSE_BUTTON_".length());
        } else if (normalized.startsWith("MOUSE_")) {
            normalized = normalized.substring("MOUSE_".length());
        }
        return BY_NAME.getOrDefault(normalized, NONE);
    }

    /**
     * Returns the live view of BY_NAME in insertion order, NONE first; mouse buttons appear only
     * once MouseButton has been initialized, for example by an earlier byName call.
     */
    public static Collection<Key> values() {
        return BY_NAME.values();
    }

    public String getName() {
        if (this == NONE)
            return "—";

        // Ids of 32 and up ask GLFW for the current layout's name for the key, upper-cased; lower
        // ids, and keys for which GLFW gives null or blank text, fall through to the constant
        // name.
        String keyName = this.id >= 32 ? GLFW.glfwGetKeyName(this.id, 0) : null;
        if (keyName != null && !keyName.isBlank())
            return keyName.toUpperCase(Locale.ROOT);

        // Underscores become spaces, so ARROW_UP shows as ARROW UP; such labels do not round-trip
        // through byName, which would look up ARROW UP and return NONE.
        return this.name.replace('_', ' ');
    }

    /**
     * Returns the registry name rather than getName's label, so Key.byName(key.toString()) gives
     * back the same key for each constant declared here and in MouseButton.
     */
    @Override
    public String toString() {
        return this.name;
    }

}
