/*
 * Diagnostic helpers for the plan view. probe loads a schematic file through Litematica, places it
 * at the origin, passes it through PlanBlocks.source and PlanBlocks.read, and reports each stage
 * on one text line. allStates runs PlanModels.probe over every state of every registered block on
 * a background thread and logs the results. turn and removeCard act on Litematica placements that
 * they find by name.
 */
package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diagnose für den Baum-Reiter.
 */
public final class PlanProbe {

    private PlanProbe() {}

    /**
     * Prüft eine Datei von Anfang bis Ende mit den echten Bausteinen des Folgens.
     *
     * @param file datei
     * @return das Ergebnis als Text
     */
    public static String probe(final Path file) {
        // The result starts with the file name, so even an early return or a caught error still
        // shows which file it refers to.
        final StringBuilder out = new StringBuilder(file.getFileName().toString()).append(": ");
        try {
            final LitematicaSchematic schem = SchematicHolder.getInstance().getOrLoad(file);
            // A null from getOrLoad ends the probe here; no placement or read is attempted.
            if (schem == null) {
                return out.append("Litematica konnte die Datei NICHT laden (null)").toString();
            }
            out.append("geladen, Bereiche ").append(schem.getAreaSizes());
            final PlanBlocks.Source src = PlanBlocks.source(
                    SchematicPlacement.createFor(schem, new class_2338(0, 0, 0), "Probe", true, true),
                    "probe-" + file.getFileName());
            out.append(", Name \"").append(src.name()).append("\", Teilbereiche ").append(src.regions().size());
            final PlanBlocks plan = PlanBlocks.read(src);
            // Only a non-null plan has a size and bounds to print, so the null case gets its own
            // message.
            if (plan == null) {
                out.append(", Lesen: null (zu groß)");
            } else {
                out.append(", Lesen: ").append(plan.size()).append(" Blöcke, ")
                        .append(plan.minX).append("..").append(plan.maxX).append(" x ")
                        .append(plan.minY).append("..").append(plan.maxY).append(" x ")
                        .append(plan.minZ).append("..").append(plan.maxZ)
                        .append(", Karten-Oberseite ").append(plan.mapArtTop);
            }
        } catch (final Throwable t) {
            // Catching Throwable, including errors, makes the probe always return text instead of
            // throwing to its caller.
            out.append("FEHLER ").append(t);
            // Frames are appended from the top down to and including the first PlanProbe frame,
            // which drops the caller's frames; if no frame matches, the whole trace is printed.
            for (final StackTraceElement e : t.getStackTrace()) {
                out.append("\n    at ").append(e);
                if (e.getClassName().contains("PlanProbe")) {
                    break;
                }
            }
        }
        return out.toString();
    }

    /** Geht alle bekannten Blockzustände durch, ob eines die Modell-Auswahl wirft. */
    public static void allStates() {
        // Walking every block state can take a while, so it runs on its own thread.
        final Thread worker = new Thread(() -> {
            final Logger log = LogManager.getLogger("ChronoKit");
            int total = 0, failed = 0;
            final Map<String, Integer> first = new TreeMap<>();
            for (final class_2248 block : class_7923.field_41175) {
                for (final class_2680 state : block.method_9595().method_11662()) {
                    total++;
                    try {
                        PlanModels.probe(state);
                    } catch (final Throwable t) {
                        failed++;
                        // The key combines exception class and block. merge returns 1 only on its
                        // first insert, so ten states of one block failing the same way log one
                        // warning, add ten to failed, and count once in first.size().
                        final String key = t.getClass().getSimpleName() + " " + block;
                        if (first.merge(key, 1, Integer::sum) == 1) {
                            log.warn("[Baum] Modell-Schritt wirft bei " + state + ": " + t);
                        }
                    }
                }
            }
            log.info("[Baum] Alle Zustände geprüft: " + total + ", mit Ausnahme: " + failed
                    + ", Blöcke: " + first.size());
        }, "ChronoKit Probe Modelle");
        // As a daemon, the thread does not keep the JVM alive if the walk is still running at
        // shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    /** Dreht die Vorschau-Platzierung  r90 / r180 / r270  /  lr (links-rechts) / fb. */
    public static String turn(final String how) {
        for (final SchematicPlacement obj : DataManager
                .getSchematicPlacementManager().getAllSchematicsPlacements()) {
            // Only the first placement named "Vorschau-Test" is changed, because every case
            // returns after it.
            if (!"Vorschau-Test".equals(obj.getName())) {
                continue;
            }
            switch (how) {
                case "r90" -> obj.setRotation(class_2470.field_11463, null);
                case "r180" -> obj.setRotation(class_2470.field_11464, null);
                case "r270" -> obj.setRotation(class_2470.field_11465, null);
                case "lr" -> obj.setMirror(class_2415.field_11300, null);
                case "fb" -> obj.setMirror(class_2415.field_11301, null);
                // An unknown command returns before touching the placement.
                default -> { return "unbekannt " + how; }
            }
            return how + " gesetzt";
        }
        return "keine Test-Platzierung";
    }

    /** Nimmt die Übersichtskarte wieder von der Welt. */
    public static void removeCard() {
        // List.copyOf takes a snapshot, so removing placements inside the loop does not change the
        // list being iterated.
        for (final SchematicPlacement obj : List.copyOf(
                DataManager.getSchematicPlacementManager().getAllSchematicsPlacements())) {
            if ("Vorschau-Karte".equals(obj.getName())) {
                DataManager.getSchematicPlacementManager().removeSchematicPlacement(obj);
            }
        }
    }
}
