package de.alvera.labyshim.client.chat.command;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/** Ort aller Befehle: Registrieren und Ausführen. */
public final class Commands {
    /**
     * The copy-on-write list allows registering during an iteration in run without
     * ConcurrentModificationException.
     */
    private static final List<Command> COMMANDS = new CopyOnWriteArrayList<>();

    private Commands() {}

    /** Meldet einen Befehl an. */
    public static void register(Command command) {
        COMMANDS.add(command);
    }

    /**
     * Führt die eben getippte Zeile aus; {@code true}, wenn ein passender Befehl
     * sie behandelt hat. Wirft der Befehl, wird protokolliert und {@code true} geliefert.
     */
    public static boolean run(String input) {
        // Splits at any run of whitespace after trimming; empty or blank input gives a single
        // empty element, which the next line rejects.
        String[] args = input.trim().split("\\s+");
        if (args.length == 0 || args[0].isEmpty()) return false;
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // The first registered match wins; later commands with the same name are never reached.
        for (Command command : COMMANDS) {
            if (command.matches(args[0])) {
                try {
                    return command.execute(args[0], rest);
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("ChronoKit").warn("Befehl fehlgeschlagen: " + input, e);
                    // A failing command still counts as handled, so the input is not passed on as
                    // chat.
                    return true;
                }
            }
        }
        return false;
    }
}
