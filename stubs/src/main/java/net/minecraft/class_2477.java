// Stand-in for Minecraft 1.21.11's class_2477 (util/Language): plain, called members only.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class class_2477 {
    private static volatile class_2477 instance = new class_2477.Table(new ConcurrentHashMap<>());

    public static class_2477 method_10517() { return instance; } // getInstance
    public static void method_29427(class_2477 language) { instance = language; } // setInstance

    public abstract String method_48307(String key, String fallback); // get
    public String method_4679(String key) { return method_48307(key, key); } // get
    public abstract boolean method_4678(String key); // hasTranslation
    public boolean method_29428() { return false; } // isRightToLeft

    /** The text's characters one by one with their styles, as drawing code reads them. */
    public class_5481 method_30934(class_5348 text) { // reorder
        // Section-sign formatting codes pass through here as plain characters, unlike Minecraft,
        // which turns them into style changes while visiting.
        return visitor -> {
            int[] index = {0};
            return text.method_27658((style, part) -> {
                for (int i = 0; i < part.length(); ) {
                    int cp = part.codePointAt(i);
                    if (!visitor.accept(index[0]++, style, cp)) return Optional.of(Boolean.FALSE);
                    i += Character.charCount(cp);
                }
                return Optional.empty();
            }, class_2583.field_24360).isEmpty();
        };
    }

    /** A language given as a table of keys and texts; the default one is empty, so keys show as they are. */
    public static class Table extends class_2477 {
        private final Map<String, String> entries;

        public Table(Map<String, String> entries) { this.entries = entries; }

        public Map<String, String> entries() { return entries; }
        @Override public String method_48307(String key, String fallback) { return entries.getOrDefault(key, fallback); }
        @Override public boolean method_4678(String key) { return entries.containsKey(key); }
    }
}
