// Stand-in for Minecraft 1.21.11's class_2507 (nbt/NbtIo): plain, called members only.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format: a named root compound, gzip-compressed in files. */
public class class_2507 {
    public static void method_30614(class_2487 nbt, Path path) throws IOException { // writeCompressed
        try (OutputStream out = Files.newOutputStream(path)) { method_10634(nbt, out); }
    }
    public static void method_10634(class_2487 nbt, OutputStream stream) throws IOException { // writeCompressed
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        method_10628(nbt, out);
        out.close();
    }
    public static void method_10628(class_2487 nbt, DataOutput out) throws IOException { // write
        out.writeByte(class_2520.COMPOUND);
        out.writeUTF("");
        nbt.method_10713(out);
    }
    public static class_2487 method_10627(DataInput in) throws IOException { // read
        byte type = in.readByte();
        if (type != class_2520.COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (class_2487) class_2520.read(type, in, 0);
    }
    /**
     * Reads with no size quota; the game's readCompressed takes an NbtSizeTracker that limits how
     * many bytes a read may use.
     */
    public static class_2487 readCompressed(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) { return method_10627(in); }
    }
    public static class_2487 readCompressed(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in); }
    }
}
