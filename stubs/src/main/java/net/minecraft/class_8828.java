// Stand-in for Minecraft 1.21.11's class_8828 (text/PlainTextContent): plain, called members only.
package net.minecraft;

public interface class_8828 extends class_7417 {
    default String comp_737() { return null; } // string
    public static record class_2585(String comp_737) implements class_8828 {
    }
}
