package de.alvera.preiswaechter.fabric;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.screen.activity.ActivityScreen;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.labyshim.event.client.lifecycle.ShutdownEvent;
import de.alvera.labyshim.event.client.network.server.ServerDisconnectEvent;
import de.alvera.labyshim.event.client.world.ItemStackTooltipEvent;
import de.alvera.labyshim.util.logging.Logging;
import de.alvera.preiswaechter.DataFolder;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.diag.PerfCheck;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.ui.FirstSteps;
import de.alvera.preiswaechter.ui.menu.PreiswaechterMenu;
import de.alvera.preiswaechter.v1_21_11.CompressorRecipes;
import de.alvera.preiswaechter.v1_21_11.CosmeticRendering;
import de.alvera.preiswaechter.v1_21_11.EmoteControl;
import de.alvera.preiswaechter.v1_21_11.KartDriving;
import de.alvera.preiswaechter.v1_21_11.KartWatch;
import de.alvera.preiswaechter.v1_21_11.MimiGameScreen;
import de.alvera.preiswaechter.v1_21_11.MimiPicture;
import de.alvera.preiswaechter.v1_21_11.StreamKey;
import de.alvera.preiswaechter.v1_21_11.bk.BkCapture;
import de.alvera.preiswaechter.v1_21_11.bk.BkTeleport;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanPicture;
import de.alvera.preiswaechter.v1_21_11.shopsign.ShopChestMemory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;

/**
 * Fabric-Einstieg: startet den ChronoKit-Block und reicht die Fabric-Ereignisse
 * als Laby-Ereignisse an ihn durch.
 */
public final class ChronoKitClient implements ClientModInitializer {
    private static PreiswaechterAddon addon;
    // Warum der Block nicht startet: bleibt bis zum naechsten Weltbeitritt,
    // wo es im Chat steht.
    private static String startProblem;

    @Override
    public void onInitializeClient() {
        // Der Block steht erst, wenn das Minecraft geladen ist (siehe start).
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> start());
        // Registered even when the start later fails, because it does not depend on the addon
        // being set.
        StreamKey.register();
        // A LinkageError from either picture registration is swallowed, so the client keeps
        // loading without those pictures; if the first one throws, the second is never registered.
        try {
            PlanPicture.register();
            MimiPicture.register();
        } catch (LinkageError e) {
            // Ohne diese Bilder geht es weiter.
        }
        // Cosmetic renderers are attached for every living entity renderer, whether or not the
        // addon started.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (type, renderer, helper, context) ->
                        CosmeticRendering.register(renderer, helper));

        // Every tick handler checks the addon first, so a block that never started gets no Laby
        // events.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (addon != null) Laby.fireEvent(new GameTickEvent(Phase.PRE));
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (addon == null) return;
            Laby.fireEvent(new GameTickEvent(Phase.POST));
            Laby.labyAPI().hudWidgetRegistry().tick();
            StreamKey.tick();
            BkTeleport.tick();
            BkCapture.tick();
            EmoteControl.tick();
            CompressorRecipes.tick();
            // DrawGuard wraps only the chest-memory tick; an exception from any of the other tick
            // calls here is not caught by it.
            DrawGuard.run("Das Kisten-Gedächtnis", ShopChestMemory::tick);
            // The music player is optional and gets the wall-clock time in milliseconds.
            if (addon.music() != null) addon.music().tick(System.currentTimeMillis());
            KartDriving.scanTick();
            // Sichert geaenderte Einstellungen gedrosselt; beim Beenden ohne
            // Wartezeit.
            addon.saveChangedSettings(1000);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Sperre is told about every join, including the ones where the block is off.
            Sperre.onJoin(addon != null);
            if (addon != null) {
                Updater.onJoin();
                FirstSteps.onJoin();
                // Meldet ein Problem mit den Einstellungen im Chat.
                tell(addon.takeSettingsProblem());
            } else {
                // The start problem is reported only once, on the first join after the failed
                // start, and is then cleared.
                tell(startProblem);
                startProblem = null;
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (addon != null) Laby.fireEvent(new ServerDisconnectEvent());
        });
        // PRE and POST are fired back to back, and the settings are then saved with a zero delay
        // so nothing waits for the throttle.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (addon != null) {
                Laby.fireEvent(new ShutdownEvent(ShutdownEvent.Stage.PRE));
                Laby.fireEvent(new ShutdownEvent(ShutdownEvent.Stage.POST));
                addon.saveChangedSettings(0);
            }
            // Faehrt den Emote-Anschluss sauber ab und wartet kurz, dass der
            // Abschied noch rausgeht.
            EmoteLink.shutdown(300);
            // Runs even when the addon never started.
            Updater.onExit();
        });

        // Reicht die Tooltip-Zeilen als Laby-Ereignis durch; die Zuhoerer
        // duerfen die Zeilen aendern.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            // Only on the client's main thread; tooltips built on another thread pass through
            // unchanged.
            if (addon == null || !class_310.method_1551().method_18854()) return;
            if (StreamMode.hidesAll()) return;
            List<Component> components = new ArrayList<>();
            for (class_2561 line : lines) components.add(Component.of(line));
            Laby.fireEvent(new ItemStackTooltipEvent(ItemStack.of(stack), components, type.method_8035()));
            // The vanilla lines are replaced by the listeners' version, so any line a listener
            // adds, changes or removes shows up in the tooltip.
            lines.clear();
            for (Component component : components) lines.add(component.vanilla());
        });
    }

    /**
     * Zeichnet die Hud-Widgets; nicht waehrend einer Kart-Fahrt, beim Filmen,
     * bei offener Tab-Liste oder im ChronoKit-Menue.
     */
    public static void renderHud(class_332 graphics) {
        // Stream mode hides the widgets even before the check for whether the addon started.
        if (StreamMode.hidesAll()) return;

        if (addon == null) return;
        if (KartDriving.driving() || KartWatch.filming()) return;
        if (playerListOpen()) return;
        // Only the ChronoKit menu hides the HUD; other activity screens still let it draw.
        if (class_310.method_1551().field_1755 instanceof ActivityScreen activityScreen
                && activityScreen.activity() instanceof PreiswaechterMenu) return;
        long begin = PerfCheck.begin();
        Laby.labyAPI().hudWidgetRegistry().render(graphics);
        PerfCheck.end(PerfCheck.Part.HUD, begin);
    }

    /** Startet den Block, sobald Minecraft steht. */
    private static void start() {
        // CLIENT_STARTED may fire more than once; a second call does nothing once the addon is
        // set.
        if (addon != null) return;
        Logging logging = Logging.create("ChronoKit");
        // Vor allem, was ChronoKit sonst tut: fuer ein gesperrtes Konto
        // bleibt es ganz aus.
        if (Sperre.remembered()) {
            startProblem = "ChronoKit ist für dein Konto gesperrt und bleibt aus.";
            logging.info("ChronoKit bleibt aus: dieses Konto ist gesperrt.");
            return;
        }
        try {
            // Everything from here down to the error handler is protected, so a failure in the
            // data folder also leaves the block off.
            Path data = DataFolder.prepare(FabricLoader.getInstance().getGameDir(), logging);

            PreiswaechterAddon configured = new PreiswaechterAddon();
            configured.start(data.resolve("settings.json"));
            // The addon field is set only after start() succeeds, so the running() and enabled()
            // checks never see a half-started block.
            addon = configured;
            // Minispiele oeffnen sich im eigenen Bildschirm.
            MimiGames.opener = MimiGameScreen::open;
        } catch (RuntimeException | LinkageError e) {
            // Geht der Start schief, bleibt der Block aus.
            PreiswaechterAddon.forget();
            startProblem = "ChronoKit konnte nicht starten und ist aus. Der Grund"
                    + " steht in logs/latest.log (" + e.getClass().getSimpleName() + ").";
            logging.error("ChronoKit konnte nicht starten", e);
        }
    }

    /** Schreibt eine ChronoKit-Chatzeile fuer den Spieler. */
    private static void tell(String text) {
        if (text == null) return;
        // Sent to the client thread because tell can be called from the connection callback.
        class_310.method_1551().execute(() -> class_310.method_1551().field_1705.method_1743().method_1812(
                class_2561.method_43470("ChronoKit » ").method_54663(0x3DE0FF)
                        .method_10852(class_2561.method_43470(text)
                                .method_27692(class_124.field_1080))));
    }

    /** Ob der ChronoKit-Block gestartet ist und arbeitet. */
    public static boolean running() {
        return addon != null;
    }

    /** Ob ChronoKit laeuft und eingeschaltet ist. */
    public static boolean enabled() {
        return addon != null && addon.configuration().enabled().get();
    }

    /** Ob die Tab-Liste gerade offen ist: nur ohne Bildschirm bei gedrueckter
     *  Taste, im Einzelspieler erst ab zwei Spielern. */
    private static boolean playerListOpen() {
        class_310 client = class_310.method_1551();
        if (client.field_1755 == null && client.field_1690.field_1907.method_1434()) {
            class_634 connection = client.method_1562();
            // In singleplayer the list counts only as open with more than one player listed.
            return connection != null
                    && (!client.method_1542() || connection.method_45732().size() > 1);
        }
        return false;
    }
}
