// Stand-in for Minecraft 1.21.11's class_9334 (component/DataComponentTypes): plain, called members only.
package net.minecraft;

public class class_9334 {
    public static class_9331 field_49622; // ?
    public static class_9331 field_49628; // ?
    public static class_9331 field_49631; // ?
    public static class_9331 field_49632; // ?
    public static class_9331 field_49633; // ?
    public static class_9331 field_49636; // ?
    public static class_9331 field_49637; // ?
    public static class_9331 field_49643; // ?
    public static class_9331 field_49650; // ?
    public static class_9331 field_50077; // ?
    public static class_9331 field_54196; // ?
    public static class_9331 field_54197; // ?
    public static class_9331 field_54199; // ?
    public static class_9331 field_55878; // ?
}
