// Stand-in for Minecraft 1.21.11's class_327 (client/font/TextRenderer): plain, called members only.
package net.minecraft;

public class class_327 {
    public int field_2000; // fontHeight
    public class_5348 method_1714(class_5348 p0, int p1) { return null; } // trimToWidth
    public int method_1727(String p0) { return 0; } // getWidth
    public java.util.List method_1728(class_5348 p0, int p1) { return null; } // wrapLines
    public String method_27523(String p0, int p1) { return null; } // trimToWidth
    public int method_27525(class_5348 p0) { return 0; } // getWidth
    public class_5225 method_27527() { return null; } // getTextHandler
    public int method_30880(class_5481 p0) { return 0; } // getWidth
    public static enum class_6415 {
        field_33993, field_33994;
    }
}
