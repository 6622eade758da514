/*
 * Immutable filter and paging state for the partner-shop list. Each with-method copies the record
 * with one field changed, and every one except withPage resets page to 1, so a changed filter
 * starts again from the first page.
 */
package de.alvera.preiswaechter.bk.api;

public record PartnerShopQuery(
        String search,
        String category,
        String cb,
        boolean verifiedOnly,
        String sort,
        int page,
        int limit
) {
    /**
     * Empty filter strings are omitted by buildListUri. initial(20) therefore requests only
     * page=1, limit=20 and sort=newest.
     */
    public static PartnerShopQuery initial(int pageSize) {
        return new PartnerShopQuery("", "", "", false, "newest", 1, pageSize);
    }

    public PartnerShopQuery withSearch(String next) {
        return new PartnerShopQuery(next, category, cb, verifiedOnly, sort, 1, limit);
    }

    public PartnerShopQuery withCategory(String next) {
        return new PartnerShopQuery(search, next, cb, verifiedOnly, sort, 1, limit);
    }

    public PartnerShopQuery withCb(String next) {
        return new PartnerShopQuery(search, category, next, verifiedOnly, sort, 1, limit);
    }

    public PartnerShopQuery withVerifiedOnly(boolean next) {
        return new PartnerShopQuery(search, category, cb, next, sort, 1, limit);
    }

    public PartnerShopQuery withSort(String next) {
        return new PartnerShopQuery(search, category, cb, verifiedOnly, next, 1, limit);
    }

    /**
     * Keeps every filter and passes the page through unchanged. Values below 1 are raised to 1
     * only when the URL is built.
     */
    public PartnerShopQuery withPage(int next) {
        return new PartnerShopQuery(search, category, cb, verifiedOnly, sort, next, limit);
    }
}
