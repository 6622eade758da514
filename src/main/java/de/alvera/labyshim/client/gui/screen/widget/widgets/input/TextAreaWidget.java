/*
 * Edits multi-line text: typed characters, keys and clicks change the shared text, cursor and
 * selection fields, and renderWidget redraws them each frame line by line. Positions are character
 * offsets into one string with '\n' separators, and the line helpers lineStart, lineEnd and
 * verticalTarget scan that string directly. insertText caps both the length at maxLength and the
 * number of lines at maxLines. Backspace and Delete edit the string directly. Edits then call
 * changed to notify the update listener. An optional lineNote callback adds a small note at the
 * right edge of each drawn line.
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
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class TextAreaWidget extends Focusable {

    /**
     * Vertical pixel step between lines, used both to draw them and to map a click's y back to a
     * line index.
     */
    private static final int LINE_HEIGHT = 11;

    private String text = "";
    /**
     * Offset into text from 0 to text.length(); the caret sits before the character at this index.
     */
    private int cursor;
    /**
     * Selection anchor, or -1 for none; the selected range lies between this and cursor in either
     * order, so anchor 2 with cursor 5 selects characters 2 to 4.
     */
    private int selection = -1;
    private int maxLength = 1024;
    private int maxLines = 8;
    private Component placeholder;
    private Consumer<String> updateListener;
    /**
     * Maps one line's text to an array of note text and color, or null for no note; it is called
     * once per line on every render.
     */
    private Function<String, Object[]> lineNote;

    public String getText() {
        return text;
    }

    /**
     * Cleaning runs before truncation, so the length cap counts the cleaned text; the cursor moves
     * to the end and the selection is cleared, but the line limit is not applied here.
     */
    public void setText(String value) {
        text = clean(value == null ? "" : value);

        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }

        cursor = text.length();
        selection = -1;
    }

    public TextAreaWidget maximalLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public TextAreaWidget maximalLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public TextAreaWidget placeholder(Component placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public void updateListener(Consumer<String> updateListener) {
        this.updateListener = updateListener;
    }

    public void lineNote(Function<String, Object[]> lineNote) {
        this.lineNote = lineNote;
    }

    /**
     * CRLF is replaced before lone CR so that a Windows break becomes one '\n' rather than two;
     * every '§' is removed.
     */
    private static String clean(String value) {
        return value.replace("\r\n", "\n").replace("\r", "\n").replace("§", "");
    }

    /**
     * Newline count plus one, so an empty string counts as one line.
     */
    private int lineCount(String value) {
        int lines = 1;

        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) == '\n') {
                lines++;
            }
        }

        return lines;
    }

    /**
     * Replaces any selection, then inserts at the cursor. With maxLines 8 and 7 lines present,
     * pasting "a\nb\nc" inserts "a\nb c", because the first break raises the count to 8 and the
     * second becomes a space. If nothing remains to insert, no listener fires even when a
     * selection was just removed.
     */
    public void insertText(String input) {
        deleteSelection();

        String insertion = clean(input);
        int space = maxLength - text.length();

        if (insertion.length() > space) {
            // Room can be negative when maxLength was lowered below the current length, so the cut
            // is clamped at zero.
            insertion = insertion.substring(0, Math.max(0, space));
        }

        int lines = lineCount(text);
        StringBuilder allowed = new StringBuilder();

        // Line breaks beyond the line limit become spaces
        for (char character : insertion.toCharArray()) {
            if (character == '\n') {
                if (lines >= maxLines) {
                    allowed.append(' ');
                    continue;
                }

                lines++;
            }

            allowed.append(character);
        }

        if (allowed.length() == 0) {
            return;
        }

        text = text.substring(0, cursor) + allowed + text.substring(cursor);
        cursor += allowed.length();
        changed();
    }

    /**
     * Returns false and clears the anchor when the selection is absent or empty, which lets
     * callers fall back to single-character deletion; otherwise the cursor lands on the range
     * start.
     */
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

        // Backspace removes the selection if any, else one character or, with Control, everything
        // back to wordStart; the listener is notified in every case.
        if (key == Key.BACK) {
            if (!deleteSelection() && cursor > 0) {
                int target = control ? wordStart(cursor) : cursor - 1;
                text = text.substring(0, target) + text.substring(cursor);
                cursor = target;
            }

            changed();
        } else if (key == Key.DELETE) {
            // Delete removes the selection or the character after the cursor; Control makes no
            // difference here.
            if (!deleteSelection() && cursor < text.length()) {
                text = text.substring(0, cursor) + text.substring(cursor + 1);
            }

            changed();
        } else if (key == Key.ENTER || key == Key.NUMPAD_ENTER) {
            // Going through insertText means Enter also replaces a selection and turns into a
            // space once maxLines is reached.
            insertText("\n");
        } else if (key == Key.ARROW_LEFT) {
            move(control ? wordStart(cursor) : cursor - 1, shift);
        } else if (key == Key.ARROW_RIGHT) {
            move(control ? wordEnd(cursor) : cursor + 1, shift);
        } else if (key == Key.ARROW_UP || key == Key.ARROW_DOWN) {
            move(verticalTarget(key == Key.ARROW_UP ? -1 : 1), shift);
        } else if (key == Key.HOME) {
            move(lineStart(cursor), shift);
        } else if (key == Key.END) {
            move(lineEnd(cursor), shift);
        } else if (key == Key.ESCAPE) {
            setFocused(false);
        } else if (control && key == Key.A) {
            // Select all puts the anchor at 0 and the cursor at the end.
            selection = 0;
            cursor = text.length();
        } else if (control && (key == Key.C || key == Key.X)) {
            // Control with C or X only acts on a non-empty selection; only X then removes the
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
            // Pasted text goes through insertText, so it is cleaned and capped like typed input.
            insertText(class_310.method_1551().field_1774.method_1460());
        }

        // Every key counts as handled while focused, including keys with no binding.
        return true;
    }

    /**
     * While selecting, the first move sets the anchor at the old cursor and later moves keep it.
     * Otherwise the selection is dropped. The target is clamped, so moving left at offset 0 stays
     * at 0.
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
     * An index sitting on a '\n' still belongs to the line that the '\n' ends, because the loop
     * checks the character before the position.
     */
    private int lineStart(int index) {
        int position = index;

        while (position > 0 && text.charAt(position - 1) != '\n') {
            position--;
        }

        return position;
    }

    /**
     * The result points at the terminating '\n', or equals text.length() on the last line.
     */
    private int lineEnd(int index) {
        int position = index;

        while (position < text.length() && text.charAt(position) != '\n') {
            position++;
        }

        return position;
    }

    /**
     * Keeps the column, clamped to the target line's end. For "abcdef\nxy" with cursor 4, moving
     * down gives end 6, nextStart 7, nextEnd 9, so min(11, 9) yields 9. Moving up from the first
     * line goes to 0, and moving down from the last goes to the end.
     */
    private int verticalTarget(int direction) {
        int start = lineStart(cursor);
        int column = cursor - start;

        if (direction < 0) {
            if (start == 0) {
                return 0;
            }

            int previousStart = lineStart(start - 1);
            return Math.min(previousStart + column, start - 1);
        }

        int end = lineEnd(cursor);

        if (end >= text.length()) {
            return text.length();
        }

        int nextStart = end + 1;
        int nextEnd = lineEnd(nextStart);
        return Math.min(nextStart + column, nextEnd);
    }

    /**
     * Steps back one character, then back to just after a space or newline. In "foo bar" from
     * index 5 it returns 4, the start of "bar".
     */
    private int wordStart(int index) {
        int position = Math.max(0, index - 1);

        while (position > 0 && text.charAt(position - 1) != ' ' && text.charAt(position - 1) != '\n') {
            position--;
        }

        return position;
    }

    /**
     * Mirrors wordStart forward, stopping on the next space or newline itself.
     */
    private int wordEnd(int index) {
        int position = Math.min(text.length(), index + 1);

        while (position < text.length() && text.charAt(position) != ' ' && text.charAt(position) != '\n') {
            position++;
        }

        return position;
    }

    /**
     * The line is floor((mouseY - top - 4) / LINE_HEIGHT), clamped to existing lines. A click 30
     * px below the top gives floor(26 / 11) = 2, the third line. The offset adds each earlier line
     * plus one per '\n', and the column grows while the measured prefix stays within the click's
     * x.
     */
    @Override
    protected void clicked(float mouseX, float mouseY, int button) {
        class_327 font = Draw.font();
        // The -1 limit keeps trailing empty strings, so text ending in '\n' still has a last,
        // reachable line.
        String[] lines = text.split("\n", -1);
        int line = (int) Math.max(0, Math.min(lines.length - 1, Math.floor((mouseY - bounds.getY() - 4) / LINE_HEIGHT)));
        int offset = 0;

        for (int index = 0; index < line; index++) {
            offset += lines[index].length() + 1;
        }

        float relative = mouseX - bounds.getX() - 4;
        String current = lines[line];
        int column = 0;

        while (column < current.length() && font.method_1727(current.substring(0, column + 1)) <= relative) {
            column++;
        }

        cursor = offset + column;
        selection = -1;
    }

    /**
     * Draws the background and border, then either the placeholder or every line with its
     * selection band, optional note and blinking caret.
     */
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
        float textX = current.getX() + 4;
        float textY = current.getY() + 4;

        // The placeholder shows only when the text is empty and the widget is unfocused. This
        // early return happens before method_44379, so method_44380 is only reached on the path
        // that called it.
        if (text.isEmpty() && !isFocused() && placeholder != null) {
            Draw.text(graphics, class_2561.method_43470(placeholder.vanilla().getString()), textX, textY, 1f, Draw.fade(0xff606672, opacity),
                    false);
            return;
        }

        graphics.method_44379((int) current.getX() + 2, (int) current.getY() + 1, (int) (current.getX() + current.getWidth() - 2),
                (int) (current.getY() + current.getHeight() - 1));

        String[] lines = text.split("\n", -1);
        // The selection is normalised once to start and end offsets, and each line intersects it
        // using its own offset range.
        int selectionStart = selection < 0 ? -1 : Math.min(selection, cursor);
        int selectionEnd = selection < 0 ? -1 : Math.max(selection, cursor);
        int offset = 0;

        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            float lineY = textY + index * LINE_HEIGHT;
            int lineStart = offset;
            int lineEnd = offset + line.length();

            if (selectionStart >= 0 && selectionStart != selectionEnd && selectionStart <= lineEnd && selectionEnd >= lineStart) {
                int fromIndex = Math.max(selectionStart, lineStart) - lineStart;
                int toIndex = Math.min(selectionEnd, lineEnd) - lineStart;
                float fromX = textX + font.method_1727(line.substring(0, fromIndex));
                // Selections continuing past the line end get a small extra width for the line break
                float toX = textX + font.method_1727(line.substring(0, toIndex)) + (selectionEnd > lineEnd ? 3 : 0);
                Draw.rect(graphics, fromX, lineY - 1, Math.max(1, toX - fromX), LINE_HEIGHT - 1, Draw.fade(0x803de0ff, opacity));
            }

            Draw.text(graphics, class_2561.method_43470(line), textX, lineY, 1f, Draw.fade(0xffe6e9ef, opacity), false);

            if (lineNote != null) {
                Object[] noteData = lineNote.apply(line);

                // Note data holds the note text and its color
                if (noteData != null) {
                    String note = (String) noteData[0];
                    float scale = 0.75f;
                    float width = font.method_1727(note) * scale;
                    Draw.text(graphics, class_2561.method_43470(note),
                            current.getX() + current.getWidth() - 6 - width, lineY + 1.5f, scale, Draw.fade((Integer) noteData[1],
                                    opacity),
                            false);
                }
            }

            // The caret shows during even 500 ms slots. Each line's range stops before its '\n'
            // and the next starts after it, so the caret is drawn on exactly one line.
            if (isFocused() && cursor >= lineStart && cursor <= lineEnd && System.currentTimeMillis() / 500 % 2 == 0) {
                float caretX = textX + font.method_1727(line.substring(0, cursor - lineStart));
                Draw.rect(graphics, caretX, lineY - 1, 1, LINE_HEIGHT - 1, Draw.fade(0xffe6e9ef, opacity));
            }

            // Skipping the '\n' keeps the next line's offset equal to its position in text.
            offset = lineEnd + 1;
        }

        graphics.method_44380();
    }
}
