// Stand-in for Minecraft 1.21.11's class_1799 (item/ItemStack): plain, called members only.
package net.minecraft;

public class class_1799 implements class_9322 {
    public static com.mojang.serialization.Codec field_24671; // CODEC
    public static class_1799 field_8037; // EMPTY
    public boolean method_31573(class_6862 p0) { return false; } // isIn
    public boolean method_31574(class_1792 p0) { return false; } // isOf
    public java.util.Optional method_32347() { return null; } // getTooltipData
    public class_1799 method_46651(int p0) { return null; } // copyWithCount
    public Object method_57379(class_9331 p0, Object p1) { return null; } // set
    public class_1792 method_7909() { return null; } // getItem
    public int method_7914() { return 0; } // getMaxCount
    public int method_7919() { return 0; } // getDamage
    public int method_7936() { return 0; } // getMaxDamage
    public boolean method_7942() { return false; } // hasEnchantments
    public int method_7947() { return 0; } // getCount
    public boolean method_7958() { return false; } // hasGlint
    public boolean method_7960() { return false; } // isEmpty
    public boolean method_7963() { return false; } // isDamageable
    public class_2561 method_7964() { return null; } // getName
    public class_1799 method_7972() { return null; } // copy
    public static boolean method_7984(class_1799 p0, class_1799 p1) { return false; } // areItemsEqual
}
