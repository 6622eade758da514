/*
 * Gson target for the paged partner-shop list. shopsOrEmpty gives callers an empty list when
 * "shops" is absent or null.
 */
package de.alvera.preiswaechter.bk.api;

import java.util.Collections;
import java.util.List;

public final class PartnerShopApiResponse {
    public boolean ok;
    public int page;
    public int pageSize;
    public int total;
    public int totalPages;
    public List<PartnerShop> shops;
    public String error;

    public List<PartnerShop> shopsOrEmpty() {
        return shops == null ? Collections.emptyList() : shops;
    }
}
