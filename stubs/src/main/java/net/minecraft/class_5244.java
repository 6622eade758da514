// Stand-in for Minecraft 1.21.11's class_5244 (screen/ScreenTexts): plain, called members only.
package net.minecraft;

public class class_5244 {
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done"); // DONE
}
