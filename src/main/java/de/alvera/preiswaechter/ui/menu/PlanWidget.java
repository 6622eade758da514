package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanScreen;

/** Das 3D-Bild des Bauplans.
 *  <p>
 *  Ziehen dreht, rechts ziehen oder Strg plus Ziehen schiebt, Strg plus
 *  Rädchen zoomt; ein Klick sucht den Block unter dem Mauszeiger, ein
 *  Ziehen ist keiner. */
@AutoWidget
public final class PlanWidget extends SimpleWidget {

    /** Mausbewegung in Pixeln, ab der ein Druck ein Ziehen ist. */
    private static final float CLICK = 3f;

    /**
     * engaged outlives the press: after a click in the picture the wheel zooms without Ctrl until
     * the pointer leaves and no button is held.
     */
    private boolean pressed, panning, engaged, moved;
    private float pressX, pressY, lastX, lastY;

    @Override
    public void renderWidget(ScreenContext context) {
        super.renderWidget(context);
        Bounds bounds = bounds();
        int x = Math.round(bounds.getX(BoundsType.INNER));
        int y = Math.round(bounds.getY(BoundsType.INNER));
        int right = Math.round(x + bounds.getWidth(BoundsType.INNER));
        int bottom = Math.round(y + bounds.getHeight(BoundsType.INNER));

        // Das Mausrad gehört dem Bild nur, solange der Zeiger darauf ist
        // oder eine Taste gehalten wird.
        if (!isHovered() && !pressed) engaged = false;

        PlanScreen.draw(context.graphics(), x, y, right, bottom,
                context.graphics().field_44659.method_70863());
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        // Mittlere und rechte Taste schieben, ebenso Strg mit der linken.
        if (button <= 2 && isVisible() && bounds().isInRectangle(mouseX, mouseY)) {
            engaged = true;
            // Decided once at press time; pressing Ctrl later does not turn a rotation into a pan.
            panning = button != 0 || PlanScreen.zoomKey();
            pressed = engaged = true;
            moved = false;
            pressX = mouseX;
            pressY = mouseY;
            lastX = mouseX;
            lastY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(float mouseX, float mouseY, int button) {
        if (!pressed) return super.mouseDragged(mouseX, mouseY, button);
        // Once past the 3-pixel threshold, moved stays set until the next press, so returning near
        // the start point still counts as a drag.
        if (Math.abs(mouseX - pressX) > CLICK || Math.abs(mouseY - pressY) > CLICK) moved = true;
        if (moved && panning) {
            var bounds = bounds();
            // Deltas are taken from the previous event, not from the press point, so each step
            // moves only by the newest change.
            PlanScreen.pan(mouseX - lastX, mouseY - lastY,
                    Math.round(bounds.getWidth(BoundsType.INNER)),
                    Math.round(bounds.getHeight(BoundsType.INNER)));
        } else if (moved) PlanScreen.turn(mouseX - lastX, mouseY - lastY);
        lastX = mouseX;
        lastY = mouseY;
        return true;
    }

    /** Ein reiner Klick wählt den Block unter dem Mauszeiger. */
    @Override
    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        if (!pressed) return super.mouseReleased(mouseX, mouseY, button);
        pressed = false;
        // A panning press never picks, even without movement; only an unmoved left press without
        // Ctrl selects a block.
        if (!moved && !panning) {
            var bounds = bounds();
            // The pick position is made relative to the picture's inner top-left corner.
            PlanScreen.pick(mouseX - bounds.getX(BoundsType.INNER),
                    mouseY - bounds.getY(BoundsType.INNER),
                    Math.round(bounds.getWidth(BoundsType.INNER)),
                    Math.round(bounds.getHeight(BoundsType.INNER)));
        }
        return true;
    }

    /** Zoomt, wenn das Bild angeklickt wurde oder Strg gehalten wird. */
    @Override
    public boolean mouseScrolled(float mouseX, float mouseY, float amount) {
        // The wheel zooms only inside the picture and only when engaged or Ctrl is held; otherwise
        // the list can scroll normally.
        if (!(engaged || PlanScreen.zoomKey()) || !isVisible() || !bounds().isInRectangle(mouseX, mouseY))
            return super.mouseScrolled(mouseX, mouseY, amount);
        PlanScreen.zoom(amount);
        return true;
    }
}
