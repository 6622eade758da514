// Stand-in for Minecraft 1.21.11's class_7919 (client/gui/tooltip/Tooltip): plain, called members only.
package net.minecraft;

/** A widget's tooltip text. */
public class class_7919 {
    public final class_2561 text;

    private class_7919(class_2561 text) { this.text = text; }

    public static class_7919 method_47407(class_2561 text) { return new class_7919(text); } // of
}
