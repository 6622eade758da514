/*
 * Stages a timed tree-growing scene: setUp resolves the block states once, then for each frame
 * events() spawns one-off and rate-based particles while draw() places blocks, beams and lights
 * for the time t. Every position and growth amount is a function of t from TreeOfLife, given as
 * (side, height, ahead) relative to the player's feet. at() turns such a point into
 * camera-relative render coordinates and world() into absolute world coordinates for particles.
 * tool() places the tool over the fruit for the stage and is reused by fruit(), so the held-out
 * tool and the drawn one stay in the same spot.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.TreeOfLife;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_765;

/**
 * The tree of life: light crawls through veins in the ground, a wave wakes the meadow, roots break
 * out, the trunk, branches and crown grow into the clouds and blossom, spirit foxes and birds come
 * out, a golden fruit swings down to the player and opens on the tool; then the tree sheds its
 * leaves and sinks back into the earth. All geometry and timing comes from {@link TreeOfLife}, in
 * its {@code (side, height, ahead)} frame measured from the player's feet.
 */
final class LifeTreeScene implements Summoning {

    /**
     * Picked by index modulo the array length in setUp, so FLOWER_KINDS may exceed these eleven
     * names; index 12 wraps to 12 % 11 = 1, "poppy".
     */
    private static final String[] FLOWER_IDS = { "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
            "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower" };

    /**
     * Full-alpha colours; alpha() scales their opacity per use.
     */
    private static final int VEIN = 0xFFA8FF70, RAY = 0xFFFFE9A0, BLOSSOM = 0xFFFFB7D5, FOX = 0xFFFFB050,
            BIRD = 0xFFC8F0FF, FRUIT = 0xFFFFD040;

    /**
     * Defaults until setUp runs; setUp then looks each one up with a fallback chain: bark falls
     * back to log, flowering to leaves, blossom to flowering.
     */
    private class_2680 log = class_2246.field_10431.method_9564();
    private class_2680 bark = log;
    private class_2680 leaves = class_2246.field_10503.method_9564();
    private class_2680 flowering = leaves;
    private class_2680 blossom = leaves;
    private final class_2680[] flowers = new class_2680[TreeOfLife.FLOWER_KINDS];
    private final class_1799 apple = ArsenalStage.item("minecraft:golden_apple");

    @Override
    public float ahead() {
        return 1f;
    }

    @Override
    public float headroom() {
        return 8f;
    }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        this.log = ArsenalStage.block("minecraft:oak_log", class_2246.field_10431.method_9564());
        this.bark = ArsenalStage.block("minecraft:dark_oak_log", this.log);
        this.leaves = ArsenalStage.block("minecraft:azalea_leaves", class_2246.field_10503.method_9564());
        this.flowering = ArsenalStage.block("minecraft:flowering_azalea_leaves", this.leaves);
        this.blossom = ArsenalStage.block("minecraft:cherry_leaves", this.flowering);
        // Each flower that cannot be resolved falls back to the azalea leaves state.
        for (int i = 0; i < this.flowers.length; i++)
            this.flowers[i] = ArsenalStage.block("minecraft:" + FLOWER_IDS[i % FLOWER_IDS.length], this.leaves);
    }

    /** A camera-relative point {@code side} to the right, {@code height} above the feet and {@code ahead} in front. */
    private static float[] at(ArsenalStage stage, float side, float height, float ahead) {
        // Subtracting the camera position makes the point camera-relative; eyeY minus 1.62 is the
        // feet height the frame is measured from. Only the horizontal right and ahead components
        // are used, so side and ahead never change the height; with right = (1, 0), side 2 and
        // ahead 0 give x = eyeX - camX + 2.
        return new float[] {
                (float) (stage.eyeX - stage.camX + stage.rightX * side + stage.aheadX * ahead),
                (float) (stage.eyeY - 1.62 - stage.camY + height),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * side + stage.aheadZ * ahead) };
    }

    /** The same point in the world, for particles. */
    private static double[] world(ArsenalStage stage, float side, float height, float ahead) {
        // Same as at() but without the camera offset, since particles are placed in world space.
        return new double[] { stage.eyeX + stage.rightX * side + stage.aheadX * ahead, stage.eyeY - 1.62 + height,
                stage.eyeZ + stage.rightZ * side + stage.aheadZ * ahead };
    }

    private static int alpha(int rgb, float a) {
        // The factor is clamped to 0..1 first, so callers may pass fades that overshoot, such as
        // 0.85 * light.
        return WorldQuads.mix(rgb, rgb, 0f, Ease.clamp(a, 0f, 1f));
    }

    @Override
    public float[] tool(ArsenalStage stage, float t) {
        float[] fruit = TreeOfLife.fruit(t);
        // The tool rises a little out of the opened fruit, towards the reaching hand.
        float lift = 0.35f * TreeOfLife.opened(t);
        float[] p = at(stage, fruit[0], fruit[1] + lift, fruit[2]);
        // The fourth value is the tool's scale; fruit() multiplies it by the opening progress.
        return new float[] { p[0], p[1], p[2], 0.9f };
    }

    @Override
    public void events(ArsenalStage stage, float t, float dt) {
        // The tree's foot on the ground, shared by the awaken, grow and reform effects.
        double[] base = world(stage, TreeOfLife.TREE[0], 0f, TreeOfLife.TREE[2]);
        if (Summoning.passed(stage, t, TreeOfLife.AWAKEN))
            stage.shockwave(base[0], base[1], base[2], 6f, 0.9f, VEIN);
        if (Summoning.passed(stage, t, TreeOfLife.WAVE)) {
            double[] feet = world(stage, 0f, 0f, 0f);
            stage.shockwave(feet[0], feet[1], feet[2], 34f, 4.4f, 0xFFD8FFB0);
        }
        // Each root breaks out where its strand ends.
        for (int i = 0; i < TreeOfLife.ROOT_LINES.size(); i++) {
            // Roots break out one after another, 0.42 apart: root 0 at ROOTS, root 3 at ROOTS +
            // 1.26.
            if (!Summoning.passed(stage, t, TreeOfLife.ROOTS + 0.42f * i)) continue;
            List<TreeOfLife.Piece> line = TreeOfLife.ROOT_LINES.get(i);
            // Takes the middle piece of the line; for a seven-piece line that is index 3.
            TreeOfLife.Piece end = line.get(line.size() / 2);
            double[] p = world(stage, end.s(), 0f, end.f());
            stage.debris(p[0], p[1], p[2], 6, stage.ground, 6f, 0.8f, 1.2f);
            stage.dust(p[0], p[1], p[2], 5, 1.2f, -0x3F8FA7B8, 0x40403028);
        }
        if (Summoning.passed(stage, t, TreeOfLife.GROW)) stage.shockwave(base[0], base[1], base[2], 12f, 0.8f, RAY);
        // Light motes rise along the veins while they glow.
        float glow = TreeOfLife.veinLight(t);
        // A per-frame chance rather than a count keeps the rate tied to time: at 60 fps (dt about
        // 0.0167) with full glow and quality 1 the chance is 0.5, about 30 motes a second; any
        // chance above 1 spawns only one mote per frame.
        if (glow > 0.05f && stage.random.nextFloat() < dt * 30f * glow * ArsenalStage.quality()) {
            TreeOfLife.Vein v = TreeOfLife.VEINS.get(stage.random.nextInt(TreeOfLife.VEINS.size()));
            // Only veins the light has already reached give off motes; a pick beyond that is
            // dropped for this frame without another try.
            if (v.at() <= TreeOfLife.veins(t)) {
                double[] p = world(stage, v.s0(), 0.1f, v.f0());
                ArsenalStage.Bit bit = stage.add(9, p[0], p[1], p[2]);
                bit.vy = 0.8f + stage.random.nextFloat();
                bit.drag = 0.4f;
                bit.look(1.8f, 0.2f, 0.06f, VEIN, 0x40FF80);
            }
        }
        // Petals drift down from the blossoming crown.
        float rain = TreeOfLife.rain(t);
        // Same time-based chance as the motes, with 40 a second at full rain and quality 1.
        if (rain > 0.01f && stage.random.nextFloat() < dt * 40f * rain * ArsenalStage.quality()) {
            // Spreads petals over the crown's width and depth and a band of about four blocks
            // below CROWN_H.
            double[] p = world(stage, TreeOfLife.TREE[0] + stage.spread(TreeOfLife.CROWN_WIDE * 0.8f),
                    TreeOfLife.CROWN_H - 4f + stage.spread(4f), TreeOfLife.TREE[2] + stage.spread(TreeOfLife.CROWN_DEEP * 1.5f));
            ArsenalStage.Bit bit = stage.add(10, p[0], p[1], p[2]);
            bit.texture = ArsenalTextures.petal();
            bit.vx = stage.spread(0.8f);
            bit.vy = -1.2f;
            bit.vz = stage.spread(0.8f);
            bit.drag = 0.3f;
            bit.spin = stage.spread(3f);
            bit.look(6f + stage.random.nextFloat() * 2f, 0.35f, 0.3f, BLOSSOM, BLOSSOM);
        }
        if (Summoning.passed(stage, t, TreeOfLife.FRUIT)) {
            float[] fruit = TreeOfLife.fruit(t);
            double[] p = world(stage, fruit[0], fruit[1], fruit[2]);
            stage.sparks(p[0], p[1], p[2], 40, 3f, -1, FRUIT, 0.16f, 0.2f);
        }
        if (Summoning.passed(stage, t, TreeOfLife.OPEN)) {
            float[] fruit = TreeOfLife.fruit(t);
            double[] p = world(stage, fruit[0], fruit[1], fruit[2]);
            stage.sparks(p[0], p[1], p[2], 90, 4f, -1, FRUIT, 0.14f, 0.3f);
            stage.blast(p[0], p[1], p[2], 0.4f, 0xFFFFF2C8, FRUIT);
        }
        // The farewell: the crown lets go of its leaves.
        if (Summoning.passed(stage, t, TreeOfLife.FAREWELL)) {
            // The count comes from stage.many(160), called again on each loop test.
            for (int i = 0; i < stage.many(160); i++) {
                TreeOfLife.Piece leaf = TreeOfLife.CROWN_LEAVES.get(stage.random.nextInt(TreeOfLife.CROWN_LEAVES.size()));
                double[] p = world(stage, leaf.s(), leaf.h(), leaf.f());
                ArsenalStage.Bit bit = stage.add(10, p[0], p[1], p[2]);
                bit.texture = ArsenalTextures.leaf();
                bit.vx = stage.spread(1.5f);
                bit.vy = -0.5f - stage.random.nextFloat();
                bit.vz = stage.spread(1.5f);
                bit.gravity = -0.6f;
                bit.drag = 0.6f;
                bit.spin = stage.spread(4f);
                bit.look(3.5f + stage.random.nextFloat() * 2f, 0.6f, 0.5f, VEIN, VEIN);
            }
        }
        // Just after REFORM, dust and a ring mark the spot where the tree has sunk back.
        if (Summoning.passed(stage, t, TreeOfLife.REFORM + 0.1f)) {
            stage.dust(base[0], base[1], base[2], 16, 3f, -0x3F9FAFC0, 0x40403028);
            stage.shockwave(base[0], base[1], base[2], 14f, 0.9f, VEIN);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float t) {
        // Drawing order: ground veins and flowers first, then the wood, crown, light rays, spirits
        // and the fruit with the tool.
        veins(stage, t);
        flowers(stage, t);
        pieces(stage, t, TreeOfLife.TRUNK);
        pieces(stage, t, TreeOfLife.BRANCHES);
        for (List<TreeOfLife.Piece> line : TreeOfLife.ROOT_LINES) pieces(stage, t, line);
        crown(stage, t);
        rays(stage, t);
        spirits(stage, t);
        fruit(stage, t);
    }

    /** The light crawling out through the veins; the segment it is on is drawn part way. */
    private void veins(ArsenalStage stage, float t) {
        float light = TreeOfLife.veinLight(t);
        if (light <= 0.01f) return;
        float reached = TreeOfLife.veins(t);
        int colour = alpha(VEIN, 0.85f * light);
        for (TreeOfLife.Vein v : TreeOfLife.VEINS) {
            if (v.at() > reached) continue;
            // k is the share of this vein the light has covered: with at = 2, reached = 3 and
            // length 4, k = 0.25 and the beam ends a quarter of the way along. The 0.01 floor
            // keeps a zero-length vein from dividing by zero.
            float len = (float) Math.hypot(v.s1() - v.s0(), v.f1() - v.f0());
            float k = Math.min(1f, (reached - v.at()) / Math.max(0.01f, len));
            float[] a = at(stage, v.s0(), 0.05f, v.f0());
            float[] b = at(stage, Ease.mix(v.s0(), v.s1(), k), 0.05f, Ease.mix(v.f0(), v.f1(), k));
            stage.groundBeam(a, b, v.width(), colour);
        }
        // A separate fade lights the tree's foot, 1.5 above the ground.
        float glowing = TreeOfLife.glowing(t);
        if (glowing > 0.01f) {
            float[] root = at(stage, TreeOfLife.TREE[0], 1.5f, TreeOfLife.TREE[2]);
            stage.light(root[0], root[1], root[2], 9f, alpha(VEIN, 0.35f * glowing));
        }
    }

    private void flowers(ArsenalStage stage, float t) {
        int light = class_765.method_23687(15, 15);
        for (TreeOfLife.Flower f : TreeOfLife.FLOWERS) {
            float grown = TreeOfLife.flower(f, t);
            if (grown <= 0.01f) continue;
            // Flowers rise out of the ground as they grow, their height tied to the same growth
            // value as their scale.
            float[] p = at(stage, f.s(), 0.5f * grown, f.f());
            // The kind is wrapped like the flower names, so any kind index maps to a loaded state.
            stage.block(this.flowers[f.kind() % this.flowers.length], p[0], p[1], p[2], grown, 0, 0, 0, light);
        }
    }

    /** Wood: trunk, branches and roots, each piece growing in and sinking away at the end. */
    private void pieces(ArsenalStage stage, float t, List<TreeOfLife.Piece> pieces) {
        int light = class_765.method_23687(12, 15);
        float facing = stage.facing();
        for (TreeOfLife.Piece p : pieces) {
            float grown = TreeOfLife.piece(p, t);
            if (grown <= 0.01f) continue;
            // The sunk offset lowers each piece into the ground during the ending.
            float[] at = at(stage, p.s(), p.h() - TreeOfLife.sunk(p, t), p.f());
            // Only BARK pieces use the dark log; every other kind is drawn as log. The yaw follows
            // the player's facing, so the wood turns with the view.
            stage.block(p.kind() == TreeOfLife.BARK ? this.bark : this.log, at[0], at[1], at[2], p.size() * grown,
                    0, facing, 0, light);
        }
    }

    /** Leaves, flowering leaves that turn to blossom, and the glowing blooms hanging below. */
    private void crown(ArsenalStage stage, float t) {
        int light = class_765.method_23687(15, 15);
        for (TreeOfLife.Piece p : TreeOfLife.CROWN_LEAVES) {
            float grown = TreeOfLife.piece(p, t);
            if (grown <= 0.01f) continue;
            // Blossoming beyond half overrides the piece's own kind, so flowering and plain leaves
            // both turn to cherry leaves.
            class_2680 state = TreeOfLife.blossomed(p, t) > 0.5f ? this.blossom
                    : p.kind() == TreeOfLife.FLOWERING ? this.flowering : this.leaves;
            float[] at = at(stage, p.s(), p.h() - TreeOfLife.sunk(p, t), p.f());
            stage.block(state, at[0], at[1], at[2], p.size() * grown, 0, 0, 0, light);
        }
        for (TreeOfLife.Bloom b : TreeOfLife.BLOOMS) {
            float open = TreeOfLife.bloom(b, t);
            if (open <= 0.01f) continue;
            float[] at = at(stage, b.s(), b.h(), b.f());
            // The light radius grows with open, but the opacity is capped at 1.
            stage.light(at[0], at[1], at[2], 2.2f * open, alpha(BLOSSOM, 0.55f * Math.min(1f, open)));
        }
    }

    /** Sun rays falling through the crown onto the meadow. */
    private void rays(ArsenalStage stage, float t) {
        float rays = TreeOfLife.rays(t);
        if (rays <= 0.01f) return;
        // Seven rays spread 4.5 apart around the trunk, from side offsets -13.5 (i = 0) to +13.5
        // (i = 6).
        for (int i = 0; i < 7; i++) {
            float s = TreeOfLife.TREE[0] + (i - 3) * 4.5f;
            float sway = 0.6f * Ease.sin(t * 0.7f + i);
            float[] top = at(stage, s + sway, TreeOfLife.HIGHEST, TreeOfLife.TREE[2] + 2f);
            // Each ray's ground end is pulled inward to 0.6 of its side offset and lands 10 to 14
            // before the trunk, cycling with i % 3, so the rays slant towards the player.
            float[] down = at(stage, s * 0.6f, 0f, TreeOfLife.TREE[2] - 14f + 2f * (i % 3));
            // The flicker factor swings between 0.7 and 1.0 of the base opacity.
            stage.beam(top, down, 1.6f, alpha(RAY, 0.22f * rays * (0.7f + 0.3f * Ease.sin(t * 1.3f + i * 2f))));
        }
    }

    /** Spirit foxes running figure-eights over the meadow and birds circling the crown. */
    private void spirits(ArsenalStage stage, float t) {
        for (int i = 0; i < TreeOfLife.FOXES; i++) {
            float shown = TreeOfLife.fox(i, t);
            if (shown <= 0.01f) continue;
            float[] fox = TreeOfLife.foxAt(i, t);
            // The fox glow floats 0.6 above its path.
            float[] p = at(stage, fox[0], fox[1] + 0.6f, fox[2]);
            stage.light(p[0], p[1], p[2], 1.6f, alpha(FOX, 0.7f * shown));
            stage.glow(ShowEffects.SOFT, p[0], p[1], p[2], 0.5f, 0, alpha(0xFFFFF0D0, shown));
        }
        for (int i = 0; i < TreeOfLife.BIRDS; i++) {
            float shown = TreeOfLife.bird(i, t);
            if (shown <= 0.01f) continue;
            float[] bird = TreeOfLife.birdAt(i, t);
            float[] p = at(stage, bird[0], bird[1], bird[2]);
            stage.light(p[0], p[1], p[2], 1.1f, alpha(BIRD, 0.7f * shown));
            stage.glow(ShowEffects.SOFT, p[0], p[1], p[2], 0.3f, 0, alpha(0xFFFFFFFF, shown));
        }
    }

    /** The golden fruit, and the tool that rises out of it once it opens, until it is handed over. */
    private void fruit(ArsenalStage stage, float t) {
        float shown = TreeOfLife.fruitShown(t);
        float[] fruit = TreeOfLife.fruit(t);
        float open = TreeOfLife.opened(t);
        if (shown > 0.01f) {
            float[] p = at(stage, fruit[0], fruit[1], fruit[2]);
            // The fruit shrinks away as it opens.
            float size = 1.4f * shown * (1f - 0.8f * Ease.clamp(open, 0f, 1f));
            // The fourth fruit value is passed as the item's roll, so the fruit swings as it
            // hangs.
            stage.item(7, this.apple, p[0], p[1], p[2], size, 0, stage.facing(), fruit[3], ArsenalGlow.overlay(stage.material, 0.6f));
            stage.light(p[0], p[1], p[2], 2.4f * shown, alpha(FRUIT, 0.45f * shown));
        }
        // The tool is drawn here only until HANDOVER.
        if (open > 0.01f && t < TreeOfLife.HANDOVER) {
            float[] tool = tool(stage, t);
            stage.item(6, stage.tool, tool[0], tool[1], tool[2], tool[3] * Math.min(1f, open), 0,
                    stage.facing() + 40f * Ease.sin(t * 1.4f), -45, ArsenalGlow.overlay(stage.material, 0.5f + 0.4f * open));
            stage.light(tool[0], tool[1], tool[2], 1.8f, alpha(RAY, 0.5f * Math.min(1f, open)));
        }
    }
}
