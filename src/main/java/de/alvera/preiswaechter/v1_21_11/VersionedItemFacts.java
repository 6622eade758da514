/*
 * Reads facts from game item stacks wrapped in the shim's ItemStack: registry id, custom name,
 * first model-data float, durability, contained items, movement-speed modifiers and the server's
 * own custom data. special() turns the custom-data compound into a SpecialItem through read and
 * caches the result per stack in a weak, synchronized map, reusing it only while the data object
 * and the CompressorRecipes revision are unchanged. read uses depth-limited searches (find,
 * findList, findString) to locate the IWCustomItems compound and its ability sub-tags anywhere in
 * the nesting. bundleIcon builds named bundle stacks for compressors and caches them per name.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.items.ItemFacts;
import de.alvera.preiswaechter.items.SpecialItem;
import de.alvera.preiswaechter.items.SpeedBonus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1322;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5134;
import net.minecraft.class_6903;
import net.minecraft.class_7923;
import net.minecraft.class_9276;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9285;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

@Implements(ItemFacts.class)
public class VersionedItemFacts implements ItemFacts {

    /**
     * find, findList and findString check the key on compounds down to six levels below the
     * starting tag and don't descend further.
     */
    private static final int MAX_DEPTH = 6;

    /** Austausch-Codes der Kompressoren → Name. Codes, die hier fehlen, kommen aus `CompressorRecipes`. */
    private static final Map<String, String> COMPRESSED = Map.of(
            "697e6bff40cf1989f956b624", "Holzbündel",
            "697e6bff40cf1989f956b67d", "Gräbergemisch",
            "69a6aba440cf1989f92b3b81", "Steinplatten");

    /**
     * Model-data floats for the names in COMPRESSED; read falls back to NaN for any other name.
     */
    private static final Map<String, Float> BUNDLE_MODELS = Map.of(
            "Holzbündel", 625f,
            "Gräbergemisch", 626f,
            "Steinplatten", 635f);

    private static class_1799 mc(ItemStack stack) { return stack.vanilla(); }
    private static ItemStack laby(class_1799 stack) { return ItemStack.of(stack); }

    @Override public String id(ItemStack stack) {
        class_1799 item = mc(stack);
        // An empty stack gives "" rather than a registry lookup.
        return item.method_7960()
                ? "" // leerer Slot: keine ID
                : class_7923.field_41178.method_10221(item.method_7909()).method_12832();
    }

    @Override public String customName(ItemStack stack) {
        class_2561 name = mc(stack).method_58694(class_9334.field_49631);
        // Null when the stack has no such component.
        return name == null ? null : name.getString();
    }

    @Override public float modelData(ItemStack stack) {
        class_9280 data = mc(stack).method_58694(class_9334.field_49637);
        // NaN means no model data, both when the component is missing and when its float list is
        // empty; only the first float is used.
        return data == null || data.comp_3354().isEmpty() ? Float.NaN : data.comp_3354().get(0);
    }

    @Override public int maxStackSize(ItemStack stack) { return mc(stack).method_7914(); }

    @Override public int[] durability(ItemStack stack) {
        class_1799 item = mc(stack);
        // Null when method_7963 is false; otherwise {remaining, max}, so max 250 with damage 40
        // gives {210, 250}.
        if (!item.method_7963()) return null;
        int max = item.method_7936();
        return new int[] { max - item.method_7919(), max };
    }

    @Override public boolean toolOrWeapon(ItemStack stack) { return isToolOrWeapon(mc(stack)); }

    /** Nicht leer und mit Werkzeug- oder Waffen-Komponente. */
    public static boolean isToolOrWeapon(class_1799 item) {
        // The empty check comes first, and either of the two components is enough.
        return !item.method_7960()
                && (item.method_57826(class_9334.field_50077)
                || item.method_57826(class_9334.field_55878));
    }

    @Override public List<ItemStack> contents(ItemStack stack) {
        class_1799 item = mc(stack);
        List<ItemStack> result = new ArrayList<>();

        // Both components are read, so a stack carrying both lists its container items first and
        // its bundle items after them.
        class_9288 contents = item.method_58694(class_9334.field_49622); // Behälter-Inhalt
        if (contents != null) {
            for (class_1799 slot : contents.method_59714()) result.add(laby(slot));
        }

        // Bundle: eigene Datenkomponente
        class_9276 bundle = item.method_58694(class_9334.field_49650);
        if (bundle != null) {
            for (class_1799 slot : bundle.method_57421()) result.add(laby(slot));
        }
        return result;
    }

    @Override public SpecialItem special(ItemStack stack) {
        class_1799 item = mc(stack);
        class_9279 data = item.method_58694(class_9334.field_49628);
        // Null without custom data or when the data is empty, before any cache lookup.
        if (data == null || data.method_57458()) return null;

        // Parse nur bei neuen Daten oder neuem Rezeptbuch
        Known known = this.known.get(item);
        int recipes = CompressorRecipes.revision();
        // A hit needs the very same data object (==) and an unchanged recipe revision, so new
        // recipes force a reparse even for a known stack.
        if (known != null && known.data() == data && known.recipes() == recipes) return known.special();
        SpecialItem parsed = read(data);
        // Null results are cached too, so stacks with no abilities aren't parsed again.
        this.known.put(item, new Known(data, parsed, recipes));
        return parsed;
    }

    /** Hat das Item eigene Daten mit `IWCustomItems`? */
    public static boolean opsuchtItem(class_1799 item) {
        class_9279 data = item.method_58694(class_9334.field_49628);
        return data != null && !data.method_57458() && opsuchtData(data.method_57461());
    }

    static boolean opsuchtData(class_2487 tag) {
        // The direct key check is cheap; find then also covers nested positions.
        return tag.method_10545("IWCustomItems") || find(tag, "IWCustomItems", 0) != null;
    }

    private record Known(class_9279 data, SpecialItem special, int recipes) {}
    /**
     * Weak keys let entries vanish once nothing else refers to the stack, and synchronizedMap
     * guards each single get and put.
     */
    private final Map<class_1799, Known> known = Collections.synchronizedMap(new WeakHashMap<>());

    /** `CustomData` → {@link SpecialItem}. */
    private SpecialItem read(class_9279 data) {
        // The IWCustomItems compound may sit anywhere within the depth limit, and without it there
        // is nothing to read.
        class_2487 root = find(data.method_57461(), "IWCustomItems", 0);
        if (root == null) return null;

        SpecialItem.Usage usage = null;
        Optional<class_2487> usageTag = root.method_10562("usage");
        if (usageTag.isPresent()) {
            int max = usageTag.get().method_68083("max", 0);
            // Usage exists only when max > 0; a missing current counts as 0.
            usage = max > 0 ? new SpecialItem.Usage(usageTag.get().method_68083("current", 0), max) : null;
        }

        SpecialItem.Backpack bundle = null;
        class_2487 ability = find(root, "IWAbilityBundle", 0);
        if (ability != null) {
            List<ItemStack> slots = new ArrayList<>();
            // findList goes only through compounds, so an items list nested inside another list
            // isn't found.
            class_2499 payload = findList(ability, "items", 0);
            if (payload != null) {
                for (int slot = 0; slot < payload.size(); slot++) {
                    Optional<class_2487> entry = payload.method_10602(slot);
                    // Entries that aren't compounds, or that fail to parse or are empty, are
                    // skipped, so slots can be shorter than payload.
                    if (entry.isEmpty()) continue;
                    VersionedItemFacts.parseItem(entry.get()).ifPresent(parsed -> slots.add(laby(parsed)));
                }
            }
            // -1 marks a missing slot count.
            bundle = new SpecialItem.Backpack(slots, ability.method_68083("slots", -1), ability.method_68083("maxSlots", -1));
        }

        SpecialItem.Filter filter = null;
        class_2487 whitelist = find(root, "IWInventoryFilterAbility", 0);
        if (whitelist != null) {
            List<String> materials = new ArrayList<>();
            class_2499 listed = whitelist.method_68569("materials");
            for (int i = 0; i < listed.size(); i++) {
                // Lowercased, with any prefix up to the first colon removed: "minecraft:Stone"
                // becomes "stone"; without a colon, indexOf gives -1 and the whole string stays.
                String material = listed.method_68577(i, "").toLowerCase(Locale.ROOT);
                if (!material.isEmpty()) materials.add(material.substring(material.indexOf(':') + 1));
            }
            // The flag is true only when filterMode equals WHITELIST ignoring case; a missing mode
            // gives false.
            filter = new SpecialItem.Filter("WHITELIST".equalsIgnoreCase(whitelist.method_68564("filterMode", "")),
                    materials, whitelist.method_68083("slots", -1), whitelist.method_68083("maxSlots", -1));
        }

        SpecialItem.Compressor compressor = null;
        String code = findString(root, "exchange", 0);
        // A compressor is reported when an exchange string exists or when AUTO_EXCHANGER appears
        // anywhere in the root's text.
        if (code != null || hasAbility(root, "AUTO_EXCHANGER")) {
            String name = code == null ? null : COMPRESSED.get(code);
            float model = name == null ? Float.NaN : BUNDLE_MODELS.getOrDefault(name, Float.NaN);
            CompressorRecipes.Recipe recipe = CompressorRecipes.of(code); // Codes ohne Listeneintrag kommen aus dem Rezeptbuch
            // COMPRESSED wins; the recipe book supplies name and model only when the code isn't
            // listed there.
            if (name == null && recipe != null) { name = recipe.name(); model = recipe.model(); }
            compressor = name != null
                    ? new SpecialItem.Compressor(name, bundleIcon(name, model))
                    // unbekannter Code: Name aus dem Code, ohne Bild
                    : new SpecialItem.Compressor(SpecialItem.Compressor.unknown(code), null);
        }

        // When none of the four parts is found, the result is null rather than an empty
        // SpecialItem.
        if (usage == null && bundle == null && filter == null && compressor == null) return null;
        return new SpecialItem(usage, bundle, filter, compressor);
    }

    @Override public List<SpeedBonus> speed(ItemStack stack) {
        class_9285 modifiers = mc(stack).method_58694(class_9334.field_49636);
        if (modifiers == null) return List.of();
        List<SpeedBonus> speed = new ArrayList<>();
        for (class_9285.class_9287 entry : modifiers.comp_2393()) {
            // Only modifiers on class_5134.field_23719 are kept, and all others are skipped.
            if (!entry.comp_2395().equals(class_5134.field_23719)) continue; // nur Lauftempo
            class_1322 modifier = entry.comp_2396();
            // Every operation other than field_6328 is reported as a percentage.
            boolean percent = modifier.comp_2450() != class_1322.class_1323.field_6328;
            speed.add(new SpeedBonus(modifier.comp_2449(), percent, slotName(entry.comp_2397().method_15434())));
        }
        return speed;
    }

    @Override public double speedPercent() {
        class_310 client = class_310.method_1551();
        // Lauftempo relativ zum Grundwert 0.1
        return client.field_1724 == null ? Double.NaN : client.field_1724.method_45325(class_5134.field_23719) / 0.1 * 100d;
    }

    @Override public String describe(ItemStack stack) {
        class_1799 item = mc(stack);
        class_9279 data = item.method_58694(class_9334.field_49628);
        // Registry id followed by the full custom-data text, or a note that the stack has none.
        return class_7923.field_41178.method_10221(item.method_7909()) + " "
                + (data == null ? "(keine eigenen Daten)" : data.method_57461().toString());
    }

    // ──────────────────────────── Bilder ────────────────────────────

    /** Bundle-Bild mit Modellnummer und Namen, je Name zwischengespeichert. */
    @Override
    public ItemStack bundleIcon(String name, float model) {
        // The cache is keyed by name only: a later call with the same name but a different model
        // returns the first icon.
        return icons.computeIfAbsent(name, key -> {
            class_1799 bundle = new class_1799(class_1802.field_8407);
            // NaN leaves the bundle without model data.
            if (!Float.isNaN(model)) {
                bundle.method_57379(class_9334.field_49637, new class_9280(List.of(model), List.of(), List.of(), List.of()));
            }
            bundle.method_57379(class_9334.field_49631, class_2561.method_43470(name));
            return laby(bundle);
        });
    }

    /**
     * A plain HashMap, unlike the synchronized known map.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();

    /** Slot → Deutsch */
    private static String slotName(String slot) {
        return switch (slot) {
            case "mainhand" -> "Haupthand";
            case "offhand" -> "Nebenhand";
            case "hand" -> "Hand";
            case "armor" -> "Rüstung";
            case "head" -> "Kopf";
            case "chest" -> "Brust";
            case "legs" -> "Beine";
            case "feet" -> "Füße";
            case "body" -> "Körper";
            // Any slot name not listed above maps to "überall".
            default -> "überall";
        };
    }

    // ──────────────────────────── NBT-Hilfen ────────────────────────────

    private static Optional<class_1799> parseItem(class_2487 tag) {
        class_310 client = class_310.method_1551();
        // Parsing needs the loaded level's registries, so without a level every entry is skipped.
        if (client.field_1687 == null) return Optional.empty();
        class_6903<class_2520> ops = client.field_1687.method_30349().method_57093(class_2509.field_11560);
        // A tag with its own id is parsed directly; otherwise its nested item compound is used.
        class_2487 itemTag = tag.method_10545("id") ? tag : tag.method_68568("item");
        // Parse failures and empty stacks both give an empty Optional.
        return class_1799.field_24671.parse(ops, itemTag).result().filter(item -> !item.method_7960());
    }

    /** Sucht den Schlüssel bis MAX_DEPTH Ebenen tief, auch in Listen. */
    private static class_2487 find(class_2487 tag, String key, int depth) {
        // The key is checked before the depth test, so a match on a compound at the limit is still
        // returned.
        Optional<class_2487> own = tag.method_10562(key);
        if (own.isPresent()) return own.get();
        if (depth >= MAX_DEPTH) return null;
        // Children are searched in the tag's key order, and the first match at any depth wins over
        // later siblings.
        for (String child : tag.method_10541()) {
            class_2520 value = tag.method_10580(child);
            class_2487 below = null;
            if (value instanceof class_2487 nested) below = find(nested, key, depth + 1);
            else if (value instanceof class_2499 list) {
                // The loop ends at the first list element that yields a match.
                for (int i = 0; i < list.size() && below == null; i++) {
                    if (list.method_10534(i) instanceof class_2487 element) below = find(element, key, depth + 1);
                }
            }
            if (below != null) return below;
        }
        return null;
    }

    private static class_2499 findList(class_2487 tag, String key, int depth) { // sucht nur durch Compounds, nicht durch Listen
        // Only a list under the key counts; any other value there is ignored, and the search goes
        // on into the children.
        if (tag.method_10580(key) instanceof class_2499 list) return list;
        if (depth >= MAX_DEPTH) return null;
        for (String child : tag.method_10541()) {
            if (tag.method_10580(child) instanceof class_2487 nested) {
                class_2499 list = findList(nested, key, depth + 1);
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Sucht einen Text-Eintrag, nur durch Compounds. */
    private static String findString(class_2487 tag, String key, int depth) {
        // Only string tags match, so a number stored under the key is skipped.
        if (tag.method_10580(key) instanceof class_2519) return tag.method_68564(key, (String) null);
        if (depth >= MAX_DEPTH) return null;
        for (String child : tag.method_10541()) {
            if (tag.method_10580(child) instanceof class_2487 nested) {
                String below = findString(nested, key, depth + 1);
                if (below != null) return below;
            }
        }
        return null;
    }

    /** Grob: kommt der Name irgendwo im Text der Daten vor? */
    private static boolean hasAbility(class_2487 tag, String ability) {
        // toString covers keys and values alike, so any substring hit counts, such as
        // AUTO_EXCHANGER_X.
        return tag.toString().contains(ability);
    }
}
