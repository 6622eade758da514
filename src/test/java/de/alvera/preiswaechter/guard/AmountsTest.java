/*
 * Calls Amounts directly. expand turns one amount text into a digit string, or null when it reads
 * no amount. command rewrites a whole chat command, or returns null when it leaves that command
 * alone.
 */
package de.alvera.preiswaechter.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The short amounts typed in /pay and /bank become whole numbers before they reach the server. */
class AmountsTest {

    @Test
    void expandsSuffixesGroupsAndCutsDecimals() {
        assertEquals("45000", Amounts.expand("45k"));
        assertEquals("32500", Amounts.expand("32,5tsd"));
        assertEquals("2000000", Amounts.expand("2 mio"));
        assertEquals("1500000", Amounts.expand("1.500.000"));
        // Here the dot is read as a decimal point and the fraction is cut, not rounded: 1.2345 ×
        // 1000 = 1234.5 becomes 1234.
        assertEquals("1234", Amounts.expand("1.2345k"));
        assertNull(Amounts.expand(".0001k"));
        assertNull(Amounts.expand("hallo"));
    }

    @Test
    void rewritesOnlyPayAndBankAmounts() {
        assertEquals("/pay Alex 45000", Amounts.command("/pay Alex 45k"));
        assertEquals("/pay Alex 5000", Amounts.command("/pay Alex 5 k"));
        assertEquals("/bank abheben 2000000", Amounts.command("/bank abheben 2m"));
        // Only some /bank subcommands take an amount: abheben is rewritten, info is not.
        assertNull(Amounts.command("/bank info 2m"));
        assertNull(Amounts.command("/msg Alex 45k"));
        // /pay needs a name before the amount, so one argument alone is not rewritten.
        assertNull(Amounts.command("/pay 45k"));
    }
}
