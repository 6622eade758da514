// Stand-in for Minecraft 1.21.11's class_332 (client/gui/DrawContext): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * The GUI draw context. Nothing is drawn; the text it is asked to draw is kept in {@link #drawnText},
 * one entry per call (tooltips line by line), so that a screen or the HUD can be printed, and with its
 * place on the screen (after the matrix transform) in {@link #drawn}, so that it can be clicked.
 */
public class class_332 {
    public final List<String> drawnText = new ArrayList<>();
    public final List<Drawn> drawn = new ArrayList<>();
    /** The items drawn, by their id (e.g. minecraft:gold_ingot) and 16 px box, so that an icon can be clicked. */
    public final List<Drawn> drawnItems = new ArrayList<>();
    /** The rectangles filled, by their colour (ARGB in hex) and screen box, so that a mark over a slot can be printed. */
    public final List<Drawn> fills = new ArrayList<>();
    public final class_11246 field_59826; // state
    public final class_8214 field_44659 = new class_8214(); // scissorStack
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final int width, height;
    public class_11876 cursor;

    public class_332(int width, int height) { this(width, height, new class_11246()); }

    public class_332(int width, int height, class_11246 state) {
        this.width = width;
        this.height = height;
        this.field_59826 = state;
    }

    /** A text drawn, with the screen box it covers. */
    public record Drawn(String text, int x, int y, int width, int height) {
        public boolean contains(double px, double py) { return px >= x && py >= y && px < x + width && py < y + height; }
    }

    private void text(String text) { text(text, 0, 0); }

    private void text(String text, int x, int y) {
        if (text == null || text.isEmpty()) return;
        drawnText.add(text);
        Vector2f from = matrices.transformPosition(new Vector2f(x, y));
        Vector2f to = matrices.transformPosition(new Vector2f(x + text.codePointCount(0, text.length()) * class_327.CHAR_WIDTH, y + 9));
        int left = (int) Math.floor(Math.min(from.x, to.x)), top = (int) Math.floor(Math.min(from.y, to.y));
        drawn.add(new Drawn(text, left, top, (int) Math.ceil(Math.abs(to.x - from.x)), (int) Math.ceil(Math.abs(to.y - from.y))));
    }

    private void centered(String text, int centerX, int y) {
        if (text != null) text(text, centerX - text.codePointCount(0, text.length()) * class_327.CHAR_WIDTH / 2, y);
    }

    public int method_51421() { return width; } // getScaledWindowWidth
    public int method_51443() { return height; } // getScaledWindowHeight
    public Matrix3x2fStack method_51448() { return matrices; } // getMatrices

    /**
     * The colour and shadow arguments are ignored in these stubs; only the text and its place are
     * kept.
     */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) { centered(text, centerX, y); } // drawCenteredTextWithShadow
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) { centered(class_327.plain(text), centerX, y); } // drawCenteredTextWithShadow
    public void method_25303(class_327 font, String text, int x, int y, int color) { text(text, x, y); } // drawTextWithShadow
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) { text(text, x, y); } // drawText
    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) { text(class_327.plain(text), x, y); } // drawText
    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) { text(class_327.plain(text), x, y); } // drawText
    /**
     * The text is recorded at x, y itself in this stub, unlike Minecraft, which sets a tooltip
     * beside the mouse and keeps it inside the screen.
     */
    public void method_51438(class_327 font, class_2561 text, int x, int y) { text(class_327.plain(text), x, y); } // drawTooltip

    public void method_51447(class_327 font, List<class_5481> lines, int x, int y) { // drawOrderedTooltip
        for (int i = 0; i < lines.size(); i++) text(class_327.plain(lines.get(i)), x, y + i * 10);
    }

    /** An item's tooltip: its text lines, then the component made from its tooltip data, if any. */
    public void drawItemTooltip(class_327 font, List<class_2561> text, java.util.Optional<class_5632> data, int x, int y) {
        for (int i = 0; i < text.size(); i++) text(class_327.plain(text.get(i)), x, y + i * 10);
        if (data.isPresent()) {
            class_5684 component = class_5684.method_32663(data.get());
            component.method_32666(font, x, y, component.method_32664(font), component.method_32661(font), this);
        }
    }

    public void method_44379(int x1, int y1, int x2, int y2) { // enableScissor
        field_44659.push(new class_8030(x1, y1, x2 - x1, y2 - y1).method_71523(matrices));
    }

    public void method_44380() { field_44659.pop(); } // disableScissor

    public boolean method_58135(int x, int y) { // scissorContains
        class_8030 rect = field_44659.method_70863();
        return rect == null || rect.contains(x, y);
    }

    public void method_74037(class_11876 cursor) { this.cursor = cursor; } // setCursor

    // Shapes, textures, signs and entities draw nothing; items are only kept in drawnItems, fills in fills.
    public void method_25294(int x1, int y1, int x2, int y2, int color) { // fill
        Vector2f from = matrices.transformPosition(new Vector2f(x1, y1)), to = matrices.transformPosition(new Vector2f(x2, y2));
        fills.add(new Drawn(String.format("%08X", color), (int) Math.floor(Math.min(from.x, to.x)), (int) Math.floor(Math.min(from.y, to.y)),
                (int) Math.ceil(Math.abs(to.x - from.x)), (int) Math.ceil(Math.abs(to.y - from.y))));
    }
    /**
     * Nothing is added to fills here, unlike fill, so a gradient never shows up in that list.
     */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) { } // fillGradient
    public void method_73198(int x, int y, int width, int height, int color) { } // drawStrokedRectangle
    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { } // drawTexture
    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) { } // drawTexture
    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) { } // drawTexture
    public void method_51427(class_1799 stack, int x, int y) { // drawItem
        if (stack == null || stack.method_7960()) return;
        Vector2f from = matrices.transformPosition(new Vector2f(x, y)), to = matrices.transformPosition(new Vector2f(x + 16, y + 16));
        drawnItems.add(new Drawn(class_7923.field_41178.method_10221(stack.method_7909()).toString(), (int) Math.floor(Math.min(from.x, to.x)),
                (int) Math.floor(Math.min(from.y, to.y)), (int) Math.ceil(Math.abs(to.x - from.x)), (int) Math.ceil(Math.abs(to.y - from.y))));
    }
    public void method_51431(class_327 font, class_1799 stack, int x, int y) { } // drawStackOverlay
    public void method_70853(class_3879.class_9948 model, float scale, class_4719 woodType, int x1, int y1, int x2, int y2) { } // drawSign
    /** The figure is submitted through its renderer (model and feature layers) and the frame's commands are carried out; nothing is drawn. */
    public void method_70856(class_10017 state, float scale, org.joml.Vector3f translation, org.joml.Quaternionf rotation, org.joml.Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) { // addEntity
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1561() == null || client.field_1773 == null) return;
        class_11684 commands = client.field_1773.method_72911();
        // Scale, translation, rotations and the box x1..y2 are ignored in this stub, unlike
        // Minecraft, which places the figure inside that box with them.
        client.method_1561().method_72976(state, new class_12075(), 0, 0, 0, new class_4587(), commands.method_73003());
        commands.method_73002();
    }

    /** The nested scissor rectangles, each cut to the one around it. */
    public static class class_8214 {
        private final Deque<class_8030> stack = new ArrayDeque<>();

        public void push(class_8030 rect) {
            class_8030 outer = stack.peekLast();
            class_8030 cut = outer == null ? rect : rect.method_49701(outer);
            stack.addLast(cut == null ? class_8030.method_48248() : cut);
        }

        public void pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
        }

        public class_8030 method_70863() { return stack.peekLast(); } // peekLast
    }
}
