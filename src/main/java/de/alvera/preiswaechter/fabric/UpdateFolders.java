/*
 * Builds the folder where a downloaded JAR waits for the restart, one per mods folder. The OS name
 * picks the base: Windows uses LOCALAPPDATA or user/AppData/Local, macOS uses Library/Application
 * Support, and anything else uses XDG_DATA_HOME or user/.local/share. Under it sit "updates" and a
 * short hash key of the mods path. The four-argument home takes the OS, environment and home dir
 * as parameters.
 */
package de.alvera.preiswaechter.fabric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Where a fetched JAR waits for the restart, one folder per mods folder,
 * under the user's data directory.
 */
final class UpdateFolders {

    private UpdateFolders() { }

    static Path home(Path mods) {
        return home(mods, System.getProperty("os.name", ""), System.getenv(),
            System.getProperty("user.home", "."));
    }

    static Path home(Path mods, String os, Map<String, String> env, String user) {
        String name = os.toLowerCase(Locale.ROOT);
        Path data;
        if (name.contains("win")) {
            String local = env.get("LOCALAPPDATA");
            // A missing or blank variable falls back to the home-based default.
            Path base = local == null || local.isBlank()
                ? Path.of(user, "AppData", "Local") : Path.of(local);
            data = base.resolve("ChronoKit");
        } else if (name.contains("mac")) {
            data = Path.of(user, "Library", "Application Support", "ChronoKit");
        } else {
            String xdg = env.get("XDG_DATA_HOME");
            Path base = xdg == null || xdg.isBlank()
                ? Path.of(user, ".local", "share") : Path.of(xdg);
            data = base.resolve("chronokit");
        }
        return data.resolve("updates").resolve(key(mods, name.contains("win")));
    }

    /**
     * Normalizing first makes two spellings of one folder, such as mods/../mods, give the same
     * key, which is the first 16 hex characters of the SHA-256 digest.
     */
    static String key(Path mods, boolean windows) {
        // Windows folders compare without regard to case, the key must agree with that.
        String path = mods.toAbsolutePath().normalize().toString();
        if (windows) {
            path = path.toLowerCase(Locale.ROOT);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(path.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-256, so this shorter key is a last resort.
            return Integer.toHexString(path.hashCode());
        }
    }
}
