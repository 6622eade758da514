// Stand-in for Minecraft 1.21.11's class_11239 (?): plain, called members only.
package net.minecraft;

public class class_11239 {
    public class_4597.class_4598 field_59933; // ?
    public Class method_70903() { return null; } // ?
    public void method_70905(class_11256 p0, class_4587 p1) { } // ?
    public String method_70906() { return null; } // ?
    public float method_70907(int p0, int p1) { return 0; } // ?
    public boolean method_72113(class_11256 p0) { return false; } // ?
}
