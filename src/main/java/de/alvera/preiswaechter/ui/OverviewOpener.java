/*
 * Routes the addon's key presses and the /chronokit chat command to the parts of the addon they
 * drive. The key handler looks at presses only, matches the pressed key against seven configured
 * bindings, and acts only in game with no screen open; when the addon is switched off, only the
 * menu key still works. The command object dispatches on its first word, ignoring case, and every
 * branch returns true. With no word, or an unknown word, the flow falls through to opening the
 * menu on the next tick. The static lists and words() hold the names and words the command
 * accepts.
 */
package de.alvera.preiswaechter.ui;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.Minecraft;
import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.input.KeyEvent;
import de.alvera.preiswaechter.Perf;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.chat.ChatRules;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.diag.PerfCheck;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.fabric.Updater;
import de.alvera.preiswaechter.games.GameCommand;
import de.alvera.preiswaechter.jobs.JobListener;
import de.alvera.preiswaechter.prices.ShardRates;
import de.alvera.preiswaechter.ui.menu.MenuPage;
import de.alvera.preiswaechter.ui.menu.OpbkCommand;
import de.alvera.preiswaechter.ui.menu.PreiswaechterMenu;
import de.alvera.preiswaechter.v1_21_11.CosmeticRendering;
import de.alvera.preiswaechter.v1_21_11.EmoteControl;
import de.alvera.preiswaechter.v1_21_11.EmoteWheelScreen;
import de.alvera.preiswaechter.v1_21_11.bk.BkTeleport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opens the overview on the menu key, handles the other addon keys and answers the built-in commands.
 */
public final class OverviewOpener {

    /**
     * The addon supplies the configuration, the shop, the RTP window, jobs, pricing and chat
     * helpers used below. It is set once in the constructor.
     */
    private final PreiswaechterAddon addon;

    public OverviewOpener(PreiswaechterAddon addon) { this.addon = addon; }

    @Subscribe
    public void onKey(KeyEvent event) {
        // Release and any other state return at once, so holding or letting go of a key never
        // fires an action twice.
        if (event.state() != KeyEvent.State.PRESS) return;
        // Each flag is checked on its own, so one key bound to several actions sets several flags.
        // The order of the checks below decides which action wins. For example, if the menu and
        // emote keys are the same, the emote branch is skipped and the menu opens.
        boolean isOverview = matches(addon.configuration().menuKey().get(), event.key());
        boolean isAutoConfirm = matches(addon.configuration().autoConfirmKey().get(), event.key());
        boolean isVillager = matches(addon.configuration().villagerKey().get(), event.key());
        boolean isVillagerBack = matches(addon.configuration().villagerBackKey().get(), event.key());
        boolean isRtp = matches(addon.configuration().rtpKey().get(), event.key());
        boolean isInspect = matches(addon.configuration().inspectKey().get(), event.key());
        boolean isEmotes = matches(addon.configuration().emoteKey().get(), event.key());
        // A key that matches no binding is left unconsumed, so other handlers still receive it.
        if (!isOverview && !isAutoConfirm && !isVillager && !isVillagerBack && !isRtp && !isInspect && !isEmotes) return;
        // Only in game and with no screen open
        Minecraft client = Laby.labyAPI().minecraft();
        // Bindings are ignored while typing in chat or inside any screen, including this addon's
        // own menu.
        if (!client.isIngame() || client.minecraftWindow().isScreenOpened()) return;
        // The enabled check comes after the screen check, so a disabled addon still lets the menu
        // key open the menu to turn it back on.
        if (!addon.configuration().enabled().get()) {
            // Off apart from the menu
            if (isOverview) { event.consume(); open(); }
            return;
        }
        // Emotes are handled before inspect and the shop keys, and they return even when the wheel
        // is not opened.
        if (isEmotes && !isOverview) {
            // Only on a known server and on a free key
            if (addon.activeServer() != null && EmoteControl.keyFree(event.key().getId())) {
                // The event is consumed only when the wheel actually opens; otherwise the key
                // stays free for other uses.
                event.consume(); EmoteWheelScreen.open();
            }
            return;
        }
        // Inspect gets the press time in milliseconds and does not consume the event.
        if (isInspect) { addon.inspect(System.currentTimeMillis()); return; }
        ShopLink shop = addon.shop();
        // Without a shop, the three shop keys return silently, while the menu and RTP keys below
        // still work.
        if (shop == null && (isAutoConfirm || isVillager || isVillagerBack)) return;
        if (isOverview) { event.consume(); open(); }
        else if (isRtp) { event.consume(); addon.rtp().open(); }
        else if (isAutoConfirm) addon.toggleAutoConfirm();
        else if (isVillager) shop.cycleBooks();
        else shop.cycleBack();
    }

    /**
     * An unbound setting (null or Key.NONE) never matches, even if the pressed key is itself NONE.
     */
    private static boolean matches(Key configured, Key pressed) {
        // configured is known to be non-null here, so equals is called on it rather than on the
        // pressed key.
        return configured != null && configured != Key.NONE && configured.equals(pressed);
    }

    /**
     * Each call builds a new menu screen on its default page.
     */
    public void open() {
        Laby.labyAPI().minecraft().minecraftWindow().displayScreen(new PreiswaechterMenu(addon));
    }

    /** Opens the menu on the quick page with the given target. */
    public void quick(String target) {
        // The target is stored statically before the screen is built with the QUICK page.
        PreiswaechterMenu.quickTarget(target);
        Laby.labyAPI().minecraft().minecraftWindow()
                .displayScreen(new PreiswaechterMenu(addon, MenuPage.QUICK));
    }

    /** Names, subcommands and completion words of /chronokit. */
    public static final List<String> NAMES = List.of("chronokit", "preiswaechter");
    /**
     * withAdmin returns its argument unchanged, so SUBCOMMANDS is exactly this immutable list.
     */
    public static final List<String> SUBCOMMANDS = withAdmin(List.of("antwort", "emote", "hilfe", "hud", "item", "job",
            "leistung", "rtp", "ruckler", "shards", "leistungscheck", "neu", "teilen", "update"));
    /**
     * For these subcommands, any second word restarts the measurement instead of showing it;
     * words() offers "neu" for them.
     */
    public static final List<String> WITH_RESET = List.of("leistung", "ruckler");
    /**
     * A single-entry immutable map, passed through withAdmin unchanged.
     */
    public static final Map<String, String> WITH_TEXT = withAdmin(Map.of("antwort", "Knopf"));

    /**
     * Both overloads are identity functions.
     */
    private static List<String> withAdmin(List<String> base) { return base; }
    private static Map<String, String> withAdmin(Map<String, String> base) { return base; }

    /**
     * Gives the second-word choices for a subcommand. For example, words("leistung") gives
     * ["neu"], words("hilfe") gives an empty list, and a null sub throws, as switch on a null
     * String does.
     */
    public static List<String> words(String sub) {
        return switch (sub) {
            case "job" -> List.of("reset");
            case "emote" -> emoteWords();
            case "update" -> List.of("jetzt", "später", "selbst");
            case "teilen" -> List.of("ja", "nein");
            default -> WITH_RESET.contains(sub) ? List.of("neu") : List.of();
        };
    }

    /**
     * Builds a new mutable list on each call: "stopp" first, then every Emote id in declaration
     * order.
     */
    private static List<String> emoteWords() {
        List<String> words = new ArrayList<>();
        words.add("stopp");
        for (Emote emote : Emote.values()) words.add(emote.id());
        return words;
    }

    /** Help lines: the command and its description. */
    private List<String[]> help() {
        // The binding is read on every call, so the help text follows the current key setting.
        Key key = addon.configuration().menuKey().get();
        List<String[]> lines = new ArrayList<>();
        // The "(auch Taste …)" suffix is left out when no menu key is bound.
        lines.add(new String[]{"/chronokit",
                "öffnet das Menü" + (key == null || key == Key.NONE ? "" : " (auch Taste " + key.getName() + ")")});
        lines.add(new String[]{"/rtp", "RTP-Fenster mit Preisen und Wartezeit"});
        lines.add(new String[]{"/gokart", "Gokart fahren, Bahnen und Rennen"});
        lines.add(new String[]{"/v <Text>", "Villager und Schilder mit dem Text leuchten lassen"});
        lines.add(new String[]{"/chronokit hud", "HUD-Anzeigen mit der Maus anordnen"});
        lines.add(new String[]{"/chronokit job reset", "Job-Anzeige neu starten (Zeit, Geld und XP pro Stunde)"});
        lines.add(new String[]{"/chronokit update", "nach einer neuen Version schauen"});
        return lines;
    }

    /** Commands suggested for bug reports. */
    private static final List<String> REPORT = List.of("leistung", "ruckler", "item");

    private static Component prefix() {
        return Component.text("ChronoKit » ", NamedTextColor.DARK_AQUA);
    }

    /**
     * runCommand executes the command as soon as it is clicked, unlike the suggestCommand links in
     * the help, which only fill the chat line.
     */
    private static Component resetButton(String command) {
        return Component.text("[Zurücksetzen]", NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text("Klick setzt zurück: " + command, NamedTextColor.GRAY)));
    }

    public Command command() {
        // The command is registered under "chronokit" with "preiswaechter" as its alias, matching
        // NAMES.
        return new Command("chronokit", "preiswaechter") {
            @Override
            public boolean execute(String alias, String[] args) {
                // Branch order matters only for "drache": when tests are not allowed, that word
                // falls through to the unknown-word reply.
                if (args.length > 0 && args[0].equalsIgnoreCase("hilfe")) {
                    displayMessage(prefix().append(Component.text("Befehle – ein Klick setzt ihn in den Chat:", NamedTextColor.GRAY)));
                    for (String[] line : help()) {
                        String command = line[0];
                        // Commands with a placeholder are cut before it. For example, "/v <Text>"
                        // suggests "/v ", which leaves the cursor after the space; all others are
                        // suggested whole.
                        String suggest = command.contains(" <") ? command.substring(0, command.indexOf(" <")) + " " : command;
                        displayMessage(Component.text("  " + command, NamedTextColor.AQUA)
                                .clickEvent(ClickEvent.suggestCommand(suggest))
                                .hoverEvent(HoverEvent.showText(Component.text("Klick: " + suggest.trim(), NamedTextColor.GRAY)))
                                .append(Component.text(" – " + line[1], NamedTextColor.GRAY)));
                    }
                    Component tools = Component.text("  Für Fehlerberichte: ", NamedTextColor.DARK_GRAY);
                    // The report words are joined with " · " and no leading separator, giving
                    // "leistung · ruckler · item".
                    for (int i = 0; i < REPORT.size(); i++) {
                        String command = "/chronokit " + REPORT.get(i);
                        tools.append(Component.text((i == 0 ? "" : " · ") + REPORT.get(i), NamedTextColor.GRAY)
                                .clickEvent(ClickEvent.suggestCommand(command))
                                .hoverEvent(HoverEvent.showText(Component.text("Klick: " + command, NamedTextColor.GRAY))));
                    }
                    displayMessage(tools);
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("teilen")) {
                    // Anything but "ja" or "nein" asks again
                    String answer = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
                    if (answer.equals("ja") || answer.equals("nein")) FirstSteps.answer(addon, answer.equals("ja"));
                    else FirstSteps.ask();
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("werbung")) {
                    // Sends the held ad, if one is waiting
                    if (!addon.chat().sendHeldAd()) displayMessage(Component.text(
                            "ChronoKit » Gerade wartet keine Werbung.", NamedTextColor.GRAY));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("nachricht")) {
                    // Opens the quick page with the text on the next tick
                    String text = args.length > 1 ? args[1] : "";
                    // The quick page is displayed on the next tick instead of inside the command
                    // call.
                    Laby.labyAPI().minecraft().executeNextTick(() -> quick(text));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("spiel")) {
                    // The remaining words are passed on; "/chronokit spiel" alone passes an empty
                    // array.
                    GameCommand.run(addon, Arrays.copyOfRange(args, 1, args.length));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("leistungscheck")) {
                    PerfCheck.start();
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("neu")) {
                    // Opens the menu on the news page
                    PreiswaechterMenu.show(MenuPage.NEWS);
                    Laby.labyAPI().minecraft().minecraftWindow()
                            .displayScreen(new PreiswaechterMenu(addon));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("update")) {
                    String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
                    // "sp" is checked as a prefix, so "später" and "spaeter" both postpone.
                    // Anything unmatched, including no word, runs a check with true.
                    if (action.equals("jetzt")) Updater.install();
                    else if (action.startsWith("sp")) Updater.later();
                    else if (action.equals("selbst")) Updater.byHand();
                    else if (action.equals("datei") || action.equals("mods")) Updater.openFolder(action.equals("mods"));
                    else if (action.startsWith("protokoll")) Updater.protocol();
                    else Updater.check(true);
                    return true;
                }
                // Only available when tests are allowed; otherwise the word is treated as unknown.
                if (args.length > 0 && args[0].equalsIgnoreCase("drache") && Cosmetic.testsAllowed()) {
                    // Wing modes: -1 moves by itself, 0 folded, 1 open, 2 beats as in gliding
                    String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "auto";
                    // Prefix checks run in order: "offen" starts with "off" and gives 1, "zu"
                    // gives 0, "flug…" gives 2, and the default "auto" or any other word gives -1.
                    int mode = action.startsWith("off") ? 1 : action.equals("zu") ? 0 : action.startsWith("flug") ? 2 : -1;
                    CosmeticRendering.holdDragon(mode);
                    displayMessage(Component.text("ChronoKit » Drachenschwingen: "
                            + (mode == 2 ? "schlägt wie im Schwebeflug" : mode == 1 ? "geöffnet" : mode == 0 ? "gefaltet" : "bewegt sich von selbst (fliegst du, schlägt er mit)"),
                                    NamedTextColor.GRAY));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("emote")) {
                    // The words after "emote" are joined with single spaces, so names made of
                    // several words reach Emote.of intact.
                    String name = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
                    if (name.isBlank()) {
                        EmoteWheelScreen.open();
                    } else if (name.equalsIgnoreCase("stopp") || name.equalsIgnoreCase("stop")) {
                        EmoteControl.stop();
                    } else {
                        // A null result means no emote has that name.
                        Emote emote = Emote.of(name);
                        if (emote == null) displayMessage(Component.text("ChronoKit » Dieses Emote gibt es nicht. /chronokit emote öffnet das Rad.", NamedTextColor.GRAY));
                        else Laby.labyAPI().minecraft().executeNextTick(() -> EmoteControl.play(emote));
                    }
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("hud")) {
                    // LabyMod's HUD editor
                    Laby.labyAPI().hudWidgetRegistry().openEditor();
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("antwort")) {
                    // Only the second word is passed on. A null verdict means the answer no longer
                    // exists; an allowed verdict prints nothing here.
                    ChatRules.Verdict verdict = addon.chatHelpers().answer(args.length > 1 ? args[1] : "");
                    if (verdict == null) displayMessage(Component.text(
                            "ChronoKit » Diese Antwort gibt es nicht mehr.", NamedTextColor.GRAY));
                    else if (!verdict.allowed()) displayMessage(prefix().append(Component.text(
                            "Nicht gesendet: " + ChatRules.refusal(verdict), NamedTextColor.GOLD)));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("rtp")) {
                    // Short-circuit evaluation keeps go() from being called on a missing RTP
                    // window; both a missing window and a false result give the same notice.
                    if (addon.rtp() == null || !addon.rtp().go()) displayMessage(Component.text(
                            "ChronoKit » Gerade wartet kein Teleport.", NamedTextColor.GRAY));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("karte")) {
                    // "weiter" continues to the shop, anything else goes to the map command
                    String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
                    // Any other word, including an empty one, is passed lowercased to the map
                    // command.
                    if (action.equals("weiter")) BkTeleport.continueToShop();
                    else OpbkCommand.open(addon, action);
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("ruckler")) {
                    // Without a second word it shows the summary, with one it starts at zero
                    if (args.length > 1) {
                        addon.stutters().reset();
                        displayMessage(Component.text("ChronoKit » Ruckler-Zählung neu gestartet.",
                                NamedTextColor.GRAY));
                        return true;
                    }
                    // Each summary line goes both to chat and to the log.
                    for (String line : addon.stutters().summary()) {
                        displayMessage(Component.text("ChronoKit » " + line, NamedTextColor.GRAY));
                        // Also in the log
                        addon.logger().info("Ruckler: " + line);
                    }
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("shards")) {
                    ShardRates rates = addon.pricing().shardRates();
                    // When no rates are loaded yet, a refresh is scheduled and the user has to run
                    // the command again to see them.
                    if (rates.isEmpty()) {
                        addon.pricing().refreshShardsSoon();
                        displayMessage(Component.text(
                                "ChronoKit » Shardkurse werden geladen …", NamedTextColor.GRAY));
                        return true;
                    }
                    for (ShardRates.Rate rate : rates.all()) {
                        // Rates without a name fall back to the display name of their material.
                        String line = rate.name() != null ? rate.name() : Look.itemName(rate.material());
                        // The trend is shown only when its absolute value is at least 0.05. A
                        // value of 0.04 shows nothing; -1.2 shows a red "▼ " followed by
                        // money(1.2) and " %". The trim drops the trailing space when the currency
                        // is empty.
                        double topTrend = rate.changePercent();
                        displayMessage(Component.text("ChronoKit » ", NamedTextColor.DARK_AQUA)
                                .append(Component.text(line + "  ", NamedTextColor.GRAY))
                                .append(Component.text((Look.money(rate.rate()) + " " + rate.currency()).trim(), NamedTextColor.WHITE))
                                .append(Component.text(Math.abs(topTrend) < 0.05 ? "" : "  "
                                        + (topTrend > 0 ? "▲ " : "▼ ") + Look.money(Math.abs(topTrend)) + " %",
                                        topTrend > 0 ? NamedTextColor.GREEN : NamedTextColor.RED)));
                    }
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("job")) {
                    // "reset" and "neu" both reset; any other second word gets the explanation
                    // below.
                    if (args.length > 1 && (args[1].equalsIgnoreCase("reset") || args[1].equalsIgnoreCase("neu"))) {
                        addon.jobs().resetSession();
                        displayMessage(Component.text("ChronoKit » Job-Sitzung neu gestartet.",
                                NamedTextColor.GRAY));
                        return true;
                    }
                    // Say what resetting deletes and what it keeps, with a reset button
                    JobListener jobs = addon.jobs();
                    // Active time from the tracker is turned into whole minutes by integer
                    // division, so 125000 ms reads as 2 minutes.
                    long work = jobs.tracker().activeMillis(System.currentTimeMillis(), jobs.pauseMillis()) / 60_000;
                    displayMessage(prefix().append(Component.text("Neu starten setzt die Job-Sitzung zurück: "
                            + work + " Min. Arbeitszeit, " + Look.money(jobs.tracker().money()) + " $ Jobgeld, "
                            + "Geld und XP pro Stunde und die Erz-Sitzung. Die Jobschatz-Zähler bleiben. ", NamedTextColor.GRAY))
                            .append(resetButton("/chronokit job reset")));
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("item")) {
                    // Describes the item in the main hand, in chat and in the log
                    ClientPlayer player = Laby.labyAPI().minecraft().getClientPlayer();
                    // Without a client player, held stays null and the user is asked to hold an
                    // item.
                    ItemStack held = player == null ? null : player.getMainHandItemStack();
                    if (held == null || held.isAir()) {
                        displayMessage(Component.text("ChronoKit » Nimm ein Item in die Hand.",
                                NamedTextColor.GRAY));
                    } else {
                        // The same description goes to the log and to chat.
                        String line = addon.pricing().facts().describe(held);
                        addon.logger().info("Item: " + line);
                        displayMessage(Component.text("ChronoKit » " + line, NamedTextColor.GRAY));
                    }
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("leistung")) {
                    // Without a second word it reports, with one it restarts the measurement
                    if (args.length > 1) {
                        Perf.reset();
                        displayMessage(Component.text("ChronoKit » Messung neu gestartet.", NamedTextColor.GRAY));
                        return true;
                    }
                    for (String line : Perf.report()) {
                        displayMessage(Component.text("ChronoKit » " + line, NamedTextColor.GRAY));
                    }
                    return true;
                }
                // An unknown word prints a clickable help hint and then still falls through to
                // opening the menu below.
                if (args.length > 0) {
                    // Unknown word: point to the help
                    displayMessage(prefix().append(Component.text("Unbekannt: " + args[0] + " – ", NamedTextColor.GRAY))
                            .append(Component.text("/chronokit hilfe", NamedTextColor.AQUA)
                                    .clickEvent(ClickEvent.runCommand("/chronokit hilfe"))
                                    .hoverEvent(HoverEvent.showText(Component.text("Zeigt alle Befehle", NamedTextColor.GRAY)))));
                }
                // The menu opens on the next tick
                Laby.labyAPI().minecraft().executeNextTick(OverviewOpener.this::open);
                // Returning true here as well means every input counts as handled by this command.
                return true;
            }
        };
    }
}
