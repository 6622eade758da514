/*
 * Runs a CPU particle simulation for the show effects: each call to step first spawns flakes for
 * the active DrawStyle at show time t, then advances and retires every live flake. Each style has
 * a private spawner that does two things: it fires one-shot bursts when a cue lies between the
 * previous playhead (lastT) and t, and it emits continuous streams through the shared accumulators
 * due, trailDue and swirlDue. Spawners build a flake with add, which sets position and defaults,
 * then look, which sets lifetime, size and color stops, and finally adjust velocity, gravity,
 * drag, sway or vortex fields. move integrates all flakes, and renderers read them through
 * flakes() and the Flake accessors, whose color and frame depend on lifetime progress.
 */
package de.alvera.preiswaechter.draw;

import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.ArsenalShow;
import de.alvera.preiswaechter.draw.arsenal.ToolMaterial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Self-contained CPU particle system for the active show. Effects spawn from
 * {@link #step} when the show playhead crosses a cue and then move on their
 * own.
 *
 * x/y are the drawing plane and z is the depth axis.
 */
public final class ShowSparks {

    /**
     * Kind decides the alpha curve in Flake.color and whether Flake.frame stays fixed or sweeps
     * with age; move treats every kind the same way.
     */
    public enum Kind { SPARK, GLINT, MOTE, RING, FLASH, RUNE, SMOKE, PETAL, SOUL }

    /** One live particle. */
    public static final class Flake {
        /**
         * Set only through ShowSparks.add and look and the spawners; renderers get read-only
         * accessors, so all mutation stays inside this class.
         */
        private Kind kind;
        /**
         * Position in show space; move adds velocity times dt each step.
         */
        private float x, y, z;
        /**
         * Velocity per second; vortex flakes have it recomputed every step instead of damped.
         */
        private float vx, vy, vz;
        /**
         * Seconds alive and total lifetime; the flake is removed in move as soon as age reaches
         * life, and life defaults to 0.3 until look overrides it.
         */
        private float age, life;
        /**
         * Size endpoints, interpolated linearly by done() in size().
         */
        private float sizeFrom, sizeTo;
        /**
         * Rotation angle in radians (random start from add) and its constant rate per second.
         */
        private float roll, rollSpeed;
        /** Vertical acceleration per second squared (negative pulls down). */
        private float gravity;
        /** Velocity damping per second (exponential). */
        private float drag;
        /**
         * ARGB stops blended by mix over the lifetime.
         */
        private int colorFrom, colorTo;
        /** Atlas frame seed and sway phase, fixed for the flake's lifetime. */
        private int seed;
        /** Swirl center; pull &gt; 0 switches the flake into vortex motion. */
        private float cx, cy, cz;
        /**
         * Inward speed factor for vortex motion; the default zero keeps the flake on the drag,
         * gravity and sway path in move.
         */
        private float pull;
        /**
         * Tangential swirl strength in vortex motion; the swirl speed is twist / distance * 0.12,
         * so it grows as the flake nears the center.
         */
        private float twist;
        /** Vortex flakes vanish once they are this close to the center. */
        private float sink = 0.025F;
        /** Lateral flutter strength. */
        private float sway;

        public Kind kind() { return kind; }
        public float x() { return x; }
        public float y() { return y; }
        public float z() { return z; }
        /** 0..1 progress through the lifetime. */
        public float done() { return Math.min(1F, age / life); }
        /**
         * Linear from sizeFrom to sizeTo; for example sizeFrom 0.12, sizeTo 0.42 at done() 0.5
         * gives 0.27.
         */
        public float size() {
            float k = done();
            return sizeFrom + (sizeTo - sizeFrom) * k;
        }
        /**
         * Accumulated rotation, unbounded; renderers can use it directly as an angle since sin and
         * cos wrap.
         */
        public float roll() { return roll; }
        /** Atlas frame for sheet renderers: stable per flake for runes, motes, smoke and petals, sweeping with age otherwise. */
        public int frame(int frames) {
            // frames must be positive, since floorMod by zero throws ArithmeticException; seed is
            // fixed at spawn, so these kinds keep one frame for life.
            if (kind == Kind.RUNE || kind == Kind.MOTE || kind == Kind.SMOKE || kind == Kind.PETAL) return Math.floorMod(seed, frames);
            // Sweeps across the sheet with progress: with 8 frames, done 0.5 gives frame 4, and
            // done 1.0 gives 8, clamped to 7.
            return Math.min(frames - 1, (int) (done() * frames));
        }
        /** Current color: mix of the two stops over the lifetime, alpha shaped per kind. */
        public int color() {
            // Uses the same progress for the color blend and for the alpha curve, so both stay in
            // step.
            float k = done();
            float a;
            switch (kind) {
                // Zero at birth and death and full at mid-life; k 0.25 gives about 0.71.
                case GLINT -> a = (float) Math.sin(Math.PI * k);
                case RING -> a = 1F - k;
                // Quadratic fade, so a flash is at a quarter alpha by mid-life.
                case FLASH -> a = (1F - k) * (1F - k);
                // Ramps in over the first 15% of life, then fades linearly; k 0.1 gives about 0.6.
                case RUNE -> a = Math.min(1F, k / 0.15F) * (1F - k);
                // Ramps in over the first 12%, then falls off as (1-k)^1.3, slightly faster than
                // linear.
                case SMOKE -> a = Math.min(1F, k / 0.12F) * (float) Math.pow(1F - k, 1.3D);
                // Ramps in over 8%, holds full, then fades over the last 30%; k 0.85 gives min(1,
                // 0.15/0.3) = 0.5.
                case PETAL -> a = Math.min(1F, k / 0.08F) * Math.min(1F, (1F - k) / 0.3F);
                // Ramps in over the first 10%, then fades linearly.
                case SOUL -> a = Math.min(1F, k / 0.1F) * (1F - k);
                // Used by SPARK and MOTE: square-root fade stays bright longer; k 0.75 gives 0.5.
                default -> a = (float) Math.sqrt(1F - k);
            }
            // mix clamps a to 0..1 and multiplies the interpolated alpha channel by it.
            return mix(colorFrom, colorTo, k, a);
        }
    }

    /**
     * Packed ARGB colors used as color stops by the spawners.
     */
    public static final int BOLT_WHITE = -853761;
    public static final int BOLT_BLUE = -10832641;
    public static final int VOID_PINK = -2065409;
    public static final int VOID_PURPLE = -8770305;
    public static final int GOLD_WHITE = 0xFFFFF4C8;
    public static final int GOLD = -19922;
    public static final int TIME = -12721921;
    public static final int TIME_WHITE = -1639169;
    public static final int BLOSSOM_PINK = 0xFFFFB7D5;
    public static final int BLOSSOM_DEEP = -1545562;
    /** Soul palette. */
    public static final int SOUL_GREEN = -8519760;
    public static final int SOUL_DEEP = -15554464;
    public static final int DUST = -795178380;
    public static final int DUST_DARK = 1884966464;

    /** Spawn point of the palm crackle. */
    public static final float PALM_X = 0.47F;
    /**
     * The crackle in thunder uses these fixed coordinates rather than the palm array passed to
     * step.
     */
    public static final float PALM_Y = -0.13F;
    public static final float PALM_Z = -1.06F;

    /**
     * Live flakes in spawn order; move removes them in place through the iterator.
     */
    private final List<Flake> flakes = new ArrayList<>();
    /**
     * Source for every random choice in spawning; sharing a seeded Random makes runs repeatable.
     */
    private final Random random;
    /**
     * Show time of the previous step, or -1 after a reset, so cue checks see the playhead start
     * before zero.
     */
    private float lastT = -1F;
    /**
     * Style from the previous step; a change resets lastT.
     */
    private DrawStyle lastStyle;

    // Spawn accumulators carry the sub-frame remainder between steps so spawn
    // rates stay correct at any frame rate.
    private float due, trailDue, swirlDue;

    /**
     * The caller supplies the Random, so the sequence of spawns depends on its seed and on any
     * other use of the same instance.
     */
    public ShowSparks(Random random) {
        this.random = random;
    }

    /**
     * Returns the live internal list, not a copy; anything the caller adds or removes changes the
     * simulation.
     */
    public List<Flake> flakes() {
        return flakes;
    }

    /** Forgets all live particles. */
    public void clear() {
        // Resetting lastT lets cues fire again on the next step; lastStyle and the spawn
        // accumulators keep their values.
        flakes.clear();
        lastT = -1F;
    }

    /**
     * Spawns this frame's particles for {@code style} at show time {@code t}
     * and advances the simulation by {@code dt} seconds.
     */
    public void step(DrawStyle style, float t, float dt, float[] palm, float[] hand, float[] handPrev) {
        // A backward jump in t (t < lastT) counts as a rewind; t equal to lastT does not.
        if (style != lastStyle || t < lastT) {
            lastT = -1F; // a new style or a rewind resets the playhead
        }
        lastStyle = style;
        // Null style or negative t spawns nothing and leaves lastT alone, but existing flakes
        // still move below.
        if (style != null && t >= 0F) {
            switch (style) {
                case THUNDER -> thunder(t, dt, palm);
                case PORTAL -> portal(t, dt, palm, hand);
                case FORGE -> forge(t, dt, palm, hand);
                case REAPER -> reaper(t, dt, palm);
                case COURIER -> courier(t, dt, palm, hand, handPrev);
                case CHRONO -> chrono(t, dt, palm, hand);
                case BLOSSOM -> blossom(t, dt, palm, hand);
                case SKYFALL -> skyfall(t, dt, palm);
                case SOULS -> souls(t, dt, palm, hand, handPrev);
                case HELL -> hell(t, palm);
                case WAR -> war(t, palm);
                // Other styles spawn only if style.arsenal() is true; a style that is neither
                // listed nor arsenal only advances existing flakes.
                default -> { if (style.arsenal()) arsenal(style, t, palm); }
            }
            // Recorded after spawning so cue checks in the spawners compared the previous playhead
            // with t.
            lastT = t;
        }
        // Runs even with no style, so flakes finish their lifetimes after a show ends.
        move(dt);
    }

    // ------------------------------------------------------------------
    // Thunder Call: crackling charge → storm forms → burst.
    // ------------------------------------------------------------------
    private void thunder(float t, float dt, float[] palm) {
        // Scales the crackle rate together with reach(t).
        float charge = ThunderCall.charge(t);
        // Palm crackle: white sparks fading to electric blue, charging hard.
        if (t < 0.6F) {
            // Rate is 45 per second times charge times reach; with both at 1 and dt 1/60, 0.75 is
            // added per frame, so about three flakes spawn every four frames.
            due += dt * 45F * charge * ThunderCall.reach(t);
            while (due >= 1F) {
                due -= 1F;
                Flake s = add(Kind.SPARK, PALM_X + spread(0.05F), PALM_Y + spread(0.05F), PALM_Z + spread(0.04F));
                // Random unit direction; z is damped harder than x and y so the crackle stays near
                // the drawing plane.
                float[] dir = direction();
                s.vx = dir[0] * 0.5F;
                s.vy = dir[1] * 0.5F;
                s.vz = dir[2] * 0.3F;
                look(s, 0.18F + random.nextFloat() * 0.12F, 0.012F, 0.003F, BOLT_WHITE, BOLT_BLUE);
                // Drag 2 gives exp(-2/60), about 0.967, speed kept per 60 fps frame.
                s.drag = 2F;
            }
        }
        // Storm forms: sparks and glowing motes gather at the palm,
        // telegraphing the coming strike.
        if (t >= 0.2F && t < 0.6F) {
            // Scales spread and size with distance: palm z -1.2 gives depth 2, and any z at or in
            // front of -0.6 gives 1, so nearer palms are never shrunk.
            float depth = Math.max(1F, -palm[2] / 0.6F);
            // 160 sparks per second while the storm forms; at dt 1/60 that is about 2.7 per frame.
            trailDue += dt * 160F;
            while (trailDue >= 1F) {
                trailDue -= 1F;
                Flake w = add(Kind.SPARK, palm[0] + spread(0.04F * depth), palm[1] + spread(0.04F * depth), palm[2] + spread(0.04F * depth));
                w.vx = spread(0.15F * depth);
                w.vy = spread(0.15F * depth);
                w.vz = spread(0.15F * depth);
                look(w, 0.25F + random.nextFloat() * 0.2F, 0.022F * depth, 0.005F * depth, BOLT_WHITE, BOLT_BLUE);
                w.drag = 3F;
            }
            // Shares due with the crackle loop above, which runs first in the same step and leaves
            // only a remainder under 1.
            due += dt * 25F;
            while (due >= 1F) {
                due -= 1F;
                // No velocity is set, so the mote stays at the palm position it spawned at while
                // it grows and fades.
                Flake cloud = add(Kind.MOTE, palm[0], palm[1], palm[2]);
                look(cloud, 0.35F, 0.06F * depth, 0.025F * depth, -1430264577, 3968255);
            }
        }
        // The strike itself: flash, ring and sparks everywhere.
        if (DragonFire.passed(lastT, t, 0.6F)) {
            // Offset slightly in z from the ring so the two do not share the same depth.
            Flake flash = add(Kind.FLASH, palm[0], palm[1], palm[2] + 0.02F);
            look(flash, 0.28F, 0.12F, 0.42F, BOLT_WHITE, BOLT_BLUE);
            Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
            look(ring, 0.45F, 0.05F, 0.55F, BOLT_WHITE, BOLT_BLUE);
            // 46 sparks in random directions at 0.9 to 2.1 units per second, biased upward by 0.2
            // and then pulled down by gravity -1.4.
            for (int i = 0; i < 46; i++) {
                Flake s = add(Kind.SPARK, palm[0], palm[1], palm[2]);
                float[] dir = direction();
                float speed = 0.9F + random.nextFloat() * 1.2F;
                s.vx = dir[0] * speed;
                s.vy = dir[1] * speed + 0.2F;
                s.vz = dir[2] * speed * 0.4F;
                look(s, 0.35F + random.nextFloat() * 0.3F, 0.016F, 0.004F, BOLT_WHITE, BOLT_BLUE);
                s.gravity = -1.4F;
                s.drag = 1.6F;
            }
        }
        // Afterglow: fading sparks drifting down.
        if (t >= 0.6F) {
            // Rate 30 per second scaled by glow(t), so the afterglow thins out as glow drops.
            due += dt * 30F * ThunderCall.glow(t);
            while (due >= 1F) {
                due -= 1F;
                Flake s = add(Kind.SPARK, palm[0] + spread(0.06F), palm[1] + spread(0.08F), palm[2] + spread(0.03F));
                // vz is left zero, so these sparks stay at their spawn depth.
                s.vx = spread(0.2F);
                s.vy = spread(0.1F);
                look(s, 0.3F, 0.01F, 0.003F, BOLT_WHITE, BOLT_BLUE);
                // No drag is set, so only gravity changes their speed.
                s.gravity = -1.8F;
            }
        }
    }

    // ------------------------------------------------------------------
    // Reaper's Rite: rolling dark smoke at the palm.
    // ------------------------------------------------------------------
    private void reaper(float t, float dt, float[] palm) {
        // smoke(t) scales the continuous smoke rate below; zero stops the stream.
        float smoke = ReaperDraw.smoke(t);
        // One-shot puff of 16 wider, faster smoke flakes at the 0.22 cue.
        if (DragonFire.passed(lastT, t, 0.22F)) {
            for (int i = 0; i < 16; i++) {
                smoke(palm, 0.06F, 0.5F);
            }
        }
        // Up to 70 flakes per second; at smoke 0.5 and dt 1/60 that adds about 0.58 per frame.
        due += dt * 70F * smoke;
        while (due >= 1F) {
            due -= 1F;
            smoke(palm, 0.05F, 0.25F);
        }
    }

    /**
     * Builds one SMOKE flake; spread jitters the start position (less in z), and speed scales a
     * random direction.
     */
    private void smoke(float[] palm, float spread, float speed) {
        Flake s = add(Kind.SMOKE, palm[0] + spread(spread), palm[1] + spread(spread), palm[2] + spread(spread * 0.6F));
        float[] dir = direction();
        s.vx = dir[0] * speed;
        // Vertical gets 60% of the speed plus a constant 0.12 lift, so smoke tends to rise.
        s.vy = dir[1] * speed * 0.6F + 0.12F;
        s.vz = dir[2] * speed * 0.3F;
        // Lifetime 0.55 to 0.9 s; size grows from 0.03 to about 0.075 to 0.105 as it spreads.
        look(s, 0.55F + random.nextFloat() * 0.35F, 0.03F, 0.075F + random.nextFloat() * 0.03F,
                -535557602, -1875892168);
        // Random spin of up to 1.5 rad/s either way.
        s.rollSpeed = spread(1.5F);
        s.drag = 2.2F;
    }

    // ------------------------------------------------------------------
    // Voidwalker's Rift: vortex gathers, the rift opens, then it collapses.
    // ------------------------------------------------------------------
    private void portal(float t, float dt, float[] palm, float[] hand) {
        // open(t) drives the swirl: nothing spawns at or below 0.05, and values above 1 are capped
        // at rate 70.
        float open = VoidRift.open(t);

        // Swirl toward the rift while it is forming and stable.
        if (open > 0.05F && t < 0.76F) {
            swirlDue += dt * 70F * Math.min(1F, open);
            while (swirlDue >= 1F) {
                swirlDue -= 1F;
                // Spawns on a ring of radius 0.22 to 0.36 around the hand at a random angle; the
                // vortex fields then spiral it inward.
                float a = random.nextFloat() * (float) (2 * Math.PI);
                float radius = 0.22F + random.nextFloat() * 0.14F;
                Flake f = add(Kind.MOTE, hand[0] + radius * (float) Math.cos(a), hand[1] + radius * (float) Math.sin(a), hand[2] + spread(0.05F));
                boolean violet = random.nextBoolean();
                look(f, 0.7F + random.nextFloat() * 0.3F, 0.008F + random.nextFloat() * 0.008F, 0.002F, violet ? VOID_PINK : -5213953, VOID_PURPLE);
                // Center of the vortex; move steers the flake toward this point until it is within
                // sink (default 0.025) and removes it there.
                f.cx = hand[0];
                f.cy = hand[1];
                f.cz = hand[2];
                f.pull = 0.9F + random.nextFloat() * 0.5F;
                f.twist = 2.4F + random.nextFloat();
            }
        }
        // One-shot flash at the 0.26 cue as the rift opens.
        if (DragonFire.passed(lastT, t, 0.26F)) {
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.01F);
            look(flash, 0.25F, 0.05F, 0.2F, VOID_PINK, VOID_PURPLE);
        }
        // Glints rise from the palm while the rift holds.
        if (t >= 0.26F && t < 0.62F) {
            // 40 glints per second between the 0.26 and 0.62 cues, each drifting up at 0.05.
            due += dt * 40F;
            while (due >= 1F) {
                due -= 1F;
                Flake g = add(Kind.GLINT, palm[0] + spread(0.07F), palm[1] + spread(0.09F), palm[2] + spread(0.04F));
                g.vy = 0.05F;
                look(g, 0.5F, 0.018F, 0.01F, VOID_PINK, VOID_PURPLE);
            }
        }
        // Collapse: a rim of white and pink motes bursts outward.
        if (DragonFire.passed(lastT, t, 0.76F)) {
            // Collapse at the 0.76 cue, which is also where the swirl above stops.
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.02F);
            look(flash, 0.22F, 0.04F, 0.3F, -5889, VOID_PINK);
            Flake ring = add(Kind.RING, hand[0], hand[1], hand[2]);
            look(ring, 0.5F, 0.02F, 0.5F, VOID_PINK, VOID_PURPLE);
            for (int i = 0; i < 60; i++) {
                float[] dir = direction();
                // Every third flake (i 0, 3, 6...) is a larger GLINT, giving 20 glints and 40
                // motes.
                boolean star = i % 3 == 0;
                Flake s = add(star ? Kind.GLINT : Kind.MOTE, hand[0], hand[1], hand[2]);
                float speed = 0.5F + random.nextFloat() * 0.9F;
                s.vx = dir[0] * speed;
                s.vy = dir[1] * speed;
                s.vz = dir[2] * speed * 0.3F;
                look(s, 0.5F + random.nextFloat() * 0.4F, star ? 0.022F : 0.012F, 0.003F, random.nextBoolean() ? VOID_PINK : 0xFFFFFFFF, VOID_PURPLE);
                s.drag = 2.2F;
            }
        }
        // Sparkle afterglow.
        if (t >= 0.76F && t < 0.94F) {
            // 18 glints per second for the afterglow window between 0.76 and 0.94.
            due += dt * 18F;
            while (due >= 1F) {
                due -= 1F;
                Flake g = add(Kind.GLINT, palm[0] + spread(0.08F), palm[1] + spread(0.1F), palm[2] + spread(0.03F));
                look(g, 0.45F, 0.016F, 0.008F, 0xFFFFFFFF, VOID_PINK);
            }
        }
    }

    // ------------------------------------------------------------------
    // Starforge ritual: star shards spiral in to the hand → detonate.
    // ------------------------------------------------------------------
    private void forge(float t, float dt, float[] palm, float[] hand) {
        // Scratch buffer reused by shard for every shard, so its contents are only valid right
        // after each call.
        float[] tmp = new float[3];
        // Shard count is 14 here, matching the indexes passed to StarForge.departure and arrival.
        for (int i = 0; i < 14; i++) {
            if (shard(i, t, hand, tmp)) {
                // Sparks riding each shard while it flies.
                if (random.nextFloat() < dt * 70F) {
                    // Spawn chance per frame is dt * 70; at 60 fps that exceeds 1, so every frame
                    // spawns, while at 144 fps it is about 0.49; at most one spark per shard per
                    // frame.
                    Flake s = add(Kind.SPARK, tmp[0] + spread(0.01F), tmp[1] + spread(0.01F), tmp[2] + spread(0.01F));
                    look(s, 0.25F + random.nextFloat() * 0.15F, 0.012F, 0.003F, GOLD_WHITE, GOLD);
                    s.drag = 3F;
                }
                // Impact burst when this shard lands.
                if (DragonFire.passed(lastT, t, StarForge.arrival(i) - 0.002F)) {
                    // The cue sits 0.002 before arrival because this check only runs while shard
                    // returns true, which requires t below arrival.
                    for (int j = 0; j < 7; j++) {
                        Flake s = add(Kind.SPARK, hand[0], hand[1], hand[2]);
                        float[] dir = direction();
                        s.vx = dir[0] * 0.5F;
                        s.vy = dir[1] * 0.5F;
                        s.vz = dir[2] * 0.2F;
                        look(s, 0.25F, 0.012F, 0.003F, GOLD_WHITE, GOLD);
                        s.drag = 2.5F;
                    }
                }
            }
        }
        // The detonation: a flash, a ring and sparks erupting outward.
        if (DragonFire.passed(lastT, t, 0.42F)) {
            // Detonation at the 0.42 cue, centered on the hand.
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.02F);
            look(flash, 0.3F, 0.08F, 0.45F, 0xFFFFFFFF, GOLD);
            Flake ring = add(Kind.RING, hand[0], hand[1], hand[2]);
            look(ring, 0.5F, 0.04F, 0.6F, GOLD_WHITE, GOLD);
            for (int i = 0; i < 50; i++) {
                Flake s = add(Kind.SPARK, hand[0], hand[1], hand[2]);
                float[] dir = direction();
                // Speed 0.7 to 1.7 with a 0.3 upward bias, then gravity -1.5 pulls the sparks back
                // down.
                float speed = 0.7F + random.nextFloat();
                s.vx = dir[0] * speed;
                s.vy = dir[1] * speed + 0.3F;
                s.vz = dir[2] * speed * 0.4F;
                look(s, 0.45F + random.nextFloat() * 0.35F, 0.015F, 0.004F, GOLD_WHITE, GOLD);
                s.gravity = -1.5F;
                s.drag = 1.4F;
            }
        }
        // Star glitter at the palm while the glow lasts.
        float glow = StarForge.glow(t);
        // glow(t) both gates and scales the glitter; at glow 1 the rate is 40 per second.
        if (glow > 0F) {
            due += dt * 40F * glow;
            while (due >= 1F) {
                due -= 1F;
                // About a quarter are GLINT flakes that hang in place without gravity; the rest
                // are SPARK flakes that drift up briefly and then fall.
                boolean star = random.nextFloat() < 0.25F;
                Flake s = add(star ? Kind.GLINT : Kind.SPARK, palm[0] + spread(0.07F), palm[1] + spread(0.09F), palm[2] + spread(0.03F));
                s.vx = spread(0.12F);
                s.vy = star ? 0F : 0.1F;
                look(s, star ? 0.4F : 0.55F, star ? 0.02F : 0.011F, 0.004F, GOLD_WHITE, GOLD);
                s.gravity = star ? 0F : -1.3F;
            }
        }
    }

    // ------------------------------------------------------------------
    // Dragon Courier: a vortex opens before launch, a burst at the palm,
    // sparkles trail the flight, and a burst at touchdown.
    // ------------------------------------------------------------------
    private void courier(float t, float dt, float[] palm, float[] hand, float[] handPrev) {
        // open(t) gates and scales the vortex, capped at rate 45 per second.
        float open = DragonCourier.open(t);
        // The courier's radii run 1.2 to 1.92, about this many times the rift's 0.22 to 0.36, so
        // sizes, pull and sink are scaled to match.
        float scale = 5.333333F; // size and speed scale of the vortex effects

        // Vortex: pink-violet motes swirling in toward the hand.
        if (open > 0.05F && t < 0.94F) {
            swirlDue += dt * 45F * Math.min(1F, open);
            while (swirlDue >= 1F) {
                swirlDue -= 1F;
                float a = random.nextFloat() * (float) (2 * Math.PI);
                // Spawn radius 0.8 times 1.5 to 2.4, giving 1.2 to 1.92 around the hand.
                float radius = 0.8F * (1.5F + random.nextFloat() * 0.9F);
                Flake f = add(Kind.MOTE, hand[0] + radius * (float) Math.cos(a), hand[1] + radius * (float) Math.sin(a), hand[2] + spread(0.3F));
                look(f, 0.8F + random.nextFloat() * 0.3F, (0.008F + random.nextFloat() * 0.008F) * scale, 0.002F * scale, random.nextBoolean() ? VOID_PINK : -5213953, VOID_PURPLE);
                f.cx = hand[0];
                f.cy = hand[1];
                f.cz = hand[2];
                f.pull = (0.9F + random.nextFloat() * 0.5F) * scale;
                // Scaled by scale squared because swirl speed is twist / distance: with distances
                // about scale times larger, the swirl speed still comes out scale times larger.
                f.twist = (2.4F + random.nextFloat()) * scale * scale;
                // Widens the removal radius to about 0.133 so flakes vanish at the scaled center
                // instead of orbiting inside it.
                f.sink = 0.025F * scale;
            }
        }

        // Trailing sparkles while the courier flies.
        if ((t >= 0.13F && t < 0.42F || t >= 0.76F && t < 0.94F) && handPrev != null) {
            // Uses the previous hand position so sparkles fall behind the moving courier; a null
            // handPrev skips the trail, and depth grows spread and size for far positions.
            float depth = Math.max(1F, -handPrev[2] / 0.6F);
            trailDue += dt * 55F;
            while (trailDue >= 1F) {
                trailDue -= 1F;
                boolean star = random.nextFloat() < 0.4F;
                Flake tr = add(star ? Kind.GLINT : Kind.MOTE, handPrev[0] + spread(0.05F * depth), handPrev[1] + spread(0.03F * depth), handPrev[2] + spread(0.05F * depth));
                // A slight downward drift, also scaled by depth.
                tr.vy = -0.04F * depth;
                look(tr, 0.5F + random.nextFloat() * 0.3F, 0.012F * depth, 0.003F * depth, random.nextBoolean() ? VOID_PINK : -861697, VOID_PURPLE);
                tr.drag = 1.5F;
            }
        }

        // Takeoff flash.
        if (DragonFire.passed(lastT, t, 0.07F)) {
            // Takeoff flash at the 0.07 cue, pushed 0.05 toward +z from the hand.
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.05F);
            look(flash, 0.3F, 0.05F * scale, 0.25F * scale, -5889, VOID_PINK);
        }
        // Burst at the palm.
        if (DragonFire.passed(lastT, t, 0.52F)) {
            // Burst at the palm at the 0.52 cue, unscaled because it sits at the palm, not at the
            // scaled vortex.
            Flake burst = add(Kind.RING, palm[0], palm[1], palm[2]);
            look(burst, 0.45F, 0.03F, 0.22F, -3841, VOID_PINK);
            for (int i = 0; i < 18; i++) {
                float[] dir = direction();
                boolean star = i % 3 == 0;
                Flake s = add(star ? Kind.GLINT : Kind.SPARK, palm[0], palm[1], palm[2]);
                float speed = 0.25F + random.nextFloat() * 0.35F;
                s.vx = dir[0] * speed;
                s.vy = dir[1] * speed + 0.1F;
                s.vz = dir[2] * speed * 0.3F;
                look(s, 0.5F + random.nextFloat() * 0.3F, 0.014F, 0.003F, 0xFFFFFFFF, VOID_PINK);
                s.drag = 2.5F;
            }
        }
        // Touchdown burst at the hand.
        if (DragonFire.passed(lastT, t, 0.985F)) {
            // Touchdown at the 0.985 cue; the burst uses the scaled speeds and sizes of the
            // vortex.
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.05F);
            look(flash, 0.25F, 0.04F * scale, 0.3F * scale, -5889, VOID_PINK);
            Flake ring = add(Kind.RING, hand[0], hand[1], hand[2]);
            look(ring, 0.5F, 0.02F * scale, 0.45F * scale, VOID_PINK, VOID_PURPLE);
            for (int i = 0; i < 30; i++) {
                float[] dir = direction();
                boolean star = i % 3 == 0;
                Flake s = add(star ? Kind.GLINT : Kind.MOTE, hand[0], hand[1], hand[2]);
                float speed = (0.5F + random.nextFloat() * 0.9F) * scale;
                s.vx = dir[0] * speed;
                s.vy = dir[1] * speed;
                s.vz = dir[2] * speed * 0.3F;
                look(s, 0.5F + random.nextFloat() * 0.4F, 0.016F * scale, 0.003F * scale, random.nextBoolean() ? VOID_PINK : 0xFFFFFFFF, VOID_PURPLE);
                s.drag = 2.2F;
            }
        }
    }

    // ------------------------------------------------------------------
    // Chrono Shift: clock face draws at the hand, then the time ring bursts.
    // ------------------------------------------------------------------
    private void chrono(float t, float dt, float[] palm, float[] hand) {
        // clock(t) gates and scales the face motes; they stop at the 0.56 burst cue.
        float clock = ChronoShift.clock(t);
        // Clock face gathers: fine motes drifting outward across the face.
        if (clock > 0F && t < 0.56F) {
            due += dt * 22F * clock;
            while (due >= 1F) {
                due -= 1F;
                float a = random.nextFloat() * (float) (2 * Math.PI);
                // sqrt of a uniform value spreads points evenly over the disc of radius 0.3 rather
                // than bunching them at the center.
                float radius = 0.3F * (float) Math.sqrt(random.nextFloat());
                Flake f = add(Kind.MOTE, hand[0] + radius * (float) Math.cos(a), hand[1] + radius * (float) Math.sin(a), hand[2] + 0.01F);
                // Drifts radially outward at 0.03 with a 0.02 upward lift.
                f.vx = (float) Math.cos(a) * 0.03F;
                f.vy = (float) Math.sin(a) * 0.03F + 0.02F;
                look(f, 0.7F, 0.006F, 0.002F, TIME_WHITE, TIME);
            }
        }
        // The burst: cyan time rings plus bright fragments scattering outward.
        if (DragonFire.passed(lastT, t, 0.56F)) {
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.02F);
            look(flash, 0.3F, 0.08F, 0.42F, 0xFFFFFFFF, TIME);
            // Two rings; the second lives 0.2 s longer and grows to 0.8 instead of 0.55.
            for (int i = 0; i < 2; i++) {
                Flake ring = add(Kind.RING, hand[0], hand[1], hand[2]);
                look(ring, 0.45F + 0.2F * i, 0.05F, 0.55F + 0.25F * i, TIME_WHITE, TIME);
            }
            for (int i = 0; i < 56; i++) {
                float a = random.nextFloat() * (float) (2 * Math.PI);
                // Fragments start on an annulus of radius 0.18 to 0.3 and fly radially outward
                // from there.
                float radius = 0.3F * (0.6F + 0.4F * random.nextFloat());
                boolean star = i % 3 == 0;
                Flake s = add(star ? Kind.GLINT : Kind.SPARK, hand[0] + radius * (float) Math.cos(a), hand[1] + radius * (float) Math.sin(a), hand[2] + spread(0.02F));
                float speed = 0.5F + random.nextFloat() * 0.8F;
                s.vx = (float) Math.cos(a) * speed;
                s.vy = (float) Math.sin(a) * speed + 0.15F;
                s.vz = spread(0.3F);
                // Even-indexed fragments use the time colors, odd ones gold, so the two palettes
                // alternate.
                look(s, 0.5F + random.nextFloat() * 0.4F, star ? 0.02F : 0.013F, 0.003F, i % 2 == 0 ? TIME_WHITE : GOLD_WHITE, i % 2 == 0 ? TIME : GOLD);
                s.gravity = -1.6F;
                s.drag = 1.5F;
            }
        }
        // A second ring expands at the palm.
        if (DragonFire.passed(lastT, t, 0.66F)) {
            // Second ring at the palm at the 0.66 cue, 0.1 after the burst.
            Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
            look(ring, 0.5F, 0.03F, 0.35F, TIME_WHITE, TIME);
        }
        // Cyan afterglow at the palm.
        float glow = ChronoShift.glow(t);
        // The t check keeps the afterglow from starting before the burst even if glow is already
        // positive.
        if (glow > 0F && t >= 0.56F) {
            trailDue += dt * 26F * glow;
            while (trailDue >= 1F) {
                trailDue -= 1F;
                Flake g = add(Kind.GLINT, palm[0] + spread(0.07F), palm[1] + spread(0.09F), palm[2] + spread(0.03F));
                look(g, 0.4F, 0.016F, 0.006F, TIME_WHITE, TIME);
            }
        }
    }

    // ------------------------------------------------------------------
    // Blossom Rite: pink petal burst at the hand, petals drifting down,
    // and glints at the palm afterwards.
    // ------------------------------------------------------------------
    private void blossom(float t, float dt, float[] palm, float[] hand) {
        // Petal burst at the hand.
        if (DragonFire.passed(lastT, t, 0.52F)) {
            // Burst at the 0.52 cue: flash, ring, 90 petals and 10 glints.
            Flake flash = add(Kind.FLASH, hand[0], hand[1], hand[2] + 0.02F);
            look(flash, 0.35F, 0.06F, 0.36F, -3850, BLOSSOM_PINK);
            Flake ring = add(Kind.RING, hand[0], hand[1], hand[2]);
            look(ring, 0.5F, 0.04F, 0.45F, -6928, BLOSSOM_DEEP);
            for (int i = 0; i < 90; i++) {
                float[] dir = direction();
                // Petals start 0.04 out along their flight direction (0.03 in z), so the burst
                // does not begin as a single point.
                Flake s = add(Kind.PETAL, hand[0] + dir[0] * 0.04F, hand[1] + dir[1] * 0.04F, hand[2] + dir[2] * 0.03F);
                float speed = 0.35F + random.nextFloat() * 0.6F;
                s.vx = dir[0] * speed;
                // Vertical speed is reduced to 80% and lifted by 0.12; petalLook then adds light
                // gravity and sway.
                s.vy = dir[1] * speed * 0.8F + 0.12F;
                s.vz = dir[2] * speed * 0.5F;
                petalLook(s, 1.6F + random.nextFloat() * 0.9F);
            }
            for (int i = 0; i < 10; i++) {
                Flake g = add(Kind.GLINT, hand[0] + spread(0.08F), hand[1] + spread(0.08F), hand[2] + spread(0.03F));
                look(g, 0.5F, 0.02F, 0.008F, 0xFFFFFFFF, BLOSSOM_PINK);
            }
        }
        // Petals fall from above the palm.
        if (t >= 0.52F && t < 0.9F) {
            // About 9 petals per second between 0.52 and 0.9, spawned 0.35 to 0.45 above the palm
            // and across 0.4 sideways.
            due += dt * 9F;
            while (due >= 1F) {
                due -= 1F;
                Flake f = add(Kind.PETAL, palm[0] + spread(0.4F), palm[1] + 0.35F + random.nextFloat() * 0.1F, palm[2] + spread(0.15F));
                f.vy = -0.05F;
                petalLook(f, 2.2F);
            }
        }
        // Sparkles at the palm afterwards.
        float glow = Blossom.glow(t);
        // glow(t) gates and scales the glints at up to 14 per second.
        if (glow > 0F) {
            trailDue += dt * 14F * glow;
            while (trailDue >= 1F) {
                trailDue -= 1F;
                Flake g = add(Kind.GLINT, palm[0] + spread(0.07F), palm[1] + spread(0.09F), palm[2] + spread(0.03F));
                look(g, 0.45F, 0.015F, 0.005F, 0xFFFFFFFF, BLOSSOM_PINK);
            }
        }
    }

    /**
     * Shared petal setup: size 0.011 to 0.017 shrinking to 85%, white on both stops so the color
     * stays white and only the alpha changes.
     */
    private void petalLook(Flake s, float life) {
        float size = 0.011F + random.nextFloat() * 0.006F;
        look(s, life, size, size * 0.85F, 0xFFFFFFFF, 0xFFFFFFFF);
        // Weak gravity and strong drag let petals settle slowly, while sway adds side-to-side
        // flutter in move.
        s.gravity = -0.32F;
        s.drag = 2.4F;
        s.sway = 0.35F + random.nextFloat() * 0.3F;
        // Spin of up to 3.5 rad/s either way.
        s.rollSpeed = spread(3.5F);
    }

    // ------------------------------------------------------------------
    // Sky-Fall Salvo: the strike bursts at the palm, then gold glints drift.
    // ------------------------------------------------------------------
    private void skyfall(float t, float dt, float[] palm) {
        // The strike bursts at the palm.
        if (DragonFire.passed(lastT, t, 0.74F)) {
            // Strike burst at the 0.74 cue: flash, ring and 30 gold sparks.
            Flake flash = add(Kind.FLASH, palm[0], palm[1], palm[2] + 0.02F);
            look(flash, 0.3F, 0.06F, 0.3F, 0xFFFFFFFF, GOLD);
            Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
            look(ring, 0.45F, 0.04F, 0.4F, GOLD_WHITE, GOLD);
            for (int i = 0; i < 30; i++) {
                float[] dir = direction();
                Flake s = add(Kind.SPARK, palm[0], palm[1], palm[2]);
                float speed = 0.5F + random.nextFloat() * 0.8F;
                s.vx = dir[0] * speed;
                s.vy = dir[1] * speed + 0.2F;
                s.vz = dir[2] * speed * 0.4F;
                look(s, 0.45F, 0.014F, 0.004F, GOLD_WHITE, GOLD);
                s.gravity = -1.4F;
                s.drag = 1.6F;
            }
        }
        // Stray gold glints at the palm.
        if (t >= 0.86F && t < 0.97F) {
            // 18 glints per second between 0.86 and 0.97.
            trailDue += dt * 18F;
            while (trailDue >= 1F) {
                trailDue -= 1F;
                Flake g = add(Kind.GLINT, palm[0] + spread(0.07F), palm[1] + spread(0.09F), palm[2] + spread(0.03F));
                look(g, 0.4F, 0.016F, 0.006F, GOLD_WHITE, GOLD);
            }
        }
    }

    // ------------------------------------------------------------------
    // Hell Eruption: a final flash, a ring and a spray of hellfire sparks.
    // ------------------------------------------------------------------
    private void hell(float t, float[] palm) {
        // Only the 0.965 cue spawns anything, so this style has no continuous streams.
        if (!DragonFire.passed(lastT, t, 0.965F)) return;
        Flake seal = add(Kind.FLASH, palm[0], palm[1], palm[2] + 0.02F);
        look(seal, 0.3F, 0.06F, 0.3F, -7968, -53216);
        Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
        look(ring, 0.45F, 0.04F, 0.4F, -40896, -5226241);
        for (int i = 0; i < 34; i++) {
            float[] dir = direction();
            Flake s = add(Kind.SPARK, palm[0], palm[1], palm[2]);
            float speed = 0.5F + random.nextFloat() * 0.8F;
            s.vx = dir[0] * speed;
            s.vy = dir[1] * speed + 0.2F;
            s.vz = dir[2] * speed * 0.4F;
            // Even-indexed sparks take one color pair and odd ones the other, so the spray mixes
            // two fire tones.
            look(s, 0.45F, 0.014F, 0.004F, i % 2 == 0 ? -45008 : -4165377, i % 2 == 0 ? -7340016 : -10477376);
            s.gravity = -1.4F;
            s.drag = 1.6F;
        }
    }

    // ------------------------------------------------------------------
    // The World War: a fiery burst at the palm on its cue.
    // ------------------------------------------------------------------
    private void war(float t, float[] palm) {
        // Cue position comes from DragonWar.at; apart from this burst the style spawns nothing.
        if (!DragonFire.passed(lastT, t, DragonWar.at(27F))) return;
        Flake flash = add(Kind.FLASH, palm[0], palm[1], palm[2] + 0.02F);
        look(flash, 0.35F, 0.07F, 0.35F, -2864, -36832);
        Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
        look(ring, 0.5F, 0.05F, 0.45F, -12192, -49136);
        for (int i = 0; i < 40; i++) {
            float[] dir = direction();
            Flake s = add(Kind.SPARK, palm[0], palm[1], palm[2]);
            float speed = 0.5F + random.nextFloat() * 0.9F;
            s.vx = dir[0] * speed;
            s.vy = dir[1] * speed + 0.3F;
            s.vz = dir[2] * speed * 0.4F;
            // Every third spark (i divisible by 3) uses the brighter pair.
            look(s, 0.5F, 0.015F, 0.004F, i % 3 == 0 ? -8080 : -34272, i % 3 == 0 ? -32768 : -6287360);
            s.gravity = -1.6F;
            s.drag = 1.5F;
        }
    }

    // ------------------------------------------------------------------
    // Arsenal shows: a burst in the material's colors at the reform cue.
    // ------------------------------------------------------------------
    private void arsenal(DrawStyle style, float t, float[] palm) {
        // The show metadata depends on style; millis is its length and reform the cue value used
        // below.
        ArsenalShow show = Arsenal.show(style);
        int millis = show.millis();
        float reveal = show.reform();
        // The reform cue as a fraction of the show's length.
        float arrival = reveal * 1000F / millis;
        if (!DragonFire.passed(lastT, t, arrival)) return;
        // Fetched only once the cue has passed, so the material is read only on the frame of the
        // burst.
        ToolMaterial m = Arsenal.material();

        Flake flash = add(Kind.FLASH, palm[0], palm[1], palm[2] + 0.02F);
        look(flash, 0.35F, 0.07F, 0.35F, 0xFFFFFFFF, m.glow());
        Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
        look(ring, 0.5F, 0.05F, 0.45F, m.light(), m.glow());
        for (int i = 0; i < 36; i++) {
            float[] dir = direction();
            Flake s = add(Kind.SPARK, palm[0], palm[1], palm[2]);
            float speed = 0.5F + random.nextFloat() * 0.9F;
            s.vx = dir[0] * speed;
            s.vy = dir[1] * speed + 0.3F;
            s.vz = dir[2] * speed * 0.4F;
            // Every third spark uses the material's spark color, the rest its light color, all
            // fading toward its glow color.
            look(s, 0.5F, 0.015F, 0.004F, i % 3 == 0 ? m.spark() : m.light(), m.glow());
            s.gravity = -1.6F;
            s.drag = 1.5F;
        }
        // Enchantments crown the burst with a ring of glints.
        if (Arsenal.enchanted()) {
            // 16 glints evenly spaced 22.5 degrees apart on a 0.08 circle, each moving outward at
            // 0.3 and slowed by drag 2.
            for (int i = 0; i < 16; i++) {
                float a = i * 2 * (float) Math.PI / 16F;
                Flake g = add(Kind.GLINT, palm[0] + 0.08F * (float) Math.cos(a), palm[1] + 0.08F * (float) Math.sin(a), palm[2]);
                g.vx = 0.3F * (float) Math.cos(a);
                g.vy = 0.3F * (float) Math.sin(a);
                look(g, 0.7F, 0.012F, 0.004F, -2051841, -8371969);
                g.drag = 2F;
            }
        }
    }

    // ------------------------------------------------------------------
    // Ritual of Souls: souls rising ahead of the dragon, motes along the
    // trail, and bursts as each soul is taken.
    // ------------------------------------------------------------------
    private void souls(float t, float dt, float[] palm, float[] hand, float[] trail) {
        // Directions from SkyFall; souls are placed relative to these, not to the palm.
        float[] forward = SkyFall.forward();
        float[] up = SkyFall.up();

        // While the mist lasts, souls rise from below at a random distance
        // ahead, scattered sideways.
        float mist = SoulHarvest.mist(t);
        // mist(t) gates and scales the souls at up to 28 per second.
        if (mist > 0F) {
            swirlDue += dt * 28F * mist;
            while (swirlDue >= 1F) {
                swirlDue -= 1F;
                // Distance ahead 2.2 to 5.7 along forward, with sideways scatter of up to 3.2 on x
                // only.
                float d = 2.2F + random.nextFloat() * 3.5F;
                float side = spread(3.2F);
                float[] s = new float[3];
                // Each coordinate is d along forward and 1.62 against up, so souls start below and
                // ahead.
                for (int i = 0; i < 3; i++) s[i] = forward[i] * d - up[i] * 1.62F;
                s[0] += side;
                Flake e = add(Kind.SOUL, s[0], s[1], s[2]);
                float speed = 0.5F + random.nextFloat() * 0.6F;
                // Rises along the up vector at 0.5 to 1.1 with light drag 0.3, so the motion keeps
                // most of its speed.
                e.vx = up[0] * speed;
                e.vy = up[1] * speed;
                e.vz = up[2] * speed;
                look(e, 1.1F + random.nextFloat() * 0.6F, 0.13F, 0.17F, -3604512, SOUL_GREEN);
                e.drag = 0.3F;
                // A faint mist mote rides alongside each soul.
                Flake wisp = add(Kind.MOTE, s[0] + spread(0.4F), s[1], s[2] + spread(0.4F));
                // Only the y component of up is used, so the wisp rises more slowly and without
                // sideways motion.
                wisp.vy = up[1] * 0.2F;
                look(wisp, 1.2F, 0.25F, 0.4F, 1615331216, 1222752);
            }
        }

        // trail is the handPrev array passed to step, read as x, y, z, alpha groups; fewer than 4
        // values means no trail motes.
        if (trail != null && trail.length >= 4) {
            // Motes on random trail points; each point is x, y, z, alpha.
            trailDue += dt * 30F;
            while (trailDue >= 1F) {
                trailDue -= 1F;
                // Integer division ignores any trailing values that do not form a full group of 4.
                int count = trail.length / 4;
                int pick = random.nextInt(count);
                // A point with alpha zero or below still uses up one spawn, so faded points lower
                // the effective rate below 30 per second.
                if (trail[pick * 4 + 3] <= 0F) continue;
                float alpha = trail[pick * 4 + 3];
                Flake s = add(Kind.MOTE, trail[pick * 4] + spread(0.08F), trail[pick * 4 + 1] + spread(0.08F), trail[pick * 4 + 2] + spread(0.08F));
                // Start size scales with the point's alpha, so motes on faint parts of the trail
                // are smaller.
                look(s, 0.6F, 0.08F * alpha, 0.02F, -1065484368, 1222752);
            }
        }

        // Harvest bursts: a flash and sparks as each soul is taken.
        for (int c = 0; c < 6; c++) {
            // Six harvest cues, one per soul index from SoulHarvest.taken; each fires a flash and
            // 12 sparks.
            if (DragonFire.passed(lastT, t, SoulHarvest.taken(c))) {
                Flake flash = add(Kind.FLASH, palm[0], palm[1], palm[2] + 0.02F);
                look(flash, 0.25F, 0.05F, 0.2F, -2031634, SOUL_GREEN);
                for (int i = 0; i < 12; i++) {
                    float[] dir = direction();
                    Flake s = add(Kind.SPARK, palm[0], palm[1], palm[2]);
                    s.vx = dir[0] * 0.5F;
                    s.vy = dir[1] * 0.5F;
                    s.vz = dir[2] * 0.2F;
                    look(s, 0.35F, 0.013F, 0.003F, -2031634, SOUL_GREEN);
                    s.drag = 2.5F;
                }
            }
        }
        // Twin rings at the palm.
        if (DragonFire.passed(lastT, t, 0.84999996F)) {
            // Twin rings at the 0.84999996 cue, the second lasting and growing 0.2 more.
            for (int i = 0; i < 2; i++) {
                Flake ring = add(Kind.RING, palm[0], palm[1], palm[2]);
                look(ring, 0.45F + 0.2F * i, 0.04F, 0.45F + 0.2F * i, -2031634, SOUL_DEEP);
            }
        }
        // Green spirit fire boiling off the palm.
        float glow = SoulHarvest.glow(t);
        // Spirit fire starts only once glow exceeds 0.2, and its rate then scales up to 22 per
        // second.
        if (glow > 0.2F) {
            due += dt * 22F * glow;
            while (due >= 1F) {
                due -= 1F;
                Flake g = add(Kind.SOUL, palm[0] + spread(0.06F), palm[1] + spread(0.08F), palm[2] + spread(0.03F));
                g.vy = 0.08F;
                look(g, 0.6F, 0.02F, 0.03F, -3604512, SOUL_GREEN);
            }
        }
    }

    // ------------------------------------------------------------------
    // Shape of a star shard position at time t.
    // Returns false while the shard is not in flight (not yet cast or landed).
    // ------------------------------------------------------------------
    public static boolean shard(int i, float t, float[] palm, float[] out) {
        // Flight window per shard; t from t0 up to but excluding t1 counts as in flight.
        float t0 = StarForge.departure(i);
        float t1 = StarForge.arrival(i);
        if (t < t0 || t >= t1) {
            return false;
        }
        // k is the 0..1 flight progress; for example t halfway gives k 0.5, e 0.5, radius 0.275
        // and angle phase + 1.1.
        float k = (t - t0) / (t1 - t0);
        float e = k * k * (3F - 2F * k); // ease in-out
        float phase = i * 2.39996F;      // golden-angle spiral
        // Radius shrinks from 0.55 to zero, so every shard ends at the target point given as palm.
        float radius = 0.55F * (1F - e);
        float angle = phase + 2.2F * e;
        out[0] = palm[0] + radius * (float) Math.cos(angle);
        // y is squashed to 75% of the radius, making the spiral elliptical.
        out[1] = palm[1] + radius * 0.75F * (float) Math.sin(angle);
        // Per-shard depth offset from sin(phase * 3), fading to zero on arrival.
        out[2] = palm[2] + 0.15F * (1F - e) * (float) Math.sin(phase * 3F);
        return true;
    }

    /** Integrates motion, applies drag/gravity/vortex pull and retires dead flakes. */
    private void move(float dt) {
        // Removes through the iterator so dropping flakes during the loop is allowed.
        Iterator<Flake> it = flakes.iterator();
        while (it.hasNext()) {
            Flake f = it.next();
            // Age advances before the check, so a flake with age plus dt reaching life is removed
            // without moving this step.
            f.age += dt;
            if (f.age >= f.life) {
                it.remove();
                continue;
            }
            if (f.pull > 0F) {
                // Vortex: swirl around the attractor and spiral inward.
                float dx = f.x - f.cx;
                float dy = f.y - f.cy;
                // The floor of 0.02 avoids division by zero when a flake sits on the center.
                float dist = Math.max(0.02F, (float) Math.sqrt(dx * dx + dy * dy));
                // With twist 3 and distance 0.3, swirl is 1.2 per second, and it doubles at half
                // the distance.
                float swirl = f.twist / dist * 0.12F;
                // Tangential component plus an inward pull of pull * 0.4; with pull 1 that is 0.4
                // per second toward the center, overwriting the old velocity.
                f.vx = -dy / dist * swirl - dx / dist * f.pull * 0.4F;
                f.vy = dx / dist * swirl - dy / dist * f.pull * 0.4F;
                // Closes the depth gap at a rate of 3 per second, so z converges on cz.
                f.vz = (f.cz - f.z) * 3F;
                // Removed before it moves this step, once closer than sink, so a flake that has
                // reached the center does not keep orbiting.
                if (dist < f.sink) {
                    it.remove();
                    continue;
                }
            } else {
                // Frame-rate independent damping: drag 2 at dt 1/60 keeps about 96.7% per frame,
                // and drag 0 keeps all of it.
                float damp = (float) Math.exp(-f.drag * dt);
                f.vx *= damp;
                // Lateral flutter with a per-flake phase from seed, so petals do not sway in
                // unison.
                if (f.sway != 0F) f.vx += f.sway * (float) Math.sin(f.age * 3.1F + f.seed) * dt;
                // Gravity is added after damping, so a falling flake heads toward a terminal speed
                // set by gravity and drag.
                f.vy = f.vy * damp + f.gravity * dt;
                f.vz *= damp;
            }
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            f.z += f.vz * dt;
            // Rotation also runs for vortex flakes.
            f.roll += f.rollSpeed * dt;
        }
    }

    /**
     * Appends a flake with position, random roll and seed, and a 0.3 s default life; velocity,
     * gravity, drag, pull, sway and sizes start at zero, so callers must call look before the
     * flake is visible.
     */
    private Flake add(Kind kind, float x, float y, float z) {
        Flake f = new Flake();
        f.kind = kind;
        f.x = x;
        f.y = y;
        f.z = z;
        f.roll = random.nextFloat() * (float) (2 * Math.PI);
        // Seed is 0..65535, which keeps floorMod in frame non-negative and gives sway its phase.
        f.seed = random.nextInt(1 << 16);
        f.life = 0.3F;
        flakes.add(f);
        return f;
    }

    /**
     * Sets the visual endpoints only; motion fields are left for the spawner to set.
     */
    private void look(Flake f, float life, float sizeFrom, float sizeTo, int colorFrom, int colorTo) {
        f.life = life;
        f.sizeFrom = sizeFrom;
        f.sizeTo = sizeTo;
        f.colorFrom = colorFrom;
        f.colorTo = colorTo;
    }

    /**
     * Uniform in [-amount, amount); used for position jitter and random velocities.
     */
    private float spread(float amount) {
        return (random.nextFloat() * 2F - 1F) * amount;
    }

    /** Uniform random unit direction (rejection-sampled inside the unit ball). */
    private float[] direction() {
        // Samples the cube until a point falls inside the unit ball, about 52% of tries, which
        // gives directions with no bias toward the corners.
        for (;;) {
            float x = random.nextFloat() * 2F - 1F;
            float y = random.nextFloat() * 2F - 1F;
            float z = random.nextFloat() * 2F - 1F;
            float len2 = x * x + y * y + z * z;
            // Points nearer than 0.1 to the origin are rejected so normalizing does not blow up
            // rounding error.
            if (len2 <= 1F && len2 >= 0.01F) {
                float len = (float) Math.sqrt(len2);
                return new float[] {x / len, y / len, z / len};
            }
        }
    }

    /** Linear ARGB mix by k with the alpha scaled by a clamped factor. */
    static int mix(int from, int to, float k, float alpha) {
        // Each channel is read as 0..1 and blended linearly; k 0 gives from and k 1 gives to.
        float a = channel(from, 24) + (channel(to, 24) - channel(from, 24)) * k;
        float r = channel(from, 16) + (channel(to, 16) - channel(from, 16)) * k;
        float gg = channel(from, 8) + (channel(to, 8) - channel(from, 8)) * k;
        float b = channel(from, 0) + (channel(to, 0) - channel(from, 0)) * k;
        // The clamped alpha factor only scales the blended alpha channel, never the color
        // channels.
        return DragonFlames.argb(a * Math.max(0F, Math.min(1F, alpha)), r, gg, b);
    }

    /**
     * Unsigned shift keeps the alpha byte correct for negative ARGB ints; for shift 24 the 0xFF
     * mask yields alpha 0..255, returned as 0..1.
     */
    private static float channel(int color, int shift) {
        return ((color >>> shift) & 0xFF) / 255F;
    }
}
