// Stand-in for Minecraft 1.21.11's class_310 (client/MinecraftClient): plain, called members only.
package net.minecraft;

/**
 * The client singleton. It holds the options, key bindings, HUD, screens, keyboard and mouse; the
 * world, player, network handler and the other services belong to other parts of the game and are
 * set by whoever starts the client (public fields below). The plain public methods at the end
 * (tick, render, keys, mouse, typing) are the hooks a launcher drives the client with.
 */
public class class_310 extends class_4093 {
    private static class_310 instance;

    public final class_315 field_1690; // options
    public final class_327 field_1772; // textRenderer
    public final class_329 field_1705; // inGameHud
    public final class_309 field_1774; // keyboard
    public final class_312 mouse;
    public final class_1041 window = new class_1041(1708, 960, 2);
    public final class_1144 soundManager = new class_1144();
    public final class_374 toastManager = new class_374();
    public final DebugOverlay field_61504 = new DebugOverlay();
    private final class_276 framebuffer = new class_276() { };

    public class_638 field_1687; // world
    public class_746 field_1724; // player
    public class_1297 field_1692; // targetedEntity
    public class_437 field_1755; // currentScreen
    public class_636 field_1761; // interactionManager
    public class_239 field_1765; // crosshairTarget
    public class_761 field_1769; // worldRenderer
    public class_757 field_1773; // gameRenderer

    // Services owned by other parts of the game, set by the launcher.
    public class_634 networkHandler;
    public class_320 session;
    public class_642 currentServerEntry;
    public class_1132 server;
    public class_7497 apiServices;
    public class_3300 resourceManager;
    public class_324 blockColors;
    public class_1060 textureManager;
    public class_776 blockRenderManager;
    public class_898 entityRenderDispatcher;
    public class_4599 bufferBuilders;
    public class_5599 entityModelLoader;
    /**
     * Every frame reads a whole tick of progress here; the game's counter gives the fraction of a
     * tick elapsed since the last one.
     */
    public class_9779 renderTickCounter = ignoreFreeze -> 1.0F;
    public class_10442 itemModelManager;
    public boolean windowFocused = true;
    public int fps = 60;

    public class_310() {
        instance = this;
        this.field_1690 = new class_315();
        this.field_1772 = new class_327();
        this.field_1705 = new class_329(this);
        this.field_1774 = new class_309(this);
        this.mouse = new class_312(this);
        // The resources (from the class path) and the rendering services; they draw nothing.
        this.resourceManager = new class_3300.ClassPath(class_310.class.getClassLoader(), java.util.List.of());
        this.textureManager = new class_1060();
        this.blockColors = new class_324();
        this.blockRenderManager = new class_776();
        this.bufferBuilders = new class_4599();
        this.entityModelLoader = new class_5599();
        this.itemModelManager = new class_10442();
        this.entityRenderDispatcher = new class_898(entityModelLoader);
        this.field_1769 = new class_761(this);
        this.field_1773 = new class_757(this, itemModelManager);
    }

    public static class_310 method_1551() { return instance; } // getInstance

    /**
     * A null screen only closes the open one here; the game instead opens the title screen when no
     * world is loaded, or the death screen when the player is dead.
     */
    public void method_1507(class_437 screen) { // setScreen
        class_437 old = this.field_1755;
        if (old != null && screen != old) old.method_25432();
        this.field_1755 = screen;
        if (screen != null) {
            class_304.unpressAll();
            screen.method_49589();
            screen.init(this, window.method_4486(), window.method_4502());
        }
    }

    /** Acts on the key bindings pressed since the last tick, while no screen is open. */
    public void method_1508() { // handleInputEvents
        class_315 o = field_1690;
        for (int i = 0; i < 9; i++) {
            while (o.field_1852[i].method_1436()) {
                if (field_1724 != null) field_1724.method_31548().method_61496(i);
            }
        }
        while (o.field_1822.method_1436()) {
            if (field_1724 != null) method_1507(new class_490(field_1724));
        }
        while (o.chatKey.method_1436()) method_1507(new class_408("", false));
        while (o.commandKey.method_1436()) method_1507(new class_408("/", false));
        while (o.field_1831.method_1436()) { // swap hands: the server trades the selected stack and the off hand's
            // This swaps the stacks in the local inventory at once; the game only sends the
            // request and waits for the server's update.
            if (field_1724 != null && !field_1724.method_7325()) {
                class_1661 inventory = field_1724.method_31548();
                class_1799 off = inventory.method_5438(class_1661.OFF_HAND);
                inventory.method_5447(class_1661.OFF_HAND, inventory.method_5438(inventory.method_67532()));
                inventory.method_5447(inventory.method_67532(), off);
            }
        }
        while (o.field_1869.method_1436()) {
            if (field_1724 != null) field_1724.method_7290(method_74188());
        }
        while (o.field_1886.method_1436()) doAttack();
        while (o.field_1904.method_1436()) method_1583();
    }

    /** Attacks the entity or starts breaking the block under the crosshair. */
    public void doAttack() {
        if (field_1761 == null || field_1724 == null) return;
        if (field_1765 instanceof class_3966 hit) field_1761.method_2918(field_1724, hit.entity());
        else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332)
            field_1761.method_2910(hit.method_17777(), hit.side());
    }

    /**
     * Uses the held item, main hand first: on the entity or block under the crosshair, then (a block's PASS, or no
     * result on the entity) in the air; a success ends the use, as does a block's FAIL, else the off hand has its turn.
     */
    public void method_1583() { // doItemUse
        if (field_1761 == null || field_1724 == null) return;
        for (class_1268 hand : class_1268.values()) {
            if (field_1765 instanceof class_3966 hit) {
                if (field_1761.method_2905(field_1724, hit.entity(), hand) instanceof class_1269.Success) return;
            } else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
                if (!(field_1761.method_2896(field_1724, hand, hit) instanceof class_1269.Pass)) return;
            }
            if (field_1724.method_5998(hand).method_7960()) continue;
            if (field_1761.method_2919(field_1724, hand) instanceof class_1269.Success) return;
        }
    }

    public class_3300 method_1478() { return resourceManager; } // getResourceManager
    public class_1144 method_1483() { return soundManager; } // getSoundManager
    public class_324 method_1505() { return blockColors; } // getBlockColors
    public class_276 method_1522() { return framebuffer; } // getFramebuffer
    public class_1060 method_1531() { return textureManager; } // getTextureManager
    public class_776 method_1541() { return blockRenderManager; } // getBlockRenderManager
    public boolean method_1542() { return server != null; } // isInSingleplayer
    public class_320 method_1548() { return session; } // getSession
    public class_642 method_1558() { return currentServerEntry; } // getCurrentServerEntry
    public class_898 method_1561() { return entityRenderDispatcher; } // getEntityRenderDispatcher
    public class_634 method_1562() { return networkHandler; } // getNetworkHandler
    public class_374 method_1566() { return toastManager; } // getToastManager
    public boolean method_1569() { return windowFocused; } // isWindowFocused
    public class_1132 method_1576() { return server; } // getServer
    public class_1041 method_22683() { return window; } // getWindow
    public class_4599 method_22940() { return bufferBuilders; } // getBufferBuilders
    public class_5599 method_31974() { return entityModelLoader; } // getEntityModelLoader
    public boolean method_47392() { return server != null; } // isConnectedToLocalServer
    /**
     * Fixed at 60 unless set from outside; the game counts the frames drawn each second.
     */
    public int method_47599() { return fps; } // getCurrentFps
    public class_9779 method_61966() { return renderTickCounter; } // getRenderTickCounter
    public class_10442 method_65386() { return itemModelManager; } // getItemModelManager
    public class_7497 method_73361() { return apiServices; } // getApiServices
    public boolean method_74187() { return class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344); } // isShiftPressed
    public boolean method_74188() { return class_3675.method_15987(window, 341) || class_3675.method_15987(window, 345); } // isCtrlPressed

    // ---- hooks for the launcher ----

    /** One game tick: tasks handed in by other threads, mouse movement, key bindings (no screen open), the screen, the HUD, the world. */
    public void tick() {
        runTasks();
        mouse.method_1606(0.05);
        if (field_1755 == null) method_1508();
        else field_1755.method_25393();
        field_1705.tick();
        if (field_1687 != null) field_1687.tick();
        runTasks();
    }

    /** Draws a frame (HUD, then the open screen) and returns the draw context with the text drawn. */
    public class_332 render() {
        class_332 context = renderHud();
        renderScreen(context);
        return context;
    }

    /** Draws the HUD alone. */
    public class_332 renderHud() {
        class_332 context = new class_332(window.method_4486(), window.method_4502());
        field_1705.method_1753(context, renderTickCounter);
        return context;
    }

    /** Draws the open screen (if any) into the context, or into a new one when it is null. */
    public class_332 renderScreen(class_332 context) {
        if (context == null) context = new class_332(window.method_4486(), window.method_4502());
        if (field_1755 != null) field_1755.renderWithTooltip(context, (int) mouse.x, (int) mouse.y, 1.0F);
        return context;
    }

    /** Types the text into the open screen, one character at a time. */
    public void type(String text) {
        text.codePoints().forEach(c -> field_1774.onChar(window.method_4490(), new class_11905(c, 0)));
    }

    /** Whether the HUD's debug overlay (F3) is shown. */
    public static final class DebugOverlay {
        public boolean shown;

        public boolean method_72776() { return shown; } // isF3Enabled
    }
}
