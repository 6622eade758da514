/*
 * Catalogues wearable looks as enum constants, each with a display name, the body slot it
 * occupies, the tab it is listed under, a one-line description, an animation flag and its preset
 * colour variants. Once per constant, the constructor derives the full choice list by appending an
 * "eigen" variant when the presets lack one, so choices() and variant(String) always hold an
 * own-colour entry. Rendering traits such as mesh(), ears(), aura(), pixel() and colourable() are
 * hand-kept sets of constants, not values read from slot or category. The static testsAllowed flag
 * is switched by allowTests, shared by every constant and read by available(), while of(String)
 * maps stored names back to constants.
 */
package de.alvera.preiswaechter.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Das Aussehen: was es gibt, in welchem Bereich es sitzt und welche Varianten es bietet. Eine Variante ist
 *  ein Farbton; jedes Stück bringt eine feste Auswahl mit, dazu immer die eigene Wahl. Fälle, die nur
 *  testen, bleiben unsichtbar, bis sie freigeschaltet wurden. */
public enum Cosmetic {

    // ── Kopfschmuck ────────────────────────────────────────────────────────────
    CROWN        ("Chrono-Krone",    Slot.HEAD, Category.HEAD,  "Kleine goldene Krone mit Cyan-Stein, folgt dem Kopf", false,
            new Variant("gold", "Gold"), new Variant("silver", "Silber")),
    /**
     * Wings sit in Slot.BACK but are listed under Category.WINGS, so any per-slot count based on
     * Slot.most() puts them together with back accessories such as BLADE, even though they appear
     * on different tabs.
     */
    WINGS        ("Zeitflügel",      Slot.BACK, Category.WINGS, "Geschwungene Flügel mit goldenem Bogen, "
            + "gefaltet im Stand, beim Gehen leicht offen", true,
            new Variant("navy", "Navy & Cyan"), new Variant("gold", "Gold & Weiß")),
    BLADE        ("Chrono-Klinge",   Slot.BACK, Category.BACK,  "Dekoratives Schwert schräg auf dem Rücken",  false,
            new Variant("gold", "Gold")),
    /**
     * Slot and category differ here too: HIP decides placement and BODY the tab, the same pairing
     * DURINSCHWEIF uses.
     */
    WATCH        ("Taschenchronometer", Slot.HIP, Category.BODY, "Goldene Stoppuhr an der Hüfte, pendelt leicht", true,
            new Variant("gold", "Gold"), new Variant("silver", "Silber")),

    // ── Drache ─────────────────────────────────────────────────────────────────
    DRACHENSCHWINGEN("Drachenschwingen", Slot.BACK, Category.WINGS, "Große Drachenflügel, schlagen beim Fliegen · Vorlagen oder eigene Farben", true,
            new Variant("navy", "Navy"), new Variant("glut", "Glut"), new Variant("smaragd", "Smaragd"),
            new Variant("amethyst", "Amethyst"), new Variant("eis", "Eis"), new Variant("schatten", "Schatten"),
            new Variant("gold", "Gold"), new Variant("eigen", "Eigene")),
    /**
     * Because "eigen" is already among the presets, the constructor reuses this instance instead
     * of appending one, so variants() and choices() both hold the same eight entries with the own
     * colour last.
     */
    DRACHENWACHT     ("Drachenwacht",     Slot.AURA, Category.AURA, "Leuchtender Energiedrache mit Flammenmähne um dich · Vorlagen oder eigene Farben", true,
            new Variant("cyan", "Cyan"), new Variant("glut", "Glut"), new Variant("smaragd", "Smaragd"),
            new Variant("amethyst", "Amethyst"), new Variant("eis", "Eis"), new Variant("schatten", "Schatten"),
            new Variant("gold", "Gold"), new Variant("eigen", "Eigene")),

    // ── Winterkönig ────────────────────────────────────────────────────────────
    FROSTKRONE("Frostkrone", Slot.HEAD, Category.HEAD, "Winterkönig · schwebende Weihnachtskrone mit Frostspitzen, Silberstern und Schleife", true,
            new Variant("winter", "Winter")),
    /**
     * Several sets reuse one variant id such as "winter"; variant(String) only searches the
     * choices of the constant it is called on, so equal ids on different constants never collide.
     */
    SCHNEESCHWINGEN("Schneeschwingen", Slot.BACK, Category.WINGS, "Winterkönig · Schneefederflügel mit Tannengrün, Silberstern und Schleife am Rücken", true,
            new Variant("winter", "Winter")),
    STERNENSCHNEE("Sternenschnee", Slot.AURA, Category.AURA, "Winterkönig · Sterne, Schneeflocken und Lichtbänder um dich, Tannenbogen an den Füßen", true,
            new Variant("winter", "Winter")),

    // ── Kürbisfürst ────────────────────────────────────────────────────────────
    RANKENKRONE("Rankenkrone", Slot.HEAD, Category.HEAD, "Kürbisfürst · schwebende Rankenkrone mit Kupfer, sechs Spitzen und glimmendem Kürbis", true,
            new Variant("halloween", "Halloween")),
    NACHTSCHWINGEN("Nachtschwingen", Slot.BACK, Category.WINGS, "Kürbisfürst · Fledermausschwingen mit Rankenknochen, glimmenden Kanten und Kürbis am Rücken", true,
            new Variant("halloween", "Halloween")),
    IRRLICHTERTANZ("Irrlichtertanz", Slot.AURA, Category.AURA, "Kürbisfürst · drei Kürbis-Irrlichter tanzen um dich, Geisterflammen und Ranken an den Füßen", true,
            new Variant("halloween", "Halloween")),

    // ── Weihnachtswichtel ──────────────────────────────────────────────────────
    FROSTSCHWINGEN("Frostschwingen", Slot.BACK, Category.WINGS, "Winterkönig · Eiskristall-Schwingen, bei jedem Flügelschlag rieselt Schnee herab", true,
            new Variant("winter", "Winter")),
    WICHTELMUETZE("Wichtelmütze", Slot.HEAD, Category.HEAD, "Weihnachtswichtel · rote Samtmütze mit Fellkrempe, Stechpalme und Glöckchen am Bommel", true,
            new Variant("weihnacht", "Weihnacht")),
    SCHLEIFENSCHWINGEN("Schleifenschwingen", Slot.BACK, Category.WINGS, "Weihnachtswichtel · große Geschenkschleife aus rotem Satin, Goldkante, Bänder, Glöckchen", true,
            new Variant("weihnacht", "Weihnacht")),
    LICHTERREIGEN("Lichterreigen", Slot.AURA, Category.AURA, "Weihnachtswichtel · funkelnde Lichterkette windet sich um dich, Geschenke zu deinen Füßen", true,
            new Variant("weihnacht", "Weihnacht")),

    // ── NachtReaper ────────────────────────────────────────────────────────────
    SCHATTENKAPUZE("Schattenkapuze", Slot.HEAD, Category.HEAD, "NachtReaper · Kapuze aus Nachtstoff mit zerfetztem Saum und leuchtender Mondsichel", true,
            new Variant("nacht", "Nacht")),
    SEELENSENSE("Seelensense", Slot.BACK, Category.BACK, "NachtReaper · große Sense schräg auf dem Rücken, Schneide aus Seelenlicht, Mondanhänger", true,
            new Variant("nacht", "Nacht")),
    SEELENFLUG("Seelenflug", Slot.AURA, Category.AURA, "NachtReaper · Geisterseelen ziehen um dich, Seelenfeuer und Rabenfedern an deinen Füßen", true,
            new Variant("nacht", "Nacht")),

    // ── SonnenGott ─────────────────────────────────────────────────────────────
    STRAHLENKRANZ("Strahlenkranz", Slot.HEAD, Category.HEAD, "SonnenGott · goldener Sonnenkranz hinter dem Kopf, dreht sich langsam und strahlt", true,
            new Variant("sonne", "Sonne")),
    SONNENSCHWINGEN("Sonnenschwingen", Slot.BACK, Category.WINGS, "SonnenGott · Schwingen aus Goldfedern mit glühenden Spitzen, Sonnenscheibe am Rücken", true,
            new Variant("sonne", "Sonne")),
    SONNENLAUF("Sonnenlauf", Slot.AURA, Category.AURA, "SonnenGott · Lichtringe kreisen um dich wie eine Himmelsuhr, Sonnenuhr an deinen Füßen", true,
            new Variant("sonne", "Sonne")),

    // ── Silvesternacht ─────────────────────────────────────────────────────────
    WUNDERKERZENKRONE("Wunderkerzenkrone", Slot.HEAD, Category.HEAD, "Silvesternacht · goldener Reif mit Wunderkerzen als Zacken, ihre Spitzen sprühen Funken", true,
            new Variant("silvester", "Silvester")),
    FEUERWERKSSCHWINGEN("Feuerwerksschwingen", Slot.BACK, Category.WINGS, "Silvesternacht · Flügel aus Feuerwerksstrahlen, verglühen und zünden neu mit Funkenregen", true,
            new Variant("silvester", "Silvester")),
    MINIRAKETEN("Mini-Raketen", Slot.AURA, Category.AURA, "Silvesternacht · kleine Raketen steigen aus Sektflaschen auf und platzen über dir", true,
            new Variant("silvester", "Silvester")),
    RIESENRAKETE("Riesenrakete", Slot.BACK, Category.BACK, "Silvesternacht · große Silvesterrakete auf dem Rücken, knisternde Zündschnur, sprüht beim Springen", true,
            new Variant("silvester", "Silvester")),

    // ── Azurphönix ─────────────────────────────────────────────────────────────
    SEELENFEUERSCHWINGEN("Seelenfeuerschwingen", Slot.BACK, Category.WINGS, "Azurphönix · große Kobaltschwingen mit Silberbögen, Phönixwappen und blauen Seelenflammen", true,
            new Variant("azur", "Azur")),

    // ── Sternenwächter ─────────────────────────────────────────────────────────
    ASTRALSCHWINGEN("Astralschwingen", Slot.BACK, Category.WINGS, "Sternenwächter · große Indigo-Amethyst-Schwingen, Silberbögen, Sterneinlagen, Silberstern", true,
            new Variant("astral", "Astral")),
    ASTRALSTROM("Astralstrom", Slot.AURA, Category.AURA, "Sternenwächter · violette Sternenenergie strömt um deine Beine bis zur Hüfte, silberne Gegenströmung, Sternfunken und Nebel an den Fersen", true,
            new Variant("astral", "Astral")),
    ASTRALREIF("Astralreif", Slot.HEAD, Category.HEAD, "Sternenwächter · schwebender Goldreif mit leuchtenden Umlaufbahnen, Planeten, Sternen und Anhängern", true,
            new Variant("astral", "Astral")),

    // ── Höllenriff ─────────────────────────────────────────────────────────────
    GLUTGITARRE("Glutgitarre", Slot.BACK, Category.BACK, "Höllenriff · große E-Gitarre schräg über dem Rücken, Glutlinien und Flammen an den Kanten", true,
            new Variant("glut", "Glut")),
    GLUTHOERNER("Gluthörner", Slot.HEAD, Category.HEAD, "Höllenriff · zwei dunkle Basalthörner mit Glutrissen, auf jeder Spitze eine Flamme", true,
            new Variant("glut", "Glut")),

    // ── Weitere Köpfe ──────────────────────────────────────────────────────────
    BABYDRACHE("Babydrache",   Slot.HEAD, Category.HEAD, "Ein kleiner Drache sitzt auf deinem Kopf, blinzelt "
            + "und streckt ab und zu die Flügel", true,
            new Variant("smaragd", "Smaragd"), new Variant("glut", "Glut"), new Variant("eis", "Eis"),
            new Variant("nacht", "Nacht"), new Variant("zuckerwatte", "Zuckerwatte")),

    // ── Sternenmagier ──────────────────────────────────────────────────────────
    GEISTERHAND("Geisterhand", Slot.BACK, Category.BACK, "Sternenmagier · Schal mit leuchtender Geisterhand: weht, winkt, grüßt und macht Gesten", true,
            new Variant("sternenmagier", "Sternenmagier"), new Variant("smaragd", "Smaragd"),
            new Variant("glut", "Glut"), new Variant("nacht", "Nacht"), new Variant("rose", "Rosé")),

    // ── Umgebung ───────────────────────────────────────────────────────────────
    GLUEHWUERMCHEN("Glühwürmchen", Slot.AURA, Category.AURA, "Ein paar Glühwürmchen schweben um dich und blinken leise · Pixel wie in Minecraft", true,
            new Variant("gelb", "Gelbgrün"), new Variant("blau", "Blau")),
    /**
     * Together with GLUEHWUERMCHEN and RUNENKREIS this is one of the three constants pixel()
     * reports, and therefore also counted by aura().
     */
    KIRSCHBLUETEN("Kirschblüten", Slot.AURA, Category.AURA, "Einzelne Blütenblätter fallen in sanften Spiralen um dich · Pixel wie in Minecraft", true,
            new Variant("rosa", "Rosa"), new Variant("weiss", "Weiß")),
    RUNENKREIS("Runenkreis", Slot.AURA, Category.AURA, "Pixel-Runen im Ring an deinen Füßen, drehen sich langsam und leuchten reihum", true,
            new Variant("violett", "Violett"), new Variant("cyan", "Cyan"), new Variant("gold", "Gold")),

    // ── Tierohren — zehn Arten, je mit vorgefertigten Farben und eigener Wahl ──
    HASENOHREN   ("Hasenohren",   Slot.HEAD, Category.HEAD, "Lange stehende Hasenohren, zucken ab und zu", true,
            new Variant("weiss", "Weiß"), new Variant("grau", "Grau"), new Variant("braun", "Braun"),
            new Variant("schwarz", "Schwarz"), new Variant("eigen", "Eigene")),
    SCHLAPPOHREN ("Schlappohren", Slot.HEAD, Category.HEAD, "Hängende Hasenohren, schaukeln beim Gehen", true,
            new Variant("creme", "Creme"), new Variant("grau", "Grau"), new Variant("braun", "Braun"),
            new Variant("eigen", "Eigene")),
    KATZENOHREN  ("Katzenohren",  Slot.HEAD, Category.HEAD, "Spitze Katzenohren mit Ohrring, zucken ab und zu", true,
            new Variant("schwarz", "Schwarz"), new Variant("rot", "Rot getigert"),
            new Variant("grau", "Grau getigert"), new Variant("weiss", "Weiß"), new Variant("eigen", "Eigene")),
    FUCHSOHREN   ("Fuchsohren",   Slot.HEAD, Category.HEAD, "Große Fuchsohren mit dunklen Spitzen und Ohrring", true,
            new Variant("rot", "Rotfuchs"), new Variant("polar", "Polarfuchs"), new Variant("silber", "Silberfuchs"),
            new Variant("eigen", "Eigene")),
    WOLFSOHREN   ("Wolfsohren",   Slot.HEAD, Category.HEAD, "Aufgestellte Wolfsohren, leicht nach hinten, zucken ab und zu", true,
            new Variant("grau", "Grauwolf"), new Variant("schwarz", "Schwarz"), new Variant("weiss", "Weiß"),
            new Variant("eigen", "Eigene")),
    HUNDEOHREN   ("Hundeohren",   Slot.HEAD, Category.HEAD, "Weiche Schlappohren, schaukeln beim Gehen", true,
            new Variant("braun", "Braun"), new Variant("golden", "Golden"), new Variant("schwarz", "Schwarz"),
            new Variant("eigen", "Eigene")),
    BAERENOHREN  ("Bärenohren",   Slot.HEAD, Category.HEAD, "Runde Bärenohren", true,
            new Variant("braun", "Braunbär"), new Variant("panda", "Panda"), new Variant("eisbaer", "Eisbär"),
            new Variant("eigen", "Eigene")),
    MAUSOHREN    ("Mausohren",    Slot.HEAD, Category.HEAD, "Große runde Mausohren mit Ohrring", true,
            new Variant("grau", "Grau"), new Variant("braun", "Braun"), new Variant("weiss", "Weiß"),
            new Variant("eigen", "Eigene")),
    KUHOHREN     ("Kuhohren",     Slot.HEAD, Category.HEAD, "Kuhohren zur Seite mit kleinen Hörnern", true,
            new Variant("gefleckt", "Gefleckt"), new Variant("braun", "Braun"), new Variant("schwarz", "Schwarz"),
            new Variant("eigen", "Eigene")),
    RENTIEROHREN ("Rentierohren", Slot.HEAD, Category.HEAD, "Kleine Rentierohren mit Geweih", true,
            new Variant("braun", "Braun"), new Variant("hell", "Hell"), new Variant("dunkel", "Dunkel"),
            new Variant("eigen", "Eigene")),

    // ── Kleidung ───────────────────────────────────────────────────────────────
    HOELLENRIFF     ("Höllenriff",          Slot.OUTFIT, Category.OUTFIT, "Höllenriff · Rocker-Outfit: Lederjacke mit Stahlrevers und Nieten, dunkles Shirt mit rotem Akzent, Hose mit Hüftkette, Stiefel mit Stahlkappen", true,
            new Variant("hoellenriff", "Höllenriff")),
    SCHWARZPINK     ("Schwarz × Pink",      Slot.OUTFIT, Category.OUTFIT, "Schwarz × Pink · Oberteil mit Maskottchen, gestreifte Ärmel, Faltenrock mit pinkem Saum, Beinband und hohe Stiefel", true,
            new Variant("schwarzpink", "Schwarz × Pink")),
    /**
     * Uses the same five preset ids and labels as GEISTERHAND; since none of them is "eigen", the
     * constructor appends the own-colour entry as a sixth choice.
     */
    STERNENROBE     ("Sternenrobe",         Slot.OUTFIT, Category.OUTFIT, "Sternenmagier · lange Magierrobe mit Stehkragen, Sternamulett, leuchtenden Steinen, Goldkette und offenen Schößen mit Zackensaum", true,
            new Variant("sternenmagier", "Sternenmagier"), new Variant("smaragd", "Smaragd"),
            new Variant("glut", "Glut"), new Variant("nacht", "Nacht"), new Variant("rose", "Rosé")),

    // ── Durin ──────────────────────────────────────────────────────────────────
    DURINSCHWINGEN("Durinschwingen", Slot.BACK, Category.WINGS, "Durin · Fledermausflügel mit dunklen Dornenknochen, die Haut von Dunkelviolett zu Magenta", true,
            new Variant("durin", "Durin")),
    DURINSCHWEIF  ("Durinschweif",   Slot.HIP,  Category.BODY,  "Durin · gegliederter Schweif mit Pikspitze und Magenta-Stein, pendelt und schwingt mit", true,
            new Variant("durin", "Durin")),
    DURINHOERNER  ("Durinhörner",    Slot.HEAD, Category.HEAD,  "Durin · zwei dunkle, gegliederte Hörner, nach außen und oben gebogen", true,
            new Variant("durin", "Durin")),
    DURIN         ("Durin",          Slot.OUTFIT, Category.OUTFIT, "Durin · langer Mantel mit Stehkragen und Federkragen, Herz-Stein, violette Weste, weiße Hose mit Silberkette, Schöße mit Magenta-Saum, Silberstulpen und Stiefel", true,
            new Variant("durin", "Durin"));

    /** Der Bereich, an dem ein Stück sitzt, mit seiner Obergrenze. */
    public enum Slot {
        /**
         * The second argument is the ceiling returned by most(): three pieces each for HEAD, BACK,
         * HIP and AURA, but only one OUTFIT.
         */
        HEAD("Kopf", 3),
        BACK("Rücken", 3),
        HIP("Hüfte", 3),
        AURA("Aura", 3),
        OUTFIT("Outfit", 1);

        private final String label;
        private final int most;

        Slot(String label, int most) { this.label = label; this.most = most; }

        public String label() { return label; }

        /** Wie viele Stücke dieses Bereichs zugleich sitzen dürfen. */
        public int most() { return most; }
    }

    /** Was das Aussehen ist — der Karteireiter, unter dem es steht. */
    public enum Category {
        /**
         * Each tab has a long label and a short one; only BACK and AURA differ between the two,
         * the others repeat the same text. values() returns the tabs in this declaration order.
         */
        WINGS("Flügel", "Flügel"),
        BACK ("Rückenaccessoires", "Rücken"),
        HEAD ("Kopf", "Kopf"),
        BODY ("Körper", "Körper"),
        AURA ("Aura-Effekte", "Aura"),
        OUTFIT("Outfits", "Outfits");

        private final String label;
        private final String shortLabel;

        Category(String label, String shortLabel) { this.label = label; this.shortLabel = shortLabel; }

        /** Die volle Bezeichnung. */
        public String label() { return label; }

        /** Die kurze Fassung. */
        public String shortLabel() { return shortLabel; }
    }

    /** Ein wählbarer Farbton; {@code id} speichert und übermittelt man, {@code label} zeigt man. */
    public record Variant(String id, String label) {}

    private final String label;
    private final Slot slot;
    /**
     * Independent of slot, so one slot can feed several tabs: Slot.BACK holds both Category.WINGS
     * and Category.BACK constants.
     */
    private final Category category;
    private final String about;
    private final boolean animated;
    /** Das Grundangebot. */
    private final List<Variant> variants;
    /** Das Grundangebot plus der eigene Ton, falls er dort noch fehlt. */
    private final List<Variant> choices;
    /** Der eigene Ton. */
    private final Variant own;

    /**
     * Each constant must pass at least one preset, because variant(String) falls back to the first
     * one and would fail on an empty list.
     */
    Cosmetic(String label, Slot slot, Category category, String about, boolean animated,
                      Variant... variants) {
        this.label = label;
        this.slot = slot;
        this.category = category;
        this.about = about;
        this.animated = animated;
        // List.of keeps the presets in the order written and yields an unmodifiable list, so
        // variants() can be handed out directly.
        this.variants = List.of(variants);
        // Starting from the presets keeps their order and places an added own colour at the end.
        // For example, CROWN becomes gold, silver, then a new Eigene entry.
        List<Variant> all = new ArrayList<>(this.variants);
        Variant own = null;
        // The loop does not stop at the first match, so if a constant listed "eigen" twice, the
        // later instance would become own.
        for (Variant v : variants) if (v.id().equals("eigen")) own = v;
        // The assignment inside add also stores the new instance in own, so own is the same object
        // as the last entry of choices.
        if (own == null) all.add(own = new Variant("eigen", "Eigene"));
        // List.copyOf freezes the working list so callers of choices() cannot alter it.
        this.choices = List.copyOf(all);
        this.own = own;
    }

    /** Der Name des Falls in Kleinbuchstaben. */
    public String id() {
        // Locale.ROOT makes the lowercasing independent of the machine's default locale;
        // DRACHENSCHWINGEN becomes "drachenschwingen", which of(String) accepts back because it
        // ignores case.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Der lesbare Name. */
    public String label() {
        return label;
    }

    /** Der Bereich, an dem das Aussehen sitzt. */
    public Slot slot() {
        return slot;
    }

    /** Der Karteireiter, unter dem das Aussehen steht. */
    public Category category() {
        return category;
    }

    /** Was das Aussehen ist — ein kurzer Satz. */
    public String about() {
        return about;
    }

    /** Ob das Aussehen animiert ist. */
    public boolean animated() {
        return animated;
    }

    /** Die vorgefertigten Farbtöne. */
    public List<Variant> variants() {
        return variants;
    }

    /** Das ganze Angebot: die Grundfarben plus der eigene Ton. */
    public List<Variant> choices() {
        return choices;
    }

    /** Die Variante zur id aus dem ganzen Angebot; eine unbekannte id ergibt die erste Grundfarbe. */
    public Variant variant(String id) {
        // Searches choices rather than variants, so "eigen" resolves for every constant; on CROWN
        // it returns the appended Eigene entry. A null id matches nothing here, since equals(null)
        // is false.
        for (Variant v : choices) if (v.id().equals(id)) return v;
        // Reached for any id outside the choice list: CROWN.variant("bronze") returns gold, and
        // DRACHENSCHWINGEN.variant(null) returns navy.
        return variants.get(0);
    }

    /** Ob die id den eigenen Ton meint: „eigen" oder ein Palettencode. */
    public static boolean own(String id) {
        // Depends only on the id string, not on any constant. The literal is on the left, so the
        // first comparison does not throw when id is null.
        return "eigen".equals(id) || Palette.isCode(id);
    }

    /** Ob der Fall nur zum Testen da ist. */
    public boolean test() { return false; }

    /** Ob die Figur ein Tierohren-Stück ist. */
    public boolean ears() {
        // The arrow cases name the ten animal-ear constants; every other constant, including any
        // added later, reaches default and yields false.
        switch (this) {
            case HASENOHREN, SCHLAPPOHREN, KATZENOHREN, FUCHSOHREN, WOLFSOHREN,
                 HUNDEOHREN, BAERENOHREN, MAUSOHREN, KUHOHREN, RENTIEROHREN -> { return true; }
            default -> { return false; }
        }
    }

    /** Ob die Figur als Gewebe vorliegt. */
    public boolean mesh() {
        // A hand-kept list plus every ears() constant; a new constant has to be named here to
        // count, since nothing is derived from slot or category. Of the current constants, CROWN,
        // WINGS, BLADE, WATCH, the three pixel effects and the four outfits return false.
        return this == DRACHENSCHWINGEN || this == DRACHENWACHT
                || this == FROSTKRONE || this == SCHNEESCHWINGEN || this == STERNENSCHNEE
                || this == RANKENKRONE || this == NACHTSCHWINGEN || this == IRRLICHTERTANZ
                || this == FROSTSCHWINGEN || this == WICHTELMUETZE || this == SCHLEIFENSCHWINGEN || this == LICHTERREIGEN
                || this == SCHATTENKAPUZE || this == SEELENSENSE || this == SEELENFLUG
                || this == STRAHLENKRANZ || this == SONNENSCHWINGEN || this == SONNENLAUF
                || this == WUNDERKERZENKRONE || this == FEUERWERKSSCHWINGEN || this == MINIRAKETEN || this == RIESENRAKETE
                || this == SEELENFEUERSCHWINGEN
                || this == ASTRALSCHWINGEN || this == ASTRALREIF || this == ASTRALSTROM
                || this == GLUTGITARRE || this == GLUTHOERNER || this == BABYDRACHE || this == GEISTERHAND
                || this == DURINSCHWINGEN || this == DURINSCHWEIF || this == DURINHOERNER
                || ears();
    }

    /** Ob die Figur ein Schweif ist. */
    public boolean tail() {
        // Only DURINSCHWEIF counts as a tail; WATCH sits in the same HIP slot but returns false.
        return this == DURINSCHWEIF;
    }

    /** Ob das Aussehen eigene Farben annimmt. */
    public boolean colourable() {
        // These twelve constants are currently exactly the ones whose presets include "eigen", but
        // the two are kept separately: giving another constant an "eigen" preset does not make it
        // colourable here.
        return this == DRACHENSCHWINGEN || this == DRACHENWACHT || ears();
    }

    /** Ob die Figur ein Aura-Effekt ist, die Pixel-Effekte eingeschlossen. */
    public boolean aura() {
        // The eight named constants plus the three from pixel() are the same eleven that use
        // Slot.AURA today, but the check is by identity, so a new aura constant returns false here
        // until it is listed.
        return this == LICHTERREIGEN || this == SEELENFLUG || this == SONNENLAUF
                || this == DRACHENWACHT || this == STERNENSCHNEE || this == IRRLICHTERTANZ || this == MINIRAKETEN
                || this == ASTRALSTROM
                || pixel();
    }

    /** Ob das Stück ein Kleidungsstück ist. */
    public boolean clothing() {
        // Unlike the other traits this one is read from the slot, so any constant placed in
        // Slot.OUTFIT counts; currently that is HOELLENRIFF, SCHWARZPINK, STERNENROBE and DURIN.
        return slot == Slot.OUTFIT;
    }

    /** Ob die Figur aus Pixeln besteht. */
    public boolean pixel() { return this == GLUEHWUERMCHEN || this == KIRSCHBLUETEN || this == RUNENKREIS; }

    /** Ob das Aussehen verfügbar ist: Testfälle nur nach Freischaltung. */
    public boolean available() { return !test() || testsAllowed; }

    /** Schaltet die Testfälle frei oder sperrt sie. */
    public static void allowTests(boolean allow) { testsAllowed = allow; }

    /** Ob die Testfälle freigeschaltet sind. */
    public static boolean testsAllowed() { return testsAllowed; }

    /**
     * Shared by all constants and volatile, so a change made through allowTests on one thread is
     * seen by available() on others. It starts false, keeping constants whose test() is true
     * unavailable until allowTests(true) is called; no constructor reads it, so declaring it after
     * the constants is harmless.
     */
    private static volatile boolean testsAllowed = false;

    /** Findet eine Figur anhand ihres Namens ohne Rücksicht auf die Schreibweise. */
    public static Cosmetic of(String name) {
        // A null name yields null without throwing, the same result as an unknown name, so callers
        // must handle null either way.
        if (name == null) return null;
        // Alte Testnamen führen auf die heutigen Figuren.
        if (name.equalsIgnoreCase("chronodrache_test")) return DRACHENSCHWINGEN;
        // Both aliases are checked before the loop and also ignore case, so "DrachenWacht_Test"
        // maps to DRACHENWACHT as well.
        if (name.equalsIgnoreCase("drachenwacht_test")) return DRACHENWACHT;
        // A linear search over values() in declaration order; equalsIgnoreCase accepts both the
        // enum name and the lowercase form from id(), e.g. "crown" gives CROWN.
        for (Cosmetic c : values()) if (c.name().equalsIgnoreCase(name)) return c;
        // With no match the result is null, not a default constant such as the first entry.
        return null;
    }
}
