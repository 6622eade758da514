/*
 * Builds the news page of the addon menu: a version card, fixed info paragraphs, the changelog
 * grouped by version and a closing legal note. The changelog is read once from a bundled JSON
 * resource into a static cache that unseen, listed, newest and fill all share. Each raw changelog
 * line goes through ReleaseNotes.shown, which can hide it, then kind picks its tag and note
 * renders it. Filling the page also marks the news as read in the configuration.
 */
package de.alvera.preiswaechter.ui.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ReleaseNotes;
import de.alvera.preiswaechter.fabric.Updater;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The news page: your version, what ChronoKit sends, and the changelog tagged as Neu, Besser, Behoben. */
final class NewsView {

    private NewsView() {
    }

    /**
     * One changelog version; items holds the raw lines from the JSON, so callers still filter them
     * through ReleaseNotes.shown before display.
     */
    record Entry(String version, String date, List<String> items) {
    }

    /**
     * Tag label and RGB colour that note puts in front of a changelog line.
     */
    enum Kind {
        NEW("NEU", 0x3DDC84),
        BETTER("BESSER", 0x3DE0FF),
        FIXED("BEHOBEN", 0xF2A03D);

        private final String tag;
        private final int color;

        Kind(String tag, int color) {
            this.tag = tag;
            this.color = color;
        }
    }

    /** Whether the running version has changelog notes that were not opened yet. */
    static boolean unseen(PreiswaechterAddon addon) {
        // True only when the running version differs from the last one recorded as seen and the
        // changelog has a non-empty item list for it, so a version with no entry never flags news.
        var addonVersion = Updater.current();
        return !addonVersion.equals(addon.configuration().lastSeenNews().get())
                && listed(addonVersion);
    }

    /** The newest changelog version, with only the lines that are shown. */
    static Entry newest() {
        // The first entry in file order is treated as the newest; an empty or unreadable changelog
        // yields null.
        var all = changelog();
        if (all.isEmpty()) {
            return null;
        }
        var first = all.get(0);
        var shownItems = new ArrayList<String>();
        for (var item : first.items()) {
            // A null result means the line is hidden, so the returned entry can have fewer items
            // than the cached one, even none.
            var line = ReleaseNotes.shown(item);
            if (line != null) {
                shownItems.add(line);
            }
        }
        return new Entry(first.version(), first.date(), shownItems);
    }

    static final String LEGAL = "\u00a9 2026 Lindwerk. Alle Rechte vorbehalten. ChronoKit darf nur mit Erlaubnis von Lindwerk genutzt und weitergegeben werden. Kein offizielles Produkt von Mojang, Microsoft oder OPSUCHT.";

    /** First version whose changelog entries are shown on this page. */
    static final String PUBLIC_SINCE = "2.0.24";

    /**
     * Reached with the page to fill; it updates two separate settings before building widgets, so
     * the unseen flag is cleared as soon as the page is built.
     */
    static void fill(PreiswaechterMenu page) {
        var addon = page.addon();
        // Opening the page counts as reading it.
        if (unseen(addon)) {
            addon.configuration().lastSeenNews().set(Updater.current());
            page.settingChanged();
        }
        var newest = newest();
        // newsSeen tracks the newest changelog version, independent of lastSeenNews, which tracks
        // the running version; each is written only when it changes, to avoid needless setting
        // changes.
        if (newest != null && !newest.version().equals(addon.configuration().newsSeen().get())) {
            addon.configuration().newsSeen().set(newest.version());
            page.settingChanged();
        }
        // The version card shows what you run, and its button asks the server whether there is something newer.
        DivWidget card = new DivWidget();
        card.addId("pw-wide");
        card.addChild(Ui.text("DEINE VERSION", 0x7C8291, "pw-wide-title"));
        card.addChild(Ui.text(Component.text("ChronoKit " + Updater.current(), TextColor.color(0xFFFFFF)), "pw-wide-text"));
        card.addChild(Ui.tip(Ui.chip("Nach Updates schauen", true, Updater::checkFromMenu),
                        "Fragt den ChronoKit-Server, ob es eine neuere Version gibt")
                .addId("pw-wide-action"));
        page.add(card);

        var items = changelog();
        page.add(Ui.section("Willkommen bei ChronoKit"));
        page.add(Ui.text(PreiswaechterMenu.gray(
                "Dein Werkzeugkasten für OPSUCHT: Marktpreise im Tooltip, das RTP-Fenster mit Preisen und Wartezeit, Jobstatistik, Chat-Helfer, Animationen, Mimis und Cosmetics. Alles stellst du hier im Menü ein. Was jede neue Version bringt, steht ab jetzt hier."),
                "pw-para"));
        page.add(Ui.section("Was ChronoKit sendet"));
        page.add(Ui.text(PreiswaechterMenu.gray(
                "Preise kommen von der offiziellen OPSUCHT-Schnittstelle. An den ChronoKit-Server geht nur: deine Mimis, Cosmetics und Gokart-Rekorde mit deinem Minecraft-Namen, wenn du Teilen erlaubst (/chronokit teilen ja oder nein); deine Anmeldung, wenn du ein Mimi-Spiel oder Rennen spielst (Mojang bestätigt deinen Namen, dein Passwort sieht ChronoKit nie); die Frage nach Updates. Rekorde bleiben bis zu 180 Tage. Löschen lassen: schreib Lindwerk im Discord."),
                "pw-para"));
        page.add(Ui.text(PreiswaechterMenu.gray(
                "Die Musik-Anzeige (steht zuerst aus): Schaltest du sie ein, fragt ChronoKit Windows, was gerade läuft. Dann gehen Titel, Künstler, Album und Länge an lrclib.net (Liedtext mit Zeiten), Künstler, Titel und Album an MusicBrainz und iTunes (Musikrichtung) und Künstler und Titel an Deezer (Tempo für den Takt; unter Musik › Stimmung › Echter Takt abschaltbar). Ton nimmt ChronoKit nie auf, es misst nur, wie laut der Player ist. Gefundenes merkt es sich auf deinem PC."),
                "pw-para"));
        page.add(Ui.text(PreiswaechterMenu.gray(
                "Die BK-Karten liest ChronoKit von bkinvestment.de. Verknüpfst du dort deinen Account, gehen an bkinvestment.de auch deine Einreichungen, Meldungen und Shop-Teleports, mit deinem Minecraft-Namen."),
                "pw-para"));

        // With no entries the calm message stands in, and the loop below adds nothing.
        if (items.isEmpty()) {
            page.add(HomeView.calm("Noch keine Neuerungen – hier steht bald, was das erste Update bringt."));
        }
        // Worked example with five entries: at i == 3 a chip reading "Ältere Versionen (2)" is
        // added; when folded the loop breaks after three versions, when open all five show with
        // the chip between the third and fourth. With three or fewer entries the chip never
        // appears.
        int shown = OPEN_VERSIONS;
        for (int i = 0; i < items.size(); i++) {
            if (i == shown) {
                int hidden = items.size() - shown;
                // The toggle flips the static olderOpen through page.acting, so the fold state is
                // shared by every page instance for the rest of the session.
                page.add(Ui.tip(Ui.chip(olderOpen ? "Ältere Versionen zuklappen" : "Ältere Versionen (" + hidden + ")", false,
                                page.acting(() -> olderOpen = !olderOpen)),
                        "Alles, was frühere Versionen brachten"));
                if (!olderOpen) {
                    break;
                }
            }
            version(page, items.get(i));
        }
        page.add(Ui.section("Über ChronoKit"));
        page.add(Ui.text(PreiswaechterMenu.gray(LEGAL), "pw-para"));
    }

    private static void version(PreiswaechterMenu page, Entry entry) {
        // Marks the entry matching the running version, which adds a suffix to its heading and
        // brighter text to its lines.
        boolean mine = entry.version().equals(Updater.current());
        page.add(Ui.section("Version " + entry.version() + "  ·  " + entry.date() + (mine ? "  ·  deine" : "")));
        for (var item : entry.items()) {
            var line = ReleaseNotes.shown(item);
            if (line == null) {
                continue;
            }
            page.add(note(line, mine));
        }
    }

    /** Tagged lines: the tag carries its own colour, the text is brighter for your own version. */
    static Widget note(String text, boolean mine) {
        // The tag is chosen case-insensitively from the whole line, while the prefix strip below
        // is case-sensitive, so "neu: x" gets the NEU tag but keeps its prefix.
        var kind = kind(text);
        var body = text;
        // Only the first matching prefix is removed; "Neu: Karten" becomes tag NEU with body
        // "Karten".
        for (var lead : List.of("Neu: ", "Behoben: ", "Geändert: ", "Besser: ", "Verbessert: ")) {
            if (body.startsWith(lead)) {
                body = body.substring(lead.length());
                break;
            }
        }
        var line = Component.text(kind.tag + "  ", TextColor.color(kind.color))
                .append(Component.text(body, TextColor.color(mine ? 0xE6E9EF : 0xAEB4C2)));
        return Ui.text(line, "pw-para");
    }

    /** How many versions are shown before the rest folds behind the button. */
    private static final int OPEN_VERSIONS = 3;

    private static boolean olderOpen;

    /**
     * Checks run in order and the first match wins: "Neue Fehleranzeige" is NEW despite containing
     * "fehler", "Behoben: Absturz" is FIXED, and "Geändert: Tooltip" falls through to BETTER.
     */
    static Kind kind(String text) {
        var lower = text.toLowerCase(Locale.ROOT);
        // Only a line that starts with one of these words counts as new; the fix words below match
        // anywhere in the line, so "keine" also matches "kein ".
        if (lower.startsWith("neu:") || lower.startsWith("neu ") || lower.startsWith("neues ") || lower.startsWith("neue ")) {
            return Kind.NEW;
        }
        // Lines that read as fixes are tagged as fixes, everything else as an improvement.
        for (var fix : List.of("wieder", "absturz", "behoben", "fehler", "stimmt", "nicht mehr",
                "kein ", "keine ", "schutz gegen", "jetzt flüssig")) {
            if (lower.contains(fix)) {
                return Kind.FIXED;
            }
        }
        return Kind.BETTER;
    }

    /** Cached changelog entries, read once from changelog.json. */
    private static List<Entry> changelog;

    /**
     * Looks up the exact version string; a listed version whose item list is empty still counts as
     * not listed.
     */
    static boolean listed(String version) {
        for (var entry : changelog()) {
            if (entry.version().equals(version)) {
                return !entry.items().isEmpty();
            }
        }
        return false;
    }

    /**
     * A missing resource or any parse error is swallowed, and whatever was collected up to that
     * point is cached, so the resource is read at most once per run.
     */
    private static List<Entry> changelog() {
        // Only versions from PUBLIC_SINCE on are read.
        if (changelog != null) {
            return changelog;
        }
        var list = new ArrayList<Entry>();
        try (InputStream in = NewsView.class.getResourceAsStream("/assets/preiswaechter/changelog.json")) {
            if (in != null) {
                // The resource must be a JSON array of objects with string fields version and date
                // and a string array items.
                for (JsonElement element : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = element.getAsJsonObject();
                    // An entry is kept when Updater.newer(PUBLIC_SINCE, version) is false, and the
                    // file order is kept.
                    if (!Updater.newer(PUBLIC_SINCE, o.get("version").getAsString())) {
                        var items = new ArrayList<String>();
                        for (var item : o.getAsJsonArray("items")) {
                            items.add(item.getAsString());
                        }
                        list.add(new Entry(o.get("version").getAsString(), o.get("date").getAsString(), items));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The cache is set even when the list is empty, so later calls never retry the read.
        changelog = list;
        return list;
    }
}
