package de.alvera.preiswaechter.draw.arsenal;

import de.alvera.preiswaechter.draw.DrawStyle;

import java.util.EnumMap;
import java.util.Map;

/**
 * "Arsenal" — the client-side table mapping the held kind of tool to its
 * summoning {@link DrawStyle}, plus the held-tool state and the handover source
 * point used by the tool sprite animation.
 *
 * <p>Default summonings per tool:
 * <ul>
 *   <li>PICKAXE  → Weltschmiede</li>
 *   <li>AXE      → Weltbaum</li>
 *   <li>SHOVEL   → Sandwurm</li>
 *   <li>SWORD    → Urteil der Götter</li>
 * </ul>
 */
public final class Arsenal {
    /** Mode value in a per-tool map that disables the charm on that tool (default is the kind's own summoning). */
    public static final String OFF = "OFF";

    // The held tool's item id and enchant flag, set via holding(...).
    private static volatile String holding = "minecraft:diamond_pickaxe";
    private static volatile boolean enchanted;

    private Arsenal() {
    }

    /** The summoning {@link DrawStyle} for a kind (null kind → null). */
    public static DrawStyle summoningOf(ToolKind kind) {
        if (kind == null) {
            return null;
        }
        return switch (kind) {
            case PICKAXE -> DrawStyle.WORLD_FORGE;
            case AXE -> DrawStyle.WORLD_TREE;
            case SHOVEL -> DrawStyle.SAND_WORM;
            case SWORD -> DrawStyle.GODS_JUDGEMENT;
            default -> null;
        };
    }

    /**
     * The choreography ({@link ArsenalShow}) for a charm — the single place mapping
     * powers / items / cosmetics / summons to their scripted show. Returns null for
     * styles with no staged show.
     */
    public static ArsenalShow show(DrawStyle s) {
        if (s == null) {
            return null;
        }
        return switch (s) {
            case WORLD_FORGE -> WorldForge.SHOW;
            case WORLD_TREE -> WorldTree.SHOW;
            case SAND_WORM -> SandWorm.SHOW;
            case GODS_JUDGEMENT -> GodsJudgement.SHOW;
            case WORLD_BREAK -> WorldBreak.SHOW;
            case BONE_DRAGON -> BoneDragon.SHOW;
            case ORBITAL_CANNON -> OrbitalCannon.SHOW;
            case DISINTEGRATION -> Disintegration.SHOW;
            case TIME_BREAK -> TimeBreak.SHOW;
            case MOON_CUT -> MoonCut.SHOW;
            case COMET_FORGE -> CometForge.SHOW;
            case STORM_EYE -> StormEye.SHOW;
            case SKIN_COURIER -> SkinCourier.SHOW;
            case SHADOW_STEP -> ShadowStep.SHOW;
            case VOID_CORE -> VoidCore.SHOW;
            case TREE_OF_LIFE -> TreeOfLife.SHOW;
            case CAT_COURIER -> CatCourier.SHOW;
            case ALLAY_COURIER -> AllayCourier.SHOW;
            case PHARAOH -> PharaohCurse.SHOW;
            case SCARAB -> ScarabCourier.SHOW;
            case BAN_STRIKE -> BanStrike.SHOW;
            case LEVIATHAN -> Leviathan.SHOW;
            case WORLD_FOLD -> WorldFold.SHOW;
            case ICE_AGE -> IceAge.SHOW;
            case GOLEM_WAKE -> GolemWake.SHOW;
            case MASTER_BUILDER -> MasterBuilder.SHOW;
            case FIREWORKS -> Fireworks.SHOW;
            case VOLCANO -> Volcano.SHOW;
            case ECLIPSE -> Eclipse.SHOW;
            case GEODE -> Geode.SHOW;
            case LANTERNS -> LanternFestival.SHOW;
            case ROCKET -> RocketLaunch.SHOW;
            case DOMINO -> DominoChain.SHOW;
            case WOLVES -> SpiritWolves.SHOW;
            case AIRSHIP -> Airship.SHOW;
            case MUSHROOM_FOREST -> MushroomForest.SHOW;
            case WONDER_STARFALL -> Wonder.STAR_FALL;
            case WONDER_AURORA -> Wonder.AURORA;
            case WONDER_RUNES -> Wonder.RUNE_CIRCLE;
            case WONDER_PHOENIX -> Wonder.PHOENIX;
            case WONDER_SPOUT -> Wonder.WATER_SPOUT;
            case PET_FOX -> Pet.FOX;
            case PET_RABBIT -> Pet.RABBIT;
            case PET_PARROT -> Pet.PARROT;
            case PET_PANDA -> Pet.PANDA;
            case PET_BEES -> Pet.BEES;
            case BUDDY_HAMSTER -> Buddy.HAMSTER;
            case BUDDY_FOX -> Buddy.FOX;
            case BUDDY_TURTLE -> Buddy.TURTLE;
            case BUDDY_AXOLOTL -> Buddy.AXOLOTL;
            case BUDDY_GHOST -> Buddy.GHOST;
            case BUDDY_SALAMANDER -> Buddy.SALAMANDER;
            case BUDDY_JELLYFISH -> Buddy.JELLYFISH;
            case BUDDY_SQUIRREL -> Buddy.SQUIRREL;
            case BUDDY_MOLE -> Buddy.MOLE;
            case BUDDY_ARMADILLO -> Buddy.ARMADILLO;
            case BUDDY_PENGUIN -> Buddy.PENGUIN;
            case BUDDY_BUNNY -> Buddy.BUNNY;
            case BUDDY_SHEEP -> Buddy.SHEEP;
            case BUDDY_DRAGON -> Buddy.DRAGON;
            case BUDDY_SPARROW -> Buddy.SPARROW;
            case BUDDY_BEAR -> Buddy.BEAR;
            case BUDDY_FIREFLY -> Buddy.FIREFLY;
            case BUDDY_ROBOT -> Buddy.ROBOT;
            case BUDDY_SEAL -> Buddy.SEAL;
            case BUDDY_CAT -> Buddy.CAT;
            case BUDDY_PUPPY -> Buddy.PUPPY;
            case BUDDY_MUSHROOM -> Buddy.MUSHROOM;
            case BUDDY_CACTUS -> Buddy.CACTUS;
            case BUDDY_SNOWMAN -> Buddy.SNOWMAN;
            case BUDDY_PUFFER -> Buddy.PUFFER;
            case BUDDY_CRAB -> Buddy.CRAB;
            case BUDDY_SNAIL -> Buddy.SNAIL;
            case BUDDY_OWL -> Buddy.OWL;
            case BUDDY_BAT -> Buddy.BAT;
            case BUDDY_FROG -> Buddy.FROG;
            case BUDDY_HEDGEHOG -> Buddy.HEDGEHOG;
            case BUDDY_UNICORN -> Buddy.UNICORN;
            case BUDDY_STORMCLOUD -> Buddy.STORMCLOUD;
            case BUDDY_ROCK -> Buddy.ROCK;
            case BUDDY_GLITCH -> Buddy.GLITCH;
            case BUDDY_PUMPKIN -> Buddy.PUMPKIN;
            case BUDDY_CUPCAKE -> Buddy.CUPCAKE;
            case BUDDY_OCTOPUS -> Buddy.OCTOPUS;
            case BUDDY_RACCOON -> Buddy.RACCOON;
            case BUDDY_SLOTH -> Buddy.SLOTH;
            case BUDDY_KOALA -> Buddy.KOALA;
            case BUDDY_PIGLET -> Buddy.PIGLET;
            case BUDDY_MEERKAT -> Buddy.MEERKAT;
            case BUDDY_ELEPHANT -> Buddy.ELEPHANT;
            case BUDDY_LION -> Buddy.LION;
            case BUDDY_SKELETON -> Buddy.SKELETON;
            case BUDDY_SLIME -> Buddy.SLIME;
            case BUDDY_MIMIC -> Buddy.MIMIC;
            case BUDDY_PANDA -> Buddy.PANDA;
            case BUDDY_OTTER -> Buddy.OTTER;
            case BUDDY_BUMBLEBEE -> Buddy.BUMBLEBEE;
            case BUDDY_CHICK -> Buddy.CHICK;
            case BUDDY_DUCK -> Buddy.DUCK;
            case BUDDY_FLAMINGO -> Buddy.FLAMINGO;
            case BUDDY_PARROT -> Buddy.PARROT;
            case BUDDY_GOAT -> Buddy.GOAT;
            case BUDDY_RED_PANDA -> Buddy.RED_PANDA;
            case BUDDY_DOLPHIN -> Buddy.DOLPHIN;
            case BUDDY_CREEPER -> Buddy.CREEPER;
            case BUDDY_ENDERMAN -> Buddy.ENDERMAN;
            case BUDDY_ALLAY -> Buddy.ALLAY;
            case BUDDY_WARDEN -> Buddy.WARDEN;
            case BUDDY_BLAZE -> Buddy.BLAZE;
            case BUDDY_IRON_GOLEM -> Buddy.IRON_GOLEM;
            case BUDDY_VILLAGER -> Buddy.VILLAGER;
            case BUDDY_MOTH -> Buddy.MOTH;
            case BUDDY_PHOENIX -> Buddy.PHOENIX;
            case BUDDY_YETI -> Buddy.YETI;
            case BUDDY_TEAPOT -> Buddy.TEAPOT;
            case BUDDY_DONUT -> Buddy.DONUT;
            case BUDDY_BOOK -> Buddy.BOOK;
            case BUDDY_CANDLE -> Buddy.CANDLE;
            case BUDDY_DICE -> Buddy.DICE;
            case BUDDY_STAR -> Buddy.STAR;
            case BUDDY_PLANET -> Buddy.PLANET;
            case BUDDY_CRYSTAL -> Buddy.CRYSTAL;
            case BUDDY_UFO -> Buddy.UFO;
            case BUDDY_ICE_CREAM -> Buddy.ICE_CREAM;
            default -> null; // not a staged show
        };
    }

    /** Inverse of {@link #summoningOf}: the tool whose default charm is {@code style} (null if none / the style is no power-tool charm). */
    public static ToolKind kindOf(DrawStyle style) {
        for (ToolKind k : ToolKind.values()) {
            // The null check matters: without it, a ToolKind whose summoningOf is null (the
            // default branch) would match a null style and be returned.
            if (summoningOf(k) == style && style != null) {
                return k;
            }
        }
        return null;
    }

    /** Parses {@code "PICKAXE=PRIESTERTUM,SWORD=OFF"} into a per-kind {@link ToolKind} → mode-wire-name map (malformed entries skipped). */
    public static Map<ToolKind, String> parse(String config) {
        Map<ToolKind, String> map = new EnumMap<>(ToolKind.class);
        if (config == null || config.isBlank()) {
            return map;
        }
        for (String entry : config.split(",")) {
            int eq = entry.indexOf('=');
            // Skips entries with no '=' (eq is -1) and entries with an empty key (eq is 0), so
            // "=X" and "PICKAXE" are both ignored.
            if (eq <= 0) {
                continue;
            }
            try {
                // The mode value is kept as written, unvalidated; chosen() decides later whether
                // it names a real DrawStyle. A repeated kind keeps its last value, so
                // "AXE=A,AXE=B" maps AXE to B.
                map.put(ToolKind.valueOf(entry.substring(0, eq).trim()), entry.substring(eq + 1).trim());
            } catch (IllegalArgumentException ignored) {
                // unknown kind → skip
            }
        }
        return map;
    }

    /** Returns {@code config} with {@code kind} set to {@code mode} — or cleared when {@code mode} is null or that kind's default summoning. */
    public static String with(String config, ToolKind kind, String mode) {
        Map<ToolKind, String> map = parse(config);
        // Comparing against String.valueOf of the default keeps the config minimal: setting a kind
        // back to its own summoning removes the entry instead of storing it. For a kind with no
        // summoning, the string is "null", so a mode of "null" is also removed.
        if (mode == null || mode.equals(String.valueOf(summoningOf(kind)))) {
            map.remove(kind);
        } else {
            map.put(kind, mode);
        }
        StringBuilder s = new StringBuilder();
        // EnumMap iterates in ToolKind declaration order, so the output order is stable regardless
        // of the order the entries had in the input.
        for (Map.Entry<ToolKind, String> e : map.entrySet()) {
            if (s.length() > 0) {
                s.append(',');
            }
            // Entries skipped by parse() are dropped from the rebuilt string, so a round-trip
            // through with() removes malformed parts of the config.
            s.append(e.getKey().name()).append('=').append(e.getValue());
        }
        return s.toString();
    }

    /** The charm effectively summoned by {@code kind} under {@code config}: its default unless remapped/off. Null = that tool casts nothing. */
    public static DrawStyle chosen(ToolKind kind, String config) {
        String mode = parse(config).get(kind);
        if (mode == null) {
            return summoningOf(kind);
        }
        // OFF is checked before valueOf, so it disables the tool even if DrawStyle ever gains a
        // constant of the same name.
        if (mode.equals(OFF)) {
            return null;
        }
        try {
            // valueOf is case-sensitive: "world_forge" falls into the catch and yields the
            // default, not WORLD_FORGE.
            return DrawStyle.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return summoningOf(kind); // stale/unknown wire name → fall back to the default
        }
    }

    /** The charm a holder of item {@code toolId} casts under {@code config} (see {@link #chosen}); null for a non-tool item. */
    public static DrawStyle styleFor(String toolId, String config) {
        ToolKind kind = ToolKind.of(toolId);
        return kind == null ? null : chosen(kind, config);
    }

    /** Sets the held tool's item id and enchant flag. */
    public static void holding(String hold, boolean ench) {
        // The two fields are written separately without a lock, so a reader on another thread may
        // briefly see the new id with the old enchant flag.
        holding = hold;
        enchanted = ench;
    }

    public static String holdingId() {
        return holding;
    }

    public static ToolMaterial material() {
        // Derived on every call from the current id, so it always follows the latest holding(...)
        // call.
        return ToolMaterial.of(holding);
    }

    public static boolean enchanted() {
        return enchanted;
    }

    // The source point the handover starts from; null when none is set.
    private static volatile float[] handoverFrom;

    // Stores the handover source values as a four-element array.
    public static void handoverFrom(float x, float y, float scale, float perspective) {
        // A fresh array is published on each call so readers never see a half-written set; order
        // is x, y, scale, perspective.
        handoverFrom = new float[]{x, y, scale, perspective};
    }

    public static float[] handoverFrom() {
        // Returns the stored array itself; callers that write into it change the shared value. May
        // be null before the first set or after clearHandover().
        return handoverFrom;
    }

    public static void clearHandover() {
        handoverFrom = null;
    }
}
