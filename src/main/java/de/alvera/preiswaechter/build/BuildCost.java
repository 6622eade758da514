package de.alvera.preiswaechter.build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Kostenaufstellung fuer einen Bedarf an Items.
 */
public final class BuildCost {

  /** Eine Zeile der Kostenliste; {@code each} ist NaN, wenn kein Preis bekannt ist. */
  public record Line(String item, long count, double each, boolean recipe) {
    /**
     * An unpriced line stays NaN instead of 0, so callers can tell "no price" apart from "free".
     */
    public double total() { return Double.isNaN(each) ? Double.NaN : each * count; }

    public boolean priced() { return !Double.isNaN(each); }
  }

  /**
   * total sums only priced lines; unpriced counts the lines without a price, e.g. 3 lines with 2
   * priced give unpriced 1.
   */
  public record Cost(List<Line> lines, double total, int unpriced) {
  }

  private BuildCost() {
  }

  /**
   * Bewertet jede Position zuerst mit dem Marktpreis; fehlt der oder ist er nicht
   * positiv, mit dem Preis aus {@code recipes}. Sortiert bewertete vor unbewerteten
   * Zeilen, jeweils absteigend nach Summe bzw. Anzahl.
   */
  public static Cost of(Map<String, Long> bedarf, Function<String, Double> markt, Function<String, Double> recipes) {
    List<Line> zeilen = new ArrayList<>();
    double summe = 0;
    int preislos = 0;
    for (Map.Entry<String, Long> e : bedarf.entrySet()) {
      Double je = markt.apply(e.getKey());
      boolean recipe = false;
      // The negated comparison also catches NaN, so a NaN or zero market price falls through to
      // the recipe price.
      if (je == null || !(je > 0)) {
        je = recipes.apply(e.getKey());
        // recipe is set even if the recipe price is missing too; the line then still counts as
        // unpriced.
        recipe = true;
      }
      Line z = new Line(e.getKey(), e.getValue(),
          je != null && je > 0 ? je : Double.NaN, recipe);
      zeilen.add(z);
      if (z.priced()) {
        summe += z.total();
      } else {
        preislos++;
      }
    }
    // false sorts before true, so reversed puts priced lines first; priced lines go by total
    // descending, unpriced by count descending.
    zeilen.sort(Comparator
        .comparing(Line::priced).reversed()
        .thenComparing(Comparator.comparingDouble((Line z) -> z.priced() ? z.total() : z.count()).reversed()));
    return new Cost(zeilen, summe, preislos);
  }
}
