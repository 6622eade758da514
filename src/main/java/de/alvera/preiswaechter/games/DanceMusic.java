package de.alvera.preiswaechter.games;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.music.Music;

/**
 * Connects the dance to the addon's music tracking.
 */
public final class DanceMusic {

    private DanceMusic() {
    }

    /**
     * The song playing right now: artist, title, position and lyrics, or
     * {@code null} if music is off or nothing plays.
     */
    public static DanceLive.Heard heard() {
        var addon = PreiswaechterAddon.get();
        var music = addon == null ? null : addon.music();
        // A missing addon, a missing music tracker or a setting that is switched off all give
        // null, which DanceLive shows as no song.
        if (music == null || !on(addon)) {
            return null;
        }
        var moment = music.moment(System.currentTimeMillis());
        // An empty song counts the same as no song.
        if (moment == null || moment.song() == null || !moment.song().any()) {
            return null;
        }
        return new DanceLive.Heard(moment.song().artist(), moment.song().title(),
                moment.song().playing(), moment.position(), moment.lyrics().lines());
    }

    public static boolean on(PreiswaechterAddon addon) {
        // Music needs both the addon switch and the music switch on.
        return addon != null && addon.music() != null
                && addon.configuration().enabled().get()
                && addon.configuration().music().get();
    }
}
