package de.alvera.preiswaechter.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.alvera.labyshim.util.logging.Logging;
import de.alvera.preiswaechter.logic.MarketSnapshot;
import de.alvera.preiswaechter.logic.TradePrices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * Haelt die Preislage eines Preistages fest.
 *
 * <p>Handelspreise eines Items gelten ab dem ersten Treffer unveraendert fuer den restlichen Tag.
 * Ein allgemeiner API-Preis des neuen Tages wird sofort uebernommen, wenn noch kein Tagesstand
 * vorliegt oder dies ausdruecklich erlaubt ist, sonst erst nach einer Karenzfrist von zehn Minuten.</p>
 */
public final class DailyPrices {

    private static final long SAVE_DELAY_MS = 5_000L;

    /** Karenzfrist bis zum Uebernehmen des neuen Tages aus dem allgemeinen API. */
    static final long WAIT_FOR_TRADES_MS = 10L * 60_000L;

    private static final Gson GSON = new GsonBuilder().create();

    private final Path file;
    private final Logging logger;
    private final ZoneId zone;

    private String day;
    private MarketSnapshot market;
    private final Map<String, Double> trades = new HashMap<>();
    private int revision;

    /** Beginn der Karenzfrist; 0 bedeutet, dass nicht gewartet wird. */
    private long waitingSince;
    private boolean dirty;
    private long dirtySince;

    /**
     * Erstellt den Tagesbestand fuer einen Server.
     *
     * @param file Speicherdatei.
     * @param logger Diagnoseausgang.
     * @param zone Zeitzone, in der der Tagesumbruch gemessen wird.
     */
    public DailyPrices(final Path file, final Logging logger, final ZoneId zone) {
        this.file = file;
        this.logger = logger;
        this.zone = zone;
    }

    /**
     * @param now Jetztzeit.
     * @param cut Stunden nach Mitternacht, ab denen der neue Preistag gilt.
     * @return Datum des aktuell geltenden Preistages im ISO-Format.
     */
    public String priceDay(final long now, final int cut) {
        // Shifting back by cut hours means that before the cut hour the previous calendar day
        // still counts. Example: with cut 6, 05:00 on the 2nd belongs to the 1st.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(now), this.zone)
                .minusHours(cut)
                .toLocalDate()
                .toString();
    }

    /** {@code true}, wenn fuer den aktuellen Preistag noch kein Stand uebernommen wurde. */
    public boolean waitsForToday(final long now, final int cut) {
        return !this.priceDay(now, cut).equals(this.day);
    }

    /**
     * Uebernimmt den allgemeinen Preis, wenn er frisch vom heutigen Preistag stammt und
     * entweder noch kein Stand vorliegt, die sofortige Uebernahme erlaubt ist oder die Karenzfrist
     * verstrichen ist.
     *
     * @param live Aktuell abgerufener allgemeiner Marktpreis.
     * @param now Jetztzeit.
     * @param cut Tagesumbruch in Stunden.
     * @param tradeDay {@code true}, wenn ohne Karenzfrist uebernommen werden darf.
     * @return Zu verwendender tageseigener Marktpreis.
     */
    public MarketSnapshot market(final MarketSnapshot live, final long now, final int cut,
            final boolean tradeDay) {
        final String today = this.priceDay(now, cut);

        // A day that has already been adopted is only touched again below, to add missing items.
        if (!today.equals(this.day) || this.market == null) {
            final String snapshotDay = this.priceDay(live.fetchedAt(), cut);

            // Nur ein Abruf vom heutigen Preistag darf den Tagesstand ersetzen.
            if (!live.isEmpty() && snapshotDay.equals(today)) {
                if (this.market == null) {
                    this.adopt(live, today, now);
                } else if (tradeDay) {
                    this.adopt(live, today, now);
                } else if (!this.waits(now)) {
                    this.adopt(live, today, now);
                }
            }
        }

        if (this.market == null) {
            return live;
        }

        // Im Tagesstand fehlende Items werden aus dem aktuellen Abruf ergaenzt; vorhandene Preise
        // bleiben bis zum naechsten Preistag unveraendert.
        if (!live.isEmpty() && !this.market.prices().keySet().containsAll(live.prices().keySet())) {
            // The existing daily prices win over the live values through putAll. The daily state's
            // timestamp is kept.
            final Map<String, MarketSnapshot.Price> prices = new HashMap<>(live.prices());
            prices.putAll(this.market.prices());

            this.market = new MarketSnapshot(prices, this.market.fetchedAt());
            this.changed(now);
        }

        return this.market;
    }

    private void adopt(final MarketSnapshot snapshot, final String today, final long now) {
        this.day = today;
        this.market = snapshot;
        this.trades.clear();
        // Adopting always ends the grace period, so the next day starts waiting again from
        // scratch.
        this.waitingSince = 0L;
        this.changed(now);
    }

    private boolean waits(final long now) {
        if (this.waitingSince == 0L) {
            this.waitingSince = now;
        }

        return now - this.waitingSince < WAIT_FOR_TRADES_MS;
    }

    /**
     * Ersetzt abgerufene Handelspreise durch ihren einmal je Item gesicherten Tageswert.
     *
     * @param live Aktueller Live-TradePrices-Bestand.
     * @param now Jetztzeit.
     * @return Eingefrorene Berechnungsgrundlage.
     */
    public TradePrices trades(final TradePrices live, final long now) {
        // The returned view reads and writes this.trades on every call. The first price that is
        // not NaN for an item stays fixed for the rest of the day.
        return item -> {
            final Double held = this.trades.get(item);

            if (held != null) {
                return held;
            }

            final double livePrice = live.averagePrice(item);

            // Fehlende Preise nicht festhalten; ein spaeterer Handel darf noch helfen.
            if (!Double.isNaN(livePrice) && this.day != null) {
                this.trades.put(item, livePrice);
                this.changed(now);
            }

            return livePrice;
        };
    }

    /** Zeigt an, dass ein allgemeiner Marktpreis noch zurueckgehalten wird. */
    public boolean waiting() {
        return this.waitingSince != 0L;
    }

    /**
     * @param now Jetztzeit.
     * @return {@code true}, wenn die Karenzfrist abgelaufen ist.
     */
    public boolean waitOver(final long now) {
        return this.waitingSince != 0L && now - this.waitingSince >= WAIT_FOR_TRADES_MS;
    }

    /** @return Abrufzeitpunkt des uebernommenen allgemeinen Marktpreises. */
    public long takenAt() {
        return this.market == null ? 0L : this.market.fetchedAt();
    }

    /** Zaehlt jede Aenderung am Tagesstand. */
    public int revision() {
        return this.revision;
    }

    private void changed(final long now) {
        this.revision++;

        if (!this.dirty) {
            this.dirty = true;
            // dirtySince keeps the time of the first change that has not been saved, so a steady
            // stream of changes cannot keep pushing the save back.
            this.dirtySince = now;
        }
    }

    /** Liest den letzten Tagesstand; unvollstaendige Dateien werden ignoriert. */
    public void load() {
        if (!Files.isRegularFile(this.file)) {
            return;
        }

        try {
            final Stored stored = GSON.fromJson(Files.readString(this.file, StandardCharsets.UTF_8),
                    Stored.class);

            if (stored == null || stored.day == null || stored.market == null) {
                return;
            }

            final Map<String, MarketSnapshot.Price> prices = new HashMap<>();
            stored.market.forEach((item, row) -> {
                // Rows that are not exactly [buy, sell] are skipped. The -1 stored for a missing
                // price is read back as NaN.
                if (row != null && row.length == 2) {
                    prices.put(item, new MarketSnapshot.Price(item,
                            row[0] == -1D ? Double.NaN : row[0],
                            row[1] == -1D ? Double.NaN : row[1]));
                }
            });

            this.day = stored.day;
            this.market = new MarketSnapshot(prices, stored.takenAt);
            this.trades.clear();

            if (stored.trades != null) {
                this.trades.putAll(stored.trades);
            }

            this.revision++;
        } catch (final IOException | JsonParseException exception) {
            this.logger.error("Tagespreise konnten nicht gelesen werden: " + this.file, exception);
        }
    }

    /**
     * Speichert Aenderungen nach kurzer Pufferfrist gebuendelt.
     *
     * @param now Jetztzeit.
     */
    public void saveIfDue(final long now) {
        if (this.dirty && now - this.dirtySince >= SAVE_DELAY_MS) {
            this.save();
        }
    }

    /** Schreibt den geaenderten Tagesstand ueber eine Temporaerdatei. */
    public void save() {
        // Without a market there is nothing to save, and the dirty flag stays set.
        if (!this.dirty || this.market == null) {
            return;
        }

        final Stored stored = new Stored();
        stored.day = this.day;
        stored.takenAt = this.market.fetchedAt();
        stored.market = new HashMap<>();
        this.market.prices().forEach((item, price) -> stored.market.put(item, new double[] {
                Double.isNaN(price.buy()) ? -1D : price.buy(),
                Double.isNaN(price.sell()) ? -1D : price.sell()
        }));
        stored.trades = new HashMap<>(this.trades);

        try {
            Files.createDirectories(this.file.getParent());

            final Path temporary = this.file.resolveSibling(this.file.getFileName() + ".tmp");

            Files.writeString(temporary, GSON.toJson(stored), StandardCharsets.UTF_8);
            // On file systems without an atomic move this throws, and dirty stays set so the save
            // is tried again later.
            Files.move(temporary, this.file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            this.dirty = false;
        } catch (final IOException exception) {
            this.logger.error("Tagespreise konnten nicht gespeichert werden: " + this.file, exception);
        }
    }

    private static final class Stored {
        String day;
        long takenAt;
        Map<String, double[]> market;
        Map<String, Double> trades;
    }
}
