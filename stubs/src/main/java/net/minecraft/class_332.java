// Stand-in for Minecraft 1.21.11's class_332 (client/gui/DrawContext): plain, called members only.
package net.minecraft;

public class class_332 {
    public class_332.class_8214 field_44659; // scissorStack
    public class_11246 field_59826; // ?
    public void method_25290(com.mojang.blaze3d.pipeline.RenderPipeline p0, class_2960 p1, int p2, int p3, float p4, float p5, int p6, int p7, int p8, int p9) { } // drawTexture
    public void method_25293(com.mojang.blaze3d.pipeline.RenderPipeline p0, class_2960 p1, int p2, int p3, float p4, float p5, int p6, int p7, int p8, int p9, int p10, int p11, int p12) { } // drawTexture
    public void method_25294(int p0, int p1, int p2, int p3, int p4) { } // fill
    public void method_25296(int p0, int p1, int p2, int p3, int p4, int p5) { } // fillGradient
    public void method_25300(class_327 p0, String p1, int p2, int p3, int p4) { } // drawCenteredTextWithShadow
    public void method_25302(com.mojang.blaze3d.pipeline.RenderPipeline p0, class_2960 p1, int p2, int p3, float p4, float p5, int p6, int p7, int p8, int p9, int p10, int p11) { } // drawTexture
    public void method_25303(class_327 p0, String p1, int p2, int p3, int p4) { } // drawTextWithShadow
    public void method_27534(class_327 p0, class_2561 p1, int p2, int p3, int p4) { } // drawCenteredTextWithShadow
    public void method_44379(int p0, int p1, int p2, int p3) { } // enableScissor
    public void method_44380() { } // disableScissor
    public int method_51421() { return 0; } // getScaledWindowWidth
    public void method_51427(class_1799 p0, int p1, int p2) { } // drawItem
    public void method_51430(class_327 p0, class_5481 p1, int p2, int p3, int p4, boolean p5) { } // drawText
    public void method_51431(class_327 p0, class_1799 p1, int p2, int p3) { } // drawStackOverlay
    public void method_51433(class_327 p0, String p1, int p2, int p3, int p4, boolean p5) { } // drawText
    public void method_51438(class_327 p0, class_2561 p1, int p2, int p3) { } // drawTooltip
    public void method_51439(class_327 p0, class_2561 p1, int p2, int p3, int p4, boolean p5) { } // drawText
    public int method_51443() { return 0; } // getScaledWindowHeight
    public void method_51447(class_327 p0, java.util.List p1, int p2, int p3) { } // drawOrderedTooltip
    public org.joml.Matrix3x2fStack method_51448() { return null; } // getMatrices
    public boolean method_58135(int p0, int p1) { return false; } // scissorContains
    public void method_70853(class_3879 p0, float p1, class_4719 p2, int p3, int p4, int p5, int p6) { } // ?
    public void method_70856(class_10017 p0, float p1, org.joml.Vector3f p2, org.joml.Quaternionf p3, org.joml.Quaternionf p4, int p5, int p6, int p7, int p8) { } // ?
    public static class class_8214 {
        public class_8030 method_70863() { return null; } // ?
    }
}
