// Stand-in for Fabric API's ItemTooltipCallback (lines of an item's tooltip): plain, called members only.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(callbacks -> (stack, context, type, lines) -> {
        for (ItemTooltipCallback callback : callbacks) callback.getTooltip(stack, context, type, lines);
    });

    /** @param tooltipContext the item's tooltip context (Item.TooltipContext); unused by the mod */
    void getTooltip(class_1799 stack, Object tooltipContext, class_1836 type, List<class_2561> lines);
}
