package de.alvera.preiswaechter.bk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * BK-Karten › Einreichen through the launcher, against the card database stand-in (--cards), in one run: the player
 * hangs two maps in frames on a wall, reads the wall with [Wand scannen] while aiming at a frame, fills the card
 * form's name fields and submits; then takes a PNG through [Bilddatei] (the desktop's file dialog: the stand-in
 * {@code stubs/bin/zenity} first on PATH answers with FILE_CHOICE) and submits it as a second card; then fills the
 * partner-shop form and submits it. "Meine" lists them all. Last, a wall of one framed map is read.
 */
class BkSubmitTest {

    /**
     * One card to fill the page. The account ABC123 is linked at the start of the run.
     */
    private static final String DATA = """
            {"cards": [{"id": "c1", "name": "Drache", "category": "Fantasy", "cb": "2", "shop": "/sw drachenhort", "price": 800}],
             "accounts": [{"name": "BkName", "codes": ["ABC123"]}]}
            """;
    /** One right click with the button held for a tick. */
    private static final String USE = "hold mouse.right\ntick\nrelease mouse.right\n";
    /** Time for the card database's answers. */
    private static final String WAIT = "tick 2\nsleep 2000\ntick 25\n";

    @TempDir
    static Path dir;
    /**
     * Shared by all tests, which only read it.
     */
    static Run run;

    @BeforeAll
    static void play() throws Exception {
        Path data = Files.writeString(dir.resolve("cards.json"), DATA);
        Path image = dir.resolve("bild.png");
        // A small 4×2 PNG that decodes, so the preview can show it.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        // Frames go on the north face of a stone wall (x 0..1, z 5); maps 1 and 2 in them.
        run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                say /opbk link ABC123
                sleep 2000
                tick
                tp 0.5 64 2.5 0 0
                fill 0 64 5 1 64 5 stone
                give item_frame 2
                give filled_map 1 map=1:30,119
                give filled_map 1 map=2:62,74
                aim 0 64 5 north
                """ + USE + "aim 1 64 5 north\n" + USE + "key 2\naim 0 64 4\n" + USE + "key 3\naim 1 64 4\n" + USE + """
                aim 0 64 4
                say /opbk
                """ + WAIT + """
                click Einreichen
                tick 3
                click Wand scannen
                tick 5
                sleep 1200
                tick 5
                sleep 1200
                tick 5
                link Weiter zum Einreichen
                """ + WAIT + """
                screen
                click 420 171
                type Abendrot
                click 420 199
                type Natur
                click Karte einreichen
                """ + WAIT + """
                screen
                click Bilddatei
                sleep 1000
                tick 25
                screen
                click 420 171
                type Abendlicht
                click 420 199
                type Natur
                click Karte einreichen
                """ + WAIT + """
                screen
                click Partner-Shop
                tick 3
                click 600 159
                type Kunsthaus Nord
                click 600 205
                type Bilder aller Art
                click CB3
                tick 3
                click 600 269
                type kunsthaus
                click Shop einreichen
                """ + WAIT + WAIT + """
                screen
                key escape
                fill 3 64 5 3 64 5 stone
                give item_frame 1
                give filled_map 1 map=3:30,119
                key 1
                aim 3 64 5 north
                """ + USE + "key 2\naim 3 64 4\n" + USE + """
                aim 3 64 4
                say /opbk
                """ + WAIT + """
                click Einreichen
                tick 3
                click Karte
                tick 3
                click Wand scannen
                tick 5
                sleep 1200
                tick 5
                """, "--cards", data.toString(), "DISPLAY=:0", "FILE_CHOICE=" + image,
                "PATH=" + Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        // Checked once here; if the run fails, every test in the class fails with it.
        assertEquals(0, run.exit, run.printed);
    }

    @Test
    void wallScanReadsTheFramedMapsUnderTheCrosshair() {
        // 2 × 1 matches the two frames at x 0 and 1 on the same wall.
        assertTrue(run.has("[chat] ", "BK » Wand gelesen: 2 × 1 Karten. [Weiter zum Einreichen]"), run.printed);
        assertTrue(run.lines.contains("[draw] Bild von der Wand · 2 × 1 (2 Karten)"), run.printed);
        // A wall of one frame is read too.
        assertTrue(run.has("[chat] ", "BK » Wand gelesen: 1 × 1 Karten. [Weiter zum Einreichen]"), run.printed);
    }

    @Test
    void cardFormSubmitsTheTypedNameAndCategory() {
        assertTrue(run.lines.contains("[draw] ✔ Eingereicht! Den Stand siehst du unter „Meine“."), run.printed);
        // lastIndexOf, because the list is drawn more than once and only the last drawing follows
        // every submission.
        int mine = run.lines.lastIndexOf("[draw] KARTEN");
        // Newest first: the card from the image file (below), then this one.
        assertTrue(mine > 0 && run.lines.subList(mine + 4, mine + 7).equals(List.of(
                "[draw] Abendrot", "[draw] Natur", "[draw] Prüfung läuft")), run.printed);
    }

    @Test
    void imageFileChosenInTheDialogIsShownAndSubmitted() {
        // Without "keine Vorschau": the chosen PNG was read and decoded.
        assertTrue(run.lines.contains("[draw] Bild aus einer Datei"), run.printed);
        int mine = run.lines.lastIndexOf("[draw] KARTEN");
        // The newest card sits directly under the header, so this card's lines start at mine + 4.
        assertTrue(mine > 0 && run.lines.subList(mine, mine + 4).equals(List.of(
                "[draw] KARTEN", "[draw] Abendlicht", "[draw] Natur", "[draw] Prüfung läuft")), run.printed);
    }

    @Test
    void partnerShopFormSubmitsTheTypedName() {
        // The confirmation is drawn right after the single listed shop.
        int shops = run.lines.lastIndexOf("[draw] PARTNER-SHOPS");
        // Below the list on Meine: the confirmation.
        assertTrue(shops > 0 && run.lines.subList(shops, shops + 5).equals(List.of(
                "[draw] PARTNER-SHOPS", "[draw] Kunsthaus Nord", "[draw] Karten", "[draw] Prüfung läuft",
                "[draw] ✔ Shop eingereicht! Hier siehst du, wie weit er ist.")), run.printed);
    }
}
