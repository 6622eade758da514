/*
 * Unit tests on Card, BkCatalog and ShopTeleportValidator using hand-built cards; BkCatalog.use
 * loads a list into the static catalog that byName, cbs and find then read.
 */
package de.alvera.preiswaechter.bk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.alvera.preiswaechter.bk.api.Card;
import de.alvera.preiswaechter.bk.teleport.ShopTeleportValidator;
import de.alvera.preiswaechter.bk.teleport.ShopTeleportValidator.Reason;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the card page, the tooltip and the shop teleport rest on. */
class BkCatalogTest {

    /**
     * Only id, name and cb are set; every other field keeps its default.
     */
    private static Card card(String id, String name, String cb) {
        Card card = new Card();
        card.id = id;
        card.name = name;
        card.cb = cb;
        return card;
    }

    @Test
    void cardNamesAndMapFormat() {
        // Both § and & colour codes are stripped and the trailing space trimmed; a name left
        // empty, or a null name, shows as "?".
        assertEquals("Rot Blau", card("a", "§l§cRot &rBlau ", null).displayName());
        assertEquals("?", card("a", "&6", null).displayName());
        assertEquals("?", card("a", null, null).displayName());

        Card card = card("a", "x", null);
        card.widthMaps = 3;
        card.heightMaps = 4;
        // A width of 3 and a height of 4 give "3×4" and their product 12; once the width is null,
        // only the total of 9 is shown.
        assertEquals("3×4 Karten (12er)", card.mapFormatLine());
        card.widthMaps = null;
        card.totalMaps = 9;
        assertEquals("9er", card.mapFormatLine());
    }

    @Test
    void byNameIgnoresColourSpacingAndCaseAndTheNewestCardWins() {
        Card newest = card("1", "&aFoo  Bar", "CB1");
        BkCatalog.use(List.of(newest, card("2", "foo bar", "CB2")));
        // The first card in the list counts as the newest and wins over "2", which has the same
        // name once normalised; a partial name finds nothing.
        assertSame(newest, BkCatalog.byName(" §lFOO bar "));
        assertNull(BkCatalog.byName("Foo"));
        assertNull(BkCatalog.byName(null));
    }

    @Test
    void citybuildsAreNormalisedAndOnlyCb1ToCb6Count() {
        assertEquals("CB2", BkCatalog.cbOf(card("a", "x", "2")));
        // "cb 03" becomes CB3, while CB7 and null give an empty string.
        assertEquals("CB3", BkCatalog.cbOf(card("a", "x", "cb 03")));
        assertEquals("", BkCatalog.cbOf(card("a", "x", "CB7")));
        assertEquals("", BkCatalog.cbOf(card("a", "x", null)));

        BkCatalog.use(List.of(card("1", "a", "CB3"), card("2", "b", "3"), card("3", "c", "CB1"), card("4", "d", "CB9")));
        // CB9 is dropped and each remaining CB appears once, in ascending order; "cb3" matches
        // both the "CB3" card and the bare "3" card.
        assertEquals(List.of("CB1", "CB3"), BkCatalog.cbs());
        assertEquals(2, BkCatalog.find("", "", "cb3", BkCatalog.Sort.NEWEST).size());
    }

    @Test
    void shopTeleportTargets() {
        ShopTeleportValidator.ValidatedTarget target = ShopTeleportValidator.validate(" cb03 ", "/SW  kunst_haus ");
        assertEquals("nav CB3", target.navCommand());
        assertEquals("sw kunst_haus", target.swCommand());

        // A space inside the warp name and CB0 are both refused.
        assertNull(ShopTeleportValidator.validate("CB3", "kunst haus"));
        assertNull(ShopTeleportValidator.validate("CB0", "kunsthaus"));
        assertEquals(Reason.NO_CITYBUILD, ShopTeleportValidator.invalidReason("CB7", "kunsthaus"));
        // A warp name of 33 characters counts as missing.
        assertEquals(Reason.NO_SHOP_WARP, ShopTeleportValidator.invalidReason("CB1", "x".repeat(33)));
        assertEquals(Reason.BOTH_MISSING, ShopTeleportValidator.invalidReason(null, null));

        assertEquals("/sw kunsthaus", ShopTeleportValidator.formatShopWarpForDisplay("sw kunsthaus"));
        assertEquals("", ShopTeleportValidator.formatShopWarpForDisplay(null));
    }
}
