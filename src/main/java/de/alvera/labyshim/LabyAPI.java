/*
 * Holds one eagerly built instance of each client service and returns that same object from every
 * accessor. The services are game access, the event bus, addon lookup, notifications, the HUD
 * widget registry, the server controller and a game-directory loader. INSTANCE is created when the
 * class initialises, so all these services are constructed together and shared by every caller of
 * Laby.labyAPI().
 */
package de.alvera.labyshim;

import de.alvera.labyshim.addon.AddonService;
import de.alvera.labyshim.client.Minecraft;
import de.alvera.labyshim.client.gui.hud.HudWidgetRegistry;
import de.alvera.labyshim.client.network.server.ServerController;
import de.alvera.labyshim.event.EventBus;
import de.alvera.labyshim.labyconnect.LabyConnect;
import de.alvera.labyshim.notification.NotificationController;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Erreichbar über {@code Laby.labyAPI()}.
 */
public final class LabyAPI {

  /**
   * Package-private, so only Laby's static accessors hand it out. The private constructor keeps it
   * the sole instance.
   */
  static final LabyAPI INSTANCE = new LabyAPI();

  private final Minecraft minecraft = new Minecraft();
  private final EventBus eventBus = new EventBus();
  private final AddonService addonService = new AddonService();
  private final NotificationController notifications = new NotificationController();
  private final HudWidgetRegistry hudWidgets = new HudWidgetRegistry();
  private final ServerController serverController = new ServerController();
  private final Loader loader = new Loader();

  private LabyAPI() {}

  public Minecraft minecraft() {
    return minecraft;
  }

  public EventBus eventBus() {
    return eventBus;
  }

  public AddonService addonService() {
    return addonService;
  }

  public NotificationController notificationController() {
    return notifications;
  }

  public HudWidgetRegistry hudWidgetRegistry() {
    return hudWidgets;
  }

  public ServerController serverController() {
    return serverController;
  }

  /** Platzhalter: ChronoKit kennt kein LabyConnect. */
  public LabyConnect labyConnect() {
    return null;
  }

  public Loader labyModLoader() {
    return loader;
  }

  /** Der Benutzername des Spielers. */
  public String getName() {
    // Reads the name fresh on each call through a chain of three client calls. Nothing is cached
    // here.
    return class_310.method_1551().method_1548().method_1676();
  }

  /** Speichert die Einstellungen der HUD-Widgets. */
  public void saveWidgetConfig() {
    // Delegates to the registry held by this instance, so it saves the same widgets other callers
    // registered.
    hudWidgets.save();
  }

  public static final class Loader {
    public Path getGameDirectory() {
      // Asks Fabric's loader on every call instead of storing the path.
      return FabricLoader.getInstance().getGameDir();
    }
  }
}
