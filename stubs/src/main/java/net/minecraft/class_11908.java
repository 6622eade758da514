// Stand-in for Minecraft 1.21.11's class_11908 (?): plain, called members only.
package net.minecraft;

/** A key event: GLFW key code, scan code and modifier bits. */
public record class_11908(int comp_4795, int scancode, int modifiers) implements class_11907 {
    public boolean method_74230() { return comp_4795 == 256; } // escape
    public boolean method_74231() { return comp_4795 == 257 || comp_4795 == 335; } // enter
    public boolean method_74236() { return comp_4795 == 258; } // tab
}
