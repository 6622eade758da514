/*
 * Scripts a 26-second eclipse show as pure functions of the show time t in seconds, with the
 * timeline constants below marking its beats. The sun disc has radius 1 and the moon radius MOON;
 * offset(t) slides the moon across the sun, and most brightness values (shining, dark, stars,
 * corona, beads) are derived from that one offset. way and nearSun turn those 2D sun-disc
 * positions into 3D unit directions. After the diamond moment, a ray and a tool travel from the
 * sun toward LANDING. A single shared instance, SHOW, exposes the timing, screen effects and a
 * time-sorted sound cue list through ArsenalShow.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public final class Eclipse implements ArsenalShow {
    public static final Eclipse SHOW = new Eclipse();
    /**
     * Show length in milliseconds, matching the 26-second timeline below.
     */
    public static final int MILLIS = 26_000;

    private Eclipse() {}

    @Override
    public int millis() {
        return MILLIS;
    }

    @Override
    public float handover() {
        return HANDOVER;
    }

    @Override
    public float reform() {
        return REFORM;
    }

    @Override
    public float spin() {
        return 0.75F;
    }

    /**
     * Timeline in seconds; the pairs of constants form windows for the Ease curves used below.
     */
    public static final float SKY = 0f;
    public static final float SUN = 0.3F;
    public static final float SUN_UP = 2.4F;
    public static final float MOON_IN = 2.5F;
    public static final float STARS = 7.5F;
    public static final float BEADS = 10.3F;
    public static final float TOTAL = 11.0F;
    public static final float DIAMOND = 15.0F;
    public static final float RAY = 15.3F;
    public static final float TOOL_SHOWN = 15.7F;
    public static final float RIDE = 16.1F;
    public static final float HANDOVER = 19.8F;
    public static final float DAY = 20.0F;
    public static final float REFORM = 20.5F;
    public static final float MOON_OUT = 23.5F;
    public static final float GONE = 25.6F;

    public static final float SUN_AZ = 0F;
    public static final float SUN_EL = 13.0F;
    public static final float SUN_SIZE = 8.0F;

    public static final float MOON = 1.06F;
    public static final float MOON_WAY = 38.0F;
    public static final float MOON_FAR = 2.6F;
    /**
     * MID = 13.0 and HALF = 10.5, so u in offset() runs from -1 at MOON_IN to 1 at MOON_OUT.
     */
    private static final float MID = 0.5F * (MOON_IN + MOON_OUT);

    private static final float HALF = 0.5F * (MOON_OUT - MOON_IN);
    // Offset curve LINEAR * u + STEEP * u^5 reaches MOON - 1 (start of totality) at TOTAL and MOON_FAR at the ends.
    private static final float LINEAR = (MOON - 1.0F - MOON_FAR * (float) Math.pow((MID - TOTAL) / HALF, 5)) / ((MID - TOTAL) / HALF - (float) Math.pow((MID - TOTAL) / HALF, 5));
    /**
     * With these values LINEAR is about 0.31 and STEEP about 2.29, so the ends of the curve have
     * magnitude LINEAR + STEEP = MOON_FAR. The curve is odd about MID, so totality ends at 2 * MID
     * - TOTAL = 15.0, which is DIAMOND.
     */
    private static final float STEEP = MOON_FAR - LINEAR;

    /**
     * Tool end point in the same frame as rayFrom(); tool() measures its distance from the point
     * (0, 1.62, 0).
     */
    public static final float[] LANDING = new float[] {0.8F, 2.6F, 4.5F};
    public static final float TOOL_FAR = 40.0F;
    public static final float TOOL_BIG = 9.0F;
    public static final float TOOL_SMALL = 1.4F;

    public static final float[][] STREAMERS = streamers();

    /**
     * Fixed seed, so every run gets the same 16 entries. Each entry is an azimuth spaced 22.5
     * degrees apart with up to 9 degrees of jitter. The second value lies in [1.5, 3.5) and peaks
     * near 18 and 198 degrees through the squared cosine. The third value lies in [0.25, 0.45).
     */
    private static float[][] streamers() {
        Random r = new Random(1999L);
        List<float[]> s = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            float az = 360.0F * i / 16.0F + 9.0F * (2.0F * r.nextFloat() - 1.0F);
            float pole = (float) Math.abs(Math.cos(Math.toRadians(az - 18.0F)));
            s.add(new float[] {az, 1.5F + 1.6F * pole * pole + 0.4F * r.nextFloat(), 0.25F + 0.2F * r.nextFloat()});
        }
        return s.toArray(new float[0][]);
    }

    public static final float[][] FLAMES = new float[][] {
        {208F, 0.09F}, {232F, 0.06F}, {95F, 0.07F}, {340F, 0.05F}, {150F, 0.05F}
    };

    /**
     * Each pair is an angle offset from lastLight() and a bias added to uncovered() in bead().
     */
    public static final float[][] BEAD = new float[][] {
        {-34F, 0.018F}, {-21F, 0.03F}, {-9F, 0.022F}, {4F, 0.035F}, {15F, 0.02F}, {27F, 0.028F}, {40F, 0.016F}
    };

    private static final Cue[] CUES = buildCues();

    @Override
    public Cue[] cues() {
        return CUES;
    }

    /**
     * Azimuth 0 and elevation 0 give (0, 0, 1); positive elevation raises y.
     */
    public static float[] way(float az, float el) {
        double a = Math.toRadians(az);
        double e = Math.toRadians(el);
        return new float[] {(float) (Math.sin(a) * Math.cos(e)), (float) Math.sin(e), (float) (Math.cos(a) * Math.cos(e))};
    }

    public static float sunEl(float t) {
        // Rises from 8 to 13 degrees elevation between SUN and SUN_UP.
        return SUN_EL - 5.0F * (1.0F - Ease.outCubic(Ease.seg(t, SUN, SUN_UP)));
    }

    /**
     * Maps sun-disc coordinates (radius 1 at the limb) onto the sky. The code adds them along the
     * tangent vectors right and up, scaled by tan(SUN_SIZE), then renormalises. For example, (1,
     * 0) gives a direction about 8 degrees to the side of the sun centre.
     */
    public static float[] nearSun(float t, float nx, float ny) {
        double a = Math.toRadians(SUN_AZ);
        double e = Math.toRadians(sunEl(t));
        float[] centre = way(SUN_AZ, sunEl(t));
        float[] right = new float[] {(float) Math.cos(a), 0f, (float) -Math.sin(a)};
        float[] up = new float[] {(float) (-Math.sin(e) * Math.sin(a)), (float) Math.cos(e), (float) (-Math.sin(e) * Math.cos(a))};
        float k = (float) Math.tan(Math.toRadians(SUN_SIZE));
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) out[i] = centre[i] + k * (nx * right[i] + ny * up[i]);
        float len = (float) Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
        return new float[] {out[0] / len, out[1] / len, out[2] / len};
    }

    public static float sky(float t) {
        return Ease.window(t, SKY, 1.5F, MOON_OUT, GONE - 0.2F);
    }

    public static float sunShown(float t) {
        return Ease.outCubic(Ease.seg(t, SUN, SUN_UP)) * (1.0F - Ease.inOutSine(Ease.seg(t, MOON_OUT + 0.3F, GONE - 0.3F)));
    }

    public static float offset(float t) {
        // Clamping holds the moon at MOON_FAR before MOON_IN and after MOON_OUT.
        float u = Ease.clamp((t - MID) / HALF, -1.0F, 1.0F);
        return -(LINEAR * u + STEEP * (float) Math.pow(u, 5));
    }

    public static float[] moon(float t) {
        float c = offset(t);
        double a = Math.toRadians(MOON_WAY);
        return new float[] {c * (float) Math.cos(a), c * (float) Math.sin(a)};
    }

    public static boolean total(float t) {
        // The small tolerance makes the exact moments TOTAL and DIAMOND count as total despite
        // float rounding.
        return Math.abs(offset(t)) <= MOON - 1.0F + 0.0001F;
    }

    public static float shining(float t) {
        float d = Math.abs(offset(t));
        // At d of 1 + MOON or more the discs are apart; at MOON - 1 or less the moon covers the
        // whole sun.
        if (d >= 1.0F + MOON) return 1.0F;
        else if (d <= MOON - 1.0F) return 0.0F;
        else {
            // Overlap area of the unit sun disc and the moon disc, as a share of the sun's area.
            double ring = Math.acos(Ease.clamp((d * d + 1.0F - MOON * MOON) / (2.0F * d), -1.0F, 1.0F))
                + MOON * MOON * Math.acos(Ease.clamp((d * d + MOON * MOON - 1.0F) / (2.0F * d * MOON), -1.0F, 1.0F))
                - 0.5 * Math.sqrt(Math.max(0.0, (-d + 1.0F + MOON) * (d + 1.0F - MOON) * (d - 1.0F + MOON) * (d + 1.0F + MOON)));
            // Clamps the acos arguments and the value under the square root so that float error
            // near contact cannot produce NaN.
            return Ease.clamp((float) (1.0 - ring / Math.PI), 0f, 1f);
        }
    }

    public static float dark(float t) {
        // Full darkness (times sky) during totality; it fades out as the offset grows from MOON -
        // 1 to 1.2, shaped by the power 1.6.
        return (float) Math.pow(1.0F - Ease.seg(Math.abs(offset(t)), MOON - 1.0F, 1.2F), 1.6) * sky(t);
    }

    public static float stars(float t) {
        return Ease.seg(dark(t), 0.55F, 0.95F);
    }

    public static float corona(float t) {
        return (float) Math.pow(1.0F - Ease.seg(Math.abs(offset(t)), MOON - 1.0F, 0.42F), 1.3);
    }

    /**
     * Takes the sun-limb point at angle az and measures its distance from the moon centre, minus
     * MOON. A positive result means the point lies outside the moon and is still lit.
     */
    public static float uncovered(float az, float t) {
        float[] m = moon(t);
        double a = Math.toRadians(az);
        float dx = (float) Math.cos(a) - m[0];
        float dy = (float) Math.sin(a) - m[1];
        return (float) Math.sqrt(dx * dx + dy * dy) - MOON;
    }

    public static float lastLight(float t) {
        // Before MID the moon is on the MOON_WAY side, so the limb opposite it is covered last.
        // After MID, light returns first on the MOON_WAY side.
        return t < MID ? MOON_WAY + 180F : MOON_WAY;
    }

    public static float bead(int i, float t) {
        float reach = uncovered(lastLight(t) + BEAD[i][0], t) + BEAD[i][1];
        // Beads fade out once the offset exceeds 0.18 (MOON - 1 + 0.12), so they only show close
        // to contact.
        float hide = 1.0F - Ease.seg(Math.abs(offset(t)), MOON - 1.0F + 0.03F, MOON - 1.0F + 0.12F);
        return Ease.seg(reach, 0.0F, 0.012F) * hide;
    }

    public static float diamond(float t) {
        return Ease.window(t, DIAMOND - 0.12F, DIAMOND + 0.05F, 15.9F, RIDE + 2.3F);
    }

    /**
     * The limb point where light returns after totality, taken with the sun's position at DIAMOND.
     */
    public static float[] diamondWay() {
        double a = Math.toRadians(MOON_WAY);
        return nearSun(DIAMOND, (float) Math.cos(a), (float) Math.sin(a));
    }

    public static float ray(float t) {
        return Ease.outCubic(Ease.seg(t, RAY, RAY + 0.55F));
    }

    public static float rayGlow(float t) {
        return Ease.window(t, RAY, RAY + 0.25F, HANDOVER - 0.2F, HANDOVER + 0.8F);
    }

    public static float[] rayFrom() {
        float[] w = diamondWay();
        // The diamond direction pushed out to TOOL_FAR and lifted by 1.62 on y, the same height
        // tool() subtracts from LANDING.
        return new float[] {w[0] * TOOL_FAR, 1.62F + w[1] * TOOL_FAR, w[2] * TOOL_FAR};
    }

    public static float toolShown(float t) {
        return Ease.outBack(Ease.seg(t, TOOL_SHOWN - 0.15F, RIDE), 1.5F);
    }

    public static float[] tool(float t) {
        float[] from = rayFrom();
        // u runs over the ride from RIDE to HANDOVER. s is chosen so the scalar a - s(a - e) falls
        // geometrically from TOOL_FAR to e. Here e is about 4.67, so at u = 0.5 the value of s is
        // already about 0.75.
        float u = Ease.inOutSine(Ease.seg(t, RIDE, HANDOVER));
        float a = TOOL_FAR;
        float e = (float) Math.sqrt(LANDING[0] * LANDING[0] + (LANDING[1] - 1.62F) * (LANDING[1] - 1.62F) + LANDING[2] * LANDING[2]);
        float s = (a - a * (float) Math.pow(e / a, u)) / (a - e);
        float x = Ease.mix(from[0], LANDING[0], s);
        float y = Ease.mix(from[1], LANDING[1], s);
        float z = Ease.mix(from[2], LANDING[2], s);
        // Size also shrinks geometrically, from TOOL_BIG at u = 0 to TOOL_SMALL at u = 1. The
        // fifth element returns s for callers.
        float size = TOOL_BIG * (float) Math.pow(TOOL_SMALL / TOOL_BIG, u);
        return new float[] {x, y, z, size, s};
    }

    @Override
    public float shake(float t) {
        return Ease.impulse(t, TOTAL, 0.12F, 0.5F) + Ease.impulse(t, DIAMOND, 0.35F, 0.4F) + Ease.impulse(t, TOOL_SHOWN, 0.15F, 0.3F);
    }

    @Override
    public float flash(float t) {
        return Math.max(Ease.flash(t, DIAMOND, 0.30F, 0.90F), Ease.flash(t, TOOL_SHOWN, 0.12F, 0.40F));
    }

    @Override
    public int flashColor() {
        return 0xFFF6E2;
    }

    @Override
    public float veil(float t) {
        // Darkens with the eclipse, eased by the diamond glare, and never drops below zero.
        return Math.max(0f, 0.36F * dark(t) - 0.25F * diamond(t));
    }

    @Override
    public int veilColor() {
        return 0x080C22;
    }

    private static Cue[] buildCues() {
        // Cues are added out of time order (6.9 after 7.0, DAY + 0.3 before DAY). The sort at the
        // end fixes this, and because List.sort is stable, cues at equal times keep their
        // insertion order.
        List<Cue> c = new ArrayList<>();
        c.add(Cue.at(SUN, "block/beacon/activate", 0.70F, 0.60F));
        c.add(Cue.at(SUN + 0.4F, "block/amethyst/shimmer", 0.80F, 0.50F));
        c.add(Cue.at(MOON_IN, "block/conduit/activate", 0.60F, 0.60F));
        c.add(Cue.at(5.0F, "block/beacon/ambient", 0.60F, 0.40F));
        c.add(Cue.at(7.0F, "ambient/cave/cave13", 0.80F, 0.40F));
        c.add(Cue.at(6.9F, "block/beacon/deactivate", 0.50F, 0.50F));

        float[][] strokes = new float[][] {{STARS, 1.33F}, {8.2F, 1.0F}, {8.8F, 1.5F}, {9.5F, 1.12F}, {10.0F, 0.84F}};
        for (float[] s : strokes) c.add(Cue.at(s[0], "note/icechime", s[1], 0.35F));

        for (int i = 0; i < 4; i++) c.add(Cue.at(BEADS + 0.15F * i, "block/amethyst/break" + (1 + i), 1.6F + 0.1F * i, 0.30F));
        c.add(Cue.at(TOTAL, "ambient/weather/end_flash1", 0.80F, 0.60F));
        c.add(Cue.at(TOTAL + 0.1F, "block/conduit/ambient", 0.50F, 0.50F));
        c.add(Cue.at(TOTAL + 0.6F, "block/respawn_anchor/ambient1", 0.60F, 0.50F));
        // Bell strikes from 12.0 to 14.5 seconds, inside totality (11.0 to 15.0).
        float[][] counts = new float[][] {{MID - 1.0F, 0.67F}, {MID - 0.4F, 0.84F}, {MID + 0.2F, 1.0F}, {MID + 1.0F, 0.75F}, {MID + 1.5F, 0.89F}};
        for (float[] s : counts) c.add(Cue.at(s[0], "note/bell", s[1], 0.30F));
        c.add(Cue.at(MID + 0.6F, "block/conduit/ambient", 0.55F, 0.45F));
        c.add(Cue.at(MID + 1.7F, "block/amethyst/break2", 1.80F, 0.40F));

        c.add(Cue.at(DIAMOND, "block/beacon/power2", 1.40F, 0.80F));
        c.add(Cue.at(DIAMOND + 0.02F, "block/bell/resonate", 1.40F, 0.70F));
        c.add(Cue.at(DIAMOND + 0.05F, "block/amethyst/resonate1", 1.20F, 0.70F));
        c.add(Cue.at(RAY, "block/beacon/activate", 1.50F, 0.60F));
        c.add(Cue.at(RAY + 0.1F, "item/trident/riptide1", 1.60F, 0.40F));
        c.add(Cue.at(TOOL_SHOWN, "block/end_portal/eyeplace1", 1.40F, 0.60F));
        c.add(Cue.at(RIDE + 0.2F, "block/amethyst/shimmer", 1.00F, 0.60F));
        c.add(Cue.at(RIDE + 1.6F, "block/amethyst/shimmer", 1.20F, 0.50F));
        c.add(Cue.at(HANDOVER - 0.2F, "mob/allay/item_given1", 1.00F, 0.60F));
        c.add(Cue.at(DAY + 0.3F, "note/bell", 1.50F, 0.35F));
        c.add(Cue.at(DAY, "block/beacon/ambient", 1.30F, 0.35F));
        c.add(Cue.at(REFORM + 0.7F, "block/amethyst/resonate2", 1.40F, 0.40F));
        c.add(Cue.at(MOON_OUT, "block/amethyst/shimmer", 1.40F, 0.40F));
        c.add(Cue.at(MOON_OUT + 1.1F, "note/bell", 2.00F, 0.25F));
        c.sort(Comparator.comparingDouble(a -> a.at()));
        return c.toArray(new Cue[0]);
    }
}
