// Stand-in for Minecraft 1.21.11's class_437 (client/gui/screen/Screen): plain, called members only.
package net.minecraft;

public abstract class class_437 extends class_362 implements class_4068 {
    public class_2561 field_22785; // title
    public class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    public class_327 field_22793; // textRenderer
    public void method_25393() { } // tick
    public void method_25419() { } // close
    public void method_25420(class_332 p0, int p1, int p2, float p3) { } // renderBackground
    public boolean method_25421() { return false; } // shouldPause
    public boolean method_25422() { return false; } // shouldCloseOnEsc
    public void method_25426() { } // init
    public void method_25432() { } // removed
    public class_2561 method_25440() { return null; } // getTitle
    public void method_29638(java.util.List p0) { } // filesDragged
    public class_364 method_37063(class_364 p0) { return null; } // addDrawableChild
    public void method_37067() { } // clearChildren
    public void method_49589() { } // onDisplayed
}
