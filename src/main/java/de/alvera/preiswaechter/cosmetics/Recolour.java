/*
 * Clusters the colours of a piece in OKLab space so that a palette can repaint each cluster. `of`
 * counts opaque pixel colours plus weighted bonus colours, seeds up to five centres, refines them
 * with weighted K-means, merges close or light clusters and orders the rest by mass; `designed`
 * instead makes every colour of each area a centre tied to that area's group. Both fill the same
 * parallel arrays: `groupOf` per centre, `mainOf`, `colours` and `shares` per group. A `Painter`
 * reads those arrays, sends each pixel to its nearest centre and shifts it by `moved` towards its
 * group's palette colour, with `lab` and `rgb` converting between sRGB ints and OKLab.
 */
package de.alvera.preiswaechter.cosmetics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Colour map learned from a piece's pixels.
 *
 * <p>The original colour distribution is kept as weighted K-means centroids in the OKLab colour
 * space. A palette indexed by group repaints the colours nearest to each centroid.
 */
public final class Recolour {
    /** The most centroids learned from a piece's pixels. */
    public static final int MOST = 5;
    /**
     * Weight on the lightness difference in learned-map distances, so a lightness gap of 0.2 adds
     * only 0.0025 to the squared distance while the same a/b gap adds 0.04.
     */
    private static final double LIGHTNESS = 0.25;
    /**
     * Two centroids closer than this Euclidean gap are merged.
     */
    private static final double SAME = 0.085;
    /**
     * Fraction of the total weight below which a cluster is merged into its nearest neighbour,
     * e.g. under 25 when the total is 1000.
     */
    private static final double SMALL = 0.025;
    /**
     * Lightness weight for designed maps; `Painter` also compares against it to tell a designed
     * map from a learned one.
     */
    private static final double DESIGNED_LIGHTNESS = 0.45;
    /**
     * OKLab centres; learned maps have one per group, designed maps one per area colour.
     */
    private final double[][] centres;
    /**
     * Indexed by centre, giving the palette group that centre belongs to.
     */
    private final int[] groupOf;
    /**
     * Both indexed by group: `mainOf` is the index of the group's main centre, `colours` the
     * group's main RGB.
     */
    private final int[] mainOf, colours;
    /**
     * Fraction of the total weight held by each group.
     */
    private final double[] shares;
    /**
     * Lightness weight used by `nearestCentre` for this map.
     */
    private final double lightness;
    /**
     * Every centre becomes its own group and is its own main centre, so `colours` holds the
     * centres converted back to RGB.
     */
    private Recolour(double[][] centres, double[] shares) {
        this.centres = centres;
        this.shares = shares;
        lightness = LIGHTNESS;
        groupOf = new int[centres.length];
        mainOf = new int[centres.length];
        colours = new int[centres.length];
        for (int i = 0; i < centres.length; i++) {
            groupOf[i] = i;
            mainOf[i] = i;
            colours[i] = rgb(centres[i][0], centres[i][1], centres[i][2]);
        }
    }
    /**
     * Areas are laid out in order, so each area's colours take consecutive centre indexes and
     * `mainOf` points to the first of them.
     */
    private Recolour(List<Areas.Area> layout) {
        var usedCentres = new ArrayList<double[]>();
        var usedGroups = new ArrayList<Integer>();
        mainOf = new int[layout.size()];
        colours = new int[layout.size()];
        shares = new double[layout.size()];
        for (int i = 0; i < layout.size(); i++) {
            var area = layout.get(i);
            mainOf[i] = usedCentres.size();
            colours[i] = area.main() & 0xffffff;
            shares[i] = 1.0 / layout.size();
            for (var colour : area.colours()) {
                usedCentres.add(lab(colour & 0xffffff));
                usedGroups.add(i);
            }
        }
        centres = usedCentres.toArray(new double[0][]);
        groupOf = usedGroups.stream().mapToInt(Integer::intValue).toArray();
        lightness = DESIGNED_LIGHTNESS;
    }

    /** Builds one colour group per designed area, each with an equal share. */
    public static Recolour designed(List<Areas.Area> layout) {
        // A missing or empty layout falls back to the same single-centre map that `of` returns for
        // no usable pixels.
        return layout == null || layout.isEmpty() ? new Recolour(new double[][] { lab(0x808080) }, new double[] { 1 }) : new Recolour(layout);
    }
    /** The number of palette entries a piece needs. */
    public int size() { return colours.length; }
    /** The main colour of each group; for learned maps, most abundant first. */
    public int[] colours() { return colours; }
    /**
     * For learned maps the shares sum to the counted weight of the kept groups over the total;
     * designed maps give 1/n to each of n areas.
     */
    public double share(int group) { return shares[group]; }
    /** Learns up to {@link #MOST} centroids from opaque pixels and bonus colours, merging near-identical or tiny groups. */
    public static Recolour of(int[] pixels, int... bonus) {
        // Insertion order keeps sample order stable, which decides ties when picking the heaviest
        // seed.
        var weighted = new LinkedHashMap<Integer, Double>();
        double total = 0;
        for (var colour : pixels) {
            // Pixels with alpha below 16 are ignored and add nothing to the total.
            if ((colour >>> 24) < 16) continue;
            weighted.merge(colour & 0xffffff, 1.0, Double::sum);
            total++;
        }
        // Each bonus colour weighs one twentieth of the opaque pixel count, at least 1: with 400
        // opaque pixels each bonus adds 20.
        double bonusWeight = Math.max(1, total / 20);
        for (var colour : bonus) {
            weighted.merge(colour & 0xffffff, bonusWeight, Double::sum);
            total += bonusWeight;
        }
        // No opaque pixels and no bonus colours gives one fixed centre with the full share.
        if (weighted.isEmpty()) return new Recolour(new double[][] { lab(0x808080) }, new double[] { 1 });
        var centres = new double[weighted.size()][];
        var weights = new double[centres.length];
        int n = 0;
        for (var sample : weighted.entrySet()) {
            centres[n] = lab(sample.getKey());
            weights[n++] = sample.getValue();
        }
        // K never exceeds the number of distinct colours, so every seed below can be a separate
        // sample.
        int k = Math.min(MOST, centres.length);
        var groups = new double[k][];
        // The first seed is the most frequent colour.
        int heaviest = 0;
        for (int i = 1; i < weights.length; i++) if (weights[i] > weights[heaviest]) heaviest = i;
        groups[0] = centres[heaviest].clone();
        var distances = new double[weights.length];
        for (int i = 0; i < distances.length; i++) distances[i] = distance(centres[i], groups[0]);
        // Each later seed maximises its distance to the nearest existing seed times the square
        // root of its weight, favouring far colours without letting single stray pixels dominate.
        for (int g = 1; g < k; g++) {
            int furthest = -1;
            double best = -1;
            for (int i = 0; i < distances.length; i++) {
                double score = distances[i] * Math.sqrt(weights[i]);
                if (score > best) {
                    best = score;
                    furthest = i;
                }
            }
            groups[g] = centres[furthest].clone();
            for (int i = 0; i < distances.length; i++) distances[i] = Math.min(distances[i], distance(centres[i], groups[g]));
        }
        var assigned = new int[weights.length];
        var sums = new double[k];
        // The first pass is forced so every sample gets an assignment; afterwards the loop stops
        // as soon as no sample changes group, or after 16 passes.
        for (int pass = 0; pass < 16; pass++) {
            boolean moved = assign(centres, groups, assigned, pass == 0);
            groups = means(centres, weights, assigned, groups, sums);
            if (!moved && pass > 0) break;
        }
        var merged = new ArrayList<double[]>();
        var mass = new ArrayList<Double>();
        for (int i = 0; i < groups.length; i++) {
            merged.add(groups[i]);
            mass.add(sums[i]);
        }
        // Repeatedly merges the closest pair that is either within SAME or has a side lighter than
        // SMALL of the total, until no pair qualifies or one cluster remains.
        while (merged.size() > 1) {
            int first = -1, second = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < merged.size(); i++) for (int j = i + 1; j < merged.size(); j++) {
                double gap = Math.sqrt(distance(merged.get(i), merged.get(j)));
                boolean child = Math.min(mass.get(i), mass.get(j)) < total * SMALL;
                if ((gap < SAME || child) && gap < best) {
                    best = gap;
                    first = i;
                    second = j;
                }
            }
            // No qualifying pair left, so the remaining clusters are kept.
            if (first < 0) break;
            double left = mass.get(first), right = mass.get(second);
            var a = merged.get(first);
            var b = merged.get(second);
            // Mass-weighted average of the two centroids; the floor only guards division when both
            // masses are zero.
            double weight = Math.max(1e-9, left + right);
            merged.set(first, new double[] { (a[0] * left + b[0] * right) / weight, (a[1] * left + b[1] * right) / weight, (a[2] * left + b[2] * right) / weight });
            mass.set(first, left + right);
            merged.remove(second);
            mass.remove(second);
        }
        var ordered = new ArrayList<Integer>();
        for (int i = 0; i < merged.size(); i++) ordered.add(i);
        // Heaviest cluster first; equal masses put the lighter colour (higher L) first.
        ordered.sort((a, b) -> {
            int heavy = Double.compare(mass.get(b), mass.get(a));
            return heavy != 0 ? heavy : Double.compare(merged.get(b)[0], merged.get(a)[0]);
        });
        var finalCentres = new double[ordered.size()][];
        var finalShares = new double[ordered.size()];
        for (int i = 0; i < finalCentres.length; i++) {
            finalCentres[i] = merged.get(ordered.get(i));
            // Share is the cluster's mass divided by all counted weight, including bonus weight.
            finalShares[i] = mass.get(ordered.get(i)) / Math.max(1e-9, total);
        }
        return new Recolour(finalCentres, finalShares);
    }
    /**
     * Reassigns each sample to its nearest group and reports whether any changed; with `forced`
     * every assignment counts as a change.
     */
    private static boolean assign(double[][] pixels, double[][] groups, int[] assigned, boolean forced) {
        boolean moved = false;
        for (int i = 0; i < pixels.length; i++) {
            int group = nearest(pixels[i], groups);
            if (forced || group != assigned[i]) {
                moved = true;
                assigned[i] = group;
            }
        }
        return moved;
    }
    /**
     * Recomputes weighted centroids and writes each group's mass into `mass`; a group with no
     * samples keeps its previous centroid.
     */
    private static double[][] means(double[][] pixels, double[] weights, int[] assigned, double[][] old, double[] mass) {
        var totals = new double[old.length][3];
        Arrays.fill(mass, 0);
        for (int i = 0; i < pixels.length; i++) {
            int group = assigned[i];
            for (int c = 0; c < 3; c++) totals[group][c] += pixels[i][c] * weights[i];
            mass[group] += weights[i];
        }
        var result = new double[old.length][];
        for (int g = 0; g < result.length; g++) result[g] = mass[g] <= 0 ? old[g] : new double[] { totals[g][0] / mass[g], totals[g][1] / mass[g], totals[g][2] / mass[g] };
        return result;
    }
    private static int nearest(double[] colour, double[][] centres) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int g = 0; g < centres.length; g++) {
            double distance = distance(colour, centres[g]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = g;
            }
        }
        return best;
    }
    /**
     * Squared OKLab distance with lightness scaled by LIGHTNESS, used only while learning.
     */
    private static double distance(double[] a, double[] b) {
        var l = (a[0] - b[0]) * LIGHTNESS;
        var aa = a[1] - b[1];
        var bb = a[2] - b[2];
        return l * l + aa * aa + bb * bb;
    }
    /**
     * Alpha is dropped, then the nearest centre's group is returned, so a designed map answers
     * with the area whose colours are closest.
     */
    public int group(int colour) { return groupOf[nearestCentre(lab(colour & 0xffffff))]; }
    /**
     * Same measure as `distance` but with this map's own lightness weight.
     */
    private int nearestCentre(double[] pixel) {
        int best = 0; double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < centres.length; i++) {
            var c = centres[i];
            var l = (pixel[0] - c[0]) * lightness;
            var a = pixel[1] - c[1];
            var b = pixel[2] - c[2];
            double distance = l * l + a * a + b * b;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
    /** Creates a painter that moves each group towards the palette's colour for it. */
    public Painter painter(int[] palette) { return new Painter(palette); }
    /** Repaints colours, caching the result per RGB value. */
    public final class Painter {
        /**
         * Per-centre OKLab colour that the centre itself should become.
         */
        private final double[][] targets;
        /**
         * Per-group flag: pixels of a flagged group are returned unchanged.
         */
        private final boolean[] same;
        /**
         * Cache from source RGB to painted RGB, shared by all calls on this painter.
         */
        private final Map<Integer, Integer> done = new HashMap<>();
        private Painter(int[] palette) {
            var wanted = centres;
            // Designed maps are recognised by their lightness weight.
            boolean designed = lightness == DESIGNED_LIGHTNESS;
            same = new boolean[Recolour.this.colours.length];
            for (int i = 0; i < same.length; i++) {
                // Only for designed maps, a group is left alone when the palette has no entry for
                // it or repeats the area's own main colour.
                same[i] = designed && (i >= palette.length || (palette[i] & 0xffffff) == Recolour.this.colours[i]);
            }
            targets = new double[wanted.length][];
            for (int i = 0; i < wanted.length; i++) {
                int group = groupOf[i];
                double[] main = wanted[mainOf[group]];
                // Groups beyond the palette's length target their own main colour.
                double[] desired = group < palette.length ? lab(palette[group] & 0xffffff) : main;
                // The main centre goes exactly to the desired colour; other centres of the group
                // keep their offset from the main one.
                targets[i] = i == mainOf[group] ? desired : moved(wanted[i], main, desired, designed);
            }
        }

        /**
         * Fully transparent pixels are returned untouched; other pixels keep their alpha and get
         * the cached or newly painted RGB.
         */
        public int paint(int colour) {
            int alpha = colour >>> 24;
            if (alpha == 0) return colour;
            int key = colour & 0xffffff;
            Integer cached = done.get(key);
            if (cached == null) {
                cached = painted(key);
                // The cache stops growing at 65536 entries; further colours are still painted,
                // only not stored.
                if (done.size() < 65536) done.put(key, cached);
            }
            return (alpha << 24) | cached;
        }

        /**
         * Each pixel is moved relative to its own nearest centre, towards that centre's target.
         */
        private int painted(int colour) {
            var source = lab(colour);
            int nearest = nearestCentre(source);
            // Only designed maps can set `same`, so learned maps repaint every pixel.
            if (same[groupOf[nearest]]) return colour;
            double[] adjusted = Recolour.moved(source, centres[nearest], targets[nearest], lightness == DESIGNED_LIGHTNESS);
            return rgb(adjusted[0], adjusted[1], adjusted[2]);
        }
    }
    /**
     * Learned-map variant: neutral main colours take the target's a/b outright and hue offsets are
     * clamped.
     */
    static double[] moved(double[] pixel, double[] main, double[] target) { return moved(pixel, main, target, false); }
    /** Moves lightness relative to the target and keeps the pixel's chroma ratio and hue offset from the main colour. */
    static double[] moved(double[] pixel, double[] main, double[] target, boolean designed) {
        // Lightness above the main colour is rescaled into the room above the target, below it
        // into the room under the target: main 0.5, target 0.7, pixel 0.6 gives 0.7 + 0.1 × 0.3 /
        // 0.5 = 0.76, pixel 0.4 gives 0.7 − 0.1 × 0.7 / 0.5 = 0.56.
        double component = pixel[0] - main[0];
        double L = component >= 0
                ? target[0] + component * (1 - target[0]) / Math.max(0.02, 1 - main[0])
                : target[0] + component * target[0] / Math.max(0.02, main[0]);
        double mainChroma = Math.hypot(main[1], main[2]);
        double pixelChroma = Math.hypot(pixel[1], pixel[2]);
        // With a nearly grey main colour no hue can be measured; designed maps add the pixel's a/b
        // offset to the target, learned maps use the target's a/b.
        if (mainChroma < 0.02) return designed ? new double[] { L, target[1] + pixel[1] - main[1], target[2] + pixel[2] - main[2] } : new double[] { L, target[1], target[2] };
        // The pixel keeps its chroma relative to the main colour, capped at 2.5 times the target's
        // chroma.
        double ratio = Math.max(0, Math.min(2.5, pixelChroma / mainChroma));
        double winding = 0;
        if (pixelChroma >= 0.01) {
            // Hue difference, wrapped into −π..π by the atan2 of its sine and cosine; pixels with
            // chroma under 0.01 keep no hue offset.
            double raw = Math.atan2(pixel[2], pixel[1]) - Math.atan2(main[2], main[1]);
            winding = Math.atan2(Math.sin(raw), Math.cos(raw));
            // Learned maps limit the offset to ±0.7 radians.
            if (!designed) winding = Math.max(-0.7, Math.min(0.7, winding));
        }
        // Scales the target's a/b by the chroma ratio, then rotates them by the hue offset.
        double a = target[1] * ratio, b = target[2] * ratio, cosine = Math.cos(winding), sine = Math.sin(winding);
        return new double[] { L, a * cosine - b * sine, a * sine + b * cosine };
    }
    /** The OKLab coordinates of an RGB int. */
    static double[] lab(int rgb) {
        // sRGB channels are linearised, mixed into cone responses, cube-rooted and mixed into L, a
        // and b.
        double red = linear(((rgb >> 16) & 0xff) / 255.0), green = linear(((rgb >> 8) & 0xff) / 255.0), blue = linear((rgb & 0xff) / 255.0);
        double long_ = Math.cbrt(0.4122214708 * red + 0.5363325363 * green + 0.0514459929 * blue);
        double medium = Math.cbrt(0.2119034982 * red + 0.6806995451 * green + 0.1073969566 * blue);
        double short_ = Math.cbrt(0.0883024619 * red + 0.2817188376 * green + 0.6299787005 * blue);
        return new double[] {
            0.2104542553 * long_ + 0.7936177850 * medium - 0.0040720468 * short_,
            1.9779984951 * long_ - 2.4285922050 * medium + 0.4505937099 * short_,
            0.0259040371 * long_ + 0.7827717662 * medium - 0.8086757660 * short_
        };
    }
    /**
     * Inverse of `lab`: the three values are cubed back to linear light, mixed into RGB and
     * encoded per channel; out-of-gamut results are clamped.
     */
    static int rgb(double L, double a, double b) {
        double l_ = L + 0.3963377774 * a + 0.2158037573 * b, m_ = L - 0.1055613458 * a - 0.0638541728 * b, s_ = L - 0.0894841775 * a - 1.2914855480 * b;
        double l = l_ * l_ * l_, m = m_ * m_ * m_, s = s_ * s_ * s_;
        int red = channel(4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s);
        int green = channel(-1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s);
        int blue = channel(-0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s);
        return (red << 16) | (green << 8) | blue;
    }
    /**
     * sRGB decoding of one channel from 0..1.
     */
    private static double linear(double value) { return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4); }
    /**
     * Clamps linear light to 0..1, applies sRGB encoding and rounds to 0..255.
     */
    private static int channel(double value) {
        value = Math.max(0, Math.min(1, value));
        double encoded = value <= 0.0031308 ? 12.92 * value : 1.055 * Math.pow(value, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0, Math.min(1, encoded)) * 255);
    }
}
