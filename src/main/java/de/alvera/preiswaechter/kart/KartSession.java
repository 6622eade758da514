package de.alvera.preiswaechter.kart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A run on a course: the own kart, its race, and the ghost, the rival or the field of rivals it races against,
 * stepped at a fixed rate.
 *
 * A session also drives several karts at once on one course ({@link #many}): every kart has its own slot, and with
 * pickups the items used and hit are passed on as events.
 */
public final class KartSession {

    /** The simulation step in milliseconds. */
    private static final long STEP = 10L;

    /** Distance between kart centres at which karts touch. */
    static final double TOUCH = 0.7;
    private final Track track;
    private final double[] shift;
    private final Kart kart;
    private final Race race;
    private Ghost ghost;
    private final Rival rival;

    /** The camera views, stepped through in turn. */
    public enum View {
        CHASE("Verfolger"),
        EYES("Mimi-Augen"),
        REMOTE("Fernsteuerung");

        private final String label;

        View(String label) {
            this.label = label;
        }

        /** What the view is called. */
        public String label() { return label; }

        /** The view after this one, wrapping around. */
        public View next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private final Map<Integer, Rival> rivals = new LinkedHashMap<>();
    private final int slot;
    private final Pickups pickups;
    private final Random dice;
    private final java.util.List<Shot> shots = new java.util.ArrayList<>();
    private final java.util.List<Swarm> swarms = new java.util.ArrayList<>();
    private final java.util.ArrayDeque<Event> out = new java.util.ArrayDeque<>();
    private long carriedUntil = Long.MIN_VALUE;
    private int rescues;
    private long frostAt = Long.MIN_VALUE;
    private int shotsMade;
    private boolean useWanted;
    private final boolean autopilot;
    private View view = View.CHASE;
    private long last = Long.MIN_VALUE;
    private long owed;
    private long finishedAt = -1L;
    private Ghost bestTold;
    private String recordHolder;
    private Ghost recordGhost;

    /**
     * Start a single-player run against the own ghost or, given a rival name, against that rival. The ghost is moved
     * by {@code shift}; {@code startSlot} picks one of the two start positions.
     */
    public KartSession(Track track, double[] shift, Ghost ghost, long seed, String rivalName, int startSlot, boolean auto) {
        this.track = track;
        track.prepareLine();
        this.shift = shift.clone();
        List<double[]> starts = track.starts(2);
        // A start slot past the last position falls back to the last one.
        double[] start = starts.get(Math.min(startSlot, starts.size() - 1));
        double top = track.topAt(start[0], start[1]);
        this.kart = new Kart(start[0], Double.isNaN(top) ? track.y0() : top, start[1], (float) start[2]);
        kart.tempo = track.tempo();
        Ghost own = ghost == null ? null : ghost.movedBy(shift[0], shift[1], shift[2]);
        // With a rival the own ghost is still handed to the race as the best to beat, but it is
        // not shown.
        this.ghost = rivalName == null ? own : null;
        this.race = new Race(track, seed, own);
        this.bestTold = own;
        this.rival = rivalName == null ? null : new Rival(rivalName, seed);
        this.slot = -1;
        this.pickups = null;
        this.dice = new Random(seed);
        this.autopilot = auto;
    }

    /** Start a multiplayer session without pickups. */
    public KartSession(Track track, double[] shift, long seed, int slot, int many, Map<Integer, String> others, boolean auto) {
        this(track, shift, seed, 0, slot, many, others, false, false, 0L, auto);
    }

    /**
     * Start a multiplayer session: the kart in {@code slot} of {@code many} start places, the other karts by slot,
     * optionally with pickups and low grip, the dice seeded from {@code diceSeed} and the slot.
     */
    public KartSession(Track track, double[] shift, long seed, int entrants, int slot, int many,
                       Map<Integer, String> others, boolean pickup, boolean quagmire, long diceSeed, boolean auto) {
        this.track = track;
        track.prepareLine();
        this.shift = shift.clone();
        // At least two start places are asked for, and a negative slot starts in the first.
        double[] start = startPlace(track, Math.max(0, slot), Math.max(2, many));
        double top = track.topAt(start[0], start[1]);
        this.kart = new Kart(start[0], Double.isNaN(top) ? track.y0() : top, start[1], (float) start[2]);
        kart.tempo = track.tempo();
        this.ghost = null;
        this.race = new Race(track, seed, null, entrants);
        this.bestTold = null;
        this.rival = null;
        this.slot = slot;
        this.pickups = pickup ? new Pickups(track) : null;
        // Each slot rolls with its own dice from the shared seed: seed 5 in slot 2 gives 157.
        this.dice = new Random(diceSeed * 31 + slot);
        // Low grip lowers the own kart's grip to 0.85.
        if (quagmire) kart.grip = 0.85F;
        for (Map.Entry<Integer, String> entry : others.entrySet()) {
            rivals.put(entry.getKey(), new Rival(entry.getValue(), seed));
        }
        this.autopilot = auto;
    }

    /**
     * Where the kart in a slot starts: the track's start position for the slot, or, past the last one, two metres
     * further back per extra slot - along the racing line on a round track, otherwise straight behind the last start,
     * which is kept where that spot is not drivable.
     */
    static double[] startPlace(Track track, int slot, int many) {
        List<double[]> starts = track.starts(many);
        if (starts.isEmpty()) {
            // No start positions: start at the track origin.
            return new double[] { track.x0(), track.z0(), track.startYaw() };
        }
        if (slot < starts.size()) return starts.get(slot);
        double[] pacing = starts.get(starts.size() - 1);
        // Each slot past the last start adds two metres: with 4 starts, slot 5 stands 4 metres
        // behind the last one.
        double back = 2.0 * (slot - starts.size() + 1);
        // On a round track, step back along the racing line.
        double along = track.along(pacing[0], pacing[1]);
        // A negative position along the line means the last start is off the racing line, and the
        // straight step back is used.
        if (track.round() && along >= 0) {
            double[] point = track.linePoint(along - back);
            if (track.surfaceAt(point[0], point[1]).drivable()) {
                return new double[] { point[0], point[1], pacing[2] };
            }
        }
        double yaw = Math.toRadians(pacing[2]);
        // Backwards along the yaw: the forward heading is (-sin, cos), so stepping back adds sin
        // and subtracts cos.
        double x = pacing[0] + Math.sin(yaw) * back;
        double z = pacing[1] - Math.cos(yaw) * back;
        // Where the spot behind is not drivable, this kart shares the last start place.
        return track.surfaceAt(x, z).drivable() ? new double[] { x, z, pacing[2] } : pacing;
    }

    /**
     * Advance the session to {@code now} in fixed steps, driving the kart with the input or the autopilot while the
     * race is going and the kart is not carried. A use pressed between steps is kept for the next step.
     */
    public void frame(long now, Kart.Input carInput) {
        // The use press is kept until a step consumes it, so a tap between two steps is not lost.
        useWanted |= carInput.use();
        if (last == Long.MIN_VALUE) last = now;
        // At most 120 ms are owed, so a long stall replays at most twelve steps rather than a
        // burst; time running backwards adds nothing.
        owed = Math.min(120, owed + Math.max(0, now - last));
        last = now;
        while (owed >= STEP) {
            owed -= STEP;
            // The time of this step, so steps in one frame each see their own moment and not the
            // frame end.
            long at = now - owed;
            Kart.Input input = race.going(at) && at >= carriedUntil
                    ? (autopilot ? Autopilot.drive(track, kart) : carInput)
                    : Kart.Input.NONE;
            // A manual use counts only if pressed since the last step; the autopilot's use passes
            // straight through.
            boolean use = input.use() && (autopilot || useWanted);
            // Cleared every step, so one press fires at most once.
            useWanted = false;
            kart.step(track, input, STEP / 1000f);
            // Bumping runs after the move and before the race update, so the race sees the pushed
            // position.
            bump();
            race.update(kart, at);
            if (race.going(at)) {
                if (race.needsRescue(kart, at)) rescue(at);
                extras(at, use);
            }
        }
        // The finish moment is set once and kept.
        if (race.finished() && finishedAt < 0) finishedAt = now;
        if (rival != null) rival.at(now);
        for (Rival car : rivals.values()) car.at(now);
    }

    /**
     * Something in the run to pass on: a box or gem taken, an item used, a shot that hit the kart.
     */
    public record Event(String kind, int n, Shot shot, String id) { }

    /** Put the kart back on the track and hold it there for a moment. */
    public void rescue(long now) {
        race.rescue(kart);
        // The kart gets no input for 1.5 seconds after a rescue.
        carriedUntil = now + 1500L;
        rescues++;
    }

    /** Whether the kart is being carried back after a rescue rather than driving. */
    public boolean carried(long now) {
        return now < carriedUntil;
    }

    /**
     * Boxes, gems, item use and incoming shots and swarms, only in a session with pickups. A box fills only an empty
     * hand.
     */
    private void extras(long at, boolean shoot) {
        if (pickups == null) return;
        int b = pickups.takeBox(kart, at);
        if (b >= 0) {
            out.add(new Event("box", b, null, null));
            // A box taken with a full hand is still reported, but gives nothing.
            if (kart.item() == null) {
                ItemRoll.Pick pick = roll(at);
                kart.give(pick.item(), pick.uses());
            }
        }
        int g = pickups.takeGem(kart, at);
        if (g >= 0) out.add(new Event("gem", g, null, null));
        if (shoot && kart.item() != null) {
            KartItem item = kart.item();
            int target = item == KartItem.FROST ? leaderSlot()
                    : item == KartItem.BEES ? aheadSlot() : -1;
            // The shot id joins slot, a per-session count and the time modulo 100000, so ids
            // differ between karts and between shots of one kart.
            Shot shot = KartItem.use(track, kart, slot + "-" + (++shotsMade) + "-" + at % 100000, slot, target, at);
            if (shot != null) {
                out.add(new Event("use", -1, shot, shot.id()));
                take(shot);
            }
        }
        // A shielded or ghosted kart cannot be hit, and at most one hit lands per step.
        boolean open = kart.protectedFor() <= 0 && kart.ghostFor() <= 0;
        for (java.util.Iterator<Shot> it = shots.iterator(); it.hasNext(); ) {
            Shot shot = it.next();
            // Expired shots are removed even while the kart is closed to hits.
            if (!shot.live(track, at)) { it.remove(); continue; }
            if (!open) continue;
            if (shot.hits(track, kart.x, kart.y, kart.z, slot, at)) {
                it.remove();
                shot.kind().strike(kart);
                out.add(new Event("hit", -1, shot, shot.id()));
                open = false;
            }
        }
        for (java.util.Iterator<Swarm> it = swarms.iterator(); it.hasNext(); ) {
            Swarm swarm = it.next();
            double[] to = placeOf(swarm.shot().target());
            // A swarm whose target is unseen or unknown is not steered this step but still ages
            // out.
            if (to != null) swarm.step(track, to[0], to[1], to[2], at);
            if (swarm.gone(at)) { it.remove(); continue; }
            if (!open) continue;
            if (swarm.hits(kart.x, kart.y, kart.z, slot, at)) {
                it.remove();
                swarm.shot().kind().strike(kart);
                out.add(new Event("hit", -1, swarm.shot(), swarm.shot().id()));
                open = false;
            }
        }
    }

    /** Put a used item into play. */
    private void take(Shot shot) {
        switch (shot.kind()) {
            case BEES -> swarms.add(new Swarm(shot));
            case FROST -> {
                frostAt = shot.time();
                // Frost hits this kart only when aimed at it by another kart; it never stays in
                // play.
                if (shot.target() == slot && shot.owner() != slot) KartItem.FROST.strike(kart);
            }
            default -> {
                // Boost, shield and pearl shots are dropped here, they already acted on their
                // owner.
                if (shot.kind().flies() || shot.kind().lies()) shots.add(shot);
            }
        }
    }

    /** An item used by another kart; ignored when the shot is already known. */
    public void heardShot(Shot shot) {
        // A shot already in play is not added twice; swarms and frost are not in this list, so
        // those are taken again each time they are heard.
        for (Shot active : shots) if (active.id().equals(shot.id())) return;
        take(shot);
    }

    /** A shot that hit another kart is gone. */
    public void heardHit(String id) {
        shots.removeIf(s -> s.id().equals(id));
        swarms.removeIf(s -> s.shot().id().equals(id));
    }

    /** A box was taken by another kart. */
    public void heardBox(int n, long until) {
        // Box and gem numbers out of range are ignored.
        if (pickups != null && n >= 0 && n < pickups.boxes()) pickups.hideBox(n, until);
    }

    /** A gem was taken by another kart. */
    public void heardGem(int n, long until) {
        if (pickups != null && n >= 0 && n < pickups.gems()) pickups.hideGem(n, until);
    }

    /** The events of the run since the last call. */
    public java.util.List<Event> takeEvents() {
        // A copy is returned and the queue emptied, so each event is handed out once.
        java.util.List<Event> taken = new java.util.ArrayList<>(out);
        out.clear();
        return taken;
    }

    public Pickups pickups() { return pickups; }

    public java.util.List<Shot> shots() { return java.util.Collections.unmodifiableList(shots); }
    public java.util.List<Swarm> swarms() { return java.util.Collections.unmodifiableList(swarms); }

    /** The roll for a box from the place, the size of the field, the gap to the leader and the time left. */
    private ItemRoll.Pick roll(long at) {
        double mine = race.distance(kart);
        double leader = mine;
        // Pace is at least 3, so a standing kart does not make the gap or the time left run to
        // infinity.
        double pace = Math.max(3f, kart.speed);
        for (Rival car : rivals.values()) {
            double d = car.distanceNow(at);
            // The leader is the seen rival farthest along, and the pace is the leader's own.
            if (car.seen && d > leader) { leader = d; pace = Math.max(3f, car.speed); }
        }
        double gap = ItemRoll.gap(leader, mine, pace);
        // Time left in ms: the remaining distance over the own speed; 300 left at 10 gives 30000.
        long left = (long) (Math.max(0, (double) race.laps() * track.length() - mine) / Math.max(3f, kart.speed) * 1000);
        // The leader counts as under attack for three seconds after any frost, or while a swarm
        // chases it.
        boolean behind = frostAt != Long.MIN_VALUE && at - frostAt < 3000;
        int leaderSlot = leaderSlot();
        for (Swarm s : swarms) if (s.shot().target() == leaderSlot) behind = true;
        return ItemRoll.roll(dice, place(), rivals.size() + 1, gap, race.time(at), left, behind);
    }

    /** The slots from first to last place. */
    private java.util.List<Integer> order() {
        // The name is irrelevant here, only the slot order is used.
        java.util.List<KartSession.Standing> table = standings("");
        java.util.List<Integer> slots = new java.util.ArrayList<>();
        for (KartSession.Standing row : table) slots.add(row.slot());
        return slots;
    }

    /** The slot standing first among the targets, {@code -1} for none. */
    private int leaderSlot() {
        java.util.List<Integer> order = targets();
        return order.isEmpty() ? -1 : order.get(0);
    }

    /**
     * The slots worth aiming at, in order: the own always, rivals only while they have not finished and were heard
     * from within the last five seconds.
     */
    private java.util.List<Integer> targets() {
        java.util.List<Integer> order = new java.util.ArrayList<>(order());
        order.removeIf(s -> {
            // The own slot is always kept, so aheadSlot can find it.
            if (s == slot) return false;
            Rival car = rivals.get(s);
            // A rival silent for over five seconds is not aimed at.
            return car == null || car.finishShown() || last - car.heardAt() > 5000L;
        });
        return order;
    }

    /** The slot of the kart one place above the own, {@code -1} for the leader. */
    private int aheadSlot() {
        java.util.List<Integer> order = targets();
        int at = order.indexOf(slot);
        return at > 0 ? order.get(at - 1) : -1;
    }

    /** Where a kart is, {@code null} when there is no seen kart under the slot. */
    private double[] placeOf(int s) {
        if (s == slot) return new double[] { kart.x, kart.y, kart.z };
        Rival car = rivals.get(s);
        return car != null && car.seen ? new double[] { car.x, car.y, car.z } : null;
    }

    /**
     * Karts do not overlap: the own kart is pushed away from each recently heard rival it touches, a little per step
     * and only onto drivable ground, and slowed slightly on contact.
     */
    private void bump() {
        if (kart.ghostFor() > 0 || kart.looping()) return;
        boolean hit = false;
        for (Map.Entry<Integer, Rival> entry : rivals.entrySet()) {
            Rival car = entry.getValue();
            // Only rivals heard within the last 400 ms push the kart, so a stale position does not
            // shove it.
            if (!car.seen || car.finishShown() || last - car.heardAt() > 400L) continue;
            double dx = kart.x - car.x;
            double dz = kart.z - car.z;
            double planar = Math.hypot(dx, dz);
            // A rival more than a metre above or below is no contact.
            if (planar >= TOUCH) continue;
            if (Math.abs(kart.y - car.y) > 1.0) continue;
            double len;
            double nx;
            double nz;
            // Below a millimetre the direction between centres is undefined, so the kart is pushed
            // sideways instead.
            if (planar < 1e-3) {
                // Exactly upon one another: break the tie with the kart angle and the slot order.
                double yaw = Math.toRadians(kart.yaw);
                // The two karts pick opposite sides by slot order, so they part rather than move
                // together.
                int side = slot < entry.getKey() ? 1 : -1;
                nx = Math.cos(yaw) * side;
                nz = Math.sin(yaw) * side;
                len = 0.08;
            } else {
                nx = dx;
                nz = dz;
                // Dividing by the distance turns the offset into a push of at most 0.08 per step,
                // less when nearly clear.
                len = Math.min(0.08, TOUCH - planar) / planar;
            }
            double x = kart.x + nx * len;
            double z = kart.z + nz * len;
            // A push onto undrivable ground is dropped, but the contact still slows the kart.
            if (track.surfaceAt(x, z).drivable()) {
                kart.x = x;
                kart.z = z;
            }
            hit = true;
        }
        // Speed drops by 3 percent once per step however many rivals touch.
        if (hit) kart.speed *= 0.97f;
    }

    public Track track() { return track; }
    public Kart kart() { return kart; }
    public Race race() { return race; }
    public Rival rival() { return rival; }
    /** The other karts by slot, the own not among them. */
    public Map<Integer, Rival> rivals() { return java.util.Collections.unmodifiableMap(rivals); }
    /** The own slot, {@code -1} in the single-player run. */
    public int slot() { return slot; }
    /** Whether several karts run on the one course. */
    public boolean many() { return slot >= 0; }
    /** Whether the kart is driven by the autopilot. */
    public boolean autopilot() { return autopilot; }
    /** Whether the run is shifted away from the position its ghosts were recorded at. */
    public boolean copy() { return shift[0] != 0 || shift[1] != 0 || shift[2] != 0; }
    public View view() { return view; }

    /** Step to the next view. */
    public void nextView() { view = view.next(); }

    /** The moment of the finish, {@code -1} as long as the run is still running. */
    public long finishedAt() { return finishedAt; }

    /** The ghost's kart position at the time of the run, {@code null} without a ghost or out of the race. */
    public float[] ghostAt(long now) {
        if (ghost == null || race.state(now) != Race.State.RACING) return null;
        return ghost.at(race.lapTime(now));
    }

    /**
     * Offer a record ghost held by {@code person}. It is taken only in a single-player run without a rival, and only
     * when strictly faster than the run's own best and any record ghost already shown.
     *
     * @return whether the ghost is shown from now on.
     */
    public boolean record(Ghost candidate, String person) {
        if (rival != null || slot >= 0 || candidate == null) return false;
        Ghost floor = race.ghost();
        // Candidates only as fast as the own best are refused; ties keep the own ghost.
        if (floor != null && floor.time() <= candidate.time()) return false;
        if (recordGhost != null && recordGhost.time() <= candidate.time()) return false;
        this.ghost = candidate.movedBy(shift[0], shift[1], shift[2]);
        this.recordGhost = ghost;
        this.recordHolder = person;
        return true;
    }

    /**
     * The name above the record ghost, {@code null} when there is none or the run's own best is at least as fast.
     */
    public String recordHolder() {
        Ghost best = race.ghost();
        // Once the own best matches or beats the record, the record holder is no longer named.
        if (recordGhost == null || (best != null && best.time() <= recordGhost.time())) return null;
        return recordHolder;
    }

    /**
     * The ghost to show: the handed record where it has not been beaten, the run's own best otherwise.
     */
    public Ghost shownGhost() {
        return recordHolder() != null ? recordGhost : race.ghost();
    }

    /** The run's new best since the last check, moved back by the shift, {@code null} without an improvement. */
    public Ghost newBest() {
        Ghost best = race.ghost();
        // Compared by identity, so each new best ghost is told once.
        if (best == null || best == bestTold) return null;
        bestTold = best;
        return best.movedBy(-shift[0], -shift[1], -shift[2]);
    }

    /** The own place: among the field in a multiplayer round, against the rival otherwise. */
    public int place() {
        if (many()) return placeAmong();
        if (rival == null || !rival.seen) return 1;
        double mine = race.distance(kart);
        boolean shown = rival.finishShown();
        // On an equal finish time the own kart takes first.
        if (race.finished() && shown) return race.finish() <= rival.finish ? 1 : 2;
        // A rival that has finished while we have not is ahead.
        if (shown) return 2;
        if (!race.finished() && mine < rival.distance) return 2;
        return 1;
    }

    /**
     * The own place among all seen rivals: against finished ones by finish time, against running ones by distance
     * while the own kart is still running.
     */
    private int placeAmong() {
        int place = 1;
        double mine = race.distance(kart);
        boolean done = race.finished();
        for (Rival car : rivals.values()) {
            if (!car.seen) continue;
            boolean shown = car.finishShown();
            // A finished rival counts ahead only when strictly faster, so ties favour the own
            // kart.
            if (shown && done) place += car.finish < race.finish() ? 1 : 0;
            else if (shown) place++;
            else if (!done && car.distanceNow(last) > mine) place++;
        }
        return place;
    }

    /** One kart of the standings: the own under the given name, the rivals under theirs. */
    public record Standing(String name, int slot, boolean me, boolean finished, long finish, double distance) { }

    /**
     * The whole standings, best place first: finished before running, among them the faster finish, among the running
     * the longer distance.
     */
    public List<Standing> standings(String self) {
        List<Standing> all = new ArrayList<>();
        all.add(new Standing(self, slot, true, race.finished(), race.finish(), race.distance(kart)));
        for (Map.Entry<Integer, Rival> entry : rivals.entrySet()) {
            Rival car = entry.getValue();
            all.add(new Standing(car.name, entry.getKey(), false, car.finishShown(), car.finish,
                    car.seen ? car.distanceNow(last) : -1E09));
        }
        all.sort((a, b) -> {
            if (a.finished() != b.finished()) return a.finished() ? -1 : 1;
            // Finished rows by ascending time, running rows by descending distance.
            return a.finished() ? Long.compare(a.finish(), b.finish()) : Double.compare(b.distance(), a.distance());
        });
        return all;
    }

    /** The gap to the nearest finished rival, {@code -1} as long as we are not across or no rival is. */
    public long closestFinish() {
        if (!race.finished()) return -1;
        long best = -1;
        List<Rival> cross = new ArrayList<>(rivals.values());
        if (rival != null) cross.add(rival);
        for (Rival car : cross) {
            // A negative finish marks a rival that has not crossed.
            if (car.finish < 0) continue;
            long gap = Math.abs(car.finish - race.finish());
            best = best < 0 ? gap : Math.min(best, gap);
        }
        return best;
    }

    /** A world position relative to the track origin. */
    public double[] local(double x, double y, double z) {
        return new double[] { x - track.x0(), y - track.y0(), z - track.z0() };
    }

    /** A position relative to the track origin in world coordinates. */
    public double[] world(double x, double y, double z) {
        return new double[] { x + track.x0(), y + track.y0(), z + track.z0() };
    }
}
