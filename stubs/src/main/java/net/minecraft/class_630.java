// Stand-in for Minecraft 1.21.11's class_630 (client/model/ModelPart): plain, called members only.
package net.minecraft;

public class class_630 {
    public float field_3654; // pitch
    public float field_3655; // pivotZ
    public float field_3656; // pivotY
    public float field_3657; // pivotX
    public boolean field_3665; // visible
    public float field_3674; // roll
    public float field_3675; // yaw
    public float field_37938; // xScale
    public float field_37939; // yScale
    public float field_37940; // zScale
    public boolean field_38456; // hidden
    public void method_22698(class_4587 p0, class_4588 p1, int p2, int p3) { } // render
    public void method_22699(class_4587 p0, class_4588 p1, int p2, int p3, int p4) { } // render
    public void method_22703(class_4587 p0) { } // rotate
    public class_630 method_32086(String p0) { return null; } // getChild
    public void method_33425(float p0, float p1, float p2) { } // setAngles
    public void method_35745(class_4587 p0, class_630.class_6229 p1) { } // forEachCuboid
    public class_5603 method_41921() { return null; } // getDefaultTransform
    public static void method_41923() { } // resetTransform
    public static class class_628 {
        public float field_3643; // minZ
        public float field_3644; // minY
        public float field_3645; // minX
        public float field_3646; // maxZ
        public float field_3647; // maxY
        public float field_3648; // maxX
    }
    public static interface class_6229 {
    }
}
