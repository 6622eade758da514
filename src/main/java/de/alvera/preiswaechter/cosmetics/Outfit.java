package de.alvera.preiswaechter.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Was ein Spieler gerade anhat: je Slot bis zu {@code slot.most()} {@link Piece}s mit gewählter Variante. */
public final class Outfit {

    /** Übliche Anzahl Teile je Platz. */
    public static final int PER_PLACE = 3;

    /**
     * Shared empty outfit; compare with equals or isEmpty, not by identity.
     */
    public static final Outfit NONE = new Outfit(List.of());

    private final List<Piece> pieces;

    private Outfit(List<Piece> pieces) {
        this.pieces = Collections.unmodifiableList(pieces);
    }

    public Piece on(Cosmetic.Slot slot) {
        // The first piece in wearing order wins when a slot holds several.
        for (Piece piece : this.pieces) if (piece.cosmetic().slot() == slot) return piece;
        return null;
    }

    /** Alles auf einem Platz, in angezogener Reihenfolge. */
    public List<Piece> onAll(Cosmetic.Slot slot) {
        return onAll(this.pieces, slot);
    }

    private static List<Piece> onAll(List<Piece> of, Cosmetic.Slot slot) {
        List<Piece> out = new ArrayList<>(PER_PLACE);
        for (Piece piece : of) if (piece.cosmetic().slot() == slot) out.add(piece);
        return out;
    }

    /** Das getragene Stück dieses Cosmetics oder {@code null}. */
    public Piece of(Cosmetic cosmetic) {
        for (Piece piece : this.pieces) if (piece.cosmetic() == cosmetic) return piece;
        return null;
    }

    /** Das erste Stück, das als Ohren gilt, oder {@code null}. */
    public Piece ears() {
        for (Piece piece : this.pieces) if (piece.cosmetic().ears()) return piece;
        return null;
    }

    public List<Piece> pieces() {
        return this.pieces;
    }

    public boolean isEmpty() {
        return this.pieces.isEmpty();
    }

    /**
     * Ersetzt dasselbe Cosmetic an seiner Stelle; sonst fliegt bei vollem Platz das älteste Stück
     * zuerst runter.
     */
    public Outfit with(Piece piece) {
        List<Piece> next = new ArrayList<>(this.pieces);
        for (int i = 0; i < next.size(); i++) {
            // Same cosmetic by identity: the variant is replaced in place, and the order and slot
            // count stay as they were.
            if (next.get(i).cosmetic() == piece.cosmetic()) {
                next.set(i, piece);
                return new Outfit(next);
            }
        }
        Cosmetic.Slot slot = piece.cosmetic().slot();
        while (onAll(next, slot).size() >= slot.most()) next.remove(onAll(next, slot).get(0));
        next.add(piece);
        return new Outfit(next);
    }

    public Outfit without(Cosmetic.Slot slot) {
        List<Piece> next = new ArrayList<>(this.pieces);
        next.removeIf(piece -> piece.cosmetic().slot() == slot);
        return new Outfit(next);
    }

    public Outfit without(Cosmetic cosmetic) {
        List<Piece> next = new ArrayList<>(this.pieces);
        next.removeIf(piece -> piece.cosmetic() == cosmetic);
        // Returns this unchanged when nothing was removed, so identity stays stable.
        return next.size() == this.pieces.size() ? this : new Outfit(next);
    }

    /** Was über den Server gehen darf: alles außer Test-Cosmetics. */
    public Outfit shareable() {
        List<Piece> next = new ArrayList<>(this.pieces);
        next.removeIf(piece -> piece.cosmetic().test());
        // Returns this if nothing was removed; the sharing code compares with equals anyway.
        return next.size() == this.pieces.size() ? this : new Outfit(next);
    }

    public boolean wears(Cosmetic cosmetic) {
        return of(cosmetic) != null;
    }

    /** Blob {@code {"v":1,"o":[["slot","id","variant"], ...]}}. */
    public JsonObject encode() {
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        JsonArray outfit = new JsonArray();
        for (Piece piece : this.pieces) {
            JsonArray entry = new JsonArray();
            entry.add(piece.cosmetic().slot().name());
            entry.add(piece.cosmetic().id());
            entry.add(piece.variant());
            outfit.add(entry);
        }
        root.add("o", outfit);
        return root;
    }

    /** Blob → Outfit; bei falscher Version oder kaputtem Blob {@code null}, nie eine Ausnahme. */
    public static Outfit decode(JsonElement json) {
        try {
            JsonObject root = json.getAsJsonObject();
            // A missing v throws and falls through to the catch, giving null.
            if (root.get("v").getAsInt() != 1) return null;
            // Über with(), damit das Platzlimit gilt.
            Outfit outfit = Outfit.NONE;
            for (JsonElement item : root.getAsJsonArray("o")) {
                JsonArray entry = item.getAsJsonArray();
                // Short entries, unknown ids and wrong slot names are skipped, not fatal.
                if (entry.size() < 3) continue;
                Cosmetic cosmetic = Cosmetic.of(entry.get(1).getAsString());
                if (cosmetic == null || !cosmetic.slot().name().equals(entry.get(0).getAsString())) continue;
                // Variants are checked in the Piece constructor; a failure there makes the whole
                // blob null.
                outfit = outfit.with(new Piece(cosmetic, entry.get(2).getAsString()));
            }
            return outfit;
        } catch (RuntimeException e) {
            // RuntimeException covers Gson type errors and missing keys.
            return null;
        }
    }

    /** Ein getragenes Stück; eine Variante, die kein Palettencode ist, wird über das Cosmetic aufgelöst. */
    public record Piece(Cosmetic cosmetic, String variant) {

        public Piece {
            // Non-code variants are normalized to the cosmetic's variant id, so equal outfits
            // compare equal.
            variant = Palette.isCode(variant) ? variant : cosmetic.variant(variant).id();
        }
    }

    @Override public boolean equals(Object other) {
        // Order counts: the same pieces in a different order are not equal.
        return other instanceof Outfit outfit && outfit.pieces.equals(this.pieces);
    }

    @Override public int hashCode() {
        return this.pieces.hashCode();
    }

    @Override public String toString() { return encode().toString(); }
}
