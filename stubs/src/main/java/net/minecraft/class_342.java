// Stand-in for Minecraft 1.21.11's class_342 (client/gui/widget/TextFieldWidget): plain, called members only.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** A one-line text field: typed text, kept within its maximum length and its predicate. */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = s -> true;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) { // setText
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        changed();
    }

    public String method_1882() { return text; } // getText
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; } // setChangedListener
    public void method_1890(Predicate<String> predicate) { this.textPredicate = predicate; } // setTextPredicate
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; } // setPlaceholder

    public void method_1880(int maxLength) { // setMaxLength
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    /** Inserts the text at the cursor, if the result still fits. */
    public void write(String typed) {
        // A write that would go past the maximum length is dropped whole in this stub, unlike
        // Minecraft, which inserts as much of the typed text as still fits.
        String result = text.substring(0, cursor) + typed + text.substring(cursor);
        if (result.length() > maxLength || !textPredicate.test(result)) return;
        text = result;
        cursor += typed.length();
        changed();
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    private boolean editable() { return field_22764 && field_22763 && method_25370(); }

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        // Keys here move the cursor or delete one character at a time, with no selection; the
        // Shift selection and Ctrl word jumps and deletions that Minecraft handles are not
        // handled.
        if (!editable()) return false;
        switch (input.comp_4795()) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 261 -> { // delete
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    changed();
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) { // charTyped
        if (!editable()) return false;
        write(input.method_74226());
        return true;
    }

    /**
     * Any click puts the cursor at the end here, unlike Minecraft, which places it at the clicked
     * character.
     */
    @Override
    public void onClick(class_11909 click, boolean doubled) { cursor = text.length(); }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) { // renderWidget
        if (text.isEmpty() && placeholder != null && !method_25370())
            context.method_51439(textRenderer, placeholder, x + 4, y + (height - 8) / 2, 0xFF707070, true);
        else context.method_51433(textRenderer, text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }

    @Override
    protected void method_47399(class_6382 builder) { } // appendClickableNarrations
}
