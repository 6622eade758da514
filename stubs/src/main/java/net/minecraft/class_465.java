// Stand-in for Minecraft 1.21.11's class_465 (client/gui/screen/ingame/HandledScreen): plain, called members only.
package net.minecraft;

/**
 * A container screen: the slots of its screen handler in a box of backgroundWidth x backgroundHeight at
 * (x, y). Clicking a slot (or outside the box) and the drop key over a slot become slot clicks for the
 * interaction manager.
 */
public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    protected final T handler;
    protected final class_1661 playerInventory;
    protected int field_2792 = 176; // backgroundWidth
    protected int field_2779 = 166; // backgroundHeight
    protected int field_2776; // x
    protected int field_2800; // y

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.handler = handler;
        this.playerInventory = inventory;
    }

    @Override public T method_17577() { return handler; } // getScreenHandler

    @Override
    protected void method_25426() { // init
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        // No tooltip or carried stack is drawn here, unlike in the game.
        method_71085(context, mouseX, mouseY, delta);
    }

    /** The widgets, the title and the slots (drawn at their place in the box: the matrices moved to its corner). */
    public void method_71085(class_332 context, int mouseX, int mouseY, float delta) { // renderMain
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51439(field_22793, field_22785, field_2776 + 8, field_2800 + 6, 0xFF404040, false);
        context.method_51448().pushMatrix();
        context.method_51448().translate(field_2776, field_2800);
        for (class_1735 slot : handler.field_7761) method_2385(context, slot, mouseX, mouseY);
        context.method_51448().popMatrix();
    }

    private void method_2385(class_332 context, class_1735 slot, int mouseX, int mouseY) { // drawSlot
        context.method_51427(slot.method_7677(), slot.field_7873, slot.field_7872);
        context.method_51431(field_22793, slot.method_7677(), slot.field_7873, slot.field_7872);
    }

    /** Where the slot sits on the screen: the box's corner plus the slot's place in it. */
    public int[] slotPosition(class_1735 slot) { return new int[] {field_2776 + slot.field_7873, field_2800 + slot.field_7872}; }

    private class_1735 method_64240(double mouseX, double mouseY) { // getSlotAt
        // Disabled slots are hit too; the game's lookup skips them.
        for (class_1735 slot : handler.field_7761) {
            double sx = mouseX - field_2776 - slot.field_7873, sy = mouseY - field_2800 - slot.field_7872;
            if (sx >= -1 && sx < 17 && sy >= -1 && sy < 17) return slot;
        }
        return null;
    }

    /** A click on a slot (slot id, or -999 outside the box) for the interaction manager. */
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) { // onMouseClick
        if (slot != null) slotId = slot.id;
        if (field_22787.field_1761 != null && field_22787.field_1724 != null)
            field_22787.field_1761.method_2906(handler.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) { // mouseClicked
        if (super.method_25402(click, doubled)) return true;
        double mx = click.comp_4798(), my = click.comp_4799();
        class_1735 slot = method_64240(mx, my);
        boolean outside = mx < field_2776 || my < field_2800 || mx >= field_2776 + field_2792 || my >= field_2800 + field_2779;
        // Only plain pickup clicks; the game also handles shift-clicks, double-clicks,
        // drag-splitting and hotbar keys here.
        if (slot != null) method_2383(slot, slot.id, click.method_74245(), class_1713.field_7790);
        else if (outside) method_2383(null, -999, click.method_74245(), class_1713.field_7790);
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) { // mouseDragged
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) { // mouseReleased
        return super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        if (super.method_25404(input)) return true;
        class_315 options = field_22787.field_1690;
        if (options.field_1822.matchesKey(input)) {
            method_25419();
            return true;
        }
        class_1735 slot = method_64240(field_22787.mouse.x, field_22787.mouse.y);
        if (slot != null && slot.method_7681() && options.field_1869.matchesKey(input)) {
            method_2383(slot, slot.id, field_22787.method_74188() ? 1 : 0, class_1713.field_7795);
            return true;
        }
        return false;
    }

    @Override
    public void method_25432() { // removed
        // The handler is not told it was closed here, unlike in the game.
        super.method_25432();
    }

    /** Closing gives the player its own inventory's handler back, then closes the screen. */
    @Override
    public void method_25419() { // close
        if (field_22787.field_1724 != null) field_22787.field_1724.closeHandledScreen();
        super.method_25419();
    }

    @Override public boolean method_25421() { return false; } // shouldPause
}
