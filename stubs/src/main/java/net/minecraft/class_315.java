// Stand-in for Minecraft 1.21.11's class_315 (client/option/GameOptions): plain, called members only.
package net.minecraft;

public class class_315 {
    public class_304 field_1822; // inventoryKey
    public class_304 field_1824; // togglePerspectiveKey
    public class_304 field_1831; // swapHandsKey
    public class_304 field_1832; // sneakKey
    public class_304[] field_1839; // allKeys
    public boolean field_1842; // hudHidden
    public class_304 field_1849; // rightKey
    public class_304[] field_1852; // hotbarKeys
    public class_304 field_1869; // dropKey
    public class_304 field_1871; // pickItemKey
    public class_304 field_1881; // backKey
    public class_304 field_1886; // attackKey
    public class_304 field_1894; // forwardKey
    public class_304 field_1903; // jumpKey
    public class_304 field_1904; // useKey
    public class_304 field_1907; // playerListKey
    public class_304 field_1913; // leftKey
    public class_5498 method_31044() { return null; } // getPerspective
    public int method_38521() { return 0; } // getClampedViewDistance
    public class_7172 method_41801() { return null; } // getChatHeightUnfocused
    public class_7172 method_41808() { return null; } // getFov
    public class_7172 method_42438() { return null; } // getInvertYMouse
    public class_7172 method_42453() { return null; } // getDistortionEffectScale
    public class_7172 method_42475() { return null; } // getParticles
    public class_7172 method_42495() { return null; } // getMouseSensitivity
    public class_7172 method_42554() { return null; } // getChatScale
    public class_7172 method_42556() { return null; } // getChatWidth
}
