package de.alvera.labyshim.event.client.chat;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.event.Event;

/**
 * Fired for a received chat message. Carries the immutable original text and a
 * replaceable displayed text plus a cancel flag.
 */
public final class ChatReceiveEvent implements Event {

    private final Component original;
    private Component message;
    private boolean cancelled;

    /**
     * Original and displayed text start as the same component; only the displayed one can be
     * replaced.
     */
    public ChatReceiveEvent(final Component message) {
        this.original = message;
        this.message = message;
    }

    /**
     * Always built from the original, so replacements made through setMessage never show up here.
     */
    public ChatMessage chatMessage() {
        return new ChatMessage(this.original);
    }

    public Component message() {
        return this.message;
    }

    /** Replaces the displayed message. */
    public void setMessage(final Component message) {
        this.message = message;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** The original chat message data. */
    public record ChatMessage(Component component) {

        public String getPlainText() {
            return this.component.plain();
        }

        public Component getFormattedText() {
            return this.component;
        }
    }
}
