// Stand-in for Minecraft 1.21.11's class_9209 (component/type/MapIdComponent): plain, called members only.
package net.minecraft;

public record class_9209(int comp_2315) { // id
}
