// Stand-in for Minecraft 1.21.11's class_2641 (network/packet/s2c/play/CommandTreeS2CPacket): plain, called members only.
package net.minecraft;

import java.util.List;

/** The names of the server's commands. */
public class class_2641 {
    private final List<String> commands;

    public class_2641(List<String> commands) { this.commands = List.copyOf(commands); }

    public List<String> commands() { return commands; }
}
