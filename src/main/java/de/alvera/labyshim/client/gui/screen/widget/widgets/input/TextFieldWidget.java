/*
 * Edits a single line of text: typed characters, keys and clicks change the shared text, cursor
 * and selection fields, and renderWidget redraws them with horizontal scrolling that keeps the
 * cursor visible. insertText strips line breaks and '§' and caps the length at maxLength. The
 * update listener hears about edits, while Enter passes the unchanged text to the submit handler.
 * The scroll field is written by renderWidget and read by clicked, so a click maps against what
 * the last frame showed.
 */
package de.alvera.labyshim.client.gui.screen.widget.widgets.input;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.key.InputType;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.key.KeyHandler;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class TextFieldWidget extends Focusable {

    private String text = "";
    private int cursor;
    private int selection = -1;
    private int maxLength = 256;
    /**
     * Index of the first visible character; only renderWidget moves it.
     */
    private int scroll;
    private Component placeholder;
    private Consumer<String> updateListener;
    private Consumer<String> submitHandler;

    public String getText() {
        return text;
    }

    /**
     * Unlike insertText, this keeps line breaks and '§'; it only truncates and moves the cursor to
     * the end.
     */
    public void setText(String value) {
        text = value == null ? "" : value;

        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }

        cursor = text.length();
        selection = -1;
    }

    public TextFieldWidget maximalLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public TextFieldWidget placeholder(Component placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public void updateListener(Consumer<String> updateListener) {
        this.updateListener = updateListener;
    }

    public void submitHandler(Consumer<String> submitHandler) {
        this.submitHandler = submitHandler;
    }

    public void selectAll() {
        selection = 0;
        cursor = text.length();
    }

    public void setCursorAtEnd() {
        cursor = text.length();
    }

    /**
     * Removes any selection first, then inserts as much filtered input as fits. With maxLength 256
     * and 250 characters present, a 10-character paste keeps its first 6. With no room left,
     * nothing is inserted and no listener fires, even if a selection was just removed.
     */
    public void insertText(String input) {
        deleteSelection();

        String insertion = input.replace("\n", "").replace("\r", "").replace("§", "");
        int space = maxLength - text.length();

        if (space <= 0) {
            return;
        }

        if (insertion.length() > space) {
            insertion = insertion.substring(0, space);
        }

        text = text.substring(0, cursor) + insertion + text.substring(cursor);
        cursor += insertion.length();
        changed();
    }

    private boolean deleteSelection() {
        if (selection < 0 || selection == cursor) {
            selection = -1;
            return false;
        }

        int start = Math.min(selection, cursor);
        int end = Math.max(selection, cursor);
        text = text.substring(0, start) + text.substring(end);
        cursor = start;
        selection = -1;
        return true;
    }

    private void changed() {
        if (updateListener != null) {
            updateListener.accept(text);
        }
    }

    @Override
    public boolean charTyped(String input) {
        if (!isFocused()) {
            return false;
        }

        insertText(input);
        return true;
    }

    @Override
    public boolean keyPressed(Key key, InputType type) {
        if (!isFocused()) {
            return false;
        }

        boolean control = KeyHandler.isControlDown();
        boolean shift = KeyHandler.isShiftDown();

        // Backspace removes the selection if any, else one character or back to wordStart with
        // Control; the listener is notified in every case.
        if (key == Key.BACK) {
            if (!deleteSelection() && cursor > 0) {
                int target = control ? wordStart(cursor) : cursor - 1;
                text = text.substring(0, target) + text.substring(cursor);
                cursor = target;
            }

            changed();
        } else if (key == Key.DELETE) {
            if (!deleteSelection() && cursor < text.length()) {
                text = text.substring(0, cursor) + text.substring(cursor + 1);
            }

            changed();
        } else if (key == Key.ARROW_LEFT) {
            move(control ? wordStart(cursor) : cursor - 1, shift);
        } else if (key == Key.ARROW_RIGHT) {
            move(control ? wordEnd(cursor) : cursor + 1, shift);
        } else if (key == Key.HOME) {
            move(0, shift);
        } else if (key == Key.END) {
            move(text.length(), shift);
        } else if (key == Key.ENTER || key == Key.NUMPAD_ENTER) {
            // Enter only submits; text, cursor and selection stay as they are.
            if (submitHandler != null) {
                submitHandler.accept(text);
            }
        } else if (key == Key.ESCAPE) {
            setFocused(false);
        } else if (control && key == Key.A) {
            selection = 0;
            cursor = text.length();
        } else if (control && (key == Key.C || key == Key.X)) {
            // Control with C or X only acts on a non-empty selection; only X then deletes the
            // range and notifies the listener.
            if (selection >= 0 && selection != cursor) {
                class_310.method_1551().field_1774.method_1455(
                    text.substring(Math.min(selection, cursor), Math.max(selection, cursor)));

                if (key == Key.X) {
                    deleteSelection();
                    changed();
                }
            }
        } else if (control && key == Key.V) {
            insertText(class_310.method_1551().field_1774.method_1460());
        }

        // Every key counts as handled while focused.
        return true;
    }

    /**
     * While selecting, the anchor is set once at the old cursor and kept. Otherwise the selection
     * is dropped. The target is clamped into the text.
     */
    private void move(int position, boolean selecting) {
        if (selecting && selection < 0) {
            selection = cursor;
        } else if (!selecting) {
            selection = -1;
        }

        cursor = Math.max(0, Math.min(text.length(), position));
    }

    /**
     * Word boundaries here stop only at spaces. In "foo bar" from index 5 the result is 4.
     */
    private int wordStart(int index) {
        int position = Math.max(0, index - 1);

        while (position > 0 && text.charAt(position - 1) != ' ') {
            position--;
        }

        return position;
    }

    private int wordEnd(int index) {
        int position = Math.min(text.length(), index + 1);

        while (position < text.length() && text.charAt(position) != ' ') {
            position++;
        }

        return position;
    }

    /**
     * Adds the width of the scrolled-off prefix so the click x is measured from the string's
     * start. The index then grows while the prefix up to index + 1 still fits, and Math.min guards
     * a scroll left beyond a shorter text.
     */
    @Override
    protected void clicked(float mouseX, float mouseY, int button) {
        class_327 font = Draw.font();
        float relative = mouseX - bounds.getX() - 4 + font.method_1727(text.substring(0, Math.min(scroll, text.length())));
        int index = 0;

        while (index < text.length() && font.method_1727(text.substring(0, index + 1)) <= relative) {
            index++;
        }

        cursor = index;
        selection = -1;
    }

    @Override
    public void renderWidget(ScreenContext context) {
        Bounds current = bounds;
        class_332 graphics = context.graphics();
        float opacity = opacity();

        Draw.rounded(graphics, current.getX(), current.getY(), current.getWidth(), current.getHeight(), 3, Draw.fade(0xb0080a10, opacity));
        Draw.border(graphics, current.getX(), current.getY(), current.getWidth(), current.getHeight(), 3, 1, Draw.fade(isFocused()
                ? 0x903de0ff
                        : (isHovered() ? 0x40ffffff : 0x22ffffff),
                opacity));

        class_327 font = Draw.font();
        // (height - 8) / 2 centres a row 8 px tall.
        float textY = current.getY() + (current.getHeight() - 8) / 2;
        // Leaves 4 px of padding on each side.
        float maxTextWidth = current.getWidth() - 8;

        if (text.isEmpty() && !isFocused() && placeholder != null) {
            String placeholderText = placeholder.vanilla().getString();

            // A placeholder wider than the room is cut to the room minus the ellipsis width, then
            // trailing spaces are stripped and the ellipsis appended.
            if (font.method_1727(placeholderText) > maxTextWidth) {
                placeholderText = font.method_27523(placeholderText, (int) maxTextWidth - font.method_1727("…")).stripTrailing() + "…";
            }

            Draw.text(graphics, class_2561.method_43470(placeholderText), current.getX() + 4, textY, 1f,
                    Draw.fade(0xff606672, opacity), false);
            return;
        }

        // Keep the cursor inside the visible part of the text
        scroll = Math.min(scroll, cursor);

        // Advances scroll one character at a time until the text from scroll to cursor fits, so
        // typing at the right edge shifts the view only as far as needed.
        while (scroll < cursor && font.method_1727(text.substring(scroll, cursor)) > maxTextWidth) {
            scroll++;
        }

        String visibleText = font.method_27523(text.substring(scroll), (int) maxTextWidth);
        graphics.method_44379((int) current.getX() + 2, (int) current.getY(), (int) (current.getX() + current.getWidth() - 2),
                (int) (current.getY() + current.getHeight()));

        if (selection >= 0 && selection != cursor) {
            // The start is clamped to scroll so a range beginning off-screen is drawn from the
            // left edge. A range wholly left of scroll gets zero width because toX uses the larger
            // of start and end.
            int selectionStart = Math.max(scroll, Math.min(selection, cursor));
            int selectionEnd = Math.max(selection, cursor);
            float fromX = current.getX() + 4 + font.method_1727(text.substring(scroll, selectionStart));
            float toX = current.getX() + 4 + font.method_1727(text.substring(scroll, Math.max(selectionStart, selectionEnd)));
            Draw.rect(graphics, fromX, textY - 1, toX - fromX, 10, Draw.fade(0x803de0ff, opacity));
        }

        Draw.text(graphics, class_2561.method_43470(visibleText), current.getX() + 4, textY, 1f, Draw.fade(0xffe6e9ef,
                opacity), false);

        // The caret blinks in 500 ms slots and is placed by the width of the text between scroll
        // and the cursor.
        if (isFocused() && System.currentTimeMillis() / 500 % 2 == 0) {
            float caretX = current.getX() + 4 + font.method_1727(text.substring(scroll, Math.max(scroll, cursor)));
            Draw.rect(graphics, caretX, textY - 1, 1, 10, Draw.fade(0xffe6e9ef, opacity));
        }

        graphics.method_44380();
    }
}
