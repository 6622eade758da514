package de.alvera.preiswaechter.jobs;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks job activity from the action bar and the chat: one {@link Session} per job with money,
 * XP, level and progress, the wages of the session and the job treasure meters.
 *
 * <p>Only the treasure meters survive a restart.
 */
public final class JobTracker {

    /** XP per job treasure; the treasure meter wraps at this value. */
    public static final double TREASURE_STEP = 100_000;

    /** Beyond that a job no longer counts as active. */
    public static final long HIDE_AFTER_MS = 10 * 60_000;

    /** A treasure message is only assigned to the last job if it was active this recently. */
    private static final long TREASURE_JOB_MS = 60_000;

    /** Changes are saved at the earliest this long after they happened. */
    private static final long SAVE_DELAY_MS = 5_000;

    /** Job names as they appear in the messages; the first one contained wins. */
    public static final List<String> JOBS = List.of(
        "Minenarbeiter", "Holzfäller", "Gräber", "Jäger", "Fischer", "Farmer", "Builder");

    /**
     * A number is either German-grouped with dots (1.234.567,5) or plain digits with an optional
     * decimal comma. The grouped form comes first, so 1.234 reads as one number, not 1.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,3}(?:\\.\\d{3})+(?:,\\d+)?|\\d+(?:,\\d+)?");
    /** Money is displayed with the dollar sign – either before or after the amount. */
    private static final Pattern MONEY = Pattern.compile(
        "(\\d{1,3}(?:\\.\\d{3})+(?:,\\d+)?|\\d+(?:,\\d+)?)\\s*\\$|\\$\\s*(\\d{1,3}(?:\\.\\d{3})+(?:,\\d+)?|\\d+(?:,\\d+)?)");
    private static final Pattern PERCENT = Pattern.compile("(\\d+(?:,\\d+)?)\\s*%");
    /**
     * Matches the level label case-insensitively; the level is always a whole number.
     */
    private static final Pattern LEVEL = Pattern.compile("(?i)(?:Level|Lvl\\.?|Stufe)\\s*(\\d+)");

    /** A chat line that gives XP for a job, without money. */
    private static final Pattern BUILDER_XP = Pattern.compile(
        "Du hast ([\\d.,]+) XP f\u00fcr deinen Job (\\S+) erhalten");

    /** A wage payout; it counts for the session only if there was work within {@link #WAGE_WORK_MS}. */
    private static final Pattern WAGE = Pattern.compile("Du hast deinen Lohn von ([\\d.,]+)\\s*\\$");
    private static final long WAGE_WORK_MS = 120_000;

    private static final String TREASURE = "Du hast einen Jobschatz erhalten";
    /**
     * Strips section-sign formatting codes so they cannot split words or numbers.
     */
    private static final Pattern COLOUR_CODE = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private static final Gson GSON = new Gson();

    private final Path file;
    private final BiConsumer<String, Exception> warn;

    public JobTracker(Path file,
        BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
    }

    /** The figures of one job in the current session. */
    public static final class Session {

        private final String job;
        private double money;
        private double xp;
        private int level;
        private double percent = Double.NaN;
        /**
         * Percentage and active work time when the current {@link #level} was first read – the
         * anchor of the time until the level-up.
         */
        private double percentStart = Double.NaN;
        private long percentStartActive;
        private long lastAt;

        Session(String job) {
            this.job = job;
        }

        public String job() {
            return job;
        }

        public double money() {
            return money;
        }

        public double xp() {
            return xp;
        }

        public int level() {
            return level;
        }

        /** The progress percentage to the next level. */
        public double percent() {
            return percent;
        }

        public long lastAt() {
            return lastAt;
        }
    }

    /** Treasure meter of an already discovered job plus persistent find number. */
    public static final class Treasure {
        boolean known;
        double xp;
        int found;
        long lastAt;

        public boolean known() { return known; }
        public double xp() { return xp; }
        public int found() { return found; }
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Treasure> treasures = new HashMap<>();
    private String lastJob;
    private String lastActionBar;

    /** The last job gain, for the {@link JobBook}. */
    public record Gain(String job, double money, double xp) {
    }

    private Gain lastGain;

    private final JobEchoes echoes = new JobEchoes();
    private double wages;
    private int wagesCount;
    /** All wages seen, also those not counted for a session. */
    private double paidTotal;
    /** Action-bar money since the last counted wage. */
    private double pendingMoney;
    /** Whether a session is running; set by the first gain. */
    private boolean started;
    private long activeMillis;
    private long lastActivityAt;
    /** The treasure data changed since the last save. */
    private boolean dirty;
    /** When the first unsaved change happened. */
    private long dirtySince;

    /**
     * Processes the job information of the action bar.
     *
     * @return whether the line was read as a job gain
     */
    public boolean onActionBar(String message, long at, long idleAfterMillis) {
        String text = COLOUR_CODE.matcher(message).replaceAll("");
        String job = jobIn(text);
        if (job == null || !text.contains("$")) {
            return false;
        }
        // One flag per character marks the characters already used by the money, percent and level
        // matches, so none of them is read again as XP.
        boolean[] used = new boolean[text.length() + 1];
        double money = take(MONEY, text, used);
        double percent = take(PERCENT, text, used);
        double level = take(LEVEL, text, used);

        // XP = the first pure number that is no part of any earlier match.
        double xp = Double.NaN;
        Matcher numbers = NUMBER.matcher(text);
        while (numbers.find()) {
            if (!used[numbers.start()]) {
                xp = parse(numbers.group());
                break;
            }
        }
        // A line needs both XP and money. Lines without a job name or a dollar sign never get
        // here.
        if (Double.isNaN(xp) || Double.isNaN(money)) {
            return false;
        }
        // The same XP may also arrive by chat; the echo check keeps it from being counted twice.
        if (echoes.echo(job, xp, false, at)) {
            // The XP was already counted from a chat message – only the money still counts.
            xp = 0;
        }
        gain(job, money, xp, at, idleAfterMillis);
        lastGain = new Gain(job, money, xp);

        Session session = sessions.get(job);
        if (!Double.isNaN(level) && !Double.isNaN(percent)) {
            // A new level (or the first reading) sets the anchor of the time until the level-up.
            if (((int) level) != session.level || Double.isNaN(session.percentStart)) {
                session.level = (int) level;
                session.percentStart = percent;
                session.percentStartActive = activeMillis;
            }
            session.percent = percent;
        }
        lastActionBar = text;
        return true;
    }

    private static double take(Pattern pattern, String text, boolean[] used) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return Double.NaN;
        }
        // Patterns with one group always take group 1. MONEY takes group 2 when the sign comes
        // before the amount.
        int group = matcher.group(1) != null ? 1 : 2;
        for (int i = matcher.start(group); i < matcher.end(group); i++) {
            used[i] = true;
        }
        return parse(matcher.group(group));
    }

    /** The last gain once, afterwards {@code null}. */
    public Gain takeGain() {
        Gain gain = lastGain;
        lastGain = null;
        return gain;
    }

    public String lastActionBar() {
        return lastActionBar;
    }

    /** All wages seen so far. */
    public double paidTotal() {
        return paidTotal;
    }

    /**
     * Reads the server's plugin messages: wages, job XP messages and job treasures. Everything
     * else in the chat is ignored.
     */
    public void onChat(String message, long at, long idleAfterMillis) {
        String text = COLOUR_CODE.matcher(message).replaceAll("");
        if (!text.contains("OPSUCHT")) {
            return; // Only lines with the OPSUCHT prefix are plugin messages.
        }
        Matcher wage = WAGE.matcher(text);
        if (wage.find()) {
            // Every wage goes into paidTotal. Only wages after recent work go into the session,
            // and those also clear pendingMoney, because the payout includes that action-bar
            // money.
            paidTotal += parse(wage.group(1));
            // Counts for the session only if there was work just before.
            if (started && at - lastActivityAt <= WAGE_WORK_MS) {
                wages += parse(wage.group(1));
                wagesCount++;
                pendingMoney = 0;
            }
            return;
        }
        Matcher builder = BUILDER_XP.matcher(text);
        if (builder.find()) {
            String job = jobIn(builder.group(2));
            double xp = parse(builder.group(1));
            // An XP message that echoes an already counted action-bar gain is dropped.
            if (job != null && !echoes.echo(job, xp, true, at)) {
                // XP only, no money.
                gain(job, 0, xp, at, idleAfterMillis);
                lastGain = new Gain(job, 0, xp);
            }
            return;
        }
        if (!text.contains(TREASURE) || lastJob == null) {
            return;
        }
        Session session = sessions.get(lastJob);
        // The treasure is only assigned to the last job if it was active just before.
        if (session == null || at - session.lastAt > TREASURE_JOB_MS) {
            return;
        }
        Treasure treasure = treasure(lastJob);
        // A treasure resets the meter to zero and turns on the count for this job; until the first
        // treasure the meter does not run.
        treasure.known = true;
        treasure.xp = 0;
        treasure.found++;
        treasure.lastAt = at;
        changed(at);
        // A treasure is saved at once, not after the usual delay.
        save();
    }

    /**
     * Records a job event: money and XP, the last job, the treasure meter. The first event starts
     * the session; every further one adds the time since the previous one, at most the pause time.
     */
    private void gain(String job, double money, double xp, long at, long idleAfterMillis) {
        if (!started) {
            // The first gain after a reset clears everything left over, so a session starts with
            // this event.
            sessions.clear();
            started = true;
            activeMillis = 0;
            wages = 0;
            wagesCount = 0;
            pendingMoney = 0;
        } else {
            // Each gap counts at most the pause time, and a clock going back counts as zero.
            // Example: a pause of 60 s and a gap of 5 minutes add 60 s.
            activeMillis += Math.min(Math.max(0, at - lastActivityAt), idleAfterMillis);
        }
        lastActivityAt = at;
        lastJob = job;
        Session session = sessions.computeIfAbsent(job, Session::new);
        session.money += money;
        pendingMoney += money;
        session.xp += xp;
        session.lastAt = at;

        Treasure treasure = treasure(job);
        if (treasure.known && xp > 0) {
            treasure.xp += xp;
            // A loop, not a single subtraction, so one very large gain still leaves the meter
            // below TREASURE_STEP.
            while (treasure.xp >= TREASURE_STEP) {
                treasure.xp -= TREASURE_STEP;
            }
            changed(at);
        }
    }

    /**
     * Ends the current session; the next gain starts a fresh one (see {@link #gain}).
     */
    public void resetSession() {
        sessions.clear();
        started = false;
        activeMillis = 0;
        lastActivityAt = 0;
        wages = 0;
        wagesCount = 0;
        pendingMoney = 0;
    }

    /** Whether there was job activity within {@link #HIDE_AFTER_MS}. */
    public boolean isActive(long now) {
        return started && now - lastActivityAt <= HIDE_AFTER_MS;
    }

    /** Whether the last job activity is longer ago than the pause time. */
    public boolean isPaused(long now, long idleAfterMillis) {
        return started && now - lastActivityAt > idleAfterMillis;
    }

    /** The active work time of the session; the time since the last event counts at most up to the pause time. */
    public long activeMillis(long now, long idleAfterMillis) {
        if (!started) {
            return 0;
        }
        return activeMillis + Math.min(Math.max(0, now - lastActivityAt), idleAfterMillis);
    }

    /** The session of the job run last. */
    public Session current() {
        return lastJob == null ? null : sessions.get(lastJob);
    }

    /** The action-bar money of the session, compare {@link #money()}. */
    public double actionBarMoney() {
        double money = 0;
        for (Session session : sessions.values()) {
            money += session.money;
        }
        return money;
    }

    /**
     * The earnings of the session: the counted wages ({@link #wages()}) plus the action-bar money
     * since the last counted wage.
     */
    public double money() {
        return wages + pendingMoney;
    }

    /** Wages counted in this session – compare {@link #money()}. */
    public double wages() {
        return wages;
    }

    /** Number of wages counted in this session. */
    public int wagesCount() {
        return wagesCount;
    }

    /** Money per hour of active time; {@link Double#NaN} below one minute. */
    public double perHour(double money, long now, long idleAfterMillis) {
        long active = activeMillis(now, idleAfterMillis);
        // Example: 500 over 30 active minutes gives 1000 per hour.
        return active < 60_000 ? Double.NaN : money / (active / 3_600_000.0);
    }

    /**
     * Extrapolated time until the next level-up from the progress since the level's anchor
     * ({@code -1}, if there is not enough yet).
     */
    public long untilLevelUp(Session session, long now, long idleAfterMillis) {
        if (session == null || Double.isNaN(session.percent) || Double.isNaN(session.percentStart)) {
            return -1;
        }
        double gained = session.percent - session.percentStart;
        // Only the active time since the anchor counts, not wall time.
        long active = activeMillis(now, idleAfterMillis) - session.percentStartActive;
        if (gained <= 0 || active < 60_000) {
            return -1;
        }
        // Example: 40% to 50% in 10 active minutes means 50% left takes 50 minutes.
        return (long) ((100 - session.percent) / gained * active);
    }

    /**
     * The treasure meter of a job (created on demand); jobs without a known treasure meter
     * simply stay {@code known=false}.
     */
    public Treasure treasure(String job) {
        return treasures.computeIfAbsent(job, j -> new Treasure());
    }

    static String jobIn(String text) {
        for (String job : JOBS) {
            // Order of JOBS decides which job wins when a line names several.
            if (text.contains(job)) {
                return job;
            }
        }
        return null;
    }

    /** All numbers in a line in occurrence order. */
    static List<Double> numbers(String text) {
        List<Double> result = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) {
            result.add(parse(matcher.group()));
        }
        return result;
    }

    static double parse(String token) {
        // Dots are group separators and the comma is the decimal mark: 1.234,5 gives 1234.5.
        return Double.parseDouble(token.replace(".", "").replace(',', '.'));
    }

    /** Marks the treasure data as changed. */
    private void changed(long at) {
        if (!dirty) {
            dirty = true;
            dirtySince = at;
        }
    }

    /** Saves once the first unsaved change is {@link #SAVE_DELAY_MS} old. */
    public void saveIfDue(long at) {
        // The delay runs from the first unsaved change, so constant changes cannot push the save
        // back forever.
        if (dirty && at - dirtySince >= SAVE_DELAY_MS) {
            save();
        }
    }

    public void load() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored != null && stored.treasures != null) {
                // Loaded meters are added on top of the current map, and entries with the same job
                // name replace the ones in memory.
                treasures.putAll(stored.treasures);
            }
        } catch (IOException | JsonParseException e) {
            warn.accept("Job-Daten konnten nicht gelesen werden: " + file, e);
        }
    }

    public void save() {
        if (!dirty) {
            return;
        }
        // The flag is cleared before writing, so a failed write is not retried until something
        // changes again.
        dirty = false;
        if (file == null) {
            return;
        }
        Stored stored = new Stored();
        stored.treasures = new HashMap<>(treasures);
        try {
            Files.createDirectories(file.getParent());
            // Writing to a temporary file and then moving it atomically keeps a crash from leaving
            // a half-written file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("Job-Daten konnten nicht gespeichert werden: " + file, e);
        }
    }

    /** The persisted part: only the treasure meters. */
    private static final class Stored {
        Map<String, Treasure> treasures;
    }
}
