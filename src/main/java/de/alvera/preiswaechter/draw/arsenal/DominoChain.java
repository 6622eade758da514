package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * The domino chain show: stones rise along a winding line, a thrown marble
 * reaches the first one as it tips, the chain topples stone by stone into a
 * big stone, a tool flies to its place and the stones sink again.
 */
public final class DominoChain implements ArsenalShow {

    public static final DominoChain SHOW = new DominoChain();

    private DominoChain() {}

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }
    @Override public float spin() { return 1.5F; }
    @Override public Cue[] cues() { return CUES; }

    public static final int MILLIS = 25500;

    // ---- timing anchors (seconds) ----
    public static final float RAISE  = 0.4F;
    public static final float RAISED = 4.2F;
    public static final float THROW  = 4.7F;   // the marble leaves the hand
    public static final float TIP    = 5.4F;   // the marble reaches the first stone as it tips
    public static final float TOPPLE = 18.4F;  // the big stone starts to fall
    public static final float HIT    = 19.4F;  // the big stone hits; the tool takes off
    public static final float HANDOVER = 20.0F; // the tool lands
    public static final float REFORM = 20.7F;
    public static final float SINK   = 20.8F;  // the first stones start sinking
    public static final float GONE   = 25.0F;

    // ---- the stones ----
    public static final float TALL   = 1.6F;
    public static final float WIDE   = 0.8F;
    public static final float THICK  = 0.24F;
    public static final float SPACING = 0.5F;
    public static final int   GROWING = 7;

    // ---- the big stone at the end of the line ----
    public static final float BIG_TALL  = 3.6F;
    public static final float BIG_WIDE  = 1.8F;
    public static final float BIG_THICK = 0.54F;

    // ---- side-by-side rows ----
    public static final float ROW_GAP = 1.0F;

    // ---- the spiral ----
    public static final float MIDDLE  = 12.0F;  // centre radius of the winding
    public static final float PETAL   = 3.5F;   // base amplitude of the radius wobble
    public static final int   PETALS  = 3;      // number of petals around the winding
    public static final float TURN    = 2.5F;   // radius and sideways offset of the fillet into the straight run
    public static final float STRAIGHT_FROM = 14.6F; // where the straight run starts
    public static final float END = 10.6F;           // where the straight run ends
    public static final float SWEEP = 320.0F;   // degrees swept by the winding arc
    public static final float[][] STEPS = {
        {14.0F, 12.7F, 0.2F},
        {12.7F, 11.5F, 0.4F},
        {11.5F, 10.0F, 0.6F},
    };
    public static final float STAIR_WIDE = 2.4F; // full width of the steps across the straight run

    public static final float FULCRUM_F = 5.4F;
    public static final float FULCRUM_H = 0.55F;
    public static final float BIG_HIT = 84.5F;
    public static final float BIG_REST = 95.5F;

    // ---- the centreline (x, y, arc length) ----
    //
    // A winding arc whose radius wobbles into petals, a round fillet that
    // turns it onto the straight run, then the straight run itself.
    private static final float[][] LINE = line();

    private static float smooth(float t) {
        t = Ease.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** The whole line as (x, y, arc length from its start). */
    private static float[][] line() {
        // Points run along the winding arc, then the fillet, then the straight run; each later
        // loop starts at s = 1 so no point repeats the previous piece's last one, which would give
        // a zero-length segment.
        List<float[]> pts = new ArrayList<>();
        // rEnd is the distance from the origin to the fillet's far end: with STRAIGHT_FROM 14.6
        // and TURN 2.5 it is about 14.81, and rOut about 17.31.
        final float rEnd = (float) Math.sqrt(STRAIGHT_FROM * STRAIGHT_FROM + TURN * TURN);
        final float rOut = rEnd + TURN;
        // The arc ends at the angle of that point measured from +y via sin, so the fillet centre
        // (-TURN, STRAIGHT_FROM) lies on the same ray; asin(-2.5/14.81) gives about -9.7, so
        // angEnd is about 350.3 degrees.
        final float angEnd = 360.0F + (float) Math.toDegrees(Math.asin(-TURN / rEnd));
        final float angStart = angEnd - SWEEP;
        final int arcSteps = 1600;
        for (int s = 0; s <= arcSteps; s++) {
            final float ang = angStart + (angEnd - angStart) * s / (float) arcSteps;
            // The radius wobbles three times per turn; over the last stretch of
            // the arc the wobble widens to reach the fillet.
            final float ramp = smooth((ang - (angEnd - 55.0F)) / 45.0F);
            final float r = MIDDLE + (PETAL + (rOut - MIDDLE - PETAL) * ramp)
                * (float) Math.cos(Math.toRadians(3.0F * (ang - angEnd)));
            final double rad = Math.toRadians(ang);
            pts.add(new float[] {r * (float) Math.sin(rad), r * (float) Math.cos(rad)});
        }
        // A round fillet from the arc's end onto the straight run.
        final float[] last = pts.get(pts.size() - 1);
        final float x0 = -TURN, y0 = STRAIGHT_FROM;
        // Angles here follow the same sin-for-x, cos-for-y convention as the arc, so the fillet
        // starts at the angle of the arc's last point around the fillet centre.
        final double a0 = Math.atan2(last[0] - x0, last[1] - y0);
        // a1 points from the fillet centre to x = 0, where the straight run begins at y =
        // STRAIGHT_FROM.
        final double a1 = Math.atan2(-x0, 0.0);
        for (int s = 1; s <= 40; s++) {
            final double a = a0 + (a1 - a0) * s / 40.0;
            pts.add(new float[] {x0 + TURN * (float) Math.sin(a), y0 + TURN * (float) Math.cos(a)});
        }
        // The straight run.
        for (int s = 1; s <= 20; s++) {
            pts.add(new float[] {0.0F, STRAIGHT_FROM + (END - STRAIGHT_FROM) * s / 20.0F});
        }
        final float[][] out = new float[pts.size()][];
        // The third entry is cumulative chord length, strictly growing as long as no two
        // neighbouring points coincide; along() relies on this for its binary search.
        float acc = 0.0F;
        for (int s = 0; s < out.length; s++) {
            final float[] p = pts.get(s);
            if (s > 0) {
                final float[] prev = pts.get(s - 1);
                acc += (float) Math.hypot(p[0] - prev[0], p[1] - prev[1]);
            }
            out[s] = new float[] {p[0], p[1], acc};
        }
        return out;
    }

    /** Arc length of the whole line. */
    public static float length() {
        return LINE[LINE.length - 1][2];
    }

    /**
     * Position and unit tangent (x, y, tx, ty) at arc distance {@code d}
     * from the start of the line.
     */
    public static float[] along(float d) {
        // Binary search for the segment whose arc lengths bracket d; d below 0 lands on the first
        // segment and d past the end on the last, and t is clamped so the position never leaves
        // the line.
        int lo = 0, hi = LINE.length - 1;
        while (hi - lo > 1) {
            final int mid = (lo + hi) / 2;
            if (LINE[mid][2] <= d) lo = mid; else hi = mid;
        }
        final float[] a = LINE[lo], b = LINE[hi];
        // Equal arc lengths at both ends would give a zero-length segment; t is then 0, but the
        // tangent below would divide by zero.
        final float t = b[2] > a[2] ? Ease.clamp((d - a[2]) / (b[2] - a[2]), 0.0F, 1.0F) : 0.0F;
        float tx = b[0] - a[0], ty = b[1] - a[1];
        final float len = (float) Math.sqrt(tx * tx + ty * ty);
        tx /= len;
        ty /= len;
        return new float[] {Ease.mix(a[0], b[0], t), Ease.mix(a[1], b[1], t), tx, ty};
    }

    /** Height of the step surface at this point (0 = ground). */
    public static float stair(float x, float y) {
        // The steps only exist within half of STAIR_WIDE of the straight run's axis, x = 0; each
        // step covers y from its first entry down to its second.
        if (Math.abs(x) > STAIR_WIDE / 2.0F) return 0.0F;
        for (float[] step : STEPS) {
            if (y <= step[0] && y >= step[1]) return step[2];
        }
        return 0.0F;
    }

    public record Stone(
        float s, float f, float ds, float df,   // position on the field and direction along the line
        float tall, float wide, float thick,
        int rows,                               // 1, 2, or 3 stones side by side
        float step, float tip, float fall,
        float raise, float sink
    ) {
        /** Sideways offset of row slot {@code slot} (0..rows-1). */
        public float offset(int slot) {
            // Rows are centred on the line: with 3 rows the slots sit at -1, 0, +1 times ROW_GAP,
            // with 2 rows at -0.5 and +0.5.
            return (slot - (rows - 1) / 2.0F) * ROW_GAP;
        }
    }

    // ---- the column ----
    public static final Stone[] STONES = stones();

    /**
     * Declared after STONES on purpose: static fields initialise in text order and buildCues reads
     * STONES.
     */
    private static final Cue[] CUES = buildCues();

    // ---- the tool ----
    public static final float[] TOOL_REST = {0.0F, 0.45F, 3.75F};
    public static final float[] TOOL_AT = {0.30F, 2.90F, 2.60F};
    public static final float TOOL_SIZE = 1.2F;

    // ---- where the marble starts ----
    public static final float[] HAND = {0.5F, 1.2F, 1.0F};

    private static Stone[] stones() {
        // Stones are placed walking back from the line's end, which holds the big stone; each step
        // back is SPACING times the next stone's height, and placement stops once less than 0.3 of
        // arc length is left.
        final float length = length();
        List<float[]> dims = new ArrayList<>();
        List<Float> ends = new ArrayList<>();

        dims.add(new float[] {BIG_TALL, BIG_WIDE, BIG_THICK});
        ends.add(length);

        float remaining = length;
        for (int i = 1; ; i++) {
            // The first GROWING stones behind the big one are larger, shrinking to normal size.
            final float g = i <= GROWING
                ? 1.0F + 0.9F * (float) Math.pow((GROWING + 1 - i) / (float) (GROWING + 1), 1.5)
                : 1.0F;
            final float tall = TALL * g;
            remaining -= SPACING * tall;
            if (remaining < 0.3F) break;
            dims.add(new float[] {tall, WIDE * g, THICK * g});
            ends.add(remaining);
        }
        final int count = dims.size();

        final float[] tips = new float[count];
        final float[] falls = new float[count];
        float cursor = TIP;
        // Tip delays: each gap divided by a speed that grows toward the far end
        // of the line and drops for taller stones, scaled so that the whole
        // chain takes 13 seconds.
        float total = 0.0F;
        final float[] skip = new float[count];
        // skip is filled in placement-reversed order so that slot 0 is the gap after the first
        // stone to tip, the one farthest from the big stone.
        for (int i = count - 1; i >= 1; i--) {
            final int slot = count - 1 - i;
            final float s = ends.get(i);
            skip[slot] = (ends.get(i - 1) - s) / ((3.5F + 6.5F * s / length)
                / (float) Math.sqrt(dims.get(i)[0] / TALL));
            total += skip[slot];
        }
        // Scales all gaps so the last ordinary stone tips 13 s after TIP; the big stone itself is
        // driven by TOPPLE, not by tips.
        final float accrual = 13.0F / total;
        for (int i = 0; i < count; i++) {
            tips[i] = cursor;
            if (i < count - 1) {
                final float gap = skip[i] * accrual;
                final int slot = count - 1 - i;
                float[] dim = dims.get(slot);
                float[] prior = dims.get(slot - 1);
                // The fall time stretches with how far the stone must tilt before touching its
                // neighbour: a 90-degree contact keeps the gap, a 22.5-degree one halves it.
                falls[i] = gap / (float) Math.sqrt(contact(ends.get(slot - 1) - ends.get(slot), dim[0], prior[2]) / 90.0F);
                cursor += gap;
            } else {
                // Only the big stone takes this branch; its fall time is not used, as bigTilt
                // drives it.
                falls[i] = 2.0F;
            }
        }

        final Stone[] out = new Stone[count];
        for (int i = 0; i < count; i++) {
            // out is indexed in tipping order: out[0] is the first stone to tip and out[count - 1]
            // the big stone.
            final int slot = count - 1 - i;
            final float s = ends.get(slot);
            final float[] dim = dims.get(slot);
            final float[] at = along(s);  // row 0; the other rows sit sideways
            final float frac = s / length;
            // Three stones side by side in the middle of the line, two around
            // that, one toward both ends.
            final int rows = frac > 0.30F && frac < 0.60F ? 3
                : frac > 0.15F && frac < 0.75F ? 2 : 1;
            // The step height under the stone's base.
            final float baseX = at[0] - at[2] * dim[2] / 2.0F;
            final float baseY = at[1] - at[3] * dim[2] / 2.0F;
            out[i] = new Stone(at[0], at[1], at[2], at[3],
                dim[0], dim[1], dim[2], rows, stair(baseX, baseY),
                tips[i], falls[i],
                0.4F + 3.1999998F * frac,  // stones rise one after another along the line
                20.8F + 2.2F * frac);
        }
        return out;
    }

    private static float contact(float chord, float tall, float neighborThick) {
        // The tilt at which a stone of this height spans the free gap to its neighbour; a gap no
        // wider than the neighbour's thickness gives 0 and a gap of tall or more gives 90.
        return (float) Math.toDegrees(Math.asin(
            Ease.clamp((chord - neighborThick) / tall, 0.0F, 1.0F)));
    }

    /**
     * Tilt from vertical (degrees) of every stone at time {@code t}. Each stone
     * falls on its own schedule but cannot lean further than the next stone
     * lets it; the last entry is the big stone.
     */
    public static void tilts(float t, float[] out) {
        final int n = STONES.length;
        out[n - 1] = bigTilt(t);
        // Runs from the big stone backwards because each stone's limit depends on the already
        // computed tilt of the one it leans on.
        for (int i = n - 2; i >= 0; i--) {
            final Stone self = STONES[i];
            float own = 0.0F;
            if (t > self.tip()) {
                final float frac = Math.min(1.0F, (t - self.tip()) / self.fall());
                own = 90.0F * frac * frac;
            }
            final Stone pred = STONES[i + 1];
            // The leaning stone may not tilt further than its neighbour's tilt plus the angle at
            // which its top meets that neighbour; the gap narrows as the neighbour leans, cos of
            // its tilt.
            final float angle = (float) Math.toDegrees(Math.asin(Ease.clamp(
                ((float) Math.hypot(pred.s() - self.s(), pred.f() - self.f()) * (float) Math.cos(Math.toRadians(out[i + 1])) - pred.thick()) / self.tall(),
                -1.0F, 1.0F)));
            out[i] = Math.min(own, out[i + 1] + angle);
        }
    }

    /** The big stone's tilt: an accelerating fall until the hit, then a quick swing past flat. */
    public static float bigTilt(float t) {
        if (t <= TOPPLE) return 0.0F;
        if (t < HIT) {
            final float a = (t - TOPPLE) / (HIT - TOPPLE);
            return BIG_HIT * a * a;
        }
        // Over the 0.15 s after the hit the big stone swings from BIG_HIT to BIG_REST.
        return Ease.mix(BIG_HIT, BIG_REST, Ease.outCubic(Ease.seg(t, HIT, HIT + 0.15F)));
    }

    /** How far a stone has risen, with a slight overshoot. */
    public static float standing(Stone s, float t) {
        return Ease.outBack(Ease.seg(t, s.raise(), s.raise() + 0.5F), 1.6F);
    }

    public static float sunk(Stone s, float t) {
        return Ease.inCubic(Ease.seg(t, s.sink(), s.sink() + 1.2F));
    }

    // ---- the props ----
    public static float propsUp(float t) {
        return Ease.outBack(Ease.seg(t, 3.2999997F, 3.9999998F), 1.4F);
    }

    public static float propsSunk(float t) {
        return Ease.inCubic(Ease.seg(t, 23.0F, 24.4F));
    }

    public static final float PLANK_HALF = 2.0F;
    public static final float PLANK_UP = 11.0F;
    public static final float PLANK_DOWN = -14.0F;

    public static float plank(float t) {
        return Ease.mix(PLANK_UP, PLANK_DOWN, Ease.outBack(Ease.seg(t, 19.4F, 19.52F), 1.5F));
    }

    /**
     * The marble's position (x, y, z), or null outside its flight. It arcs
     * from the hand onto the first stone, then flies on along the line as a
     * projectile.
     */
    public static float[] marble(float t) {
        if (t < THROW || t > 5.8F) return null;
        final Stone last = STONES[0];
        // The target is just in front of the first stone, 1.3 thicknesses back along the line and
        // at 0.85 of its height above the step.
        final float px = last.s() - last.ds() * last.thick() * 1.3F;
        final float pz = last.f() - last.df() * last.thick() * 1.3F;
        final float py = last.step() + last.tall() * 0.85F;
        if (t < TIP) {
            final float a = Ease.seg(t, THROW, TIP);
            return new float[] {
                Ease.mix(HAND[0], px, a),
                Ease.mix(HAND[1], py, a) + 2.2F * (float) Math.sin(Math.PI * a),
                Ease.mix(HAND[2], pz, a),
            };
        }
        final float g = 6.0F;
        final float s = t - TIP;
        return new float[] {
            px - last.ds() * 1.2F * s,                             // constant along-chain pace
            py + 1.5F * s - g * s * s,
            pz - last.df() * 1.2F * s,
        };
    }

    /** The tool: resting until the hit, then flying to its end position with a spin. */
    public static float[] tool(float t) {
        if (t <= HIT) {
            return new float[] {TOOL_REST[0], TOOL_REST[1], TOOL_REST[2], TOOL_SIZE, 0.0F};
        }
        // The flight lasts from HIT to HANDOVER, about 0.6 s, and dt stops growing at HANDOVER so
        // the tool holds still at TOOL_AT afterwards.
        final float flight = 0.6000004F;
        final float dt = Math.min(t, HANDOVER) - HIT;
        final float a = dt / flight;
        // Chosen so the height peaks exactly at dt = flight: g*flight*flight - 0.5*g*flight*flight
        // gives back TOOL_AT[1] - TOOL_REST[1].
        final float g = 2.0F * (TOOL_AT[1] - TOOL_REST[1]) / (flight * flight);
        return new float[] {
            Ease.mix(TOOL_REST[0], TOOL_AT[0], a),
            TOOL_REST[1] + g * flight * dt - 0.5F * g * dt * dt,
            Ease.mix(TOOL_REST[2], TOOL_AT[2], a),
            TOOL_SIZE,
            540.0F * Ease.outCubic(a),
        };
    }

    @Override
    public float shake(float t) {
        float s = 0.05F * Ease.window(t, 0.4F, 0.9F, 3.6999998F, 4.2F);
        // The last seven stones each jolt the camera as they tip.
        int bank = STONES.length - GROWING - 1;
        for (int i = bank; i < STONES.length - 1; i++) {
            s += Ease.impulse(t, STONES[i + 1].tip(), 0.08F, 0.15F);
        }
        s += Ease.impulse(t, HIT, 0.5F, 0.3F);
        s += 0.05F * Ease.window(t, SINK, 21.3F, 23.8F, 24.4F);
        // The sum of the envelopes may pass 1, so it is capped.
        return Math.min(1.0F, s);
    }

    @Override public float flash(float t) { return Ease.flash(t, HIT, 0.15F, 0.4F); }
    @Override public int flashColor() { return 0xFFF4E0; }
    @Override public float veil(float t) { return 0.0F; }
    @Override public int veilColor() { return 0x000000; }

    // ---- cue sheet ----

    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();

        // Rise: the stones come up.
        cues.add(Cue.at(0.4F, "tile/piston/out", 0.8F, 0.4F));
        for (float t = 0.6F; t < RAISED; t += 0.3F) {
            // (int)(t*10) % 4 cycles the four place variants; float stepping by 0.3 can drift, so
            // a step may land a hair off the intended time.
            cues.add(Cue.at(t, "block/calcite/place" + (1 + (int) (t * 10) % 4), 1.2F + 0.1F * (t - 0.4F), 0.35F));
        }
        cues.add(Cue.at(3.6F, "tile/piston/out", 1.0F, 0.35F));

        cues.add(Cue.at(THROW, "random/bow", 1.8F, 0.35F));     // the marble is thrown

        // The chain: a click for each tipping stone.
        cues.add(Cue.at(TIP, "random/wood_click", 1.4F, 0.6F));
        cues.add(Cue.at(TIP + 0.02F, "random/orb", 1.6F, 0.3F));
        float last = TIP;
        int bank = STONES.length - 1 - GROWING;
        for (int i = 1; i < STONES.length - 1; i++) {
            final float t = STONES[i].tip();
            if (i >= bank) {
                // The growing stones sound deeper and louder.
                final float a = (i - bank + 1) / (float) GROWING;
                cues.add(Cue.at(t, "random/wood_click", 1.3F - 0.5F * a, 0.5F + 0.3F * a));
                cues.add(Cue.at(t, "dig/stone" + (1 + i % 4), 1.2F - 0.4F * a, 0.3F + 0.3F * a));
                last = t;
            } else if (t - last < 0.06F) {
                // Stones tipping too close after the last sounded one stay silent.
                continue;
            } else {
                final float r = 1.6F + 0.35F * ((t - TIP) / 13.0F);
                final boolean accent = (i % 3 != 0);
                cues.add(Cue.at(t, accent ? "random/wood_click" : "block/calcite/step" + (1 + i % 6), r, accent ? 0.32F : 0.4F));
                last = t;
            }
        }
        // The big stone starts to fall.
        cues.add(Cue.at(TOPPLE, "random/wood_click", 0.6F, 0.8F));
        cues.add(Cue.at(18.5F, "dig/stone2", 0.5F, 0.6F));

        cues.add(Cue.at(TOPPLE + 0.6F, "mob/phantom/swoop1", 1.4F, 0.35F));
        cues.add(Cue.at(HIT, "item/mace/smash_ground1", 1.0F, 0.7F));   // the big stone hits
        cues.add(Cue.at(HIT + 0.01F, "block/wooden_trapdoor/close1", 0.7F, 0.8F));
        cues.add(Cue.at(HIT + 0.05F, "random/bow", 0.8F, 0.6F));
        cues.add(Cue.at(HIT + 0.1F, "item/trident/throw1", 1.2F, 0.5F));
        cues.add(Cue.at(HANDOVER, "block/amethyst/shimmer", 1.2F, 0.5F));       // the tool lands

        // Sink: the stones go back down.
        cues.add(Cue.at(SINK, "tile/piston/in", 0.7F, 0.45F));
        for (int i = 0; i < 5; i++) {
            cues.add(Cue.at(SINK + 0.3F + 0.6F * i, "dig/stone" + (1 + i % 4), 0.8F - 0.05F * i, 0.3F));
        }
        cues.add(Cue.at(SINK + 2.4F, "tile/piston/in", 0.6F, 0.4F));

        // Cues are added out of time order, so they are sorted by start time; Java's list sort
        // keeps equal times in insertion order.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }
}
