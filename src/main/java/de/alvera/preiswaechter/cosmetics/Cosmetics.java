package de.alvera.preiswaechter.cosmetics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Welches Outfit an welchem Spieler angezeigt wird — nach den eigenen Einstellungen für «ich» und
 * «die anderen».
 */
public final class Cosmetics {

    /**
     * Volatile because renderers read it while start may set it from another thread.
     */
    private static volatile Wardrobe wardrobe;
    /** Zuletzt bekannte Outfits der anderen Spieler, vom Austausch über den Server gefüllt. */
    private static final Map<UUID, Outfit> SHARED = new ConcurrentHashMap<>();
    /** Separat gesetztes Outfit für die Auslage. */
    private static volatile Outfit stand = Outfit.NONE;
    /** Hauptschalter; ohne ihn wird an niemandem etwas angezeigt. */
    private static volatile BooleanSupplier switchedOn = () -> true;

    private Cosmetics() {}

    /** Setzt den Hauptschalter; {@code null} heißt immer an. */
    public static void switchedOn(BooleanSupplier live) {
        // A missing switch means on, never off.
        switchedOn = live == null ? () -> true : live;
    }

    public static void start(Wardrobe wardrobe) {
        Cosmetics.wardrobe = wardrobe;
    }

    public static Wardrobe wardrobe() {
        return wardrobe;
    }

    /**
     * Was an {@code player} gerade zu sehen ist (bei {@code me} spielt die UUID keine Rolle).
     */
    public static Outfit outfit(UUID player, boolean me) {
        Wardrobe wardrobe = Cosmetics.wardrobe;
        // No wardrobe yet, or the master switch off, shows nothing on anyone, ourselves included.
        if (wardrobe == null || !switchedOn.getAsBoolean()) return Outfit.NONE;
        // Our own view uses the full outfit, not the shareable one, so test cosmetics show
        // locally.
        if (me) return wardrobe.showMine() ? wardrobe.outfit() : Outfit.NONE;
        if (!wardrobe.showOthers() || player == null) return Outfit.NONE;
        // Players never fetched, or forgotten after expiry, show nothing.
        return SHARED.getOrDefault(player, Outfit.NONE);
    }

    /** Bewegungsstärke aus der Garderobe; ohne Garderobe volle Bewegung ({@code 1}). */
    public static float motion() {
        Wardrobe wardrobe = Cosmetics.wardrobe;
        return wardrobe == null ? 1f : wardrobe.motion().amount();
    }

    /** Merkt das geteilte Outfit eines Spielers; leer oder {@code null} entfernt es. */
    public static void shared(UUID player, Outfit outfit) {
        // An empty outfit is not stored, so the map holds only outfits with pieces.
        if (outfit == null || outfit.isEmpty()) SHARED.remove(player);
        else SHARED.put(player, outfit);
    }

    /** Vergisst das geteilte Outfit eines Spielers. */
    public static void forget(UUID player) { SHARED.remove(player); }

    /** Momentaufnahme aller geteilten Outfits. */
    public static Map<UUID, Outfit> sharedNow() { return Map.copyOf(SHARED); }

    /** Das Outfit der Auslage. */
    public static Outfit stand() { return stand; }

    /**
     * Null becomes NONE, so stand() never returns null.
     */
    public static void stand(Outfit outfit) { stand = outfit == null ? Outfit.NONE : outfit; }
}
