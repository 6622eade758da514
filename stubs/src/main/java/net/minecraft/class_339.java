// Stand-in for Minecraft 1.21.11's class_339 (client/gui/widget/ClickableWidget): plain, called members only.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021 {
    public boolean field_22763; // active
    public boolean field_22764; // visible
    public void method_25355(class_2561 p0) { } // setMessage
    public void method_25358(int p0) { } // setWidth
    public class_2561 method_25369() { return null; } // getMessage
    public void method_37021(class_6382 p0) { } // appendDefaultNarrations
    public void method_47399(class_6382 p0) { } // appendClickableNarrations
    public void method_47400(class_7919 p0) { } // setTooltip
    public void method_48579(class_332 p0, int p1, int p2, float p3) { } // renderWidget
}
