// Stand-in for Litematica's fi.dy.masa.litematica.util.WorldUtils: plain, called members only.
package fi.dy.masa.litematica.util;

import net.minecraft.class_310;

/** Litematica's hooks on the use key for easy place. */
public class WorldUtils {
    private WorldUtils() {}

    /** Each tick while the use key is held: the held click goes to easy place. */
    public static void easyPlaceOnUseTick(class_310 client) {
        if (client.field_1690.field_1904.method_1434() && !EasyPlaceUtils.isHandling()) {
            handleEasyPlace(client);
        }
    }

    /** A use click: {@code true} if easy place took it. */
    public static boolean handleEasyPlace(class_310 client) {
        return EasyPlaceUtils.handleEasyPlaceWithMessage(client);
    }
}
