/*
 * Watches outgoing chat while a server is active. It first expands amount shorthand in commands,
 * then holds back `/sign`, `/rename` and plain messages containing links; each check can be
 * switched on or off in the config. A held message is cancelled, stored with its time as the
 * single pending entry, and answered with a client message offering a button. Sending the
 * identical text again within the window, or after `confirmed` recorded it, lets it through and
 * clears the entry. A newly held message replaces any earlier one.
 */
package de.alvera.preiswaechter.guard;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ChatMessageSendEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Hält /sign, /rename und Chatnachrichten mit Links zurück, bis sie
 * innerhalb von 15 Sekunden erneut gesendet oder bestätigt werden.
 * Erweitert außerdem Betragskurzformen in Befehlen.
 */
public final class ChatGuard {

    /**
     * The window is in milliseconds: a resend 15000 ms after holding passes, while one at 15001 ms
     * is held again and re-armed.
     */
    private static final long CONFIRM_MS = 15_000;

    /** Erkennt Adressen und Domains mit gängigen Endungen. */
    private static final Pattern LINK = Pattern.compile(
            "(?i)(https?://|www\\.)\\S+|\\b[a-z0-9-]{2,}\\.(de|com|net|org|gg|io|eu|tv|me|xyz|at|ch|info|shop|link|ly|co|to|ru|app|dev|club|online|site|store)\\b");

    /** Hellblau für Präfix und Knöpfe. */
    private static final int LABEL = 0x3DE0FF;

    private final PreiswaechterAddon addon;

    /**
     * Only exact text equality releases a message, so a resend must match after trimming and
     * expansion.
     */
    private String pending;
    private long pendingAt;

    public ChatGuard(PreiswaechterAddon addon) {
        this.addon = addon;
    }

    /** Der Befehl wurde anderweitig freigegeben, das nächste Senden geht durch. */
    public void confirmed(String command) {
        // Trimmed because `onSend` compares against the trimmed message.
        this.pending = command.trim();
        this.pendingAt = System.currentTimeMillis();
    }

    @Subscribe
    public void onSend(ChatMessageSendEvent event) {
        // Cancelled sends and sends made without an active server skip both expansion and checks.
        if (event.isCancelled() || addon.activeServer() == null) {
            return;
        }
        PreiswaechterConfig config = addon.configuration();
        String message = event.getMessage().trim();
        long now = System.currentTimeMillis();

        // Kurzformen zuerst erweitern, damit die Prüfung den endgültigen Befehl sieht.
        if (event.isMessageCommand() && config.amountShortcuts().get()) {
            String expanded = Amounts.command(message);
            if (expanded != null) {
                event.changeMessage(expanded);
                message = expanded;
            }
        }

        String lower = message.toLowerCase(Locale.ROOT);
        // "/signx" does not count; only "/sign" on its own or followed by a space does.
        boolean write = config.signConfirm().get() && (lower.equals("/sign") || lower.startsWith("/sign "));
        boolean name = config.renameConfirm().get() && lower.startsWith("/rename ");
        // Commands are never checked for links.
        boolean link = config.linkProtection().get() && !event.isMessageCommand()
                && LINK.matcher(message).find();
        if (!write && !name && !link) {
            return;
        }

        // Clearing pending means the next identical send is held again.
        if (message.equals(pending) && now - pendingAt <= CONFIRM_MS) {
            pending = null;
            return; // Erneut gesendet: freigegeben.
        }

        // Holding restarts the window from now, even for a resend that arrived too late.
        event.setCancelled(true);
        pending = message;
        pendingAt = now;
        // For links the button only puts the text back into the input field, so the user must send
        // it themselves.
        if (link) {
            tell(Component.text("Link erkannt", NamedTextColor.GOLD)
                    .append(Component.text(" – die Nachricht wurde nicht gesendet. ", NamedTextColor.GRAY))
                    .append(button("Trotzdem senden", message, false)));
            return;
        }
        String what = write ? "signieren" : "umbenennen";
        // "/rename Foo Bar" gives "Foo Bar". Bare "/sign" has no space, so indexOf returns -1 and
        // substring(0) returns the whole message.
        String argument = message.substring(message.indexOf(' ') + 1).trim();
        Component sentence = Component.text("Wirklich " + what + "? ", NamedTextColor.GOLD)
                .append(Component.text(heldItem(), NamedTextColor.WHITE));
        // Ohne Argument liefert substring den ganzen Befehl, daher der Vergleich mit /sign.
        if (!argument.isEmpty() && !argument.equalsIgnoreCase("/sign")) {
            sentence = sentence.append(Component.text("  →  „" + argument + "“", NamedTextColor.GRAY));
        }
        // The confirm button sends the same message again, so it passes through `onSend` and
        // matches pending.
        tell(sentence
                .append(Component.text("  ")).append(button("Bestätigen", message, true))
                .append(Component.text("  oder denselben Befehl nochmal senden", NamedTextColor.DARK_GRAY)));
    }

    /**
     * Klickbarer Knopf: mit {@code run} wird der Befehl gesendet, sonst ins
     * Eingabefeld gesetzt.
     */
    private Component button(String label, String command, boolean run) {
        return Component.text("[" + label + "]", TextColor.color(LABEL))
                .clickEvent(run ? ClickEvent.runCommand(command) : ClickEvent.suggestCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(run
                        ? "Klick sendet den Befehl" : "Klick setzt die Nachricht wieder ein, Enter sendet sie")));
    }

    /** Name des Gegenstands in der Hand, bei Stapeln mit Anzahl. */
    private String heldItem() {
        // Without a client player, or with an empty hand, the fallback text is shown instead.
        ClientPlayer player = Laby.labyAPI().minecraft().getClientPlayer();
        ItemStack stack = player == null ? null : player.getMainHandItemStack();
        if (stack == null || stack.isAir()) {
            return "(nichts in der Hand)";
        }
        String name = Laby.references().componentRenderer().plainSerializer().serialize(stack.getDisplayName());
        // A stack of 16 reads as "16× " followed by the name.
        return stack.getSize() > 1 ? stack.getSize() + "× " + name : name;
    }

    private void tell(Component message) {
        // Every message is shown only on this client, behind the light blue prefix.
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(Component.text("ChronoKit » ",
                TextColor.color(LABEL)).append(message));
    }
}
