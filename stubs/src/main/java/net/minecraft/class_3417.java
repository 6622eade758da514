// Stand-in for Minecraft 1.21.11's class_3417 (sound/SoundEvents): plain, called members only.
package net.minecraft;

public class class_3417 {
    public static class_3414 field_14562; // ?
    public static class_3414 field_14603; // ?
    public static class_6880.class_6883 field_14622; // ?
    public static class_6880.class_6883 field_14624; // ?
    public static class_3414 field_14627; // ?
    public static class_3414 field_14661; // ?
    public static class_3414 field_14694; // ?
    public static class_6880.class_6883 field_14708; // ?
    public static class_3414 field_14709; // ?
    public static class_6880.class_6883 field_14725; // ?
    public static class_3414 field_14734; // ?
    public static class_3414 field_14741; // ?
    public static class_3414 field_14749; // ?
    public static class_3414 field_14760; // ?
    public static class_6880.class_6883 field_14776; // ?
    public static class_3414 field_14780; // ?
    public static class_6880.class_6883 field_14793; // ?
    public static class_3414 field_14800; // ?
    public static class_3414 field_14871; // ?
    public static class_3414 field_14879; // ?
    public static class_6880.class_6883 field_14903; // ?
    public static class_3414 field_14983; // ?
    public static class_3414 field_14984; // ?
    public static class_3414 field_14987; // ?
    public static class_6880.class_6883 field_14989; // ?
    public static class_6880.class_6883 field_15015; // ?
    public static class_3414 field_15043; // ?
    public static class_6880.class_6883 field_15047; // ?
    public static class_3414 field_15057; // ?
    public static class_3414 field_15065; // ?
    public static class_3414 field_15076; // ?
    public static class_3414 field_15102; // ?
    public static class_6880.class_6883 field_15114; // ?
    public static class_3414 field_15195; // ?
    public static class_6880.class_6883 field_15204; // ?
    public static class_3414 field_15226; // ?
    public static class_3414 field_15233; // ?
    public static class_3414 field_17481; // ?
    public static class_3414 field_18063; // ?
    public static class_6880.class_6883 field_18308; // ?
    public static class_6880.class_6883 field_18309; // ?
    public static class_6880.class_6883 field_18310; // ?
    public static class_6880.class_6883 field_18311; // ?
    public static class_6880.class_6883 field_18312; // ?
    public static class_3414 field_19149; // ?
    public static class_6880.class_6883 field_20614; // ?
    public static class_3414 field_22256; // ?
    public static class_3414 field_26980; // ?
    public static class_3414 field_38077; // ?
    public static class_3414 field_47193; // ?
    public static class_3414 field_47716; // ?
}
