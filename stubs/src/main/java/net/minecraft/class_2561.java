// Stand-in for Minecraft 1.21.11's class_2561 (text/Text): plain, called members only.
package net.minecraft;

public interface class_2561 extends class_5348 {
    default class_7417 method_10851() { return null; } // getContent
    default java.util.List method_10855() { return null; } // getSiblings
    default class_2583 method_10866() { return null; } // getStyle
    default class_5250 method_27661() { return null; } // copy
    default class_5250 method_27662() { return null; } // copyContentOnly
    default class_5481 method_30937() { return null; } // asOrderedText
    static class_5250 method_43469(String p0, Object[] p1) { return null; } // translatable
    static class_5250 method_43470(String p0) { return null; } // literal
    static class_5250 method_43471(String p0) { return null; } // translatable
    static class_5250 method_43473() { return null; } // empty
    static class_5250 method_48322(String p0, String p1, Object[] p2) { return null; } // translatableWithFallback
}
