// Stand-in for Minecraft 1.21.11's class_1921 (client/render/RenderLayer): plain, called members only.
package net.minecraft;

public abstract class class_1921 {
}
