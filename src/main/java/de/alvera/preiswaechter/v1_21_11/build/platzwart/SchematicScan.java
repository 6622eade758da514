package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import de.alvera.preiswaechter.v1_21_11.build.BlockChanges;
import de.alvera.preiswaechter.v1_21_11.build.Building;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.materials.MaterialCache;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Zählt, was in den Litematica-Platzierungen an Stücken liegt: <b>gesamt</b> je
 * Platzierung (alles, was für den Grundriss gebraucht wird) und <b>gerade vor
 * Ort</b> (was dort schon im Spiel gebaut ist), stoffweise zusammengefasst.
 *
 * <h3>Beobachten, nicht abtasten</h3>
 * Der <b>Standing</b>-Stand kommt aus den <b>Block-Ereignissen</b>
 * ({@link BlockChanges}): meldet der Hook, dass ein Block in der Fläche sich
 * geändert hat oder ein Chunk geladen wurde, wird dieser Chunk neu gezählt.
 *
 * <h3>Verteilte Arbeit</h3>
 * Pro Tick werden höchstens etwa {@value #LOOKUPS_PER_TICK} Blöcke verglichen.
 * Geänderte Chunks haben Vorrang. Freie Zeit geht in ein langsames
 * Auffrischen der Chunks um den Spieler.
 */
public final class SchematicScan {

    /** Budget je Tick: Block-Abfragen für geänderte Chunks. */
    private static final int LOOKUPS_PER_TICK = 8192;

    /** Budget je Tick für das Auffrischen in freier Zeit. */
    private static final int REFRESH_LOOKUPS_PER_TICK = 1024;

    /** Budget für {@link #catchUp}: geänderte Chunks in einem Zug abarbeiten. */
    private static final int CATCH_UP_LOOKUPS = 262_144;

    /** Stichprobe in {@link #nextChanged}: höchstens so viele geänderte Chunks je Aufruf. */
    private static final int PICK_TRIES = 64;

    /** Wie oft (in Ticks) die Platzierungen neu eingelesen werden. */
    private static final int CHECK_PLACEMENTS_TICKS = 20;

    /** Kein Chunk in Arbeit. */
    private static final long NONE = Long.MIN_VALUE;

    /** Stand im Spiel, <b>je Umriss-Chunk</b> nach Stoff. */
    private static final Long2ObjectOpenHashMap<Object2IntOpenHashMap<class_1792>> standingByChunk =
            new Long2ObjectOpenHashMap<>();

    /** Die Kästen als Grenzen {minX, minY, minZ, maxX, maxY, maxZ}. */
    private static final List<int[]> boxes = new ArrayList<>();

    /**
     * Alle Chunks, die irgendein Kasten berührt — dagegen prüft der
     * Block-Ereignis-Hook.
     */
    private static final LongOpenHashSet chunkSet = new LongOpenHashSet();

    /** Geänderte Chunks, die noch neu zu zählen sind (Dirty-Set). */
    private static final LongLinkedOpenHashSet changed = new LongLinkedOpenHashSet();

    /**
     * One mutable position shared by every lookup in scanSlice; only the client thread may use it,
     * since the background counter never touches it.
     */
    private static final class_2338.class_2339 cursor = new class_2338.class_2339();

    /** Gesamt-Zählungen je Schematic und Auswahl der aktiven Unter-Flächen. */
    private static final Map<String, Object2IntOpenHashMap<class_1792>> TOTALS = new HashMap<>();
    /** Welche Stück-Kombinationen gerade gezählt werden — keine Doppelläufe. */
    private static final Set<String> COUNTING = new HashSet<>();
    /**
     * Ein einziger Daemon-Faden mit niedriger Priorität zählt die Blockzustände;
     * das Ergebnis wird auf dem Client-Thread übernommen.
     */
    private static final ExecutorService COUNTER =
            Executors.newSingleThreadExecutor(runnable -> {
                // Daemon, so a pending count never keeps the game process alive on exit; minimum
                // priority so counting does not compete with rendering.
                Thread thread = new Thread(runnable, "ChronoKit Platzwart");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    /** Steigt mit jeder fertigen Hintergrund-Zählung; {@link #totalsSeen} ist der zuletzt übernommene Stand. */
    private static int totalsRevision;
    private static int totalsSeen;

    /**
     * Empty means no site recorded yet, so the next refreshPlacements treats any enabled placement
     * as a structural change.
     */
    private static String key = "";
    private static long tick;
    private static int minY;
    private static int maxY;
    /**
     * Rotates through the 3x3 chunks around the player, so refreshing visits all nine in turn
     * instead of always the first match.
     */
    private static int nearIndex;

    // Zustand eines Fortschritts (ein Chunk, über mehrere Ticks):
    private static long scanning = NONE;
    /**
     * True while the current chunk comes from idle refreshing rather than from the changed set;
     * such a chunk may be dropped mid-scan without being requeued.
     */
    private static boolean refreshing;
    /** Kam seit dem letzten Priorisieren etwas rein? Dann gilt es <b>vor</b> dem Auffrischen. */
    private static boolean freshChanges;
    private static int scanY;
    private static Object2IntOpenHashMap<class_1792> scanCounts;

    static {
        BlockChanges.listen(new BlockChanges.Listener() {
            public void blockChanged(int x, int y, int z) {
                // Changes outside the height range of all boxes cannot affect a count. Before the
                // first placement minY is 0 and maxY is 0, but chunkSet is empty then, so nothing
                // is queued.
                if (y < minY || y > maxY) return;
                changed(class_1923.method_8331(x >> 4, z >> 4));
            }

            public void chunkLoaded(int chunkX, int chunkZ) {
                changed(class_1923.method_8331(chunkX, chunkZ));
            }
        });
    }

    private SchematicScan() {
    }

    private static void changed(long packed) {
        // Only chunks inside the outline are queued; a chunk already queued does not raise
        // freshChanges again.
        if (chunkSet.contains(packed) && changed.add(packed)) freshChanges = true;
    }

    /** Löscht alle Zählungen (Ein-/Ausschalten, Welt verlassen). */
    public static void clear() {
        key = "";
        SchematicNeeds.total.clear();
        SchematicNeeds.standing.clear();
        standingByChunk.clear();
        boxes.clear();
        chunkSet.clear();
        changed.clear();
        scanning = NONE;
        refreshing = false;
        freshChanges = false;
    }

    /**
     * Arbeit für einen Spiel-Tick: liest regelmäßig die Platzierungen neu und
     * arbeitet, wenn {@code working} gesetzt ist, das Budget ab — geänderte
     * Chunks zuerst, die freie Zeit geht in das langsame Auffrischen.
     */
    public static void tick(class_310 client, boolean working) {
        tick++;
        if (!SchematicNeeds.available) return;
        if (client.field_1724 == null || client.field_1687 == null) return;
        try {
            // Modulo 1 instead of 0 makes the very first tick after start read the placements at
            // once, since tick becomes 1 there.
            if (tick % CHECK_PLACEMENTS_TICKS == 1) refreshPlacements();
            WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
            if (working && schematic != null && !chunkSet.isEmpty()) {
                work(client.field_1687, schematic, client.field_1724, LOOKUPS_PER_TICK, REFRESH_LOOKUPS_PER_TICK);
            }
        } catch (LinkageError e) {
            unavailable(e);
        }
    }

    /** Arbeitet mit großem Budget die geänderten Chunks ab, ohne Auffrischen. */
    public static void catchUp(class_310 client) {
        if (!SchematicNeeds.available || client.field_1724 == null || client.field_1687 == null) return;
        try {
            WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
            if (schematic != null && !chunkSet.isEmpty()) {
                // An idle budget of 0 turns refreshing off completely, so only changed chunks are
                // worked, up to 262144 lookups.
                work(client.field_1687, schematic, client.field_1724, CATCH_UP_LOOKUPS, 0);
            }
        } catch (LinkageError e) {
            unavailable(e);
        }
    }

    private static void unavailable(LinkageError e) {
        SchematicNeeds.available = false;
        clear();
        Building.warn("Litematica-Schnittstelle nicht verfügbar, nur der Platzier-Zähler läuft", e);
    }

    /**
     * Nimmt die aktiven Platzierungen neu auf. Der Schlüssel merkt, ob sich der
     * Bauplatz (Datei, Lage oder Unter-Flächen) verändert hat — dann werden
     * Umriss und Zählung neu aufgebaut. Ist seitdem eine Hintergrund-Zählung
     * fertig geworden, wird die Gesamtzählung neu zusammengesetzt.
     */
    private static void refreshPlacements() {
        List<SchematicPlacement> active = new ArrayList<>();
        StringBuilder keyBuilder = new StringBuilder();
        for (SchematicPlacement placement : DataManager.getSchematicPlacementManager().getAllSchematicsPlacements()) {
            if (!placement.isEnabled() || placement.getSchematic() == null) continue;
            active.add(placement);
            // Anything that moves or reshapes the site must appear in this key: file, origin,
            // rotation, mirror and the on/off state of each sub-region.
            keyBuilder.append(placement.getSchematicFile()).append('@').append(placement.getOrigin())
                    .append(placement.getRotation()).append(placement.getMirror()).append(';');
            for (SubRegionPlacement subRegion : placement.getAllSubRegionsPlacements()) {
                keyBuilder.append(subRegion.getName()).append(subRegion.isEnabled() ? '+' : '-');
            }
        }

        boolean structureChanged = !keyBuilder.toString().equals(key);
        // Nothing to do unless the site changed or a background count finished since the last
        // rebuild.
        if (!structureChanged && totalsSeen == totalsRevision) return;

        if (structureChanged) {
            // Neuer Bauplatz: Umriss und Zählung neu.
            clear();
            key = keyBuilder.toString();

            minY = Integer.MAX_VALUE;
            maxY = Integer.MIN_VALUE;
            for (SchematicPlacement placement : active) {
                for (Box box : placement.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED).values()) {
                    addBox(box);
                }
            }
            // Alle Umriss-Chunks zum ersten Zählen vormerken.
            changed.addAll(chunkSet);
        }

        // Gesamtbedarf aus den vorhandenen Zählungen neu aufbauen; fehlende
        // werden im Hintergrund gezählt.
        totalsSeen = totalsRevision;
        SchematicNeeds.total.clear();
        // Reset here; addMaterials sets it back to true if any placement still lacks a cached
        // total.
        SchematicNeeds.counting = false;
        for (SchematicPlacement placement : active) addMaterials(placement);
    }

    private static void addMaterials(SchematicPlacement placement) {
        LitematicaSchematic bauakte = placement.getSchematic();
        List<String> regions = new ArrayList<>();
        for (SubRegionPlacement subRegion : placement.getAllSubRegionsPlacements()) {
            if (subRegion.isEnabled()) regions.add(subRegion.getName());
        }
        // Schlüssel: Datei, Objekt-Identität der Schematic und aktive Unter-Flächen.
        String id = bauakte.getFile() + "#" + System.identityHashCode(bauakte) + "#" + regions;
        Object2IntOpenHashMap<class_1792> cached = TOTALS.get(id);
        if (cached == null) {
            // Noch nicht gezählt: im Hintergrund zählen lassen.
            SchematicNeeds.counting = true;
            count(bauakte, regions, id);
            return;
        }
        for (var entry : cached.object2IntEntrySet()) {
            SchematicNeeds.total.addTo(entry.getKey(), entry.getIntValue());
        }
    }

    private static void count(LitematicaSchematic bauakte, List<String> regions, String id) {
        // Guards against queueing the same count again while the last one is still running,
        // because refreshPlacements calls in every 20 ticks until it finishes.
        if (!COUNTING.add(id)) return; // läuft schon
        class_310 client = class_310.method_1551();
        // Die Blockzustände werden auf dem Zähl-Faden gezählt; die Umrechnung in
        // Items und das Ablegen des Ergebnisses geschehen auf dem Client-Thread.
        COUNTER.execute(() -> {
            Object2IntOpenHashMap<class_2680> states = new Object2IntOpenHashMap<>();
            try {
                for (String regionName : regions) {
                    LitematicaBlockStateContainer region = bauakte.getSubRegionContainer(regionName);
                    if (region == null) continue;
                    class_2382 size = region.getSize();
                    for (int y = 0; y < size.method_10264(); y++) {
                        for (int z = 0; z < size.method_10260(); z++) {
                            for (int x = 0; x < size.method_10263(); x++) {
                                class_2680 state = region.get(x, y, z);
                                if (!state.method_26215()) states.addTo(state, 1);
                            }
                        }
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                // On failure the result is stored as an empty map, so the failing combination is
                // not retried and its total stays zero.
                states = null;
            }
            Object2IntOpenHashMap<class_2680> finished = states;
            // Item conversion and every write to TOTALS and totalsRevision happen on the client
            // thread, so these maps need no locking.
            client.execute(() -> {
                COUNTING.remove(id);
                // Zustände in Items umrechnen.
                Object2IntOpenHashMap<class_1792> counted = new Object2IntOpenHashMap<>();
                if (finished != null) {
                    MaterialCache materials = MaterialCache.getInstance();
                    for (var entry : finished.object2IntEntrySet()) {
                        class_1799 buildItem = materials.getRequiredBuildItemForState(entry.getKey());
                        if (buildItem.method_7960()) continue;
                        // Example: 10 states whose build item is a stack of 2 add 20 of that item.
                        counted.addTo(buildItem.method_7909(), entry.getIntValue() * buildItem.method_7947());
                    }
                }
                // Crude limit: past 16 entries the whole cache is dropped, and placements still
                // active are counted again in the background.
                if (TOTALS.size() > 16) TOTALS.clear(); // Zwischenspeicher klein halten
                TOTALS.put(id, counted);
                totalsRevision++;
            });
        });
    }

    private static void addBox(Box box) {
        class_2338 one = box.getPos1();
        class_2338 two = box.getPos2();
        if (one == null || two == null) return;
        int[] bounds = {
                Math.min(one.method_10263(), two.method_10263()), Math.min(one.method_10264(), two.method_10264()), Math.min(one.method_10260(), two.method_10260()),
                Math.max(one.method_10263(), two.method_10263()), Math.max(one.method_10264(), two.method_10264()), Math.max(one.method_10260(), two.method_10260())
        };
        boxes.add(bounds);
        minY = Math.min(minY, bounds[1]);
        maxY = Math.max(maxY, bounds[4]);
        // Shift by 4 gives the chunk coordinate and also floors negatives: x = -1 gives chunk -1,
        // not 0.
        for (int x = bounds[0] >> 4; x <= bounds[3] >> 4; x++) {
            for (int z = bounds[2] >> 4; z <= bounds[5] >> 4; z++) {
                chunkSet.add(class_1923.method_8331(x, z));
            }
        }
    }

    /**
     * Arbeit mit gemeinsamem Budget: erst geänderte Chunks, sonst (nur mit
     * Leerlauf-Budget) das Auffrischen. Gelesen wird in Scheiben von höchstens
     * 16 Blöcken Höhe.
     */
    private static void work(class_638 level, WorldSchematic schematic,
                             class_746 player, int budget, int idleBudget) {
        // Ein laufendes Auffrischen weicht neuen Änderungen und der Arbeit ohne Leerlauf-Budget.
        if (scanning != NONE && refreshing && (freshChanges || idleBudget <= 0)) scanning = NONE;
        while (budget > 0) {
            if (scanning == NONE && !begin(level, schematic, player, idleBudget > 0)) return;

            int chunkX = class_1923.method_8325(scanning);
            int chunkZ = class_1923.method_8332(scanning);
            if (!loaded(level, schematic, chunkX, chunkZ)) {
                // A changed chunk that unloaded is requeued; a refresh chunk is simply dropped.
                if (!refreshing) changed.add(scanning); // erneut versuchen, wenn der Chunk lädt
                scanning = NONE;
                continue;
            }
            // scanY | 15 rounds up to the top of the current 16-block section. Example: scanY 37
            // gives 47, capped at maxY.
            int nextY = Math.min(maxY, scanY | 15);
            int looked = scanSlice(level, schematic, chunkX, chunkZ, scanY, nextY);
            budget -= looked;
            if (refreshing) idleBudget -= looked;
            scanY = nextY + 1;
            // Only a fully scanned height range replaces the chunk's standing value; partial
            // slices are never committed.
            if (scanY > maxY) commit();
            if (refreshing && idleBudget <= 0) return;
        }
    }

    /** Sucht den nächsten Arbeitsposten; {@code false}, wenn nichts ansteht. */
    private static boolean begin(class_638 level, WorldSchematic schematic,
                                 class_746 player, boolean allowRefresh) {
        long next = nextChanged(level, schematic, player);
        boolean refresh = false;
        if (next == NONE && allowRefresh) {
            next = nextNear(level, schematic, player);
            refresh = true;
            // Ab hier unterbrechen nur neu gemeldete Änderungen das Auffrischen.
            freshChanges = false;
        }
        if (next == NONE) return false;
        scanning = next;
        refreshing = refresh;
        scanY = minY;
        scanCounts = new Object2IntOpenHashMap<>();
        return true;
    }

    /**
     * Liest einen Höhenabschnitt, legt ihn auf {@link #scanCounts} und gibt die
     * Zahl der Abfragen zurück.
     */
    private static int scanSlice(class_638 level, WorldSchematic schematic, int chunkX, int chunkZ, int low, int high) {
        // Starts at 1 so that a chunk with no overlap still uses up budget and the loop in work
        // always ends.
        int looked = 1;
        MaterialCache materials = MaterialCache.getInstance();
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        for (int[] bounds : boxes) {
            int xMin = Math.max(bounds[0], minX);
            int xMax = Math.min(bounds[3], minX + 15);
            int zMin = Math.max(bounds[2], minZ);
            int zMax = Math.min(bounds[5], minZ + 15);
            int yMin = Math.max(bounds[1], low);
            int yMax = Math.min(bounds[4], high);
            for (int y = yMin; y <= yMax; y++) {
                for (int z = zMin; z <= zMax; z++) {
                    for (int x = xMin; x <= xMax; x++) {
                        looked++;
                        class_2680 wanted = schematic.method_8320(cursor.method_10103(x, y, z));
                        if (wanted.method_26215()) continue;
                        // Each block costs 1 lookup for the schematic and 1 more for the world
                        // only if the schematic block is not air.
                        looked++;
                        // Matches on the block only, not its full state, so a block placed with a
                        // different orientation still counts as placed.
                        if (level.method_8320(cursor).method_26204() != wanted.method_26204()) continue;
                        class_1799 buildItem = materials.getRequiredBuildItemForState(wanted);
                        if (!buildItem.method_7960()) scanCounts.addTo(buildItem.method_7909(), buildItem.method_7947());
                    }
                }
            }
        }
        return looked;
    }

    /** Übernimmt das fertige Ergebnis und korrigiert die Summe je Stoff. */
    private static void commit() {
        // Alten Stand dieses Chunks abziehen, neuen addieren.
        Object2IntOpenHashMap<class_1792> previous = standingByChunk.put(scanning, scanCounts);
        if (previous != null) {
            for (var entry : previous.object2IntEntrySet()) {
                SchematicNeeds.standing.addTo(entry.getKey(), -entry.getIntValue());
            }
        }
        for (var entry : scanCounts.object2IntEntrySet()) {
            SchematicNeeds.standing.addTo(entry.getKey(), entry.getIntValue());
        }
        scanning = NONE;
    }

    /** Der geänderte Chunk dem Spieler am nächsten (9er-Block voran, dann Stichprobe). */
    private static long nextChanged(class_638 level, WorldSchematic schematic, class_746 player) {
        if (changed.isEmpty()) return NONE;

        int playerChunkX = player.method_31477() >> 4;
        int playerChunkZ = player.method_31479() >> 4;

        // The 3x3 chunks around the player go first; i 0..8 maps to offsets -1..1 with x = i % 3
        // and z = i / 3.
        for (int i = 0; i < 9; i++) {
            int x = playerChunkX + i % 3 - 1;
            int z = playerChunkZ + i / 3 - 1;
            long chunk = class_1923.method_8331(x, z);
            if (changed.contains(chunk) && loaded(level, schematic, x, z)) {
                changed.remove(chunk);
                return chunk;
            }
        }
        int sampled = Math.min(PICK_TRIES, changed.size());
        for (int i = 0; i < sampled; i++) {
            // Unloaded chunks are rotated to the back, so at most 64 are tried per call and
            // waiting ones keep their turn.
            long chunk = changed.removeFirstLong();
            if (loaded(level, schematic, class_1923.method_8325(chunk), class_1923.method_8332(chunk))) return chunk;
            changed.add(chunk);
        }
        return NONE;
    }

    /** Dient dem Auffrischen, wenn keine Blockänderung wartet. */
    private static long nextNear(class_638 level, WorldSchematic schematic, class_746 player) {
        int playerChunkX = player.method_31477() >> 4;
        int playerChunkZ = player.method_31479() >> 4;

        for (int i = 0; i < 9; i++) {
            nearIndex = (nearIndex + 1) % 9;
            int x = playerChunkX + nearIndex % 3 - 1;
            int z = playerChunkZ + nearIndex / 3 - 1;
            long chunk = class_1923.method_8331(x, z);
            if (chunkSet.contains(chunk) && loaded(level, schematic, x, z)) return chunk;
        }
        return NONE;
    }

    private static boolean loaded(class_638 level, WorldSchematic schematic, int x, int z) {
        // Both the real world and the schematic world must hold the chunk, otherwise comparisons
        // would read empty chunks.
        return level.method_8393(x, z) && schematic.getChunkSource().method_12123(x, z);
    }
}
