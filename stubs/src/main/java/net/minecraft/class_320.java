// Stand-in for Minecraft 1.21.11's class_320 (client/session/Session): plain, called members only.
package net.minecraft;

public class class_320 {
    public String method_1674() { return null; } // getAccessToken
    public String method_1676() { return null; } // getUsername
    public java.util.UUID method_44717() { return null; } // getUuidOrNull
}
