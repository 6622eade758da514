// Stand-in for Minecraft 1.21.11's class_639 (client/network/ServerAddress): plain, called members only.
package net.minecraft;

public final class class_639 {
    public static final int DEFAULT_PORT = 25565;
    private final String address;
    private final int port;

    public class_639(String address, int port) { this.address = address; this.port = port; }

    /** "host", "host:port", "[v6]" or "[v6]:port"; a port that is no number makes the whole text the host. */
    public static class_639 method_2950(String text) { // parse
        // Unlike Minecraft, whose parse uses Guava's HostAndPort and returns a fixed invalid
        // address for bad text, this stub keeps the whole text as host, or gives port -1 after a
        // bracketed host.
        String s = text.trim();
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 0) {
                String host = s.substring(1, end), rest = s.substring(end + 1);
                return new class_639(host, rest.startsWith(":") ? port(rest.substring(1)) : DEFAULT_PORT);
            }
        }
        int colon = s.lastIndexOf(':');
        if (colon > 0 && s.indexOf(':') == colon) {
            int port = port(s.substring(colon + 1));
            if (port > 0) return new class_639(s.substring(0, colon), port);
        }
        return new class_639(s, DEFAULT_PORT);
    }
    private static int port(String s) {
        try {
            int p = Integer.parseInt(s.trim());
            return p > 0 && p <= 65535 ? p : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String method_2952() { return address; } // getAddress
    public int method_2954() { return port; } // getPort

    @Override public boolean equals(Object o) { return o instanceof class_639 a && a.address.equals(address) && a.port == port; }
    @Override public int hashCode() { return address.hashCode() * 31 + port; }
    @Override public String toString() { return address + ":" + port; }
}
