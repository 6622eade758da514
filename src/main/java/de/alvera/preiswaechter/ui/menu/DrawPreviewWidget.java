/*
 * Draws a looping animated preview of one draw style inside the widget's inner box on every frame.
 * Timing comes only from the wall clock, so the widget keeps no animation state between frames.
 * renderWidget picks the style to show, cycling a pool for the two random styles. It turns the
 * current time into a progress fraction over that style's duration plus a pause, then hands off to
 * one drawing method per style. Styles without their own method fall back to the buddy, arsenal or
 * plain pose-driven preview. Each drawing method layers canvas rectangles, rounded rectangles and
 * item icons, using shared helpers for glows, bolts, dotted lines, pixel sprites, transformed
 * icons and colour packing.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.state.RoundedData;
import de.alvera.labyshim.client.gui.screen.state.ScreenCanvas;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.preiswaechter.draw.Blossom;
import de.alvera.preiswaechter.draw.ChronoShift;
import de.alvera.preiswaechter.draw.DragonCourier;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DragonWar;
import de.alvera.preiswaechter.draw.DrawPose;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.HellRift;
import de.alvera.preiswaechter.draw.Lightning;
import de.alvera.preiswaechter.draw.ReaperDraw;
import de.alvera.preiswaechter.draw.ShowSparks;
import de.alvera.preiswaechter.draw.SkyFall;
import de.alvera.preiswaechter.draw.SoulHarvest;
import de.alvera.preiswaechter.draw.StarForge;
import de.alvera.preiswaechter.draw.ThunderCall;
import de.alvera.preiswaechter.draw.VoidRift;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.ArsenalShow;
import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.ToolKind;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Live preview of a {@link DrawStyle}: the tool animates inside the widget's box
 * with the style's effects around it.
 *
 * <p>One widget, one {@link DrawStyle}. {@link DrawStyle#RANDOM} and
 * {@link DrawStyle#BUDDY_RANDOM} cycle through a pool of styles.
 */
@AutoWidget
public final class DrawPreviewWidget extends SimpleWidget {

    /** Pause between loops. */
    private static final long PAUSE_MS = 650L;

    private static final float PIXELS_PER_BLOCK = 0.55f;

    /**
     * Colour triples hold red, green and blue fractions from 0 to 1, as read by softLight and
     * passed to argb. The three fire shades are chosen by particle age in the dragon breath, from
     * hot to cooling.
     */
    private static final float[] FIRE_HOT = {1.0f, 0.95f, 0.6f};
    private static final float[] FIRE_MID = {1.0f, 0.62f, 0.18f};
    private static final float[] FIRE_END = {0.9f, 0.25f, 0.05f};

    /**
     * Per-effect glow colours: BOLT for thunder, VOID for the rift and courier portals, GOLD for
     * forge, skyfall and shards, TIME for chrono, and BLOSSOM and SOUL for their own styles.
     */
    private static final float[] BOLT = {0.55f, 0.78f, 1.0f};
    private static final float[] VOID = {0.75f, 0.35f, 1.0f};
    private static final float[] GOLD = {1.0f, 0.78f, 0.3f};
    private static final float[] TIME = {0.24f, 0.88f, 1.0f};
    private static final float[] BLOSSOM = {1.0f, 0.65f, 0.82f};
    private static final float[] SOUL = {0.35f, 1.0f, 0.6f};

    /** Tool rotations, so consecutive previews show different weapons. */
    private static final Icon[] TOOLS = {
        item("diamond_sword"), item("netherite_pickaxe"), item("diamond_axe"),
    };
    /**
     * The golden variants line up with TOOLS slot by slot (sword, pickaxe, axe), so the same
     * constructor index gives a plain tool and its matching heated version.
     */
    private static final Icon[] HOT_TOOLS = {
        item("golden_sword"), item("golden_pickaxe"), item("golden_axe"),
    };

    /**
     * The style is fixed for the widget's lifetime. The cycle array is only read when the style is
     * RANDOM or BUDDY_RANDOM, and defaults to the playable styles until cycling replaces it.
     */
    private final DrawStyle style;
    private DrawStyle[] cycle = DrawStyle.playable();
    private final Icon tool;
    private final Icon hotTool;

    /**
     * Math.floorMod keeps any index, including a negative one, inside the three-entry arrays.
     * Index 4 gives slot 1 (pickaxes), and index -1 gives slot 2 (axes).
     */
    public DrawPreviewWidget(DrawStyle style, int index) {
        this.style = style;
        this.tool = TOOLS[Math.floorMod(index, TOOLS.length)];
        this.hotTool = HOT_TOOLS[Math.floorMod(index, HOT_TOOLS.length)];
    }

    /** Sets the styles a random preview cycles through. */
    public DrawPreviewWidget cycling(List<DrawStyle> pool) {
        // When the widget's style is random, the pool must hold at least one style, because
        // renderWidget takes the elapsed time modulo the array length. Returning this lets the
        // call be chained onto the constructor.
        this.cycle = pool.toArray(new DrawStyle[0]);
        return this;
    }

    private static Icon item(String name) {
        // Builds a texture icon in the minecraft namespace from an item name. For example, "bow"
        // becomes textures/item/bow.png.
        return Icon.texture(ResourceLocation.create("minecraft", "textures/item/" + name + ".png"));
    }

    @Override
    public void renderWidget(ScreenContext context) {
        // The base widget renders first, so the preview is drawn on top of whatever it paints.
        super.renderWidget(context);
        // All timing derives from this one timestamp. Widgets showing the same style therefore
        // animate in step, and nothing needs resetting when the widget is shown again.
        long now = System.currentTimeMillis();

        // Random styles show the pool, one style every 1.55 s.
        DrawStyle shown = style == DrawStyle.RANDOM || style == DrawStyle.BUDDY_RANDOM
                ? cycle[(int) ((now / 1550L) % cycle.length)] : style;
        // Each loop lasts the style's own duration plus the pause. For a 2000 ms style the period
        // is 2650 ms, and at 1000 ms into it the progress is 0.5.
        long period = shown.millis() + PAUSE_MS;
        // During the pause the raw ratio exceeds 1 and is clamped, so the final frame holds. At
        // 2300 ms into a 2650 ms period the ratio is 1.15, clamped to 1.
        float progress = Math.min(1f, (float) (now % period) / shown.millis());
        // This pose is only used by the plain-swing branch. The dedicated methods query their own
        // style's pose.
        DrawPose pose = shown.at(progress);

        Bounds bounds = bounds();
        // Inner bounds exclude padding, so every effect is laid out inside the content area.
        float width = bounds.getWidth(BoundsType.INNER);
        float height = bounds.getHeight(BoundsType.INNER);
        float originX = bounds.getX(BoundsType.INNER);
        float originY = bounds.getY(BoundsType.INNER);
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f;
        // The icon takes 80% of the shorter side. A 60 by 40 box gives a 32 px icon.
        float iconSize = Math.min(width, height) * 0.8f;

        // Every branch gets the same box geometry. REAPER alone receives the raw milliseconds into
        // the loop instead of progress, because it times its throw in milliseconds.
        switch (shown) {
            case DRAGON -> dragon(context, progress, originX, originY, width, height, iconSize);
            case THUNDER -> thunder(context, progress, originX, originY, width, height, iconSize);
            case PORTAL -> portal(context, progress, originX, originY, width, height, iconSize);
            case FORGE -> forge(context, progress, originX, originY, width, height, iconSize);
            case REAPER -> reaper(context, now % period, originX, originY, width, height, iconSize);
            case COURIER -> courier(context, progress, originX, originY, width, height, iconSize);
            case CHRONO -> chrono(context, progress, originX, originY, width, height, iconSize);
            case BLOSSOM -> blossom(context, progress, originX, originY, width, height, iconSize);
            case SKYFALL -> skyfall(context, progress, originX, originY, width, height, iconSize);
            case SOULS -> souls(context, progress, originX, originY, width, height, iconSize);
            case HELL -> hell(context, progress, originX, originY, width, height, iconSize);
            case WAR -> war(context, progress, originX, originY, width, height, iconSize);
            default -> {
                // Buddy is checked before arsenal, so a style for which both buddy() and arsenal()
                // hold is drawn as a buddy.
                if (shown.buddy()) {
                    buddy(context, shown, progress, originX, originY, width, height, iconSize);
                } else if (shown.arsenal()) {
                    arsenal(context, shown, progress, originX, originY, width, height, iconSize);
                } else {
                    // The default swing: the shared pose scaled by the box height.
                    float span = height * 0.55f;
                    // The pose's y is subtracted because screen y grows downward. With pose.y 0.5
                    // in a 40 px tall box, span is 22 and the tool sits 11 px above the centre.
                    tool(context, pose, centerX + pose.x() * span, centerY - pose.y() * span,
                        iconSize, 0xFFFFFFFF);
                }
            }
        }
    }

    /** Draws {@code tool} with the shared pose, foreshortened by its rotations. */
    private void tool(
        ScreenContext context,
        DrawPose pose,
        float cx,
        float cy,
        float size,
        int colour
    ) {
        // Only the magnitude of the foreshortening is kept, so the tool flattens
        // into a line when its face turns edge-on.
        float sx = (float) Math.abs(Math.cos(Math.toRadians(pose.rotY()))) * pose.scale();
        // The X rotation squashes the height just as the Y rotation squashes the width. A rotX of
        // 60 degrees with scale 1 halves the drawn height.
        float sy = (float) Math.abs(Math.cos(Math.toRadians(pose.rotX()))) * pose.scale();
        // The tool is skipped only when both axes are nearly flat. If just one axis is below the
        // threshold, it is still drawn as a thin sliver.
        if (Math.abs(sx) < 0.06f && Math.abs(sy) < 0.06f) {
            return; // edge-on from both views: nothing to blit
        }
        // The push and pop pair keeps this translate, rotate and scale from leaking into later
        // drawing. Because scaling comes after rotation, the squash applies along the tool's own
        // axes, and the icon is drawn centred on the origin.
        context.pushStack();
        context.translate(cx, cy, 0);
        context.rotateZ(-pose.rotZ()); // ROTZ is counter-clockwise
        context.scale(sx, sy, 1f);
        context.canvas().submitIcon(tool, -size / 2f, -size / 2f, size, size, false, colour);
        context.popStack();
    }

    // ---------------------------------------------------------------- dragon

    private void dragon(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The dragon breathes fire onto the tool, which heats to gold, vanishes, drops into water
        // and cools with steam. Each effect is gated by a value that DragonFire or DrawStyle.seg
        // computes from progress.
        ScreenCanvas canvas = context.canvas();
        DrawPose pose = DrawStyle.DRAGON.at(progress);

        // This span is 0.44 of the box height, tighter than the default swing's 0.55. Vertical
        // motion is compressed by a further 0.8 below.
        float span = height * 0.55f * 0.8f;
        // The 0.57 offset shifts the tool to the right of centre. With pose.x 0 and a 40 px tall
        // box, span is 17.6 and the tool sits 10 px right of centre.
        float toolX = originX + width / 2f + (pose.x() + 0.57f) * span;
        float toolY = originY + height / 2f - 3f - (pose.y() - 0.02f) * span * 0.8f;
        // The mouth sits at the bottom centre, 1 px inside the box, and the breath travels from
        // there up to the tip.
        float mouthX = originX + width / 2f;
        float mouthY = originY + height - 1f;
        // The tip lies up and to the right of the tool's centre by 16% of the icon size, about 5
        // px for a 32 px icon.
        float tipX = toolX + iconSize * 0.16f;
        float tipY = toolY - iconSize * 0.16f;

        // The tool fades out for a while, and its heat fades with it.
        float hidden = DrawStyle.seg(progress, 0.64f, 0.69f) * (1f - DrawStyle.seg(progress, 0.8f, 0.86f));
        // The glow is scaled by one minus hidden, so the heat and the glowing tip disappear
        // together with the tool.
        float flameUp = DragonFire.glow(progress) * (1f - hidden);
        float[] flameColour = DragonFire.hue(flameUp);
        float throat = DragonFire.mouth(progress);
        if (throat > 0f) {
            softLight(canvas, mouthX, mouthY, 9f, 0.5f * throat, FIRE_MID);
        }
        if (flameUp > 0f) {
            softLight(canvas, tipX, tipY, iconSize * (0.35f + 0.2f * flameUp), 0.45f * flameUp,
                flameColour);
        }
        float spin = DragonFire.spin(progress);
        // With no spin the width is untouched. Otherwise it follows the cosine of the spin angle,
        // floored at 0.08 so the tool never collapses fully. A spin of 60 degrees draws it at half
        // width.
        float spinScale = spin == 0f
            ? 1f
            : Math.max(0.08f, Math.abs((float) Math.cos(Math.toRadians(spin))));
        float tilt = pose.rotZ() * 0.5f;
        // The cross-fade runs 1.6 times faster than the glow. A flameUp of 0.5 gives 0.8, so the
        // plain tool is drawn at 0.2 alpha and the golden one at 0.8.
        float flame = Math.min(1f, flameUp * 1.6f); // blend from the plain to the golden tool
        // Both tools are skipped once hidden is almost complete, avoiding blits that would be
        // nearly invisible.
        if (hidden < 0.98f) {
            icon(context, tool, toolX, toolY, iconSize, spinScale, tilt,
                argb((1f - flame) * (1f - hidden), 1f, 1f, 1f));
            if (flame > 0f) {
                // The golden overlay takes the flame hue with green and blue lifted and clamped to
                // 1, which makes the hot tool look brighter than the raw flame colour.
                icon(context, hotTool, toolX, toolY, iconSize, spinScale, tilt,
                    argb(flame * (1f - hidden), flameColour[0],
                        Math.min(1f, flameColour[1] * 1.15f + 0.10f),
                        Math.min(1f, flameColour[2] * 1.2f + 0.05f)));
            }
        }

        // The breath: particles streaming from the mouth to the tool's tip,
        // curling away and cooling near the end.
        float burst = DragonFire.breath(progress);
        if (burst > 0f) {
            // Eighteen particles share one phase that wraps 24 times per loop. The i/18 offset
            // spreads them evenly along the path; at progress 0, particle 9 is halfway along.
            for (int i = 0; i < 18; i++) {
                float age = (progress * 24f + i / 18f) % 1f;
                // The sideways wobble shrinks to nothing as a particle reaches the tip, so the
                // stream converges on it.
                float x = mouthX + (tipX - mouthX) * age
                    + (float) Math.sin(i * 2.3 + progress * 60f) * 2.5f * (1f - age);
                float y = mouthY + (tipY - mouthY) * age;
                // In the last 22% of its path a particle curls aside by up to 7 px and lifts by up
                // to 6 px. At age 0.89 that is halfway, with death at 0.5.
                if (age > 0.78f) {
                    float death = (age - 0.78f) / 0.22f;
                    x += (float) Math.cos(i * 1.7) * 7f * death;
                    y -= 6f * death;
                }
                // Particles grow from 1.5 to 4 px along the path, change colour at ages 0.3 and
                // 0.7, and fade to 45% of the burst alpha at the tip.
                float size = 1.5f + 2.5f * age;
                float[] colour = age < 0.3f ? FIRE_HOT : age < 0.7f ? FIRE_MID : FIRE_END;
                canvas.submitRelativeRect(x - size / 2f, y - size / 2f, size, size,
                    argb(burst * (1f - 0.55f * age), colour[0], colour[1], colour[2]));
            }
        }

        // Sparks burst off the tip.
        if (progress >= 0.50f && progress < 0.66f) {
            // Ten sparks fly out at fixed angles from 0.3 to about 5.97 radians, up to 16 px
            // across and 12 px high. The 9·hit² term drags them downward as the burst ages.
            float hit = DrawStyle.seg(progress, 0.50f, 0.66f);
            for (int i = 0; i < 10; i++) {
                double angle = i * 0.63 + 0.3;
                float x = tipX + (float) Math.cos(angle) * 16f * hit;
                float y = tipY - (float) Math.sin(angle) * 12f * hit + 9f * hit * hit;
                canvas.submitRelativeRect(x, y, 1f, 1f, argb(1f - hit, 1f, 0.9f, 0.55f));
            }
        }

        // A band of water along the bottom of the box.
        float ground = DrawStyle.seg(progress, 0.62f, 0.675f)
            * (1f - DrawStyle.seg(progress, 0.84000003f, 0.92f));
        if (ground > 0f) {
            canvas.submitRelativeRoundedRect(originX + 10f, mouthY - 3f,
                width - 20f, 4f, argb(0.5f * ground, 0.25f, 0.55f, 1f),
                RoundedData.builder().setRadius(2f).build());
        }

        // Splash droplets below the tool.
        if (progress >= 0.675f && progress < 0.755f) {
            // The droplets form a row of seven starting 9 px left of the tool.
            float mount = DrawStyle.seg(progress, 0.675f, 0.755f);
            for (int i = 0; i < 7; i++) {
                // Each droplet rises and falls on a half sine. Its peak is 5 plus twice (i·7 mod
                // 4): droplet 1 reaches 11 px and droplet 2 reaches 9 px.
                float rise = (float) Math.sin(Math.PI * mount) * (5 + (i * 7) % 4 * 2);
                canvas.submitRelativeRect(toolX - 9f + i * 3, mouthY - 3f - rise, 1f, 1f,
                    argb(0.9f * (1f - mount), 0.7f, 0.85f, 1f));
            }
        }
        // Steam rising while the tool cools.
        float steam = DragonFire.steam(progress);
        if (steam > 0f) {
            // The steam phase is measured from 0.675 and wraps 3.2 times per unit of progress,
            // with each of the seven puffs offset by a seventh.
            float age = progress - 0.675f;
            for (int i = 0; i < 7; i++) {
                float v = (age * 3.2f + i / 7f) % 1f;
                float x = toolX - 8f + i * 3 + (float) Math.sin(v * 6f + i) * 2f;
                // Puffs climb up to 26 px, grow from 2 to 6 px and fade as they rise.
                float y = mouthY - 4f - v * 26f;
                float size = 2f + v * 4f;
                canvas.submitRelativeRect(x - size / 2f, y - size / 2f, size, size,
                    argb(0.7f * steam * (1f - v), 0.95f, 0.95f, 0.97f));
            }
        }
    }

    // --------------------------------------------------------------- thunder

    private void thunder(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The thunder preview has a rod reaching toward an impact point, the tool flying in and
        // spinning, lightning striking it, and the tool then following the shared pose.
        ScreenCanvas canvas = context.canvas();
        float handX = originX + width / 2f;
        float handY = originY + height / 2f;

        float reach = ThunderCall.reach(progress);
        float charge = ThunderCall.charge(progress);

        // A rod reaches in from the lower right corner towards the impact point,
        // crackling while it charges.
        float impactX = handX + 6f;
        // The impact point is fixed at 6 px right of and 2 px below the centre, and both the rod
        // tip and the flying tool converge on it.
        float impactY = handY + 2f;
        if (reach > 0f) {
            // rod is the part of the reach still left to travel. At reach 0.5 the tip is 3 px
            // right of and 9 px below the impact point, and at reach 1 it touches it.
            float rod = 1f - Math.min(1f, reach);
            float baseX = originX + width - 6f;
            // The rod's base lies 4 px below the inner box, so its end looks as if it comes from
            // outside.
            float baseY = originY + height + 4f;
            float tipX = impactX + 6f * rod;
            float tipY = impactY + 18f * rod;
            // The rod is drawn by rotating the stack to the base-to-tip angle and then laying a
            // straight rectangle along the new x axis. The head sits at the far end, length minus
            // 5.
            float angle = (float) Math.toDegrees(Math.atan2(tipY - baseY, tipX - baseX));
            float length = (float) Math.hypot(tipX - baseX, tipY - baseY);
            context.pushStack();
            context.translate(baseX, baseY, 0);
            context.rotateZ(angle);
            canvas.submitRelativeRoundedRect(0, -3f, length, 6f, 0xFFC8946A,
                RoundedData.builder().setRadius(2f).build());
            canvas.submitRelativeRoundedRect(length - 5f, -3.5f, 6f, 7f, 0xFFD9A57B,
                RoundedData.builder().setRadius(2f).build());
            context.popStack();
            // The crackle and glow at the rod tip are shown only in the first 60% of the loop,
            // before the tool has landed.
            if (progress < 0.6f) {
                softLight(canvas, tipX, tipY, 7f, 0.5f * charge * reach, BOLT);
                zigzag(canvas, tipX - 5f, tipY - 4f, tipX + 4f, tipY + 3f, progress,
                    0.8f * charge);
            }
        }

        // The tool flies in from the upper right corner to the impact point,
        // growing as it comes.
        float fromX = originX + width - 8f;
        float fromY = originY + 5f;
        float drop = ThunderCall.flight(progress);
        // Squaring the flight value makes the tool start slowly. At drop 0.5 it has covered a
        // quarter of the path and is drawn at 0.25 + 0.75·0.25 ≈ 0.44 of full size.
        float arc = drop * drop;
        float boltX = fromX + (impactX - fromX) * arc;
        float boltY = fromY + (impactY - fromY) * arc;
        float boltScale = 0.25f + 0.75f * arc;

        // Four full turns while in flight.
        float whirl = progress < 0.6f
            ? -1440f * DrawStyle.outCubic(drop) : 0f;
        if (progress < 0.6f) {
            softLight(canvas, boltX, boltY, iconSize * 0.35f * boltScale + 2f, 0.45f, BOLT);
            // The tether bolt between the impact point and the flying tool starts at 0.2 and needs
            // the rod to be present.
            if (progress >= 0.2f && reach > 0f) {
                zigzag(canvas, impactX, impactY, boltX, boltY, progress, 0.35f);
            }
        }
        // Strike: two bolts drop from the top onto the tool.
        float active = ThunderCall.flash(progress);
        if (active > 0f) {
            // The two strike bolts start on the box's top edge 10 px left and 12 px right of the
            // tool. Their different seeds give them different shapes in the same frame.
            zigzag(canvas, boltX - 10f, originY, boltX, boltY, progress + 0.3f, active);
            zigzag(canvas, boltX + 12f, originY, boltX, boltY, progress + 0.6f, active);
        }
        // Afterglow.
        float strike = ThunderCall.glow(progress);
        if (strike > 0f) {
            softLight(canvas, boltX, boltY, iconSize * 0.45f, 0.4f * strike, BOLT);
        }

        // After landing the tool follows the shared pose.
        DrawPose pose = DrawStyle.THUNDER.at(progress);
        // After landing, the shared pose's X rotation is reused as a gentle Z tilt at 40%
        // strength.
        float heldSpin = progress < 0.6f
            ? whirl : pose.rotX() * 0.4f;
        // Once landed, the tool lifts by the pose's y times 20 px.
        float lift = progress < 0.6f ? 0f : pose.y() * 20f;
        icon(context, tool, boltX, boltY - lift, iconSize * boltScale, 1f, heldSpin,
            0xFFFFFFFF);
        // A tinted copy drawn over the tool makes the afterglow look like a charge held in the
        // blade.
        if (strike > 0f) {
            icon(context, tool, boltX, boltY - pose.y() * 20f, iconSize * boltScale, 1f,
                heldSpin, argb(0.5f * strike, 0.55f, 0.8f, 1f));
        }

        // The full-box flash is drawn last, so it brightens the tool and bolts as well.
        if (active > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.45f * active, 0.85f, 0.92f, 1f), RoundedData.builder().setRadius(4f).build());
        }
    }

    // ---------------------------------------------------------------- portal

    private void portal(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The void rift opens in the centre, the tool follows the shared pose into it, turning
        // dark as it is swallowed, and then the rift pops.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f;
        float size = 13f * VoidRift.open(progress);
        // Nothing is drawn until the rift is over half a pixel wide. The interior is an oval
        // 2·size wide and 2.2·size tall, rounded by size.
        if (size > 0.5f) {
            softLight(canvas, centerX, centerY, size * 1.8f, 0.4f, VOID);
            canvas.submitRelativeRoundedRect(centerX - size, centerY - size * 1.1f,
                size * 2f, size * 2.2f, 0xFF08020F, RoundedData.builder().setRadius(size).build());
            // Stars drifting inside the rift.
            for (int i = 0; i < 6; i++) {
                canvas.submitRelativeRect(centerX + (float) Math.cos(i * 2.1 + progress * 3f) * size * 0.55f,
                    centerY + (float) Math.sin(i * 1.7 + progress * 2f) * size * 0.6f, 1f, 1f,
                    argb(0.8f, 0.75f, 0.9f, 1f));
            }
            // Sixteen rim dots are spaced π/8 apart and spin with progress. Each rim angle also
            // seeds one inward mote.
            for (int i = 0; i < 16; i++) {
                // A spinning ring on the rim.
                double a = i * Math.PI / 8.0 + progress * 9f;
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * size - 1f,
                    centerY + (float) Math.sin(a) * size * 1.1f - 1f, 2f, 2f, argb(0.9f, 0.88f, 0.48f, 1f));
                // Motes drawn inward.
                float mote = (progress * 3f + i / 16f) % 1f;
                // A mote moves from 2.2 times to 1 times the rift radius while its angle advances
                // 3 radians, so it spirals in and fades as it goes.
                float rr = size * (2.2f - 1.2f * mote);
                double b = a + mote * 3f;
                canvas.submitRelativeRect(centerX + (float) Math.cos(b) * rr,
                    centerY + (float) Math.sin(b) * rr, 1f, 1f, argb(1f - mote, 0.9f, 0.55f, 1f));
            }
        }

        // The tool follows the shared pose, darkening as it is swallowed.
        if (progress >= 0.26f) {
            DrawPose pose = DrawStyle.PORTAL.at(progress);
            // The Y rotation becomes a horizontal squash floored at 0.1, so the tool stays visible
            // when it turns edge-on.
            float spin = Math.max(0.1f, Math.abs((float) Math.cos(Math.toRadians(pose.rotY()))));
            float shadowed = VoidRift.shadow(progress);
            float swallow = DrawStyle.seg(progress, 0.62f, 1f);
            // The 14.4 term equals 0.24·60, so once the swallow is complete the fixed 0.24 offset
            // has fully cancelled and only pose.x·60 remains.
            float cx = centerX + (pose.x() + 0.24f) * 60f - 14.4f * swallow;
            float cy = centerY - (pose.y() - 0.26f) * 60f - 10.4f * swallow;
            // Full shadow leaves red at 0.3, green at 0.2 and blue at 0.45 of normal, which gives
            // the swallowed tool a purple cast.
            icon(context, tool, cx, cy, iconSize * pose.scale(), spin, pose.rotZ(),
                argb(1f, 1f - 0.7f * shadowed, 1f - 0.8f * shadowed, 1f - 0.55f * shadowed));
        }

        // The rift pops.
        float discharged = VoidRift.pop(progress);
        // Twelve dots spaced π/6 apart expand from 6 to 24 px as the pop value falls from 1 to 0,
        // fading with it. The ring is flattened to 80% vertically.
        if (discharged > 0f) {
            softLight(canvas, centerX, centerY, 10f + 14f * (1f - discharged), discharged,
                new float[] {1f, 0.85f, 1f});
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0;
                float r = 6f + 18f * (1f - discharged);
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * r,
                    centerY + (float) Math.sin(a) * r * 0.8f, 1f, 1f, argb(discharged, 1f, 0.75f, 1f));
            }
        }
    }

    // ----------------------------------------------------------------- forge

    private void forge(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The forge preview draws a ring of runes, then flying shards, then a star burst, and the
        // tool glows gold before coming to rest.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f;

        // A turning ring of golden runes, then flying shards.
        float runes = StarForge.runes(progress);
        if (runes > 0f) {
            // Twelve rune dots lie on a 15 by 12 px ellipse that turns 5 radians per unit of
            // progress.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0 + progress * 5f;
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * 15f - 1f,
                    centerY + (float) Math.sin(a) * 12f - 1f, 2f, 2f, argb(runes, 1f, 0.85f, 0.4f));
            }
            softLight(canvas, centerX, centerY, 18f, 0.25f * runes, GOLD);
        }
        float[] shard = new float[3];
        float[] origin = {0f, 0f, 0f};
        // ShowSparks.shard writes a position into the shard buffer for spark i and returns whether
        // to draw it. Its x and y are scaled by 55 px, and y is negated for screen space.
        for (int i = 0; i < 14; i++) {
            if (ShowSparks.shard(i, progress, origin, shard)) {
                float x = centerX + shard[0] * 55f;
                float y = centerY - shard[1] * 55f;
                canvas.submitRelativeRect(x - 1f, y - 1f, 2f, 2f, 0xFFFFF4C8);
                softLight(canvas, x, y, 3f, 0.5f, GOLD);
            }
        }

        // A star burst from the centre.
        float core = StarForge.flash(progress);
        if (core > 0f) {
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0;
                // Each of the ten rays has dots at multiples 2 to 9 of a step that grows as the
                // flash fades. At core 1 the step is 2 px, so the dots reach 4 to 18 px.
                for (int r = 2; r < 10; r++) {
                    float d = (float) r * (2f + 3f * (1f - core));
                    canvas.submitRelativeRect(centerX + (float) Math.cos(a) * d,
                        centerY + (float) Math.sin(a) * d * 0.85f, 1f, 1f, argb(core, 1f, 0.9f, 0.55f));
                }
            }
            softLight(canvas, centerX, centerY, 16f, core, new float[] {1f, 0.95f, 0.8f});
        }
        if (progress >= 0.42f) {
            DrawPose pose = DrawStyle.FORGE.at(progress);
            float spin = Math.max(0.1f, Math.abs((float) Math.cos(Math.toRadians(pose.rotY()))));
            float trailing = StarForge.glow(progress);
            float landing = DrawStyle.seg(progress, 0.78f, 1f);
            // The 15.599999 term equals 0.26·60, so as landing reaches 1 the horizontal offset is
            // reduced to pose.x·60.
            float cx = centerX + (pose.x() + 0.26f) * 60f - 15.599999f * landing;
            float cy = centerY - (pose.y() - 0.24f) * 60f;
            // The plain tool fades into its golden version while it glows.
            icon(context, tool, cx, cy, iconSize * pose.scale(), spin, pose.rotZ(),
                argb(1f - trailing, 1f, 1f, 1f));
            if (trailing > 0f) {
                softLight(canvas, cx, cy, iconSize * 0.45f, 0.35f * trailing, GOLD);
                icon(context, hotTool, cx, cy, iconSize * pose.scale(), spin, pose.rotZ(),
                    argb(trailing, 1f, 0.9f, 0.5f));
                for (int i = 0; i < 6; i++) {
                    // Six embers drop 16 px below the tool and fade, each looping four times per
                    // unit of progress.
                    float ember = (progress * 4f + i / 6f) % 1f;
                    canvas.submitRelativeRect(cx - 8f + i * 3, cy + ember * 16f, 1f, 1f,
                        argb(trailing * (1f - ember), 1f, 0.8f, 0.3f));
                }
            }
        }
    }

    // ---------------------------------------------------------------- reaper

    private void reaper(
        ScreenContext context, long ms,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The reaper preview works in milliseconds: first the next tool in the rotation is thrown
        // out, then smoke rises and the held tool follows the reaper pose.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f;
        float span = height * 0.55f;

        // During the first 560 ms the next tool of the rotation is thrown away.
        float thrown = ms / 560f;
        if (thrown < 1f) {
            DrawPose out = ReaperDraw.thrown(thrown);
            // The lookup finds this widget's tool in the rotation, and the next slot wraps around.
            // A widget holding the axe in slot 2 throws the sword in slot 0.
            int idx = Arrays.asList(TOOLS).indexOf(tool);
            icon(context, TOOLS[(idx + 1) % TOOLS.length],
                centerX + out.x() * span, centerY - out.y() * span, iconSize,
                1f, out.rotX() * 0.5f, 0xFFFFFFFF);
        }

        // Dark smoke puffs rise and fade below the centre.
        float journey = Math.min(1f, ms / (float) DrawStyle.REAPER.millis());
        float vapid = ReaperDraw.smoke(journey);
        if (vapid > 0f) {
            // The smoke source lies left of and below the centre, at 0.22 and 0.42 of the span.
            float bodyX = centerX - 0.22f * span;
            float bodyY = centerY + 0.42f * span;
            for (int i = 0; i < 7; i++) {
                // Seven puffs wrap three times per loop. Each drifts sideways by up to 7 px, rises
                // 12 px and grows from 3 to 8 px in radius while fading.
                float age = (journey * 3f + i / 7f) % 1f;
                float puff = 3f + 5f * age;
                canvas.submitRelativeRoundedRect(
                    bodyX + (float) Math.cos(i * 2.2) * 7f * age - puff,
                    bodyY - age * 12f + (float) Math.sin(i * 1.3) * 3f - puff,
                    puff * 2f, puff * 2f, argb(0.75f * vapid * (1f - age), 0.08f, 0.05f, 0.11f),
                    RoundedData.builder().setRadius(puff).build());
            }
        }
        DrawPose pose = DrawStyle.REAPER.at(journey);
        tool(context, pose, centerX + pose.x() * span, centerY - pose.y() * span,
            iconSize, 0xFFFFFFFF);
    }

    // ---------------------------------------------------------------- courier

    private void courier(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The courier preview opens a portal at the upper left, lets a pixel dragon carry the tool
        // to the centre, sends the dragon back, and floats three hearts.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f;
        float portalX = originX + 9f;
        float portalY = originY + 8f;

        // A small portal opens in the upper left corner.
        float open = DragonCourier.open(progress);
        // The portal is 6·open px in radius, with ten rim dots that spin 12 radians per unit of
        // progress.
        if (open > 0.02f) {
            float size = 6f * open;
            softLight(canvas, portalX, portalY, size * 1.8f, 0.4f, VOID);
            canvas.submitRelativeRoundedRect(portalX - size, portalY - size * 1.1f,
                size * 2f, size * 2.2f, 0xFF08020F, RoundedData.builder().setRadius(size).build());
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0 + progress * 12f;
                canvas.submitRelativeRect(portalX + (float) Math.cos(a) * size - 0.5f,
                    portalY + (float) Math.sin(a) * size * 1.1f - 0.5f, 1f, 1f,
                    argb(0.9f * open, 0.88f, 0.48f, 1f));
            }
        }
        float answer = DragonCourier.pop(progress);
        if (answer > 0f) {
            // The pop glow shrinks from 14 px to 6 px as its value rises to 1.
            softLight(canvas, portalX, portalY, 6f + 8f * (1f - answer), answer, new float[] {1f, 0.85f, 1f});
        }

        // The dragon carries the tool from the portal to the centre...
        float out = DrawStyle.inOutSine(DrawStyle.seg(progress, 0.07f, 0.52f));
        // The carry path bows out by up to 10 px to the right and 4 px down at its midpoint, where
        // sin(π·out) is 1.
        float lift = (float) Math.sin(Math.PI * out) * 10f;
        float carryX = portalX + (centerX - portalX) * out + lift;
        float carryY = portalY + (centerY - portalY) * out + lift * 0.4f;
        // Clamping to 0.519 keeps this value inside the carry phase. After 0.52 the tool is drawn
        // at full eased size without it.
        float through = DragonCourier.through(Math.min(progress, 0.519f));
        float scale = iconSize * (0.35f + 0.65f * out) * (progress < 0.52f ? through : 1f);
        // The tool is not drawn until it is larger than one pixel.
        if (scale > 1f) icon(context, tool, carryX, carryY, scale, 1f, 0f, 0xFFFFFFFF);
        float dragonX;
        float dragonY;
        float dragonScale;
        if (progress < 0.52f) {
            dragonX = carryX;
            dragonY = carryY - scale * 0.45f; // above the carried tool
            dragonScale = 0.45f + 0.55f * out;
        } else { // ...then flies back into the portal
            // On the way home the dragon runs from just above the tool back to the portal,
            // shrinking from scale 1 to 0.45. It swings up to 8 px left of the straight line at
            // mid-flight.
            float rel = DragonCourier.home(progress);
            float gateY = centerY - iconSize * 0.45f - 3f * DragonCourier.rise(progress);
            dragonX = centerX + (portalX - centerX) * rel - (float) Math.sin(Math.PI * rel) * 8f;
            dragonY = gateY + (portalY - gateY) * rel;
            dragonScale = 1f - 0.55f * rel;
        }
        float viz = progress < 0.13f
            ? DragonCourier.through(progress) : DragonCourier.through(progress);
        // The dragon is skipped when nearly invisible and after 0.94. It faces one way before 0.7
        // and the other way after.
        if (viz > 0.05f && progress < 0.94f) {
            dragonPixels(canvas, dragonX, dragonY, dragonScale * viz,
                DragonCourier.flap(progress), progress < 0.7f);
        }
        // DragonCourier.heart returns a negative value for a heart that has not started. Each
        // heart then rises 6 px per unit of rise above the tool.
        for (int i = 0; i < 3; i++) {
            float rise = DragonCourier.heart(i, progress);
            if (rise < 0f) continue;
            // A heart stays opaque until rise 0.7 and then fades linearly to 0 at 1. At rise 0.85
            // its alpha is 0.5.
            float fade = rise < 0.7f ? 1f : 1f - (rise - 0.7f) / 0.3f;
            heartPixels(canvas, centerX - 6f + i * 6, centerY - iconSize * 0.75f - 6f * rise - (i == 1 ? 1 : 0),
                DragonCourier.heartSize(rise), fade);
        }
    }

    /** A small pixel dragon at the given point; {@code toward} flips its facing. */
    private void dragonPixels(
        ScreenCanvas canvas, float x, float y, float scale, float flap, boolean toward
    ) {
        // The default palette is a dark body, a slightly lighter wing membrane and a pink-violet
        // eye.
        dragonPixels(canvas, x, y, scale, flap, toward, 0xFF1A1020, 0xFF2E2238, 0xFFE07BFF);
    }

    /** A small pixel dragon seen from the side, in the given colours. */
    private void dragonPixels(
        ScreenCanvas canvas, float x, float y, float scale, float flap, boolean toward,
        int body, int membrane, int eye
    ) {
        // p is the pixel unit, 1.4 times the scale with a floor of 0.6, so a very small dragon
        // still reads as a shape. Scale 0.5 gives 0.7.
        float p = Math.max(0.6f, scale * 1.4f);
        // The facing sign mirrors the tail and head positions around x.
        float facing = toward ? 1f : -1f;
        // Body.
        canvas.submitRelativeRect(x - 3f * p, y - p, 6f * p, 2f * p, body);
        // The tail's four blocks trail behind the body, and the last two drop half a unit.
        for (int i = 0; i < 4; i++) { // tail
            canvas.submitRelativeRect(x - facing * (3 + i) * p - (facing > 0 ? p : 0),
                y - p + (i > 1 ? p : 0) * 0.5f, p, p, body);
        }
        // The 2p-square head sits at the front end. The eye goes on its outer upper corner when
        // facing right and its inner corner otherwise.
        float headX = x + facing * 3f * p - (facing > 0 ? 0 : 2f * p);
        canvas.submitRelativeRect(headX, y - 2f * p, 2f * p, 2f * p, body);
        canvas.submitRelativeRect(headX + (facing > 0 ? p : 0), y - 2f * p, 0.8f * p, 0.8f * p, eye);
        // Flapping wing above the back.
        float beat = (float) Math.sin(Math.PI * 2 * flap);
        for (int i = 1; i <= 4; i++) {
            canvas.submitRelativeRect(x - 2f * p + (i - 1) * 0.3f * p,
                y - p - beat * i * 0.9f * p - p, 3f * p - i * 0.5f * p, p, membrane);
        }
    }

    private void heartPixels(ScreenCanvas canvas, float x, float y, float size, float alpha) {
        // The mask rows are drawn cell by cell, with each 'X' becoming one square.
        String[] rows = {".XX.XX.", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX..", "...X..."};
        // The cell size is 0.75 of the size, floored at 0.1 so a heart near zero size still draws
        // tiny cells.
        float px = 0.75f * Math.max(0.1f, size);
        int colour = argb(alpha, 0.92f, 0.16f, 0.24f);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                if (rows[r].charAt(c) == 'X') {
                    // Subtracting 3.5 columns and 3 rows centres the 7 by 6 mask on the point,
                    // about 3 cells above and below it.
                    canvas.submitRelativeRect(x + (c - 3.5f) * px, y + (r - 3) * px, px, px, colour);
                }
            }
        }
    }

    // ----------------------------------------------------------------- chrono

    private void chrono(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The chrono preview grows a clock face with hands turning backwards, bursts it, and then
        // shows the tool as a fading ghost that glows awake.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f - 2f;

        // A clock face grows; its hands turn.
        float dial = ChronoShift.clock(progress);
        if (dial > 0.02f) {
            float size = 15f * dial;
            softLight(canvas, centerX, centerY, size * 1.2f, 0.3f, TIME);
            // Twelve ticks lie on a 15·dial px circle. Tick 9 has angle 3π/2, which points up on
            // screen, so the twelve o'clock mark is drawn larger.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0;
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * size - 1f,
                    centerY + (float) Math.sin(a) * size - 1f, i == 9 ? 2.5f : 2f,
                    i == 9 ? 2.5f : 2f, argb(dial, 1f, 0.86f, 0.45f));
            }
            float spin = ChronoShift.turns(progress);
            // Starting at -π/2 points the hand straight up. Subtracting the turn angle moves it
            // counter-clockwise on screen, because y grows downward. The short hand runs at a
            // twelfth of the long hand's speed.
            hand(canvas, centerX, centerY, -Math.PI / 2 - spin * 2.0 * Math.PI, size * 0.8f,
                argb(dial, 0.85f, 1f, 1f));
            hand(canvas, centerX, centerY, -Math.PI / 2 - (spin * 2.0 * Math.PI) / 12, size * 0.5f,
                argb(dial, 1f, 0.88f, 0.5f));
        }

        // The dial bursts.
        float time = ChronoShift.flash(progress);
        if (time > 0f) {
            // The burst ring expands from 6 to 22 px as the flash value fades from 1 to 0.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0;
                float r = 6f + 16f * (1f - time);
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * r,
                    centerY + (float) Math.sin(a) * r, 1f, 1f, argb(time, 0.8f, 1f, 1f));
            }
            softLight(canvas, centerX, centerY, 14f, time, TIME);
        }

        // The tool follows the shared pose, faded while it is a ghost.
        if (progress >= 0.16f) {
            DrawPose pose = DrawStyle.CHRONO.at(progress);
            float set = DrawStyle.seg(progress, 0.56f, 0.82f);
            // The 12.5 term equals 0.25·50, so by the end of the set window the horizontal offset
            // reduces to pose.x·50.
            float cx = centerX + (pose.x() + 0.25f) * 50f - 12.5f * set;
            float cy = centerY + 2f - (pose.y() - 0.24f) * 50f - 4.7999997f * set;
            float runOut = ChronoShift.ghost(progress);
            float woke = ChronoShift.glow(progress);
            // A full ghost leaves the tool at 0.25 alpha, and the cyan overlay drawn above it
            // brings the colour back as it wakes.
            icon(context, tool, cx, cy, iconSize * pose.scale(), 1f, pose.rotZ(),
                argb(1f - 0.75f * runOut, 1f, 1f, 1f));
            if (woke > 0f) {
                softLight(canvas, cx, cy, iconSize * 0.4f, 0.35f * woke, TIME);
                icon(context, tool, cx, cy, iconSize * pose.scale(), 1f, pose.rotZ(),
                    argb(0.55f * woke, 0.3f, 0.95f, 1f));
            }
        }
    }

    private void hand(ScreenCanvas canvas, float x, float y, double rad, float length, int colour) {
        // One 1 by 1 dot per whole pixel of length, counting from 0 up to and including the floor
        // of length. A length of 12 gives 13 dots.
        for (int i = 0; i <= (int) length; i++) {
            canvas.submitRelativeRect(x + (float) Math.cos(rad) * i - 0.5f,
                y + (float) Math.sin(rad) * i - 0.5f, 1f, 1f, colour);
        }
    }

    // ---------------------------------------------------------------- blossom

    private void blossom(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The blossom preview shows swirling petals, a cocoon glow and burst, then petals
        // scattering while the tool follows the shared pose.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f - 3f;

        // Petals swirling through the box.
        float[] petal = new float[4];
        float[] omen = {0f, 0f, 0f};
        // Only even indices below 90 are used, which gives 45 petals. Blossom.petal fills
        // positions 0 and 1 (scaled 34 px) and position 2 (an extra 10 px down).
        for (int i = 0; i < 90; i += 2) {
            if (Blossom.petal(i, progress, omen, petal)) {
                canvas.submitRelativeRect(centerX + petal[0] * 34f - 1f,
                    centerY - petal[1] * 34f + petal[2] * 10f - 0.5f, 2f, 1.5f, i % 3 == 0 ? 0xFFFFC2DC : 0xFFF48FBF);
            }
        }

        float pollen = Blossom.cocoon(progress);
        if (pollen > 0f) {
            softLight(canvas, centerX, centerY, 4f + 6f * pollen, 0.6f * pollen, BLOSSOM);
        }
        float burst = Blossom.flash(progress);
        if (burst > 0f) {
            softLight(canvas, centerX, centerY, 8f + 12f * (1f - burst), burst, BLOSSOM);
        }

        // Petals scatter and drift down while the tool follows the shared pose.
        if (progress >= 0.52f) {
            // The elapsed time since 0.52 drives the scatter, and reaches at most 0.48 at the end
            // of the loop.
            float dance = progress - 0.52f;
            for (int i = 0; i < 12; i++) {
                double a = i * 0.52 + 0.3;
                // The spread saturates when dance reaches 1/6, about progress 0.687. The petals
                // also sink 26 px per unit of dance.
                float spread = Math.min(1f, dance * 6f);
                float petalX = centerX + (float) Math.cos(a) * 18f * spread
                    + (float) Math.sin(dance * 14f + i) * 2f;
                float petalY = centerY + (float) Math.sin(a) * 10f * spread + dance * 26f;
                // The alpha falls by 1.6 per unit of dance, so at the loop's end (dance 0.48) it
                // is still about 0.23.
                canvas.submitRelativeRect(petalX - 1f, petalY - 0.5f, 2f, 1.5f,
                    argb(Math.max(0f, 1f - dance * 1.6f), 1f, i % 2 == 0 ? 0.76f : 0.56f,
                        i % 2 == 0 ? 0.86f : 0.75f));
            }
            DrawPose pose = DrawStyle.BLOSSOM.at(progress);
            float spin = Math.max(0.1f, Math.abs((float) Math.cos(Math.toRadians(pose.rotY()))));
            float wind = DrawStyle.seg(progress, 0.66f, 1f);
            // The 9.599999 term equals 0.24·40, so when the wind window completes the horizontal
            // offset reduces to pose.x·40.
            float cx = centerX + (pose.x() + 0.24f) * 40f - 9.599999f * wind;
            float cy = centerY + 3f - (pose.y() - 0.23f) * 40f - 2.76f * wind;
            float afterglow = Blossom.glow(progress);
            icon(context, tool, cx, cy, iconSize * pose.scale(), spin, pose.rotZ(),
                0xFFFFFFFF);
            if (afterglow > 0f) {
                softLight(canvas, cx, cy, iconSize * 0.4f, 0.3f * afterglow, BLOSSOM);
            }
        }
    }

    // ---------------------------------------------------------------- skyfall

    private void skyfall(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The skyfall preview dims the box, marks the impact with a pillar of light, drops a large
        // golden tool that vanishes on impact, and carries sparks to the tool's rest point.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float impactY = originY + height - 6f;

        // The box darkens; a pillar of light marks the impact point.
        float dim = SkyFall.dark(progress);
        if (dim > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.45f * dim, 0.03f, 0.02f, 0.08f), RoundedData.builder().setRadius(4f).build());
        }
        float holy = SkyFall.pillar(progress);
        if (holy > 0f) {
            // A wide faint strip and a narrow bright core run from the top edge down to the impact
            // line.
            canvas.submitRelativeRect(centerX - 5f, originY, 10f, impactY - originY, argb(0.25f * holy, 1f, 0.86f, 0.45f));
            canvas.submitRelativeRect(centerX - 1.5f, originY, 3f, impactY - originY, argb(0.7f * holy, 1f, 0.97f, 0.85f));
            softLight(canvas, centerX, impactY, 10f, 0.5f * holy, GOLD);
        }

        // A large golden tool falls from the top and shrinks away on impact.
        if (progress >= 0.16f && progress < 0.63f) {
            float fall = SkyFall.fall(progress);
            // The falling tool is 1.6 icons tall and shrinks to nothing between 0.55 and 0.63.
            float size = iconSize * 1.6f * (progress < 0.55f ? 1f : 1f - DrawStyle.seg(progress, 0.55f, 0.63f));
            icon(context, hotTool, centerX,
                originY - size / 2f + (impactY - size * 0.35f - (originY - size / 2f)) * fall,
                size, 1f, 160f, argb(1f, 1f, 0.9f, 0.55f));
        }

        // Impact: a flash and debris thrown upward.
        float impact = SkyFall.flash(progress);
        if (impact > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.5f * impact, 1f, 0.95f, 0.8f), RoundedData.builder().setRadius(4f).build());
            for (int i = 0; i < 10; i++) {
                // Angles from π to 2π in ten steps have a negative sine, so the debris stays above
                // the line. It spreads from 4 to 20 px and is flattened to half height.
                double a = Math.PI + i * Math.PI / 9.0; // above the impact
                float reach = 4f + 16f * (1f - impact);
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * reach,
                    impactY + (float) Math.sin(a) * reach * 0.5f, 2f, 2f, argb(impact, 0.75f, 0.66f, 0.55f));
            }
        }

        // Sparks arc from the impact point to where the tool comes to rest.
        float restX = centerX + width * 0.3f;
        float restY = originY + height * 0.45f;
        // Eighteen sparks, with indices 0, 4 and so on up to 68, each have their own departure and
        // arrival times and are drawn only in between.
        for (int i = 0; i < 70; i += 4) {
            float departure = SkyFall.departure(i);
            float arrival = SkyFall.arrival(i);
            if (progress >= departure && progress < arrival) {
                float travel = (progress - departure) / (arrival - departure);
                // Each spark starts 8 px above the impact point with a sideways wobble that dies
                // away. It arcs up to 14 px above the straight line and ends at the rest point,
                // 80% across and 45% down.
                canvas.submitRelativeRect(
                    centerX + (restX - centerX) * travel + (float) Math.sin(i) * 4f * (1f - travel) - 1f,
                    impactY - 8f - (float) Math.sin(Math.PI * travel) * 14f + (restY - impactY + 8f) * travel - 1f,
                    2f, 2f, 0xFFFFF4C8);
            }
        }

        // The tool at rest.
        if (progress >= 0.74f) {
            DrawPose pose = DrawStyle.SKYFALL.at(progress);
            float glow = SkyFall.glow(progress);
            icon(context, tool, restX, restY, iconSize * 0.8f * pose.scale(),
                1f, 0f, 0xFFFFFFFF);
            if (glow > 0f) {
                softLight(canvas, restX, restY, iconSize * 0.4f, 0.35f * glow, GOLD);
            }
        }
    }

    // ------------------------------------------------------------------ souls

    private void souls(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The souls preview has mist on the ground, the tool held in the centre and glowing, and
        // six ghosts rising, circling and diving into it.
        ScreenCanvas canvas = context.canvas();
        float centerX = originX + width / 2f;
        float centerY = originY + height / 2f - 2f;

        // Mist along the ground.
        float mist = SoulHarvest.mist(progress);
        if (mist > 0f) {
            canvas.submitRelativeRoundedRect(originX + 6f, originY + height - 9f, width - 12f, 6f,
                argb(0.35f * mist, 0.3f, 1f, 0.55f), RoundedData.builder().setRadius(3f).build());
        }

        // The tool stays in the centre and glows as it takes in the souls.
        float glow = SoulHarvest.glow(progress);
        icon(context, tool, centerX, centerY, iconSize, 1f, 0f, 0xFFFFFFFF);
        if (glow > 0f) {
            softLight(canvas, centerX, centerY, iconSize * 0.45f, 0.4f * glow, SOUL);
            icon(context, tool, centerX, centerY, iconSize, 1f, 0f, argb(0.45f * glow, 0.4f, 1f, 0.6f));
        }

        // Ghosts rise from the ground, circle the tool and dive into it.
        for (int i = 0; i < 6; i++) {
            // Ghost i is drawn only from its rise time up to, but not including, the time it is
            // taken.
            if (progress < SoulHarvest.rises(i) || progress >= SoulHarvest.taken(i)) {
                continue;
            }
            // A ghost rises over 0.18 of progress after its start, eased out.
            float rise = DrawStyle.outCubic(DrawStyle.seg(progress, SoulHarvest.rises(i), SoulHarvest.rises(i) + 0.18f));
            // Circling starts at progress 0.32 at 14 radians per unit, and each ghost is offset by
            // 1.05 radians.
            float phase = i * 1.05f + Math.max(0f, progress - 0.32f) * 14f;
            float diving = DrawStyle.seg(progress, SoulHarvest.dives(i), SoulHarvest.taken(i));
            // Cubing the dive value makes each ghost ease into its plunge. Halfway through, only
            // 12.5% of the orbit has collapsed.
            diving = diving * diving * diving;
            float x = centerX + (float) Math.cos(phase) * 22f * (1f - diving);
            // The start height runs from 8 px above the box bottom up to the centre. The orbit is
            // 22 px wide and 9 px tall, and both shrink to zero while diving.
            float yStart = centerY + (originY + height - 8f - centerY) * (1f - rise) * (1f - diving);
            float y = yStart + (float) Math.sin(phase) * 9f * rise * (1f - diving);
            // A diving ghost fades to 40% alpha as it reaches the tool.
            ghostPixels(canvas, x, y, 1f - 0.6f * diving);
        }
    }

    /** A tiny pixel ghost drawn into {@code canvas}. */
    private void ghostPixels(ScreenCanvas canvas, float x, float y, float alpha) {
        int body = argb(0.8f * alpha, 0.55f, 1f, 0.7f);
        // Two overlapping rectangles, 4 by 5 and 6 by 3, make a rounded body, and two single
        // pixels form a ragged hem.
        canvas.submitRelativeRect(x - 2f, y - 3f, 4f, 5f, body);
        canvas.submitRelativeRect(x - 3f, y - 2f, 6f, 3f, body);
        canvas.submitRelativeRect(x - 2f, y + 2f, 1f, 1f, body); // hem
        canvas.submitRelativeRect(x + 1f, y + 2f, 1f, 1f, body);
        // Eyes.
        canvas.submitRelativeRect(x - 1.5f, y - 1.5f, 1f, 1f, argb(alpha, 0.05f, 0.25f, 0.12f));
        canvas.submitRelativeRect(x + 0.5f, y - 1.5f, 1f, 1f, argb(alpha, 0.05f, 0.25f, 0.12f));
    }

    // ------------------------------------------------------------------ hell

    private void hell(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The hell preview dims the box red, cracks the floor, opens a rift and raises a demon
        // with reaching hands. The tool then lies by the rift before sparks carry it to rest.
        ScreenCanvas canvas = context.canvas();
        // Everything is shifted 6 px left of centre to leave room on the right for the lying tool
        // and its sparks.
        float centerX = originX + width / 2f - 6f;
        float groundY = originY + height - 7f; // the floor line

        // The box darkens; the floor cracks, then a rift opens.
        float dim = HellRift.dark(progress);
        if (dim > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.45f * dim, 0.18f, 0.01f, 0.02f), RoundedData.builder().setRadius(4f).build());
        }
        float fractured = HellRift.cracks(progress);
        for (int i = 0; i < 8 && fractured > 0f; i++) {
            // Eight cracks spread out from the centre by 4 px per step. At full value they span
            // from 14 px left to 14 px right.
            canvas.submitRelativeRect(centerX + (i - 3.5f) * 4f * fractured, groundY + 1f, 2f, 1f,
                argb(0.9f * fractured, 1f, 0.3f, 0.1f));
        }
        float opened = HellRift.open(progress);
        if (opened > 0.02f) {
            float spread = 22f * opened;
            // The alpha uses min(1, opened), so the glow never goes above half alpha even if the
            // rift value does.
            softLight(canvas, centerX, groundY, spread * 0.8f, 0.5f * Math.min(1f, opened), FIRE_MID);
            canvas.submitRelativeRoundedRect(centerX - spread / 2f, groundY - 1.5f,
                spread, 3f, 0xFFFF6A10, RoundedData.builder().setRadius(1.5f).build());
        }

        // The demon rises from the rift, trembles, reaches out and sinks again;
        // hands reach up around it.
        if (HellRift.demon(progress)) {
            float[] stage = new float[1];
            // When the animation call returns 0, it has written a value into stage, and the
            // demon's height scales with that value over 6.68. Otherwise it is the full 26 px.
            // Sinking scales both cases down.
            float demonHeight = 26f * (HellRift.animation(progress, stage) == 0
                ? stage[0] / 6.68f : 1f) * (1f - HellRift.sink(progress));
            // The trembling is a fast sine on progress, up to 1.5 px either side at full struggle.
            float jitter = HellRift.struggle(progress) * (float) Math.sin(progress * 400f) * 1.5f;
            float dx = centerX + jitter;
            if (demonHeight > 1f) {
                canvas.submitRelativeRect(dx - 5f, groundY - demonHeight, 10f, demonHeight, 0xFF3A0E10);
                // Eyes.
                canvas.submitRelativeRect(dx - 3f, groundY - demonHeight + 2f, 2f, 1.5f, 0xFFFF3020);
                canvas.submitRelativeRect(dx + 1f, groundY - demonHeight + 2f, 2f, 1.5f, 0xFFFF3020);
                // Arm.
                float reach = HellRift.reach(progress);
                if (reach > 0f) {
                    // The arm leaves the body's right side at 65% of its height and stretches up
                    // to 10 px.
                    canvas.submitRelativeRect(dx + 5f, groundY - demonHeight * 0.65f, 10f * reach, 3f, 0xFF3A0E10);
                }
            }
            for (int i = 0; i < 4; i++) {
                float hand = HellRift.hand(i, progress);
                if (hand > 0f) {
                    // Four hands stand 7 px apart, at -10.5, -3.5, 3.5 and 10.5 px from the rift
                    // centre. Sinking shortens them by up to 80%.
                    float hx = centerX + (i - 1.5f) * 7f;
                    float hh = 18f * hand * (1f - HellRift.sink(progress) * 0.8f);
                    canvas.submitRelativeRect(hx - 1.5f, groundY - hh, 3f, hh, argb(0.85f, 0.35f, 0.12f, 0.55f));
                }
            }
        }

        // The glowing tool lies by the rift, then sparks carry it to its rest point.
        float unlatch = originX + width * 0.78f;
        float unlatchY = originY + height * 0.42f;
        if (progress >= 0.72f && progress < 0.965f) {
            float hang = HellRift.lying(progress);
            if (hang > 0.05f) {
                // The lying tool is turned 90 degrees and tinted red. It is drawn only while the
                // lying value is above 0.05.
                icon(context, hotTool, centerX + 14f, groundY - 3f, iconSize * 0.6f * hang,
                    1f, 90f, argb(1f, 1f, 0.45f, 0.3f));
            }
            // Ten sparks, with indices 0, 6 and so on up to 54, arc 12 px high from the lying tool
            // to the rest point. Indices that are multiples of 12 are red and the rest are purple.
            for (int i = 0; i < 60; i += 6) {
                float departure = HellRift.departure(i);
                float arrival = HellRift.arrival(i);
                if (progress >= departure && progress < arrival) {
                    float t = (progress - departure) / (arrival - departure);
                    canvas.submitRelativeRect(centerX + 14f + (unlatch - centerX - 14f) * t - 1f,
                        groundY - 3f - (float) Math.sin(Math.PI * t) * 12f + (unlatchY - groundY + 3f) * t - 1f,
                        2f, 2f, i % 12 == 0 ? 0xFFFF5030 : 0xFFC070FF);
                }
            }
        }
        // The tool at rest.
        if (progress >= 0.965f) {
            DrawPose pose = DrawStyle.HELL.at(progress);
            icon(context, tool, unlatch, unlatchY, iconSize * 0.8f * pose.scale(), 1f, 0f,
                0xFFFFFFFF);
            softLight(canvas, unlatch, unlatchY, iconSize * 0.4f, 0.35f * HellRift.glow(progress),
                FIRE_END);
        }
        // Taking the maximum of the two flashes keeps them from stacking into a brighter overlay
        // when they overlap.
        float impactFlash = Math.max(HellRift.roarFlash(progress),
            HellRift.slam(progress));
        if (impactFlash > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.4f * impactFlash, 1f, 0.2f, 0.1f), RoundedData.builder().setRadius(4f).build());
        }
    }

    // ------------------------------------------------------------------- war

    private void war(
        ScreenContext context, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The war preview is timed in seconds on a stage grid. It shows pillars with crystals, two
        // dragons, beams, breath and fireballs, and ends with the tool coming to rest.
        ScreenCanvas canvas = context.canvas();
        float time = DragonWar.seconds(progress);
        float groundY = originY + height - 6f;

        float dim = DragonWar.dark(time);
        if (dim > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.45f * dim, 0.08f, 0.02f, 0.12f), RoundedData.builder().setRadius(4f).build());
        }

        // The pillars rise, each with a crystal on top; a crystal may beam at a
        // dragon, and flares when it is blasted.
        float[] dragon = new float[14];
        for (int i = 0; i < 10; i++) {
            float grow = DragonWar.rise(i, time);
            if (grow <= 0f) continue;
            float px = warX(DragonWar.pillarS(i), originX, width);
            // Pillar growth may overshoot by up to 10%, and a pillar loses 2 px once its blast
            // time has passed.
            float pillar = DragonWar.pillarHeight(i) * 0.55f * Math.min(1.1f, grow)
                - (time >= DragonWar.blastAt(i) ? 2 : 0);
            canvas.submitRelativeRect(px - 1.5f, groundY - pillar, 3f, pillar, 0xFF150C1F);
            float crystalY = groundY - pillar - 3f;
            if (DragonWar.crystal(i, time)) {
                canvas.submitRelativeRect(px - 1f, crystalY, 2f, 2f, 0xFFE070FF);
                int focus = DragonWar.beam(i, time);
                // A beam is drawn only when the crystal reports a target of 0 or more and that
                // dragon is present. It is 8 dots from the crystal to the dragon.
                if (focus >= 0 && DragonWar.present(focus, time)) {
                    DragonWar.dragon(focus, time, dragon);
                    warLine(canvas, px, crystalY + 1f, warX(dragon[0], originX, width),
                        warY(dragon[1], originY, height), 7, 0xC0D080FF);
                }
            }
            // Blast flash.
            float ticks = time - DragonWar.blastAt(i);
            // Each blast glow fades linearly over 0.4 s from 0.8 alpha.
            if (ticks >= 0f && ticks < 0.4f) {
                softLight(canvas, px, crystalY, 7f, 0.8f * (1f - ticks / 0.4f),
                    new float[] {0.85f, 0.45f, 1f});
            }
        }

        // The two dragons; the second one breathes fire.
        float[] breathFrom = null;
        // Dragon 0 is processed before dragon 1. breathFrom is set only by dragon 1, so it stays
        // null whenever that dragon is absent.
        for (int i = 0; i < 2; i++) {
            if (!DragonWar.present(i, time)) continue;
            DragonWar.dragon(i, time, dragon);
            float fx = warX(dragon[0], originX, width);
            float fy = warY(dragon[1], originY, height);
            // Entry 3 is used as an angle in degrees. A non-negative sine makes the sprite face
            // right.
            boolean right = Math.sin(Math.toRadians(dragon[3])) >= 0.0;
            float scale = 0.75f * dragon[6];
            if (i == 0) {
                float pack = dragon[9];
                if (pack > 0f) {
                    softLight(canvas, fx, fy, 6f + 10f * pack, 0.7f * pack, new float[] {0.95f, 0.8f, 1f});
                }
                // For dragon 0, entry 9 drives a growing glow, and the sprite is hidden once that
                // value reaches 0.9.
                if (pack < 0.9f) {
                    dragonPixels(canvas, fx, fy, scale, dragon[7], right);
                }
            } else {
                dragonPixels(canvas, fx, fy, scale, dragon[7], right,
                    0xFFC0161E, 0xFFE2B060, 0xFFFFC020);
                // The breathing dragon stores its screen position and facing sign for the breath
                // and the closing sparks.
                breathFrom = new float[] {fx, fy, right ? 1f : -1f};
            }
        }

        // The breath: a dotted line from the breathing dragon to its target.
        int aim = DragonWar.breath(time);
        // A breath code of -9 means no breath this frame.
        if (aim != -9 && breathFrom != null) {
            float toX;
            float toY;
            if (aim == -1) { // at the other dragon
                // This refill replaces the buffer with dragon 0's state.
                DragonWar.dragon(0, time, dragon);
                toX = warX(dragon[0], originX, width);
                toY = warY(dragon[1], originY, height);
            } else if (aim == -2) { // straight up
                toX = breathFrom[0];
                toY = originY;
            } else { // at a crystal
                toX = warX(DragonWar.pillarS(aim), originX, width);
                toY = groundY - DragonWar.pillarHeight(aim) * 0.55f - 3f;
            }
            // The breath starts 3 px ahead of the dragon in the direction it faces.
            float maw = breathFrom[0] + 3f * breathFrom[2];
            warLine(canvas, maw, breathFrom[1], toX, toY, 6, 0xFFFF8020);
        }
        // Flying fireballs: linear between their start and target.
        for (int i = 0; i < DragonWar.fireballs(); i++) {
            float[] span = DragonWar.fireball(i);
            if (time >= span[0] && time < span[1]) {
                // Each fireball starts from dragon 0's mouth at its launch time and moves in a
                // straight line in stage units. It is mapped to screen only at the end.
                float[] spit = DragonWar.mouth(0, span[0]);
                float[] arrival = DragonWar.fireballTarget(i);
                float t = (time - span[0]) / (span[1] - span[0]);
                float bx = spit[0] + (arrival[0] - spit[0]) * t;
                float by = spit[1] + (arrival[1] - spit[1]) * t;
                canvas.submitRelativeRect(warX(bx, originX, width) - 1.5f, warY(by, originY, height) - 1.5f,
                    3f, 3f, 0xFFB050FF);
            }
        }

        // Sparks arc from the breathing dragon to the tool's rest point.
        float throwCenterX = originX + width * 0.82f;
        float throwCenterY = originY + height * 0.40f;
        if (time >= 25.5f && time < 27f && breathFrom != null) {
            // Ten sparks, with indices 0, 7 and so on up to 63, run only between 25.5 s and 27 s.
            // Multiples of 14 are gold and the rest orange, and each arcs 8 px above the line to
            // the rest point.
            for (int i = 0; i < 70; i += 7) {
                float v = DragonWar.departure(i);
                float l = DragonWar.arrival(i);
                if (time >= v && time < l) {
                    float q = (time - v) / (l - v);
                    float cx = breathFrom[0] + (throwCenterX - breathFrom[0]) * q;
                    float cy = breathFrom[1] + 3f + (throwCenterY - breathFrom[1] - 3f) * q
                        - (float) Math.sin(Math.PI * q) * 8f;
                    canvas.submitRelativeRect(cx - 1f, cy - 1f, 2f, 2f, i % 14 == 0 ? 0xFFFFD040 : 0xFFFF6010);
                }
            }
        }
        // The tool at rest.
        if (time >= 27f) {
            DrawPose pose = DrawStyle.WAR.at(progress);
            icon(context, tool, throwCenterX, throwCenterY, iconSize * 0.8f * pose.scale(),
                1f, 0f, 0xFFFFFFFF);
            softLight(canvas, throwCenterX, throwCenterY, iconSize * 0.4f,
                0.35f * DragonWar.glow(time), FIRE_MID);
        }
        float strike = DragonWar.flash(time);
        if (strike > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.55f * strike, 1f, 0.85f, 0.55f), RoundedData.builder().setRadius(4f).build());
        }
        float clench = DragonWar.purpleFlash(time);
        if (clench > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.45f * clench, 0.8f, 0.4f, 1f), RoundedData.builder().setRadius(4f).build());
        }
    }

    /** Stage coordinates to preview pixels (the stage spans x −45..45, y 0..30). */
    private float warX(float s, float originX, float width) {
        // Stage x 0 maps to the box centre and ±45 to its edges. In a 90 px wide box, one stage
        // unit is one pixel.
        return originX + width / 2f + s * width / 90f;
    }

    private float warY(float y, float originY, float height) {
        return originY + height - 6f - y * (height - 12f) / 30f;
    }

    /** A dotted line — a beam or a breath. */
    private void warLine(
        ScreenCanvas canvas, float x1, float y1, float x2, float y2, int steps, int colour
    ) {
        // Draws steps plus one dots, including both ends, so steps must be positive. A value of 6
        // gives seven dots.
        for (int i = 0; i <= steps; i++) {
            float f = (float) i / steps;
            canvas.submitRelativeRect(
                x1 + (x2 - x1) * f - 0.5f, y1 + (y2 - y1) * f - 0.5f, 1f, 1f, colour);
        }
    }

    // ---------------------------------------------------------------- arsenal

    private static int arsenalColour(DrawStyle shown) {
        // The listed styles have fixed tones. Any other style uses its Buddy colour forced opaque
        // if Arsenal.show returns a Buddy, and a light purple otherwise.
        return switch (shown) {
            case WORLD_FORGE -> 0xFFFF7A20;
            case MASTER_BUILDER -> 0xFFFFC870;
            case FIREWORKS -> 0xFFFF6AD0;
            case VOLCANO -> 0xFFFF6A1E;
            case ECLIPSE -> 0xFFFFD27A;
            case GEODE -> 0xFFB070FF;
            case LANTERNS -> 0xFFFF9A3C;
            case ROCKET -> 0xFFE03A30;
            case DOMINO -> 0xFFEDE6D6;
            case WOLVES -> 0xFF4A6FB0;
            case AIRSHIP -> 0xFFB07A3A;
            case MUSHROOM_FOREST -> 0xFF9A5ADC;
            case GOLEM_WAKE -> 0xFFE8C080;
            case ICE_AGE -> 0xFF9CE8FF;
            case WORLD_FOLD -> 0xFFB070FF;
            case LEVIATHAN -> 0xFF3CC8FF;
            case BAN_STRIKE -> 0xFFF800F8;
            case SCARAB -> 0xFFFFC840;
            case PHARAOH -> 0xFFE8B048;
            case ALLAY_COURIER -> 0xFF7FD8FF;
            case CAT_COURIER -> 0xFFFFB060;
            case PET_FOX -> 0xFFFFA050;
            case PET_RABBIT -> 0xFFFFB8DC;
            case PET_PARROT -> 0xFF60E890;
            case PET_PANDA -> 0xFFE8ECFF;
            case PET_BEES -> 0xFFFFD84A;
            case WONDER_STARFALL -> 0xFFB8D8FF;
            case WONDER_AURORA -> 0xFF3CFFB0;
            case WONDER_RUNES -> 0xFFB070FF;
            case WONDER_PHOENIX -> 0xFFFF8A28;
            case WONDER_SPOUT -> 0xFF6CC8FF;
            case TREE_OF_LIFE -> 0xFF8FD86A;
            case VOID_CORE -> 0xFFB050FF;
            case SHADOW_STEP -> 0xFF7FD8FF;
            case SKIN_COURIER -> 0xFFFFD27A;
            case STORM_EYE -> 0xFF8CB4FF;
            case COMET_FORGE -> 0xFF7FB0FF;
            case MOON_CUT -> 0xFFFF6A4A;
            case TIME_BREAK -> 0xFFFFD070;
            case DISINTEGRATION -> 0xFFFFB040;
            case ORBITAL_CANNON -> 0xFF60FF7A;
            case BONE_DRAGON -> 0xFFFF6A30;
            case WORLD_BREAK -> 0xFFB060FF;
            case GODS_JUDGEMENT -> 0xFFFFD860;
            case SAND_WORM -> 0xFFE0B860;
            case WORLD_TREE -> 0xFF60E080;
            default -> Arsenal.show(shown) instanceof Buddy buddy
                ? 0xFF000000 | buddy.colour() : 0xFFC0A0FF;
        };
    }

    /** The item shown for an arsenal style; styles without a tool kind show a nether star. */
    private static Icon arsenalIcon(DrawStyle shown) {
        // A null kind falls back to a nether star. The switch expression has no default, so it
        // must cover every ToolKind constant, and any new constant needs a case here.
        ToolKind kind = Arsenal.kindOf(shown);
        return item(kind == null ? "nether_star" : switch (kind) {
            case PICKAXE -> "diamond_pickaxe";
            case AXE -> "diamond_axe";
            case SHOVEL -> "diamond_shovel";
            case SWORD -> "diamond_sword";
            case HOE -> "diamond_hoe";
            case SPEAR -> "iron_spear";
            case BOW -> "bow";
            case CROSSBOW -> "crossbow_standby";
            case TRIDENT -> "trident";
            case MACE -> "mace";
            case FISHING_ROD -> "fishing_rod";
            case SHEARS -> "shears";
            case SHIELD -> "iron_ingot";
            case FLINT_AND_STEEL -> "flint_and_steel";
            case BRUSH -> "brush";
        });
    }

    /** Generic preview for arsenal styles: the item gathers in the centre, then arcs to its rest point. */
    private void arsenal(
        ScreenContext context, DrawStyle shown, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // The arsenal preview gathers particles while the item grows in the centre until the
        // handover time, and then launches it in one spinning arc to the rest point.
        ScreenCanvas canvas = context.canvas();
        ArsenalShow show = Arsenal.show(shown);
        float time = show.seconds(progress);
        int tone = arsenalColour(shown);
        // The packed tone is unpacked into fractions for softLight. For example, 0xFFFF7A20
        // becomes 1.0, 0.478 and 0.125.
        float[] hue = {((tone >> 16) & 0xFF) / 255f, ((tone >> 8) & 0xFF) / 255f, (tone & 0xFF) / 255f};

        float dimmed = show.veil(time);
        if (dimmed > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.7f * dimmed, 0.05f, 0.03f, 0.06f), RoundedData.builder().setRadius(4f).build());
        }

        float centerX = originX + width / 2f;
        float centerY = originY + height * 0.55f;
        // Gathering is the elapsed time over the handover time, clamped so that it stays at 1
        // after the handover.
        float gather = Math.min(1f, time / show.handover());
        if (time < show.handover()) {
            // Gathering: particles circle the centre and close in while the item grows.
            softLight(canvas, centerX, centerY, 6f + 10f * gather, 0.25f + 0.4f * gather, hue);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0 + time * 1.5;
                // Eight particles close in from a 16 px to an 8 px radius with a 15% wobble. Their
                // orbit is flattened to 60% of its height.
                float r = (16f - 8f * gather) * (1f + 0.15f * (float) Math.sin(time * 3f + i));
                canvas.submitRelativeRect(centerX + (float) Math.cos(a) * r - 1f,
                    centerY + (float) Math.sin(a) * r * 0.6f - 1f, 2f, 2f, tone);
            }
            // The item grows from nothing to 0.45 of the icon size and fades in from half alpha.
            icon(context, arsenalIcon(shown), centerX, centerY - 2f, iconSize * 0.45f * gather,
                1f, 0f, argb(0.5f + 0.5f * gather, 1f, 1f, 1f));
        } else {
            // Launch: one spinning arc to the rest point.
            float flight = Math.min(1f, (time - show.handover()) / (show.reform() - show.handover()));
            // A cubic ease-out: at flight 0.5 the item is already 87.5% of the way there.
            float eased = 1f - (1f - flight) * (1f - flight) * (1f - flight);
            // The launch ends at 80% across and 40% down, arcing 8 px above the straight line. The
            // item's size grows from 0.45 to 0.8 of an icon while it unwinds one full turn.
            float x = centerX + (originX + width * 0.8f - centerX) * eased;
            float y = centerY - 2f + (originY + height * 0.4f - centerY + 2f) * eased
                - (float) Math.sin(Math.PI * eased) * 8f;
            icon(context, arsenalIcon(shown), x, y, iconSize * (0.45f + 0.35f * eased), 1f,
                360f * (1f - eased), 0xFFFFFFFF);
            softLight(canvas, x, y, iconSize * 0.4f, 0.4f * (1f - eased * 0.5f), hue);
        }

        float arrival = show.flash(time);
        if (arrival > 0f) {
            int burst = show.flashColor();
            // The flash colour comes from the show and is unpacked to fractions in the same way as
            // the tone.
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.45f * arrival, ((burst >> 16) & 0xFF) / 255f, ((burst >> 8) & 0xFF) / 255f, (burst & 0xFF) / 255f),
                RoundedData.builder().setRadius(4f).build());
        }
    }

    // --------------------------------------------------------------- summons

    /** The tool a buddy carries. */
    private static final Icon BUDDY_TOOL = item("diamond_pickaxe");

    /**
     * Buddy previews: a capsule lands and opens, the creature appears, holds
     * the tool up, and the tool flies off to the side.
     */
    private void buddy(
        ScreenContext context, DrawStyle shown, float progress,
        float originX, float originY, float width, float height, float iconSize
    ) {
        // Casting assumes Arsenal.show returns a Buddy for this style. renderWidget only routes
        // styles whose buddy() holds here.
        ScreenCanvas canvas = context.canvas();
        Buddy theme = (Buddy) Arsenal.show(shown);
        float time = theme.seconds(progress);
        int colour = 0xFF000000 | theme.colour();
        float[] hue = {((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f};
        // The ground line sits at 82% of the box height, and the capsule, creature and tool all
        // measure from it.
        float groundY = originY + height * 0.82f;

        // The capsule: bounces in from the right and opens its lid.
        float[] shell = Buddy.capsule(time);
        // Entry 5 of the capsule array sets its size and entry 3 how far it has opened.
        if (shell[5] > 0.01f) {
            float ball = 4.5f * shell[5];
            // During the first 0.38 s the capsule slides from 90% to 72% of the width. It slows
            // down because of the square root, and bounces up to 6 px, less as it opens.
            float s = Math.min(1f, time / 0.38f);
            float ballX = originX + width * (0.9f - 0.18f * (float) Math.sqrt(s));
            float ballY = groundY - ball - 1f
                - 6f * (float) Math.sin(Math.PI * s) * (1f - shell[3]);
            // The lid is lifted by up to 3 px as the capsule opens, leaving the white half and the
            // band behind.
            float gap = 3f * shell[3];
            canvas.submitRelativeRoundedRect(ballX - ball, ballY, 2 * ball, ball, 0xFFF4F7FF,
                RoundedData.builder().setRadius(ball * 0.8f).build());
            canvas.submitRelativeRoundedRect(ballX - ball, ballY - ball - gap, 2 * ball, ball, 0xFF2F63E0,
                RoundedData.builder().setRadius(ball * 0.8f).build());
            canvas.submitRelativeRect(ballX - ball, ballY - 0.5f, 2 * ball, 1f, 0xFFF2C14E);
            if (shell[3] > 0.05f) {
                softLight(canvas, ballX, ballY - 1f, 5f, 0.4f * shell[3], hue);
            }
        }

        // The creature: a rounded body in the buddy's colour.
        float[] body = Buddy.creature(time);
        float bodyX = originX + width * 0.42f;
        // Entry 3 of the creature array sets its size, entry 5 its vertical stretch, and entry 4
        // how far its colour is lifted toward white.
        if (body[3] > 0.01f) {
            float size = iconSize * 0.2f * body[3];
            float hop = Buddy.hop(time);
            // Each unit of hop lifts the body by 45 px.
            float bodyY = groundY - size * 2f * body[5] - hop * 45f;
            float skew = body[4]; // lifts the colour toward white
            // Each channel moves toward white by skew. With skew 0.5, a channel of 0.2 becomes
            // 0.6.
            int shade = argb(1f,
                hue[0] + (1f - hue[0]) * skew,
                hue[1] + (1f - hue[1]) * skew,
                hue[2] + (1f - hue[2]) * skew);
            if (skew > 0.05f) {
                softLight(canvas, bodyX, bodyY + size, size * 2f, 0.5f * skew, hue);
            }
            canvas.submitRelativeRoundedRect(bodyX - size, bodyY, size * 2, size * 2 * body[5], shade,
                RoundedData.builder().setRadius(size * 0.7f).build());
            // Eyes are drawn only while the body is mostly coloured and over 3 px in size.
            if (skew < 0.5f && size > 3f) { // eyes
                for (int eye = -1; eye <= 1; eye += 2) {
                    canvas.submitRelativeRect(bodyX + eye * size * 0.42f - 1f,
                        bodyY + size * 0.55f, 2f, 3f, 0xFF1A1622);
                    canvas.submitRelativeRect(bodyX + eye * size * 0.42f - 1f,
                        bodyY + size * 0.55f, 1f, 1f, 0xFFFFFFFF);
                }
            }
            // The tool held beside the body, or raised above it.
            float arm = Buddy.arms(time);
            if (Buddy.holding(time)) {
                // When arms is above 0.5, the tool is raised above the body. Otherwise it is held
                // at the body's right side.
                float armY = arm > 0.5f ? bodyY - iconSize * 0.22f : bodyY + size;
                float armX = arm > 0.5f ? bodyX : bodyX + size * 1.1f;
                icon(context, BUDDY_TOOL, armX, armY, iconSize * 0.4f * body[3],
                    1f, 0f, 0xFFFFFFFF);
            }
        }

        // The tool spins away in an arc to the right edge.
        if (time >= 1.75f && time < theme.reform()) {
            // From 1.75 s until the reform time the tool flies from the body to 95% of the width.
            // It arcs up by a quarter of the box height, turns once and grows from 0.4 to 0.7 of
            // an icon.
            float recall = (time - 1.75f) / (theme.reform() - 1.75f);
            float ix = bodyX + (originX + width * 0.95f - bodyX) * recall;
            float iy = groundY - iconSize * 0.6f
                - (float) Math.sin(Math.PI * recall) * height * 0.25f;
            icon(context, BUDDY_TOOL, ix, iy, iconSize * (0.4f + 0.3f * recall),
                1f, 360f * recall, 0xFFFFFFFF);
        }

        float flash = theme.flash(time);
        if (flash > 0f) {
            canvas.submitRelativeRoundedRect(originX, originY, width, height,
                argb(0.35f * flash, 1f, 1f, 1f), RoundedData.builder().setRadius(4f).build());
        }
    }

    // ---------------------------------------------------------------- shared

    /** A jagged pixel bolt between two points, fading with {@code alpha}. */
    private void zigzag(
        ScreenCanvas canvas, float x1, float y1, float x2, float y2, float seed, float alpha
    ) {
        if (alpha <= 0f) {
            return;
        }
        float[] start = {x1, y1, 0.0f};
        float[] end = {x2, y2, 0.0f};
        // The bolt shape is seeded from the seed stepped by 1/40 and from x1, so it stays fixed
        // within a frame and jumps to a new shape as the seed steps. Seed 0.5 with x1 100.7 gives
        // 20·31 + 100 = 720.
        Random noise = new Random((long) (seed * 40f) * 31L + (long) x1);
        float[] pixels = Lightning.bolt(noise, start, end, 0.3f, 3);
        // Lightning.bolt returns flat x, y, z triples, and only x and y are read.
        int waypoints = pixels.length / 3;
        for (int i = 0; i < waypoints - 1; i++) {
            float ax = pixels[i * 3], ay = pixels[i * 3 + 1];
            float bx = pixels[(i + 1) * 3], by = pixels[(i + 1) * 3 + 1];
            // Each segment is filled with one dot per whole pixel of its length, and at least one
            // step, so short segments still get both ends.
            int steps = Math.max(1, (int) Math.hypot(bx - ax, by - ay));
            for (int s = 0; s <= steps; s++) {
                float px = ax + (bx - ax) * s / steps;
                float py = ay + (by - ay) * s / steps;
                canvas.submitRelativeRect(px, py, 1f, 1f, argb(alpha, 0.85f, 0.93f, 1f));
            }
        }
    }

    /** A few soft concentric circles around a point. */
    private void softLight(ScreenCanvas canvas, float x, float y, float radius, float alpha, float[] colour) {
        for (int i = 0; i < 3; i++) {
            // Three discs with radii r, 0.72·r and 0.44·r each take a third of the alpha, so the
            // light is strongest where they overlap in the middle.
            float size = radius * (1f - i * 0.28f);
            canvas.submitRelativeRoundedRect(x - size, y - size, size * 2f, size * 2f,
                argb(alpha / 3f, colour[0], colour[1], colour[2]), RoundedData.builder().setRadius(size).build());
        }
    }

    private void icon(
        ScreenContext context, Icon asset, float cx, float cy, float size, float scaleX, float rotZ, int colour
    ) {
        context.pushStack();
        context.translate(cx, cy, 0);
        // Unlike tool, this helper squashes only the width and takes a plain rotation, so callers
        // control squash and tilt directly.
        context.rotateZ(-rotZ); // ROTZ is counter-clockwise
        context.scale(scaleX, 1f, 1f);
        context.canvas().submitIcon(asset, -size / 2f, -size / 2f, size, size, false, colour);
        context.popStack();
    }

    private static int argb(float a, float r, float g, float b) {
        // Each channel is clamped and packed into one byte. argb(0.5, 1, 0.5, 0) gives 0x80FF8000.
        return (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(float v) {
        // Math.round rounds half up, so 0.5 becomes 128. Values outside 0 to 1 are clamped to 0 or
        // 255.
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
    }
}
