/*
 * Ties the placement tracker, schematic data and Advisor into the client tick, item tooltips and a
 * chat command. tick does nothing but count while Building.oldPlatzwart() is true; otherwise it
 * always runs PlacementTracker, runs SchematicScan when Litematica is present and either a display
 * is on or a tooltip or candidate list asked within the last 200 ticks, and refreshes Advisor only
 * when marks or hint are on. leave saves the counter and clears the scan. command dispatches on
 * its first argument to the toggles, the threshold, a reset, the market jump or the candidate
 * list.
 */
package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.MarketJump;
import de.alvera.preiswaechter.v1_21_11.build.Texts;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_746;

/**
 * Hilft beim Ausmisten des Inventars: zeigt im Tooltip, in einer Liste per
 * Befehl und als Hinweis bei vollem Inventar, was lange nicht gesetzt wurde
 * oder im Schematic nicht mehr gebraucht wird. Entfernt wird nichts.
 */
public final class Platzwart {
    /**
     * Range enforced by the schwelle command; Advisor reads the value back through the config.
     */
    public static final int MIN_THRESHOLD = 50;
    public static final int MAX_THRESHOLD = 100_000;

    /** Wie lange ein Tooltip den Litematica-Abgleich frisch hält. */
    private static final int ASKED_TICKS = 200;

    private static long ticks;
    /**
     * Starts far in the past so ticks - askedAt exceeds ASKED_TICKS from the start; taking half of
     * the minimum keeps that subtraction from overflowing.
     */
    private static long askedAt = Long.MIN_VALUE / 2;

    private Platzwart() {
    }

    public static void tick(class_310 client) {
        ticks++;
        if (Building.oldPlatzwart()) {
            return;
        }
        PlacementTracker.tick(client);
        PreiswaechterConfig config = Building.config();
        boolean shown = config != null && (config.buildMarks().get() || config.buildHint().get());
        if (Building.litematica()) {
            // Example: a tooltip at tick 1000 keeps the scan running through tick 1200 even with
            // both displays off.
            SchematicScan.tick(client, shown || ticks - askedAt <= ASKED_TICKS);
        }
        if (shown) {
            // With both displays off, Advisor's cached best and inventoryFull are not refreshed.
            Advisor.tick(client);
        }
    }

    public static void leave() {
        PlacementTracker.save();
        if (Building.litematica()) {
            SchematicScan.clear();
        }
    }

    /** Hängt die Platzwart-Zeilen an den Tooltip eines Blocks. */
    public static void tooltip(class_1799 stack, List<Component> lines) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || !(stack.method_7909() instanceof class_1747) || Building.oldPlatzwart()) {
            return;
        }
        // Recording the request lets tick keep the schematic scan running while tooltips are being
        // looked at.
        askedAt = ticks;
        Advisor.Verdict verdict = Advisor.judge(stack.method_7909(), player);
        // needed() is -1 when the item is not in an active plan and whenever no schematic is
        // active, so in those cases neither of the following branches fires.
        if (SchematicNeeds.isActive() && !SchematicNeeds.isPartOf(stack.method_7909())) {
            lines.add(text("Kommt im Schematic nicht vor", NamedTextColor.DARK_GRAY));
        } else if (verdict.needed() == 0) {
            // A finished item is flagged red only while the player carries some of it.
            lines.add(verdict.inInventory() > 0
                    ? text("Kann weg: im Schematic fertig verbaut", NamedTextColor.RED)
                    : text("Im Schematic schon fertig verbaut", NamedTextColor.DARK_GRAY));
        } else if (verdict.needed() > 0) {
            Component own = text("Noch gebraucht: " + Texts.full(verdict.needed()), NamedTextColor.GRAY);
            // Example: 40 still needed and 100 carried gives 60 spare.
            int spare = verdict.inInventory() - verdict.needed();
            if (spare > 0) {
                own = own.append(text(" (" + Texts.full(spare) + " zu viel dabei)", NamedTextColor.GOLD));
            }
            lines.add(own);
        }
        // Nur wenn seit dem letzten Setzen etwas gezählt wurde und der Block dabei ist.
        if (verdict.since() > 0 && verdict.inInventory() > 0) {
            // The line is grey for NONE and gold for UNUSED or NOT_NEEDED.
            lines.add(text("Nicht gesetzt seit " + Texts.full(verdict.since()) + " Blöcken",
                    verdict.mark() == Advisor.Mark.NONE ? NamedTextColor.DARK_GRAY : NamedTextColor.GOLD));
        }
    }

    private static Component text(String content, TextColor color) {
        return Component.text(content, color);
    }

    public static void command(String[] args, PreiswaechterConfig config) {
        // A missing first argument maps to the empty case and shows the candidate list; matching
        // ignores case.
        switch (args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "") {
            case "" -> showCandidates();
            case "markierungen" -> {
                // Each toggle flips the stored value and reports the new state.
                config.buildMarks().set(!config.buildMarks().get());
                feedback("Markierungen im Inventar", config.buildMarks().get());
            }
            case "hinweis" -> {
                config.buildHint().set(!config.buildHint().get());
                feedback("Hinweis bei vollem Inventar", config.buildHint().get());
            }
            case "schwelle" -> {
                Integer value = args.length > 1 ? number(args[1]) : null;
                // Unparsable input or a value outside 50 to 100000 only prints the usage line and
                // leaves the setting unchanged.
                if (value == null || value < MIN_THRESHOLD || value > MAX_THRESHOLD) {
                    Building.say(Building.platzwart().method_10852(
                            class_2561.method_43470("/platzwart schwelle <" + MIN_THRESHOLD
                                    + "–" + Texts.full(MAX_THRESHOLD) + ">")
                                    .method_27692(class_124.field_1080)));
                    return;
                }
                config.buildThreshold().set(value);
                Building.say(Building.platzwart().method_10852(
                        class_2561.method_43470("Als „lange nicht gesetzt“ gilt jetzt ab "
                                        + Texts.full(value) + " Blöcken.")
                                .method_27692(class_124.field_1080)));
            }
            // Both spellings are accepted.
            case "zuruecksetzen", "zurücksetzen" -> {
                PlacementTracker.reset();
                Building.say(Building.platzwart().method_10852(
                        class_2561.method_43470("Zähler zurückgesetzt.").method_27692(class_124.field_1080)));
            }
            case "markt" -> MarketJump.command(args);
            default -> Building.say(Building.platzwart().method_10852(
                    class_2561.method_43470("/platzwart [markierungen | hinweis | schwelle <n> | zuruecksetzen | markt <name>]")
                            .method_27692(class_124.field_1080)));
        }
    }

    private static Integer number(String raw) {
        try {
            // Dots are removed first, so grouped input such as 12.500 reads as 12500; anything
            // else that does not parse returns null.
            return Integer.parseInt(raw.replace(".", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void showCandidates() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }
        if (Building.oldPlatzwart()) {
            Building.say(Building.platzwart().method_10852(
                    class_2561.method_43470("Die alte Platzwart-Mod ist noch installiert, ChronoKit wartet."
                            + " Entferne platzwart-*.jar aus dem Fabric-Mods-Ordner.")
                            .method_27692(class_124.field_1080)));
            return;
        }
        askedAt = ticks;
        if (Building.litematica()) {
            // The scan is asked to catch up before rank reads SchematicNeeds.
            SchematicScan.catchUp(class_310.method_1551());
        }
        List<Advisor.Verdict> list = Advisor.rank(player);
        String schematic = !Building.litematica() ? "Litematica fehlt"
                : SchematicNeeds.isActive() ? "Schematic erkannt" : "kein Schematic aktiv";
        Building.say(Building.platzwart().method_10852(class_2561.method_43470(
                        Texts.full(PlacementTracker.placedTotal()) + " Blöcke gezählt · " + schematic)
                .method_27692(class_124.field_1080)));
        if (list.isEmpty()) {
            Building.say(class_2561.method_43470("  Nichts zum Wegwerfen, alles wird noch gebraucht.")
                    .method_27692(class_124.field_1063));
            return;
        }
        // At most the first 8 ranked verdicts are printed, so NOT_NEEDED items take the first
        // places.
        for (Advisor.Verdict verdict : list.subList(0, Math.min(8, list.size()))) {
            class_5250 line = class_2561.method_43470("  ")
                    .method_10852(new class_1799(verdict.item()).method_7964().method_27661()
                            .method_27692(class_124.field_1068));
            if (verdict.mark() == Advisor.Mark.NOT_NEEDED) {
                line.method_10852(class_2561.method_43470("  nicht mehr gebraucht").method_27692(class_124.field_1061));
            } else {
                line.method_10852(class_2561.method_43470("  seit " + Texts.full(verdict.since()) + " Blöcken")
                        .method_27692(class_124.field_1065));
                // The remaining demand is shown only for items the schematic still needs; -1 and 0
                // are left out.
                if (verdict.needed() > 0) {
                    line.method_10852(class_2561.method_43470(" · noch " + Texts.full(verdict.needed()) + " gebraucht")
                            .method_27692(class_124.field_1063));
                }
            }
            Building.say(line);
        }
    }

    private static void feedback(String label, boolean on) {
        // Prints the label followed by "an" in one colour or "aus" in another.
        Building.say(Building.platzwart()
                .method_10852(class_2561.method_43470(label + ": ").method_27692(class_124.field_1080))
                .method_10852(on ? class_2561.method_43470("an").method_27692(class_124.field_1060)
                        : class_2561.method_43470("aus").method_27692(class_124.field_1061)));
    }
}
