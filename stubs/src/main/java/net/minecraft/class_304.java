// Stand-in for Minecraft 1.21.11's class_304 (client/option/KeyBinding): plain, called members only.
package net.minecraft;

public class class_304 implements java.lang.Comparable {
    public boolean method_1415() { return false; } // isUnbound
    public String method_1423() { return null; } // getCategory
    public String method_1428() { return null; } // getBoundKeyTranslationKey
    public String method_1431() { return null; } // getTranslationKey
    public boolean method_1434() { return false; } // isPressed
    public boolean method_1436() { return false; } // wasPressed
    public class_2561 method_16007() { return null; } // getBoundKeyLocalizedText
    public void method_23481(boolean p0) { } // setPressed
    public static class class_11900 {
    }
}
