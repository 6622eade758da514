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
import de.alvera.preiswaechter.draw.AkimboStyle;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DrawPose;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.PairTricks;

/**
 * Live preview of an akimbo style.
 *
 * <p>Two item icons, one per hand, run through the style's {@link DrawPose poses} for one shot and
 * then rest for a short pause. The second hand uses the mirrored off-hand pose. The clockwork and
 * dragon styles draw their own extras via {@link PairTricks} and {@link DragonFire}.
 */
@AutoWidget
public final class AkimboPreviewWidget extends SimpleWidget {

    /** Idle gap between shots, in ms. */
    private static final long PAUSE_MS = 650L;
    private static final float HANDS_APART = 0.56F;
    private static final float HAND_AHEAD = 0.72F;
    private static final float HAND_DOWN = 0.52F;

    /** Hand icons: pickaxe on the right, axe on the left; golden variants for the fired-up look. */
    private static final Icon RIGHT = item("diamond_pickaxe");
    private static final Icon LEFT = item("diamond_axe");
    private static final Icon HOT_RIGHT = item("golden_pickaxe");
    private static final Icon HOT_LEFT = item("golden_axe");

    private final AkimboStyle style;

    public AkimboPreviewWidget(final AkimboStyle style) {
        this.style = style;
    }

    private static Icon item(final String name) {
        return Icon.texture(ResourceLocation.create("minecraft", "textures/item/" + name + ".png"));
    }

    @Override
    public void renderWidget(final ScreenContext context) {
        super.renderWidget(context);
        final long now = System.currentTimeMillis();
        // "Random" cycles through the playable styles, switching every 1950 ms.
        AkimboStyle active = this.style;
        if (active == AkimboStyle.RANDOM) {
            final AkimboStyle[] styles = AkimboStyle.playable();
            // Indexing by wall-clock time makes every preview in RANDOM mode show the same style
            // at the same moment. This only works if playable() is not empty.
            active = styles[(int) ((now / 1950L) % styles.length)];
        }
        final int drawMs = active.length();
        // Progress through the draw; it stays at 1 during the pause.
        final float p = Math.min(1f, (now % (drawMs + PAUSE_MS)) / (float) drawMs);

        final Bounds bounds = bounds();
        final float w = bounds.getWidth(BoundsType.INNER);
        final float h = bounds.getHeight(BoundsType.INNER);
        // Hand sprites are scaled from the inner height, so the preview resizes with the widget.
        final float hand = h * 0.56f;            // hand sprite size (px)
        final float span = w * 0.36f;            // lateral (x) pose shift -> horizontal px
        final float vspan = h * 0.55f;           // vertical (y) pose shift -> vertical px
        final float cx = bounds.getX(BoundsType.INNER) + w / 2f;
        final float cy = bounds.getY(BoundsType.INNER) + h / 2f;

        if (active.dragonPair()) {
            dragon(context, p, cx, cy, bounds.getY(BoundsType.INNER) + h - 1f, hand, span, vspan);
            return;
        }
        if (active == AkimboStyle.CLOCKWORK) {
            clock(context, p, cx, cy, h, span, vspan);
            return;
        }

        final boolean turn = active.turnsToFaceYou();
        hand(context, RIGHT, active.mainAt(p), cx, cy, 1, turn, hand, span, vspan);
        hand(context, LEFT, active.offAt(p).mirrored(), cx, cy, -1, turn, hand, span, vspan);
    }

    /** Draws one hand icon at its pose — projected from the front for turn-to-you styles. */
    private void hand(final ScreenContext context, final Icon icon, final DrawPose pose, final float cx,
                      final float cy, final int side, final boolean turn, final float hand, final float span,
                      final float vspan) {
        // Perspective only grows when the hand comes forward: pose.z() + 0.15 is clamped to at
        // most 0, so the divisor is at least HAND_AHEAD and the factor stays in (0, 1]. For
        // example, z = -0.35 gives 0.72 / (0.72 + 0.2) ≈ 0.78.
        final float perspective = HAND_AHEAD / (HAND_AHEAD - Math.min(0f, pose.z() + 0.15f));
        final float x = cx + (side * HANDS_APART + pose.x()) * perspective * span;
        // Perspective pulls the y offset toward HAND_DOWN instead of toward zero, so a shrinking
        // hand sinks toward a point below the center rather than toward the middle.
        final float y = cy - (HAND_DOWN + (pose.y() - HAND_DOWN) * perspective) * vspan;
        final float rotZ;
        final float scaleX;
        final float scaleY;
        if (turn) {
            // Turn-to-you styles: screen rotation and height squash come from the front projection.
            final float[] front = seenFromFront(pose);
            rotZ = front[0];
            scaleX = pose.scale();
            scaleY = front[1] * pose.scale();
        } else {
            scaleX = (float) Math.abs(Math.cos(Math.toRadians(pose.rotY()))) * pose.scale();
            scaleY = (float) Math.abs(Math.cos(Math.toRadians(pose.rotX()))) * pose.scale();
            rotZ = pose.rotZ();
        }
        // A pose seen almost edge-on in both axes is skipped. A squash of only one axis still
        // draws, as a thin sliver.
        if (Math.abs(scaleX) < 0.06f && Math.abs(scaleY) < 0.06f) return;
        icon(context, icon, x, y, hand * perspective, scaleX, scaleY, rotZ, 0xFFFFFFFF);
    }

    /**
     * Draws the clockwork style: a clock face between the hands, with the main hand as the minute
     * hand and the off-hand as the hour hand.
     */
    private void clock(final ScreenContext context, final float p, final float cx, final float cy,
                       final float h, final float span, final float vspan) {
        final ScreenCanvas canvas = context.canvas();
        final float dim = PairTricks.clockHeld(p);
        final float face = PairTricks.clockFace(p);
        final float flash = PairTricks.twelveFlash(p);
        final float handLen = h * 0.40f;
        final float clockRadius = h * 0.43f;

        // Face between the hands: 60 ticks, hour and quarter marks larger, twelve o'clock warm-gold on flash.
        if (face > 0.01f) {
            for (int i = 0; i < 60; i++) {
                final boolean hour = i % 5 == 0;
                final boolean quarter = i % 15 == 0;
                final double a = Math.toRadians(6 * i);
                final float size = quarter ? 2.5f : hour ? 1.8f : 0.8f;
                // Flash raises the tick alpha by up to 60%, and argb() clamps the result to 1.
                final float alpha = (quarter ? 0.85f : hour ? 0.6f : 0.25f) * face * (1f + 0.6f * flash);
                // Only tick 0, the twelve o'clock mark, changes colour while flash > 0. All other
                // ticks keep the cyan tint.
                final int col = (i == 0 && flash > 0f) ? argb(alpha, 1f, 0.88f, 0.55f) : argb(alpha, 0.55f, 1f, 0.95f);
                canvas.submitRelativeRect(
                        cx + clockRadius * (float) Math.sin(a) - size / 2f,
                        cy - clockRadius * (float) Math.cos(a) - size / 2f, size, size, col);
            }
        }

        // The order is right hand (side 1) first, then left (side -1). The loop ends once side
        // reaches -3.
        for (int side = 1; side >= -1; side -= 2) {
            final boolean main = side == 1;
            // Only the off-hand pose is mirrored here. The dragon pair below uses its off pose
            // unmirrored and mirrors it through side instead.
            final DrawPose pose = main ? AkimboStyle.CLOCKWORK.mainAt(p) : AkimboStyle.CLOCKWORK.offAt(p).mirrored();
            final float x = cx + (side * HANDS_APART + pose.x()) * span;
            final float y = cy - pose.y() * vspan;
            final float angle = main ? PairTricks.minuteAngle(p) : PairTricks.hourAngle(p);
            // The off-hand shrinks into the shorter hour hand while the clock is held.
            final float local = main ? 1f : 1f - 0.27999997f * dim;
            final double a = Math.toRadians(angle);
            // Each hand glides from its pose to its place on the dial while the clock is held.
            final float clx = cx + 0.35f * handLen * local * (float) Math.sin(a);
            final float cly = cy - 0.35f * handLen * local * (float) Math.cos(a);
            final float toX = x + (clx - x) * dim;
            final float toY = y + (cly - y) * dim;
            // Signed shortest turn from the icon's 45° rest angle to the dial angle.
            final float rotZ = (((45f - angle) % 360f + 540f) % 360f - 180f) * dim;
            icon(context, main ? RIGHT : LEFT, toX, toY,
                    handLen * local, 1f, 1f, rotZ, 0xFFFFFFFF);
        }
    }

    /**
     * Projects a pose as seen from the front, with the icon tilted 20°: returns
     * {@code [screenRotZ, heightScale]} — the degrees to spin the icon about its center, and the
     * 0..1 scale of its height.
     */
    private static float[] seenFromFront(final DrawPose pose) {
        final double tilt = Math.toRadians(20);
        final double tx = 0;
        final double ty = Math.cos(tilt);
        final double tz = Math.sin(tilt);
        // The pose rotations in the order Rz(rotZ), then Rx(rotX), then Ry(rotY).
        final double rz = Math.toRadians(pose.rotZ());
        final double qx = tx * Math.cos(rz) - ty * Math.sin(rz);
        final double qy = tx * Math.sin(rz) + ty * Math.cos(rz);
        final double rx = Math.toRadians(pose.rotX());
        final double py = qy * Math.cos(rx) - tz * Math.sin(rx);
        final double pz = qy * Math.sin(rx) + tz * Math.cos(rx);
        final double ry = Math.toRadians(pose.rotY());
        final double px = qx * Math.cos(ry) + pz * Math.sin(ry);
        // The tilt vector starts with length 1 and a projected length of cos(20°). Dividing by
        // cos(tilt) maps the untilted pose to exactly 1, and the min caps any rotation that
        // lengthens the projection.
        final float edge = (float) Math.min(1, Math.hypot(px, py) / Math.cos(tilt));
        // atan2(-px, py) is zero when the projected tip points straight up and positive when it
        // leans left, which matches the negated rotateZ in icon().
        return new float[]{(float) Math.toDegrees(Math.atan2(-px, py)), edge};
    }

    /**
     * Draws the dragon pair: muzzle glows, golden fire-up icons, breath particles and steam.
     */
    private void dragon(final ScreenContext context, final float p, final float cx, final float cy,
                        final float fy, final float hand, final float span, final float vspan) {
        final ScreenCanvas canvas = context.canvas();
        // Fades the pair out between 0.64 and 0.69 and back in between 0.80 and 0.86.
        final float fade = DrawStyle.seg(p, 0.64f, 0.69f) * (1f - DrawStyle.seg(p, 0.80f, 0.86f));
        final float glow = DragonFire.glow(p) * (1f - fade);
        final float[] rgb = DragonFire.hue(glow);
        final float flicker = Math.min(1f, glow * 1.6f);
        final float flick = DragonFire.spin(p);
        // A spin of exactly 0 keeps the full width. Otherwise the width is floored at 0.08, so the
        // icon never collapses to an invisible line at 90°.
        final float flickSx = flick == 0f ? 1f : Math.max(0.08f, Math.abs((float) Math.cos(Math.toRadians(flick))));
        final float breath = DragonFire.breath(p);

        for (int side = 1; side >= -1; side -= 2) {
            final boolean right = side == 1;
            final DrawPose pose = right ? AkimboStyle.DRAGON.mainAt(p) : AkimboStyle.DRAGON.offAt(p);
            final float x = cx + side * (HANDS_APART + pose.x() + 0.20f) * span;
            final float y = cy - 2f - (pose.y() - 0.02f) * vspan * 0.7f;
            // Muzzle point, offset outward and up from the hand.
            final float mx = x + side * hand * 0.14f;
            final float my = y - hand * 0.16f;

            // Three stacked translucent discs form the muzzle glow.
            if (glow > 0f) {
                final float base = hand * (0.3f + 0.2f * glow);
                for (int i = 0; i < 3; i++) {
                    final float r = base * (1f - i * 0.28f);
                    canvas.submitRelativeRoundedRect(mx - r, my - r, r * 2, r * 2,
                            argb(0.14f * glow, rgb[0], rgb[1], rgb[2]), RoundedData.builder().setRadius(r).build());
                }
            }
            // The plain icons cross-fade into the golden ones as the glow rises; hidden while faded out.
            if (fade < 0.98f) {
                final float rotZ = side * pose.rotZ() * 0.5f;
                icon(context, right ? RIGHT : LEFT, x, y, hand, flickSx, 1f, rotZ,
                        argb((1f - flicker) * (1f - fade), 1f, 1f, 1f));
                if (flicker > 0f) {
                    final int b = argb(flicker * (1f - fade), rgb[0], Math.min(1f, 0.1f + rgb[1] * 1.15f),
                            Math.min(1f, 0.05f + rgb[2] * 1.2f));
                    icon(context, right ? HOT_RIGHT : HOT_LEFT, x, y, hand, flickSx, 1f, rotZ, b);
                }
            }
            // Breath particles stream from the bottom center up to each muzzle.
            if (breath > 0f) {
                for (int i = 0; i < 9; i++) {
                    // Each particle position repeats 24 times per cycle. The i / 9 offsets spread
                    // the nine particles evenly, and the left hand lags by 0.05 so the two streams
                    // do not move in lockstep.
                    final float rush = ((p * 24f) + i / 9f + (right ? 0f : 0.05f)) % 1f;
                    // The sideways wobble fades as rush approaches 1, so each particle lands
                    // exactly on the muzzle.
                    final float x2 = cx + (mx - cx) * rush + (float) Math.sin(i * 2.3 + p * 60) * 2f * (1f - rush);
                    final float y2 = fy + (my - fy) * rush;
                    final float sz = 1.5f + 2f * rush;
                    final float a = breath;
                    // The colour moves from pale yellow to orange to dark red as a particle
                    // travels up, with alpha dropping from a to 0.6 × a.
                    final int c = rush < 0.3f ? argb(a, 1f, 0.95f, 0.6f)
                            : rush < 0.7f ? argb(a * 0.8f, 1f, 0.62f, 0.18f) : argb(a * 0.6f, 0.9f, 0.25f, 0.05f);
                    canvas.submitRelativeRect(x2 - sz / 2f, y2 - sz / 2f, sz, sz, c);
                }
            }
            // Steam rising from the ground below each hand.
            final float steam = DragonFire.steam(p);
            if (steam > 0f) {
                for (int i = 0; i < 4; i++) {
                    // Steam phase is anchored at p = 0.675, so the four puffs are spaced a quarter
                    // cycle apart from that point.
                    final float rise = (((p - 0.675f) * 3.2f) + i / 4f) % 1f;
                    final float sz = 2f + rise * 3f;
                    canvas.submitRelativeRect(x - 4f + i * 3 - sz / 2f, fy - 4f - rise * 24f - sz / 2f, sz, sz,
                            argb(0.7f * steam * (1f - rise), 0.95f, 0.95f, 0.97f));
                }
            }
        }
    }

    /** Draws a hand icon centered at (x, y), rotated and scaled about its center. */
    private void icon(final ScreenContext context, final Icon icon, final float x, final float y,
                      final float size, final float sx, final float sy, final float rotZ, final int argb) {
        // Push and pop bracket the transform so the next icon does not inherit this one's
        // translation, rotation or scale.
        context.pushStack();
        context.translate(x, y, 0f);
        // Callers pass rotZ as a counter-clockwise angle, and the sign flip here converts it for
        // rotateZ.
        context.rotateZ(-rotZ); // the rotation is applied negated
        context.scale(sx, sy, 1f);
        // Drawing at -size / 2 after translating to (x, y) makes the rotation and scaling pivot on
        // the icon's center.
        context.canvas().submitIcon(icon, -size / 2f, -size / 2f, size, size, false, argb);
        context.popStack();
    }

    private static int argb(final float a, final float r, final float g, final float b) {
        return (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(final float v) {
        // Values outside 0..1 are clamped before scaling. For example, 1.2 becomes 255 and -0.1
        // becomes 0, so no channel overflows into its neighbour.
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
    }
}
