package de.alvera.preiswaechter.diag;

import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.render.GameRenderEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Spürt Ruckler (50 ms und mehr) auf und zeigt, was die Zeit verbraucht: Spiel, Sodium, REI oder
 * das LabyMod-eigene Zeichnen.
 *
 * Eine eigene Beobachterfaser prüft alle 12 ms, ob das laufende Bild schon zu lange dauert, und
 * nimmt dann den Stapel der Spielfaser auf. Endet das Bild zu spät, wird aus diesen Stapeln der
 * Verursacher bestimmt.
 *
 * Die Beobachterfaser schaut nur zu: Sie liest den Stapel aus, ändert aber nichts am Spiel.
 */
public final class StutterProbe {

    /**
     * Ab wann ein Bild als Ruckler zählt.
     */
    public static final long STUTTER_MS = 50L;

    /**
     * Erst wenn ein Bild so lange läuft, nimmt die Beobachterfaser Stapel auf.
     */
    private static final long LOOK_AFTER_MS = 35L;

    /**
     * Wie oft die Beobachterfaser einen Blick wirft.
     */
    private static final long LOOK_EVERY_MS = 12L;

    /**
     * Höchstens so viele Blicke je Bild.
     */
    private static final int LOOKS_PER_FRAME = 40;

    /**
     * So viele Ruckler hält der Speicher; ältere fallen heraus.
     */
    private static final int KEEP = 300;

    /**
     * Zuordnungstafel: Paketanfang der Klasse und ein verständlicher Name. Der erste passende Eintrag
     * gewinnt, deshalb stehen genauere Anfänge vor allgemeineren.
     */
    private static final String[][] OWNERS = {
            {"de.alvera.", "ChronoKit"},
            {"fi.dy.masa.litematica", "Litematica"},
            {"fi.dy.masa.", "MaLiLib"},
            {"net.caffeinemc.mods.sodium", "Sodium"},
            {"me.flashyreese.", "Sodium Extra"},
            {"net.caffeinemc.mods.lithium", "Lithium"},
            {"traben.entity_model_features", "EMF"},
            {"traben.entity_texture_features", "ETF"},
            {"dev.tr7zw.entityculling", "EntityCulling"},
            {"org.anti_ad.", "Inventory Profiles Next"},
            {"red.jackf.chesttracker", "ChestTracker"},
            {"red.jackf.", "WhereIsIt"},
            {"dev.gxlg.", "LibrGetter"},
            {"me.shedaniel.", "REI"},
            {"dlovin.inventoryhud", "InventoryHUD"},
            {"com.misterpemodder.shulkerboxtooltip", "ShulkerBoxTooltip"},
            {"de.opbk", "opbk"},
            {"dev.opbk", "opbk"},
            {"opbk.", "opbk"},
            {"com.terraformersmc.modmenu", "ModMenu"},
            {"net.labymod.addons.", "LabyMod-Addon"}
    };

    /**
     * Bekannte Spielschritte (Teil von "Klasse.Methode") und ihre Namen, für Stapel ohne Mod-Rahmen.
     */
    private static final String[][] PARTS = {
            {"PacketProcessor.processQueuedPackets", "Serverdaten"},
            {"SimpleReloadInstance", "Ressourcen laden"},
            {"Screen.init", "Fenster aufbauen"},
            {"Minecraft.setScreen", "Fenster öffnen"},
            {"PlayerTabOverlay", "Tab-Liste"},
            {"TextureManager.tick", "Animierte Texturen"},
            {"LevelRenderer", "Welt zeichnen"},
            {"GuiRenderer", "Oberfläche zeichnen"},
            {"Gui.render", "HUD zeichnen"},
            {"Minecraft.tick", "Spiel-Tick"}
    };

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Ab so vielen Millisekunden wird der ganze Aufrufpfad mit festgehalten.
     */
    private static final long DETAIL_MS = 100L;

    /**
     * Name, unter dem die Sprachausgabe als Verursacher geführt wird.
     */
    private static final String NARRATOR = "Sprachausgabe (Narrator)";

    private final Supplier<String> context;

    private final BooleanSupplier active;

    private final Path report;

    /**
     * Ein festgehaltener Einzelruckler.
     *
     * @param time    Uhrzeit des Ereignisses
     * @param millis  wie lange das Bild stand
     * @param context Fenster des Geschehens, bei einem Wechsel "vorher → nachher"
     * @param culprit Verursacher in Worten
     * @param where   bis zu drei Rahmen des Verursachers, durch " < " getrennt
     * @param detail  bei langen Rucklern der ganze Aufrufpfad, sonst leer
     */
    public record Stutter(String time, long millis, String context, String culprit, String where, String detail) {
    }

    private final Deque<Stutter> stutters = new ArrayDeque<>();

    /**
     * Summierte Ruckler-Millisekunden je Verursacher.
     */
    private final Map<String, Long> blame = new HashMap<>();

    /**
     * Die Stapel des gerade laufenden Bildes. Die Beobachterfaser schreibt hinein, die Spielfaser
     * liest sie und leert sie bei jedem Bildbeginn.
     */
    private final List<StackTraceElement[]> samples = new ArrayList<>();

    private volatile Thread gameThread;

    /**
     * Wann das laufende Bild begann. 0 bedeutet: noch kein Bild begonnen.
     */
    private volatile long frameStart;

    /**
     * Welches Fenster das laufende Bild gezeichnet hat.
     */
    private volatile String frameContext = "";

    /**
     * Während des laufenden Bildes war die Messung abgeschaltet; das Bild zählt dann nicht.
     */
    private volatile boolean frameInactive;

    /**
     * Seit wann gemessen wird, für die Minutenangabe.
     */
    private long startedAt = System.currentTimeMillis();

    public StutterProbe(final Supplier<String> contextSupplier,
                        final BooleanSupplier active,
                        final Path reportFile) {
        this.context = contextSupplier;
        this.active = active;
        this.report = reportFile;
        Thread watcher = new Thread(this::watch, "ChronoKit-Ruckler");
        watcher.setDaemon(true);
        watcher.setPriority(Thread.MIN_PRIORITY);
        watcher.start();
    }

    @Subscribe
    public void onRender(GameRenderEvent event) {
        // Only the PRE phase marks a frame boundary, so the time between two PRE events is one
        // whole frame, including everything the game does between drawing calls.
        if (event.phase() != Phase.PRE) {
            return;
        }
        long now = System.nanoTime();
        if (this.gameThread == null) {
            this.gameThread = Thread.currentThread();
        }
        String window = this.context.get();
        long previous = this.frameStart;
        if (previous != 0L) {
            // Whole milliseconds, rounded down: a gap of 49,999,999 ns gives 49 and is not a
            // stutter, so the threshold is met only at a full 50 ms.
            long millis = (now - previous) / 1_000_000L;
            // A frame during which the watcher saw measuring switched off is dropped even if
            // measuring is on again at its end, so the first frame after switching back on is not
            // blamed for the pause.
            if (millis >= StutterProbe.STUTTER_MS && !this.frameInactive && this.active.getAsBoolean()) {
                String where = this.frameContext.equals(window) ? window
                        : (this.frameContext.isEmpty() ? "Spiel" : this.frameContext)
                                + " → " + (window.isEmpty() ? "Spiel" : window);
                record(millis, where);
            }
        }
        // Samples are cleared before the new frameStart is published, so the watcher cannot add a
        // stack for the old frame after the clear; a late stack is dropped by its own frameStart
        // check.
        synchronized (this.samples) {
            this.samples.clear();
        }
        this.frameContext = window;
        this.frameInactive = false;
        // Written last, so a watcher that sees the new start also sees the new context and the
        // cleared inactive flag, because frameStart is volatile.
        this.frameStart = now;
    }

    /**
     * Beobachterschleife: nimmt Stapel der Spielfaser auf und ändert dort nichts.
     */
    private void watch() {
        for (;;) {
            try {
                Thread.sleep(LOOK_EVERY_MS);
            } catch (InterruptedException e) {
                return;
            }
            Thread game = this.gameThread;
            long started = this.frameStart;
            if (game == null || started == 0L) {
                continue;
            }
            // A frame is only sampled once it has run 35 ms; with a look every 12 ms, a 50 ms
            // frame usually gets one or two stacks, and a frame under about 35 ms gets none.
            if ((System.nanoTime() - started) / 1_000_000L < LOOK_AFTER_MS) {
                continue;
            }
            // Switching measuring off marks the whole current frame as not counted and takes no
            // stack, since stacks from that frame would never be recorded.
            if (!this.active.getAsBoolean()) {
                // Messung aus: dieses Bild nicht werten.
                this.frameInactive = true;
                continue;
            }
            // Den Stapel nur behalten, wenn noch dasselbe Bild läuft.
            StackTraceElement[] stack = game.getStackTrace();
            // Re-reading frameStart after getStackTrace discards a stack taken while a new frame
            // had already begun; otherwise a stack from the next frame would be counted against
            // the slow one, since the game thread keeps running while the stack is read.
            if (this.frameStart != started) {
                continue; // das Bild endete gerade beim Blicken, der Blick sagt nichts mehr aus
            }
            synchronized (this.samples) {
                // At most 40 stacks per frame keeps memory bounded; at one look every 12 ms that
                // covers roughly half a second beyond the first 35 ms, and later stacks of a
                // longer frame are not kept.
                if (this.samples.size() < LOOKS_PER_FRAME) {
                    this.samples.add(stack);
                }
            }
        }
    }

    /**
     * Hält einen Ruckler fest. Lag mindestens die Hälfte der Stapel im FPS-Begrenzer
     * (limitDisplayFPS), wartete das Spiel absichtlich, und der Ruckler wird verworfen.
     */
    private void record(final long millis, final String where) {
        List<StackTraceElement[]> taken;
        synchronized (this.samples) {
            // A copy under the lock, so the votes below run while the watcher may keep adding
            // stacks.
            taken = new ArrayList<>(this.samples);
        }
        Map<String, Integer> votes = new LinkedHashMap<>();
        int limited = 0;
        for (StackTraceElement[] stack : taken) {
            votes.merge(culprit(stack), 1, Integer::sum);
            if (limiting(stack)) limited++;
        }
        // Mehrheitlich im FPS-Begrenzer: kein Ruckler.
        if (limited * 2 >= taken.size() && limited > 0) return;
        // Der Verursacher mit den meisten Stapeln.
        String culprit = votes.isEmpty() ? "unbekannt (zu kurz zum Hinsehen)"
                : votes.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        // Der häufigste Ort unter den Stapeln dieses Verursachers; der erste davon dient als Beispiel.
        Map<String, Integer> places = new HashMap<>();
        StackTraceElement[] example = null;
        for (StackTraceElement[] stack : taken) {
            if (culprit(stack).equals(culprit)) {
                places.merge(place(stack), 1, Integer::sum);
                if (example == null) example = stack;
            }
        }
        String commonPlace = places.isEmpty() ? ""
                : places.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        // The full path is kept only from 100 ms on, and only when at least one stack exists.
        String detail = millis >= DETAIL_MS && example != null ? path(example) : "";
        Stutter s = new Stutter(LocalTime.now().format(TIME), millis, where, culprit, commonPlace, detail);
        synchronized (this.stutters) {
            this.stutters.addLast(s);
            // Only the newest 300 stutters are kept, but blame is never trimmed, so the
            // percentages cover every stutter since the last reset.
            while (this.stutters.size() > KEEP) {
                this.stutters.removeFirst();
            }
            this.blame.merge(culprit, millis, Long::sum);
        }
    }

    /**
     * Steckt der Stapel im FPS-Begrenzer von Minecraft (limitDisplayFPS)?
     */
    static boolean limiting(final StackTraceElement[] stack) {
        for (StackTraceElement e : stack) {
            if (e.getMethodName().equals("limitDisplayFPS")) return true;
        }
        return false;
    }

    /**
     * Verursacher in Worten: Sprachausgabe, sonst das erste bekannte Mod-Paket, sonst ein bekannter
     * Spielschritt, sonst LabyMod oder Minecraft.
     */
    static String culprit(final StackTraceElement[] stack) {
        // Geht der Stapel durch die Sprachausgabe, ist sie der Verursacher.
        for (StackTraceElement e : stack) {
            String clazz = e.getClassName();
            // The narrator is checked across the whole stack before any owner, so a narrator frame
            // deep in the stack wins over a mod frame above it.
            if (clazz.startsWith("com.mojang.text2speech") || clazz.endsWith(".GameNarrator")) {
                return NARRATOR;
            }
        }
        // 1. Der oberste Rahmen, der zu einem bekannten Mod-Paket gehört.
        for (StackTraceElement e : stack) {
            String clazz = e.getClassName();
            for (String[] entry : OWNERS) {
                // The first matching prefix wins, so more specific prefixes must come before
                // broader ones, for example "red.jackf.chesttracker" before "red.jackf.".
                if (clazz.startsWith(entry[0])) return entry[1];
            }
        }
        // 2. Kein bekanntes Paket: welcher bekannte Spielschritt lief gerade?
        for (StackTraceElement e : stack) {
            String frame = simple(e);
            for (String[] part : PARTS) {
                // A substring test on "Class.method", so "Gui.render" also matches any class whose
                // simple name ends in "Gui" with a method starting with "render".
                if (frame.contains(part[0])) {
                    return (e.getClassName().startsWith("net.labymod") ? "LabyMod: " : "Minecraft: ") + part[1];
                }
            }
        }
        // 3. Ein LabyMod-Rahmen ohne bekannten Schritt: dann war es LabyMod.
        for (StackTraceElement e : stack) {
            if (e.getClassName().startsWith("net.labymod")) return "LabyMod";
        }
        return "Minecraft";
    }

    /**
     * Die obersten drei Rahmen außerhalb von Java und LWJGL, durch " < " getrennt.
     */
    private static String place(final StackTraceElement[] stack) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : stack) {
            String clazz = e.getClassName();
            // Java, JDK and LWJGL frames are skipped so the place names game or mod code; a stack
            // made only of such frames gives an empty place.
            if (clazz.startsWith("java.") || clazz.startsWith("jdk.")
                    || clazz.startsWith("sun.") || clazz.startsWith("org.lwjgl.")) continue;
            if (n > 0) b.append(" < ");
            b.append(simple(e));
            if (++n == 3) break;
        }
        return b.toString();
    }

    /**
     * Bis zu 24 Rahmen außerhalb von Java, einer je Zeile; nur für lange Ruckler.
     */
    private static String path(final StackTraceElement[] stack) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : stack) {
            String clazz = e.getClassName();
            // Unlike place, LWJGL frames stay in the path, so native drawing calls remain visible
            // in long stutters.
            if (clazz.startsWith("java.") || clazz.startsWith("jdk.") || clazz.startsWith("sun.")) continue;
            b.append("\n      ").append(clazz).append('.').append(e.getMethodName());
            if (++n == 24) break;
        }
        return b.toString();
    }

    private static String simple(final StackTraceElement e) {
        String clazz = e.getClassName();
        // With no package, lastIndexOf gives -1 and the whole class name is kept.
        return clazz.substring(clazz.lastIndexOf('.') + 1) + "." + e.getMethodName();
    }

    /**
     * Verwirft alle Ruckler und beginnt die Messzeit neu.
     */
    public void reset() {
        synchronized (this.stutters) {
            this.stutters.clear();
            this.blame.clear();
        }
        // Written outside the lock and not volatile; summary may briefly still read the old start
        // after a reset from another thread.
        this.startedAt = System.currentTimeMillis();
    }

    /**
     * Fasst die Ruckler in wenigen Zeilen zusammen und schreibt dazu den vollständigen Bericht.
     */
    public List<String> summary() {
        List<Stutter> snapshot;
        Map<String, Long> blame;
        synchronized (this.stutters) {
            snapshot = new ArrayList<>(this.stutters);
            blame = new HashMap<>(this.blame);
        }
        // At least one minute, so a run shorter than a minute reads "1 Min." rather than 0.
        long minutes = Math.max(1L, (System.currentTimeMillis() - this.startedAt) / 60_000L);
        List<String> lines = new ArrayList<>();
        long longest = snapshot.stream().mapToLong(Stutter::millis).max().orElse(0L);
        lines.add(snapshot.size() + " Ruckler über " + STUTTER_MS + " ms in " + minutes + " Min."
                + (snapshot.isEmpty() ? "" : " · längster " + longest + " ms"));
        // Anteile nach summierten Millisekunden, nicht nach Anzahl.
        long sum = blame.values().stream().mapToLong(Long::longValue).sum();
        blame.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(6)
                .forEach(e -> lines.add("  " + e.getKey() + ": "
                        + Math.round(e.getValue() * 100.0 / Math.max(1L, sum)) + " %"));
        // Wann: die häufigsten Fenster.
        Map<String, Integer> when = new HashMap<>();
        for (Stutter s : snapshot) {
            when.merge(s.context().isEmpty() ? "im Spiel" : s.context(), 1, Integer::sum);
        }
        StringBuilder whenLine = new StringBuilder("  Wann: ");
        when.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(4)
                .forEach(e -> whenLine.append(e.getKey()).append(" ").append(e.getValue()).append("×  "));
        if (!when.isEmpty()) lines.add(whenLine.toString().trim());
        if (blame.containsKey(NARRATOR)) {
            // Hinweis, wenn die Sprachausgabe unter den Verursachern ist.
            lines.add("  Tipp: Optionen → Bedienungshilfen → Sprachausgabe: AUS");
        }
        writeReport(snapshot, lines);
        return lines;
    }

    /**
     * Schreibt Zusammenfassung und alle Ruckler in die Berichtsdatei, falls eine gesetzt ist.
     */
    private void writeReport(final List<Stutter> snapshot, final List<String> header) {
        if (this.report == null) return;
        StringBuilder b = new StringBuilder();
        for (String line : header) b.append(line).append('\n');
        b.append('\n');
        for (Stutter s : snapshot) {
            b.append(s.time()).append("  ").append(s.millis()).append(" ms  ")
                    .append(s.context().isEmpty() ? "-" : s.context())
                    .append("  ").append(s.culprit())
                    .append("  ").append(s.where())
                    .append(s.detail()).append('\n');
        }
        try {
            // getParent is null for a bare file name; createDirectories then fails outside the
            // IOException handler.
            Files.createDirectories(this.report.getParent());
            // Overwrites the whole file each time, so the report always matches the stutters
            // currently kept.
            Files.writeString(this.report, b.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Der Bericht ist eine Zugabe; Schreibfehler werden übergangen.
        }
    }
}
