/*
 * Draws an emote on a figure wearing the local player's outfit, building an Emotes.Active on each
 * render that tells CosmeticPreview which moment of the emote to show. A small figure shows a
 * still frame at the emote's pictureTime and plays from the start only while hovered. The big
 * figure always plays and restarts non-looping emotes after a short pause. Big figures share a
 * static angle and tilt with the static face and turn helpers. These are reset to the emote's view
 * whenever the shown emote changes, which is tracked in static turnedFor. Each draw is preceded by
 * CosmeticPreview.emoteNext and undone in a finally block.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.emotes.Emotes;
import de.alvera.preiswaechter.v1_21_11.CosmeticPreview;

import java.util.function.Supplier;

import net.minecraft.class_310;

/**
 * Ein Emote als Figur im eigenen Outfit.
 * <p>
 * Klein zeigt sie ein Standbild und spielt nur beim Hovern; groß spielt sie
 * immer und lässt sich mit der Maus drehen.
 */
@AutoWidget
public final class EmoteFigureWidget extends SimpleWidget {

    /**
     * Read only by big figures; small ones always use emote.view() and a tilt of -6.
     */
    private static float angle = -25F;
    private static float pitch = -6F;


    private final Supplier<Emote> emote;
    /**
     * Selects the big mode: it always plays, can be turned and dragged, and keeps the back slot of
     * the outfit.
     */
    private final boolean big;

    /** Für welches Emote die große Figur zuletzt ausgerichtet wurde */
    private static Emote turnedFor;
    /** Das zuletzt gezeigte Emote */
    private Emote shown;
    /**
     * Start time in milliseconds of the current playback; 0 means playback has not started and the
     * still frame is shown.
     */
    private long since;

    private boolean dragging;
    private float   dragX;
    private float   dragY;
    private float   dragAngle;
    private float   dragPitch;

    EmoteFigureWidget(Supplier<Emote> emote, boolean big) {
        this.emote = emote;
        this.big = big;
    }


    /** Dreht auf einen festen Blick und setzt die Neigung zurück. */
    static void face(float value) {
        angle = value;
        pitch = -6F;
    }

    /** Dreht die Figur um den angegebenen Winkel. */
    static void turn(float delta) {
        // Same wrapping as in CosmeticPreviewWidget. Example: an angle of 170 turned by 45 gives
        // 215, which becomes -145.
        float degrees = (angle + delta) % 360F;
        if (degrees > 180F) degrees -= 360F;
        else if (degrees < -180F) degrees += 360F;
        angle = degrees;
    }

    @Override
    public void renderWidget(ScreenContext context) {
        super.renderWidget(context);

        Emote emote = this.emote.get();
        class_310 client = class_310.method_1551();
        // Without an emote, or while client.field_1724 is null, nothing is drawn and the timing
        // state stays as it was.
        if (emote == null || client.field_1724 == null) return;

        long now = System.currentTimeMillis();
        boolean playing = this.big || this.isHovered();
        /* Ein neues Emote oder das Ende des Hoverns setzt die Startzeit zurück. */
        if (emote != this.shown || (!playing && this.since != 0L)) {
            // When a new emote arrives while not playing, since becomes 0, so hovering later
            // starts it from the beginning.
            this.shown = emote;
            this.since = playing ? now : 0L;
        }

        Emotes.Active active;
        if (playing) {
            // The first hovered render sets the start to now, so hovering always plays from the
            // first frame.
            if (this.since == 0L)
                this.since = now;
            // Playback length in ms is length() times 1000 divided by Emotes.speed(). Example:
            // length 2 at speed 1 gives 2000.
            long played = (long) (emote.length() * 1000F / Emotes.speed());
            long gap = 700L;
            // Non-looping emotes restart after their length plus a 700 ms pause; for example,
            // after 2700 ms in the case above. Looping emotes keep running from their first start.
            if (!emote.loops() && now - this.since > played + gap)
                this.since = now;
            active = new Emotes.Active(emote, this.since, 0L, 0D, 0D, 0D, now);
        } else {
            long picture = (long) (emote.pictureTime() * 1000F / Emotes.speed());
            // The start is placed so that exactly pictureTime has elapsed, which gives a fixed
            // frame. Example: pictureTime 0.5 at speed 1 puts the start 500 ms before now.
            active = new Emotes.Active(emote, now - picture, 0L, 0D, 0D, 0D, now);
        }

        Bounds bounds = this.bounds();
        int left = Math.round(bounds.getX(BoundsType.INNER));
        int top = Math.round(bounds.getY(BoundsType.INNER));
        int right = Math.round(left + bounds.getWidth(BoundsType.INNER));
        int bottom = Math.round(top + bounds.getHeight(BoundsType.INNER));

        // Compared by identity. Only when the picked emote changes do the shared angle and tilt
        // jump back to its view, so turning by hand survives later renders of the same emote.
        if (this.big && EmoteFigureWidget.turnedFor != emote) {
            EmoteFigureWidget.turnedFor = emote;
            EmoteFigureWidget.angle = emote.view();
            EmoteFigureWidget.pitch = -6F;
        }
        // Small figures ignore the shared rotation and always face emote.view().
        float yaw = this.big ? EmoteFigureWidget.angle : emote.view();
        float tilt = this.big ? EmoteFigureWidget.pitch : -6F;

        /* Das Emote gilt nur für das nächste Zeichnen und wird danach wieder gelöst. */
        CosmeticPreview.emoteNext(active, emote.middle());
        // Looks up the outfit for client.field_1724.method_5667(); it may be null, which the next
        // line allows for.
        Outfit outfit = Cosmetics.outfit(client.field_1724.method_5667(), true);
        /* Die kleine Figur zeigt das Outfit ohne den Rücken-Slot. */
        if (!this.big && outfit != null) outfit = outfit.without(Cosmetic.Slot.BACK);
        try {
            // Both trailing flags are false here, unlike the outfit preview, which passes its
            // shared flags.
            CosmeticPreview.draw(
                    context.graphics(), left, top, right, bottom,
                    yaw, tilt, context.getTickDelta(), outfit, false, false
            );
        } finally {
            // Runs even if draw throws, so no emote is left queued for the next preview draw.
            CosmeticPreview.emoteNext(null, -1F);
        }
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        // Only the big figure can be dragged; small figures pass clicks on so their tile can
        // handle them.
        if (this.big && button == 0 && this.isVisible() && this.bounds().isInRectangle(mouseX, mouseY)) {
            this.dragging = true;
            this.dragX = mouseX;
            this.dragY = mouseY;
            this.dragAngle = angle;
            this.dragPitch = pitch;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Dreht und kippt relativ zur Position beim Drücken. */
    @Override
    public boolean mouseDragged(float mouseX, float mouseY, int button) {
        if (this.dragging) {
            // Same rates and range as the outfit preview. Example: with dragAngle -25 and 50 px to
            // the right, the angle becomes -105; with 100 px down from -6, the tilt is clamped to
            // 80.
            float degrees = (this.dragAngle - (mouseX - this.dragX) * 1.6F) % 360F;
            angle = degrees > 180F ? degrees - 360F : degrees < -180F ? degrees + 360F : degrees;
            pitch = Math.max(-60F, Math.min(80F, this.dragPitch + (mouseY - this.dragY) * 1.2F));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        boolean dragging = this.dragging;
        this.dragging = false;
        // A release that ends a drag counts as handled.
        return super.mouseReleased(mouseX, mouseY, button) || dragging;
    }
}
