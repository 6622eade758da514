/*
 * Defines the catalogue of companion kinds, each tying a label, a lowercase item key, a body place
 * and a hint together, and the rules for where companions may sit. The nested Place enum reports
 * whether a spot is anchored to the player, how many companions it holds at once, and which
 * different spots get in each other's way. Some kinds have colour variants (coats), and the first
 * coat of each list is the default. word packs a kind and a non-default coat into one text such as
 * SHEEP__HELLBLAU, and of and coatOf split that text back apart. Lookups are forgiving: unknown
 * names become WALK and unknown colours become the first coat, so a stored word always resolves to
 * something.
 */
package de.alvera.preiswaechter.friends;

import java.util.List;
import java.util.Locale;

/**
 * Die Arten von Gefaehrten: jeweils mit Anzeigename, Symbol-Item, Platz und
 * Kurzbeschreibung.
 */
public enum FriendKind {
    /**
     * Each constant passes the label, the item key, the place and the hint to the constructor in
     * that order. Seat counts and clashes come only from the place, so kinds that share a place
     * also share those limits.
     */
    WALK("Mitläufer", "leather_boots", Place.GROUND, "Läuft neben dir her und hüpft mit"),
    SHOULDER("Schultersitz", "feather", Place.SHOULDER, "Sitzt auf deiner Schulter, Beine baumeln"),
    HEAD("Hutträger", "leather_helmet", Place.HEAD, "Thront auf deinem Kopf und schaut mit"),
    BACKPACK("Rucksack", "bundle", Place.BACK, "Schaut aus deinem Rucksack und winkt"),
    JETPACK("Jetpack", "firework_rocket", Place.AIR, "Fliegt mit Rückstoß und Rauch neben dir"),
    PIG("Schweinereiter", "saddle", Place.GROUND, "Reitet auf einem kleinen Schwein"),
    DRAGON("Drachenreiter", "dragon_head", Place.AIR, "Fliegt auf einem Mini-Drachen"),
    MINECART("Lore", "minecart", Place.GROUND, "Rollt dir in einer kleinen Lore hinterher"),
    BALLOON("Ballon", "red_wool", Place.AIR, "Schwebt an einem Luftballon"),
    BROOM("Hexenbesen", "stick", Place.AIR, "Fliegt auf einem Besen, Funken dahinter"),
    CARPET("Flugteppich", "red_carpet", Place.AIR, "Sitzt auf einem wehenden Teppich"),
    CLOUD("Wolke", "white_wool", Place.AIR, "Döst auf einer weichen Wolke"),
    BUBBLE("Seifenblase", "glass_bottle", Place.AIR, "Treibt in einer schillernden Blase"),
    BEE("Bienenflug", "honeycomb", Place.AIR, "Reitet auf einer Biene, die summt"),
    TURTLE("Schildkröte", "turtle_scute", Place.GROUND, "Reist gemütlich auf einer Schildkröte"),
    FROG("Froschsprung", "lily_pad", Place.GROUND, "Hüpft auf einem Frosch mit"),
    SLIME("Schleimhüpfer", "slime_ball", Place.GROUND, "Springt auf einem Schleim herum"),
    ROCKET("Rakete", "firework_star", Place.AIR, "Reitet auf einer Feuerwerksrakete"),
    HAMSTER_BALL("Hamsterball", "glass", Place.GROUND, "Rennt in einer Glaskugel hinterher"),
    FAIRY("Feenflügel", "glow_berries", Place.AIR, "Flattert mit Feenflügeln und Glitzer"),
    PONY("Ponyreiter", "leather_horse_armor", Place.GROUND, "Trabt auf einem Fohlen, grast, steigt"),
    CAMEL("Kamelkarawane", "cactus", Place.GROUND, "Schaukelt auf einem Kamelbaby"),
    LLAMA("Lamareiter", "light_blue_carpet", Place.GROUND, "Reitet ein Lamababy mit buntem Teppich"),
    WOLF("Wolfsreiter", "bone", Place.GROUND, "Auf einem zahmen Wolf, der wedelt und sitzt"),
    POLAR_BEAR("Eisbärchen", "snowball", Place.GROUND, "Kuschelt sich auf einen kleinen Eisbären"),
    COPPER_GOLEM("Kupfergolem", "copper_ingot", Place.GROUND, "Der Kupfergolem trägt ihn"),
    SNIFFER("Schnüffler", "sniffer_egg", Place.GROUND, "Auf einem Schnüfflerbaby, das schnüffelt"),
    STRIDER("Schreiter", "warped_fungus_on_a_stick", Place.GROUND, "Reitet einen Schreiter"),
    SHULKER("Shulker-Versteck", "shulker_shell", Place.GROUND, "Guckt aus einer Shulkerkiste"),
    DOLPHIN("Delfinreiter", "heart_of_the_sea", Place.GROUND, "Springt mit einem Delfin in Bögen"),
    SKATEBOARD("Skateboard", "oak_slab", Place.GROUND, "Rollt hinterher, mit Kickflip"),
    SLED("Schlitten", "snow_block", Place.GROUND, "Rutscht auf einem Holzschlitten"),
    HAPPY_GHAST("Glücksghast", "ghast_tear", Place.AIR, "Schwebt auf einem Glücksghast"),
    HOT_AIR_BALLOON("Heißluftballon", "orange_wool", Place.AIR, "Fährt im Korb eines Ballons"),
    PAPER_PLANE("Papierflieger", "paper", Place.AIR, "Gleitet auf einem Papierflieger"),
    UMBRELLA("Regenschirm", "light_blue_banner", Place.AIR, "Schwebt an einem Regenschirm"),
    UFO("UFO", "ender_eye", Place.AIR, "Fliegt eine kleine Untertasse mit Lichtstrahl"),
    ELYTRA("Elytra-Gleiter", "elytra", Place.AIR, "Segelt mit kleinen Elytren"),
    /**
     * TOOL_RIDER is the only kind placed on HAND, so HAND's single seat and its lack of clashes
     * concern this kind alone.
     */
    TOOL_RIDER("Werkzeug-Reiter", "iron_pickaxe", Place.HAND, "Sitzt auf deinem Werkzeug, auch aus deinen Augen zu sehen"),
    /**
     * ANGEL sits on HALO, not BESIDE, so side() returns 0 for it even though winged() is true and
     * it shares the FAIRY wings.
     */
    ANGEL("Engelchen", "gold_nugget", Place.HALO, "Schwebt über deinem Kopf mit Heiligenschein"),
    ARM_KOALA("Armkoala", "vine", Place.ARM, "Klammert sich an deinen Oberarm, schwingt mit"),
    ARM_SEAT("Armsitz", "lead", Place.ARM, "Sitzt auf einem Bänkchen an deinem Oberarm"),
    BELT_POUCH("Gürteltasche", "brown_bundle", Place.HIP, "Lugt aus einer Tasche an deinem Gürtel"),
    CARRIER("Bauchtrage", "pink_bundle", Place.CHEST, "Strampelt vorn in einer Babytrage"),
    FOOT_RIDER("Fußreiter", "golden_boots", Place.FOOT, "Fährt auf deinem Schuh jeden Schritt mit"),
    /**
     * SHOULDER_ANGEL and SHOULDER_DEVIL are the only BESIDE kinds. BESIDE has two seats, and
     * side() gives the two kinds opposite signs.
     */
    SHOULDER_ANGEL("Schulterengel", "totem_of_undying", Place.BESIDE, "Schwebt links an deiner Schulter, Heiligenschein, flüstert Gutes"),
    SHOULDER_DEVIL("Schulterteufel", "trident", Place.BESIDE, "Schwebt rechts an deiner Schulter, Hörnchen, Gabel, flüstert Frechheiten"),
    STAR_RIDER("Sternreiter", "nether_star", Place.AIR, "Reitet auf einem leuchtenden Stern"),
    SHOOTING_STAR("Sternschnuppe", "glowstone_dust", Place.AIR, "Hält sich an einer Sternschnuppe fest, Glitzerschweif"),
    PARAGLIDER("Gleitschirm", "white_banner", Place.AIR, "Schwebt unter einem bunten Gleitschirm"),
    BUTTERFLY("Schmetterling", "pink_petals", Place.AIR, "Reitet einen großen Schmetterling"),
    DRAGONFLY("Libelle", "prismarine_shard", Place.AIR, "Flitzt auf einer schillernden Libelle"),
    SKY_LANTERN("Himmelslaterne", "lantern", Place.AIR, "Schwebt an einer warmen Papierlaterne"),
    PROPELLER("Propellermütze", "wind_charge", Place.AIR, "Fliegt mit einem Propeller auf dem Kopf"),
    PARROT("Papageienflug", "wheat_seeds", Place.AIR, "Reitet einen bunten Papagei"),
    PHANTOM("Phantomreiter", "phantom_membrane", Place.AIR, "Gleitet auf einem Phantom durch die Nacht"),
    GOKART("Gokart", "furnace_minecart", Place.GROUND, "Fährt Gokart hinter dir, driftet und hupt"),
    SCOOTER("Tretroller", "lever", Place.GROUND, "Rollert hinterher und stößt sich ab"),
    TRICYCLE("Dreirad", "bell", Place.GROUND, "Strampelt auf einem Dreirad mit Klingel"),
    HOVERBOARD("Hoverboard", "echo_shard", Place.GROUND, "Schwebt auf einem leuchtenden Brett"),
    CHICKEN("Hühnerreiter", "egg", Place.GROUND, "Reitet ein Huhn, das flattert"),
    CAT("Katzenreiter", "cod", Place.GROUND, "Reitet eine Katze, die sich hinsetzt"),
    FOX("Fuchsreiter", "sweet_berries", Place.GROUND, "Reitet einen Fuchs, der auch mal döst"),
    ARMADILLO("Gürteltier", "armadillo_scute", Place.GROUND, "Rollt sich zur Kugel, wenn es steht"),
    GOAT("Zicklein", "goat_horn", Place.GROUND, "Reitet eine Ziege, die hohe Sprünge macht"),
    RABBIT("Hasenhüpfer", "rabbit_foot", Place.GROUND, "Hoppelt auf einem Hasen mit"),
    PANDA("Pandababy", "bamboo", Place.GROUND, "Reitet ein Pandababy, das niest"),
    ALLAY("Allay-Flug", "amethyst_shard", Place.AIR, "Hängt an einem Allay, der ihn sanft trägt"),
    BOOK("Zauberbuch", "enchanted_book", Place.AIR, "Sitzt auf einem fliegenden Buch, das blättert"),
    AXOLOTL("Axolotlreiter", "axolotl_bucket", Place.GROUND, "Reitet ein lächelndes Axolotl"),
    SNOW_GOLEM("Schneemann", "carved_pumpkin", Place.GROUND, "Thront auf dem Kürbiskopf eines Schneemanns"),
    /**
     * BELLY_BAG, CARRIER and NECKLACE use BELLY, CHEST and NECK, and CHEST clashes with both of
     * the others. BELLY also clashes with HIP, the place of BELT_POUCH.
     */
    BELLY_BAG("Bauchtasche", "orange_bundle", Place.BELLY, "Schaut vorn aus deiner Bauchtasche und knabbert einen Keks"),
    CHARM("Mimi-Anhänger", "tripwire_hook", Place.CHARM, "Baumelt als Schlüsselanhänger an deinem Gürtel und pendelt bei jedem Schritt"),
    NECKLACE("Halskette", "emerald", Place.NECK, "Wohnt in einem Amulett auf deiner Brust"),
    LEG_CLING("Beinklammer", "leather_leggings", Place.LEG, "Umklammert dein Bein und fährt jeden Schritt mit"),
    /**
     * PIGGYBACK, HOOD and BACKPACK's BACK clash pairwise, so clashes() is true for any two of
     * these three places.
     */
    PIGGYBACK("Huckepack", "leather_chestplate", Place.PIGGYBACK, "Reitet auf deinem Rücken, die Arme um deinen Hals"),
    HOOD("Kapuze", "leather", Place.HOOD, "Sitzt in deiner Kapuze im Nacken und schaut hinaus"),
    POGO("Pogo-Stick", "end_rod", Place.GROUND, "Hüpft auf einem Pogo-Stick neben dir her"),
    UNICYCLE("Einrad", "clock", Place.GROUND, "Fährt wackelnd auf einem Einrad neben dir her"),
    /**
     * Every kind from HOBBY_HORSE down to BREEZE has its own case in coats(). All kinds above this
     * line fall to the empty default.
     */
    HOBBY_HORSE("Steckenpferd", "hay_block", Place.GROUND, "Galoppiert auf dem Steckenpferd mit – bleibst du stehen, bäumt es sich auf und wiehert"),
    CREEPER("Creeper-Reiter", "gunpowder", Place.GROUND, "Reitet einen Mini-Creeper, der blinkt und zischt – und dann nur „Puff“ macht"),
    COW("Kuhreiter", "milk_bucket", Place.GROUND, "Reitet ein Kälbchen, das kaut und ab und zu muht"),
    SHEEP("Schafreiter", "shears", Place.GROUND, "Sitzt auf einem flauschigen Schaf in deiner Farbe, das im Stehen grast"),
    DONKEY("Eselchen", "chest", Place.GROUND, "Reitet einen Esel mit Kisten, der störrisch stehen bleibt und dann weitertrottet"),
    HOGLIN("Hoglin-Ferkel", "crimson_fungus", Place.GROUND, "Reitet ein Ferkel aus dem Nether, das grunzend hinterhertrampelt"),
    SPIDER("Spinnenreiter", "spider_eye", Place.GROUND, "Reitet eine Mini-Spinne mit leuchtend roten Augen, die mit acht Beinen krabbelt"),
    SKELETON_HORSE("Skelettpferdchen", "bone_block", Place.GROUND, "Reitet ein Knochenpferdchen, das klappert und nachts leicht schimmert"),
    ENDERMAN("Endermännchen", "ender_pearl", Place.GROUND, "Sitzt huckepack auf einem Endermännchen, das sich ab und zu ein Stück weiterteleportiert"),
    IRON_GOLEM("Mini-Eisengolem", "poppy", Place.GROUND, "Thront auf dem Kopf eines Eisengolems, der ab und zu eine Mohnblume hinhält"),
    MAGMA_CUBE("Magmawürfel", "magma_cream", Place.GROUND, "Sitzt auf einem glühenden Magmawürfel, der hüpft und beim Aufprall Funken sprüht"),
    BLAZE("Mini-Lohe", "blaze_rod", Place.GROUND, "Sitzt auf einer schwebenden Lohe mit kreisenden Glutstäben und kleinen Flammen"),
    WARDEN("Wärterchen", "sculk", Place.GROUND, "Sitzt auf einem Baby-Warden, der langsam stampft, dessen Brust pulsiert und im Dunkeln leuchtet"),
    BREEZE("Breezereiter", "breeze_rod", Place.GROUND, "Reitet rittlings auf einer kleinen Breeze, die Blätter aufwirbelt");

    /** Wo das Wesen sitzt. */
    public enum Place {
        /** Laeuft frei neben dem Spieler. */
        GROUND,
        /** Fliegt frei neben dem Spieler. */
        AIR,
        /** Sitzt auf der Schulter. */
        SHOULDER,
        /** Thront auf dem Kopf. */
        HEAD,
        /** Schaut aus dem Rucksack. */
        BACK,
        /** Sitzt auf dem Werkzeug in der Hand. */
        HAND,
        /** Schwebt mit Heiligenschein ueber dem Kopf. */
        HALO,
        /** Am Oberarm. */
        ARM,
        /** An der Hüfte / am Gürtel. */
        HIP,
        /** Vorn an der Brust – Bauchtrage. */
        CHEST,
        /** Auf dem Schuh. */
        FOOT,
        /** Schwebt neben der Schulter; die Seite liefert {@link FriendKind#side()}. */
        BESIDE,
        /** Vorn in der Bauchtasche. */
        BELLY,
        /** Am Gürtel baumelnd. */
        CHARM,
        /** Im Amulett auf der Brust. */
        NECK,
        /** Klammert sich ums Bein. */
        LEG,
        /** Auf dem Rücken reitend, Arme um den Hals. */
        PIGGYBACK,
        /** In der Kapuze im Nacken. */
        HOOD;

        /**
         * Am Spieler verankert. GROUND und AIR sind freie Lauf-/Flugwesen.
         */
        public boolean onYou() {
            // Only GROUND and AIR count as free-roaming. Every other place counts as anchored,
            // including BESIDE and HALO, which float near the player.
            return this != GROUND && this != AIR;
        }

        /**
         * Wie viele Gefaehrten diesen Platz gleichzeitig belegen koennen.
         */
        public int seats() {
            // Capacities come straight from this switch: LEG returns 2, HOOD reaches the default
            // and returns 1, and GROUND or AIR return 40.
            return switch (this) {
                case GROUND, AIR -> 40;
                case SHOULDER, ARM, HIP, FOOT, BESIDE, CHARM, LEG -> 2;
                default -> 1; // alle uebrigen Plaetze: EIN Bewohner
            };
        }

        /** Zwei verschiedene Plaetze kommen sich am Koerper in die Quere. */
        public boolean clashes(Place other) {
            // The same place never clashes with itself, even when its seats are full, because that
            // limit belongs to seats(). pair only checks one direction, so both orders are tried
            // to make the relation symmetric. For example, HOOD.clashes(BACK) fails pair(HOOD,
            // BACK) but matches pair(BACK, HOOD) and returns true.
            return this != other && (pair(this, other) || pair(other, this));
        }

        /**
         * Lists each clashing couple once, in one direction. The relation is not transitive: CHEST
         * clashes with BELLY and BELLY clashes with HIP, yet CHEST and HIP do not clash.
         */
        private static boolean pair(Place a, Place b) {
            return (a == CHEST && (b == NECK || b == BELLY))
                    || (a == BELLY && b == HIP)
                    || (a == BACK && (b == PIGGYBACK || b == HOOD))
                    || (a == PIGGYBACK && b == HOOD);
        }
    }

    /**
     * The four fields are fixed per constant and returned unchanged by the accessors below. item
     * is kept as a plain lowercase key and is not looked up anywhere in this enum.
     */
    private final String label;
    private final String item;
    private final Place place;
    private final String hint;

    FriendKind(String label, String item, Place place, String hint) {
        this.label = label;
        this.item = item;
        this.place = place;
        this.hint = hint;
    }

    public String label() {
        return label;
    }

    public String item() {
        return item;
    }

    public Place place() {
        return place;
    }

    public String hint() {
        return hint;
    }

    /** Schulterengel links (-1), Schulterteufel rechts (+1), sonst 0. */
    public int side() {
        // Only the shoulder pair get a nonzero side: the angel gets -1 and the devil +1. All other
        // kinds return 0, including ANGEL and FAIRY.
        return this == SHOULDER_ANGEL ? -1 : this == SHOULDER_DEVIL ? 1 : 0;
    }

    /** Die Wesen bekommen Flügel mitgezeichnet. */
    public boolean winged() {
        // Returns true for exactly the four kinds that wings() maps to something other than AUTO,
        // so the two methods have to change together.
        return this == FAIRY || this == ANGEL || this == SHOULDER_ANGEL || this == SHOULDER_DEVIL;
    }

    /** Welche Flügel sie tragen. */
    public FriendWings wings() {
        // FAIRY and ANGEL share one wing style, while the shoulder pair get different ones. Every
        // other kind gets AUTO.
        return switch (this) {
            case FAIRY, ANGEL -> FriendWings.FAIRY;
            case SHOULDER_ANGEL -> FriendWings.FEATHER;
            case SHOULDER_DEVIL -> FriendWings.BAT;
            default -> FriendWings.AUTO;
        };
    }

    /**
     * Eine Farbvariante eines Gefaehrten.
     *
     * @param id     Zusatz im Namen (z.B. {@code hellblau}) – klein, ohne "__"
     * @param label  Anzeigename der Farbe
     * @param rgb    Farbwert
     */
    public record Coat(String id, String label, int rgb) {
    }

    /**
     * Shared empty array for the default branch. List.of on an empty array gives an empty
     * immutable list, which coat() and word() read as having no colours.
     */
    private static final Coat[] NO_COATS = new Coat[0];

    /** Die Farben, die es von diesem Wesen gibt – leer: keine Farben, kein Zusatz. */
    public List<Coat> coats() {
        // A new immutable list is built on each call. Each list's first entry is the default
        // colour: coat() falls back to it and word() leaves it out of the name. Reordering a list
        // therefore changes which stored words carry a suffix.
        return switch (this) {
            case SHEEP -> List.of(
                    new Coat("weiss", "Weiß", 0xF4F4F0),
                    new Coat("hellgrau", "Hellgrau", 0x9D9D97),
                    new Coat("grau", "Grau", 0x474F52),
                    new Coat("schwarz", "Schwarz", 0x1D1D21),
                    new Coat("braun", "Braun", 0x835432),
                    new Coat("rot", "Rot", 0xB02E26),
                    new Coat("orange", "Orange", 0xF9801D),
                    new Coat("gelb", "Gelb", 0xFED83D),
                    new Coat("hellgruen", "Hellgrün", 0x80C71F),
                    new Coat("gruen", "Grün", 0x5E7C16),
                    new Coat("tuerkis", "Türkis", 0x169C9C),
                    new Coat("hellblau", "Hellblau", 0x3AB3DA),
                    new Coat("blau", "Blau", 0x3C44AA),
                    new Coat("lila", "Lila", 0x8932B8),
                    new Coat("magenta", "Magenta", 0xC74EBD),
                    new Coat("rosa", "Rosa", 0xF38BAA),
                    new Coat("regenbogen", "Regenbogen", 0xFF7AD9));
            case COW -> List.of(
                    new Coat("gefleckt", "Gefleckt", 0x6B4A33),
                    new Coat("warm", "Warm", 0xC07A3A),
                    new Coat("kalt", "Kalt", 0xC8B8A0),
                    new Coat("pilz_rot", "Pilzkuh rot", 0xC8302A),
                    new Coat("pilz_braun", "Pilzkuh braun", 0x9A6A44));
            case HOGLIN -> List.of(
                    new Coat("hoglin", "Hoglin", 0xC07850),
                    new Coat("zoglin", "Zoglin", 0xD89A9A));
            case SPIDER -> List.of(
                    new Coat("spinne", "Spinne", 0x3A322C),
                    new Coat("hoehle", "Höhlenspinne", 0x1E5A6A));
            case SKELETON_HORSE -> List.of(
                    new Coat("skelett", "Skelett", 0xE0DCCB),
                    new Coat("zombie", "Zombie", 0x5A7A4A));
            // Coat ids only need to be unique within one kind. lila, gruen, gold, rosa and weiss
            // recur across kinds, which works because an id is always read together with its kind
            // name.
            case ENDERMAN -> List.of(
                    new Coat("lila", "Lila Augen", 0xCC66FF),
                    new Coat("gruen", "Grüne Augen", 0x66FF88),
                    new Coat("rot", "Rote Augen", 0xFF5050),
                    new Coat("gold", "Goldene Augen", 0xFFD040),
                    new Coat("weiss", "Weiße Augen", 0xF0F0FF));
            case IRON_GOLEM -> List.of(
                    new Coat("eisen", "Eisen", 0xD8D2C8),
                    new Coat("gold", "Gold", 0xF2C440),
                    new Coat("kupfer", "Kupfer", 0xE08A55),
                    new Coat("rosa", "Rosa", 0xF0A8C8));
            case MAGMA_CUBE -> List.of(
                    new Coat("magma", "Magma", 0xE05A10),
                    new Coat("seele", "Seelenfeuer", 0x40C8E8),
                    new Coat("amethyst", "Amethyst", 0xB070F0));
            case BLAZE -> List.of(
                    new Coat("glut", "Glut", 0xF8B020),
                    new Coat("seele", "Seelenfeuer", 0x60D8F0));
            case WARDEN -> List.of(
                    new Coat("tuerkis", "Türkis", 0x30D0D0),
                    new Coat("pink", "Pink", 0xF070C0),
                    new Coat("gold", "Gold", 0xF0C040),
                    new Coat("gruen", "Grün", 0x70F060));
            case BREEZE -> List.of(
                    new Coat("wind", "Wind", 0xB0A8F0),
                    new Coat("wiese", "Wiese", 0x8ED870),
                    new Coat("rosa", "Rosa", 0xF4A8D0));
            case DONKEY -> List.of(
                    new Coat("esel", "Esel", 0x8A7A68),
                    new Coat("maultier", "Maultier", 0x5A3A22));
            case CREEPER -> List.of(
                    new Coat("gruen", "Grün", 0x5DB84B),
                    new Coat("geladen", "Geladen", 0x6FC8FF),
                    new Coat("eis", "Eis", 0x9ED8F0),
                    new Coat("rosa", "Rosa", 0xF29AC8),
                    new Coat("gold", "Gold", 0xF2C440),
                    new Coat("nacht", "Nacht", 0x6A5AA8));
            case HOBBY_HORSE -> List.of(
                    new Coat("braun", "Braun", 0x9A6236),
                    new Coat("schimmel", "Schimmel", 0xE8E4DC),
                    new Coat("rappe", "Rappe", 0x2B2622),
                    new Coat("fuchs", "Fuchs", 0xC8662A),
                    new Coat("einhorn", "Einhorn", 0xF4C8E8));
            // Every kind without a case above gets an empty list, so it has no colours and no
            // suffix.
            default -> List.of(NO_COATS);
        };
    }

    /**
     * Mappt einen freien Zeiger auf eine Farb-ID: nimmt ihn, wenn es diese
     * Farbe wirklich gibt (Gross-/Kleinschreibung egal), sonst die erste.
     */
    public String coat(String pointer) {
        List<Coat> coats = coats();
        // Kinds without coats return null, and word() takes null to mean the bare constant name.
        if (coats.isEmpty()) {
            return null;
        }
        // A null pointer becomes an empty string. None of the listed ids equals it, so a null
        // pointer ends at the first coat.
        String wanted = pointer == null ? "" : pointer;
        for (Coat coat : coats) {
            // Matching ignores case, so SHEEP.coat("HELLBLAU") and SHEEP.coat("hellblau") both
            // return "hellblau". The result always uses the id's own spelling, not the caller's.
            if (coat.id().equalsIgnoreCase(wanted)) {
                return coat.id();
            }
        }
        // Unknown pointers fall back without error: SHEEP.coat("lilac") returns "weiss", the first
        // SHEEP coat.
        return coats.get(0).id();
    }

    /** Der Zeiger-Text fuer den Namen: Zusatz NUR bei einer anderen als der ersten Farbe. */
    public String word(String pointer) {
        // Normalising first turns an unknown pointer into the default coat, so it produces no
        // suffix.
        String coat = coat(pointer);
        // Both no coats (null) and the default coat give the bare name. For example,
        // SHEEP.word("weiss") returns "SHEEP" and PIG.word("rot") returns "PIG". coats().get(0) is
        // evaluated only when coat is non-null, so the list is never empty at that point.
        if (coat == null || coat.equals(coats().get(0).id())) {
            return name();
        }
        // Any other coat is appended after "__" in upper case: SHEEP.word("Hellblau") gives
        // "SHEEP__HELLBLAU". of() and coatOf() split this back into SHEEP and "hellblau".
        return name() + "__" + coat.toUpperCase(Locale.ROOT);
    }

    /** Die Farb-ID aus einem Namen wie {@code SHEEP__HELLBLAU} – sonst {@code null}. */
    public static String coatOf(String name) {
        // Splits at the first "__". A null name sets cut to -1 and therefore returns null.
        int cut = name == null ? -1 : name.indexOf("__");
        // The suffix is lowercased but not checked against any kind's coats. "SHEEP__HELLBLAU"
        // gives "hellblau", a name without "__" gives null, and passing the result through coat()
        // turns an unknown suffix into the default.
        return cut < 0 ? null : name.substring(cut + 2).toLowerCase(Locale.ROOT);
    }

    /**
     * Der Gefaehrte zu einem Namen wie {@code SHEEP} oder {@code SHEEP__HELLBLAU}
     * (Gross-/Kleinschreibung egal). Unbekannt oder {@code null}: {@link #WALK}.
     */
    public static FriendKind of(String word) {
        // Farbzusatz hinter "__" abschneiden
        int cut = word == null ? -1 : word.indexOf("__");
        // A null word leaves kind null. equalsIgnoreCase(null) is false for every constant, so
        // null ends at WALK like any unknown name.
        String kind = cut < 0 ? word : word.substring(0, cut);
        for (FriendKind candidate : values()) {
            // Compares case-insensitively with the constant name, so "sheep__rosa" resolves to
            // SHEEP. The coat suffix has already been cut off and is read only by coatOf.
            if (candidate.name().equalsIgnoreCase(kind)) {
                return candidate;
            }
        }
        // An unknown or misspelt name becomes WALK instead of failing, so callers cannot tell it
        // apart from a real WALK.
        return WALK;
    }
}
