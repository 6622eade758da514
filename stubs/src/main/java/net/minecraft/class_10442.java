// Stand-in for Minecraft 1.21.11's class_10442 (?): plain, called members only.
package net.minecraft;

public class class_10442 {
    public void method_65598(class_10444 p0, class_1799 p1, class_811 p2, class_1937 p3, class_1309 p4, int p5) { } // ?
}
