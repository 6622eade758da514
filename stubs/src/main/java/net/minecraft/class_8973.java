// Stand-in for Minecraft 1.21.11's class_8973 (client/render/entity/model/BreezeEntityModel): plain, called members only.
package net.minecraft;

public class class_8973 extends class_583 {
    public class_630 method_55819() { return null; } // getHead
    public class_630 method_55820() { return null; } // getEyes
    public class_630 method_55821() { return null; } // getRods
    public class_630 method_55822() { return null; } // getWindBody
}
