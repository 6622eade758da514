/*
 * Shared UI icon constants, each built once at class load by icon(), which turns a bare file name
 * into a whole-texture Icon.
 */
package de.alvera.labyshim.client.gui.icon.catalog;

import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.resources.ResourceLocation;

/**
 * Generic UI icons.
 */
public final class IconsCommon {

    private IconsCommon() {}

    public static final Icon CHEVRON_UP = icon("chevron_up");
    public static final Icon CHEVRON_DOWN = icon("chevron_down");
    public static final Icon CLOSE_SMALL = icon("close_small");
    public static final Icon TRASH = icon("trash");
    public static final Icon UNDO = icon("undo");

    private static Icon icon(String file) {
        // For example, "trash" becomes textures/ui/icons/trash.png.
        return Icon.texture(ResourceLocation.create("preiswaechter", "textures/ui/icons/" + file + ".png"));
    }
}
