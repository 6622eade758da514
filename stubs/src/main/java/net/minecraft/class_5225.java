// Stand-in for Minecraft 1.21.11's class_5225 (client/font/TextHandler): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Measures and breaks texts for a font. */
public class class_5225 {
    private final class_327 font;

    public class_5225(class_327 font) { this.font = font; }

    /**
     * The style is ignored here.
     */
    public List<class_5348> method_27495(class_5348 text, int width, class_2583 style) { // wrapLines
        List<class_5348> lines = new ArrayList<>();
        for (String line : font.wrap(class_327.plain(text), width)) lines.add(class_2561.method_43470(line));
        return lines;
    }
}
