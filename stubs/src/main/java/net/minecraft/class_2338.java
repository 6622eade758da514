// Stand-in for Minecraft 1.21.11's class_2338 (util/math/BlockPos): plain, called members only.
package net.minecraft;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0); // ORIGIN
    // packed as a long: x in the top 26 bits, z in the next 26, y in the low 12
    private static final long MASK_XZ = (1L << 26) - 1, MASK_Y = (1L << 12) - 1;

    public class_2338(int x, int y, int z) { super(x, y, z); }

    public static long method_10064(int x, int y, int z) { // asLong
        return ((long) x & MASK_XZ) << 38 | ((long) z & MASK_XZ) << 12 | ((long) y & MASK_Y);
    }
    public static int method_10061(long l) { return (int) (l >> 38); } // unpackLongX
    public static int method_10071(long l) { return (int) (l << 52 >> 52); } // unpackLongY
    public static int method_10083(long l) { return (int) (l << 26 >> 38); } // unpackLongZ
    public static class_2338 method_10092(long l) { return new class_2338(method_10061(l), method_10071(l), method_10083(l)); } // fromLong
    public static long method_10060(long l, class_2350 d) { // offset
        return method_10064(method_10061(l) + d.method_10148(), method_10071(l) + d.method_10164(), method_10083(l) + d.method_10165());
    }
    public static class_2338 method_49637(double x, double y, double z) { // ofFloored
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    public long method_10063() { return method_10064(x, y, z); } // asLong
    public class_2338 method_10062() { return this; } // toImmutable
    /**
     * Adding or subtracting a zero vector still builds a new object here, while Minecraft returns
     * this same instance.
     */
    public class_2338 method_10081(class_2382 v) { return new class_2338(x + v.method_10263(), y + v.method_10264(), z + v.method_10260()); } // add
    public class_2338 method_10059(class_2382 v) { return new class_2338(x - v.method_10263(), y - v.method_10264(), z - v.method_10260()); } // subtract
    public class_2338 method_10084() { return method_10079(class_2350.field_11036, 1); } // up
    public class_2338 method_10074() { return method_10079(class_2350.field_11033, 1); } // down
    public class_2338 method_10093(class_2350 d) { return method_10079(d, 1); } // offset
    /**
     * A distance of 0 still builds a new object here, while Minecraft returns this same instance;
     * the coordinates match either way, and only identity differs.
     */
    public class_2338 method_10079(class_2350 d, int n) { // offset
        return new class_2338(x + d.method_10148() * n, y + d.method_10164() * n, z + d.method_10165() * n);
    }

    public static class class_2339 extends class_2338 { // Mutable
        public class_2339() { super(0, 0, 0); }
        public class_2339(int x, int y, int z) { super(x, y, z); }
        public class_2338.class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; } // set
        public class_2338.class_2339 method_10102(double x, double y, double z) { // set
            return method_10103(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
        }
        public class_2338.class_2339 method_16363(long l) { return method_10103(method_10061(l), method_10071(l), method_10083(l)); } // set
        public class_2338.class_2339 method_25505(class_2382 v, class_2350 d) { // set
            return method_10103(v.method_10263() + d.method_10148(), v.method_10264() + d.method_10164(), v.method_10260() + d.method_10165());
        }
        public class_2338.class_2339 method_33098(int y) { this.y = y; return this; } // setY
        @Override public class_2338 method_10062() { return new class_2338(x, y, z); } // toImmutable
    }
}
