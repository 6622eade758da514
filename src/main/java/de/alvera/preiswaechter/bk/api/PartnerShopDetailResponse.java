/*
 * Gson target for a single-shop lookup. getShop accepts it only when ok is true.
 */
package de.alvera.preiswaechter.bk.api;

public final class PartnerShopDetailResponse {
    public boolean ok;
    public PartnerShop shop;
    public String error;
}
