// Stand-in for Minecraft 1.21.11's class_4719 (block/WoodType): plain, called members only.
package net.minecraft;

public record class_4719(String comp_1299) { // name
    public static final class_4719 field_21676 = new class_4719("oak"); // OAK
}
