// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: game dir and loaded mods, set by the launcher.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Litematica counts as loaded when its stand-in is on the class path. */
    private static final String LITEMATICA_CLASS = "fi/dy/masa/litematica/data/DataManager.class";

    private static volatile Path gameDir = Path.of("").toAbsolutePath();
    private static final Map<String, Mod> MODS = new ConcurrentHashMap<>();

    static {
        addOwnMod();
        ClassLoader loader = loader();
        // Found by class presence and given version "0"; Fabric Loader takes each mod's real
        // version from its metadata.
        if (loader.getResource(LITEMATICA_CLASS) != null) addMod("litematica", "0");
    }

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** For the launcher: the game directory (default: the working directory). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** For the launcher: adds (or replaces) a loaded mod. */
    public static void addMod(String id, String version, Path... origin) {
        MODS.put(id, new Mod(id, version, List.of(origin)));
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        // Only resolves the path; Fabric Loader's also creates the config directory when it is
        // missing.
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return MODS.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(MODS.get(id));
    }

    /** ChronoKit itself, with the version and origin of the fabric.mod.json on the class path. */
    private static void addOwnMod() {
        String version = "0";
        Path origin = null;
        URL url = loader().getResource("fabric.mod.json");
        if (url != null) {
            try (InputStream in = url.openStream()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("version")) version = json.get("version").getAsString();
                origin = "jar".equals(url.getProtocol())
                        ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                        : Path.of(url.toURI()).getParent();
            } catch (Exception e) {
                // unreadable: version stays "0", no origin
            }
        }
        if (origin == null) addMod("chronokit", version);
        else addMod("chronokit", version, origin);
    }

    private static ClassLoader loader() {
        ClassLoader own = FabricLoader.class.getClassLoader();
        return own != null ? own : ClassLoader.getSystemClassLoader();
    }

    /** One loaded mod: container, metadata, version and origin at once. */
    private record Mod(String id, String version, List<Path> paths)
            implements ModContainer, ModMetadata, Version, ModOrigin {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public String getId() { return id; }
        @Override public Version getVersion() { return this; }
        @Override public String getFriendlyString() { return version; }
        @Override public List<Path> getPaths() { return paths; }
    }
}
