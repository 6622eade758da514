package de.alvera.preiswaechter.rtp;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ActionBarReceiveEvent;
import de.alvera.labyshim.event.client.chat.ChatMessageSendEvent;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.labyshim.event.client.network.server.ServerDisconnectEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ui.menu.MenuPage;
import de.alvera.preiswaechter.ui.menu.PreiswaechterMenu;

import java.util.Locale;

/**
 * Verdrahtung für RTP: reicht Ereignisse an den {@link RtpTracker} durch, schickt die Befehle ab,
 * bietet bereite Anforderungen im Chat an und spielt den Ton.
 */
public final class RtpListener {

    private final PreiswaechterAddon addon;
    private final RtpTracker tracker;

    /** Gesetzt, solange der Addon selbst einen Befehl sendet. */
    private boolean sending;
    /** Öffnen des Menüs nach einem abgefangenen {@code /rtp} auf den nächsten Tick verschieben. */
    private boolean openMenu;

    public RtpListener(PreiswaechterAddon addon, RtpTracker tracker) {
        this.addon = addon;
        this.tracker = tracker;
    }

    public RtpTracker tracker() {
        return tracker;
    }

    /** Gibt Chatnachrichten auf dem aktiven Server an den Tracker weiter. */
    @Subscribe
    public void onChat(ChatReceiveEvent event) {
        if (addon.activeServer() == null) {
            return;
        }
        // The time is read here and passed in, so the tracker never reads the clock itself.
        tracker.onChat(event.chatMessage().getPlainText(), System.currentTimeMillis());
    }

    /** Gibt den Klartext der Action-Bar an den Tracker weiter; dort steht die Warteschlange. */
    @Subscribe
    public void onActionBar(ActionBarReceiveEvent event) {
        // Only the PRE phase is handled, so each action-bar message reaches the tracker once.
        // Empty messages are skipped.
        if (event.phase() != Phase.PRE || addon.activeServer() == null || event.getMessage() == null) {
            return;
        }
        String plain = Laby.references().componentRenderer().plainSerializer().serialize(event.getMessage());
        tracker.onActionBar(plain, System.currentTimeMillis());
    }

    /** Fängt ein bloßes {@code /rtp} ab, wenn das Menü aktiviert ist, und beobachtet getippte RTP-Befehle. */
    @Subscribe
    public void onSend(ChatMessageSendEvent event) {
        // Commands sent through send() raise this event again. Without the sending flag, an
        // addon-sent "/rtp ..." would be recorded as a typed command and replace the tracker's
        // request with one that has no command.
        if (sending || !event.isMessageCommand() || addon.activeServer() == null) {
            return;
        }
        String message = event.getMessage().trim();
        String lower = message.toLowerCase(Locale.ROOT);
        // The match is exact after trimming and lowercasing. "/rtp desert" falls through to the
        // observing branch below.
        if (lower.equals("/rtp") || lower.equals("/randomteleport")) {
            if (addon.configuration().rtpMenu().get()) {
                event.setCancelled(true);
                // Das Menü wird erst im nächsten Tick geöffnet.
                openMenu = true;
            }
            // With the menu switched off, a bare /rtp goes out unchanged and is not tracked.
            return;
        }
        // Getippte RTP-Befehle mit Argument werden nur beobachtet.
        if (lower.startsWith("/rtp ") || lower.startsWith("/randomteleport ")) {
            // The original casing is passed on. Only the timestamp matters, because the tracker
            // stores typed requests without a command.
            tracker.onTypedCommand(message, System.currentTimeMillis());
        }
    }

    /** Öffnet ein angefordertes Menü, bietet bereite Anforderungen an und meldet abgelaufene Sperren. */
    @Subscribe
    public void onTick(GameTickEvent event) {
        if (event.phase() != Phase.POST) {
            return;
        }
        if (openMenu) {
            // The flag is cleared before opening, so an exception in open() does not retry on
            // every tick.
            openMenu = false;
            open();
        }
        long now = System.currentTimeMillis();
        // tick() also saves due changes and expires stale requests. It returns a request only
        // once, on the tick it becomes READY.
        RtpTracker.Request ready = tracker.tick(now);
        if (ready != null) {
            offer(ready);
        }
        // pollReady is called first on purpose: it also removes expired cooldowns, which must
        // happen even when the sound is off.
        if (tracker.pollReady(now) != null && addon.configuration().rtpSound().get()) {
            addon.sounds().ready();
        }
    }

    /** Beim Verbindungsabbruch den Zustand zurücksetzen und speichern. */
    @Subscribe
    public void onDisconnect(ServerDisconnectEvent event) {
        // The state is reset before saving. save() writes only if something changed since the last
        // save.
        tracker.onDisconnect();
        tracker.save();
    }

    public void open() {
        PreiswaechterMenu menu = new PreiswaechterMenu(addon, MenuPage.RTP);
        Laby.labyAPI().minecraft().minecraftWindow().displayScreen(menu);
    }

    /** Fordert ein Biom an und sendet den Befehl, falls er sofort raus darf. */
    public void teleport(RtpBiome biome, RtpWorld world) {
        // Null means the request is waiting. A later tick offers it in chat once it can go.
        String command = tracker.request(biome, world, System.currentTimeMillis());
        if (command != null) {
            send(command);
        }
    }

    public void travel(RtpWorld world) {
        // travel() always returns a command and drops any pending request.
        send(tracker.travel(world, System.currentTimeMillis()));
    }

    /**
     * Sendet den Befehl der anstehenden Anforderung; {@code false}, wenn gerade keiner ansteht.
     */
    public boolean go() {
        // Also succeeds for a WAITING request whose conditions are already met, so a click can
        // come before the tick that would mark it READY.
        String command = tracker.go(System.currentTimeMillis());
        if (command == null) {
            return false;
        }
        send(command);
        return true;
    }

    /**
     * Bietet eine bereite Anforderung im Chat an; ein Klick sendet {@code /chronokit rtp}.
     * Spielt den Ton, wenn er aktiviert ist.
     */
    private void offer(RtpTracker.Request ready) {
        // Typed requests carry no name, so a generic label is shown.
        String name = ready.name() != null ? ready.name() : "Teleport";
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(
                Component.text("ChronoKit » ", TextColor.color(0x3DE0FF))
                        .append(Component.text(name + ": ", NamedTextColor.GRAY))
                        .append(Component.text("[Jetzt teleportieren]", TextColor.color(0x3DDC84))
                                .clickEvent(ClickEvent.runCommand("/chronokit rtp"))
                                .hoverEvent(HoverEvent.showText(
                                        Component.text(ready.world().label()
                                                + "\nKlick sendet: /" + ready.command(), NamedTextColor.WHITE)))));
        // The sound setting is checked here too, because this path is separate from the cooldown
        // sound in onTick.
        if (addon.configuration().rtpSound().get()) {
            addon.sounds().ready();
        }
    }

    /**
     * The flag covers only the send event fired while chat() runs. finally resets it even if
     * sending throws, so later typed commands are still seen.
     */
    private void send(String command) {
        sending = true;
        try {
            Laby.labyAPI().minecraft().chatExecutor().chat("/" + command, false);
        } finally {
            sending = false;
        }
    }
}
