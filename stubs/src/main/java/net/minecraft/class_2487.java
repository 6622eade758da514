// Stand-in for Minecraft 1.21.11's class_2487 (nbt/NbtCompound): plain, called members only.
package net.minecraft;

public class class_2487 implements class_2520 {
    public java.util.Set method_10541() { return null; } // getKeys
    public boolean method_10545(String p0) { return false; } // contains
    public java.util.Optional method_10554(String p0) { return null; } // getList
    public java.util.Optional method_10558(String p0) { return null; } // getString
    public java.util.Optional method_10562(String p0) { return null; } // getCompound
    public class_2520 method_10566(String p0, class_2520 p1) { return null; } // put
    public void method_10569(String p0, int p1) { } // putInt
    public void method_10570(String p0, byte[] p1) { } // putByteArray
    public void method_10575(String p0, short p1) { } // putShort
    public class_2520 method_10580(String p0) { return null; } // get
    public void method_10582(String p0, String p1) { } // putString
    public int method_68083(String p0, int p1) { return 0; } // ?
    public String method_68564(String p0, String p1) { return null; } // ?
    public class_2487 method_68568(String p0) { return null; } // ?
    public class_2499 method_68569(String p0) { return null; } // ?
}
