// Stand-in for Minecraft 1.21.11's class_1074 (client/resource/language/I18n): plain, called members only.
package net.minecraft;

/** Translations: no language files are loaded, so a key stands for itself. */
public class class_1074 {
    /**
     * The game formats the args into the text; here they are ignored.
     */
    public static String method_4662(String key, Object... args) { return key; } // translate
    public static boolean method_4663(String key) { return false; } // hasTranslation
}
