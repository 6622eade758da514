package de.alvera.labyshim.addon;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Findet Addons: als geladenen Fabric-Mod oder, in LabyMod, als dort aktives Addon.
 */
public final class AddonService {

  /** Wie lange eine Antwort von LabyMod gilt. */
  private static final long ASK_AGAIN_MS = 10_000;

  /**
   * LabyMod's reply for one mod id, with the time in milliseconds when it was fetched.
   */
  private record Answer(boolean enabled, long at) {}

  private final Map<String, Answer> answers = new ConcurrentHashMap<>();

  /**
   * Sind wir in LabyMod? Zuerst wird nach der Klasse {@code net.labymod.api.Laby} gesucht,
   * sonst nach dem Spielordner. Das Ergebnis gilt für den Rest der Sitzung.
   */
  public static boolean labyMod() {
    // The volatile field is read once into a local. Two threads may both probe on the first call,
    // but they reach the same result, so the only cost is a repeated lookup.
    Boolean cached = labyMod;
    if (cached == null) {
      boolean found = false;
      // The context loader is tried first, then this class's own loader. Either one may be null.
      for (ClassLoader loader : new ClassLoader[] {
          Thread.currentThread().getContextClassLoader(), AddonService.class.getClassLoader() }) {
        try {
          if (loader != null) {
            // Initialize = false: Nur fragen, nicht mit Labymods Welt verkabeln.
            Class.forName("net.labymod.api.Laby", false, loader);
            found = true;
            break;
          }
        } catch (ClassNotFoundException | LinkageError ignored) {
          // Nächster.
        }
      }
      // Fallback when the class is not visible: a game path containing "labymod" in any letter
      // case, or a labymod-neo subfolder, counts as LabyMod.
      if (!found) {
        Path game = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().toAbsolutePath();
        found = game.toString().toLowerCase(Locale.ROOT).contains("labymod")
            || Files.isDirectory(game.resolve("labymod-neo"));
      }
      labyMod = cached = found;
    }
    return cached;
  }

  private static volatile Boolean labyMod;

  /** Ein Addon nach Mod-id suchen; liefert den Behälter als Belegschein. */
  public Optional<Object> getAddon(String modId) {
    // The container is widened to Object so that a container and a plain name fit the same
    // Optional.
    Optional<Object> local = FabricLoader.getInstance()
        .getModContainer(modId).map(container -> container);
    if (local.isEmpty() && labyAddon(modId)) {
      // Fremdes Addon: der Name dient als Beleg.
      return Optional.of(modId);
    }
    return local;
  }

  /**
   * Ob das Addon mit dieser Mod-id als Fabric-Mod geladen oder in LabyMod aktiv ist.
   */
  public boolean isEnabled(String modId) {
    return FabricLoader.getInstance().isModLoaded(modId) || labyAddon(modId);
  }

  /** Fragt LabyMod, mit zwischengespeicherter Antwort. */
  private boolean labyAddon(String modId) {
    long now = System.currentTimeMillis();
    Answer cached = answers.get(modId);
    // Answers younger than 10 000 ms are reused, per mod id. Example: asks at 1000 and 9000 give
    // one reflective call; an ask at 11 000 makes a new one.
    if (cached != null && now - cached.at() < ASK_AGAIN_MS) {
      return cached.enabled();
    }
    boolean enabled = askLabyMod(modId);
    answers.put(modId, new Answer(enabled, now));
    return enabled;
  }

  /** Fragt LabyMods {@code AddonService} per Reflexion. */
  private static boolean askLabyMod(String modId) {
    // Any reflective failure on one loader falls through to the next. If no loader answers, the
    // addon counts as disabled.
    for (ClassLoader loader : new ClassLoader[] {
        Thread.currentThread().getContextClassLoader(), AddonService.class.getClassLoader() }) {
      if (loader == null) {
        continue;
      }
      try {
        Method labyAPIMethod = Class.forName("net.labymod.api.Laby", false, loader).getMethod("labyAPI");
        Object labyAPI = labyAPIMethod.invoke(null);
        Method addonServiceMethod = labyAPIMethod.getReturnType().getMethod("addonService");
        Object addonService = addonServiceMethod.invoke(labyAPI);
        if (addonService == null) {
          continue;
        }
        try {
          Method isEnabled = addonServiceMethod.getReturnType().getMethod("isEnabled", String.class);
          // Only a Boolean true counts as enabled; null or any other return value means disabled.
          return Boolean.TRUE.equals(isEnabled.invoke(addonService, modId));
        } catch (NoSuchMethodException older) {
          // Ohne isEnabled: getAddon liefert ein Optional.
          Object found = addonServiceMethod.getReturnType().getMethod("getAddon", String.class)
              .invoke(addonService, modId);
          return found instanceof Optional<?> opt && opt.isPresent();
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        // Nächster Lader.
      }
    }
    return false;
  }
}
