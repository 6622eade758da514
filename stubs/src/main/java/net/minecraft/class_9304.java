// Stand-in for Minecraft 1.21.11's class_9304 (component/type/ItemEnchantmentsComponent): plain, called members only.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Set;

public class class_9304 {
    public static final class_9304 field_49385 = new class_9304(new Object2IntLinkedOpenHashMap<>()); // DEFAULT
    private final Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels;

    public class_9304(Object2IntMap<class_6880<class_1887>> levels) { this.levels = new Object2IntLinkedOpenHashMap<>(levels); }

    public Set<Object2IntMap.Entry<class_6880<class_1887>>> method_57539() { return java.util.Collections.unmodifiableSet(levels.object2IntEntrySet()); } // getEnchantmentEntries
    public int method_57536(class_6880<class_1887> enchantment) { return levels.getInt(enchantment); } // getLevel
    public int method_57541() { return levels.size(); } // getSize
    public boolean method_57543() { return levels.isEmpty(); } // isEmpty
    @Override public String toString() { return "ItemEnchantments" + levels; }
}
