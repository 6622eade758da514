/*
 * Holds one class_2568 value that only showText builds, by wrapping the given Component's vanilla
 * form in class_2568.class_10613; vanilla() returns that same object.
 */
package de.alvera.labyshim.client.component.event;

import de.alvera.labyshim.client.component.Component;

import net.minecraft.class_2568;

public final class HoverEvent {

    private final class_2568 vanilla;

    private HoverEvent(final class_2568 vanilla) {
        this.vanilla = vanilla;
    }

    public static HoverEvent showText(final Component text) {
        return new HoverEvent(new class_2568.class_10613(text.vanilla()));
    }

    public class_2568 vanilla() {
        return this.vanilla;
    }
}
