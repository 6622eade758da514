package de.alvera.preiswaechter.prices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.junit.jupiter.api.Test;

/** The tooltip's sell hints: block against its ingredients, ore block against what it yields when mined. */
class SellAdviceTest {

    private static ToDoubleFunction<String> prices(Map<String, Double> prices) {
        // A material missing from the map has NaN as its price.
        return name -> prices.getOrDefault(name, Double.NaN);
    }

    @Test
    void formComparesBlockAndIngredientsBothWaysFromThreePercent() {
        // A block at 100 against 9 diamonds at 12: selling them singly brings 108, 8 % more.
        var single = SellAdvice.form("diamond_block", prices(Map.of("diamond_block", 100.0, "diamond", 12.0))).orElseThrow();
        assertFalse(single.toBlock());
        assertEquals(108, single.value(), 1e-9);
        assertEquals(0.08, single.gain(), 1e-9);
        // A diamond at 10 brings 100 / 9 as part of the block.
        var block = SellAdvice.form("diamond", prices(Map.of("diamond_block", 100.0, "diamond", 10.0))).orElseThrow();
        assertTrue(block.toBlock());
        assertEquals("diamond_block", block.material());
        // 100 / 9 ≈ 11.11 against 10 is about 11 % more.
        assertEquals(100 / 9.0, block.value(), 1e-9);
        // Under 3 % or without the other price: no hint.
        assertTrue(SellAdvice.form("diamond_block", prices(Map.of("diamond_block", 100.0, "diamond", 11.3))).isEmpty());
        // 11.3 × 9 = 101.7 is only 1.7 % above 100.
        assertTrue(SellAdvice.form("diamond", prices(Map.of("diamond", 10.0))).isEmpty());
        // Dirt has no block form.
        assertTrue(SellAdvice.form("dirt", prices(Map.of("dirt", 1.0))).isEmpty());
    }

    @Test
    void processingUsesMeasuredDropsOfTheNormalBlockElseExpectedOnes() {
        // Only the deepslate ore has a price; its drops are looked up for the normal diamond_ore.
        ToDoubleFunction<String> price = prices(Map.of("deepslate_diamond_ore", 50.0, "diamond", 20.0));
        // Measured only for the normal ore at Fortune 8: 5 diamonds; Fortune 7 falls back to 1 + 56/18 expected.
        var processing = SellAdvice.processing("deepslate_diamond_ore", price,
                (block, fortune) -> block.equals("diamond_ore") && fortune == 8 ? 5 : 0).orElseThrow();
        assertTrue(processing.measured());
        // Measured at Fortune 8: 5 diamonds × 20 = 100.
        assertEquals(100, processing.perLevel().get(8), 1e-9);
        // (1 + 56/18) × 20 ≈ 82.2.
        assertEquals((1 + 56 / 18.0) * 20, processing.perLevel().get(7), 1e-9);
        // 100 against the ore's 50 is 100 % more.
        assertEquals(1.0, processing.gain(), 1e-9);
        // A block worth more than mining it also gets the hint, with a negative gain.
        var keep = SellAdvice.processing("diamond_ore", prices(Map.of("diamond_ore", 200.0, "diamond", 20.0)),
                (block, fortune) -> 0).orElseThrow();
        assertFalse(keep.measured());
        // Nothing measured, so the expected drops are set against the block's 200.
        assertTrue(keep.gain() < 0);
        // Not an ore block, or no price for the drop: nothing.
        assertTrue(SellAdvice.processing("diamond", price, (block, fortune) -> 0).isEmpty());
        // Emerald itself has no price here.
        assertTrue(SellAdvice.processing("emerald_ore", prices(Map.of("emerald_ore", 50.0)), (block, fortune) -> 0).isEmpty());
    }
}
