// Stand-in for Minecraft 1.21.11's class_310 (client/MinecraftClient): plain, called members only.
package net.minecraft;

public class class_310 extends class_4093 {
    public class_638 field_1687; // world
    public class_315 field_1690; // options
    public class_1297 field_1692; // targetedEntity
    public class_329 field_1705; // inGameHud
    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public class_636 field_1761; // interactionManager
    public class_239 field_1765; // crosshairTarget
    public class_761 field_1769; // worldRenderer
    public class_327 field_1772; // textRenderer
    public class_757 field_1773; // gameRenderer
    public class_309 field_1774; // keyboard
    public class_3300 method_1478() { return null; } // getResourceManager
    public class_1144 method_1483() { return null; } // getSoundManager
    public class_324 method_1505() { return null; } // getBlockColors
    public void method_1507(class_437 p0) { } // setScreen
    public void method_1508() { } // handleInputEvents
    public class_276 method_1522() { return null; } // getFramebuffer
    public class_1060 method_1531() { return null; } // getTextureManager
    public class_776 method_1541() { return null; } // getBlockRenderManager
    public boolean method_1542() { return false; } // isInSingleplayer
    public class_320 method_1548() { return null; } // getSession
    public static class_310 method_1551() { return null; } // getInstance
    public class_642 method_1558() { return null; } // getCurrentServerEntry
    public class_898 method_1561() { return null; } // getEntityRenderDispatcher
    public class_634 method_1562() { return null; } // getNetworkHandler
    public class_374 method_1566() { return null; } // getToastManager
    public boolean method_1569() { return false; } // isWindowFocused
    public class_1132 method_1576() { return null; } // getServer
    public void method_1583() { } // doItemUse
    public class_1041 method_22683() { return null; } // getWindow
    public class_4599 method_22940() { return null; } // getBufferBuilders
    public class_5599 method_31974() { return null; } // getEntityModelLoader
    public boolean method_47392() { return false; } // isConnectedToLocalServer
    public int method_47599() { return 0; } // getCurrentFps
    public class_9779 method_61966() { return null; } // getRenderTickCounter
    public class_10442 method_65386() { return null; } // ?
}
