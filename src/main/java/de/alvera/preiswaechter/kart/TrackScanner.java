package de.alvera.preiswaechter.kart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Autodetektor: aus einer schwarz-weißen Startlinie und der Blickrichtung des Spielers erkennt
 * {@link #scan(Probe, String, int, double, int, float)} zusammenhängende Straße und lässt die
 * Loops an den Blöcken darüber vermessen ({@link #measure(Probe, Track.Loop)}).
 */
public final class TrackScanner {
    public static final int REACH     = 540;   // höchster Abstand vom Start in Blöcken, je Achse
    public static final int MOST      = 250000; // höchstens so viele Felder Straße
    /** Felder rund um die Fahrbahn, die als Gras, Wand oder Leere mitgenommen werden. */
    public static final int MARGIN    = 2;

    /**
     * Eine Spalte der Bahn: Höhe der Oberfläche, ihre Art, der Boost ({@code push < 0}: keiner)
     * und der Block, aus dem sie besteht.
     */
    public record Column(double top, Surface surface, int push, String block) {
        /**
         * EMPTY and UNLOADED are told apart by identity (==), not by push, so both sentinels must
         * stay single shared instances.
         */
        public static final Column EMPTY = new Column(Double.NaN, Surface.NONE, -1, null);
        /** Die Spalte liegt in einem nicht geladenen Chunk. */
        public static final Column UNLOADED = new Column(Double.NaN, Surface.NONE, -2, null);
    }

    /** Zugriff auf die Welt. */
    public interface Probe {
        /** {@code hint} ist die Höhe der Nachbarspalte, von der aus gesucht wird. */
        Column column(int x, int z, double hint);
        /** Ist der Block bei (x, y, z) fest? (Für {@link #measure(Probe, Track.Loop)}.) */
        default boolean solid(int x, int y, int z) { return false; }
    }

    /** Ergebnis eines Scans: die Bahn oder der Grund, warum keine erkannt wurde; {@code missing} zählt ungeladene Spalten. */
    public record Result(Track track, String problem, int missing) {
        public Result(Track track, String problem) { this(track, problem, 0); }
    }

    private static final int[][] STEPS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    private static final int RING_REACH = 100;

    /** Größtes Gefälle zwischen zwei Nachbarfeldern der Fahrbahn. */
    private static final double MAX_DROP = 1.6;

    private TrackScanner() {}

    /**
     * Rekonstruiert die Bahn um die Startlinie herum. {@code yaw} ist die Blickrichtung des
     * Spielers und legt die Startrichtung fest.
     */
    public static Result scan(Probe p, String name, int x, double y, int z, float yaw) {
        return scan(p, name, x, y, z, yaw, new HashMap<>());
    }

    /** Wie {@link #scan(Probe, String, int, double, int, float)}, nutzt aber einen Spaltencache von außerhalb. */
    public static Result scan(Probe p, String name, int x, double y, int z, float yaw,
                              Map<Long, Column> cache) {
        int[] missing = {0};

        // Radialsuche: vom Spieler aus Ring für Ring nach außen, höchstens 6 Blöcke weit.
        int[] seed = null;
        for (int r = 0; r <= 6 && seed == null; r++)
            for (int dx = -r; dx <= r && seed == null; dx++)
                for (int dz = -r; dz <= r && seed == null; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r
                        && look(p, cache, x + dx, z + dz, y).surface == Surface.START)
                        seed = new int[]{x + dx, z + dz};
        if (seed == null) return new Result(null,
            "Kein Start gefunden: leg eine Linie aus schwarzer und weißer Wolle quer über die "
                + "Bahn und stell dich daneben.");

        // Die ganze Startlinie einsammeln.
        var starts = new ArrayList<int[]>();
        var ring = new ArrayDeque<int[]>();
        var taken = new HashSet<Long>();
        ring.add(seed); taken.add(key(seed[0], seed[1]));
        // Collection stops at 64 start cells, which bounds a runaway line made of start blocks.
        while (!ring.isEmpty() && starts.size() < 64) {
            int[] c = ring.poll(); starts.add(c);
            for (int[] d : STEPS) {
                int[] n = {c[0] + d[0], c[1] + d[1]};
                if (taken.contains(key(n[0], n[1]))) continue;
                // The hint is the height of the start cell being expanded, so a start line running
                // over sloped ground is still followed from cell to cell.
                if (look(p, cache, n[0], n[1], look(p, cache, c[0], c[1], y).top).surface == Surface.START) {
                    taken.add(key(n[0], n[1])); ring.add(n);
                }
            }
        }

        // Richtung: quer zur Startlinie, das Vorzeichen aus der Blickrichtung.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int[] c : starts) {
            minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]);
            minZ = Math.min(minZ, c[1]); maxZ = Math.max(maxZ, c[1]);
        }
        // Minecraft yaw: at 0 the player faces +z, at 90 faces -x, so -sin gives the x component
        // and cos the z component of the look direction.
        double sinYaw = -Math.sin(Math.toRadians(yaw)), cosYaw = Math.cos(Math.toRadians(yaw));
        int rot;
        // A line wider in x than in z is crossed by driving along z, so rot is chosen only from
        // the z component of the look direction; the sign picks which of the two opposite
        // directions is used. A square line falls back to whichever yaw component is larger.
        if (maxX - minX > maxZ - minZ)      rot = cosYaw >= 0 ? 1 : 3;
        else if (maxZ - minZ > maxX - minX) rot = sinYaw >= 0 ? 0 : 2;
        else rot = Math.abs(sinYaw) > Math.abs(cosYaw)
            ? (sinYaw >= 0 ? 0 : 2) : (cosYaw >= 0 ? 1 : 3);

        // Fahrbahn folgen (BFS um die ganze Linie). Spalten, die nicht geladen sind, fallen
        // dabei weg und werden in missing gezählt.
        var cols = new HashMap<Long, Column>();
        ring.clear();
        for (int[] c : starts) { cols.put(key(c[0], c[1]), look(p, cache, c[0], c[1], y)); ring.add(c); }
        // The BFS stops once MOST cells are found; reaching exactly MOST is then rejected below as
        // too large, so a full map never yields a truncated track.
        while (!ring.isEmpty() && cols.size() < MOST) {
            int[] c = ring.poll(); Column here = cols.get(key(c[0], c[1]));
            for (int[] d : STEPS) {
                int[] n = {c[0] + d[0], c[1] + d[1]};
                if (cols.containsKey(key(n[0], n[1]))) continue;
                // REACH is measured from the seed on each axis, giving a square of at most 1081
                // cells per side around the start.
                if (Math.abs(n[0] - seed[0]) > REACH || Math.abs(n[1] - seed[1]) > REACH) continue;
                Column adj = look(p, cache, n[0], n[1], here.top);
                // Unloaded neighbours are counted and skipped, not cached, so the track simply
                // ends there and the caller can see from missing why.
                if (adj == Column.UNLOADED) { missing[0]++; continue; }  // Chunk fehlt: Bahn reißt ab
                double rise = adj.top - here.top;
                // Mit Boost in Richtung 4 darf die Steigung höher sein.
                if (adj.push == 4 ? rise > 1.05 : rise > 0.6f)
                    continue;
                if (!adj.surface.track()) continue;
                // Drops are checked after the surface test, so a steep descent onto road is
                // refused like a cliff while any rise above the limit is already gone.
                if (rise < -MAX_DROP) continue;                  // Abgrund
                cols.put(key(n[0], n[1]), adj);
                ring.add(n);
            }
            // Von Sprungschanzen aus auch die Landestelle weiter weg suchen.
            if (here.surface == Surface.JUMP) leap(p, cache, cols, ring, c, here, seed);
        }

        if (cols.size() < 12) return new Result(null,
            "Die Bahn ist zu kurz: an den Start muss Straße anschließen "
                + "(Beton, Terrakotta, glatter Stein, Bretter …).", missing[0]);
        if (cols.size() >= MOST) return new Result(null,
            "Die Bahn ist zu groß: mehr als " + MOST + " Felder Straße.", missing[0]);

        // Rand um die Fahrbahn: Gras auf gleicher Höhe bleibt Gras, sonst Wand oder Leere.
        var area = new HashMap<Long, Column>(cols);
        for (var e : cols.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            for (int dx = -MARGIN; dx <= MARGIN; dx++)
                for (int dz = -MARGIN; dz <= MARGIN; dz++) {
                    long k = key(cx + dx, cz + dz);
                    if (area.containsKey(k)) continue;
                    Column side = look(p, cache, cx + dx, cz + dz, e.getValue().top);
                    // Margin grass counts as grass only within 0.55 of the road cell it borders;
                    // anything else with a height becomes wall, and a NaN height becomes empty.
                    Surface s = side.surface == Surface.GRASS
                        && Math.abs(side.top - e.getValue().top) <= 0.55f
                        ? Surface.GRASS : Double.isNaN(side.top) ? Surface.NONE : Surface.WALL;
                    area.put(k, new Column(side.top, s, -1, side.block));
                }
        }

        int gMinX = Integer.MAX_VALUE, gMaxX = Integer.MIN_VALUE, gMinZ = Integer.MAX_VALUE, gMaxZ = Integer.MIN_VALUE;
        double gTop = Double.MAX_VALUE;
        for (var e : area.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            gMinX = Math.min(gMinX, cx); gMaxX = Math.max(gMaxX, cx);
            gMinZ = Math.min(gMinZ, cz); gMaxZ = Math.max(gMaxZ, cz);
            if (!Double.isNaN(e.getValue().top)) gTop = Math.min(gTop, e.getValue().top);
        }

        // The box floor sits two blocks below the lowest known surface, so every stored height is
        // positive in eighth-blocks; e.g. lowest top 64.5 gives by 62, and a top of 64.5 is stored
        // as 20.
        int by = (int) Math.floor(gTop) - 2;
        int cw = gMaxX - gMinX + 1, ch = gMaxZ - gMinZ + 1;
        var surface = new Surface[cw * ch];
        var height = new short[cw * ch];
        var push = new byte[cw * ch];
        var block = new short[cw * ch];
        Arrays.fill(surface, Surface.NONE);
        Arrays.fill(height, (short) -32768);
        Arrays.fill(push, (byte) -1);
        Arrays.fill(block, (short) -1);
        var blocks = new ArrayList<String>();
        for (var e : area.entrySet()) {
            int lx = (int) (e.getKey() >> 32) - gMinX, lz = (int) (long) e.getKey() - gMinZ;
            Column c = e.getValue();
            int i = lz * cw + lx;
            surface[i] = c.surface;
            // Höhe in Achtelblöcken über dem Boden des Kastens
            if (!Double.isNaN(c.top))
                height[i] = (short) Math.max(-32000L, Math.min(32000L, Math.round((c.top - by) * 8.0)));
            push[i] = (byte) c.push;
            if (c.block != null) {
                int idx = blocks.indexOf(c.block);
                // At most 4000 distinct block names are kept; a later new name leaves idx at -1,
                // the same as no block.
                if (idx < 0 && blocks.size() < 4000) {
                    blocks.add(c.block);
                    idx = blocks.size() - 1;
                }
                block[i] = (short) idx;
            }
        }

        // The width check follows the grid build, so an oversized area is still allocated before
        // it is rejected.
        if (cw > 1100 || ch > 1100) return new Result(null,
            "Die Bahn ist zu weit: höchstens 1100 Blöcke von einem Ende zum anderen.", missing[0]);

        var track = new Track(name, gMinX, by, gMinZ, cw, ch, surface, height, push, block, blocks, rot, 1f);
        // A track with no room for two karts behind the line is rejected even when the road itself
        // is long enough.
        if (track.starts(2).isEmpty()) return new Result(null,
            "Hinter der Startlinie ist keine Straße: die Karts brauchen Platz zum Losfahren.", missing[0]);
        float tempo = Track.tempoFor(track.length());
        if (tempo != 1f) track = track.withTempo(tempo);

        var loops = new ArrayList<Track.Loop>();
        for (var l : track.loops()) {
            var messung = measure(p, l);
            if (messung == null) continue;
            int pm = track.progressAt(l.x() + l.dx() * 0.5, l.z() + l.dz() * 0.5);
            // Dasselbe Tor doppelt gemessen: das, das früher auf der Bahn liegt, gewinnt.
            boolean same = false;
            for (int li = 0; li < loops.size(); li++) {
                Track.Loop o = loops.get(li);
                // Two measurements are the same gate when their centres lie within one radius and
                // their radii differ by less than a third; pm < 0 means the point lies off the
                // progress line, so such a loop never replaces one that lies on it.
                if (Math.hypot(o.x() - messung.x(), o.z() - messung.z()) < messung.radius()
                    && Math.abs(o.radius() - messung.radius()) < messung.radius() / 3) {
                    same = true;
                    int po = track.progressAt(o.x(), o.z());
                    if (pm >= 0 && (po < 0 || pm < po)) loops.set(li, messung);
                }
            }
            if (!same) loops.add(messung);
        }
        if (!loops.isEmpty()) track = track.withMeasured(loops);
        return new Result(track, null, missing[0]);
    }

    /** Sucht von einer Sprungschanze aus in jeder Richtung bis zu 12 Felder weit die Landestelle. */
    private static void leap(Probe p, Map<Long, Column> cache, Map<Long, Column> found,
                             ArrayDeque<int[]> ring, int[] start, Column from, int[] seed) {
        for (int[] d : STEPS)
            for (int abstand = 1; abstand <= 12; abstand++) {
                int lx = start[0] + d[0] * abstand, lz = start[1] + d[1] * abstand;
                if (Math.abs(lx - seed[0]) > REACH || Math.abs(lz - seed[1]) > REACH) break;
                Column land = look(p, cache, lx, lz, from.top);
                // A landing lower than one block below the ramp is skipped and the search
                // continues outward; any other hit ends the search in this direction whether or
                // not it is taken.
                if (Double.isNaN(land.top) || land.top < from.top - 1.0) continue;
                double dy = land.top - from.top;
                // Distance 1 is the next cell, which the normal BFS already reaches, so a first
                // hit there ends the jump search without a landing.
                if (abstand < 2 || !land.surface.track() || land.surface == Surface.START
                    || dy > 2.0 || found.containsKey(key(lx, lz)) || found.size() >= MOST) break;
                found.put(key(lx, lz), land); ring.add(new int[]{lx, lz});
                break;
            }
    }

    /**
     * Vermisst einen Loop an den festen Blöcken darüber: Radius, Breite und je Winkel Abstand
     * und seitlicher Versatz. {@code null}, wenn dort kein Loop gebaut ist.
     */
    static Track.Loop measure(Probe p, Track.Loop loop) {
        // The centre is placed half the reach ahead of the loop entry along its direction.
        double reach = loop.radius() - 2.0;
        double cx = loop.x() + loop.dx() * reach / 2.0;
        double cz = loop.z() + loop.dz() * reach / 2.0;
        double y = loop.y();
        double sideX = -loop.dz();
        double sideZ = loop.dx();

        // Höhe der Decke über der Mitte des Loops
        int half = (int) Math.ceil(loop.half()) + 1;
        double ceiling = 0.0;
        for (int s = -half; s <= half; s++) {
            int bx = (int) Math.floor(cx + sideX * s);
            int bz = (int) Math.floor(cz + sideZ * s);
            for (int hy = (int) Math.floor(y) + 3; hy < y + 100.0; hy++)
                if (p.solid(bx, hy, bz)) {
                    ceiling = Math.max(ceiling, hy - y);
                    break;
                }
        }
        // A ceiling under six blocks above the road is taken to mean no loop is built there.
        if (ceiling < 6.0) return null;

        double radius = ceiling / 2.0;
        double cy = y + radius;
        int steps = 72;
        int width = (int) Math.ceil(Math.max(loop.half() + 2.0, radius * 1.2));
        double[] dist = new double[steps];
        double[] offset = new double[steps];
        boolean[] found = new boolean[steps];
        double widthSum = 0.0;
        int hits = 0;
        for (int a = 0; a < steps; a++) {
            double angle = 2 * Math.PI * a / steps;
            double sin = Math.sin(angle);
            // Angle 0 points straight down (cos -1), so the sweep starts at the floor and goes
            // forward and up around the loop.
            double cos = -Math.cos(angle);
            // je Querversatz der Abstand zur ersten festen Wand auf dem Strahl
            double[] row = new double[2 * width + 1];
            for (int s = -width; s <= width; s++) {
                row[s + width] = Double.NaN;
                for (double r = 0.55 * radius; r <= 1.5 * radius; r += 0.25) {
                    double py = cy + cos * r;
                    // Rays are stopped before reaching the road surface so the floor is not taken
                    // for the loop wall.
                    if (py <= y + 0.6) break;
                    double px = cx + loop.dx() * sin * r + sideX * s;
                    double pz = cz + loop.dz() * sin * r + sideZ * s;
                    if (p.solid((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz))) {
                        row[s + width] = r;
                        break;
                    }
                }
            }
            // längstes zusammenhängendes Stück Wand
            int runStart = -1, runLength = 0;
            for (int i = 0; i < row.length; i++) {
                if (Double.isNaN(row[i])) continue;
                int end;
                for (end = i; end + 1 < row.length && !Double.isNaN(row[end + 1])
                        && Math.abs(row[end + 1] - row[end]) < 1.5; end++) {}
                if (end - i + 1 > runLength) {
                    runLength = end - i + 1;
                    runStart = i;
                }
                i = end;
            }
            if (runLength >= 2) {
                double[] run = Arrays.copyOfRange(row, runStart, runStart + runLength);
                Arrays.sort(run);
                // The median of the run keeps single stray hits from moving the distance.
                dist[a] = run[run.length / 2];
                offset[a] = runStart + (runLength - 1) / 2.0 - width;
                found[a] = true;
                widthSum += runLength / 2.0;
                hits++;
            }
        }
        // At least 70 % of the 72 angles, i.e. 51, must hit a wall; this also ensures first and
        // last below exist, so their scans cannot run off the array.
        if (hits < steps * 0.7) return null;

        // Lücken füllen: innen linear, an den Enden mit dem nächsten Wert
        int first;
        for (first = 0; !found[first]; first++) {}
        int last;
        for (last = steps - 1; !found[last]; last--) {}
        for (int a = 0; a < steps; a++) {
            if (found[a]) continue;
            if (a >= first && a <= last) {
                int before;
                for (before = a - 1; !found[before]; before--) {}
                int after;
                for (after = a + 1; !found[after]; after++) {}
                double t = (double) (a - before) / (after - before);
                dist[a] = dist[before] + (dist[after] - dist[before]) * t;
                offset[a] = offset[before] + (offset[after] - offset[before]) * t;
            } else {
                int near = a < first ? first : last;
                dist[a] = dist[near];
                offset[a] = offset[near];
            }
        }
        return new Track.Loop(cx, y, cz, loop.dx(), loop.dz(), radius, widthSum / hits,
            even(dist), even(offset), true);
    }

    /** Gleitender Mittelwert über fünf Werte. */
    private static double[] even(double[] values) {
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            double sum = 0.0;
            int count = 0;
            for (int k = -2; k <= 2; k++)
                if (i + k >= 0 && i + k < values.length) {
                    sum += values[i + k];
                    count++;
                }
            // At the ends fewer than five values are averaged, so count is between 3 and 5 and
            // never zero.
            out[i] = sum / count;
        }
        return out;
    }

    /** Spalte aus dem Cache oder von der Probe; ungeladene Spalten werden nicht gemerkt. */
    private static Column look(Probe p, Map<Long, Column> cache, int x, int z, double hint) {
        long k = key(x, z);
        Column cached = cache.get(k);
        if (cached != null) return cached;
        Column probed = p.column(x, z, hint);
        // UNLOADED is returned but never cached, so a later scan retries the column once its chunk
        // is loaded; every other result, including null turned into EMPTY, is cached under its
        // key.
        if (probed == Column.UNLOADED) return probed;
        Column col = probed == null ? Column.EMPTY : probed;
        cache.put(k, col);
        return col;
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32; masking z keeps a negative z from
        // sign-extending over x. Callers unpack with (int) (k >> 32) and (int) k, so both halves
        // round-trip for any int pair, e.g. (-1, 2) gives 0xFFFFFFFF00000002.
        return (long) x << 32 | z & 0xffffffffL;
    }
}
