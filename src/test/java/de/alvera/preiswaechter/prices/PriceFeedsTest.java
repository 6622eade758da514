/*
 * Checks the two parsers behind the price feeds by parsing inline JSON and querying the result.
 * AbcPrices turns a map of goods to [buy, sell] pairs into look-ups that ignore case. ShardRates
 * turns a list of exchange entries into rates found either by material or by a special item's
 * custom name, each with a currency and a change against its base.
 */
package de.alvera.preiswaechter.prices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The ABC prices and the shard rates as the tooltip and /chronokit shards read them from their servers. */
class PriceFeedsTest {

    @Test
    void abcKeepsGoodsWithOneUsableSideCaseInsensitive() {
        AbcPrices abc = AbcPrices.parse("""
                { "prices": { "Diamond": [14, 0], "stone": [-1, "x"], "coal": [3], "iron_ingot": [null, 2.5] } }
                """);
        assertEquals(14, abc.price("DIAMOND").buy());
        // In [14, 0] the 0 is not kept as a sell price: that side reads as NaN.
        assertTrue(Double.isNaN(abc.price("diamond").sell()));
        assertTrue(Double.isNaN(abc.price("IRON_INGOT").buy()));
        assertEquals(2.5, abc.price("iron_ingot").sell());
        // Neither side usable, or fewer than two values: not listed.
        assertNull(abc.price("stone"));
        assertNull(abc.price("coal"));
        // Only diamond and iron_ingot survive, each with at least one usable side.
        assertEquals(2, abc.size());
    }

    @Test
    void shardRatesByMaterialOrSpecialNameWithCurrencyAndChange() {
        ShardRates rates = ShardRates.parse("""
                [ {"source": "minecraft:diamond", "target": "opshards", "exchangeRate": 3.5, "base": 3.0},
                  {"source": "minecraft:nether_star[custom_name={text: \\"Jobschatz\\"}, custom_model_data={floats: [12f]}]",
                   "target": "redcoins", "exchangeRate": 40},
                  {"source": "emerald", "target": "gold", "exchangeRate": 1, "base": 2} ]
                """);
        ShardRates.Rate diamond = rates.rate("diamond", null);
        assertEquals("", diamond.currency());
        // The change is taken against base: (3.5 - 3.0) / 3.0 = 1/6, about 16.67 %.
        assertEquals(100 / 6.0, diamond.changePercent(), 1e-9);
        // The name ' jobschatz ' still finds 'Jobschatz' despite its padding and lower case.
        ShardRates.Rate special = rates.rate("NETHER_STAR", " jobschatz ");
        assertEquals("Jobschatz", special.name());
        assertEquals(12f, special.model());
        assertEquals("RedCoins", special.currency());
        // With no base in the entry the change comes out as 0, not NaN.
        assertEquals(0, special.changePercent());
        // A special item is found by its name only, never by its material.
        assertNull(rates.rate("NETHER_STAR", null));
        assertNull(rates.rate("DIAMOND", "Diamant"));
        assertEquals("gold", rates.rate("EMERALD", null).currency());
        // Emerald: (1 - 2) / 2 gives -50 %.
        assertEquals(-50, rates.rate("EMERALD", null).changePercent(), 1e-9);
    }
}
