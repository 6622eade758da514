package de.alvera.preiswaechter.v1_21_11;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_2960;

/**
 * A lava surface made of block cells placed on the scanned ground: lava tiles
 * inside, magma tiles on the outer edge of the currently grown area.
 * Construction precomputes per-cell position, ground, weight, frame offset and
 * jitter.
 */
final class LavaCells
{
    private static final class_2960 MAGMA = Blocks3D.tex("magma");

    private final List<float[]> cells = new ArrayList<>(); // x, z, ground, weight, frame offset, jitter
    private final double originX;
    private final double originZ;

    private LavaCells(double originX, double originZ)
    {
        this.originX = originX;
        this.originZ = originZ;
    }

    /** A round pool whose radius is modulated per direction by seeded noise. */
    static LavaCells pool(ArsenalStage stage, double cx, double cz, float radius, int seed)
    {
        LavaCells pool = new LavaCells(cx, cz);
        // The 1.4 factor covers the largest wobble. Wobble reaches at most 0.7 + 0.55 = 1.25 if
        // the noise is no more than 1.
        int span = (int) Math.ceil(radius * 1.4F) + 1;
        for (int x = (int) Math.floor(cx) - span; x <= (int) Math.floor(cx) + span; x++)
        {
            for (int z = (int) Math.floor(cz) - span; z <= (int) Math.floor(cz) + span; z++)
            {
                double px = x + 0.5D;
                double pz = z + 0.5D;
                double bearing = Math.atan2(pz - cz, px - cx);
                // The noise is sampled on a circle of radius 1.6 around the seed, so the radius
                // changes smoothly with bearing and joins up all the way round.
                float wobble = 0.7F + 0.55F * BigTextures.noise(
                        (float) Math.cos(bearing) * 1.6F + seed, (float) Math.sin(bearing) * 1.6F + seed * 0.37F);
                // A value below 1 means the cell lies inside the wobbled radius. Edge cells have a
                // weight near 1, so the pool grows outward from the centre.
                float weight = (float) (Math.hypot(px - cx, pz - cz) / (radius * wobble));
                if (weight < 1F)
                {
                    pool.add(stage, px, pz, weight, x, z);
                }
            }
        }
        return pool;
    }

    /** A rectangle with half extent {@code half} along (ax, az) and
     *  {@code side} along (px, pz); weight is the larger normalised distance. */
    static LavaCells pit(ArsenalStage stage, double cx, double cz, float ax, float az,
                         float px, float pz, float half, float side)
    {
        LavaCells pit = new LavaCells(cx, cz);
        // The half-diagonal plus one cell covers any rotation of the rectangle.
        int span = (int) Math.ceil(Math.hypot(half, side)) + 1;
        for (int x = (int) Math.floor(cx) - span; x <= (int) Math.floor(cx) + span; x++)
        {
            for (int z = (int) Math.floor(cz) - span; z <= (int) Math.floor(cz) + span; z++)
            {
                double dx = x + 0.5D - cx;
                double dz = z + 0.5D - cz;
                // Adding 0.3 lets cells whose centres are just past the edge still count. The axis
                // vectors are expected to be unit length.
                double along = Math.abs(dx * ax + dz * az) / (half + 0.3D);
                double across = Math.abs(dx * px + dz * pz) / (side + 0.3D);
                float weight = (float) Math.max(along, across);
                if (weight < 1F)
                {
                    pit.add(stage, x + 0.5D, z + 0.5D, weight, x, z);
                }
            }
        }
        return pit;
    }

    private void add(ArsenalStage stage, double wx, double wz, float weight, int gx, int gz)
    {
        // The hash is taken from the grid cell, so a given block always gets the same frame offset
        // (0..19) and jitter (0..0.999) in any pool. The mask keeps the value non-negative for the
        // % operations.
        int hash = ((gx * 73856093) ^ (gz * 19349663)) & 0x7FFFFFFF;
        this.cells.add(new float[]{(float) wx, (float) wz, (float) stage.cellAt(wx, wz),
                weight, hash % 20, (hash >> 5) % 1000 / 1000F});
    }

    double x()
    {return this.originX;}

    double z()
    {return this.originZ;}

    /** A jittered point (x, ground, z) on a random cell with weight below 0.7;
     *  up to six tries, null if none is found or the surface is empty. */
    float[] somewhere(Random random)
    {
        for (int i = 0; i < 6 && !this.cells.isEmpty(); i++)
        {
            float[] cell = this.cells.get(random.nextInt(this.cells.size()));
            // Weight below 0.7 keeps the chosen points away from the edge. With only six tries, a
            // pool with a large rim can return null.
            if (cell[3] < 0.7F)
            {
                return new float[]{cell[0] + (random.nextFloat() - 0.5F) * 0.8F, cell[2],
                        cell[1] + (random.nextFloat() - 0.5F) * 0.8F};
            }
        }
        return null;
    }

    /**
     * Draw every cell with weight up to {@code weight}; cells within 0.2 of
     * that limit are drawn as magma.  {@code grow} drives the texture
     * animation and {@code brightness} scales the colour.
     */
    void draw(ArsenalStage stage, float weight, float grow, float brightness)
    {
        if (weight <= 0.01F)
        {
            return;
        }
        ViewQuads lava = stage.solid(ArsenalTextures.LAVA);
        ViewQuads magma = stage.solid(MAGMA);
        int frame = (int) (grow * 3F) % 3;
        for (float[] cell : this.cells)
        {
            float within = cell[3];
            // Cells with weight above the current limit are not grown yet, so raising the weight
            // from 0 to 1 spreads the lava from the centre outward.
            if (within > weight)
            {
                continue;
            }
            float cx = (float) (cell[0] - stage.camX);
            // The 0.04 lift sits the tile just above the ground cell.
            float cy = (float) (cell[2] + 0.04D - stage.camY);
            float cz = (float) (cell[1] - stage.camZ);
            if (within > weight - 0.2F)
            {
                // Edge ring: magma tiles, 3 animation frames.
                int tile = (frame + (int) cell[4]) % 3;
                float depth = brightness * (0.75F + 0.25F * cell[5]);
                // Takes a one-third slice of the 3-frame strip, so V runs from tile/3 to
                // (tile+1)/3.
                magma.plane(cx, cy, cz, 0.5F, 0F, 0F, 0F, 0F, -0.5F, 0F, tile / 3F, 1F, (tile + 1) / 3F,
                        ShowEffects.color(1F, depth, depth, depth), 0x00F000F0);
                continue;
            }
            // Lava uses a 20-frame strip at grow*9. Each cell's offset keeps neighbouring cells
            // from animating in lockstep.
            int tile = ((int) (grow * 9F) + (int) cell[4]) % 20;
            float level = brightness * (0.86F + 0.14F * (float) Math.sin(grow * 2.2F + cell[5] * 12F));
            lava.plane(cx, cy, cz, 0.5F, 0F, 0F, 0F, 0F, -0.5F, 0F, tile / 20F, 1F, (tile + 1) / 20F,
                    ShowEffects.color(1F, Math.min(1F, level * 1.05F), level, Math.min(1F, level * 0.9F)), 0x00F000F0);
        }
    }
}
