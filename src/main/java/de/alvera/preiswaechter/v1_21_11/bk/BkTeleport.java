package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.bk.api.TeleportApiClient;
import de.alvera.preiswaechter.bk.teleport.ShopTeleportValidator;

import org.jetbrains.annotations.Nullable;

/**
 * Two teleports chained: step onto the CityBuild first, and once you are there the warp to the
 * shop is a click away.
 */
public final class BkTeleport {

    private static final int ACCENT = 4055295;

    private static final TeleportApiClient STATS = new TeleportApiClient();

    /** How long a pending warp waits for the player to reach the CityBuild. */
    private static final long WAIT_MS = 120_000L;

    /**
     * A single pending warp; a newer go() replaces whatever was waiting.
     */
    private static @Nullable ShopTeleportValidator.ValidatedTarget pending;
    private static @Nullable String pendingFor;
    private static long pendingSince;
    /** Set once the "continue" hint is handed out, so it is not printed twice. */
    private static boolean offered;

    private BkTeleport() {
    }

    /**
     * Heads for a card's shop: the CityBuild first, the warp a click later. When the player
     * already stands on the target build the warp fires right away. False only when the card
     * names no reachable target at all.
     */
    public static boolean go(@Nullable String shopCity, @Nullable String shopWarp,
            @Nullable String statsKey) {
        var target = ShopTeleportValidator.validate(shopCity, shopWarp);
        if (target == null) {
            var why = ShopTeleportValidator.invalidReason(shopCity, shopWarp);
            say(Component.text("Zum Shop geht es hier nicht: "
                    + (why == null ? "kein gültiger CityBuild oder Warp angegeben." : why.message),
                    NamedTextColor.GOLD));
            return false;
        }
        // Matched case-insensitively against the current world name, which is empty when that name
        // is unknown.
        if (target.citybuild().equalsIgnoreCase(currentPlace())) {
            warp(target, statsKey);
            return true;
        }
        pending = target;
        pendingFor = statsKey;
        pendingSince = System.currentTimeMillis();
        // Reset so the arrival hint is shown for this new target even if a previous one was
        // already offered.
        offered = false;
        send(target.navCommand());
        say(Component.text("Wechsle auf " + target.citybuild() + " … danach geht es mit einem Klick zum Shop.",
                NamedTextColor.GRAY));
        return true;
    }

    /** The half-way click: on the build, warp from there to the shop. */
    public static void continueToShop() {
        var target = pending;
        // An expired warp is cleared here as well, since tick() stops checking once the offer has
        // been made.
        if (target == null || System.currentTimeMillis() - pendingSince > WAIT_MS) {
            pending = null;
            say(Component.text("Gerade wartet kein Shop.", NamedTextColor.GRAY));
            return;
        }
        warp(target, pendingFor);
    }

    /**
     * Called from the client tick: spots the player's arrival on the waiting build and offers the
     * second step.
     */
    public static void tick() {
        var target = pending;
        // Once offered, the target stays pending until it is clicked or expires in continueToShop.
        if (target == null || offered) {
            return;
        }
        if (System.currentTimeMillis() - pendingSince > WAIT_MS) {
            pending = null;
            return;
        }
        if (!target.citybuild().equalsIgnoreCase(currentPlace())) {
            return;
        }
        offered = true;
        say(Component.text("Du bist auf " + target.citybuild() + ". ", NamedTextColor.GRAY)
                .append(Component.text("[Zum Shop /" + target.swCommand() + "]",
                                TextColor.color(ACCENT))
                        .clickEvent(ClickEvent.runCommand("/chronokit karte weiter"))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Teleportiert dich zum Shop", NamedTextColor.GRAY)))));
    }

    private static void warp(ShopTeleportValidator.ValidatedTarget target, @Nullable String statsKey) {
        // Cleared before sending, so a second click finds nothing waiting.
        pending = null;
        send(target.swCommand());
        if (statsKey == null || statsKey.isBlank()) {
            return;
        }
        // Best-effort counter; its outcome is ignored.
        if (statsKey.startsWith("shop:")) {
            STATS.recordVisit(statsKey.substring("shop:".length()), ok -> {}, err -> {});
        } else {
            STATS.recordTeleport(statsKey, ok -> {}, err -> {});
        }
    }

    private static String currentPlace() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null || addon.worlds() == null) {
            // An empty name never matches a validated CityBuild name, so the player is never seen
            // as arriving.
            return "";
        }
        String name = addon.worlds().currentName();
        return name == null ? "" : name;
    }

    /** Sends the command out as chat, so it resolves as if typed. */
    private static void send(String withSlash) {
        // The stored commands have no slash, and one is added here.
        Laby.labyAPI().minecraft().chatExecutor().chat("/" + withSlash, false);
    }

    /** Shows a message in chat with the BK prefix. */
    public static void say(Component message) {
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(
                Component.text("BK » ", TextColor.color(ACCENT)).append(message));
    }
}
