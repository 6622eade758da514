// Stand-in for Minecraft 1.21.11's class_5605 (client/model/Dilation): plain, called members only.
package net.minecraft;

public class class_5605 {
}
