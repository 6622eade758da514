// Stand-in for Minecraft 1.21.11's class_1799 (item/ItemStack): plain, called members only.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_1799 implements class_9322 {
    /** Reads a stack from NBT: {@code {id:"minecraft:…", count:N, components:{"minecraft:custom_name":…, "minecraft:custom_data":{…}}}}. */
    public static final Codec<class_1799> field_24671 = new Codec<>() { // CODEC
        @Override public <T> DataResult<class_1799> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof class_2487 tag)) return DataResult.error(() -> "Not a compound: " + input);
            class_2960 id = class_2960.method_12829(tag.method_68564("id", ""));
            if (id == null || !class_7923.field_41178.method_10250(id)) return DataResult.error(() -> "Unknown item: " + tag);
            // Any count is accepted and an air id gives an empty stack, unlike the game, whose
            // codec rejects air and counts outside 1 to 99.
            class_1799 stack = new class_1799(class_7923.field_41178.method_63535(id), tag.method_68083("count", 1));
            class_2487 components = tag.method_68568("components");
            for (String key : components.method_10541()) {
                class_2520 value = components.method_10580(key);
                // Only these three components are read and all others are dropped, unlike the
                // game, which decodes every component; a name that is not a string becomes literal
                // text of the tag's text form.
                switch (key.startsWith("minecraft:") ? key.substring(10) : key) {
                    case "custom_data" -> { if (value instanceof class_2487 c) stack.method_57379(class_9334.field_49628, class_9279.method_57456(c)); }
                    case "custom_name" -> stack.method_57379(class_9334.field_49631, class_2561.method_43470(value.method_68658().orElse(String.valueOf(value))));
                    case "item_name" -> stack.method_57379(class_9334.field_50239, class_2561.method_43470(value.method_68658().orElse(String.valueOf(value))));
                    default -> { }
                }
            }
            return DataResult.success(stack);
        }
    };
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0); // EMPTY

    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }
    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }
    public class_1799(class_6880<class_1792> item, int count) { this(item.comp_349(), count); }

    public class_1792 method_7909() { return method_7960() ? class_7923.field_41178.method_63535(class_2960.method_60656("air")) : item; } // getItem
    public class_6880<class_1792> method_41409() { return class_7923.field_41178.method_47983(method_7909()); } // getRegistryEntry
    public boolean method_7960() { // isEmpty
        return item == null || count <= 0 || item == class_7923.field_41178.method_63535(class_2960.method_60656("air"));
    }
    public int method_7947() { return method_7960() ? 0 : count; } // getCount
    public void method_7939(int count) { this.count = count; } // setCount
    public void method_7933(int amount) { this.count += amount; } // increment
    public void method_7934(int amount) { this.count -= amount; } // decrement
    /**
     * Reads the item's setting, unlike the game, which reads the stack's own max stack size
     * component.
     */
    public int method_7914() { return item == null ? 64 : item.method_7882(); } // getMaxCount
    public boolean method_7946() { return method_7914() > 1; } // isStackable
    public int method_7936() { return item == null ? 0 : item.method_7841(); } // getMaxDamage
    public boolean method_7963() { return method_7936() > 0; } // isDamageable
    public int method_7919() { return damage; } // getDamage
    /**
     * Damage is a field here, not the damage component, so it is clamped only at zero rather than
     * also at the max damage as in the game, and method_31577 ignores it when comparing stacks.
     */
    public void method_7974(int damage) { this.damage = Math.max(0, damage); } // setDamage
    public boolean method_7942() { // hasEnchantments
        class_9304 e = method_58694(class_9334.field_49633);
        return e != null && !e.method_57543();
    }
    /**
     * Ignores the glint override component, which the game checks before enchantments.
     */
    public boolean method_7958() { return method_7942(); } // hasGlint

    public boolean method_31574(class_1792 item) { return method_7909() == item; } // isOf
    public boolean method_31573(class_6862<class_1792> tag) { return class_7923.field_41178.inTag(method_7909(), tag); } // isIn
    public static boolean method_7984(class_1799 a, class_1799 b) { return a.method_31574(b.method_7909()); } // areItemsEqual
    public static boolean method_31577(class_1799 a, class_1799 b) { // areItemsAndComponentsEqual
        return a.method_31574(b.method_7909()) && a.merged().equals(b.merged());
    }
    public static boolean method_7973(class_1799 a, class_1799 b) { return a.method_7947() == b.method_7947() && method_31577(a, b); } // areEqual

    private Map<class_9331<?>, Object> merged() {
        Map<class_9331<?>, Object> all = new LinkedHashMap<>(item == null ? Map.of() : item.defaultComponents());
        all.putAll(components);
        all.values().removeIf(v -> v == null);
        return all;
    }
    @SuppressWarnings("unchecked")
    @Override public <T> T method_58694(class_9331<? extends T> type) { // get
        if (components.containsKey(type)) return (T) components.get(type);
        return item == null ? null : (T) item.defaultComponents().get(type);
    }
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) { // set
        T old = method_58694(type);
        components.put(type, value);
        return old;
    }
    public <T> T method_57381(class_9331<? extends T> type) { // remove
        T old = method_58694(type);
        components.put(type, null);
        return old;
    }

    /** The custom name if set, else the item's name. */
    public class_2561 method_7964() { // getName
        class_2561 custom = method_58694(class_9334.field_49631);
        if (custom != null) return custom;
        class_2561 name = method_58694(class_9334.field_50239);
        return name != null ? name : method_7909().method_7864(this);
    }
    /** Tooltip data a tooltip can draw (bundle contents); mixins may replace it. */
    public Optional<class_5632> method_32347() { // getTooltipData
        class_9276 bundle = method_58694(class_9334.field_49650);
        return Optional.ofNullable(bundle);
    }
    public class_1799 method_7972() { return method_7960() ? field_8037 : method_46651(count); } // copy
    public class_1799 method_46651(int count) { // copyWithCount
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }
    public class_1799 method_7971(int amount) { // split
        int n = Math.min(amount, method_7947());
        class_1799 part = method_46651(n);
        method_7934(n);
        return part;
    }
    @Override public String toString() { return method_7947() + " " + class_7923.field_41178.method_10221(method_7909()); }
}
