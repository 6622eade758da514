/*
 * The card-list answer as Gson fills it: one page of cards with paging totals, or ok=false and an
 * error.
 */
package de.alvera.preiswaechter.bk.api;

import java.util.Collections;
import java.util.List;

public final class CardApiResponse {
    public boolean ok;
    public int page;
    public int pageSize;
    public int total;
    public int totalPages;
    public List<Card> cards;
    public String error;

    /**
     * Never null, so callers can loop directly.
     */
    public List<Card> cardsOrEmpty() {
        return cards == null ? Collections.emptyList() : cards;
    }
}
