// Stand-in for Fabric Loader's Knot class loader: loads the game's, Litematica's and the mod's classes itself, through Mixin.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for the game (Minecraft, Mojang's libraries, Fabric), Litematica, the mod and the launcher's in-game part
 * ({@link Client}): each of those classes is read from the class path, passed through Mixin's transformer and defined
 * here, so all of them share this one loader. Everything else (the JDK, the libraries, the launcher) comes from the parent.
 * Their calls of GLFW's key and mouse button queries are pointed at the launcher's keyboard and mouse ({@link Device}).
 */
final class GameLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "fi.dy.masa.", "de.alvera.",
            "stubs.host.Client"};

    static { registerAsParallelCapable(); }

    private volatile IMixinTransformer transformer;

    GameLoader(ClassLoader parent) { super("chronokit-game", parent); }

    void setTransformer(IMixinTransformer transformer) { this.transformer = transformer; }

    boolean isLoaded(String name) { return findLoadedClass(name.replace('/', '.')) != null; }

    static boolean own(String name) {
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The class file as it stands on the class path, or null. */
    static byte[] bytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] b;
        try {
            b = bytes(getParent(), name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer t = transformer;
        MixinEnvironment env = MixinEnvironment.getCurrentEnvironment();
        if (t != null) b = b != null ? t.transformClass(env, name, b) : t.generateClass(env, name);
        if (b == null) throw new ClassNotFoundException(name);
        b = Device.redirect(b);
        // The class is defined with no code source location, unlike Fabric's Knot, which defines
        // each class with the location of its jar or folder.
        return defineClass(name, b, 0, b.length);
    }
}
