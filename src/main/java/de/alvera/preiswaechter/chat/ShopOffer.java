package de.alvera.preiswaechter.chat;

import java.util.List;

/** One announced shop offer. */
public record ShopOffer(String label, List<String> names, int quantity, double price) {

    /** Unit price; the whole price when the quantity is not positive. */
    public double each() {
        // Example: price 64 for quantity 32 gives 2.0 each. A quantity of 0 returns 64.
        return quantity <= 0 ? price : price / quantity;
    }
}
