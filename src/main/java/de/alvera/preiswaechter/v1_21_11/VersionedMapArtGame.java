/*
 * Supplies the version-specific parts of the map-art feature: a 64-entry colour table, a cached
 * list of usable blocks, the game's data version, native image and folder pickers, and the upload
 * of an RGBA pixel array as a named texture. blocks() walks the block registry once and filters
 * entries by path, item, colour and shape. It caches the unmodifiable result, and the method is
 * synchronized so the cache is built under the instance lock. Both pickers run the dialog on a
 * daemon thread and pass the result to the consumer through mc.execute, not on the picker thread.
 * show either uploads at once or queues the upload the same way.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.mapart.MapArtGame;
import de.alvera.preiswaechter.mapart.MapArtPlan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1043;
import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_7923;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Implements(MapArtGame.class)
public class VersionedMapArtGame implements MapArtGame {

    /**
     * Registry paths, without namespace, that blocks() always skips; only the path is compared, so
     * a block in any namespace with one of these paths is skipped.
     */
    private static final Set<String> LEFT_OUT = Set.of(
            "bedrock", "barrier", "light", "reinforced_deepslate", "budding_amethyst",
            "end_portal_frame", "frosted_ice", "tnt", "petrified_oak_slab", "farmland",
            "dirt_path", "test_block", "test_instance_block", "structure_void",
            "end_gateway", "end_portal", "nether_portal", "spawner", "trial_spawner", "vault",
            "command_block", "chain_command_block", "repeating_command_block",
            "jigsaw", "structure_block", "suspicious_sand", "suspicious_gravel",
            "pale_moss_carpet", "dragon_egg", "powder_snow");

    /**
     * Cache filled by the first blocks() call and null until then; reads and writes happen only
     * inside the synchronized blocks().
     */
    private List<MapArtPlan.Block> blocks;

    /** Basisfarben aller Kartenfarben-IDs; ungültige oder leere IDs ergeben 0. */
    @Override
    public int[] mapColors() {
        // Index 0 is never written by the loop and keeps the array default 0; every other id is 0
        // too when its lookup throws, returns null or returns field_16008.
        int[] colours = new int[64];
        for (int i = 1; i < colours.length; i++) {
            try {
                class_3620 brick = class_3620.method_38479(i);
                // Otherwise the table holds field_16011 of the colour looked up for id i.
                colours[i] = brick == null || brick == class_3620.field_16008 ? 0 : brick.field_16011;
            } catch (RuntimeException ignored) {
                colours[i] = 0;
            }
        }
        return colours;
    }

    @Override
    public synchronized List<MapArtPlan.Block> blocks() {
        // Later calls return the same unmodifiable list; being synchronized, concurrent first
        // calls build it only once.
        if (blocks != null) return blocks;
        List<MapArtPlan.Block> collected = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            var identifier = class_7923.field_41175.method_10221(block);
            // Path filters: the fixed exclusion set, every infested_ variant, and anything
            // changes() flags.
            if (identifier == null || LEFT_OUT.contains(identifier.method_12832())
                    || identifier.method_12832().startsWith("infested_")
                    || changes(identifier.method_12832())) continue;
            class_1792 item = block.method_8389();
            // Blocks without an item, or whose item is field_8162, are dropped; the kept entry
            // records the item's registry path.
            if (item == null || item == class_1802.field_8162) continue;
            class_2680 state = block.method_9564();
            try {
                // Only the default state is examined; states for which method_31709 is true are
                // left out.
                if (state.method_31709()) continue;
                // Colour and shape are read against class_2682.field_12294 at
                // class_2338.field_10980, not a live world; blocks that throw here fall into the
                // catch and are skipped.
                class_3620 colour = state.method_26205(class_2682.field_12294, class_2338.field_10980);
                boolean entity = block instanceof class_2577;
                // Kept only with a colour other than null and field_16008, and with method_26234
                // true; a class_2577 block passes without the method_26234 check.
                if (colour == null || colour == class_3620.field_16008
                        || !state.method_26234(class_2682.field_12294, class_2338.field_10980) && !entity) continue;
                var itemIdentifier = class_7923.field_41178.method_10221(item);
                // The entry stores the full block id (namespace and path), only the item path, the
                // colour's field_16021, a flag that is true for class_2577 or class_2346, and the
                // default state's properties.
                collected.add(new MapArtPlan.Block(
                        identifier.toString(),
                        itemIdentifier.method_12832(), colour.field_16021,
                        entity || block instanceof class_2346,
                        properties(state)));
            } catch (RuntimeException ignored) {
                // Blöcke, die sich ohne Welt nicht auswerten lassen, werden übersprungen.
            }
        }
        // List.copyOf makes the shared cached list unmodifiable for every caller.
        blocks = List.copyOf(collected);
        return blocks;
    }

    /** Blöcke, die sich von selbst verändern: unbehandeltes Kupfer und lebende Korallenblöcke. */
    private static boolean changes(String path) {
        // Any copper path that does not start with waxed_ or raw_ and contains no "ore" counts as
        // changing. For example, "exposed_copper" is true, while "waxed_exposed_copper",
        // "raw_copper_block" and "copper_ore" are false.
        if (path.contains("copper") && !path.startsWith("waxed_")
                && !path.contains("ore") && !path.startsWith("raw_")) return true;
        // "brain_coral_block" is true and "dead_brain_coral_block" is false; paths not ending in
        // coral_block fall through to false.
        return path.endsWith("coral_block") && !path.startsWith("dead_");
    }

    /**
     * Maps each property name to the text form of its value in the given state, in the state's
     * iteration order, which the LinkedHashMap keeps.
     */
    private static Map<String, String> properties(class_2680 state) {
        Map<String, String> map = new LinkedHashMap<>();
        for (var property : state.method_28501()) {
            String value = name(state, property);
            if (property.method_11899().equals("persistent")) value = "true"; // Blätter als dauerhaft ausgeben.
            map.put(property.method_11899(), value);
        }
        return map;
    }

    /**
     * The type parameter ties the property's value type to the value read from the state, so
     * method_11901 can turn that value into its text name.
     */
    private static <T extends Comparable<T>> String name(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    @Override
    public int dataVersion() {
        // The data version is read through the chain of accessors on the object that
        // class_155.method_16673() returns.
        return class_155.method_16673().comp_4026().comp_4038();
    }

    @Override
    public void chooseImage(Consumer<Path> chosen) {
        class_310 mc = class_310.method_1551();
        // A daemon thread keeps the dialog off the calling thread and does not keep the JVM
        // running on exit.
        Thread picker = new Thread(() -> {
            String path = null;
            // The MemoryStack frame owns the filter strings and the pointer buffer; both are
            // released when the try block ends, after the dialog has returned.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // One slot per pattern below; flip() sets the limit to 5 and the position to 0, so
                // the dialog reads exactly these five entries.
                PointerBuffer filters = stack.mallocPointer(5);
                for (String filter : new String[]{"*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"})
                    filters.put(stack.UTF8(filter));
                filters.flip();
                Path pictures = Path.of(System.getProperty("user.home"), "Pictures");
                // The dialog starts in the user's Pictures folder, with a separator appended, when
                // that folder exists; otherwise start is null.
                String start = Files.isDirectory(pictures) ? pictures + File.separator : null;
                path = TinyFileDialogs
                        .tinyfd_openFileDialog("Bild für die Map-Art wählen", start, filters, "Bilder", false);
            } catch (RuntimeException | LinkageError ignored) {
                // Ohne nativen Dateidialog gilt die Auswahl als abgebrochen.
            }
            final String picked = path;
            // A cancelled dialog or a caught failure reaches the consumer as null; the callback
            // runs through mc.execute.
            mc.execute(() -> chosen.accept(picked == null ? null : Path.of(picked)));
        }, "ChronoKit Bild wählen");
        picker.setDaemon(true);
        picker.start();
    }

    @Override
    public void chooseFolder(Path start, Consumer<Path> chosen) {
        class_310 mc = class_310.method_1551();
        // Uses the same thread and hand-back pattern as chooseImage, but with no file filters.
        Thread picker = new Thread(() -> {
            String path;
            try {
                path = TinyFileDialogs
                        .tinyfd_selectFolderDialog("Ordner für die Map-Art wählen", start + File.separator);
            } catch (RuntimeException | LinkageError exception) {
                path = null;
            }
            final String picked = path;
            mc.execute(() -> chosen.accept(picked == null ? null : Path.of(picked)));
        }, "ChronoKit Ordner wählen");
        picker.setDaemon(true);
        picker.start();
    }

    @Override
    public void show(String slot, int width, int height, int[] rgba) {
        class_310 mc = class_310.method_1551();
        Runnable upload = () -> {
            // The texture's name supplier is built from slot, so each slot gets its own name.
            class_1043 texture = new class_1043(() -> "ChronoKit " + slot,
                    width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    texture.method_4525().method_61941(x, y, rgba[y * width + x]);
            }
            // All pixels are written before method_4524 runs, and that call comes before the
            // texture is registered.
            texture.method_4524();
            // The id is the preiswaechter namespace with slot as the path; calling again with the
            // same slot registers under the same id.
            mc.method_1531().method_4616(class_2960.method_60655("preiswaechter", slot), texture);
        };
        // Runs the upload directly when mc.method_18854() is true; otherwise it is queued with
        // mc.execute.
        if (mc.method_18854()) upload.run(); else mc.execute(upload);
    }
}
