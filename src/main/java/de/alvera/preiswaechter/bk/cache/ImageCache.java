/*
 * Fetches image bytes by URL and keeps each image under the data folder, in a file named by the
 * SHA-256 of the URL, so a later get for the same URL is served from disk. A cache hit is read
 * synchronously on the calling thread and returned as an already completed future. A miss
 * downloads asynchronously, following redirects, then writes the file and hands back the bytes.
 * Failures to read or write the cache file fall back without error; only HTTP failures fail the
 * future.
 */
package de.alvera.preiswaechter.bk.cache;

import de.alvera.preiswaechter.DataFolder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holt Kartenbilder und hebt sie im Datenordner auf ({@code bk-bilder/}), damit jedes Bild nur
 * einmal geladen wird.
 */
public final class ImageCache {
    /**
     * Used both as the connect timeout and as the per-request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /**
     * NORMAL follows redirects, except from https to http.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /** The image's bytes, from the disk when they were fetched before. */
    public CompletableFuture<byte[]> get(String sourceUrl) {
        // The 64-character hex name keeps any URL usable as a file name, and equal URLs map to the
        // same file.
        Path file = folder().resolve(hash(sourceUrl));
        if (Files.isRegularFile(file)) {
            try {
                return CompletableFuture.completedFuture(Files.readAllBytes(file));
            } catch (IOException e) {
                // An unreadable entry is fetched again.
            }
        }
        // URI.create throws synchronously for an address that cannot be parsed, not through the
        // future.
        HttpRequest request = HttpRequest.newBuilder(URI.create(sourceUrl)).timeout(TIMEOUT).GET().build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            // Redirects have already been followed, so this checks the final answer; anything but
            // 200 fails the future with an IOException.
            if (response.statusCode() != 200) {
                throw new CompletionException(new IOException("HTTP " + response.statusCode()));
            }
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, response.body());
            } catch (IOException e) {
                // Not cached; the bytes are still good.
            }
            // The same bytes are returned whether or not writing the file worked.
            return response.body();
        });
    }

    private static Path folder() {
        return DataFolder.locate(FabricLoader.getInstance().getGameDir()).resolve("bk-bilder");
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number, and %064x pads with leading zeros so
            // the name is always 64 hex characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
