// Stand-in for Minecraft 1.21.11's class_1802 (item/Items): plain, called members only.
package net.minecraft;

public class class_1802 {
    public static class_1792 field_16998; // ?
    public static class_1792 field_20391; // STONE
    public static class_1792 field_22019; // ANCIENT_DEBRIS
    public static class_1792 field_22020; // ?
    public static class_1792 field_22021; // ?
    public static class_1792 field_23254; // ?
    public static class_1792 field_28659; // ?
    public static class_1792 field_29022; // DEEPSLATE_DIAMOND_ORE
    public static class_1792 field_42716; // ?
    public static class_1792 field_49814; // ?
    public static class_1792 field_8102; // ?
    public static class_1792 field_8137; // ?
    public static class_1792 field_8162; // AIR
    public static class_1792 field_8179; // ?
    public static class_1792 field_8184; // ?
    public static class_1792 field_8204; // ?
    public static class_1792 field_8207; // ?
    public static class_1792 field_8229; // ?
    public static class_1792 field_8279; // ?
    public static class_1792 field_8288; // ?
    public static class_1792 field_8367; // ?
    public static class_1792 field_8378; // ?
    public static class_1792 field_8399; // ?
    public static class_1792 field_8407; // ?
    public static class_1792 field_8423; // ?
    public static class_1792 field_8463; // ?
    public static class_1792 field_8477; // ?
    public static class_1792 field_8497; // ?
    public static class_1792 field_8547; // ?
    public static class_1792 field_8600; // ?
    public static class_1792 field_8648; // BAMBOO
    public static class_1792 field_8687; // ?
    public static class_1792 field_8741; // ?
    public static class_1792 field_8787; // DIAMOND_ORE
    public static class_1792 field_8833; // ?
    public static class_1792 field_8840; // DRAGON_EGG
    public static class_1792 field_8868; // ?
    public static class_1792 field_8884; // ?
}
