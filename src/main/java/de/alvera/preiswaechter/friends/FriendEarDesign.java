/*
 * Holds a fixed, read-only table of ten ear-hat designs, built once in a static initializer and
 * looked up by id string. Each design is a list of groups, and each group is a list of boxes given
 * by two corners, sharing one pivot and rotation. The private helpers put, g and b only wrap the
 * record constructors so that the table stays compact. The map is private and nothing changes it
 * after class loading, so of is the only way to read it. The ids match the ear keys that FriendHat
 * hands to its cosmetic lookup.
 */
package de.alvera.preiswaechter.friends;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The box geometry of the friend ear hats, keyed by design id.
 */
public final class FriendEarDesign {

    /**
     * A box is two opposite corners plus two small ints: colour runs 0 to 4 and seed runs 0 to 7
     * across the table. The corners are not always in min-first order: schlappohren's second group
     * has x0 = -1.8 and x1 = -3.9. Code that needs the lower and upper bound must order each axis
     * itself.
     */
    public record Box(float x0, float y0, float z0, float x1, float y1, float z1,
                      int colour, int seed) {}

    /** Boxes sharing one pivot and rotation (degrees). */
    public record Group(boolean paired, float px, float py, float pz,
                        float rz, float rx, float ry, List<Box> boxes) {}

    /**
     * hanging is true only for schlappohren and hundeohren. In those two, the paired group's boxes
     * reach into positive y (up to 7.0 and 5.5) with rz = -14. Every other design reaches into
     * negative y with a positive rz.
     */
    public record Design(String id, boolean hanging, List<Group> groups) {}

    /**
     * A LinkedHashMap keeps the designs in the order they are put below, so any iteration sees
     * them in that order. A repeated id in put would replace the earlier entry and keep its
     * original position.
     */
    private static final Map<String, Design> DESIGNS = new LinkedHashMap<>();

    static {
        // Every design has the same shape. First comes a group with paired true and a non-zero
        // pivot and rotation; here the pivot is (2.4, -8.2, 0.6) with rz 12 and rx -8. Then comes
        // a group with paired false and pivot and rotation all zero, so its boxes stay at their
        // written coordinates.
        put("hasenohren", false,
                g(true, 2.4f, -8.2f, 0.6f, 12.0f, -8.0f, 0.0f,
                        b(-1.0f, -6.5f, -0.5f, 1.0f, 0.0f, 0.5f, 0, 0),
                        b(-1.0f, -8.0f, -0.5f, 1.0f, -6.5f, 0.5f, 1, 0),
                        b(-0.5f, -6.0f, -0.62f, 0.5f, -1.0f, -0.5f, 2, 0),
                        b(-1.05f, -1.6f, 0.0f, 1.05f, 0.0f, 0.55f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(1.0f, -9.2f, -0.2f, 2.0f, -8.2f, 0.8f, 4, 1),
                        b(2.9f, -9.2f, -0.2f, 3.9f, -8.2f, 0.8f, 4, 2),
                        b(2.0f, -9.0f, 0.0f, 2.9f, -8.4f, 0.6f, 4, 3)));

        // The second group holds a box and its mirror across x = 0: (1.8..3.9) and (-1.8..-3.9).
        // The mirror is written with x0 and x1 negated rather than swapped.
        put("schlappohren", true,
                g(true, 3.7f, -8.3f, 0.0f, -14.0f, 0.0f, 0.0f,
                        b(0.0f, -0.5f, -1.25f, 1.2f, 6.0f, 1.25f, 0, 0),
                        b(0.0f, 6.0f, -1.25f, 1.2f, 7.0f, 1.25f, 1, 0),
                        b(-0.12f, 0.5f, -0.75f, 0.0f, 6.0f, 0.75f, 2, 0),
                        b(1.2f, 2.0f, -0.75f, 1.32f, 3.5f, 0.5f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(1.8f, -8.9f, -1.25f, 3.9f, -8.2f, 1.25f, 0, 4),
                        b(-1.8f, -8.9f, -1.25f, -3.9f, -8.2f, 1.25f, 0, 5),
                        b(-0.6f, -9.4f, -0.5f, 0.6f, -8.4f, 0.5f, 4, 1),
                        b(-1.8f, -9.6f, -0.4f, -0.6f, -8.3f, 0.4f, 4, 2),
                        b(0.6f, -9.6f, -0.4f, 1.8f, -8.3f, 0.4f, 4, 3)));

        put("katzenohren", false,
                g(true, 2.4f, -8.2f, 0.2f, 10.0f, 0.0f, 0.0f,
                        b(-2.0f, -1.0f, -0.5f, 2.0f, 0.0f, 0.5f, 0, 0),
                        b(-1.0f, -2.0f, -0.5f, 2.0f, -1.0f, 0.5f, 0, 1),
                        b(0.0f, -3.0f, -0.5f, 2.0f, -2.0f, 0.5f, 0, 2),
                        b(1.0f, -4.0f, -0.5f, 2.0f, -3.0f, 0.5f, 1, 3),
                        b(-1.0f, -1.2f, -0.62f, 1.0f, -0.2f, -0.5f, 2, 0),
                        b(0.0f, -2.2f, -0.62f, 1.0f, -1.2f, -0.5f, 2, 1),
                        b(-2.0f, -1.0f, 0.5f, 2.0f, -0.4f, 0.62f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(-3.9f, -8.6f, -0.1f, -3.4f, -7.6f, 0.4f, 4, 1)));

        put("fuchsohren", false,
                g(true, 2.4f, -8.2f, 0.3f, 14.0f, 0.0f, 0.0f,
                        b(-2.0f, -1.0f, -0.5f, 2.0f, 0.0f, 0.5f, 0, 0),
                        b(-1.5f, -2.0f, -0.5f, 2.5f, -1.0f, 0.5f, 0, 1),
                        b(-0.5f, -3.0f, -0.5f, 2.5f, -2.0f, 0.5f, 0, 2),
                        b(0.5f, -4.0f, -0.5f, 2.5f, -3.0f, 0.5f, 1, 3),
                        b(1.5f, -5.0f, -0.5f, 2.5f, -4.0f, 0.5f, 1, 4),
                        b(-1.0f, -3.0f, -0.62f, 1.0f, 0.0f, -0.5f, 2, 0),
                        b(-1.5f, -1.0f, -0.66f, 0.5f, 0.0f, -0.62f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(4.0f, -9.0f, 0.1f, 4.5f, -8.0f, 0.6f, 4, 1)));

        put("wolfsohren", false,
                g(true, 2.4f, -8.2f, 0.8f, 8.0f, -15.0f, 0.0f,
                        b(-2.0f, -1.0f, -0.5f, 2.0f, 0.0f, 0.5f, 0, 0),
                        b(-1.6f, -2.0f, -0.5f, 2.4f, -1.0f, 0.5f, 0, 1),
                        b(-0.7f, -3.0f, -0.5f, 2.3f, -2.0f, 0.5f, 0, 2),
                        b(0.2f, -4.0f, -0.5f, 2.2f, -3.0f, 0.5f, 0, 3),
                        b(1.1f, -5.0f, -0.5f, 2.1f, -4.0f, 0.5f, 1, 4),
                        b(-1.0f, -1.3f, -0.62f, 1.0f, -0.3f, -0.5f, 2, 0),
                        b(-0.6f, -2.3f, -0.62f, 1.4f, -1.3f, -0.5f, 2, 1),
                        b(0.3f, -3.3f, -0.62f, 1.3f, -2.3f, -0.5f, 2, 2),
                        b(-2.0f, -1.0f, -0.66f, 0.0f, 0.0f, -0.62f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(-4.1f, -9.0f, 0.4f, -3.6f, -8.0f, 0.9f, 4, 1)));

        put("hundeohren", true,
                g(true, 3.6f, -8.2f, 0.2f, -14.0f, 0.0f, 0.0f,
                        b(0.0f, -0.6f, -1.5f, 1.0f, 4.5f, 1.5f, 0, 0),
                        b(0.0f, 4.5f, -1.5f, 1.0f, 5.5f, 1.5f, 1, 0),
                        b(-0.12f, 0.5f, -1.0f, 0.0f, 4.5f, 1.0f, 2, 0),
                        b(1.0f, 1.0f, -1.0f, 1.12f, 2.6f, 0.6f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(2.2f, -8.9f, -1.5f, 3.8f, -8.2f, 1.5f, 0, 4),
                        b(-2.2f, -8.9f, -1.5f, -3.8f, -8.2f, 1.5f, 0, 5),
                        b(2.4f, -9.6f, -1.6f, 3.4f, -8.8f, -0.8f, 4, 1),
                        b(3.4f, -9.4f, -1.5f, 4.2f, -8.9f, -0.9f, 4, 2)));

        put("baerenohren", false,
                g(true, 2.8f, -8.2f, 0.5f, 6.0f, 0.0f, 0.0f,
                        b(-2.0f, -1.0f, -0.5f, 2.0f, 0.0f, 0.5f, 0, 0),
                        b(-2.0f, -2.0f, -0.5f, 2.0f, -1.0f, 0.5f, 0, 1),
                        b(-1.0f, -3.0f, -0.5f, 1.0f, -2.0f, 0.5f, 1, 2),
                        b(-1.0f, -2.0f, -0.62f, 1.0f, -1.0f, -0.5f, 2, 0),
                        b(-2.0f, -1.0f, -0.62f, 2.0f, 0.0f, -0.5f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(-2.4f, -9.0f, -0.2f, -1.6f, -8.2f, 0.6f, 4, 1),
                        b(-2.6f, -8.8f, 0.0f, -1.4f, -8.4f, 0.4f, 4, 2)));

        put("mausohren", false,
                g(true, 3.0f, -8.0f, 0.6f, 8.0f, 0.0f, 0.0f,
                        b(-1.5f, -1.0f, -0.5f, 1.5f, 0.0f, 0.5f, 0, 0),
                        b(-2.5f, -2.0f, -0.5f, 2.5f, -1.0f, 0.5f, 0, 1),
                        b(-2.5f, -3.0f, -0.5f, 2.5f, -2.0f, 0.5f, 0, 2),
                        b(-2.5f, -4.0f, -0.5f, 2.5f, -3.0f, 0.5f, 0, 3),
                        b(-1.5f, -5.0f, -0.5f, 1.5f, -4.0f, 0.5f, 1, 4),
                        b(-0.5f, -1.5f, -0.62f, 0.5f, -0.5f, -0.5f, 2, 0),
                        b(-1.5f, -2.5f, -0.62f, 1.5f, -1.5f, -0.5f, 2, 1),
                        b(-1.5f, -3.5f, -0.62f, 1.5f, -2.5f, -0.5f, 2, 2),
                        b(-0.5f, -4.5f, -0.62f, 0.5f, -3.5f, -0.5f, 2, 3),
                        b(-2.5f, -1.0f, 0.5f, 2.5f, -0.5f, 0.62f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(4.6f, -8.6f, 0.4f, 5.1f, -7.6f, 0.9f, 4, 1)));

        // kuhohren and rentierohren turn their paired group much further about z than the rest:
        // 100 and 80 degrees, against magnitudes of 6 to 14 elsewhere. They also place the pivot
        // lower, at y = -6.0 and -6.6, instead of around -8.2.
        put("kuhohren", false,
                g(true, 4.2f, -6.0f, 0.4f, 100.0f, 0.0f, 0.0f,
                        b(-1.0f, -1.0f, -0.5f, 1.0f, 0.0f, 0.5f, 0, 0),
                        b(-1.0f, -2.0f, -0.5f, 1.0f, -1.0f, 0.5f, 0, 1),
                        b(-1.0f, -3.0f, -0.5f, 1.0f, -2.0f, 0.5f, 0, 2),
                        b(-0.5f, -4.0f, -0.5f, 0.5f, -3.0f, 0.5f, 1, 3),
                        b(-0.5f, -3.0f, -0.62f, 0.5f, -1.0f, -0.5f, 2, 0),
                        b(-1.0f, -2.0f, 0.5f, 0.0f, -1.0f, 0.62f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(1.9f, -9.5f, -0.5f, 2.9f, -8.2f, 0.5f, 4, 1),
                        b(2.4f, -10.5f, -0.5f, 3.4f, -9.5f, 0.5f, 4, 2),
                        b(-2.9f, -9.5f, -0.5f, -1.9f, -8.2f, 0.5f, 4, 1),
                        b(-3.4f, -10.5f, -0.5f, -2.4f, -9.5f, 0.5f, 4, 2)));

        // The second group lists mirrored twins: each box on +x has one on -x with its corners
        // swapped into min-first order. For example, x 1.7..2.7 pairs with -2.7..-1.7, so both
        // sides are written out in full.
        put("rentierohren", false,
                g(true, 4.1f, -6.6f, 0.4f, 80.0f, 0.0f, 0.0f,
                        b(-1.0f, -1.0f, -0.5f, 1.0f, 0.0f, 0.5f, 0, 0),
                        b(-1.0f, -2.0f, -0.5f, 1.0f, -1.0f, 0.5f, 0, 1),
                        b(-0.5f, -3.0f, -0.5f, 0.5f, -2.0f, 0.5f, 1, 2),
                        b(-0.5f, -2.0f, -0.62f, 0.5f, -1.0f, -0.5f, 2, 0),
                        b(-1.0f, -1.0f, 0.5f, 1.0f, -0.5f, 0.62f, 3, 0)),
                g(false, 0, 0, 0, 0, 0, 0,
                        b(1.7f, -9.0f, -0.5f, 2.7f, -8.2f, 0.5f, 3, 6),
                        b(1.7f, -10.0f, -0.5f, 2.7f, -9.0f, 0.5f, 4, 0),
                        b(2.2f, -11.0f, -0.5f, 3.2f, -10.0f, 0.5f, 4, 1),
                        b(2.7f, -12.0f, -0.5f, 3.7f, -11.0f, 0.5f, 4, 2),
                        b(3.2f, -13.0f, -0.5f, 4.2f, -12.0f, 0.5f, 4, 3),
                        b(2.2f, -11.0f, -1.5f, 3.2f, -10.0f, -0.5f, 4, 5),
                        b(3.2f, -13.0f, -1.5f, 4.2f, -12.0f, -0.5f, 4, 6),
                        b(4.2f, -14.0f, -0.5f, 5.2f, -13.0f, 0.5f, 4, 7),
                        b(-2.7f, -9.0f, -0.5f, -1.7f, -8.2f, 0.5f, 3, 6),
                        b(-2.7f, -10.0f, -0.5f, -1.7f, -9.0f, 0.5f, 4, 0),
                        b(-3.2f, -11.0f, -0.5f, -2.2f, -10.0f, 0.5f, 4, 1),
                        b(-3.7f, -12.0f, -0.5f, -2.7f, -11.0f, 0.5f, 4, 2),
                        b(-4.2f, -13.0f, -0.5f, -3.2f, -12.0f, 0.5f, 4, 3),
                        b(-3.2f, -11.0f, -1.5f, -2.2f, -10.0f, -0.5f, 4, 5),
                        b(-4.2f, -13.0f, -1.5f, -3.2f, -12.0f, -0.5f, 4, 6),
                        b(-5.2f, -14.0f, -0.5f, -4.2f, -13.0f, 0.5f, 4, 7)));
    }

    /**
     * The class is only a static table, so it is never instantiated.
     */
    private FriendEarDesign() {}

    /**
     * The lookup is exact and case-sensitive. An unknown id, or null, gives null because it is a
     * plain Map.get. The Design returned holds only unmodifiable lists, so callers cannot alter
     * the shared table through it.
     */
    public static Design of(String id) {
        return DESIGNS.get(id);
    }

    /**
     * The varargs array is copied by List.of into an unmodifiable list that rejects null elements.
     * A null group here would therefore throw during class initialization and leave the class
     * unusable.
     */
    private static void put(String id, boolean hanging, Group... groups) {
        DESIGNS.put(id, new Design(id, hanging, List.of(groups)));
    }

    /**
     * All seven numbers are stored exactly as given, and the boxes are copied into an unmodifiable
     * list. Rotation order and units are left to whoever draws the group.
     */
    private static Group g(boolean paired, float px, float py, float pz,
                           float rz, float rx, float ry, Box... boxes) {
        return new Group(paired, px, py, pz, rz, rx, ry, List.of(boxes));
    }

    /**
     * A pass-through with no checks: corners, colour and seed are kept exactly as written,
     * including corners that are not in min-first order.
     */
    private static Box b(float x0, float y0, float z0, float x1, float y1, float z1,
                         int colour, int seed) {
        return new Box(x0, y0, z0, x1, y1, z1, colour, seed);
    }
}
