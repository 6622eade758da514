package de.alvera.preiswaechter.mapart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * Fertiger Map-Art-Plan mit Bloecken, Stutzen, Hoehenlage und Materialliste.
 */
public final class MapArtPlan {

    /**
     * Blockvariante mit Block-ID, Item-ID, Farbe und Eigenschaften.
     *
     * @param id Block-ID.
     * @param item Item-ID fuer den Materialbedarf.
     * @param color Repraesentative RGB-Farbe.
     * @param needsSupport true, wenn der Block Unterlage braucht.
     * @param properties Blockzustands-Eigenschaften.
     */
    public record Block(String id, String item, int color, boolean needsSupport, Map<String, String> properties) {
        /** Schluessel fuer Paletteneintraege aus ID und sortierten Eigenschaften. */
        String key() {
            // Sorting the properties through a TreeMap makes two blocks with equal id and
            // properties share one key whatever their map order, so they share a palette entry.
            return properties.isEmpty() ? id : id + new TreeMap<>(properties);
        }
    }

    /**
     * Benoetigte Menge eines Materials.
     *
     * @param item Item-ID.
     * @param count Benoetigte Anzahl.
     */
    public record Material(String item, long count) {}

    /** Stutzenmodus fuer Map-Arts. */
    public enum Support {
        NEEDED("Nur wo n\u00f6tig"),
        ALL("Unter allen"),
        NONE("Keine");

        private final String label;

        Support(final String label) { this.label = label; }

        /** Deutsche Modus-Beschreibung. */
        public String label() {
            return this.label;
        }
    }

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    // Blockzustandspalette: Index 0 ist Luft.
    private final List<LitematicWriter.State> palette;

    // Speicherorder: index = z * sizeX + x.
    private final int[] topY;
    private final int[] top;
    private final int[] support;

    private final List<Material> materials;

    private MapArtPlan(final int sizeX, final int sizeY, final int sizeZ,
            final List<LitematicWriter.State> palette, final int[] topY, final int[] top,
            final int[] support, final List<Material> materials) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.palette = palette;
        this.topY = topY;
        this.top = top;
        this.support = support;
        this.materials = materials;
    }

    /**
     * Erzeugt einen Plan fuer das ganze Bild.
     *
     * @param picture Eingabebild.
     * @param heights Hoehenfeld.
     * @param colors Bloecke je Kartenfarbe.
     * @param floor Boden- und Stutzenblock.
     * @param supportMode Stutzenmodus.
     * @return Einsatzfertiger Plan.
     */
    public static MapArtPlan whole(final MapArtConverter.Picture picture, final int[][] heights,
            final Map<Integer, Block> colors, final Block floor, final Support supportMode) {
        return of(picture, heights, colors, floor, supportMode, 0, picture.width(), 0, picture.height());
    }

    /**
     * Erzeugt einen Plan fuer ein Kartenstueck.
     *
     * @param picture Eingabebild.
     * @param heights Hoehenfeld.
     * @param colors Bloecke je Kartenfarbe.
     * @param floor Boden- und Stutzenblock.
     * @param supportMode Stutzenmodus.
     * @param column Kartenspalte.
     * @param row Kartenzeile.
     * @return Einsatzfertiger Stueckplan.
     */
    public static MapArtPlan piece(final MapArtConverter.Picture picture, final int[][] heights,
            final Map<Integer, Block> colors, final Block floor, final Support supportMode,
            final int column, final int row) {
        final int n = 128;

        // The pieces are 128 columns wide and 128 picture rows deep. The piece at column 1, row 2
        // covers x 128..256 and rows starting at 256. The row count is clipped against the picture
        // height in of(), and the width is clipped against the picture width here.
        return of(picture, heights, colors, floor, supportMode, column * n,
                Math.min(picture.width(), column * n + n), row * n, n);
    }

    private static MapArtPlan of(final MapArtConverter.Picture picture, final int[][] heights,
            final Map<Integer, Block> colors, final Block floor, final Support supportMode,
            final int x0, final int x1, final int y0, final int rows) {
        // The last piece row may be shorter than 128 when the picture height is not a multiple of
        // 128.
        final int y1 = Math.min(picture.height(), y0 + rows);
        final int width = x1 - x0;
        // The plan is one row deeper than the picture because relative row 0 is an extra floor
        // row. So picture row r maps to relative row r - y0 + 1 and reads heights[x][y0 + r - y0 +
        // 1].
        final int depth = y1 - y0 + 1;

        // Lokale Blockauswahl bestimmt Tief- und Hochpunkt sowie den Unterlagenbedarf fuer den Offset.
        final Block[][] cells = new Block[width][depth];
        final int[][] localHeights = new int[width][depth];
        boolean hasSupport = false;
        int rawLow = Integer.MAX_VALUE;
        int rawHigh = 0;

        for (int relativeX = 0; relativeX < width; relativeX++) {
            for (int relativeY = 0; relativeY < depth; relativeY++) {
                final int globalY = y0 + relativeY;
                final Block block;

                if (relativeY == 0) {
                    // Erste Reihe aus Bodenbloecken als Referenz.
                    block = floor;
                } else {
                    // Relative row r shows picture row r - 1 because row 0 belongs to the floor.
                    // Colour 0 stays empty and becomes air.
                    final int color = picture.color(x0 + relativeX, globalY - 1);
                    block = color == 0 ? null : colors.get(color);
                }

                if (block == null) {
                    continue;
                }

                cells[relativeX][relativeY] = block;
                localHeights[relativeX][relativeY] = heights[x0 + relativeX][globalY];
                rawLow = Math.min(rawLow, localHeights[relativeX][relativeY]);
                rawHigh = Math.max(rawHigh, localHeights[relativeX][relativeY]);

                if (under(block, supportMode, relativeY)) {
                    hasSupport = true;
                }
            }
        }

        // If every cell is empty, rawLow would stay at MAX_VALUE and the offset would overflow, so
        // it falls back to 0.
        if (rawLow == Integer.MAX_VALUE) {
            rawLow = 0;
        }

        // Ohne Unterlage starten Bloecke auf Bodenhoehe; mit Stutzen eine Ebene darueber.
        final int offset = (hasSupport ? 1 : 0) - rawLow;
        final int height = rawHigh + offset + 1;

        final Map<String, Integer> paletteIndex = new LinkedHashMap<>();
        final List<LitematicWriter.State> palette = new ArrayList<>();

        paletteIndex.put("minecraft:air", 0);
        palette.add(new LitematicWriter.State("minecraft:air", Map.of()));

        final int[] topY = new int[width * depth];
        final int[] top = new int[width * depth];
        final int[] support = new int[width * depth];

        // A value of -1 marks a column with no block. at() and write() rely on this.
        Arrays.fill(topY, -1);

        final Map<String, Long> counts = new TreeMap<>();

        for (int relativeX = 0; relativeX < width; relativeX++) {
            for (int relativeY = 0; relativeY < depth; relativeY++) {
                final Block block = cells[relativeX][relativeY];

                if (block == null) {
                    continue;
                }

                // Both arrays are indexed z-major, as z * sizeX + x, where z is the relative row.
                final int index = relativeY * width + relativeX;

                topY[index] = localHeights[relativeX][relativeY] + offset;
                top[index] = id(paletteIndex, palette, block);
                counts.merge(block.item(), 1L, Long::sum);

                // A support is left out when the block already sits at y 0, because it would fall
                // below the plan. It is then not counted in the materials either.
                if (under(block, supportMode, relativeY) && topY[index] > 0) {
                    support[index] = id(paletteIndex, palette, floor);
                    counts.merge(floor.item(), 1L, Long::sum);
                }
            }
        }

        final List<Material> materials = new ArrayList<>();
        counts.forEach((item, count) -> materials.add(new Material(item, count)));
        // The list is sorted by count, largest first. Entries with equal counts keep the
        // alphabetical item order from the TreeMap, because List.sort is stable.
        materials.sort((first, second) -> Long.compare(second.count(), first.count()));

        return new MapArtPlan(width, height, depth, palette, topY, top, support, materials);
    }

    /** Ob unter dem Block ein Stutzen liegt; die erste Reihe bekommt nie einen. */
    private static boolean under(final Block block, final Support mode, final int relativeY) {
        if (relativeY == 0 || mode == Support.NONE) {
            return false;
        }

        return mode == Support.ALL || block.needsSupport();
    }

    private static int id(final Map<String, Integer> index, final List<LitematicWriter.State> palette,
            final Block block) {
        // A new key is appended to the palette, and its position becomes the index. Air is already
        // at 0, so blocks start at 1.
        return index.computeIfAbsent(block.key(), key -> {
            palette.add(new LitematicWriter.State(block.id(), block.properties()));
            return palette.size() - 1;
        });
    }

    /**
     * Berechnet die gepackte Datenmenge.
     *
     * @return Volumen mal Bits je Paletteindex, in Bytes.
     */
    public long bytes() {
        // Integer division rounds down, so a trailing partial byte is not counted.
        return (long) this.sizeX * this.sizeY * this.sizeZ * LitematicWriter.bits(this.palette.size()) / 8L;
    }

    /** @return Plan-X-Groesse. */
    public int sizeX() {
        return this.sizeX;
    }

    /** @return Plan-Y-Groesse. */
    public int sizeY() {
        return this.sizeY;
    }

    /** @return Plan-Z-Groesse. */
    public int sizeZ() {
        return this.sizeZ;
    }

    /** @return Materialliste absteigend nach Menge. */
    public List<Material> materials() {
        return this.materials;
    }

    /**
     * Liefert den Paletteindex an einer dreidimensionalen Planposition.
     *
     * @param x Plan-X.
     * @param y Plan-Y.
     * @param z Plan-Z.
     * @return Paletteindex oder Luft.
     */
    public int at(final int x, final int y, final int z) {
        // There is no bounds check. The coordinates must lie inside sizeX and sizeZ.
        final int index = z * this.sizeX + x;

        if (this.topY[index] == y) {
            return this.top[index];
        }

        // Below the top block there is only the support, or 0 (air) when there is none. Every
        // other height is air.
        return this.topY[index] - 1 == y ? this.support[index] : 0;
    }

    /** @return Eindeutige Blockzustandspalette. */
    public List<LitematicWriter.State> palette() {
        return this.palette;
    }

    /**
     * Schreibt den Plan als Litematic in einen Stream.
     *
     * @param out Zielstream.
     * @param name Schematicname.
     * @param author Litematic-Autor.
     * @param description Litematic-Beschreibung.
     * @param header Zusatzwert fuer den Litematic-Kopf.
     * @throws IOException Bei Schreibfehlern.
     */
    public void write(final OutputStream out, final String name, final String author, final String description,
            final int header) throws IOException {
        final int bits = LitematicWriter.bits(this.palette.size());
        final long[] data = LitematicWriter.empty(this.sizeX * (long) this.sizeY * this.sizeZ, bits);

        int blocks = 0;

        // Nur Werte groesser Luft schreiben; Null bleibt durch leeres Array implizit.
        for (int relativeY = 0; relativeY < this.sizeZ; relativeY++) {
            for (int relativeX = 0; relativeX < this.sizeX; relativeX++) {
                // relativeY here walks the plan's Z axis, which holds the picture rows.
                final int index = relativeY * this.sizeX + relativeX; final int localY = this.topY[index];

                if (localY < 0) {
                    continue;
                }

                LitematicWriter.set(data, bits, this.index(relativeX, localY, relativeY), this.top[index]);
                blocks++;

                // A support index of 0 means there is no support, because palette index 0 is
                // always air.
                if (this.support[index] != 0) {
                    LitematicWriter.set(data, bits, this.index(relativeX, localY - 1, relativeY), this.support[index]);
                    blocks++;
                }
            }
        }

        LitematicWriter.write(out, name, author, description, this.sizeX, this.sizeY, this.sizeZ, this.palette, data,
                blocks, header);
    }

    private long index(final int x, final int y, final int z) {
        // The litematic order is y-major, then z, then x. This is unlike the z-major index used by
        // the column arrays.
        return ((long) y * this.sizeZ + z) * this.sizeX + x;
    }

    // Erst in Temporaerdatei schreiben, dann die Zieldatei ersetzen.
    /**
     * Speichert den Plan ueber eine Temporaerdatei im Zielpfad.
     *
     * @param path Zieldatei.
     * @param name Schematicname.
     * @param author Litematic-Autor.
     * @param description Litematic-Beschreibung.
     * @param header Zusatzwert fuer den Litematic-Kopf.
     * @throws IOException Bei Schreibfehlern.
     */
    public void write(final Path path, final String name, final String author, final String description,
            final int header) throws IOException {
        // getParent() is null for a bare file name, so the path needs a parent directory.
        Files.createDirectories(path.getParent());

        final Path temporary = path.resolveSibling(path.getFileName() + ".tmp");

        try (OutputStream out = Files.newOutputStream(temporary)) {
            write(out, name, author, description, header);
        }

        // Readers only ever see the old file or the fully written new one. If writing fails, the
        // .tmp file stays behind.
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
    }
}
