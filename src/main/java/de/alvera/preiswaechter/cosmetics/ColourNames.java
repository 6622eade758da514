package de.alvera.preiswaechter.cosmetics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Deutsche Farbnamen zu RGB-Werten.
 */
final class ColourNames {
    private ColourNames() {
    }

    /**
     * Farbnamen zu mehreren Farben.
     *
     * <p>Ein Name je Farbe in gleicher Reihenfolge; gleiche Namen werden unterschieden: zwei über Dunkel/Hell
     * ("Dunkelgrün"/"Hellgrün"), sonst mit Zahl nach Helligkeit.</p>
     */
    static List<String> of(int[] colours) {
        // 1. Grundfarbenname je Farbe ermitteln
        List<String> out = new ArrayList<>(colours.length);
        // The first pass gives every colour its plain name, so duplicates can be found by exact
        // string match.
        for (int colour : colours) out.add(name(colour));
        // 2. Gleiche Namen unterscheiden
        for (int i = 0; i < out.size(); i++) {
            String base = out.get(i);
            List<Integer> same = new ArrayList<>();
            // The group is collected again for each i. Names already refined no longer equal their
            // base, so each group is renamed only once.
            for (int j = 0; j < out.size(); j++) if (out.get(j).equals(base)) same.add(j);
            if (same.size() < 2) continue;
            // Nach Helligkeit sortieren, die dunkelste zuerst
            same.sort(Comparator.comparingDouble(idx -> Recolour.lab(colours[idx])[0]));
            // Nur Namen ohne Hell/Dunkel-Zusatz und außer Schwarz/Weiß lassen sich so erweitern
            boolean lightenable = !base.startsWith("Hell") && !base.startsWith("Dunkel")
                    && !base.equals("Schwarz") && !base.equals("Weiß");
            for (int rank = 0; rank < same.size(); rank++) {
                String refined;
                if (same.size() == 2 && lightenable) {
                    // Two "Grün" become "Dunkelgrün" and "Hellgrün". Three become "Grün 1" to
                    // "Grün 3", darkest first.
                    refined = (rank == 0 ? "Dunkel" : "Hell") + base.toLowerCase(Locale.GERMAN);
                } else {
                    refined = base + " " + (rank + 1);
                }
                out.set(same.get(rank), refined);
            }
            // Von vorn prüfen: ein erweiterter Name kann einem früheren Namen gleichen
            i = -1;
        }
        return List.copyOf(out);
    }

    /** Name aus Helligkeit und Buntheit (Lab) und dem HSB-Farbton. */
    static String name(int rgb) {
        // Alpha bits are masked off before conversion. The thresholds below assume L runs from 0
        // (black) to 1 (white).
        double[] c = Recolour.lab(rgb & 0xFFFFFF);
        double L = c[0], C = Math.hypot(c[1], c[2]);
        // Hue in degrees from 0 to 360. Red wraps around, so it covers both below 14 and from 345
        // upward.
        float hue = Palette.hsb(rgb)[0] * 360f;
        if (C < 0.035) { // kaum bunt: Grautöne
            if (L > 0.93) return "Weiß";
            if (L > 0.7) return "Hellgrau";
            if (L > 0.45) return "Grau";
            if (L > 0.27) return "Dunkelgrau";
            return "Schwarz";
        }
        // Grundfarbe nach Farbton
        String base;
        if (hue < 14 || hue >= 345) base = (L > 0.78 && C < 0.12) ? "Rosa" : "Rot";
        else if (hue < 33) base = L < 0.5 ? "Braun" : (L > 0.85 && C < 0.08) ? "Beige" : "Orange";
        else if (hue < 65) base = L < 0.48 ? "Braun" : (L > 0.88 && C < 0.07) ? "Beige" : (C > 0.17 && L > 0.85) ? "Gelb" : "Gold";
        else if (hue < 160) base = "Grün";
        else if (hue < 200) base = "Türkis";
        else if (hue < 252) base = "Blau";
        else if (hue < 290) base = "Violett";
        else base = (L > 0.78 && C < 0.12) ? "Rosa" : "Pink";

        // Braun, Beige und Rosa bleiben ohne Zusatz; andere dunkle oder helle Töne bekommen Dunkel/Hell
        if (base.equals("Braun") || base.equals("Beige") || base.equals("Rosa")) return base;
        // Lowercased so "Grün" becomes "Dunkelgrün" rather than "DunkelGrün".
        if (L < 0.42) return "Dunkel" + base.toLowerCase(Locale.GERMAN);
        if (L > 0.86 && C < 0.1) return "Hell" + base.toLowerCase(Locale.GERMAN);
        return base;
    }
}
