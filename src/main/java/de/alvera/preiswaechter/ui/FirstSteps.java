package de.alvera.preiswaechter.ui;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Die ersten Schritte: nach der Installation ein Willkommen und die Frage, ob ChronoKit Mimis,
 * Cosmetics und Gokart-Rekorde über den ChronoKit-Server teilen darf.
 *
 * <p>Gefragt wird beim ersten Betreten eines Servers nach dem Start, solange die Frage offen ist;
 * {@code /chronokit teilen ja|nein} beantwortet sie, ebenso ein Schalter im Menü. Bis dahin wird
 * nichts geteilt ({@link #waiting}). Der Stand liegt in den Einstellungen: {@code welcomeOpen},
 * {@code shareQuestionOpen}, {@code shareAnswered}.
 */
public final class FirstSteps {

    private static final int ACCENT = 0x3DE0FF;
    /** Wait after joining, so the lines do not drown in the server's own join messages. */
    private static final long JOIN_DELAY_S = 3;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FirstSteps() {
    }

    /** Neue Installation: Willkommen und Frage beim ersten Betreten. */
    public static void newInstall(PreiswaechterAddon addon) {
        PreiswaechterConfig config = addon.configuration();
        config.welcomeOpen().set(true);
        config.shareQuestionOpen().set(true);
    }

    /** Bestehende Installation ohne Antwort: die Frage kommt beim nächsten Betreten wieder. */
    public static void notYetAsked(PreiswaechterAddon addon) {
        addon.configuration().shareQuestionOpen().set(true);
    }

    /** Wer das Teilen der Mimis im Menü umschaltet, hat damit auch entschieden. */
    public static void watch(PreiswaechterAddon addon) {
        // The listener ignores the new value: switching sharing on or off in the menu both count
        // as an answer.
        addon.configuration().friendsShare().addChangeListener(on -> decided(addon));
    }

    /**
     * Ob die Frage noch wartet; solange wird nichts geteilt.
     *
     * @param addon das Addon, oder {@code null} (dann wird auch nichts geteilt)
     */
    public static boolean waiting(PreiswaechterAddon addon) {
        // A missing addon counts as still waiting. Callers that share only when this returns false
        // therefore share nothing without an addon.
        return addon == null || !addon.configuration().shareAnswered().get();
    }

    /** Merkt, dass über das Teilen entschieden ist, etwa über einen Schalter im Menü. */
    public static void decided(PreiswaechterAddon addon) {
        if (addon == null) return;
        addon.configuration().shareAnswered().set(true);
        addon.configuration().shareQuestionOpen().set(false);
    }

    /** Die Antwort auf die Frage: Mimis, Rekorde und Cosmetics teilen oder nicht. */
    public static void answer(PreiswaechterAddon addon, boolean yes) {
        // The setting is written before the wardrobe and before decided(), so the menu switch
        // matches the answer. Without a wardrobe only the setting changes.
        addon.configuration().friendsShare().set(yes);
        if (addon.wardrobe() != null) addon.wardrobe().share(yes);
        decided(addon);
        // The button offers the opposite choice. After yes it reads [Doch nicht teilen] and runs
        // the nein command; after no it reads [Doch teilen] and runs ja.
        say(prefix().append(yes
                ? Component.text("Teilen ist an: andere ChronoKit-Spieler sehen deine Mimis, Cosmetics und Rekorde. ",
                        NamedTextColor.GRAY)
                : Component.text("Teilen ist aus: deine Mimis, Cosmetics und Rekorde siehst nur du. ",
                        NamedTextColor.GRAY))
                .append(choice(yes ? "[Doch nicht teilen]" : "[Doch teilen]", !yes)));
    }

    /** Stellt die Frage im Chat. */
    public static void ask() {
        say(prefix()
                .append(Component.text("Darf ChronoKit deine Mimis, Cosmetics und Gokart-Rekorde mit deinem Namen "
                        + "teilen? Das läuft über den ChronoKit-Server, nicht über OPSUCHT. ", NamedTextColor.GRAY))
                .append(choice("[Ja]", true))
                .append(Component.text(" "))
                .append(choice("[Nein]", false)));
    }

    /** Beim Betreten eines Servers: Willkommen und Frage, wenn sie noch offen sind. */
    public static void onJoin() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null) return;
        PreiswaechterConfig config = addon.configuration();
        boolean welcome = config.welcomeOpen().get();
        // A question flag that is still open while an answer is already stored asks nothing.
        boolean question = config.shareQuestionOpen().get() && waiting(addon);
        // Both flags are read into locals here, before they are cleared below; the delayed task
        // uses these copies.
        if (!welcome && !question) return;
        // Both flags are cleared at once, so a quick second join does not ask twice; the question
        // comes back on the next start while it stays unanswered.
        config.welcomeOpen().set(false);
        config.shareQuestionOpen().set(false);
        // The task runs on another thread once JOIN_DELAY_S seconds have passed. The flags are
        // already cleared by then, so a second join in that time finds nothing open.
        CompletableFuture.delayedExecutor(JOIN_DELAY_S, TimeUnit.SECONDS).execute(() -> {
            if (welcome) {
                say(prefix().append(Component.text("Willkommen! Alles stellst du im Menü ein. ", NamedTextColor.GRAY))
                        .append(Component.text("[Was ChronoKit sendet]", NamedTextColor.AQUA)
                                .clickEvent(ClickEvent.runCommand("/chronokit neu"))
                                .hoverEvent(HoverEvent.showText(Component.text("Öffnet „Was ist neu“ im Menü",
                                        NamedTextColor.GRAY)))));
            }
            // Answered in the meantime (e.g. in the menu): no question any more.
            if (question && waiting(PreiswaechterAddon.get())) ask();
        });
    }

    private static Component choice(String label, boolean yes) {
        // yes gives the ja command with a green label and the sharing hint; no gives nein with a
        // red label and the private hint.
        String command = "/chronokit teilen " + (yes ? "ja" : "nein");
        return Component.text(label, yes ? NamedTextColor.GREEN : NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(yes
                        ? "Andere ChronoKit-Spieler sehen deine Mimis, Cosmetics und Rekorde"
                        : "Nur du siehst sie", NamedTextColor.GRAY)));
    }

    private static Component prefix() {
        // ACCENT is a plain RGB value with no alpha byte.
        return Component.text("ChronoKit » ", TextColor.color(ACCENT));
    }

    private static void say(Component message) {
        Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(message);
    }
}
