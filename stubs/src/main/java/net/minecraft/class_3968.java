// Stand-in for Minecraft 1.21.11's class_3968 (client/render/entity/model/AbstractZombieModel): plain, called members only.
package net.minecraft;

public abstract class class_3968<S extends class_10086> extends class_572<S> {
    protected class_3968(class_630 root) { super(root); }

    /** Poses the zombie: the biped pose, arms held forward. */
    public void method_17791(S state) {
        super.method_17087(state);
        // Arms are fixed straight forward here; Minecraft's zombie arms also move with attacking
        // and swinging.
        field_3401.field_3654 = -(float) Math.PI / 2F;
        field_27433.field_3654 = -(float) Math.PI / 2F;
    }

    @Override public void method_17087(S state) { method_17791(state); }
}
