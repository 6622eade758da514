// Stand-in for Minecraft 1.21.11's class_124 (util/Formatting): plain, called members only.
package net.minecraft;

public enum class_124 implements class_3542 {
    field_1051, field_1054, field_1055, field_1056, field_1058, field_1060, field_1061, field_1062, field_1063, field_1064, field_1065, field_1067, field_1068, field_1070, field_1073, field_1074, field_1075, field_1076, field_1077, field_1078, field_1079, field_1080;
    public char method_36145() { return 0; } // getCode
    public static String method_539(String p0) { return null; } // strip
    public boolean method_543() { return false; } // isColor
    public static class_124 method_544(char p0) { return null; } // byCode
}
