// Stand-in for Minecraft 1.21.11's class_4228 (client/sound/OggAudioStream): plain, called members only.
package net.minecraft;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import javax.sound.sampled.AudioFormat;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Decodes an Ogg Vorbis stream (stb_vorbis) into interleaved float samples in -1..1. */
public class class_4228 implements class_9673 {
    private static final int BLOCK = 4096;
    private final ByteBuffer data;
    private final long handle;
    private final int channels;
    private final AudioFormat format;
    private FloatBuffer block;

    public class_4228(InputStream in) throws IOException {
        // Reads the whole stream into native memory up front, whereas Minecraft reads it in chunks
        // as it decodes.
        byte[] bytes = in.readAllBytes();
        data = MemoryUtil.memAlloc(Math.max(1, bytes.length));
        data.put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (handle == 0L) {
                MemoryUtil.memFree(data);
                throw new IOException("Failed to read Ogg file, error " + error.get(0));
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            format = new AudioFormat(info.sample_rate(), 16, channels, true, false);
        }
        block = MemoryUtil.memAllocFloat(BLOCK * channels);
    }

    @Override public AudioFormat method_19719() { return format; } // getFormat

    @Override
    public boolean method_59758(FloatConsumer consumer) throws IOException { // read
        if (block == null) return false;
        block.clear();
        int samples = STBVorbis.stb_vorbis_get_samples_float_interleaved(handle, channels, block);
        for (int i = 0; i < samples * channels; i++) consumer.accept(block.get(i));
        return samples > 0;
    }

    @Override
    public void close() {
        if (block == null) return;
        STBVorbis.stb_vorbis_close(handle);
        MemoryUtil.memFree(block);
        MemoryUtil.memFree(data);
        block = null;
    }
}
