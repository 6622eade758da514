/*
 * Stores a widget rectangle with four padding values and returns either the full box or the padded
 * content box, depending on the BoundsType asked for. Only INNER changes a result, so MIDDLE and
 * OUTER both give the raw rectangle.
 */
package de.alvera.labyshim.client.gui.screen.widget.attributes.bounds;

public final class Bounds {

    private float x;
    private float y;
    private float width;
    private float height;
    /**
     * Indexed top, right, bottom, left, as the INNER getters read it.
     */
    private final float[] padding = new float[4];

    public void set(float x, float y, float width, float height, float[] padding) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Copies exactly four entries, so the caller may reuse its array afterwards; a shorter
        // array throws.
        System.arraycopy(padding, 0, this.padding, 0, 4);
    }

    public float getX(BoundsType type) {
        return type == BoundsType.INNER ? x + padding[3] : x;
    }

    public float getY(BoundsType type) {
        return type == BoundsType.INNER ? y + padding[0] : y;
    }

    public float getWidth(BoundsType type) {
        // Example: width 100 with left 4 and right 6 gives 90; padding wider than the box yields
        // 0, never a negative width.
        return type == BoundsType.INNER ? Math.max(0f, width - padding[1] - padding[3]) : width;
    }

    public float getHeight(BoundsType type) {
        return type == BoundsType.INNER ? Math.max(0f, height - padding[0] - padding[2]) : height;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public float getMaxX() { return x + width; }
    public float getMaxY() { return y + height; }

    public boolean isInRectangle(float mouseX, float mouseY) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

}
