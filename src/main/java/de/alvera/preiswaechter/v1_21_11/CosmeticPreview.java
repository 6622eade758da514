package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.emotes.Emotes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the local player with a given outfit inside a UI box, for the wardrobe and look-editor
 * previews.
 */
public final class CosmeticPreview {

    /** Default pitch of the figure and the pitch limits, in degrees. */
    public static final float TILT = -6.0F, LOWEST = -60.0F, HIGHEST = 80.0F;
    /** Render-state flag: draw only the own layers. */
    private static final RenderStateDataKey<Boolean> ONLY_OWN = RenderStateDataKey.create(() -> "chronokit:preview_only_own");
    /** Root package of the game classes, used to recognise the game's own layers. */
    private static final String GAME = gamePackage();

    /** The emote shown on the preview figure, or null. */
    static Emotes.Active emote;
    /** Vertical centre of the figure, or negative to use half its height. */
    static float middle = -1f;

    /** Sets the emote and the vertical centre for the following previews. */
    public static void emoteNext(Emotes.Active emote, float middle) { CosmeticPreview.emote = emote; CosmeticPreview.middle = middle; }

    private CosmeticPreview() {}

    /** Draws the figure at the default tilt inside the given box; {@code true} when it was drawn. */
    public static boolean draw(class_332 graphics, int x1, int y1, int x2, int y2, float yaw, float partialTick,
                               Outfit outfit, boolean spread, boolean wholeOutfit) {
        return draw(graphics, x1, y1, x2, y2, yaw, TILT, partialTick, outfit, spread, wholeOutfit);
    }

    /**
     * As {@link #draw(class_332, int, int, int, int, float, float, Outfit, boolean, boolean)} with
     * an explicit {@code pitch} in degrees. {@code spread} opens spreadable cosmetics; without
     * {@code wholeOutfit} only the own layers are drawn. */
    public static boolean draw(class_332 graphics, int x1, int y1, int x2, int y2, float yaw, float pitch,
                               float partialTick, Outfit outfit, boolean spread, boolean wholeOutfit) {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        // Boxes smaller than 8 wide or 16 tall are refused, so callers get false and draw nothing.
        if (player == null || x2 - x1 < 8 || y2 - y1 < 16) {
            return false;
        }
        // Only a player render state carries the fields set below; any other state type skips the
        // preview.
        if (!(minecraft.method_1561().method_3953(player).method_62425(player, partialTick) instanceof class_10055 state)) {
            return false;
        }

        state.field_53820 = 15728880; // full brightness
        state.field_61820 = 15728880;
        state.field_61823.clear();
        state.field_61821 = 0;
        state.field_53337 = null;
        state.field_53525 = null;
        // standing, facing the given yaw, no motion
        state.field_53446 = 180.0F + yaw;
        state.field_53447 = 0.0F;
        state.field_53448 = 0.0F;
        state.field_53465 = class_4050.field_18076;
        state.field_53450 = 0.0F;
        state.field_53451 = 0.0F;
        state.field_53410 = false;
        state.field_53412 = false;
        state.field_53411 = false;
        state.field_53403 = 0.0F;
        state.field_53413 = false;
        state.field_53414 = false;
        state.field_63604 = 0.0F;
        state.field_53333 = false;
        state.field_53461 = false;
        state.field_53542 = false;
        // nothing held or worn from the real player
        state.field_55309 = class_1799.field_8037;
        state.field_53418 = class_1799.field_8037;
        state.field_53419 = class_1799.field_8037;
        state.field_53420 = class_1799.field_8037;
        state.field_53467.method_65605();
        state.field_55315 = null;
        state.field_55317.method_65605();
        state.field_55305.method_65605();
        state.field_55307.method_65605();
        state.field_63601 = class_1799.field_8037;
        state.field_63602 = class_1799.field_8037;
        state.field_55304 = class_572.class_573.field_3409;
        state.field_55306 = class_572.class_573.field_3409;
        state.field_53526 = null;
        state.field_53527 = null;
        state.field_53539 = 0;
        state.field_53540 = 0;
        // The existing flag survives only when the outfit has nothing in the back slot, so a back
        // cosmetic is never drawn over by it.
        state.field_53532 = state.field_53532 && outfit.on(Cosmetic.Slot.BACK) == null;
        // normalise the size to scale 1
        state.field_53329 /= state.field_53453;
        state.field_53330 /= state.field_53453;
        state.field_53453 = 1.0F;
        state.setData(CosmeticLayer.DRESSED, outfit);
        state.setData(CosmeticLayer.SPREAD, spread);
        // Without an emote nothing is set here, so this state carries no emote data.
        if (emote != null) state.setData(EmoteRender.SHOWN, emote);
        // Read back by onlyOwnLayers, which treats a missing value as false.
        state.setData(ONLY_OWN, !wholeOutfit);

        // fit the figure's height and width into the box, leaving room for wide or tall cosmetics
        boolean dragonWings = outfit.wears(Cosmetic.DRACHENSCHWINGEN);
        boolean drachenwacht = outfit.wears(Cosmetic.DRACHENWACHT);
        boolean lifted = emote != null && emote.emote().prop() != Emote.Prop.NONE;
        // The divisors leave extra room for spread wings, Drachenwacht or a lifted prop. Example:
        // a 100x80 box with none of these gives min(100 / 2.5, 80 / 2.1) = min(40, 38.1) = 38.1.
        float fitHeight = Math.min((y2 - y1) / (dragonWings && spread ? 3.2F : drachenwacht ? 2.9F : lifted ? 2.85F : 2.5F),
                (x2 - x1) / (spread ? dragonWings ? 5.0F : 3.4F : dragonWings ? 2.6F : drachenwacht ? 2.9F : 2.1F));
        // The pitch is clamped to LOWEST..HIGHEST (-60 to 80 degrees) before it is converted to
        // radians.
        Quaternionf rotate = new Quaternionf().rotateX(-class_3532.method_15363(pitch, LOWEST, HIGHEST) * ((float) Math.PI / 180F));
        Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI).mul(rotate); // upright on screen
        // A negative middle centres on half the figure's height plus 0.2.
        graphics.method_70856(state, fitHeight, new Vector3f(0f, (middle >= 0f ? middle : state.field_53330 / 2f + 0.2f), 0f), flip, rotate, x1, y1, x2, y2);
        return true;
    }

    /** True when only the own layers are to be drawn for this render state. */
    public static boolean onlyOwnLayers(class_10017 state) { return Boolean.TRUE.equals(state.getData(ONLY_OWN)); }

    /** Keeps the cosmetic and emote prop layers and the game's own layers, dropping layers that
     *  other mods added. */
    public static List<?> ownLayers(List<?> layers) {
        List<Object> drawn = new ArrayList<>(layers.size());
        for (Object layer : layers) {
            // The class name decides whether the layer belongs to the game.
            String typed = layer.getClass().getName();
            boolean yours = layer instanceof CosmeticLayer || layer instanceof EmotePropLayer
                    || (GAME.isEmpty() ? typed.indexOf('.') < 0 : typed.startsWith(GAME + "."));
            if (yours) drawn.add(layer);
        }
        return drawn;
    }

    /**
     * Takes the first two segments of the game class name: "a.b.C" gives "a.b", "a.C" gives "a"
     * and "C" gives "".
     */
    private static String gamePackage() {
        String name = class_310.class.getName();
        int dot = name.indexOf('.');
        int second = dot < 0 ? -1 : name.indexOf('.', dot + 1);
        return dot < 0 ? "" : second < 0 ? name.substring(0, dot) : name.substring(0, second);
    }

}
