package de.alvera.preiswaechter.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The market answer becomes one buy and one sell price per material; unknown sides stay unknown. */
class MarketSnapshotTest {

    @Test
    void readsBuyAndSellPerMaterialAndSkipsWhatIsNoPrice() {
        // Sides match in any letter case, SWAP is neither side, and NOTE is skipped because it is
        // not an array.
        MarketSnapshot market = MarketSnapshot.parse("""
                { "ores":   { "diamond": [ {"orderSide": "buy", "price": 12.5}, {"orderSide": "Sell", "price": 10},
                                           {"orderSide": "SWAP", "price": 99}, {"orderSide": "BUY", "price": null} ],
                              "COAL": [ {"orderSide": "SELL", "price": 0}, {"orderSide": "BUY"} ] },
                  "blocks": { "STONE": [ {"orderSide": "SELL", "price": 1.5} ], "NOTE": "kein Array" },
                  "updated": 12345 }
                """, 7L);
        var diamond = market.price("DIAMOND").orElseThrow();
        assertEquals(12.5, diamond.buy());
        assertEquals(10, diamond.sell());
        var stone = market.price("STONE").orElseThrow();
        assertTrue(stone.hasSell());
        assertFalse(stone.hasBuy());
        // Listed, but a zero price and an order without a price count as no price at all.
        var coal = market.price("COAL").orElseThrow();
        assertFalse(coal.hasBuy() || coal.hasSell());
        // Materials are stored in upper case, so the lower-case lookup finds nothing.
        assertTrue(market.price("diamond").isEmpty());
        // DIAMOND, COAL and STONE. Neither NOTE nor updated adds an entry.
        assertEquals(3, market.prices().size());
        // fetchedAt is the time passed to parse, not the updated field of the answer.
        assertEquals(7L, market.fetchedAt());
    }
}
