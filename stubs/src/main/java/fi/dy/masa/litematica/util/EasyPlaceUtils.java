// Stand-in for Litematica's fi.dy.masa.litematica.util.EasyPlaceUtils: plain, called members only.
package fi.dy.masa.litematica.util;

import net.minecraft.class_310;

/**
 * Easy place: a right click on a planned block places it. The handling flag is set while a placement click is
 * under way, so that the click it sends is not taken for a new one.
 */
public class EasyPlaceUtils {
    private static boolean handling;

    private EasyPlaceUtils() {}

    public static boolean isHandling() {
        return handling;
    }

    public static void setHandling(boolean value) {
        handling = value;
    }

    /**
     * Handles a use click. Easy place is off in this stand-in (as in Litematica's default settings), so the click
     * is never taken: {@code false} lets the game use it.
     */
    public static boolean handleEasyPlaceWithMessage(class_310 client) {
        return false;
    }
}
