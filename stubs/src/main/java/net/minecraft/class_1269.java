// Stand-in for Minecraft 1.21.11's class_1269 (util/ActionResult): plain, called members only.
package net.minecraft;

public interface class_1269 {
    class_1269.class_9857 field_5814 = new class_9857(); // FAIL
    class_1269 SUCCESS = new Success();
    class_1269 PASS = new Pass();

    record class_9857() implements class_1269 { } // Fail
    record Success() implements class_1269 { }
    record Pass() implements class_1269 { }
}
