// Stand-in for Minecraft 1.21.11's class_2514 (nbt/AbstractNbtNumber): plain, called members only.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
}
