/*
 * Builds the small widgets that all menu pages share: text, clickable chips, segmented choices,
 * progress bars, empty-state boxes and item icons. Most builders create a widget, attach style ids
 * such as pw-chip or pw-bar that pick its look, and return it so calls can nest, as in
 * tip(clickable(...)). Two static stores outlive any single page build: the set of opened info
 * rows and a cache of item stacks by id. Widths are read from the current window and font at call
 * time, so the same call can return different values after the window is resized.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.widget.AbstractWidget;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.ComponentWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.minecraft.ItemStackWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.renderer.IconWidget;
import de.alvera.labyshim.client.gui.tooltip.Tooltip;
import de.alvera.labyshim.client.render.font.FontSize;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.client.world.item.ItemStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_310;

/** Kleine Bausteine, aus denen alle Seiten gebaut werden. */
final class Ui {

    /**
     * Scale applied to chip text; the segmented builders reuse it to estimate how wide the
     * rendered labels will be.
     */
    private static final float CHIP_FONT = 0.75F;
    /** Zwischenspeicher der Item-Stapel nach Item-ID. */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();

    private Ui() {}

    /**
     * Breite des Hauptmenüs: 96 % der Fensterbreite, höchstens 438 bzw. 860; ohne {@code wide}
     * werden davon noch 128 abgezogen.
     */
    static int mainWidth(boolean wide) {
        // Example: a window width of 500 gives 480; with wide the cap of 438 wins, and without it
        // 480 stays under 860, so 480 - 128 = 352 is returned.
        int width = (int) Math.min(class_310.method_1551().method_22683().method_4486() * 0.96, wide ? 438 : 860);
        return wide ? width : width - 128;
    }

    /** Innenbreite einer Liste: Breite des Hauptmenüs minus 24. */
    static int listWidth(boolean wide) {
        return mainWidth(wide) - 24;
    }

    // ----- Text --------------------------------------------------------------------------

    static ComponentWidget text(String text, int color, String id) {
        // The cast is needed because addId is declared with a wider widget type than
        // ComponentWidget.
        return (ComponentWidget) ComponentWidget.component(Component.text(text, TextColor.color(color))).addId(id);
    }

    static ComponentWidget text(Component component, String id) {
        return (ComponentWidget) ComponentWidget.component(component).addId(id);
    }

    // ----- Felder, die auf etwas reagieren ---------------------------------------------

    /**
     * Macht ein Feld klickbar. {@code pressOnRelease(false)} heißt: Ausgelöst wird schon beim
     * Drücken der Maustaste, nicht erst beim Loslassen.
     */
    static <W extends AbstractWidget<?>> W clickable(W widget, Runnable runnable) {
        widget.setPressOnRelease(false);
        // The method reference adapts the Runnable to the press callback type that setPressable
        // expects.
        widget.setPressable(runnable::run);
        return widget;
    }

    /** Hängt einen Tooltip an. */
    static <W extends Widget> W tip(W widget, String text) {
        widget.tooltip(Tooltip.text(Component.text(text)));
        return widget;
    }

    // ----- (i) -----------------------------------------------------------------------------------

    /**
     * Schlüssel der aufgeklappten Info-Zeilen. Ein Klick auf die Info-Taste klappt den Text
     * darunter auf oder zu; mehrere können gleichzeitig offen sein.
     */
    private static final Set<String> OPEN_INFO = new HashSet<>();

    /** Farbe der Abschnittsüberschriften. */
    static final int SECTION = 0x6FAFC2;

    /**
     * Builds an info row whose chip toggles the key in OPEN_INFO. The key is also the tooltip and,
     * when the row is open, the gray paragraph shown under it. Because the set is static, an
     * opened row stays open when the page is rebuilt, and two rows with the same key open and
     * close together.
     */
    static List<Widget> info(PreiswaechterMenu menu, String title, String value, String key) {
        boolean open = OPEN_INFO.contains(key);
        Widget head = SettingsView.row("", title, value, tip(chip("Info", open, menu.acting(
                () -> { if (!OPEN_INFO.remove(key)) OPEN_INFO.add(key); })), key));
        return open ? List.of(head, text(PreiswaechterMenu.gray(key), "pw-para")) : List.of(head);
    }

    // ----- Chips, Segmente -----------------------------------------------------------------

    static DivWidget chip(Component component, boolean active, Runnable runnable) {
        DivWidget chip = new DivWidget();
        // pw-chip is always added and pw-chip-active only in the highlighted state; both are style
        // hooks that set the chip's look.
        chip.addId("pw-chip");
        if (active) chip.addId("pw-chip-active");
        ComponentWidget text = (ComponentWidget) ComponentWidget.component(component).addId("pw-chip-text");
        text.fontSize().set(FontSize.custom(CHIP_FONT));
        chip.addChild(text);
        return clickable(chip, runnable);
    }

    static DivWidget chip(String label, boolean active, Runnable runnable) {
        return chip(Component.text(label), active, runnable);
    }

    /** Eine Taste mit nur einem Zeichen und Tooltip (pw-glyph-btn). */
    static DivWidget glyphButton(String glyph, int color, String tooltip, Runnable runnable) {
        DivWidget button = new DivWidget();
        button.addId("pw-glyph-btn");
        button.addChild(text(glyph, color, "pw-glyph"));
        return tip(clickable(button, runnable), tooltip);
    }

    /** Wie {@link #glyphButton}, aber mit einem Bild statt eines Zeichens. */
    static DivWidget iconButton(Icon icon, String tooltip, Runnable runnable) {
        DivWidget button = new DivWidget();
        button.addId("pw-glyph-btn");
        button.addChild(new IconWidget(icon).addId("pw-icon"));
        return tip(clickable(button, runnable), tooltip);
    }

    /** Eine Reihe Chips, von denen der gewählte hervorgehoben ist. */
    static <T> HorizontalListWidget segmented(List<T> options, T selected, Function<T, String> label,
            Consumer<T> onSelect) {
        HorizontalListWidget list = new HorizontalListWidget();
        list.addId("pw-segmented");
        float width = 0;
        for (T option : options) {
            // Selection is compared with ==, so selected must be the same instance as one of the
            // options; an equal but separate object leaves every chip unhighlighted.
            DivWidget chip = chip(label.apply(option), option == selected, () -> onSelect.accept(option));
            chip.addId("pw-segment");
            list.addEntry(chip);
            // Estimates the rendered width as the label's font width scaled by CHIP_FONT plus 14
            // per chip. Example: labels 40 and 60 wide give 30 + 14 + 45 + 14 = 103, which stays
            // under the threshold of 120.
            width += class_310.method_1551().field_1772.method_1727(label.apply(option)) * CHIP_FONT + 14;
        }
        // Only the extra style id depends on the estimate; the chips themselves are the same
        // either way.
        if (width > 120) list.addId("pw-segmented-wide");
        return list;
    }

    /**
     * Wie {@link #segmented}, nur dass vor jedem Eintrag mit Farbe ein Quadrat in dieser Farbe
     * steht.
     */
    static <T> HorizontalListWidget segmented(List<T> options, T selected, Function<T, String> label,
            Function<T, Integer> colorOf, Consumer<T> onSelect) {
        HorizontalListWidget list = new HorizontalListWidget();
        list.addId("pw-segmented");
        float width = 0;
        for (T option : options) {
            // A null color means this option gets no square and a plain label.
            Integer color = colorOf.apply(option);
            String word = label.apply(option);
            Component name = color == null
                    ? Component.text(word)
                    : Component.empty()
                            .append(Component.text("■ ", TextColor.color(color & 0xFFFFFF)))
                            .append(Component.text(word));
            DivWidget chip = chip(name, option == selected, () -> onSelect.accept(option));
            chip.addId("pw-segment");
            list.addEntry(chip);
            // The estimate includes the square and its space exactly when one is drawn, so it
            // measures the text that is actually shown.
            width += class_310.method_1551().field_1772.method_1727(color == null ? word : "■ " + word) * CHIP_FONT + 14;
        }
        if (width > 120) list.addId("pw-segmented-wide");
        return list;
    }

    // ----- Fortschrittsbalken ----------------------------------------------------------------

    /** Ein Balken in 5-%-Schritten mit benannter Füllfarbe. */
    static DivWidget bar(double fraction, String fillName, String id) {
        DivWidget bar = new DivWidget();
        bar.addId("pw-bar");
        bar.addId(id);
        DivWidget fill = new DivWidget();
        fill.addId("pw-bar-fill");
        // The fraction is clamped to 0..1 and rounded to one of 21 steps. Example: 0.43 × 20 =
        // 8.6, rounded to 9, times 5 gives pw-w-45. Negative values give pw-w-0, values above 1
        // give pw-w-100, and NaN also ends at pw-w-0 because Math.round maps NaN to 0.
        fill.addId("pw-w-" + (Math.round(Math.max(0, Math.min(1, fraction)) * 20) * 5));
        // fillName is appended unchanged, so it has to match an existing pw-fill-* style for the
        // fill to get a color.
        fill.addId("pw-fill-" + fillName);
        bar.addChild(fill);
        return bar;
    }

    // ----- Abschnitte, Flächen ---------------------------------------------------------------

    static ComponentWidget section(String title) {
        // Locale.ROOT keeps the upper-casing independent of the player's default locale.
        return text(Component.text(title.toUpperCase(Locale.ROOT), TextColor.color(SECTION)), "pw-section");
    }

    static IconWidget texture(String name) {
        // Textures are looked up under the preiswaechter namespace, not minecraft.
        return new IconWidget(Icon.texture(ResourceLocation.create("preiswaechter", name)));
    }

    static DivWidget empty(String itemId, String title, String hint) {
        DivWidget empty = new DivWidget();
        empty.addId("pw-empty");
        empty.addChild(item(itemId).addId("pw-empty-icon"));
        empty.addChild(text(title, 0xD8DCE4, "pw-empty-title"));
        empty.addChild(text(hint, 0x7C8291, "pw-empty-hint"));
        return empty;
    }

    // ----- Items ---------------------------------------------------------------------------

    /**
     * Ein ItemStackWidget zur Minecraft-Item-ID; die Stapel werden zwischengespeichert, unbekannte
     * IDs zeigen Papier.
     */
    static ItemStackWidget item(String id) {
        // computeIfAbsent stores whatever createStack returns, including the paper fallback, so
        // each id is resolved only once and the map keeps every id ever requested. Each call still
        // wraps the shared stack in a new widget.
        ItemStack stack = ITEMS.computeIfAbsent(id, Ui::createStack);
        return (ItemStackWidget) new ItemStackWidget(stack).addId("pw-item");
    }

    /**
     * Resolves the id in the minecraft namespace; a null result, an air stack or a
     * RuntimeException from the lookup all lead to the paper stack.
     */
    private static ItemStack createStack(String id) {
        try {
            ItemStack stack = Laby.references().itemStackFactory().create(ResourceLocation.create("minecraft", id));
            // Luft gilt als unbekanntes Item.
            if (stack != null && !stack.getAsItem().isAir()) return stack;
        } catch (RuntimeException ignored) {
            // fällt auf Papier zurück
        }
        return Laby.references().itemStackFactory().create(ResourceLocation.create("minecraft", "paper"));
    }
}
