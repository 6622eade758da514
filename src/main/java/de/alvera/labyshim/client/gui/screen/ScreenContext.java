package de.alvera.labyshim.client.gui.screen;

import de.alvera.labyshim.client.gui.screen.state.ScreenCanvas;

import net.minecraft.class_332;

/**
 * Rendering-Kontext fuer das komponentenbasierte Screen-System. Hält das vanilla
 * {@link class_332} hinter einer {@link ScreenCanvas}-Fassade, sodass Screens
 * kein vanilla-Zeichen-Kontext-Typ anfassen muessen. Transformationen wirken auf
 * den Matrix-Stack des vanilla-Kontexts; die z-Komponente wird ignoriert.
 */
public final class ScreenContext {
    private final class_332 graphics;
    private final ScreenCanvas canvas;
    private final float mouseX;
    private final float mouseY;
    private final float partial;

    public ScreenContext(class_332 graphics, float mouseX, float mouseY, float partial) {
        this.graphics = graphics;
        this.canvas = new ScreenCanvas(graphics);
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partial = partial;
    }

    public class_332 graphics() { return this.graphics; }
    public ScreenCanvas canvas() { return this.canvas; }
    public float mouseX() { return this.mouseX; }
    public float mouseY() { return this.mouseY; }
    public float getTickDelta() { return this.partial; }

    /** Sichert die aktuelle Matrix auf den Matrix-Stack. */
    public void pushStack() {
        // Every push must be matched by popStack, or later drawing keeps this transform.
        this.graphics.method_51448().pushMatrix();
    }

    /** Stellt die zuletzt gesicherte Matrix wieder her. */
    public void popStack() {
        this.graphics.method_51448().popMatrix();
    }

    public void translate(float x, float y, float z) {
        // z is dropped because the vanilla matrix stack here is two-dimensional.
        this.graphics.method_51448().translate(x, y);
    }

    public void scale(float x, float y, float z) {
        this.graphics.method_51448().scale(x, y);
    }

    /** Rotation um die Bildschirmachse (z) in Grad. */
    public void rotateZ(float degrees) {
        // Degrees are converted because the stack rotates in radians.
        this.graphics.method_51448().rotate((float) Math.toRadians(degrees));
    }
}
