// Stand-in for Minecraft 1.21.11's class_10426 (?): plain, called members only.
package net.minecraft;

public class class_10426 {
    public class_1306 field_55303; // ?
    public class_572.class_573 field_55304; // ?
    public class_10444 field_55305; // ?
    public class_572.class_573 field_55306; // ?
    public class_10444 field_55307; // ?
}
