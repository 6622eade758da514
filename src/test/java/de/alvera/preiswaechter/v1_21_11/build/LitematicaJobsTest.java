package de.alvera.preiswaechter.v1_21_11.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.alvera.preiswaechter.mapart.LitematicWriter;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * The build assist sees a Litematica placement of a .litematic file written by the mod's own writer: Platzwart,
 * the "Aktueller Bau" page with the plan HUD, and SprayFlow.
 */
class LitematicaJobsTest {

    /** A placement at 0 64 0 of the plan, then time for the background counts and the 3D read. */
    private static final String PLACE = """
            placement 0 64 0 %s
            tick 20
            sleep 300
            tick 21
            """;

    /**
     * 3 × 2 × 1: a stone floor with a lantern on its west end and bricks in the middle (not a flat top, so not taken
     * for a map art), saved where the Map-Art workshop saves. Bricks are a block the stand-in's code doesn't name.
     */
    private static Path plan(Path game) throws Exception {
        Path file = game.resolve("schematics/Map-Art/laterne.litematic");
        Files.createDirectories(file.getParent());
        List<LitematicWriter.State> palette = List.of(new LitematicWriter.State("minecraft:air", Map.of()),
                new LitematicWriter.State("minecraft:stone", Map.of()),
                new LitematicWriter.State("minecraft:lantern", Map.of()),
                new LitematicWriter.State("minecraft:bricks", Map.of()));
        try (OutputStream out = Files.newOutputStream(file)) {
            // The row y=0 is three stone and the row y=1 is lantern, bricks, air. That makes 5
            // blocks: 3 stone, 1 lantern, 1 bricks.
            LitematicWriter.write(out, "Laterne", "Spieler", "", 3, 2, 1, palette, new int[] {1, 1, 1, 2, 3, 0}, 4671);
        }
        return file;
    }

    @Test
    void platzwartCountsWhatThePlacementStillNeeds(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        // /platzwart runs before and after the placement, so both the inactive status and the
        // recognised one are printed.
        Run run = Run.play(game, """
                join play.opsucht.net
                say /platzwart
                """ + PLACE.formatted(plan(game)) + """
                say /platzwart
                give stone 10
                give dirt 5
                tooltip 0
                tooltip 1
                """);
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.has("[chat] ", "0 Blöcke gezählt · kein Schematic aktiv"), run.printed);
        assertTrue(run.has("[chat] ", "0 Blöcke gezählt · Schematic erkannt"), run.printed);
        // The plan needs 3 stone and 10 were given, so 10 − 3 = 7 too many. Dirt is not in the
        // palette at all.
        assertTrue(run.lines.contains("[tooltip] Noch gebraucht: 3 (7 zu viel dabei)"), run.printed);
        assertTrue(run.lines.contains("[tooltip] Kommt im Schematic nicht vor"), run.printed);
    }

    @Test
    void currentBuildPageAndHudShowThePlacement(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Run run = Run.play(game, """
                join play.opsucht.net
                """ + PLACE.formatted(plan(game)) + """
                hud
                say /chronokit
                click Baupläne
                tick
                click Aktueller Bau
                tick
                screen
                """);
        assertEquals(0, run.exit, run.printed);
        // The plan HUD: the placement's name and how far it is built.
        assertTrue(run.lines.contains("[hud] laterne"), run.printed);
        // Nothing has been placed at the placement, so 0 % is built.
        assertTrue(run.lines.contains("[hud] 0 %"), run.printed);
        // Menu › Baupläne › Aktueller Bau: size, block count and what is still missing.
        assertTrue(run.lines.contains("[draw] 3 × 2 × 1  ·  5 Blöcke"), run.printed);
        // All 5 plan blocks are still missing.
        assertTrue(run.lines.contains("[draw] ■ Fehlt 5"), run.printed);
        int stone = run.lines.indexOf("[draw] block.minecraft.stone");
        assertTrue(stone > 0 && run.lines.get(stone + 1).equals("[draw] 3 Stück"), run.printed);
        int lantern = run.lines.indexOf("[draw] block.minecraft.lantern");
        assertTrue(lantern > 0 && run.lines.get(lantern + 1).equals("[draw] 1 Stück"), run.printed);
        int bricks = run.lines.indexOf("[draw] block.minecraft.bricks");
        assertTrue(bricks > 0 && run.lines.get(bricks + 1).equals("[draw] 1 Stück"), run.printed);
    }

    @Test
    void sprayFlowStatusWithLitematica(@TempDir Path dir) throws Exception {
        // With no placement loaded, the status still reports plan mode and zero sprays.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /sprayflow
                """);
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.has("[chat] ", "» Sprühdosen an"), run.printed);
        assertTrue(run.has("[chat] ", "» Sprühen nach Plan"), run.printed);
        assertTrue(run.has("[chat] ", "Sprühstöße: 0  ·  Dosen getauscht: 0"), run.printed);
    }
}
