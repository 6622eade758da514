package de.alvera.preiswaechter.kart;

import java.util.ArrayList;
import java.util.List;

/**
 * Der Zustand eines Rennens auf einer {@link Track}.
 *
 * <p>Alle Zeiten werden gegen den gemeinsamen Startzeitpunkt gemessen.</p>
 */
public final class Race {

    public static final long LIGHTS = 3000;

    /** Wie oft eine Geistprobe entnommen wird, in Millisekunden. */
    public static final long SAMPLE = 50;

    /** Wie viele Streckenpunkte eine Bergung hinter den letzten sicheren Punkt zurückgeht. */
    private static final int SET_BACK = 2;

    public enum State { COUNTDOWN, RACING, FINISHED }

    private final Track track;
    private final long start;
    private final int laps;

    private State state = State.COUNTDOWN;
    private int lap = 1;
    private int passed; // ausgelöste Zwischenzeiten dieser Runde
    private int last = -1; // letzte Fortschrittsprobe der Runde

    private long lapStart;
    private final List<Long> lapTimes = new ArrayList<>();
    private long finish = -1;

    private final List<float[]> samples = new ArrayList<>();
    private long nextSample;
    private Ghost best;

    /** Die Höhe, auf der das Kart zuletzt auf der Strecke stand; NaN, solange keine bekannt ist. */
    private double roadY = Double.NaN;
    /**
     * Der letzte sichere Ort: der zuletzt auf fester Strecke berührte
     * Fortschrittspunkt samt Position.
     */
    private int roadP = -1;
    private double roadX;
    private double roadZ;
    /** Seit wann das Kart abseits der Strecke ist; −1, solange es auf ihr ist. */
    private long offSince = -1;
    /** Der zuletzt gesehene Sprungzähler des Karts. */
    private int leaps;
    /** Der zuletzt berührte Fortschrittspunkt vor einem Sprung — Ausgangspunkt der
     *  Gutschrift, sobald das Kart landet; −1, solange keiner offen ist. */
    private int leapFrom = -1;

    public Race(Track track, long raceStartEpochMillis, Ghost bestSoFar) {
        this(track, raceStartEpochMillis, bestSoFar, 0);
    }

    /**
     * Auf einer Rundstrecke gibt {@code singularLaps} > 0 die Rundenzahl vor,
     * höchstens {@link #MOST_LAPS}; sonst gilt die Rundenzahl der Bahn.
     */
    public Race(Track track, long raceStartEpochMillis, Ghost bestSoFar, int singularLaps) {
        this.track = track;
        this.start = raceStartEpochMillis;
        this.lapStart = raceStartEpochMillis;
        this.best = bestSoFar;
        // The lap override applies only on round tracks and is capped at MOST_LAPS. Otherwise the
        // track's own lap count is used.
        this.laps = track.round() && singularLaps > 0
            ? Math.min(singularLaps, MOST_LAPS) : track.laps();
    }

    public long start() {
        return start;
    }

    /** Der Zustand zu dieser Wanduhrzeit — aus der Zeit, nicht aus Ereignissen. */
    public State state(long now) {
        // The switch to RACING happens lazily on the first query at or after start. FINISHED is
        // never left.
        if (state == State.COUNTDOWN && now >= start) state = State.RACING;
        return state;
    }

    /** Brennende Ampellichter, 0 bis 4; 4 heißt: es geht. */
    public int lights(long now) {
        long remaining = start - now;
        if (remaining <= 0) return 4;
        // One light is added per second before start. Remaining 3000 or 2500 gives 1, 1500 gives
        // 2, 800 gives 3. More than 3000 gives 0, and 0 or less gives 4.
        return (int) Math.max(0, Math.min(3, 3 - (remaining - 1) / 1000));
    }

    public boolean going(long now) {
        return state(now) == State.RACING;
    }

    /** Die Runde, auf der man steckt. */
    public int lap() {
        // lap goes one past laps at the finish, so the displayed lap is capped.
        return Math.min(lap, laps);
    }

    public int laps() {
        return laps;
    }

    /** Zeit seit dem Beginn der aktuellen Runde. */
    public long lapTime(long now) {
        return state(now) == State.COUNTDOWN ? 0 : now - lapStart;
    }

    /** Zeit seit dem Start, eingefroren sobald das Ziel der letzten Runde fiel. */
    public long time(long now) {
        return finish >= 0 ? finish : Math.max(0, now - start);
    }

    public long finish() {
        return finish;
    }

    public boolean finished() {
        return state == State.FINISHED;
    }

    public List<Long> lapTimes() {
        return List.copyOf(lapTimes);
    }

    /** Die schnellste gefahrene Runde, sonst −1. */
    public long bestLap() {
        long result = -1;
        for (long time : lapTimes) result = result < 0 ? time : Math.min(result, time);
        return result;
    }

    public Ghost ghost() {
        return best;
    }

    /**
     * Wie weit das Kart vorn liegt, gemessen in Streckenpunkten: jede Runde
     * eine Streckenlänge, dazu der Fortschritt in der aktuellen; ein beendetes
     * Rennen liegt vor allen anderen.
     */
    public double distance(Kart kart) {
        double along = track.along(kart.x, kart.z);
        int round = Math.max(1, track.length());
        // Off the path, the last progress sample stands in, at least 0.
        if (along < 0) along = Math.max(0, last);
        // noch kein Gate passiert, aber weit hinten: das Kart steht vor der Startlinie
        if (track.round() && passed == 0 && along > round * 0.75) along -= round;
        // The large bonus ranks every finished kart ahead of every kart still racing.
        return (lap - 1) * round + along + (finished() ? 1_000_000 : 0);
    }

    // --- Tick ------------------------------------------------------------------

    /**
     * Rechnet einen Tick: beobachtet die Strecke, zeichnet den Geist auf und
     * wertet die Zwischenzeiten. Keine Wirkung während des Countdowns.
     */
    public void update(Kart kart, long now) {
        watch(kart, now);
        if (state(now) != State.RACING) return;

        // A sample is taken at most every SAMPLE ms. Its time is relative to the lap start.
        if (now >= nextSample) {
            nextSample = now + SAMPLE;
            samples.add(new float[]{now - lapStart, (float) kart.x, (float) kart.y, (float) kart.z, kart.yaw});
        }

        // ein neuer Sprung: den Ausgangspunkt für die spätere Gutschrift merken
        if (kart.leaps() != leaps) {
            leaps = kart.leaps();
            // During chained jumps only the first takeoff point is kept, until a landing is
            // credited.
            if (leapFrom < 0) leapFrom = last;
        }

        int p = track.progressAt(kart.x, kart.z);
        if (p < 0) return;
        int round = Math.max(1, track.length());

        // nach der Landung die übersprungenen Zwischenzeiten gutschreiben
        boolean credited = false;
        if (leapFrom >= 0 && !kart.air) {
            credited = credit(p, round);
            leapFrom = -1;
        }
        // Gates liegen bei f·L/4; ein Treffer zählt nur kurz hinter dem nächsten Gate
        if (passed < 3 && p >= round * (passed + 1) / 4 && p < round * (passed + 2) / 4 + 2) ++passed;

        boolean crossed;
        if (track.round()) {
            // Runde um, wenn alle Gates passiert sind und das Kart vom letzten Viertel
            // ins erste wechselt — oder ein Sprung über die Ziellinie gutgeschrieben wurde
            int corner = round / 4;
            // A lap ends on a wrap from beyond 3/4 into the first quarter, but only after all
            // three gates.
            crossed = credited || (passed == 3 && last > round * 3 / 4 && p < corner);
        } else {
            // A point-to-point track ends when the last progress point is reached after all three
            // gates.
            crossed = passed == 3 && p >= track.length() - 1;
        }
        // last is updated only after the crossing check, because that check compares the previous
        // sample with the current one.
        last = p;
        if (!crossed) return;

        long lapTime = now - lapStart;
        lapTimes.add(lapTime);
        if (best == null || lapTime < best.time()) {
            best = new Ghost(track.name(), lapTime, samples);
        }
        // The samples restart with each lap, so a ghost always covers exactly one lap.
        samples.clear();
        lapStart = now;
        passed = 0;
        ++lap;
        if (lap > laps) {
            finish = now - start;
            state = State.FINISHED;
        }
    }

    /**
     * Bucht die Zwischenzeiten, die ein Sprung übersprungen hat. Zählt nur
     * Sprünge über weniger als die halbe Strecke.
     *
     * @return {@code true}, wenn der Sprung über die Ziellinie ging und alle Gates passiert sind
     */
    private boolean credit(int land, int round) {
        int from = leapFrom;
        if (from < 0) return false;
        // die übersprungene Strecke, vom Absprung bis zur Landung
        int span = track.round() ? Math.floorMod(land - from, round) : land - from;
        // A zero, backwards or half-track-or-longer span is ignored, so shortcuts across the
        // infield earn nothing.
        if (span <= 0 || span >= round / 2) return false;

        // auf einer Rundstrecke über die Ziellinie gesprungen
        boolean wrapped = track.round() && land < from;
        // For a wrapped jump, gates up to the line itself count.
        int to = wrapped ? round : land;
        // die Zwischenzeiten der übersprungenen Strecke buchen
        while (passed < 3) {
            int cp = round * (passed + 1) / 4;
            // Gates are credited only in order. The first gate outside [from, to] stops the
            // crediting.
            if (cp < from || cp > to) break;
            ++passed;
        }
        if (wrapped && passed == 3) {
            // last is set to the end of the track so the lap wrap is consistent with a normal
            // crossing.
            last = round - 1;
            return true;
        }
        return false;
    }

    // --- Bergen ----------------------------------------------------------------

    /** Fallhöhe unter der letzten Streckenhöhe, ab der ein Kart geborgen wird. */
    public static final double FALL = 3.0;

    /** Wie lange ein Kart abseits der Strecke sein darf, bis es geborgen wird, in Millisekunden. */
    public static final long OFF_ROAD = 2000;

    public static final long RESCUE = 2000;

    /**
     * Meldet, ob das Kart zu bergen ist: weil es unter die Strecke gefallen ist
     * oder zu lange abseits der Strecke steht.
     */
    public boolean needsRescue(Kart kart, long now) {
        watch(kart, now);

        State state = state(now);
        if (state == State.COUNTDOWN) return false;

        // gefallen: deutlich unter der letzten Streckenhöhe
        if (!Double.isNaN(roadY) && kart.y < roadY - Race.FALL) {
            // es sei denn, es steht dort auf tieferer Strecke
            double top = track.topAt(kart.x, kart.z);
            // A fall is forgiven if the kart stands on solid track no more than 12 below the
            // remembered height.
            boolean carried = !Double.isNaN(top)
                && kart.y >= top - 0.5
                && top > roadY - 12.0
                && track.surfaceAt(kart.x, kart.z).track();
            if (!carried) return true;
        }

        // zu lange abseits der Strecke
        if (state == State.RACING && offSince >= 0 && now - offSince >= Race.OFF_ROAD) return true;

        return false;
    }

    /** Führt Streckenhöhe, sicheren Ankerpunkt und die Zeit abseits der Strecke nach. */
    private void watch(Kart kart, long now) {
        // in der Luft zählt nichts
        if (kart.air) return;
        int p = track.progressAt(kart.x, kart.z);
        if (p >= 0) {
            // auf der Strecke: Höhe merken, Abseitszeit vergessen; nur feste Strecke
            // taugt als Ankerpunkt
            roadY = kart.y;
            offSince = -1;
            if (track.surfaceAt(kart.x, kart.z).track()) {
                roadP = p;
                roadX = kart.x;
                roadZ = kart.z;
            }
        } else if (state(now) == State.RACING && !Double.isNaN(roadY)) {
            // nicht auf der Strecke, aber schon einmal auf ihr gewesen
            if (offSince < 0) offSince = now;
        } else {
            offSince = -1;
        }
    }

    /**
     * Der Strecken-Punkt für eine Bergung — etwas hinter dem letzten sicheren
     * Punkt, auf befahrbarem Boden ohne Sprung; sonst der sichere Punkt selbst
     * oder der Start.
     */
    public double[] lastCheckpoint() {
        if (roadP < 0) return track.startPlace();
        // Candidates run from 2 to 9 points back, skipping jumps and undrivable ground.
        for (int i = SET_BACK; i < 10; ++i) {
            double[] place = track.roadPlace(roadP - i, roadX, roadZ);
            if (place != null && track.surfaceAt(place[0], place[1]) != Surface.JUMP
                && track.surfaceAt(place[0], place[1]).drivable()) return place;
        }
        double[] place = track.roadPlace(roadP, roadX, roadZ);
        return place != null ? place : track.startPlace();
    }

    /** Bringt das Kart zurück auf die Strecke und setzt Sprung- und Abseitszustand zurück. */
    public void rescue(Kart kart) {
        double[] rest = lastCheckpoint();
        kart.stop();
        kart.teleport(track, rest[0], rest[1], (float) rest[2]);
        kart.ghost(1.8f);
        leaps = kart.leaps();
        leapFrom = -1;
        offSince = -1;
        // The height is reset to the rescue spot, so the fall check does not fire again right
        // away.
        roadY = kart.y;
        int p = track.progressAt(rest[0], rest[1]);
        if (p >= 0) last = p;
    }

    /** Formatiert eine Zeit als {@code m:ss,cc}. */
    public static String clock(long millis) {
        if (millis < 0) return "–";
        long centi = millis / 10;
        // Example: 83456 ms gives centi 8345, shown as "1:23,45". Negative times show as a dash.
        return centi / 6000 + ":" + String.format("%02d,%02d", centi / 100 % 60, centi % 100);
    }

    /** Die höchste wählbare Rundenzahl. */
    public static final int MOST_LAPS = 9;
}
