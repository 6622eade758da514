// Stand-in for Minecraft 1.21.11's class_10444 (?): plain, called members only.
package net.minecraft;

public class class_10444 {
    public int field_55339; // ?
    public class_10444.class_10446[] field_55340; // ?
    public void method_65604(class_4587 p0, class_4597 p1, int p2, int p3) { } // ?
    public void method_65605() { } // ?
    public boolean method_65606() { return false; } // ?
    public void method_67991(java.util.function.Consumer p0) { } // ?
    public static class class_10445 {
    }
    public static class class_10446 {
        public java.util.List field_56964; // ?
        public class_804 field_56967; // ?
        public void method_65614(class_4587 p0, class_4597 p1, int p2, int p3) { } // ?
    }
}
