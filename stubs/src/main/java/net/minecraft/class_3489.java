// Stand-in for Minecraft 1.21.11's class_3489 (registry/tag/ItemTags): plain, called members only.
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_42612 = of("axes"); // AXES
    public static final class_6862<class_1792> field_42613 = of("hoes"); // HOES
    public static final class_6862<class_1792> field_42615 = of("shovels"); // SHOVELS
    public static final class_6862<class_1792> field_63257 = of("spears"); // SPEARS

    private class_3489() { }

    private static class_6862<class_1792> of(String path) { return class_6862.method_40092(class_7923.ITEM_KEY, class_2960.method_60656(path)); }
}
