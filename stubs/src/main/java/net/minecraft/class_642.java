// Stand-in for Minecraft 1.21.11's class_642 (client/network/ServerInfo): plain, called members only.
package net.minecraft;

public class class_642 {
    public String field_3752; // name
    public String field_3761; // address

    public class_642(String name, String address) { this.field_3752 = name; this.field_3761 = address; }
}
