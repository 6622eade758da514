// Stand-in for Minecraft 1.21.11's class_2588 (text/TranslatableTextContent): plain, called members only.
package net.minecraft;

public class class_2588 implements class_7417 {
    public String method_11022() { return null; } // getKey
    public Object[] method_11023() { return null; } // getArgs
    public String method_48323() { return null; } // getFallback
}
