// Stand-in for Minecraft 1.21.11's class_1806 (item/FilledMapItem): plain, called members only.
package net.minecraft;

public class class_1806 extends class_1792 {
    public class_1806(class_1792.class_1793 settings) { super(settings); }

    public static class_22 method_8001(class_1799 stack, class_1937 world) { // getMapState
        class_9209 id = stack.method_58694(class_9334.field_49646);
        return id == null || world == null ? null : world.method_17891(id);
    }
}
