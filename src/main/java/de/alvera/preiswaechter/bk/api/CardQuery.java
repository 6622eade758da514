package de.alvera.preiswaechter.bk.api;

/**
 * One page of the card list: filters, sort and paging, as sent to {@code /cards}.
 */
public record CardQuery(
        String search,
        String category,
        String cb,
        String sort,
        int page,
        int limit
) {
}
