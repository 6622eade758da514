/*
 * Turns an ARGB image into one map color id and shade per pixel for a grid of MAP-pixel tiles.
 * convert runs three steps over one float RGBA buffer: resample scales the source into it, adjust
 * rewrites its colors in place, and match reads it back. For each opaque pixel, match picks the
 * nearest allowed palette color and shade in Lab space, adding dithering error to pixels not yet
 * visited. Color id 0 in the result means a transparent pixel; Picture holds the row-major results
 * and can render them back to ARGB through the palette.
 */
package de.alvera.preiswaechter.mapart;

import java.util.Set;

public final class MapArtConverter {
    public static final int MAP = 128;

    public enum Fit {
        FILL("Füllen"),
        STRETCH("Strecken");

        private final String label;

        Fit(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public enum Dither {
        NONE("Aus"),
        FLOYD("Weich"),
        ATKINSON("Fein");

        private final String label;

        Dither(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * maxSteps limits each column's height range when stairs is on; 0, which the eight-argument
     * constructor passes, means no limit.
     */
    public record Options(
            int mapsX,
            int mapsY,
            Fit fit,
            boolean stairs,
            Dither dither,
            int brightness,
            int contrast,
            int saturation,
            int maxSteps
    ) {
        public Options(
                int mapsX,
                int mapsY,
                Fit fit,
                boolean stairs,
                Dither dither,
                int brightness,
                int contrast,
                int saturation
        ) {
            this(mapsX, mapsY, fit, stairs, dither, brightness, contrast, saturation, 0);
        }
    }

    /**
     * colors and shades are row-major at y * width + x, so both need width * height entries.
     */
    public record Picture(int width, int height, int[] colors, byte[] shades) {
        public int color(int x, int y) {
            return colors[y * width + x];
        }

        public int shade(int x, int y) {
            return shades[y * width + x];
        }

        public int[] argb(MapPalette palette) {
            int[] argb = new int[colors.length];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colors[i] == 0 ? 0 : 0xFF000000 | palette.rgb(colors[i], shades[i]);
            }
            return argb;
        }
    }

    private MapArtConverter() {}

    public static Picture convert(
            int[] argb,
            int width,
            int height,
            Options options,
            MapPalette palette,
            Set<Integer> allowed
    ) {
        // Each map is MAP pixels wide, so 2 by 1 maps give a 256×128 target.
        int targetWidth = options.mapsX() * MAP;
        int targetHeight = options.mapsY() * MAP;
        float[] resampled = resample(argb, width, height, targetWidth, targetHeight, options.fit());
        adjust(resampled, options);
        return match(resampled, targetWidth, targetHeight, options, palette, allowed);
    }

    static float[] resample(int[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight, Fit fit) {
        float[] out = new float[dstWidth * dstHeight * 4];
        double scaleX = dstWidth / (double) srcWidth;
        double scaleY = dstHeight / (double) srcHeight;
        double originX = 0;
        double originY = 0;
        double regionW = dstWidth;
        double regionH = dstHeight;
        double fitW = srcWidth;
        double fitH = srcHeight;
        double marginX = 0;
        double marginY = 0;
        // FILL uses the larger scale so a centered crop of the source covers the whole target: a
        // 300×100 source into 128×128 gives max 1.28, a 100×100 crop and marginX 100. STRETCH
        // keeps the whole source and changes its aspect.
        if (fit == Fit.FILL) {
            double max = Math.max(scaleX, scaleY);
            fitW = dstWidth / max;
            fitH = dstHeight / max;
            marginX = (srcWidth - fitW) / 2;
            marginY = (srcHeight - fitH) / 2;
        }
        double stepX = fitW / regionW;
        double stepY = fitH / regionH;
        // Each output pixel averages a grid of ceil(step) samples per axis, capped at 8, so a 2.3
        // step gives 3 samples and upscaling uses a single sample.
        int samplesX = (int) Math.max(1, Math.min(8, Math.ceil(stepX)));
        int samplesY = (int) Math.max(1, Math.min(8, Math.ceil(stepY)));
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int index = (y * dstWidth + x) * 4;
                double px = x + 0.5;
                double py = y + 0.5;
                if (px < originX || px >= originX + regionW || py < originY || py >= originY + regionH) {
                    continue;
                }
                double sx = marginX + (x - originX) * stepX;
                double sy = marginY + (y - originY) * stepY;
                float sumR = 0;
                float sumG = 0;
                float sumB = 0;
                float sumA = 0;
                int count = 0;
                for (int sampleRow = 0; sampleRow < samplesY; sampleRow++) {
                    // Samples sit at the centers of equal sub-cells of the source span, clamped to
                    // the image edges.
                    int sampleY = clamp((int) (sy + (sampleRow + 0.5) * stepY / samplesY), srcHeight);
                    for (int sampleCol = 0; sampleCol < samplesX; sampleCol++) {
                        int argb = src[
                                sampleY * srcWidth + clamp((int) (sx + (sampleCol + 0.5) * stepX / samplesX), srcWidth)
                        ];
                        float alpha = (argb >>> 24) / 255f;
                        // Color is weighted by alpha so transparent source pixels do not pull the
                        // average; when every sample is transparent, RGB and alpha both stay 0.
                        sumR += ((argb >> 16) & 0xFF) * alpha;
                        sumG += ((argb >> 8) & 0xFF) * alpha;
                        sumB += (argb & 0xFF) * alpha;
                        sumA += alpha;
                        count++;
                    }
                }
                if (sumA > 0) {
                    out[index] = sumR / sumA;
                    out[index + 1] = sumG / sumA;
                    out[index + 2] = sumB / sumA;
                }
                out[index + 3] = sumA / count * 255f;
            }
        }
        return out;
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    static void adjust(float[] rgba, Options options) {
        if (options.brightness() == 0 && options.contrast() == 0 && options.saturation() == 0) {
            return;
        }
        // brightness 100 shifts every channel by 128; the contrast factor is 1 at contrast 0 and
        // about 2.95 at 50; saturation -100 makes the factor 0 and the pixel gray.
        float brightnessOffset = options.brightness() * 1.28f;
        float contrastRaw = options.contrast() * 2.55f;
        float contrastFactor = (259f * (contrastRaw + 255f)) / (255f * (259f - contrastRaw));
        float saturationFactor = 1 + options.saturation() / 100f;
        for (int i = 0; i < rgba.length; i += 4) {
            float r = contrastFactor * (rgba[i] + brightnessOffset - 128f) + 128f;
            float g = contrastFactor * (rgba[i + 1] + brightnessOffset - 128f) + 128f;
            float b = contrastFactor * (rgba[i + 2] + brightnessOffset - 128f) + 128f;
            // Saturation scales each channel's distance from the Rec. 601 luma; results are not
            // clamped here, because match clamps each pixel when it reads it.
            float luma = 0.299f * r + 0.587f * g + 0.114f * b;
            rgba[i] = luma + (r - luma) * saturationFactor;
            rgba[i + 1] = luma + (g - luma) * saturationFactor;
            rgba[i + 2] = luma + (b - luma) * saturationFactor;
        }
    }

    static Picture match(
            float[] rgba,
            int width,
            int height,
            Options options,
            MapPalette palette,
            Set<Integer> allowed
    ) {
        // Without stairs only shade 1 is offered, so every pixel comes out flat.
        int[] shadeLevels = options.stairs() ? new int[]{0, 1, 2} : new int[]{1};
        // Two passes over the palette: the first counts candidates to size the arrays, the second
        // fills them in id order, then shade order, keeping RGB for error diffusion and Lab for
        // matching.
        int count = 0;
        for (int id = 1; id < palette.size(); id++) {
            if (palette.exists(id) && allowed.contains(id)) {
                count += shadeLevels.length;
            }
        }
        int[] blockIds = new int[count];
        byte[] shades = new byte[count];
        float[] entryRgb = new float[count * 3];
        double[] entryLab = new double[count * 3];
        double[] lab = new double[3];
        int entry = 0;
        for (int id = 1; id < palette.size(); id++) {
            if (!palette.exists(id) || !allowed.contains(id)) {
                continue;
            }
            for (int shade : shadeLevels) {
                int rgb = palette.rgb(id, shade);
                blockIds[entry] = id;
                shades[entry] = (byte) shade;
                entryRgb[entry * 3] = (rgb >> 16) & 0xFF;
                entryRgb[entry * 3 + 1] = (rgb >> 8) & 0xFF;
                entryRgb[entry * 3 + 2] = rgb & 0xFF;
                MapPalette.lab(entryRgb[entry * 3], entryRgb[entry * 3 + 1], entryRgb[entry * 3 + 2], lab);
                System.arraycopy(lab, 0, entryLab, entry * 3, 3);
                entry++;
            }
        }
        int[] outColors = new int[width * height];
        byte[] outShades = new byte[width * height];
        if (count == 0) {
            return new Picture(width, height, outColors, outShades);
        }
        Dither dither = options.dither();
        int stepLimit = options.stairs() ? options.maxSteps() : 0;
        // Per column, runHeight is the running step total from shade 2 (+1) and shade 0 (-1), and
        // minHeight and maxHeight are the extremes it has reached, all starting at 0.
        int[] runHeight = new int[width];
        int[] minHeight = new int[width];
        int[] maxHeight = new int[width];
        for (int y = 0; y < height; y++) {
            // With dithering, odd rows run right to left, and dir mirrors the error kernel so it
            // always points ahead of the scan.
            boolean reversed = dither != Dither.NONE && (y & 1) == 1;
            for (int x = 0; x < width; x++) {
                int col = reversed ? width - 1 - x : x;
                int pixel = (y * width + col) * 4;
                // Pixels under half alpha keep id 0 and receive no diffused error.
                if (rgba[pixel + 3] < 128) {
                    continue;
                }
                float r = clamp255(rgba[pixel]);
                float g = clamp255(rgba[pixel + 1]);
                float b = clamp255(rgba[pixel + 2]);
                MapPalette.lab(r, g, b, lab);
                int best = 0;
                double bestDist = Double.MAX_VALUE;
                for (int e = 0; e < count; e++) {
                    // A shade that would stretch the column's range beyond stepLimit is skipped;
                    // shade 1 never moves the height, so a candidate always remains. With limit 2,
                    // run 2, max 2 and min 0, shade 2 gives 3 - 0 and is skipped, while shade 0
                    // gives 2 - 0 and stays.
                    if (stepLimit > 0) {
                        if (shades[e] == 2 && Math.max(maxHeight[col], runHeight[col] + 1) - minHeight[col] > stepLimit) {
                            continue;
                        }
                        if (shades[e] == 0 && maxHeight[col] - Math.min(minHeight[col], runHeight[col] - 1) > stepLimit) {
                            continue;
                        }
                    }
                    double dr = lab[0] - entryLab[e * 3];
                    double dg = lab[1] - entryLab[e * 3 + 1];
                    double db = lab[2] - entryLab[e * 3 + 2];
                    double dist = dr * dr + dg * dg + db * db;
                    // The strict comparison keeps the earliest entry on a tie, so lower ids and
                    // shades win.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = e;
                    }
                }
                outColors[y * width + col] = blockIds[best];
                outShades[y * width + col] = shades[best];
                if (shades[best] == 2) {
                    runHeight[col]++;
                    maxHeight[col] = Math.max(maxHeight[col], runHeight[col]);
                } else if (shades[best] == 0) {
                    runHeight[col]--;
                    minHeight[col] = Math.min(minHeight[col], runHeight[col]);
                }
                if (dither != Dither.NONE) {
                    // Error is measured in RGB between the clamped pixel and the chosen entry, not
                    // in Lab.
                    float er = r - entryRgb[best * 3];
                    float eg = g - entryRgb[best * 3 + 1];
                    float eb = b - entryRgb[best * 3 + 2];
                    int dir = reversed ? -1 : 1;
                    // Floyd–Steinberg passes on all of the error in 7, 3, 5 and 1 sixteenths; the
                    // other branch gives an eighth to each of six neighbours, dropping a quarter
                    // of it.
                    if (dither == Dither.FLOYD) {
                        spread(rgba, width, height, col + dir, y, er, eg, eb, 7 / 16f);
                        spread(rgba, width, height, col - dir, y + 1, er, eg, eb, 3 / 16f);
                        spread(rgba, width, height, col, y + 1, er, eg, eb, 5 / 16f);
                        spread(rgba, width, height, col + dir, y + 1, er, eg, eb, 1 / 16f);
                    } else {
                        float weight = 1 / 8f;
                        spread(rgba, width, height, col + dir, y, er, eg, eb, weight);
                        spread(rgba, width, height, col + 2 * dir, y, er, eg, eb, weight);
                        spread(rgba, width, height, col - dir, y + 1, er, eg, eb, weight);
                        spread(rgba, width, height, col, y + 1, er, eg, eb, weight);
                        spread(rgba, width, height, col + dir, y + 1, er, eg, eb, weight);
                        spread(rgba, width, height, col, y + 2, er, eg, eb, weight);
                    }
                }
            }
        }
        return new Picture(width, height, outColors, outShades);
    }

    private static float clamp255(float value) {
        return Math.max(0, Math.min(255, value));
    }

    private static void spread(
            float[] rgba,
            int width,
            int height,
            int x,
            int y,
            float er,
            float eg,
            float eb,
            float weight
    ) {
        // Targets are only ever on the same row or below, so y is never negative; added error may
        // push channels outside 0–255 until clamp255 reads them.
        if (x < 0 || x >= width || y >= height) {
            return;
        }
        int index = (y * width + x) * 4;
        if (rgba[index + 3] < 128) {
            return;
        }
        rgba[index] += er * weight;
        rgba[index + 1] += eg * weight;
        rgba[index + 2] += eb * weight;
    }
}
