/*
 * Runs a spray assistant once per game tick. While the spray key is held, with a spray can in hand
 * and the crosshair on a block, it compares the block's current dye colour with the wanted one:
 * the schematic's colour, or the fixed paint colour in paint mode. It turns the inventory into one
 * can kind per slot and lets the shared QuickSpray memory choose to do nothing, wait, hint at a
 * missing can, swap a can into the hotbar or spray. After a spray it records the sent sequence
 * with NetTracker and tells the memory how long to wait, based on round-trip time. A change of
 * world resets the memory, CanSwaps and NetTracker; why and showStatus only report this state.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.QuickSpray;
import de.alvera.preiswaechter.v1_21_11.build.Building;

import fi.dy.masa.litematica.util.EasyPlaceUtils;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1767;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_5251;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * ChronoKit's own spray assistant for players without Opmatica. Building mode follows the Litematica schematic,
 * paint mode sprays the block in one chosen colour instead. The decisions come from {@link QuickSpray}; this class
 * feeds it the inventory, the network timing from {@link NetTracker} and the can swaps from {@link CanSwaps}.
 */
public final class BasicSpray {
    /**
     * Minimum gap between two missing-can hints for the same colour, counted in this class's own
     * ticks.
     */
    private static final int HINT_INTERVAL_TICKS = 60;

    /**
     * Per-cell spray state keyed by the packed block position; cleared on a world change and
     * pruned every 64 ticks.
     */
    private static final QuickSpray memory = new QuickSpray();
    /**
     * One entry per inventory slot 0 to 35, refilled every tick before decide: a colour ordinal,
     * CanSwaps.EMPTY or CanSwaps.OTHER.
     */
    private static final int[] kinds = new int[36];
    /**
     * Indexed by colour ordinal. Entries start at 0, so no hint appears before tick 60.
     */
    private static final long[] lastHint = new long[16];
    /**
     * Counts calls to tick(), including ticks with no player, and serves as the time base for the
     * memory, CanSwaps and hints.
     */
    private static long tick;

    /**
     * Compared by identity, so any new level object counts as a new world.
     */
    private static class_638 lastLevel;

    /** True while we click ourselves, so {@link #ownsRightClick} doesn't claim our own click. */
    private static boolean selfUse;

    /**
     * Turned off for good once the EasyPlaceUtils calls fail to link; setLitematicaHandling then
     * does nothing.
     */
    private static boolean litematicaHandlingApi = true;

    /**
     * Counters shown by why and showStatus.
     */
    static int sprays;
    static int swaps;
    static int waits;

    private BasicSpray() {}

    /** Once per game tick: sprays the targeted cell while the spray key is held. */
    public static void tick(final class_310 client, final PreiswaechterConfig config) {
        // Counted before the null checks, so time keeps advancing while no player or level exists.
        tick++;
        final class_746 player = client.field_1724;
        final class_638 level = client.field_1687;
        if (player == null || level == null || client.field_1761 == null) return;

        // a new world, any memory is from the old one
        if (level != lastLevel) {
            lastLevel = level;
            memory.clear();
            CanSwaps.reset();
            NetTracker.reset();
        }

        // Runs before the enable and key checks, so swaps in flight still expire while spraying is
        // off or the key is released.
        CanSwaps.tick(tick);

        // A mask of 63 prunes on every 64th tick, for example ticks 64 and 128.
        if ((tick & 63) == 0) memory.prune(tick);

        if (config == null || !config.sprayEnabled().get()) return;
        if (SprayAim.opmatica()) return; // Opmatica sprays itself
        if (client.field_1755 != null || !SprayAim.active(client)) return;
        if (player.method_7325()) return;
        // Requires the player's own inventory menu to be the open one, the same condition
        // CanSwaps.swap needs.
        if (player.field_7512 != player.field_7498) return;
        if (SprayCans.colorOf(player.method_6047()) == null) return; // no spray can in hand
        if (!SprayAim.keyDown(client, config.sprayKey().get())) return;

        // Only a block hit counts; a miss or an entity hit stops here.
        if (!(client.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) return;
        final class_2338 pos = hit.method_17777();
        final class_1767 have = SprayCans.colorOf(level.method_8320(pos));
        // Null when the block isn't sprayable or no schematic is loaded; ordinal then passes -1 to
        // decide.
        final class_1767 want = wantedAt(config, level, pos);

        // the inventory as kinds, one number per slot
        final class_1661 inv = player.method_31548();
        // Rebuilt every tick because the inventory can change between ticks.
        for (int i = 0; i < kinds.length; i++) kinds[i] = CanSwaps.canKind(inv.method_5438(i));

        // decide also gets the selected hotbar slot, the slot-lock check and whether another swap
        // may start, so it never plans a swap that touches a slot still in flight.
        final QuickSpray.Step step = memory.decide(pos.method_10063(), ordinal(have), ordinal(want),
                kinds, inv.method_67532(), CanSwaps::isLocked, CanSwaps.canSwap(), tick);

        switch (step.action()) {
            case NOTHING, RESTING -> { return; }
            case WAIT -> { waits++; return; }
            case MISSING -> { hintMissing(player, want, config.sprayHints().get()); return; }
            case SWAP -> {
                // If the swap can't be sent, nothing is sprayed this tick. lockOnly is false so
                // that server packets undoing this swap get repaired.
                if (!CanSwaps.swap(client, step.from(), step.slot(), tick, CanSwaps::canKind, false)) return;
                swaps++;
            }
            // Every other action falls through to selecting step.slot and spraying.
            default -> {
                // the can is already in the hotbar, nothing to swap
            }
        }

        // Selects the hotbar slot the step names before the click.
        if (step.slot() != inv.method_67532()) inv.method_61496(step.slot());
        // Rechecked after switching slots: if the held can isn't the wanted colour, the cell is
        // left for a later tick.
        if (SprayCans.colorOf(player.method_6047()) != want) return;

        spray(client, player, hit);
        // The sequence is read after the click, so NetTracker can later tell when the server has
        // acknowledged this spray.
        NetTracker.noteSent(NetTracker.currentSequence(level));
        // The wait comes from the measured round-trip time, so the memory doesn't spray the same
        // cell again before the server can have answered.
        memory.sprayed(pos.method_10063(), want.ordinal(), step, tick, QuickSpray.waitTicks(NetTracker.rttMs()));
    }

    /**
     * Null maps to -1, the value decide receives for "no colour".
     */
    private static int ordinal(final class_1767 color) {
        return color == null ? -1 : color.ordinal();
    }

    /**
     * Whether the right click at the crosshair belongs to the spray assistant: a spray can in hand, aimed at a
     * sprayable block (paint mode) or at a sprayable block in the schematic. False while we click ourselves.
     */
    static boolean ownsRightClick(final class_310 client, final PreiswaechterConfig config) {
        // selfUse is true only inside spray(), so the assistant's own click is never claimed.
        if (selfUse || config == null || !config.sprayEnabled().get()) return false;
        if (SprayAim.opmatica()) return false;
        final class_746 player = client.field_1724;
        final class_638 level = client.field_1687;
        if (player == null || level == null) return false;
        if (SprayCans.colorOf(player.method_6047()) == null) return false;
        if (!(client.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) return false;
        // In paint mode any sprayable world block qualifies; otherwise only the schematic block at
        // that position is checked, not the world block.
        if (SprayAim.paintMode(config)) return SprayCans.colorOf(level.method_8320(hit.method_17777())) != null;
        final WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
        return schematic != null && SprayCans.colorOf(schematic.method_8320(hit.method_17777())) != null;
    }

    /** The colour the cell should get, or {@code null} if it isn't sprayable or there is no schematic. */
    private static class_1767 wantedAt(final PreiswaechterConfig config, final class_638 level, final class_2338 pos) {
        // A block that isn't sprayable in the world gets no wanted colour in either mode.
        final class_1767 have = SprayCans.colorOf(level.method_8320(pos));
        if (have == null) return null;
        if (SprayAim.paintMode(config)) {
            return SprayAim.wanted(have, null, true, SprayAim.paintColor(config));
        }
        final WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
        if (schematic == null) return null;
        // The schematic's colour may be null here; SprayAim.wanted receives it as is.
        return SprayAim.wanted(have, SprayCans.colorOf(schematic.method_8320(pos)), false, null);
    }

    /**
     * The click itself, through the game mode like a player's own use. Litematica's easy-place handling flag is
     * raised for the span and restored afterwards.
     */
    private static void spray(final class_310 client, final class_746 player, final class_3965 hit) {
        // The previous flag value is kept and restored in the finally block, even if the click
        // throws.
        final boolean handling = setLitematicaHandling(true);
        selfUse = true;
        try {
            // Both the use and the following call act on the main hand, the hand whose can was
            // checked.
            client.field_1761.method_2896(player, class_1268.field_5808, hit);
            player.method_6104(class_1268.field_5808);
        } finally {
            selfUse = false;
            setLitematicaHandling(handling);
        }
        // Counted once per click, whatever the server makes of it.
        sprays++;
    }

    private static boolean setLitematicaHandling(final boolean handling) {
        // Returns false when the API is unavailable, so restoring afterwards is also a no-op.
        if (!litematicaHandlingApi) return false;
        try {
            final boolean old = EasyPlaceUtils.isHandling();
            EasyPlaceUtils.setHandling(handling);
            return old;
        } catch (final LinkageError e) {
            litematicaHandlingApi = false;
            return false;
        }
    }

    private static void hintMissing(final class_746 player, final class_1767 color, final boolean enabled) {
        // The gap is per colour. A hint for one colour at tick 100 blocks that colour until tick
        // 160, while other colours can still show a hint.
        if (!enabled || tick - lastHint[color.ordinal()] < HINT_INTERVAL_TICKS) return;
        lastHint[color.ordinal()] = tick;
        // Builds the can's name in the dye's own colour, followed by grey text saying it is
        // missing from the inventory.
        player.method_7353(class_2561.method_43473()
                .method_10852(class_2561.method_43470(SprayCans.canName(color))
                        .method_27694(s -> s.method_27703(class_5251.method_27717(color.method_16357()))))
                .method_10852(class_2561.method_43470(" fehlt im Inventar").method_27692(class_124.field_1080)), true);
    }

    /** Debug line: the state that decides whether the targeted cell gets sprayed. */
    public static String why(final class_310 client, final PreiswaechterConfig config) {
        final class_746 player = client.field_1724;
        // Each check below appears as a key=value pair, in the order tick() tests them.
        if (config == null) return "keine Einstellungen (ChronoKit aus)";
        if (player == null || client.field_1687 == null || client.field_1761 == null) return "kein Spieler/Level";
        String s = "an=" + config.sprayEnabled().get()
                + " opmatica=" + SprayAim.opmatica()
                + " screen=" + client.field_1755
                + " aktiv=" + SprayAim.active(client)
                + " menu=" + (player.field_7512 == player.field_7498)
                + " hand=" + SprayCans.colorOf(player.method_6047())
                + " taste=" + SprayAim.keyDown(client, config.sprayKey().get())
                + " ziel=" + client.field_1765;
        // Cell details such as position, current and wanted colour, rest time and counters are
        // added only for a block hit.
        if (client.field_1765 instanceof class_3965 hit
                && hit.method_17783() == class_239.class_240.field_1332 && client.field_1687 != null) {
            s += " pos=" + hit.method_17777().method_23854()
                    + " jetzt=" + SprayCans.colorOf(client.field_1687.method_8320(hit.method_17777()))
                    + " soll=" + wantedAt(config, client.field_1687, hit.method_17777())
                    + " tick=" + tick
                    + " ruht=" + memory.restsUntil(hit.method_17777().method_10063())
                    + " slot=" + player.method_31548().method_67532()
                    + " stöße=" + sprays
                    + " getauscht=" + swaps
                    + " nach=" + memory.again()
                    + " wartet=" + waits
                    + " unterwegs=" + CanSwaps.pendingCount()
                    + " repariert=" + CanSwaps.repaired
                    + " ping=" + Math.round(NetTracker.rttMs());
        }
        return s;
    }

    /** Prints the spray status to chat. */
    public static void showStatus(final PreiswaechterConfig config) {
        // With Opmatica present only one note is printed, because tick() does nothing then.
        if (SprayAim.opmatica()) {
            Building.say(Building.sprayFlow()
                    .method_10852(class_2561.method_43470("Opmatica ist installiert und sprüht selbst, ChronoKit hält sich raus.")
                            .method_27692(class_124.field_1080)));
            return;
        }
        // Enabled state in green or red, then the mode, then the counters and the rounded ping in
        // the following lines.
        Building.say(Building.sprayFlow()
                .method_10852(class_2561.method_43470("Sprühdosen ").method_27692(class_124.field_1080))
                .method_10852(config.sprayEnabled().get()
                        ? class_2561.method_43470("an").method_27692(class_124.field_1060)
                        : class_2561.method_43470("aus").method_27692(class_124.field_1061)));
        Building.say(SprayAim.paintMode(config)
                ? SprayAim.paintNote(config, "Malmodus")
                : Building.sprayFlow()
                        .method_10852(class_2561.method_43470("Sprühen nach Plan").method_27692(class_124.field_1068)));
        Building.say(class_2561.method_43470("  Sprühstöße: ").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470(String.valueOf(sprays)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("  ·  Dosen getauscht: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(String.valueOf(swaps)).method_27692(class_124.field_1068)));
        Building.say(class_2561.method_43470("  Nachgesprüht: ").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470(String.valueOf(memory.again())).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("  ·  Ping: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("≈ " + Math.round(NetTracker.rttMs()) + " ms")
                        .method_27692(class_124.field_1068)));
    }
}
