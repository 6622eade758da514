package de.alvera.preiswaechter.rtp;

/**
 * Ein Eintrag des RTP-Biom-Menüs.
 *
 * <p>{@code id} ist das Argument des {@code /rtp}-Befehls, {@code icon} eine Item-ID und
 * {@code price} der Preis pro Teleport; 0 bedeutet kostenlos. {@code id == null} steht für das
 * zufällige Biom.</p>
 */
public record RtpBiome(RtpWorldType type, String id, String name, String icon, int price) {

    /** Das zufällige Feld ({@code /rtp confirm}) – kein konkretes Biom. */
    public boolean random() {
        return id == null;
    }

    /** Der Befehl, der dieses Biom anfordert. */
    public String command() {
        // The random entry sends "rtp confirm" with no biome argument, while id "desert" gives
        // "rtp desert confirm".
        return random() ? "rtp confirm" : "rtp " + id + " confirm";
    }

    /** Schlüssel für die Favoritenliste, getrennt nach Welttyp. */
    public String favoriteKey() {
        // The world type's server value keeps equal ids in different world types apart. Random
        // entries use the literal "random", e.g. "<server>:random".
        return type.server() + ":" + (random() ? "random" : id);
    }
}
