package de.alvera.preiswaechter.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * The player's keys and pointer in the menu and the other screens, in one run (and a restart for the HUD places):
 * Shift on a price tooltip, Chat page rows edited while a row above is deleted and restored, Ctrl+F into the search,
 * switches that draw no text (Arsenal der Welten, wearing a cosmetic), an image file dropped on the menu saved as a
 * map-art plan, a widget dragged in the HUD editor, an emote picked in the wheel and stopped on its hub. Points are
 * the scaled screen's (854 × 480).
 */
class MenuInputTest {

    @TempDir
    static Path dir;
    static Run run;
    static Run restart;

    @BeforeAll
    static void play() throws Exception {
        // The prices for DIAMOND are 12.5 to buy and 10 to sell, which gives the Shift tooltip its
        // ×64 numbers.
        Path market = Files.writeString(dir.resolve("market.json"), """
                { "prices": { "ores": { "DIAMOND": [ {"orderSide": "BUY", "price": 12.5}, {"orderSide": "SELL", "price": 10} ] } } }
                """);
        // 128 × 128, white on the left half, black on the right: one map, two colours.
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) image.setRGB(x, y, x < 64 ? 0xFFFFFF : 0);
        Path picture = dir.resolve("zwei.png");
        ImageIO.write(image, "png", picture.toFile());

        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/quickmessages"));
        // Three templates, so deleting Eins moves Zwei up under the open editor and Rückgängig
        // moves it back.
        Files.writeString(game.resolve("config/quickmessages/config.json"),
                "{\"templates\":[{\"name\":\"Eins\",\"message\":\"eins\"},{\"name\":\"Zwei\",\"message\":\"zwei\"},{\"name\":\"Drei\",\"message\":\"drei\"}]}");
        Files.createDirectories(game.resolve("config/chronokit"));
        // Three shortcuts: deleting :a moves :b up while the editor of :b is open.
        Files.writeString(game.resolve("config/chronokit/chat-helfer.json"),
                "{\"imported\":true,\"shortcuts\":[{\"from\":\":a\",\"to\":\"Alpha\"},{\"from\":\":b\",\"to\":\"Bravo\"},{\"from\":\":c\",\"to\":\"Charlie\"}]}");
        // All the tests read this one run, so a step may only rely on the screen the previous
        // steps left. The clicks by number are points on the 854 × 480 scaled screen, and drop
        // takes the path of the picture.
        run = Run.play(game, """
                join play.opsucht.net
                tick 20
                sleep 1500
                tick 5
                give diamond 3
                hold left.shift
                tooltip 0
                release left.shift
                say /chronokit
                tick
                click Chat
                tick
                # Zwei's [Ändern], to all; Eins' bin; save; Drei's [Ändern], to all; undo; save
                click 779 145
                tick
                click Alle
                tick
                click 815 117
                tick
                click Speichern
                tick
                click 779 173
                tick
                click Alle
                tick
                click Rückgängig
                tick
                click Speichern
                tick
                # :b's [Ändern]; :a's bin; save
                click Textersatz
                tick
                click 779 161
                tick
                click 815 133
                tick
                click Speichern
                tick
                click Animationen
                tick
                key ctrl+f
                type Arsenal
                tick
                click 815 101
                tick
                screen
                click Cosmetics
                tick
                click 234 160
                tick
                screen
                drop %s
                tick 3
                sleep 3000
                tick 10
                sleep 1000
                tick 10
                click 529 458
                tick
                click Speichern
                tick 3
                sleep 1000
                tick 3
                click In Baupläne ansehen
                tick 25
                sleep 3000
                tick 25
                screen
                key escape
                say /chronokit hud
                tick
                drag 150 120 600 150
                tick
                # the editor goes back to the chat it was opened from
                key escape
                key escape
                tick
                key b
                tick
                click 328 213
                tick 3
                hud
                # the wheel's middle is (427, 213), its hub 60 wide: a click on the hub's edge stops Floss, so one in
                # the middle then finds nothing to stop and the wheel stays open
                key b
                tick
                click 472 213
                tick 3
                key b
                tick
                click 427 213
                tick
                screen
                """.formatted(picture), "--market", market.toString());
        assertEquals(0, run.exit, run.printed);
        // Same game directory, so the new start reads the hud.json the drag wrote. 600 150 is the
        // point the widget was dragged to.
        restart = Run.play(game, """
                join play.opsucht.net
                say /chronokit hud
                tick
                click 600 150
                screen
                """);
        assertEquals(0, restart.exit, restart.printed);
    }

    @Test
    void anEditorKeepsItsEntryWhenARowAboveIsDeletedOrRestored() throws Exception {
        // Each save went to the entry whose editor was open, not to the one that moved into its place.
        assertTrue(Files.readString(run.game.resolve("config/quickmessages/config.json")).replaceAll("\\s", "").contains(
                "[{\"name\":\"Eins\",\"message\":\"eins\"},{\"name\":\"Zwei\",\"message\":\"zwei\",\"mode\":\"PUBLIC\"},"
                        + "{\"name\":\"Drei\",\"message\":\"drei\",\"mode\":\"PUBLIC\"}]"), run.printed);
        // Only :a was deleted, and :b keeps its text because nothing was typed into its open
        // editor.
        assertTrue(Files.readString(run.game.resolve("config/chronokit/chat-helfer.json")).replaceAll("\\s", "").contains(
                "\"shortcuts\":[{\"from\":\":b\",\"to\":\"Bravo\"},{\"from\":\":c\",\"to\":\"Charlie\"}]"), run.printed);
    }

    @Test
    void shiftShowsTheFullStackValue() {
        // With Shift held, a full stack of 64 is priced although only 3 were given: 64 × 12.5 =
        // 800 to buy, 64 × 10 = 640 to sell.
        assertTrue(run.lines.contains("[tooltip] Markt ×64  Kauf 800 $  ·  Verkauf 640 $"), run.printed);
    }

    @Test
    void ctrlFSearchesAndTheArsenalSwitchTurnsOn() {
        // Ctrl+F focused the Animationen search: the typed word left the Arsenal fold; its switch then showed its rows.
        assertTrue(run.lines.contains("[draw] Arsenal"), run.printed);
        assertTrue(run.lines.contains("[draw] Pause dazwischen"), run.printed);
    }

    @Test
    void theCardSwitchWearsTheCosmetic() throws Exception {
        assertTrue(run.lines.contains("[draw] 54 Cosmetics · 1 Teil angelegt · nur Optik, kein Vorteil"), run.printed);
        // The switch clicked at (234, 160) put wings on the BACK slot in the saved outfit.
        assertTrue(Files.readString(run.game.resolve("config/chronokit/cosmetics.json")).contains("[\"BACK\",\"wings\","));
    }

    @Test
    void aDroppedImageIsSavedAsAPlanTheLibraryReads() {
        // The two-colour picture becomes a 128 × 128 × 129 plan, and 128 × 129 = 16.512 blocks,
        // with a dot for thousands.
        assertTrue(Files.exists(run.game.resolve("schematics/Map-Art/zwei.litematic")), run.printed);
        // [In Baupläne ansehen] alone opened the Baupläne page on the saved plan: its name and size.
        assertTrue(run.lines.contains("[draw] zwei  ·  128 × 128 × 129  ·  16.512 Blöcke"), run.printed);
    }

    @Test
    void aDraggedHudWidgetKeepsItsPlaceAfterARestart() throws Exception {
        // After the drag, hud.json holds a position under "jobs".
        assertTrue(Files.readString(run.game.resolve("config/chronokit/hud.json")).contains("\"jobs\""), run.printed);
        // Clicked where it was put, the Job-HUD is selected: its tag no longer says "Standardplatz".
        assertTrue(restart.lines.contains("[draw] Job-HUD  100 %"), restart.printed);
    }

    @Test
    void theWheelPlaysTheEmoteUnderThePointer() {
        // Click 328 213 is 99 px left of the wheel's middle (427, 213), well outside the hub, on
        // Floss.
        assertTrue(run.lines.contains("[hud] Floss läuft – mit F5 siehst du dich selbst"), run.printed);
    }

    @Test
    void theHubStopsThePlayingEmote() {
        // The title still drawn after the middle click shows that the wheel stayed open, because
        // Floss had already been stopped.
        assertTrue(run.lines.contains("[draw] Emote wählen"), run.printed);
    }
}
