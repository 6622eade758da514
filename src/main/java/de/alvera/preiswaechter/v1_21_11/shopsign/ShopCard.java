/*
 * Gives a shop sign editor a side card for building a shop sign: a kind (B, S or both), an amount,
 * an item picked from the chest or the player's inventory, and buy and sell prices. Each price is
 * either typed by the player or derived from a per-unit guideline looked up for the chosen item,
 * times the amount, shifted by a percentage. Widgets are created in build, and on every frame the
 * panel's render first syncs suggestions into the price fields and then draws the labels,
 * guideline, profit, a sign preview and the draft's problems. Eintragen hands the draft's lines to
 * the writer callback, and closed starts the bubble at the sign if anything was written. A static
 * reference to the open card lets offsetOf shift the sign's centre for the matching screen.
 */
package de.alvera.preiswaechter.v1_21_11.shopsign;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.logic.MarketSnapshot;
import de.alvera.preiswaechter.logic.PriceLine;
import de.alvera.preiswaechter.sign.ShopSignDraft;
import de.alvera.preiswaechter.ui.Look;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.FullInventoryHint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_11907;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1822;
import net.minecraft.class_2338;
import net.minecraft.class_2383;
import net.minecraft.class_2508;
import net.minecraft.class_2551;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import net.minecraft.class_7713;
import net.minecraft.class_7715;
import net.minecraft.class_7919;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Holds one card per opened sign; build must run before draw, relayout, sync or the focus helpers,
 * because they read the boxes and the layout array it fills.
 */
public final class ShopCard {

    /**
     * Card size, padding, label column, sign strip width and the gap between the strip and the
     * card; build lays the strip and the card side by side, 104 + 12 + 176 = 292 px wide in total.
     */
    private static final int W = 176;
    private static final int H = 224;
    private static final int PAD = 6;
    private static final int LABEL = 32;
    private static final int SIGN_W = 104;
    private static final int GAP = 12;
    /** Breite der Schild-Vorschau. */
    private static final int PLATE_W = 92;
    /**
     * Caps the item chips: at a stride of 21 px, six chips need 126 px, which fits the 132 px
     * field column.
     */
    private static final int MAX_CANDIDATES = 6;

    private static final int BACK = 0xF2141922;
    private static final int BORDER = 0xFF45526B;
    private static final int TITLE = 0xFFFFC83D;
    private static final int TEXT = 0xFFE4E7EE;
    private static final int DIM = 0xFF8C94A5;
    private static final int ERROR = 0xFFFF6B6B;
    private static final int WARNING = 0xFFFFC83D;
    private static final int OK = 0xFF3DDC84;

    /** Ein Item, das aufs Schild kann, und woher es stammt. */
    private record Candidate(class_1799 stack, String material, boolean named, String source) {
        /**
         * Uses the stack's display text as the chip label and tooltip.
         */
        String name() {
            return stack.method_7964().getString();
        }
    }

    private final class_437 screen;
    private final class_2625 sign;
    private final class_2338 attach;
    private final Consumer<String[]> writer;
    private final PreiswaechterConfig config;
    private final class_327 font;

    /**
     * Filled once in the constructor and never changed afterwards, so chip indices and selected
     * stay valid while the card is open.
     */
    private final List<Candidate> candidates = new ArrayList<>();
    private ShopSignDraft.Kind kind;
    private int amount;
    private int adjust;
    /** Null: es gilt der Richtwert. */
    private Double manualBuy;
    /**
     * Like manualBuy, null means the suggestion applies; a NaN value means the field was cleared
     * by hand.
     */
    private Double manualSell;
    /**
     * Holds the index into candidates, or -1 for no item, which turns off the guideline, the
     * bubble item and any suggestion.
     */
    private int selected = -1;

    /** Nach {@link #write} wahr, bis sich etwas ändert. */
    private boolean wrote;
    /** Nach einem Eintragen: beim Schließen startet die Blase am Schild. */
    private boolean armed;
    private int cx;
    private int x0;
    private int y0;
    private class_342 amountBox;
    private class_342 buyBox;
    private class_342 sellBox;
    private class_4185 writeButton;
    private class_4185 centreAdjust;
    /**
     * Set while the code itself writes into a text box, so the change listeners ignore that write;
     * without it, a suggestion written by sync would be taken as a typed price and freeze the
     * field.
     */
    private boolean updating;
    /** Der zuletzt ins Feld geschriebene Vorschlag. */
    private String syncedBuy = "\0";
    /**
     * "\0" marks nothing synced, so the next sync writes the current suggestion even if it equals
     * what was last written.
     */
    private String syncedSell = "\0";
    /**
     * Cache for unit(): the material looked up, when, and the result, which may be null.
     */
    private String cachedMaterial;
    private long cachedAt;
    private double[] cachedUnit;
    /** Die gerade offene Karte; {@link #offsetOf} richtet sich nach ihr. */
    private static ShopCard current;

    /**
     * Starts from the saved kind, amount and adjustment, then lets an already filled sign override
     * them.
     */
    private ShopCard(class_437 screen, class_2625 sign, class_2338 attach, String[] lines,
            Consumer<String[]> writer, PreiswaechterConfig config) {
        this.screen = screen;
        this.sign = sign;
        this.attach = attach;
        this.writer = writer;
        this.config = config;
        this.font = class_310.method_1551().field_1772;

        kind = ShopSignDraft.Kind.of(config.shopHelperKind().get());
        amount = config.shopHelperAmount().get();
        adjust = config.shopHelperAdjust().get();

        /*
         * Ein schon ausgefülltes Schild ist die Vorlage: Art, Menge und Preise werden
         * übernommen, der Zuschlag steht auf null.
         */
        var draft = ShopSignDraft.parse(lines).orElse(null);
        // A price the sign does not carry arrives as NaN and becomes null, so that side falls back
        // to the suggestion.
        if (draft != null) {
            kind = draft.kind();
            amount = draft.amount();
            adjust = 0;
            manualBuy = Double.isNaN(draft.buy()) ? null : draft.buy();
            manualSell = Double.isNaN(draft.sell()) ? null : draft.sell();
        }

        // The item is preselected only with no parsed draft and only when the first candidate came
        // from the chest or the hand; an item found only in the inventory or hotbar is never
        // picked automatically.
        collectCandidates();
        if (draft == null && !candidates.isEmpty()
                && !"Inventar".equals(candidates.get(0).source())
                && !"Hotbar".equals(candidates.get(0).source())) {
            selected = 0;
        }
    }

    /** Der Behälter, an dem das Schild hängt oder auf dem es steht; null, wenn keiner. */
    public static class_2338 chestOf(class_2625 sign) {
        // Returns null without a world, for any block other than the four checked kinds, and when
        // the block it reaches holds no container.
        var world = sign.method_10997();
        if (world == null) return null;
        var pos = sign.method_11016();
        var state = sign.method_11010();
        class_2338 chest;
        // Wall signs hang on the block behind them: step opposite to their facing. Wall hanging
        // signs hold on to a block beside them, across their facing. Standing signs sit on the
        // block below, hanging signs under the block above.
        if (state.method_26204() instanceof class_7715) {
            // Tries the first neighbour across the facing and, if that holds no container, a
            // second one; the final check below then decides.
            var facing = state.method_11654(class_2383.field_11177);
            chest = pos.method_10093(facing.method_10170());
            if (!ShopChestMemory.isContainer(world.method_8320(chest).method_26204()))
                chest = pos.method_10093(facing.method_10160());
        } else if (state.method_26204() instanceof class_2551) {
            chest = pos.method_10093(state.method_11654(class_2383.field_11177).method_10153());
        } else if (state.method_26204() instanceof class_2508) {
            chest = pos.method_10074();
        } else if (state.method_26204() instanceof class_7713) {
            chest = pos.method_10084();
        } else {
            return null;
        }
        return ShopChestMemory.isContainer(world.method_8320(chest).method_26204()) ? chest : null;
    }

    public static boolean applies(class_2625 sign) {
        // True only when the addon is loaded, the shop helper setting is on, a server is active
        // and a container is found for the sign.
        var addon = PreiswaechterAddon.get();
        return addon != null
                && addon.configuration().shopHelper().get()
                && addon.activeServer() != null
                && chestOf(sign) != null;
    }

    public static ShopCard create(class_437 screen, class_2625 sign, String[] lines,
            Consumer<String[]> writer) {
        // Returns null when the helper does not apply, so the caller must handle a screen without
        // a card.
        if (!applies(sign)) return null;
        return new ShopCard(screen, sign, chestOf(sign), lines, writer,
                PreiswaechterAddon.get().configuration());
    }

    /** Ob ein Titel dieser Breite noch in den freien Bereich vor dem Blatt passt. */
    public boolean titleFits(int width) {
        // With a 400 px screen, x0 is 170, so titles up to 160 px wide fit left of the card.
        return width <= x0 - 10;
    }

    /** Dorthin setzt der Bildschirm den Titel, sobald dieses Blatt offen ist. */
    public int titleCenter(int width) {
        // Takes the sign centre unless the title would then reach the card; for x0 = 170 and a 100
        // px title the cap is 170 - 6 - 50 = 114.
        return Math.min(cx, x0 - PAD - width / 2);
    }

    /** Um so viel verschiebt sich die Schildmitte, solange diese Karte am Bildschirm offen ist. */
    public static int offsetOf(Object screen) {
        // Stays zero for any other screen, so a card left open elsewhere does not move this sign;
        // with a 400 px screen and cx 106 the offset is 106 - 200 = -94.
        return current != null && current.screen == screen
                ? current.cx - current.screen.field_22789 / 2
                : 0;
    }

    public int signCenter() {
        return cx;
    }

    public void build(Consumer<class_339> consumer) {
        // Centres the sign strip plus card horizontally, at least 4 px from the left; for a 400 px
        // screen stripLeft = (400 - 292) / 2 = 54 and cx = 54 + 52 = 106.
        int totalW = SIGN_W + GAP + W;
        int stripLeft = Math.max(4, (screen.field_22789 - totalW) / 2);
        cx = stripLeft + SIGN_W / 2;
        // Registers this card for offsetOf; closed clears it again.
        current = this;
        x0 = stripLeft + SIGN_W + GAP;
        // Senkrecht mittig auf dem Bildschirm.
        y0 = Math.max(4, (screen.field_22790 - H) / 2);

        int left = x0 + PAD;
        int fieldX = left + LABEL;
        // Gives a field column of 176 - 12 - 32 = 132 px; relayout uses the same 132.
        int fieldW = W - 2 * PAD - LABEL;

        int yKind = y0 + 18;
        int yAmount = y0 + 38;
        int yChips = y0 + 58;
        int yPrices = y0 + 80;
        int yAdjust = y0 + 100;
        int yProfit = y0 + 119;
        int yPreview = y0 + 140;
        int yProblems = y0 + 183;
        int yButton = y0 + H - PAD - 18;

        // The panel is handed over first; its render drives sync and draw.
        consumer.accept(new Panel(x0, y0, W, H));

        // Splits the column into thirds with 2 px gaps: (132 - 4) / 3 = 42 px per kind button,
        // placed 44 px apart by ordinal.
        int kindW = (fieldW - 4) / 3;
        for (var k : ShopSignDraft.Kind.values()) {
            var b = class_4185.method_46430(class_2561.method_43470(k.label()), x -> setKind(k))
                    .method_46434(fieldX + k.ordinal() * (kindW + 2), yKind, kindW, 16)
                    .method_46436(class_7919.method_47407(class_2561.method_43470(k.hint())))
                    .method_46431();
            // Each kind button shows as active while kind equals its own constant; the lambda
            // reads the field on every check, so it follows later changes.
            b.method_76613(() -> kind == k);
            consumer.accept(b);
        }

        // Quick amount buttons sit 19 px apart, 18 px wide; the typed amount box starts at fieldX
        // + 96 and takes the remaining 36 px.
        for (int i = 0; i < ShopSignDraft.QUICK_AMOUNTS.length; i++) {
            int q = ShopSignDraft.QUICK_AMOUNTS[i];
            var b = class_4185.method_46430(class_2561.method_43470(Integer.toString(q)), x -> setAmount(q))
                    .method_46434(fieldX + i * 19, yAmount, 18, 16)
                    .method_46431();
            b.method_76613(() -> amount == q);
            consumer.accept(b);
        }
        amountBox = new class_342(font, fieldX + 95 + 1, yAmount, fieldW - 95 - 1, 16,
                class_2561.method_43470("Menge"));
        amountBox.method_1880(4);
        // Accepts only up to four digits, which keeps parseAmount's input short and numeric.
        amountBox.method_1890(s -> s.matches("\\d{0,4}"));
        amountBox.method_47404(class_2561.method_43470("Zahl").method_27692(class_124.field_1063));
        amountBox.method_1852(amount > 0 ? Integer.toString(amount) : "");
        amountBox.method_1863(this::amountTyped);
        consumer.accept(amountBox);

        for (int i = 0; i < candidates.size(); i++)
            consumer.accept(new Chip(fieldX + i * 21, yChips, candidates.get(i), i));

        // With both sides each price box gets (132 - 4) / 2 = 64 px, and the sell box starts 68 px
        // in; otherwise both boxes share the full column and only the one matching the kind is
        // visible.
        boolean buysAndSells = kind == ShopSignDraft.Kind.BOTH;
        int priceW = buysAndSells ? (fieldW - 4) / 2 : fieldW;
        buyBox = priceBox(fieldX, yPrices, priceW, buysAndSells ? "B (Verkauf)" : "B  Verkaufspreis", true);
        sellBox = priceBox(buysAndSells ? fieldX + priceW + 4 : fieldX, yPrices, priceW,
                buysAndSells ? "S (Ankauf)" : "S  Ankaufspreis", false);
        buyBox.field_22764 = kind.sells();
        sellBox.field_22764 = kind.buys();
        consumer.accept(buyBox);
        consumer.accept(sellBox);
        // Restores manual prices from a parsed sign without the listeners turning them into new
        // manual values.
        updating = true;
        if (manualBuy != null) buyBox.method_1852(text(manualBuy));
        if (manualSell != null) sellBox.method_1852(text(manualSell));
        updating = false;
        // Forces the first sync after a rebuild to rewrite the suggestion into freshly created
        // boxes.
        syncedBuy = "\0";
        syncedSell = "\0";

        int totalAdjW = W - 2 * PAD;
        int sideW = 38;
        // The side buttons step the adjustment by 5 points; the centre one resets it and clears
        // typed prices, and sync keeps its label showing the current percentage.
        consumer.accept(class_4185.method_46430(class_2561.method_43470("-5 %"), x -> shift(-5))
                .method_46434(left, yAdjust, sideW, 14)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Preis 5 % unter dem Richtwert")))
                .method_46431());
        centreAdjust = class_4185.method_46430(class_2561.method_43470(""), x -> resetPrice())
                .method_46434(left + sideW + 2, yAdjust, totalAdjW - 2 * sideW - 4, 14)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Zurück auf den Richtwert vom Markt")))
                .method_46431();
        consumer.accept(centreAdjust);
        consumer.accept(class_4185.method_46430(class_2561.method_43470("+5 %"), x -> shift(5))
                .method_46434(left + totalAdjW - sideW, yAdjust, sideW, 14)
                .method_46436(class_7919.method_47407(class_2561.method_43470("Preis 5 % über dem Richtwert")))
                .method_46431());

        writeButton = class_4185.method_46430(class_2561.method_43470("Eintragen"), x -> write())
                .method_46434(left, yButton, totalAdjW, 18)
                .method_46431();
        consumer.accept(writeButton);
        // Saves the coordinates that relayout and draw read by index: left, field column, then the
        // kind, amount, chip, price, profit, preview and problem rows.
        layout = new int[] { left, fieldX, yKind, yAmount, yChips, yPrices, yProfit, yPreview, yProblems };
    }

    /**
     * Stays all zeros until build runs.
     */
    private int[] layout = new int[9];

    private class_342 priceBox(int x, int y, int w, String hint, boolean buy) {
        var b = new class_342(font, x, y, w, 16, class_2561.method_43470(buy ? "B" : "S"));
        // Allows nine characters of digits, separators and k or K; turning that text into a number
        // is left to ShopSignDraft.parsePrice.
        b.method_1880(9);
        b.method_1890(s -> s.matches("[0-9.,kK]*"));
        b.method_47404(class_2561.method_43470(hint).method_27692(class_124.field_1063));
        b.method_1863(s -> {
            // A blank field stores NaN, not null, so a cleared price stays empty and is not
            // refilled by sync until dropManualWhereSuggested or resetPrice clears it.
            if (updating) return;
            double v = s.isBlank() ? Double.NaN : ShopSignDraft.parsePrice(s);
            if (buy) manualBuy = v;
            else manualSell = v;
            changed();
        });
        return b;
    }

    private void setKind(ShopSignDraft.Kind k) {
        // Repeating the current kind changes nothing; otherwise the choice is saved as its
        // ordinal, which the constructor reads back through Kind.of.
        if (kind == k) return;
        kind = k;
        config.shopHelperKind().set(k.ordinal());
        relayout();
        changed();
    }

    /** Bei B+S teilt sich die Zeile in zwei Felder. */
    private void relayout() {
        // Moves and resizes the existing boxes instead of rebuilding them, so typed text and focus
        // survive a change of kind.
        int x = layout[1];
        int fieldW = 132;
        boolean both = kind == ShopSignDraft.Kind.BOTH;
        int priceW = both ? (fieldW - 4) / 2 : fieldW;
        buyBox.method_46421(x);
        buyBox.method_25358(priceW);
        buyBox.field_22764 = kind.sells();
        buyBox.method_47404(class_2561.method_43470(both ? "B (Verkauf)" : "B  Verkaufspreis")
                .method_27692(class_124.field_1063));
        sellBox.method_46421(both ? x + priceW + 4 : x);
        sellBox.method_25358(priceW);
        sellBox.field_22764 = kind.buys();
        sellBox.method_47404(class_2561.method_43470(both ? "S (Ankauf)" : "S  Ankaufspreis")
                .method_27692(class_124.field_1063));
    }

    private void setAmount(int value) {
        // Writes the text under the updating flag so amountTyped does not run twice for one click.
        amount = value;
        updating = true;
        amountBox.method_1852(Integer.toString(value));
        updating = false;
        amountChanged();
    }

    private void amountTyped(String s) {
        if (updating) return;
        // Negative results of parseAmount become 0, so the amount is never below zero.
        amount = Math.max(ShopSignDraft.parseAmount(s), 0);
        amountChanged();
    }

    private void amountChanged() {
        // Only amounts from 1 to 3456 are saved as the default, but any value, including 0, stays
        // in use for the draft.
        if (amount >= 1 && amount <= 3456) config.shopHelperAmount().set(amount);
        dropManualWhereSuggested();
        changed();
    }

    private void select(int i) {
        // Clicking the selected chip again sets -1, which deselects the item.
        selected = selected == i ? -1 : i;
        dropManualWhereSuggested();
        changed();
    }

    private void shift(int percent) {
        // Clamps the adjustment to -50 … +100: from 95, +5 gives 100 and another +5 stays at 100.
        adjust = Math.max(-50, Math.min(100, adjust + percent));
        config.shopHelperAdjust().set(adjust);
        dropManualWhereSuggested();
        changed();
    }

    private void resetPrice() {
        adjust = 0;
        config.shopHelperAdjust().set(0);
        manualBuy = null;
        manualSell = null;
        changed();
    }

    /** Gibt es einen Richtwert, ersetzt er nach einer Änderung die getippten Preise. */
    private void dropManualWhereSuggested() {
        // Typed prices survive only where no suggestion exists, so an item without a market price
        // keeps its hand-entered prices across amount, item and percent changes.
        if (!Double.isNaN(suggestedBuy())) manualBuy = null;
        if (!Double.isNaN(suggestedSell())) manualSell = null;
    }

    private void changed() {
        // Clearing this turns the button label back to Eintragen and the ready hint back to its
        // first text.
        wrote = false;
    }

    private void write() {
        var draft = draft();
        // Checks against the unadjusted market totals, so the adjustment itself can raise
        // problems; when blocked nothing is written and the flags stay as they were.
        if (ShopSignDraft.blocked(draft.problems(marketBuy(), marketSell(), fee()))) return;
        writer.accept(draft.lines());
        wrote = true;
        // armed is never reset, so after one write the bubble starts on close even if the draft
        // changed later.
        armed = true;
    }

    /** Beim Schließen: nach einem Eintragen startet die Blase am Schild. */
    public void closed() {
        // Clears the static reference only if no other card has taken it over since.
        if (current == this) current = null;
        if (armed) ShopBubble.start(sign.method_11016(), selectedStack());
    }

    /** Das gewählte Item für die Blase, sonst ein leerer Stack. */
    private class_1799 selectedStack() {
        // Returns the empty stack when nothing is selected.
        return selected >= 0 ? candidates.get(selected).stack() : class_1799.field_8037;
    }

    private double fee() {
        // The setting is stored in percent; 5 becomes 0.05.
        return config.shopFee().get() / 100.0;
    }

    /** Der Richtwert des gewählten Items, pro Stück. Null: keiner verfügbar. */
    private double[] unit() {
        // Items flagged as named get no guideline, so their prices must be typed.
        if (selected < 0) return null;
        var candidate = candidates.get(selected);
        if (candidate.named()) return null;
        long now = System.currentTimeMillis();
        // draw calls unit() several times per frame; the cache reuses one lookup per material for
        // up to a second, including a null result.
        if (candidate.material().equals(cachedMaterial) && now - cachedAt < 1000) return cachedUnit;
        cachedMaterial = candidate.material();
        cachedAt = now;
        cachedUnit = lookUp(candidate.material());
        return cachedUnit;
    }

    /**
     * Returns per-unit values as {price for B, price for S}; a shop link's own unit prices take
     * precedence over the live market.
     */
    private double[] lookUp(String material) {
        var addon = PreiswaechterAddon.get();
        ShopLink link = addon.shop();
        var exact = link == null ? null : link.unitPrices(material);
        if (exact != null) return exact;
        var data = addon.marketData().pricedLiveMarket();
        MarketSnapshot.Price price = data.price(material).orElse(null);
        if (price == null) return null;
        double buy = price.hasBuy() ? price.buy() : Double.NaN;
        // The S value is derived by ShopSignDraft.defaultPurchase from the market buy and sell
        // prices; either side missing is passed as NaN.
        double purchase = ShopSignDraft.defaultPurchase(
                buy, price.hasSell() ? price.sell() : Double.NaN);
        return new double[] { buy, purchase };
    }

    /**
     * Scales the unit value by amount and the current adjustment; NaN when there is no guideline.
     */
    private double suggestedBuy() {
        var unit = unit();
        return unit == null ? Double.NaN : ShopSignDraft.total(unit[0], amount, adjust);
    }

    private double suggestedSell() {
        var unit = unit();
        return unit == null ? Double.NaN : ShopSignDraft.total(unit[1], amount, adjust);
    }

    /** Der Richtwert ohne Zu- oder Abschlag, als Maßstab für die Prüfung. */
    private double marketBuy() {
        // Same totals with the adjustment set to 0, so problems and the guideline line compare
        // against the unshifted market.
        var unit = unit();
        return unit == null ? Double.NaN : ShopSignDraft.total(unit[0], amount, 0);
    }

    private double marketSell() {
        var unit = unit();
        return unit == null ? Double.NaN : ShopSignDraft.total(unit[1], amount, 0);
    }

    /**
     * Built fresh on every call: a non-null manual price, NaN included, wins over the suggestion.
     */
    private ShopSignDraft draft() {
        return new ShopSignDraft().kind(kind).amount(amount)
                .buy(manualBuy != null ? manualBuy : suggestedBuy())
                .sell(manualSell != null ? manualSell : suggestedSell());
    }

    /** Schreibt die Vorschläge in die Preisfelder, solange kein eigener Preis gilt. */
    private void sync() {
        // Runs each frame from the panel's render; before build there are no boxes to fill.
        if (buyBox == null) return;
        var suggestedBuy = manualBuy != null ? null : text(suggestedBuy());
        var suggestedSell = manualSell != null ? null : text(suggestedSell());
        updating = true;
        // Writes only when the suggestion differs from the last written one, so text the field
        // already holds is not rewritten each frame.
        if (suggestedBuy != null && !suggestedBuy.equals(syncedBuy)) {
            buyBox.method_1852(suggestedBuy);
            syncedBuy = suggestedBuy;
        } else if (suggestedBuy == null) {
            syncedBuy = "\0";
        }
        if (suggestedSell != null && !suggestedSell.equals(syncedSell)) {
            sellBox.method_1852(suggestedSell);
            syncedSell = suggestedSell;
        } else if (suggestedSell == null) {
            syncedSell = "\0";
        }
        updating = false;
        if (centreAdjust != null)
            centreAdjust.method_25355(class_2561.method_43470(
                    (adjust > 0 ? "+" : "") + adjust + " % Markt"));
    }

    /**
     * NaN becomes an empty string, leaving the field blank.
     */
    private static String text(double v) {
        return Double.isNaN(v) ? "" : PriceLine.formatSignNumber(v);
    }

    /**
     * The chest's items come first and then the held slot, so with MAX_CANDIDATES at 6 inventory
     * slots only fill what remains.
     */
    private void collectCandidates() {
        var mc = class_310.method_1551();
        // Zuerst, was in der Kiste liegt, dann die Hand und das Inventar.
        for (var stack : ShopChestMemory.itemsAt(attach, 3))
            add(stack, "in der Kiste");
        // Without a player only chest items are offered.
        if (mc.field_1724 == null) return;
        var inv = mc.field_1724.method_31548();
        add(inv.method_5438(inv.method_67532()), "in der Hand");
        // Slots 0 to 8 are labelled Hotbar, 9 to 35 Inventar; the held item also turns up here,
        // but the duplicate check drops it.
        for (int i = 0; i < 36; i++)
            add(inv.method_5438(i), i < 9 ? "Hotbar" : "Inventar");
    }

    private void add(class_1799 stack, String source) {
        // Skips empty stacks and stacks whose item is a class_1822, and stops once six candidates
        // exist.
        if (stack.method_7960() || stack.method_7909() instanceof class_1822) return;
        if (candidates.size() >= MAX_CANDIDATES) return;
        boolean named = stack.method_57826(class_9334.field_49631);
        for (var c : candidates)
            if (class_1799.method_7984(c.stack(), stack) && c.named() == named) return;
        // The material key is the item's registry path in upper case, the form lookUp passes to
        // the price sources.
        var material = class_7923.field_41178.method_10221(stack.method_7909())
                .method_12832().toUpperCase(Locale.ROOT);
        candidates.add(new Candidate(stack.method_46651(1), material, named, source));
    }

    /** Welches Feld gerade Tasten bekommt. */
    public class_342 typing() {
        // Only a visible box that has focus counts, so a hidden price box never takes keys.
        for (var b : new class_342[] { amountBox, buyBox, sellBox })
            if (b != null && b.field_22764 && b.method_25370()) return b;
        return null;
    }

    /** Vor jedem Klick: Fokus lösen, wenn der Klick daneben ging. */
    public void beforeClick(double mouseX, double mouseY) {
        for (var b : new class_342[] { amountBox, buyBox, sellBox }) {
            // Skips boxes without focus and the box that was clicked; the screen's focus is
            // cleared only when it points at the box being released.
            if (b == null || !b.method_25370() || b.method_25405(mouseX, mouseY)) continue;
            b.method_25365(false);
            if (screen.method_25399() == b) screen.method_25395(null);
        }
    }

    /**
     * Drops focus from the box currently taking keys, if any, and clears the screen's focus too.
     */
    public void stopTyping() {
        var box = typing();
        if (box != null) {
            box.method_25365(false);
            screen.method_25395(null);
        }
    }

    /** Hintergrund der Karte; nimmt keine Klicks an. */
    private final class Panel extends class_339 {
        /**
         * Starts inactive, so clicks pass through to the widgets on top.
         */
        Panel(int x, int y, int w, int h) {
            super(x, y, w, h, class_2561.method_43470("Shop-Schild"));
            field_22763 = false;
        }

        @Override
        protected void method_48579(class_332 g, int mx, int my, float delta) {
            // Syncing right before drawing keeps the fields and the drawn guideline based on the
            // same suggestion.
            DrawGuard.run("Die Shop-Helfer-Karte", () -> {
                sync();
                draw(g, mx, my);
            });
        }

        @Override
        protected void method_47399(class_6382 builder) {
        }
    }

    /** Ein wählbares Item; ein zweiter Klick hebt die Wahl auf. */
    private final class Chip extends class_4264 {
        private final Candidate candidate;
        private final int index;

        Chip(int x, int y, Candidate candidate, int index) {
            // Square 20 px chip; its tooltip shows the item name with its source on a second line.
            super(x, y, 20, 20, class_2561.method_43470(candidate.name()));
            this.candidate = candidate;
            this.index = index;
            method_47400(class_7919.method_47407(
                    class_2561.method_43470(candidate.name())
                            .method_27693("\n")
                            .method_10852(class_2561.method_43470(candidate.source())
                                    .method_27692(class_124.field_1080))));
            method_76613(() -> selected == index);
        }

        @Override
        public void method_25306(class_11907 click) {
            // Delegates to select, which toggles and clears typed prices where a suggestion
            // exists.
            select(index);
        }

        @Override
        protected void method_75752(class_332 g, int mx, int my, float delta) {
            // Draws the item inset by 2 px and outlines the chip in the title colour while it is
            // selected.
            g.method_51427(candidate.stack(), method_46426() + 2, method_46427() + 2);
            if (selected == index)
                g.method_73198(method_46426(), method_46427(), 20, 20, TITLE);
        }

        @Override
        protected void method_47399(class_6382 builder) {
            method_37021(builder);
        }
    }

    /**
     * Recomputes the draft and market totals on every frame instead of caching them, so the button
     * state, lines and problems always match the current fields.
     */
    private void draw(class_332 g, int mx, int my) {
        int left = layout[0];
        int fieldX = layout[1];

        FullInventoryHint.panel(g, x0, y0, W, H, BACK, BORDER);

        g.method_51433(font, "Shop-Helfer", left, y0 + 6, TITLE, false);
        String filled = "füllt nur aus";
        g.method_51433(font, filled, x0 + W - PAD - font.method_1727(filled), y0 + 6, DIM, false);

        g.method_51433(font, "Art", left, layout[2] + 4, DIM, false);
        g.method_51433(font, "Menge", left, layout[3] + 4, DIM, false);
        g.method_51433(font, "Item", left, layout[4] + 6, DIM, false);
        g.method_51433(font, "Preis", left, layout[5] + 4, DIM, false);
        if (candidates.isEmpty())
            g.method_51433(font, "kein Item zur Hand", fieldX, layout[4] + 6, DIM, false);

        var draft = draft();
        var buy = marketBuy();
        var sell = marketSell();
        // The write button is active only while no problem blocks, using the same check as write.
        writeButton.field_22763 = !ShopSignDraft.blocked(draft.problems(buy, sell, fee()));
        writeButton.method_25355(class_2561.method_43470(wrote ? "Eingetragen" : "Eintragen"));

        int y = layout[6];
        var profit = draft.profit(fee());
        // Shows one of three states: no item chosen, no market price for it, or the guideline for
        // the sides the kind uses.
        if (selected < 0) {
            g.method_51433(font, "Item wählen für den Richtwert", left, y, DIM, false);
        } else if (unit() == null) {
            g.method_51433(font, "Kein Marktpreis: Preis selbst eintragen", left, y, WARNING, false);
        } else {
            // A separator is added only when something follows "Richtwert: " already; if only S is
            // shown, the line reads "Richtwert: S …".
            var sb = new StringBuilder("Richtwert: ");
            if (kind.sells() && !Double.isNaN(buy))
                sb.append("B ").append(Look.money(buy));
            if (kind.buys() && !Double.isNaN(sell))
                sb.append(sb.charAt(sb.length() - 1) == ' ' ? "" : " · ").append("S ")
                        .append(Look.money(sell));
            g.method_51433(font, sb.toString(), left, y, TEXT, false);
        }

        // Gewinn je Menge, sonst der Stückpreis.
        if (!Double.isNaN(profit)) {
            // Margin is profit over the B price: a profit of 20 on 100 shows 20 %; without a
            // positive B price it shows 0 %.
            double margin = draft.buy() > 0 ? profit / draft.buy() : 0;
            var line = "Gewinn: " + (profit >= 0 ? "+" : "") + Look.money(profit)
                    + " je " + draft.amount() + " (" + Math.round(margin * 100) + " %)";
            g.method_51433(font, line, left, y + 10, profit > 0 ? OK : ERROR, false);
        } else if (kind == ShopSignDraft.Kind.SELL && !Double.isNaN(draft.buy())) {
            // Without a profit figure, a one-sided sign shows the unit price; the divisor is at
            // least 1, so amount 0 does not divide by zero: 640 for 64 gives 10.
            g.method_51433(font, "Je Stück: " + Look.money(draft.buy() / Math.max(1, draft.amount())), left, y + 10, DIM, false);
        } else if (kind == ShopSignDraft.Kind.BUY && !Double.isNaN(draft.sell())) {
            g.method_51433(font, "Je Stück: " + Look.money(draft.sell() / Math.max(1, draft.amount())), left, y + 10, DIM, false);
        }

        int previewY = layout[7];
        // Draws a 92 × 40 px plate with a 1 px frame for the four preview lines at 9 px spacing.
        g.method_25294(left, previewY, left + PLATE_W, previewY + 40, 0xFF6B4F2A);
        g.method_25294(left + 1, previewY + 1, left + PLATE_W - 1, previewY + 39, 0xFFB8945F);
        var draftLines = draft.lines();
        // Line one is a half-transparent placeholder; an empty second price line shows "...".
        var lines = new String[] { "(dein Name)", draftLines[1],
                draftLines[2].isEmpty() ? "..." : draftLines[2], draftLines[3] };
        for (int i = 0; i < 4; i++) {
            int color = i == 0 ? 0x80000000 : 0xFF000000;
            g.method_51433(font, lines[i], left + (PLATE_W - font.method_1727(lines[i])) / 2,
                    previewY + 3 + i * 9, color, false);
        }
        // The note wraps to 176 - 92 - 18 = 66 px and at most four lines are drawn beside the
        // plate.
        var note = font.method_1728(class_2561.method_43470(
                "Zeile 1: der Server setzt deinen Namen ein."), W - PLATE_W - 18);
        for (int i = 0; i < note.size() && i < 4; i++)
            g.method_51430(font, note.get(i), left + PLATE_W + 6, previewY + 3 + i * 9, DIM, false);

        // Sorts by the level's natural order; the list is copied before sorting.
        var problems = new ArrayList<>(draft.problems(buy, sell, fee()));
        problems.sort((a, b) -> a.level().compareTo(b.level()));
        int yProblems = layout[8];
        int shown = 0;
        for (var problem : problems) {
            for (var line : font.method_1728(
                    class_2561.method_43470(problem.text()), W - 2 * PAD)) {
                // Only the first two wrapped lines across all problems are drawn, so later
                // problems are counted but not shown.
                if (shown < 2)
                    g.method_51430(font, line, left, yProblems + shown * 9,
                            problem.level() == ShopSignDraft.Level.ERROR ? ERROR : WARNING, false);
                shown++;
            }
        }
        // With no problems the same two-line area shows a hint, green once the lines have been
        // written.
        if (problems.isEmpty()) {
            var ready = wrote
                    ? "Jetzt Fertig, dann mit dem Item aufs Schild klicken."
                    : "Prüfe Preis und Menge, dann Eintragen.";
            int line = 0;
            for (var l : font.method_1728(class_2561.method_43470(ready), W - 2 * PAD)) {
                if (line < 2)
                    g.method_51430(font, l, left, yProblems + line * 9, wrote ? OK : DIM, false);
                line++;
            }
        }
    }

    @Override
    public String toString() {
        // Identifies the card by its sign's position.
        return "ShopCard@" + sign.method_11016();
    }
}
