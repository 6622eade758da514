// Stand-in for Minecraft 1.21.11's class_11246 (client/gui/render/state/GuiRenderState): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the gui asked to draw this frame: vertex elements and specially rendered elements, in order. */
public class class_11246 {
    private final List<class_11244> simpleElements = new ArrayList<>();
    private final List<class_11256> specialElements = new ArrayList<>();

    public void method_70919(class_11244 element) { simpleElements.add(element); } // addSimpleElement

    public void method_70922(class_11256 element) { specialElements.add(element); } // addSpecialElement

    public List<class_11244> simpleElements() { return Collections.unmodifiableList(simpleElements); }

    public List<class_11256> specialElements() { return Collections.unmodifiableList(specialElements); }

    /** Forgets the frame's elements. */
    public void clear() {
        simpleElements.clear();
        specialElements.clear();
    }
}
