package de.alvera.preiswaechter.build;

/**
 * Was im Plangebiet gezeigt und was versteckt wird.
 */
public enum PlanFilter {
    ALL("Alles"),
    MISSING("Fehlt"),
    WRONG("Falsch"),
    DONE("Fertig");

    /** Wie ein Block an dieser Stelle erscheint. */
    public static final int NORMAL = 0;
    public static final int MARKED = 1;
    public static final int GHOST = 2;
    public static final int HIDDEN = 3;

    private final String label;

    PlanFilter(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** @param state eine der Zustandsziffern der Plankarte (1 fehlt, 2 fertig, 3 falsch) */
    public int how(byte state) {
        return switch (this) {
            // Any state other than 1, 2 or 3 is shown as a ghost, except where the case explicitly
            // says otherwise.
            case ALL -> state == 2 ? NORMAL : state == 3 ? MARKED : GHOST;
            case MISSING -> state == 1 ? MARKED : GHOST;
            case WRONG -> state == 3 ? MARKED : GHOST;
            case DONE -> state == 2 ? NORMAL : GHOST;
        };
    }

    /**
     * An ordinal out of range falls back to ALL instead of throwing.
     */
    public static PlanFilter of(int ordinal) {
        var values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ALL;
    }
}
