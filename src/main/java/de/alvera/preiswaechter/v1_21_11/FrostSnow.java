/*
 * Keeps one shared list of short-lived frost flakes and grains. shed creates them from a mesh's
 * snow points with outward and downward motion, and looks up each one's ground height only once.
 * submit then animates each flake from its age alone, fades it, holds it on that ground and draws
 * it as a camera-facing quad grouped by render layer. follow records each wearer's last position
 * and time, so a sudden large, fast move removes that wearer's flakes. Both shed and submit empty
 * the list whenever the client's level object changes.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4587;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Frost, der von Kosmetik-Hüllen abgeschüttelt wird: Flocken und Körnchen fliegen nach außen weg,
 *  sinken schwankend und bleiben kurz auf dem Boden unter ihnen liegen. Der Boden wird einmal beim
 *  Entstehen jeder Flocke gesucht, nicht pro Frame. */
public final class FrostSnow {

    /**
     * Cap on live flakes per owner; shed counts the owner's flakes across the whole list and stops
     * once this many exist.
     */
    static final int PER_WEARER = 80;
    /**
     * IN_ALL caps the whole list. FLAKES_PER_WING and GRAINS_PER_WING are per-half counts for
     * normal particles; reduced particles use 1 and 2 instead.
     */
    private static final int GROUND_DEPTH = 8, IN_ALL = 400, FLAKES_PER_WING = 3, GRAINS_PER_WING = 5;

    /** Weiter als LEAP Blöcke und schneller als JUMP Blöcke pro Sekunde gilt als Sprung des Trägers. */
    private static final double JUMP = 80.0, LEAP = 2.5;
    private static final List<Flake> FLAKES = new ArrayList<>();
    /**
     * Last known x, y, z and time in seconds per owner id, as written by follow.
     */
    private static final Map<Integer, double[]> WEARERS = new HashMap<>();
    private static final Random RANDOM = new Random();
    /**
     * The level the list belongs to, compared by identity, so any new level object empties FLAKES.
     */
    private static class_1937 level;

    /**
     * Counters shown by info: strokes counts shed calls that got past the early returns, made
     * counts flakes created.
     */
    static int strokes, made;

    private FrostSnow() {
    }

    private static final class Flake {
        int owner;
        double x, y, z;
        float vx, vy, vz;
        float sink, swayX, swayZ, phase;
        double born;
        float life, size, spin;
        double ground;
        float[] picture;
        class_2960 texture;
    }

    /**
     * Seconds from a monotonic clock; born, age and the wearer timestamps all use it, so only
     * differences between values carry meaning.
     */
    private static double now() {
        return System.nanoTime() / 1e9;
    }

    static String info() {
        return "Schläge " + strokes + " · Flocken gemacht " + made + " · gerade " + FLAKES.size();
    }

    /** Merkt sich, wo der Träger gerade steht; springt er (großer Versatz bei hoher Geschwindigkeit),
     *  werden seine Flocken entfernt. */
    static void follow(int owner, double x, double y, double z) {
        double now = now();
        double[] before = WEARERS.get(owner);
        // Compares only against a sample that is less than a second old and strictly earlier,
        // which also keeps the speed division below from dividing by zero.
        if (before != null && now - before[3] < 1 && now > before[3]) {
            double dx = x - before[0], dy = y - before[1], dz = z - before[2];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Example: 3 blocks in 0.02 s is 150 blocks per second, which passes both limits and
            // removes the owner's flakes; 3 blocks in 0.5 s is only 6 and keeps them.
            if (dist > LEAP && dist / (now - before[3]) > JUMP)
                FLAKES.removeIf(flake -> flake.owner == owner);
        }
        // Entries idle for over 10 seconds are pruned only once more than 64 owners are tracked.
        if (WEARERS.size() > 64)
            WEARERS.values().removeIf(entry -> now - entry[3] > 10);
        WEARERS.put(owner, new double[]{x, y, z, now});
    }

    /**
     * Wurf: streut Flocken und Körnchen von den Schneepunkten der Hülle, waagerecht vom Bezugspunkt
     * weg und nach unten.
     */
    static void shed(int owner, class_4587.class_4665 pose, class_243 region, CosmeticMesh mesh,
                     class_2960 texture, Vector3f direction) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) return;
        class_4066 particles = minecraft.field_1690.method_42475().method_41753();
        if (particles == class_4066.field_18199) return;
        if (level != minecraft.field_1687) {
            FLAKES.clear();
            level = minecraft.field_1687;
        }

        // With zero snow points nothing is shed and the counters stay unchanged.
        int snow = mesh.snowPoints();
        if (snow == 0) return;
        int alive = 0;
        // Counts this owner's existing flakes so that the PER_WEARER cap also covers flakes from
        // earlier calls.
        for (Flake flake : FLAKES) alive += flake.owner == owner ? 1 : 0;
        strokes++;
        // reduzierte Partikel: weniger Flocken und Körnchen pro Hälfte
        boolean reduced = particles == class_4066.field_18198;
        // Splits the snow points into two halves, one per pass. Example: 7 points give half 3, so
        // the first pass picks from indices 0 to 2 and the second from 3 to 5. With 1 point, only
        // one pass runs.
        int half = Math.max(1, snow / 2);

        Matrix4f transform = pose.method_23761();
        Vector3f corner = new Vector3f();
        double now = now();

        for (int half_ = 0; half_ < (snow > 1 ? 2 : 1); half_++) {
            int from = half_ * half, to = Math.min(half, snow - from);
            int close = reduced ? 1 : FLAKES_PER_WING, small = reduced ? 2 : GRAINS_PER_WING;
            // The first close iterations make flakes and the remaining small ones make grains.
            for (int i = 0; i < close + small; i++) {
                // Returns from the whole method, not just this half, so the second half may get
                // nothing once a cap is reached.
                if (alive >= PER_WEARER || FLAKES.size() >= IN_ALL) return;

                mesh.snowPoint(from + RANDOM.nextInt(to), corner);
                // The snow point is moved into pose space; region is added below as the world
                // offset.
                transform.transformPosition(corner);
                boolean grain = i >= close;

                Flake flake = new Flake();
                flake.owner = owner;
                // leicht gestreut um den Schneepunkt
                flake.x = region.field_1352 + corner.x + (RANDOM.nextFloat() - 0.5f) * 0.12f;
                flake.y = region.field_1351 + corner.y - RANDOM.nextFloat() * 0.06f;
                flake.z = region.field_1350 + corner.z + (RANDOM.nextFloat() - 0.5f) * 0.12f;
                // waagerecht vom Bezugspunkt weg
                float dx = corner.x - direction.x, dz = corner.z - direction.z;
                float side = (float) Math.sqrt(dx * dx + dz * dz);
                float speed = 0.25f + RANDOM.nextFloat() * 0.45f;
                flake.vx = side > 0.0001f ? dx / side * speed : 0;
                flake.vz = side > 0.0001f ? dz / side * speed : 0;
                // Downward throw of 0.7 to 1.5, scaled by the same eased factor as vx and vz in
                // submit.
                flake.vy = -(0.7f + RANDOM.nextFloat() * 0.8f);
                flake.sink = grain ? 0.45f + RANDOM.nextFloat() * 0.35f : 0.3f + RANDOM.nextFloat() * 0.25f;
                float angle = RANDOM.nextFloat() * (float) Math.PI * 2f;
                flake.swayX = (float) Math.cos(angle);
                flake.swayZ = (float) Math.sin(angle);
                flake.phase = RANDOM.nextFloat() * 6.28f;
                flake.born = now;
                flake.life = grain ? 1.1f + RANDOM.nextFloat() * 0.6f : 1.4f + RANDOM.nextFloat() * 0.6f;
                flake.size = grain ? 0.028f + RANDOM.nextFloat() * 0.016f : 0.09f + RANDOM.nextFloat() * 0.035f;
                flake.spin = grain ? 0 : (RANDOM.nextFloat() - 0.5f) * 3.0f;
                // Grains always use picture 2; flakes pick picture 0 or 1 at random.
                flake.picture = mesh.snowPicture(grain ? 2 : RANDOM.nextInt(2));
                flake.texture = texture;
                // The ground is found once here, and later frames reuse it even if blocks change.
                flake.ground = ground(minecraft.field_1687, flake.x, flake.y, flake.z);
                FLAKES.add(flake);
                alive++;
                made++;
            }
        }
    }

    /** Oberkante der ersten Kollisionsform unterhalb der Position, höchstens GROUND_DEPTH Blöcke tief. */
    private static double ground(class_1937 world, double x, double y, double z) {
        class_2338.class_2339 scan = new class_2338.class_2339();
        // The scan starts in the block containing y and covers GROUND_DEPTH + 1 blocks going down.
        int sx = (int) Math.floor(x), sz = (int) Math.floor(z), top = (int) Math.floor(y);
        for (int dy = 0; dy <= GROUND_DEPTH; dy++) {
            scan.method_10103(sx, top - dy, sz);
            class_265 shape = world.method_8320(scan).method_26220(world, scan);
            if (shape.method_1110()) continue;

            // The shape's highest point on the vertical axis, added to the block's y. A top above
            // y in the starting block is skipped; for example, at y = 64.3 in a full block the top
            // is 65, so the scan moves down.
            double surface = scan.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
            if (surface <= y) return surface;
        }
        // When nothing is found, the ground is set 64 blocks below, so the flake ends by age
        // instead of landing.
        return y - 64.0;
    }

    /** Zeichnet alle lebenden Flocken als zur Kamera gedrehte Vierecke, gebündelt nach Render-Schicht. */
    public static void submit(class_4587 matrices, class_11659 batches, class_243 camera, Quaternionf view) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 != level) {
            FLAKES.clear();
            level = minecraft.field_1687;
        }
        if (FLAKES.isEmpty() || level == null) return;

        double now = now();
        // Camera right and up vectors from the view rotation; the quads are spanned along them so
        // they face the camera.
        Vector3f right = view.transform(new Vector3f(1, 0, 0));
        Vector3f up = view.transform(new Vector3f(0, 1, 0));
        // Insertion order, so layers are drawn in the order they first appear this frame.
        Map<class_1921, ViewQuads> mirrored = new LinkedHashMap<>();
        class_2338.class_2339 lightAt = new class_2338.class_2339();

        for (Iterator<Flake> iterator = FLAKES.iterator(); iterator.hasNext(); ) {
            Flake flake = iterator.next();
            float age = (float) (now - flake.born);
            if (age >= flake.life) {
                iterator.remove();
                continue;
            }
            // Anschwung klingt exponentiell ab
            float out = 0.45f * (1 - (float) Math.exp(-age / 0.45f));
            float waver = 0.07f * (float) Math.sin(2.1f * age + flake.phase);
            double x = flake.x + flake.vx * out + flake.swayX * waver;
            // Beyond the eased throw, sink pulls the flake down linearly with age.
            double y = flake.y + flake.vy * out - flake.sink * age;
            double z = flake.z + flake.vz * out + flake.swayZ * waver;

            // Fades in over the first 0.08 s and out over the last 0.45 s. Example: with life 1.5
            // at age 1.3, smooth(0.556) is about 0.58, so life is about 0.42.
            float life = smooth(age / 0.08f) * (1 - smooth((age - flake.life + 0.45f) / 0.45f));
            double resting = flake.ground + 0.02;
            if (y < resting) {
                // auf dem Boden festhalten und ausblenden
                life *= Math.max(0, 1 - (float) (resting - y) / 0.2f);
                y = resting;
            }
            // Nearly invisible flakes are skipped here but stay in the list until their life runs
            // out.
            if (life < 0.02f) continue;

            lightAt.method_10102(Math.floor(x), Math.floor(y), Math.floor(z));
            int light = class_761.method_23794(level, lightAt);
            // Blocklicht mindestens 5, damit Flocken auch im Dunkeln zu sehen sind
            int packed = class_765.method_23687(Math.max(class_765.method_24186(light), 5), class_765.method_24187(light));

            float turn = flake.spin * age;
            // The half-axes turn by spin times age; grains have spin 0 and never rotate.
            float ax = (float) Math.cos(turn) * flake.size, ay = (float) Math.sin(turn) * flake.size;
            // White colour with alpha up to 235 in the top byte.
            int shine = Math.round(life * 235) << 24 | 0xFFFFFF;
            float[] picture = flake.picture;
            ViewQuads part = ShowEffects.shaded(mirrored, flake.texture);
            part.plane((float) (x - camera.field_1352), (float) (y - camera.field_1351), (float) (z - camera.field_1350),
                    right.x * ax + up.x * ay, right.y * ax + up.y * ay, right.z * ax + up.z * ay,
                    up.x * ax - right.x * ay, up.y * ax - right.y * ay, up.z * ax - right.z * ay,
                    picture[0], picture[1], picture[2], picture[3], shine, packed);
        }

        // New matrix stack seeded with the caller's current pose matrix for the batched draws.
        class_4587 stack = new class_4587();
        stack.method_23760().method_23761().set(matrices.method_23760().method_23761());
        for (Map.Entry<class_1921, ViewQuads> entry : mirrored.entrySet()) {
            if (!entry.getValue().isEmpty())
                batches.method_73483(stack, entry.getKey(), entry.getValue()::draw);
        }
    }

    /**
     * Smoothstep of x clamped to the range 0 to 1.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }
}
