package de.alvera.preiswaechter.build;

import java.util.Locale;

/** Welche Bildschirm-Ecke das HUD belegt. */
public enum HudCorner {
  TOP_LEFT("oben_links", "Oben links", false, false),
  TOP_RIGHT("oben_rechts", "Oben rechts", true, false),
  BOTTOM_LEFT("unten_links", "Unten links", false, true),
  BOTTOM_RIGHT("unten_rechts", "Unten rechts", true, true);

  private final String id;
  private final String label;
  private final boolean right;
  private final boolean bottom;

  HudCorner(String id, String label, boolean right, boolean bottom) {
    this.id = id;
    this.label = label;
    this.right = right;
    this.bottom = bottom;
  }

  /** Die id, unter der die Wahl gespeichert wird. */
  public String id() {
    return id;
  }

  /** Anzeigename der Ecke. */
  public String label() {
    return label;
  }

  public boolean right() {
    return right;
  }

  public boolean bottom() {
    return bottom;
  }

  /** Die Ecke zur id (ohne Gross-/Kleinschreibung, Leerzeichen als '_'); {@code null}, wenn keine passt. */
  public static HudCorner byId(String value) {
    // null becomes "" and so never matches, e.g. " Oben Rechts " gives "oben_rechts" and thus
    // TOP_RIGHT.
    String normalisiert = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
        .replace(' ', '_');
    for (HudCorner corner : values()) {
      if (corner.id.equals(normalisiert)) {
        return corner;
      }
    }
    return null;
  }
}
