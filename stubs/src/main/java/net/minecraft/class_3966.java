// Stand-in for Minecraft 1.21.11's class_3966 (util/hit/EntityHitResult): plain, called members only.
package net.minecraft;

public class class_3966 extends class_239 {
}
