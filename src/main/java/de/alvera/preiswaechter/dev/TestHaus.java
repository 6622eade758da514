/*
 * Builds Litematica schematic files for development checks: a small house, a large town, a map-art
 * field and a large filled block. Each writer fills a flat int array of palette indices, laid out
 * y first, then z, then x. Block-state strings go through record, which parses
 * "name[key=value,...]" into a LitematicWriter.State and reuses the id when the same string comes
 * again. Air is recorded first in every method, so id 0 is air and untouched array cells stay
 * empty. Each method creates the parent directories and passes size, palette, blocks and the data
 * version to LitematicWriter.write.
 */
package de.alvera.preiswaechter.dev;

import de.alvera.preiswaechter.mapart.LitematicWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Erzeugt Litematics für die Entwicklung: ein kleines Vorzeigehaus zum
 * Prüfen der 3D-Ansicht, einen deutlich größeren Block, um die
 * Geschwindigkeit zu messen, eine große Stadt und ein Map-Art-Feld.
 */
final class TestHaus {
    /**
     * Fixed size of the small house; index() is built on these three values, so only write() can
     * use it.
     */
    static final int X = 9;
    static final int Y = 10;
    static final int Z = 9;

    private TestHaus() {
    }

    /**
     * Fills the 9×10×9 house in stages; later assignments overwrite earlier ones, so door, roof
     * and furniture replace wall planks or air that were placed before them.
     */
    static void write(Path datei, int dataVersion) throws IOException {
        List<LitematicWriter.State> palette = new ArrayList<>();
        Map<String, Integer> ids = new LinkedHashMap<>();
        int[] blocks = new int[X * Y * Z];
        // Registering air first gives it id 0, which matches the zero that a new int array already
        // holds.
        record(palette, ids, "minecraft:air");

        // Boden
        for (int x = 0; x < X; x++) {
            for (int z = 0; z < Z; z++) {
                blocks[index(x, 0, z)] = record(palette, ids, "minecraft:stone_bricks");
            }
        }
        // Wände, die tragenden Ecken Baumstamm, dazwischen Bretter, ein
        // Glasstreifen auf Fensterhöhe.
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < X; x++) {
                for (int z = 0; z < Z; z++) {
                    // Only the outer ring of each wall layer is filled; inner cells on y 1 to 4
                    // stay air.
                    boolean rand = x == 0 || x == X - 1 || z == 0 || z == Z - 1;
                    if (!rand) {
                        continue;
                    }
                    // The four corner columns, such as (0,z=8) or (8,z=0), get upright logs.
                    boolean ecke = (x == 0 || x == X - 1) && (z == 0 || z == Z - 1);
                    String block;
                    if (ecke) {
                        block = "minecraft:spruce_log[axis=y]";
                    } else if (y == 2 && !ecke
                            && (x == 2 || x == X - 3 || z == 2 || z == Z - 3)) {
                        // Glass only on y=2, where the ring crosses x or z at 2 or 6: for example
                        // (0,2,2) or (6,2,0), giving two window blocks per wall.
                        block = "minecraft:glass";
                    } else {
                        block = "minecraft:oak_planks";
                    }
                    blocks[index(x, y, z)] = record(palette, ids, block);
                }
            }
        }
        // Tür in der Mitte der Vorderwand.
        blocks[index(4, 1, Z - 1)] = record(palette,
                ids, "minecraft:oak_door[facing=south,half=lower,hinge=left,"
                        + "open=false,powered=false]");
        // The door's lower and upper halves are placed as separate states with the same facing and
        // hinge; the upper half overwrites the planks at (4,2,8).
        blocks[index(4, 2, Z - 1)] = record(palette,
                ids, "minecraft:oak_door[facing=south,half=upper,hinge=left,"
                        + "open=false,powered=false]");

        // Satteldach: Treppen steigen von beiden Traufen zum First.
        for (int stufe = 0; stufe <= 3; stufe++) {
            // Step 0 to 3 gives y 5 to 8; the south-facing stair row moves in from z=0 and the
            // north-facing row from z=8, so at step 3 the rows sit at z=3 and z=5 around the ridge
            // at z=4.
            int y = 5 + stufe;
            for (int x = 0; x < X; x++) {
                blocks[index(x, y, stufe)] = record(palette,
                        ids, "minecraft:oak_stairs[facing=south,half=bottom,"
                                + "shape=straight,waterlogged=false]");
                blocks[index(x, y, Z - 1 - stufe)] = record(palette,
                        ids, "minecraft:oak_stairs[facing=north,half=bottom,"
                                + "shape=straight,waterlogged=false]");
            }
            // Giebelflächen zwischen den Traufen schließen
            for (int z = stufe + 1; z < Z - 1 - stufe; z++) {
                // z runs from stufe+1 to Z-2-stufe, for example only z=4 at step 3, so the gable
                // planks at x=0 and x=8 close exactly the gap between the two stair rows.
                blocks[index(0, y, z)] = record(palette,
                        ids, "minecraft:oak_planks");
                blocks[index(X - 1, y, z)] = record(palette,
                        ids, "minecraft:oak_planks");
            }
        }
        // Ridge: a row of bottom slabs on the top layer, y=9, along z=4.
        for (int x = 0; x < X; x++) {
            blocks[index(x, 9, Z / 2)] = record(palette,
                    ids, "minecraft:oak_slab[type=bottom,waterlogged=false]");
        }

        // Kleine Einrichtung innen – zeigt, dass auch Orientierung und
        // Zustände stimmen.
        blocks[index(2, 1, 2)] = record(palette,
                ids, "minecraft:lantern[hanging=false,waterlogged=false]");
        blocks[index(X - 3, 1, 2)] = record(palette,
                ids, "minecraft:chest[facing=south,type=single,waterlogged=false]");
        // Red wool marks the floor center at (4,1,4).
        blocks[index(X / 2, 1, Z / 2)] = record(palette,
                ids, "minecraft:red_wool");
        blocks[index(2, 1, Z - 3)] = record(palette,
                ids, "minecraft:oak_fence[east=false,north=false,south=false,"
                        + "waterlogged=false,west=false]");

        // Parent directories are created first; newOutputStream with no options creates the file
        // or truncates an existing one, and try-with-resources closes it.
        Files.createDirectories(datei.getParent());
        try (OutputStream out = Files.newOutputStream(datei)) {
            LitematicWriter.write(out, "Testhaus 3D", "ChronoKit",
                    "Probe für den 3D-Bauplan", X, Y, Z,
                    palette, blocks, dataVersion);
        }
    }

    /**
     * Eine große Stadt aus Parzellen mit Straßen dazwischen; jedes Haus hat
     * eine eigene Höhe, Außenwände mit Fensterreihen und Geschossdecken.
     */
    static void writeTown(Path datei, int breite, int hoeche, int laenge,
            int dataVersion) throws IOException {
        List<LitematicWriter.State> palette = new ArrayList<>();
        Map<String, Integer> ids = new LinkedHashMap<>();
        // The town uses its own size, so cells are addressed inline as (y*laenge+z)*breite+x
        // instead of through index().
        int[] blocks = new int[breite * hoeche * laenge];
        record(palette, ids, "minecraft:air");
        // These palette ids are fixed in recording order, 1 for stone through 6 for dark planks,
        // and reused for every cell.
        int stein = record(palette, ids, "minecraft:stone");
        int gras = record(palette, ids, "minecraft:grass_block[snowy=false]");
        int ziegel = record(palette, ids, "minecraft:stone_bricks");
        int glas = record(palette, ids, "minecraft:glass");
        int bretter = record(palette, ids, "minecraft:oak_planks");
        int dunkelBretter = record(palette, ids, "minecraft:dark_oak_planks");

        // The ground is split into 16×16 plots; cells with a local coordinate of 0 or 15 form the
        // street between plots.
        int parzelle = 16;
        for (int z = 0; z < laenge; z++) {
            for (int x = 0; x < breite; x++) {
                // The ground is three layers, stone at y 0 and 1 and grass at y 2; a height under
                // 3 gets only the layers that fit.
                for (int y = 0; y < Math.min(3, hoeche); y++) {
                    blocks[(y * laenge + z) * breite + x] = y == 2 ? gras : stein;
                }
                int a = x / parzelle;
                int b = z / parzelle;
                int lx = x % parzelle;
                int lz = z % parzelle;
                boolean strasse = lx == 0 || lz == 0
                        || lx == parzelle - 1 || lz == parzelle - 1;
                if (strasse) {
                    continue;
                }
                // Each plot gets a fixed building height: for example, with hoeche 64 the divisor
                // is 46, and plot a=1,b=1 gives 224 mod 46 = 40, so the height is 55. Math.max(1,
                // ...) keeps the divisor positive when hoeche is 18 or less, and then every height
                // is 15.
                int hoehe = 15 + Math.floorMod(a * 73 + b * 151,
                        Math.max(1, hoeche - 18));
                // Local coordinate 1 or 14, just inside the street, is the building's outer wall;
                // cells 2 to 13 are the interior.
                boolean aussen = lx == 1 || lz == 1
                        || lx == parzelle - 2 || lz == parzelle - 2;
                // Layers run from y=3 up to the lower of the building height and the schematic
                // height; the roof case is tested first, so the top layer is dark planks across
                // the whole plot, walls included.
                for (int y = 3; y < Math.min(hoehe, hoeche); y++) {
                    int lage = y - 3;
                    int bl = ziegel;
                    if (y == Math.min(hoehe, hoeche) - 1) {
                        bl = dunkelBretter; // Dach
                    } else if (aussen) {
                        // Within each 6-layer storey, wall cells at lage 2 and 3 (y 5 and 6, 11
                        // and 12, and so on) become glass where (lx+lz)%3 is 0; for example, lx=1
                        // and lz=2 gives a window.
                        bl = (lage % 6 >= 2 && lage % 6 <= 3
                                && (lx + lz) % 3 == 0) ? glas : ziegel;
                    } else if (lage % 6 == 0) {
                        // Interior cells get a plank floor every sixth layer from y=3; all other
                        // interior cells are skipped and stay air.
                        bl = bretter; // Geschossdecken
                    } else {
                        continue;
                    }
                    blocks[(y * laenge + z) * breite + x] = bl;
                }
            }
        }

        Files.createDirectories(datei.getParent());
        try (OutputStream out = Files.newOutputStream(datei)) {
            LitematicWriter.write(out, "Riesenstadt", "ChronoKit",
                    "Probe für sehr große Baupläne",
                    breite, hoeche, laenge, palette, blocks, dataVersion);
        }
    }

    /** Zwei Varianten, dieselben Bildpunkte: Wolle oder Kerzen. */
    static void writeField(Path datei, boolean kerzen, int dataVersion)
            throws IOException {
        // 128 columns and 128 picture rows match one map; z adds one row for the cobblestone edge.
        final int x = 128;
        // Six layers are enough because niveau reaches at most 3 and candles sit one layer above
        // that.
        final int y = 6;
        final int z = 129; // 128 Bildzeilen plus eine Kante
        List<LitematicWriter.State> palette = new ArrayList<>();
        Map<String, Integer> ids = new LinkedHashMap<>();
        int[] blocks = new int[x * y * z];
        record(palette, ids, "minecraft:air");
        int stein = record(palette, ids, "minecraft:cobblestone");
        int erde = record(palette, ids, "minecraft:dirt");
        // The same four colors are used in both variants; dirt is recorded even for wool, so
        // palette ids match between the two files.
        String[] farben = {"yellow", "purple", "light_blue", "pink"};
        int[] farbIds = new int[farben.length];
        for (int i = 0; i < farben.length; i++) {
            farbIds[i] = record(palette, ids, kerzen
                    ? "minecraft:" + farben[i] + "_candle[candles=3,lit=false,"
                            + "waterlogged=false]"
                    : "minecraft:" + farben[i] + "_wool");
        }
        for (int iz = 0; iz < z; iz++) {
            for (int ix = 0; ix < x; ix++) {
                // Height level steps every 16 columns and every 21 rows and wraps into 0 to 3: for
                // example, ix=40 and iz=50 give 2+2=4, so level 0.
                int niveau = Math.floorMod(ix / 16 + iz / 21, 4);
                // Colors form 8×8 tiles that cycle through the four entries: for example, ix=20
                // and iz=10 give 2+1=3, so pink.
                int block = farbIds[Math.floorMod(ix / 8 + iz / 8, farbIds.length)];
                if (iz == 0) { // erste Reihe: Kante aus Bruchstein
                    blocks[(niveau * z + iz) * x + ix] = stein;
                    continue;
                }
                if (kerzen) {
                    // Erde darunter, Kerzen darüber, nicht auf jedem Feld.
                    blocks[(niveau * z + iz) * x + ix] = erde;
                    // Only two of three cells get candles on top of the dirt: for example, ix=0
                    // and iz=3 give 6%3=0, so that cell stays bare.
                    if ((ix + 2 * iz) % 3 != 0) {
                        blocks[((niveau + 1) * z + iz) * x + ix] = block;
                    }
                } else {
                    blocks[(niveau * z + iz) * x + ix] = block;
                }
            }
        }
        Files.createDirectories(datei.getParent());
        try (OutputStream out = Files.newOutputStream(datei)) {
            LitematicWriter.write(out, kerzen ? "Kerzenfeld" : "Map-Art 3D",
                    "ChronoKit", "Probe für die Map-Vorschau",
                    x, y, z, palette, blocks, dataVersion);
        }
    }

    /**
     * Ein großer, voll gefüllter Block aus Stein, Erde und Gras mit
     * eingestreutem Glas, Treppen und Wolle – zum Messen der Geschwindigkeit.
     */
    static void writeBig(Path datei, int dataVersion) throws IOException {
        // 64×48×64 gives 196,608 filled cells, enough to time loading.
        final int x = 64;
        final int y = 48;
        final int z = 64;
        List<LitematicWriter.State> palette = new ArrayList<>();
        Map<String, Integer> ids = new LinkedHashMap<>();
        int[] blocks = new int[x * y * z];
        record(palette, ids, "minecraft:air");

        String[] mauer = {
                "minecraft:red_wool", "minecraft:blue_wool",
                "minecraft:lime_wool", "minecraft:yellow_wool"
        };
        for (int iy = 0; iy < y; iy++) {
            for (int iz = 0; iz < z; iz++) {
                for (int ix = 0; ix < x; ix++) {
                    String block;
                    if (iy < 30) {
                        block = "minecraft:stone";
                    } else if (iy < 44) {
                        block = "minecraft:dirt";
                    } else {
                        block = "minecraft:grass_block[snowy=false]";
                    }
                    // Glass takes precedence over the other overrides; cell (0,0,0) gives 0%23=0,
                    // so it is glass. Stairs appear only above y=40 on the diagonals where
                    // (ix+iz)%17 is 0, and wool where (ix*iz+iy)%31 is 0.
                    if ((ix * 7 + iy * 3 + iz * 5) % 23 == 0) {
                        block = "minecraft:glass";
                    } else if ((ix + iz) % 17 == 0 && iy > 40) {
                        block = "minecraft:oak_stairs[facing=east,half=bottom,"
                                + "shape=straight,waterlogged=false]";
                    } else if ((ix * iz + iy) % 31 == 0) {
                        block = mauer[(ix + iy + iz) % mauer.length];
                    }
                    // record is called for every cell, so each cell costs one map lookup; the
                    // palette never grows past ten entries (air, three ground blocks, glass,
                    // stairs, four wool colors).
                    blocks[(iy * z + iz) * x + ix] = record(palette, ids, block);
                }
            }
        }

        Files.createDirectories(datei.getParent());
        try (OutputStream out = Files.newOutputStream(datei)) {
            LitematicWriter.write(out, "Großer Block", "ChronoKit",
                    "Probe für die Geschwindigkeit", x, y, z,
                    palette, blocks, dataVersion);
        }
    }

    /**
     * Layout is y, then z, then x: for example, (1,2,3) gives (2*9+3)*9+1 = 190. It is valid only
     * for the 9×10×9 house.
     */
    private static int index(int x, int y, int z) {
        return (y * Z + z) * X + x;
    }

    /**
     * Returns the cached id when the exact string was seen before; otherwise it splits the name at
     * the first '[', cuts off the final character as the closing bracket, splits properties on ','
     * and each property at its first '='. A property without '=' makes kv[1] throw.
     */
    private static int record(List<LitematicWriter.State> palette,
            Map<String, Integer> ids, String zustand) {
        Integer vorhanden = ids.get(zustand);
        if (vorhanden != null) {
            return vorhanden;
        }
        String name = zustand;
        Map<String, String> props = new LinkedHashMap<>();
        int klammer = zustand.indexOf('[');
        if (klammer >= 0) {
            name = zustand.substring(0, klammer);
            for (String teil : zustand.substring(klammer + 1,
                    zustand.length() - 1).split(",")) {
                String[] kv = teil.split("=", 2);
                props.put(kv[0], kv[1]);
            }
        }
        palette.add(new LitematicWriter.State(name, props));
        // The key is the whole string, so the same state written with its properties in a
        // different order gets a separate palette entry.
        ids.put(zustand, palette.size() - 1);
        return palette.size() - 1;
    }
}
