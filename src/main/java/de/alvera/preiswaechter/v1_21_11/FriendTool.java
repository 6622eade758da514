package de.alvera.preiswaechter.v1_21_11;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

/**
 * Records the tool ends a model reports while a wanted kind is being drawn. Kinds asked for during one
 * round are measured in the next.
 */
public final class FriendTool {
    private FriendTool() {}

    /**
     * -1 means nothing is being measured; kinds are taken as non-negative.
     */
    private static int measuring = -1;
    private static final Map<Integer, Vector3f[]> TOOLS = new HashMap<>();
    private static IntOpenHashSet wanted = new IntOpenHashSet();
    private static IntOpenHashSet asked = new IntOpenHashSet();

    /** Starts measuring the kind if it was asked for in the last round. */
    public static void begin(int kind) { measuring = wanted.contains(kind) ? kind : -1; }

    public static void end() { measuring = -1; }

    public static boolean measuring() { return measuring >= 0; }

    /** Stores the tool's two ends for the kind being measured. */
    public static void toolAt(Vector3f from, Vector3f to) {
        // The vectors are kept as given, not copied, so the caller must not reuse them.
        if (measuring >= 0) TOOLS.put(measuring, new Vector3f[] {from, to});
    }

    /** The kind's measured tool ends, or null; marks the kind as wanted for the next round. */
    static Vector3f[] tool(int kind) {
        // Asking here marks the kind for the next round, so the first round after a kind is asked
        // for returns null.
        asked.add(kind);
        return TOOLS.get(kind);
    }

    /** Starts a new round: the kinds asked for become the wanted ones. */
    static void clear() {
        TOOLS.clear();
        // The two sets swap roles so no new set is made each round; the old wanted set is emptied
        // and reused as asked.
        IntOpenHashSet previous = wanted;
        wanted = asked;
        asked = previous;
        asked.clear();
    }
}
