package de.alvera.preiswaechter.build;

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
 * Litematica's Easy Place refusal in the action bar opens the market for the plan block the player looks at; a block
 * the market does not sell gets a hint in the chat instead.
 */
class MarketJumpTest {

    @Test
    void easyPlaceRefusalSearchesTheMissingBlockInTheMarket(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Run run = Run.play(game, """
                join play.opsucht.net
                placement 0 1 2 %s
                tick
                actionbar Action prevented by the Easy Place mode
                """.formatted(stoneRow(game)));
        assertEquals(0, run.exit, run.printed);
        // No market file is passed here, and the search still goes out, naming the block in upper
        // case.
        assertTrue(run.lines.contains("[send] /markt search STONE"), run.printed);
    }

    @Test
    void easyPlaceRefusalForABlockTheMarketDoesNotSellShowsAHint(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        // This market sells only DIAMOND, so stone is not in it.
        Path market = Files.writeString(dir.resolve("market.json"), """
                { "prices": { "ores": { "DIAMOND": [ {"orderSide": "BUY", "price": 12.5} ] } } }
                """);
        // The ticks and the sleep come before the refusal, so the market file has been read by the
        // time the block is looked up.
        Run run = Run.play(game, """
                join play.opsucht.net
                placement 0 1 2 %s
                tick 20
                sleep 1500
                tick 5
                actionbar Action prevented by the Easy Place mode
                tick
                """.formatted(stoneRow(game)), "--market", market.toString());
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.has("[chat] ", "Platzwart » ") && run.has("[chat] ", " gibt es nicht im Markt"), run.printed);
        // No market command at all, not even a search.
        assertTrue(run.lines.stream().noneMatch(l -> l.startsWith("[send] /markt")), run.printed);
    }

    /** A row of three stone blocks, to be placed two blocks in front of the player (who looks along +z). */
    private static Path stoneRow(Path game) throws Exception {
        Path plan = game.resolve("schematics/reihe.litematic");
        Files.createDirectories(plan.getParent());
        try (OutputStream out = Files.newOutputStream(plan)) {
            // Palette entry 0 is air and 1 is stone, so the block array {1, 1, 1} fills the 3×1×1
            // row with stone.
            LitematicWriter.write(out, "Reihe", "Spieler", "", 3, 1, 1,
                    List.of(new LitematicWriter.State("minecraft:air", Map.of()), new LitematicWriter.State("minecraft:stone", Map.of())),
                    new int[] {1, 1, 1}, 3);
        }
        return plan;
    }
}
