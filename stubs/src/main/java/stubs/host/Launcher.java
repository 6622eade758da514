// Stand-in for the Fabric loader's start (Knot): Mixin, the game's class loader, then the client (see Client for the script).
package stubs.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Starts ChronoKit the way Fabric would and then plays the game after a script.
 *
 * <pre>
 * java -cp &lt;class path&gt; stubs.host.Launcher --game &lt;dir&gt; [--name &lt;player&gt;] [--script &lt;file&gt;]
 *      [--market &lt;data&gt;] [--updates &lt;data&gt;] [--relay &lt;data&gt;] [--cards &lt;data&gt;] [--skins &lt;data&gt;]
 *      [--music &lt;data&gt;]
 * </pre>
 * <ul>
 * <li>{@code --game}: the game folder (required; the mod keeps its data in {@code <game>/config/chronokit/}).</li>
 * <li>{@code --name}: the player's name (default {@code Spieler}).</li>
 * <li>{@code --script}: the script (default: standard input); its language is described at {@link Client}.</li>
 * <li>{@code --market}, {@code --updates}, {@code --relay}, {@code --cards}, {@code --skins}: start the stand-in
 * server of {@code stubs.servers} on the data folder or file and point the mod at it ({@code chronokit.market};
 * {@code chronokit.updates}; {@code chronokit.mimis} and {@code chronokit.games}; {@code chronokit.cards} and
 * {@code chronokit.supabase}; {@code chronokit.mojang}, {@code chronokit.sessionserver}, {@code chronokit.textures}
 * and {@code chronokit.geyser}); with {@code --relay} the JVM trusts the certificate of the relay's live links
 * ({@code javax.net.ssl.trustStore}).</li>
 * <li>{@code --music}: starts {@code stubs.servers.MusicServer} on the data file and points the music look-ups at it
 * ({@code chronokit.lrclib}, {@code chronokit.musicbrainz}, {@code chronokit.itunes}, {@code chronokit.deezer}).</li>
 * </ul>
 * Every outside server's setting that is not given points at a closed port of this machine, so no run reaches out.
 * The start: sponge-mixin with {@link MixinHost} as its service, MixinExtras, the mixin configurations named in
 * {@code fabric.mod.json}, phase DEFAULT; then every class a mixin targets is loaded through {@link GameLoader}, so an
 * injector that does not apply stops the start. Then {@link Client} (loaded by the game's loader) starts the client.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        hostPlatform();
        String game = null, name = "Spieler", script = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null) usage("missing value for " + a);
            i++;
            switch (a) {
                case "--game" -> game = v;
                case "--name" -> name = v;
                case "--script" -> script = v;
                case "--market" -> System.setProperty("chronokit.market", server("MarketServer", v));
                case "--updates" -> System.setProperty("chronokit.updates", server("UpdateServer", v));
                case "--relay" -> {
                    String url = server("RelayServer", v);
                    System.setProperty("chronokit.mimis", url);
                    System.setProperty("chronokit.games", url);
                    // The live links are wss with the relay's own certificate: the JVM's trust store holds it.
                    for (Object setting : (Object[]) Class.forName("stubs.servers.RelayServer").getMethod("trust").invoke(null)) {
                        String[] kv = setting.toString().substring(2).split("=", 2);
                        System.setProperty(kv[0], kv[1]);
                    }
                }
                case "--cards" -> {
                    String url = server("CardServer", v);
                    System.setProperty("chronokit.cards", url + "/api");
                    System.setProperty("chronokit.supabase", url);
                }
                case "--skins" -> {
                    String url = server("SkinServer", v);
                    for (String key : new String[]{"chronokit.mojang", "chronokit.sessionserver", "chronokit.textures", "chronokit.geyser"})
                        System.setProperty(key, url);
                }
                case "--music" -> {
                    String url = server("MusicServer", v);
                    System.setProperty("chronokit.lrclib", url + "/lrclib");
                    System.setProperty("chronokit.musicbrainz", url + "/musicbrainz");
                    System.setProperty("chronokit.itunes", url + "/itunes");
                    System.setProperty("chronokit.deezer", url + "/deezer");
                }
                default -> usage("unknown option " + a);
            }
        }
        // Outside servers that the run serves no stand-in for stay on this machine: a closed port refuses at once.
        for (String key : new String[]{"chronokit.market", "chronokit.mimis", "chronokit.updates", "chronokit.cards",
                "chronokit.supabase", "chronokit.lrclib", "chronokit.musicbrainz", "chronokit.itunes", "chronokit.deezer",
                "chronokit.mojang", "chronokit.sessionserver", "chronokit.textures", "chronokit.geyser"}) {
            if (System.getProperty(key) == null) System.setProperty(key, "http://127.0.0.1:9");
        }
        if (game == null) usage("--game <dir> is required");
        Path gameDir = Path.of(game).toAbsolutePath();
        Files.createDirectories(gameDir);

        GameLoader loader = startMixin();
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> client = Class.forName("stubs.host.Client", true, loader);
        int code = (int) client.getMethod("run", Path.class, String.class, String.class).invoke(null, gameDir, name, script);
        System.out.flush();
        System.exit(code);
    }

    /**
     * A run may give the JVM another system's name ({@code -Dos.name=Windows}) for the mod to see. LWJGL's natives on the
     * class path are this machine's, so LWJGL takes its platform first, under the name of the system the JVM runs on
     * (as its library names tell), and the run's name counts from then on.
     */
    private static void hostPlatform() {
        String told = System.getProperty("os.name");
        String library = System.mapLibraryName("x");
        System.setProperty("os.name", library.endsWith(".dll") ? "Windows" : library.endsWith(".dylib") ? "Mac OS X" : "Linux");
        org.lwjgl.system.Platform.get();
        System.setProperty("os.name", told);
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: stubs.host.Launcher --game <dir> [--name <player>] [--script <file>]"
                + " [--market <data>] [--updates <data>] [--relay <data>] [--cards <data>] [--skins <data>] [--music <data>]");
        System.exit(2);
    }

    /** Starts a stand-in server of stubs.servers (by name, so the launcher builds without it) and returns its base URL. */
    private static String server(String simpleName, String data) throws Exception {
        Method start = Class.forName("stubs.servers." + simpleName).getMethod("start", Path.class);
        return (String) start.invoke(null, Path.of(data).toAbsolutePath());
    }

    /** Mixin with the mod's configurations, the game's loader with the transformer, and every mixin target loaded. */
    static GameLoader startMixin() throws Exception {
        GameLoader loader = new GameLoader(Launcher.class.getClassLoader());
        MixinHost.loader = loader;
        System.setProperty("mixin.service", MixinHost.class.getName());
        // The global property service is found by ServiceLoader alone; the launcher hands in its own instead.
        MixinService.boot();
        Field instance = MixinService.class.getDeclaredField("instance");
        Field properties = MixinService.class.getDeclaredField("propertyService");
        instance.setAccessible(true);
        properties.setAccessible(true);
        properties.set(instance.get(null), new MixinHost());

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinExtrasBootstrap.init();
        List<String> configs = configs(loader);
        for (String config : configs) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        if (MixinHost.transformer == null) throw new IllegalStateException("Mixin offered no transformer");
        loader.setTransformer(MixinHost.transformer);

        // Fabric applies a mixin only when its target first loads. Here every target is loaded
        // now, so an injector that fails stops the start instead of a later class load.
        for (String target : targets(loader, configs)) Class.forName(target, false, loader);
        return loader;
    }

    /** The mixin configurations named in fabric.mod.json. */
    private static List<String> configs(ClassLoader loader) throws Exception {
        List<String> configs = new ArrayList<>();
        // Only the first fabric.mod.json the loader finds is read, where Fabric gathers the mixins
        // of every mod. Each entry must be a plain string. Fabric also takes the object form with
        // "config" and "environment", which throws here.
        for (JsonElement e : json(loader, "fabric.mod.json").getAsJsonArray("mixins")) configs.add(e.getAsString());
        return configs;
    }

    /** Every class the configurations' mixins target. */
    private static Set<String> targets(ClassLoader loader, List<String> configs) throws Exception {
        Set<String> targets = new LinkedHashSet<>();
        for (String config : configs) {
            JsonObject json = json(loader, config);
            String pkg = json.get("package").getAsString();
            for (String side : new String[] {"mixins", "client"}) {
                if (!json.has(side)) continue;
                for (JsonElement mixin : json.getAsJsonArray(side)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(GameLoader.bytes(loader, pkg + "." + mixin.getAsString())).accept(node, ClassReader.SKIP_CODE);
                    List<AnnotationNode> annotations = new ArrayList<>();
                    if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
                    if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
                    for (AnnotationNode a : annotations) {
                        if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
                        for (int i = 0; i < a.values.size(); i += 2) {
                            if (!(a.values.get(i + 1) instanceof List<?> values)) continue;
                            for (Object v : values) {
                                if (v instanceof Type t) targets.add(t.getClassName());
                                else if (v instanceof String s && a.values.get(i).equals("targets")) targets.add(s.replace('/', '.'));
                            }
                        }
                    }
                }
            }
        }
        return targets;
    }

    private static JsonObject json(ClassLoader loader, String resource) throws Exception {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException(resource + " is not on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
