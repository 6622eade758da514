// Stand-in for Minecraft 1.21.11's class_2338 (util/math/BlockPos): plain, called members only.
package net.minecraft;

public class class_2338 extends class_2382 {
    public static class_2338 field_10980; // ORIGIN
    public class_2338 method_10059(class_2382 p0) { return null; } // ?
    public static long method_10060(long p0, class_2350 p1) { return 0; } // offset
    public static int method_10061(long p0) { return 0; } // unpackLongX
    public class_2338 method_10062() { return null; } // toImmutable
    public long method_10063() { return 0; } // asLong
    public static long method_10064(int p0, int p1, int p2) { return 0; } // asLong
    public static int method_10071(long p0) { return 0; } // unpackLongY
    public class_2338 method_10074() { return null; } // ?
    public class_2338 method_10079(class_2350 p0, int p1) { return null; } // ?
    public class_2338 method_10081(class_2382 p0) { return null; } // ?
    public static int method_10083(long p0) { return 0; } // unpackLongZ
    public class_2338 method_10084() { return null; } // up
    public static class_2338 method_10092(long p0) { return null; } // fromLong
    public class_2338 method_10093(class_2350 p0) { return null; } // ?
    public static class_2338 method_49637(double p0, double p1, double p2) { return null; } // ofFloored
    public static class class_2339 extends class_2338 {
        public class_2338.class_2339 method_10102(double p0, double p1, double p2) { return null; } // set
        public class_2338.class_2339 method_10103(int p0, int p1, int p2) { return null; } // set
        public class_2338.class_2339 method_16363(long p0) { return null; } // set
        public class_2338.class_2339 method_25505(class_2382 p0, class_2350 p1) { return null; } // set
        public class_2338.class_2339 method_33098(int p0) { return null; } // ?
    }
}
