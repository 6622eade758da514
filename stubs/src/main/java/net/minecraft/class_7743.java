// Stand-in for Minecraft 1.21.11's class_7743 (client/gui/screen/ingame/AbstractSignEditScreen): plain, called members only.
package net.minecraft;

public abstract class class_7743 extends class_437 {
    public class_2625 field_40424; // blockEntity
    public String[] field_40425; // messages
    public int field_40428; // currentRow
    public class_3728 field_40429; // selectionManager
    public void method_45656(class_332 p0) { } // renderSignBackground
    public void method_45659(class_332 p0) { } // renderSign
    public void method_49913(String p0) { } // setCurrentRowMessage
}
