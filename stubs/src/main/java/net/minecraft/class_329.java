// Stand-in for Minecraft 1.21.11's class_329 (client/gui/hud/InGameHud): plain, called members only.
package net.minecraft;

/** The in-game HUD: crosshair, hotbar, action bar (overlay message), boss bars and chat. */
public class class_329 {
    private final class_310 client;
    private final class_338 chatHud;
    private final class_337 bossBarHud;
    private class_2561 overlayMessage;
    private int overlayRemaining;
    private int ticks;

    public class_329(class_310 client) {
        this.client = client;
        this.chatHud = new class_338(client);
        this.bossBarHud = new class_337(client);
    }

    public class_338 method_1743() { return chatHud; } // getChatHud
    public class_337 method_1740() { return bossBarHud; } // getBossBarHud
    public int ticks() { return ticks; }

    /** The action bar text, shown for 3 seconds. */
    public void method_1758(class_2561 message, boolean tinted) { // setOverlayMessage
        this.overlayMessage = message;
        this.overlayRemaining = 60;
    }

    /** The action bar text still shown, or null. */
    public class_2561 overlayMessage() { return overlayRemaining > 0 ? overlayMessage : null; }

    public void tick() {
        ticks++;
        if (overlayRemaining > 0) overlayRemaining--;
    }

    public void method_1753(class_332 context, class_9779 tickCounter) { // render
        if (!client.field_1690.field_1842) {
            method_1736(context, tickCounter);
            method_55805(context, tickCounter);
            bossBarHud.render(context);
            class_2561 overlay = overlayMessage();
            if (overlay != null)
                context.method_27534(client.field_1772, overlay, context.method_51421() / 2, context.method_51443() - 72, -1);
        }
        chatHud.render(context, ticks, client.field_1755 instanceof class_408);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the crosshair texture.
     */
    public void method_1736(class_332 context, class_9779 tickCounter) { } // renderCrosshair

    /** Hotbar, health, food and experience: drawn as pictures, so no text. */
    public void method_55805(class_332 context, class_9779 tickCounter) { } // renderMainHud
}
