// Stand-in for Minecraft 1.21.11's class_5609 (client/model/ModelData): plain, called members only.
package net.minecraft;

import java.util.List;

/** The root of a declared model. */
public class class_5609 {
    private final class_5610 root = new class_5610(List.of(), class_5603.field_27701);

    public class_5610 method_32111() { return root; } // getRoot
}
