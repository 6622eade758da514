/*
 * Immutable event that holds an item stack, its tooltip lines and an advanced flag. The
 * constructor sets each value once, and each getter returns it.
 */
package de.alvera.labyshim.event.client.world;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.event.Event;

import java.util.List;

/**
 * Wird gefeuert, um die Zeilen eines Inventar-Items zu erhalten.
 *
 */
public final class ItemStackTooltipEvent implements Event {
    
    private final ItemStack itemStack;
    private final List<Component> lines;
    private final boolean advanced;
    
    public ItemStackTooltipEvent(
        ItemStack itemStack,
        List<Component> lines,
        boolean advanced
    ) {
        this.itemStack = itemStack;
        this.lines = lines;
        this.advanced = advanced;
    }
    
    public ItemStack itemStack() {
        return itemStack;
    }
    
    /**
     * Returns the same list the constructor received, not a copy, so edits through it reach
     * whoever supplied it.
     */
    public List<Component> getTooltipLines() {
        return lines;
    }
    
    public boolean isAdvanced() {
        return advanced;
    }
    
}
