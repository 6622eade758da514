package de.alvera.preiswaechter.market;

import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.logic.MarketSnapshot;
import de.alvera.preiswaechter.logic.RecipeBook;

import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Buendelt Marktabruf und Rezepttabelle des Addons.
 */
public final class MarketData {

    private static final int TICK_INTERVAL = 20;

    private final PreiswaechterAddon addon;
    private final MarketService market;
    private final RecipeBook recipes;
    /**
     * The cache is keyed by identity, so each snapshot object is priced once. An equal copy gets
     * priced again.
     */
    private final Map<MarketSnapshot, MarketSnapshot> priced = new IdentityHashMap<>();
    private int pricedSurcharge = -1;
    private int ticks;

    /**
     * Erstellt Marktabruf und Rezepttabelle.
     *
     * @param addon Laufendes Addon.
     */
    public MarketData(final PreiswaechterAddon addon) {
        this.addon = addon;
        // The callback given here is empty, so a finished fetch triggers nothing extra.
        this.market = new MarketService(addon.logger(), () -> { });
        this.recipes = loadRecipes(addon);
    }

    /**
     * Mitgelieferte Rezepttabelle laden.
     *
     * <p>Fehlt sie, arbeiten alle Preislisten weiter, aber ohne Rezeptdaten.</p>
     *
     * @param addon Laufendes Addon.
     * @return Geladene oder leere Tabelle.
     */
    private static RecipeBook loadRecipes(final PreiswaechterAddon addon) {
        try (InputStream in = MarketData.class.getResourceAsStream("/assets/preiswaechter/rezepte.json")) {
            if (in != null) {
                return RecipeBook.load(in);
            }

            addon.logger().warn("Rezepttabelle fehlt, Rezeptpreise sind aus");
        } catch (IOException | RuntimeException exception) {
            addon.logger().error("Rezepttabelle konnte nicht gelesen werden", exception);
        }

        return RecipeBook.empty();
    }

    @Subscribe
    public void onTick(final GameTickEvent event) {
        // Nur jeder zwanzigste Tick der POST-Phase mit aktivem Server verursacht Arbeit.
        if (event.phase() != Phase.POST || ++this.ticks % TICK_INTERVAL != 0 || this.addon.activeServer() == null) {
            return;
        }

        // The minutes setting is multiplied as long, so large values do not overflow.
        this.market.tick(System.currentTimeMillis(),
                this.addon.configuration().refreshMinutes().get() * 60_000L);
    }

    /**
     * Liefert den aktuellen Marktabruf.
     *
     * @return Markt.
     */
    public MarketService market() {
        return this.market;
    }

    /**
     * Liefert die Rezepttabelle.
     *
     * @return Lookup-Tabelle.
     */
    public RecipeBook recipes() {
        return this.recipes;
    }

    /**
     * Bereitet einen gespeicherten oder frischen Marktstand mit aktuellen Rezeptpreisen auf.
     *
     * <p>Ergebnisse werden zwischengespeichert; der Zwischenspeicher wird geleert, wenn der
     * konfigurierte Aufschlag sich aendert oder vier Eintraege erreicht sind.</p>
     *
     * @param snapshot Basispreise des Bestands.
     * @return Kopie mit Rezeptpreisen fuer den konfigurierten Aufschlag.
     */
    public MarketSnapshot pricedMarket(final MarketSnapshot snapshot) {
        final int percent = this.addon.configuration().craftSurcharge().get();

        // Clearing at four entries limits the cache when the snapshot changes often. A change in
        // the surcharge makes the old recipe prices invalid.
        if (percent != this.pricedSurcharge || this.priced.size() >= 4) {
            this.priced.clear();
            this.pricedSurcharge = percent;
        }

        // The surcharge is turned into a fraction, for example 15 percent becomes 0.15.
        return this.priced.computeIfAbsent(snapshot,
                base -> this.recipes.withRecipePrices(base, percent / 100D));
    }

    /**
     * Liefert den aktuellen Live-Marktstand mit Rezeptpreisen.
     *
     * @return Markt mit Rezeptpreisen.
     */
    public MarketSnapshot pricedLiveMarket() {
        return this.pricedMarket(this.market.snapshot());
    }

    /**
     * Berechnet den Herstellungspreis eines Items aus Rohstoffen.
     *
     * @param item Gesuchtes Item.
     * @return Einzelpreis, wenn alle Rohstoffe kaufbar sind, sonst {@code null}.
     */
    public Double craftCost(final String item) {
        final MarketSnapshot snapshot = this.market.snapshot();
        final Optional<RecipeBook.Plan> plan = this.recipes.plan(snapshot, item);

        if (plan.isEmpty()) {
            return null;
        }

        double cost = 0D;

        // Ein einziger nicht kaufbarer Rohstoff beendet die Berechnung.
        for (final Map.Entry<String, Double> leaf : plan.get().rawPerItem().entrySet()) {
            final Optional<MarketSnapshot.Price> price = snapshot.price(leaf.getKey());

            if (price.isEmpty() || !price.get().hasBuy()) {
                return null;
            }

            // Each raw material costs its amount per item times its buy price. A plan with no raw
            // materials costs 0.
            cost += leaf.getValue() * price.get().buy();
        }

        return cost;
    }
}
