// Stand-in for Minecraft 1.21.11's class_8973 (client/render/entity/model/BreezeEntityModel): plain, called members only.
package net.minecraft;

public class class_8973 extends class_583<class_10006> {
    public class_8973(class_630 root) { super(root); }
    public class_630 method_55819() { return root.method_32086("head"); } // getHead
    public class_630 method_55820() { return method_55819().method_32086("eyes"); } // getEyes
    public class_630 method_55821() { return root.method_32086("rods"); } // getRods
    public class_630 method_55822() { return root.method_32086("wind_body"); } // getWindBody
}
