// Stand-in for Minecraft 1.21.11's class_2625 (block/entity/SignBlockEntity): plain, called members only.
package net.minecraft;

public class class_2625 extends class_2586 {
    private class_8242 frontText = new class_8242();
    private class_8242 backText = new class_8242();

    public class_2625(class_2338 pos, class_2680 state) { super(pos, state); }

    public class_8242 method_49853() { return frontText; } // getFrontText
    public class_8242 method_49854() { return backText; } // getBackText
    public class_8242 method_49843(boolean front) { return front ? frontText : backText; } // getText
    public boolean method_49844(class_8242 text, boolean front) { // setText
        if (front) frontText = text; else backText = text;
        // Minecraft returns false for unchanged text.
        return true;
    }
}
