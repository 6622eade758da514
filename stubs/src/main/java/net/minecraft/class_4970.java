// Stand-in for Minecraft 1.21.11's class_4970 (block/AbstractBlock): plain, called members only.
package net.minecraft;

import java.util.Map;

public abstract class class_4970 {
    protected final class_2251 field_23155; // settings

    protected class_4970(class_2251 settings) { this.field_23155 = settings; }

    public abstract class_1792 method_8389(); // asItem

    /** How a block behaves: map colour, whether it is solid, see-through, replaceable, air, or holds a fluid. */
    public static class class_2251 { // Settings
        class_3620 mapColor = class_3620.field_16008;
        boolean solid = true, opaque = true, replaceable, air, collision = true;
        String fluid = "empty";

        public static class_2251 method_9637() { return new class_2251(); } // create
        public class_2251 method_31710(class_3620 color) { this.mapColor = color; return this; } // mapColor
        public class_2251 method_22488() { this.opaque = false; return this; } // nonOpaque
        public class_2251 method_9634() { this.collision = false; this.solid = false; this.opaque = false; return this; } // noCollision
        public class_2251 method_51371() { this.replaceable = true; return this; } // replaceable
        public class_2251 method_26250() { this.air = true; this.replaceable = true; return method_9634(); } // air
        /** Not a full cube, though it may still be walked on. */
        public class_2251 notFull() { this.solid = false; this.opaque = false; return this; }
        public class_2251 fluid(String fluid) { this.fluid = fluid; return this; }
    }

    public abstract static class class_4971 extends class_2688<class_2248, class_2680> { // AbstractBlockState
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

        private static final class_265 PART = class_265.of(new class_238(0.125, 0, 0.125, 0.875, 1, 0.875));

        private class_2680 self() { return (class_2680) this; }
        private class_2251 settings() { return field_24739.field_23155; }

        public class_2248 method_26204() { return field_24739; } // getBlock
        public boolean method_27852(class_2248 block) { return field_24739 == block; } // isOf
        public boolean method_26164(class_6862<class_2248> tag) { return class_7923.field_41175.inTag(field_24739, tag); } // isIn
        public class_2680 method_26185(class_2415 mirror) { return self(); } // mirror
        public class_2680 method_26186(class_2470 rotation) { return self(); } // rotate
        public class_3908 method_26196(class_1937 world, class_2338 pos) { return null; } // createScreenHandlerFactory
        public class_3620 method_26205(class_1922 world, class_2338 pos) { return settings().mapColor; } // getMapColor
        public boolean method_26215() { return settings().air; } // isAir
        public boolean method_26225() { return settings().opaque; } // isOpaque
        public boolean method_26216() { return settings().opaque && settings().solid; } // isOpaqueFullCube
        public boolean method_26234(class_1922 world, class_2338 pos) { return settings().solid; } // isFullCube
        /** Air has none, a full block the whole cube, any other block (plant, lantern, sign ...) a narrower column. */
        public class_265 method_26218(class_1922 world, class_2338 pos) { return settings().air ? class_265.EMPTY : settings().solid ? class_265.FULL_CUBE : PART; } // getOutlineShape
        /**
         * Only a full cube or nothing; in the game the collision shape follows each block's
         * geometry.
         */
        public class_265 method_26220(class_1922 world, class_2338 pos) { return settings().collision ? class_265.FULL_CUBE : class_265.EMPTY; } // getCollisionShape
        public class_3610 method_26227() { return class_3610.of(settings().fluid); } // getFluidState
        public boolean method_31709() { return field_24739 instanceof class_2237; } // hasBlockEntity
        public boolean method_45474() { return settings().replaceable; } // isReplaceable
        public boolean method_51366() { return settings().collision; } // blocksMovement
    }
}
