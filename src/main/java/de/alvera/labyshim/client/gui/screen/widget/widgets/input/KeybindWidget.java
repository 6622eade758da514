/*
 * Lets the user bind a key or mouse button: a first click inside the field starts listening, and
 * the next key press or click inside the field becomes the binding and is passed to the listener.
 * Listening is simply the focus flag inherited from Focusable, so unfocusAll from any other widget
 * also cancels it. While listening the field swallows typed characters and shows a prompt;
 * otherwise it shows the bound key's name.
 */
package de.alvera.labyshim.client.gui.screen.widget.widgets.input;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.key.InputType;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.key.MouseButton;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Tastenkombination-Feld: zeigt {@link Key#getName()} an, bei Klick ins Zuhören übergehen, das
 * nächste Drücken nimmt entgegen; {@code Escape} leert.
 *
 * <p>Ein einzelner Tastendruck oder Mausklick schließt das Zuhören sofort.
 */
public class KeybindWidget extends Focusable {

    /**
     * Never null: the setter maps null to Key.NONE.
     */
    private Key key = Key.NONE;
    /**
     * May be null; each notification checks it before calling.
     */
    private final Consumer<Key> listener;

    /**
     * @param listener wird informiert, sobald eine Taste gebunden wurde.
     */
    public KeybindWidget(Consumer<Key> listener) {
        this.listener = listener;
    }

    public void key(Key key) { this.key = key == null ? Key.NONE : key; }

    public Key key() { return this.key; }

    /** Ob gerade auf die nächste Taste gewartet wird. */
    public boolean isListening() { return this.isFocused(); }

    @Override
    public boolean keyPressed(Key key, InputType inputType) {
        if (!this.isFocused()) return false;
        // Escape clears the binding to NONE instead of binding Escape itself; listening then ends
        // and the listener is told even if the binding did not change.
        this.key = key == Key.ESCAPE ? Key.NONE : key;
        setFocused(false);
        if (listener != null) listener.accept(this.key);
        return true;
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        if (!this.isVisible() || !this.bounds.isInRectangle(mouseX, mouseY)) return false;
        // A click while listening, or within 50 ms after focus was lost through unfocusAll, binds
        // the pressed mouse button; any other click inside the field starts listening. Clicks
        // outside the field are not consumed.
        if (this.isFocused() || this.justLostFocus()) {
            this.key = MouseButton.get(button);
            setFocused(false);
            if (this.listener != null) this.listener.accept(this.key);
        } else {
            setFocused(true);
        }
        return true;
    }

    /** Verschluckt Zeicheneingaben, solange auf die nächste Taste gewartet wird. */
    @Override
    public boolean charTyped(String text) {
        return this.isFocused();
    }

    @Override
    public void renderWidget(ScreenContext context) {
        Bounds bounds = this.bounds;
        class_332 g = context.graphics();
        float opacity = opacity();
        float width = bounds.getWidth();
        float height = bounds.getHeight();
        float radius = 3f;

        // Fill and border switch to the accent colors while listening; otherwise the border only
        // lightens on hover.
        Draw.rounded(g, bounds.getX(), bounds.getY(), width, height, radius,
                Draw.fade(this.isFocused() ? 0x503DE0FF : 0x60080A10, opacity));
        Draw.border(g, bounds.getX(), bounds.getY(), width, height, radius, 1f,
                Draw.fade(this.isFocused() ? 0x903DE0FF : this.isHovered() ? 0x40FFFFFF : 0x22FFFFFF, opacity));

        String text = this.isFocused() ? "> Taste drücken <" : this.key.getName();
        float s = Draw.fontScale(0.8f);
        // Centering: x is offset by half of the free width after the measured text width, and 8 *
        // s serves as the scaled glyph height for vertical centering.
        float w = Draw.font().method_1727(text) * s;
        Draw.text(g, class_2561.method_43470(text),
                bounds.getX() + (width - w) / 2f, bounds.getY() + (height - 8 * s) / 2f, s,
                Draw.fade(0xFFE6E9EF, opacity), false);
    }

    /**
     * Laufzeit-Markierung für Tastenbelegungs-Felder.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface KeyBindSetting {
    }

}
