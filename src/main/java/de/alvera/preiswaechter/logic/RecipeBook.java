package de.alvera.preiswaechter.logic;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Kostenalgorithmus über den Crafting-Graphen: er errechnet, was ein Gegenstand ohne Marktpreis mindestens wert ist, als minimalen Materialeinsatz aus Gegenständen mit Marktpreis. Nur das billigste Rezept je Produkt zählt; die Iteration konvergiert über mehrere Runden.
 * <p>
 * Für jeden Gegenstand führt das Buch zusätzlich vor, worauf seine Zahl beruht: die gewählten Rezepte bis zur Rohstoff-Ebene.
 */
public final class RecipeBook {

	/**
	 * Ein Rezept: mit diesen Eingaben entstehen so viele Stück des Ausgangs.
	 */
	public record Recipe(String output, int outputCount, List<Ingredient> ingredients, Kind kind) {}

	/**
	 * Eine Eingabe: so viele Stück, jede der Optionen genügt.
	 */
	public record Ingredient(List<String> options, double amount) {}

	/**
	 * Eine Stück-Menge eines Stoffs — Teil des Materialeinsatzes, Brennstoff eingeschlossen.
	 */
	public record Part(String material, double amount) {}

	/**
	 * So wird ein Gegenstand gebaut: gewähltes Rezept samt billigster Eingaben, der Brennstoff (beim Schmelzen) und der Materialeinsatz je Ausgangsstück, bis auf Rohstoff-Ebene ausgerollt. Gerundet wird nicht.
	 */
	public record Plan(Recipe recipe, List<Part> parts, Part fuel, Map<String, Double> rawPerItem) {}

	/**
	 * Die Betriebsart, mit der ein Rezept hergestellt wird.
	 */
	public enum Kind {

		CRAFTING, SMELTING, STONECUTTING, SMITHING, STRIPPING, AGING, WATERING, BREAKING, CARVING

	}

	/**
	 * Brennstoffe mit der Zahl der Items, die eines davon schmilzt.
	 */
	private static final Map<String, Integer> FUELS = Map.of("COAL", 8, "CHARCOAL", 8, "COAL_BLOCK", 80, "DRIED_KELP_BLOCK", 20, "BLAZE_ROD", 12);

	private static final int MAX_ROUNDS = 64;

	private final Map<String, List<Recipe>> recipes;
	/**
	 * Keyed by identity, so two equal snapshots are planned separately; a new snapshot object
	 * always misses the cache.
	 */
	private final Map<MarketSnapshot, Map<String, Plan>> plans = new IdentityHashMap<>();

	/**
	 * The recipe map is taken as given; of() always passes an unmodifiable map of copied lists.
	 */
	private RecipeBook(Map<String, List<Recipe>> recipes) {
		this.recipes = recipes;
	}

	/**
	 * Baut ein Rezeptbuch aus Rezepten, gruppiert nach Ausgang.
	 */
	public static RecipeBook of(Collection<Recipe> recipes) {
		var map = new LinkedHashMap<String, List<Recipe>>();
		for (var recipe : recipes)
			map.computeIfAbsent(recipe.output(), k -> new ArrayList<>()).add(recipe);
		// Lists are frozen so callers of recipes() cannot change the book.
		map.replaceAll((k, v) -> List.copyOf(v));
		return new RecipeBook(Collections.unmodifiableMap(map));
	}

	public static RecipeBook empty() {
		return of(List.of());
	}

	/**
	 * Lädt ein Buch aus JSON ({@code "recipes"}, je Rezept {@code "in"}/{@code "out"}/{@code "n"}/{@code "type"}).
	 */
	public static RecipeBook load(InputStream json) throws IOException {
		try (var reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
			var root = JsonParser.parseReader(reader).getAsJsonObject();
			var recipes = new ArrayList<Recipe>();
			for (var entry : root.getAsJsonArray("recipes")) {
				var record = entry.getAsJsonObject();
				var ingredients = new ArrayList<Ingredient>();
				for (var ingredient : record.getAsJsonArray("in")) {
					var pair = ingredient.getAsJsonArray();
					var options = new ArrayList<String>();
					for (var option : pair.get(0).getAsJsonArray())
						options.add(option.getAsString());
					ingredients.add(new Ingredient(List.copyOf(options), pair.get(1).getAsDouble()));
				}
				// An unknown type string throws IllegalArgumentException and the whole load fails.
				recipes.add(new Recipe(record.get("out").getAsString(), record.get("n").getAsInt(), List.copyOf(ingredients),
						Kind.valueOf(record.get("type").getAsString().toUpperCase(Locale.ROOT))));
			}
			return of(recipes);
		}
	}

	/**
	 * Die Rezepte, die diesen Gegenstand ergeben, in Buch-Reihenfolge.
	 */
	public List<Recipe> recipes(String item) {
		return recipes.getOrDefault(item, List.of());
	}

	/**
	 * Der errechnete Bauplan für einen Gegenstand, sofern er keinen Marktpreis hat und sich über Rezepte bis auf Marktware ausrollen lässt.
	 */
	public Optional<Plan> plan(MarketSnapshot market, String item) {
		return Optional.ofNullable(plans(market).get(item));
	}

	/**
	 * Ergänzt einen Markt um Preise für Gegenstände mit Bauplan: Kaufpreis aus den Kaufpreisen der Rohstoffe mal (1 + Aufschlag), Verkaufspreis aus deren Verkaufspreisen.
	 */
	public MarketSnapshot withRecipePrices(MarketSnapshot market, double smelting) {
		if (market.isEmpty())
			return market;
		var prices = new HashMap<>(market.prices());
		for (var entry : plans(market).entrySet()) {
			var buy = 0.;
			var sell = 0.;
			for (var part : entry.getValue().rawPerItem().entrySet()) {
				// Cannot fail: every raw key passed the market-price check in rawPerItem.
				var raw = market.price(part.getKey()).orElseThrow();
				buy += raw.buy() * part.getValue();
				sell = raw.hasSell() ? sell + raw.sell() * part.getValue() : Double.NaN; //fehlt einmal ein Verkaufspreis, bleibt die Summe NaN
			}
			// The markup only applies to the buy side; the sell price is taken as summed.
			prices.put(entry.getKey(), new MarketSnapshot.Price(entry.getKey(), buy * (1 + smelting), sell));
		}
		return new MarketSnapshot(prices, market.fetchedAt());
	}

	/**
	 * Preisquelle, die Gegenstände mit Bauplan über die Preise ihrer Rohstoffe mal (1 + Aufschlag) bewertet und alle anderen durchreicht; {@link Double#NaN}, sobald ein Rohstoff keinen Preis hat.
	 */
	public TradePrices withRecipePrices(TradePrices prices, MarketSnapshot market, double smelting) {
		return item -> {
			var plan = plans(market).get(item);
			if (plan == null)
				return prices.averagePrice(item);
			var cost = 0.;
			for (var part : plan.rawPerItem().entrySet()) {
				var base = prices.averagePrice(part.getKey());
				if (Double.isNaN(base))
					return Double.NaN;
				cost += base * part.getValue();
			}
			return cost * (1 + smelting);
		};
	}

	/**
	 * Die Pläne gegen einen Snapshot, je Snapshot nur einmal gerechnet; ab vier gespeicherten Snapshots wird der Speicher geleert.
	 */
	private synchronized Map<String, Plan> plans(MarketSnapshot market) {
		var plans = this.plans.get(market);
		if (plans == null) {
			// Clearing everything instead of evicting one keeps the cache at most four snapshots.
			if (this.plans.size() >= 4)
				this.plans.clear();
			// An empty market yields no plans, so no planner runs.
			plans = market.isEmpty() ? Map.of() : new Planner(market).plan();
			this.plans.put(market, plans);
		}
		return plans;
	}

	private final class Planner {

		private final MarketSnapshot market;
		private final Map<String, Double> cost = new HashMap<>();
		private final Map<String, Plan> chosen = new HashMap<>();
		private Part fuel;
		private double fuelCost = Double.NaN;

		Planner(MarketSnapshot market) {
			this.market = market;
			for (var entry : FUELS.entrySet()) {
				// Fuel cost per smelted item: a buy price of 16 for COAL gives 16 / 8 = 2.0.
				var timeCost = marketCost(entry.getKey()) / entry.getValue();
				if (!Double.isNaN(timeCost) && (Double.isNaN(fuelCost) || timeCost < fuelCost)) {
					fuelCost = timeCost;
					// The part amount is the fraction of one fuel piece per smelted item, 1/8 for
					// COAL.
					fuel = new Part(entry.getKey(), 1. / entry.getValue());
				}
			}
		}

		Map<String, Plan> plan() {
			// Each round relaxes every recipe against the costs found so far; a chain of n
			// crafting steps needs up to n rounds, capped at MAX_ROUNDS, after which costs may be
			// above the minimum.
			for (var round = 0; round < MAX_ROUNDS; round++) {
				var improved = false;
				for (var options : recipes.values())
					for (var recipe : options)
						improved |= relax(recipe);
				if (!improved)
					break;
			}
			var result = new HashMap<String, Plan>();
			// Costs alone are not enough: an item is only published if it unrolls fully to market
			// goods with a buy price.
			for (var item : chosen.keySet()) {
				var raw = rawPerItem(item, new HashSet<>());
				if (raw != null) {
					var plan = chosen.get(item);
					result.put(item, new Plan(plan.recipe(), plan.parts(), plan.fuel(), Map.copyOf(raw)));
				}
			}
			return Collections.unmodifiableMap(result);
		}

		/**
		 * Bewertet ein Rezept; liefert {@code true}, wenn es für seinen Ausgang billiger wird als das bisher beste — mit kleiner Toleranz, damit gleichwertige Kosten nicht endlos pendeln.
		 */
		private boolean relax(Recipe recipe) {
			// Items with any market price, even without a buy price, are never costed by recipe.
			if (market.price(recipe.output()).isPresent())
				return false;
			var total = 0.;
			var parts = new ArrayList<Part>(recipe.ingredients().size());
			for (var slot : recipe.ingredients()) {
				String best = null;
				var bestCost = Double.NaN;
				for (var option : slot.options()) {
					var optionCost = cost(option);
					if (!Double.isNaN(optionCost) && (best == null || optionCost < bestCost)) {
						best = option;
						bestCost = optionCost;
					}
				}
				// A slot with no priced option makes the whole recipe unusable this round; a later
				// round may succeed once that option gets a cost.
				if (best == null)
					return false;
				total += bestCost * slot.amount();
				parts.add(new Part(best, slot.amount()));
			}
			//Schmelzen kostet den Brennstoff für ein Item.
			Part usedFuel = null;
			if (recipe.kind() == Kind.SMELTING) {
				// Without any fuel that has a buy price, no smelting recipe can be costed.
				if (fuel == null)
					return false;
				total += fuelCost;
				usedFuel = fuel;
			}
			// Cost per output piece: 3 inputs worth 2.0 each plus fuel 0.25, with 4 outputs, gives
			// (6.0 + 0.25) / 4 = 1.5625.
			var perUnit = total / recipe.outputCount();
			var current = cost.getOrDefault(recipe.output(), Double.NaN);
			// Only a drop of more than one part in a billion replaces the chosen recipe, so
			// equal-cost recipes keep the first one found and the loop can stop.
			if (!Double.isNaN(current) && perUnit >= current * (1 - 1e-9))
				return false;
			cost.put(recipe.output(), perUnit);
			chosen.put(recipe.output(), new Plan(recipe, List.copyOf(parts), usedFuel, Map.of()));
			return true;
		}

		private double cost(String item) {
			return market.price(item).isPresent() ? marketCost(item) : cost.getOrDefault(item, Double.NaN);
		}

		private double marketCost(String item) {
			return market.price(item).filter(MarketSnapshot.Price::hasBuy).map(MarketSnapshot.Price::buy).orElse(Double.NaN);
		}

		/**
		 * Rollt einen Gegenstand bis auf Marktware aus; {@code null}, wenn ein Marktgegenstand keinen Kaufpreis hat, kein Rezept gewählt ist oder das Ausrollen im Kreis läuft.
		 */
		private Map<String, Double> rawPerItem(String item, Set<String> active) {
			if (market.price(item).isPresent())
				return Double.isNaN(marketCost(item)) ? null : Map.of(item, 1.);
			var plan = chosen.get(item);
			// An item already on the path means a cycle; returning null drops it rather than
			// recursing forever.
			if (plan == null || !active.add(item))
				return null;
			var result = new HashMap<String, Double>();
			var perUnit = 1. / plan.recipe().outputCount();
			for (var part : plan.parts()) {
				var sub = rawPerItem(part.material(), active);
				if (sub == null) {
					// Removed again on every exit so the same item can appear on other, non-cyclic
					// branches.
					active.remove(item);
					return null;
				}
				// Scales sub-amounts by slot amount and per-piece share: 2 planks per output of a
				// 4-output recipe, each plank 0.25 log, gives 2 × 0.25 × 0.25 = 0.125 log.
				sub.forEach((raw, amount) -> result.merge(raw, amount * part.amount() * perUnit, Double::sum));
			}
			if (plan.fuel() != null)
				result.merge(plan.fuel().material(), plan.fuel().amount() * perUnit, Double::sum);
			active.remove(item);
			return result;
		}

	}

}
