// Stand-in for Minecraft 1.21.11's class_370 (client/toast/SystemToast): plain, called members only.
package net.minecraft;

public class class_370 {
    public static void method_1990(class_374 p0, class_370.class_9037 p1, class_2561 p2, class_2561 p3) { } // show
    public static class class_9037 {
    }
}
