package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.tools.DropGuard;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_9334;

/**
 * Drop lock: refuses to drop stacks protected by the configured rules and tells
 * the player why, with a message and a warning sound.
 *
 * <p>The rules decide in {@link DropGuard}; this class gathers the item facts
 * for this version and shows the notice. Holding shift, or
 * {@link #previewShift}, lets the drop through.
 */
public final class DropLock
{
    private static final long SCREEN_NOTICE_MS = 2500;
    /** When set, drops behave as if shift were held. */
    public static boolean previewShift;

    private static long noticeAt, soundAt;

    private DropLock() { }

    /** Whether the drop of this stack is to be cancelled; shows the notice if so. */
    public static boolean stops(class_1799 stack, DropGuard.Way way)
    {
        var addon = PreiswaechterAddon.get();
        // Without a stack, an active server or with helpers paused, drops are never blocked.
        if (stack == null || stack.method_7960() || addon == null || addon.activeServer() == null
            || StreamMode.helpersPaused()) return false;
        var config = addon.configuration();
        // Holding shift or the preview flag lets any drop through before any rules are evaluated.
        if (!config.dropLock().get() || shift()) return false;
        var rules = new DropGuard.Rules(true, config.dropLockEnchanted().get(),
            config.dropLockValue().get());
        var deny = DropGuard.reason(item(addon, stack, rules), rules);
        if (deny == null) return false;
        notice(addon, stack, deny, way);
        return true;
    }

    /** The deciding facts; the value is only looked up when no other fact
     *  already decides and the value rule is on. */
    static DropGuard.Item item(PreiswaechterAddon addon, class_1799 stack, DropGuard.Rules rules)
    {
        boolean own = VersionedItemFacts.opsuchtItem(stack);
        boolean inside = !own && opsuchtInside(stack, 0);
        // Gear means damageable and enchanted together.
        boolean gear = stack.method_7936() > 0 && stack.method_7942();
        double value = Double.NaN;
        // The price lookup is skipped whenever an earlier fact already protects the stack, or the
        // value rule is off; NaN then stands for unknown.
        if (!own && !inside && !(rules.enchanted() && gear) && rules.valueThousands() > 0)
            value = value(addon, stack);
        return new DropGuard.Item(own, inside, gear, value);
    }

    /** Whether an Opsucht item sits in the stack's bundle or container contents,
     *  up to two levels deep. */
    private static boolean opsuchtInside(class_1799 stack, int depth)
    {
        // Depth 0 is the stack itself and depth 1 its contents, so nesting stops after the second
        // level.
        if (depth > 1) return false;
        var bundle = stack.method_58694(class_9334.field_49622);
        if (bundle != null)
            for (var nested : bundle.method_59714())
                if (VersionedItemFacts.opsuchtItem(nested) || opsuchtInside(nested, depth + 1)) return true;
        var container = stack.method_58694(class_9334.field_49650);
        if (container != null)
            for (var nested : container.method_57421())
                if (VersionedItemFacts.opsuchtItem(nested) || opsuchtInside(nested, depth + 1)) return true;
        return false;
    }

    /** The stack's sell value from the pricing; NaN when there is no pricing or
     *  the lookup fails. */
    private static double value(PreiswaechterAddon addon, class_1799 stack)
    {
        var pricing = addon.pricing();
        if (pricing == null) return Double.NaN;
        // A failing lookup yields NaN rather than letting the drop throw.
        try { return pricing.value(List.of(ItemStack.of(stack))).sell(); }
        catch (RuntimeException failure) { return Double.NaN; }
    }

    private static boolean shift()
    {
        return previewShift
            || net.minecraft.class_310.method_1551().method_74187();
    }

    /** The name of the key bound to drop. */
    private static String dropKey()
    {
        return net.minecraft.class_310.method_1551().field_1690.field_1869.method_16007().getString();
    }

    private static void notice(PreiswaechterAddon addon, class_1799 stack, DropGuard.Reason reason, DropGuard.Way way)
    {
        long now = System.currentTimeMillis();
        var client = net.minecraft.class_310.method_1551();
        var line = net.minecraft.class_2561.method_43473()
            .method_10852(net.minecraft.class_2561.method_43470("Drop-Sperre  ")
                .method_27695(net.minecraft.class_124.field_1061,
                    net.minecraft.class_124.field_1067))
            .method_10852(net.minecraft.class_2561.method_43470(
                    DropGuard.notice(stack.method_7964().getString(), reason, way, dropKey()))
                .method_27692(net.minecraft.class_124.field_1068));
        // With a screen open the notice is drawn by renderNotice instead of
        // the action bar.
        if (client.field_1755 != null)
        {
            screenNotice = line;
            screenNoticeAt = now;
        }
        else if (now - noticeAt > 400)
        {
            noticeAt = now;
            client.field_1705.method_1758(line, false);
        }
        // The warning sound repeats at most once per notice lifetime, 2500 ms.
        if (now - soundAt > SCREEN_NOTICE_MS)
        {
            soundAt = now;
            addon.sounds().warning();
        }
    }

    private static net.minecraft.class_2561 screenNotice;
    private static long screenNoticeAt;

    /** Draws the pending screen notice, fading out over its last half second. */
    public static void renderNotice(net.minecraft.class_332 graphics, net.minecraft.class_327 font,
                                    int width, int height, int margin, int overlayY)
    {
        var notice = screenNotice;
        if (notice == null) return;
        long age = System.currentTimeMillis() - screenNoticeAt;
        // A negative age means the clock moved back; the notice is dropped rather than shown for
        // an unknown time.
        if (age > SCREEN_NOTICE_MS || age < 0) { screenNotice = null; return; }
        float fade = Math.min(1f, (SCREEN_NOTICE_MS - age) / 500f);
        // Alpha never falls below 8, keeping text drawn until the notice expires.
        int alpha = Math.max(8, Math.round(fade * 255));
        int w = font.method_27525(notice);
        int y = DropGuard.noticeY(height, margin, overlayY);
        // Lines wider than the screen are scaled down to fit.
        int budget = width - 8;
        // Scale is capped at 1 and only shrinks, e.g. a 400-wide line on a 300-wide screen scales
        // to 292 / 412, about 0.71.
        float scale = Math.min(1f, budget / (float) (w + 12));
        var matrices = graphics.method_51448();
        matrices.pushMatrix();
        matrices.translate(width / 2f, y);
        matrices.scale(scale, scale);
        int left = -w / 2, right = left + w;
        graphics.method_25294(left - 6, -4, right + 6, 12, (Math.round(fade * 0xD0) << 24) | 0x0D1922);
        graphics.method_25294(left - 6, 12, right + 6, 13,
            (alpha << 24) | 0xC0392B);
        graphics.method_51439(font, notice, left, 0, (alpha << 24) | 0xFFFFFF, true);
        matrices.popMatrix();
    }
}
