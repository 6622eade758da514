package de.alvera.preiswaechter.items;

import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.reference.annotation.Referenceable;

import java.util.List;

/**
 * Zugriff auf die Item-Daten, hinter einer einzigen Fassade.
 */
@Referenceable
public interface ItemFacts {

    /** Objekt-ID des Gegenstands. */
    String id(ItemStack stack);

    /** Eigener Anzeigename des Gegenstands. */
    String customName(ItemStack stack);

    /** Modellnummer (CustomModelData). */
    float modelData(ItemStack stack);

    /** Maximale Stapelgröße. */
    int maxStackSize(ItemStack stack);

    /** Haltbarkeitswerte des Gegenstands. */
    int[] durability(ItemStack stack);

    /** true für Werkzeug oder Waffe. */
    boolean toolOrWeapon(ItemStack stack);

    /** Inhalt eines Behälters als Stapelliste. */
    List<ItemStack> contents(ItemStack stack);

    /** Besonderheit des Gegenstandes (Rucksack, Filter, Kompressor). */
    SpecialItem special(ItemStack stack);

    /** Geschwindigkeitsboni des Gegenstandes. */
    List<SpeedBonus> speed(ItemStack stack);

    /** Geschwindigkeit in Prozent. */
    double speedPercent();

    /** Beschreibung des Gegenstands als Text. */
    String describe(ItemStack stack);

    /** Anzeige-Gegenstand für ein Bündel. */
    ItemStack bundleIcon(String category, float modelData);
}
