// Stand-in for Minecraft 1.21.11's class_362 (client/gui/AbstractParentElement): plain, called members only.
package net.minecraft;

public abstract class class_362 implements class_4069 {
}
