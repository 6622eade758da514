package de.alvera.preiswaechter.bk.api;

import java.util.List;

/**
 * A partner shop as the server sends it; read by Gson.
 */
public final class PartnerShop {
    public String id;
    public String name;
    public String description;
    public String category;
    public String imageUrl;
    public String legacyLocation;
    public boolean verified;
    public List<PartnerShopLocation> locations;
}
