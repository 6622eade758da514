package de.alvera.labyshim.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hilfsklasse für Logging.
 *
 */
public final class Logging {

    private final Logger logger;

    private Logging(Logger logger) {
        this.logger = logger;
    }

    /**
     * Erstellt einen Logger mit dem übergebenen Namen.
     *
     * @param name Der Name
     * @return Das Logger-Objekt
     */
    public static Logging create(String name) {
        return new Logging(LoggerFactory.getLogger(name));
    }

    /**
     * Erstellt einen Logger mit einer übergebenen Klasse.
     *
     * @param cls Die Klasse
     * @return Das Logger-Objekt
     */
    public static Logging create(Class<?> cls) {
        return new Logging(LoggerFactory.getLogger(cls));
    }

    /**
     * All callers share the logger name "ChronoKit".
     */
    public static Logging getLogger() {
        return create("ChronoKit");
    }

    /**
     * Erzeugt einen Infolog.
     *
     * @param msg Nachricht
     * @param obj Mehrere Objekte
     */
    public void info(String msg, Object... obj) {
        // The arguments go to SLF4J unchanged, so "{}" placeholders are filled in, and a Throwable
        // given last is logged as the cause.
        this.logger.info(msg, obj);
    }

    /**
     * Erzeugt eine Warnung.
     *
     * @param msg Nachricht
     * @param obj Mehrere Objekte
     */
    public void warn(String msg, Object... obj) {
        this.logger.warn(msg, obj);
    }

    /**
     * Erzeugt einen Fehler.
     *
     * @param msg Nachricht
     * @param obj Mehrere Objekte
     */
    public void error(String msg, Object... obj) {
        this.logger.error(msg, obj);
    }

    /**
     * Erzeugt eine Debugnachricht.
     *
     * @param msg Nachricht
     * @param obj Mehrere Objekte
     */
    public void debug(String msg, Object... obj) {
        this.logger.debug(msg, obj);
    }
}
