/*
 * Draws a card picture into the widget's inner bounds. The picture comes either from a texture
 * given together with its size or from a URL loaded through a CardTextureManager shared by all
 * instances. Until a URL load delivers an image, each frame draws a centred text cue instead. The
 * load result is stored by the completion callback and picked up on a later frame. The picture is
 * scaled by the smaller of the two axis ratios and centred, so it fits without distortion.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.client.gui.lss.property.annotation.AutoWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.client.gui.screen.widget.SimpleWidget;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.Bounds;
import de.alvera.labyshim.client.gui.screen.widget.attributes.bounds.BoundsType;
import de.alvera.preiswaechter.v1_21_11.bk.CardTextureManager;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Zeichnet ein Kartenbild — entweder von einer URL geladen oder aus einer vorhandenen Texturressource.
 * Das Bild wird seitenverhältnistreu in die inneren Grenzen eingepasst.
 */
@AutoWidget
public final class CardImageWidget extends SimpleWidget {

    final static CardTextureManager TEXTURES = new CardTextureManager();

    private final String url;
    /** Vorhandene Textur — ist sie gesetzt, wird {@link #url} nicht gefragt. */
    private final class_2960 own;
    private final int ownWidth;
    private final int ownHeight;
    /**
     * The field is volatile because the future's callback writes it, possibly from another thread,
     * while render calls read it.
     */
    private volatile CardTextureManager.LoadedImage image;
    /**
     * Makes sure getOrLoad is requested at most once per widget. A load that ends as MISSING is
     * never retried.
     */
    private boolean asked;

    /** Bild wird beim ersten Zeichnen von der URL geladen. */
    public CardImageWidget(final String url) {
        this.url = url;
        this.own = null;
        this.ownWidth = 0;
        this.ownHeight = 0;
    }

    /** Bild aus einer vorhandenen Textur mit bekannter Größe. */
    public CardImageWidget(final class_2960 ident, final int width, final int height) {
        this.url = null;
        this.own = ident;
        this.ownWidth = width;
        this.ownHeight = height;
    }

    @Override
    public void renderWidget(final ScreenContext context) {
        super.renderWidget(context);
        final Bounds bounds = this.bounds();
        final int x = Math.round(bounds.getX(BoundsType.INNER));
        final int y = Math.round(bounds.getY(BoundsType.INNER));
        final int width = Math.round(bounds.getWidth(BoundsType.INNER));
        final int height = Math.round(bounds.getHeight(BoundsType.INNER));

        final class_332 graphics = context.graphics();
        graphics.method_25294(x, y, x + width, y + height, 0x40000000);

        class_2960 source = this.own;
        int naturalWidth = this.ownWidth;
        int naturalHeight = this.ownHeight;

        if (source == null) {
            // A null or blank URL never triggers a load and shows "kein Bild".
            if (!this.asked && this.url != null && !this.url.isBlank()) {
                this.asked = true;
                TEXTURES.getOrLoad(this.url).thenAccept(value -> this.image = value);
            }

            final CardTextureManager.LoadedImage loaded = this.image;
            if (loaded == null || loaded == CardTextureManager.LoadedImage.MISSING) {
                // The cue text depends on the state: no URL gives "kein Bild", a pending load
                // (null) gives "lädt …", and a MISSING result gives "kein Bild" as well.
                final String cue = this.url == null || this.url.isBlank() ? "kein Bild" : loaded == null ? "lädt …" : "kein Bild";
                final class_327 font = class_310.method_1551().field_1772;
                // The text is centred horizontally by its measured width and vertically by
                // assuming a height of 8.
                graphics.method_51433(font, cue, x + (width - font.method_1727(cue)) / 2, y + (height - 8) / 2, 0xFF5E6676, false);
                return;
            }
            source = loaded.id();
            naturalWidth = loaded.width();
            naturalHeight = loaded.height();
        }

        // einpassen, nicht strecken
        final double scale = Math.min((double) width / Math.max(1, naturalWidth), (double) height / Math.max(1, naturalHeight));
        // At least 1 pixel is drawn on each axis, however small the scale.
        final int drawWidth = Math.max(1, (int) Math.round(naturalWidth * scale));
        final int drawHeight = Math.max(1, (int) Math.round(naturalHeight * scale));
        final int drawX = x + (width - drawWidth) / 2;
        final int drawY = y + (height - drawHeight) / 2;

        graphics.method_25290(class_10799.field_56883, source,
                drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, drawWidth, drawHeight);
    }
}
