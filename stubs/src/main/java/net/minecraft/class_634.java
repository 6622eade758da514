// Stand-in for Minecraft 1.21.11's class_634 (client/network/ClientPlayNetworkHandler): plain, called members only.
package net.minecraft;

public class class_634 implements class_2602 {
    public com.mojang.brigadier.CommandDispatcher field_3696; // commandDispatcher
    public class_640 method_2871(java.util.UUID p0) { return null; } // getPlayerListEntry
    public class_640 method_2874(String p0) { return null; } // getPlayerListEntry
    public java.util.Collection method_2880() { return null; } // getPlayerList
    public void method_45729(String p0) { } // sendChatMessage
    public void method_45730(String p0) { } // sendChatCommand
    public java.util.Collection method_45732() { return null; } // getListedPlayerListEntries
    public void method_71927(String p0, class_437 p1) { } // ?
}
