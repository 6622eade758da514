package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.alvera.preiswaechter.mapart.LitematicWriter;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_7923;

/** Where the 3D plan puts a placement's blocks when Litematica's placement is turned or mirrored. */
class PlanBlocksTest {

    /**
     * 3 wide (east), 1 high, 2 deep (south): stone at the origin corner, planks two to the east, wool one to the
     * south; placed at -1 70 5, so that turned copies reach into the chunks west and north of it.
     */
    @Test
    void blocksFollowThePlacementsRotationAndMirror(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("ecke.litematic");
        // Air takes index 0, so the zeros in the block array are empty cells.
        List<LitematicWriter.State> palette = List.of(new LitematicWriter.State("minecraft:air", Map.of()),
                new LitematicWriter.State("minecraft:stone", Map.of()),
                new LitematicWriter.State("minecraft:oak_planks", Map.of()),
                new LitematicWriter.State("minecraft:white_wool", Map.of()));
        try (OutputStream out = Files.newOutputStream(file)) {
            // Six entries for 3×1×2, x fastest, then z: entry 2 is x=2 (planks), entry 3 is x=0,
            // z=1 (wool).
            LitematicWriter.write(out, "Ecke", "", "", 3, 1, 2, palette, new int[] {1, 0, 2, 3, 0, 0}, 4671);
        }
        LitematicaSchematic schematic = LitematicaSchematic.createFromFile(file);
        class_2338 origin = new class_2338(-1, 70, 5);

        // Unturned: planks at -1+2 = 1 and wool at 5+1 = 6, while air gives no entry.
        assertEquals("oak_planks 1 70 5, stone -1 70 5, white_wool -1 70 6",
                blocks(schematic, origin, class_2470.field_11467, class_2415.field_11302));
        // a clockwise quarter turn seen from above: east becomes south, south becomes west
        assertEquals("oak_planks -1 70 7, stone -1 70 5, white_wool -2 70 5",
                blocks(schematic, origin, class_2470.field_11463, class_2415.field_11302));
        // Half turn: east becomes west and south north, so planks land at -1-2 = -3 and wool at z
        // 4.
        assertEquals("oak_planks -3 70 5, stone -1 70 5, white_wool -1 70 4",
                blocks(schematic, origin, class_2470.field_11464, class_2415.field_11302));
        // Three quarter turns: east becomes north (planks at z 3) and south becomes east (wool at
        // x 0).
        assertEquals("oak_planks -1 70 3, stone -1 70 5, white_wool 0 70 5",
                blocks(schematic, origin, class_2470.field_11465, class_2415.field_11302));
        // left-right turns south into north; front-back turns east into west, then the quarter turn follows
        assertEquals("oak_planks 1 70 5, stone -1 70 5, white_wool -1 70 4",
                blocks(schematic, origin, class_2470.field_11467, class_2415.field_11300));
        // Planks go west, then turn north to z 3; wool stays south, then turns west to x -2.
        assertEquals("oak_planks -1 70 3, stone -1 70 5, white_wool -2 70 5",
                blocks(schematic, origin, class_2470.field_11463, class_2415.field_11301));
    }

    /** The plan's blocks as "name x y z", sorted by name, for a placement turned and mirrored so. */
    private static String blocks(LitematicaSchematic schematic, class_2338 origin, class_2470 rotation, class_2415 mirror) {
        SchematicPlacement placement = SchematicPlacement.createFor(schematic, origin, "Ecke", true, true);
        placement.setRotation(rotation, null);
        placement.setMirror(mirror, null);
        PlanBlocks plan = PlanBlocks.read(PlanBlocks.source(placement, "test"));
        // Keyed by name, so a second block of one kind would replace the first; each kind appears
        // once here.
        Map<String, String> found = new TreeMap<>();
        for (int i = 0; i < plan.size(); i++) {
            long at = plan.pos(i);
            String name = class_7923.field_41175.method_10221(plan.wanted(i).method_26204()).method_12832();
            found.put(name, name + " " + class_2338.method_10061(at) + " " + class_2338.method_10071(at) + " "
                    + class_2338.method_10083(at));
        }
        return String.join(", ", found.values());
    }
}
