// Stand-in for Minecraft 1.21.11's class_637 (client/network/ClientCommandSource): plain, called members only.
package net.minecraft;

/** The source of commands typed on the client. */
public class class_637 {
    private final class_634 networkHandler;
    private final class_310 client;

    public class_637(class_634 networkHandler, class_310 client) { this.networkHandler = networkHandler; this.client = client; }

    public class_634 networkHandler() { return networkHandler; }
    public class_310 client() { return client; }
}
