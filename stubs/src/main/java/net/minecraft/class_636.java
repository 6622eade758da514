// Stand-in for Minecraft 1.21.11's class_636 (client/network/ClientPlayerInteractionManager): plain, called members only.
package net.minecraft;

public class class_636 {
    public class_1269 method_2896(class_746 p0, class_1268 p1, class_3965 p2) { return null; } // interactBlock
    public boolean method_2899(class_2338 p0) { return false; } // breakBlock
    public boolean method_2902(class_2338 p0, class_2350 p1) { return false; } // updateBlockBreakingProgress
    public class_1269 method_2905(class_1657 p0, class_1297 p1, class_1268 p2) { return null; } // interactEntity
    public void method_2906(int p0, int p1, int p2, class_1713 p3, class_1657 p4) { } // clickSlot
    public boolean method_2910(class_2338 p0, class_2350 p1) { return false; } // attackBlock
    public class_1269 method_2917(class_1657 p0, class_1297 p1, class_3966 p2, class_1268 p3) { return null; } // interactEntityAtLocation
    public void method_2918(class_1657 p0, class_1297 p1) { } // attackEntity
    public class_1269 method_2919(class_1657 p0, class_1268 p1) { return null; } // interactItem
    public boolean method_2923() { return false; } // isBreakingBlock
    public void method_2925() { } // cancelBlockBreaking
}
