/*
 * Derives block heights for each picture column from its shades. FLAT leaves all zeros; otherwise
 * shade 2 steps +1, shade 0 steps -1, and other or transparent pixels step 0, and classic sums
 * each column. Rows are offset by one, with index 0 as the start the first row steps from.
 */
package de.alvera.preiswaechter.mapart;

public final class MapArtHeights {
    public enum Style {
        FLAT("2D"),
        CLASSIC("3D");

        private final String label;

        Style(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public boolean stairs() {
            return this != FLAT;
        }
    }

    private MapArtHeights() {}

    public static int[][] of(MapArtConverter.Picture picture, Style style) {
        int width = picture.width();
        int height = picture.height();
        int[][] heights = new int[width][height + 1];
        if (style == Style.FLAT) {
            return heights;
        }
        int[] column = new int[height + 1];
        for (int x = 0; x < width; x++) {
            for (int y = 1; y <= height; y++) {
                column[y] = picture.color(x, y - 1) == 0 ? 0 : switch (picture.shade(x, y - 1)) {
                    case 2 -> 1;
                    case 0 -> -1;
                    default -> 0;
                };
            }
            heights[x] = classic(column);
        }
        return heights;
    }

    /**
     * Running sum shifted so the lowest value is 0, with steps[0] ignored: steps 0, 1, 1, -1, -1,
     * -1 sum to 0, 1, 2, 1, 0, -1 and become 1, 2, 3, 2, 1, 0.
     */
    static int[] classic(int[] steps) {
        int[] result = new int[steps.length];
        int minimum = 0;
        for (int i = 1; i < steps.length; i++) {
            result[i] = result[i - 1] + steps[i];
            minimum = Math.min(minimum, result[i]);
        }
        for (int i = 0; i < result.length; i++) {
            result[i] -= minimum;
        }
        return result;
    }
}
