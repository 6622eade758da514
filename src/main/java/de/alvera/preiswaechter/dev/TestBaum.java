/*
 * Builds two test block models as three-dimensional arrays of raw block-state strings indexed
 * [x][y][z], and writes them to disk in several schematic formats. tree() lays out fixed geometry,
 * while wild() draws from a fixed-seed Random, so both give the same blocks on every run. writeAll
 * creates the target directory and hands the arrays to one writer per format. Each writer takes
 * the sizes from the array lengths (so the array must be non-empty and rectangular), walks the
 * cells in y, z, x order and maps each distinct string to a palette index. state and stateTag both
 * split a string such as "minecraft:oak_log[axis=y]" into a name and its properties.
 */
package de.alvera.preiswaechter.dev;

import de.alvera.preiswaechter.mapart.LitematicWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2507;

/**
 * Bietet gebaute Test-Modelle (ein kleiner Baum aus Stamm, Ästen, Sockel und
 * Blattkugel, und ein größerer "wilder Baum" mit Mangroven-Wurzeln, Ästen,
 * Bienennest, Kakao, Pilzlicht und weiteren Besonderheiten) sowie
 * Schreib-Routinen an. Rohblock-IDs in der Form
 * {@code minecraft:id[Eigenschaft=Wert,...]}; Luft ("minecraft:air")
 * erzeugt im Vanilla-Format keinen Listenblock.
 */
final class TestBaum {

    /**
     * Size of the model built by tree(), in x, y and z; the writers read the size from the array
     * itself, not from these constants.
     */
    static final int X = 13;
    static final int Y = 14;
    static final int Z = 13;

    /**
     * Used as the fill for every empty cell. The Litematic and Sponge writers give it index 0, and
     * the vanilla writer writes no block entry for it.
     */
    private static final String AIR = "minecraft:air";

    private TestBaum() {
    }

    static String[][][] tree() {
        String[][][] s = new String[X][Y][Z];
        // Every cell starts as air, so the loops below only need to place solid blocks.
        for (var a : s) for (var b : a) Arrays.fill(b, AIR);
        // Sockel mit freiliegender Erde in der Mitte, sonst Grasboden
        for (int x = 0; x < X; x++) for (int z = 0; z < Z; z++) {
            // Only the centre column (6, 6), directly under the trunk, gets dirt; the other 168
            // floor cells get grass.
            s[x][0][z] = (x == 6 && z == 6) ? "minecraft:dirt"
                    : "minecraft:grass_block[snowy=false]";
        }
        // Laubkugel mit deterministischen Löchern
        for (int x = 0; x < X; x++) for (int y = 5; y < Y; y++) for (int z = 0; z < Z; z++) {
            // Squared distance from the centre (6, 9, 6), with y stretched by 1.2, so the crown is
            // shorter than it is wide. At x = z = 6 the bound 20.5 allows |y - 9| up to about
            // 3.77, which gives leaves from y = 6 to 12.
            double d = (x - 6) * (x - 6) + ((y - 9) * 1.2) * ((y - 9) * 1.2) + (z - 6) * (z - 6);
            // The modulo test leaves a fixed pattern of holes. At the centre (6, 9, 6) the sum is
            // 42 + 27 + 30 = 99, and 99 % 11 == 0, so that cell is a hole, which the trunk then
            // fills.
            if (d <= 20.5 && (x * 7 + y * 3 + z * 5) % 11 != 0) {
                s[x][y][z] = "minecraft:oak_leaves[distance=1,persistent=true,waterlogged=false]";
            }
        }
        // Stamm in der Mitte
        for (int y = 1; y <= 10; y++) s[6][y][6] = "minecraft:oak_log[axis=y]";
        // drei kurze Äste
        for (int k = 1; k <= 3; k++) {
            // The branches are placed after the leaves and the trunk, so they overwrite any leaves
            // in their cells; each one runs three blocks along its axis at a different height.
            s[6 + k][6][6] = "minecraft:oak_log[axis=x]";
            s[6 - k][7][6] = "minecraft:oak_log[axis=x]";
            s[6][8][6 + k] = "minecraft:oak_log[axis=z]";
        }
        return s;
    }

    /**
     * Größerer "wilder" Baum mit Besonderheiten, die im einfachen Baum fehlen:
     * 2x2-Stamm, Mangroven-Wurzeln, hängende Ranken, Pilzlicht,
     * Bienennest, Kakao, Wurzeln, Moos und vielfältige Blätter.
     */
    static String[][][] wild() {
        // The wild model is 21 by 28 by 21 cells and is centred on x = z = 10.
        final int x = 21;
        final int y = 28;
        final int z = 21;
        String[][][] s = new String[x][y][z];
        for (var a : s) for (var b : a) Arrays.fill(b, AIR);
        // The fixed seed makes the output repeatable. Every nextInt call below advances the same
        // sequence, so adding, removing or reordering a draw changes every random block that
        // follows it.
        Random r = new Random(7);
        // Boden: Gras, gelegentlich Moos
        for (int i = 0; i < x; i++) for (int j = 0; j < z; j++) {
            // Each floor column draws twice: nextInt(4) gives moss one time in four, then
            // nextInt(9) picks the undergrowth.
            s[i][0][j] = r.nextInt(4) == 0 ? "minecraft:moss_block"
                    : "minecraft:grass_block[snowy=false]";
            // Unterholz direkt über dem Boden
            int k = r.nextInt(9);
            // Values 6 to 8 of the nine leave air, so about a third of the cells above the floor
            // stay empty.
            s[i][1][j] = k == 0 ? "minecraft:short_grass"
                    : k == 1 ? "minecraft:fern"
                    : k == 2 ? "minecraft:tall_grass[half=lower]"
                    : k == 3 ? "minecraft:snow[layers=3]"
                    : k == 4 ? "minecraft:sweet_berry_bush[age=3]"
                    : k == 5 ? "minecraft:moss_carpet" : AIR;
            // Tall grass fills two cells, so the lower half at y = 1 gets its upper half at y = 2.
            if (k == 2) s[i][2][j] = "minecraft:tall_grass[half=upper]";
        }
        // Große, ungleichmäßige Krone: mehrere Blattsorten
        String[] leaves = {
                "minecraft:dark_oak_leaves[distance=1,persistent=false,waterlogged=false]",
                "minecraft:dark_oak_leaves[distance=4,persistent=true,waterlogged=false]",
                "minecraft:azalea_leaves[distance=2,persistent=false,waterlogged=false]",
                "minecraft:flowering_azalea_leaves[distance=3,persistent=false,waterlogged=false]",
                "minecraft:cherry_leaves[distance=7,persistent=false,waterlogged=false]"
        };
        // Ellipsoid centred on (10, 19, 10) with y stretched by 1.1. The bound 62 allows |j - 19|
        // up to about 7.16, so leaves fill y = 12 to 26, inside the height of 28.
        for (int i = 0; i < x; i++) for (int j = 12; j < y; j++) for (int k = 0; k < z; k++) {
            double d = (i - 10) * (double) (i - 10)
                    + ((j - 19) * 1.1) * ((j - 19) * 1.1) + (k - 10) * (double) (k - 10);
            // Because of short-circuiting, the leaf type is drawn only when a cell is inside the
            // crown and not skipped by the one-in-seven hole test.
            if (d <= 62.0 && r.nextInt(7) != 0) s[i][j][k] = leaves[r.nextInt(leaves.length)];
        }
        // 2x2-Stamm
        for (int j = 1; j <= 20; j++) {
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
                // The trunk fills x 10-11 and z 10-11 from y = 1 to 20. It is written after the
                // crown, so it replaces the leaves there.
                s[10 + a][j][10 + b] = "minecraft:dark_oak_log[axis=y]";
            }
        }
        // Äste auf drei Höhen mit wechselnden Achsen
        for (int k = 2; k <= 6; k++) {
            // For k = 2 to 6 the three branches reach x 12-16 at y 15, x 9-5 at y 17, and z 12-16
            // at y 16.
            s[10 + k][15][10] = "minecraft:dark_oak_log[axis=x]";
            s[10 - k + 1][17][11] = "minecraft:dark_oak_log[axis=x]";
            s[11][16][10 + k] = "minecraft:dark_oak_log[axis=z]";
        }
        // Wurzeln und Hängeranken (vertikale Ketten)
        s[9][1][10] = "minecraft:mangrove_roots[waterlogged=false]";
        // The roots sit at y = 1, below the two vine columns, and replace any undergrowth drawn
        // there.
        s[12][1][11] = "minecraft:mangrove_roots[waterlogged=false]";
        // The vine at x = 9 touches the trunk at x = 10 and has east=true; the vine at x = 12
        // touches it at x = 11 and has west=true.
        for (int k = 12; k <= 17; k++) {
            s[9][k][10] = "minecraft:vine[east=true,north=false,south=false,up=false,west=false]";
            s[12][k][11] = "minecraft:vine[east=false,north=false,south=false,up=false,west=true]";
        }
        // Besonderheiten
        s[10][14][9] = "minecraft:bee_nest[facing=north,honey_level=2]";
        // The cocoa sits at z = 9, next to the trunk column at z = 10. The lantern below sits one
        // cell under the end of the x branch at (16, 15, 10).
        s[10][5][9] = "minecraft:cocoa[age=2,facing=north]";
        s[11][11][12] = "minecraft:shroomlight";
        s[16][14][10] = "minecraft:lantern[hanging=true,waterlogged=false]";
        s[10][11][11] = "minecraft:hanging_roots[waterlogged=false]";
        return s;
    }

    /**
     * Schreibt den einfachen Baum in alle unterstützten Formate und den wilden
     * Baum in zwei Formate unter dem Zielpfad.
     */
    static List<Path> writeAll(Path target, int dataVersion) throws IOException {
        // The directory is created first, so the writers can open their files inside it.
        Files.createDirectories(target);
        String[][][] tree = tree();
        List<Path> out = new ArrayList<>();
        out.add(litematic(target.resolve("Baum3D-Test.litematic"), tree, dataVersion));
        out.add(vanilla(target.resolve("Baum3D-Test.nbt"), tree, dataVersion));
        out.add(sponge(target.resolve("Baum3D-Test.schem"), tree, dataVersion, false));
        out.add(sponge(target.resolve("Baum3D-Test-v3.schem"), tree, dataVersion, true));
        // Only the small tree goes into the legacy format, because that writer maps only grass,
        // dirt, oak logs and oak leaves.
        out.add(legacy(target.resolve("Baum3D-Test.schematic"), tree));

        // der größere "wilde" Baum in zwei Formaten
        String[][][] wild = wild();
        // The returned list keeps the files in the order they were written.
        out.add(litematic(target.resolve("Baum3D-Wild.litematic"), wild, dataVersion));
        out.add(sponge(target.resolve("Baum3D-Wild.schem"), wild, dataVersion, false));
        return out;
    }

    /**
     * Builds a block-state pool and one pool index per cell, then passes both to LitematicWriter.
     */
    private static Path litematic(Path file, String[][][] s, int dataVersion) throws IOException {
        int sx = s.length;
        int sy = s[0].length;
        int sz = s[0][0].length;
        List<LitematicWriter.State> pool = new ArrayList<>();
        Map<String, Integer> index = new LinkedHashMap<>();
        int[] blocks = new int[sx * sy * sz];
        // Air is registered first, so it always gets pool index 0, even in a model with no air.
        state(pool, index, AIR);
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            // The linear index grows by one per step of the x loop. For the 13 by 14 by 13 tree,
            // cell (6, 1, 6) lands at (1 * 13 + 6) * 13 + 6 = 253.
            blocks[(y * sz + z) * sx + x] = state(pool, index, s[x][y][z]);
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            LitematicWriter.write(out, "Baum 3D", "ChronoKit", "Probe: Baum",
                    sx, sy, sz, pool, blocks, dataVersion);
        }
        return file;
    }

    /**
     * Writes size, palette, a list of blocks with their positions and palette indices, an empty
     * entities list and DataVersion into one root tag, then stores it to file.
     */
    private static Path vanilla(Path file, String[][][] s, int dataVersion) throws IOException {
        int sx = s.length;
        int sy = s[0].length;
        int sz = s[0][0].length;
        class_2487 root = new class_2487();
        root.method_10566("size", ints(sx, sy, sz));
        class_2499 palette = new class_2499();
        Map<String, Integer> index = new LinkedHashMap<>();
        class_2499 blocks = new class_2499();
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            String id = s[x][y][z];
            // Air cells are left out of the block list entirely, so the vanilla palette has no air
            // entry.
            if (id.equals(AIR)) continue;
            // Inside the lambda the new key is not yet in the map, so index.size() is the next
            // free index. Appending to the palette at the same moment keeps each palette position
            // equal to its index.
            int p = index.computeIfAbsent(id, k -> {
                palette.add(stateTag(k));
                return index.size();
            });
            class_2487 b = new class_2487();
            b.method_10566("pos", ints(x, y, z));
            b.method_10569("state", p);
            blocks.add(b);
        }
        root.method_10566("palette", palette);
        root.method_10566("blocks", blocks);
        root.method_10566("entities", new class_2499());
        root.method_10569("DataVersion", dataVersion);
        class_2507.method_30614(root, file);
        return file;
    }

    /**
     * Encodes each cell's palette index as a varint in y, z, x order. With v3 false it writes a
     * version 2 layout; with v3 true it writes a version 3 layout.
     */
    private static Path sponge(Path file, String[][][] s, int dataVersion, boolean v3)
            throws IOException {
        int sx = s.length;
        int sy = s[0].length;
        int sz = s[0][0].length;
        class_2487 palette = new class_2487();
        Map<String, Integer> index = new LinkedHashMap<>();
        ByteArrayOutputStream varints = new ByteArrayOutputStream();
        // Luft bekommt den Index 0
        index.put(AIR, 0);
        // Air is entered as index 0 before the loop, so new ids are numbered from 1.
        palette.method_10569(AIR, 0);
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            String id = s[x][y][z];
            // The palette entry and the returned value both read index.size() before the key is
            // inserted, so they agree.
            int i = index.computeIfAbsent(id, k -> {
                palette.method_10569(k, index.size());
                return index.size();
            });
            // Sponge-Indizes werden als varints geschrieben
            int v = i;
            // Seven bits are written per byte, and the high bit marks that more bytes follow. For
            // index 300 the bytes are 172 ((300 & 0x7f) | 0x80) and then 2.
            while ((v & ~0x7f) != 0) {
                varints.write((v & 0x7f) | 0x80);
                v >>>= 7;
            }
            varints.write(v);
        }
        class_2487 root = new class_2487();
        root.method_10569("Version", v3 ? 3 : 2);
        root.method_10569("DataVersion", dataVersion);
        // The sizes are stored as shorts, so a side longer than 32767 would wrap; the models here
        // are at most 28.
        root.method_10575("Width", (short) sx);
        root.method_10575("Height", (short) sy);
        root.method_10575("Length", (short) sz);
        root.method_10566("Offset", new class_2495(new int[]{0, 0, 0}));
        class_2487 blocks = root;
        // Version 3 nests Palette and Data in a "Blocks" tag and has no PaletteMax. Version 2 puts
        // Palette, BlockData and PaletteMax directly on the root.
        if (v3) {
            blocks = new class_2487();
            root.method_10566("Blocks", blocks);
        } else {
            root.method_10569("PaletteMax", index.size());
        }
        blocks.method_10566("Palette", palette);
        blocks.method_10570(v3 ? "Data" : "BlockData", varints.toByteArray());
        // Version 3 wraps the whole root in an outer tag under "Schematic"; version 2 writes the
        // root as it is.
        class_2487 file_root = v3 ? new class_2487() : root;
        if (v3) file_root.method_10566("Schematic", root);
        class_2507.method_30614(file_root, file);
        return file;
    }

    /**
     * Fills numeric block and data byte arrays with the same cell layout as the Litematic writer.
     * Any id other than the four mapped families, including air, stays 0 in both arrays.
     */
    private static Path legacy(Path file, String[][][] s) throws IOException {
        int sx = s.length;
        int sy = s[0].length;
        int sz = s[0][0].length;
        byte[] iblocks = new byte[sx * sy * sz];
        byte[] data = new byte[iblocks.length];
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            String id = s[x][y][z];
            int i = (y * sz + z) * sx + x;
            if (id.startsWith("minecraft:grass_block")) iblocks[i] = 2;
            else if (id.equals("minecraft:dirt")) iblocks[i] = 3;
            else if (id.startsWith("minecraft:oak_log")) {
                iblocks[i] = 17;
                // The oak-log axis goes into the data byte: 4 for axis=x, 8 for axis=z, and 0
                // otherwise (axis=y).
                data[i] = (byte) (id.contains("axis=x") ? 4 : id.contains("axis=z") ? 8 : 0);
            } else if (id.startsWith("minecraft:oak_leaves")) {
                iblocks[i] = 18;
                data[i] = 4;
            }
        }
        class_2487 root = new class_2487();
        root.method_10575("Width", (short) sx);
        root.method_10575("Height", (short) sy);
        root.method_10575("Length", (short) sz);
        root.method_10582("Materials", "Alpha");
        class_2487 mapping = new class_2487();
        // The name-to-number table written here must match the numbers assigned in the loop above.
        mapping.method_10575("minecraft:grass_block", (short) 2);
        mapping.method_10575("minecraft:dirt", (short) 3);
        mapping.method_10575("minecraft:oak_log", (short) 17);
        mapping.method_10575("minecraft:oak_leaves", (short) 18);
        root.method_10566("SchematicaMapping", mapping);
        root.method_10570("Blocks", iblocks);
        root.method_10570("Data", data);
        root.method_10566("Entities", new class_2499());
        root.method_10566("TileEntities", new class_2499());
        class_2507.method_30614(root, file);
        return file;
    }

    /**
     * Builds a list of three int tags; it is used for the vanilla "size" and for each block's
     * "pos".
     */
    private static class_2499 ints(int x, int y, int z) {
        class_2499 l = new class_2499();
        l.add(class_2497.method_23247(x));
        l.add(class_2497.method_23247(y));
        l.add(class_2497.method_23247(z));
        return l;
    }

    /**
     * Turns "minecraft:oak_log[axis=y]" into Name "minecraft:oak_log" with Properties {axis: y}.
     * An id without '[' gets only Name.
     */
    private static class_2487 stateTag(String id) {
        class_2487 c = new class_2487();
        int b = id.indexOf('[');
        c.method_10582("Name", b < 0 ? id : id.substring(0, b));
        if (b >= 0) {
            class_2487 props = new class_2487();
            // Drops the closing character, so the id must end in ']' whenever it contains '['.
            for (String p : id.substring(b + 1, id.length() - 1).split(",")) {
                // The limit of 2 keeps any further '=' as part of the value.
                String[] kv = p.split("=", 2);
                props.method_10582(kv[0], kv[1]);
            }
            c.method_10566("Properties", props);
        }
        return c;
    }

    /**
     * Returns the pool index for a raw id and adds a new State on first sight. index always maps
     * each id to its own position in pool.
     */
    private static int state(List<LitematicWriter.State> pool, Map<String, Integer> index, String id) {
        // Repeated ids are served from the map, so each distinct string appears in the pool
        // exactly once.
        Integer hit = index.get(id);
        if (hit != null) return hit;
        String name = id;
        Map<String, String> props = new LinkedHashMap<>();
        int b = id.indexOf('[');
        if (b >= 0) {
            name = id.substring(0, b);
            for (String p : id.substring(b + 1, id.length() - 1).split(",")) {
                String[] kv = p.split("=", 2);
                props.put(kv[0], kv[1]);
            }
        }
        pool.add(new LitematicWriter.State(name, props));
        // The new entry is the last one in the list, so its index is size - 1.
        index.put(id, pool.size() - 1);
        return pool.size() - 1;
    }
}
