package de.alvera.labyshim.client.chat;

import de.alvera.labyshim.client.component.Component;
import de.alvera.preiswaechter.StreamMode;

import java.io.File;
import java.net.URI;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.slf4j.LoggerFactory;

/** Sendet Chatnachrichten und Befehle für die Spielerin. */
public final class ChatExecutor {
    /**
     * Schickt die Nachricht für die Spielerin ab. Ob sie zusätzlich im Verlauf der
     * eigenen Eingaben landet, bestimmt {@code addToHistory}. Beginnt die Nachricht
     * mit {@code /}, wird sie als Befehl gesendet, sonst als Chat. Auf dem
     * Spielthread ausgeführt; ohne Spielerfigur geschieht nichts.
     */
    public void chat(String msg, boolean addToHistory) {
        class_310 client = class_310.method_1551();
        // Everything happens on the game thread, so the player check reflects the state at
        // execution time, not at call time.
        client.execute(() -> {
            if (client.field_1724 == null) return;

            if (addToHistory) {
                // The history keeps the full input including the leading slash.
                client.field_1705.method_1743().method_1803(msg);
            }

            if (msg.startsWith("/")) {
                // The slash is stripped because the command sender expects the command without it;
                // "/" alone sends an empty command.
                client.field_1724.field_3944.method_45730(msg.substring(1));
            } else {
                client.field_1724.field_3944.method_45729(msg);
            }
        });
    }

    public void chat(String msg) {
        this.chat(msg, true);
    }

    /**
     * Zeigt die Nachricht als Chat-Eintrag, außer wenn {@link StreamMode} alles verbirgt.
     */
    public void displayClientMessage(Component component) {
        // Checked before scheduling, on the calling thread: a change in stream mode afterwards
        // does not stop a message already queued.
        if (StreamMode.hidesAll()) return;
        // Auf dem Spielthread ausgeführt.
        class_310.method_1551().execute(() ->
                class_310.method_1551().field_1705.method_1743().method_1812(component.vanilla()));
    }

    public void displayClientMessage(String string) {
        this.displayClientMessage(Component.text(string));
    }

    /** Öffnet die Befehlszeile für die Spielerin mit bereits eingetragenem Befehl. */
    public void suggestCommand(String command) {
        class_310 client = class_310.method_1551();
        // The second argument false opens the chat screen as a normal chat input.
        client.execute(() -> client.method_1507(new class_408(command, false)));
    }

    /** Öffnet die Seite im Standardprogramm des Systems. Im Vorschaumodus bleibt der Rechner unberührt. */
    public void openUrl(String url) {
        if (testClient("Link", url)) return;
        // URI.create throws IllegalArgumentException on malformed input before anything is opened.
        class_156.method_668().method_673(URI.create(url));
    }

    /** Öffnet Ordner oder Datei im Systemprogramm. Im Vorschaumodus bleibt der Rechner unberührt. */
    public void openFile(String path) {
        if (testClient("Ordner/Datei", path)) return;
        class_156.method_668().method_672(new File(path));
    }

    /**
     * Im Vorschaumodus (Umgebungsvariable {@code PREISWAECHTER_PREVIEW} gesetzt) wird
     * nur protokolliert und {@code true} geliefert; sonst {@code false}.
     */
    private static boolean testClient(String action, String target) {
        // Only whether the variable exists counts; any value, even an empty one, switches on
        // preview mode.
        if (System.getenv("PREISWAECHTER_PREVIEW") == null) return false;
        LoggerFactory.getLogger("ChronoKit").info("[Dev] würde öffnen ({}): {}", action, target);
        return true;
    }
}
