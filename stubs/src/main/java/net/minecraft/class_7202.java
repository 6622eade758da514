// Stand-in for Minecraft 1.21.11's class_7202 (client/network/PendingUpdateManager): plain, called members only.
package net.minecraft;

/** Numbers the client's block actions; the server acknowledges them by number. */
public class class_7202 implements AutoCloseable {
    private int sequence;
    private boolean pending;
    private int acknowledged;

    /** The next action's number. */
    public class_7202 incrementSequence() { sequence++; pending = true; return this; }
    public int method_41942() { return sequence; } // getSequence
    public boolean hasPendingSequence() { return pending; }
    public int acknowledged() { return acknowledged; }
    /** The server has handled every action up to this number. */
    public void processPendingUpdates(int upTo) {
        acknowledged = Math.max(acknowledged, upTo);
        if (acknowledged >= sequence) pending = false;
    }
    @Override public void close() { pending = false; }
}
