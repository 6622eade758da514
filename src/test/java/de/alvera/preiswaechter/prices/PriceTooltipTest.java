package de.alvera.preiswaechter.prices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;
import stubs.servers.MarketServer;

/** On an OPSucht server the tooltip shows the market and ABC prices the servers serve; /chronokit shards lists the rates. */
class PriceTooltipTest {

    @Test
    void tooltipShowsServedPricesAndShardsCommandListsRates(@TempDir Path dir) throws Exception {
        Path data = Files.writeString(dir.resolve("market.json"), """
                { "prices": { "ores": { "DIAMOND": [ {"orderSide": "BUY", "price": 12.5}, {"orderSide": "SELL", "price": 10} ] } },
                  "rates": [ {"source": "minecraft:diamond", "target": "opshards", "exchangeRate": 3.5, "base": 3.0} ],
                  "abc": { "prices": { "diamond": [14, 9.5] } } }
                """);
        // The ABC prices come from the relay's /api/abc; here the market stand-in answers that path too.
        String abc = MarketServer.start(data);
        // The shards command is said before the prices have loaded, so it first reports loading;
        // the ticks and the sleep give the fetch time before the items are given and the command
        // runs again.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /chronokit shards
                tick 20
                sleep 1500
                tick 5
                give diamond 3
                give dirt 2
                tooltip 0
                chat ---
                tooltip 1
                say /chronokit shards
                quit
                """, "--market", data.toString(), "-Dchronokit.mimis=" + abc);
        assertEquals(0, run.exit, run.printed);

        List<List<String>> tooltips = tooltips(run);
        // The "chat ---" line between the two tooltip commands splits their lines into two runs.
        assertEquals(2, tooltips.size(), run.printed);
        List<String> diamond = tooltips.get(0);
        // Prices are printed with a decimal comma and without trailing zeros.
        assertTrue(diamond.contains("[tooltip] Markt  Kauf 12,5 $  ·  Verkauf 10 $"), run.printed);
        assertTrue(diamond.contains("[tooltip] ABC  Kauf 14 $  ·  Verkauf 9,5 $"), run.printed);
        // Dirt has no price anywhere: its tooltip is its name alone.
        assertEquals(1, tooltips.get(1).size(), run.printed);

        assertTrue(run.has("[chat] ", "Shardkurse werden geladen"), run.printed);
        // The rate 3,5 against its base of 3.0 is a rise of 16,67 %.
        assertTrue(run.has("[chat] ", "3,5  ▲ 16,67 %"), run.printed);
    }

    /** The tooltips printed, each one run of consecutive tooltip lines. */
    private static List<List<String>> tooltips(Run run) {
        List<List<String>> tooltips = new ArrayList<>();
        // Null means no run is open; any line that is not a tooltip line closes the current one.
        List<String> current = null;
        for (String line : run.lines) {
            if (!line.startsWith("[tooltip] ")) {
                current = null;
                continue;
            }
            if (current == null) tooltips.add(current = new ArrayList<>());
            current.add(line);
        }
        return tooltips;
    }
}
