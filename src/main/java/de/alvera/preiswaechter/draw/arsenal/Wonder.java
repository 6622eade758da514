package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The five wonders. Each curve is built here from the primitives of {@link Ease}, on a timeline in
 * seconds marked by the wonder's climax, formed and handover points.
 *
 * <p>{@link #spin} is exactly 1 for every wonder.
 */
public enum Wonder implements ArsenalShow {

    /** A falling star. */
    STAR_FALL(9000, 3.4F, 6.0F, 6.5F, 0x0A1238, 0.55F, 0xE8F0FF),
    /** An aurora's curtains. */
    AURORA(10000, 4.4F, 6.4F, 7.0F, 0x061A30, 0.60F, 0xD8FFF0),
    /** A circle of runes with pillars at its edge. */
    RUNE_CIRCLE(9000, 5.0F, 6.0F, 6.9F, 0x1A0A30, 0.40F, 0xF0E0FF),
    /** A phoenix diving into the centre, then embers rising. */
    PHOENIX(10500, 6.0F, 7.1F, 8.0F, 0x3A1404, 0.35F, 0xFFE0A0),
    /** A whirl of water that spouts up as a pillar. */
    WATER_SPOUT(9500, 4.0F, 6.3F, 6.7F, 0x0A2440, 0.30F, 0xE0F4FF);

    /** Lead-in, in seconds. */
    public static final float AHEAD = 4.5F;

    /** Times, in seconds, of the water spout's leaping splashes. */
    public static final float[] LEAPS = {1.5F, 2.1F, 2.6F, 3.2F, 3.7F};

    private final int millis;
    /** Timeline marks, in seconds. */
    private final float climax, formed, handover;
    /** Colour and strength of the world-space veil. */
    private final int veilColor;
    private final float veil;
    /** Colour of the flash. */
    private final int flashColor;
    /** Built lazily by {@link #cues()}. */
    private Cue[] cues;

    Wonder(int millis, float climax, float formed, float handover, int veilColor, float veil, int flashColor) {
        this.millis = millis;
        this.climax = climax;
        this.formed = formed;
        this.handover = handover;
        this.veilColor = veilColor;
        this.veil = veil;
        this.flashColor = flashColor;
    }

    // --- budget ---

    /** Time of the climax, in seconds. */
    public float climax() { return climax; }

    /** Time at which the designed form is present. */
    public float formed() { return formed; }

    /** End of the show: 0.2 s before its full length. */
    public float end() { return millis / 1000.0F - 0.20F; }

    @Override public int millis() { return millis; }

    @Override public float handover() { return handover; }

    /** Reform begins 0.8 s after the handover. */
    @Override public float reform() { return handover + 0.80F; }

    /** Always 1 for a wonder. */
    @Override public float spin() { return 1.0F; }

    /** Presence envelope: fades in from 0.1 s and out from the reform to the end. */
    public float there(float t) {
        // For STAR_FALL, reform is 7.3 s and end is 8.8 s, so the fade-out lasts 1.5 s.
        return Ease.window(t, 0.10F, 1.0F, reform(), end());
    }

    // --- curves ---

    @Override
    public float shake(float t) {
        return switch (this) {
            case STAR_FALL -> 2.4F * Ease.impulse(t, climax, 1.0F, 0.70F);
            case PHOENIX -> 2.0F * Ease.impulse(t, climax, 1.0F, 0.80F);
            // Two parts: a low rumble that holds from the climax to the formed mark, plus a
            // sharper hit 0.3 s after the formed mark. For WATER_SPOUT that hit falls at 6.6 s, on
            // the heavy splash cue.
            case WATER_SPOUT ->
                    0.5F * Ease.window(t, climax, climax + 0.4F, formed, formed + 0.5F)
                            + 1.2F * Ease.impulse(t, formed + 0.3F, 1.0F, 0.40F);
            // AURORA and RUNE_CIRCLE peak at the formed mark instead of the climax.
            default -> 0.8F * Ease.impulse(t, formed, 1.0F, 0.50F);
        };
    }

    @Override
    public float flash(float t) {
        return switch (this) {
            // Two flashes are combined with max rather than added, so where they overlap the
            // strength stays within the larger peak.
            case STAR_FALL ->
                    Math.max(Ease.flash(t, climax, 0.70F, 0.60F), Ease.flash(t, formed, 0.40F, 0.50F));
            case PHOENIX -> Ease.flash(t, climax, 0.60F, 0.70F);
            default -> Ease.flash(t, formed, 0.45F, 0.50F);
        };
    }

    @Override public int flashColor() { return flashColor; }

    /** Veil strength: fades in over the first 1.2 s and out from just before the reform to the end. */
    @Override
    public float veil(float t) {
        // The veil starts fading 0.2 s before the reform, which puts it slightly ahead of the
        // presence envelope in there().
        return veil * Ease.window(t, 0.0F, 1.2F, reform() - 0.2F, end());
    }

    @Override public int veilColor() { return veilColor; }

    @Override
    public ScreenFx screenFx(float t) { return ScreenFx.NONE; }

    /** The star's flight, accelerating from 1.6 s until the climax. */
    public float starFlight(float t) {
        return Ease.inCubic(Ease.seg(t, 1.6F, climax));
    }

    /** The star rising after the climax. */
    public float starRise(float t) {
        return Ease.inOutSine(Ease.seg(t, climax + 0.3F, formed - 0.4F));
    }

    /** The star opening around the formed mark. */
    public float starOpen(float t) {
        return Ease.outCubic(Ease.seg(t, formed - 0.4F, formed + 0.2F));
    }

    /** Curtains assembling, then fading out by the formed mark. */
    public float curtains(float t) {
        return Ease.window(t, 0.8F, 2.6F, climax + 1.0F, formed);
    }

    /** Linear progress from the climax to the formed mark. */
    public float pour(float t) {
        return Ease.seg(t, climax, formed);
    }

    /** The circle's size: swells in with an overshoot, then shrinks away between climax and formed. */
    public float circle(float t) {
        // The swell uses an overshoot of 1.4, so the size briefly exceeds 1 near 1.3 s. The second
        // factor falls from 1 at the climax to 0 at the formed mark.
        return Ease.outBack(Ease.seg(t, 0.3F, 1.3F), 1.4F) * (1.0F - Ease.inCubic(Ease.seg(t, climax, formed)));
    }

    /** Runes lighting around the circle. */
    public float runes(float t) {
        return Ease.window(t, 1.2F, 2.4F, climax, formed);
    }

    /** Pillars at the circle's edge. */
    public float pillars(float t) {
        return Ease.window(t, 2.0F, 2.8F, climax + 0.4F, formed + 0.3F);
    }

    /** A beam from the formed mark until the reform. */
    public float beam(float t) {
        return Ease.window(t, formed, formed + 0.15F, handover, reform());
    }

    /** The phoenix's pose: {offX, offY, offZ, yaw°, pitch°, fade}, absolute for the given time. */
    public float[] bird(float t) {
        float[] s = new float[6];
        // The pose is split into three phases: a wide arc until 4.4 s, a spiral from 4.4 s to the
        // climax, then rest at the centre. PHOENIX's climax of 6.0 s leaves 1.6 s for the spiral.
        if (t < 4.4F) {
            // wide arc closing in toward the centre
            float u = Ease.inOutSine(Ease.seg(t, 0.5F, 4.4F));
            // The traverse runs from -40° at u = 0 to 360° at u = 1, a little over one full turn,
            // and ends where the spiral phase starts its angle of 360°, so the heading has no jump
            // at 4.4 s.
            double traverse = Math.toRadians(-40.0F + 400.0F * u);
            float side = 26.0F * (1.0F - u) + 4.5F * u;
            s[0] = (float) Math.sin(traverse) * side;
            s[1] = 4.5F + (float) Math.cos(traverse) * side * 0.9F;
            s[2] = 22.0F * (1.0F - u) + 6.0F * u;
            s[3] = (float) Math.toDegrees(traverse) + 90.0F;
            s[4] = 25.0F + 10.0F * u;
        } else if (t < climax) {
            // tightening spiral that converges on the centre at the climax
            float tl = Ease.seg(t, 4.4F, climax);
            // The weave finishes at 70% of the spiral while the convergence starts at 60%, so for
            // a short overlap the bird still circles as its radius shrinks.
            float woven = Ease.seg(tl, 0.0F, 0.7F);
            float converge = Ease.inCubic(Ease.seg(tl, 0.6F, 1.0F));
            double theta = Math.toRadians(360.0F + 360.0F * woven);
            float radius = 4.5F * (1.0F - converge);
            s[0] = (float) Math.sin(theta) * radius;
            s[1] = 4.5F + (float) Math.cos(theta) * radius * 0.9F;
            s[2] = 6.0F * (1.0F - converge) + 0.3F * converge;
            s[3] = (float) Math.toDegrees(theta) + 90.0F;
            // Pitch falls to 0 as the spiral converges, matching the rest phase, which leaves yaw
            // and pitch at 0.
            s[4] = 35.0F * (1.0F - converge);
        } else {
            // After the climax the bird sits at the centre; its fade below has already dropped to
            // 0 by climax + 0.05 s, so this pose is never shown.
            s[0] = 0.0F;
            s[1] = 4.5F;
            s[2] = 0.0F;
        }
        // Fades in over 0.4 to 0.9 s and vanishes within 0.1 s around the climax, the moment the
        // dive meets the centre.
        s[5] = Ease.window(t, 0.4F, 0.9F, climax - 0.05F, climax + 0.05F);
        return s;
    }

    /** Embers from the climax until the reform. */
    public float embers(float t) {
        return Ease.window(t, climax, climax + 0.2F, handover, reform());
    }

    /** Rising after the climax, complete at the formed mark. */
    public float rise(float t) {
        return Ease.outCubic(Ease.seg(t, climax + 0.6F, formed));
    }

    /** The whirl, lasting until shortly after the reform begins. */
    public float whirl(float t) {
        // The whirl outlasts the reform by 0.3 s; for WATER_SPOUT its fade ends at 7.8 s.
        return Ease.window(t, 0.4F, 1.6F, formed + 0.4F, reform() + 0.3F);
    }

    /** The spout's height: grows from climax to formed, then drops away after the handover. */
    public float spout(float t) {
        // The height is the rise times a drop, so it reaches 0 at reform + 0.4 s. For WATER_SPOUT
        // the drop runs from 6.8 s to 7.9 s.
        return Ease.outCubic(Ease.seg(t, climax, formed)) * (1.0F - Ease.seg(t, handover + 0.1F, reform() + 0.4F));
    }

    // --- cues ---

    @Override
    public Cue[] cues() {
        // Built once per constant and then cached; two threads arriving together may each build an
        // array, and both results hold the same cues.
        if (cues == null) cues = buildCues(this);
        return cues;
    }

    private static Cue[] buildCues(Wonder w) {
        List<Cue> c = new ArrayList<>();
        float cl = w.climax, fo = w.formed;

        switch (w) {
            case STAR_FALL -> {
                c.add(Cue.at(0.1F, "block/amethyst/shimmer", 0.8F, 0.5F));
                for (int k = 0; k < 6; k++) {
                    c.add(Cue.at(0.4F + 0.2F * k, "note/icechime", 1.5F + 0.12F * k, 0.2F));
                }
                c.add(Cue.at(1.6F, "fireworks/launch1", 0.6F, 0.6F));
                c.add(Cue.at(2.4F, "mob/phantom/swoop1", 1.4F, 0.4F));
                c.add(Cue.at(cl, "random/explode1", 0.9F, 0.8F));
                c.add(Cue.at(cl, "fireworks/largeblast1", 0.8F, 0.6F));
                c.add(Cue.at(cl + 0.4F, "fireworks/twinkle1", 1.0F, 0.6F));
                c.add(Cue.at(cl + 0.8F, "block/beacon/ambient", 1.5F, 0.4F));
                c.add(Cue.at(fo - 0.4F, "block/amethyst/resonate1", 1.2F, 0.5F));
                c.add(Cue.at(fo, "block/beacon/power1", 1.4F, 0.6F));
            }
            case AURORA -> {
                c.add(Cue.at(0.2F, "block/beacon/ambient", 0.7F, 0.5F));
                // pitch sequence of the chimes
                float[] scale = {1.0F, 1.19F, 1.5F, 1.78F, 1.5F, 1.19F, 1.33F, 1.5F};
                for (int k = 0; k < scale.length; k++) {
                    c.add(Cue.at(0.9F + 0.42F * k, "note/icechime", scale[k], 0.28F));
                }
                c.add(Cue.at(cl - 0.2F, "block/amethyst/resonate2", 0.8F, 0.6F));
                c.add(Cue.at(cl + 0.3F, "block/beacon/power2", 1.2F, 0.5F));
                c.add(Cue.at(cl + 1.0F, "block/amethyst/resonate3", 1.3F, 0.5F));
                c.add(Cue.at(fo, "block/beacon/activate", 1.5F, 0.7F));
                c.add(Cue.at(fo + 0.05F, "note/bell", 1.5F, 0.5F));
            }
            case RUNE_CIRCLE -> {
                c.add(Cue.at(0.3F, "mob/evocation_illager/prepare_attack1", 0.9F, 0.5F));
                c.add(Cue.at(1.2F, "block/respawn_anchor/charge1", 1.0F, 0.6F));
                c.add(Cue.at(2.0F, "block/respawn_anchor/charge2", 1.1F, 0.6F));
                c.add(Cue.at(2.8F, "block/respawn_anchor/charge3", 1.2F, 0.6F));
                c.add(Cue.at(3.4F, "mob/illusion_illager/prepare_mirror", 1.0F, 0.5F));
                c.add(Cue.at(cl, "mob/evocation_illager/cast1", 0.9F, 0.7F));
                c.add(Cue.at(fo, "block/beacon/activate", 1.2F, 0.7F));
                c.add(Cue.at(fo + 0.05F, "block/respawn_anchor/set_spawn1", 1.2F, 0.6F));
            }
            case PHOENIX -> {
                c.add(Cue.at(0.5F, "mob/blaze/breathe1", 0.7F, 0.6F));
                c.add(Cue.at(1.2F, "mob/phantom/flap1", 0.7F, 0.6F));
                c.add(Cue.at(2.0F, "mob/phantom/swoop1", 0.8F, 0.6F));
                c.add(Cue.at(2.8F, "mob/phantom/flap3", 0.7F, 0.6F));
                c.add(Cue.at(3.6F, "mob/blaze/breathe3", 0.8F, 0.6F));
                c.add(Cue.at(4.6F, "mob/parrot/idle2", 0.6F, 0.7F));
                c.add(Cue.at(cl - 0.5F, "mob/phantom/swoop2", 0.9F, 0.7F));
                c.add(Cue.at(cl, "random/explode2", 0.8F, 0.8F));
                c.add(Cue.at(cl, "mob/blaze/breathe4", 0.6F, 0.7F));
                c.add(Cue.at(cl + 0.6F, "liquid/lavapop", 0.9F, 0.6F));
                c.add(Cue.at(cl + 1.0F, "liquid/lavapop", 1.1F, 0.6F));
                c.add(Cue.at(fo, "block/amethyst/resonate1", 0.9F, 0.6F));
            }
            case WATER_SPOUT -> {
                c.add(Cue.at(0.3F, "block/bubble_column/whirlpool_ambient1", 1.0F, 0.7F));
                c.add(Cue.at(1.4F, "block/bubble_column/whirlpool_ambient2", 1.0F, 0.7F));
                // The splash cues use the same LEAPS times that the leap visuals read.
                for (float at : LEAPS) {
                    c.add(Cue.at(at, "liquid/splash", 1.3F, 0.4F));
                }
                c.add(Cue.at(cl, "block/bubble_column/upwards_ambient1", 0.8F, 0.8F));
                c.add(Cue.at(cl + 0.6F, "liquid/swim3", 0.9F, 0.6F));
                c.add(Cue.at(cl + 1.4F, "block/bubble_column/upwards_inside", 1.0F, 0.7F));
                c.add(Cue.at(fo + 0.3F, "liquid/heavy_splash", 1.1F, 0.8F));
                c.add(Cue.at(fo + 0.35F, "note/bell", 1.6F, 0.4F));
            }
        }

        // closing bell shared by every wonder, just after the handover
        c.add(Cue.at(w.handover + 0.5F, "note/bell", 1.4F, 0.3F));

        // Cues are added grouped by meaning, not by time, so this stable sort by start time is
        // what puts them in play order; the shared closing bell, for instance, lands after every
        // other cue of the wonder.
        c.sort((Comparator<Cue>) (a, b) -> Float.compare(a.at(), b.at()));
        return c.toArray(new Cue[0]);
    }
}
