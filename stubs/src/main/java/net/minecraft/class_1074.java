// Stand-in for Minecraft 1.21.11's class_1074 (client/resource/language/I18n): plain, called members only.
package net.minecraft;

public class class_1074 {
    public static String method_4662(String p0, Object[] p1) { return null; } // translate
    public static boolean method_4663(String p0) { return false; } // hasTranslation
}
