package de.alvera.preiswaechter.v1_21_11.overlay;

import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.items.SpecialItem;
import de.alvera.preiswaechter.prices.ItemPricing;
import de.alvera.preiswaechter.ui.ButtonLayout;
import de.alvera.preiswaechter.ui.InventoryButton;
import de.alvera.preiswaechter.ui.Look;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10260;
import net.minecraft.class_1292;
import net.minecraft.class_1293;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

/**
 * Everything the addon draws on container screens.
 * <ul>
 *   <li>{@link #render} – the value window (stored value / player total) and
 *       the extra-button bar {@link de.alvera.preiswaechter.ui.ButtonLayout places}
 *       on the inventory screen.</li>
 *   <li>{@link #markSlot} – the green/yellow marks the sell helper puts onto
 *       player slots in the sell menu.</li>
 *   <li>{@link #decorateSlot} – the small filter/backpack slot counter on an item.</li>
 * </ul>
 */
public final class ContainerOverlay {

    private static final int LABEL = 0xFF3DE0FF;     // cyan label text
    private static final int VALUE = 0xFFFFFFFF;     // white value text
    private static final int FILL = 0xF00D1922;      // panel fill
    private static final int RIM = 0xFF2B97A8;       // panel outline
    private static final int RIM_TOP = 0xFF45C8D8;   // cyan accent line on top
    private static final int EDGE = 0xFF04090D;      // drop-shadow edge
    private static final int DIVIDER = 0xFF1E3542;
    private static final int CYAN = 0xFF45C8D8;
    private static final int GOLD = 0xFFF2C14B;

    /** Cursor-proximity growth. The item under the cursor animates to {@link #GROW_HOVER},
     *  the items directly beside it to {@link #GROW_NEXT} and everything else rests at
     *  {@link #GROW_REST}. */
    private static final float GROW_REST = 1.12f;
    private static final float GROW_HOVER = 1.5f;
    private static final float GROW_NEXT = 1.25f;

    /** 9x9 pixel pattern of the watch shown at the start of the value area. */
    private static final String[] WATCH = {
            "...###...",
            "....#....",
            "..#####..",
            ".#.....#.",
            "#...#...#",
            "#...##..#",
            "#.......#",
            ".#.....#.",
            "..#####..",
    };

    /** Sell-helper slot marks: green for the market, yellow for the shop. */
    private static final int MARK_MARKET = 0x553DDC84;
    private static final int MARK_SHOP = 0x66FFC83D;

    /** Inventory extra-buttons: 20 px grid. */
    private static final int BUTTON = 20;
    /** Cursor travel before a press on a button counts as a drag instead of a click. */
    private static final int DRAG_START = 3;
    /** Values are recounted at most this often (ms). */
    private static final long VALUE_REFRESH_MS = 500L;

    private static final Map<String, class_1799> ICONS = new HashMap<>();

    private static final WeakReference<class_465<?>> NO_SCREEN = new WeakReference<class_465<?>>(null);

    /** The screen the values were last counted for, …*/
    private static WeakReference<class_465<?>> valuedScreen = NO_SCREEN;
    /** … and when (ms) — see {@link #VALUE_REFRESH_MS}. */
    private static long valuedAt;
    private static ItemPricing.Value containerValue = ItemPricing.Value.NONE;
    private static ItemPricing.Value inventoryValue = ItemPricing.Value.NONE;

    /** Per-frame slot state so slots can be decorated inside the normal slot pass. */
    private static WeakReference<class_465<?>> slotScreen = NO_SCREEN;
    private static boolean sellMenu;
    private static PreiswaechterAddon slotAddon;
    private static class_332 slotFrame;
    private static boolean slotSellMarks;
    private static boolean slotPreviews;

    // Drag/click tracking of the extra buttons.
    private static int pressed = -1;
    private static double pressX;
    private static double pressY;
    private static boolean dragging;
    private static int dragX;
    private static int dragY;
    /** The arrangement being dragged plus the window it was arranged in (to persist the offset). */
    private static ButtonLayout.Placement dragFrom;
    private static int[] dragWindow;

    /** Last frame's arrangement, from {@link #render} to the click/drag handlers. */
    private static ButtonLayout.Placement shown;
    private static WeakReference<class_465<?>> shownScreen = NO_SCREEN;

    /** 147 px wide / 166 px tall recipe window of the recipe book screens. */
    private static final int RECIPE_NARROW = 256 + 123;
    private static final int RECIPE_WIDTH = 147;
    private static final int RECIPE_HEIGHT = 166;

    /** Horizontal offset of the recipe window relative to the centred menu. */
    private static final int RECIPE_SHIFT = 86;
    /** Recipe-book tab strip left of the recipe window. */
    private static final int RECIPE_TABS = 30;

    /** Boxes reserved for the current frame through {@link #reserve}. */
    private static final List<int[]> RESERVED = new ArrayList<int[]>();

    /** Size of one status-effect box. */
    private static final int EFFECT_BOX = 32;

    private ContainerOverlay() {
    }

    private static PreiswaechterAddon addon() {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        return addon == null || addon.pricing() == null || addon.activeServer() == null ? null : addon;
    }

    // -------------------------------------------------------------------------
    // Screen / slot context (the bits the hooks need)
    // -------------------------------------------------------------------------

    /** Real chests / shulkers / enderchests — "container.*" titles that are NOT the survival inventory. */
    private static boolean isStorage(class_465<?> screen) {
        // Only translatable "container.*" titles count, so menus with plain text titles are not
        // treated as storage; the survival inventory is excluded explicitly.
        return screen.method_25440().method_10851() instanceof class_2588 translatable
                 && translatable.method_11022().startsWith("container.")
                 && !(screen instanceof class_490);
    }

    private static boolean isSellMenu(class_465<?> screen) {
        return screen.method_25440().getString().contains("Items verkaufen");
    }

    private static boolean isPlayerSlot(class_1735 slot) {
        return slot.field_7871 instanceof class_1661;
    }

    // -------------------------------------------------------------------------
    // Slot hooks
    // -------------------------------------------------------------------------

    /** Called once before a screen's slots are drawn. */
    public static void beginFrame(class_465<?> screen, class_332 frame) {
        RESERVED.clear();
        // Screen-bound state (the sell-menu check) is recomputed only when the screen changes, not
        // every frame; reservations are cleared every frame.
        if (slotScreen.get() != screen) {
            slotScreen = new WeakReference<class_465<?>>(screen);
            sellMenu = isSellMenu(screen);
        }
        slotFrame = frame;
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        PreiswaechterConfig config = addon == null ? null : addon.configuration();
        boolean sellMarks = config != null && config.sellMarks().get().booleanValue() && sellMenu;
        boolean previews = config != null && config.itemPreviews().get().booleanValue();
        // addon() is consulted only when a slot feature is enabled; both flags end false if the
        // addon has no pricing or active server, so the slot hooks can use slotAddon without a
        // null check.
        slotAddon = sellMarks || previews ? addon() : null;
        slotSellMarks = sellMarks && slotAddon != null;
        slotPreviews = previews && slotAddon != null;
    }

    /** Drop every reference the overlay keeps to a screen that was closed. */
    public static void closed(class_465<?> screen) {
        if (valuedScreen.get() == screen) {
            valuedScreen = NO_SCREEN;
            containerValue = ItemPricing.Value.NONE;
            inventoryValue = ItemPricing.Value.NONE;
        }
        if (slotScreen.get() == screen) {
            slotScreen = NO_SCREEN;
            slotFrame = null;
            slotAddon = null;
            slotSellMarks = false;
            slotPreviews = false;
        }
        if (shownScreen.get() == screen) {
            shownScreen = NO_SCREEN;
            shown = null;
            pressed = -1;
            dragging = false;
            dragFrom = null;
        }
    }

    /** Draws the sell-helper mark over a player slot in the sell menu: a tinted slot
     *  with a solid line along its bottom. */
    public static void markSlot(class_465<?> screen, class_332 frame, class_1735 slot) {
        // markSlot may be reached before beginFrame for this screen or frame, so the per-frame
        // state is set up here when it does not match.
        if (slotScreen.get() != screen || slotFrame != frame) {
            beginFrame(screen, frame);
        }
        PreiswaechterAddon addon = slotAddon;
        // slotSellMarks is true only with a non-null slotAddon, so addon is usable below.
        if (!slotSellMarks || !isPlayerSlot(slot) || !slot.method_7681()) {
            return;
        }
        int mark = addon.pricing().sellMark(laby(slot.method_7677()));
        if (mark != 0) {
            // Mark code 2 means shop, any other non-zero code market; 0 draws nothing.
            int color = mark == 2 ? MARK_SHOP : MARK_MARKET;
            frame.method_25294(slot.field_7873, slot.field_7872, slot.field_7873 + 16, slot.field_7872 + 16,
                    color & 0x30FFFFFF);
            frame.method_25294(slot.field_7873, slot.field_7872 + 14, slot.field_7873 + 16, slot.field_7872 + 16,
                    color | 0xFF000000);
        }
    }

    /** Shows a backpack/filter slot-usage counter in the slot's top-right corner. */
    public static void decorateSlot(class_332 graphics, class_327 font, class_1735 slot) {
        PreiswaechterAddon addon = slotAddon;
        // Relies on beginFrame having run for the current frame; slotPreviews is true only with a
        // non-null slotAddon.
        if (!slotPreviews || !slot.method_7681()) {
            return;
        }
        SpecialItem special = addon.pricing().facts().special(laby(slot.method_7677()));
        String count = null;
        if (special != null && special.backpack() != null) {
            SpecialItem.Backpack backpack = special.backpack();
            // A backpack with no known slot count falls back to its maximum; if both are 0 only
            // the item count is shown, e.g. "5" instead of "5/27".
            int total = backpack.slots() > 0 ? backpack.slots() : backpack.maxSlots();
            count = backpack.items().size() + (total > 0 ? "/" + total : "");
        } else if (special != null && special.filter() != null && special.filter().maxSlots() > 0) {
            count = special.filter().items().size() + "/" + special.filter().maxSlots();
        }
        if (count != null) {
            // Right aligned to x + 17, one pixel past the 16 px slot.
            graphics.method_51433(font, count, slot.field_7873 + 17 - font.method_1727(count), slot.field_7872,
                    LABEL, true);
        }
    }

    // -------------------------------------------------------------------------
    // Screen render
    // -------------------------------------------------------------------------

    /** Draws this frame's value segments, the extra buttons and the marketplace parts. */
    public static void render(class_465<?> screen, class_332 graphics, class_327 font, int x, int y,
                              int w, int h, int mouseX, int mouseY) {
        PreiswaechterAddon addon = addon();
        if (addon == null) {
            return;
        }
        PreiswaechterConfig config = addon.configuration();
        boolean inventory = screen instanceof class_490;
        boolean storage = isStorage(screen);

        // === Value segments ===
        boolean wantSegments = config.containerValue().get() && (inventory || storage)
                 || config.inventoryPanel().get() && inventory;
        List<Segment> segments = new ArrayList<Segment>();
        if (wantSegments) {
            refreshValues(addon, screen);
            boolean sellPrices = class_310.method_1551().method_74187();
            if (storage && config.containerValue().get()) {
                segments.add(new Segment(storageName(screen), value(containerValue, sellPrices), GOLD));
            }
            // The inventory total shows with the inventory panel and next to a storage window.
            if (config.inventoryPanel().get() || storage) {
                segments.add(new Segment("Inventar", value(inventoryValue, sellPrices), GOLD));
            }
            if (inventory && config.inventoryPanel().get()) {
                double speed = addon.pricing().facts().speedPercent();
                if (!Double.isNaN(speed)) {
                    segments.add(new Segment("Speed", Math.round(speed) + " %", VALUE));
                }
            }
        }

        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();

        // === Extra buttons (inventory only) ===
        List<InventoryButton> buttons = inventory && config.inventoryButtons().get().booleanValue()
                 ? InventoryButton.parse(config.inventoryButtonList().get()) : List.of();
        List<int[]> blocked = blocked(screen, font, x, y, w, h);
        // Boxes other parts reserved this frame are also kept free of the buttons.
        blocked.addAll(RESERVED);
        ButtonLayout.Placement placement = null;
        if (!buttons.isEmpty()) {
            // While the row needs a side panel, the value window is absorbed into it.
            int below = segments.isEmpty() ? 0 : valuesWidth(font, segments) + 10 + 8;
            placement = place(addon, buttons.size(), x, y, w, h, screenWidth, screenHeight, blocked,
                    !segments.isEmpty(), below);
            if (placement != null) {
                blocked.add(dock(graphics, font, buttons, placement, placement.values() ? segments : null,
                        mouseX, mouseY));
            }
        }
        // The placement is kept for the click and drag handlers; with no buttons shown the screen
        // reference is dropped so clicks are ignored.
        shown = placement;
        if (placement == null) {
            shownScreen = NO_SCREEN;
        } else if (shownScreen.get() != screen) {
            shownScreen = new WeakReference<class_465<?>>(screen);
        }

        // === Separate value window ===
        if (!segments.isEmpty() && (placement == null || !placement.values())) {
            // The button panel was already added to blocked; the window itself is added now so the
            // value bar keeps clear of it too.
            blocked.add(new int[] {x, y, x + w, y + h});
            valueBar(graphics, font, x, y, w, h, screenWidth, screenHeight, blocked, segments);
        }

        if (!inventory && !storage && ScreenParts.MARKET != null) {
            ScreenParts.MARKET.render(screen, graphics, font, x, y, w, h, mouseX, mouseY);
        }
    }

    /** Keeps a box free of the arrangement for the current frame. */
    public static void reserve(int[] box) {
        if (box != null) {
            RESERVED.add(box);
        }
    }

    // -------------------------------------------------------------------------
    // Click / drag
    // -------------------------------------------------------------------------

    /** @return true when a button was pressed down (it will be consumed on release). */
    public static boolean click(class_465<?> screen, int x, int y, int w, int h, int screenWidth, int screenHeight,
                                double mouseX, double mouseY) {
        PreiswaechterAddon addon = addon();
        ButtonLayout.Placement placement = shown;
        if (addon == null || !(screen instanceof class_490)
                 || !addon.configuration().inventoryButtons().get().booleanValue()
                 || placement == null) {
            return false;
        }
        // The placement from the last frame only applies to the screen it was drawn on; a click on
        // another screen must not hit stale button positions.
        if (shownScreen.get() != screen) {
            return false;
        }
        int hit = ButtonLayout.hit(placement.at(), mouseX, mouseY);
        if (hit >= 0) {
            pressed = hit;
            pressX = mouseX;
            pressY = mouseY;
            dragging = false;
            dragFrom = placement;
            dragWindow = new int[] {x, y, w, h};
            dragX = 0;
            dragY = 0;
            return true;
        }
        return false;
    }

    /** @return true while a button press is being tracked. */
    public static boolean drag(double mouseX, double mouseY) {
        PreiswaechterAddon addon = addon();
        if (pressed < 0 || addon == null) {
            return false;
        }
        // Manhattan distance: a press becomes a drag once x and y travel add up to 3 px, e.g. 2 px
        // right and 1 px down.
        if (!dragging && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) >= DRAG_START) {
            dragging = true;
        }
        if (dragging) {
            dragX = (int) Math.round(mouseX - pressX);
            dragY = (int) Math.round(mouseY - pressY);
        }
        return true;
    }

    /** @return true when a button press was in progress and must not reach the screen. */
    public static boolean release() {
        PreiswaechterAddon addon = addon();
        // pressed is cleared before any early return so a release always ends the tracking, even
        // when the addon went away mid-press.
        int which = pressed;
        pressed = -1;
        if (which < 0 || addon == null) {
            return false;
        }
        // A drag never runs the button command; it only stores the new side and offset relative to
        // the window it was started in.
        if (dragging) {
            dragging = false;
            ButtonLayout.Placement moved = dragged();
            if (moved != null && dragWindow != null) {
                int[] gap = ButtonLayout.offset(moved, dragWindow);
                addon.configuration().inventoryButtonSide().set(moved.side());
                addon.configuration().inventoryButtonX().set(gap[0]);
                addon.configuration().inventoryButtonY().set(gap[1]);
            }
            dragFrom = null;
            return true;
        }
        List<InventoryButton> buttons = InventoryButton.parse(addon.configuration().inventoryButtonList().get());
        class_310 client = class_310.method_1551();
        // The list is parsed again on release, so the index is checked against its current size; a
        // command runs only while a player exists.
        if (which < buttons.size() && client.field_1724 != null) {
            client.field_1724.field_3944.method_45730(buttons.get(which).command());
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Arrangement
    // -------------------------------------------------------------------------

    private static ButtonLayout.Placement place(PreiswaechterAddon addon, int count, int x, int y, int w, int h,
                                                int screenWidth, int screenHeight, List<int[]> blocked,
                                                boolean hasValues, int valuesWidth) {
        // While dragging, the arrangement follows the drag instead of being recomputed, but only
        // if the button count still matches; otherwise the stored offset from the config is used
        // again.
        if (dragging && dragFrom != null && dragFrom.at().length == count * 2) {
            return dragged();
        }
        PreiswaechterConfig config = addon.configuration();
        return ButtonLayout.arrange(count, config.inventoryButtonSide().get(),
                new int[] {x, y, w, h},
                config.inventoryButtonX().get(), config.inventoryButtonY().get(),
                screenWidth, screenHeight, blocked, hasValues, valuesWidth);
    }

    /** The placement currently being dragged, moved by the drag distance. */
    private static ButtonLayout.Placement dragged() {
        ButtonLayout.Placement start = dragFrom;
        if (start == null) {
            return null;
        }
        class_310 client = class_310.method_1551();
        return ButtonLayout.moved(start, dragX, dragY,
                client.method_22683().method_4486(),
                client.method_22683().method_4502());
    }

    /** Full-screen rects the arrangement has to avoid besides the inventory window itself. */
    private static List<int[]> blocked(class_465<?> screen, class_327 font, int x, int y, int w, int h) {
        List<int[]> blocked = new ArrayList<int[]>();
        if (!(screen instanceof class_10260)) {
            return blocked;
        }
        int screenWidth = screen.field_22789;
        // Recipe book screens: an open book shifts the main window right of the centre and
        // puts the recipe window to its left.
        boolean bookOpen = screenWidth >= RECIPE_NARROW && x > (screenWidth - w) / 2 + BUTTON;
        if (bookOpen) {
            // Recipe window sits 86 px left of a centred 147 px box, with 30 px of tabs further
            // left.
            int recipeX = (screenWidth - RECIPE_WIDTH) / 2 - RECIPE_SHIFT;
            blocked.add(new int[] {recipeX - RECIPE_TABS, y, recipeX + RECIPE_WIDTH, y + RECIPE_HEIGHT});
        }
        class_310 client = class_310.method_1551();
        if (screen instanceof class_490 && client.field_1724 != null && client.field_1687 != null) {
            // The status-effect list right of the inventory; skipped when not even one box fits.
            Collection<class_1293> effects = client.field_1724.method_6026();
            int effectX = x + w + 2;
            int spaceColumn = screenWidth - effectX;
            // No box is blocked when there are no effects or not even one 32 px effect box fits
            // right of the inventory.
            if (!effects.isEmpty() && spaceColumn >= EFFECT_BOX) {
                // With at least 120 px free, boxes may widen to the space minus 7; otherwise they
                // stay 32 px compact.
                int widthLimit = spaceColumn >= 120 ? spaceColumn - 7 : EFFECT_BOX;
                int effectWidth = EFFECT_BOX;
                if (widthLimit > EFFECT_BOX) {
                    float tickRate = client.field_1687.method_54719().method_54748();
                    for (class_1293 effect : effects) {
                        class_5250 description = effect.method_5579().comp_349().method_5560().method_27661();
                        // Amplifiers 1 to 9 get a level numeral appended, the same text width the
                        // effect list measures.
                        if (effect.method_5578() >= 1 && effect.method_5578() <= 9) {
                            description.method_27693(" ")
                                    .method_10852(class_2561.method_43471("enchantment.level."
                                            + (effect.method_5578() + 1)));
                        }
                        effectWidth = Math.max(effectWidth, Math.min(widthLimit,
                                32 + Math.max(font.method_27525(description),
                                font.method_27525(class_1292.method_5577(effect, 1.0f, tickRate))) + 7));
                    }
                }
                int effectHeight = 33;
                if (effects.size() > 5) {
                    // More than five effects are squeezed into 132 px; for example 7 effects give
                    // 132 / 6 = 22 px per row.
                    effectHeight = 132 / (effects.size() - 1);
                }
                // Height is the top of the last box plus its 32 px.
                blocked.add(new int[] {effectX, y, effectX + effectWidth, y + (effects.size() - 1) * effectHeight + EFFECT_BOX});
            }
        }
        return blocked;
    }

    // -------------------------------------------------------------------------
    // Value segments
    // -------------------------------------------------------------------------

    /** One "label value" pair of the value window; the watch is drawn before the first. */
    private record Segment(String label, String value, int color) {}

    private static String value(ItemPricing.Value worth, boolean sellPrices) {
        // When the client flag is set the sell price is shown, otherwise the buy price.
        return Look.money(sellPrices ? worth.sell() : worth.buy()) + " $";
    }

    private static String storageName(class_465<?> screen) {
        // Only called when isStorage was true, so the cast to the translatable content holds.
        String key = ((class_2588) screen.method_25440().method_10851()).method_11022();
        if (key.contains("shulker")) {
            return "Shulker";
        }
        if (key.contains("barrel")) {
            return "Fass";
        }
        if (key.contains("ender")) {
            return "Endertruhe";
        }
        return "Kiste";
    }

    private static void refreshValues(PreiswaechterAddon addon, class_465<?> screen) {
        long now = System.currentTimeMillis();
        // Values are recounted at most every 500 ms per screen; a different screen always recounts
        // at once.
        if (screen == valuedScreen.get() && now - valuedAt < VALUE_REFRESH_MS) {
            return;
        }
        if (screen != valuedScreen.get()) {
            valuedScreen = new WeakReference<class_465<?>>(screen);
        }
        valuedAt = now;
        List<ItemStack> inside = new ArrayList<ItemStack>();
        List<ItemStack> backpack = new ArrayList<ItemStack>();
        for (class_1735 slot : screen.method_17577().field_7761) {
            if (!slot.method_7681()) {
                continue;
            }
            (isPlayerSlot(slot) ? backpack : inside).add(laby(slot.method_7677()));
        }
        containerValue = addon.pricing().value(inside);
        inventoryValue = addon.pricing().value(backpack);
    }

    /** Draws the values as a separate framed bar below the window, else above it. If
     *  neither fits, a box beside the window with one segment per line, and as a last
     *  resort with each label stacked over its value. */
    private static void valueBar(class_332 graphics, class_327 font, int x, int y, int w, int h,
                                 int screenWidth, int screenHeight, List<int[]> blocked, List<Segment> segments) {
        int width = valuesWidth(font, segments) + 10;
        int centre = x + w / 2 - width / 2;
        // Tries a 15 px bar 3 px below the window, then 3 px above it, both centred on the window.
        for (int top : new int[] {y + h + 3, y - 3 - 15}) {
            int[] box = {centre, top, centre + width, top + 15};
            if (ButtonLayout.free(box, blocked, screenWidth, screenHeight)) {
                frame(graphics, box[0], box[1], box[2], box[3]);
                values(graphics, font, box[0] + 5, box[1] + 3, segments);
                return;
            }
        }
        // Beside the window, first one line per segment, then label over value, which is narrower
        // but twice as tall.
        for (boolean stacked : new boolean[] {false, true}) {
            int boxW = 5;
            for (Segment segment : segments) {
                int labelW = font.method_1727(segment.label() + " ");
                int valueW = font.method_1727(segment.value());
                boxW = Math.max(boxW, 5 + (stacked ? Math.max(labelW, valueW) : labelW + valueW));
            }
            boxW += 5;
            int boxH = 5 + segments.size() * (stacked ? 20 : 10);
            // Order of tries: right top, left top, right bottom, left bottom.
            for (int[] at : new int[][] {
                    {x + w + 4, y},
                    {x - 4 - boxW, y},
                    {x + w + 4, y + h - boxH},
                    {x - 4 - boxW, y + h - boxH} }) {
                int[] box = {at[0], at[1], at[0] + boxW, at[1] + boxH};
                if (ButtonLayout.free(box, blocked, screenWidth, screenHeight)) {
                    frame(graphics, box[0], box[1], box[2], box[3]);
                    int rowY = box[1] + 3;
                    for (Segment segment : segments) {
                        int labelX = box[0] + 5;
                        graphics.method_51433(font, segment.label() + " ", labelX, rowY, CYAN, true);
                        if (stacked) {
                            rowY += 10;
                        } else {
                            labelX += font.method_1727(segment.label() + " ");
                        }
                        graphics.method_51433(font, segment.value(), labelX, rowY, segment.color(), true);
                        rowY += 10;
                    }
                    return;
                }
            }
        }
    }

    private static int valuesWidth(class_327 font, List<Segment> segments) {
        // The watch is 9 px wide plus 4 px gap; each further segment adds 13 px for the divider
        // gap, matching values().
        int width = WATCH[0].length() + 4;
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            width += font.method_1727(segment.label() + " ") + font.method_1727(segment.value());
            if (i > 0) {
                width += 13;
            }
        }
        return width;
    }

    private static void values(class_332 graphics, class_327 font, int x, int y, List<Segment> segments) {
        watch(graphics, x, y);
        x += WATCH[0].length() + 4;
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            if (i > 0) {
                graphics.method_25294(x + 6, y, x + 7, y + 9, DIVIDER);
                x += 13;
            }
            graphics.method_51433(font, segment.label() + " ", x, y + 1, CYAN, true);
            x += font.method_1727(segment.label() + " ");
            graphics.method_51433(font, segment.value(), x, y + 1, segment.color(), true);
            x += font.method_1727(segment.value());
        }
    }

    // -------------------------------------------------------------------------
    // Buttons
    // -------------------------------------------------------------------------

    /** Draws the button panel and the buttons, the hovered one last (on top of its
     *  neighbours) together with its name — see {@link #item}/{@link #name}. When
     *  [segments] is set, the values are drawn along the bottom of the panel. Returns
     *  the panel — the caller protects it against later overlaps. */
    private static int[] dock(class_332 graphics, class_327 font, List<InventoryButton> buttons,
                              ButtonLayout.Placement placement, List<Segment> segments, int mouseX, int mouseY) {
        int[] at = placement.at();
        ButtonLayout.Side side = placement.side();
        // Draws only as many buttons as the placement has coordinate pairs; at holds x,y pairs, so
        // its length is twice the slot count.
        int slots = Math.min(buttons.size(), at.length / 2);
        int[] panel = placement.panel();
        frame(graphics, panel[0], panel[1], panel[2], panel[3]);

        // No hover while dragging, so no name tag or growth follows the cursor across the moving
        // panel.
        int hovered = dragging ? -1 : ButtonLayout.hit(at, mouseX, mouseY);
        if (hovered >= slots) {
            // Multi-line grids can have padding cells without a button.
            hovered = -1;   // the padding of a multi-line grid is not a button
        }
        grow(slots, hovered);
        // Every item but the hovered one first, the hovered item last.
        for (int i = 0; i < slots; i++) {
            if (i != hovered) {
                item(graphics, buttons.get(i), at[i * 2], at[i * 2 + 1], side, GROWN[i]);
            }
        }
        if (hovered >= 0) {
            int hx = at[hovered * 2];
            int hy = at[hovered * 2 + 1];
            item(graphics, buttons.get(hovered), hx, hy, side, GROWN[hovered]);
            String text = buttons.get(hovered).label();
            if (placement.compact()) {
                graphics.method_25294(hx + 10 - 6, hy + 20 - 1, hx + 10 + 6, hy + 20, CYAN);
                graphics.method_51438(font, class_2561.method_43470(text), mouseX, mouseY);
            } else {
                name(graphics, font, text, hx, hy, side, panel);
            }
        }
        if (segments != null) {
            int valuesY = panel[3] - 15;   // value strip at the bottom of the panel
            graphics.method_25294(panel[0] + 4, valuesY, panel[2] - 4, valuesY + 1, DIVIDER);
            if (segments.size() < 2) {
                // A single segment: left aligned.
                values(graphics, font, panel[0] + 5 + 1, valuesY + 4, segments);
            } else {
                // The last segment right aligned, the others left aligned.
                Segment inventory = segments.get(segments.size() - 1);
                values(graphics, font, panel[0] + 5 + 1, valuesY + 4,
                        segments.subList(0, segments.size() - 1));
                // Right aligned: 5 px padding plus 1 px inside the panel's right edge.
                int valueX = panel[2] - 5 - 1 - font.method_1727(inventory.label() + " ")
                        - font.method_1727(inventory.value());
                graphics.method_25294(valueX - 7, valuesY + 4, valueX - 6, valuesY + 13, DIVIDER);
                graphics.method_51433(font, inventory.label() + " ", valueX, valuesY + 5, CYAN, true);
                graphics.method_51433(font, inventory.value(), valueX + font.method_1727(inventory.label() + " "),
                        valuesY + 5, inventory.color(), true);
            }
        }
        return panel;
    }

    /** Per-item scale factors (0 until first stepped) and the time (ns) they were last stepped at. */
    private static final float[] GROWN = new float[InventoryButton.values().length];
    private static long grownAt;

    private static void grow(int count, int hovered) {
        long now = System.nanoTime();
        // Caps one step at 0.1 s so a long pause (screen hidden, hitch) cannot overshoot; the very
        // first step uses a full second, which makes pace practically 1 and jumps straight to the
        // target.
        float delta = grownAt == 0L ? 1f : Math.min(0.1f, (now - grownAt) / 1_000_000_000f);
        grownAt = now;
        // Exponential easing towards the target scale, independent of the frame rate.
        float pace = 1f - (float) Math.exp(-delta * 16f);
        for (int i = 0; i < count; i++) {
            float target = GROW_REST;
            // Neighbour growth only applies within the same row of nine, so the last item of one
            // line does not swell when the first item of the next line is hovered.
            if (hovered >= 0 && i / 9 == hovered / 9) {
                int distance = Math.abs(i - hovered);
                target = distance == 0 ? GROW_HOVER : distance == 1 ? GROW_NEXT : GROW_REST;
            }
            // GROWN starts at 0, which would scale an icon to nothing; an unstepped entry is
            // treated as resting size instead.
            float current = GROWN[i] == 0f ? GROW_REST : GROWN[i];
            GROWN[i] = current + (target - current) * pace;
        }
    }

    private static void item(class_332 graphics, InventoryButton button, int x, int y, ButtonLayout.Side side,
                             float grow) {
        graphics.method_51448().pushMatrix();
        if (side.rows()) {
            // Rows are scaled from the bottom centre so grown icons expand upwards; other sides
            // scale around the centre of the 20 px cell.
            graphics.method_51448().translate(x + 10f, y + 20 - 2);
            graphics.method_51448().scale(grow, grow);
            graphics.method_51427(icon(button.icon()), -8, -16);
        } else {
            graphics.method_51448().translate(x + 10f, y + 10f);
            graphics.method_51448().scale(grow, grow);
            graphics.method_51427(icon(button.icon()), -8, -8);
        }
        graphics.method_51448().popMatrix();
    }

    /** The hovered button's name — a cyan line and the text below the button for rows,
     *  otherwise a framed tag beside the panel, on the other side if it would leave the screen. */
    private static void name(class_332 graphics, class_327 font, String text, int x, int y,
                             ButtonLayout.Side side, int[] panel) {
        int centre = x + 10;
        int width = font.method_1727(text);
        if (side.rows()) {
            graphics.method_25294(centre - 6, y + 20 - 1, centre + 6, y + 20, CYAN);
            graphics.method_51433(font, text, Math.max(panel[0] + 3,
                    Math.min(panel[2] - 3 - width, centre - width / 2)), y + 20 + 2, VALUE, true);
            return;
        }
        // Names go outside the panel on the button side first, and on the opposite side if they
        // would leave the screen by more than 2 px.
        int compact = side == ButtonLayout.Side.LEFT
                ? panel[0] - 6 - width - 8
                : panel[2] + 6;
        int opposite = side == ButtonLayout.Side.LEFT
                ? panel[2] + 6
                : panel[0] - 6 - width - 8;
        int nameX = compact >= 2 && compact + width + 8 <= graphics.method_51421() - 2
                ? compact : opposite;
        int nameY = y + 10 - 7;
        frame(graphics, nameX, nameY, nameX + width + 8, nameY + 14);
        graphics.method_51433(font, text, nameX + 4, nameY + 3, VALUE, true);
    }

    /** Framed window: shadow edge, solid fill, cyan top line, outline. */
    private static void frame(class_332 graphics, int left, int top, int right, int bottom) {
        // drop shadow: a dark fringe one pixel around the window
        graphics.method_25294(left + 2, top - 1, right - 2, top, EDGE);
        graphics.method_25294(left + 2, bottom, right - 2, bottom + 1, EDGE);
        graphics.method_25294(left - 1, top + 2, left, bottom - 2, EDGE);
        graphics.method_25294(right, top + 2, right + 1, bottom - 2, EDGE);
        // window: fill, cyan top line, rim
        graphics.method_25294(left + 1, top + 1, right - 1, bottom - 1, FILL);
        graphics.method_25294(left + 1, top, right - 1, top + 1, CYAN);
        graphics.method_25294(left + 1, bottom - 1, right - 1, bottom, RIM);
        graphics.method_25294(left, top + 1, left + 1, bottom - 1, RIM);
        graphics.method_25294(right - 1, top + 1, right, bottom - 1, RIM);
    }

    /** Draws the {@link #WATCH} glyph in gold. */
    private static void watch(class_332 graphics, int x, int y) {
        for (int row = 0; row < WATCH.length; row++) {
            for (int column = 0; column < WATCH[row].length(); column++) {
                if (WATCH[row].charAt(column) == '#') {
                    graphics.method_25294(x + column, y + row, x + column + 1, y + row + 1, GOLD);
                }
            }
        }
    }

    private static class_1799 icon(String id) {
        // Icons are created once per id and cached for all frames.
        return ICONS.computeIfAbsent(id, name -> new class_1799(
                class_7923.field_41178.method_63535(class_2960.method_60656(name))));
    }

    /** Wraps a Minecraft stack for the addon's pricing. */
    private static ItemStack laby(class_1799 stack) {
        return ItemStack.of(stack);
    }
}
