package de.alvera.preiswaechter.v1_21_11.bk;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1806;
import net.minecraft.class_1937;
import net.minecraft.class_22;

/**
 * Ermittelt die Map, die der Spieler in der Hand hält, und löst die zugehörigen
 * Karten-Daten auf, damit andere Screens und Mixins diese Logik wiederverwenden können.
 */
public final class HandMapReader {

    private HandMapReader() {
    }

    /**
     * Die Map, die der Spieler in der Hand hält, oder der leere Stack.
     * Die Haupthand hat Vorrang, dann die Nebenhand.
     */
    public static class_1799 findHeldMap(class_1657 player) {
        class_1799 mainHand = player.method_6047();
        // Main hand is checked first, so with maps in both hands the main-hand map wins.
        if (isMap(mainHand)) {
            return mainHand;
        }
        class_1799 offHand = player.method_6079();
        if (isMap(offHand)) {
            return offHand;
        }
        // Returns the shared empty stack instead of null, so callers can test emptiness without a
        // null check.
        return class_1799.field_8037;
    }

    public static boolean isMap(class_1799 stack) {
        // Null-safe: null, empty stacks and non-map items all count as "no map".
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof class_1806;
    }

    /**
     * Löst die Karten-Daten der gehaltenen Map auf, oder null wenn
     * keine Map bzw. keine Welt vorhanden ist.
     */
    public static class_22 resolve(class_1799 stack, class_1937 level) {
        // Returns null without a world, so callers must handle null both here and from the lookup
        // itself.
        if (!isMap(stack) || level == null) {
            return null;
        }
        return class_1806.method_8001(stack, level);
    }
}
