package de.alvera.preiswaechter.draw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The particles of the dragon fire, in view space (x right, y up, +z towards the eye): the fire
 * stream from the mouth to the tools, flames licking and embers rising from the hot tools, sparks
 * from the anvil, drops from the splash and the quench steam. Times follow {@link DragonFire}.
 */
public final class DragonFlames {

    /** Where the fire leaves the dragon's mouth. */
    static final float MOUTH_X = 0F, MOUTH_Y = -0.205F, MOUTH_Z = -0.33F;

    public enum Kind {
        /**
         * The flag is fixed per kind and only read through additive().
         */
        FIRE(true), FLAME(true), EMBER(true), SPARK(true), STEAM(false), DROP(false);

        private final boolean additive;

        Kind(boolean additive) {
            this.additive = additive;
        }

        /** Whether the flake shines by itself instead of dimming with the light. */
        public boolean additive() { return additive; }
    }

    /** One flake as drawn this frame. */
    public record Flake(Kind kind, float x, float y, float z, float size, float roll, int color,
                        boolean flipped, float done, int seed) {

        /** Atlas frame: fire keeps one puff, steam and drops run through their frames with age. */
        public int frame(int frameCount) {
            if (frameCount <= 1) return 0;
            // Fire picks its frame from the seed, so a puff keeps one image all its life. The
            // clamp keeps done = 1 inside the atlas.
            if (kind == Kind.FIRE) return Math.floorMod(seed, frameCount);
            return Math.min(frameCount - 1, (int) (done * frameCount));
        }
    }

    /** A live particle. */
    private static final class Bit {
        Kind kind;
        float x, y, z, vx, vy, vz;
        float age, life;
        float sizeFrom, sizeTo;
        float roll, rollSpeed;
        float gravity, drag;
        int colorFrom, colorTo;
        boolean flipped;
        int seed;
    }

    private final Random random;
    private final List<Bit> bits = new ArrayList<>();
    private List<Flake> flakes = List.of();
    /**
     * -1 means there was no previous step, so passed() cannot fire on the next one.
     */
    private float lastT = -1F;
    /**
     * Fractional spawn counts carried from step to step, so rates hold at any frame rate. For
     * example, 90 per second at dt 0.05 gives 4.5: four puffs spawn and 0.5 carries over.
     */
    private float fireDue, flameDue, emberDue, steamDue;

    public DragonFlames(Random random) {
        this.random = random;
    }

    /** The flakes of the last step. */
    public List<Flake> flakes() {
        return flakes;
    }

    public void clear() {
        bits.clear();
        flakes = List.of();
        lastT = -1F;
    }

    /**
     * Spawns what the fire gives at time {@code t} (negative: nothing runs, live flakes only fade)
     * and moves everything on by {@code dt} seconds. {@code tools} holds {@code toolCount} xyz triples.
     */
    public void step(float t, float dt, float[] tools, int toolCount) {
        // Time running backwards counts as a restart, so the anvil and splash bursts are not set
        // off by it.
        if (t < lastT) lastT = -1F;
        // Only whole xyz triples in the array are used, whatever toolCount says.
        if (t >= 0F) spawn(t, dt, tools, Math.max(0, Math.min(toolCount, tools.length / 3)));
        lastT = t >= 0F ? t : -1F;
        // Moving after spawning ages new flakes by dt at once. A flake whose life is shorter than
        // dt is dropped before it is ever shown.
        move(dt);
        List<Flake> shown = new ArrayList<>(bits.size());
        for (Bit b : bits) {
            float k = Math.min(1F, b.age / b.life);
            shown.add(new Flake(b.kind, b.x, b.y, b.z, b.sizeFrom + (b.sizeTo - b.sizeFrom) * k, b.roll,
                    ShowSparks.mix(b.colorFrom, b.colorTo, k, alpha(b.kind, k)), b.flipped, k, b.seed));
        }
        flakes = Collections.unmodifiableList(shown);
    }

    private void spawn(float t, float dt, float[] tools, int count) {
        // The fire stream: puffs fly from the mouth to each tool, or straight ahead without one.
        float breath = DragonFire.breath(t);
        fireDue += dt * 90F * breath;
        while (fireDue >= 1F) {
            fireDue -= 1F;
            float[] to = count > 0 ? tool(tools, random.nextInt(count)) : new float[] {0F, -0.1F, -0.9F};
            Bit b = add(Kind.FIRE, MOUTH_X + spread(0.01F), MOUTH_Y + spread(0.01F), MOUTH_Z);
            float life = 0.3F + random.nextFloat() * 0.1F;
            // Drag and gravity stay 0 here, so the velocity is constant and the puff reaches the
            // tool as it dies. For example, 0.6 apart over 0.3 s gives 2 per second, plus jitter.
            b.vx = (to[0] - b.x) / life + spread(0.08F);
            b.vy = (to[1] - b.y) / life + spread(0.08F);
            b.vz = (to[2] - b.z) / life;
            look(b, life, 0.02F, 0.075F, 0xFFFFF2B0, 0x00C8280A);
            b.rollSpeed = spread(6F);
        }
        // Flames and embers off the glowing tools until they go into the water.
        float glow = t < DragonFire.SPLASH ? DragonFire.glow(t) : 0F;
        float[] hue = DragonFire.hue(glow);
        int hot = argb(1F, hue[0], hue[1], hue[2]);
        flameDue += dt * 28F * glow * count;
        // The count > 0 guard also keeps nextInt from being called with 0, which it rejects.
        while (flameDue >= 1F && count > 0) {
            flameDue -= 1F;
            float[] at = tool(tools, random.nextInt(count));
            Bit b = add(Kind.FLAME, at[0] + spread(0.03F), at[1] + spread(0.03F), at[2] + spread(0.02F));
            b.vy = 0.22F + random.nextFloat() * 0.12F;
            b.vx = spread(0.04F);
            look(b, 0.35F + random.nextFloat() * 0.15F, 0.03F, 0.008F, hot, 0x00FF3C00);
        }
        // Embers only come above a glow of 0.3. At full glow and with one tool that is 7 per
        // second.
        emberDue += dt * 10F * Math.max(0F, glow - 0.3F) * count;
        while (emberDue >= 1F && count > 0) {
            emberDue -= 1F;
            float[] at = tool(tools, random.nextInt(count));
            Bit b = add(Kind.EMBER, at[0] + spread(0.02F), at[1], at[2] + spread(0.02F));
            b.vx = spread(0.1F);
            b.vy = 0.15F + random.nextFloat() * 0.2F;
            b.vz = spread(0.05F);
            b.drag = 0.8F;
            look(b, 0.7F + random.nextFloat() * 0.4F, 0.009F, 0.004F, 0xFFFFD060, 0x00FF5010);
        }
        // The anvil: sparks burst from every tool and fall.
        if (DragonFire.passed(lastT, t, DragonFire.ANVIL)) {
            for (int i = 0; i < count; i++) {
                float[] at = tool(tools, i);
                for (int n = 0; n < 24; n++) {
                    Bit b = add(Kind.SPARK, at[0], at[1], at[2]);
                    float angle = random.nextFloat() * (float) (Math.PI * 2);
                    float speed = 0.6F + random.nextFloat() * 0.8F;
                    b.vx = (float) Math.cos(angle) * speed;
                    // Vertical speed is squashed and lifted by 0.3, so the burst leans upward
                    // before gravity pulls it down.
                    b.vy = (float) Math.sin(angle) * speed * 0.7F + 0.3F;
                    b.vz = spread(0.3F);
                    b.gravity = -2.5F;
                    b.drag = 1.5F;
                    look(b, 0.3F + random.nextFloat() * 0.3F, 0.007F, 0.003F, 0xFFFFFFE0, 0x00FFA030);
                }
            }
        }
        // The splash: drops jump up from where each tool went into the water.
        if (DragonFire.passed(lastT, t, DragonFire.SPLASH)) {
            for (int i = 0; i < count; i++) {
                float[] at = tool(tools, i);
                for (int n = 0; n < 14; n++) {
                    Bit b = add(Kind.DROP, at[0] + spread(0.05F), at[1], at[2] + spread(0.03F));
                    b.vx = spread(0.35F);
                    b.vy = 0.5F + random.nextFloat() * 0.5F;
                    b.vz = spread(0.15F);
                    b.gravity = -3F;
                    look(b, 0.45F + random.nextFloat() * 0.2F, 0.014F, 0.01F, 0xE0B4DCFF, 0x80B4DCFF);
                }
            }
        }
        // The quench steam rises and spreads.
        float steam = DragonFire.steam(t);
        // Steam has at least one source and falls back to a fixed point when there are no tools.
        steamDue += dt * 22F * steam * Math.max(1, count);
        while (steamDue >= 1F) {
            steamDue -= 1F;
            float[] at = count > 0 ? tool(tools, random.nextInt(count)) : new float[] {0F, -0.45F, -0.6F};
            Bit b = add(Kind.STEAM, at[0] + spread(0.05F), at[1] + spread(0.02F), at[2] + spread(0.03F));
            b.vy = 0.16F + random.nextFloat() * 0.08F;
            b.vx = spread(0.05F);
            b.drag = 0.6F;
            look(b, 0.9F + random.nextFloat() * 0.4F, 0.03F, 0.11F, 0xA0F0F2F6, 0x00F0F2F6);
            b.rollSpeed = spread(1.2F);
        }
    }

    private void move(float dt) {
        Iterator<Bit> it = bits.iterator();
        while (it.hasNext()) {
            Bit b = it.next();
            b.age += dt;
            // Expired flakes are removed before moving, so every flake left has age below life.
            if (b.age >= b.life) {
                it.remove();
                continue;
            }
            // Exponential decay keeps drag independent of the step size. For example, drag 1.5 at
            // dt 0.05 keeps about 0.928 of the speed.
            float keep = (float) Math.exp(-b.drag * dt);
            b.vx *= keep;
            b.vy = b.vy * keep + b.gravity * dt;
            b.vz *= keep;
            b.x += b.vx * dt;
            b.y += b.vy * dt;
            b.z += b.vz * dt;
            b.roll += b.rollSpeed * dt;
        }
    }

    /** Alpha over the lifetime: fire flares and dies, steam swells in and thins out, the rest fades. */
    private static float alpha(Kind kind, float k) {
        return switch (kind) {
            // Fire rises to full alpha over the first tenth of its life, then fades. At k 0.05 the
            // alpha is 0.5.
            case FIRE -> Math.min(1F, k / 0.1F) * (1F - k * k);
            case STEAM -> Math.min(1F, k / 0.15F) * (1F - k);
            case DROP -> 1F - k * k;
            default -> (float) Math.sqrt(1F - k);
        };
    }

    private Bit add(Kind kind, float x, float y, float z) {
        Bit b = new Bit();
        b.kind = kind;
        b.x = x;
        b.y = y;
        b.z = z;
        b.roll = random.nextFloat() * (float) (Math.PI * 2);
        b.flipped = random.nextBoolean();
        // The seed ranges over 0..65535.
        b.seed = random.nextInt(1 << 16);
        // This is a placeholder until look() sets the real life; sizes and colours stay 0 until
        // then as well.
        b.life = 0.3F;
        bits.add(b);
        return b;
    }

    private static void look(Bit b, float life, float sizeFrom, float sizeTo, int colorFrom, int colorTo) {
        b.life = life;
        b.sizeFrom = sizeFrom;
        b.sizeTo = sizeTo;
        b.colorFrom = colorFrom;
        b.colorTo = colorTo;
    }

    private static float[] tool(float[] tools, int i) {
        return new float[] {tools[i * 3], tools[i * 3 + 1], tools[i * 3 + 2]};
    }

    private float spread(float amount) {
        return (random.nextFloat() * 2F - 1F) * amount;
    }

    /** A colour from alpha and channels 0..1, each clamped. */
    public static int argb(float a, float r, float g, float b) {
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float v) {
        // Each channel is 0..255, so the shifted bytes never overlap. An alpha of 128 or more
        // makes the int negative.
        return Math.round(Math.max(0F, Math.min(1F, v)) * 255F);
    }
}
