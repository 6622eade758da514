// Stand-in for Minecraft 1.21.11's class_3417 (sound/SoundEvents): plain, called members only.
package net.minecraft;

/** The sound events the mod plays; ids the reference list leaves unnamed are kept as "unnamed.<field>". */
public class class_3417 {
    private static final class_5321<class_2378<class_3414>> KEY = class_5321.method_29180(class_2960.method_60656("sound_event"));

    public static final class_3414 field_14562 = of("unnamed.field_14562");
    public static final class_3414 field_14603 = of("unnamed.field_14603");
    public static final class_6880.class_6883<class_3414> field_14622 = ref("block.note_block.pling");
    public static final class_6880.class_6883<class_3414> field_14624 = ref("block.note_block.bass");
    public static final class_3414 field_14627 = of("unnamed.field_14627");
    public static final class_3414 field_14661 = of("unnamed.field_14661");
    public static final class_3414 field_14694 = of("unnamed.field_14694");
    public static final class_6880.class_6883<class_3414> field_14708 = ref("block.note_block.snare");
    public static final class_3414 field_14709 = of("unnamed.field_14709");
    public static final class_6880.class_6883<class_3414> field_14725 = ref("block.note_block.chime");
    public static final class_3414 field_14734 = of("unnamed.field_14734");
    public static final class_3414 field_14741 = of("unnamed.field_14741");
    public static final class_3414 field_14749 = of("unnamed.field_14749");
    public static final class_3414 field_14760 = of("unnamed.field_14760");
    public static final class_6880.class_6883<class_3414> field_14776 = ref("block.note_block.xylophone");
    public static final class_3414 field_14780 = of("unnamed.field_14780");
    public static final class_6880.class_6883<class_3414> field_14793 = ref("block.note_block.bell");
    public static final class_3414 field_14800 = of("unnamed.field_14800");
    public static final class_3414 field_14871 = of("unnamed.field_14871");
    public static final class_3414 field_14879 = of("unnamed.field_14879");
    public static final class_6880.class_6883<class_3414> field_14903 = ref("block.note_block.guitar");
    public static final class_3414 field_14983 = of("unnamed.field_14983");
    public static final class_3414 field_14984 = of("unnamed.field_14984");
    public static final class_3414 field_14987 = of("unnamed.field_14987");
    public static final class_6880.class_6883<class_3414> field_14989 = ref("block.note_block.flute");
    public static final class_6880.class_6883<class_3414> field_15015 = ref("ui.button.click");
    public static final class_3414 field_15043 = of("unnamed.field_15043");
    public static final class_6880.class_6883<class_3414> field_15047 = ref("block.note_block.hat");
    public static final class_3414 field_15057 = of("unnamed.field_15057");
    public static final class_3414 field_15065 = of("unnamed.field_15065");
    public static final class_3414 field_15076 = of("unnamed.field_15076");
    public static final class_3414 field_15102 = of("unnamed.field_15102");
    public static final class_6880.class_6883<class_3414> field_15114 = ref("block.note_block.harp");
    public static final class_3414 field_15195 = of("unnamed.field_15195");
    public static final class_6880.class_6883<class_3414> field_15204 = ref("block.note_block.basedrum");
    public static final class_3414 field_15226 = of("unnamed.field_15226");
    public static final class_3414 field_15233 = of("unnamed.field_15233");
    public static final class_3414 field_17481 = of("item.book.page_turn");
    public static final class_3414 field_18063 = of("unnamed.field_18063");
    public static final class_6880.class_6883<class_3414> field_18308 = ref("block.note_block.iron_xylophone");
    public static final class_6880.class_6883<class_3414> field_18309 = ref("block.note_block.cow_bell");
    public static final class_6880.class_6883<class_3414> field_18310 = ref("block.note_block.didgeridoo");
    public static final class_6880.class_6883<class_3414> field_18311 = ref("block.note_block.bit");
    public static final class_6880.class_6883<class_3414> field_18312 = ref("block.note_block.banjo");
    public static final class_3414 field_19149 = of("unnamed.field_19149");
    public static final class_6880.class_6883<class_3414> field_20614 = ref("unnamed.field_20614");
    public static final class_3414 field_22256 = of("unnamed.field_22256");
    public static final class_3414 field_26980 = of("unnamed.field_26980");
    public static final class_3414 field_38077 = of("unnamed.field_38077");
    public static final class_3414 field_47193 = of("unnamed.field_47193");
    public static final class_3414 field_47716 = of("unnamed.field_47716");

    /**
     * Sound events here are only built, and none is registered, unlike Minecraft, which registers
     * each sound event in the sound event registry when the class loads.
     */
    private static class_3414 of(String path) { return class_3414.method_47908(class_2960.method_60656(path)); }
    private static class_6880.class_6883<class_3414> ref(String path) {
        class_2960 id = class_2960.method_60656(path);
        return new class_6880.class_6883<>(null, class_5321.method_29179(KEY, id), class_3414.method_47908(id));
    }
}
