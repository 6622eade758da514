// Stand-in for Minecraft 1.21.11's class_2398 (particle/ParticleTypes): plain, called members only.
package net.minecraft;

public class class_2398 {
    public static class_2400 field_11201; // ?
    public static class_2400 field_11202; // ?
    public static class_2400 field_11203; // ?
    public static class_2400 field_11207; // ?
    public static class_2400 field_11211; // ?
    public static class_2400 field_11215; // ?
    public static class_2400 field_11224; // ?
    public static class_2400 field_11231; // ?
    public static class_2400 field_11249; // ?
    public static class_2400 field_17430; // ?
    public static class_2400 field_18306; // ?
    public static class_2400 field_27783; // ?
    public static class_2400 field_28013; // ?
    public static class_2400 field_28479; // ?
    public static class_2400 field_46911; // ?
}
