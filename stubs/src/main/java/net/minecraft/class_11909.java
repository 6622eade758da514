// Stand-in for Minecraft 1.21.11's class_11909 (?): plain, called members only.
package net.minecraft;

/** A mouse click: position in scaled screen coordinates and the button. */
public record class_11909(double comp_4798, double comp_4799, class_11910 buttonInfo) implements class_11907 {
    public int method_74245() { return buttonInfo.comp_4801(); } // button
    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
