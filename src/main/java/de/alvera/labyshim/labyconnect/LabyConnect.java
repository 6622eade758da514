package de.alvera.labyshim.labyconnect;

public class LabyConnect {
    /**
     * Gibt die aktuelle LabyConnect-Session zurück
     *
     * @return hier immer null
     */
    public LabyConnectSession getSession() {
        // Callers have to handle null, because this never returns a session.
        return null;
    }

    /**
     * Prüft, ob der Benutzer bei LabyConnect authentifiziert ist
     *
     * @return hier immer false
     */
    public boolean isAuthenticated() {
        return false;
    }
}
