// Stand-in for Minecraft 1.21.11's class_11905 (?): plain, called members only.
package net.minecraft;

/** A typed character (code point) with its modifier bits. */
public record class_11905(int codepoint, int modifiers) {
    public String method_74226() { return Character.toString(codepoint); } // asString
}
