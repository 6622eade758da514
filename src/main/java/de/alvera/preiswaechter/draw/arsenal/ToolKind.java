package de.alvera.preiswaechter.draw.arsenal;

/** Tool class per id suffix. */
public enum ToolKind {
    PICKAXE("Spitzhacke", "_pickaxe"),
    AXE("Axt", "_axe"),
    SHOVEL("Schaufel", "_shovel"),
    SWORD("Schwert", "_sword"),
    HOE("Hacke", "_hoe"),
    SPEAR("Speer", "_spear"),
    // tools matched by their whole path
    BOW("Bogen", "=bow"),
    CROSSBOW("Armbrust", "=crossbow"),
    TRIDENT("Dreizack", "=trident"),
    MACE("Streitkolben", "=mace"),
    FISHING_ROD("Angel", "=fishing_rod"),
    SHEARS("Schere", "=shears"),
    SHIELD("Schild", "=shield"),
    FLINT_AND_STEEL("Feuerzeug", "=flint_and_steel"),
    BRUSH("Pinsel", "=brush");

    private static final String VANILLA = "minecraft:";
    private final String label;
    /** Plain suffix, or with "=": the whole path is the tool (no tier prefix). */
    private final String match;

    ToolKind(String label, String match) {
        this.label = label;
        this.match = match;
    }

    public String label() {
        return label;
    }

    /**
     * Returns null for null input, for ids in other namespaces and for unknown paths.
     */
    public static ToolKind of(String id) {
        if (id == null) return null;
        // the vanilla namespace is not part of the classification
        String path = id.startsWith(VANILLA) ? id.substring(VANILLA.length()) : id;
        // A colon left after removing the vanilla namespace means another namespace.
        if (path.indexOf(':') >= 0) return null; // modded -> no kind
        // The first match wins in declaration order, so an added suffix must not shadow a later
        // kind.
        for (ToolKind kind : values()) {
            boolean whole = kind.match.startsWith("=");
            // Only used when the match starts with "="; for plain suffixes the whole match is
            // compared.
            String suffix = kind.match.substring(1);
            if (whole ? path.equals(suffix) : path.endsWith(kind.match)) return kind;
        }
        return null;
    }
}
