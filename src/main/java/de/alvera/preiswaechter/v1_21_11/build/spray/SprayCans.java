/*
 * Recognises spray-can item stacks by reading their component compound. The compound must contain
 * "IWCustomItems", with an "abilities" list that has a COLOR_REPLACER entry and a
 * "customData.color" name. That name is mapped to a colour through BY_NAME. Results are cached per
 * stack in a weak map, with the NO_CAN sentinel standing for "not a can", so non-cans are not
 * parsed again. Block colours are delegated to BlockDyes.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Erkennt Sprühdosen und ihre Farbe am Item-Vertrag. */
public final class SprayCans {

    private static final Map<String, class_1767> BY_NAME = new HashMap<>();
    /**
     * A sentinel is needed because the cache's get returns null for a missing entry, so a stored
     * null could not be told apart from "not yet checked".
     */
    private static final Object NO_CAN = new Object();

    /** Je Item-Objekt gemerkt; WeakHashMap, damit verworfene Stacks
        freigegeben werden können. */
    private static final Map<class_1799, Object> STACK_CACHE = new WeakHashMap<>();

    static {
        // BY_NAME is keyed by each colour's method_15434 string. readCanColor lowercases the
        // contract value before the lookup, so only lowercase keys can match.
        for (class_1767 c : class_1767.values()) BY_NAME.put(c.method_15434(), c);
    }

    private SprayCans() {}

    /** Farbe einer Sprühdose, sonst null. */
    public static class_1767 colorOf(class_1799 stack) {
        // Empty stacks return null without touching the cache.
        if (stack.method_7960()) return null;
        Object cached = STACK_CACHE.get(stack);
        // The first result is kept for as long as the entry lives, even if the stack's data
        // changes later.
        if (cached == null) {
            class_1767 c = readCanColor(stack);
            cached = c != null ? c : NO_CAN;
            STACK_CACHE.put(stack, cached);
        }
        return cached instanceof class_1767 c ? c : null;
    }

    public static class_1767 colorOf(class_2680 state) {
        return BlockDyes.colorOf(state);
    }

    public static String canName(class_1767 color) {
        // A switch expression with no default. Each constant maps to the adjective form that goes
        // in front of "Sprühdose".
        String farbe = switch (color) {
            case field_7952 -> "Weiße";
            case field_7946 -> "Orange";
            case field_7958 -> "Magenta";
            case field_7951 -> "Hellblaue";
            case field_7947 -> "Gelbe";
            case field_7961 -> "Hellgrüne";
            case field_7954 -> "Rosa";
            case field_7944 -> "Graue";
            case field_7967 -> "Hellgraue";
            case field_7955 -> "Türkise";
            case field_7945 -> "Violette";
            case field_7966 -> "Blaue";
            case field_7957 -> "Braune";
            case field_7942 -> "Grüne";
            case field_7964 -> "Rote";
            case field_7963 -> "Schwarze";
        };
        return farbe + " Sprühdose";
    }

    /** Farbe aus dem Dosen-Vertrag: null ohne Komponente, ohne Vertrag, ohne
        COLOR_REPLACER-Fähigkeit oder ohne Farbangabe. */
    static class_1767 readCanColor(class_1799 stack) {
        class_9279 components = stack.method_58694(class_9334.field_49628);
        // A missing or empty component means the stack is not a can.
        if (components == null || components.method_57458()) return null;
        class_2487 root = components.method_57461();
        class_2487 contract = root.method_10562("IWCustomItems").orElse(null);
        if (contract == null) return null;
        class_2499 abilities = contract.method_10554("abilities").orElse(null);
        if (abilities == null || !isColorReplacer(abilities)) return null;
        String name = contract.method_10562("customData")
                .flatMap(data -> data.method_10558("color")).orElse(null);
        if (name == null) return null;
        // A colour name with no matching constant also gives null.
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    private static boolean isColorReplacer(class_2499 abilities) {
        for (int i = 0; i < abilities.size(); i++) {
            // Entries that are not compounds are skipped rather than failing the scan.
            class_2487 ability = abilities.method_10602(i).orElse(null);
            if (ability != null && ability.method_10545("COLOR_REPLACER")) return true;
        }
        return false;
    }
}
