// Stand-in for Minecraft 1.21.11's class_4970 (block/AbstractBlock): plain, called members only.
package net.minecraft;

public abstract class class_4970 {
    public class_1792 method_8389() { return null; } // asItem
    public static abstract class class_4971 extends class_2688 {
        public boolean method_26164(class_6862 p0) { return false; } // isIn
        public class_2680 method_26185(class_2415 p0) { return null; } // mirror
        public class_2680 method_26186(class_2470 p0) { return null; } // rotate
        public class_3908 method_26196(class_1937 p0, class_2338 p1) { return null; } // createScreenHandlerFactory
        public class_2248 method_26204() { return null; } // getBlock
        public class_3620 method_26205(class_1922 p0, class_2338 p1) { return null; } // getMapColor
        public boolean method_26215() { return false; } // isAir
        public boolean method_26216() { return false; } // isOpaqueFullCube
        public class_265 method_26218(class_1922 p0, class_2338 p1) { return null; } // getOutlineShape
        public class_265 method_26220(class_1922 p0, class_2338 p1) { return null; } // getCollisionShape
        public boolean method_26225() { return false; } // isOpaque
        public class_3610 method_26227() { return null; } // getFluidState
        public boolean method_26234(class_1922 p0, class_2338 p1) { return false; } // isFullCube
        public boolean method_31709() { return false; } // hasBlockEntity
        public boolean method_45474() { return false; } // isReplaceable
        public boolean method_51366() { return false; } // blocksMovement
    }
}
