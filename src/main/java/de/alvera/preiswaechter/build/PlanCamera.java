package de.alvera.preiswaechter.build;

/**
 * Kameramathe des Plangebiets: wohin ein Punkt beim Drehen wandert, und welcher
 * Block unter einem Klick liegt.
 *
 * <p>Der Klick wird mit einem Voxelschritt entlang des Sichtstrahls aufgeloest;
 * getroffen wird der erste sichtbare Block von der dem Betrachter zugewandten
 * Seite aus.</p>
 */
public final class PlanCamera {

    private final double centerX;
    private final double centerY;
    private final double centerZ;
    /** Drehmatrix Welt nach Bildraum, zeilenweise. */
    private final double[] turn = new double[9];

    public final float fit;
    public final float yaw;
    public final float pitch;

    private final int minX, minY, minZ, maxX, maxY, maxZ;

    private PlanCamera(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            float yaw, float pitch, float fit) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        // The +1 puts the center at the middle of the block volume: blocks 0..9 give 5.0, not 4.5.
        centerX = (minX + maxX + 1) / 2.0;
        centerY = (minY + maxY + 1) / 2.0;
        centerZ = (minZ + maxZ + 1) / 2.0;
        this.yaw = yaw;
        this.pitch = pitch;
        this.fit = fit;

        // Drehmatrix aus Gierwinkel und Neigung.
        var sy = Math.toRadians(yaw);
        var sp = Math.toRadians(pitch);
        var cosYaw = Math.cos(sy);
        var sinYaw = Math.sin(sy);
        var cosPitch = Math.cos(sp);
        var sinPitch = Math.sin(sp);
        // The rows are yaw about y followed by pitch about x. The matrix is orthonormal, so back()
        // can use its transpose.
        turn[0] = cosYaw;
        turn[1] = 0;
        turn[2] = sinYaw;
        turn[3] = sinPitch * sinYaw;
        turn[4] = cosPitch;
        turn[5] = -sinPitch * cosYaw;
        turn[6] = -cosPitch * sinYaw;
        turn[7] = sinPitch;
        turn[8] = cosPitch * cosYaw;
    }

    public static PlanCamera of(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            float yaw, float pitch, float fit, int width, int height) {
        var w = maxX - minX + 1;
        var h = maxY - minY + 1;
        var d = maxZ - minZ + 1;
        // verhindert, dass ein gedrehter Plan angeschnitten wird
        var span = Math.sqrt(w * (double) w + d * (double) d);
        var rad = Math.toRadians(Math.abs(pitch));
        var projH = span * Math.sin(rad) + h * Math.cos(rad);
        // 0.95 leaves a 5 % margin. max(1, ...) prevents division by zero for extents below one
        // block.
        fit = (float) (fit * 0.95 * Math.min(width / Math.max(1.0, span), height / Math.max(1.0, projH)));
        return new PlanCamera(minX, minY, minZ, maxX, maxY, maxZ, yaw, pitch, fit);
    }

    /** Wohin ein Punkt auf dem Bild wandert. */
    public double[] view(double x, double y, double z) {
        var dx = x - centerX;
        var dy = y - centerY;
        var dz = z - centerZ;
        var bx = turn[0] * dx + turn[1] * dy + turn[2] * dz;
        var by = turn[3] * dx + turn[4] * dy + turn[5] * dz;
        var bz = turn[6] * dx + turn[7] * dy + turn[8] * dz;
        // The screen y axis points down, so by is negated; pick() negates it again.
        return new double[]{bx * fit, -by * fit, bz * fit};
    }

    /** Der Mittelpunkt des Gebiets im Weltraum. */
    public double[] center() {
        return new double[]{centerX, centerY, centerZ};
    }

    /**
     * @param shown ob ein Block getroffen werden kann
     * @return der angezielte Block, oder {@code null} im Nichts
     */
    public int[] pick(double px, double py, Shown shown) {
        var bx = px / fit;
        var by = -py / fit;
        // Strahl weit vor dem Gebiet beginnen und weit dahinter enden lassen.
        var reach = (Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) + 2) * 1.8;
        var near = back(bx, by, reach);
        var far = back(bx, by, -reach);
        var to = new double[]{far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        var total = Math.sqrt(to[0] * to[0] + to[1] * to[1] + to[2] * to[2]);
        if (total < 1.0e-9)
            return null;
        var dx = to[0] / total;
        var dy = to[1] / total;
        var dz = to[2] / total;

        var cx = (int) Math.floor(near[0]);
        var cy = (int) Math.floor(near[1]);
        var cz = (int) Math.floor(near[2]);
        var stepX = dx > 0 ? 1 : -1;
        var stepY = dy > 0 ? 1 : -1;
        var stepZ = dz > 0 ? 1 : -1;
        // Distance along the ray to the first grid plane crossed on each axis; the tdx, tdy, tdz
        // values below are the distance between two planes.
        var tMaxX = boundary(near[0], dx, cx);
        var tMaxY = boundary(near[1], dy, cy);
        var tMaxZ = boundary(near[2], dz, cz);
        var tdx = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        var tdy = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        var tdz = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);

        var t = 0.0;
        // The first cell inside the box that is shown wins, so the block nearest the viewer is
        // picked.
        while (t <= total) {
            if (cx >= minX && cx <= maxX && cy >= minY && cy <= maxY && cz >= minZ && cz <= maxZ
                    && shown.at(cx, cy, cz))
                return new int[]{cx, cy, cz};
            // If two boundaries are equal, the later branch (y, then z) steps first.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                cx += stepX;
                t = tMaxX;
                tMaxX += tdx;
            } else if (tMaxY < tMaxZ) {
                cy += stepY;
                t = tMaxY;
                tMaxY += tdy;
            } else {
                cz += stepZ;
                t = tMaxZ;
                tMaxZ += tdz;
            }
        }
        return null;
    }

    /** Strahlparameter bis zur naechsten Gitterlinie einer Achse – oder ohne Ende. */
    private static double boundary(double origin, double direction, int cell) {
        if (direction > 0)
            return (cell + 1 - origin) / direction;
        if (direction < 0)
            return (origin - cell) / -direction;
        return Double.POSITIVE_INFINITY;
    }

    private double[] back(double bx, double by, double bz) {
        // rueck durch die Drehmatrix: deren Inverse ist ihre Transponierte
        return new double[]{centerX + turn[0] * bx + turn[3] * by + turn[6] * bz,
                centerY + turn[1] * bx + turn[4] * by + turn[7] * bz,
                centerZ + turn[2] * bx + turn[5] * by + turn[8] * bz};
    }

    /** Ob das Raster an einem Block noch sichtbar ist. */
    public interface Shown {
        boolean at(int x, int y, int z);
    }
}
