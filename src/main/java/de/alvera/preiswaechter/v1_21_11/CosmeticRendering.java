package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.util.logging.Logging;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.cosmetics.Cosmetic;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_922;

/**
 * Entry points for cosmetic rendering: registers the layers on the player renderer and passes
 * settings on to {@link CosmeticLayer}.
 */
public final class CosmeticRendering {

    private static final Logging LOG = Logging.create("ChronoKit");
    private static boolean loaded;

    private CosmeticRendering() {}

    /** Sets the held dragon step for {@link CosmeticLayer}. */
    public static void holdDragon(int step) { CosmeticLayer.dragonHeld = step; }

    /** Releases the cosmetic textures and reloads the cosmetic models, on the client thread. */
    public static void reloadModels() {
        class_310 game = class_310.method_1551();
        // The work is queued on the client thread, so callers on any thread can use this method.
        game.execute(() -> {
            for (Cosmetic it : Cosmetic.values()) for (Cosmetic.Variant variant : it.variants()) {
                // Both texture forms of every variant are released, one with false and one with
                // true.
                game.method_1531().method_4615(CosmeticModels.texture(it, variant.id(), false));
                game.method_1531().method_4615(CosmeticModels.texture(it, variant.id(), true));
            }
            // Models are read only after all old textures have been released.
            CosmeticModels.load((message, error) -> LOG.warn(message, error));
            LOG.info("Cosmetic-Modelle neu gelesen");
        });
    }

    /** Draws the first-person garment on the given arm, unless stream mode hides cosmetics. */
    public static void sleeve(class_591 body, class_630 drawnArm, class_4587 pose, class_11659 state, int juice) {
        if (StreamMode.hides(StreamMode.Keep.COSMETICS)) return;
        // loaded is set only in register, so there is no sleeve before a player renderer has
        // registered its layers.
        if (!loaded) return;
        GarmentRenderer.firstPerson(body, drawnArm, pose, state, juice);
    }

    /** Debug text on the flight state, with the player's vertical and horizontal movement. */
    public static String flightInfo() {
        class_746 player = class_310.method_1551().field_1724;
        // Without a player the suffix is empty and only the layer's own text is returned.
        String drop = player == null ? "" : String.format(Locale.ROOT, " | flying %s dy %.3f dh %.3f",
                player.method_31549().field_7479, player.method_23318() - player.field_6036,
                Math.hypot(player.method_23317() - player.field_6014, player.method_23321() - player.field_5969));
        return CosmeticLayer.flightInfo() + drop;
    }

    public static String snowInfo() { return FrostSnow.info(); }

    /** Sets the held aura clock for {@link CosmeticLayer}. */
    public static void holdAuraClock(float seconds) { CosmeticLayer.heldClock = seconds; }

    /** Turns the cosmetic glow on or off. */
    public static void glow(boolean spread) { CosmeticLayer.noGlow = !spread; }

    /** Returns the time spent in cosmetic rendering since the last call, in milliseconds, and
     *  resets it. */
    public static double takeSpentMillis() {
        // Example: 2,500,000 ns gives 2.5 ms. The read and the reset are not atomic.
        double millis = CosmeticLayer.spentNanos / 1e6;
        CosmeticLayer.spentNanos = 0L;
        return millis;
    }

    /** Adds the cosmetic and emote prop layers to player renderers; the models load on first use. */
    public static void register(class_922<?, ?, ?> renderer,
                                LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper helper) {
        // Renderers of other living entities get no layers.
        if (!(renderer instanceof class_1007 player)) return;
        // Models load once, on the first player renderer, however many renderers register.
        if (!loaded) {
            loaded = true;
            CosmeticModels.load((message, error) -> LOG.warn(message, error));
        }
        // Cosmetic layer is registered before the emote prop layer.
        helper.register(new CosmeticLayer((class_3883) player));
        helper.register(new EmotePropLayer((class_3883) player));
    }

}
