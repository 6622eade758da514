// Stand-in for Minecraft 1.21.11's class_374 (client/toast/ToastManager): plain, called members only.
package net.minecraft;

public class class_374 {
}
