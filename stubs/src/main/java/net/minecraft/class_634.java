// Stand-in for Minecraft 1.21.11's class_634 (client/network/ClientPlayNetworkHandler): plain, called members only.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The connection to the joined server: the player list, the server's commands, and what the client sends. */
public class class_634 implements class_2602 {
    private final class_310 client;
    private final GameProfile profile;
    private final class_642 serverInfo;
    private CommandDispatcher<class_637> field_3696 = new CommandDispatcher<>(); // commandDispatcher
    private final class_637 commandSource;
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    /** Everything sent to the server, in order: chat lines as typed, commands with their leading slash. */
    public final List<String> sent = new ArrayList<>();

    public class_634(class_310 client, GameProfile profile, class_642 serverInfo) {
        this.client = client;
        this.profile = profile;
        this.serverInfo = serverInfo;
        this.commandSource = new class_637(this, client);
    }

    public GameProfile profile() { return profile; }
    public class_642 serverInfo() { return serverInfo; }
    public class_637 commandSource() { return commandSource; }
    public CommandDispatcher<class_637> commandDispatcher() { return field_3696; }

    public void method_45729(String message) { sent.add(message); } // sendChatMessage
    public void method_45730(String command) { sent.add("/" + command); } // sendChatCommand
    /** The command of a clicked chat link; afterwards the given screen is shown. */
    public void method_71927(String command, class_437 screen) { // runClickEventCommand
        method_45730(command.startsWith("/") ? command.substring(1) : command);
        if (screen != null && client != null) client.method_1507(screen);
    }

    public void addPlayer(class_640 entry) { playerList.put(entry.method_2966().id(), entry); }
    public void removePlayer(UUID id) { playerList.remove(id); }
    public class_640 method_2871(UUID id) { return playerList.get(id); } // getPlayerListEntry
    public class_640 method_2874(String name) { // getPlayerListEntry
        for (class_640 e : playerList.values()) if (e.method_2966().name().equals(name)) return e;
        return null;
    }
    public Collection<class_640> method_2880() { return playerList.values(); } // getPlayerList
    public Collection<class_640> method_45732() { // getListedPlayerListEntries
        List<class_640> listed = new ArrayList<>();
        for (class_640 e : playerList.values()) if (e.listed) listed.add(e);
        return listed;
    }

    /** The server's commands arrive: the dispatcher is built anew from them. */
    @Override public void method_11145(class_2641 packet) { // onCommandTree
        // Only bare command names are registered; argument nodes of Minecraft's command tree are
        // not rebuilt.
        CommandDispatcher<class_637> dispatcher = new CommandDispatcher<>();
        for (String name : packet.commands()) dispatcher.register(LiteralArgumentBuilder.<class_637>literal(name));
        field_3696 = dispatcher;
    }

    /** All slots of a screen handler (0 the player's own). */
    @Override public void method_11153(class_2649 packet) { // onInventory
        // Applied at once on the calling thread; Minecraft's handler first moves the packet to the
        // client thread.
        class_746 player = client == null ? null : client.field_1724;
        if (player == null) return;
        if (packet.comp_3837() == 0) player.field_7498.updateSlotStacks(packet.contents(), packet.cursorStack());
        else if (packet.comp_3837() == player.field_7512.field_7763) player.field_7512.updateSlotStacks(packet.contents(), packet.cursorStack());
    }

    /** One slot of a screen handler; sync id -1 is the cursor. */
    @Override public void method_11109(class_2653 packet) { // onScreenHandlerSlotUpdate
        class_746 player = client == null ? null : client.field_1724;
        if (player == null) return;
        if (packet.method_11452() == -1) player.field_7512.setCursorStack(packet.method_11449());
        else if (packet.method_11452() == 0) player.field_7498.setStackInSlot(packet.method_11450(), packet.method_11449());
        else if (packet.method_11452() == player.field_7512.field_7763) player.field_7512.setStackInSlot(packet.method_11450(), packet.method_11449());
    }

    /** One slot of the player's inventory, by inventory index. */
    @Override public void method_61188(class_9835 packet) { // onSetPlayerInventory
        class_746 player = client == null ? null : client.field_1724;
        if (player != null) player.method_31548().method_5447(packet.comp_2891(), packet.comp_2892());
    }
}
