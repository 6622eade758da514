package de.alvera.labyshim.addon;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.LabyAPI;
import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.labyshim.client.chat.command.Commands;
import de.alvera.labyshim.configuration.exception.ConfigurationSaveException;
import de.alvera.labyshim.util.logging.Logging;

import java.nio.file.Path;

/**
 * Der Einstieg: Ein Addon erben, Einstellungen geben, {@link #enable()} füllen und
 * {@link #start(Path, Path...)} mit dem Pfad der Einstellungsdatei aufrufen.
 */
public abstract class LabyAddon<C extends AddonConfig> {

  /**
   * Every addon logs under the same "ChronoKit" name.
   */
  private final Logging logger = Logging.create("ChronoKit");

  private C configuration;
  private ConfigStore<C> store;

  /** Baue hier dein Addon zusammen. */
  protected abstract void enable();

  /** Die Klasse deiner Einstellungen. */
  protected abstract Class<C> configurationClass();

  /**
   * Einlesen, dann {@link #enable()}. Der erste Pfad führt die Einstellungsdatei, alle weiteren
   * sind die einer Vorversion, aus denen übernommen wird, wenn die eigene fehlt.
   */
  public final void start(Path path, Path... legacy) {
    // The store and the configuration must exist before enable(), which may already call
    // configuration().
    store = new ConfigStore<>(configurationClass(), path, logger);
    configuration = store.load(legacy);
    enable();
  }

  /**
   * Null until start() has run.
   */
  public C configuration() {
    return configuration;
  }

  /** LabyMods Schaltbrett, von überall erreichbar. */
  public LabyAPI labyAPI() {
    return Laby.labyAPI();
  }

  public Logging logger() {
    return logger;
  }

  protected void registerSettingCategory() {
    // Hier ohne Wirkung.
  }

  /** Meldet einen Listener beim Event-Bus an. */
  protected void registerListener(Object listener) {
    Laby.labyAPI().eventBus().register(listener);
  }

  protected void registerCommand(Command command) {
    Commands.register(command);
  }

  /** Speichert die Einstellungen in die Datei, die {@link #start(Path, Path...)} bekam. */
  protected void saveConfiguration() throws ConfigurationSaveException {
    // Valid only after start(); before that, store is null.
    store.save(configuration);
  }

  /**
   * Speichert, sobald die letzte ungespeicherte Änderung mindestens {@code sinceMs} alt ist.
   */
  public final void saveChangedSettings(long sinceMs) {
    // Does nothing before start() or while no change has waited long enough. A failed save is only
    // logged, not thrown.
    if (store == null || !store.waiting(sinceMs)) {
      return;
    }
    try {
      saveConfiguration();
    } catch (ConfigurationSaveException e) {
      logger.warn("Einstellungen konnten nicht gespeichert werden", e);
    }
  }

  /** Gab es beim Start noch keine Einstellungsdatei? */
  public final boolean firstStart() {
    // Always false before start().
    return store != null && store.firstStart();
  }

  /** Was beim Laden schiefging: einmal abholen. */
  public final String takeSettingsProblem() {
    // Gives the message once; later calls return null.
    return store == null ? null : store.takeProblem();
  }
}
