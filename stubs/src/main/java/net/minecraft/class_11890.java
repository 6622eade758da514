// Stand-in for Minecraft 1.21.11's class_11890 (?): plain, called members only.
package net.minecraft;

/** A player-shaped living entity (players and mannequins). */
public abstract class class_11890 extends class_1309 {
}
