package de.alvera.preiswaechter.items;

import de.alvera.labyshim.client.world.item.ItemStack;

import java.util.List;

/**
 * Besonderheiten eines Gegenstandes, die in einer Vorschau eingeblendet werden. Jeder Gegenstand
 * enthält nur jene Teile, die für ihn gelten.
 */
public record SpecialItem(Usage usage, Backpack backpack, Filter filter, Compressor compressor) {

    /** Nutzungen: aktueller Stand und Höchstwert. */
    public record Usage(int current, int max) {}

    /** Inhalt eines Rucksacks. {@code slots} belegte bei {@code maxSlots} Fächern. */
    public record Backpack(List<ItemStack> items, int slots, int maxSlots) {}

    /** Sortierfilter; {@code items} sind die gewählten Regelgegenstände. */
    public record Filter(boolean whitelist, List<String> items, int slots, int maxSlots) {}

    /**
     * Kompressor mit gewähltem Rezept.
     *
     * <p>{@code icon} ist nur gesetzt, wenn der Ausgang des Rezepts bekannt ist.
     */
    public record Compressor(String name, ItemStack icon) {
        /** Hinweis zu einem Kompressor, dessen Rezept nicht bekannt ist. */
        public static String unknown(String recipeName) {
            // A null or blank recipe name means nothing has been chosen yet. Any other name means
            // a recipe is selected but its output is not known.
            return recipeName == null || recipeName.isBlank()
                    ? "noch kein Rezept gewählt (Rechtsklick)"
                    : "unbekannt – einmal /kompressor öffnen";
        }

        public boolean known() {
            return icon != null;
        }
    }

    /** Gibt es etwas einzublenden? */
    public boolean hasPreview() {
        // Usage alone never produces a preview; only a backpack, filter or compressor does.
        return backpack != null || filter != null || compressor != null;
    }
}
