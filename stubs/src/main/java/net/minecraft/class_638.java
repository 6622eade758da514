// Stand-in for Minecraft 1.21.11's class_638 (client/world/ClientWorld): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class class_638 extends class_1937 {
    private final class_7202 field_37951 = new class_7202(); // pendingUpdateManager
    private final class_634 networkHandler;
    private final class_631 chunkManager = new class_631(this);

    /** Told of each particle added (nothing is drawn): its type and place. */
    public Consumer<String> particleListener;

    public class_638(class_634 networkHandler) { this.networkHandler = networkHandler; }

    @Override public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) { // addParticle
        if (particleListener != null) particleListener.accept(String.format(Locale.ROOT, "%s %.1f %.1f %.1f", effect, x, y, z));
    }

    public class_634 networkHandler() { return networkHandler; }
    public class_7202 pendingUpdateManager() { return field_37951; }
    public Iterable<class_1297> method_18112() { return List.copyOf(entities.values()); } // getEntities
    public class_631 method_2935() { return chunkManager; } // getChunkManager
    @Override public List<class_742> method_18456() { // getPlayers
        List<class_742> players = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_742 p) players.add(p);
        return players;
    }

    /** A block the client sets itself, as a prediction or from the server. */
    @Override public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) { // setBlockState
        return super.method_30092(pos, state, flags, maxUpdateDepth);
    }
    /** A block the server has set. */
    public void method_41928(class_2338 pos, class_2680 state, int flags) { // handleBlockUpdate
        // Set even while a client prediction for the spot is pending; Minecraft's client world
        // holds it back until answered.
        method_30092(pos, state, flags, 512);
    }
    /** The server has handled the client's block actions up to this number. */
    public void method_41927(int sequence) { // handlePlayerActionResponse
        field_37951.processPendingUpdates(sequence);
    }
}
