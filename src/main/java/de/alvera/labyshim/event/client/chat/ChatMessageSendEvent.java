package de.alvera.labyshim.event.client.chat;

import de.alvera.labyshim.event.Event;

/**
 * Fired before a chat message or command is sent.
 *
 * <p>Can be {@link #changeMessage replaced} or {@link #setCancelled cancelled} entirely.</p>
 */
public final class ChatMessageSendEvent implements Event {

    /**
     * Kept unchanged so listeners can still see the message as typed after others replace it.
     */
    private final String original;
    private String message;
    private boolean cancelled;

    public ChatMessageSendEvent(final String message) {
        this.original = message;
        this.message = message;
    }

    public String getOriginalMessage() {
        return this.original;
    }

    public String getMessage() {
        return this.message;
    }

    /** Replaces the message. */
    public void changeMessage(final String message) {
        this.message = message;
    }

    public boolean isMessageCommand() {
        // Checks the current message, so a replacement can turn a chat message into a command or
        // the reverse.
        return this.message.startsWith("/");
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }
}
