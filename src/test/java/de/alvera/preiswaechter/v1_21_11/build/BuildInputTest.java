package de.alvera.preiswaechter.v1_21_11.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alvera.preiswaechter.mapart.LitematicWriter;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * The player's hands on plan blocks, in one run: a block placed with the right button is counted by Platzwart, the
 * off hand places when the main hand is empty until the Offhand-Sperre is switched on, and spray cans colour the aimed
 * wool while the right button is held, by plan and in paint mode.
 */
class BuildInputTest {

    /** A red spray can: the item contract SprayCans reads. */
    private static final String CAN = "give paper 1 data={\"IWCustomItems\":{\"abilities\":[{\"COLOR_REPLACER\":1}],"
            + "\"customData\":{\"color\":\"%s\"}}}\n";
    /** One right click with the button held for a tick. */
    private static final String USE = "hold mouse.right\ntick\nrelease mouse.right\n";

    @TempDir
    static Path dir;
    static Run run;

    @BeforeAll
    static void play() throws Exception {
        Path game = dir.resolve("game");
        // 3 × 2 × 1: stone floor with a lantern on its west end; 2 × 1 × 1 of red wool.
        Path stones = plan(game.resolve("schematics/laterne.litematic"), "Laterne", 3, 2,
                List.of("minecraft:stone", "minecraft:lantern"), new int[] {1, 1, 1, 2, 0, 0});
        // A 2 × 1 plan at 10 63 0 covers x 10 and 11 only. The spray at 12 63 1 is outside it, so
        // that one counts only in paint mode.
        Path wool = plan(game.resolve("schematics/rot.litematic"), "Rot", 2, 1, List.of("minecraft:red_wool"), new int[] {1, 1});
        // A white wool floor at y 63 spans x −2 to 14 and z −2 to 2, under both placements, so
        // every aimed spot is wool. The text blocks and constants end in newlines so they join
        // into one script.
        run = Run.play(game, """
                join play.opsucht.net
                fill -2 63 -2 14 63 2 white_wool
                placement 0 64 0 %s
                tick 20
                sleep 300
                tick 21
                give stone 10
                aim 0 63 0 up
                """.formatted(stones) + USE + """
                say /platzwart
                key f
                aim 1 63 0 up
                """ + USE + """
                inventory
                say /chronokit
                click Einstellungen
                tick
                key ctrl+f
                type Offhand
                tick
                click 815 101
                tick
                key escape
                aim 2 63 0 up
                """ + USE + """
                inventory
                placement 10 63 0 %s
                tick 5
                """.formatted(wool) + CAN.formatted("red") + CAN.formatted("blue") + """
                aim 10 63 0 up
                """ + USE + """
                say /sprayflow
                say /sprayflow malen blau
                aim 12 63 1 up
                """ + USE + """
                say /sprayflow
                """);
        assertEquals(0, run.exit, run.printed);
    }

    /**
     * Palette index 0 is always air, so a 0 in cells leaves that spot empty. Cells run across the
     * width first, one row per height level.
     */
    private static Path plan(Path file, String name, int width, int height, List<String> blocks, int[] cells) throws Exception {
        Files.createDirectories(file.getParent());
        List<LitematicWriter.State> palette = new ArrayList<>(List.of(new LitematicWriter.State("minecraft:air", Map.of())));
        for (String block : blocks) palette.add(new LitematicWriter.State(block, Map.of()));
        try (OutputStream out = Files.newOutputStream(file)) {
            LitematicWriter.write(out, name, "Spieler", "", width, height, 1, palette, cells, 4671);
        }
        return file;
    }

    @Test
    void platzwartCountsTheBlockPlacedOnThePlan() {
        assertTrue(run.has("[chat] ", "Platzwart » 1 Blöcke gezählt · Schematic erkannt"), run.printed);
    }

    @Test
    void offHandPlacesUntilTheBlockerIsSwitchedOn() {
        // The stone went to the off hand (swap key) with 9 left: the empty main hand passes, the off hand places one;
        // with the Offhand-Sperre on, the next use places nothing.
        List<String> slots = run.lines.stream().filter(l -> l.startsWith("[slot] 40 ")).toList();
        // Slot 40 is the off hand. Ten stone minus one placed by the main hand leaves 9 for the
        // swap, and the off hand places one for 8. The second inventory print is still 8, so the
        // blocker stopped the third use.
        assertEquals(List.of("[slot] 40 8 minecraft:stone", "[slot] 40 8 minecraft:stone"), slots, run.printed);
    }

    @Test
    void sprayCansColourTheAimedWoolByPlanAndInPaintMode() {
        // Each /sprayflow status: the mode line, then the count of sprays.
        int plan = after("ChronoKit » Sprühen nach Plan", 0);
        assertTrue(plan > 0 && run.lines.get(plan + 1).endsWith("Sprühstöße: 1  ·  Dosen getauscht: 0"), run.printed);
        // The search starts after the plan line, so the second status is found, after the
        // paint-mode spray.
        int paint = after("ChronoKit » Malmodus: ■ Blau", plan);
        assertTrue(paint > 0 && run.lines.get(paint + 1).endsWith("Sprühstöße: 2  ·  Dosen getauscht: 0"), run.printed);
    }

    /** The index of the last chat line after {@code from} that ends with the text, or -1. */
    private static int after(String text, int from) {
        int found = -1;
        // The loop keeps overwriting found, so it returns the last match and not the first.
        for (int i = from + 1; i < run.lines.size(); i++) if (run.lines.get(i).startsWith("[chat] ") && run.lines.get(i).endsWith(text)) found = i;
        return found;
    }
}
