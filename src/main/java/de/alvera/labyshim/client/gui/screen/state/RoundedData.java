/*
 * Immutable rounding and border settings for one rectangle. They are assembled through the nested
 * Builder and read by ScreenCanvas.submitRect, which fills using the radius and adds a border only
 * when the width is above zero.
 */
package de.alvera.labyshim.client.gui.screen.state;

public final class RoundedData {

    private final float radius;
    private final float borderWidth;
    private final int borderColor;

    private RoundedData(float radius, float borderWidth, int borderColor) {
        this.radius = radius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public float radius() {
        return radius;
    }

    public float borderWidth() {
        return borderWidth;
    }

    public int borderColor() {
        return borderColor;
    }

    public static final class Builder {
        private float radius;
        private float borderWidth;
        private int borderColor;

        public Builder radius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Collapses four radii into one by keeping the largest, so radius(2, 8, 4, 6) stores 8;
         * the built value holds a single radius.
         */
        public Builder radius(float a, float b, float c, float d) {
            this.radius = Math.max(Math.max(a, b), Math.max(c, d));
            return this;
        }

        public Builder borderThickness(float borderWidth) {
            this.borderWidth = borderWidth;
            return this;
        }

        /**
         * Sets width and color together; later calls to borderThickness or borderColor overwrite
         * either part.
         */
        public Builder border(float borderWidth, int borderColor) {
            this.borderWidth = borderWidth;
            this.borderColor = borderColor;
            return this;
        }

        public Builder borderColor(int borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public Builder lowerEdgeSoftness(float softness) {
            return this;
        }

        public Builder upperEdgeSoftness(float softness) {
            return this;
        }

        /**
         * Fields never set stay 0, so a value built without a border call has borderWidth 0 and
         * gets no border drawn.
         */
        public RoundedData build() {
            return new RoundedData(radius, borderWidth, borderColor);
        }
    }
}
