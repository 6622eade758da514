// Stand-in for Minecraft 1.21.11's class_3936 (client/gui/screen/ingame/ScreenHandlerProvider): plain, called members only.
package net.minecraft;

public interface class_3936 {
    default class_1703 method_17577() { return null; } // getScreenHandler
}
