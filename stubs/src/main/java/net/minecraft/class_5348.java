// Stand-in for Minecraft 1.21.11's class_5348 (text/StringVisitable): plain, called members only.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_5348 {
    class_5348 field_25310 = new class_5348() { // EMPTY
        @Override public <T> Optional<T> method_27657(class_5245<T> v) { return Optional.empty(); }
        @Override public <T> Optional<T> method_27658(class_5246<T> v, class_2583 s) { return Optional.empty(); }
    };

    <T> Optional<T> method_27657(class_5245<T> visitor); // visit
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style); // visit

    default String getString() {
        StringBuilder out = new StringBuilder();
        method_27657(part -> { out.append(part); return Optional.empty(); });
        return out.toString();
    }

    static class_5348 method_29430(String text) { return method_29431(text, class_2583.field_24360); } // plain
    static class_5348 method_29431(String text, class_2583 style) { // styled
        return new class_5348() {
            @Override public <T> Optional<T> method_27657(class_5245<T> v) { return v.accept(text); }
            @Override public <T> Optional<T> method_27658(class_5246<T> v, class_2583 s) { return v.accept(style.method_27702(s), text); }
        };
    }
    static class_5348 method_29433(class_5348... parts) { return method_29432(List.of(parts)); } // concat
    static class_5348 method_29432(List<? extends class_5348> parts) { // concat
        List<class_5348> all = List.copyOf(parts);
        return new class_5348() {
            @Override public <T> Optional<T> method_27657(class_5245<T> v) {
                for (class_5348 p : all) { Optional<T> r = p.method_27657(v); if (r.isPresent()) return r; }
                return Optional.empty();
            }
            @Override public <T> Optional<T> method_27658(class_5246<T> v, class_2583 s) {
                for (class_5348 p : all) { Optional<T> r = p.method_27658(v, s); if (r.isPresent()) return r; }
                return Optional.empty();
            }
        };
    }

    @FunctionalInterface
    interface class_5245<T> { // Visitor
        Optional<T> accept(String asString);
    }

    @FunctionalInterface
    interface class_5246<T> { // StyledVisitor
        Optional<T> accept(class_2583 style, String asString);
    }
}
