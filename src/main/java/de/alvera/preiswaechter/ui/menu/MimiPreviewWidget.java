/*
 * Draws a small animated player figure from a skin texture, either as the whole body from the
 * front, the head alone, or the body from behind. The constructor cuts each body face out of the
 * 64×64 skin sheet once as sprite icons, and the chainable setters then choose the view and any
 * headwear, wings or ridden friend before rendering. On each frame renderWidget takes one of three
 * paths, each of which first sets the shared unit scale from the widget's inner bounds and then
 * places parts in layout units around a translated, gently rotated origin. The figure view can
 * instead hand drawing off to MimiPicture when a friend is being ridden.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.state.ScreenCanvas;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.friends.FriendSkins;
import de.alvera.preiswaechter.friends.Friends;
import de.alvera.preiswaechter.v1_21_11.FriendHatPicture;
import de.alvera.preiswaechter.v1_21_11.MimiPicture;

import java.util.function.Supplier;

@AutoWidget
public final class MimiPreviewWidget extends SimpleWidget {
    /**
     * Each icon is one face of the skin sheet: the first twelve are front faces and the *Back
     * fields the matching rear faces; overlay layers (hat, jacket, sleeves, pants) are drawn
     * slightly larger over their base part.
     */
    private final Icon head;
    private final Icon hat;
    private final Icon body;
    private final Icon jacket;
    private final Icon rightArm;
    private final Icon rightSleeve;
    private final Icon leftArm;
    private final Icon leftSleeve;
    private final Icon rightLeg;
    private final Icon rightPants;
    private final Icon leftLeg;
    private final Icon leftPants;
    private final Icon headBack;
    private final Icon hatBack;
    private final Icon bodyBack;
    private final Icon jacketBack;
    private final Icon rightArmBack;
    private final Icon rightSleeveBack;
    private final Icon leftArmBack;
    private final Icon leftSleeveBack;
    private final Icon rightLegBack;
    private final Icon rightPantsBack;
    private final Icon leftLegBack;
    private final Icon leftPantsBack;
    private final boolean flying;
    private final boolean dim;
    /**
     * Phase offset added to the clock so figures with different uuids or kinds do not animate in
     * step.
     */
    private final float seed;
    private enum View { FIGURE, HEAD, BACK }

    /**
     * Stays FIGURE unless headOnly() or fromBehind() is called; whichever of the two is called
     * last wins.
     */
    private View view = View.FIGURE;
    private FriendHatPicture.Picture headwear;
    private FriendHatPicture.Picture wings;
    /**
     * Pixels per layout unit; each render path sets it before any icon() call, because icon()
     * multiplies every coordinate by it.
     */
    private float unit = 1F;
    private Friends.Friend friend;
    private boolean moving;

    public MimiPreviewWidget(final FriendSkins skins, final String uuid, final FriendKind kind, final boolean dim) {
        // The texture is passed on as a supplier rather than resolved here; without skins every
        // part falls back to the default wide Steve skin.
        final Supplier<ResourceLocation> texture = () -> skins == null
                ? ResourceLocation.create("minecraft", "textures/entity/player/wide/steve.png")
                : skins.texture(uuid);
        final boolean slim = skins != null && skins.slim(uuid);
        // Slim skins have 3-pixel-wide arms and classic ones 4; this width feeds both the front
        // and the back arm offsets.
        final int arm = slim ? 3 : 4;
        // Arguments are u, v, width and height in skin pixels on the 64×64 sheet.
        head = part(texture, 8, 8, 8, 8);
        hat = part(texture, 40, 8, 8, 8);
        body = part(texture, 20, 20, 8, 12);
        jacket = part(texture, 20, 36, 8, 12);
        rightArm = part(texture, 44, 20, arm, 12);
        rightSleeve = part(texture, 44, 36, arm, 12);
        leftArm = part(texture, 36, 52, arm, 12);
        leftSleeve = part(texture, 52, 52, arm, 12);
        rightLeg = part(texture, 4, 20, 4, 12);
        rightPants = part(texture, 4, 36, 4, 12);
        leftLeg = part(texture, 20, 52, 4, 12);
        leftPants = part(texture, 4, 52, 4, 12);
        headBack = part(texture, 24, 8, 8, 8);
        hatBack = part(texture, 56, 8, 8, 8);
        bodyBack = part(texture, 32, 20, 8, 12);
        jacketBack = part(texture, 32, 36, 8, 12);
        // The back face of an arm lies one arm width plus the 4-pixel side depth to the right of
        // its front face, e.g. 44 + 4 + 4 = 52 for a wide arm.
        rightArmBack = part(texture, 44 + arm + 4, 20, arm, 12);
        rightSleeveBack = part(texture, 44 + arm + 4, 36, arm, 12);
        leftArmBack = part(texture, 36 + arm + 4, 52, arm, 12);
        leftSleeveBack = part(texture, 52 + arm + 4, 52, arm, 12);
        rightLegBack = part(texture, 12, 20, 4, 12);
        rightPantsBack = part(texture, 12, 36, 4, 12);
        leftLegBack = part(texture, 28, 52, 4, 12);
        leftPantsBack = part(texture, 12, 52, 4, 12);
        flying = kind.place() == FriendKind.Place.AIR;
        this.dim = dim;
        // hashCode() % 100 keeps the sign, so the uuid share lies between -99×0.37 and 99×0.37
        // before the kind's ordinal is added; a null uuid gives just the ordinal.
        seed = ((uuid == null ? 0 : uuid.hashCode() % 100) * 0.37F) + kind.ordinal();
    }

    public MimiPreviewWidget wearing(final FriendHatPicture.Picture headwear) {
        this.headwear = headwear;
        return this;
    }

    /**
     * Only the figure view uses these: a non-null friend lets renderFigure try MimiPicture first,
     * and moving is passed along to it.
     */
    public MimiPreviewWidget riding(final Friends.Friend friend, final boolean moving) {
        this.friend = friend;
        this.moving = moving;
        return this;
    }

    public MimiPreviewWidget headOnly() {
        view = View.HEAD;
        return this;
    }

    /** The figure seen from behind — the wings are drawn over it. */
    public MimiPreviewWidget fromBehind(final FriendHatPicture.Picture wings) {
        view = View.BACK;
        this.wings = wings;
        return this;
    }

    private static Icon part(final Supplier<ResourceLocation> texture, final int u, final int v, final int w, final int h) {
        return Icon.sprite(texture, u, v, w, h, 64, 64);
    }

    @Override
    public void renderWidget(final ScreenContext context) {
        // The base widget is rendered first, so the figure is drawn over it.
        super.renderWidget(context);
        switch (view) {
            case HEAD -> renderHead(context);
            case BACK -> renderBack(context);
            default -> renderFigure(context);
        }
    }

    private void renderFigure(final ScreenContext context) {
        final Bounds bounds = bounds();
        // The MimiPicture path is tried only when a friend is set, the preview is not dimmed and
        // MimiPicture.shows accepts the friend's kind; if submit returns false, drawing falls
        // through to the sprite figure below.
        if (friend != null && !dim && MimiPicture.shows(friend.kind())) {
            final int x1 = Math.round(bounds.getX(BoundsType.INNER));
            final int y1 = Math.round(bounds.getY(BoundsType.INNER));
            final int x2 = Math.round(x1 + bounds.getWidth(BoundsType.INNER));
            final int y2 = Math.round(y1 + bounds.getHeight(BoundsType.INNER));
            if (MimiPicture.submit(context.graphics(), x1, y1, x2, y2,
                    context.graphics().field_44659.method_70863(), friend, moving)) {
                return;
            }
        }
        final float w = bounds.getWidth(BoundsType.INNER);
        final float h = bounds.getHeight(BoundsType.INNER);
        final float left = bounds.getX(BoundsType.INNER);
        final float top = bounds.getY(BoundsType.INNER);
        // Layout height is 28 units, growing by headwear.above()×1.5 so a tall hat fits; a
        // 56-pixel-high box without headwear gives s = 2, and with above = 4 it gives 56 / 34 ≈
        // 1.65.
        final float height = 28F + (headwear == null ? 0F : headwear.above()) * 1.5F;
        final float s = h / height;
        unit = s;
        final float t = System.currentTimeMillis() / 1000F + seed;
        final float sway = (float) Math.sin(t * 2.2F) * 0.25F;
        // A flying figure bobs between 0.2 and 2.2 units above the ground; any other stays at 0.
        final float hover = flying ? (float) Math.sin(t * 1.6F) * 1.0F + 1.2F : 0F;
        final float cx = left + w / 2F;
        // The feet sit 2 units above the bottom edge, raised further by the hover.
        final float floor = top + h - 2F * s - hover * s;
        final int color = dim ? 0x66FFFFFF : 0xFFFFFFFF;
        // A soft shadow on the ground, drawn before the figure so the feet cover it.
        final ScreenCanvas shadow = context.canvas();
        // The shadow stays on the ground and narrows as the figure rises: at the top hover of 2.2
        // units its half-width drops from 5.5 to about 3.7 units.
        final float shW = (5.5F - hover * 0.8F) * s;
        shadow.submitRelativeRect(cx - shW, top + h - 2.2F * s, shW * 2F, 0.9F * s,
                dim ? 0x18000000 : 0x40000000);
        // The whole figure leans as one in a slow sway.
        context.pushStack();
        // Coordinates below are in units with the origin between the feet and negative y pointing
        // up, so the legs fill -5 to 0, the body -12 to -5 and the head sits 12 units above the
        // body's top.
        context.translate(cx, floor, 0F);
        context.rotateZ((float) Math.sin(t * 0.9F) * 3F);
        final float leg = 3.5F;
        // When flying, the two legs shift in opposite directions by up to 0.4 units; the arms
        // below swing against each other the same way.
        final float calves = flying ? (float) Math.sin(t * 2.0F) * 0.4F : 0F;
        icon(context, rightLeg, -leg, -5F + calves, leg, 5F, color);
        // Each overlay is drawn right after its base part and 0.25 units larger on each side, so
        // it covers it.
        icon(context, rightPants, -leg - 0.25F, -5.25F + calves, leg + 0.5F, 5.5F, color);
        icon(context, leftLeg, 0F, -5F - calves, leg, 5F, color);
        icon(context, leftPants, -0.25F, -5.25F - calves, leg + 0.5F, 5.5F, color);
        final float up = -12F + sway * 0.3F;
        icon(context, body, -3.5F, up, 7F, 7F, color);
        icon(context, jacket, -3.75F, up - 0.25F, 7.5F, 7.5F, color);
        final float arm = 3.2F;
        final float swing = (float) Math.sin(t * 1.3F) * 0.4F;
        icon(context, rightArm, -3.5F - arm, up + swing, arm, 7.5F, color);
        icon(context, rightSleeve, -3.75F - arm, up - 0.25F + swing, arm + 0.5F, 8F, color);
        icon(context, leftArm, 3.5F, up - swing, arm, 7.5F, color);
        icon(context, leftSleeve, 3.25F, up - 0.25F - swing, arm + 0.5F, 8F, color);
        headAt(context, up - 12F + sway, color);
        context.popStack();
    }

    private void headAt(final ScreenContext context, final float up, final int color) {
        // The head is 12 units for 8 skin pixels, which is why headwear offsets in skin pixels are
        // scaled by 1.5.
        icon(context, head, -6F, up, 12F, 12F, color);
        icon(context, hat, -6.75F, up - 0.75F, 13.5F, 13.5F, color);
        // Headwear is placed relative to the head, scaled like it.
        final FriendHatPicture.Picture hat = headwear;
        if (hat != null) {
            // top is measured from the bottom of the head, which ends at up + 8×1.5; top = -10
            // places the headwear 3 units above the head's top edge.
            icon(context, hat.icon(), hat.left() * 1.5F, up + (hat.top() + 8F) * 1.5F,
                    hat.size() * 1.5F, hat.size() * 1.5F, color);
        }
    }

    /** The head from the front, fitted in the widget and facing the viewer. */
    private void renderHead(final ScreenContext context) {
        final Bounds bounds = bounds();
        final float w = bounds.getWidth(BoundsType.INNER);
        final float h = bounds.getHeight(BoundsType.INNER);
        final float left = bounds.getX(BoundsType.INNER);
        final float top = bounds.getY(BoundsType.INNER);
        // A hat reaching far above, or far out to the side, would otherwise be
        // cropped by the panel.
        final FriendHatPicture.Picture head = this.headwear;
        // Room is kept for at least 4 pixels above and 6 to each side even without headwear.
        final float above = Math.max(4F, head == null ? 0F : head.above());
        final float wide = Math.max(6F, head == null ? 0F : head.wide());
        // The scale fits both the height (8 head pixels, the space above and a 2-pixel margin) and
        // the width (twice wide plus 2) at 1.5 units per pixel; without headwear both divisors are
        // 21, so a 60×60 box gives s ≈ 2.86.
        final float s = Math.min(h / Math.max((8F + above + 2F) * 1.5F, 1F), w / ((wide * 2F + 2F) * 1.5F));
        unit = s;
        final float t = System.currentTimeMillis() / 1000F + seed;
        final int color = dim ? 0x66FFFFFF : 0xFFFFFFFF;
        final float cx = left + w / 2F;
        // Moves the origin down by half the height of head plus headwear; since that span ends at
        // the origin, it is centred vertically, using the unclamped above.
        final float cy = top + h / 2F + (8F + (head == null ? 0F : head.above())) * 1.5F * s / 2F;
        context.pushStack();
        context.translate(cx, cy, 0F);
        context.rotateZ((float) Math.sin(t * 0.9F) * 2F);
        // The head is drawn from -12 to 0 units, ending at the origin.
        headAt(context, -12F, color);
        context.popStack();
    }

    /** The figure from behind, feet first, with the wings spread over it. */
    private void renderBack(final ScreenContext context) {
        final Bounds bounds = bounds();
        final float w = bounds.getWidth(BoundsType.INNER);
        final float h = bounds.getHeight(BoundsType.INNER);
        final float left = bounds.getX(BoundsType.INNER);
        final float top = bounds.getY(BoundsType.INNER);
        // Fits 28 units of height and 32 of width; the figure itself spans 24 units from feet to
        // the top of the head.
        final float s = Math.min(h / 28F, w / 32F);
        unit = s;
        final float t = System.currentTimeMillis() / 1000F + seed;
        final int color = dim ? 0x66FFFFFF : 0xFFFFFFFF;
        final float cx = left + w / 2F;
        // The feet sit 12 units below the centre and the figure reaches up to -24, so it is
        // centred vertically.
        final float floor = top + h / 2F + 12F * s;
        context.pushStack();
        context.translate(cx, floor, 0F);
        context.rotateZ((float) Math.sin(t * 0.9F) * 2F);
        final float leg = 3.5F;
        // Seen from behind, left and right swap, so the left leg and arm go on the viewer's left
        // at negative x; only the lean animates here, with no sway, hover or swing.
        icon(context, leftLegBack, -leg, -5F, leg, 5F, color);
        icon(context, leftPantsBack, -leg - 0.25F, -5.25F, leg + 0.5F, 5.5F, color);
        icon(context, rightLegBack, 0F, -5F, leg, 5F, color);
        icon(context, rightPantsBack, -0.25F, -5.25F, leg + 0.5F, 5.5F, color);
        final float up = -12F;
        icon(context, bodyBack, -3.5F, up, 7F, 7F, color);
        icon(context, jacketBack, -3.75F, up - 0.25F, 7.5F, 7.5F, color);
        final float arm = 3.2F;
        icon(context, leftArmBack, -3.5F - arm, up, arm, 7.5F, color);
        icon(context, leftSleeveBack, -3.75F - arm, up - 0.25F, arm + 0.5F, 8F, color);
        icon(context, rightArmBack, 3.5F, up, arm, 7.5F, color);
        icon(context, rightSleeveBack, 3.25F, up - 0.25F, arm + 0.5F, 8F, color);
        icon(context, headBack, -6F, up - 12F, 12F, 12F, color);
        icon(context, hatBack, -6.75F, up - 0.75F - 12F, 13.5F, 13.5F, color);
        // The wings are drawn last, over the rest of the figure.
        final FriendHatPicture.Picture wings = this.wings;
        if (wings != null) {
            // Wing offsets are in units relative to the top of the body and, unlike headwear, are
            // not scaled by 1.5.
            icon(context, wings.icon(), wings.left(), up + wings.top(), wings.size(), wings.size(), color);
        }
        context.popStack();
    }

    private void icon(final ScreenContext context, final Icon icon, final float x, final float y, final float w, final float h, final int color) {
        // Positions and sizes are multiplied by the current unit, turning layout units into pixels
        // relative to the translated origin.
        context.canvas().submitIcon(icon, x * unit, y * unit, w * unit, h * unit, false, color);
    }
}
