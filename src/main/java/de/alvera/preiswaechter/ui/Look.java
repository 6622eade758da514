/*
 * colour constants plus helpers that turn numbers, recipe plans, material names and timestamps
 * into German display text. Number output uses German symbols, item names come from the game's
 * translations when present, and times are shown against the system time zone.
 */
package de.alvera.preiswaechter.ui;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.Minecraft;
import de.alvera.preiswaechter.logic.RecipeBook;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** gemeinsame farben + formatier-helfer. */
public final class Look {

    private Look() {
    }

    // ── farben (rgb int) ──
    public static final int RED = 0xFF4D4D;

    public static final int YELLOW = 0xFFC83D;

    public static final int GREEN = 0x3DDC84;

    public static final int GREY = 0x9AA0A6;

    public static final int TEXT_DARK = 0x16181D;

    public static final int STOCK_EMPTY = 0xB57BFF;

    public static final int STOCK_FULL = 0x4FA3FF;

    public static final int ORANGE = 0xF26A1B;

    public static final int SEARCH = 0x3DE0FF;

    /**
     * german symbols make '.' the grouping and ',' the decimal separator, e.g. 1234 becomes
     * "1.234".
     */
    private static final DecimalFormatSymbols DE = DecimalFormatSymbols.getInstance(Locale.GERMANY);

    //ab 100 ohne nachkommastellen, darunter bis zu zwei
    public static String money(double v) {
        // the '#' digits drop trailing zeros, so 12.5 gives "12,5" and 12.0 gives "12".
        return new DecimalFormat(Math.abs(v) >= 100 ? "#,##0" : "#,##0.##", DE).format(v);
    }

    /**
     * frac is a fraction, e.g. 0.034 gives "▲ 3,4 %" and -0.25 gives "▼ 25 %"; the arrow takes the
     * sign, the number is always the magnitude, and zero shows "•".
     */
    public static String change(double frac) {
        double pct = Math.abs(frac) * 100.0;
        String n = new DecimalFormat(pct >= 10 ? "0" : "0.#", DE).format(pct);
        return (frac > 0 ? "▲" : frac < 0 ? "▼" : "•") + " " + n + " %";
    }

    public static String recipe(RecipeBook.Plan p) {
        StringBuilder sb = new StringBuilder();
        // copied so that appending the fuel leaves the plan's own part list untouched; fuel is
        // always listed last.
        List<RecipeBook.Part> all = new ArrayList<>(p.parts());

        if (p.fuel() != null)
            all.add(p.fuel());

        for (RecipeBook.Part pt : all) {
            if (sb.length() > 0)
                sb.append(" + ");
            sb.append(amount(pt.amount())).append(itemName(pt.material()));
        }

        return sb.append(" → ").append(p.recipe().outputCount()).toString();
    }

    //stückzahlen: ganze als 2×, ein achtel als ⅛, stammbrüche als 1/3, sonst dezimal
    private static String amount(double a) {
        if (a == Math.rint(a))
            return (long) a + "× ";

        // an exact eighth gets its fraction glyph and, like unit fractions, no "×".
        if (a == 0.125)
            return "\u215B ";

        double inv = 1.0 / a;

        // checks whether a is one over a whole number, e.g. 0.3333… gives inv ≈ 3 and "1/3 ",
        // while 0.4 gives inv 2.5 and falls through to "0,4× "; zero never gets here since it is
        // whole.
        if (Math.abs(inv - Math.rint(inv)) < 1e-9)
            return "1/" + Math.round(inv) + " ";

        return new DecimalFormat("0.##", DE).format(a) + "× ";
    }

    public static String itemName(String material) {
        String key = material.toLowerCase(Locale.ROOT);
        Minecraft mc = Laby.labyAPI().minecraft();
        // the block key is tried before the item key; with neither, "GOLD_BLOCK" becomes "gold
        // block".
        for (String id : new String[]{"block.minecraft." + key, "item.minecraft." + key}) {
            if (mc.hasTranslation(id))
                return mc.getTranslation(id);
        }
        return key.replace('_', ' ');
    }

    public static String clock(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        String hm = java.lang.String.format(Locale.GERMANY, "%02d:%02d", t.getHour(), t.getMinute());
        LocalDate day = LocalDate.now();
        if (t.toLocalDate().equals(day))
            return hm;
        if (t.toLocalDate().equals(day.minusDays(1)))
            return "gestern " + hm;

        // any other day, including future ones, shows the ISO date, e.g. "2024-01-31 09:05".
        return t.toLocalDate() + " " + hm;
    }

    public static String ago(long past, long now) {
        // clamped so a timestamp in the future reads "gerade eben"; hours are truncated, so 119
        // minutes gives "vor 1 Std.", and there is no day unit.
        long min = Math.max(0, (now - past) / 60000);

        if (min < 1)
            return "gerade eben";

        if (min < 60)
            return "vor " + min + " Min.";

        return "vor " + min / 60 + " Std.";
    }
}
