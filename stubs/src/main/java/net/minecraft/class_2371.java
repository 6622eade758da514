// Stand-in for Minecraft 1.21.11's class_2371 (util/collection/DefaultedList): plain, called members only.
package net.minecraft;

public class class_2371 implements java.util.AbstractList {
}
