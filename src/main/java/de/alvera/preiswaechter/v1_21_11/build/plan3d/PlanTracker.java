package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import de.alvera.preiswaechter.build.PlanChoice;
import de.alvera.preiswaechter.build.PlanProgress;
import de.alvera.preiswaechter.ui.Look;
import de.alvera.preiswaechter.v1_21_11.build.BlockChanges;
import de.alvera.preiswaechter.v1_21_11.build.Building;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.SchematicMetadata;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.malilib.util.LayerMode;
import fi.dy.masa.malilib.util.LayerRange;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * The 3D plan's worker: follows the nearest Litematica placement, reads its blocks on a
 * background thread, checks them against the loaded world on the client thread and saves the
 * build progress.
 */
public final class PlanTracker {

    /**
     * choose runs once every 20 ticks, on ticks where tick % 20 == 1.
     */
    private static final int CHECK_TICKS = 20;
    /**
     * This caps how many cells work() checks from waiting chunks each tick. The changed-cell
     * rechecks are counted separately.
     */
    private static final int CHECKS_PER_TICK = 8000;
    /**
     * next() looks at most this many waiting chunks per call, so a long queue of unloaded chunks
     * cannot stall a tick.
     */
    private static final int PICK_TRIES = 64;
    private static final long SAVE_EVERY_MS = 30_000L;
    /**
     * These are passed to PlanChoice.choose as the near and stay distances for picking a
     * placement.
     */
    private static final int NEAR = 160;
    private static final int STAY = 24;

    /**
     * Only these properties count as "turned" in verdict. Any other property difference still
     * counts as matching.
     */
    private static final List<class_2769<?>> TURNS = List.of(
        class_2741.field_12525, class_2741.field_12481, class_2741.field_12545,
        class_2741.field_12496, class_2741.field_12529, class_2741.field_12518,
        class_2741.field_12485, class_2741.field_12532, class_2741.field_12555,
        class_2741.field_12520, class_2741.field_23333, class_2741.field_28062);

    /** single background reader thread, daemon, least priority */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "ChronoKit Bauplan 3D");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static volatile PlanBlocks plan;
    private static String wanted = "";
    /** why nothing is shown: "" happy, otherwise a line for the screen */
    private static volatile String problem = "";
    /** a read is in flight */
    private static volatile boolean reading;
    /**
     * Packed chunk positions in insertion order. next() takes from the head and puts unloaded
     * chunks back at the tail.
     */
    private static final LongLinkedOpenHashSet waiting = new LongLinkedOpenHashSet();
    /**
     * Long.MIN_VALUE means no chunk is half checked. Otherwise partFrom is the next cell index
     * inside partChunk.
     */
    private static long partChunk = Long.MIN_VALUE;
    private static int partFrom;
    private static long savedAt;
    private static long tick;
    private static boolean unavailable;
    /** indices of plan cells whose block changed, rechecked on the next tick */
    private static final IntLinkedOpenHashSet changed = new IntLinkedOpenHashSet();
    /** at most this many changed cells are rechecked per tick, the rest waits */
    private static final int CHANGED_PER_TICK = 50_000;
    /**
     * A single mutable position reused by check(). It is only touched on the client thread.
     */
    private static final class_2338.class_2339 cursor = new class_2338.class_2339();
    /** name and size of a placement too large to show, {@code null} otherwise */
    private static volatile String[] tooBig;
    /** whether a checking failure has already been reported */
    private static boolean troubleTold;

    /** the client level the plan belongs to */
    private static class_638 planLevel;

    static {
        // Changed blocks are rechecked; newly loaded chunks holding plan cells are queued.
        BlockChanges.listen(new BlockChanges.Listener() {
            // Only cells that belong to the current plan are queued. A negative index from at()
            // means the position is not part of the plan.
            @Override
            public void blockChanged(int x, int y, int z) {
                PlanBlocks p = plan;
                if (p == null) {
                    return;
                }
                // The index belongs to this plan. If the plan is later swapped, tick() skips any
                // index that is at or past the new plan's size.
                int idx = p.at(class_2338.method_10064(x, y, z));
                if (idx >= 0) {
                    changed.add(idx);
                }
            }

            // Chunks that hold no plan cells are not queued, so work() never visits them.
            @Override
            public void chunkLoaded(int cx, int cz) {
                PlanBlocks p = plan;
                long pos = class_1923.method_8331(cx, cz);
                if (p != null && p.inChunk(pos).length > 0) {
                    waiting.add(pos);
                }
            }
        });
    }

    private PlanTracker() { }

    public static PlanBlocks plan() {
        return plan;
    }

    public static boolean reading() {
        return reading;
    }

    public static String problem() {
        return problem;
    }

    /**
     * Litematica's visible layer range as {axis, min, max} with axis 0 = x, 1 = y, 2 = z.
     * {@code null} for "all layers" and when the range cannot be read.
     */
    public static int[] layers() {
        try {
            LayerRange range = DataManager.getRenderLayerRange();
            if (range == null || range.getLayerMode() == LayerMode.ALL) {
                return null;
            }
            // The switch covers the three axes, x, y and z, in that order.
            int axis = switch (range.getAxis()) {
                case field_11048 -> 0;
                case field_11052 -> 1;
                case field_11051 -> 2;
            };
            return new int[] {axis, range.getLayerMin(), range.getLayerMax()};
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Name and size of a placement too large to show, {@code null} otherwise.
     */
    public static String[] tooBig() {
        return tooBig;
    }

    /** the placement's name and a line with its dimensions and block count */
    private static String[] about(PlanBlocks.Source from) {
        try {
            SchematicMetadata meta = from.schematic().getMetadata();
            class_2382 size = meta.getEnclosingSize();
            return new String[] {from.name(),
                size.method_10263() + " × " + size.method_10264() + " × " + size.method_10260()
                    + "  ·  " + Look.money(meta.getTotalBlocks()) + " Blöcke"};
        } catch (RuntimeException | LinkageError e) {
            return new String[] {from.name(), ""};
        }
    }

    /**
     * Whether chunks are still waiting to be checked.
     */
    public static boolean checking() {
        return !waiting.isEmpty();
    }

    public static void tick(class_310 client) {
        tick++;
        // Once unavailable is set after a LinkageError, nothing runs again for the rest of the
        // session.
        if (unavailable || client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        try {
            // A different level than the plan was read for: the old plan no longer applies.
            if (plan != null && client.field_1687 != planLevel) {
                drop();
            }
            PlanScreen.tick(client);
            PlanModels.afterReload(plan);

            // Re-choose the placement once every CHECK_TICKS ticks.
            if (tick % CHECK_TICKS == 1) {
                choose(client);
            }

            PlanBlocks p = plan;
            if (p == null) {
                return;
            }

            // Recheck cells whose block changed, at most CHANGED_PER_TICK per tick.
            int done = 0;
            while (!changed.isEmpty() && done < CHANGED_PER_TICK) {
                int idx = changed.removeFirstInt();
                // Indices can be left over from an earlier plan, so anything at or past the
                // current size is skipped.
                if (idx < p.size()) {
                    check(client.field_1687, p, idx);
                }
                done++;
            }

            work(client.field_1687, p, CHECKS_PER_TICK);
            if (System.currentTimeMillis() - savedAt > SAVE_EVERY_MS) {
                save(p);
            }
        } catch (LinkageError e) {
            unavailable = true;
            plan = null;
            Building.warn("Litematica-Schnittstelle für den 3D-Bauplan nicht verfügbar", e);
        } catch (RuntimeException e) {
            // Only the first runtime failure is logged, so a repeating error cannot flood the log
            // every tick.
            if (!troubleTold) {
                troubleTold = true;
                Building.warn("3D-Bauplan: Fehler beim Prüfen", e);
            }
        }
    }

    /** level change noticed: forget the plan without saving, the next choice reads it anew. */
    private static void drop() {
        plan = null;
        wanted = "";
        waiting.clear();
        changed.clear();
        partChunk = Long.MIN_VALUE;
        planLevel = null;
        PlanScreen.forget();
    }

    /** save and drop the current plan. */
    public static void leave() {
        PlanBlocks p = plan;
        if (p != null) {
            save(p);
        }
        plan = null;
        wanted = "";
        waiting.clear();
        changed.clear();
        partChunk = Long.MIN_VALUE;
        PlanScreen.forget();
    }

    /**
     * Picks the placement to follow and, when it differs from the current one, saves the old
     * progress and starts reading the new placement in the background.
     */
    private static void choose(class_310 client) {
        SchematicPlacement chosen = pick(client,
            DataManager.getSchematicPlacementManager().getAllSchematicsPlacements(),
            DataManager.getSchematicPlacementManager().getSelectedSchematicPlacement());

        if (chosen == null) {
            // leave() is only called when there is something to drop, either a plan or a pending
            // read.
            if (plan != null || !wanted.isEmpty()) {
                leave();
            }
            problem = "";
            return;
        }

        String key = key(chosen);
        // Same placement and setup: the plan and its progress stay as they are.
        if (key.equals(wanted)) {
            return;
        }

        // A different placement: hand over the old standing, then read the new one in.
        PlanBlocks prev = plan;
        // The old plan is saved under its own key before wanted changes, so its progress is kept.
        if (prev != null) {
            save(prev);
        }
        plan = null;
        waiting.clear();
        changed.clear();
        partChunk = Long.MIN_VALUE;
        PlanScreen.forget();
        wanted = key;
        problem = "";
        tooBig = null;
        reading = true;

        // The schematic and saved progress are read off-thread; the world is only touched on
        // the client thread.
        PlanBlocks.Source source = PlanBlocks.source(chosen, key);
        // The file and the level are captured now, so the background task never reads client
        // state.
        Path started = file(key);
        class_638 level = client.field_1687;
        READER.execute(() -> {
            // A newer choice may have replaced this key while the task was queued. In that case
            // the read is skipped.
            if (!key.equals(wanted)) {
                return; // already replaced
            }
            String note = "";
            String[] big = null;
            PlanBlocks planFor = null;
            byte[] progress = null;
            try {
                int sizeLimit = PlanBlocks.most();
                planFor = PlanBlocks.read(source);
                // A null from read means the placement is too large. It is reported, and no
                // progress is loaded.
                if (planFor == null) {
                    // Too large: show name, size and the limit instead.
                    big = about(source);
                    note = "Zu groß für die 3D-Ansicht (über " + Look.money(sizeLimit) + " Blöcke"
                        + (sizeLimit < 4000000 ? " bei deinem freien Arbeitsspeicher" : "") + ")";
                } else if (started != null && Files.isRegularFile(started)) {
                    progress = Files.readAllBytes(started);
                }
            } catch (IOException | RuntimeException | LinkageError e) {
                planFor = null;
                note = "Bauplan nicht lesbar";
                Building.warn("Bauplan für die 3D-Ansicht nicht lesbar", e);
            }
            final String resultNote = note;
            final String[] resultBig = big;
            final PlanBlocks result = planFor;
            final byte[] resultProgress = progress;
            client.execute(() -> {
                // The result is checked again on the client thread. A placement or level that
                // changed while reading discards it.
                if (!key.equals(wanted) || client.field_1687 != level) {
                    return; // placement replaced or level changed meanwhile
                }
                // reading stays true if a stale result was discarded. The newer read clears it
                // when it arrives.
                reading = false;
                problem = resultNote;
                tooBig = resultBig;
                if (result == null) {
                    return;
                }
                // Saved progress is applied only if it matches the plan's size and fingerprint, as
                // checked in PlanProgress.load.
                result.keep(PlanProgress.load(resultProgress, result.size(), result.fingerprint));
                plan = result;
                planLevel = level;
                savedAt = System.currentTimeMillis();
                // Every chunk of the plan is queued once. Unloaded ones just wait until work()
                // finds them loaded.
                for (long pos : result.chunks()) {
                    waiting.add(pos);
                }
                PlanModels.prepare(result);
            });
        });
    }

    /**
     * Chooses among the enabled placements by their distance to the player, measured to the
     * nearest point of their subregion boxes; the selected and the current placement are
     * passed along to the choice.
     */
    private static SchematicPlacement pick(class_310 client, List<SchematicPlacement> all, SchematicPlacement previous) {
        double[] dist = new double[all.size()];
        for (int i = 0; i < dist.length; i++) {
            SchematicPlacement sp = all.get(i);
            // Disabled placements and those with no schematic get Double.MAX_VALUE so they are
            // never closest.
            dist[i] = sp.isEnabled() && sp.getSchematic() != null
                ? distance(client, sp) : Double.MAX_VALUE;
        }
        boolean current = previous != null && previous.isEnabled() && previous.getSchematic() != null;
        int stickyIndex = -1;
        // The current placement's index is found by key. This lets the choice stick to it even
        // though the list order can change.
        if (!wanted.isEmpty()) {
            for (int i = 0; i < dist.length; i++) {
                if (dist[i] != Double.MAX_VALUE && key(all.get(i)).equals(wanted)) {
                    stickyIndex = i;
                    break;
                }
            }
        }
        // Only counted as current if previous is still enabled and has a schematic. Otherwise -1
        // is passed.
        int chosen = PlanChoice.choose(dist, current ? all.indexOf(previous) : -1, stickyIndex, NEAR, STAY);
        return chosen < 0 ? null : all.get(chosen);
    }

    private static double distance(class_310 client, SchematicPlacement sp) {
        double best = Double.MAX_VALUE;
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();
        for (Box box : sp.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED).values()) {
            class_2338 a = box.getPos1();
            class_2338 b = box.getPos2();
            if (a == null || b == null) {
                continue;
            }
            // Per-axis distance from the player to the box, zero inside it; squared sum.
            double dx = Math.max(0.0, Math.max(Math.min(a.method_10263(), b.method_10263()) - px,
                px - Math.max(a.method_10263(), b.method_10263()) - 1));
            double dy = Math.max(0.0, Math.max(Math.min(a.method_10264(), b.method_10264()) - py,
                py - Math.max(a.method_10264(), b.method_10264()) - 1));
            double dz = Math.max(0.0, Math.max(Math.min(a.method_10260(), b.method_10260()) - pz,
                pz - Math.max(a.method_10260(), b.method_10260()) - 1));
            // This is a squared distance. No square root is taken.
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        return best;
    }

    /** Key over the placement's file, origin, rotation, mirror and subregion setup; a changed
     * key means a different plan and a different progress file. */
    private static String key(SchematicPlacement sp) {
        StringBuilder key = new StringBuilder();
        key.append(sp.getSchematicFile()).append('@')
            .append(sp.getOrigin()).append(sp.getRotation()).append(sp.getMirror());
        for (SubRegionPlacement sub : sp.getAllSubRegionsPlacements()) {
            // Each subregion's name, enabled flag, position, rotation and mirror are part of the
            // key. Toggling or moving one starts a new plan and a new progress file.
            key.append(';').append(sub.getName())
                .append(sub.isEnabled() ? '+' : '-')
                .append(sub.getPos())
                .append(sub.getRotation()).append(sub.getMirror());
        }
        return key.toString();
    }

    /** Checks up to {@code budget} cells, chunk by chunk; chunks that are no longer loaded go
     * back to the waiting queue. */
    private static void work(class_638 level, PlanBlocks p, int budget) {
        while (budget > 0) {
            long chunk = partChunk;
            if (chunk == Long.MIN_VALUE) {
                chunk = next(level);
                if (chunk == Long.MIN_VALUE) {
                    return; // nothing loaded to read
                }
                partFrom = 0;
            } else if (!level.method_8393(class_1923.method_8325(chunk), class_1923.method_8332(chunk))) {
                waiting.add(chunk); // unloaded meanwhile
                partChunk = Long.MIN_VALUE;
                continue;
            }

            int[] cells = p.inChunk(chunk);
            // The chunk is only read as far as the budget allows. For example, 10,000 cells with a
            // budget of 8,000 stops at 8,000 and resumes there next tick.
            int end = Math.min(cells.length, partFrom + budget);
            for (int i = partFrom; i < end; i++) {
                check(level, p, cells[i]);
            }
            budget -= (end - partFrom);
            if (end < cells.length) {
                partChunk = chunk;
                partFrom = end;
            } else {
                partChunk = Long.MIN_VALUE;
            }
        }
    }

    /** picks the next waiting chunk that is loaded, unloaded ones go back to the tail */
    private static long next(class_638 level) {
        for (int tries = Math.min(PICK_TRIES, waiting.size()); tries > 0; tries--) {
            long chunk = waiting.removeFirstLong();
            if (level.method_8393(class_1923.method_8325(chunk), class_1923.method_8332(chunk))) {
                return chunk;
            }
            waiting.add(chunk);
        }
        return Long.MIN_VALUE;
    }

    private static void check(class_638 level, PlanBlocks p, int idx) {
        long pos = p.pos(idx);
        cursor.method_16363(pos);
        // Cells in unloaded chunks keep their previous verdict, because an unloaded chunk would
        // read as air.
        if (!level.method_8393(cursor.method_10263() >> 4, cursor.method_10260() >> 4)) {
            return;
        }
        class_2680 state = level.method_8320(cursor);
        p.progress().set(idx, verdict(state, p.wanted(idx)));
    }

    /** the verdict of one observed state: 2 matching, 3 wrong block or turned, 1 missing;
     * properties other than the turning ones are ignored. */
    static byte verdict(class_2680 state, class_2680 wanted) {
        // Block states are shared instances, so == is an exact match on all properties.
        if (state == wanted) {
            return 2;
        }
        if (state.method_26204() == wanted.method_26204()) {
            return turned(state, wanted) ? (byte) 3 : (byte) 2;
        }
        // Another block stands there; air, replaceable blocks and fluids count as missing.
        boolean trash = !state.method_26215() && !state.method_45474()
            && !(state.method_26204() instanceof class_2404);
        return trash ? (byte) 3 : (byte) 1;
    }

    private static boolean turned(class_2680 state, class_2680 wanted) {
        for (class_2769<?> prop : TURNS) {
            // A property is only compared when both states have it.
            if (wanted.method_28498(prop) && state.method_28498(prop)
                && !state.method_11654(prop).equals(wanted.method_11654(prop))) {
                return true;
            }
        }
        return false;
    }

    private static void save(PlanBlocks p) {
        savedAt = System.currentTimeMillis();
        // Writing is skipped when nothing changed since the last save, but the timer is still
        // reset.
        if (!p.progress().takeDirty()) {
            return;
        }
        // The file name comes from the key, so the same placement setup finds its progress again.
        Path file = file(p.key);
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, p.progress().save(p.fingerprint));
        } catch (IOException e) {
            Building.warn("Bau-Fortschritt nicht gespeichert", e);
        }
    }

    private static java.nio.file.Path file(String key) {
        Path dir = Building.dataDirectory();
        if (dir == null) {
            return null;
        }
        // FNV-1a hash of the placement key names the progress file
        long h = 0xcbf29ce484222325L;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            // 64-bit FNV-1a over the UTF-8 bytes of the key. Java bytes are signed, so bytes of
            // 0x80 and above are sign-extended before the XOR.
            h = (h ^ b) * 0x100000001b3L;
        }
        return dir.resolve("bauplan-stand").resolve(Long.toHexString(h) + ".bin");
    }
}
