package de.alvera.preiswaechter.draw;

import java.util.Random;

/**
 * Zickzack-Linien fuer Blitze.
 */
public final class Lightning {

    private Lightning() {}

    /**
     * Blitzbahn von {@code from} nach {@code to} durch wiederholtes Halbieren: jede Mitte
     * wird quer zur horizontalen Richtung und etwas in z versetzt, um bis zu {@code wobble}
     * mal die Laenge der Teilstrecke. Liefert {@code 2^depth + 1} Punkte als x,y,z-Folge.
     */
    public static float[] bolt(Random rnd, float[] from, float[] to, float wobble, int depth) {
        // depth gives 2^depth segments; depth 3 yields 9 points, that is 27 floats.
        int n = 1 << depth;
        float[] bolt = new float[(n + 1) * 3];
        System.arraycopy(from, 0, bolt, 0, 3);
        System.arraycopy(to, 0, bolt, n * 3, 3);
        // Coarse to fine: each pass fills the midpoints between points already set, so later
        // offsets build on the earlier bends.
        for (int len = n; len > 1; len /= 2) {
            for (int i = 0; i < n; i += len) {
                int a = i, c = i + len, b = i + len / 2;
                float ax = bolt[a * 3], ay = bolt[a * 3 + 1], az = bolt[a * 3 + 2];
                float cx = bolt[c * 3], cy = bolt[c * 3 + 1], cz = bolt[c * 3 + 2];
                float dx = cx - ax, dy = cy - ay, dz = cz - az;
                // The offset scales with the length of the current sub-segment, so each finer
                // level bends less in absolute terms.
                float seg = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float hx = dx, hy = dy;  // horizontale Richtung → seitliche Verrueckung
                // Guards the division when a sub-segment runs purely along z; there the sideways
                // direction becomes almost zero and only the z offset still acts.
                float hn = Math.max(0.0001f, (float) Math.sqrt(hx * hx + hy * hy));
                float off = (rnd.nextFloat() * 2 - 1) * wobble * seg;
                bolt[b * 3] = (ax + cx) / 2 - (hy / hn) * off;
                bolt[b * 3 + 1] = (ay + cy) / 2 + (hx / hn) * off;
                bolt[b * 3 + 2] = (az + cz) / 2 + (rnd.nextFloat() * 2 - 1) * wobble * seg * 0.3f;
            }
        }
        return bolt;
    }
}
