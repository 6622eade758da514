/*
 * Reads a plan file through a visitor, counts each block id and draws the visible blocks into an
 * isometric preview, then converts the block counts into item counts with Materials.items. The
 * info callback stores the plan data and sizes the preview. Each region callback counts that
 * region and maps its progress onto the whole plan. Local state lives in one-element arrays so the
 * anonymous visitor can write to it.
 */
package de.alvera.preiswaechter.build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.ToIntFunction;

/**
 * Der Bauplan als Ganzes: Umfang, Mengen, Vorschaubild.
 */
public record PlanAnalysis(Litematic.Info info, Map<String, Long> materials, IsoPreview.Image preview) {

    public static final int PREVIEW_WIDTH = 480;
    public static final int PREVIEW_HEIGHT = 300;

    /**
     * @param color Bloeckekennung zu ARGB, {@code 0} fuer das Nichts
     */
    public static PlanAnalysis of(Path file, ToIntFunction<String> color, DoubleConsumer progress, BooleanSupplier cancel)
            throws IOException {
        var perBlock = new HashMap<String, Long>();
        var info = new Litematic.Info[1];
        var preview = new IsoPreview[1];
        var regionsDone = new int[1];

        Litematic.Visitor visitor = new Litematic.Visitor() {
            @Override
            public void info(Litematic.Info plan) {
                info[0] = plan;
                preview[0] = new IsoPreview(plan.sizeX(), plan.sizeY(), plan.sizeZ(), PREVIEW_WIDTH, PREVIEW_HEIGHT);
            }

            @Override
            public void region(Litematic.Region region) {
                // If a region arrives before any info, the preview is sized from that region's far
                // corner.
                if (preview[0] == null)
                    preview[0] = new IsoPreview(region.minX() + region.width(), region.minY() + region.height(),
                            region.minZ() + region.depth(), PREVIEW_WIDTH, PREVIEW_HEIGHT);
                // Divides by at least 1, even if info is missing or reports zero regions. Example:
                // with 4 regions and the second one half done, progress is (1 + 0.5) / 4 = 0.375.
                var regions = info[0] == null ? 1 : Math.max(1, info[0].regions());
                // Fortschritt der Region anteilig auf den ganzen Bauplan umrechnen.
                count(region, perBlock, preview[0], color, cancel,
                        fraction -> progress.accept(Math.min(1,
                                (regionsDone[0] + fraction) / regions)));
                // Counted only after the region finishes, so the fraction above refers to regions
                // already done.
                regionsDone[0]++;
            }
        };

        try (var in = Files.newInputStream(file)) {
            var name = file.getFileName().toString();
            // The check ignores case, and the last 4 characters (".nbt") are cut off to give the
            // structure name.
            if (name.toLowerCase(Locale.ROOT).endsWith(".nbt"))
                StructureNbt.read(in, name.substring(0, name.length() - 4), visitor);
            else
                Litematic.read(in, visitor);
        }
        // Without an info callback there is no plan, and the preview may be null.
        if (info[0] == null)
            throw new IOException("Kein Litematica-Bauplan");
        return new PlanAnalysis(info[0], Materials.items(perBlock), preview[0].image());
    }

    /** Zaehlt die Bloecke einer Region und zeichnet die sichtbaren ins Vorschaubild. */
    private static void count(Litematic.Region region, Map<String, Long> perBlock, IsoPreview preview,
            ToIntFunction<String> color, BooleanSupplier cancel, DoubleConsumer progress) {
        // Farbe je Palettenplatz, nicht je Block.
        var states = new int[region.palette().size()];
        // One color lookup per palette slot, so the inner loop only indexes arrays.
        for (var i = 0; i < states.length; i++)
            states[i] = color.applyAsInt(region.palette().get(i));

        var counts = new long[states.length];
        var w = region.width();
        var h = region.height();
        var d = region.depth();

        for (var y = 0; y < h; ++y) {
            if (cancel.getAsBoolean())
                throw new CancellationException();
            // Reports y / h per layer, so the value stays below 1 within this method.
            progress.accept((double) y / h);
            for (var z = 0; z < d; ++z)
                for (var x = 0; x < w; ++x) {
                    var pi = region.at(x, y, z);
                    counts[pi]++;
                    var state = states[pi];
                    // Gezeichnet wird nur, was am Rand liegt oder in +x, +y oder +z
                    // einen leeren Nachbarn hat.
                    if (state == 0 || x + 1 < w && y + 1 < h && z + 1 < d && states[region.at(x + 1, y, z)] != 0
                            && states[region.at(x, y + 1, z)] != 0 && states[region.at(x, y, z + 1)] != 0)
                        continue;
                    preview.block(region.minX() + x, region.minY() + y, region.minZ() + z, state);
                }
        }

        // Only palette entries that actually occur are added, and counts for the same id are
        // summed across regions.
        for (int i = 0; i < counts.length; ++i)
            if (counts[i] > 0)
                perBlock.merge(region.palette().get(i), counts[i], Long::sum);
    }
}
