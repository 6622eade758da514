package de.alvera.preiswaechter.cosmetics;

/**
 * Form eines Rocks aus Bahnen rund um den Bund. Bestimmt, wie weit jede
 * Bahn gegen Hindernisse nach außen kippen muss, glättet diese Winkel und
 * baut daraus die Scheitel der Bahnen.
 */
public final class SkirtShape {

    static final float SPREAD = 0.12F;

    static final float AWAY = 0.5F;

    private final Garment.Skirt skirt;
    private final int columns;

    /** Lage jeder Bahn auf dem Bundring. */
    private final float[] ringX, ringZ;
    /** Nach außen zeigende Richtung jeder Bahn. */
    private final float[] outX, outZ;
    /** Seitliche Reichweite, innerhalb der ein Hindernis eine Bahn betrifft. */
    private final float reach;

    public SkirtShape(Garment.Skirt skirt) {
        this.skirt = skirt;
        this.columns = skirt.columns();
        this.ringX = new float[columns];
        this.ringZ = new float[columns];
        this.outX = new float[columns];
        this.outZ = new float[columns];

        float back = skirt.halfWidth();
        float side = skirt.halfDepth();
        // The corner radius is capped at 95% of the smaller half-extent, so both straight lengths
        // stay positive and no edge segment is negative.
        float radius = Math.min(skirt.round(), Math.min(back, side) * 0.95F);
        float straightB = back - radius;
        float straightS = side - radius;
        float quarter = (float) (Math.PI * radius / 2.0);

        // Abschnitte des abgerundeten Rechtecks, vorn in der Mitte beginnend.
        float[] edge = {straightB, quarter, 2.0F * straightS,
            quarter, 2.0F * straightB, quarter, 2.0F * straightS, quarter,
            straightB};

        float perimeter = 0;
        for (float e : edge) perimeter += e;

        // Drei Viertel des Abstands zweier Bahnen am Umfang.
        reach = perimeter / columns * 0.75F;
        for (int i = 0; i < columns; i++) {
            // Columns are evenly spaced by arc length, so the spacing does not depend on the
            // corner radius.
            float s = perimeter * i / columns;
            float[] onEdge = ring(s, edge, straightB, straightS, radius,
                back, side);
            ringX[i] = onEdge[0];
            ringZ[i] = onEdge[1];
            outX[i] = onEdge[2];
            outZ[i] = onEdge[3];
        }
    }

    /** Höhe über dem Bund, ab der die Ausweichweite ihr volles Maß hat. */
    static final float CLEAR = 1.5F;
    /** Hindernisse darunter, entlang der Bundachse gemessen, zählen nicht. */
    static final float TOP = 0.2F;

    public int columns() { return columns; }

    /** Nach außen zeigende Einheitsrichtung der Bahn am Bund. */
    public float outX(int column) { return outX[column]; }
    public float outZ(int column) { return outZ[column]; }

    /** Die Außenrichtung der Bahn, um eine Vierteldrehung gedreht und mit {@code offset} skaliert. */
    public float[] outWith(int column, float offset) {
        // Quarter turn: (x, z) becomes (z, -x), which gives the sideways direction along the
        // waistband at length offset.
        return new float[] {offset * outZ[column], -offset * outX[column]};
    }

    /** Vier Flächen je geschlossener Bahn. */
    public static int faces(Garment.Skirt skirt) {
        // open() columns are left out at each end of the ring; for example 16 columns with 2 open
        // give (16 - 4) * 4 = 48 faces.
        return (skirt.columns() - 2 * skirt.open()) * 4;
    }

    /**
     * Bestimmt den Kippwinkel jeder Bahn, unter dem sie an den Hindernissen
     * ({@code blockers}, je drei Koordinaten) vorbeiführt.
     */
    public void solve(float[] world, float[] blockers, float[] fold) {
        solve(world, blockers, fold, 0);
    }

    /** {@code together} zieht alle Bahnen anteilig auf den größten Winkel. */
    public void solve(float[] world, float[] blockers, float[] fold,
            float together) {
        float tilt = skirt.rest(together);
        // world is a row-major 3x3 matrix; column 1 (indices 1, 4, 7) is taken as the waistband
        // axis along which the skirt hangs.
        float nx = world[1], ny = world[4], nz = world[7];

        // Hindernisse außerhalb dieses Abstands zählen nicht.
        float far = (skirt.length() + 0.6F) * (skirt.length() + 0.6F);

        for (int i = 0; i < columns; i++) {
            // Gap columns are marked negative infinity so they never raise a neighbour during
            // smoothing; they are set to the rest tilt afterwards.
            if (skirt.gap(i)) { fold[i] = Float.NEGATIVE_INFINITY; continue; }

            float ox = world[0] * outX[i] + world[2] * outZ[i];
            float oy = world[3] * outX[i] + world[5] * outZ[i];
            float oz = world[6] * outX[i] + world[8] * outZ[i];

            // Querachse der Bahn.
            float sx = ny * oz - nz * oy;
            float sy = nz * ox - nx * oz;
            float sz = nx * oy - ny * ox;

            float px = ringX[i], py = skirt.top(), pz = ringZ[i];

            float need = tilt;
            // b + 2 < length ignores an incomplete trailing triple; an empty array leaves every
            // column at the rest tilt.
            for (int b = 0; b + 2 < blockers.length; b += 3) {
                float dx = blockers[b] - px;
                float dy = blockers[b + 1] - py;
                float dz = blockers[b + 2] - pz;

                float dn = dx * nx + dy * ny + dz * nz;
                // dn is the distance along the axis from the waistband; blockers above or level
                // with the band are skipped.
                if (dn < TOP) continue;

                float ds = dx * sx + dy * sy + dz * sz;
                if (ds > reach || ds < -reach) continue;

                float dv = dx * ox + dy * oy + dz * oz;

                // Only the axis and outward components are tested against the length plus 0.6; the
                // sideways part is already bounded by reach.
                if (dn * dn + dv * dv > far) continue;

                // Abstand, den die Bahn zum Hindernis halten muss.
                float depth = skirt.thick()
                    + skirt.clear() * Math.min(1.0F, dn / CLEAR)
                    + skirt.pleat() * 0.5F * dn / skirt.length();
                float away = (float) Math.sqrt(dn * dn + dv * dv);
                float azimuth = (float) Math.atan2(dv, dn);

                // Tangent angle: the panel must tilt by the blocker's azimuth plus
                // asin(depth/away) to pass at distance depth; if the blocker already lies inside
                // that distance, a quarter turn beyond the azimuth is the limit.
                float angle = depth >= away
                    ? azimuth + Mth.HALF_PI
                    : azimuth + (float) Math.asin(depth / away);

                // need only grows, so a column never tilts less than the rest tilt.
                if (angle > need) need = angle;
            }
            fold[i] = need;
        }

        // Benachbarte Bahnen dürfen höchstens 0.12 unter ihrem Nachbarn
        // liegen; zweimal in beide Richtungen durchlaufen.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < columns; i++) {
                if (skirt.gap(i)) continue;
                float side = Math.max(fold[(i + columns - 1) % columns],
                                      fold[(i + 1) % columns]);
                fold[i] = Math.max(fold[i], side - 0.12F);
            }
            for (int i = columns - 1; i >= 0; i--) {
                if (skirt.gap(i)) continue;
                float side = Math.max(fold[(i + columns - 1) % columns],
                                      fold[(i + 1) % columns]);
                fold[i] = Math.max(fold[i], side - 0.12F);
            }
        }
        for (int i = 0; i < columns; i++) {
            // Gaps are reset here, after smoothing, so their negative infinity never reaches the
            // peak or the output.
            if (skirt.gap(i)) fold[i] = tilt;
        }

        // Alle Bahnen anteilig an den größten Winkel angleichen.
        float share = Math.max(0.0F, Math.min(1.0F, together));
        if (share > 0) {
            // peak starts at 0, so all-negative angles are pulled toward 0, not toward their
            // maximum.
            float peak = 0;
            for (int i = 0; i < columns; i++) {
                peak = Math.max(peak, fold[i]);
            }
            for (int i = 0; i < columns; i++) {
                fold[i] += (peak - fold[i]) * share;
            }
        }

        for (int i = 0; i < columns; i++) {
            // The upper limit is applied last, after smoothing and equalising, so no path exceeds
            // it.
            if (fold[i] > skirt.most()) fold[i] = skirt.most();
        }
    }

    /**
     * Führt die Winkel auf ihr Ziel zu. Nach einer Lücke ({@code dt}
     * negativ oder ab 0.5, oder noch unbelegter Zustand) wird gesetzt;
     * steigende Ziele werden sofort übernommen, fallende klingen mit der
     * Zeitkonstante {@code far} ab.
     */
    public static void ease(float[] current, float[] target, float dt,
            float far) {
        // A NaN in current[0] marks the state as not yet set; the caller can start with NaN-filled
        // arrays.
        boolean reset = dt < 0 || dt >= 0.5F || Float.isNaN(current[0]);
        // For example dt 0.1 and far 0.5 give keep = e^-0.2, about 0.82; far is held to at least
        // 0.01 so it never divides by zero.
        float keep = reset ? 0 : (float) Math.exp(-dt / Math.max(0.01F, far));
        for (int i = 0; i < target.length; i++) {
            if (reset || target[i] >= current[i]) {
                current[i] = target[i];
            } else {
                current[i] = target[i] + (current[i] - target[i]) * keep;
            }
        }
    }

    /**
     * Schreibt je Bahn 15 Werte: Bundpunkt, Saumpunkt, beide um die Dicke
     * nach innen versetzt, und einen auf die Körpermaße begrenzten Bundpunkt.
     */
    public void build(float[] world, float[] fold, float[] out) {
        Garment.Skirt s = skirt;
        float nx = world[1], ny = world[4], nz = world[7];
        float halfB = s.halfWidth(), halfS = s.halfDepth();

        for (int i = 0; i < columns; i++) {
            float ox = world[0] * outX[i] + world[2] * outZ[i];
            float oy = world[3] * outX[i] + world[5] * outZ[i];
            float oz = world[6] * outX[i] + world[8] * outZ[i];

            // Gekippte Achsen der Bahn.
            float cos = (float) Math.cos(fold[i]), sin = (float) Math.sin(fold[i]);
            // a is the axis tipped outward by the fold angle, d is the outward direction tipped by
            // the same angle; together they form an orthonormal pair again.
            float ax = cos * nx + sin * ox, ay = cos * ny + sin * oy, az = cos * nz + sin * oz;
            float dx = cos * ox - sin * nx, dy = cos * oy - sin * ny, dz = cos * oz - sin * nz;

            // Even and odd columns are pushed alternately forward and back by half the pleat
            // depth, which makes the pleats.
            float nudge = ((i & 1) == 0 ? 0.5F : -0.5F) * skirt.pleat();
            float px = ringX[i], py = skirt.top(), pz = ringZ[i];
            // 15 floats per column; out must hold at least columns * 15 values, gap columns
            // included.
            int ob = i * 15;

            // Bund und Saum.
            out[ob]     = px;
            out[ob + 1] = py;
            out[ob + 2] = pz;
            float endRing = px + s.length() * ax + nudge * dx;
            float endRingY = py + s.length() * ay + nudge * dy;
            float endRingZ = pz + s.length() * az + nudge * dz;
            out[ob + 3] = endRing;
            out[ob + 4] = endRingY;
            out[ob + 5] = endRingZ;

            // Innenseite, um die Dicke versetzt.
            out[ob + 6] = px - s.thick() * outX[i];
            out[ob + 7] = py;
            out[ob + 8] = pz - s.thick() * outZ[i];
            out[ob + 9] = endRing - s.thick() * dx;
            out[ob + 10] = endRingY - s.thick() * dy;
            out[ob + 11] = endRingZ - s.thick() * dz;

            // Bundpunkt, auf die Körpermaße begrenzt.
            out[ob + 12] = px * Math.min(1.0F, 4.02F / halfB);
            out[ob + 13] = py;
            out[ob + 14] = pz * Math.min(1.0F, 2.02F / halfS);
        }
    }

    /** U einer Bahn — ihr Anteil am Umfang. */
    public float u(int i) { return (float) i / columns; }

    /** Nächste Bahn zur Lage ({@code dx}, {@code dz}) am Bund. */
    public int nearest(float dx, float dz) {
        int best = 0;
        float bestScore = Float.MAX_VALUE;
        for (int i = 0; i < columns; i++) {
            float away = (ringX[i] - dx) * (ringX[i] - dx)
                + (ringZ[i] - dz) * (ringZ[i] - dz);
            if (away < bestScore) { bestScore = away; best = i; }
        }
        return best;
    }

    /**
     * Lage und Außenrichtung des Punkts im Abstand {@code s} entlang des
     * abgerundeten Rechtecks.
     */
    private static float[] ring(float s, float[] edge, float straightB,
            float straightS, float radius, float halfB, float halfS) {
        int seg = 0;
        // Runs through the segments until s lies inside one; the loop never goes past the last
        // segment, so s equal to the perimeter lands at its end.
        while (seg < edge.length - 1 && s > edge[seg]) {
            s -= edge[seg];
            seg++;
        }
        // Zero-length segments, such as a straight with radius equal to the half-extent, give t =
        // 0 and no division by zero.
        float t = edge[seg] <= 0 ? 0 : s / edge[seg];
        return switch (seg) {
            case 0 -> new float[] {straightB * t, -halfS, 0, -1};
            case 1 -> corner(straightB, -straightS, radius, t * Mth.HALF_PI);
            case 2 -> new float[] {halfB, -straightS + 2.0F * straightS * t,
                1, 0};
            case 3 -> corner(straightB, straightS, radius,
                Mth.HALF_PI + t * Mth.HALF_PI);
            case 4 -> new float[] {straightB - 2.0F * straightB * t, halfS,
                0, 1};
            case 5 -> corner(-straightB, straightS, radius,
                Mth.PI + t * Mth.HALF_PI);
            case 6 -> new float[] {-halfB, straightS - 2.0F * straightS * t,
                -1, 0};
            case 7 -> corner(-straightB, -straightS, radius,
                Mth.PI * 1.5F + t * Mth.HALF_PI);
            default -> new float[] {-straightB + straightB * t, -halfS, 0, -1};
        };
    }

    private static float[] corner(float cx, float cz, float radius, float a) {
        // Angle 0 points to -z (front); it grows clockwise toward +x.
        float dx = (float) Math.sin(a), dz = (float) -Math.cos(a);
        return new float[] {cx + radius * dx, cz + radius * dz, dx, dz};
    }

    private static final class Mth {
        static final float PI = 3.1415927F, HALF_PI = 1.5707964F;
    }
}
