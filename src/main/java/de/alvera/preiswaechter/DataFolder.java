package de.alvera.preiswaechter;

import de.alvera.labyshim.util.logging.Logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Wohin mit den Daten? Standardmäßig in {@code config/chronokit} neben dem Spiel. Daten aus
 * einem alten Addon-Ordner ({@code configs/preiswaechter}) werden einmal übernommen.
 */
public final class DataFolder {

  private static final String SETTINGS = "settings.json";

  /** Was zuletzt gesucht wurde und was dabei herauskam — die Antwort kostet Platten-IO. */
  private static Path locatedFor;
  private static Path located;

  private DataFolder() {

  }

  /**
   * Liefert den Datenordner dieses Spiels und legt ihn bei Bedarf an.
   *
   * @param game das Spielverzeichnis
   * @param log  für Hinweise und Fehler
   */
  public static Path prepare(Path game, Logging log) {
    Path folder = locate(game);

    // The warning is logged on every call whenever the instance folder was chosen over the local
    // one.
    if (!folder.equals(game.resolve("config").resolve("chronokit"))) {
      log.warn("LabyMod hat den config-Ordner dieses Spiels nicht verknüpft; ChronoKit nimmt " +
              "seine Daten aus " + folder);
    }

    // An existing folder is used as is, and no migration takes place.
    if (Files.isDirectory(folder)) {
      return folder;
    }

    // Der erste alte Addon-Ordner, der sich kopieren lässt, wird übernommen.
    for (Path source : addonFolders(game)) {
      if (Files.isDirectory(source)) {
        try {
          copy(source, folder);
          log.info("Daten des LabyMod-Addons übernommen aus " + source);
          return folder;
        } catch (IOException ex) {
          log.warn("Daten des LabyMod-Addons nicht übernommen: " + source, ex);
        }
      }
    }

    // Failure here is only logged, so callers get back a path that may not exist.
    try {
      Files.createDirectories(folder);
    } catch (IOException ex) {
      log.warn("Ordner nicht anlegbar: " + folder, ex);
    }
    return folder;
  }

  /**
   * Merkt sich das Ergebnis für das zuletzt gefragte Spielverzeichnis.
   */
  public static synchronized Path locate(Path game) {
    // synchronized keeps locatedFor and located matched to each other. The lookup reads the disk
    // at most once for each change of game directory.
    if (located == null || !game.equals(locatedFor)) {
      located = locate(game, minecraft(game));
      locatedFor = game;
    }
    return located;
  }

  /**
   * Wo die Daten dieses Spiels liegen. Der Instanz-Ordner von LabyMod wird nur genommen, wenn er
   * eigene Einstellungen hat, die sich von den lokalen unterscheiden oder lokal fehlen.
   *
   * @param game        das Spielverzeichnis, etwa {@code .../instances/<name>/overlay}
   * @param minecraft   das {@code .minecraft}-Verzeichnis oder null
   */
  static Path locate(Path game, Path minecraft) {
    Path local = game.resolve("config").resolve("chronokit");
    Path instance = labyInstanceConfig(game, minecraft);
    if (instance == null) {
      return local;
    }

    Path elsewhere = instance.resolve("chronokit");
    // Without settings in the instance folder, the local folder always wins.
    byte[] theirs = read(elsewhere.resolve(SETTINGS));
    if (theirs == null) {
      return local;
    }

    byte[] ours = read(local.resolve(SETTINGS));
    // The instance folder is used only when the local settings are missing or differ byte for byte
    // from the instance settings. If they are equal, the local folder is used.
    return ours != null && Arrays.equals(ours, theirs) ? local : elsewhere;
  }

  /**
   * Der {@code config}-Ordner, den LabyMod für diese Instanz angelegt hat — nur dann, wenn die
   * Namen sagen, dass dieses Spiel gemeint ist, und der Ordner auch wirklich da ist.
   */
  static Path labyInstanceConfig(Path game, Path minecraft) {
    Path instance = game.toAbsolutePath().normalize();
    Path root = instance.getParent();

    // Only a path shaped like .../instances/<name>/overlay counts; both names are compared
    // ignoring case. The <name> part is reused under labymod-neo/instances.
    if (minecraft == null || root == null || root.getParent() == null || root.getFileName() == null
            || !"overlay".equalsIgnoreCase(name(instance))
            || !"instances".equalsIgnoreCase(name(root.getParent()))) {
      return null;
    }

    Path config = minecraft.resolve("labymod-neo")
            .resolve("instances").resolve(root.getFileName().toString())
            .resolve("config");
    return Files.isDirectory(config) ? config : null;
  }

  /**
   * Das {@code .minecraft}-Verzeichnis: über einen verlinkten {@code labymod-neo}-Ordner, sonst
   * unter APPDATA oder im Home-Verzeichnis.
   */
  static Path minecraft(Path game) {
    try {
      Path labymod = game.resolve("labymod-neo");
      if (Files.isDirectory(labymod)) {
        Path real = labymod.toRealPath();
        // A link that points back inside the game directory is ignored, because its parent would
        // not be a separate .minecraft.
        if (!real.startsWith(game.toRealPath()) && real.getParent() != null) {
          return real.getParent();
        }
      }
    } catch (IOException | RuntimeException ignored) {
    }

    // APPDATA takes precedence; without it the home directory is used, and "." if user.home is
    // also unset.
    String appData = System.getenv("APPDATA");
    return appData != null
            ? Path.of(appData, ".minecraft")
            : Path.of(System.getProperty("user.home", "."), ".minecraft");
  }

  private static String name(Path path) {
    // The root of a path has no file name; "" never matches the names being checked.
    return path.getFileName() == null ? "" : path.getFileName().toString();
  }

  private static byte[] read(Path file) {
    try {
      // A missing file, a directory and a read error all give null, and callers treat all three as
      // "no settings".
      return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    } catch (IOException ex) {
      return null;
    }
  }

  private static List<Path> addonFolders(Path game) {
    List<Path> out = new ArrayList<>();

    // Im Spielverzeichnis selbst.
    out.add(game.resolve("labymod-neo").resolve("configs").resolve("preiswaechter"));

    // Zwei Ebenen über dem Spielverzeichnis.
    Path parent = game.toAbsolutePath().getParent();
    if (parent != null && parent.getParent() != null) {
      out.add(parent.getParent().resolve("configs").resolve("preiswaechter"));
    }

    // Im .minecraft unter APPDATA.
    String appData = System.getenv("APPDATA");
    if (appData != null) {
      out.add(Path.of(appData, ".minecraft", "labymod-neo", "configs", "preiswaechter"));
    }

    return out;
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> walk = Files.walk(from)) {
      for (Path source : (Iterable<Path>) walk::iterator) {
        // The relative path goes through toString, so the target is resolved against the target
        // file system.
        Path target = to.resolve(from.relativize(source).toString());
        if (Files.isDirectory(source)) {
          Files.createDirectories(target);
        } else {
          // The parent is created again for every file, because Files.walk does not promise the
          // directory entry comes first.
          Files.createDirectories(target.getParent());
          // Without REPLACE_EXISTING, a file that already exists in the target aborts the copy
          // with an IOException.
          Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
  }
}
