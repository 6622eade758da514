/*
 * Base of a widget tree that resolves styles, lays itself out, draws and routes input. Styles come
 * from StyleResolver, using the nearest stylesheet up the parent chain, and are cached per widget
 * for the normal and the hovered state; restyle drops these caches through the subtree when ids,
 * parent or stylesheet change. Layout measures width, then height, positions the box, and place
 * stores bounds and lays out visible children in the inner box.
 */
package de.alvera.labyshim.client.gui.screen.widget;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.lss.Style;
import de.alvera.labyshim.client.gui.lss.StyleResolver;
import de.alvera.labyshim.client.gui.lss.Stylesheet;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.key.InputType;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.labyshim.client.gui.tooltip.Tooltip;
import de.alvera.labyshim.client.render.font.FontSize;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Children and parents are cast to AbstractWidget throughout, so every Widget added here must
 * extend this class.
 */
public abstract class AbstractWidget<C extends Widget> implements Widget {

    private final List<String> ids = new ArrayList<>();
    protected final List<C> children = new ArrayList<>();
    private AbstractWidget<?> parent;
    private Stylesheet sheet;
    /**
     * Cached resolved styles for the normal and hovered state; null means resolve again on next
     * access.
     */
    private Style style;
    private Style hoverStyle;
    private boolean hovered;
    protected final Bounds bounds = new Bounds();
    private Pressable pressable;
    /**
     * With the default true, a left click only arms the press, and click fires on release inside
     * the bounds.
     */
    private boolean pressOnRelease = true;
    private boolean pressed;
    private Tooltip tooltip;
    private boolean visible = true;
    private final FontSizeHolder fontSize = new FontSizeHolder();

    /**
     * A duplicate id is a no-op; a new one restyles this subtree. A T that does not match the real
     * type fails with ClassCastException at the call site.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Widget> T addId(String id) {
        if (!ids.contains(id)) {
            ids.add(id);
            restyle();
        }
        return (T) this;
    }

    public void removeId(String id) {
        if (ids.remove(id)) {
            restyle();
        }
    }

    @Override
    public boolean hasId(String id) {
        return ids.contains(id);
    }

    /**
     * Returns the live list; changing it directly skips the restyle that addId and removeId
     * perform.
     */
    public List<String> getIds() {
        return ids;
    }

    public String typeName() {
        return getClass().getSimpleName();
    }

    public AbstractWidget<?> parentWidget() {
        return parent;
    }

    /**
     * Restyles the whole subtree so it resolves again against the stylesheet inherited from the
     * new parent.
     */
    public void setParent(AbstractWidget<?> parent) {
        this.parent = parent;
        restyle();
    }

    public List<C> getChildren() {
        return children;
    }

    public Widget getChild(String id) {
        for (Widget widget : children) {
            if (widget.hasId(id)) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Appended children draw last and are asked first by the mouse handlers.
     */
    public <T extends C> T addChild(T widget) {
        children.add(widget);
        ((AbstractWidget<?>) widget).setParent(this);
        return widget;
    }

    public <T extends C> T addChildInitialized(T widget) {
        return addChild(widget);
    }

    public void removeChild(C widget) {
        if (children.remove(widget)) {
            ((AbstractWidget<?>) widget).setParent(null);
        }
    }

    public void removeChildIf(Predicate<C> predicate) {
        children.removeIf(predicate);
    }

    /**
     * Keeps the original's index, so draw and input order are unchanged; nothing happens if
     * original is not a child.
     */
    public void replaceChild(C original, C replacement) {
        int index = children.indexOf(original);
        if (index >= 0) {
            children.set(index, replacement);
            ((AbstractWidget<?>) replacement).setParent(this);
        }
    }

    public Stylesheet stylesheet() {
        if (sheet != null) {
            return sheet;
        }
        return parent == null ? null : parent.stylesheet();
    }

    public void setStylesheet(Stylesheet sheet) {
        this.sheet = sheet;
        restyle();
    }

    protected void restyle() {
        style = null;
        hoverStyle = null;
        for (Widget child : children) {
            ((AbstractWidget<?>) child).restyle();
        }
    }

    public Style style() {
        if (hovered) {
            if (hoverStyle == null) {
                hoverStyle = StyleResolver.resolve(stylesheet(), this, true);
            }
            return hoverStyle;
        }
        if (style == null) {
            style = StyleResolver.resolve(stylesheet(), this, false);
        }
        return style;
    }

    public boolean isHoveredNow() {
        return hovered;
    }
    public boolean isHovered() {
        return hovered;
    }
    /**
     * Only a real change clears the children's caches; this widget needs no reset because style()
     * already picks its cache by the flag.
     */
    public void setHovered(boolean hovered) {
        if (this.hovered != hovered) {
            this.hovered = hovered;
            for (Widget child : children) {
                ((AbstractWidget<?>) child).restyle();
            }
        }
    }

    public FontSizeHolder fontSize() {
        return fontSize;
    }

    /**
     * Precedence: the FontSizeHolder value, then a numeric font-size from the style, then the
     * parent's scale, then 1 at the root.
     */
    public float fontScale() {
        if (fontSize.get() != null) {
            return fontSize.get().factor();
        }
        String declaredSize = style().get("font-size");
        if (declaredSize != null) {
            // A value of " 1.5 " yields 1.5 after trimming; a non-numeric one such as "large"
            // throws, is swallowed, and falls through to the parent.
            try {
                return Float.parseFloat(declaredSize.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return parent == null ? 1F : parent.fontScale();
    }

    /**
     * Opacities multiply down the tree: own 0.5 under a parent at 0.8 gives 0.4; an undeclared
     * opacity counts as 1.
     */
    public float opacity() {
        float own = style().number("opacity", 1F);
        return parent == null ? own : own * parent.opacity();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public Bounds bounds() {
        return bounds;
    }

    @Override
    public void tooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setPressable(Pressable pressable) {
        this.pressable = pressable;
    }

    public void setPressOnRelease(boolean pressOnRelease) {
        this.pressOnRelease = pressOnRelease;
    }

    public boolean isPressable() {
        return pressable != null;
    }

    /**
     * Largest left offset plus measured width among visible children, measured in the space left
     * after horizontal padding (indices 1 and 3). With parentWidth 100 and padding 5 per side,
     * children get 90; a child at left 10 with width 30 reaches 40, one without left and width 50
     * reaches 50, so 50 is returned.
     */
    protected float contentWidth(float parentWidth) {
        float widest = 0F;
        float[] padding = style().sides("padding");
        float childSpace = parentWidth - padding[1] - padding[3];
        for (Widget widget : children) {
            AbstractWidget<?> child = (AbstractWidget<?>) widget;
            if (!child.isVisible()) {
                continue;
            }
            float childLeft = child.style().length("left", childSpace);
            float childWidth = child.measureWidth(childSpace);
            widest = Math.max(widest, (Float.isNaN(childLeft) ? 0F : childLeft) + childWidth);
        }
        return widest;
    }

    /**
     * Same scheme as contentWidth with vertical padding (indices 0 and 2); each child's height is
     * measured with the width it would get in the inner width.
     */
    protected float contentHeight(float parentHeight, float ownWidth) {
        float tallest = 0F;
        float[] padding = style().sides("padding");
        float innerHeight = parentHeight - padding[0] - padding[2];
        float innerWidth = ownWidth - padding[1] - padding[3];
        for (Widget widget : children) {
            AbstractWidget<?> child = (AbstractWidget<?>) widget;
            if (!child.isVisible()) {
                continue;
            }
            float childTop = child.style().length("top", innerHeight);
            float childHeight = child.measureHeight(innerHeight, child.measureWidth(innerWidth));
            tallest = Math.max(tallest, (Float.isNaN(childTop) ? 0F : childTop) + childHeight);
        }
        return tallest;
    }

    protected boolean fitsWidthByDefault() {
        return true;
    }

    protected boolean fitsHeightByDefault() {
        return true;
    }

    /**
     * Outer width including padding: a declared width; or, with left and right but no width, the
     * space between them (parent 200, left 20, right 30 gives 150); or, with neither, content plus
     * horizontal padding when fitting, else the full parent width.
     */
    public float measureWidth(float parentWidth) {
        Style current = style();
        float[] padding = current.sides("padding");
        float result = current.length("width", parentWidth);
        boolean horizontalAnchored = current.has("left") && current.has("right") && !current.has("width");
        if (horizontalAnchored) {
            result = parentWidth - current.length("left", parentWidth) - current.length("right", parentWidth);
        }
        else if (Float.isNaN(result)) {
            boolean fits = current.fitContent("width") || fitsWidthByDefault();
            result = fits ? contentWidth(parentWidth) + padding[1] + padding[3] : parentWidth;
        }
        // max-width caps the content box, so padding is added back: max-width 100 with padding 4
        // per side caps at 108.
        float maxWidth = current.length("max-width", parentWidth);
        if (!Float.isNaN(maxWidth)) {
            result = Math.min(result, maxWidth + padding[1] + padding[3]);
        }
        return Math.max(0F, result);
    }
    /**
     * Mirrors measureWidth with top, bottom and height, without a maximum; ownWidth only reaches
     * contentHeight.
     */
    public float measureHeight(float parentHeight, float ownWidth) {
        Style current = style();
        float[] padding = current.sides("padding");
        float result = current.length("height", parentHeight);
        boolean verticalAnchored = current.has("top") && current.has("bottom") && !current.has("height");
        if (verticalAnchored) {
            result = parentHeight - current.length("top", parentHeight) - current.length("bottom", parentHeight);
        }
        else if (Float.isNaN(result)) {
            boolean fits = current.fitContent("height") || fitsHeightByDefault();
            result = fits ? contentHeight(parentHeight, ownWidth) + padding[0] + padding[2] : parentHeight;
        }
        return Math.max(0F, result);
    }

    /**
     * Width is measured first because height measurement takes it as input.
     */
    public void layout(float parentX, float parentY, float parentWidth, float parentHeight) {
        Style current = style();
        float width = measureWidth(parentWidth);
        float height = measureHeight(parentHeight, width);
        float x = parentX;
        float y = parentY;
        float left = current.length("left", parentWidth);
        float right = current.length("right", parentWidth);
        float top = current.length("top", parentHeight);
        float bottom = current.length("bottom", parentHeight);
        float[] margin = current.sides("margin");
        // left wins over right; with right only, the box is set in from the far edge: parent x 0,
        // width 200, right 10, box width 50 puts x at 140.
        if (!Float.isNaN(left)) {
            x = parentX + left;
        }
        else if (!Float.isNaN(right)) {
            x = parentX + parentWidth - right - width;
        }
        if (!Float.isNaN(top)) {
            y = parentY + top;
        }
        else if (!Float.isNaN(bottom)) {
            y = parentY + parentHeight - bottom - height;
        }
        // Alignment shifts the computed point: alignment-x center with left 100 and width 40
        // starts the box at 80, so the offset names the box's middle.
        String alignX = current.get("alignment-x");
        if ("center".equals(alignX)) {
            x -= width / 2F;
        }
        else if ("right".equals(alignX)) {
            x -= width;
        }
        String alignY = current.get("alignment-y");
        if ("center".equals(alignY)) {
            y -= height / 2F;
        }
        else if ("bottom".equals(alignY)) {
            y -= height;
        }
        // Only the left (index 3) and top (index 0) margins move the box; margins do not shrink
        // its size.
        place(x + margin[3], y + margin[0], width, height);
    }

    /**
     * Stores the outer box with padding so the inner box can be derived, then lays out children;
     * calling it directly bypasses style positioning.
     */
    public void place(float x, float y, float width, float height) {
        bounds.set(x, y, width, height, style().sides("padding"));
        layoutChildren();
    }

    protected void layoutChildren() {
        float innerX = bounds.getX(BoundsType.INNER);
        float innerY = bounds.getY(BoundsType.INNER);
        float innerWidth = bounds.getWidth(BoundsType.INNER);
        float innerHeight = bounds.getHeight(BoundsType.INNER);
        for (Widget widget : children) {
            AbstractWidget<?> child = (AbstractWidget<?>) widget;
            if (child.isVisible()) {
                child.layout(innerX, innerY, innerWidth, innerHeight);
            }
        }
    }

    public void render(ScreenContext context, float[] clip) {
        if (!visible) {
            return;
        }
        // The clip is read as min x, min y, max x, max y with exclusive maxima; a null clip
        // accepts every position.
        boolean inClip = clip == null
                || context.mouseX() >= clip[0] && context.mouseY() >= clip[1]
                && context.mouseX() < clip[2] && context.mouseY() < clip[3];
        // Hover is settled before drawing so style() in this frame already matches it; children
        // are drawn last, on top.
        setHovered(inClip && bounds.isInRectangle(context.mouseX(), context.mouseY()));
        renderBackground(context);
        renderWidget(context);
        renderChildren(context, clip);
    }

    protected void renderBackground(ScreenContext context) {
        Style current = style();
        float opacity = opacity();
        int backgroundColor = current.color("background-color");
        float radius = current.number("border-radius", 0F);
        Bounds box = bounds;
        // Drawn only when the alpha byte is nonzero, so 0x00FF0000 draws nothing.
        if (backgroundColor >>> 24 != 0) {
            Draw.rounded(context.graphics(), box.getX(), box.getY(), box.getWidth(), box.getHeight(),
                    radius, Draw.fade(backgroundColor, opacity));
        }
        float borderWidth = current.borderWidth();
        if (borderWidth > 0F) {
            Draw.border(context.graphics(), box.getX(), box.getY(), box.getWidth(), box.getHeight(),
                    radius, borderWidth, Draw.fade(current.borderColor(), opacity));
        }
    }

    public void renderWidget(ScreenContext context) {
    }

    protected void renderChildren(ScreenContext context, float[] clip) {
        // Iterates a copy so a child that changes the child list while rendering does not break
        // the loop.
        for (Widget widget : new ArrayList<>(children)) {
            ((AbstractWidget<?>) widget).render(context, clip);
        }
    }

    /**
     * Deepest visible widget under the point that has a tooltip, trying children last-added first
     * to match draw order.
     */
    public AbstractWidget<?> tooltipAt(float mouseX, float mouseY) {
        if (!visible || !bounds.isInRectangle(mouseX, mouseY)) {
            return null;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            AbstractWidget<?> child = ((AbstractWidget<?>) children.get(i)).tooltipAt(mouseX, mouseY);
            if (child != null) {
                return child;
            }
        }
        return tooltip != null ? this : null;
    }

    /**
     * Children get first chance, last-added first; the first returning true consumes the click.
     * Only button 0 presses this widget, and it consumes the click even when it only arms the
     * press.
     */
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        if (!visible || !bounds.isInRectangle(mouseX, mouseY)) {
            return false;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (((AbstractWidget<?>) children.get(i)).mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (pressable != null && button == 0) {
            if (pressOnRelease) {
                pressed = true;
            }
            else {
                click();
            }
            return true;
        }
        return false;
    }

    /**
     * Every child sees the release without a bounds or visibility check, so armed presses in
     * children are disarmed.
     */
    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        boolean handled = false;
        for (int i = children.size() - 1; i >= 0; i--) {
            AbstractWidget<?> child = (AbstractWidget<?>) children.get(i);
            handled |= child.mouseReleased(mouseX, mouseY, button);
        }
        if (pressed) {
            pressed = false;
            // Releasing outside the bounds clears the armed press without firing, so moving away
            // before releasing cancels it.
            if (bounds.isInRectangle(mouseX, mouseY)) {
                click();
                return true;
            }
        }
        return handled;
    }

    public boolean mouseDragged(float mouseX, float mouseY, int button) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (((AbstractWidget<?>) children.get(i)).mouseDragged(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(float mouseX, float mouseY, float amount) {
        if (!visible || !bounds.isInRectangle(mouseX, mouseY)) {
            return false;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (((AbstractWidget<?>) children.get(i)).mouseScrolled(mouseX, mouseY, amount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands a class_1109 built from class_3417.field_15015 to method_1483 of the class_310
     * instance, then runs the pressable; reached only after the mouse handlers saw a pressable
     * set.
     */
    protected void click() {
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757(class_3417.field_15015.comp_349(), 1F, 0.35F));
        pressable.press();
    }

    /**
     * Key and character input go to children in insertion order over a copy, stopping at the first
     * that returns true.
     */
    public boolean keyPressed(Key key, InputType type) {
        for (Widget widget : new ArrayList<>(children)) {
            if (((AbstractWidget<?>) widget).keyPressed(key, type)) {
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(String typedString) {
        for (Widget widget : new ArrayList<>(children)) {
            if (((AbstractWidget<?>) widget).charTyped(typedString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The base widget holds no focus, so it only passes the call with the same except to every
     * child.
     */
    public void unfocusAll(AbstractWidget<?> except) {
        for (Widget widget : children) {
            ((AbstractWidget<?>) widget).unfocusAll(except);
        }
    }

    public void tick() {
        for (Widget widget : new ArrayList<>(children)) {
            ((AbstractWidget<?>) widget).tick();
        }
    }

    /**
     * Mutable holder for an explicit FontSize; the initial null lets fontScale fall back to the
     * style.
     */
    public static final class FontSizeHolder {
        private FontSize value;

        public void set(FontSize value) {
            this.value = value;
        }

        public FontSize get() {
            return value;
        }
    }

    public interface Pressable {
        void press();
    }
}
