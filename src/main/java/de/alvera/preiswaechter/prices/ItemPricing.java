package de.alvera.preiswaechter.prices;

import de.alvera.labyshim.client.world.item.ItemEnchantment;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.items.ItemFacts;
import de.alvera.preiswaechter.logic.MarketSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The single place where an item resolves to prices: {@link #info} for the tooltips,
 * {@link #sellMark} for the slot overlay, {@link #value} for inventory and shulker evaluations.
 */
public final class ItemPricing {

    // Auctions and shard rates every ten minutes, the ABC prices hourly.
    private static final long AUCTIONS_EVERY_MS = 10 * 60_000L;
    /**
     * Shard rates are refreshed on the same ten-minute interval as the auctions.
     */
    private static final long SHARDS_EVERY_MS = 10 * 60_000L;
    private static final long ABC_EVERY_MS = 60 * 60_000L;

    /** The price server host (override with {@code -Dchronokit.mimis=<url>}). */
    private static final String SERVER = System.getProperty("chronokit.mimis", "https://prices.example");

    private final PreiswaechterAddon addon;
    private final ItemFacts facts;
    private final de.alvera.preiswaechter.market.ApiFeed<AuctionIndex> auctions;
    private final de.alvera.preiswaechter.market.ApiFeed<ShardRates> shards;
    private final de.alvera.preiswaechter.market.ApiFeed<AbcPrices> abc;

    /** No mark: no sell price on the market, or a named item. */
    public static final int SELL_NONE = 0;
    /** The market pays at least as much as the own shop (fee deducted). */
    public static final int SELL_MARKET = 1;
    /** The own shop pays more than the market, with the shop fee deducted. */
    public static final int SELL_SHOP = 2;

    /**
     * @param buy    market buy price, {@code NaN} when it is missing
     * @param sell   market sell price, {@code NaN} when it is missing
     * @param recipe craft cost when there is no market buy price (otherwise {@code null})
     * @param shop   prices of the own shop, once per side ({@link ShopPrice})
     * @param maxStack the item's maximum stack size
     */
    public record Info(String material, double buy, double sell, Double recipe,
                       AbcPrices.Price abc, ShopPrice shop, AuctionIndex.Offers auction,
                       ShardRates.Rate shards, int maxStack) {

        /** Market price data exists at all for this item. */
        public boolean hasMarket() {
            // True when at least one side is known; both NaN means the market has no data for the
            // item.
            return !Double.isNaN(buy) || !Double.isNaN(sell);
        }
    }

    /** The own shop's prices as resolved for one item, each side only if the store actually trades it. */
    public record ShopPrice(Double buy, Double sell) {}

    /**
     * A container's content value. {@code sell} sums the sell prices (falling back to buy),
     * {@code buy} sums the buy prices (falling back to sell). {@code items} counts all items,
     * {@code unpriced} those without any price.
     */
    public record Value(double sell, double buy, int items, int unpriced) {
        /**
         * All zero: no items, no prices.
         */
        public static final Value NONE = new Value(0, 0, 0, 0);
    }

    public ItemPricing(PreiswaechterAddon addon, ItemFacts facts) {
        this.addon = addon;
        this.facts = facts;
        this.auctions = new de.alvera.preiswaechter.market.ApiFeed<>("Auktionen",
                System.getProperty("chronokit.market", "https://api.opsucht.net") + "/auctions/active",
                AUCTIONS_EVERY_MS, AuctionIndex.EMPTY, AuctionIndex::parse, addon.logger());
        this.shards = new de.alvera.preiswaechter.market.ApiFeed<>("Shardkurse",
                System.getProperty("chronokit.market", "https://api.opsucht.net") + "/merchant/rates",
                SHARDS_EVERY_MS, ShardRates.EMPTY, ShardRates::parse, addon.logger());
        this.abc = new de.alvera.preiswaechter.market.ApiFeed<>("SW-ABC-Preise",
                SERVER + "/api/abc",
                ABC_EVERY_MS, AbcPrices.EMPTY, AbcPrices::parse, addon.logger());
    }

    public ItemFacts facts() {
        return facts;
    }

    @Subscribe
    public void onTick(GameTickEvent event) {
        // Only the POST phase is handled, so the feeds tick once per game tick rather than once
        // per phase.
        if (event.phase() == Phase.POST) {
            tick(System.currentTimeMillis());
        }
    }

    /** Refreshes the enabled auction, shard and ABC feeds while connected to a server. */
    public void tick(long now) {
        // Without an active server no feed is ticked, so nothing is fetched while disconnected.
        if (addon.activeServer() == null) {
            return;
        }
        if (addon.configuration().tooltipAuction().get()) {
            auctions.tick(now);
        }
        // The shard feed is needed by both the tooltip and the HUD, so either setting keeps it
        // ticking.
        if (addon.configuration().tooltipShards().get() || addon.configuration().showShardHud().get()) {
            shards.tick(now);
        }
        if (addon.configuration().tooltipAbc().get()) {
            abc.tick(now);
        }
    }

    /** The buy and sell prices from {@code /api/abc}. */
    public AbcPrices abcPrices() {
        return abc.value();
    }

    /** Feeds a response body to the parser and offers the result to the ABC feed. */
    public void devAbc(String json) {
        abc.offer(AbcPrices.parse(json));
    }

    public ShardRates shardRates() {
        return shards.value();
    }

    /** Requests a refresh and ticks the shard feed right away. */
    public void refreshShardsSoon() {
        // The tick right after refreshNow() lets the refresh start now instead of on the next game
        // tick.
        shards.refreshNow();
        shards.tick(System.currentTimeMillis());
    }

    /** When the shard rate table was last fetched. */
    public long shardRatesAt() {
        return shards.fetchedAt();
    }

    public String material(ItemStack stack) {
        return facts.id(stack).toUpperCase(Locale.ROOT);
    }

    /** All prices known for an item: market, craft cost, ABC, own shop, auctions and shard rates. */
    public Info info(ItemStack stack) {
        String material = material(stack);
        // A custom name switches off the market, craft, ABC and shop lookups below; only the
        // auction and shard lookups use the name.
        String name = facts.customName(stack); // non-null means special item
        // Named items never fall back to the normal item prices.
        var snapshot = addon.marketData().market().snapshot();
        double buy = Double.NaN, sell = Double.NaN;
        if (name == null) {
            Optional<MarketSnapshot.Price> price = snapshot.price(material);
            if (price.isPresent()) {
                buy = price.get().hasBuy() ? price.get().buy() : Double.NaN;
                sell = price.get().hasSell() ? price.get().sell() : Double.NaN;
            }
        }
        // The craft cost only when the market has no buy price for the item.
        Double recipe = name == null && Double.isNaN(buy) ? addon.marketData().craftCost(material) : null;
        AbcPrices.Price abcPrice = name == null ? abc.value().price(material) : null;
        ShopPrice shopPrice = name == null ? shop(material) : null;
        // Shulker boxes get no auction lookup.
        AuctionIndex.Offers auction = material.endsWith("SHULKER_BOX") ? null
                : auctions.value().offers(material, name,
                        // Only enchanted books are distinguished by their enchantments.
                        material.equals("ENCHANTED_BOOK") ? enchantments(stack) : null);
        // Shards are looked up by material and, for special items, by the name, same as with the auctions.
        ShardRates.Rate shard = shards.value().rate(material, name);
        return new Info(material, buy, sell, recipe, abcPrice, shopPrice, auction, shard, facts.maxStackSize(stack));
    }

    /** The own shop's prices for one item, as the store lists it. */
    private ShopPrice shop(String material) {
        ShopLink shop = addon.shop();
        return shop == null ? null : shop.ownPrice(material);
    }

    /** Overlay cache: sell mark per item type, cleared once per second. */
    private final Map<String, Integer> sellMarks = new HashMap<>();
    private long sellMarksAt;

    public int sellMark(ItemStack stack) {
        if (stack == null || stack.isAir() || facts.customName(stack) != null) {
            return SELL_NONE;
        }
        long now = System.currentTimeMillis();
        // The whole cache is dropped at most once per second, so changed market prices or the shop
        // fee show up in the overlay within about a second.
        if (now - sellMarksAt > 1000) {
            sellMarks.clear();
            sellMarksAt = now;
        }
        // Cached per material; named items returned early above, so a custom name never changes a
        // cached mark.
        return sellMarks.computeIfAbsent(material(stack), m -> {
            var market = addon.marketData().market().snapshot().price(m);
            if (market.isEmpty() || !market.get().hasSell()) {
                return SELL_NONE;
            }
            var shop = shop(m);
            // The fee setting is a percentage: with 5, a shop buy price of 100 counts as 95
            // against the market sell price.
            double fee = addon.configuration().shopFee().get() / 100.0;
            // A tie goes to the market; the shop wins only when it pays strictly more after the
            // fee.
            return shop != null && shop.buy() != null && shop.buy() * (1 - fee) > market.get().sell()
                    ? SELL_SHOP : SELL_MARKET;
        });
    }

    /**
     * Aggregated value of a container's content. Nested container contents are added per stack,
     * and the container's own market price on top. Named items get no market price.
     */
    public Value value(Iterable<ItemStack> items) {
        var market = addon.marketData().pricedLiveMarket();
        double sell = 0, buy = 0;
        int count = 0, unpriced = 0;
        for (var stack : items) {
            if (stack == null || stack.isAir() || stack.getSize() <= 0) {
                continue;
            }
            int size = stack.getSize();
            // Counts every stack, priced or not, including containers; the items inside containers
            // are not added to this count.
            count += size;
            // Container items carry their content inline: the content counts per container,
            // the container's own price is added as well.
            var contents = facts.contents(stack);
            if (!contents.isEmpty()) {
                // Recurses into the contents, so containers nested inside containers are valued
                // too.
                var inner = value(contents);
                // The inner value is multiplied by the stack size: two identical filled boxes add
                // their contents twice.
                sell += inner.sell() * size;
                buy += inner.buy() * size;
                unpriced += inner.unpriced() * size;
            }
            Optional<MarketSnapshot.Price> price = facts.customName(stack) == null ? market.price(material(stack)) : Optional.empty();
            if (price.isEmpty() || (!price.get().hasSell() && !price.get().hasBuy())) {
                // An unpriced container with contents is not counted as unpriced itself; its
                // content value has already been added.
                if (contents.isEmpty()) {
                    unpriced += size;
                }
                continue;
            }
            // Each side falls back to the other, so an item with only a buy price adds that price
            // to both totals.
            sell += (price.get().hasSell() ? price.get().sell() : price.get().buy()) * size;
            buy += (price.get().hasBuy() ? price.get().buy() : price.get().sell()) * size;
        }
        return new Value(sell, buy, count, unpriced);
    }

    /**
     * A book's stored enchantments as a canonical string ("sharpness=5,unbreaking=3"), sorted by
     * enchantment name so it matches the keys built from the auction data, or {@code null} when it has none.
     */
    private static String enchantments(ItemStack stack) {
        List<ItemEnchantment> enchantments = stack.getStoredEnchantmentEntries();
        // A null or empty list gives null rather than an empty string, so the auction lookup uses
        // the plain material key.
        if (enchantments == null || enchantments.isEmpty()) {
            return null;
        }
        Map<String, Integer> levels = new TreeMap<>();
        for (ItemEnchantment enchantment : enchantments) {
            // The id path has no namespace prefix, matching the names the auction parser keeps
            // after the colon.
            levels.put(enchantment.id().getPath(), enchantment.level());
        }
        return AuctionIndex.enchantments(levels);
    }
}
