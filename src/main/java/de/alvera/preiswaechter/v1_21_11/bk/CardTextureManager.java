package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.preiswaechter.bk.Bk;
import de.alvera.preiswaechter.bk.cache.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the bytes from storage into a GPU texture the screen can draw, caches the result, and
 * coalesces requests for the same image.
 *
 * <p>The read and the decode run off the render thread; only the upload touches the GPU, and it
 * is handed to the client thread through its executor rather than assumed to happen there, so the
 * manager is safe to call from other threads.
 *
 * <p>The cache is bounded, because minting a texture per card over a long browse would itself be
 * a memory leak. Eviction drops the manager's reference and frees the texture on the client
 * thread; an evicted image simply loads again when requested.
 */
public final class CardTextureManager {

    /**
     * Once more than this many images are loaded, the least recently used is evicted and its
     * texture freed.
     */
    private static final int MAX_GPU_TEXTURES = 150;

    /** The texture for one image, and how large it is. */
    public record LoadedImage(class_2960 id, int width, int height) {
        /** Drawn instead of the image when it cannot be had, so a card always has a picture. */
        public static final LoadedImage MISSING = new LoadedImage(
                class_2960.method_60655("preiswaechter", "bk/missing_card_image"), 1, 1);
    }

    private final ImageCache imageCache = new ImageCache();
    /** LRU by access order, so recently used images stay cached and the eldest go first. */
    private final Map<String, LoadedImage> loaded = new LinkedHashMap<>(16, 0.75f, true);
    /** Joins two requests for the same image into one load: they would race for the GPU upload. */
    private final ConcurrentHashMap<String, CompletableFuture<LoadedImage>> inFlight = new ConcurrentHashMap<>();

    /** Loads an image, or returns the same load if it is already under way. */
    public CompletableFuture<LoadedImage> getOrLoad(@Nullable String sourceUrl) {
        if (sourceUrl == null || sourceUrl.isBlank()) {
            return CompletableFuture.completedFuture(LoadedImage.MISSING);
        }
        // Guarded because a LinkedHashMap in access order changes its links on get(), and
        // register() writes to it from the client thread.
        synchronized (loaded) {
            LoadedImage cached = loaded.get(sourceUrl);
            if (cached != null) {
                return CompletableFuture.completedFuture(cached);
            }
        }
        // Removed when the load finishes, successfully or not, so a failed image is tried again on
        // the next request; a successful one is then served from the loaded map.
        return inFlight.computeIfAbsent(sourceUrl, this::loadAndUpload)
                .whenComplete((image, error) -> inFlight.remove(sourceUrl));
    }

    private CompletableFuture<LoadedImage> loadAndUpload(String sourceUrl) {
        return imageCache.get(sourceUrl)
                .thenApplyAsync(bytes -> {
                    try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                        return class_1011.method_4309(in);
                    } catch (IOException e) {
                        // An image the decoder rejects (a corrupt cache entry, an unsupported
                        // format) lands in exceptionally() below instead of breaking the grid.
                        throw new CompletionException(e);
                    }
                })
                .thenCompose(pixels -> {
                    var uploaded = new CompletableFuture<LoadedImage>();
                    class_310.method_1551().execute(() -> {
                        try {
                            uploaded.complete(register(sourceUrl, pixels));
                        } catch (RuntimeException e) {
                            // The texture manager did not take the pixels, so they are freed here
                            // to avoid a native leak.
                            pixels.close();
                            uploaded.completeExceptionally(e);
                        }
                    });
                    return uploaded;
                })
                .exceptionally(error -> {
                    Throwable cause = error instanceof CompletionException
                            && error.getCause() != null ? error.getCause() : error;
                    Bk.LOGGER.warn("Kartenbild konnte nicht geladen werden: {}", sourceUrl, cause);
                    return LoadedImage.MISSING;
                });
    }

    /** Registers the decoded image with the texture manager. Client thread only. */
    private LoadedImage register(String sourceUrl, class_1011 pixels) {
        // A fresh, stable identifier per URL: re-using one would bind whatever was last uploaded
        // under it, and two entries would show the same image.
        class_2960 id = class_2960.method_60655("preiswaechter", "bk/card/"
                + sha256Hex(sourceUrl).substring(0, 32));
        var image = new LoadedImage(id, pixels.method_4307(), pixels.method_4323());
        class_310.method_1551().method_1531().method_4616(id, new class_1043(
                () -> "BK Kartendatenbank Bild", pixels));
        synchronized (loaded) {
            loaded.put(sourceUrl, image);
            // Runs inside the lock, because eviction iterates the same map.
            evictIfNeeded();
        }
        return image;
    }

    private void evictIfNeeded() {
        // Every pass removes one entry, so the loop ends once size is back at 150.
        while (loaded.size() > MAX_GPU_TEXTURES) {
            Iterator<Map.Entry<String, LoadedImage>> eldest = loaded.entrySet().iterator();
            if (!eldest.hasNext()) {
                return;
            }
            var entry = eldest.next();
            eldest.remove();
            class_2960 id = entry.getValue().id();
            // Freeing the texture needs the client thread.
            class_310.method_1551().execute(() -> class_310.method_1551().method_1531().method_4615(id));
        }
    }

    private static String sha256Hex(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandated by every JVM.
        }
    }
}
