package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import de.alvera.preiswaechter.build.PlanProgress;
import de.alvera.preiswaechter.v1_21_11.build.spray.MapArtTop;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.util.PositionUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;

/**
 * Zielstruktur eines Plans in kompakter Form.
 *
 * <p>Gespeichert werden nur die Blöcke, die gesetzt werden sollen; die Luft des Plans bleibt außen vor.</p>
 */
public final class PlanBlocks {

  /** Obergrenze an Zielblöcken. */
  public static final int MOST = 4_000_000;

  /** Name des Plans. */
  public final String name;

  /** Schlüssel der Zone. */
  public final String key;

  /** Kleinste Koordinaten aller Zielblöcke. */
  public final int minX, minY, minZ;

  /** Größte Koordinaten aller Zielblöcke. */
  public final int maxX, maxY, maxZ;

  /** Alle Zielpositionen. */
  final long[] pos;

  /** Je Zielposition der Index in {@link #kinds}. */
  final int[] kind;

  /** Die Zustandsarten, die der Plan trägt. */
  final class_2680[] kinds;

  /**
   * Für jeden Zielblock die Indizes seiner Nachbarn in den sechs Richtungen (je sechs Plätze); {@code -1}, wo kein
   * Zielblock liegt.
   */
  final int[] neighbours;

  /** Zielposition → Index in {@link #pos}. */
  private final Long2IntOpenHashMap index;

  /** Blöcke je Chunk. */
  private final Long2ObjectOpenHashMap<int[]> byChunk;

  /** Fingerabdruck aus Positionen und Zuständen. */
  public final long fingerprint;

  /** Ergebnis von {@link MapArtTop#scan} für die Schematic des Plans. */
  public final boolean mapArtTop;

  /** Fortschritt je Zielblock. */
  private volatile PlanProgress progress;

  /**
   * Größe der Zielstruktur, gedeckelt nach dem freien Speicher: rund die Hälfte davon darf die Struktur nehmen,
   * gerechnet mit 250 Byte je Block, mindestens 300.000 und höchstens {@link #MOST} Blöcke.
   *
   * @return die erlaubte Blockzahl
   */
  public static int most() {
    // Free memory is the maximum heap minus what is in use now. With 1 GB free: 1,073,741,824 / 2
    // / 250 ≈ 2,147,483 blocks, inside the 300,000 to MOST range.
    Runtime runtime = Runtime.getRuntime();
    long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    return (int) Math.max(300_000, Math.min(MOST, free / 2 / 250));
  }

  /**
   * @param name     Name des Plans
   * @param key      Schlüssel der Zone
   * @param pos      Zielpositionen
   * @param kind     Art je Position
   * @param kinds    die Arten
   * @param progress übertragener Fortschritt, sonst {@code null}
   * @param mapArtTop Ergebnis von {@link MapArtTop#scan}
   */
  private PlanBlocks(String name, String key, long[] pos, int[] kind, class_2680[] kinds,
                     PlanProgress progress, boolean mapArtTop) {
    this.name = name;
    this.key = key;
    this.mapArtTop = mapArtTop;
    this.pos = pos;
    this.kind = kind;
    this.kinds = kinds;
    // defaultReturnValue -1 makes lookups of positions outside the plan give -1, which at() and
    // the neighbour table depend on.
    this.index = new Long2IntOpenHashMap(pos.length);
    index.defaultReturnValue(-1);
    int mnX = Integer.MAX_VALUE, mnY = Integer.MAX_VALUE, mnZ = Integer.MAX_VALUE;
    int mxX = Integer.MIN_VALUE, mxY = Integer.MIN_VALUE, mxZ = Integer.MIN_VALUE;
    Long2ObjectOpenHashMap<IntArrayList> chunks = new Long2ObjectOpenHashMap<>();
    // FNV-1a style 64-bit hash over each packed position and the string of its state, so the same
    // plan yields the same fingerprint across reads, while different order, positions or states
    // usually do not.
    long hash = 0xcbf29ce484222325L;
    for (int i = 0; i < pos.length; i++) {
      long p = pos[i];
      index.put(p, i);
      int x = class_2338.method_10061(p);
      int y = class_2338.method_10071(p);
      int z = class_2338.method_10083(p);
      mnX = Math.min(mnX, x);
      mnY = Math.min(mnY, y);
      mnZ = Math.min(mnZ, z);
      mxX = Math.max(mxX, x);
      mxY = Math.max(mxY, y);
      mxZ = Math.max(mxZ, z);
      // x >> 4 and z >> 4 give chunk coordinates with arithmetic shift, so negative coordinates
      // fall in the correct chunk (x = -1 gives chunk -1).
      chunks.computeIfAbsent(class_1923.method_8331(x >> 4, z >> 4), k -> new IntArrayList()).add(i);
      hash = (hash ^ p) * 0x100000001b3L ^ kinds[kind[i]].toString().hashCode();
      hash *= 0x100000001b3L;
    }
    // An empty plan would keep the MAX/MIN sentinels; zero is used instead so longest() returns 1
    // and not an overflowed value.
    this.minX = pos.length == 0 ? 0 : mnX;
    this.minY = pos.length == 0 ? 0 : mnY;
    this.minZ = pos.length == 0 ? 0 : mnZ;
    this.maxX = pos.length == 0 ? 0 : mxX;
    this.maxY = pos.length == 0 ? 0 : mxY;
    this.maxZ = pos.length == 0 ? 0 : mxZ;
    this.byChunk = new Long2ObjectOpenHashMap<>(chunks.size());
    for (Long2ObjectMap.Entry<IntArrayList> entry : chunks.long2ObjectEntrySet()) {
      byChunk.put(entry.getLongKey(), entry.getValue().toIntArray());
    }
    // Six slots per block in the order of class_2350.values(); slot i*6+d holds the neighbour in
    // direction d, or -1 from the index default when that neighbour is not a target block.
    this.neighbours = new int[pos.length * 6];
    class_2350[] directions = class_2350.values();
    for (int i = 0; i < pos.length; i++) {
      for (int d = 0; d < 6; d++) {
        neighbours[i * 6 + d] = index.get(class_2338.method_10060(pos[i], directions[d]));
      }
    }
    // Mixing in the block count separates plans whose hash would otherwise match but whose length
    // differs.
    this.fingerprint = hash ^ pos.length;
    this.progress = progress != null
        ? progress
        : new PlanProgress(pos.length);
  }

  /**
   * Anzahl der Zielblöcke.
   *
   * @return die Anzahl
   */
  public int size() {
    return pos.length;
  }

  /**
   * Index einer Zielposition in {@link #pos}.
   *
   * @param packed die Position
   * @return der Index, oder {@code -1}, wenn diese Position nicht zum Ziel gehört
   */
  public int at(long packed) {
    return index.get(packed);
  }

  /**
   * Zielposition unter einem Index.
   *
   * @param i der Index
   * @return die Position
   */
  public long pos(int i) {
    return pos[i];
  }

  /**
   * Gewünschter Zustand unter einem Index.
   *
   * @param i der Index
   * @return der gewünschte Zustand
   */
  public class_2680 wanted(int i) {
    return kinds[kind[i]];
  }

  /**
   * Indizes der Zielblöcke in einem Chunk.
   *
   * @param chunk Chunk-Koordinate
   * @return die Indizes (nie {@code null})
   */
  int[] inChunk(long chunk) {
    int[] cell = byChunk.get(chunk);
    // A fresh empty array is returned for chunks without blocks so callers never receive null.
    return cell == null ? new int[0] : cell;
  }

  /**
   * Alle Chunks, in denen Zielblöcke liegen.
   *
   * @return die Chunk-Koordinaten
   */
  long[] chunks() {
    return byChunk.keySet().toLongArray();
  }

  /**
   * Längste Seite der Zielstruktur.
   *
   * @return die längste Seite, in Blöcken
   */
  public int longest() {
    // Plus one because both edges count: blocks from x 10 to 12 span 3.
    return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) + 1;
  }

  /**
   * Welche Zustandsarten wie oft mit einem bestimmten Fortschrittswert auftreten.
   *
   * @param progress gesuchter Fortschrittswert
   * @return Art → Anzahl
   */
  public Object2IntOpenHashMap<class_2680> count(byte progress) {
    Object2IntOpenHashMap<class_2680> total = new Object2IntOpenHashMap<>();
    for (int i = 0; i < pos.length; i++) {
      // Compares against this.progress, not the parameter of the same name.
      if (this.progress.get(i) == progress) total.addTo(kinds[kind[i]], 1);
    }
    return total;
  }

  /**
   * Wo ein Plan im Raum liegt.
   *
   * @param name      Anzeigename des Plans
   * @param key       Zonenschlüssel
   * @param placement die Lage des Plans im Raum
   * @param schematic die Schematic unter der Lage
   * @param origin    Ursprung der Lage
   * @param rotation  Drehung der Lage
   * @param mirror    Spiegelung der Lage
   * @param regions   aktive Teilregionen
   */
  record Source(String name, String key, SchematicPlacement placement, LitematicaSchematic schematic,
                class_2338 origin, class_2470 rotation, class_2415 mirror, List<SubRegionPlacement> regions) {}

  /**
   * Nimmt die Daten einer Platzierung samt ihrer aktiven Teilregionen auf.
   *
   * @param placement zu lesende Planplatzierung
   * @param key       Zonenschlüssel
   * @return Quellenschnappschuss
   */
  static Source source(SchematicPlacement placement, String key) {
    List<SubRegionPlacement> regions = new ArrayList<>();
    for (SubRegionPlacement region : placement.getAllSubRegionsPlacements()) if (region.isEnabled()) regions.add(region);
    String name = placement.getName();
    // Without a usable placement name the schematic file name is shown.
    if (name == null || name.isBlank()) name = String.valueOf(placement.getSchematicFile().getFileName());
    return new Source(name, key, placement, placement.getSchematic(), placement.getOrigin(),
        placement.getRotation(), placement.getMirror(), regions);
  }

  /**
   * Liest die Blöcke einer Quelle ein.
   *
   * @param source gemerkte Quelle
   * @return Plan oder {@code null} über der Größengrenze
   */
  static PlanBlocks read(Source source) {
    LongArrayList pos = new LongArrayList();
    IntArrayList kind = new IntArrayList();
    Object2IntOpenHashMap<class_2680> known = new Object2IntOpenHashMap<>();
    known.defaultReturnValue(-1);
    List<class_2680> kinds = new ArrayList<>();
    int most = most();
    // Position → Index, damit doppelte Positionen schnell gefunden werden.
    Long2IntOpenHashMap indexed = new Long2IntOpenHashMap();
    indexed.defaultReturnValue(-1);
    class_2415 srcMirror = source.mirror();
    class_2470 srcRotation = source.rotation();
    class_2338.class_2339 scratch = new class_2338.class_2339();
    for (SubRegionPlacement subRegion : source.regions()) {
      final LitematicaBlockStateContainer container = source.schematic().getSubRegionContainer(subRegion.getName());
      final class_2338 area = source.schematic().getAreaSize(subRegion.getName());
      // Eine unvollständige Region überspringen – der Rest des Plans bleibt lesbar.
      if (container == null || area == null) continue;
      final class_2338 pos1 = subRegion.getPos();
      class_2338 pos2 = PositionUtils.getMinCorner(pos1,
          PositionUtils.getRelativeEndPositionFromAreaSize(area).method_10081(pos1)).method_10059(pos1);
      class_2338 otherPos = PositionUtils.getTransformedBlockPos(pos1, srcMirror, srcRotation);
      class_2415 regionMirror = subRegion.getMirror();
      // Bei einer Vierteldrehung der Platzierung tauscht die Spiegelung der Teilregion ihre Achse.
      if (regionMirror != class_2415.field_11302
          && (srcRotation == class_2470.field_11463 || srcRotation == class_2470.field_11465)) {
        regionMirror = (regionMirror == class_2415.field_11301)
            ? class_2415.field_11300 : class_2415.field_11301;
      }
      final class_2470 regionRotation = srcRotation.method_10501(subRegion.getRotation());
      final class_2382 containerSize = container.getSize();
      for (int y = 0; y < containerSize.method_10264(); ++y) {
        for (int z = 0; z < containerSize.method_10260(); ++z) {
          for (int x = 0; x < containerSize.method_10263(); ++x) {
            class_2680 state = container.get(x, y, z);
            // Air and null states are never stored, so the plan contains only blocks to place.
            if (state == null || state.method_26215()) continue;
            scratch.method_10103(x + pos2.method_10263(), y + pos2.method_10264(), z + pos2.method_10260());
            class_2338 rel = PositionUtils.getTransformedPlacementPosition(scratch, source.placement(), subRegion);
            final long packed = class_2338.method_10064(
                rel.method_10263() + otherPos.method_10263() + source.origin().method_10263(),
                rel.method_10264() + otherPos.method_10264() + source.origin().method_10264(),
                rel.method_10260() + otherPos.method_10260() + source.origin().method_10260());
            // Placement mirror is applied before the region mirror, then the combined rotation;
            // changing this order can give wrong facing states.
            if (srcMirror != class_2415.field_11302) state = state.method_26185(srcMirror);
            if (regionMirror != class_2415.field_11302) state = state.method_26185(regionMirror);
            if (regionRotation != class_2470.field_11467) state = state.method_26186(regionRotation);
            // Each distinct state gets one id, so kind stores small indices instead of a state per
            // block.
            int id = known.getInt(state);
            if (id < 0) {
              id = kinds.size();
              known.put(state, id);
              kinds.add(state);
            }
            // Bei übereinanderliegenden Unterregionen zählt der letzte Block.
            int at = indexed.get(packed);
            // A repeated position overwrites its kind but adds no entry, so overlap never counts
            // against the size limit.
            if (at >= 0) {
              kind.set(at, id);
              continue;
            }
            // Reaching the memory based limit aborts the whole read with null rather than
            // returning a partial plan.
            if (pos.size() >= most) return null;
            indexed.put(packed, pos.size());
            pos.add(packed);
            kind.add(id);
          }
        }
      }
    }
    return new PlanBlocks(source.name(), source.key(), pos.toLongArray(), kind.toIntArray(),
        kinds.toArray(new class_2680[0]), null, MapArtTop.scan(source.schematic()));
  }

  /**
   * Der Fortschritt je Zielblock.
   *
   * @return der Fortschritt
   */
  public PlanProgress progress() {
    return progress;
  }

  /**
   * Übernimmt einen übertragenen Fortschritt, wenn seine Größe zu diesem Bestand passt.
   *
   * @param done übertragener Fortschritt, oder {@code null}
   */
  void keep(PlanProgress done) {
    // Progress of a different length belongs to another block set and is ignored, keeping the
    // current progress.
    if (done != null && done.size() == pos.length) this.progress = done;
  }

}
