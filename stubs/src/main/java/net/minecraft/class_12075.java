// Stand-in for Minecraft 1.21.11's class_12075 (camera render state): plain, called members only.
package net.minecraft;

import org.joml.Quaternionf;

public class class_12075 {
    public class_243 field_63078; // pos
    public Quaternionf field_63081 = new Quaternionf(); // orientation
}
