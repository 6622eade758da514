// Stand-in for Minecraft 1.21.11's class_1060 (client/texture/TextureManager): plain, called members only.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Textures by id. An id asked for but not registered is loaded from the class path's assets, else a missing texture. */
public class class_1060 implements AutoCloseable {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) { // registerTexture
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public class_1044 method_4619(class_2960 id) { // getTexture
        return textures.computeIfAbsent(id, this::load);
    }

    public void method_4615(class_2960 id) { // destroyTexture
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }

    private class_1044 load(class_2960 id) {
        String resource = "/assets/" + id.method_12836() + "/" + id.method_12832();
        // Reads from the class path, not through the game's resource manager and packs.
        try (InputStream in = class_1060.class.getResourceAsStream(resource)) {
            if (in != null) return new class_1043(() -> id.toString(), class_1011.method_4309(in));
        } catch (IOException | RuntimeException e) {
            // falls through to the missing texture
        }
        class_1011 missing = new class_1011(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) missing.method_61941(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
        return new class_1043(() -> "missing " + id, missing);
    }

    @Override
    public void close() {
        textures.values().forEach(class_1044::close);
        textures.clear();
    }
}
