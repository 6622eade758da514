// Stand-in for Minecraft 1.21.11's class_471 (client/gui/screen/ingame/AnvilScreen): plain, called members only.
package net.minecraft;

/** The anvil screen: the name field takes the new item name; slot 0's item fills it. */
public class class_471 extends class_4894<class_1703> {
    private class_342 field_2821; // nameField
    private String newItemName = "";

    public class_471(class_1703 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    @Override
    protected void setup() {
        field_2821 = new class_342(field_22793, field_2776 + 62, field_2800 + 24, 103, 12, class_2561.method_43471("container.repair"));
        field_2821.method_1880(50);
        field_2821.method_1852("");
        field_2821.method_1863(this::method_2403);
        method_37063(field_2821);
        method_25395(field_2821);
    }

    public class_342 nameField() { return field_2821; }

    /** The name the item will get. */
    public String newItemName() { return newItemName; }

    /**
     * The name is only kept here; the game also passes it to the handler and the server.
     */
    private void method_2403(String name) { newItemName = name; } // onRenamed

    @Override
    public void method_7635(class_1703 handler, int slotId, class_1799 stack) { // onSlotUpdate
        if (slotId == 0) {
            field_2821.method_1852(stack.method_7960() ? "" : stack.method_7964().getString());
            method_25395(field_2821);
        }
    }

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        if (input.method_74230()) return super.method_25404(input);
        return field_2821.method_25404(input) || field_2821.method_25370() || super.method_25404(input);
    }
}
