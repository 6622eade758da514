// Stand-in for Minecraft 1.21.11's class_1792 (item/Item): plain, called members only.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_1792 implements class_1935 {
    private final class_1793 settings;

    public class_1792(class_1793 settings) { this.settings = settings; }

    @Override public class_1792 method_8389() { return this; } // asItem
    /**
     * Stack size and durability are plain fields here, not default components as in the game, so
     * defaultComponents never lists them.
     */
    public int method_7882() { return settings.maxCount; } // getMaxCount
    public int method_7841() { return settings.maxDamage; } // getMaxDamage
    /** The components every stack of this item has unless the stack sets or removes them. */
    public Map<class_9331<?>, Object> defaultComponents() { return Collections.unmodifiableMap(settings.components); }

    public String method_7876() { // getTranslationKey
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
    public class_2561 method_63680() { // getName
        Object name = settings.components.get(class_9334.field_50239);
        return name instanceof class_2561 text ? text : class_2561.method_43471(method_7876());
    }
    /**
     * The stack is ignored here, while the game reads the name from the stack's item name
     * component.
     */
    public class_2561 method_7864(class_1799 stack) { return method_63680(); } // getName

    public static class_1792 method_7867(class_2248 block) { return block.method_8389(); } // fromBlock
    public static int method_7880(class_1792 item) { return item == null ? 0 : class_7923.field_41178.method_10206(item); } // getRawId
    public static class_1792 method_7875(int id) { return class_7923.field_41178.method_10200(id); } // byRawId
    @Override public String toString() { return class_7923.field_41178.method_10221(this).toString(); }

    public static class class_1793 { // Settings
        int maxCount = 64;
        int maxDamage;
        final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

        public class_1793 method_7889(int maxCount) { this.maxCount = maxCount; return this; } // maxCount
        public class_1793 method_7895(int maxDamage) { this.maxDamage = maxDamage; this.maxCount = 1; return this; } // maxDamage
        public <T> class_1793 method_57349(class_9331<T> type, T value) { components.put(type, value); return this; } // component
    }
}
