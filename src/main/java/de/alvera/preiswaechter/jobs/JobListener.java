package de.alvera.preiswaechter.jobs;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ActionBarReceiveEvent;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.labyshim.event.client.lifecycle.ShutdownEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.ledger.Earnings;
import de.alvera.preiswaechter.logic.MarketSnapshot;
import de.alvera.preiswaechter.rtp.RtpWorld;
import de.alvera.preiswaechter.rtp.RtpWorldType;
import de.alvera.preiswaechter.v1_21_11.JobItemReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

/**
 * Feeds action-bar lines, chat messages and inventory changes into the job trackers, the yields
 * and the per-account {@link JobBook}.
 *
 * <p>Action bar and chat are only read while a server is active.
 */
public final class JobListener {

    /** Job action-bar lines are logged at most this often. */
    private static final long LOG_EVERY_MS = 300_000;

    private final PreiswaechterAddon addon;
    private final JobTracker tracker;
    private long loggedAt;

    /** Counts mined ores from inventory changes. */
    private final OreTracker ores = new OreTracker();
    private final PlayerItems items;
    private final OreYield yield;
    private final BundleTracker bundles;
    private final OreYield bundleYield;
    private final JobItemTracker jobItem;
    private int ticks;

    /** Per-day record of wages and finds. */
    private final Earnings earnings;

    /**
     * Directory of the job books, one file per account ({@code <uuid>.json}).
     */
    private final Path statistics;
    private JobBook book;
    private String bookOwner;

    private LocalDate seenDay;

    public JobListener(
        PreiswaechterAddon addon,
        JobTracker tracker,
        PlayerItems items,
        OreYield yield,
        BundleTracker bundles,
        OreYield bundleYield,
        JobItemTracker jobItem,
        Earnings earnings,
        Path statistics) {
        this.addon = addon;
        this.tracker = tracker;
        this.items = items;
        this.yield = yield;
        this.bundles = bundles;
        this.bundleYield = bundleYield;
        this.jobItem = jobItem;
        this.earnings = earnings;
        this.statistics = statistics;
    }

    /** The book of the current account; the first account's book takes over the existing wages. */
    public JobBook book() {
        // Without a running client, a session or a profile id, the book already open is returned
        // unchanged, which may be null.
        class_310 game = class_310.method_1551();
        if (game == null || game.method_1548() == null || game.method_1548().method_44717() == null) {
            return book;
        }
        String owner = game.method_1548().method_44717().toString();
        // Switching accounts saves the old book before the new one replaces it, so no pending
        // changes of the previous account are lost.
        if (book == null || !owner.equals(bookOwner)) {
            if (book != null) {
                book.save();
            }
            long at = System.currentTimeMillis();
            JobBook loaded = new JobBook(statistics.resolve(owner + ".json"),
                (message, error) -> addon.logger().warn(message, error));
            loaded.load(at);
            // Only the first account ever to get a book inherits the wages already stored in the
            // earnings record; later accounts start without them.
            if (firstBook(owner)) {
                loaded.takeOver(earnings.wagesByDay(), at);
            }
            book = loaded;
            bookOwner = owner;
        }
        return book;
    }

    /** Whether no other account has a book yet. */
    private boolean firstBook(String owner) {
        try (var files = Files.list(statistics)) {
            return files.map(file -> file.getFileName().toString())
                .noneMatch(name -> name.matches("[0-9a-f-]{36}\\.json") && !name.equals(owner + ".json"));
        } catch (IOException | RuntimeException e) {
            // If the directory cannot be listed, the account is treated as the first one and takes
            // over the existing wages.
            return true;
        }
    }

    public JobTracker tracker() {
        return tracker;
    }

    public OreYield yield() {
        return yield;
    }

    public BundleTracker bundles() {
        return bundles;
    }

    public OreYield bundleYield() {
        return bundleYield;
    }

    public JobItemTracker jobItem() {
        return jobItem;
    }

    /**
     * Credits job-item XP to today's job in the book.
     */
    private void credit(int level, long at) {
        // Zero or negative levels mean no progress was read, so nothing is credited.
        if (level <= 0) {
            return;
        }
        LocalDate day = LocalDate.now();
        JobItemTracker.Day active = jobItem.today(day);
        JobBook book = book();
        // Credit needs both a book and a known job for today; job-item XP goes in as XP with zero
        // money.
        if (book != null && active != null && active.job() != null) {
            book.gain(active.job(), 0, level, day, at);
        }
    }

    /** The configured price of a bundle of this kind; {@link Double#NaN} while none is set. */
    public double bundlePrice(BundleTracker.Kind kind) {
        int price = addon.configuration().bundlePrice(kind).get();
        // Zero or negative config values mean "not set" and give NaN, so they never produce a
        // price of zero.
        return price > 0 ? price : Double.NaN;
    }

    /** What one item of this type is worth in bundles: bundle price per piece. Items that
     * do not go into bundles have no price ({@link Double#NaN}). */
    public double piecePrice(String item) {
        BundleTracker.Kind kind = BundleTracker.Kind.of(item);
        int per = kind == null ? 0 : bundles.per(kind);
        double price = kind == null ? Double.NaN : bundlePrice(kind);
        // Example: a bundle priced 640 with 64 pieces per bundle gives 10 per piece. Without a
        // kind, a piece count or a price the result is NaN.
        return per > 0 && price > 0 ? price / per : Double.NaN;
    }

    /** A demo without a server: as if wood had been chopped for the given minutes, yielding the
     * given number of wood bundles. */
    public void bundleDemo(int count, int minutes) {
        long at = System.currentTimeMillis();
        // The pause is at least two minutes, so the one-minute demo steps always stay within one
        // continuous stretch of work.
        long pause = Math.max(pauseMillis(), 120_000);
        bundleYield.reset();
        // One break per minute from minutes ago up to now, both ends included, so 5 minutes give 6
        // breaks.
        for (long t = at - minutes * 60_000L; t <= at; t += 60_000) {
            bundleYield.broken(t, pause, addon.labyAPI().getName(), where());
        }
        bundleYield.gained(Map.of(BundleTracker.Kind.HOLZ.id(), count));
        bundles.noteGain(BundleTracker.Kind.HOLZ, at, "pale_oak_log");
    }

    /**
     * A block was broken by hand: notes it in the ore, bundle and job-item trackers and, when
     * counted, in the yield.
     */
    public void blockBroken() {
        long at = System.currentTimeMillis();
        // The ore, bundle and job-item trackers are always told about the break, so their timing
        // holds even off-server. Only the yield is limited by counts().
        ores.blockBroken(at);
        bundles.blockBroken(at);
        jobItem.blockBroken(at);
        if (counts()) {
            yield.broken(at, pauseMillis(), addon.labyAPI().getName(), where());
        }
    }

    /** The per-day record of earnings. */
    public Earnings earnings() {
        return earnings;
    }

    /** The current sell price of an item; {@link Double#NaN} without a price. */
    public double sellPrice(String item) {
        // Market keys are upper case, so the id is upper-cased with the ROOT locale so that no
        // system locale can change the letters.
        return addon.marketData().market().snapshot().price(item.toUpperCase(Locale.ROOT))
            .filter(MarketSnapshot.Price::hasSell)
            .map(MarketSnapshot.Price::sell)
            .orElse(Double.NaN);
    }

    /** The current buy price of an item; {@link Double#NaN} without a price. */
    public double buyPrice(String item) {
        return addon.marketData().market().snapshot().price(item.toUpperCase(Locale.ROOT))
            .filter(MarketSnapshot.Price::hasBuy)
            .map(MarketSnapshot.Price::buy)
            .orElse(Double.NaN);
    }

    /** Where the player is right now: a nether or farm world, a CB world, everything else
     * stays empty. */
    private String where() {
        RtpWorld world = addon.rtp() == null
            ? null : addon.rtp().tracker().current();
        if (world != null) {
            // Every RTP world that is not a nether world is reported as "farm".
            return world.type() == RtpWorldType.NETHER ? "nether" : "farm";
        }
        String name = addon.worlds().currentName();
        // Only names of the form CB followed by digits count as "cb". A null or any other name
        // gives the empty string.
        return name != null && name.matches("CB\\d+") ? "cb" : "";
    }

    /** Whether blocks and items are counted: on an active server or in dev mode. */
    private boolean counts() {
        return addon.activeServer() != null || Dev.enabled();
    }

    /** Starts a fresh session in the tracker and both yields. */
    public void resetSession() {
        tracker.resetSession();
        yield.reset();
        bundleYield.reset();
    }

    public long pauseMillis() {
        // The config holds seconds; the long multiplier keeps large values from overflowing int.
        return addon.configuration().jobPauseSeconds().get() * 1000L;
    }

    /** Only in the PRE phase and only while a server is active. */
    @Subscribe
    public void onActionBar(ActionBarReceiveEvent event) {
        if (event.phase() != Phase.PRE || addon.activeServer() == null) {
            return;
        }
        Component message = event.getMessage();
        if (message == null) {
            return;
        }
        actionBar(plain(message));
    }

    /**
     * Processes one action-bar line; callable directly without having to build a
     * {@link Component}.
     */
    public void actionBar(String message) {
        long at = System.currentTimeMillis();
        // Only lines read as job gains are logged, and at most once per LOG_EVERY_MS (five
        // minutes). The gain is still recorded on every call.
        if (tracker.onActionBar(message, at, pauseMillis()) && at - loggedAt > LOG_EVERY_MS) {
            loggedAt = at;
            addon.logger().info("Job-Actionbar: " + message);
        }
        record(at);
    }

    /**
     * Plugin messages arrive as {@link ChatReceiveEvent}; read only while a server is active.
     */
    @Subscribe
    public void onChat(ChatReceiveEvent event) {
        if (addon.activeServer() != null) {
            chat(event.chatMessage().getPlainText());
        }
    }

    /** Processes one chat line; otherwise like {@link #actionBar(String)}. */
    public void chat(String text) {
        // The wage is the growth of paidTotal across onChat, so each call counts only the payout
        // found in this one line.
        double wage = tracker.paidTotal();
        long at = System.currentTimeMillis();
        jobItem.chat(text, LocalDate.now());
        tracker.onChat(text, at, pauseMillis());
        wage = tracker.paidTotal() - wage;
        // The earnings record gets the difference even when it is zero. The book only gets
        // positive wages.
        earnings.wage(wage, LocalDate.now(), at);
        JobBook book = book();
        if (book != null && wage > 0) {
            book.wage(wage, LocalDate.now(), at);
        }
        record(at);
    }

    /**
     * Writes the last gain into the book – only when there was one
     * (otherwise {@link JobTracker#takeGain()} delivers nothing).
     */
    private void record(long at) {
        JobTracker.Gain gain = tracker.takeGain();
        // The book is only looked up when there is a gain, so an account switch never happens for
        // a line that changed nothing.
        JobBook book = gain == null ? null : book();
        if (book != null) {
            book.gain(gain.job(), gain.money(), gain.xp(), LocalDate.now(), at);
        }
    }

    @Subscribe
    public void onTick(GameTickEvent event) {
        if (event.phase() != Phase.POST) {
            return;
        }
        long at = System.currentTimeMillis();
        tracker.saveIfDue(at);
        // Inventory changes only count on an active server or in dev mode.
        if (items != null && counts()) {
            // The item counts are read once per tick and shared by the ore, job-item and bundle
            // checks, so all three see the same inventory state.
            Map<String, Integer> counts = items.countAll();
            boolean opened = items.windowOpen();
            // Only the counted ores go to the ore tracker.
            Map<String, Integer> wealth = new HashMap<>();
            counts.forEach((id, amount) -> {
                if (OreTracker.COUNTED.contains(id)) {
                    wealth.put(id, amount);
                }
            });
            // The ore tracker returns only the increase it accepts as mined, so the yield and
            // earnings never count items that were only moved around.
            Map<String, Integer> gained = ores.inventory(wealth, opened, at);
            if (!gained.isEmpty()) {
                yield.gained(gained);
                earnings.found(gained, LocalDate.now(), at);
            }
            // jobItemTick also advances the tick counter. That counter only moves while counts()
            // holds, so the 400-tick save below shifts with it.
            jobItemTick(counts, opened, at);
            // Bundle gains go into the bundle yield, keyed by kind id.
            Map<BundleTracker.Kind, Integer> part = bundles.inventory(counts, opened, at);
            if (!part.isEmpty()) {
                // A bundle gain is treated as one work event at this moment for the bundle yield's
                // active time, then added by kind id.
                bundleYield.broken(at, pauseMillis(), addon.labyAPI().getName(), where());
                Map<String, Integer> named = new HashMap<>();
                part.forEach((kind, amount) -> named.put(kind.id(), amount));
                bundleYield.gained(named);
            }
        }
        // The yields tick every POST tick, even off-server, so their active time keeps closing
        // after work stops.
        yield.tick(at);
        bundleYield.tick(at);
        // Job-item progress is saved every 400 ticks.
        if (ticks % 400 == 0) {
            jobItem.saveIfDirty();
        }
        earnings.saveIfDue(at);
        // Mark each new day once in the book – only while a server is active.
        if (addon.activeServer() != null) {
            LocalDate day = LocalDate.now();
            JobBook book = book();
            // seenDay keeps a day from being marked twice. It is not tied to the account, so a
            // switch on the same day does not mark the new book.
            if (book != null && !day.equals(seenDay)) {
                seenDay = day;
                book.seen(day, at);
            }
        }
        // Reads the field, not book(), so a tick without a profile still saves the book already
        // open.
        if (book != null) {
            book.saveIfDue(at);
        }
    }

    /**
     * Reads the job-item progress from the bars, the open menu and the inventory and credits it
     * to the book.
     */
    private void jobItemTick(Map<String, Integer> counts, boolean opened, long at) {
        ticks++;
        LocalDate day = LocalDate.now();
        // The bars every 10 ticks.
        if (ticks % 10 == 0) {
            for (String id : JobItemReader.bars()) {
                credit(jobItem.bar(id, day, at), at);
            }
        }
        // The menu only once a second and only while a window is open.
        if (opened && ticks % 20 == 5) {
            List<JobItemTracker.Slot> shown = JobItemReader.menu();
            if (shown != null) {
                credit(jobItem.menu(shown, day, at), at);
            }
        }
        JobItemTracker.Day today = jobItem.today(day);
        if (today != null && JobItemTracker.countable(today)) {
            // The day's item as held in the inventory.
            int sold = counts.getOrDefault(today.itemId(), 0);
            // Logs also count inside wood bundles.
            if (BundleTracker.LOGS.contains(today.itemId())) {
                // Example: 3 wood bundles at 64 logs each add 192 to the counted logs.
                sold += counts.getOrDefault(BundleTracker.Kind.HOLZ.key(), 0)
                    * bundles.per(BundleTracker.Kind.HOLZ);
            }
            credit(jobItem.inventory(sold, opened, day, at), at);
        }
    }

    /** Closes the yields and saves everything outside the POST stage of the shutdown. */
    @Subscribe
    public void onShutdown(ShutdownEvent event) {
        // Saving runs in every shutdown stage except POST, so it can run more than once; each save
        // call keeps its own dirty check.
        if (event.stage() != ShutdownEvent.Stage.POST) {
            yield.closeAndSave();
            bundleYield.closeAndSave();
            jobItem.saveIfDirty();
            if (book != null) {
                book.save();
            }
        }
    }

    // The plain text of the component, without formatting.
    private static String plain(Component component) {
        return Laby.references().componentRenderer().plainSerializer().serialize(component);
    }
}
