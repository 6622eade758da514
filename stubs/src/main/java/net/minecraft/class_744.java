// Stand-in for Minecraft 1.21.11's class_744 (client/input/Input): plain, called members only.
package net.minecraft;

public class class_744 {
    public class_10185 field_54155; // playerInput
    public class_241 field_55868; // ?
    public void method_3129() { } // tick
}
