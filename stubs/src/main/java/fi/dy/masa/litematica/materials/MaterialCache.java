// Stand-in for Litematica's fi.dy.masa.litematica.materials.MaterialCache: plain, called members only.
package fi.dy.masa.litematica.materials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/** The item it takes to build a block state: one of the block's item; nothing for air or a block without item. */
public class MaterialCache {
    private static final MaterialCache INSTANCE = new MaterialCache();

    private final Map<class_2680, class_1799> buildItems = new ConcurrentHashMap<>();

    public static MaterialCache getInstance() {
        return INSTANCE;
    }

    public class_1799 getRequiredBuildItemForState(class_2680 state) {
        if (state == null || state.method_26215()) {
            return class_1799.field_8037;
        }
        return this.buildItems.computeIfAbsent(state, MaterialCache::buildItem);
    }

    /** The same for a block standing at {@code pos} in {@code world}. */
    public class_1799 getRequiredBuildItemForState(class_2680 state, class_1937 world, class_2338 pos) {
        // Ignores world and position; Litematica uses them to pick the item from the world.
        return this.getRequiredBuildItemForState(state);
    }

    private static class_1799 buildItem(class_2680 state) {
        class_2248 block = state.method_26204();
        class_1792 item = block == null ? null : block.method_8389();
        return item == null ? class_1799.field_8037 : new class_1799(item);
    }
}
