/*
 * Finds the frames of a map wall by a breadth-first search over (right, down) cell offsets from
 * the frame under the crosshair, spread across throttled calls to tick. startFromCrosshair fixes
 * the wall facing, the right direction and the origin position. tick then maps each cell to a
 * block position and looks for a frame there with that facing. Frames that carry a map ID go into
 * the grid, with the ID stored per world key for MapArtImageBuilder. refreshLoadedStatus and
 * verifyAllBeforeBuild re-read known cells, so map data that arrives later is picked up. stop
 * clears all state.
 */
package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.preiswaechter.bk.mapart.MapArtGrid;
import de.alvera.preiswaechter.bk.mapart.MapArtStitcher;
import de.alvera.preiswaechter.bk.mapart.WallScanMath;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1533;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_9209;

/**
 * Flood-Fill entlang der horizontalen (`right`) / vertikalen (`down`) Flächen-Richtungen,
 * ausgehend vom angeschauten Rahmen; nur Rahmen mit derselben `wallFacing`-Richtung zählen.
 */
public final class WallScanner {

    /**
     * Cell offsets are limited to -40..40 on each axis, so the scan covers at most 81x81 cells.
     */
    private static final int MAX_RADIUS = 40;
    /**
     * Counts every newly probed cell, empty ones included, not only frames found.
     */
    private static final int MAX_NEW_CELLS_PER_TICK = 300;
    /**
     * A tick that comes sooner than this after the last run does nothing.
     */
    private static final long MIN_TICK_INTERVAL_MS = 300L;

    private final MapArtGrid grid = new MapArtGrid();
    /**
     * Keyed by the frame's packed block position, the same worldKey stored in the grid entries.
     */
    private final Map<Long, class_9209> mapIdsByWorldKey = new HashMap<>();

    /**
     * Non-null exactly while a scan is running. isActive tests only this field.
     */
    private class_2350 wallFacing;
    private class_2350 rightDirection;
    private class_2338 startPos;

    /**
     * Reset to 0 on start so the immediate tick passes the interval check.
     */
    private long lastTickMs;

    public MapArtGrid grid() {
        return grid;
    }

    public boolean isActive() {
        return wallFacing != null;
    }

    public class_9209 mapIdFor(long worldKey) {
        return mapIdsByWorldKey.get(worldKey);
    }

    /**
     * Startet einen neuen Scan bei dem Map-Rahmen, auf den der Spieler gerade schaut.
     * Setzt einen vorherigen Scan dabei zurück.
     */
    public boolean startFromCrosshair(class_310 client) {
        // Only a frame whose method_43273 check passes can start a scan. Otherwise the previous
        // scan is left untouched.
        if (!(client.field_1692 instanceof class_1533 frame) || !frame.method_43273()) {
            return false;
        }
        class_2350 facing = frame.method_5735();
        class_2350 right = WallScanMath.rightDirectionFor(facing);
        // A facing with no right direction from WallScanMath is rejected before any state is
        // cleared.
        if (right == null) {
            return false;
        }
        grid.clear();
        mapIdsByWorldKey.clear();
        wallFacing = facing;
        rightDirection = right;
        startPos = frame.method_59940();
        lastTickMs = 0L;
        tick(client);
        return true;
    }

    public void stop() {
        wallFacing = null;
        rightDirection = null;
        startPos = null;
        grid.clear();
        mapIdsByWorldKey.clear();
    }

    /**
     * Setzt den Scan fort, höchstens alle MIN_TICK_INTERVAL_MS Millisekunden
     * und mit höchstens MAX_NEW_CELLS_PER_TICK neuen Zellen pro Durchlauf.
     */
    public void tick(class_310 client) {
        if (!isActive() || client.field_1687 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTickMs < MIN_TICK_INTERVAL_MS) {
            return;
        }
        lastTickMs = now;

        refreshLoadedStatus(client);

        // The frontier and visited set are rebuilt on every tick, so empty cells probed earlier
        // are probed again and count toward the budget.
        Deque<int[]> frontier = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();

        // On the first run the search is seeded at (0, 0) even when no frame is recorded there.
        // Later runs re-seed from every cell already in the grid.
        if (grid.foundCount() == 0) {
            class_1533 startFrame = findFrameAt(client, startPos);
            if (startFrame != null) {
                recordFrame(client, startFrame, 0, 0);
            }
            frontier.add(new int[] {0, 0});
            visited.add(cellKey(0, 0));
        } else {
            for (MapArtGrid.FrameEntry entry : grid.entries()) {
                frontier.add(new int[] {entry.right, entry.down});
                visited.add(cellKey(entry.right, entry.down));
            }
        }

        int[][] neighbors = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int newCount = 0;

        while (!frontier.isEmpty() && newCount < MAX_NEW_CELLS_PER_TICK) {
            int[] cell = frontier.poll();
            for (int[] d : neighbors) {
                int nr = cell[0] + d[0];
                int nd = cell[1] + d[1];
                // Cells beyond MAX_RADIUS are skipped without being marked visited or counted.
                if (Math.abs(nr) > MAX_RADIUS || Math.abs(nd) > MAX_RADIUS) {
                    continue;
                }
                long key = cellKey(nr, nd);
                if (visited.contains(key)) {
                    continue;
                }
                visited.add(key);
                newCount++;

                // The cell's block position is startPos moved nr steps along rightDirection and nd
                // steps along class_2350.field_11033.
                class_1533 frame = findFrameAt(client, startPos.method_10079(rightDirection, nr).method_10079(class_2350.field_11033, nd));
                if (frame == null) {
                    continue;
                }
                // recordFrame skips frames without a map ID, but they still join the frontier, so
                // the search keeps going through them this tick.
                recordFrame(client, frame, nr, nd);
                frontier.add(new int[] {nr, nd});

                // Stops mid-neighbour list once the budget is spent. The outer loop condition then
                // ends the run.
                if (newCount >= MAX_NEW_CELLS_PER_TICK) {
                    break;
                }
            }
        }
    }

    /**
     * Prüft alle bekannten Frames ohne Kartendaten, ob inzwischen Daten angekommen sind.
     * Die Breitensuche in {@link #tick} überspringt bekannte Zellen (`visited`), deshalb
     * würden nachträglich geladene Karten sonst nie erkannt.
     */
    private void refreshLoadedStatus(class_310 client) {
        // Entries that already have data are skipped. A frame that is gone or has no map ID leaves
        // its entry unchanged.
        for (MapArtGrid.FrameEntry entry : grid.entries()) {
            if (entry.hasMapData) {
                continue;
            }
            class_1533 frame = findFrameAt(client, startPos.method_10079(rightDirection, entry.right).method_10079(class_2350.field_11033, entry.down));
            if (frame == null) {
                continue;
            }
            // The map ID is read from the frame's method_6940 value. Entries are only updated when
            // one is present.
            class_9209 mapId = frame.method_43272(frame.method_6940());
            if (mapId == null) {
                continue;
            }
            mapIdsByWorldKey.put(entry.worldKey, mapId);
            boolean hasData = isReallyLoaded(client, mapId);
            grid.addOrUpdate(entry.worldKey, entry.right, entry.down, frame.method_6934(), hasData);
        }
    }

    /**
     * Prüft jeden bereits bekannten Frame erneut über seine bekannte Position
     * und aktualisiert Karten-ID, Drehung und Ladezustand.
     */
    public void verifyAllBeforeBuild(class_310 client) {
        if (!isActive() || client.field_1687 == null) {
            return;
        }
        // Unlike refreshLoadedStatus, this checks every entry, including those already marked
        // loaded. Entries whose frame is gone keep their earlier values.
        for (MapArtGrid.FrameEntry entry : grid.entries()) {
            class_1533 frame = findFrameAt(client, startPos.method_10079(rightDirection, entry.right).method_10079(class_2350.field_11033, entry.down));
            if (frame == null) {
                continue;
            }
            class_9209 mapId = frame.method_43272(frame.method_6940());
            if (mapId == null) {
                continue;
            }
            mapIdsByWorldKey.put(entry.worldKey, mapId);
            boolean hasData = isReallyLoaded(client, mapId);
            grid.addOrUpdate(entry.worldKey, entry.right, entry.down, frame.method_6934(), hasData);
        }
    }

    /**
     * Kartendaten gelten nur als geladen, wenn sie vorhanden sind und echte Pixel enthalten.
     */
    private static boolean isReallyLoaded(class_310 client, class_9209 mapId) {
        // Reads the client's field_1687 without a null check; every caller path has already
        // returned when it is null.
        class_22 map = client.field_1687.method_17891(mapId);
        return map != null && MapArtStitcher.hasRealPixelData(map.field_122);
    }

    private class_1533 findFrameAt(class_310 client, class_2338 pos) {
        class_238 box = new class_238(pos);
        // The search box covers only the block at pos. Candidates must match the wall facing and
        // sit exactly at pos, and the first match wins if there are several.
        List<class_1533> frames = client.field_1687.method_8390(class_1533.class, box,
                candidate -> candidate.method_5735() == wallFacing && candidate.method_59940().equals(pos));
        return frames.isEmpty() ? null : frames.get(0);
    }

    private void recordFrame(class_310 client, class_1533 frame, int right, int down) {
        class_9209 mapId = frame.method_43272(frame.method_6940());
        if (mapId == null) {
            return;
        }
        // The frame's own block position supplies the key shared by mapIdsByWorldKey and the grid.
        long worldKey = frame.method_59940().method_10063();
        boolean hasData = isReallyLoaded(client, mapId);
        mapIdsByWorldKey.put(worldKey, mapId);
        grid.addOrUpdate(worldKey, right, down, frame.method_6934(), hasData);
    }

    /**
     * Puts right in the high 32 bits and down in the low 32. The mask stops a negative down from
     * sign-extending over right: (1, -1) gives 0x00000001FFFFFFFF, where without the mask every
     * key with down = -1 would be -1.
     */
    private static long cellKey(int right, int down) {
        return ((long) right << 32) | (down & 0xFFFFFFFFL);
    }
}
