// Stand-in for Minecraft 1.21.11's class_2561 (text/Text): plain, called members only.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    class_2583 method_10866(); // getStyle
    class_7417 method_10851(); // getContent
    List<class_2561> method_10855(); // getSiblings

    @Override default String getString() { return class_5348.super.getString(); }

    default class_5250 method_27662() { return class_5250.method_43477(method_10851()); } // copyContentOnly
    default class_5250 method_27661() { // copy
        class_5250 copy = class_5250.method_43477(method_10851()).method_10862(method_10866());
        copy.method_10855().addAll(method_10855());
        return copy;
    }
    default class_5481 method_30937() { return class_2477.method_10517().method_30934(this); } // asOrderedText
    /** The whole text, itself and its siblings, cut to at most {@code length} characters. */
    default String method_10858(int length) { String s = getString(); return s.length() > length ? s.substring(0, length) : s; } // asTruncatedString

    @Override default <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parent) {
        class_2583 style = method_10866().method_27702(parent);
        Optional<T> r = method_10851().method_27659(visitor, style);
        if (r.isPresent()) return r;
        for (class_2561 sibling : method_10855()) {
            r = sibling.method_27658(visitor, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }
    @Override default <T> Optional<T> method_27657(class_5348.class_5245<T> visitor) {
        Optional<T> r = method_10851().method_27658(visitor);
        if (r.isPresent()) return r;
        for (class_2561 sibling : method_10855()) {
            r = sibling.method_27657(visitor);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    static class_5250 method_43473() { return class_5250.method_43477(class_8828.field_46625); } // empty
    static class_5250 method_43470(String text) { return class_5250.method_43477(class_8828.method_54155(text == null ? "null" : text)); } // literal
    static class_5250 method_30163(String text) { return method_43470(text); } // of
    static class_5250 method_43471(String key) { return class_5250.method_43477(new class_2588(key, null, new Object[0])); } // translatable
    static class_5250 method_43469(String key, Object... args) { return class_5250.method_43477(new class_2588(key, null, args)); } // translatable
    static class_5250 method_48321(String key, String fallback) { return class_5250.method_43477(new class_2588(key, fallback, new Object[0])); } // translatableWithFallback
    static class_5250 method_48322(String key, String fallback, Object... args) { return class_5250.method_43477(new class_2588(key, fallback, args)); } // translatableWithFallback
}
