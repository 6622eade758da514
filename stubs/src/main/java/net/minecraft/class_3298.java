// Stand-in for Minecraft 1.21.11's class_3298 (resource/Resource): plain, called members only.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class class_3298 {
    /** Opens the resource's bytes anew each time. */
    @FunctionalInterface
    public interface Opener { InputStream open() throws IOException; }

    private final String packId;
    private final Opener opener;

    public class_3298(String packId, Opener opener) { this.packId = packId; this.opener = opener; }

    public String method_14480() { return packId; } // getPackId
    public InputStream method_14482() throws IOException { return opener.open(); } // getInputStream
}
