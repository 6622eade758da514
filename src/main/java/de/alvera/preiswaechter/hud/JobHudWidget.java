/*
 * Shows a HUD panel for the job currently being played. On each tick, onTick builds an immutable
 * Panel from the job listener and its tracker, or from fixed sample values in the preview. render
 * later reads that Panel, sizes the widget and draws a header, an optional progress bar and
 * label/value rows. Which rows appear is controlled by a comma-separated list of hidden Part names
 * from the configuration. Widths are cached per panel text, measured as if every digit were the
 * widest one, and held per job so the panel does not jitter while numbers change.
 */
package de.alvera.preiswaechter.hud;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidget;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidgetConfig;
import de.alvera.labyshim.client.gui.hud.hudwidget.SimpleHudWidget;
import de.alvera.labyshim.client.gui.hud.position.HudSize;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.state.RoundedData;
import de.alvera.labyshim.client.gui.screen.state.ScreenCanvas;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.labyshim.util.bounds.area.RectangleAreaPosition;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.jobs.BundleTracker;
import de.alvera.preiswaechter.jobs.JobItemTracker;
import de.alvera.preiswaechter.jobs.JobListener;
import de.alvera.preiswaechter.jobs.JobTracker;
import de.alvera.preiswaechter.jobs.OreYield;
import de.alvera.preiswaechter.ui.Look;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Job-Übersicht im HUD.
 */
public final class JobHudWidget extends SimpleHudWidget<HudWidgetConfig> {

    /** Abstand, Icongröße, Zeilenhöhe und Balkenhöhe. */
    private static final int PAD = 6;
    private static final int ICON = 12;
    private static final int LINE = 11;
    private static final int BAR = 2;
    /**
     * Lower bound for the panel width, used both by measure and by render when there is nothing to
     * show.
     */
    private static final int MIN_WIDTH = 120;

    /**
     * Colours are ARGB ints, so the high byte is the alpha that the canvas draws with.
     */
    private static final int BACKGROUND = 0xC40E1015;
    private static final int BAR_BACKGROUND = 0x33FFFFFF;
    private static final int TITLE = 0xFFFFFFFF;
    private static final int LABEL = 0xFF8C93A1;
    private static final int VALUE = 0xFF3DE0FF;
    private static final int PAUSED = 0xFFF26A1B;
    /** Jobschatz kurz vor voll. */
    private static final int CLOSE = 0xFFFFC83D;
    private static final int TOTAL = 0xFF3DDC84;

    /**
     * Gates the ore rows in build and selects the default pickaxe icon in the constructor.
     */
    private static final String MINING_JOB = "Minenarbeiter";

    /** Ein laufender Bundleeintrag lebt noch so lange. Ein neuer Schub frischt ihn auf. */
    private static final long BUNDLES_SHOWN_MS = 15L * 60 * 1000;

    /** Die HUD-Zeilen, die sich einzeln abwählen lassen. */
    public enum Part {
        /**
         * The constant names, not the labels, are what shown and toggle match against the stored
         * hidden string, so renaming a constant un-hides it for existing settings.
         */
        BAR("Balken"),
        PROGRESS("Fortschritt"),
        LEVEL_UP("Level-up"),
        MONEY("Geld"),
        MONEY_HOUR("Geld/h"),
        ORES("Erze"),
        BUNDLES("Bündel"),
        JOB_ITEM("Jobitem"),
        XP("XP"),
        XP_HOUR("XP/h"),
        TIME("Zeit");

        private final String label;

        Part(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Splits on commas, trims each entry and compares it case-insensitively with name(); an
         * empty string yields one empty entry that matches nothing, so every part is shown.
         * Example: " bar ,XP" hides BAR and XP.
         */
        public boolean shown(String hidden) {
            for (String name : hidden.split(",")) {
                if (name.trim().equalsIgnoreCase(name())) return false;
            }
            return true;
        }

        /** Schaltet den Eintrag um und gibt die neue Liste der ausgeblendeten Teile zurück. */
        public String toggle(String hidden) {
            // Rebuilds the list in declaration order: only this part flips, every other part keeps
            // its state, and unknown or duplicate names are dropped. Example: with hidden "XP",
            // BAR.toggle gives "BAR,XP".
            StringBuilder out = new StringBuilder();
            for (Part part : values()) {
                // For this part the new hidden state equals the old shown state.
                boolean nowHidden = part == this ? part.shown(hidden) : !part.shown(hidden);
                if (!nowHidden) continue;
                if (!out.isEmpty()) out.append(',');
                out.append(part.name());
            }
            return out.toString();
        }
    }

    /**
     * room is the text the value column reserves width for; it defaults to value, but a row can
     * reserve more so that its column does not grow when the value changes.
     */
    private record Row(String label, String value, int color, String room) {
        Row(String label, String value, int color) {
            this(label, value, color, value);
        }
    }

    /**
     * percent may be NaN, in which case the bar stays empty; rows is in display order.
     */
    private record Panel(String job, String level, double percent, Icon icon, List<Row> rows, boolean bar) {

        /** Gleicher Text in Kopf und Zeilen, also dasselbe Layout. */
        boolean sameText(Panel other) {
            // percent and icon are not compared because neither changes any measured width.
            return other != null
                    && job.equals(other.job)
                    && level.equals(other.level)
                    && rows.equals(other.rows)
                    && bar == other.bar;
        }
    }

    /** Gemessene Breiten eines Panels. */
    private record Layout(int needed, int levelWidth, int[] valueWidths) {}

    private final PreiswaechterAddon addon;
    /** Das Panel aus dem letzten Tick. */
    private Panel panel;

    /** Gemessenes Layout und der Text, zu dem es gehört. */
    private Panel measured;
    /**
     * Cache for layout(): layout belongs to the text of measured and is replaced only when a panel
     * with different text arrives.
     */
    private Layout layout;

    /** Die Breite wächst, wenn eine Zahl wächst, und schrumpft nicht wieder, solange derselbe Job läuft. */
    private int heldWidth;
    /**
     * heldWidth only grows while heldJob stays the same; render resets it to zero when the job
     * name changes.
     */
    private String heldJob;

    /** Die breiteste Ziffer der Schrift, einmal gemessen. */
    private char wideDigit;

    /**
     * Registers the widget under the id "jobs" and starts with the icon of the mining job until a
     * panel supplies its own.
     */
    public JobHudWidget(PreiswaechterAddon addon, HudWidgetCategory category) {
        super("jobs", HudWidgetConfig.class);
        this.addon = addon;
        bindCategory(category);
        setIcon(tool(MINING_JOB));
    }

    /**
     * New configurations start enabled and anchored to the top-left area.
     */
    @Override
    public void initializePreConfigured(HudWidgetConfig config) {
        super.initializePreConfigured(config);
        config.setEnabled(true);
        config.setAreaIdentifier(RectangleAreaPosition.TOP_LEFT);
    }

    @Override
    public ConfigProperty<Boolean> shownSetting() {
        return addon.configuration().showJobHud();
    }

    /** Sichtbar, solange die Einstellung an ist und ein Job läuft. */
    @Override
    public boolean isVisibleInGame() {
        // Checks the setting first, then whether the tracker counts as active at the current time.
        return addon.configuration().showJobHud().get()
                && addon.jobs().tracker().isActive(System.currentTimeMillis());
    }

    @Override
    public void onTick(boolean inPreview) {
        // The preview still respects the hidden parts, so toggling them in settings is visible at
        // once.
        if (inPreview) {
            panel = example(addon.configuration().jobHudHidden().get());
            return;
        }
        panel = build(System.currentTimeMillis());
    }

    /**
     * Returns null when there is no session or it is inactive, and render then reports a
     * zero-height size. Rows are shown in the order they are appended here.
     */
    private Panel build(long now) {
        JobListener jobs = addon.jobs();
        JobTracker tracker = jobs.tracker();
        // Pause time is passed to every tracker call below so that rates and the clock exclude it.
        long pauses = jobs.pauseMillis();
        JobTracker.Session expected = tracker.current();
        if (expected == null || !tracker.isActive(now)) return null;

        String hidden = addon.configuration().jobHudHidden().get();
        List<Row> rows = new ArrayList<>();

        // A NaN percent means progress is unknown, so the row is left out instead of showing NaN.
        if (!Double.isNaN(expected.percent()) && Part.PROGRESS.shown(hidden)) {
            rows.add(new Row("Fortschritt", Look.money(expected.percent()) + " %", VALUE));
        }

        // A negative value means no estimate is available, so the row is skipped.
        long untilLevelUp = tracker.untilLevelUp(expected, now, pauses);
        if (untilLevelUp >= 0 && Part.LEVEL_UP.shown(hidden)) {
            rows.add(new Row("Level-up", "in " + duration(untilLevelUp), VALUE));
        }

        double money = tracker.money();
        if (Part.MONEY.shown(hidden)) rows.add(new Row("Geld", Look.money(money) + " $", VALUE));
        if (Part.MONEY_HOUR.shown(hidden)) {
            rows.add(new Row("Geld/h", perHour(tracker, money, now, pauses, " $"), VALUE));
        }

        // Erze nur beim Minenarbeiter.
        OreYield.Totals ores = jobs.yield().totals();
        // Set when the ore block adds its own Gesamt/h, so that bundles() is told not to add a
        // second one.
        boolean rowsTop = false;
        if (ores.any() && MINING_JOB.equals(expected.job()) && Part.ORES.shown(hidden)) {
            rowsTop = true;
            rows.add(new Row("Erze", Look.money(ores.value()) + " $", VALUE));
            // Die ersten zwei Erze als Fußnote unter der Summe.
            java.util.List<String> top = new java.util.ArrayList<>();
            // Takes at most the first two entries in the order the totals list them; subList would
            // fail without the min.
            for (OreYield.Item ore : ores.items().subList(0, Math.min(2, ores.items().size()))) {
                top.add(Look.money(ore.count()) + " " + shortOre(Look.itemName(ore.id())));
            }
            // A footnote row whose text sits in the label column; its value and room are empty, so
            // only the label width is affected.
            rows.add(new Row(String.join(" · ", top), "", LABEL));
            // Gesamt/h nur, wenn beide Raten bekannt sind.
            double oreValue = ores.perHour();
            // An unknown ore rate shows an ellipsis, but Gesamt/h is added only when both rates
            // are numbers.
            rows.add(new Row("Erze/h", Double.isNaN(oreValue) ? "…" : Look.money(oreValue) + " $", VALUE));
            double jobsValue = tracker.perHour(money, now, pauses);
            if (!Double.isNaN(oreValue) && !Double.isNaN(jobsValue)) {
                rows.add(new Row("Gesamt/h", Look.money(oreValue + jobsValue) + " $", TOTAL));
            }
        }

        if (Part.BUNDLES.shown(hidden)) {
            // Money per hour from jobs is passed raw so that the bundle block can add it to bundle
            // value per hour.
            bundles(rows, jobs, tracker.perHour(money, now, pauses), now, !rowsTop);
        }
        if (Part.JOB_ITEM.shown(hidden)) {
            jobItem(rows, jobs, expected.job(), now);
        }

        if (Part.XP.shown(hidden)) rows.add(new Row("XP", Look.money(expected.xp()), VALUE));
        if (Part.XP_HOUR.shown(hidden)) {
            rows.add(new Row("XP/h", perHour(tracker, expected.xp(), now, pauses, ""), VALUE));
        }

        // Der Jobschatz wird ab 90 % hervorgehoben.
        JobTracker.Treasure treasure = tracker.treasure(expected.job());
        // This row is not a Part; it follows its own jobTreasure setting and needs a known
        // treasure.
        if (addon.configuration().jobTreasure().get() && treasure.known()) {
            // Example: 92,000 XP gives a fill of 0.92, which is at least 0.9, so the value turns
            // CLOSE.
            double fill = treasure.xp() / 100000.0;
            rows.add(new Row(
                    "Jobschatz",
                    Look.money(Math.floor(treasure.xp())) + " / 100.000",
                    fill >= 0.9 ? CLOSE : VALUE));
        }

        // Die Pause steht hinter der Uhr; der Platz dafür ist immer reserviert.
        if (Part.TIME.shown(hidden)) {
            boolean paused = tracker.isPaused(now, pauses);
            String clock = clock(tracker.activeMillis(now, pauses));
            // room is always clock + "  Pause", so switching in and out of pause does not resize
            // the panel.
            rows.add(new Row("Zeit", clock + (paused ? "  Pause" : ""), paused ? PAUSED : VALUE, clock + "  Pause"));
        }

        // A level of 0 or below yields an empty level text, which measures as zero width.
        return new Panel(
                expected.job(),
                expected.level() > 0 ? "Lvl " + expected.level() : "",
                expected.percent(),
                tool(expected.job()),
                rows,
                Part.BAR.shown(hidden));
    }

    /** Zeilen für kürzlich gewachsene Bündelsorten. */
    private static void bundles(List<Row> rows, JobListener jobs, double jobsPerHour, long now, boolean withTotal) {
        // Lists each bundle kind gained within the last 15 minutes. Ids that do not map to a Kind
        // are skipped. withTotal is a local copy, so it stops further Gesamt/h rows after the
        // first one.
        OreYield.Totals yield = jobs.bundleYield().totals();
        if (!yield.any()) return;
        // Stundensatz erst ab einer Minute aktiver Zeit.
        double hours = yield.activeMs() < 60_000 ? Double.NaN : yield.activeMs() / 3_600_000.0;
        // Example: an activeMs of 1,800,000 gives 0.5 h, while anything under 60,000 ms leaves
        // every rate as NaN.
        for (OreYield.Item item : yield.items()) {
            BundleTracker.Kind kind = BundleTracker.Kind.of(item.id());
            if (kind == null) continue;
            // Entries older than BUNDLES_SHOWN_MS disappear until the kind gains again.
            if (now - jobs.bundles().lastGain(kind) > BUNDLES_SHOWN_MS) continue;
            int perBundle = jobs.bundles().per(kind);
            int count = item.count();
            // Example: a count of 4244 with 576 per bundle gives 7 full bundles and 4244 − 4032 =
            // 212, shown as "7 + 212/576". Without a positive size only the raw count is shown.
            rows.add(new Row(kind.label(), perBundle > 0
                    // Volle Bündel plus Rest.
                    ? Look.money(count / perBundle) + " + " + Look.money(count % perBundle) + "/" + perBundle
                    : Look.money(count),
                    VALUE));
            // A fractional bundle count feeds value and rate: 4244/576 ≈ 7.37, and with 0.5 h that
            // is about 14.7 bundles per hour.
            double bundles = perBundle > 0 ? (double) count / perBundle : count;
            double hour = Double.isNaN(hours) ? Double.NaN : bundles / hours;
            double price = jobs.bundlePrice(kind);
            // Without a known price, only the bundle rate is shown, followed by a hint row saying
            // where the price comes from.
            if (Double.isNaN(price)) {
                rows.add(new Row("Bündel/h", Double.isNaN(hour) ? "…" : Look.money(hour), VALUE));
                rows.add(new Row("Preis: Jobs-Seite", "", LABEL));
            } else {
                rows.add(new Row("Wert", Look.money(bundles * price) + " $", VALUE));
                rows.add(new Row(
                        "Bündel/h",
                        Double.isNaN(hour)
                                ? "…"
                                : Look.money(hour) + " · " + Look.money(hour * price) + " $",
                        VALUE));
                // Gesamt/h nur einmal.
                if (withTotal && !Double.isNaN(hour) && !Double.isNaN(jobsPerHour)) {
                    // Bundle money per hour plus job money per hour, added at most once per call.
                    rows.add(new Row("Gesamt/h", Look.money(hour * price + jobsPerHour) + " $", TOTAL));
                    withTotal = false;
                }
            }
        }
    }

    /** Ob die Jobitemzeile zum gespielten Job passt. Ohne Besitzer entscheidet das Alter des letzten Zuwachses. */
    static boolean jobItemShown(String day, String job, boolean live, long ageMillis) {
        // With an owning job, the row needs a matching job and either a live status or a gain at
        // most 15 minutes old; a different owner hides it whatever its age. Without an owner, only
        // age counts: 1,200,000 ms is over 900,000 ms, so the row is hidden.
        if (day != null) return day.equals(job) && (live || ageMillis <= BUNDLES_SHOWN_MS);
        return ageMillis <= BUNDLES_SHOWN_MS;
    }

    /**
     * Adds a progress row for today's job item and, while it is not full, a rate row with an
     * optional time until full.
     */
    private static void jobItem(List<Row> rows, JobListener jobs, String job, long now) {
        // The day comes from the system clock's local date; a null status adds no rows.
        JobItemTracker.Status status = jobs.jobItem().status(LocalDate.now(), now);
        if (status == null
                || !jobItemShown(
                        JobItemTracker.owner(status.day()),
                        job,
                        status.live(),
                        now - status.lastGain())) {
            return;
        }
        JobItemTracker.Day day = status.day();
        // A blank item name falls back to the plain label.
        String name = day.item().isBlank() ? "Jobitem" : "Jobitem " + day.item();
        // Hat die Notiz einen anderen Job als den gespielten, sagt die Zeile, wo es liegt.
        if (day.job() != null && !day.job().equals(job)) name = name + " → " + day.job();
        // A full item shows "voll" in the TOTAL colour instead of the collected/max count.
        rows.add(new Row(
                name,
                day.full() ? "voll" : Look.money(day.collected()) + " / " + Look.money(day.max()),
                day.full() ? TOTAL : VALUE));
        // Voll ist voll, dann gibt es keine Geschwindigkeit mehr zu messen.
        if (!day.full()) {
            // A NaN rate shows an ellipsis, and the time until full is appended only when it is
            // positive.
            double jobItemHour = status.perHour();
            rows.add(new Row(
                    "Jobitem/h",
                    Double.isNaN(jobItemHour)
                            ? "…"
                            : Look.money(jobItemHour)
                                    + (status.untilFullMs() > 0
                                            ? " · voll in " + duration(status.untilFullMs())
                                            : ""),
                    VALUE));
        }
    }

    /** Was die Vorschau zeigt: dieselben Zeichenroutinen mit festen Beispielzahlen. */
    private static Panel example(String hidden) {
        // Uses fixed strings instead of tracker data, has no ore rows, and always includes the
        // Jobschatz row.
        List<Row> rows = new ArrayList<>();
        if (Part.PROGRESS.shown(hidden)) rows.add(new Row("Fortschritt", "21,5 %", VALUE));
        if (Part.LEVEL_UP.shown(hidden)) rows.add(new Row("Level-up", "in 38 Min.", VALUE));
        if (Part.MONEY.shown(hidden)) rows.add(new Row("Geld", "18.215,6 $", VALUE));
        if (Part.MONEY_HOUR.shown(hidden)) rows.add(new Row("Geld/h", "12.443 $", VALUE));
        if (Part.BUNDLES.shown(hidden)) {
            rows.add(new Row("Holzbündel", "7 + 212/576", VALUE));
            rows.add(new Row("Wert", "15.400 $", VALUE));
            rows.add(new Row("Bündel/h", "4,2 · 9.240 $", VALUE));
            rows.add(new Row("Gesamt/h", "21.683 $", TOTAL));
        }
        if (Part.JOB_ITEM.shown(hidden)) {
            rows.add(new Row("Jobitem Mangrovenstamm", "19.560 / 100.000", VALUE));
            rows.add(new Row("Jobitem/h", "21.600 · voll in 3:44 h", VALUE));
        }
        if (Part.XP.shown(hidden)) rows.add(new Row("XP", "25.400", VALUE));
        if (Part.XP_HOUR.shown(hidden)) rows.add(new Row("XP/h", "31.000", VALUE));
        rows.add(new Row("Jobschatz", "37.420 / 100.000", VALUE));
        if (Part.TIME.shown(hidden)) rows.add(new Row("Zeit", "1:27:50", VALUE));
        return new Panel("Holzfäller", "Lvl 41", 21.5, tool("Holzfäller"), rows, Part.BAR.shown(hidden));
    }

    @Override
    public void render(HudWidget.RenderPhase phase, ScreenContext context, boolean selected, HudSize size) {
        // Reads the field once so that the whole frame is sized and drawn from one snapshot.
        Panel panel = this.panel;
        if (panel == null) {
            // The width is still reported as MIN_WIDTH, but with zero height.
            size.set(MIN_WIDTH, 0);
            return;
        }
        Layout layout = layout(panel);
        int needed = layout.needed();
        // Neuer Job, neue Breite.
        if (!panel.job().equals(heldJob)) {
            heldJob = panel.job();
            heldWidth = 0;
        }
        // Example: if needed drops from 140 to 132 during the same job, the width stays 140.
        heldWidth = Math.max(heldWidth, needed);
        int width = heldWidth;
        // The bar sits below the icon row: 6 + 12 + 4 = 22.
        int top = PAD + ICON + 4;
        // With the bar, rows start at 22 + 2 + 5 = 29; without it, at 23.
        int rows_top = panel.bar() ? top + BAR + 5 : top + 1;
        // Example: five rows with the bar give 29 + 5·11 + 6 − 2 = 88, and an empty row list gives
        // 6 + 12 + 6 = 24.
        int height = panel.rows().isEmpty() ? PAD + ICON + PAD : rows_top + panel.rows().size() * LINE + PAD - 2;
        size.set(width, height);
        // The size is set before this check, so phases that do not draw still get correct bounds.
        if (!phase.canRender()) return;

        ScreenCanvas canvas = context.canvas();
        canvas.submitRelativeRoundedRect(0, 0, width, height, BACKGROUND, RoundedData.builder().setRadius(4).build());
        canvas.submitIcon(panel.icon(), PAD, PAD, ICON, ICON);
        canvas.submitText(panel.job(), PAD + ICON + 4, PAD + 2, TITLE, 1);
        // The level is right-aligned by its real width, while measure reserved room() width for
        // it.
        canvas.submitText(panel.level(), width - PAD - layout.levelWidth(), PAD + 2, LABEL, 1);

        if (panel.bar()) {
            int barWidth = width - 2 * PAD;
            canvas.submitRelativeRect(PAD, top, barWidth, BAR, BAR_BACKGROUND);
            if (!Double.isNaN(panel.percent())) {
                // Clamped to 0..100. Example: 21.5 % on a bar 128 wide fills about 27.5 px.
                double pct = Math.max(0, Math.min(100, panel.percent()));
                canvas.submitRelativeRect(PAD, top, (float) (barWidth * pct / 100), BAR, VALUE);
            }
        }

        int y = rows_top;
        List<Row> rowsList = panel.rows();
        for (int i = 0; i < rowsList.size(); i++) {
            Row r = rowsList.get(i);
            canvas.submitText(r.label(), PAD, y, LABEL, 1);
            // Each value is right-aligned by its own width; valueWidths is indexed in step with
            // rows because both come from the same panel.
            canvas.submitText(r.value(), width - PAD - layout.valueWidths()[i], y, r.color(), 1);
            y += LINE;
        }
    }

    /** Misst nur neu, wenn sich der Text des Panels geändert hat. */
    private Layout layout(Panel panel) {
        // The identity check skips the text comparison when the same Panel is drawn again. A new
        // Panel with identical text reuses the old layout, and the first call always measures
        // because layout is null.
        if (panel != measured) {
            if (layout == null || !panel.sameText(measured)) layout = measure(panel);
            measured = panel;
        }
        return layout;
    }

    /**
     * Computes the width the panel needs as the larger of the header width and the row width, with
     * MIN_WIDTH as the lower bound.
     */
    private Layout measure(Panel panel) {
        int labelWidth = 0;
        int roomWidth = 0;
        int[] valueWidths = new int[panel.rows().size()];
        for (int i = 0; i < valueWidths.length; i++) {
            Row row = panel.rows().get(i);
            labelWidth = Math.max(labelWidth, room(row.label()));
            // Die Wertsäule bekommt ihr Maß nicht aus dem, was da stand, sondern aus dem breitesten, was da stehen könnte.
            roomWidth = Math.max(roomWidth, room(row.room()));
            valueWidths[i] = width(row.value());
        }
        // 16 is the icon width plus the 4 px gap before the job name.
        int header = PAD + 16 + width(panel.job()) + 10 + room(panel.level()) + PAD;
        // Example: a label width of 50 and a room width of 60 give 6 + 50 + 12 + 60 + 6 = 134,
        // which exceeds MIN_WIDTH.
        int rows = PAD + labelWidth + PAD * 2 + roomWidth + PAD;
        return new Layout(Math.max(MIN_WIDTH, Math.max(header, rows)), width(panel.level()), valueWidths);
    }

    private static int width(String text) {
        // Rounds the renderer's fractional width up, and returns 0 for empty text without calling
        // the renderer.
        return text.isEmpty() ? 0 : (int) Math.ceil(Laby.references().componentRenderer().width(Component.text(text)));
    }

    /** Breite des Textes, wenn jede Ziffer die breiteste wäre. */
    private int room(String text) {
        // Measured once per instance; a strict comparison means ties keep the lower digit, and 0
        // marks the digit as not yet measured.
        if (wideDigit == 0) {
            char widest = '0';
            for (char c = '1'; c <= '9'; c++) {
                if (width(String.valueOf(c)) > width(String.valueOf(widest))) widest = c;
            }
            wideDigit = widest;
        }
        return width(widestDigits(text, wideDigit));
    }

    /**
     * Der Erzname, nur kürzer: ohne Endung -Erz, Tiefenschiefer als T-.
     */
    static String shortOre(String name) {
        // Null becomes an empty string.
        if (name == null) return "";
        String out = name.trim();
        // The prefix is removed first and added back as "T-" at the end, so the suffix rules apply
        // to the base name.
        boolean deep = out.startsWith("Tiefenschiefer-");
        if (deep) out = out.substring("Tiefenschiefer-".length());
        // Example: "Tiefenschiefer-Golderz" loses the prefix, then "erz" ("Golderz" is longer than
        // 5), giving "T-Gold". Names of five characters or fewer keep their "erz".
        if (out.endsWith("-Erz")) out = out.substring(0, out.length() - 4);
        else if (out.endsWith("erz") && out.length() > "Erz".length() + 2) {
            out = out.substring(0, out.length() - "erz".length());
        }
        // The replacements run after the suffix removal, so they see names that have already been
        // shortened.
        out = out.replace("Lapislazuli", "Lapis").replace("Netherquarz", "Quarz").replace("Antiker Schrott", "Schrott");
        // Capitalises again because removing the prefix can leave a lowercase first letter.
        if (!out.isEmpty()) out = Character.toUpperCase(out.charAt(0)) + out.substring(1);
        return (deep ? "T-" : "") + out;
    }

    /** Ersetzt jede Ziffer durch die angegebene, damit Breiten nicht mit den Zahlen springen. */
    static String widestDigits(String text, char wide) {
        // Copies the text only when a digit actually changes and otherwise returns the same
        // instance. Example with '8': "12,5 %" becomes "88,8 %". Only ASCII digits are replaced.
        char[] out = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9' && c != wide) {
                if (out == null) out = text.toCharArray();
                out[i] = wide;
            }
        }
        return out == null ? text : new String(out);
    }

    /** Werkzeug-Icon zum Job. */
    private static Icon tool(String job) {
        // Any job not listed, including the mining job, gets the pickaxe.
        String name =
                switch (job) {
                    case "Holzfäller" -> "iron_axe";
                    case "Gräber" -> "iron_shovel";
                    case "Jäger" -> "iron_sword";
                    case "Fischer" -> "fishing_rod";
                    case "Farmer" -> "iron_hoe";
                    case "Builder" -> "brick";
                    // Minenarbeiter und alle übrigen Jobs.
                    default -> "iron_pickaxe";
                };
        // Points at the item texture under the minecraft namespace.
        return Icon.texture(ResourceLocation.create(
                "minecraft", "textures/item/" + name + ".png"));
    }

    /**
     * An unknown rate (NaN) becomes an ellipsis, the same placeholder used by the other rate rows.
     */
    private static String perHour(JobTracker tracker, double earned, long now, long pauses, String suffix) {
        double rate = tracker.perHour(earned, now, pauses);
        return Double.isNaN(rate) ? "…" : Look.money(rate) + suffix;
    }

    /** h:mm:ss. */
    private static String clock(long ms) {
        // Hours are not wrapped. Example: 5,270,000 ms is 5270 s, which gives "1:27:50".
        long s = ms / 1000;
        return s / 3600 + ":" + String.format("%02d:%02d", s / 60 % 60, s % 60);
    }

    private static String duration(long ms) {
        // Rounds up to whole minutes, with a minimum of 1, so 0 ms shows "1 Min.". Example:
        // 2,280,000 ms gives "38 Min.", and 13,440,000 ms gives 224 min, shown as "3:44 h".
        long min = Math.max(1, (ms + 59_999) / 60_000);
        if (min < 60) return min + " Min.";
        return (min / 60) + ":" + String.format("%02d", min % 60) + " h";
    }
}
