// Stand-in for Minecraft 1.21.11's class_3936 (client/gui/screen/ingame/ScreenHandlerProvider): plain, called members only.
package net.minecraft;

/** Something that has a screen handler. */
public interface class_3936<T extends class_1703> {
    T method_17577(); // getScreenHandler
}
