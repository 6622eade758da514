// Stand-in for Minecraft 1.21.11's class_4894 (client/gui/screen/ingame/ForgingScreen): plain, called members only.
package net.minecraft;

/** A forging screen (anvil, smithing): listens to its handler's slots and builds its widgets in setup. */
public abstract class class_4894<T extends class_1703> extends class_465<T> implements class_1712 {
    protected class_4894(T handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    @Override
    protected void method_25426() { // init
        super.method_25426();
        setup();
        handler.addListener(this);
    }

    protected void setup() { }

    @Override
    public void method_25432() { // removed
        super.method_25432();
        handler.removeListener(this);
    }
}
