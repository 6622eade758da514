// Stand-in for Minecraft 1.21.11's class_557 (client/render/entity/model/BookModel): plain, called members only.
package net.minecraft;

/** The enchanting-table book: covers and pages turned by its state. */
public class class_557 extends class_3879<class_557.class_11650> {
    public class_557(class_630 root) { super(root, class_12249::method_75994); }

    /** Opens the covers and turns the pages. */
    public void method_17073(class_557.class_11650 state) { // setPageAngles
        method_63514();
        float open = state.pageTurnSpeed();
        float covers = (float) Math.sin(state.progress() * 0.02F) * 0.1F + 1.25F;
        root.method_32086("left_lid").field_3675 = (float) Math.PI + covers * open;
        root.method_32086("right_lid").field_3675 = -covers * open;
        root.method_32086("flip_page1").field_3675 = covers - covers * 2.0F * state.leftFlip();
        root.method_32086("flip_page2").field_3675 = covers - covers * 2.0F * state.rightFlip();
    }

    @Override public void method_2819(class_557.class_11650 state) { method_17073(state); }

    /** Progress, page flips and how far the book is open. */
    public record class_11650(float progress, float leftFlip, float rightFlip, float pageTurnSpeed) { }
}
