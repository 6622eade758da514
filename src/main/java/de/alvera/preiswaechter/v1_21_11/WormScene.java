/*
 * Runs the sand worm summoning show: setUp picks per-material ground texture, body bands, debris
 * and dust colour into fields that events and draw later read, so it has to run before either of
 * them. spine and head compute the worm's body line and head frame in stage space from the show
 * time alone, and tool, events and every draw helper build on them. events fires particle bursts
 * as time passes the marks at 5, 11.2, 12, 13 and 15.6 seconds and adds continuous sprays while
 * SandWorm's curves are above their thresholds. draw layers the ground, rune circle, worm, flying
 * sherds and tool in that order.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.SandWorm;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_4608;
import net.minecraft.class_765;

/**
 * The sand worm show: a worm of stone bands rises out of a rune circle in the sand, catches the
 * tool in its maw, scatters pottery sherds and bursts into a column of sand.
 */
final class WormScene implements Summoning {
    // Ground texture, body bands and loose debris; replaced per material in setUp.
    private class_2960 sand = ArsenalTextures.SAND;
    /**
     * Holds four null entries until setUp fills them; worm() and the burst debris index it with
     * band % 4.
     */
    private class_2680[] segments = new class_2680[4];
    /**
     * Replaced in setUp by the third band, so this default only matters before setUp.
     */
    private class_2680 jaw = class_2246.field_10292.method_9564();
    /**
     * Only the copper, gold and netherite cases replace this; diamond and the default case keep
     * this block.
     */
    private class_2680 loose = class_2246.field_10102.method_9564();

    private final class_2680 pot = class_2246.field_42752.method_9564();
    /**
     * Six stacks, filled in setUp from the six pattern names; sherds() gives each one a fan angle
     * 60 degrees from the next.
     */
    private final class_1799[] sherds = new class_1799[6];

    /**
     * Stored with a zero alpha byte; every use ORs in its own alpha, such as 0xFF000000 | dust for
     * opaque streaks.
     */
    private int dust = 0x00D8C090;
    private int glow = 0xFFFFC840;

    @Override
    public float ahead() {
        return 7.5F;
    }

    @Override
    public float headroom() {
        return 10F;
    }

    // === Set-up ========================================================================

    @Override
    public void setUp(final ArsenalStage stage) {
        stage.scanCells(9);

        // The material picks the ground, the body's stone bands, the debris and the dust colour.
        final String[] bands;

        // Copper and gold share the red sand set, and diamond changes only the bands and keeps the
        // plain sand texture and default debris.
        switch (stage.material) {
            case COPPER, GOLD -> {
                this.sand = class_2960.method_60656("textures/block/red_sand.png");
                bands = new String[] { "red_sandstone", "cut_red_sandstone", "chiseled_red_sandstone", "smooth_red_sandstone" };
                this.loose = class_2246.field_10534.method_9564();
                this.dust = 0x00C8703A;
            }
            case NETHERITE -> {
                this.sand = class_2960.method_60656("textures/block/soul_sand.png");
                bands = new String[] { "blackstone", "polished_blackstone", "gilded_blackstone", "chiseled_polished_blackstone" };
                this.loose = class_2246.field_10114.method_9564();
                this.dust = 0x006A5040;
            }
            case DIAMOND -> {
                bands = new String[] { "prismarine", "prismarine_bricks", "dark_prismarine", "sea_lantern" };
                this.dust = 0x00D8C090;
            }
            default -> {
                bands = new String[] { "sandstone", "cut_sandstone", "chiseled_sandstone", "smooth_sandstone" };
                this.dust = 0x00D8C090;
            }
        }

        // Four stone bands repeating along the worm's length.
        for (int band = 0; band < 4; band++) {
            // Each bands array must name at least four blocks, and the name gets the minecraft
            // namespace prefixed before lookup.
            this.segments[band] = ArsenalStage.block("minecraft:" + bands[band], class_2246.field_9979.method_9564());
        }

        // The jaws reuse the third band.
        this.jaw = this.segments[2];

        this.glow = stage.material.glow();

        // Exactly six names, matching sherds.length; a longer sherds array would index past the
        // end of this array.
        final String[] patterns = { "angler", "archer", "arms_up", "blade", "brewer", "burn" };

        for (int infold = 0; infold < this.sherds.length; infold++) {
            this.sherds[infold] = ArsenalStage.item("minecraft:" + patterns[infold] + "_pottery_sherd");
        }
    }

    /** A point on the body line in stage space; {@code s} runs from the buried end (0) to the head (1). */
    private static float[] spine(final ArsenalStage stage, final float s, final float time) {
        // Control points in stage units, scaled by stage.size below; s = 0 lands on (0, -2, 0.8)
        // and s = 1 on (0, 3.5, -2.6).
        final float[] head = { 0F, -2F, 0.8F };
        final float[] belly = { 0F, 2.8F, 1.6F };
        final float[] tail = { 0F, 4.9F, 0.4F };
        final float[] deep = { 0F, 3.5F, -2.6F };

        // The four Bernstein weights always sum to one; at s = 0.5 they are 0.125, 0.375, 0.375,
        // 0.125, giving y = (-0.25 + 1.05 + 1.8375 + 0.4375) × size = 3.075 × size.
        final float rest = 1F - s;
        final float[] at = new float[3];

        // Cubic Bezier through four control points.
        for (int axis = 0; axis < 3; axis++) {
            at[axis] = (rest * rest * rest * head[axis]
                + 3F * rest * rest * s * belly[axis]
                + 3F * rest * s * s * tail[axis]
                + s * s * s * deep[axis]
            ) * stage.size;
        }

        // Sway, growing towards the head.
        at[0] += 0.9F * stage.size * Ease.sin(time * 1.4F + s * 3.5F) * s;
        // Both sways are multiplied by s, so the s = 0 end stays still; after this the whole line
        // drops by (1 − emerge) × 9 × size, fully sunk at emerge 0 and at rest at emerge 1.
        at[2] += 0.3F * stage.size * Ease.sin(time * 1.1F + s * 2.5F) * s;

        // Sunk below the surface until the worm has emerged.
        at[1] -= (1F - SandWorm.emerge(time)) * 9F * stage.size;

        // The point is still in stage space; callers pass it through stage.view before drawing or
        // spawning.
        return at;
    }

    /** The head's position and the normalised direction it is facing. */
    private static float[][] head(final ArsenalStage stage, final float time) {
        // Sampling just behind the tip at s = 0.92 approximates the curve's tangent, so the
        // heading points in the direction of rising s.
        final float[] point = spine(stage, 1F, time);
        final float[] ahead = spine(stage, 0.92F, time);

        final float[] heading = { point[0] - ahead[0], point[1] - ahead[1], point[2] - ahead[2] };
        // The clamp to 1.0E-4 below keeps the division finite if the two samples coincide.
        final float reach = (float) Math.sqrt(heading[0] * heading[0] + heading[1] * heading[1] + heading[2] * heading[2]);

        for (int axis = 0; axis < 3; axis++) {
            heading[axis] /= Math.max(1.0E-4F, reach);
        }

        // Shaking while it bites.
        if (time >= 12F && time < 13F) {
            // The shake is applied after the heading is computed, so only the position jitters
            // during [12, 13) while the facing stays steady.
            point[0] += 0.12F * Ease.sin(time * 61F);
            point[1] += 0.1F * Ease.sin(time * 53F + 1F);
        }

        return new float[][] { point, heading };
    }

    @Override
    public float[] tool(final ArsenalStage stage, final float time) {
        // Clamping to 12.99 keeps the hilt on the shaking head through the bite and then freezes
        // it at that last bitten pose.
        final float[][] head = head(stage, Math.min(time, 12.99F));
        final float[] hilt = {
            head[0][0] + head[1][0] * 0.30F,
            head[0][1] + head[1][1] * 0.30F,
            head[0][2] + head[1][2] * 0.30F
        };

        // After the bite the tool glides from the maw to its resting place.
        final float gone = Ease.inOutSine(Ease.seg(time, 13F, 14.6F));
        // The glide target in stage units, reached when gone hits 1 at 14.6 seconds; before 13
        // seconds gone is 0 and the tool sits at the hilt.
        final float[] home = { 0F, 3F * stage.size, -1.2F * stage.size };
        // The 0.15 bob is added for the whole time range, including after the glide ends.
        final float[] at = stage.view(
            Ease.mix(hilt[0], home[0], gone),
            Ease.mix(hilt[1], home[1], gone) + 0.15F * Ease.sin(time * 2.6F),
            Ease.mix(hilt[2], home[2], gone)
        );

        // The fourth value is the item scale; shovel() multiplies it by the catch factor.
        return new float[] { at[0], at[1], at[2], 1.7F * stage.size };
    }

    // === Events =========================================================================

    @Override
    public void events(final ArsenalStage stage, final float time, final float dt) {
        // Both tints are the dust colour and differ only in alpha, 0xC0 for the first and 0x30 for
        // the second.
        final int red = 0xC0000000 | this.dust;
        final int gold = 0x30000000 | (this.dust & 0x00FFFFFF);

        // A spiral of sand rising around the centre.
        final float column = SandWorm.spiral(time);

        // One grain at most per call; with dt 0.05, column 1 and quality 1 the chance term is 3.5,
        // so a grain spawns every frame.
        if (column > 0.05F && stage.random.nextFloat() < dt * 70F * column * ArsenalStage.quality()) {
            final double angle = stage.random.nextFloat() * Math.PI * 2;
            // Radius runs from 0.3 up to 0.3 + 0.8 + 1.5 × column, so 2.6 blocks at full column
            // strength.
            final double reach = 0.3 + stage.random.nextFloat() * (0.8 + 1.5 * column);
            final ArsenalStage.Bit bit = stage.add(2, stage.midX + Math.cos(angle) * reach, stage.midY + 0.2, stage.midZ + Math.sin(angle) * reach);
            final float climb = 3F + 4F * column;

            // Tangential velocity so the grains circle the centre while climbing.
            bit.vx = (float) -Math.sin(angle) * climb;
            // The velocity (−sin, cos) is perpendicular to the radial direction (cos, sin), so
            // grains circle the centre instead of flying outward.
            bit.vz = (float) Math.cos(angle) * climb;
            bit.vy = 1.5F + 4F * column * stage.random.nextFloat();
            bit.towards(stage.midX, stage.midY + 3, stage.midZ, 3F);
            bit.drag = 0.6F;
            bit.spin = stage.spread(3F);
            bit.look(1.4F, 0.4F, 1.4F, red, gold);
        }

        // Wind streaks blowing sideways across the view.
        final float wind = SandWorm.wind(time);

        if (wind > 0.05F && stage.random.nextFloat() < dt * 110F * wind * ArsenalStage.quality()) {
            // Depth 6 to 9 and across −6 to 8 place the streaks in a band in front of the view,
            // slightly off to one side.
            final float depth = 6F + stage.random.nextFloat() * 3F;
            final float across = -6F + stage.random.nextFloat() * 14F;
            final ArsenalStage.Bit bit = stage.add(12, stage.x(depth, across), stage.midY + 0.2 + stage.random.nextFloat() * 2.8, stage.z(depth, across));
            final float blast = 8F + 6F * wind;

            // Streaks move against the stage's right vector at 8 to 14 blocks per second.
            bit.vx = (float) -stage.rightX * blast;
            bit.vz = (float) -stage.rightZ * blast;
            bit.vy = stage.spread(0.5F);
            bit.look(1.6F, 0.12F, 0.08F, 0xFF000000 | this.dust, this.dust);
        }

        // The ground breaking open: debris, dust and a shockwave.
        if (Summoning.passed(stage, time, 5F)) {
            // When the 5-second mark is passed, debris, dust and a shockwave all start from the
            // stage centre together.
            stage.debris(stage.midX, stage.midY, stage.midZ, 30, this.loose, 10F, 1F, 1.5F);
            stage.dust(stage.midX, stage.midY, stage.midZ, 24, 2.5F, red, gold);
            stage.shockwave(stage.midX, stage.midY, stage.midZ, 12F, 0.8F, 0xFF000000 | this.dust);
        }

        // Grains trickling off the body while it is out.
        if (SandWorm.body(time) && stage.random.nextFloat() < dt * 30F * ArsenalStage.quality()) {
            // s is drawn from [0.3, 1), so the buried lower part never sheds; adding the camera
            // offset turns view coordinates into the absolute coordinates add takes.
            final float[] point = spine(stage, 0.3F + 0.7F * stage.random.nextFloat(), time);
            final float[] at = stage.view(point[0], point[1], point[2]);
            final ArsenalStage.Bit mote = stage.add(12, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);

            mote.gravity = -9F;
            mote.look(1.2F, 0.12F, 0.1F, 0xFF000000 | this.dust, 0x80000000 | this.dust);
        }

        // Sparks at the head as the sherds fly.
        if (Summoning.passed(stage, time, 11.2F)) {
            // Uses the head at the current time, so the sparks start where the head is when the
            // 11.2-second mark is passed.
            final float[][] head = head(stage, time);
            final float[] at = stage.view(head[0][0], head[0][1], head[0][2]);

            stage.sparks(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 60, 5F, 0xFFFFF0C0, this.glow, 0.14F, 0.3F);
        }

        // The bite: a puff and a burst of sand at the head.
        if (Summoning.passed(stage, time, 12F)) {
            final float[][] head = head(stage, time);
            final float[] at = stage.view(head[0][0], head[0][1], head[0][2]);
            final double px = at[0] + stage.camX;
            final double py = at[1] + stage.camY;
            final double pz = at[2] + stage.camZ;

            // A single large puff at the head before the shard spray.
            stage.add(5, px, py, pz).look(0.8F, 1F, 12F, 0xC0000000 | this.dust, this.dust);

            for (int n = 0; n < stage.many(40); n++) {
                final float[] flung = stage.direction();
                final ArsenalStage.Bit shard = stage.add(2, px, py, pz);

                // Horizontal speed 9 against vertical 6 flattens the spray sideways.
                shard.vx = flung[0] * 9F;
                shard.vy = flung[1] * 6F;
                shard.vz = flung[2] * 9F;
                shard.drag = 1.8F;
                shard.look(1.4F, 0.5F, 1.8F, red, gold);
            }
        }

        // The burst: the body breaks apart into a column of sand.
        if (Summoning.passed(stage, time, 13F)) {
            // Debris from each band along the body.
            for (int band = 0; band < 16; band++) {
                // band / 15 for band 0 to 15 gives sixteen samples that reach the tip at s = 1,
                // one more than worm() draws.
                final float[] point = spine(stage, band / 15F, time);
                final float[] at = stage.view(point[0], point[1], point[2]);

                stage.debris(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 2, this.segments[band % 4], 7F, 0.7F, 0.4F);
            }

            for (int n = 0; n < stage.many(260); n++) {
                final double angle = stage.random.nextFloat() * Math.PI * 2;
                final double reach = 0.8 + stage.random.nextFloat() * 6F;
                // Grains start 0.8 to 6.8 blocks out and 0.3 to 6.3 blocks up, filling the column
                // at once.
                final ArsenalStage.Bit grain = stage.add(2, stage.midX + Math.cos(angle) * reach, stage.midY + 0.3 + stage.random.nextFloat() * 6F, stage.midZ + Math.sin(angle) * reach);
                final float swirl = 6F + stage.random.nextFloat() * 5F;

                grain.vx = (float) -Math.sin(angle) * swirl;
                grain.vz = (float) Math.cos(angle) * swirl;
                grain.vy = 0.5F + stage.random.nextFloat() * 1.5F;
                grain.towards(stage.midX, stage.midY + 3, stage.midZ, 4F);
                grain.drag = 0.35F;
                grain.spin = stage.spread(2F);
                grain.look(3.2F + stage.random.nextFloat(), 0.8F, 2.6F, red, gold);
            }

            stage.shockwave(stage.midX, stage.midY, stage.midZ, 14F, 0.9F, 0xFF000000 | this.dust);
        }

        // Pull all remaining particles into the centre.
        if (Summoning.passed(stage, time, 15.6F)) {
            // Each remaining bit is given at least 1.5 more seconds of life so it can travel to
            // the centre before expiring.
            for (final ArsenalStage.Bit bit : stage.bits) {
                bit.towards(stage.midX, stage.midY, stage.midZ, 30F);
                bit.life = Math.max(bit.life, bit.age + 1.5F);
            }
        }
    }

    // === Draw ============================================================================

    @Override
    public void draw(final ArsenalStage stage, final float time) {
        // Draw order matters: ground first, then the rune circle, worm, sherds and tool on top.
        stage.skin(this.sand, SandWorm.desert(time), -1, this.glow);

        this.runes(stage, time);

        if (SandWorm.body(time)) {
            this.worm(stage, time);
        }

        this.sherds(stage, time);
        this.shovel(stage, time);
    }

    /** A rotating circle of glowing runes on the ground with two rings. */
    private void runes(final ArsenalStage stage, final float time) {
        final float ward = SandWorm.runes(time);

        // Below 0.01 the runes would be invisible, so nothing is drawn.
        if (ward <= 0.01F) {
            return;
        }

        // Runes at +0.02 and rings at +0.03 above this centre keep the cards from sharing one
        // plane.
        final float[] centre = stage.view(0F, 0.05F, 0F);
        final float reach = 4.2F * stage.size;

        for (int infold = 0; infold < 12; infold++) {
            // Twelve runes 30 degrees apart, with the whole circle turning 0.25 radians per
            // second.
            final double angle = infold * Math.PI / 6 + time * 0.25;
            final float px = centre[0] + (float) Math.cos(angle) * reach;
            final float pz = centre[2] + (float) Math.sin(angle) * reach;
            final float glint = 0.7F + 0.3F * Ease.sin(time * 4F + infold);

            // Mixing glow with itself at fraction 0 returns glow's colour with alpha scaled by the
            // clamped ward × glint, where glint runs from 0.4 to 1.
            WorldQuads.ground(stage.glowing(ShowEffects.RUNES[(infold * 7 + 1) % ShowEffects.RUNES.length]),
                px, centre[1] + 0.02F, pz, 0.45F, WorldQuads.mix(this.glow, this.glow, 0F, ward * glint));
        }

        // The rings sit at 1.25 and 0.75 of the rune radius, framing the circle inside and out.
        stage.groundRing(centre[0], centre[1] + 0.03F, centre[2], reach * 1.25F, WorldQuads.mix(this.glow, this.glow, 0F, 0.7F * ward));
        stage.groundRing(centre[0], centre[1] + 0.03F, centre[2], reach * 0.75F, WorldQuads.mix(this.glow, this.glow, 0F, 0.5F * ward));
    }

    private void worm(final ArsenalStage stage, final float time) {
        final int light = class_765.method_23687(12, 15);

        // The body: fifteen spinning blocks along the spine, growing towards the head.
        for (int band = 0; band < 15; band++) {
            // Fifteen bands from s = 0 to 14/15 leave the tip at s = 1 to the jaw blocks.
            final float s = band / 15F;
            final float[] at = WormScene.spine(stage, s, time);

            // Bands still below the surface are skipped.
            if (at[1] < -1.5F * stage.size) {
                continue;
            }

            final float[] pos = stage.view(at[0], at[1], at[2]);
            // Blocks grow from 0.85 × size at the tail to about 1.55 × size near the head.
            final float bulk = (0.85F + 0.75F * s) * stage.size;

            // Per-band angle offsets keep neighbouring blocks from turning in step.
            stage.block(this.segments[band % 4], pos[0], pos[1], pos[2], bulk,
                time * 25F + band * 30F, band * 17F, time * 15F + band * 11F, light);
        }

        // The jaw: four blocks arranged around the head, opening with the maw.
        final float[][] head = WormScene.head(stage, time);
        final float[] at = head[0];
        final float[] heading = head[1];
        final float[] up = { 0F, 1F, 0F };

        // World up with its component along the heading removed, normalised.
        final float lift = up[0] * heading[0] + up[1] * heading[1] + up[2] * heading[2];
        // Gram-Schmidt step; if the heading is straight up or down the result is zero-length, and
        // the clamp below leaves it zero without dividing by zero.
        final float[] side = { -heading[0] * lift, up[1] - heading[1] * lift, -heading[2] * lift };
        final float along = (float) Math.sqrt(side[0] * side[0] + side[1] * side[1] + side[2] * side[2]);

        for (int axis = 0; axis < 3; axis++) {
            side[axis] /= Math.max(1.0E-4F, along);
        }

        // Third axis of the head frame: heading crossed with side.
        final float[] top = {
            heading[1] * side[2] - heading[2] * side[1],
            heading[2] * side[0] - heading[0] * side[2],
            heading[0] * side[1] - heading[1] * side[0]
        };

        final float maw = SandWorm.maw(time);
        // The teeth spread from 0.6 × size with the maw shut to 1.8 × size fully open, and move
        // 0.30 forward along the heading.
        final float spread = (0.6F + 1.2F * maw) * stage.size;
        // Up, down, left and right of the head in its own frame.
        final float[][] directions = { side, { -side[0], -side[1], -side[2] }, top, { -top[0], -top[1], -top[2] } };

        for (int infold = 0; infold < 4; infold++) {
            final float[] tooth = stage.view(
                at[0] + directions[infold][0] * spread + heading[0] * 0.30F * maw,
                at[1] + directions[infold][1] * spread + heading[1] * 0.30F * maw,
                at[2] + directions[infold][2] * spread + heading[2] * 0.30F * maw
            );

            // The tilt sign alternates, so opposite teeth lean apart by up to 35 degrees at full
            // maw.
            stage.block(this.jaw, tooth[0], tooth[1], tooth[2], 1.3F * stage.size,
                time * 10F + infold * 90F, 35F * maw * (infold % 2 == 0 ? 1 : -1), 0F, light);
        }

        // The maw glows from inside.
        final float[] mouth = stage.view(at[0], at[1], at[2]);

        // Even with the maw shut the alpha is 0.6 × 0.2 = 0.12, so the mouth never goes fully
        // dark.
        stage.light(mouth[0], mouth[1], mouth[2], (1.2F + 2.4F * maw) * stage.size,
            ShowEffects.color(0.6F * Math.min(1F, maw + 0.2F), 1F, 0.75F, 0.35F));

        // A decorated pot held in the maw.
        if (SandWorm.pot(time)) {
            // The pot sits 0.2 ahead of the head point along the heading.
            final float[] lash = stage.view(at[0] + heading[0] * 0.2F, at[1] + heading[1] * 0.2F, at[2] + heading[2] * 0.2F);

            stage.block(this.pot, lash[0], lash[1], lash[2], 0.8F * stage.size, time * 60F, 0F, 8F * Ease.sin(time * 3F), 15728880);
            stage.light(lash[0], lash[1], lash[2], 1.6F * stage.size, WorldQuads.mix(this.glow, this.glow, 0F, 0.5F));
        }
    }

    /** Pottery sherds thrown from the head, rising and then falling. */
    private void sherds(final ArsenalStage stage, final float time) {
        // Seconds since the throw at 11.2; this must match the 11.2-second spark mark in events.
        final float leap = time - 11.2F;

        // Airborne for 1.6 seconds.
        if (leap < 0F || leap > 1.6F) {
            return;
        }

        // Fixing the launch point keeps the sherds from following the head's later motion.
        final float[][] head = WormScene.head(stage, 11.2F); // the head's position at the moment of the throw

        for (int infold = 0; infold < this.sherds.length; infold++) {
            // Six launch directions 60 degrees apart; wide spans ±4 and deep spans −3.5 to 0.5, so
            // most sherds fly backwards.
            final double angle = infold * Math.PI / 3 + 0.4;
            final float wide = (float) Math.cos(angle) * 4F;
            final float deep = (float) Math.sin(angle) * 2F - 1.5F;
            final float lift = 3F + infold % 3;

            // y follows lift × leap − 9 × leap²; with lift 3 it peaks near leap 0.17 and is 18.24
            // below the head at leap 1.6.
            final float[] at = stage.view(
                head[0][0] + wide * leap,
                head[0][1] + lift * leap - 9F * leap * leap,
                head[0][2] + deep * leap
            );

            stage.item(20 + infold, this.sherds[infold], at[0], at[1], at[2], 0.7F * stage.size,
                leap * 500F + infold * 60F, leap * 300F, 0F, class_4608.field_21444);
        }
    }

    /** The tool in the maw and then moving to its resting place, with orbiting runes if enchanted. */
    private void shovel(final ArsenalStage stage, final float time) {
        // Before 11.2 seconds the tool is not caught yet; from 14.6 the glide has ended.
        if (time < 11.2F || time >= 14.6F) {
            return;
        }

        final float[] at = this.tool(stage, time);
        // The catch scales the tool up over 0.6 seconds, with outBack overshooting briefly before
        // settling.
        final float caught = Ease.outBack(Ease.seg(time, 11.2F, 11.8F), 1.8F);
        final float thrash = SandWorm.storm(time);
        // Turned to face the camera, swaying, and spinning faster as the storm grows.
        final float spin = stage.facing() + 25F * Ease.sin(time * 1.8F) + 900F * thrash * thrash;

        stage.item(7, stage.tool, at[0], at[1], at[2], at[3] * caught, spin, 0F, -45F, ArsenalGlow.overlay(stage.material, 0.6F));
        stage.light(at[0], at[1], at[2], 2F * caught, WorldQuads.mix(this.glow, this.glow, 0F, 0.55F));

        if (stage.enchanted) {
            // Eight runes 45 degrees apart orbit the tool at 1.1 × size, turning 1.5 radians per
            // second and bobbing by 0.25.
            for (int infold = 0; infold < 8; infold++) {
                final double angle = infold * Math.PI / 4 + time * 1.5;
                final float reach = 1.1F * stage.size;

                stage.glow(ShowEffects.RUNES[(infold * 3 + 5) % ShowEffects.RUNES.length],
                    at[0] + (float) Math.cos(angle) * reach, at[1] + 0.25F * Ease.sin(time * 3F + infold),
                    at[2] + (float) Math.sin(angle) * reach, 0.2F, 0F, ShowEffects.color(0.9F, 0.8F, 0.55F, 1F));
            }
        }
    }
}
