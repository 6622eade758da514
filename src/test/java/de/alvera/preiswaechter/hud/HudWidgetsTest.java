package de.alvera.preiswaechter.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** The HUD widgets fed by the server's action bar, chat and market, and the HUD editor that places them. */
class HudWidgetsTest {

    @Test
    void jobHudAddsUpTheActionBarsJobLines(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        // Today's Jobitem as an earlier session stored it from the Jobitem menu, before any progress was reported.
        Files.createDirectories(game.resolve("config/chronokit"));
        // Today's date makes this the entry the run continues. Collected 0 and seen false mean no
        // progress has been stored yet.
        Files.writeString(game.resolve("config/chronokit/jobitem.json"), """
                {"days": [ {"day": "%s", "item": "Stein", "itemId": "stone", "perPiece": 10, "task": "abbauen",
                            "taskJob": "Minenarbeiter", "world": "Farmwelt 1", "collected": 0, "max": 1000, "seen": false} ]}
                """.formatted(java.time.LocalDate.now()));
        // Each stone is worth perPiece 10 XP. Three picked-up stones give the 30 XP estimate, and
        // three more after the bar of 40 give 70, above the later bar of 50.
        Run run = Run.play(game, """
                join play.opsucht.net
                actionbar §6Minenarbeiter §7| §a+12,50$ §7| §b+34 XP §7| Level 12 (45,3%)
                actionbar §6Minenarbeiter §7| §a+7,50$ §7| §b+20 XP §7| Level 12 (46,1%)
                tick
                hud
                give stone 1
                fill 0 64 0 1 64 0 dirt
                tick
                break 0 64 0
                give stone 3
                tick 2
                bossbar Jobitem Stein: 40 von 1.000 XP
                tick 10
                hud
                bossbar
                sleep 5100
                break 1 64 0
                give stone 3
                tick 2
                bossbar Jobitem Stein: 50 von 1.000 XP
                tick 10
                quit
                """);
        assertEquals(0, run.exit, run.printed);
        // The action bar still shows the line; the Job HUD sums the money and XP of both lines.
        assertTrue(run.has("[hud] ", "+7,50$ §7| §b+20 XP"), run.printed);
        // 20 $ is 12,50 + 7,50 and 54 is 34 + 20 XP. Level and percent come from the newest line.
        assertTrue(run.lines.containsAll(java.util.List.of("[hud] Lvl 12", "[hud] 46,1 %", "[hud] 20 $", "[hud] 54")),
                run.printed);
        // The first bar after 30 XP estimated from picked-up pieces sets the count it shows.
        assertTrue(run.lines.containsAll(java.util.List.of("[hud] Jobitem Stein", "[hud] 40 / 1.000")), run.printed);
        // A bar below the estimate (70) but not below its last count (40) stays on the same day with its task.
        String stored = Files.readString(game.resolve("config/chronokit/jobitem.json"));
        // Exactly one "day" key means the lower bar did not start a second day entry.
        assertEquals(1, stored.split("\"day\"", -1).length - 1, stored);
        assertTrue(stored.contains("\"task\": \"abbauen\"") && stored.contains("\"collected\": 50"), stored);
    }

    @Test
    void rtpHudFollowsQueueTeleportAndSpawnProtection(@TempDir Path dir) throws Exception {
        // The Verbinde message names the world that is shown as Farmwelt 3 after the teleport.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                chat OPSUCHT » Verbinde zu FARMWELT 3 ...
                say /rtp desert confirm
                chat OPSUCHT » Du wurdest für das Biom Wüste zur Warteschlange hinzugefügt
                actionbar OPSUCHT » Wartezeit: 12 Sekunden
                tick
                hud
                chat OPSUCHT » Du wurdest an eine neue Position teleportiert
                chat OPSUCHT » Du hast für 10 Sekunden Spawn Schutz
                tick
                hud
                """);
        assertEquals(0, run.exit, run.printed);
        // The confirm command goes to the server unchanged.
        assertTrue(run.lines.contains("[send] /rtp desert confirm"), run.printed);
        // Wüste comes from the queue message, and the 12 s come from the action bar.
        assertTrue(run.lines.contains("[hud] [RTP] Warteschlange: Wüste  ·  12 s"), run.printed);
        // After the teleport: the world's short cooldown and the announced spawn protection.
        assertTrue(run.lines.contains("[hud] [RTP] noch 0:05  ·  Farmwelt 3"), run.printed);
        assertTrue(run.lines.contains("[hud] [Spawn-Schutz] 0:10"), run.printed);
    }

    @Test
    void shardHudShowsTheMerchantRatesOnceSwitchedOn(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        // The player has switched the Shardkurse-HUD on in an earlier session (it is off by default).
        Files.createDirectories(game.resolve("config/chronokit"));
        // Without this setting the Shardkurse widget would not be drawn.
        Files.writeString(game.resolve("config/chronokit/settings.json"), "{\"showShardHud\": true}");
        Path market = Files.writeString(dir.resolve("market.json"), """
                {"rates": [ {"source": "minecraft:diamond_block", "target": "opshards", "exchangeRate": 7.5, "base": 6.0},
                            {"source": "[custom_name={text: \\"Holzbündel\\"}]", "target": "redcoins", "exchangeRate": 20} ]}
                """);
        Run run = Run.play(game, """
                join play.opsucht.net
                tick
                sleep 1500
                tick
                hud
                """, "--market", market.toString());
        assertEquals(0, run.exit, run.printed);
        // A rate of 7.5 against a base of 6.0 is a rise of (7.5 − 6) / 6 = 25 %.
        assertTrue(run.has("[hud] ", "7,5  ▲ 25 %"), run.printed);
        // A rate without a base shows only the amount, labelled with the custom name's text.
        assertTrue(run.lines.contains("[hud] Holzbündel  20 RedCoins"), run.printed);
    }

    @Test
    void hudEditorNamesTheWidgetsAndSelectsOneByItsMeasuredBox(@TempDir Path dir) throws Exception {
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /chronokit hud
                screen
                click Lvl 41
                screen
                """);
        assertEquals(0, run.exit, run.printed);
        // The editor opens as its own screen titled HUD-Editor.
        assertTrue(run.lines.contains("[screen] HudEditorScreen HUD-Editor"), run.printed);
        for (String name : new String[] {"Random Teleport", "Job-HUD", "Shardkurse", "Liedzeile", "Musik-Ecke"}) {
            assertTrue(run.lines.contains("[draw] " + name), name + "\n" + run.printed);
        }
        // "Lvl 41" is drawn inside the Job HUD's example panel: the box the editor made from the
        // widget's measured size takes the click, and the widget's front tag names it.
        assertTrue(run.lines.contains("[draw] Job-HUD  100 %  · Standardplatz"), run.printed);
    }
}
