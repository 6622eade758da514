package de.alvera.preiswaechter.dev;

/**
 * Gate for developer conveniences.
 */
public final class Dev {

    private Dev() {
    }

    /**
     * True when the environment variable {@code PREISWAECHTER_PREVIEW} is set.
     */
    public static boolean enabled() {
        // Only presence counts; an empty value enables it too.
        return System.getenv("PREISWAECHTER_PREVIEW") != null;
    }
}
