// Stand-in for Minecraft 1.21.11's class_8828 (text/PlainTextContent): plain, called members only.
package net.minecraft;

import java.util.Optional;

public interface class_8828 extends class_7417 {
    class_8828 field_46625 = new class_2585(""); // EMPTY

    String comp_737(); // string

    static class_8828 method_54155(String text) { return text.isEmpty() ? field_46625 : new class_2585(text); } // of

    record class_2585(String comp_737) implements class_8828 { // Literal
        @Override public <T> Optional<T> method_27659(class_5348.class_5246<T> v, class_2583 style) { return v.accept(style, comp_737); }
        @Override public <T> Optional<T> method_27658(class_5348.class_5245<T> v) { return v.accept(comp_737); }
        @Override public String toString() { return "literal{" + comp_737 + "}"; }
    }
}
