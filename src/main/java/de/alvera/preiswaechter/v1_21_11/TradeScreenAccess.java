package de.alvera.preiswaechter.v1_21_11;

/** Triggers a trade-list click. Duck type for Mixin. */
public interface TradeScreenAccess {
    /**
     * Implemented on the mixin target; the index is a position in the trade list.
     */
    void preiswaechter$clickTrade(int index);
}
