// Stand-in for Minecraft 1.21.11's class_498 (client/gui/screen/ingame/SignEditScreen): plain, called members only.
package net.minecraft;

/** The edit screen of a standing or wall sign. */
public class class_498 extends class_7743 {
    /**
     * Never assigned here; the game builds the sign model when the screen opens.
     */
    private class_3879.class_9948 model;

    public class_498(class_2625 blockEntity, boolean front, boolean filtered) {
        super(blockEntity, front, filtered);
    }

    @Override
    protected void method_45656(class_332 context) { // renderSignBackground
        context.method_70853(model, 1.0F, null, -60, -60, 60, 60);
    }
}
