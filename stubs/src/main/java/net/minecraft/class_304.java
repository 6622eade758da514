// Stand-in for Minecraft 1.21.11's class_304 (client/option/KeyBinding): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A key binding: an action bound to a key, counting its presses until they are taken with wasPressed. */
public class class_304 implements Comparable<class_304> {
    private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, List<class_304>> KEY_TO_BINDINGS = new HashMap<>();
    private final String translationKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.category = category;
        KEYS_BY_ID.put(translationKey, this);
        setBoundKey(type.method_1447(code));
    }

    public class_304(String translationKey, int code, class_11900 category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    /** A press of the key: counts one press on each binding bound to it. */
    public static void onKeyPressed(class_3675.class_306 key) {
        for (class_304 binding : KEY_TO_BINDINGS.getOrDefault(key, List.of())) binding.timesPressed++;
    }

    public static void setKeyPressed(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : KEY_TO_BINDINGS.getOrDefault(key, List.of())) binding.method_23481(pressed);
    }

    /** Releases every binding and drops the presses not yet taken. */
    public static void unpressAll() {
        for (class_304 binding : KEYS_BY_ID.values()) {
            binding.pressed = false;
            binding.timesPressed = 0;
        }
    }

    public static class_304 byId(String translationKey) { return KEYS_BY_ID.get(translationKey); }

    /** Every binding made so far, the game's and the mods', in the order they were made. */
    public static class_304[] all() { return KEYS_BY_ID.values().toArray(new class_304[0]); }

    /**
     * This re-indexes the binding at once; the game's setter only stores the key, and lookup by
     * key follows when its key map is rebuilt.
     */
    public void setBoundKey(class_3675.class_306 key) {
        if (boundKey != null) KEY_TO_BINDINGS.getOrDefault(boundKey, new ArrayList<>()).remove(this);
        boundKey = key;
        KEY_TO_BINDINGS.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** Whether the key event is for the key this binding is bound to. */
    public boolean matchesKey(class_11908 input) {
        // Only field_1668 bindings match here; the game also matches a scancode binding by the
        // event's scancode.
        return boundKey.type() == class_3675.class_307.field_1668 && boundKey.code() == input.comp_4795();
    }

    public boolean method_1415() { return boundKey.equals(class_3675.UNKNOWN_KEY); } // isUnbound
    public class_11900 method_1423() { return category; } // getCategory
    public String method_1428() { return boundKey.method_1441(); } // getBoundKeyTranslationKey
    public String method_1431() { return translationKey; } // getTranslationKey
    public boolean method_1434() { return pressed; } // isPressed

    public boolean method_1436() { // wasPressed
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** A printable key reads as its character in capitals (Q), as the game shows it; other keys by their translation key. */
    public class_2561 method_16007() { // getBoundKeyLocalizedText
        String key = boundKey.method_1441(), name = key.substring(key.lastIndexOf('.') + 1);
        return boundKey.type() == class_3675.class_307.field_1668 && name.length() == 1
                ? class_2561.method_43470(name.toUpperCase(java.util.Locale.ROOT)) : class_2561.method_43471(key);
    }
    public void method_23481(boolean pressed) { this.pressed = pressed; } // setPressed

    @Override
    public int compareTo(class_304 other) {
        int byCategory = category.id().toString().compareTo(other.category.id().toString());
        return byCategory != 0 ? byCategory : translationKey.compareTo(other.translationKey);
    }

    /** A category of key bindings, as the controls screen groups them. */
    public static record class_11900(class_2960 id) {
        public static final class_11900 MOVEMENT = method_74698(class_2960.method_60655("minecraft", "movement"));
        public static final class_11900 GAMEPLAY = method_74698(class_2960.method_60655("minecraft", "gameplay"));
        public static final class_11900 INVENTORY = method_74698(class_2960.method_60655("minecraft", "inventory"));
        public static final class_11900 MULTIPLAYER = method_74698(class_2960.method_60655("minecraft", "multiplayer"));
        public static final class_11900 MISC = method_74698(class_2960.method_60655("minecraft", "misc"));
        public static final class_11900 field_63465 = method_74698(class_2960.method_60655("minecraft", "debug")); // DEBUG

        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); } // create
    }
}
