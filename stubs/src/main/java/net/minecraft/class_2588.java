// Stand-in for Minecraft 1.21.11's class_2588 (text/TranslatableTextContent): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_2588 implements class_7417 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String method_11022() { return key; } // getKey
    public String method_48323() { return fallback; } // getFallback
    public Object[] method_11023() { return args; } // getArgs

    /** The template from the language (or the fallback, or the key) cut into literal text and arguments. */
    private List<class_5348> parts() {
        class_2477 language = class_2477.method_10517();
        String template = fallback != null ? language.method_48307(key, fallback) : language.method_48307(key, key);
        List<class_5348> parts = new ArrayList<>();
        Matcher m = ARG.matcher(template);
        int at = 0, next = 0;
        while (m.find()) {
            if (m.start() > at) parts.add(class_5348.method_29430(template.substring(at, m.start())));
            at = m.end();
            if ("%".equals(m.group(2))) { parts.add(class_5348.method_29430("%")); continue; }
            // Any letter is taken as %s and an out-of-range index adds nothing; the game's version
            // accepts only %s and %%, and on any other format or a bad index it shows the whole
            // template as plain text.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                parts.add(arg instanceof class_2561 text ? text : class_5348.method_29430(String.valueOf(arg)));
            }
        }
        if (at < template.length()) parts.add(class_5348.method_29430(template.substring(at)));
        return parts;
    }

    @Override public <T> Optional<T> method_27659(class_5348.class_5246<T> visitor, class_2583 style) {
        for (class_5348 part : parts()) { Optional<T> r = part.method_27658(visitor, style); if (r.isPresent()) return r; }
        return Optional.empty();
    }
    @Override public <T> Optional<T> method_27658(class_5348.class_5245<T> visitor) {
        for (class_5348 part : parts()) { Optional<T> r = part.method_27657(visitor); if (r.isPresent()) return r; }
        return Optional.empty();
    }
    @Override public boolean equals(Object o) {
        return o instanceof class_2588 t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
