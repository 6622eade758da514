package de.alvera.preiswaechter.tools;

/**
 * Drop-Sperre: entscheidet, ob ein Stapel weggeworfen werden darf, und formuliert den Hinweis.
 *
 * <p>Die versionsabhängigen Fakten sammelt {@code v1_21_11.DropLock}; hier stehen nur die Regeln.
 */
public final class DropGuard {

    /** Room the notice box needs: 4 px above its line, 13 px below, plus a gap on each side. */
    private static final int NOTICE_ROOM = 4 + 13 + 6;

    /**
     * Only static rules here, so there are no instances.
     */
    private DropGuard() {
    }

    /** Wie geworfen wird. */
    public enum Way {
        /** Mit der Drop-Taste aus der Hand. */
        HAND,
        /** Mit der Drop-Taste über einem Inventarplatz. */
        SLOT,
        /** Den Stapel am Mauszeiger neben das Fenster geklickt. */
        OUTSIDE
    }

    /** Warum ein Stapel bleibt. */
    public enum Reason {
        /** Selbst ein Opsucht-Item. */
        OWN,
        /** Enthält ein Opsucht-Item (Bündel oder Kiste). */
        INSIDE,
        /** Verzaubertes Werkzeug, Waffe oder Rüstung. */
        GEAR,
        /** Marktwert über der eingestellten Grenze. */
        VALUE
    }

    /**
     * Die eingestellten Regeln.
     *
     * @param own            Opsucht-Items (auch im Inhalt) bleiben
     * @param enchanted      verzauberte Ausrüstung bleibt
     * @param valueThousands Stapel ab diesem Marktwert in Tausend bleiben; 0 = aus
     */
    public record Rules(boolean own, boolean enchanted, int valueThousands) {
    }

    /**
     * Die Fakten zum Stapel.
     *
     * @param own    selbst ein Opsucht-Item
     * @param inside enthält ein Opsucht-Item
     * @param gear   beschädigbar und verzaubert
     * @param value  Verkaufswert des ganzen Stapels, NaN wenn unbekannt
     */
    public record Item(boolean own, boolean inside, boolean gear, double value) {
    }

    /**
     * Warum der Stapel bleiben muss.
     *
     * @return der Grund, oder {@code null}, wenn er geworfen werden darf
     */
    public static Reason reason(Item item, Rules rules) {
        // The order decides which reason the notice names: OWN before INSIDE before GEAR before
        // VALUE.
        if (rules.own() && item.own()) return Reason.OWN;
        // Contents are governed by the same switch as the item itself.
        if (rules.own() && item.inside()) return Reason.INSIDE;
        if (rules.enchanted() && item.gear()) return Reason.GEAR;
        // An unknown value (NaN) never blocks; the limit itself still counts, e.g. 25 -> 25 000.
        if (rules.valueThousands() > 0 && !Double.isNaN(item.value())
                && item.value() >= rules.valueThousands() * 1000.0) return Reason.VALUE;
        // Null means the stack may be thrown.
        return null;
    }

    /**
     * Der Hinweistext hinter "Drop-Sperre", etwa "Spitzhacke ist ein OP-Item · Shift+Q wirft doch".
     *
     * @param itemName    Anzeigename des Stapels
     * @param reason      warum er bleibt
     * @param way         wie geworfen werden sollte
     * @param dropKeyName Name der Drop-Taste
     */
    public static String notice(String itemName, Reason reason, Way way, String dropKeyName) {
        // The switch has no default, so adding a Reason fails to compile until it gets a text
        // here.
        String why = switch (reason) {
            case OWN -> "ist ein OP-Item";
            case INSIDE -> "enthält ein OP-Item";
            case GEAR -> "ist verzaubert";
            case VALUE -> "ist zu wertvoll";
        };
        // Outside the window the stack is thrown by a click, otherwise by the drop key.
        String how = way == Way.OUTSIDE ? "Shift+Klick" : "Shift+" + dropKeyName;
        return itemName + " " + why + " \u00b7 " + how + " wirft doch";
    }

    /**
     * Wo die Hinweiszeile über einem Fenster steht: unter dem Fenster, sonst darüber, sonst oben
     * am Bildschirmrand.
     *
     * @param height   Bildschirmhöhe
     * @param margin   Oberkante des Fensters
     * @param overlayY Unterkante des Fensters
     * @return die y-Position der Zeile
     */
    public static int noticeY(int height, int margin, int overlayY) {
        // The box reaches from 4 px above the line to 13 px below it.
        if (height - overlayY >= NOTICE_ROOM) return overlayY + 3 + 4;
        // Example: margin 40 puts the line at 24, so the box runs from 20 to 37, leaving 3 px
        // above the window.
        if (margin >= NOTICE_ROOM) return margin - 3 - 13;
        // Fallback at the top: the box runs from 3 to 20, even if it then covers the window.
        return 4 + 3;
    }
}
