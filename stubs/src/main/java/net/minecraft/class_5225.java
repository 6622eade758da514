// Stand-in for Minecraft 1.21.11's class_5225 (client/font/TextHandler): plain, called members only.
package net.minecraft;

public class class_5225 {
    public java.util.List method_27495(class_5348 p0, int p1, class_2583 p2) { return null; } // wrapLines
}
