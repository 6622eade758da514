// Stand-in for Minecraft 1.21.11's class_4185 (client/gui/widget/ButtonWidget): plain, called members only.
package net.minecraft;

/** A button: calls its press action when pressed. */
public class class_4185 extends class_4264 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); } // builder

    @Override
    public void method_25306(class_11907 input) { onPress.onPress(this); } // onPress

    /** What a button does when pressed. */
    @FunctionalInterface
    public static interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builds a button. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x, y, width = 150, height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) { // dimensions
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) { this.tooltip = tooltip; return this; } // tooltip

        public class_4185 method_46431() { // build
            class_4185 button = new class_4185(x, y, width, height, message, onPress);
            button.method_47400(tooltip);
            return button;
        }
    }
}
