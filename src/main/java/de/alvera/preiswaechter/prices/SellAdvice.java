package de.alvera.preiswaechter.prices;

import de.alvera.preiswaechter.jobs.OreTracker;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

/**
 * Die Hinweise aus dem Tooltip: Erzblock verarbeitet verkaufen oder Item und Block ineinander
 * umwandeln.
 */
public final class SellAdvice {

  /** Mindestvorteil, ab dem ein Hinweis erscheint. */
  static final double MIN_GAIN = 0.03;

  /** Glückswerte, für die der Verarbeitungswert berechnet wird. */
  public static final List<Integer> FORTUNES = List.of(7, 8);

  /** Block nach Zutat und Zutaten pro Block. */
  static final Map<String, Map.Entry<String, Integer>> BLOCKS = Map.ofEntries(
      Map.entry("diamond_block",          Map.entry("diamond",          9)),
      Map.entry("emerald_block",          Map.entry("emerald",          9)),
      Map.entry("quartz_block",           Map.entry("quartz",           4)),
      Map.entry("coal_block",             Map.entry("coal",             9)),
      Map.entry("iron_block",             Map.entry("iron_ingot",       9)),
      Map.entry("gold_block",             Map.entry("gold_ingot",       9)),
      Map.entry("copper_block",           Map.entry("copper_ingot",     9)),
      Map.entry("netherite_block",        Map.entry("netherite_ingot",  9)),
      Map.entry("lapis_block",            Map.entry("lapis_lazuli",     9)),
      Map.entry("redstone_block",         Map.entry("redstone",         9)),
      Map.entry("raw_iron_block",         Map.entry("raw_iron",         9)),
      Map.entry("raw_gold_block",         Map.entry("raw_gold",         9)),
      Map.entry("raw_copper_block",       Map.entry("raw_copper",       9)),
      Map.entry("amethyst_block",         Map.entry("amethyst_shard",   4)),
      Map.entry("slime_block",            Map.entry("slime_ball",       9)),
      Map.entry("hay_block",              Map.entry("wheat",            9)),
      Map.entry("dried_kelp_block",       Map.entry("dried_kelp",       9)),
      Map.entry("bone_block",             Map.entry("bone_meal",        9))
  );

  /**
   * Only static helpers; no instances.
   */
  private SellAdvice() {}

  /** Gemessener Mittelwert je Block für <em>fortune</em>; ohne Messung kein positiver Wert. */
  @FunctionalInterface
  public interface Measured {
    /**
     * Values of zero or below count as not measured.
     */
    double mean(String blockId, int fortune);
  }

  /** Der Hinweis „verarbeitet verkaufen“: ein Wert je Glückswert. */
  public record Processing(double block, SortedMap<Integer, Double> perLevel, boolean measured) {
    /**
     * Starts at 0, so with no values or only negative values the result is 0.
     */
    public double best() {
      double highest = 0;
      for (double value : perLevel.values()) highest = Math.max(highest, value);
      return highest;
    }

    public double gain() {
      // Relative difference: block 100, best 112 gives 0.12. block is always above 0 when built by
      // processing.
      return best() / block - 1;
    }
  }

  /** Der Hinweis „umwandeln?“; {@code toBlock} sagt, in welche Richtung. */
  public record Form(String material, int count, boolean toBlock, double value, double own) {
    public double gain() {
      return value / own - 1;
    }
  }

  /**
   * Verarbeitet-Hinweis für einen Erzblock; leer für alles andere, ohne Preise und wenn der
   * Unterschied unter {@link #MIN_GAIN} liegt.
   *
   * @param block    Block-ID
   * @param price    Preis je ID
   * @param measured gemessener Mittelwert je Glückswert
   */
  public static Optional<Processing> processing(String block, ToDoubleFunction<String> price,
      Measured measured) {
    OreTracker.Ore ore = OreTracker.ORES.get(block);
    if (ore == null || ore.kind() != OreTracker.Kind.BLOCK) return Optional.empty();
    double blockPrice = price.applyAsDouble(block);
    double drop = price.applyAsDouble(ore.drop());
    // Written with negation so that NaN prices also lead to empty.
    if (!(blockPrice > 0) || !(drop > 0)) return Optional.empty();

    // Deepslate-Varianten nutzen die Messung des normalen Blocks.
    String base = block.startsWith("deepslate_")
        ? block.substring("deepslate_".length()) : block;
    SortedMap<Integer, Double> perLevel = new TreeMap<>();
    boolean any = false;
    for (int fortune : FORTUNES) {
      double mean = measured.mean(base, fortune);
      // measured is true if at least one fortune level has a real measurement; the others fall
      // back to expected drops.
      any |= mean > 0;
      perLevel.put(fortune, (mean > 0 ? mean : OreTracker.expectedDrops(ore, fortune)) * drop);
    }
    Processing processing = new Processing(blockPrice, perLevel, any);
    // The absolute value is used, so a hint also appears when the block is worth at least 3 % more
    // than processing.
    return Math.abs(processing.gain()) >= MIN_GAIN ? Optional.of(processing) : Optional.empty();
  }

  /**
   * Umwandel-Hinweis für ein Item; leer, wenn es nichts zu raten gibt.
   *
   * Ein Block wird mit seinen Zutaten verglichen, eine Zutat mit ihrem Block.
   */
  public static Optional<Form> form(String material, ToDoubleFunction<String> price) {
    double own = price.applyAsDouble(material);
    // The negated check also drops NaN, so items with no sell price get no hint.
    if (!(own > 0)) return Optional.empty();

    // The key is a block name: the block is compared with its ingredients, value = ingredient
    // price × count. Example: ingredient 12 × 9 = 108 against a block at 100 gives gain 0.08.
    Map.Entry<String, Integer> block = BLOCKS.get(material);
    if (block != null) {
      double blockPrice = price.applyAsDouble(block.getKey());
      Form toBlock = new Form(block.getKey(), block.getValue(), false,
          blockPrice * block.getValue(), own);
      return blockPrice > 0 && toBlock.gain() >= MIN_GAIN ? Optional.of(toBlock)
          : Optional.empty();
    }

    // Linear search over the ingredients; the first block with this ingredient decides, even if it
    // shows no gain.
    for (var rule : BLOCKS.entrySet()) {
      if (!rule.getValue().getKey().equals(material)) continue;
      double blockPrice = price.applyAsDouble(rule.getKey());
      int count = rule.getValue().getValue();
      // Value of one item if sold as part of the block: block 100 / 9 ≈ 11.11.
      Form toItem = new Form(rule.getKey(), count, true, blockPrice / count, own);
      return blockPrice > 0 && toItem.gain() >= MIN_GAIN ? Optional.of(toItem)
          : Optional.empty();
    }
    return Optional.empty();
  }
}
