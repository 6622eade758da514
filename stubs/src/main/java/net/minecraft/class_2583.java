// Stand-in for Minecraft 1.21.11's class_2583 (text/Style): plain, called members only.
package net.minecraft;

public class class_2583 {
    public static class_2583 field_24360; // EMPTY
    public class_2583 method_10949(class_2568 p0) { return null; } // withHoverEvent
    public class_2583 method_10958(class_2558 p0) { return null; } // withClickEvent
    public boolean method_10965() { return false; } // isUnderlined
    public boolean method_10966() { return false; } // isItalic
    public class_5251 method_10973() { return null; } // getColor
    public class_2583 method_10978(Boolean p0) { return null; } // withItalic
    public class_2583 method_10982(Boolean p0) { return null; } // withBold
    public boolean method_10984() { return false; } // isBold
    public boolean method_10986() { return false; } // isStrikethrough
    public boolean method_10987() { return false; } // isObfuscated
    public class_2583 method_27703(class_5251 p0) { return null; } // withColor
    public class_2583 method_27706(class_124 p0) { return null; } // withFormatting
    public class_2583 method_30938(Boolean p0) { return null; } // withUnderline
    public class_2583 method_36139(int p0) { return null; } // withColor
    public class_2583 method_36140(Boolean p0) { return null; } // withStrikethrough
    public class_2583 method_36141(Boolean p0) { return null; } // withObfuscated
}
