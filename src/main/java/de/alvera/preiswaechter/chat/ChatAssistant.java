/*
 * Handles chat on an active server in three ways: it holds back self-advertising while a per-place
 * wait from ChatRules is still running, it sends quick-message templates or typed text after a
 * rules check, and it decorates received lines with clickable player names and radar markers.
 * onSend and deliver both consult ChatRules with the current place() and the current time.
 * Advertising times live in ChatRules, are written to adFile by rememberAd, and are reloaded in
 * the constructor. A blocked ad can be released once through sendHeldAd, which sets bypass so the
 * matching onSend lets that exact text through. answering marks a reply sent by deliver so that
 * its own send event is not checked again.
 */
package de.alvera.preiswaechter.chat;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.network.ClientPacketListener;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ChatMessageSendEvent;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.watch.Worlds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_5250;
import net.minecraft.class_8828;

/**
 * Chat-Hilfen: Werbeschutz, Schnellnachrichten und klickbare Spielernamen.
 */
public final class ChatAssistant {

    /** Addon-Kennung von QuickMessages. */
    public static final String QUICK_MESSAGES = "quickmessages";

    /** Akzentfarbe der eigenen Chatausgaben. */
    private static final int ACCENT = 0x3DE0FF;

    private final PreiswaechterAddon addon;
    private final QuickTemplates templates;
    private final ChatRules rules = new ChatRules();
    private final Path adFile;
    /**
     * Last blocked advertisement and the time it was blocked, kept for sendHeldAd.
     */
    private String heldAd;
    private long heldAt;
    /**
     * Exact text that the next matching send event may pass without a wait check; cleared after
     * one use.
     */
    private String bypass;

    /** Zuletzt selbst gesendete Antwort; ihr Sendeereignis wird nicht noch einmal geprüft. */
    private String answering;

    public ChatAssistant(PreiswaechterAddon addon, Path templateFile, Path adFile) {
        this.addon = addon;
        this.templates = new QuickTemplates(templateFile,
                (message, error) -> addon.logger().warn(message, error));
        this.adFile = adFile;
        // Je Zeile "Ort=Zeitpunkt"; eine Zeile ohne "=" gilt für den leeren Ort.
        try {
            // Each line is trimmed and split at its last '=', so a place containing '=' keeps it.
            // Lines with unparsable numbers are skipped, and a missing or unreadable file restores
            // nothing.
            if (Files.isRegularFile(adFile)) {
                for (var line : Files.readAllLines(adFile, StandardCharsets.UTF_8)) {
                    var at = line.trim();
                    int mark = at.lastIndexOf('=');
                    try {
                        if (mark < 0 && !at.isEmpty()) {
                            // A bare number is restored for the empty place, which is what place()
                            // returns when no world is known.
                            this.rules.restoreLastAd("", Long.parseLong(at));
                        } else if (mark >= 0) {
                            this.rules.restoreLastAd(at.substring(0, mark),
                                    Long.parseLong(at.substring(mark + 1)));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Name des aktuellen Ortes für den Werbeschutz; leer ohne Welt. */
    public String place() {
        Worlds worlds = addon.worlds();
        if (worlds == null) {
            return "";
        }
        // Ohne Servernamen dient ein Kurzkennzeichen der Welt.
        var server = worlds.currentName();
        if (server != null && !server.isBlank()) {
            return server;
        }
        var key = worlds.current();
        // hashCode & 0xFFFF keeps 16 bits, so the label has at most four hex digits, for example
        // "Welt 1a2f".
        return key == null ? "" : "Welt " + Integer.toHexString(key.hashCode() & 0xFFFF);
    }

    /**
     * Hält Eigenwerbung zurück, solange die Wartezeit für den aktuellen Ort noch läuft, und merkt sich sonst den
     * Zeitpunkt der gesendeten Werbung.
     */
    @Subscribe
    public void onSend(ChatMessageSendEvent event) {
        if (event.isCancelled() || event.isMessageCommand() || addon.activeServer() == null) {
            return;
        }
        var message = event.getMessage().trim();
        // newMessage runs for every message that passes the first filter, before the answer and
        // guard checks can return early.
        this.rules.newMessage();
        // Eine selbst gesendete Antwort wurde bereits geprüft.
        if (message.equals(this.answering)) {
            this.answering = null;
            return;
        }
        // Calls rules() rather than reading the field, so adGuard is refreshed from the
        // configuration before it is read.
        if (!this.rules().adGuard() || !ChatRules.namesCommand(message)) {
            return;
        }
        long now = System.currentTimeMillis();
        // A message that ChatRules.answer accepts is neither held nor recorded as advertising.
        if (this.rules.answer(message, now)) {
            return;
        }
        var place = place();
        // Only the exact trimmed text that sendHeldAd sent matches here.
        if (message.equals(this.bypass)) {
            this.bypass = null;                       // die Freigabe gilt nur einmal
        } else {
            long wait = this.rules.adWait(now, place);
            if (wait > 0) {
                // The send is cancelled and the text is stored with its time, so sendHeldAd can
                // resend it within one minute.
                event.setCancelled(true);
                this.heldAd = message;
                this.heldAt = now;
                Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(
                        Component.text("ChronoKit » ", TextColor.color(ACCENT))
                                .append(Component.text("Werbung" + ChatRules.where(place) + " erst wieder in "
                                        + ChatRules.waitText(wait) + " – nicht gesendet. ", NamedTextColor.GOLD))
                                .append(Component.text("[Trotzdem senden]", NamedTextColor.GRAY)
                                        .clickEvent(ClickEvent.runCommand("/chronokit werbung trotzdem"))
                                        .hoverEvent(HoverEvent.showText(Component.text(
                                                "Sendet sie einmal ohne Schutz – auf eigenes Risiko "
                                                        + "(Eigenwerbung höchstens alle 15 Minuten je CityBuild)",
                                                NamedTextColor.GRAY)))));
                return;
            }
        }
        // Reached by allowed and bypassed ads alike: the time is recorded for this place and the
        // file is rewritten.
        this.rules.advertised(now, place);
        rememberAd();
    }

    /** Sendet die zurückgehaltene Werbung einmal ohne Schutz, sofern sie höchstens eine Minute alt ist. */
    public boolean sendHeldAd() {
        // The held ad is cleared before the age check, so a second or late call returns false
        // until another send is blocked.
        String closer = this.heldAd;
        this.heldAd = null;
        if (closer == null || System.currentTimeMillis() - this.heldAt > 60_000) {
            return false;
        }
        // bypass is set before chat, so a send event carrying this same text skips the wait check.
        this.bypass = closer;
        Laby.labyAPI().minecraft().chatExecutor().chat(closer, false);
        return true;
    }

    public QuickTemplates templates() {
        return this.templates;
    }

    public ChatRules rules() {
        // Der Schutz folgt stets der aktuellen Einstellung.
        this.rules.adGuard(this.addon.configuration().adGuard().get());
        return this.rules;
    }

    /** Ob das Addon QuickMessages installiert und aktiviert ist. */
    public static boolean quickMessagesAddon() {
        // Any runtime exception from the addon service counts as the addon being absent.
        try {
            return Laby.labyAPI().addonService().getAddon(QUICK_MESSAGES).isPresent()
                    && Laby.labyAPI().addonService().isEnabled(QUICK_MESSAGES);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Wertet empfangene Chatzeilen aus: Ablehnungen der Werbung, Spielernamen als Schnellnachricht-Links und Hinweise
     * des Kundenradars.
     */
    @Subscribe
    public void onChat(ChatReceiveEvent event) {
        PreiswaechterConfig config = this.addon.configuration();
        if (this.addon.activeServer() == null || event.isCancelled()) {
            return;
        }
        String plain = event.chatMessage().getPlainText();
        // A refusal line that ChatRules.refused accepts rewrites the saved ad times and ends
        // handling of this line.
        if (ChatRules.isRefusal(plain) && this.rules.refused(System.currentTimeMillis())) {
            rememberAd();
            return;
        }
        var line = ChatLine.parse(plain);
        if (line == null) {
            return;
        }
        // me and heard run for every parsed line, even when both link options are off.
        this.rules.me(this.addon.labyAPI().getName());
        this.rules.heard(line.player(), System.currentTimeMillis());
        if (!config.chatNameLinks().get() && !config.customerRadar().get()) {
            return;
        }
        // Bei aktivem QuickMessages übernimmt dieses die Namenslinks.
        Component result = null;
        var player = line.player();
        // Names starting with '~', or without network player info, are not linked.
        if (config.chatNameLinks().get() && !quickMessagesAddon() && online(player)) {
            var link = link(event.message(), player,
                    ClickEvent.runCommand("/chronokit nachricht " + player),
                    HoverEvent.showText(Component.text("Schnellnachricht an " + player, TextColor.color(ACCENT))));
            if (link != null) {
                result = link;
            }
        }
        var radar = this.addon.radar();
        if (radar != null && config.customerRadar().get()) {
            var crown = radar.check(line, System.currentTimeMillis());
            if (crown != null) {
                // The crown is appended to the linked copy if there is one, otherwise to a copy of
                // the original; the message is replaced only when something was added.
                result = (result != null ? result : event.message().copy()).append(crown);
            }
        }
        if (result != null) {
            event.setMessage(result);
        }
    }

    /** Warp-Befehl zum eigenen Shop: aus der Einstellung, sonst aus den Vorlagen. */
    public String warp() {
        String configured = this.addon.configuration().shopWarp().get().trim();
        if (!configured.isEmpty()) {
            // A leading slash is added when missing, so "shop" becomes "/shop".
            return configured.startsWith("/") ? configured : "/" + configured;
        }
        return templates.advertisedWarp();
    }

    /** Entfernt eine führende Tilde vom Spielernamen. */
    private static String target(String name) {
        return name.startsWith("~") ? name.substring(1) : name;
    }

    /**
     * Sendet eine Vorlage öffentlich in den Chat oder privat an den Spieler.
     */
    public ChatRules.Verdict send(QuickTemplates.Template template, String player) {
        // Only PUBLIC templates are open; every other mode is sent privately and needs a player
        // name.
        boolean open = template.mode() == QuickTemplates.Mode.PUBLIC;
        var text = template.resolve(player, this.addon.labyAPI().getName());
        if (text.isEmpty()) {
            return new ChatRules.Verdict(false, "Die Vorlage ist leer", 0);
        }
        if (!open && (player == null || player.isBlank())) {
            return new ChatRules.Verdict(false,
                    "Privat geht nur an einen Spieler (Name im Chat anklicken)", 0);
        }
        if (open) {
            text = publicLine(template, text, player);
        }
        // Rules are checked on the bare text, but private text goes out as "/" + privateCommand +
        // name without '~' + text. A public template aimed at a named player counts as an answer.
        return deliver(text, open
                ? text
                : "/" + this.templates.privateCommand() + " " + target(player) + " " + text,
                open, open && player != null && !player.isBlank());
    }

    /**
     * Sendet getippten Text unter denselben Regeln; Befehle gelten als nicht öffentlich.
     */
    public ChatRules.Verdict sendText(String message) {
        var text = message == null ? "" : message.trim();
        if (text.isEmpty()) {
            return new ChatRules.Verdict(false, "Die Antwort ist leer", 0);
        }
        // Text starting with '/' is treated as not public, and typed text is never an answer.
        boolean open = !text.startsWith("/");
        return deliver(text, text, open, false);
    }

    /**
     * Prüft eine Nachricht gegen die Chatregeln, sendet sie bei Erlaubnis und speichert den Zeitpunkt öffentlicher
     * Werbung.
     */
    private ChatRules.Verdict deliver(String text, String out, boolean open, boolean answer) {
        long now = System.currentTimeMillis();
        var place = place();
        // The check uses text while out is what is sent, so a private command prefix does not
        // influence the rules.
        var verdict = rules().check(text, open, now, place, answer);
        if (!verdict.allowed()) {
            return verdict;
        }
        // Set before chat so the resulting send event is skipped; out is trimmed to match the
        // trimmed message that onSend compares.
        this.answering = answer ? out.trim() : null;
        Laby.labyAPI().minecraft().chatExecutor().chat(out, false);
        // Recorded only after the check has allowed the send.
        this.rules.sent(text, open, now, place, answer);
        // Only public advertising that is not an answer rewrites the ad file.
        if (open && this.rules.adGuard() && ChatRules.isAd(text) && !answer
                && !this.rules.answer(text, now)) {
            rememberAd();
        }
        return verdict;
    }

    /**
     * Stellt einen angegebenen Spielernamen voran, sofern die Vorlage ihn nicht selbst verlangt.
     */
    public static String publicLine(QuickTemplates.Template template, String text, String player) {
        // With no name, or a template that inserts the name itself, the text is returned
        // unchanged; otherwise "Hallo" for "~Bob" becomes "Bob Hallo".
        if (player == null || player.isBlank() || template.needsPlayer()) {
            return text;
        }
        return target(player) + " " + text;
    }

    /** Speichert die Werbezeitpunkte der letzten 15 Minuten, damit sie einen Neustart überdauern. */
    private void rememberAd() {
        var out = new StringBuilder();
        long now = System.currentTimeMillis();
        for (var entry : this.rules.lastAds().entrySet()) {
            // Only entries younger than 900,000 ms (15 minutes) are written, and the whole file is
            // replaced each time, so older entries disappear from it.
            if (now - entry.getValue() < 900_000L) {
                out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
        }
        try {
            Files.createDirectories(this.adFile.getParent());
            Files.writeString(this.adFile, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            this.addon.logger().warn("Werbezeit konnte nicht gespeichert werden", e);
        }
    }

    private static boolean online(String name) {
        // A leading '~' is never treated as online; any other name must have network player info
        // on the current connection.
        if (name.startsWith("~")) {
            return false;
        }
        ClientPacketListener connection = Laby.labyAPI().minecraft().getClientPacketListener();
        return connection != null && connection.getNetworkPlayerInfo(name) != null;
    }

    /** Macht das erste freistehende Vorkommen des Namens anklickbar; {@code null}, wenn er nicht vorkommt. */
    static Component link(Component source, String target, ClickEvent click, HoverEvent hover) {
        // A one-element array carries the found flag through the recursion, so only the first
        // match is linked and a null result means no match.
        var found = new boolean[1];
        var vanilla = link(source.vanilla(), target, click.vanilla(), hover.vanilla(), found);
        return found[0] ? Component.of(vanilla) : null;
    }

    /** Kopiert die Komponente und versieht das erste freistehende Vorkommen des Namens mit Klick und Hover. */
    private static class_5250 link(class_2561 component, String target, class_2558 click, class_2568 hover,
            boolean[] found) {
        class_2583 style = component.method_10866();
        class_5250 copy = null;
        // Only literal text content is searched, and only until the first match anywhere in the
        // tree.
        if (!found[0] && component.method_10851() instanceof class_8828 plain) {
            String text = plain.comp_737();
            int at = wordIndex(text, target);
            if (at >= 0) {
                found[0] = true;
                // Text davor, der Name mit Link, Text danach.
                copy = class_2561.method_43470(text.substring(0, at)).method_27696(style);
                copy.method_10852(class_2561.method_43470(target)
                        .method_27696(style.method_10958(click).method_10949(hover)));
                copy.method_10852(class_2561.method_43470(text.substring(at + target.length()))
                        .method_27696(style));
            }
        }
        // In übersetzten Zeilen steckt der Name in einem der Argumente.
        if (copy == null && !found[0] && component.method_10851() instanceof class_2588 book) {
            // The argument array is cloned so replacing one argument leaves the original
            // component's array untouched.
            Object[] arguments = book.method_11023().clone();
            for (int i = 0; i < arguments.length && !found[0]; i++) {
                if (arguments[i] instanceof class_2561 argument) {
                    var marked = link(argument, target, click, hover, found);
                    if (found[0]) {
                        arguments[i] = marked;
                    }
                }
            }
            // The translated component is rebuilt, with its style, only when one of its arguments
            // matched.
            if (found[0]) {
                copy = class_2561.method_48322(book.method_11022(), book.method_48323(), arguments)
                        .method_27696(style);
            }
        }
        // Without a match in its own content, the component is copied through method_27662 with
        // the same style; its children are handled in the loop below.
        if (copy == null) {
            copy = component.method_27662().method_27696(style);
        }
        // Children are visited in order after the component's own content, so the match found is
        // the first one in reading order.
        for (class_2561 sibling : component.method_10855()) {
            // Nach dem Fund werden die übrigen Teile unverändert übernommen.
            copy.method_10852(found[0] ? sibling : link(sibling, target, click, hover, found));
        }
        return copy;
    }

    /**
     * Returns the first occurrence bounded by non-name characters or the ends of the text. For
     * example, "Bob" in "Bobby, Bob!" is rejected at index 0 because "b" follows it, and index 7
     * is returned.
     */
    private static int wordIndex(String text, String word) {
        int from = 0;
        while (true) {
            int at = text.indexOf(word, from);
            if (at < 0) {
                return -1;
            }
            int end = at + word.length();
            boolean leftFree = at == 0 || !nameChar(text.charAt(at - 1));
            boolean rightFree = end >= text.length() || !nameChar(text.charAt(end));
            if (leftFree && rightFree) {
                return at;
            }
            // Moving ahead by one character also finds overlapping candidates.
            from = at + 1;
        }
    }

    /**
     * Letters, digits and underscore count as part of a name.
     */
    private static boolean nameChar(char character) {
        return Character.isLetterOrDigit(character) || character == '_';
    }
}
