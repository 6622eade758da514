// Stand-in for Minecraft 1.21.11's class_7172 (client/option/SimpleOption): plain, called members only.
package net.minecraft;

/** One option value. */
public final class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    /**
     * Stores any value unchecked, with no change callback, unlike the game.
     */
    public T method_41753() { return value; } // getValue

    public void setValue(T value) { this.value = value; }
}
