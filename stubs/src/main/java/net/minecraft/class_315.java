// Stand-in for Minecraft 1.21.11's class_315 (client/option/GameOptions): plain, called members only.
package net.minecraft;

/** The game options: key bindings with their default keys and the few option values the mod reads. */
public class class_315 {
    private static final class_3675.class_307 KEY = class_3675.class_307.field_1668, MOUSE = class_3675.class_307.MOUSE;
    public final class_304 field_1894 = new class_304("key.forward", KEY, 87, class_304.class_11900.MOVEMENT); // forwardKey
    public final class_304 field_1913 = new class_304("key.left", KEY, 65, class_304.class_11900.MOVEMENT); // leftKey
    public final class_304 field_1881 = new class_304("key.back", KEY, 83, class_304.class_11900.MOVEMENT); // backKey
    public final class_304 field_1849 = new class_304("key.right", KEY, 68, class_304.class_11900.MOVEMENT); // rightKey
    public final class_304 field_1903 = new class_304("key.jump", KEY, 32, class_304.class_11900.MOVEMENT); // jumpKey
    public final class_304 field_1832 = new class_304("key.sneak", KEY, 340, class_304.class_11900.MOVEMENT); // sneakKey
    public final class_304 sprintKey = new class_304("key.sprint", KEY, 341, class_304.class_11900.MOVEMENT);
    public final class_304 field_1822 = new class_304("key.inventory", KEY, 69, class_304.class_11900.INVENTORY); // inventoryKey
    public final class_304 field_1831 = new class_304("key.swapOffhand", KEY, 70, class_304.class_11900.INVENTORY); // swapHandsKey
    public final class_304 field_1869 = new class_304("key.drop", KEY, 81, class_304.class_11900.INVENTORY); // dropKey
    public final class_304 field_1904 = new class_304("key.use", MOUSE, 1, class_304.class_11900.GAMEPLAY); // useKey
    public final class_304 field_1886 = new class_304("key.attack", MOUSE, 0, class_304.class_11900.GAMEPLAY); // attackKey
    public final class_304 field_1871 = new class_304("key.pickItem", MOUSE, 2, class_304.class_11900.GAMEPLAY); // pickItemKey
    public final class_304 chatKey = new class_304("key.chat", KEY, 84, class_304.class_11900.MULTIPLAYER);
    public final class_304 field_1907 = new class_304("key.playerlist", KEY, 258, class_304.class_11900.MULTIPLAYER); // playerListKey
    public final class_304 commandKey = new class_304("key.command", KEY, 47, class_304.class_11900.MULTIPLAYER);
    public final class_304 field_1824 = new class_304("key.togglePerspective", KEY, 294, class_304.class_11900.MISC); // togglePerspectiveKey
    public final class_304[] field_1852 = new class_304[9]; // hotbarKeys
    public class_304[] field_1839; // allKeys
    public boolean field_1842; // hudHidden
    public class_5498 perspective = class_5498.FIRST_PERSON;
    public int viewDistance = 12;
    private final class_7172<Double> chatHeightUnfocused = new class_7172<>(0.4375);
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Boolean> invertYMouse = new class_7172<>(false);
    private final class_7172<Double> distortionEffectScale = new class_7172<>(1.0);
    private final class_7172<class_4066> particles = new class_7172<>(class_4066.field_18197);
    private final class_7172<Double> mouseSensitivity = new class_7172<>(0.5);
    private final class_7172<Double> chatScale = new class_7172<>(1.0);
    private final class_7172<Double> chatWidth = new class_7172<>(1.0);

    /**
     * Only sets the built-in defaults and reads no saved settings file, unlike the game, whose
     * options load the player's saved settings when they are created.
     */
    public class_315() {
        for (int i = 0; i < 9; i++)
            field_1852[i] = new class_304("key.hotbar." + (i + 1), KEY, 49 + i, class_304.class_11900.INVENTORY);
        refreshKeys();
    }

    /** Takes the key bindings made since (those the mods added) into allKeys. */
    public void refreshKeys() { field_1839 = class_304.all(); }

    public class_5498 method_31044() { return perspective; } // getPerspective
    /**
     * Returns the stored distance as it is, unlike the game, which caps it at the view distance
     * the server sends when one has been set.
     */
    public int method_38521() { return viewDistance; } // getClampedViewDistance
    public class_7172<Double> method_41801() { return chatHeightUnfocused; } // getChatHeightUnfocused
    public class_7172<Integer> method_41808() { return fov; } // getFov
    public class_7172<Boolean> method_42438() { return invertYMouse; } // getInvertYMouse
    public class_7172<Double> method_42453() { return distortionEffectScale; } // getDistortionEffectScale
    public class_7172<class_4066> method_42475() { return particles; } // getParticles
    public class_7172<Double> method_42495() { return mouseSensitivity; } // getMouseSensitivity
    public class_7172<Double> method_42554() { return chatScale; } // getChatScale
    public class_7172<Double> method_42556() { return chatWidth; } // getChatWidth
}
