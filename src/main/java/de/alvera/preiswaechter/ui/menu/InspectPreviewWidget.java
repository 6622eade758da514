package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.state.RoundedData;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.preiswaechter.draw.DrawPose;
import de.alvera.preiswaechter.draw.HandGrip;
import de.alvera.preiswaechter.draw.HeldPose;
import de.alvera.preiswaechter.draw.InspectStyle;

/**
 * Vorschau einer Inspect-Animation im Menü. Das GUI hat keine Spielerfigur, also wird ein Diamantschwert
 * gezeichnet und darunter eine angedeutete Hand, die dem Griff folgt.
 */
@AutoWidget
public final class InspectPreviewWidget extends SimpleWidget {

    /** Pause zwischen zwei Durchläufen der Animation. */
    private static final long PAUSE_MS = 700L;

    /** Der gezeigte Stil; {@link InspectStyle#RANDOM} wechselt reihum durch die spielbaren Stile. */
    private final InspectStyle style;

    public InspectPreviewWidget(InspectStyle style) {
        this.style = style;
    }

    private static final Icon TOOL = Icon.texture(ResourceLocation.create("minecraft", "textures/item/diamond_sword.png"));

    private static final int SKIN = 0xFFD9A57E;
    private static final int SLEEVE = 0xFF3A7FA8;

    @Override
    public void renderWidget(ScreenContext context) {
        super.renderWidget(context);
        long time = System.currentTimeMillis();
        // Die Zufalls-Kachel zeigt reihum alle spielbaren Stile.
        InspectStyle shown = style;
        if (style == InspectStyle.RANDOM) {
            InspectStyle[] playable = InspectStyle.playable();
            // Switches to the next playable style every 3900 ms, based on wall-clock time, so all
            // tiles stay in step.
            shown = playable[(int) (time / 3900L % playable.length)];
        }
        int cycle = shown.millis();
        // Each loop lasts the style's duration plus PAUSE_MS. During the pause the phase is capped
        // at 1, so the last pose holds. For example, with 1000 ms the loop is 1700 ms, and at 1350
        // ms the phase stays 1.
        float phase = Math.min(1.0f, (float) (time % (cycle + PAUSE_MS)) / cycle);
        HeldPose pose = shown.itemAt(phase);
        HandGrip grip = shown.handAt(phase);
        DrawPose hands = shown.handsAt(phase);

        Bounds bounds = bounds();
        float width = bounds.getWidth(BoundsType.INNER);
        float height = bounds.getHeight(BoundsType.INNER);
        float left = bounds.getX(BoundsType.INNER);
        float top = bounds.getY(BoundsType.INNER);

        float size = height * 0.62f;
        float anchorX = left + width * 0.74f;
        float anchorY = top + height * 0.86f;
        float x = anchorX + (pose.x() + hands.x()) * width * 0.6f;
        float y = anchorY - (pose.y() + hands.y()) * height * 0.8f;

        // Die Hand löst sich je nach Griff zur Ruheposition hin und taucht nach unten weg, solange sie nicht gezeigt wird.
        HeldPose rest = InspectStyle.holding();
        float restX = anchorX + rest.x() * width * 0.6f;
        float restY = anchorY - rest.y() * height * 0.8f;
        // A grip.free() of 0 keeps the hand on the sword and 1 puts it at the rest pose. When
        // shown() is lower, the hand is pushed down by up to half the widget height.
        float handX = x + (restX - x) * grip.free();
        float handY = y + (restY - y) * grip.free() + (1.0f - grip.shown()) * height * 0.5f;
        hand(context, handX, handY, size, grip.shown());

        // Beim Drehen schrumpft das Schwert, weil man auf seine Schmalseite schaut.
        float flatX = Math.max(0.08f, (float) Math.abs(Math.cos(Math.toRadians(pose.roll()))));
        float flatY = Math.max(0.08f, (float) Math.abs(Math.cos(Math.toRadians(pose.rotX()))));
        // Drehung in der Bildebene aus Gier relativ zur Haltepose sowie Rollen von Item und Händen.
        float spin = -90.0f * (pose.rotY() / rest.rotY())
                - pose.rotZ()
                - hands.rotZ();

        // Pushing the stack first keeps translate, rotate and scale confined to the sword;
        // popStack restores the matrix for later drawing.
        context.pushStack();
        context.translate(x, y, 0.0f);
        context.rotateZ(spin);
        context.scale(flatX, flatY, 1.0f);

        // The offsets place the grip slightly right of and at the bottom of the icon at the
        // rotation origin, so the sword turns around the hand.
        context.canvas().submitIcon(TOOL, -size * 0.15f, -size * 0.85f, size, size, false, -1);
        context.popStack();
    }

    /**
     * Zeichnet Ärmel und Hand vom unteren Rand herein; bei kaum sichtbarem Griff oder unterhalb des Widgets
     * wird nichts gezeichnet.
     */
    private void hand(ScreenContext context, float x, float y, float size, float drawn) {
        if (drawn <= 0.02f) {
            return;
        }
        float width = size * 0.3f;
        float knuckle = size * 0.26f;
        float bottom = bounds().getY(BoundsType.INNER) + bounds().getHeight(BoundsType.INNER);
        if (y > bottom) {
            return;
        }
        // Erst der Ärmel, der bis an den unteren Rand läuft.
        context.canvas().submitRelativeRoundedRect(x - width * 0.5f, y + knuckle * 0.7f, width,
                Math.max(0, bottom - y - knuckle * 0.7f), SLEEVE, RoundedData.builder().setRadius(width * 0.2f).build());
        // Die Hand sitzt darüber.
        context.canvas().submitRelativeRoundedRect(x - width * 0.55f, y - knuckle * 0.3f, width * 1.1f, knuckle,
                SKIN, RoundedData.builder().setRadius(width * 0.3f).build());
    }
}
