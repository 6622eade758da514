// Stand-in for Minecraft 1.21.11's class_2558 (text/ClickEvent): plain, called members only.
package net.minecraft;

public class class_2558 {
    public static class class_10606 {
    }
    public static class class_10608 {
    }
    public static class class_10609 {
    }
    public static class class_10610 {
    }
}
