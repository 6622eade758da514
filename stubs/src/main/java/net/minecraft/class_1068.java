// Stand-in for Minecraft 1.21.11's class_1068 (client/util/DefaultSkinHelper): plain, called members only.
package net.minecraft;

import java.util.UUID;

/** The default skins, chosen from a player's UUID when no skin of their own is known. */
public class class_1068 {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final class_8685[] SKINS = new class_8685[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i * 2] = skin("slim/" + NAMES[i], class_7920.field_41122);
            SKINS[i * 2 + 1] = skin("wide/" + NAMES[i], class_7920.field_41123);
        }
    }

    private static class_8685 skin(String path, class_7920 model) {
        return new class_8685(new class_10726(class_2960.method_60655("minecraft", "entity/player/" + path)), null, null, model, true);
    }

    public static class_8685 method_4648(UUID uuid) { return SKINS[Math.floorMod(uuid.hashCode(), SKINS.length)]; } // getSkinTextures
    public static class_8685 method_62620() { return SKINS[13]; } // getSteve: wide Steve
}
