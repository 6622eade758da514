// Stand-in for Minecraft 1.21.11's class_3728 (client/util/SelectionManager): plain, called members only.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Edits a string read and written through the given functions, at a cursor. */
public class class_3728 {
    private final Supplier<String> getter;
    private final Consumer<String> setter;
    private final Predicate<String> fits;
    /**
     * No selection here; Minecraft's manager keeps one, which insert replaces and delete removes
     * first.
     */
    private int cursor;

    public class_3728(Supplier<String> getter, Consumer<String> setter, Predicate<String> fits) {
        this.getter = getter;
        this.setter = setter;
        this.fits = fits;
        method_16204();
    }

    public void method_16204() { cursor = getter.get().length(); } // putCursorAtEnd

    /** Inserts the text at the cursor, if the result still fits. */
    public boolean insert(String text) {
        String old = getter.get();
        int at = Math.min(cursor, old.length());
        String result = old.substring(0, at) + text + old.substring(at);
        if (!fits.test(result)) return false;
        setter.accept(result);
        cursor = at + text.length();
        return true;
    }

    /** Deletes characters before (negative) or after (positive) the cursor. */
    public void delete(int offset) {
        String old = getter.get();
        int at = Math.min(cursor, old.length());
        int from = Math.max(0, Math.min(at, at + offset)), to = Math.min(old.length(), Math.max(at, at + offset));
        setter.accept(old.substring(0, from) + old.substring(to));
        cursor = from;
    }
}
