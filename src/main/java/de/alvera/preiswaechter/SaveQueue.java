package de.alvera.preiswaechter;

import de.alvera.labyshim.util.logging.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Schreibt Daten im Hintergrund auf einem einzigen Thread. Pro Schlüssel wartet
 * höchstens ein Auftrag; ein neuer ersetzt den noch nicht ausgeführten.
 */
public final class SaveQueue {

    /** Wie lange beim Beenden auf ausstehende Schreibvorgänge gewartet wird */
    private static final long FLUSH_MILLIS = 5_000L;

    /**
     * Shared across all callers; one writer thread means writes never overlap.
     */
    private static final Logging LOGGER = Logging.create("ChronoKit");

    /** Ein Schreiber, der alle Aufträge nacheinander abarbeitet */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChronoKit Speichern");
        // A daemon thread, so it never keeps the JVM alive; the shutdown hook is what waits for
        // pending work.
        thread.setDaemon(true);
        return thread;
    });

    /** Wartende Aufträge je Schlüssel */
    private static final Map<Object, Runnable> WAITING = new HashMap<>();

    static {
        // beim Beenden ausstehende Schreibvorgänge abwarten
        Runtime.getRuntime().addShutdownHook(new Thread(SaveQueue::flush, "ChronoKit Speichern Ende"));
    }

    private SaveQueue() {
    }

    /**
     * Reicht einen Schreibauftrag ein. Wartet für denselben Schlüssel schon einer,
     * wird er ersetzt, ohne neu eingeplant zu werden.
     */
    public static void write(Object key, Runnable task) {
        synchronized (WAITING) {
            // If a task is already waiting, only the task is replaced; its queued run picks up the
            // newest one. Keys need consistent equals and hashCode.
            if (WAITING.put(key, task) != null) return;
        }
        // Scheduled outside the lock so that the map is not held while submitting work.
        WRITER.execute(() -> run(key));
    }

    private static void run(Object key) {
        Runnable task;
        synchronized (WAITING) {
            // Removed before running, so a write() that arrives during the run is queued again
            // instead of being lost.
            task = WAITING.remove(key);
        }
        if (task == null) return;
        // Fehler nur protokollieren, damit der Schreiber weiterläuft
        try {
            task.run();
        } catch (RuntimeException exception) {
            LOGGER.error("Speichern im Hintergrund fehlgeschlagen", exception);
        }
    }

    /** Wartet bis zu {@link #FLUSH_MILLIS} ms, bis alle bisher eingereichten Aufträge erledigt sind. */
    public static void flush() {
        try {
            // The writer runs tasks in order, so this empty task completes only after everything
            // submitted before it; on timeout the remaining tasks may not finish.
            WRITER.submit(() -> {}).get(FLUSH_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            LOGGER.warn("Speichern beim Beenden nicht abgeschlossen", exception);
        }
    }
}
