package de.alvera.labyshim.configuration.exception;

/**
 * Thrown when a configuration file cannot be written.
 */
public class ConfigurationSaveException extends Exception {

    /**
     * Keeps the underlying cause so the original I/O failure stays visible in the stack trace.
     */
    public ConfigurationSaveException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
