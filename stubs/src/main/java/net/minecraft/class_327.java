// Stand-in for Minecraft 1.21.11's class_327 (client/font/TextRenderer): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The font: every character is 6 pixels wide and a line is 9 pixels high. Texts are measured as plain strings. */
public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9; // fontHeight
    private final class_5225 handler = new class_5225(this);

    /** The plain string of a text. */
    public static String plain(class_5348 text) {
        return text == null ? "" : text.getString();
    }

    /** The plain string of an ordered text. */
    public static String plain(class_5481 text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int method_1727(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; } // getWidth
    public int method_27525(class_5348 text) { return method_1727(plain(text)); } // getWidth
    public int method_30880(class_5481 text) { return method_1727(plain(text)); } // getWidth

    /** The longest start of the text that fits into the width. */
    public String method_27523(String text, int width) { // trimToWidth
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /**
     * This stub returns an unstyled literal, unlike Minecraft, which keeps each part's style when
     * trimming.
     */
    public class_5348 method_1714(class_5348 text, int width) { return class_2561.method_43470(method_27523(plain(text), width)); } // trimToWidth

    public List<class_5481> method_1728(class_5348 text, int width) { // wrapLines
        List<class_5481> lines = new ArrayList<>();
        for (String line : wrap(plain(text), width)) lines.add(class_2561.method_43470(line).method_30937());
        return lines;
    }

    public class_5225 method_27527() { return handler; } // getTextHandler

    /** Breaks the string into lines that fit into the width: at line breaks, else at spaces, else anywhere. */
    List<String> wrap(String text, int width) {
        int chars = Math.max(1, width / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > chars) {
                int cut = rest.lastIndexOf(' ', chars);
                if (cut <= 0) cut = chars;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    /** How text is drawn over the world. */
    public static enum class_6415 {
        field_33993, // NORMAL
        field_33994, // SEE_THROUGH
        POLYGON_OFFSET;
    }
}
