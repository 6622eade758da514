/*
 * Stages a timed tree animation around a floating tool: roots arch out of the ground, a
 * three-strand trunk and branches grow, a leaf crown fills in, then leaves fall, branches snap and
 * the tree bursts. setUp picks the wood, leaf blocks and glow palette from the stage material and
 * fills the crown, root and branch tables from fixed seeds. draw renders the shapes each frame
 * from those tables and the WorldTree timing curves, while events spawns particles when
 * Summoning.passed reports a time mark. leafAt, branchPoint, trunkHeight and axeHeight are shared
 * by both sides, so falling leaves, broken branches and swirling leaves start where the matching
 * block or tool is drawn.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.WorldTree;

import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2465;
import net.minecraft.class_2680;
import net.minecraft.class_765;

/**
 * The tree scene: roots break through, the trunk, branches and crown grow, the leaves fall, and the tree bursts.
 */
final class TreeScene implements Summoning {

    /**
     * Starts as the same state setUp passes as the fallback to ArsenalStage.block, so the field is
     * set before setUp runs.
     */
    private class_2680 log = class_2246.field_10431.method_9564();
    /**
     * Only the branch debris uses this state; every other log block uses log.
     */
    private class_2680 sideLog = class_2246.field_10431.method_9564();
    private class_2680 leaves = class_2246.field_10503.method_9564();

    /** The three glow colours of this tree. */
    private int[] glows = { 0xFF60FF80, 0xFF40F0E0, 0xFFFFD860 };

    /** Crown leaves: offset within the crown and glow index. */
    private final float[][] crown = new float[72][4];

    /** Roots: angle, reach out, arch height. */
    private final float[][] roots = new float[7][3];

    /** Branches: angle, outward reach, rise. */
    private final float[][] branches = new float[6][3];

    @Override
    public float ahead() {
        return 7.5f;
    }

    @Override
    public float headroom() {
        return 10.0f;
    }

    @Override
    public void setUp(final ArsenalStage stage) {
        final String wood, leaf;
        final int[] palette;
        // Each case sets a wood id, a leaf id and exactly three glow colours; the default case
        // repeats the initial glows.
        switch (stage.material) {
            case STONE -> {
                wood = "spruce_log"; leaf = "spruce_leaves";
                palette = new int[] { 0xFF80E0A0, 0xFFA0E0D0, 0xFFF0E8C8 };
            }
            case COPPER -> {
                wood = "acacia_log"; leaf = "acacia_leaves";
                palette = new int[] { 0xFF60F0C0, 0xFFFF9A60, 0xFF40E8D0 };
            }
            case IRON -> {
                wood = "birch_log"; leaf = "birch_leaves";
                palette = new int[] { 0xFFC8FFD8, 0xFFE0F0FF, 0xFFFFFFFF };
            }
            case GOLD -> {
                wood = "jungle_log"; leaf = "flowering_azalea_leaves";
                palette = new int[] { 0xFFFFE070, 0xFF80FF90, 0xFFFFC040 };
            }
            case DIAMOND -> {
                wood = "warped_stem"; leaf = "warped_wart_block";
                palette = new int[] { 0xFF40F0E0, 0xFF60FFF0, 0xFF80C0FF };
            }
            case NETHERITE -> {
                wood = "crimson_stem"; leaf = "nether_wart_block";
                palette = new int[] { 0xFFFF4060, 0xFFB040FF, 0xFFFF8040 };
            }
            default -> {
                wood = "oak_log"; leaf = "oak_leaves";
                palette = new int[] { 0xFF60FF80, 0xFF40F0E0, 0xFFFFD860 };
            }
        }
        // The palette replaces glows whole, and crown[i][3] and the i % 3 lookups index it from 0
        // to 2, so a palette needs at least three entries.
        this.glows = palette;
        this.log = ArsenalStage.block("minecraft:" + wood, class_2246.field_10431.method_9564());
        // The log turned on its side along X, used for the falling branches.
        this.sideLog = this.log.method_28498(class_2465.field_11459) ? this.log.method_11657(class_2465.field_11459, class_2350.class_2351.field_11048) : this.log;
        this.leaves = ArsenalStage.block("minecraft:" + leaf, class_2246.field_10503.method_9564());

        // Seed 11 gives the same crown, roots and branches on every setUp, and the values are
        // drawn in loop order (crown, roots, branches), so reordering the loops reshapes all
        // three.
        final Random random = new Random(11);
        for (int i = 0; i < 72; i++) {
            float[] direction;
            float length2;
            // Rejection sampling: a point from the cube [-1, 1) on each axis is kept only if it
            // lies inside the unit sphere and its squared length is at least 0.05; for example
            // (0.1, 0.1, 0.1) gives 0.03 and is drawn again, which keeps the division below away
            // from a near-zero length.
            do {
                direction = new float[] { random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1 };
                length2 = direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2];
            } while (length2 > 1 || length2 < 0.05f);
            // Reach runs from 0.55 to 1.0, and the square root pushes it outwards; a draw of 0.25
            // gives 0.55 + 0.45 · 0.5 = 0.775.
            final float reach = 0.55f + 0.45f * (float) Math.sqrt(random.nextFloat());
            final float length = (float) Math.sqrt(length2);
            // The direction is normalised, then scaled by reach, with the vertical part squashed
            // by 0.62 to flatten the crown; the fourth value is the glow index 0, 1 or 2, kept as
            // a float.
            this.crown[i] = new float[] { direction[0] / length * reach, direction[1] / length * reach * 0.62f, direction[2] / length * reach, random.nextInt(3) };
        }
        for (int i = 0; i < 7; i++) {
            // Roots sit about 2π/7 ≈ 0.90 rad apart plus up to 0.5 rad jitter, reach 3.2 to 5.0
            // and arch 0.9 to 1.5 high.
            this.roots[i] = new float[] { (float) (i * 2 * Math.PI / 7 + random.nextFloat() * 0.5f), 3.2f + 1.8f * random.nextFloat(), 0.9f + 0.6f * random.nextFloat() };
        }
        for (int i = 0; i < 6; i++) {
            // Branches sit 2π/6 ≈ 1.05 rad apart plus up to 0.4 rad jitter, reach 1.6 to 2.4 and
            // rise 0.4 to 1.3.
            this.branches[i] = new float[] { (float) (i * 2 * Math.PI / 6 + random.nextFloat() * 0.4f), 1.6f + 0.8f * random.nextFloat(), 0.4f + 0.9f * random.nextFloat() };
        }
    }

    /** The trunk stands this tall on the stage. */
    private static float trunkHeight(final ArsenalStage stage) {
        // Sets the trunk's full height, the branch bases, the spark and burst points and the bark
        // debris point.
        return 3.8f * stage.size;
    }

    /** The height of the floating tool. */
    private static float axeHeight(final ArsenalStage stage, final float t) {
        // A base of 2.3 · size plus a lift driven by WorldTree.whirl and a small bob; events uses
        // it as well, so swirling leaves aim at the drawn tool.
        return 2.3f * stage.size + 1.3f * WorldTree.whirl(t) + 0.15f * Ease.sin(t * 2.2f);
    }

    @Override
    public float[] tool(final ArsenalStage stage, final float t) {
        final float[] point = stage.view(0, axeHeight(stage, t), 0);
        // The fourth value is the tool's draw scale; axe() shrinks it further by reveal.
        return new float[] { point[0], point[1], point[2], 1.8f * stage.size };
    }

    @Override
    public void events(final ArsenalStage stage, final float t, final float sec) {
        // Each root breaks through the ground and throws up earth.
        for (int i = 0; i < 7; i++) {
            // Root breaks are staggered by 0.25 s, from 1.2 s for root 0 to 1.2 + 0.25 · 6 = 2.7 s
            // for root 6.
            if (Summoning.passed(stage, t, 1.2f + 0.25f * i)) {
                final float[] root = this.roots[i];
                // The burst lands at 0.55 of the root's reach; a reach of 4.0 at size 1 puts it
                // 2.2 blocks out.
                final float reach = root[1] * 0.55f * stage.size;
                // stage.x and stage.z both take the same stage-local pair and give world X and Z.
                final double x = stage.x(reach * (float) Math.cos(root[0]), reach * (float) Math.sin(root[0]));
                final double z = stage.z(reach * (float) Math.cos(root[0]), reach * (float) Math.sin(root[0]));
                stage.debris(x, stage.midY, z, 5, stage.ground, 6.0f, 0.8f, 0.6f);
                stage.dust(x, stage.midY, z, 4, 0.8f, -0x3F8FA7B8, 0x40403028);
            }
        }

        // The ground blast at 3.5 s comes after the last root break at 2.7 s.
        if (Summoning.passed(stage, t, 3.5f)) {
            stage.dust(stage.midX, stage.midY, stage.midZ, 12, 1.5f, -0x3F9FAFC0, 0x40403028);
            stage.shockwave(stage.midX, stage.midY, stage.midZ, 6.0f, 0.6f, this.glows[0]);
        }

        // Glowing motes rise from the ground around the tree.
        if (WorldTree.veins(t) > 0.2f && t < 13.3f && stage.random.nextFloat() < sec * 24.0f * ArsenalStage.quality()) {
            // The chance test above gives about 24 motes a second times quality, but at most one
            // per frame, so long frames spawn fewer; motes start 1 to 6 blocks from the centre.
            final double angle = stage.random.nextFloat() * Math.PI * 2, dist = 1.0f + stage.random.nextFloat() * 5.0f;
            final ArsenalStage.Bit bit = stage.add(9, stage.midX + dist * Math.cos(angle), stage.midY + 0.2, stage.midZ + dist * Math.sin(angle));
            // Each mote starts rising at 0.8 to 1.8.
            bit.vy = 0.8f + stage.random.nextFloat();
            bit.drag = 0.4f;
            bit.look(1.8f, 0.14f, 0.05f, this.glows[stage.random.nextInt(3)], 0x40FF80);
        }

        // The tree flares and bark flies from the top of the trunk.
        if (Summoning.passed(stage, t, 7.8f)) {
            stage.shockwave(stage.midX, stage.midY, stage.midZ, 10.0f, 0.7f, this.glows[2]);
            // View points are offset by camX/camY/camZ before going to debris, which elsewhere
            // receives world values such as midX.
            final float[] point = stage.view(0, trunkHeight(stage), 0);
            stage.debris(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ, 6, this.log, 6.0f, 0.5f, 0.5f);
        }

        // The leaves fall one after another.
        for (int i = 0; i < 72; i++) {
            // WorldTree.shed(i) gives each leaf its own release time, and leafAt gives the same
            // point crown() draws, so the falling bits start on the leaf block.
            if (Summoning.passed(stage, t, WorldTree.shed(i))) {
                final float[] point = leafAt(stage, i);
                for (int n = 0; n < stage.many(5); n++) {
                    leafBit(stage, point[0] + stage.camX + stage.spread(0.5f), point[1] + stage.camY + stage.spread(0.5f), point[2] + stage.camZ + stage.spread(0.5f), 3.5f);
                }
            }
        }

        // The branches break off.
        for (int i = 0; i < 6; i++) {
            // Branch i breaks at 10 + 0.15 · i, from 10.0 to 10.75 s; branches() stops drawing
            // branch i at the same moment, so the debris takes its place.
            if (Summoning.passed(stage, t, 10.0f + 0.15f * i)) {
                // The debris comes from 70 % of the way along the branch.
                final float[] point = branchPoint(stage, i, 0.7f);
                stage.debris(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ, 3, this.sideLog, 3.0f, 0.4f, 0.3f);
            }
        }

        // Sparks from the middle of the trunk.
        if (Summoning.passed(stage, t, 11.0f)) {
            // Sparks come from half the trunk's full height at 11 s.
            final float[] point = stage.view(0, trunkHeight(stage) * 0.5f, 0);
            stage.sparks(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ, 60, 5.0f, -1, this.glows[2], 0.14f, 0.3f);
        }

        // The tree bursts.
        if (Summoning.passed(stage, t, 13.3f)) {
            // The burst centre sits at 60 % of the trunk height; 13.3 s also ends the ground motes
            // and starts the leaf swirl.
            final float[] point = stage.view(0, trunkHeight(stage) * 0.6f, 0);
            final double x = point[0] + stage.camX, y = point[1] + stage.camY, z = point[2] + stage.camZ;
            // The whole crown scatters at once, each leaf with its own motion.
            for (int i = 0; i < stage.many(220); i++) {
                final float[] direction = stage.direction();
                // The vertical offset is doubled, so the leaf cloud starts taller than it is wide.
                final ArsenalStage.Bit bit = leafBit(stage, x + direction[0], y + direction[1] * 2.0f, z + direction[2], 3.0f);
                final float speed = 4.0f + stage.random.nextFloat() * 7.0f;
                bit.vx = direction[0] * speed;
                // Vertical speed is cut to 70 % and given a 2.0 upward push, so most leaves are
                // thrown upward.
                bit.vy = direction[1] * speed * 0.7f + 2.0f;
                bit.vz = direction[2] * speed;
                bit.drag = 1.2f;
            }
            // Bark debris starts half a block above ground level, below the burst centre.
            stage.debris(x, stage.midY + 0.5, z, 26, this.log, 9.0f, 0.5f, 1.2f);
            stage.sparks(x, y, z, 120, 8.0f, -1, this.glows[0], 0.18f, 0.3f);
            stage.blast(x, y, z, 0.9f, this.glows[2], this.glows[0]);
            stage.shockwave(stage.midX, stage.midY, stage.midZ, 13.0f, 0.8f, this.glows[1]);
        }

        // Leaves swirl around the tool and are pulled towards it.
        if (t >= 13.3f && t < 16.4f && stage.random.nextFloat() < sec * 70.0f * ArsenalStage.quality()) {
            // Swirling runs from 13.3 to 16.4 s at about 70 leaves a second times quality; axe()
            // stops drawing at the same 16.4 s.
            final float[] point = stage.view(0, axeHeight(stage, t), 0);
            final double angle = stage.random.nextFloat() * Math.PI * 2, dist = 1.2 + stage.random.nextFloat() * 1.6;
            final double x = point[0] + stage.camX + dist * Math.cos(angle), z = point[2] + stage.camZ + dist * Math.sin(angle);
            final ArsenalStage.Bit bit = leafBit(stage, x, point[1] + stage.camY + stage.spread(1.2f), z, 1.6f);
            final float speed = 5.0f + stage.random.nextFloat() * 3.0f;
            // The velocity (−sin, cos) is at right angles to the offset (cos, sin), so leaves
            // start circling; at angle 0 the leaf sits at +X and moves along +Z, while towards
            // pulls it in with strength 14.
            bit.vx = (float) -Math.sin(angle) * speed;
            bit.vz = (float) Math.cos(angle) * speed;
            bit.vy = 0.8f;
            bit.towards(point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ, 14.0f);
            bit.drag = 0.4f;
        }
    }

    /** One falling leaf with its own motion and its own colour. */
    private ArsenalStage.Bit leafBit(final ArsenalStage stage, final double x, final double y, final double z, final float brightness) {
        // Sets a default drifting motion; burst and swirl leaves overwrite the velocity and drag
        // after this returns.
        final ArsenalStage.Bit bit = stage.add(10, x, y, z);
        bit.texture = ArsenalTextures.leaf();
        bit.vx = stage.spread(0.8f);
        bit.vy = stage.spread(0.4f) - 0.4f;
        bit.vz = stage.spread(0.8f);
        bit.gravity = -0.6f;
        bit.drag = 0.8f;
        bit.spin = stage.spread(4.0f);
        final int glow = this.glows[stage.random.nextInt(3)];
        // Brightness gets a random 0 to 1 on top, and one palette colour is used for both colour
        // arguments.
        bit.look(brightness + stage.random.nextFloat(), 0.22f, 0.18f, glow, glow);
        return bit;
    }

    @Override
    public void draw(final ArsenalStage stage, final float t) {
        // Veins and roots draw at any time; trunk, branches and crown only while
        // WorldTree.standing(t); the tool runs its own time checks.
        veins(stage, t);
        roots(stage, t);
        if (WorldTree.standing(t)) {
            trunk(stage, t);
            branches(stage, t);
            crown(stage, t);
        }
        axe(stage, t);
    }

    /** Glowing rays on the ground around the tree. */
    private void veins(final ArsenalStage stage, final float t) {
        final float veins = WorldTree.veins(t);
        // A strength of zero or less draws neither rays nor light.
        if (veins <= 0) {
            return;
        }
        final ViewQuads color = stage.glowing(ShowEffects.BEAM);
        final float[] centre = stage.view(0, 0.04f, 0);
        // A fresh seed-29 generator each frame gives the 20 rays the same angles and lengths every
        // frame; only the length scale and pulse change.
        final Random random = new Random(29);
        for (int i = 0; i < 20; i++) {
            final double angle = i * 2 * Math.PI / 20 + random.nextFloat() * 0.3;
            // Length is 2.5 to 6.5, scaled by vein strength and stage size.
            final float length = (2.5f + random.nextFloat() * 4.0f) * veins * stage.size;
            final float dirX = (float) Math.cos(angle), dirZ = (float) Math.sin(angle);
            // Pulses run along the rays.
            final float pulse = 0.45f + 0.55f * Math.max(0, Ease.sin(t * 5.0f - i * 0.7f));
            final float start = 0.4f;
            final int glow = this.glows[i % 3];
            // The plane is centred halfway along the ray, past the 0.4 start gap; its first
            // half-extent runs along the ray and its second, (dirZ, −dirX) · 0.08, is
            // perpendicular, giving a strip 0.16 wide at full packed light.
            color.plane(centre[0] + dirX * (start + length / 2), centre[1], centre[2] + dirZ * (start + length / 2), dirX * length / 2, 0, dirZ * length / 2, dirZ * 0.08f, 0, -dirX * 0.08f,
                    WorldQuads.mix(glow, glow, 0, 0.85f * pulse), 15 << 20 | 15 << 4);
        }
        // The central light grows with vein strength, up to radius 2.4.
        stage.light(centre[0], centre[1] + 0.4f, centre[2], 2.4f * veins, WorldQuads.mix(this.glows[0], this.glows[0], 0, 0.4f * veins));
    }

    /** The roots are blocks laid one after another along an arch that dips into the ground. */
    private void roots(final ArsenalStage stage, final float t) {
        final int light = class_765.method_23687(10, 15);
        for (int i = 0; i < 7; i++) {
            final float growth = WorldTree.root(i, t);
            if (growth <= 0.01f) {
                continue;
            }
            final float[] root = this.roots[i];
            final float cos = (float) Math.cos(root[0]), sin = (float) Math.sin(root[0]);
            // Each root has 9 blocks; visible rounds 9 · growth, so growth 0.5 gives round(4.5) =
            // 5 blocks.
            final int count = 9;
            final int visible = Math.round(count * Math.min(1, growth));
            for (int s = 0; s < visible; s++) {
                // u is the centre of each segment, from 0.5/9 ≈ 0.06 to 8.5/9 ≈ 0.94.
                final float u = (s + 0.5f) / count;
                // Reach runs from 0.6 at the trunk to the root's full reach.
                final float reach = (0.6f + (root[1] - 0.6f) * u) * stage.size;
                // The arch of the root: out and up, and down into the earth again.
                final float height = (root[2] * Ease.sin((float) Math.PI * u) - 0.35f) * stage.size * Math.min(1, growth * 1.2f);
                // The tilt follows the arch's slope: the height term's rate root[2] · π · cos(πu)
                // against the reach's rate root[1] − 0.6.
                final float dive = (float) Math.toDegrees(Math.atan2(root[2] * (float) Math.PI * Ease.cos((float) Math.PI * u), root[1] - 0.6f));
                final float[] point = stage.view(cos * reach, height, sin * reach);
                // The root direction is mapped through the stage's right and ahead vectors, so the
                // yaw matches the world direction drawn by stage.view.
                final float facing = (float) Math.toDegrees(Math.atan2(cos * stage.rightX + sin * stage.aheadX, cos * stage.rightZ + sin * stage.aheadZ));
                // The blocks get thinner towards the tip, so that the root tapers off.
                final float size = (0.7f - 0.35f * u) * stage.size;
                stage.block(this.log, point[0], point[1], point[2], size, facing, 90 - dive, 0, light);
            }
        }
    }

    /** The trunk grows up in three spirals. */
    private void trunk(final ArsenalStage stage, final float t) {
        // The trunk's drawn height grows with WorldTree.trunk(t) up to trunkHeight.
        final float height = trunkHeight(stage) * WorldTree.trunk(t);
        final float fork = WorldTree.split(t);
        final float charge = WorldTree.glow(t);
        final int light = class_765.method_23687(12, 15);
        final float step = 0.55f * stage.size;
        for (int i = 0; i < 3; i++) {
            // Blocks sit every 0.55 · size in height; each of the three strands, 120° apart, turns
            // 0.9 rad per unit of size climbed.
            for (float y = 0; y < height; y += step) {
                final double angle = i * 2 * Math.PI / 3 + y * 0.9 / stage.size;
                // The split curve pushes the strands outwards from 0.42 to as much as 0.42 + 1.5 ·
                // fork times the size.
                final float reach = (0.42f + 1.5f * fork) * stage.size;
                final float[] point = stage.view((float) Math.cos(angle) * reach, y + step / 2, (float) Math.sin(angle) * reach);
                stage.block(this.log, point[0], point[1], point[2], 0.72f * stage.size, (float) Math.toDegrees(angle), 12, 0, light);
            }
        }
        if (charge > 0.01f) {
            for (int i = 0; i < 5; i++) {
                // Five lights sit at 10 %, 30 %, 50 %, 70 % and 90 % of the current height.
                final float[] point = stage.view(0, height * (i + 0.5f) / 5, 0);
                final float pulse = 0.6f + 0.4f * Ease.sin(t * 7 + i);
                stage.light(point[0], point[1], point[2], (1.3f + fork) * stage.size, WorldQuads.mix(this.glows[i % 3], this.glows[i % 3], 0, 0.55f * charge * pulse));
            }
            stage.beam(stage.view(0, 0.2f, 0), stage.view(0, height, 0), 0.35f * stage.size, WorldQuads.mix(this.glows[2], this.glows[2], 0, 0.6f * charge));
        }
    }

    /** The point at the given fraction along a branch, in view coordinates. */
    private float[] branchPoint(final ArsenalStage stage, final int i, final float reach) {
        final float[] branch = this.branches[i];
        // Branch bases climb from 78 % of the trunk height for branch 0 to 98 % for branch 5.
        final float height = trunkHeight(stage) * (0.78f + 0.04f * i);
        final float radius = branch[1] * reach * stage.size * (1 + WorldTree.split(0) * 0);
        // Outward reach and rise both scale with the fraction, so the branch is a straight line
        // from the trunk axis; a fraction of 0 lands on the axis at the base height.
        final float y = height + branch[2] * reach * stage.size;
        return stage.view((float) Math.cos(branch[0]) * radius, y, (float) Math.sin(branch[0]) * radius);
    }

    /** The branches grow out from the trunk. */
    private void branches(final ArsenalStage stage, final float t) {
        final int light = class_765.method_23687(12, 15);
        for (int i = 0; i < 6; i++) {
            final float growth = WorldTree.branch(i, t);
            // A branch is skipped once it stops growing or once its break time has passed.
            if (growth <= 0.01f || t >= 10 + 0.15f * i) {
                continue;
            }
            final float[] branch = this.branches[i];
            // A branch has a fixed direction in the world, so that it also looks the right way from the side.
            final float facing = (float) Math.toDegrees(Math.atan2((float) Math.cos(branch[0]) * stage.rightX + (float) Math.sin(branch[0]) * stage.aheadX, (float) Math.cos(branch[0]) * stage.rightZ + (float) Math.sin(branch[0]) * stage.aheadZ));
            // Tilt is the straight branch's slope; rise 0.9 over reach 1.8 gives atan2(0.9, 1.8) ≈
            // 26.6°, so the block pitch is about 63.4°.
            final float dive = (float) Math.toDegrees(Math.atan2(branch[2], branch[1]));
            final int count = 5;
            // Up to 5 blocks, centred at fractions 0.1, 0.3, 0.5, 0.7 and 0.9 of the branch.
            for (int s = 0; s < Math.round(count * growth); s++) {
                final float[] stem = branchPoint(stage, i, (s + 0.5f) / count);
                stage.block(this.log, stem[0], stem[1], stem[2], 0.45f * stage.size, facing, 90 - dive, 0, light);
            }
        }
    }

    /** Where leaf number i sits in the crown. The same point as in draw() and in the falling leaves. */
    private float[] leafAt(final ArsenalStage stage, final int i) {
        final float[] position = this.crown[i];
        // The crown is 2.4 · size across and centred 4.5 · size up, above the 3.8 · size trunk;
        // the 0.62 squash limits it to about 1.49 · size above and below the centre.
        final float size = 2.4f * stage.size;
        return stage.view(position[0] * size, 4.5f * stage.size + position[1] * size, position[2] * size);
    }

    /** The standing crown. */
    private void crown(final ArsenalStage stage, final float t) {
        final float charge = WorldTree.glow(t);
        for (int i = 0; i < 72; i++) {
            final float grown = WorldTree.leaf(i, t);
            if (grown <= 0.01f) {
                continue;
            }
            final float[] point = leafAt(stage, i);
            // Leaf block size grows with WorldTree.leaf, and the block is drawn at full packed
            // light.
            stage.block(this.leaves, point[0], point[1], point[2], 0.95f * grown * stage.size, 0, 0, 0, 15 << 20 | 15 << 4);
            // Every fifth leaf also casts light.
            if (i % 5 == 0) {
                // Indices 0, 5, … 70 make 15 of the 72 leaves light sources, each in the colour of
                // its glow index and stronger as the glow curve charges.
                final float pulse = 0.5f + 0.5f * Ease.sin(t * 3 + i);
                final int glow = this.glows[(int) this.crown[i][3]];
                stage.light(point[0], point[1], point[2], 1.2f * grown, WorldQuads.mix(glow, glow, 0, (0.25f + 0.35f * charge) * pulse));
            }
        }
    }

    /** The tool: floating, spinning, then gone. */
    private void axe(final ArsenalStage stage, final float t) {
        final float reveal = WorldTree.reveal(t);
        // The tool is hidden until reveal passes 0.01 and from 16.4 s on, when the leaf swirl also
        // ends.
        if (reveal <= 0.01f || t >= 16.4f) {
            return;
        }
        final float[] tool = tool(stage, t);
        final float whirl = WorldTree.whirl(t);
        // Each unit of whirl² adds 1440°, four full turns, on top of the facing and a gentle ±25°
        // rock.
        final float pitch = stage.facing() + 25.0f * Ease.sin(t * 1.6f) + 1440.0f * whirl * whirl;
        // The drawn scale grows from 60 % to 100 % of the tool scale as reveal goes from 0 to 1.
        stage.item(6, stage.tool, tool[0], tool[1], tool[2], tool[3] * (0.6f + 0.4f * reveal), pitch, 0, -45, ArsenalGlow.overlay(stage.material, 0.4f + 0.5f * reveal));
        stage.light(tool[0], tool[1], tool[2], 1.8f + 0.6f * whirl, WorldQuads.mix(this.glows[2], this.glows[2], 0, 0.55f * reveal));

        // Runes circle the tool.
        if (stage.enchanted) {
            for (int i = 0; i < 8; i++) {
                // Eight runes sit 45° apart and circle at 1.4 rad per second.
                final double angle = i * Math.PI / 4 + t * 1.4;
                final float dist = 1.1f * stage.size;
                // The index (i · 5 + 2) mod the rune count picks a spread of runes instead of
                // neighbouring ones.
                stage.glow(ShowEffects.RUNES[(i * 5 + 2) % ShowEffects.RUNES.length], tool[0] + dist * (float) Math.cos(angle), tool[1] + 0.25f * Ease.sin(t * 3 + i),
                        tool[2] + dist * (float) Math.sin(angle), 0.2f, 0, ShowEffects.color(0.9f * reveal, 0.8f, 0.55f, 1));
            }
        }
    }
}
