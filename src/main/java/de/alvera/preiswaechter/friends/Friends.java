/*
 * Keeps the configured companions of the active set in a list of at most MAX, plus the friend
 * lists of the other two sets, and rewrites a JSON file after each change. The constructor loads
 * the file, and each mutator edits the list and then calls store, which counts a revision and
 * writes through a temporary file. The static methods lay friends out: places picks each visible
 * friend's place from its kind and the free seats, seats turns that list into seat numbers, and
 * spot turns place and seat into coordinates, so places must run before seats.
 */
package de.alvera.preiswaechter.friends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.alvera.preiswaechter.PreiswaechterAddon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The small friends: what they wear, in which of the three sets, and where they walk. */
public final class Friends {
    /**
     * Cap per set: add, duplicate, addPair and copySet refuse or stop at it, and load keeps only
     * the first MAX entries of each stored list.
     */
    public static final int MAX = 40;
    /**
     * rename and nextName cut names to this many characters.
     */
    public static final int NAME_MAX = 16;

    /** How many sets there are. */
    public static final int SETS = 3;

    /**
     * renameSet cuts set names to this many characters.
     */
    public static final int SET_NAME_MAX = 16;

    /**
     * With HTML escaping off, characters such as < > & in names are written as they are rather
     * than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * A companion as stored in JSON: kind, size, wings and hat are kept as enum names in strings,
     * and the getters turn null or blank values into defaults, so a file that lacks a field still
     * yields a usable friend.
     */
    public static final class Friend {
        private String name;
        private String skin;
        private String kind;
        private String size;
        /** Off = instead of being removed: resting. */
        private Boolean shown;
        /** What the friend wears. */
        private String wings;
        private String hat;
        private String hatColour;
        private String coat;

        /**
         * kind and size must not be null, since their names are taken here.
         */
        public Friend(String name, String skin, FriendKind kind, FriendSize size) {
            this.name = name;
            this.skin = skin;
            this.kind = kind.name();
            this.size = size.name();
            this.shown = true;
        }

        /**
         * rename may store an empty name; it is shown as "Mimi".
         */
        public String name() { return name == null || name.isBlank() ? "Mimi" : name; }
        public String skin() { return skin == null ? "" : skin.trim(); }
        public FriendKind kind() { return FriendKind.of(kind); }
        public FriendSize size() { return FriendSize.of(size); }
        /**
         * A missing shown value counts as visible.
         */
        public boolean shown() { return shown == null || shown; }

        public FriendWings wings() { return FriendWings.of(wings); }
        public FriendHat hat() { return FriendHat.of(hat); }

        /**
         * The stored raw colour is resolved by the current hat, which supplies its own value when
         * the raw one is null.
         */
        public String hatColour() { return hat().colour(hatColour); }

        public Friend colouring(String colour) {
            // Blank input is stored as null so the hat's default applies; lower-casing with
            // Locale.ROOT keeps the result the same under any system locale.
            hatColour = colour == null || colour.isBlank() ? null : colour.trim().toLowerCase(Locale.ROOT);
            return this;
        }

        /**
         * Like the hat colour, the raw coat is resolved by the friend's kind.
         */
        public String coat() { return kind().coat(coat); }

        public Friend coating(String coat) {
            this.coat = coat == null || coat.isBlank() ? null : coat.trim().toLowerCase(Locale.ROOT);
            return this;
        }

        /** What it wears; the defaults are kept as null. */
        public Friend wearing(FriendWings wings, FriendHat hat) {
            // Gson skips null fields by default, so default choices do not appear in the file.
            this.wings = wings == null || wings == FriendWings.AUTO ? null : wings.name();
            this.hat = hat == null || hat == FriendHat.NONE ? null : hat.name();
            return this;
        }

        /**
         * shown() turns a missing value into an explicit true; kind and size go through their enum
         * lookups and back to names, while the other raw strings are copied unchanged.
         */
        public Friend copy() {
            Friend copy = new Friend(name, skin, kind(), size());
            copy.shown = shown();
            copy.wings = wings;
            copy.hat = hat;
            copy.hatColour = hatColour;
            copy.coat = coat;
            return copy;
        }
    }

    /**
     * May be null: then nothing is read or written, but revisions are still counted.
     */
    private final Path file;
    /**
     * Friends of the active set; that set's slot in waiting is null, so each set's friends live in
     * exactly one of the two places.
     */
    private final List<Friend> friends = new ArrayList<>();

    /** The name of every set; empty means the default name. */
    private final String[] setNames = new String[SETS];

    /** The friends of the sets that are not in use. */
    private final List<List<Friend>> waiting = new ArrayList<>();

    /** The set whose friends are walking around. */
    private int set;
    /**
     * Raised by switchSet and copySet, so a caller comparing it can tell that the whole list was
     * replaced or extended.
     */
    private int setRevision;

    /**
     * Raised by every store call, even without a file, so callers can detect any change by
     * comparing it.
     */
    private int revision;

    /**
     * waiting needs its three empty lists before load, because load adds stored friends straight
     * into waiting.get(i).
     */
    public Friends(Path file) {
        this.file = file;
        for (int i = 0; i < SETS; i++) waiting.add(new ArrayList<>());
        load();
        // the set that is active has no entry of its own
        waiting.set(set, null);
    }

    public int set() { return set; }
    public int setRevision() { return setRevision; }

    /**
     * Indexes outside the range and blank names both give the default, e.g. setName(0) with no
     * name returns "Set 1".
     */
    public String setName(int set) {
        String name = set >= 0 && set < SETS ? setNames[set] : null;
        return name == null || name.isBlank() ? "Set " + (set + 1) : name;
    }

    /** The number of friends in a set, the current one included. */
    public int setSize(int set) {
        // The active set is counted from friends, because its waiting slot is null.
        if (set == this.set) return friends.size();
        List<Friend> sits = set >= 0 && set < SETS ? waiting.get(set) : null;
        return sits == null ? 0 : sits.size();
    }

    public void renameSet(int set, String name) {
        if (set < 0 || set >= SETS) return;
        String bounded = name == null ? "" : name.trim();
        // An empty string is stored for a blank name, and setName then shows the default.
        setNames[set] = bounded.length() > SET_NAME_MAX ? bounded.substring(0, SET_NAME_MAX) : bounded;
        store();
    }

    /** The friends that walk around now are the ones of this set. */
    public void switchSet(int set) {
        // The current friends must be saved into their slot before friends is cleared; the
        // incoming slot is then set to null, since its friends now live in friends.
        if (set < 0 || set >= SETS || set == this.set) return;
        waiting.set(this.set, new ArrayList<>(friends));
        List<Friend> incoming = waiting.get(set);
        friends.clear();
        if (incoming != null) friends.addAll(incoming);
        waiting.set(set, null);
        this.set = set;
        setRevision++;
        store();
    }

    /** Adds copies of another set's friends to the current one, as far as there is room. */
    public void copySet(int set) {
        // Copies keep their names, and copying stops when the list is full; setRevision rises even
        // when nothing was added.
        if (set < 0 || set >= SETS || set == this.set) return;
        List<Friend> sits = waiting.get(set);
        if (sits == null) return;
        for (Friend friend : sits) {
            if (full()) break;
            friends.add(friend.copy());
        }
        setRevision++;
        store();
    }

    public List<Friend> all() {
        // The list is an unmodifiable snapshot, but its Friend objects are the same instances held
        // here.
        return List.copyOf(friends);
    }

    public int size() {
        return friends.size();
    }

    public boolean full() {
        return friends.size() >= MAX;
    }

    public int revision() {
        return revision;
    }

    public Friend get(int index) {
        return index >= 0 && index < friends.size() ? friends.get(index) : null;
    }

    /** Adds one; returns its index or -1 when there is no room. */
    public int add(Friend friend) {
        // Returns the new friend's index, which is always the last one.
        if (full()) return -1;
        friends.add(friend);
        store();
        return friends.size() - 1;
    }

    /** The copy goes directly under the original. */
    public int duplicate(int index) {
        // The copy gets the next numbered name, e.g. "Mimi" becomes "Mimi 2", and is inserted at
        // index + 1, moving every later friend down one place.
        Friend original = get(index);
        if (original == null || full()) return -1;
        Friend copy = original.copy();
        copy.name = nextName(original.name());
        friends.add(index + 1, copy);
        store();
        return index + 1;
    }

    public void remove(int index) {
        if (get(index) == null) return;
        // The int overload removes by position, not by object.
        friends.remove(index);
        store();
    }

    /** Moves the friend one place up; order decides who walks where. */
    public void moveUp(int index) {
        if (index <= 0 || index >= friends.size()) return;
        // remove returns the friend, which is put back one place earlier, e.g. index 3 moves to 2
        // and the friend at 2 moves to 3.
        friends.add(index - 1, friends.remove(index));
        store();
    }

    public void rename(int index, String name) {
        Friend friend = get(index);
        if (friend == null) return;
        String bounded = name == null ? "" : name.trim();
        // A blank name is stored as empty and shown as "Mimi" by name().
        friend.name = bounded.length() > NAME_MAX ? bounded.substring(0, NAME_MAX) : bounded;
        store();
    }

    public void skin(int index, String skin) {
        Friend friend = get(index);
        if (friend == null) return;
        friend.skin = skin == null ? "" : skin.trim();
        store();
    }

    public void kind(int index, FriendKind kind) {
        Friend friend = get(index);
        if (friend == null) return;
        // kind must not be null.
        friend.kind = kind.name();
        store();
    }

    public void size(int index, FriendSize size) {
        Friend friend = get(index);
        if (friend == null) return;
        friend.size = size.name();
        store();
    }

    public void shown(int index, boolean shown) {
        Friend friend = get(index);
        if (friend == null) return;
        friend.shown = shown;
        store();
    }

    public void wings(int index, FriendWings wings) {
        Friend friend = get(index);
        if (friend == null) return;
        // wearing sets both items, so the current hat is passed back to keep it.
        friend.wearing(wings, friend.hat());
        store();
    }

    public void hat(int index, FriendHat hat) {
        Friend friend = get(index);
        if (friend == null) return;
        // Likewise the current wings are passed back so only the hat changes.
        friend.wearing(friend.wings(), hat);
        store();
    }

    public void hatColour(int index, String colour) {
        Friend friend = get(index);
        if (friend == null) return;
        friend.colouring(colour);
        store();
    }

    public void coat(int index, String coat) {
        Friend friend = get(index);
        if (friend == null) return;
        friend.coating(coat);
        store();
    }

    /** A ready-made pair: angel and devil, mini, one on each shoulder. */
    public int addPair() {
        // Needs two free places: with 38 friends the pair fits and fills the list to 40, with 39
        // it is refused; the returned index is the angel's.
        if (friends.size() > MAX - 2) return -1;
        friends.add(new Friend("Engel", "", FriendKind.SHOULDER_ANGEL, FriendSize.MINI));
        friends.add(new Friend("Teufel", "", FriendKind.SHOULDER_DEVIL, FriendSize.MINI));
        store();
        return friends.size() - 2;
    }

    /** Where each friend goes: shoulders are filled in list order, overflow walks. */
    public static List<FriendKind.Place> places(List<Friend> list) {
        // Only places that are on you have limited seats; each starts with its seats() count.
        Map<FriendKind.Place, Integer> freeSeats = new EnumMap<>(FriendKind.Place.class);
        for (FriendKind.Place place : FriendKind.Place.values()) {
            if (place.onYou()) freeSeats.put(place, place.seats());
        }
        List<FriendKind.Place> places = new ArrayList<>();
        for (Friend friend : list) {
            // A null entry keeps the result aligned index by index with the input list.
            if (!friend.shown()) {
                // resting ones are not shown and sit nowhere
                places.add(null);
                continue;
            }
            FriendKind.Place wanted = friend.kind().place();
            if (!wanted.onYou()) {
                places.add(wanted);
                continue;
            }
            // A friend wanting a place on you gets it only while a seat is left and nothing taken
            // so far clashes with it; otherwise it walks on GROUND.
            int free = freeSeats.get(wanted);
            if (free > 0 && !clash(wanted, places)) {
                freeSeats.put(wanted, free - 1);
                places.add(wanted);
            } else {
                places.add(FriendKind.Place.GROUND);
            }
        }
        return places;
    }

    /** Whether the place clashes with one already taken. */
    private static boolean clash(FriendKind.Place place, List<FriendKind.Place> taken) {
        // Every earlier result is checked, including places that are not on you; resting friends'
        // nulls are skipped.
        for (FriendKind.Place other : taken) {
            if (other != null && place.clashes(other)) return true;
        }
        return false;
    }

    /** Which seat each friend takes: friends on you get a free seat of their place, the others count up per place. */
    public static int[] seats(List<Friend> list, List<FriendKind.Place> places) {
        // Friends that end up with no seat, such as resting ones, keep -1.
        int[] seats = new int[list.size()];
        Arrays.fill(seats, -1);
        Map<FriendKind.Place, boolean[]> taken = new EnumMap<>(FriendKind.Place.class);
        Map<FriendKind.Place, Integer> walking = new EnumMap<>(FriendKind.Place.class);
        // what has a side first, the rest takes what is left
        for (int pass = 0; pass < 2; pass++) {
            // Stopping at the shorter list keeps a places list of a different length from causing
            // an index error.
            for (int i = 0; i < list.size() && i < places.size(); i++) {
                FriendKind.Place place = places.get(i);
                if (place == null) continue;
                FriendKind kind = list.get(i).kind();
                // Friends not on you are numbered per place in list order, e.g. three ground
                // walkers get 0, 1 and 2; this happens only in pass 0 so nobody is counted twice.
                if (!place.onYou()) {
                    if (pass == 0) {
                        int at = walking.getOrDefault(place, 0);
                        seats[i] = at;
                        walking.put(place, at + 1);
                    }
                    continue;
                }
                // Each place gets its seat array the first time a friend sits there, sized by its
                // seat count.
                boolean[] used = taken.computeIfAbsent(place, p -> new boolean[p.seats()]);
                // on a place with two seats the friend's side picks its seat
                int wanted = -1;
                // Only a friend whose own kind wants this two-seat place has a side; side > 0 maps
                // to seat 0, which spot puts at positive x.
                if (place.seats() == 2 && kind.place() == place && kind.side() != 0) {
                    wanted = kind.side() > 0 ? 0 : 1;
                }
                // Pass 0 claims wished seats; pass 1 gives each friend still at -1 the first free
                // seat, e.g. two friends that both want seat 0 end with 0 and 1.
                if (pass == 0 && wanted >= 0 && !used[wanted]) {
                    seats[i] = wanted;
                    used[wanted] = true;
                } else if (pass == 1 && seats[i] < 0) {
                    for (int s = 0; s < used.length; s++) {
                        if (!used[s]) {
                            seats[i] = s;
                            used[s] = true;
                            break;
                        }
                    }
                }
            }
        }
        return seats;
    }

    /** Where a seat is, as [x, y, z]. */
    public static float[] spot(FriendKind.Place place, int seat) {
        boolean air = place == FriendKind.Place.AIR;
        // Seats 0 and 1 always get the side positions, whatever the place.
        if (seat < 2) {
            // the first two seats: one on each side
            float side = seat == 0 ? 1 : -1;
            return air ? new float[] {1.15f * side, 0.1f, 1.75f} : new float[] {0.9f * side, -0.3f, 0.0f};
        }
        // walking ones arrange themselves in rows of three
        int row = (seat - 2) / 3;
        int column = (seat - 2) % 3;
        if (air) return new float[] {(column - 1) * 1.2f, -1.2f - row, 2.0f + row % 2 * 0.3f + (column == 1 ? 0.25f : 0.0f)};
        return new float[] {(column - 1) * 0.85f, -1.25f - row * 0.8f, 0.0f};
    }

    /** "Mimi 2" becomes "Mimi 3"; something without a number gets a 2 behind it. */
    static String nextName(String name) {
        // The lazy prefix lets trailing digits match in full, so "Mimi9" becomes "Mimi 10"; the
        // result is cut to NAME_MAX.
        Matcher matcher = Pattern.compile("^(.*?)\\s*(\\d+)$").matcher(name);
        String next = matcher.matches()
                ? matcher.group(1) + " " + (Integer.parseInt(matcher.group(2)) + 1)
                : name + " 2";
        return next.length() > NAME_MAX ? next.substring(0, NAME_MAX) : next;
    }

    private void load() {
        // Without a file the list starts empty, with no default friend.
        if (file == null) return;
        // When there is no file yet, one walking friend is added and written at once.
        if (!Files.isRegularFile(file)) {
            friends.add(new Friend("Mimi", "", FriendKind.WALK, FriendSize.MINI));
            store();
            return;
        }
        try {
            // fromJson returns null for an empty file, hence the null checks; null entries are
            // dropped.
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored != null && stored.friends != null) {
                stored.friends.stream().filter(java.util.Objects::nonNull).limit(MAX).forEach(friends::add);
            }
            // An out-of-range stored set is ignored and set stays 0.
            if (stored != null && stored.set != null && stored.set >= 0 && stored.set < SETS) {
                this.set = stored.set;
            }
            if (stored != null && stored.sets != null) {
                for (int i = 0; i < SETS && i < stored.sets.size(); i++) {
                    Kept kept = stored.sets.get(i);
                    if (kept == null) continue;
                    setNames[i] = kept.name;
                    // The active set's own entry gives only its name; its friends come from
                    // stored.friends.
                    if (i != set && kept.friends != null) {
                        kept.friends.stream().filter(java.util.Objects::nonNull).limit(MAX).forEach(waiting.get(i)::add);
                    }
                }
            }
        } catch (IOException | JsonParseException exception) {
            // On a read or parse error the lists stay as they were, and the next store would
            // overwrite the file, so the unreadable file is first copied to a sibling named with
            // ".kaputt-" and the current milliseconds; a failed copy is ignored.
            PreiswaechterAddon addon = PreiswaechterAddon.get();
            if (addon != null) addon.logger().warn("Kleine Freunde konnten nicht gelesen werden: " + file, exception);
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".kaputt-" + System.currentTimeMillis()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
    }

    private void store() {
        // Counted before the file check, so revisions rise without a file too.
        revision++;
        if (file == null) return;
        Stored stored = new Stored();
        stored.friends = new ArrayList<>(friends);
        // The sets section is written only when something differs from a single unnamed set 0:
        // another active set, any set name, or any waiting friends; otherwise the file holds just
        // the friends array.
        boolean keepSets = set != 0;
        for (int i = 0; i < SETS; i++) {
            List<Friend> sits = waiting.get(i);
            keepSets |= (setNames[i] != null && !setNames[i].isBlank()) || (sits != null && !sits.isEmpty());
        }
        if (keepSets) {
            stored.set = set;
            stored.sets = new ArrayList<>();
            for (int i = 0; i < SETS; i++) {
                Kept kept = new Kept();
                kept.name = setNames[i];
                List<Friend> sits = waiting.get(i);
                // The active set's friends are already in stored.friends, so its entry keeps only
                // the name.
                kept.friends = i != set && sits != null ? new ArrayList<>(sits) : null;
                stored.sets.add(kept);
            }
        }
        try {
            Files.createDirectories(file.getParent());
            // Writing a temporary file and moving it over the target in one atomic step means a
            // failed write leaves the previous file intact.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(stored), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            PreiswaechterAddon addon = PreiswaechterAddon.get();
            if (addon != null) addon.logger().warn("Kleine Freunde konnten nicht gespeichert werden: " + file, exception);
        }
    }

    /** What is written to the file. */
    private static final class Stored {
        /**
         * Friends of the active set.
         */
        List<Friend> friends;
        /** Which set walks around. */
        Integer set;
        /** The names and friends of the sets that are not in use. */
        List<Kept> sets;
    }

    /**
     * One entry per set index: its name, and its friends when it is not the active set.
     */
    private static final class Kept {
        String name;
        List<Friend> friends;
    }
}
