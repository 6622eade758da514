/*
 * Plays one long script in @BeforeAll against a price file, a cards file and settings that switch
 * on item previews, container value and sell marks; each test then only reads the shared run's
 * output lines or the files it wrote. The script's order matters: the chest is opened before the
 * sign card, which reads the remembered chest contents, and the account code is linked before the
 * map is handed in. The market's diamond buy price of 12.5 is the base of each value checked.
 */
package de.alvera.preiswaechter.v1_21_11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * Items with the server's data and the screens the server opens, in one run against the market and card stand-ins:
 * content preview, /chronokit item, compressor recipes, container value, /sell marks, chest memory with the
 * shop-sign card and its bubble, amounts in the anvil, and a BK card's picture taken from the map in the hand.
 */
class ItemsAndScreensTest {

    /**
     * Spray-can item data. The item command echoes it back in compact form, as
     * theItemCommandShowsTheHeldItemsData expects.
     */
    private static final String CAN = "{\"IWCustomItems\": {\"abilities\": [{\"COLOR_REPLACER\": {}}], \"customData\": {\"color\": \"RED\"}}}";
    /**
     * A bundle of 9 of at most 27 slots holding two entries, one flat and one nested under item,
     * plus a whitelist of 2 materials out of 9. This yields 2 / 9 belegt · max. 27 and nimmt nur
     * diese auf · 2 / 9.
     */
    private static final String BACKPACK = "{\"IWCustomItems\": {\"IWAbilityBundle\": {\"slots\": 9, \"maxSlots\": 27, "
            + "\"items\": [{\"id\": \"minecraft:diamond\", \"count\": 3}, {\"item\": {\"id\": \"minecraft:stone\", \"count\": 64}}]}, "
            + "\"IWInventoryFilterAbility\": {\"filterMode\": \"WHITELIST\", \"maxSlots\": 9, \"materials\": [\"minecraft:diamond\", \"minecraft:cobblestone\"]}}}";
    /**
     * Used as both the sheet's recipe id and the compressor item's exchange id; the matching id is
     * what links the learned recipe to the item.
     */
    private static final String CODE = "0123456789abcdef01234567";

    @TempDir
    static Path dir;
    private static Run run;

    @BeforeAll
    static void play() throws Exception {
        Path market = Files.writeString(dir.resolve("market.json"), """
                { "prices": { "ores": { "DIAMOND": [ {"orderSide": "BUY", "price": 12.5}, {"orderSide": "SELL", "price": 10} ] } } }
                """);
        // No cards and one account whose code ABC123 is the one the script later links with /opbk
        // link.
        Path cards = Files.writeString(dir.resolve("cards.json"), """
                {"cards": [],
                 "accounts": [{"name": "BkName", "codes": ["ABC123"]}]}
                """);
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/chronokit"));
        Files.writeString(game.resolve("config/chronokit/settings.json"), "{\"itemPreviews\": true, \"containerValue\": true, \"sellMarks\": true}");
        // The four %s take CAN, BACKPACK, CODE and CODE, in the order the script uses them: paper,
        // chest, sheet recipe, compressor exchange.
        run = Run.play(game, """
                join play.opsucht.net
                tick 20
                sleep 1500
                tick 5
                give paper 1 data=%s Rote Sprühdose
                say /chronokit item
                give chest 1 data=%s Rucksack
                tooltip 1
                # a compressor sheet carries its recipe id; the compressor item names the same id
                container 3 Kompressor
                slot 4 paper 1 data={"recipe": "%s"} Eisenbündel
                tick
                sleep 600
                tick
                key escape
                give hopper 1 data={"IWCustomItems": {"exchange": "%s"}} Kompressor
                tooltip 2
                give diamond 5
                container 6 Items verkaufen
                tick
                slots
                key escape
                # a chest the player looks at, opened by the server
                fill 0 64 0 0 64 0 chest
                aim 0 64 0
                container 3 container.chest
                slot 0 diamond 64
                tick
                screen
                key escape
                # a sign on that chest: the shop helper card, then the bubble
                sign 0 65 0 |
                editsign 0 65 0
                tick
                screen
                click Eintragen
                tick
                key escape
                tick
                hud
                # a sign already filled in is the card's template
                sign 0 65 0 |32|B 450|
                editsign 0 65 0
                tick
                screen
                key escape
                anvil Preis eingeben
                type 45k
                screen
                key escape
                say /opbk link ABC123
                sleep 2000
                tick
                give filled_map 1 map=7:122,34
                key 5
                tick
                say /chronokit karte einreichen
                tick 25
                click Aus der Hand
                tick 25
                screen
                """.formatted(CAN, BACKPACK, CODE, CODE), "--market", market.toString(), "--cards", cards.toString());
        // Checked here so that a broken script fails setup instead of each test separately.
        assertEquals(0, run.exit, run.printed);
    }

    @Test
    void theItemCommandShowsTheHeldItemsData() {
        assertTrue(run.has("[chat] ", "ChronoKit » minecraft:paper {IWCustomItems:{abilities:[{COLOR_REPLACER:{}}],customData:{color:\"RED\"}}}"), run.printed);
    }

    @Test
    void theContentPreviewShowsTheBackpack() {
        assertTrue(run.lines.contains("[tooltip] 2 / 9 belegt  ·  max. 27"), run.printed);
        // The filter lists cobblestone, which no give has made.
        assertTrue(run.lines.contains("[tooltip] nimmt nur diese auf  ·  2 / 9"), run.printed);
    }

    @Test
    void aCompressorRecipeIsLearnedFromTheCompressorMenu() throws Exception {
        // Looks for the tooltip head, then the next line must name the recipe output taken from
        // the sheet in slot 4. The check head > 0 also rules out -1.
        int head = run.lines.indexOf("[tooltip] Komprimiert zu");
        assertTrue(head > 0 && run.lines.get(head + 1).equals("[tooltip] Eisenbündel"), run.printed);
        assertTrue(Files.readString(run.game.resolve("config/chronokit/kompressor-rezepte.json")).contains(CODE));
    }

    @Test
    void theChestsValueIsShown() {
        // Without Shift at the market's buy price: 64 × 12,5 $.
        int chest = run.lines.indexOf("[draw] Kiste ");
        // The value is the draw line right after the Kiste label.
        assertTrue(chest > 0 && run.lines.get(chest + 1).equals("[draw] 800 $"), run.printed);
    }

    /**
     * A 6-row container has 6 × 9 = 54 slots; with the 27 main-inventory slots the hotbar starts
     * at 81. The diamonds' fourth place is therefore 81 + 3 = 84.
     */
    @Test
    void theSellMenuMarksTheItemsTheMarketBuys() {
        // 6 rows: the player's hotbar starts at slot 81; the diamonds lie in its fourth place, the paper (no market price) is unmarked.
        assertTrue(run.lines.contains("[slot] 84 5 minecraft:diamond fill 103DDC84 fill FF3DDC84"), run.printed);
        assertTrue(run.lines.contains("[slot] 81 1 minecraft:paper"), run.printed);
    }

    @Test
    void theChestsItemsAreRememberedForTheShopCard() {
        // The hand holds the paper: the card chose the diamonds remembered from the chest (32 for 12,5 $ each).
        assertTrue(run.lines.contains("[draw] Shop-Helfer"), run.printed);
        // 32 diamonds × 12,5 $ = 400, which gives the guide price B 400.
        assertTrue(run.lines.contains("[draw] Richtwert: B 400"), run.printed);
    }

    @Test
    void theShopCardWritesTheSignAndTheBubbleFollows() {
        // Both lines come from the hud step after [Eintragen]: first the click hint, then the
        // bubble naming the remembered item.
        assertTrue(run.lines.contains("[hud] Jetzt mit dem Item aufs Schild klicken"), run.printed);
        assertTrue(run.lines.contains("[hud] Rechtsklick mit item.minecraft.diamond in der Hand"), run.printed);
    }

    @Test
    void aTemplateSignsPriceStandsInThePriceBox() {
        // The card writes the template's B 450, and its B field shows it (not the guide price 400).
        assertTrue(run.lines.contains("[draw] 450"), run.printed);
    }

    @Test
    void aShortAmountIsExpandedInTheAnvilsInputWindow() {
        // The typed 45k is shown as 45000, which is 45 × 1000.
        assertTrue(run.lines.contains("[draw] 45000"), run.printed);
    }

    @Test
    void theMapInTheHandIsTakenAsTheCardsPicture() {
        // The filled map was put in the hand with key 5 before the card was handed in; a single
        // map gives a 1 × 1 picture of one card.
        assertTrue(run.lines.contains("[draw] Bild aus der Hand · 1 × 1 (1 Karte)"), run.printed);
    }
}
