package de.alvera.labyshim.client;

import de.alvera.labyshim.client.chat.ChatExecutor;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.gui.screen.key.MouseButton;
import de.alvera.labyshim.client.gui.window.MinecraftWindow;
import de.alvera.labyshim.client.network.ClientPacketListener;
import de.alvera.labyshim.client.sound.SoundService;
import de.alvera.labyshim.client.world.ClientWorld;
import de.alvera.labyshim.client.world.phys.hit.HitResult;

import net.minecraft.class_1074;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Die Einstiegsstelle zum laufenden Spiel – eine fertige Sicht für Zusatzmodule.
 *
 * <p>Spieler, Welt, Chat, Fenster, Klänge und Netzverbindung sind hier über
 * eigene Typen erreichbar, ohne Minecraft selbst kennen zu müssen.
 */
public final class Minecraft {
    private final ChatExecutor chat = new ChatExecutor();
    private final MinecraftWindow window = new MinecraftWindow();
    private final SoundService sounds = new SoundService();

    /** Die laufende Spielinstanz. */
    private static class_310 game() {
        return class_310.method_1551();
    }

    /** Die eigene Spielerfigur, wenn eine Welt geladen ist – sonst {@code null}. */
    public ClientPlayer getClientPlayer() {
        var p = class_310.method_1551().field_1724;
        // Each call wraps the current player anew, so callers should not hold the result across
        // world changes; null whenever no world is loaded.
        return p == null ? null : ClientPlayer.of(p);
    }

    /** Die geladene Welt, wenn eine geladen ist – sonst {@code null}. */
    public ClientWorld clientWorld() {
        var w = class_310.method_1551().field_1687;
        // Null before joining and after leaving a world; check isIngame first if both player and
        // world are needed.
        return w == null ? null : ClientWorld.of(w);
    }

    /** {@code true}, wenn Spielerfigur und Welt geladen sind. */
    public boolean isIngame() {
        var mc = class_310.method_1551();
        // Both must be set: during joining or leaving, one can exist without the other.
        return mc.field_1724 != null && mc.field_1687 != null;
    }

    /** Laeuft die Welt im Einzelspieler? */
    public boolean isSingleplayer() {
        return class_310.method_1551().method_47392();
    }

    public MinecraftWindow minecraftWindow() {
        return this.window;
    }

    public ChatExecutor chatExecutor() {
        return this.chat;
    }

    public SoundService sounds() {
        return this.sounds;
    }

    /** Die Verbindung zum angemeldeten Server, wenn vorhanden – sonst {@code null}. */
    public ClientPacketListener getClientPacketListener() {
        var connection = class_310.method_1551().method_1562();
        // A fresh wrapper on every call; null on the title screen or when not connected.
        return connection == null ? null : new ClientPacketListener(connection);
    }

    /** Plant einen Auftrag für die Ausführung im Spielthread ein. */
    public void executeNextTick(Runnable runnable) {
        // Runs on the game thread, not necessarily in the next tick; when called on the game
        // thread itself, it may run at once.
        class_310.method_1551().execute(runnable);
    }

    /** Setzt den Inhalt der Zwischenablage des Rechners. */
    public void setClipboard(String text) {
        class_310.method_1551().field_1774.method_1455(text);
    }

    /** {@code true}, solange die Maustaste gedrückt gehalten wird. */
    @SuppressWarnings("DataFlowIssue")
    public boolean isMouseDown(MouseButton button) {
        // Reads the button state directly from GLFW for the game window handle, so it reflects the
        // physical button even while a screen is open.
        long window = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetMouseButton(window, button.getId()) == GLFW.GLFW_PRESS;
    }

    /** Das anvisierte Ziel, wenn vorhanden – sonst {@code null}. */
    public HitResult getHitResult() {
        var hitResult = class_310.method_1551().field_1765;
        return hitResult == null ? null : HitResult.of(hitResult);
    }

    /** Wie viele Bilder das Spiel gerade je Sekunde zeigt. */
    public int getFPS() {
        return game().method_47599();
    }

    /** Die in der aktuellen Sprache übersetzte Meldung zum angegebenen Schlüssel. */
    public String getTranslation(String key) {
        // Without format arguments, placeholders in the template stay unfilled.
        return class_1074.method_4662(key, new Object[0]);
    }

    /** {@code true}, wenn das Spiel eine Übersetzung zum angegebenen Schlüssel hat. */
    public boolean hasTranslation(String key) {
        return class_1074.method_4663(key);
    }
}
