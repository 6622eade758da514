package de.alvera.preiswaechter.diag;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.slf4j.LoggerFactory;

/**
 * Schutz für Zeichenarbeit. Ein Fehler in einem einzelnen Teil darf nicht
 * jedes folgende Bild mitreißen und noch weniger das Spiel. Nach dem ersten
 * Fehler geht der Teil bis zum Neustart aus, alles andere läuft weiter; der
 * Fehler wird protokolliert und im Chat gemeldet.
 */
public final class DrawGuard {
    /**
     * Shared between threads, so it uses a concurrent set; entries are never removed, so a part
     * stays off until restart.
     */
    private static final Set<String> AUS = ConcurrentHashMap.newKeySet();

    private DrawGuard() {
    }

    /** Ist der Teil schon ausgegangen? Dann lohnt keine Arbeit. */
    public static boolean off(String teil) {
        return AUS.contains(teil);
    }

    /** Zeichenarbeit in der Bildroutine. */
    public static void run(String teil, Runnable arbeit) {
        if (AUS.contains(teil)) {
            return;
        }
        try {
            // Only RuntimeException and LinkageError are caught; other Errors, such as
            // out-of-memory, still propagate.
            arbeit.run();
        } catch (RuntimeException | LinkageError fehler) {
            fail(teil, fehler);
        }
    }

    /**
     * Zeichenarbeit in der Welt: nach einem Fehler wird der Matrixstapel auf
     * den Stand vor der Arbeit zurückgesetzt.
     */
    public static void world(String teil, class_4587 stellen, Runnable arbeit) {
        if (AUS.contains(teil)) {
            return;
        }
        // Remembers the top stack entry by identity, so that entries pushed by failed work can be
        // popped again.
        class_4587.class_4665 sicherung = stellen.method_23760();
        try {
            arbeit.run();
        } catch (RuntimeException | LinkageError fehler) {
            // Pops until the remembered entry is on top again, and stops at an empty stack so it
            // cannot pop further.
            while (stellen.method_23760() != sicherung && !stellen.method_67795()) {
                stellen.method_22909();
            }
            fail(teil, fehler);
        }
    }

    public static void fail(String teil, Throwable fehler) {
        // add() is false if the part is already off, so each part is logged and reported only
        // once, even with concurrent failures.
        if (!AUS.add(teil)) {
            return;
        }
        LoggerFactory.getLogger("ChronoKit").error(
                "Fehler in " + teil + " – bis zum Neustart aus", fehler);
        // The chat message is handed over to the client thread, since the failure may come from
        // another thread.
        class_310.method_1551().execute(() ->
                Laby.labyAPI().minecraft().chatExecutor().displayClientMessage(
                        Component.text("ChronoKit » ", TextColor.color(0x3DE0FF))
                                .append(Component.text(teil + " hatte einen Fehler "
                                        + "und ist bis zum Neustart aus. Alles andere "
                                        + "läuft weiter.", NamedTextColor.GRAY))));
    }
}
