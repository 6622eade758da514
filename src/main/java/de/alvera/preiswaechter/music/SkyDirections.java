package de.alvera.preiswaechter.music;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

//Blickrichtungen in Grad, gespeichert als Komma-Liste
public final class SkyDirections {

  /** Die vier Himmelsrichtungen in Grad. */
  public static final List<Integer> SIDES = List.of(0, 90, 180, 270);

  private SkyDirections() {}

  /** Richtungen je nach Art: ROUND alle vier, FIXED die gespeicherten oder der Ersatz, sonst keine. */
  public static List<Integer> of(String layout, String directions, int fallback) {
    if ("ROUND".equalsIgnoreCase(layout)) return SIDES;
    if (!"FIXED".equalsIgnoreCase(layout)) return List.of();
    List<Integer> picked = parse(directions);
    // The fallback is normalized too, e.g. -90 becomes 270.
    return picked.isEmpty() ? List.of(Math.floorMod(fallback, 360)) : picked;
  }

  /** Aus der gespeicherten Liste wieder die Richtungen. */
  public static List<Integer> parse(String stored) {
    TreeSet<Integer> found = new TreeSet<>();
    if (stored != null) for (String token : stored.split(",")) {
      try {
        // Angles are brought into 0..359, so 360 and 0 collapse in the set; tokens that do not
        // parse are dropped.
        found.add(Math.floorMod(Integer.parseInt(token.trim()), 360));
      } catch (NumberFormatException notAnAngle) { }
    }
    return new ArrayList<>(found);
  }

  /** Zum Speichern: sortiert und ohne Doppelte. */
  public static String join(List<Integer> directions) {
    StringBuilder stored = new StringBuilder();
    // The TreeSet sorts and drops duplicates before joining.
    for (int direction : new TreeSet<>(directions)) {
      if (!stored.isEmpty()) stored.append(',');
      stored.append(direction);
    }
    return stored.toString();
  }

  /** Schaltet eine Seite ein oder aus; die letzte verbleibende bleibt stehen. */
  public static String toggle(String stored, int fallback, int side) {
    List<Integer> picked = new ArrayList<>(of("FIXED", stored, fallback));
    //Nur die vier Seiten zählen
    picked.removeIf(direction -> !SIDES.contains(direction));
    if (picked.contains(side)) {
      // The side is only removed while another remains, so the result is never empty.
      if (picked.size() > 1) picked.remove(Integer.valueOf(side));
    } else {
      picked.add(side);
    }
    return join(picked);
  }

  /** Zum Anzeigen: „rundherum“ bei allen vier Seiten, sonst die Richtungen mit Namen. */
  public static String describe(List<Integer> directions) {
    // containsAll ignores extra angles, so any list holding all four sides is described as all
    // around.
    if (directions.containsAll(SIDES)) return "rundherum";
    List<String> names = new ArrayList<>();
    for (int direction : directions) names.add(name(direction));
    if (names.size() <= 1) return names.isEmpty() ? "" : names.get(0);
    // Three names read "Norden, Osten und Süden".
    return String.join(", ", names.subList(0, names.size() - 1)) + " und " + names.get(names.size() - 1);
  }

  /** Name der nächstgelegenen Himmelsrichtung. */
  public static String name(int degrees) {
    String[] points = {"Norden", "Nordost", "Osten", "Südost", "Süden", "Südwest", "Westen", "Nordwest"};
    // Rounds to the nearest multiple of 45, e.g. 100 becomes 2 ("Osten"); floorMod handles
    // negatives and 360.
    return points[Math.floorMod(Math.round(degrees / 45f), 8)];
  }

}
