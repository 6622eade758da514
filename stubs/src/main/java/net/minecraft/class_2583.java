// Stand-in for Minecraft 1.21.11's class_2583 (text/Style): plain, called members only.
package net.minecraft;

import java.util.Objects;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null); // EMPTY

    /**
     * Holds no font and no shadow colour; the game's Style carries both and passes them on in each
     * with... method and in withParent.
     */
    private final class_5251 color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;
    private final String insertion;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent, String insertion) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated; this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent; this.insertion = insertion;
    }

    public class_5251 method_10973() { return color; } // getColor
    public boolean method_10984() { return Boolean.TRUE.equals(bold); } // isBold
    public boolean method_10966() { return Boolean.TRUE.equals(italic); } // isItalic
    public boolean method_10965() { return Boolean.TRUE.equals(underlined); } // isUnderlined
    public boolean method_10986() { return Boolean.TRUE.equals(strikethrough); } // isStrikethrough
    public boolean method_10987() { return Boolean.TRUE.equals(obfuscated); } // isObfuscated
    public class_2558 method_10970() { return clickEvent; } // getClickEvent
    public class_2568 method_10969() { return hoverEvent; } // getHoverEvent
    public String method_10955() { return insertion; } // getInsertion
    public boolean method_10967() { return this.equals(field_24360); } // isEmpty

    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); } // withColor
    public class_2583 method_10977(class_124 f) { return method_27703(class_5251.method_27718(f)); } // withColor
    public class_2583 method_36139(int rgb) { return method_27703(class_5251.method_27717(rgb)); } // withColor
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); } // withBold
    public class_2583 method_10978(Boolean b) { return new class_2583(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); } // withItalic
    public class_2583 method_30938(Boolean b) { return new class_2583(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); } // withUnderline
    public class_2583 method_36140(Boolean b) { return new class_2583(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, insertion); } // withStrikethrough
    public class_2583 method_36141(Boolean b) { return new class_2583(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, insertion); } // withObfuscated
    public class_2583 method_10958(class_2558 e) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion); } // withClickEvent
    public class_2583 method_10949(class_2568 e) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion); } // withHoverEvent
    public class_2583 method_10975(String s) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s); } // withInsertion

    public class_2583 method_27706(class_124 f) { // withFormatting
        if (f == null) return this;
        return switch (f) {
            case field_1051 -> method_36141(true);
            case field_1067 -> method_10982(true);
            case field_1055 -> method_36140(true);
            case field_1073 -> method_30938(true);
            case field_1056 -> method_10978(true);
            case field_1070 -> field_24360;
            default -> method_10977(f);
        };
    }
    /**
     * A reset gives the empty style and later formats are still applied on top of it; the game's
     * varargs version returns the empty style as soon as it meets a reset.
     */
    public class_2583 method_27705(class_124... fs) { class_2583 s = this; for (class_124 f : fs) s = s.method_27706(f); return s; } // withFormatting

    /** This style with every unset part taken from {@code parent}. */
    public class_2583 method_27702(class_2583 parent) { // withParent
        if (this == field_24360) return parent;
        if (parent == null || parent == field_24360) return this;
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + "}";
    }
}
