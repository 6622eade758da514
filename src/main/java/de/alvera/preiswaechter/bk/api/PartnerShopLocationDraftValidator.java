/*
 * Checks a proposed new shop location against warp format, the location limit and duplicates, and
 * returns the first rule that fails or null. Warps are normalized before every check.
 */
package de.alvera.preiswaechter.bk.api;

import java.util.List;

public final class PartnerShopLocationDraftValidator {
    private PartnerShopLocationDraftValidator() {
    }

    /**
     * Trims the input and removes one leading "sw" command prefix, with or without a slash and in
     * any case. "  /SW  myshop " becomes "myshop". A bare "sw" without trailing whitespace is
     * kept.
     */
    public static String normalizeWarp(String raw) {
        if (raw == null) {
            return null;
        }
        return raw.trim()
                .replaceFirst("(?i)^/?sw\\s+", "")
                .trim();
    }

    public enum Error {
        WARP_EMPTY,
        WARP_INVALID_FORMAT,
        TOO_MANY_LOCATIONS,
        DUPLICATE_LOCATION
    }

    /**
     * @return {@code null} wenn gueltig, sonst den ersten Fehlergrund
     */
    public static Error validateNewLocation(List<PartnerShopLocation> existing, String trustedCitybuild, String shopWarp, int maxLocations) {
        // The checks run in a fixed order: empty, then format, then count, then duplicate. A blank
        // warp on a full list therefore reports WARP_EMPTY.
        String normalizedWarp = normalizeWarp(shopWarp);
        if (normalizedWarp == null || normalizedWarp.isBlank()) {
            return Error.WARP_EMPTY;
        }
        // After normalization the warp must be 1 to 32 ASCII letters, digits or underscores.
        // "my-shop" and a 33-character name both fail.
        if (!normalizedWarp.matches("^[A-Za-z0-9_]{1,32}$")) {
            return Error.WARP_INVALID_FORMAT;
        }
        // The limit is checked before duplicates, so with maxLocations 3 and three entries, even a
        // duplicate reports TOO_MANY_LOCATIONS.
        if (existing.size() >= maxLocations) {
            return Error.TOO_MANY_LOCATIONS;
        }
        for (PartnerShopLocation row : existing) {
            // Citybuild must match exactly, while the warp comparison ignores case. "Shop1"
            // duplicates "shop1" on the same citybuild but not on another one.
            if (row.citybuild.equals(trustedCitybuild) && row.shopWarp.equalsIgnoreCase(normalizedWarp)) {
                return Error.DUPLICATE_LOCATION;
            }
        }
        return null;
    }
}
