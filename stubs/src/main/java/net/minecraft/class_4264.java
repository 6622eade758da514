// Stand-in for Minecraft 1.21.11's class_4264 (client/gui/widget/PressableWidget): plain, called members only.
package net.minecraft;

import java.util.function.BooleanSupplier;

/** A widget that does something when pressed (click, Enter or Space). */
public abstract class class_4264 extends class_339 {
    private BooleanSupplier selected = () -> false;

    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306(class_11907 input); // onPress

    /** Marks the widget as selected while the condition holds. */
    public void method_76613(BooleanSupplier selected) { this.selected = selected; }

    public boolean selected() { return selected.getAsBoolean(); }

    @Override
    public void onClick(class_11909 click, boolean doubled) { method_25306(click); }

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        if (!field_22763 || !field_22764 || !method_25370()) return false;
        int key = input.comp_4795();
        if (key != 257 && key != 32 && key != 335) return false;
        method_25306(input);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) { // renderWidget
        // Only the message is drawn here; Minecraft also draws the button's background sprite.
        method_75752(context, mouseX, mouseY, delta);
    }

    /** Draws what the widget shows: by default its message, centred. */
    protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), x + width / 2, y + (height - 8) / 2, field_22763 ? -1 : 0xFFA0A0A0);
    }

    @Override
    protected void method_47399(class_6382 builder) { method_37021(builder); } // appendClickableNarrations
}
