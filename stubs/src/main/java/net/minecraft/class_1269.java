// Stand-in for Minecraft 1.21.11's class_1269 (util/ActionResult): plain, called members only.
package net.minecraft;

public interface class_1269 {
    class_1269.class_9857 field_5814 = null; // FAIL
    public static record class_9857() implements class_1269 {
    }
}
