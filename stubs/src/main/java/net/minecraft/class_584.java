// Stand-in for Minecraft 1.21.11's class_584 (client/render/entity/model/ParrotEntityModel): plain, called members only.
package net.minecraft;

public class class_584 extends class_583<class_10051> {
    public class_584(class_630 root) { super(root); }

    /** How a parrot sits or flies. */
    public enum class_585 { field_3462, field_3465, field_3463 } // FLYING, STANDING, PARTY
}
