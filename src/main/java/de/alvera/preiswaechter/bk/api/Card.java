package de.alvera.preiswaechter.bk.api;

/**
 * A card of the card database as the server sends it; read by Gson. Text fields may be empty
 * instead of null.
 */
public final class Card {
    public String id;
    public String name;
    public String category;
    public String series;
    public String cb;
    public String shop;
    public String seller;
    public String creator;
    public String description;
    public String image;
    public String thumbnail;
    public String minecraftImage;
    public Double price;
    public Integer widthMaps;
    public Integer heightMaps;
    public Integer totalMaps;
    /** Only set in the trending list. */
    public Integer teleportCount;

    /** The name without colour codes, or "?" when there is none. */
    public String displayName() {
        // Strips a & or § followed by a colour or format code. For example "&6Gold§l!" becomes
        // "Gold!", and a name that leaves nothing shows as "?".
        String plain = name == null ? "" : name.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").trim();
        return plain.isEmpty() ? "?" : plain;
    }

    public boolean hasCategory() {
        return filled(category);
    }

    public boolean hasSeries() {
        return filled(series);
    }

    public boolean hasMapFormat() {
        // && binds tighter than ||, so this is true with both dimensions, or with a total alone.
        return widthMaps != null && heightMaps != null || totalMaps != null;
    }

    public boolean hasPrice() {
        return price != null;
    }

    public boolean hasSeller() {
        return filled(seller);
    }

    public boolean hasCreator() {
        return filled(creator);
    }

    public boolean hasTeleportCount() {
        return teleportCount != null;
    }

    /** For example "3×4 Karten (12er)". */
    public String mapFormatLine() {
        // Callers check hasMapFormat first: with totalMaps null, both dimensions are then set. For
        // example, 3 by 4 with no total gives 12, and a total of 10 with no dimensions gives
        // "10er".
        int total = totalMaps != null ? totalMaps : widthMaps * heightMaps;
        String size = total + "er";
        return widthMaps != null && heightMaps != null
                ? widthMaps + "×" + heightMaps + " Karten (" + size + ")" : size;
    }

    /** The tile picture: the thumbnail, else the full image. */
    public String thumbnailOrImage() {
        // Still null or blank when the image is missing as well.
        return filled(thumbnail) ? thumbnail : image;
    }

    /** The detail picture: the Minecraft-readable variant, else the full image. */
    public String detailImage() {
        return filled(minecraftImage) ? minecraftImage : image;
    }

    private static boolean filled(String text) {
        // Whitespace-only text counts as missing, just like null.
        return text != null && !text.isBlank();
    }
}
