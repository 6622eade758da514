/*
 * Opens a native image file dialog on its own daemon thread and passes the chosen path, or null,
 * to the callback on that thread. The dialog call blocks until the user closes it, so the caller
 * never waits for it.
 */
package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.preiswaechter.bk.Bk;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native Datei-Auswahl mit tinyfd (bereits im Client).
 */
public final class FilePickerHelper {

    private FilePickerHelper() {
    }

    /**
     * Öffnet asynchron einen nativen Datei-Dialog mit Bildfilter.
     * Gibt das gewählte Bild zurück (oder null bei Abbruch).
     */
    public static void pickImageFile(Consumer<Path> callback) {
        Bk.LOGGER.info("FilePickerHelper.pickImageFile() aufgerufen - starte Hintergrund-Thread.");
        // Eigener Thread: tinyfd blockiert, bis der Nutzer den Dialog schließt.
        Thread t = new Thread(() -> {
            Path selected = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The four filter patterns live in stack memory that is released when this try
                // block ends, so the dialog has to be called inside it.
                PointerBuffer filters = stack.mallocPointer(4);
                filters.put(stack.UTF8("*.png"));
                filters.put(stack.UTF8("*.jpg"));
                filters.put(stack.UTF8("*.jpeg"));
                filters.put(stack.UTF8("*.webp"));
                // flip resets the position to zero so tinyfd reads all four entries.
                filters.flip();

                String filePath = TinyFileDialogs.tinyfd_openFileDialog(
                        "Kartenbild auswählen",
                        null,
                        filters,
                        "Bilder (PNG, JPEG, WebP)",
                        false
                );
                Bk.LOGGER.info("FilePickerHelper: tinyfd_openFileDialog() zurueckgekehrt, ausgewaehlt={}.", filePath);
                // A blank path counts as no selection, the same as a cancelled dialog.
                if (filePath != null && !filePath.isBlank()) {
                    selected = Paths.get(filePath);
                }
            } catch (RuntimeException e) {
                Bk.LOGGER.warn("Datei-Auswahl fehlgeschlagen.", e);
            }
            // Runs after a selection, a cancel, a blank path or a caught RuntimeException alike,
            // so in the last three cases the callback gets null.
            callback.accept(selected);
        }, "bkmp-card-browser-filepicker");
        // As a daemon thread, an open dialog does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

}
