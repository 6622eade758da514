/*
 * Counts items in the local player's inventory by registry path, counting only items in the
 * minecraft namespace, and reports whether the current screen is a class_465. count tallies only
 * paths in the wanted set. countAll tallies every minecraft item, and files a field_8407 stack
 * under a BundleTracker.Kind key when its trimmed display name maps to a kind. Both methods return
 * an empty map when mc.field_1724 is null, and both add up the sizes of stacks that share a key.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.jobs.BundleTracker;
import de.alvera.preiswaechter.jobs.PlayerItems;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_7923;

@Implements(PlayerItems.class)
public class VersionedPlayerItems implements PlayerItems {

    @Override
    public Map<String, Integer> count(Set<String> wanted) {
        Map<String, Integer> tally = new HashMap<>();
        class_310 mc = class_310.method_1551();
        // With no player, the result is an empty, still mutable map rather than null.
        if (mc.field_1724 == null) return tally;
        class_1661 inventory = mc.field_1724.method_31548();
        // Visits every slot index below method_5439(), so two stacks of 64 and 10 of one item sum
        // to 74.
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) continue;
            var identifier = class_7923.field_41178.method_10221(stack.method_7909());
            // wanted holds bare paths, so items from other namespaces are ignored even when their
            // path matches.
            if ("minecraft".equals(identifier.method_12836()) && wanted.contains(identifier.method_12832()))
                tally.merge(identifier.method_12832(), stack.method_7947(), Integer::sum);
        }
        return tally;
    }
    @Override
    public Map<String, Integer> countAll() {
        Map<String, Integer> tally = new HashMap<>();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return tally;
        class_1661 inventory = mc.field_1724.method_31548();
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) continue;
            var identifier = class_7923.field_41178.method_10221(stack.method_7909());
            if (!"minecraft".equals(identifier.method_12836())) continue;
            String key = identifier.method_12832();
            // A field_8407 stack whose name matches no Kind keeps its plain item path as the key.
            if (stack.method_31574(class_1802.field_8407)) {
                var kind = BundleTracker.Kind.of(
                        stack.method_7964().getString().trim());
                if (kind != null) key = kind.key();
            }
            tally.merge(key, stack.method_7947(), Integer::sum);
        }
        return tally;
    }

    @Override
    public boolean windowOpen() {
        return class_310.method_1551().field_1755 instanceof class_465;
    }
}
