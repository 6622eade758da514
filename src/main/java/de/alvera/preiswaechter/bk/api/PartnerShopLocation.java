/*
 * One shop location, a citybuild plus a shop warp. The no-argument constructor lets Gson create
 * it.
 */
package de.alvera.preiswaechter.bk.api;

public final class PartnerShopLocation {
    public String id;
    public String citybuild;
    public String shopWarp;

    public PartnerShopLocation() {
    }

    public PartnerShopLocation(String id, String citybuild, String shopWarp) {
        this.id = id;
        this.citybuild = citybuild;
        this.shopWarp = shopWarp;
    }

    /**
     * Null parts become empty strings, so citybuild "cb1" with no warp renders as "cb1 / ".
     */
    public String displayLine() {
        return (citybuild == null ? "" : citybuild) + " / " + (shopWarp == null ? "" : shopWarp);
    }
}
