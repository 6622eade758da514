// Stand-in for Minecraft 1.21.11's class_5498 (client/option/Perspective): plain, called members only.
package net.minecraft;

public enum class_5498 {
    ;
    public boolean method_31034() { return false; } // isFirstPerson
}
