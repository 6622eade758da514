/*
 * Plays a scripted client session on an OPSucht server and checks three tool guards by the lines
 * it prints. These are the tooltip's breakage warning, the lock that stops breaking blocks shortly
 * before a tool would break, and the lock that holds back dropping a valuable stack. Each script
 * gives items, acts, then prints the HUD, inventory slots or tooltips. The assertions search
 * run.lines or run.printed for the expected text. A 'chat ---' line splits the output so the state
 * after a later step is checked apart from an earlier one.
 */
package de.alvera.preiswaechter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** Bruch-Warnung, Bruch-Sperre and Drop-Sperre as the player meets them on an OPSucht server. */
class ToolJobsTest {

    @Test
    void nearlyBrokenToolGetsAWarningLine(@TempDir Path dir) throws Exception {
        // A diamond pickaxe has 1561 uses: damage 1547 leaves 14, under 1 % and shown as 0 %,
        // while damage 100 leaves 1461.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                give diamond_pickaxe 1 damage=1547
                give diamond_pickaxe 1 damage=100
                tooltip 0
                chat ---
                tooltip 1
                """);
        // A nonzero exit means the scripted client failed; run.printed is passed along so the
        // whole output shows why.
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.lines.contains("[tooltip] Bruch-Warnung  noch 14 von 1561 · 0 %"), run.printed);
        // 1461 of 1561 left is far above the 10 % limit: no warning after the marker.
        String after = run.printed.substring(run.printed.indexOf("---"));
        assertFalse(after.contains("Bruch-Warnung"), run.printed);
    }

    @Test
    void toolLockStopsBreakingBeforeTheToolBreaks(@TempDir Path dir) throws Exception {
        // 14 uses left, the lock keeps 10: six blocks would bring the pickaxe down to 8.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                give diamond_pickaxe 1 damage=1547
                fill 0 64 0 5 64 0 stone
                break 0 64 0
                break 1 64 0
                break 2 64 0
                break 3 64 0
                break 4 64 0
                break 5 64 0
                tick 5
                hud
                inventory
                tooltip 0
                """);
        assertEquals(0, run.exit, run.printed);
        // The HUD names the locked tool by its translation key.
        assertTrue(run.has("[hud] ", "Bruch-Sperre  item.minecraft.diamond_pickaxe hat nur noch"), run.printed);
        assertTrue(run.has("[sound] ", "note_block"), run.printed);
        // The pickaxe still sits in slot 0 with count 1, so it did not break.
        assertTrue(run.lines.contains("[slot] 0 1 minecraft:diamond_pickaxe"), run.printed);
        // Searching from the last tooltip line reads the uses left after all the break attempts.
        Matcher left = Pattern.compile("noch (\\d+) von 1561").matcher(run.printed.substring(run.printed.lastIndexOf("[tooltip]")));
        assertTrue(left.find(), run.printed);
        int uses = Integer.parseInt(left.group(1));
        // At least one block broke, and the lock stopped while more than the rest was left.
        assertTrue(uses < 14 && uses > 10, run.printed);
    }

    @Test
    void dropLockHoldsValuableStackBackUntilShiftIsHeld(@TempDir Path dir) throws Exception {
        // The served market prices are what the drop lock values the diamond stack by.
        Path market = Files.writeString(dir.resolve("market.json"), """
                { "prices": { "ores": { "DIAMOND": [ {"orderSide": "BUY", "price": 600}, {"orderSide": "SELL", "price": 500} ] } } }
                """);
        // 64 diamonds sell for 32 000 $, above the default limit of 25 000 $.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                tick 20
                sleep 1500
                tick 20
                give diamond 64
                give dirt 3
                key q
                tick
                hud
                key 2
                key q
                tick
                inventory
                chat ---
                key 1
                hold left.shift
                key q
                tick
                release left.shift
                inventory
                """, "--market", market.toString());
        assertEquals(0, run.exit, run.printed);
        // Plain Q on slot 0 is refused, and the notice names both the reason and the way through.
        assertTrue(run.lines.contains("[hud] Drop-Sperre  item.minecraft.diamond ist zu wertvoll · Shift+Q wirft doch"), run.printed);
        assertTrue(run.has("[sound] ", "note_block"), run.printed);
        // Slot lines before the '---' chat line show the state after the plain Q presses; those
        // after it show the state after Shift+Q.
        int marker = run.lines.indexOf(run.lines.stream().filter(l -> l.startsWith("[chat] ") && l.endsWith("---")).findFirst().orElseThrow());
        // The diamonds stayed, the dirt (no value) dropped; with Shift held one diamond goes.
        assertTrue(run.lines.subList(0, marker).containsAll(List.of("[slot] 0 64 minecraft:diamond", "[slot] 1 2 minecraft:dirt")), run.printed);
        // With Shift held, a single Q press lets one diamond go, 64 down to 63.
        assertTrue(run.lines.subList(marker, run.lines.size()).contains("[slot] 0 63 minecraft:diamond"), run.printed);
    }
}
