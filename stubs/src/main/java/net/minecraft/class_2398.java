// Stand-in for Minecraft 1.21.11's class_2398 (particle/ParticleTypes): plain, called members only.
package net.minecraft;

/** The particle types the mod spawns; the reference list leaves their ids unnamed. */
public class class_2398 {
    /**
     * These ids are built from each field's own name and are not the game's registered particle
     * ids, unlike Minecraft's ParticleTypes, so any code that keys on an id sees these strings.
     */
    public static final class_2400 field_11201 = new class_2400(class_2960.method_60656("unnamed.field_11201"));
    public static final class_2400 field_11202 = new class_2400(class_2960.method_60656("unnamed.field_11202"));
    public static final class_2400 field_11203 = new class_2400(class_2960.method_60656("unnamed.field_11203"));
    public static final class_2400 field_11207 = new class_2400(class_2960.method_60656("unnamed.field_11207"));
    public static final class_2400 field_11211 = new class_2400(class_2960.method_60656("unnamed.field_11211"));
    public static final class_2400 field_11215 = new class_2400(class_2960.method_60656("unnamed.field_11215"));
    public static final class_2400 field_11224 = new class_2400(class_2960.method_60656("unnamed.field_11224"));
    public static final class_2400 field_11231 = new class_2400(class_2960.method_60656("unnamed.field_11231"));
    public static final class_2400 field_11249 = new class_2400(class_2960.method_60656("unnamed.field_11249"));
    public static final class_2400 field_17430 = new class_2400(class_2960.method_60656("unnamed.field_17430"));
    public static final class_2400 field_18306 = new class_2400(class_2960.method_60656("unnamed.field_18306"));
    public static final class_2400 field_27783 = new class_2400(class_2960.method_60656("unnamed.field_27783"));
    public static final class_2400 field_28013 = new class_2400(class_2960.method_60656("unnamed.field_28013"));
    public static final class_2400 field_28479 = new class_2400(class_2960.method_60656("unnamed.field_28479"));
    public static final class_2400 field_46911 = new class_2400(class_2960.method_60656("unnamed.field_46911"));
}
