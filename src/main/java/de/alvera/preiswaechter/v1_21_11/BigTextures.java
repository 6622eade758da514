/*
 * Paints a fixed set of procedural textures once and registers each under an identifier whose path
 * is "big/" plus a short name. make() checks a static flag, then hands one painter function per
 * texture either to paint, which samples the painter at normalized coordinates in [-1,1] with y
 * pointing up, or to paintPixels, which passes integer pixel indices. Both fill a size×size image
 * and register it under its identifier. The painters share small helpers: channel, rgb and opaque
 * pack colors, ring and segment give soft line intensities, and noise and hashInt give
 * pseudo-random values. Those helpers and the fixed-seed crater table are deterministic, so each
 * run paints the same pixels.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Prozedural gemalte Texturen, die beim ersten Aufruf von {@link #make()}
 * als dynamische Texturen registriert werden.
 */
final class BigTextures {

    /**
     * The identifiers are built during class initialization, so other code can refer to them
     * before make() has run; only make() attaches images to them.
     */
    static final class_2960 DISC = own("disc");
    static final class_2960 SUN = own("sun");
    static final class_2960 NEBULA = own("nebula");
    static final class_2960 TITAN = own("titan");
    static final class_2960 TITAN_GLOW = own("titan_glow");
    static final class_2960 TITAN_ARM = own("titan_arm");
    static final class_2960 TITAN_ARM_GLOW = own("titan_arm_glow");
    static final class_2960 SHADOW = own("shadow");
    static final class_2960 SHADOW_GLOW = own("shadow_glow");
    static final class_2960 SHADOW_BURNT = own("shadow_burnt");
    static final class_2960 SHADOW_BURNT_GLOW = own("shadow_burnt_glow");
    static final class_2960 MANDALA = own("mandala");
    static final class_2960 GEAR = own("gear");
    static final class_2960 GEAR_GLOW = own("gear_glow");
    static final class_2960 DIAL = own("dial");
    // Hintergründe: Nacht, Schnee, Lava, Blüte, Tag, Leere
    static final class_2960[] TIMES = {
        own("time_night"), own("time_snow"), own("time_lava"), own("time_blossom"),
        own("time_day"), own("time_void")
    };
    static final class_2960 SEASON_GROUND = own("season_ground");
    static final class_2960 ARCANE = own("arcane");
    static final class_2960 ARCANE_STAR = own("arcane_star");
    static final class_2960 ARCANE_RING = own("arcane_ring");
    static final class_2960 SARC_FRONT = own("sarcophagus_front");
    static final class_2960 SARC_FRONT_GLOW = own("sarcophagus_front_glow");
    static final class_2960 SARC_SIDE = own("sarcophagus_side");
    static final class_2960 SARC_SIDE_GLOW = own("sarcophagus_side_glow");
    static final class_2960 SARC_INNER = own("sarcophagus_inner");
    static final class_2960 ERROR_CHECKER = own("error_checker");
    static final class_2960 ERROR_SKIN = own("error_skin");
    static final class_2960 PAW = own("paw");
    static final class_2960 PETAL = own("gold_petal");
    static final class_2960 STORM = own("storm_cloud");
    static final class_2960 GALAXY = own("galaxy");
    static final class_2960 MOON = own("moon_red");
    static final class_2960 HEX = own("hex");
    static final class_2960 MAGIC = own("magic");
    static final class_2960 HULL = own("hull");

    /**
     * Packed 0xRRGGBB values with no alpha byte; the sarcophagus painters OR in 0xFF000000 before
     * returning them.
     */
    private static final int LAPIS = 0x1E3C9A;
    private static final int TURQUOISE = 0x2FA8A0;
    private static final int CARNELIAN = 0xB0301C;
    private static final int INK = 0x101830;

    private BigTextures() {
    }

    /**
     * Combines the fixed namespace "preiswaechter" with the path "big/" + name, so "disc" becomes
     * the path "big/disc".
     */
    private static class_2960 own(String name) {
        return class_2960.method_60655("preiswaechter", "big/" + name);
    }

    /**
     * Set once and never reset, so each texture is painted and registered at most once per run.
     */
    private static boolean painted;

    /**
     * The flag is set before any painting starts. A second call returns at once, and so does any
     * call made after a first attempt that threw part way through. The textures are then painted
     * in the fixed order written below.
     */
    static void make() {
        if (painted) return;
        painted = true;
        // A white disc whose alpha ramps linearly from 0 at r=0.97 to 1 at r=0.92. For example,
        // r=0.945 gives (0.97−0.945)/0.05 = 0.5, which channel rounds to alpha 128.
        paint(DISC, 64, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            float a = Math.max(0.0f, Math.min(1.0f, (0.97f - r) / 0.05f));
            return channel(a) << 24 | 0xFFFFFF;
        });
        paint(SUN, 128, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            // Outside the unit circle the sun is fully transparent.
            if (r > 1.0f) return 0;
            float core = noise(x * 6.0f, y * 6.0f) * 0.6f + noise(x * 13.0f + 7.0f, y * 13.0f + 3.0f) * 0.4f;
            // Heat is brightest at the center, where sqrt(1−r²) is 1, and is perturbed by two
            // noise octaves. With core=0.5 at the center, heat is 0.35+0.5 = 0.85, which gives
            // green round(90+136) = 226 and blue round(20+200·0.614) = 143.
            float heat = Math.max(0.0f, Math.min(1.0f, 0.35f + 0.5f * (float) Math.sqrt(1.0f - r * r) + 0.35f * (core - 0.5f)));
            int red = 255;
            int green = Math.round(90.0f + 160.0f * heat);
            int blue = Math.round(20.0f + 200.0f * heat * heat * heat);
            // Alpha fades to zero over the outer 0.04 of the radius, giving a soft rim.
            int alpha = Math.round(Math.max(0.0f, Math.min(1.0f, (1.0f - r) / 0.04f)) * 255.0f);
            return alpha << 24 | red << 16 | Math.min(255, green) << 8 | Math.min(255, blue);
        });
        // One lambda is shared by TITAN and TITAN_ARM, so both images come out pixel-identical. It
        // works in raw 64×64 pixel coordinates.
        PixelPainter skin = (x, y) -> {
            // ungenutzter Bereich des Skin-Layouts bleibt durchsichtig
            if (x >= 32 && y < 16) return 0;
            // Two noise octaves at low frequency make the vein pattern, and a third, offset noise
            // field acts as a jewel mask that tints red and green.
            float veins = noise(x * 0.21f, y * 0.21f) * 0.65f + noise(x * 0.5f + 9.0f, y * 0.5f) * 0.35f;
            float jewels = noise(x * 0.13f + 31.0f, y * 0.13f + 17.0f);
            float red = 0.14f + 0.45f * veins * veins + 0.30f * jewels * veins;
            float green = 0.10f + 0.30f * veins * jewels;
            float blue = 0.34f + 0.60f * veins;
            // vereinzelte helle Funkelpixel
            int speckle = hashInt(x, y) % 100;
            if (speckle < 4) {
                float prism = 0.75f + 0.25f * (speckle / 4.0f);
                red = Math.max(red, prism);
                green = Math.max(green, prism * 0.9f);
                blue = Math.max(blue, prism);
            }
            return 0xFF000000 | channel(red) << 16 | channel(green) << 8 | channel(blue);
        };
        paintPixels(TITAN, 64, skin);
        paintPixels(TITAN_ARM, 64, skin);
        // Shared by TITAN_GLOW and TITAN_ARM_GLOW. It uses the same transparent region and the
        // same vein noise frequency (0.21) as the skin lambda, so the glowing veins line up with
        // the painted ones.
        PixelPainter glow = (x, y) -> {
            if (x >= 32 && y < 16) return 0;
            // The eyes are eight pixels: rows 11 and 12 crossed with columns 9, 10, 13 and 14.
            boolean eye = (y == 11 || y == 12) && (x == 9 || x == 10 || x == 13 || x == 14);
            if (eye) return 0xFFE8FFFF;
            int heart = hashInt(x, y) % 100;
            if (heart < 4) return 0xC0FFFFFF;
            float vein = noise(x * 0.21f, y * 0.21f);
            // noise stays within [0,1], so alpha rises from 0 at vein=0.72 to at most 120 at
            // vein=1. For example, vein=0.86 gives (0.14/0.28)·120 = 60.
            if (vein > 0.72f) {
                return Math.round((vein - 0.72f) / 0.28f * 120.0f) << 24 | 0xC080FF;
            }
            return 0;
        };
        paintPixels(TITAN_GLOW, 64, glow);
        paintPixels(TITAN_ARM_GLOW, 64, glow);
        // A nearly black, fully opaque body whose channels vary only slightly with two noise
        // octaves.
        paintPixels(SHADOW, 64, (x, y) -> {
            if (x >= 32 && y < 16) return 0;
            float strata = noise(x * 0.3f, y * 0.3f) * 0.6f + noise(x * 0.9f + 5.0f, y * 0.9f) * 0.4f;
            float dirt = 0.035f + 0.05f * strata;
            return 0xFF000000
                | channel(dirt) << 16
                | channel(0.025f + 0.025f * strata) << 8
                | channel(0.06f + 0.08f * strata);
        });
        paintPixels(SHADOW_GLOW, 64, (x, y) -> {
            if (x >= 32 && y < 16) return 0;
            // Augen
            if ((y == 11 || y == 12) && (x == 9 || x == 10 || x == 13 || x == 14)) return 0xFFFF3A20;
            // feines Adernetz
            float vein = noise(x * 0.45f + 17.0f, y * 0.45f + 3.0f);
            // Only pixels where the noise is within 0.025 of 0.5 light up, which traces thin
            // contour lines of the noise field.
            return Math.abs(vein - 0.5f) < 0.025f ? 0x90A050FF : 0;
        });
        paintPixels(SHADOW_BURNT, 64, (x, y) -> {
            if (x >= 32 && y < 16) return 0;
            float ash = noise(x * 0.4f, y * 0.4f) * 0.6f + noise(x * 1.1f + 3.0f, y * 1.1f) * 0.4f;
            float cinder = 0.09f + 0.16f * ash;
            // Hash remainders 0..7 replace the ash tone with a brighter cinder value, scattering
            // light flecks across the burnt skin.
            if (hashInt(x, y) % 100 < 8) cinder = 0.32f + 0.1f * ash;
            return 0xFF000000 | channel(cinder * 1.05f) << 16
                | channel(cinder) << 8 | channel(cinder * 0.95f);
        });
        paintPixels(SHADOW_BURNT_GLOW, 64, (x, y) -> {
            if (x >= 32 && y < 16) return 0;
            // Augen, dahinter glimmende Adern mit breiterem, mattem Hof
            if ((y == 11 || y == 12) && (x == 9 || x == 10 || x == 13 || x == 14)) return 0xFFFF9040;
            float ore = noise(x * 0.38f + 11.0f, y * 0.38f + 5.0f);
            // The two bands are nested: within 0.04 of the 0.5 contour the pixel is an opaque
            // core, and between 0.04 and 0.07 it is a half-transparent halo. The halo test runs
            // second, so it only catches pixels the core test missed.
            if (Math.abs(ore - 0.5f) < 0.04f) return 0xFFFF7020;
            if (Math.abs(ore - 0.5f) < 0.07f) return 0x80FF4010;
            return 0;
        });
        // White with the pattern carried only in alpha. Features are combined with Math.max, so
        // the order in which they are drawn never changes the result.
        paint(MANDALA, 256, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            if (r > 1.0f) return 0;
            // atan2 yields (−π, π]; adding π shifts the angle into (0, 2π], so the angular cell
            // indices below start at 0.
            double a = Math.atan2(y, x) + 3.141592653589793;
            float img = Math.max(Math.max(0.0f, ring(r, 0.985f, 0.006f)), ring(r, 0.955f, 0.004f));
            // unterbrochenes Band
            if (r > 0.905f && r < 0.93f) {
                // The circle is split into 24 cells. Cells whose index mod 3 equals 2 are skipped,
                // and the margins at fr<0.08 and fr>0.92 leave gaps, so the band shows pairs of
                // dashes separated by blanks.
                double s = a / 6.283185307179586 * 24.0;
                float fr = (float) (s - Math.floor(s));
                if ((int) s % 3 != 2 && fr > 0.08f && fr < 0.92f) img = Math.max(img, 0.9f);
            }
            // Skalenstriche, jeder achte lang
            if (r > 0.845f && r < 0.885f) {
                // There are 96 ticks, and every 8th one is major, giving 12 long ones. Minor ticks
                // need r>0.862 as well, so they start farther out and look shorter. Major ticks
                // are also twice as wide: 0.18 against 0.09 of a cell.
                double s = a / 6.283185307179586 * 96.0;
                float fr = (float) (s - Math.floor(s));
                boolean major = (int) s % 8 == 0;
                if (Math.abs(fr - 0.5f) < (major ? 0.18f : 0.09f) && (major || r > 0.862f)) {
                    img = Math.max(img, major ? 1.0f : 0.7f);
                }
            }
            img = Math.max(img, ring(r, 0.82f, 0.004f));
            // Glyphenband
            if (r > 0.72f && r < 0.79f) {
                // There are 40 angular cells. The hash of each cell with the constant 3 selects
                // strokes through bits 1, 2, 4 and 8: a centered radial bar, a short tangential
                // bar at r=0.755, and two offset half-bars. All of this only applies inside the
                // band 0.72<r<0.79.
                double s = a / 6.283185307179586 * 40.0;
                int cell = (int) s;
                float fr = (float) (s - cell);
                int h = hashInt(cell, 3);
                float m = 0.0f;
                if ((h & 1) != 0 && Math.abs(fr - 0.5f) < 0.06f) m = 1.0f;
                if ((h & 2) != 0 && Math.abs(r - 0.755f) < 0.006f && fr > 0.25f && fr < 0.75f) m = 1.0f;
                if ((h & 4) != 0 && Math.abs(fr - 0.28f) < 0.05f && r > 0.75f) m = 1.0f;
                if ((h & 8) != 0 && Math.abs(fr - 0.72f) < 0.05f && r < 0.76f) m = 1.0f;
                img = Math.max(img, m);
            }
            img = Math.max(img, ring(r, 0.695f, 0.005f));
            // Hexagramm mit Sechseck und Kreisen an den Ecken
            float[] hx = new float[6];
            float[] hy = new float[6];
            for (int k = 0; k < 6; k++) {
                double t = 1.5707963267948966 + k * 3.141592653589793 / 3.0;
                hx[k] = 0.66f * (float) Math.cos(t);
                hy[k] = 0.66f * (float) Math.sin(t);
            }
            for (int k = 0; k < 6; k++) {
                // Joining vertex k to k+2 draws the two interlaced triangles of the hexagram.
                // Joining k to k+1 draws the surrounding hexagon at 0.7 intensity, and a small
                // ring of radius 0.045 marks each vertex.
                img = Math.max(img, segment(x, y, hx[k], hy[k], hx[(k + 2) % 6], hy[(k + 2) % 6], 0.006f));
                img = Math.max(img, 0.7f * segment(x, y, hx[k], hy[k], hx[(k + 1) % 6], hy[(k + 1) % 6], 0.004f));
                img = Math.max(img, ring((float) Math.sqrt((x - hx[k]) * (x - hx[k]) + (y - hy[k]) * (y - hy[k])), 0.045f, 0.005f));
            }
            img = Math.max(img, ring(r, 0.36f, 0.005f));
            img = Math.max(img, ring(r, 0.33f, 0.003f));
            // Speichen im Kern
            if (r > 0.12f && r < 0.33f) {
                double s = a / 6.283185307179586 * 12.0;
                // Multiplying the angular offset by r and by 0.52 (close to 2π/12) turns it into
                // an approximate arc distance, so the 12 spokes keep a constant width from r=0.12
                // out to r=0.33.
                if (Math.abs((float) (s - Math.floor(s)) - 0.5f) * r * 0.52f < 0.004f) img = Math.max(img, 0.8f);
            }
            img = Math.max(img, ring(r, 0.1f, 0.006f));
            img = Math.max(img, r < 0.035f ? 1.0f : 0.0f);
            // A faint floor of 0.04 plus 0.07·r² keeps the whole disc slightly visible, from 0.04
            // at the center to 0.11 at the rim.
            img = Math.max(img, 0.04f + 0.07f * r * r);
            return Math.round(Math.min(1.0f, img) * 255.0f) << 24 | 0xFFFFFF;
        });
        // GEAR and GEAR_GLOW come from the same gear function, so the glow outline traces exactly
        // the filled shape.
        paint(GEAR, 128, (x, y) -> gear(x, y, false));
        paint(GEAR_GLOW, 128, (x, y) -> gear(x, y, true));
        paint(DIAL, 256, BigTextures::dial);
        paintPixels(SEASON_GROUND, 64, BigTextures::seasonGround);
        paint(MOON, 256, BigTextures::moon);
        paint(GALAXY, 512, BigTextures::galaxy);
        paint(STORM, 128, BigTextures::storm);
        paint(ARCANE, 512, BigTextures::arcane);
        paint(PETAL, 64, BigTextures::petal);
        // Pink-Schwarz-Karo als Fehlertextur
        final int pink = 0xFFF800F8;
        final int black = 0xFF000000;
        paintPixels(ERROR_CHECKER, 16, (px, py) ->
            ((px < 8) != (py < 8)) ? black : pink);
        // Uses 4×4-pixel checker cells. The three transparent rectangles are the parts of the
        // 64×64 layout that the error skin leaves out.
        paintPixels(ERROR_SKIN, 64, (px, py) -> {
            // ungenutzte Bereiche des Skin-Layouts bleiben durchsichtig
            boolean unused = (py >= 0 && py < 16 && px >= 32)
                || (py >= 32 && py < 48 && px < 56)
                || (py >= 48 && (px < 16 || px >= 48));
            if (unused) return 0;
            return ((px / 4 + py / 4) % 2 == 0) ? black : pink;
        });
        paint(SARC_FRONT, 256, (x, y) -> {
            // Stretching [-1,1] to x∈[-0.8,0.8] and y∈[-1.7,1.7] matches the frame test 0.8−|x|,
            // 1.7−|y| inside sarcophagusFront. The glow variant uses the same scaling so the two
            // layers align.
            float gx = x * 0.8f, gy = y * 1.7f;
            return sarcophagusFront(gx, gy, false);
        });
        paint(SARC_FRONT_GLOW, 256, (x, y) -> {
            float gx = x * 0.8f, gy = y * 1.7f;
            return sarcophagusFront(gx, gy, true);
        });
        paint(SARC_SIDE, 128, (x, y) -> {
            // The side uses the narrower half-width of 0.6 that sarcophagusSide frames against.
            float gx = x * 0.6f, gy = y * 1.7f;
            return sarcophagusSide(gx, gy, false);
        });
        paint(SARC_SIDE_GLOW, 128, (x, y) -> {
            float gx = x * 0.6f, gy = y * 1.7f;
            return sarcophagusSide(gx, gy, true);
        });
        paint(SARC_INNER, 64, (x, y) -> {
            // dunkler Grund mit Hieroglyphen
            float hg = hieroglyphs(x * 0.6f, y * 1.7f, 0.16f, 0.16f, 77);
            float base = 0.10f + 0.04f * noise(x * 6.0f, y * 6.0f);
            return 0xFF000000
                | rgb(base + 0.25f * hg, base * 0.75f + 0.18f * hg, base * 0.45f + 0.05f * hg);
        });
        // Pfotenabdruck: Ballen und vier Zehen, weiß auf durchsichtig
        paint(PAW, 64, (x, y) -> {
            // The pad is an ellipse centered at y=−0.28 with semi-axes sqrt(0.1296)=0.36 and
            // sqrt(0.09)=0.3. d is 1 at its center and 0 on its edge.
            float d = 1.0f - (x * x / 0.1296f + (y + 0.28f) * (y + 0.28f) / 0.09f);
            for (float[] t : new float[][]{{-0.45f, 0.16f}, {-0.17f, 0.46f},
                    {0.17f, 0.46f}, {0.45f, 0.16f}}) {
                // Each toe is a circle of radius 0.15. Taking the maximum merges the toes with the
                // pad into one field.
                float e = (float) Math.hypot(x - t[0], y - t[1]) / 0.15f;
                d = Math.max(d, 1.0f - e * e);
            }
            // Alpha is full wherever d≥0.25 and fades linearly to zero at the shape boundary, so
            // the edges come out soft.
            return channel(Math.min(1.0f, Math.max(0.0f, d) / 0.25f)) << 24 | 0xFFFFFF;
        });
        paint(ARCANE_STAR, 256, BigTextures::arcaneStar);
        paint(ARCANE_RING, 512, BigTextures::arcaneRing);
        paint(TIMES[0], 64, (x, y) -> {
            float s = noise(x * 3.0f + 5.0f, y * 3.0f);
            float r = 0.02f + 0.04f * s, g = 0.03f + 0.05f * s;
            float b = 0.12f + 0.14f * (1.0f - y) / 2.0f + 0.08f * s; // Horizont heller
            // (x+1)·32 turns a 64-pixel sample coordinate back into its pixel index: pixel 10 has
            // x=(10.5/64)·2−1, which gives 10.5, truncated to 10. Each star is therefore exactly
            // one pixel, and hash remainders below 3 become stars.
            if (hashInt((int) ((x + 1) * 32), (int) ((y + 1) * 32)) % 100 < 3) { // Sterne
                r = g = b = 0.9f;
            }
            // The moon is a disc of radius 0.20 centered at (0.4, 0.45), painted after the stars
            // so it covers any star behind it.
            if ((float) Math.hypot(x - 0.4f, y - 0.45f) < 0.20f) { // Mond
                float moon = 0.75f + 0.2f * noise(x * 9.0f, y * 9.0f);
                r = g = moon; b = moon * 1.05f;
            }
            return opaque(r, g, b);
        });
        paint(TIMES[1], 64, (x, y) -> {
            float drift = 0.62f;
            float n = noise(x * 2.5f, y * 2.5f + 7.0f);
            // The base brightness rises toward the top through (y+1)/2 and is modulated by noise.
            float c = drift + 0.18f * n + 0.1f * (y + 1.0f) / 2.0f;
            if (y < -0.35f) c = 0.9f + 0.08f * noise(x * 6.0f, y * 6.0f); // Schneeboden
            // Mixing x and y into each noise argument makes the bright streaks run diagonally. The
            // snow floor above can still receive a streak, because this test runs after it.
            if (noise((x + y * 0.6f) * 14.0f, (x - y) * 2.0f) > 0.78f) c = Math.min(1.0f, c + 0.25f); // Schneeschlieren
            return opaque(c * 0.95f, c * 0.98f, c);
        });
        paint(TIMES[2], 64, (x, y) -> {
            float heat = noise(x * 4.0f + 3.0f, y * 4.0f), fine = noise(x * 9.0f, y * 9.0f + 11.0f);
            // Ember is 1 exactly on the heat=0.5 contour and drops linearly to 0 at a distance of
            // 0.07. For example, heat=0.535 gives 0.5.
            float ember = Math.abs(heat - 0.5f) < 0.07f
                ? 1.0f - Math.abs(heat - 0.5f) / 0.07f : 0.0f; // glühende Adern
            ember = Math.max(ember, 0.25f * fine);
            return opaque(0.12f + 0.88f * ember, 0.04f + 0.5f * ember * ember,
                0.02f + 0.10f * ember * ember);
        });
        paint(TIMES[3], 64, (x, y) -> {
            float n = noise(x * 3.0f + 1.0f, y * 3.0f + 4.0f), d = noise(x * 8.0f + 9.0f, y * 8.0f);
            float r = 0.62f, g = 0.78f, b = 0.95f;
            // Where the weighted noise sum passes 0.62, the sky blue is replaced by a pink bloom
            // tone scaled by the fine noise.
            if (n + 0.25f * d > 0.62f) { // Blütenflecken
                float bloom = 0.8f + 0.2f * d;
                r = 0.98f * bloom; g = 0.70f * bloom; b = 0.82f * bloom;
            }
            return opaque(r, g, b);
        });
        paint(TIMES[4], 64, (x, y) -> {
            float cloud = noise(x * 2.2f + 3.0f, y * 3.5f);
            float r = 0.35f + 0.15f * (1.0f - y) / 2.0f, g = 0.60f + 0.15f * (1.0f - y) / 2.0f, b = 0.98f;
            if (cloud > 0.60f) {
                // Wool rises from 0 at cloud=0.6 to 1 at 0.75, and each channel is blended that
                // far toward white.
                float wool = Math.min(1.0f, (cloud - 0.6f) / 0.15f);
                r += (1.0f - r) * wool; g += (1.0f - g) * wool; b += (1.0f - b) * wool;
            }
            // The sun is a disc of radius 0.17 at (−0.45, 0.5); it overrides clouds because it is
            // tested last.
            if (Math.hypot(x + 0.45f, y - 0.5f) < 0.17f) { // Sonne
                r = 1.0f; g = 0.97f; b = 0.75f;
            }
            return opaque(r, g, b);
        });
        paint(TIMES[5], 64, (x, y) -> {
            float n = noise(x * 2.0f + 13.0f, y * 2.0f + 3.0f), f = noise(x * 5.0f, y * 5.0f + 1.0f);
            // v is zero wherever the blended noise stays at or below 0.35, leaving dark gaps. For
            // example, a blend of 0.6 gives (0.6−0.35)·1.6 = 0.4.
            float v = Math.max(0.0f, n * 0.6f + f * 0.4f - 0.35f) * 1.6f;
            float r = 0.02f + 0.45f * v, g = 0.01f + 0.12f * v, b = 0.05f + 0.60f * v;
            // Adding 7 to the hash input gives a star pattern different from TIMES[0]; remainders
            // below 2 become stars.
            if (hashInt((int) ((x + 1) * 32) + 7, (int) ((y + 1) * 32)) % 100 < 2) { // Sterne
                r = g = b = 0.95f;
            }
            return opaque(r, g, b);
        });
        // Wabenmuster in einer Scheibe
        paint(HEX, 128, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            if (r > 1.0f) return 0;
            // hexEdge is 1 on a cell border. Mapping 0.86..0.96 to 0..1 keeps only a thin line
            // near each border, and scaling the coordinates by 7 fits about seven cells across the
            // radius.
            float edge = Math.min(1.0f, Math.max(0.0f, (hexEdge(x * 7.0f, y * 7.0f) - 0.86f) / 0.1f));
            // The web gets brighter toward the rim through 0.3+0.7·r², and an outer ring at
            // r=0.965 closes the disc.
            float alpha = Math.max(edge * (0.3f + 0.7f * r * r) * 0.85f, ring(r, 0.965f, 0.03f));
            return channel(Math.min(1.0f, alpha)) << 24 | 0xFFFFFF;
        });
        // Zauberkreis: Ringe, Glyphenband, Siebenstern, Kreise und Dreieck
        paint(MAGIC, 256, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            if (r > 1.0f) return 0;
            double a = Math.atan2(y, x);
            float img = ring(r, 0.965f, 0.014f);
            img = Math.max(img, ring(r, 0.915f, 0.008f));
            img = Math.max(img, ring(r, 0.785f, 0.011f));
            img = Math.max(img, ring(r, 0.470f, 0.010f));
            img = Math.max(img, ring(r, 0.430f, 0.006f));
            img = Math.max(img, ring(r, 0.140f, 0.012f));
            // The same cell scheme as the mandala's glyph band, but with 48 cells, hash constant 7
            // and the band at 0.81..0.89.
            if (r > 0.81f && r < 0.89f) { // Glyphenband
                double s = (a + 3.141592653589793) / 6.283185307179586 * 48.0;
                int cell = (int) s;
                float fr = (float) (s - cell);
                int h = hashInt(cell, 7);
                float m = 0.0f;
                if ((h & 1) != 0 && Math.abs(fr - 0.5f) < 0.07f) m = 1.0f;
                if ((h & 2) != 0 && Math.abs(r - 0.850f) < 0.008f && fr > 0.2f && fr < 0.8f) m = 1.0f;
                if ((h & 4) != 0 && Math.abs(fr - 0.25f) < 0.06f && r > 0.84f) m = 1.0f;
                if ((h & 8) != 0 && Math.abs(fr - 0.75f) < 0.06f && r < 0.86f) m = 1.0f;
                img = Math.max(img, m);
            }
            // Siebenstern
            for (int k = 0; k < 7; k++) {
                // Connecting each of seven points on radius 0.775 to the point three steps ahead
                // draws a seven-pointed star. Cosine and sine are periodic, so k+3 needs no
                // wrap-around.
                double t = Math.PI / 2.0 + k * 2 * Math.PI / 7.0;
                double t2 = Math.PI / 2.0 + (k + 3) * 2 * Math.PI / 7.0;
                img = Math.max(img, segment(x, y,
                    0.775f * (float) Math.cos(t), 0.775f * (float) Math.sin(t),
                    0.775f * (float) Math.cos(t2), 0.775f * (float) Math.sin(t2), 0.009f));
            }
            // One small ring of radius 0.055 sits on each of the seven directions at distance
            // 0.62.
            for (int k = 0; k < 7; k++) { // kleine Kreise
                double t = Math.PI / 2.0 + k * 2 * Math.PI / 7.0;
                float cx = 0.62f * (float) Math.cos(t), cy = 0.62f * (float) Math.sin(t);
                img = Math.max(img, ring((float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)), 0.055f, 0.008f));
            }
            // Dreieck im Kern
            for (int k = 0; k < 3; k++) {
                // Starting at −π/2 puts one triangle vertex at the bottom. Its vertices lie on
                // radius 0.430, which is also the radius of a ring drawn above.
                double t = -Math.PI / 2.0 + k * 2 * Math.PI / 3.0;
                double t2 = -Math.PI / 2.0 + (k + 1) * 2 * Math.PI / 3.0;
                img = Math.max(img, segment(x, y,
                    0.430f * (float) Math.cos(t), 0.430f * (float) Math.sin(t),
                    0.430f * (float) Math.cos(t2), 0.430f * (float) Math.sin(t2), 0.008f));
            }
            // The background glow is 0.16·(1−r), plus 0.10 everywhere inside r<0.97, so the space
            // between the lines is faintly filled.
            return channel(Math.min(1.0f, Math.max(img, 0.16f * (1.0f - r) + (r < 0.97f ? 0.10f : 0.0f)))) << 24 | 0xFFFFFF;
        });
        // Rumpfplatten im 8er-Raster mit Nähten und vereinzelten Flecken
        paintPixels(HULL, 64, (x, y) -> {
            // Each 8×8 plate takes one hash, so all its pixels share the base shade 0.80 +
            // 0.12·cell/100, which ranges from 0.80 to about 0.92.
            int cell = hashInt(x / 8 + 31, y / 8 + 7) % 100;
            float s = 0.80f + 0.12f * cell / 100.0f;
            // Pixel columns and rows 0, 8, 16 … 56 are seams, so every plate has a dark line on
            // its left and top edges.
            if (x % 8 == 0 || y % 8 == 0) s *= 0.80f; // Naht zwischen den Platten
            // Plates whose hash falls below 22 get a darker stripe across their rows 3 and 4.
            if (cell < 22 && y % 8 >= 3 && y % 8 <= 4) s *= 0.72f; // Streifen
            int sparkle = hashInt(x * 7 + 3, y * 13 + 1) % 100;
            // A per-pixel hash darkens remainders 0..4 and brightens 5..7, capping the brightened
            // value at 1.
            if (sparkle < 5) s *= 0.62f; else if (sparkle < 8) s = Math.min(1.0f, s * 1.12f);
            return 0xFF000000 | channel(s * 0.95f) << 16 | channel(s * 0.97f) << 8 | channel(s);
        });
        paint(NEBULA, 64, (x, y) -> {
            float cloud = noise(x * 3.0f + 11.0f, y * 3.0f) * 0.6f + noise(x * 7.0f, y * 7.0f + 5.0f) * 0.4f;
            // Alpha falls off with the radius and is shaped by cloud noise, and the −0.15 offset
            // cuts away faint areas. For example, r=0.5 with cloud=0.5 gives 0.5·0.9−0.15 = 0.3.
            float a = (1.0f - (float) Math.sqrt(x * x + y * y)) * (0.3f + 1.2f * cloud) - 0.15f;
            return Math.round(Math.min(1.0f, Math.max(0.0f, a)) * 255.0f) << 24 | 0xFFFFFF;
        });
    }

    // Malt über Koordinaten in [-1,1] (y nach oben) und registriert die Textur.
    private static void paint(class_2960 id, int size, Painter painter) {
        // Each pixel is sampled at its center: with size 64, px=0 maps to x≈−0.984 and py=0 maps
        // to y≈+0.984, so the top row of the image is the top of the [-1,1] square. The first
        // constructor argument supplies a label made of "ChronoKit " and the identifier's path.
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false);
        class_1011 image = texture.method_4525();
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                image.method_61941(px, py, painter.at((px + 0.5f) / size * 2.0f - 1.0f, 1.0f - (py + 0.5f) / size * 2.0f));
            }
        }
        // method_4524 is called only after every pixel has been written, and registration through
        // method_4616 comes last, so the registered texture already holds the finished image.
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    // Malt pixelweise über ganzzahlige Koordinaten und registriert die Textur.
    private static void paintPixels(class_2960 id, int size, PixelPainter painter) {
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false);
        class_1011 image = texture.method_4525();
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Unlike paint, this passes raw pixel indices 0..size−1 with y counting downward,
                // which suits layouts described in pixels.
                image.method_61941(px, py, painter.at(px, py));
            }
        }
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    /**
     * Clamps each component to [0,1] and packs it into 8 bits, leaving the alpha byte zero. For
     * example, rgb(1.2, 0.5, −0.1) gives 0xFF8000, since 0.5·255 = 127.5 rounds to 128.
     */
    private static int rgb(float r, float g, float b) {
        return Math.round(Math.min(1.0f, Math.max(0.0f, r)) * 255.0f) << 16
            | Math.round(Math.min(1.0f, Math.max(0.0f, g)) * 255.0f) << 8
            | Math.round(Math.min(1.0f, Math.max(0.0f, b)) * 255.0f);
    }

    private static int gold(float x, float y, float shade) {
        // The shade factor scales all three channels, and a small noise term of up to 0.06 varies
        // the tone. Shades above 1 brighten, and rgb clamps any overflow to 255.
        float n = 0.06f * noise(x * 14.0f, y * 14.0f);
        return rgb((0.93f + n) * shade, (0.72f + n) * shade, (0.26f + n * 0.5f) * shade);
    }

    // Hieroglyphen-Zeile: prozedurale Glyphen (Kreise, Wellen, Augen, Strichgruppen) in Zellen.
    private static float hieroglyphs(float x, float y, float cw, float ch, int seed) {
        // Math.floor keeps cells correct for negative coordinates, so u and v always lie in [0,1)
        // inside the cell.
        int cellX = (int) Math.floor(x / cw), cellY = (int) Math.floor(y / ch);
        float u = (x / cw - cellX), v = (y / ch - cellY);
        // Mixing the seed into both hash arguments gives a different glyph arrangement for each
        // seed over the same grid.
        int h = hashInt(cellX * 31 + seed, cellY * 17 + seed * 3);
        float ink = 0.0f, th = 0.07f;
        // floorMod keeps kind in 0..5 even for a negative hash. Kinds 3, 4 and 5 all fall to the
        // default stick glyph.
        int kind = Math.floorMod(h, 6);
        switch (kind) {
            case 0: { // Scheibe mit Punkt
                float r = (float) Math.hypot(u - 0.5f, v - 0.5f);
                // A ring of radius 0.28 plus a center dot of radius 0.08. The ring term is already
                // zero inside the dot, so the sum stays at most 1.
                ink = Math.max(0.0f, 1.0f - Math.abs(r - 0.28f) / th) + (r < 0.08f ? 1 : 0); break; }
            case 1: { // drei Wellenlinien
                // Three wavy lines around v=0.30, 0.50 and 0.70, each displaced by 0.06·sin(18u).
                // The following check clips them to u between 0.12 and 0.88.
                for (int k = 0; k < 3; k++) ink = Math.max(ink, Math.max(0.0f, 1.0f - Math.abs(v - (0.30f + 0.2f * k + 0.06f * (float) Math.sin(u * 18.0f))) / th));
                if (!(u > 0.12f && u < 0.88f)) ink = 0.0f; break; }
            case 2: { // Auge
                // Ink peaks where the ellipse expression equals 1, so it traces the outline of an
                // almond-shaped eye rather than filling it.
                float eye = Math.max(0.0f, 1.0f - Math.abs(((u - 0.5f) * (u - 0.5f) / 0.12f) + ((v - 0.5f) * (v - 0.5f) / 0.025f) - 1.0f) / 0.35f);
                float pup = (float) Math.hypot(u - 0.5f, v - 0.5f) < 0.09f ? 1.0f : 0.0f;
                float tail = segment(u, v, 0.45f, 0.38f, 0.40f, 0.12f, th);
                ink = Math.max(Math.max(eye, pup), tail); break; }
            default: { // Strichgruppen: bis zu drei Striche je nach Hash
                float[][] sticks = {{0.5f, 0.12f, 0.5f, 0.88f}, {0.2f, 0.5f, 0.8f, 0.5f}, {0.2f, 0.85f, 0.8f, 0.85f},
                    {0.2f, 0.15f, 0.8f, 0.15f}, {0.25f, 0.15f, 0.75f, 0.85f}, {0.3f, 0.7f, 0.5f, 0.88f}, {0.7f, 0.7f, 0.5f, 0.88f}, {0.2f, 0.15f, 0.2f, 0.6f}};
                int picks = 0;
                for (int i = 0; i < sticks.length && picks < 3; i++) {
                    // Hash bits 3 to 10 select from the eight sticks, and at most the first three
                    // selected ones are drawn. If fewer than two are drawn, a centered vertical
                    // stroke is added.
                    if ((h >> (i + 3) & 1) == 0) continue;
                    picks++;
                    float[] s = sticks[i];
                    ink = Math.max(ink, segment(u, v, s[0], s[1], s[2], s[3], th));
                }
                if (picks < 2) ink = Math.max(ink, segment(u, v, 0.5f, 0.12f, 0.5f, 0.88f, th)); } // senkrechter Strich
        }
        return ink;
    }

    // Sarkophag-Front: Rahmen, Gesicht mit Kopfputz, Kragen, gekreuzte Arme,
    // Schurz und Hieroglyphenfeld. Mit glow nur die leuchtenden Linien als Alpha.
    private static int sarcophagusFront(float x, float y, boolean glow) {
        // Later sections overwrite c, so the sections further down win where regions overlap. The
        // frame returns early, though, and glowAlpha only grows at eyes, eyelines, the collar rim
        // and the hieroglyph column.
        float ax = Math.abs(x);
        float glowAlpha = 0.0f;
        int c = gold(x, y, 1.0f);
        // Rahmen
        float frame = Math.min(0.8f - ax, 1.7f - Math.abs(y));
        // frame is the distance to the nearest outer edge. Below 0.07 the pixel belongs to the
        // border, and studs appear between 0.02 and 0.05 on every third diagonal stripe.
        if (frame < 0.07f) {
            boolean stud = frame > 0.02f && frame < 0.05f && Math.floorMod((int) ((x + y) * 25.0f), 3) == 0;
            // The glow layer stays transparent over the whole border.
            return glow ? 0 : 0xFF000000 | (stud ? gold(x, y, 1.1f) : LAPIS);
        }
        // Gesicht
        float fx = x / 0.20f, fy = (y - 1.12f) / 0.28f;
        // The face is an ellipse with semi-axes 0.20 × 0.28 centered at y=1.12.
        boolean face = fx * fx + fy * fy < 1.0f;
        // gestreifter Kopfputz um das Gesicht
        boolean headdress = !face && y > 0.72f && y < 1.58f
            && ax < 0.55f - 0.25f * Math.max(0.0f, y - 1.3f) / 0.28f + 0.1f * Math.max(0.0f, 1.0f - y);
        if (headdress) {
            // Stripes alternate every 0.07 in y; near the top center a narrow strip is replaced by
            // CARNELIAN.
            c = Math.floorMod((int) Math.floor(y / 0.07f), 2) == 0 ? LAPIS : gold(x, y, 1.05f);
            if (y > 1.45f && ax < 0.05f) c = CARNELIAN;
        }
        if (face) {
            c = gold(x, y, 1.15f);
            // s=−1 and s=+1 draw the left and right eye at x=∓0.085 and x=±0.085.
            for (int s = -1; s <= 1; s += 2) {
                float ex = (x - s * 0.085f) / 0.06f, ey = (y - 1.17f) / 0.025f; // Auge
                float ed = ex * ex + ey * ey;
                // ed<1 is the eyeball, and 1≤ed<1.6 is a dark ring around it. A short wing segment
                // toward the temple also counts as eyeliner, and both count toward the glow.
                if (ed < 1.0f) {
                    c = Math.hypot(x - s * 0.085f, y - 1.17f) < 0.018f ? INK : 0xF4F0E6; // Pupille / Augapfel
                    glowAlpha = 1.0f;
                } else if (ed < 1.6f || segment(x, y, s * 0.14f, 1.17f, s * 0.19f, 1.15f, 0.008f) > 0.5f) {
                    c = INK; // Lidstrich
                    glowAlpha = 1.0f;
                }
                // The brow test runs after the eye tests, so a brow pixel overrides eye colors.
                if (segment(x, y, s * 0.03f, 1.215f, s * 0.15f, 1.22f, 0.008f) > 0.5f) c = LAPIS; // Braue
            }
            if (segment(x, y, 0.0f, 1.13f, 0.0f, 1.07f, 0.006f) > 0.5f
                    || segment(x, y, -0.04f, 0.99f, 0.04f, 0.99f, 0.006f) > 0.5f) {
                c = gold(x, y, 0.7f); // Nase / Mund
            }
        }
        // Bart
        if (y > 0.74f && y < 0.86f && ax < 0.035f) c = Math.floorMod((int) Math.floor(y / 0.02f), 2) == 0 ? LAPIS : gold(x, y, 0.9f);
        // Kragen aus farbigen Bändern
        float collar = (float) Math.hypot(x / 0.95f, (y - 0.95f) / 0.55f);
        // The collar is an elliptical annulus centered at y=0.95. It only paints where the face
        // and headdress are absent and below y=0.78.
        if (!face && !headdress && y < 0.78f && collar > 0.42f && collar < 0.82f) {
            // The band index is floor((collar−0.42)/0.08). collar stays below 0.82, so the index
            // runs from 0 to 4. For example, collar=0.6 gives 2, which selects TURQUOISE; zero
            // entries in bands mean gold.
            int band = (int) Math.floor((collar - 0.42f) / 0.08f);
            int[] bands = {LAPIS, 0, TURQUOISE, 0, CARNELIAN};
            c = bands[band] == 0 ? gold(x, y, 1.1f) : bands[band];
            // Java's % on a negative double gives a negative remainder, which Math.abs folds back.
            // This draws thin darker gold dividers at angular steps of 1/30 radian.
            if (Math.abs((float) (Math.atan2(y - 0.95f, x) * 30.0 % 1.0)) < 0.12f) c = gold(x, y, 0.85f);
            // The glow peaks on the outer collar edge at 0.82 and is zero more than 0.015 away
            // from it.
            glowAlpha = Math.max(glowAlpha, Math.max(0.0f, 1.0f - Math.abs(collar - 0.82f) / 0.015f));
        }
        // gekreuzte Arme mit Krummstab und Geißel
        if (y > 0.05f && y < 0.45f) {
            // For each side, a thick gold forearm runs toward the opposite shoulder, and a thinner
            // staff with diagonal LAPIS/gold stripes crosses it. All of this only applies between
            // y=0.05 and 0.45.
            for (int side = -1; side <= 1; side += 2) {
                if (segment(x, y, side * 0.55f, 0.12f, -side * 0.12f, 0.36f, 0.06f) > 0.5f) c = gold(x, y, 1.18f);
                if (segment(x, y, side * 0.1f, 0.42f, side * 0.38f, 0.0f, 0.03f) > 0.5f) {
                    c = Math.floorMod((int) Math.floor((x + y) / 0.04f), 2) == 0 ? LAPIS : gold(x, y, 1.1f);
                }
            }
        }
        // Schwingen-Bänder unter den Armen
        if (y > -0.45f && y < 0.02f) {
            // t runs from 0 at the top to 1 at the bottom. The inner edge at 0.05+0.1t widens the
            // central gap downward.
            float t = (0.02f - y) / 0.47f; // 0 oben … 1 unten
            if (ax < 0.74f && ax > 0.05f + 0.1f * t) {
                // y>−0.45 is strict, so t stays below 1 and row stays in 0..3. Each row shifts the
                // gold dividers by half a period, which staggers the bands like feathers.
                int row = (int) Math.floor(t * 4.0f);
                float band = (ax * 14.0f + row * 0.5f) % 1.0f;
                int[] colors = {LAPIS, TURQUOISE, CARNELIAN, LAPIS};
                c = band < 0.15f ? gold(x, y, 0.8f) : colors[Math.min(3, row)];
            }
        }
        // Hieroglyphenspalte in der Mitte, seitlich gestreifte Bahnen
        if (y < -0.5f && y > -1.55f) {
            // The center column has a half-width of 0.13, and its cell width of 0.26 fits exactly
            // one glyph across it. The x+0.13 shift aligns the cells with the column's left edge,
            // and a LAPIS rule follows out to 0.17.
            if (ax < 0.13f) {
                float hg = hieroglyphs(x + 0.13f, y, 0.26f, 0.2f, 5);
                c = hg > 0.5f ? INK : rgb(0.98f, 0.88f, 0.55f);
                glowAlpha = Math.max(glowAlpha, hg);
            } else if (ax < 0.17f) {
                c = LAPIS;
            } else {
                // The outer lanes are gold with a soft sin(20·|x|) shading, crossed by LAPIS lines
                // every 0.22 in y.
                c = (y + 1.55f) % 0.22f < 0.03f ? LAPIS : gold(x, y, 0.95f + 0.1f * (float) Math.sin(ax * 20.0f));
            }
        }
        // The glow variant returns white with glowAlpha as its alpha, so it marks only the lines
        // that should glow.
        if (glow) return Math.round(Math.min(1.0f, glowAlpha) * 255.0f) << 24 | 0xFFFFFF;
        return 0xFF000000 | c;
    }

    // Sarkophag-Seite: Rahmen, farbige Bänder oben und unten, Mittelstreifen und Hieroglyphenreihen.
    private static int sarcophagusSide(float x, float y, boolean glow) {
        float ax = Math.abs(x);
        // Border of width 0.06 on a 0.6 × 1.7 panel; the glow layer is transparent there, just as
        // on the front.
        if (Math.min(0.6f - ax, 1.7f - Math.abs(y)) < 0.06f) return glow ? 0 : 0xFF000000 | LAPIS;
        float glowAlpha = 0.0f;
        float ya = Math.abs(y);
        int c;
        if (ya > 1.35f) {
            // Past the border, |y| can reach 1.64, and (1.64−1.35)/0.07 ≈ 4.1. The min(4, k) caps
            // the index for that last strip, so the outermost band stays TURQUOISE.
            int k = (int) Math.floor((ya - 1.35f) / 0.07f);
            int[] bands = {LAPIS, 0, CARNELIAN, 0, TURQUOISE};
            c = bands[Math.min(4, k)] == 0 ? gold(x, y, 1.05f) : bands[Math.min(4, k)];
        } else if (ax < 0.04f) c = LAPIS;
        else {
            // The x+0.6 shift puts the first glyph cell at the left edge of the panel; the glow
            // follows the hieroglyph ink.
            float hg = hieroglyphs(x + 0.6f, y, 0.27f, 0.22f, 9);
            c = hg > 0.5f ? INK : rgb(0.97f, 0.85f, 0.5f);
            glowAlpha = hg;
        }
        if (glow) return Math.round(Math.min(1.0f, glowAlpha) * 255.0f) << 24 | 0xFFFFFF;
        return 0xFF000000 | c;
    }

    // Goldenes Blütenblatt, Spitze oben.
    private static int petal(float x, float y) {
        // The half-width follows a sine over the height, raised to the power 0.7 and tapered
        // toward the tip. Keeping the sine argument between 0.04π and 0.96π means it never reaches
        // zero. For example, t=0.5 gives 0.85·1·0.775 ≈ 0.66.
        float t = (y + 1.0f) / 2.0f; // 0 unten, 1 Spitze
        float half = 0.85f * (float) Math.pow(Math.sin(Math.PI * Math.min(1.0f, t * 0.92f + 0.04f)), 0.7) * (0.55f + 0.45f * t);
        if (t < 0 || t > 1 || Math.abs(x) > half) return 0;
        float fac = 1.0f - Math.abs(x) / half;                     // 1 = Mittelrippe
        // Alpha fades over the outer 15% of the half-width and again close to the tip. The +0.20
        // keeps some opacity at the very tip.
        float shade = Math.min(1.0f, fac / 0.15f) * Math.min(1.0f, (1.0f - t) / 0.04f + 0.20f);  // weiche Kanten
        // An extra highlight of up to 0.35 is added within |x|<0.05, so the midrib stands out; the
        // result is capped at 1.
        float bright = Math.min(1.0f, 0.70f + 0.30f * fac + Math.max(0, 1.0f - Math.abs(x) / 0.05f) * 0.35f);
        int red = Math.round(255 * bright), green = Math.round((175 + 60 * fac) * bright), blue = Math.round((50 + 90 * fac * fac) * bright);
        return channel(Math.min(1.0f, shade)) << 24 | red << 16 | Math.min(255, green) << 8 | Math.min(255, blue);
    }

    // Polargitter: Ringe, Glyphenbänder, Hexagramm, Achtstern und Zeigerrad. Weiß auf durchsichtig.
    private static int arcane(float x, float y) {
        float r = (float) Math.sqrt(x * x + y * y);
        if (r >= 1.0f) return 0;
        double a = Math.atan2(y, x);
        float img = ring(r, 0.972f, 0.005f);          // äußerer Ring
        img = Math.max(img, ring(r, 0.945f, 0.0035f));
        // There are 96 teeth on the rim. The allowed width shrinks from 0.20 of a cell at r=0.972
        // to 0 at r=1, so each tooth is a triangle pointing outward.
        if (r > 0.972f) {                              // Zacken am Rand
            double d = (a + Math.PI) / (2 * Math.PI) * 96;
            if (Math.abs((float) (d - Math.floor(d)) - 0.5f) < 0.20f * (1.0f - (r - 0.972f) / 0.028f)) img = Math.max(img, 0.85f);
        }
        img = Math.max(img, arcaneGlyphs(a, r, 0.888f, 0.938f, 64, 11)); // äußeres Schriftband
        img = Math.max(img, ring(r, 0.880f, 0.0035f));
        for (int k = 0; k < 6; k++) {                  // Hexagramm
            // k=0..2 walks one triangle from the top in 120° steps. k=3..5 adds π/3, which draws
            // the second triangle turned by 60°. Each edge joins a1 to a1+120° on radius 0.860.
            double a1 = Math.PI / 2 + k * Math.PI * 2 / 3d + (k >= 3 ? Math.PI / 3d : 0);
            double a2 = a1 + Math.PI * 2 / 3d;
            img = Math.max(img, segment(x, y, 0.860f * (float) Math.cos(a1), 0.860f * (float) Math.sin(a1),
                0.860f * (float) Math.cos(a2), 0.860f * (float) Math.sin(a2), 0.0045f));
        }
        img = Math.max(img, ring(r, 0.640f, 0.0035f));
        // There are 72 short dashes on r=0.605. Their intensity peaks on that radius and fades to
        // zero 0.009 away.
        if (Math.abs(r - 0.605f) < 0.009f) {
            double d = (a + Math.PI) / (2 * Math.PI) * 72;
            if (Math.abs((float) (d - Math.floor(d)) - 0.5f) < 0.16f) img = Math.max(img, 1.0f - Math.abs(r - 0.605f) / 0.009f);
        }
        img = Math.max(img, arcaneGlyphs(a, r, 0.508f, 0.560f, 44, 23)); // inneres Schriftband
        img = Math.max(img, ring(r, 0.500f, 0.0035f));
        for (int k = 0; k < 8; k++) {                  // Achtstern aus zwei Quadraten
            // k=0..3 draws a square with its corners on the axes, and k=4..7 draws one turned by
            // 45°. Together they form the eight-pointed star on radius 0.470.
            double a1 = k * Math.PI / 2 + (k >= 4 ? Math.PI / 4 : 0);
            double a2 = a1 + Math.PI / 2;
            img = Math.max(img, segment(x, y, 0.470f * (float) Math.cos(a1), 0.470f * (float) Math.sin(a1),
                0.470f * (float) Math.cos(a2), 0.470f * (float) Math.sin(a2), 0.0040f));
        }
        if (r > 0.170f && r < 0.470f) {                // Speichen
            double d = (a + Math.PI) / (2 * Math.PI) * 24;
            // 0.26 is close to 2π/24, so |fr−0.5|·r·0.26 approximates the arc distance to the
            // nearest of the 24 spokes and keeps their width even.
            if (Math.abs((float) (d - Math.floor(d)) - 0.5f) * r * 0.26f < 0.0025f) img = Math.max(img, 0.6f);
        }
        img = Math.max(img, ring(r, 0.310f, 0.004f));
        img = Math.max(img, ring(r, 0.165f, 0.005f));
        for (int k = 0; k < 8; k++) {                  // Zeiger
            double d = k * Math.PI / 4;
            // Even k gives long hands (length 0.300, base half-width 0.045) and odd k gives short
            // ones. Each hand is two segments from either side of its base to its tip, which
            // outlines a slim triangle.
            float len = (k % 2 == 0) ? 0.300f : 0.150f, wid = (k % 2 == 0) ? 0.045f : 0.030f;
            float ex = (float) Math.cos(d) * len, ey = (float) Math.sin(d) * len;
            float px = (float) -Math.sin(d) * wid, py = (float) Math.cos(d) * wid;
            img = Math.max(img, segment(x, y, px, py, ex, ey, 0.0040f));
            img = Math.max(img, segment(x, y, -px, -py, ex, ey, 0.0040f));
        }
        img = Math.max(img, 0.05f * (1.0f - r));       // schwacher Grundschein
        return channel(Math.min(1.0f, img)) << 24 | 0xFFFFFF;
    }

    // Stern im Ring: Randringe, Schriftband, Achtstern und vier Strahlen.
    private static int arcaneStar(float x, float y) {
        float r = (float) Math.sqrt(x * x + y * y);
        if (r >= 1.0f) return 0;
        double a = Math.atan2(y, x);
        float img = ring(r, 0.965f, 0.012f);          // Randreif
        img = Math.max(img, ring(r, 0.900f, 0.007f));
        img = Math.max(img, arcaneGlyphs(a, r, 0.770f, 0.880f, 22, 37)); // Schriftband
        img = Math.max(img, ring(r, 0.750f, 0.007f));
        for (int k = 0; k < 8; k++) {                  // Achtstern
            double d1 = k * Math.PI / 2 + (k >= 4 ? Math.PI / 4 : 0);
            double d2 = d1 + Math.PI / 2;
            img = Math.max(img, segment(x, y, 0.720f * (float) Math.cos(d1), 0.720f * (float) Math.sin(d1),
                0.720f * (float) Math.cos(d2), 0.720f * (float) Math.sin(d2), 0.008f));
        }
        img = Math.max(img, ring(r, 0.360f, 0.008f));
        for (int k = 0; k < 4; k++) {                  // diagonale Strahlen, nach außen verblassend
            double d = k * Math.PI / 2 + Math.PI / 4;
            // Rays are four diagonals from the center. The fade factor reaches zero at r=0.34, and
            // the segment reaches no farther than 0.32 plus 1.5 times its 0.010 width, so the
            // factor stays positive wherever a ray is drawn.
            img = Math.max(img, segment(x, y, 0, 0, 0.320f * (float) Math.cos(d), 0.320f * (float) Math.sin(d), 0.010f)
                * (1.0f - r / 0.340f));
        }
        return channel(Math.min(1.0f, Math.max(img, 0.060f * (1.0f - r)))) << 24 | 0xFFFFFF;
    }

    // Schmaler Außenring mit Glyphenband und Zacken.
    private static int arcaneRing(float x, float y) {
        float r = (float) Math.sqrt(x * x + y * y);
        // Everything inside r=0.86 is transparent, so this can sit over another texture as a
        // separate ring layer.
        if (r >= 1.0f || r < 0.860f) return 0;
        double a = Math.atan2(y, x);
        float img = ring(r, 0.990f, 0.0030f);         // Außenreif
        img = Math.max(img, ring(r, 0.948f, 0.0030f));
        img = Math.max(img, arcaneGlyphs(a, r, 0.954f, 0.984f, 150, 51)); // Glyphenband
        if (r < 0.946f && r > 0.900f) {               // Zacken nach innen
            double d = (a + Math.PI) / (2 * Math.PI) * 120;
            // The allowed width grows from 0 at r=0.900 to 0.14 at r=0.946, so the 120 teeth point
            // inward.
            if (Math.abs((float) (d - Math.floor(d)) - 0.5f) < 0.14f * ((r - 0.900f) / 0.046f)) img = Math.max(img, 0.7f);
        }
        return channel(Math.min(1.0f, img)) << 24 | 0xFFFFFF;
    }

    /** Glyphenband zwischen den Radien r0 und r1: je Winkelzelle bis zu drei
     *  Striche, gewählt über den Hash aus Zelle und mark. */
    private static float arcaneGlyphs(double a, float r, float r0, float r1, int cells, int mark) {
        if (r < r0 || r > r1) return 0;
        // u runs along the angle within a cell, and v runs from 0 at r0 to 1 at r1. For example,
        // with 64 cells, a=0 gives d=32, which is cell 32 with u=0. Different mark values give
        // different glyph sequences for the same cell count.
        double d = (a + Math.PI) / (2 * Math.PI) * cells;
        int cell = (int) Math.floor(d);
        float u = (float) (d - cell), v = (r - r0) / (r1 - r0);
        int h = hashInt(cell * 31 + mark, mark * 7 + 3);
        float[][] strokes = { // Strichvorrat in Zellkoordinaten (u,v)
            {0.50f, 0.12f, 0.50f, 0.88f}, {0.22f, 0.50f, 0.78f, 0.50f},
            {0.22f, 0.12f, 0.78f, 0.88f}, {0.78f, 0.12f, 0.22f, 0.88f},
            {0.22f, 0.88f, 0.78f, 0.88f}, {0.22f, 0.12f, 0.78f, 0.12f},
            {0.22f, 0.12f, 0.22f, 0.88f}, {0.78f, 0.12f, 0.78f, 0.88f}
        };
        float m = 0.0f;
        int n = 0;
        for (int s = 0; s < strokes.length; s++) {
            // Hash bits 0 to 7 select strokes, and only the first three set bits are drawn. If
            // fewer than two are drawn, the centered vertical stroke is added.
            if ((h >> s & 1) != 0 && n < 3) {
                float[] st = strokes[s];
                m = Math.max(m, segment(u, v, st[0], st[1], st[2], st[3], 0.07f));
                n++;
            }
        }
        if (n < 2) m = Math.max(m, segment(u, v, 0.50f, 0.12f, 0.50f, 0.88f, 0.07f)); // senkrechter Strich
        return m;
    }

    /**
     * Opaque-ish, slightly bluish-white cloud texture; alpha is mostly high, and brightness
     * carries the cloud structure.
     */
    private static int storm(float x, float y) {
        // Wolkendichte, von links nach rechts nahtlos überblendet
        float t = (x + 1.0f) / 2.0f;
        // At t=1 (x=+1) the second term samples x−2=−1, which matches the first term at x=−1 where
        // t=0. The left and right edges therefore see the same noise and the texture repeats
        // horizontally.
        float cluster = (noise(x * 2.5f, y * 5.0f) * 0.6f + noise(x * 6.0f, y * 12.0f + 3.0f) * 0.4f) * (1 - t)
            + (noise((x - 2.0f) * 2.5f, y * 5.0f) * 0.6f + noise((x - 2.0f) * 6.0f, y * 12.0f + 3.0f) * 0.4f) * t;
        // Density is 0.80 plus up to 0.30 of the cluster value, clamped to 1, so the alpha never
        // drops below about 204.
        float density = Math.min(1.0f, 0.80f + 0.30f * cluster);
        float b = Math.min(1.0f, 0.30f + 1.00f * (float) Math.pow(cluster, 1.6) + 0.08f * y);
        return Math.round(density * 255.0f) << 24 | channel(b) << 16 | channel(b) << 8 | channel(Math.min(1.0f, b * 1.06f));
    }

    private static int galaxy(float x, float y) {
        float r = (float) Math.sqrt(x * x + y * y);
        if (r >= 1.0f) return 0;
        double a = Math.atan2(y, x);
        // zwei logarithmische Spiralarme
        float arms = (float) Math.pow(Math.max(0.0f,
            (float) Math.cos(2.0 * (a - Math.log(r + 0.04) * 2.4)) * 0.5f + 0.5f), 4.0);
        float dust = noise(x * 8.0f + 3.0f, y * 8.0f + 1.0f) * 0.6f + noise(x * 20.0f, y * 20.0f + 5.0f) * 0.4f;
        float lumps = noise(x * 14.0f + 7.0f, y * 14.0f + 0.0f);
        // gate dims the arms outward. bulge is a tight bright core, and sprawl is a wider faint
        // halo.
        float gate = (float) Math.exp(-r * 2.4);
        float bulge = (float) Math.exp(-(r * r) * 60.0f);
        float sprawl = 0.45f * (float) Math.exp(-(r * r) * 12.0f);
        float alpha = (bulge * 1.3f + sprawl + arms * gate * (0.5f + dust * 0.9f) * 1.5f)
            * (1.0f - 0.55f * Math.max(0.0f, lumps - 0.58f) / 0.42f * arms); // Dunkelwolken in den Armen
        float fade = Math.min(1.0f, Math.max(0.0f, (1.0f - r) / 0.40f));
        // A smoothstep over the outer 0.40 of the radius: r=0.8 gives fade=0.5, and 0.25·2 = 0.5.
        // Star pixels are capped at 0.85·fade, so they vanish at the rim too.
        alpha *= fade * fade * (3.0f - 2.0f * fade);
        // Sterne, gehäuft in den Armen
        if (hashInt((int) ((x + 1) * 256), (int) ((y + 1) * 256)) % 1000 < 2.0f + 14.0f * arms * gate * 3.0f && r < 0.85f) alpha = Math.max(alpha, 0.85f * fade);
        // warm im Kern, kühl in den Armen
        float warm = Math.min(1.0f, bulge * 1.5f + sprawl);
        // warm blends from a bluish white in the arms toward a warmer tone in the core.
        float red = 0.68f + 0.32f * warm, green = 0.78f + 0.14f * warm, blue = 1.0f - 0.38f * warm;
        // Where dense dust meets an arm, the color switches to a fixed pink.
        if (dust > 0.72f && arms > 0.30f) { red = 1.0f; green = 0.52f; blue = 0.82f; } // Emissionsnebel
        return channel(Math.min(1.0f, alpha)) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    // Krater als {x, y, Radius}, fest gesät
    private static final float[][] CRATERS = craters();

    /**
     * A fixed-seed java.util.Random produces the same 52 craters every run. Cubing the first float
     * skews radii toward the small end (0.018 to 0.168). Taking the square root of a uniform
     * distance spreads the centers evenly over the area of a disc of radius 0.93.
     */
    private static float[][] craters() {
        Random random = new Random(1969L);
        float[][] craters = new float[52][];
        for (int i = 0; i < craters.length; i++) {
            float radius = 0.018f + 0.15f * (float) Math.pow(random.nextFloat(), 3.0);
            double angle = random.nextDouble() * Math.PI * 2.0;
            float dist = 0.93f * (float) Math.sqrt(random.nextFloat());
            craters[i] = new float[]{(float) Math.cos(angle) * dist, (float) Math.sin(angle) * dist, radius};
        }
        return craters;
    }

    private static int moon(float x, float y) {
        float r2 = x * x + y * y;
        if (r2 >= 1.0f) return 0;
        float r = (float) Math.sqrt(r2);
        // z is the height of a unit hemisphere above the point, so the disc shades like a sphere.
        float z = (float) Math.sqrt(1.0f - r2);
        float lx = -0.55f, ly = 0.50f; // Licht kommt von oben links
        // The light direction is (−0.55, 0.50, 0.67), and negative dot products are clamped to
        // zero, so the far side gets no direct light.
        float lambert = Math.max(0.0f, x * lx + y * ly + z * 0.67f);

        float maria = Math.min(1.0f, Math.max(0.0f,
            (noise(x * 2.2f + 4.0f, y * 2.2f + 1.0f) * 0.65f + noise(x * 4.5f, y * 4.5f + 9.0f) * 0.35f - 0.48f) / 0.14f));
        // maria is clamped to [0,1] and eased with smoothstep, darkening the base albedo by up to
        // 0.34 in the noise-selected mare regions.
        float base = 0.92f - 0.34f * maria * maria * (3.0f - 2.0f * maria);
        float grain = 0.9f + 0.1f * noise(x * 34.0f, y * 34.0f) + 0.05f * noise(x * 90.0f, y * 90.0f);

        float mult = 1.0f;
        float sx = -0.74f, sy = 0.67f; // Richtung der Kraterschattierung
        for (float[] c : CRATERS) {
            // Coordinates are normalized by the crater radius: u<1 is the floor and 1≤u<1.3 the
            // rim. along is the cosine between the offset and the shading direction, and the
            // u<1e-4 check avoids dividing by zero at the exact center.
            float dx = (x - c[0]) / c[2], dy = (y - c[1]) / c[2];
            float u = (float) Math.sqrt(dx * dx + dy * dy);
            if (u >= 1.3f) continue;
            float along = u < 1e-4f ? 0 : (dx * sx + dy * sy) / u;
            if (u < 1.0f) {
                // The crater floor darkens toward one side through the along term, while the outer
                // rim brightens or darkens along the same axis. Overlapping craters multiply their
                // effects.
                mult *= (0.90f - 0.22f * along * Math.min(1, u / 0.55f)) * (u < 0.5f ? 0.95f : 1.0f);
            } else {
                float ridge = 1.0f - (u - 1f) / 0.3f;
                mult *= 1.0f + 0.18f * ridge * along;
            }
        }
        float albedo = base * grain * mult;

        // 0.16 is an ambient floor, so the night side keeps a dim red instead of going black.
        float shadow = 0.16f + 0.95f * lambert;
        float red = albedo * shadow * 1.05f + 0.08f;
        float green = albedo * shadow * 0.30f + 0.01f;
        float blue = albedo * shadow * 0.20f + 0.02f;

        // heller Rand zur Lichtseite und Halo
        float border = (float) Math.pow(1.0f - z, 3.0) * Math.max(0.0f, (x * lx + y * ly) / Math.max(0.001f, r));
        float halo = (float) Math.pow(1.0f - z, 2.2) * 0.75f;

        // Alpha fades over the outermost 0.012 of the radius. The halo and the lit-side border
        // grow as z drops toward the limb.
        return Math.round(Math.min(1.0f, (1.0f - r) / 0.012f) * 255.0f) << 24
            | channel(Math.min(1.0f, red + (halo + border * 0.60f))) << 16
            | channel(Math.min(1.0f, green + (halo * 0.40f + border * 0.50f))) << 8
            | channel(Math.min(1.0f, blue + (halo * 0.15f + border * 0.30f)));
    }

    // Bodenkacheln 16×16: Zeile = Jahreszeit, Spalte = Stufe.
    private static int seasonGround(int x, int y) {
        // 64×64 texture made of 16×16 tiles: the row picks the season (0..3) and the column the
        // stage (0..3).
        int season = y / 16;
        int stage = x / 16;
        int lx = x % 16;
        int ly = y % 16;
        int roll = hashInt(x * 7 + 3, y * 13 + 1) % 100;
        int[] palette = (new int[][]{{5937718, 6793792, 5147695, 7912524, 4487720},
            {9206324, 10120748, 8219182, 11043896, 6968868}, {16185855, 15397112, 14542577, 15791356, 13227752},
            {7126853, 8047442, 6139451, 8967262, 5216818}})[season];
        // roll is in 0..99, so the five palette entries are chosen for 30, 28, 22, 15 and 5 of the
        // 100 possible values.
        int c = roll < 30 ? palette[0] : roll < 58 ? palette[1] : roll < 80 ? palette[2] : roll < 95 ? palette[3] : palette[4];
        // The tile index (0..15) seeds every decoration, so each tile gets its own arrangement,
        // and pixels repeat identically only within a tile's own placement.
        int tile = season * 4 + stage;
        switch (season) {
            case 0:
                if (stage == 1) {
                    c = flower(lx, ly, tile, 0, 16110906, 14723104, c);
                    break;
                }
                if (stage == 2) {
                    // The inner call places flower 0 first, and the outer call draws flower 1 over
                    // it, so the second flower wins where they overlap.
                    c = flower(lx, ly, tile, 1, 6982896, 3824336, flower(lx, ly, tile, 0, 16777215, 15913034, c));
                    break;
                }
                if (stage == 3) {
                    c = flower(lx, ly, tile, 0, 14168618, 2759184, c);
                }
                break;
            case 1: {
                int[] leafColors = {12597531, 14446110, 15116587, 9316886};
                // Leaf count grows with the stage, 3, 5, 7 and 9, and each leaf's color is picked
                // from four by a hash of tile and leaf index.
                int count = 3 + stage * 2;
                for (int k = 0; k < count; k++) {
                    c = leaf(lx, ly, tile, k, leafColors[hashInt(tile, k * 3 + 7) % 4], c);
                }
                break;
            }
            case 2:
                // In stage 1, hash remainders 0..6 turn a pixel into one of two sparkle colors;
                // the break skips the later stage checks.
                if (stage == 1 && hashInt(x, y * 3) % 100 < 7) {
                    c = hashInt(x * 5, y) % 2 == 0 ? 16777215 : 12575743;
                    break;
                }
                if (stage == 2) {
                    c = tuft(lx, ly, tile, c);
                    break;
                }
                if (stage == 3) {
                    c = flower(lx, ly, tile, 0, 13627391, 15399167, c);
                }
                break;
            default: {
                int[] dotColors = {16233423, 16763358, 15504569};
                // Dots are placed at 1+h%14 and 1+(h/14)%14, which keeps them in 1..14 inside the
                // tile. Stages 0 to 2 get 4, 8 and 12 dots; stage 3 gets 3 dots plus a flower
                // drawn over them.
                int count = stage == 3 ? 3 : 4 + stage * 4;
                for (int k = 0; k < count; k++) {
                    int h = hashInt(tile * 31 + k, 17);
                    if (lx == 1 + h % 14 && ly == 1 + h / 14 % 14) {
                        c = dotColors[k % 3];
                    }
                }
                if (stage == 3) {
                    c = flower(lx, ly, tile, 0, 16777215, 15913034, c);
                }
                break;
            }
        }
        // The palette and decoration colors carry no alpha byte, so full opacity is added here.
        return 0xFF000000 | c;
    }

    // Blume: Mitte, vier Blütenblätter und ein Stielpixel darunter.
    private static int flower(int x, int y, int tile, int index, int petal, int center, int base) {
        // The center lies in 3..12 on both axes. That keeps its four side petals inside the tile,
        // and the stem pixel two rows below lands at most on row 14.
        int h = hashInt(tile * 53 + index * 11, 5);
        int fx = 3 + h % 10;
        int fy = 3 + h / 10 % 10;
        if (x == fx && y == fy) {
            return center;
        }
        // The four pixels at Manhattan distance 1 are the petals. The pixel directly below the
        // center is a petal, so the stem sits one pixel further down.
        if (Math.abs(x - fx) + Math.abs(y - fy) == 1) {
            return petal;
        }
        if (x == fx && y == fy + 2) {
            return 4094504;
        }
        return base;
    }

    // Kleines Blatt (3×2 mit Stielpixel), Mittelpixel dunkler.
    private static int leaf(int x, int y, int tile, int index, int color, int base) {
        int h = hashInt(tile * 97 + index * 13, 29);
        // The anchor lies in 1..13, so the 3×2 body (dx 0..2, dy 0..1) and a stem at dy=2 or dy=−1
        // stay within 0..15.
        int lx = 1 + h % 13;
        int ly = 1 + h / 13 % 13;
        int dx = x - lx;
        int dy = y - ly;
        // Bit 16 of the hash decides whether the stem pixel hangs below or above the body.
        boolean stemDown = (h & 0x10000) != 0;
        if (!(dx >= 0 && dx <= 2 && dy >= 0 && dy <= 1 || stemDown && dx == 1 && dy == 2
                || !stemDown && dx == 1 && dy == -1)) {
            return base;
        }
        return dx == 1 && dy == 0 ? darker(color) : color;
    }

    // Grasbüschel
    private static int tuft(int x, int y, int tile, int base) {
        int h = hashInt(tile * 41, 3);
        // tx lies in 4..11 and ty in 5..11, so the tuft fits inside the tile. It is five pixels:
        // two at row ty, the top one at ty−1 in a lighter green, and one at ty+1.
        int tx = 4 + h % 8;
        int ty = 5 + h / 8 % 7;
        if (y == ty && (x == tx || x == tx + 2) || y == ty - 1 && x == tx + 1 || y == ty + 1 && x == tx + 1) {
            return y == ty - 1 ? 6986308 : 4090666;
        }
        return base;
    }

    private static int darker(int color) {
        // Each channel is scaled by 3/4 with integer division, so 200 becomes 150, and the alpha
        // byte is dropped.
        return (color >> 16 & 0xFF) * 3 / 4 << 16 | (color >> 8 & 0xFF) * 3 / 4 << 8 | (color & 0xFF) * 3 / 4;
    }

    private static int opaque(float r, float g, float b) {
        return 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int gear(float x, float y, boolean outline) {
        float r = (float) Math.sqrt(x * x + y * y);
        double a = Math.atan2(y, x);
        // Clamping 3·cos(16a) to ±1 gives 16 flat-topped teeth. The outer radius swings between
        // 0.84 and 0.96 (0.90 ± 0.06).
        float teeth = 0.84f + 0.12f * Math.max(-1, Math.min(1, (float) Math.cos(a * 16) * 3)) * 0.5f + 0.06f;
        boolean wheel = r < teeth && r > 0.56f;
        boolean hole = r < 0.20f && r > 0.08f;
        float spoke = (float) Math.abs(a * 6 / (2 * Math.PI) - Math.round(a * 6 / (2 * Math.PI))) * r * 2.4f;
        // spoke grows with the angular distance to the nearest of six directions times the radius.
        // Spokes fill the gap between the hub ring (0.08..0.20) and the wheel (0.56 out to the
        // teeth).
        boolean spokes = r >= 0.20f && r <= 0.56f && spoke < 0.06f;
        boolean shape = wheel || hole || spokes;
        if (outline) {
            if (!shape) return 0;
            // The outline alpha peaks at 220 on a boundary and falls to 0 at a distance of 0.025
            // from the nearest ring radius or spoke edge.
            float d = Math.min(Math.min(Math.abs(r - teeth), Math.abs(r - 0.56f)), Math.min(Math.abs(r - 0.20f), Math.abs(r - 0.08f)));
            if (spokes) d = Math.min(d, Math.abs(0.06f - spoke));
            return Math.round(Math.max(0.0f, 1.0f - d / 0.025f) * 220.0f) << 24 | 0xFFFFFF;
        }
        if (!shape) return 0;
        // The shading brightens and darkens with cos(2a−0.8), more strongly toward the rim, and is
        // then roughened by noise.
        float shade = 0.72f + 0.28f * (float) Math.cos(a * 2 - 0.8) * (0.4f + 0.6f * r);
        shade *= 0.92f + 0.08f * noise(x * 10, y * 10);
        return opaque(1.00f * shade, 0.78f * shade, 0.32f * shade);
    }

    // Zifferblatt: Ringe, Minutenstriche, Stundenspeichen und römische Ziffern.
    private static int dial(float x, float y) {
        float r = (float) Math.sqrt(x * x + y * y);
        if (r > 1.0f) return 0;
        double a = Math.atan2(y, x);
        float img = Math.max(0.0f, ring(r, 0.975f, 0.010f));
        img = Math.max(img, ring(r, 0.945f, 0.005f));
        img = Math.max(img, ring(r, 0.835f, 0.006f));
        img = Math.max(img, ring(r, 0.560f, 0.006f));
        img = Math.max(img, ring(r, 0.075f, 0.010f));
        if (r > 0.850f && r < 0.930f) { // Minutenstriche, jeder fünfte lang
            double d = (a + Math.PI) / (2 * Math.PI) * 60.0;
            float fr = (float) (d - Math.floor(d));
            // Ticks fall where fr=0.5, that is at d=n+0.5, which Math.round maps to n+1. So the
            // tick whose n+1 is divisible by 5 is the long one.
            boolean major = Math.round(d) % 5L == 0L;
            // 0.105 is close to 2π/60, so the product approximates the arc distance to the tick
            // center and keeps the width even. Short ticks also need r>0.885.
            if (Math.abs(fr - 0.5f) * r * 0.105f < 0.004f && (major || r > 0.885f)) img = Math.max(img, major ? 1.0f : 0.75f);
        }
        if (r > 0.160f && r < 0.540f) { // Stundenspeichen
            double d = (a + Math.PI) / (2 * Math.PI) * 12.0;
            if (Math.abs((float) (d - Math.floor(d)) - 0.5f) * r * 0.52f < 0.003f) img = Math.max(img, 0.55f);
        }
        String[] numerals = {"XII", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI"};
        for (int i = 0; i < 12; i++) {
            // Numerals start at the top (π/2) and step 30° clockwise. Index 3, "III", lands at t=0
            // on the right.
            double t = Math.PI / 2.0 - i * Math.PI / 6.0;
            float c = (float) Math.cos(t);
            float s = (float) Math.sin(t);
            float cx = 0.7f * c;
            float cy = 0.7f * s;
            // lokale Koordinaten: u tangential, v radial
            float u = (x - cx) * s - (y - cy) * c;
            float v = (x - cx) * c + (y - cy) * s;
            // Only pixels inside the box |u|≤0.22, |v|≤0.07 call numeral; the widest numeral,
            // "VIII", spans 0.216 in total, so it fits within that box.
            if (!(Math.abs(v) > 0.07f) && !(Math.abs(u) > 0.22f)) {
                img = Math.max(img, numeral(numerals[i], u, v));
            }
        }
        // A floor of 0.05 keeps the whole dial face faintly visible.
        return Math.round(Math.min(1.0f, Math.max(img, 0.05f)) * 255.0f) << 24 | 0xFFFFFF;
    }

    /** Römische Zahl aus I, V und X, mittig um (0,0), mit Strich oben und unten. */
    private static float numeral(String s, float x, float y) {
        float w = 0.045f, gap = 0.012f, h = 0.055f;
        // The total width sums the letter widths and the gaps. For "VIII": 4·0.045 + 3·0.012 =
        // 0.216.
        float run = s.length() * w + (s.length() - 1) * gap;
        float img = 0.0f;
        for (int j = 0; j < s.length(); j++) {
            // hx is x relative to the center of letter j, with the group centered on 0.
            float hx = x - (-run / 2.0f + w / 2.0f + j * (w + gap));
            switch (s.charAt(j)) {
                case 'I':
                    img = Math.max(img, segment(hx, y, 0.0f, h, 0.0f, -h, 0.008f));
                    break;
                case 'V':
                    img = Math.max(Math.max(img, segment(hx, y, -w / 2.0f, h, 0.0f, -h, 0.008f)),
                        segment(hx, y, w / 2.0f, h, 0.0f, -h, 0.008f));
                    break;
                default: // X
                    img = Math.max(Math.max(img, segment(hx, y, -w / 2.0f, h, w / 2.0f, -h, 0.008f)),
                        segment(hx, y, w / 2.0f, h, -w / 2.0f, -h, 0.008f));
                    break;
            }
        }
        // The top and bottom bars reach 0.008 past the letters on each side.
        img = Math.max(img, segment(x, y, -run / 2.0f - 0.008f, h, run / 2.0f + 0.008f, h, 0.006f));
        img = Math.max(img, segment(x, y, -run / 2.0f - 0.008f, -h, run / 2.0f + 0.008f, -h, 0.006f));
        return img;
    }

    // Abstand zur nächsten Wabenkante, 1 an der Kante.
    private static float hexEdge(float x, float y) {
        float hy = 1.7320508f; // √3
        // Two rectangular lattices with cell size 1 × √3, offset by half a cell in each direction,
        // are tested. The nearer of the two centers is the center of the hexagon containing the
        // point.
        float ax = floorMod(x, 1.0f) - 0.5f;
        float ay = floorMod(y, hy) - hy / 2.0f;
        float bx = floorMod(x - 0.5f, 1.0f) - 0.5f;
        float by = floorMod(y - hy / 2.0f, hy) - hy / 2.0f;
        boolean first = ax * ax + ay * ay < bx * bx + by * by;
        float ex = Math.abs(first ? ax : bx);
        // This hex-distance formula reaches 0.5 on the cell border, so dividing by 0.5 maps the
        // center to 0 and the border to 1. For example, (0.5, 0) gives max(0.5, 0.25)/0.5 = 1.
        return Math.max(ex, ex * 0.5f + Math.abs(first ? ay : by) * 0.8660254f) / 0.5f;
    }

    private static float floorMod(float value, float modulus) {
        // For a positive modulus the result lies in [0, modulus), including for negative values:
        // −0.25 mod 1 gives 0.75.
        return value - modulus * (float) Math.floor(value / modulus);
    }

    private static float ring(float d, float center, float width) {
        // Returns 1 within half a width of the center and falls linearly to 0 at 1.5 widths. With
        // center 0.5 and width 0.01: d=0.505 gives 1, d=0.51 gives 0.5, and d≥0.515 gives 0.
        return Math.max(0, Math.min(1, 1.5f - Math.abs(d - center) / width));
    }

    private static float segment(float px, float py, float ax, float ay, float bx, float by, float width) {
        float dx = bx - ax, dy = by - ay;
        // Projects P onto line AB and clamps t to [0,1], so the nearest point stays on the segment
        // and the ends are rounded. A and B must differ, because t divides by the squared length.
        float t = ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
        t = Math.max(0.0f, Math.min(1.0f, t));
        float cx = ax + dx * t - px, cy = ay + dy * t - py;
        // Uses the same 1.5 − distance/width profile as ring, so lines and rings look equally
        // thick for the same width.
        return Math.max(0, Math.min(1, 1.5f - (float) Math.sqrt(cx * cx + cy * cy) / width));
    }

    private static int channel(float value) {
        // Rounds first and then clamps, so 0.5 gives 128, and negative or over-1 inputs give 0 or
        // 255.
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    static int hashInt(int x, int y) {
        // The multiplications may overflow and wrap, as Java int arithmetic does. The final mask
        // clears the sign bit, so % n always yields 0..n−1.
        int n = x * 374761393 + y * 668265263 + 1013904223;
        n = (n ^ (n >>> 13)) * 1274126177;
        return (n ^ (n >>> 16)) & 0x7fffffff;
    }

    static float noise(float x, float y) { // weiches Wertrauschen
        // Math.floor keeps lattice cells correct for negative inputs.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        // smoothstep
        fx = fx * fx * (3.0f - 2.0f * fx);
        fy = fy * fy * (3.0f - 2.0f * fy);
        float a = hash(ix, iy), b = hash(ix + 1, iy), c = hash(ix, iy + 1), d = hash(ix + 1, iy + 1);
        // Bilinear blend of the four corner hashes with smoothstep weights. Each hash is in [0,1],
        // so the result is too, and at integer points it equals the corner hash.
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    private static float hash(int x, int y) {
        // Mixes like hashInt, without the additive constant. The low 16 bits are scaled so that
        // 0xffff maps to exactly 1.0.
        int n = x * 374761393 + y * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xffff) / 65535.0f;
    }

    /**
     * Receives the sample point in [-1,1] with y up and returns a packed color: alpha in the top
     * byte, then red, green and blue.
     */
    interface Painter {
        int at(float x, float y);
    }

    /**
     * Receives pixel indices 0..size−1 with y counting downward and returns a packed color like
     * Painter.
     */
    interface PixelPainter {
        int at(int x, int y);
    }
}
