package de.alvera.preiswaechter.bk;

import de.alvera.preiswaechter.bk.api.Card;
import de.alvera.preiswaechter.bk.api.CardApiClient;
import de.alvera.preiswaechter.bk.api.CardQuery;
import de.alvera.preiswaechter.bk.api.PartnerShop;
import de.alvera.preiswaechter.bk.api.PartnerShopApiClient;
import de.alvera.preiswaechter.bk.api.PartnerShopQuery;
import de.alvera.preiswaechter.bk.teleport.ShopTeleportValidator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Datenbestand des Karten-Anteils: alle Karten und Partner-Shops der BK-API, einmal geladen und
 * für die Browser-Oberfläche vorgerechnet (gefiltert, sortiert, Kategorien- und CB-Listen).
 */
public final class BkCatalog {
	/** Sortierung der Karten-Auswahl. */
	public enum Sort {
		NEWEST("Neueste"),
		POPULAR("Beliebt"),
		NAME("Name"),
		PRICE("Preis");

		private final String label;

		Sort(String label) {
			this.label = label;
		}

		public String label() {
			return this.label;
		}
	}

	/** Nach so langer Zeit lädt ensureLoaded den Bestand neu. */
	private static final long FRESH_MS = 30L * 60L * 1000L;
	/** Einträge je Seite einer API-Abfrage. */
	private static final int PAGE = 50;
	/** Höchstzahl geladener Kartenseiten. */
	private static final int MOST_PAGES = 60;

	private static final CardApiClient CARDS = new CardApiClient();
	private static final PartnerShopApiClient SHOPS = new PartnerShopApiClient();

	/**
	 * Lists and map are replaced as a whole and never changed in place, so readers can use them
	 * without locking.
	 */
	private static volatile List<Card> cards = List.of();
	private static volatile List<PartnerShop> shops = List.of();
	private static volatile Map<String, Card> byName = Map.of();
	private static volatile boolean loadingCards;
	private static volatile boolean loadingShops;
	private static volatile long cardsAt;
	private static volatile long shopsAt;
	private static volatile String error;
	private static volatile int revision;

	private BkCatalog() {
	}

	/** Lädt beim ersten Mal -- und danach, wenn der Bestand alt geworden ist. */
	public static void ensureLoaded() {
		long now = System.currentTimeMillis();
		// The loading flags are checked and set under the same lock, so two calls cannot both
		// start a load. cardsAt starts at 0, so the first call always loads.
		synchronized (BkCatalog.class) {
			if (!loadingCards && now - cardsAt > FRESH_MS) {
				loadingCards = true;
				// The page chain runs through response callbacks. All pages add to the same
				// gathered list, which is published only at the end.
				loadCards(1, new ArrayList<>());
			}
			if (!loadingShops && now - shopsAt > FRESH_MS) {
				loadingShops = true;
				loadShops();
			}
		}
	}

	/** Lädt Seite für Seite, bis alle geliefert sind oder die Höchstzahl erreicht ist. */
	private static void loadCards(int page, List<Card> gathered) {
		CARDS.query(new CardQuery("", "", "", "newest", page, PAGE), response -> {
			gathered.addAll(response.cardsOrEmpty());
			// Stops at the reported page count, at the cap, or at the first empty page, whichever
			// comes first.
			if (page < Math.min(MOST_PAGES, response.totalPages) && !response.cardsOrEmpty().isEmpty()) {
				loadCards(page + 1, gathered);
			} else {
				cardsLoaded(gathered);
			}
		}, throwable -> {
			synchronized (BkCatalog.class) {
				loadingCards = false;
				//Alte Daten behalten; neuer Versuch frühestens nach einer Minute.
				cardsAt = System.currentTimeMillis() - FRESH_MS + 60_000L;
				error = "Die BK-Datenbank ist gerade nicht erreichbar.";
				revision++;
			}
		});
	}

	private static void cardsLoaded(List<Card> gathered) {
		Map<String, Card> index = new HashMap<>();
		for (Card card : gathered) {
			String key = nameKey(card.name);
			if (!key.isEmpty()) {
				// The first card for a name wins. Cards arrive newest first, so the newest card
				// holds the name.
				index.putIfAbsent(key, card);
			}
		}
		synchronized (BkCatalog.class) {
			// Stores copies, so later changes to gathered do not reach readers.
			cards = List.copyOf(gathered);
			byName = Map.copyOf(index);
			cardsAt = System.currentTimeMillis();
			loadingCards = false;
			error = null;
			revision++;
		}
	}

	private static void loadShops() {
		// Only the first page of up to 50 shops is loaded. Shops have no error message, unlike
		// cards.
		SHOPS.queryStandalone(new PartnerShopQuery("", "", "", false, "name", 1, PAGE), response -> {
			synchronized (BkCatalog.class) {
				shops = List.copyOf(response.shopsOrEmpty());
				shopsAt = System.currentTimeMillis();
				loadingShops = false;
				revision++;
			}
		}, throwable -> {
			synchronized (BkCatalog.class) {
				loadingShops = false;
				// Same retry-after-one-minute rule as for cards.
				shopsAt = System.currentTimeMillis() - FRESH_MS + 60_000L;
				revision++;
			}
		});
	}

	/** Zählt mit, sooft sich der Datenbestand geändert hat. */
	public static int revision() {
		return revision;
	}

	/**
	 * True only while the first load runs. A reload over existing cards does not count.
	 */
	public static boolean loading() {
		return loadingCards && cards.isEmpty();
	}

	/** Meldung des letzten gescheiterten Kartenladens -- null nach einem erfolgreichen. */
	public static String error() {
		return error;
	}

	public static List<Card> cards() {
		return cards;
	}

	public static List<PartnerShop> shops() {
		return shops;
	}

	/** Die Karte zu einem Namen, ohne Rücksicht auf Farbcodes, Leerräume und Groß-/Kleinschreibung. */
	public static Card byName(String scannedName) {
		// Example: "&aFoo  Bar " and "foo bar" give the same key.
		return byName.get(nameKey(scannedName));
	}

	/** Die Karte mit dieser API-Id, oder null. */
	public static Card byId(String id) {
		// Linear scan over all cards. Returns null for a null id, because equals(null) is false.
		for (Card card : cards) {
			if (card.id != null && card.id.equals(id)) {
				return card;
			}
		}
		return null;
	}

	public static PartnerShop shopById(String id) {
		for (PartnerShop shop : shops) {
			if (shop.id != null && shop.id.equals(id)) {
				return shop;
			}
		}
		return null;
	}

	/** Name ohne Farbcodes, getrimmt, Leerräume zusammengefasst, kleingeschrieben für Index und Vergleich. */
	static String nameKey(String name) {
		if (name == null) {
			return "";
		}
		// Strips colour and format codes with & or §, then trims, collapses whitespace and
		// lowercases. Null gives "".
		return name.replaceAll("(?i)[&§][0-9a-fk-or]", "").trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	/** Kategorien des Bestands, die häufigste zuerst. */
	public static List<String> categories() {
		Map<String, Integer> count = new HashMap<>();
		Map<String, Map<String, Integer>> surfaceCount = new HashMap<>();
		for (Card card : cards) {
			if (!card.hasCategory()) {
				continue;
			}
			String surface = card.category.trim().replaceAll("\\s+", " ");
			String key = surface.toLowerCase(Locale.ROOT);
			//Schreibweisen derselben Kategorie zählen zusammen; angezeigt wird die häufigste Schreibweise.
			count.merge(key, 1, Integer::sum);
			surfaceCount.computeIfAbsent(key, unused -> new HashMap<>()).merge(surface, 1, Integer::sum);
		}
		List<String> result = new ArrayList<>(count.keySet());
		// Most cards first. Equal counts are ordered by lowercase key, so the order is stable
		// between calls.
		result.sort(Comparator.comparing((String key) -> -count.get(key)).thenComparing(key -> key));
		List<String> surfaces = new ArrayList<>();
		for (String key : result) {
			surfaces.add(surfaceCount.get(key).entrySet().stream()
					//Bei Gleichstand gewinnt die alphabetisch erste Schreibweise.
					.max(Map.Entry.<String, Integer>comparingByValue().thenComparing(Map.Entry.<String, Integer>comparingByKey(Comparator.reverseOrder())))
					.orElseThrow().getKey());
		}
		return surfaces;
	}

	/**
	 * Die Karten, die Suche, Kategorie und CB treffen, in der gewählten Sortierung.
	 *
	 * @param search freie Suche über Name, Verkäufer, Ersteller, Serie, Shop, Beschreibung und Kategorie
	 * @param category exact category ("" for all)
	 * @param cb citybuild ("" for all)
	 */
	public static List<Card> find(String search, String category, String cb, Sort sort) {
		String needle = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
		List<Card> found = new ArrayList<>();
		for (Card card : cards) {
			// category and cb must not be null. "" means no filter. The category is compared with
			// whitespace collapsed and case ignored, as categories() produces it.
			if (!category.isEmpty()
					&& (card.category == null
						|| !card.category.trim().replaceAll("\\s+", " ").equalsIgnoreCase(category))) {
				continue;
			}
			if (!cb.isEmpty() && !cb.equalsIgnoreCase(cbOf(card))) {
				continue;
			}
			if (!needle.isEmpty() && !matches(card, needle)) {
				continue;
			}
			found.add(card);
		}
		Comparator<Card> order;
		switch (sort) {
			// A missing teleport count counts as 0, most teleports first.
			case POPULAR -> order = Comparator.<Card>comparingInt(card ->
					card.teleportCount == null ? 0 : card.teleportCount.intValue()).reversed();
			case NAME -> order = Comparator.comparing((Card card) -> nameKey(card.displayName()));
			// A missing price sorts after every real price.
			case PRICE -> order = Comparator.<Card>comparingDouble(card ->
					card.price == null ? Double.MAX_VALUE : card.price.doubleValue());
			// Every pair compares equal, so the stable sort keeps the load order.
			default -> order = (left, right) -> 0;
		}
		//Die Karten kommen nach "newest" geladen; die Sortierung ist stabil, "Neueste" behält diese Reihenfolge.
		found.sort(order);
		return found;
	}

	private static boolean matches(Card card, String needle) {
		for (String haystack : new String[] {
				card.name, card.seller, card.creator, card.series, card.shop, card.description, card.category}) {
			if (haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Der normierte CB der Karte ("CB12") -- oder "", wenn er fehlt oder nicht erlaubt ist.
	 */
	public static String cbOf(Card card) {
		//Die API schreibt "CB18", "18" oder "CB 18"; hier gilt durchgehend "CB18".
		String cb = card.cb == null ? "" : card.cb.replace(" ", "");
		// Only a bare number gets the prefix, e.g. "18" becomes "CB18"; "CB 18" has already lost
		// its space.
		if (cb.matches("\\d+")) {
			cb = "CB" + cb;
		}
		String normalized = ShopTeleportValidator.normalizeCitybuild(cb);
		// A citybuild that is not allowed gives "", and find() and cbs() treat that as having
		// none.
		return ShopTeleportValidator.isAllowedCitybuild(normalized) ? normalized : "";
	}

	/** Alle CBs des Bestands, nach Nummer sortiert. */
	public static List<String> cbs() {
		TreeSet<Integer> numbers = new TreeSet<>();
		for (Card card : cards) {
			String cb = cbOf(card);
			if (!cb.isEmpty()) {
				// Parses everything after the first two characters as the number, e.g. "CB18"
				// gives 18. Sorting by number puts CB2 before CB10.
				numbers.add(Integer.parseInt(cb.substring(2)));
			}
		}
		List<String> result = new ArrayList<>();
		for (int number : numbers) {
			result.add("CB" + number);
		}
		return result;
	}

	/** Partner shop filtering via Name, Beschreibung and category, verified first. */
	public static List<PartnerShop> findShops(String search) {
		String needle = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
		List<PartnerShop> found = new ArrayList<>();
		for (PartnerShop shop : shops) {
			if (needle.isEmpty()
					|| contains(shop.name, needle)
					|| contains(shop.description, needle)
					|| contains(shop.category, needle)) {
				found.add(shop);
			}
		}
		// Verified shops first, then by normalised name.
		found.sort(Comparator.<PartnerShop>comparingInt(shop -> shop.verified ? 0 : 1)
				.thenComparing(shop -> nameKey(shop.name)));
		return found;
	}

	private static boolean contains(String haystack, String needle) {
		return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
	}

	/** Setzt feste Kartendaten, ohne eine Netzabfrage zu starten. */
	static void use(List<Card> knownCards) {
		// Goes through the same path as a successful load: it replaces cards and index, clears the
		// error, bumps the revision and restarts the freshness timer.
		cardsLoaded(knownCards);
	}
}
