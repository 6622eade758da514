// Stand-in for Minecraft 1.21.11's class_744 (client/input/Input): plain, called members only.
package net.minecraft;

/** The player's movement input. */
public class class_744 {
    public class_10185 field_54155 = class_10185.field_54098; // playerInput
    protected class_241 field_55868 = class_241.field_1340; // movementVector

    public void method_3129() { } // tick

    public class_241 movementVector() { return field_55868; }
}
