package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.cosmetics.Palette;
import de.alvera.preiswaechter.friends.FriendEarDesign;
import de.alvera.preiswaechter.friends.FriendHat;
import de.alvera.preiswaechter.friends.FriendWings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class FriendHatPicture {

    /** Where the hat picture starts, in head space. */
    private static final float HAT_LEFT = -11f, HAT_TOP = -18f;
    /** Width and height the hat picture covers, in head space. */
    private static final float HAT_SIZE = 22f;
    /** Where the wings picture starts and how much it covers, in head space. */
    private static final float WINGS_LEFT = -16f, WINGS_TOP = -12f, WINGS_SIZE = 32f;

    /** Pixels per head-space unit in a hat picture. */
    private static final int PER_PIXEL = 4;

    /** The head box the hat is drawn against. */
    private static final float[] HEAD = {-4, -8, -4, 4, 0, 4};

    /** Most pictures kept; beyond this nothing new is made. */
    private static final int MOST = 160;

    /**
     * Keyed by hat, wing or ear-design key; entries are never removed. Plain HashMap, so calls
     * belong on one thread.
     */
    private static final Map<String, Picture> MADE = new HashMap<>();

    private FriendHatPicture() {
    }

    public record Picture(Icon icon, float left, float top, float size,
                          float above, float wide) {
    }

    public static Picture of(FriendHat hat, String colour) {
        // Null means no picture is drawn.
        if (hat == null || hat == FriendHat.NONE) return null;
        if (!hat.ears()) {
            String key = "hat_" + hat.name().toLowerCase(Locale.ROOT);
            return made(key, () -> hat(key, FriendWear.design(hat)));
        }
        Cosmetic c = hat.cosmetic();
        int[] pixels;
        if (hat == FriendHat.MY_EARS) {
            Outfit.Piece piece = Cosmetics.outfit(null, true).ears();
            // Ears are taken only from an available ear cosmetic in the wearer's outfit.
            if (piece == null || !piece.cosmetic().ears() || !piece.cosmetic().available()) return null;
            c = piece.cosmetic();
            pixels = Palette.of(c, piece.variant());
        } else {
            pixels = Palette.preset(c, hat.colour(colour));
        }
        FriendEarDesign.Design design = FriendEarDesign.of(c.id());
        // An ear cosmetic without a design has no picture.
        if (design == null) return null;
        // The key includes the pixels, so differently coloured ears get their own texture.
        String key = FriendEars.key(design, pixels);
        return made(key, () -> hat(key, FriendEars.build(design, pixels)));
    }

    /**
     * The picture for a wing style. AUTO gives fairy wings, but only when
     * {@code owl} is set; otherwise it gives none.
     */
    public static Picture wings(FriendWings pick, boolean owl) {
        if (pick == null || (pick == FriendWings.AUTO && !owl)) return null;
        FriendWings style = pick == FriendWings.AUTO ? FriendWings.FAIRY : pick;
        String key = "wings_" + style.name().toLowerCase(Locale.ROOT);
        return made(key, () -> {
            // 96 pixels over 32 units gives 3 per unit, the density passed to behind.
            int blocks = 96;
            int[] pixels = FriendWear.wingDesign(style).behind(
                    WINGS_LEFT, WINGS_TOP, blocks, blocks, 3, null);
            return new Picture(upload(key, pixels, blocks),
                    WINGS_LEFT, WINGS_TOP, WINGS_SIZE, 0, 0);
        });
    }

    private static Picture made(String key, Supplier<Picture> bake) {
        Picture done = MADE.get(key);
        // Once MOST pictures exist, unknown keys bake nothing and return null on every call.
        if (done == null && MADE.size() < MOST) {
            done = bake.get();
            MADE.put(key, done);
        }
        return done;
    }

    private static Picture hat(String key, BuddyShape shape) {
        // 88 pixels = HAT_SIZE 22 units at PER_PIXEL 4.
        int size = 88;
        int[] pixels = shape.front(HAT_LEFT, HAT_TOP, size, size, PER_PIXEL, HEAD);
        // Topmost visible row and widest visible reach from the middle.
        int top = size;
        int wide = 0;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // Alpha above 25 counts as visible; fainter pixels do not widen or raise the
                // bounds.
                if ((pixels[(y * size) + x] >>> 24) > 25) {
                    top = Math.min(top, y);
                    // Distance from the centre in half-pixels: x 0 with size 88 gives 87.
                    wide = Math.max(wide, Math.abs((x * 2) + 1 - size));
                }
            }
        return new Picture(upload(key, pixels, size), HAT_LEFT, HAT_TOP, HAT_SIZE,
                // How far the hat rises above the head top, never negative.
                Math.max(0, -8 - (HAT_TOP + (top / 4f))), (wide / 2f) / (float) PER_PIXEL);
    }

    private static Icon upload(String key, int[] pixels, int size) {
        // One texture id per key; registering the same id again replaces the earlier texture.
        class_2960 id = class_2960.method_60655("preiswaechter",
                "friends/picture_" + key);
        class_1043 tex =
                new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false);
        class_1011 img = tex.method_4525();
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                img.method_61941(x, y, pixels[(y * size) + x]);
        // Sends the filled image to the GPU; pixels written after this would not show.
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        return Icon.texture(ResourceLocation.of(id));
    }
}
