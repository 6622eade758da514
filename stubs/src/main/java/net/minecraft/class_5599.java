// Stand-in for Minecraft 1.21.11's class_5599 (client/render/entity/model/EntityModelLoader): plain, called members only.
package net.minecraft;

public class class_5599 implements class_4013 {
    public class_630 method_32072(class_5601 p0) { return null; } // getModelPart
}
