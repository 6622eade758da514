/*
 * Holds one immutable class_2558 value that only the static factories can build, since the
 * constructor is private. Each factory passes its argument into a different nested class_2558
 * type, and vanilla() returns that same object.
 */
package de.alvera.labyshim.client.component.event;

import java.net.URI;

import net.minecraft.class_2558;

public final class ClickEvent {

    private final class_2558 vanilla;

    private ClickEvent(final class_2558 vanilla) {
        this.vanilla = vanilla;
    }

    public static ClickEvent runCommand(final String command) {
        return new ClickEvent(new class_2558.class_10609(command));
    }

    public static ClickEvent suggestCommand(final String command) {
        return new ClickEvent(new class_2558.class_10610(command));
    }

    public static ClickEvent copyToClipboard(final String text) {
        return new ClickEvent(new class_2558.class_10606(text));
    }

    public static ClickEvent openUrl(final String url) {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI, such as
        // one containing a space, so a bad url fails here.
        return new ClickEvent(new class_2558.class_10608(URI.create(url)));
    }

    public class_2558 vanilla() {
        return this.vanilla;
    }
}
