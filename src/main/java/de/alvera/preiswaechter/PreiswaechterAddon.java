/*
 * Starts the addon and holds its parts: enable() prepares the data folder, builds each tracker,
 * tool and store there, loads their saved JSON state, then registers them as listeners, commands
 * and HUD widgets. The built objects sit in fields that the getters hand to the rest of the
 * program, so those getters return null until enable() has run. The static instance makes the
 * addon reachable through get() until forget() clears it. activeServer() caches which supported
 * server is active, and that result gates the draw and inspect features. shopOwners() and
 * isShopOwner() read owner names from the configuration.
 */
package de.alvera.preiswaechter;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.addon.LabyAddon;
import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.network.server.ServerData;
import de.alvera.labyshim.configuration.exception.ConfigurationSaveException;
import de.alvera.labyshim.models.addon.annotation.AddonMain;
import de.alvera.preiswaechter.build.BlockPainter;
import de.alvera.preiswaechter.build.BuildAssist;
import de.alvera.preiswaechter.build.BuildListener;
import de.alvera.preiswaechter.build.PlanLibrary;
import de.alvera.preiswaechter.chat.ChatAssistant;
import de.alvera.preiswaechter.chat.ChatClock;
import de.alvera.preiswaechter.chat.ChatHelpers;
import de.alvera.preiswaechter.chat.RadarLink;
import de.alvera.preiswaechter.core.generated.DefaultReferenceStorage;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.CosmeticShare;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Wardrobe;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.diag.GameContext;
import de.alvera.preiswaechter.diag.StutterProbe;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.InspectStyle;
import de.alvera.preiswaechter.draw.Inspector;
import de.alvera.preiswaechter.draw.RandomPool;
import de.alvera.preiswaechter.draw.SkinLookup;
import de.alvera.preiswaechter.friends.FriendBonds;
import de.alvera.preiswaechter.friends.FriendShare;
import de.alvera.preiswaechter.friends.Friends;
import de.alvera.preiswaechter.games.GokartCommand;
import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.guard.ChatGuard;
import de.alvera.preiswaechter.highlight.Highlighter;
import de.alvera.preiswaechter.highlight.SearchCommand;
import de.alvera.preiswaechter.hud.JobHudWidget;
import de.alvera.preiswaechter.hud.LyricLineHudWidget;
import de.alvera.preiswaechter.hud.MusicCornerHudWidget;
import de.alvera.preiswaechter.hud.RtpHudWidget;
import de.alvera.preiswaechter.hud.ShardHudWidget;
import de.alvera.preiswaechter.jobs.BundleTracker;
import de.alvera.preiswaechter.jobs.JobItemTracker;
import de.alvera.preiswaechter.jobs.JobListener;
import de.alvera.preiswaechter.jobs.JobTracker;
import de.alvera.preiswaechter.jobs.OreYield;
import de.alvera.preiswaechter.ledger.Earnings;
import de.alvera.preiswaechter.mapart.MapArtWorkshop;
import de.alvera.preiswaechter.market.MarketData;
import de.alvera.preiswaechter.music.Music;
import de.alvera.preiswaechter.prices.ItemPricing;
import de.alvera.preiswaechter.prices.PriceTooltip;
import de.alvera.preiswaechter.render.HighlightMarker;
import de.alvera.preiswaechter.render.HighlightSubmitter;
import de.alvera.preiswaechter.rtp.RtpListener;
import de.alvera.preiswaechter.rtp.RtpTracker;
import de.alvera.preiswaechter.sign.SignStudio;
import de.alvera.preiswaechter.tools.BreakGuard;
import de.alvera.preiswaechter.tools.ToolWarning;
import de.alvera.preiswaechter.ui.FirstSteps;
import de.alvera.preiswaechter.ui.OverviewOpener;
import de.alvera.preiswaechter.ui.menu.OpbkCommand;
import de.alvera.preiswaechter.v1_21_11.bk.BkTooltip;
import de.alvera.preiswaechter.v1_21_11.build.BuildHudParts;
import de.alvera.preiswaechter.watch.ShopSounds;
import de.alvera.preiswaechter.watch.Worlds;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Entry point for the addon; the type parameter ties configuration() to PreiswaechterConfig, the
 * same class that configurationClass() returns.
 */
@AddonMain
public class PreiswaechterAddon extends LabyAddon<PreiswaechterConfig> {

    /** Die laufende Instanz */
    private static PreiswaechterAddon instance;

    /** Zuletzt erkannter Server... */
    private volatile String server;

    /** ...und Zeitpunkt der letzten Prüfung */
    private volatile long serverCheckedAt;

    private MarketData marketData;
    private Worlds worlds;
    private ShopLink shop;
    private RadarLink radar;
    private Highlighter highlighter;
    private ShopSounds sounds;
    private RtpListener rtp;
    private ItemPricing pricing;
    private JobListener jobs;
    private JobHudWidget jobHud;
    private PlanLibrary plans;
    private BlockPainter blockPainter;
    private MapArtWorkshop mapArt;
    private MimiGames games;
    private StutterProbe stutters;
    private DrawAnimator draws;
    private Inspector inspector;
    private SkinLookup skins;

    /**
     * Built together with the addon rather than in enable(), so breakGuard() returns it even
     * before enable() runs.
     */
    private final BreakGuard breakGuard = new BreakGuard();

    private ChatAssistant chat;

    private BuildAssist buildAssist;

    /** Datenverzeichnis des Addons */
    private Path dataDirectory;

    /**
     * Built at construction with a reference to this addon; enable() only registers it as a
     * listener.
     */
    private final ChatGuard chatGuard = new ChatGuard(this);

    /**
     * Built at construction; enable() first imports the old chat-time settings into it and then
     * registers it.
     */
    private final ChatClock chatClock = new ChatClock(this);

    private ChatHelpers chatHelpers;

    private SignStudio signs;

    private Friends friends;

    private Music music;

    private FriendShare friendShare;

    private Wardrobe wardrobe;

    private FriendBonds friendBonds;

    @Override
    protected void enable() {
        // Set before any component is built, so get() already returns this addon while the
        // constructors below run.
        instance = this;

        registerSettingCategory();

        // Every file and folder that the components below use resolves against this data folder
        // under the game directory.
        Path data = DataFolder.prepare(labyAPI().labyModLoader().getGameDirectory(), logger());
        // Kept for dataDirectory() and for the map-art workshop that mapArt() builds later.
        this.dataDirectory = data;
        this.marketData = new MarketData(this);
        this.worlds = new Worlds(this, data.resolve("welten.json"));
        this.highlighter = new Highlighter(this);
        // The supplier lets the animator ask at any time whether a supported server is active;
        // activeServer() returning null counts as no.
        this.draws = new DrawAnimator(configuration(), () -> activeServer() != null);
        this.inspector = new Inspector();
        this.skins = new SkinLookup(data.resolve("skins").resolve("gemerkt"));
        String courier = configuration().courierSkinName().get();
        // A configured courier skin name goes to the skin lookup at startup; a null or blank name
        // leaves the lookup alone.
        if (courier != null && !courier.isBlank()) {
            this.skins.state(courier);
        }
        this.sounds = new ShopSounds(configuration(), DefaultReferenceStorage.get().chimeOutput());
        // Points the shop sounds at the sounds subfolder of the data folder.
        this.sounds.ownSounds(data.resolve("sounds"));
        // Each tracker here gets its own JSON file and a callback that logs problems as warnings,
        // and load() reads its saved state before any listener uses it.
        RtpTracker rtpTracker = new RtpTracker(data.resolve("rtp.json"),
                (message, cause) -> logger().warn(message, cause));
        rtpTracker.load();
        this.rtp = new RtpListener(this, rtpTracker);
        JobTracker jobTracker = new JobTracker(data.resolve("jobs.json"),
                (message, cause) -> logger().warn(message, cause));
        jobTracker.load();

        // Alte Drop-Statistik ins Archiv verschieben
        archiveOldStatistics(data);

        // Prices come from the job listener's buy price, but the lambda reads the jobs field only
        // when called; before jobs is assigned further down, it returns NaN instead of failing.
        OreYield oreYield = new OreYield(data.resolve("ertrag.json"),
                item -> jobs == null ? Double.NaN : jobs.buyPrice(item),
                (message, cause) -> logger().warn(message, cause),
                ZoneId.systemDefault());
        oreYield.load();
        BundleTracker bundleRecipes =
                new BundleTracker(
                        data.resolve("buendel-rezepte.json"),
                        (message, cause) -> logger().warn(message, cause));
        bundleRecipes.load();
        // A second yield store, for bundles, priced per piece through the same late-read jobs
        // field, with its own file separate from ertrag.json.
        OreYield bundleYield = new OreYield(data.resolve("buendel.json"),
                item -> jobs == null ? Double.NaN : jobs.piecePrice(item),
                (message, cause) -> logger().warn(message, cause),
                ZoneId.systemDefault());
        bundleYield.load();
        JobItemTracker jobItem = new JobItemTracker(data.resolve("jobitem.json"),
                (message, cause) -> logger().warn(message, cause));
        jobItem.load();
        BlockPainter reportPainter = DefaultReferenceStorage.get().blockPainter();
        this.blockPainter = reportPainter;
        // Plans come from the game's schematics folder and the bauplaene data folder; without a
        // block painter, every item gets the fixed colour 0xFF8C8C8C instead of a painted one.
        this.plans = new PlanLibrary(labyAPI().labyModLoader().getGameDirectory().resolve("schematics"),
                data.resolve("bauplaene"),
                reportPainter == null ? item -> 0xFF8C8C8C : reportPainter::color,
                (message, cause) -> logger().warn(message, cause));
        Earnings earnings =
                new Earnings(data.resolve("verdienst.json"),
                        (message, cause) -> logger().warn(message, cause));
        earnings.load();
        // The job listener joins all the trackers built above; once this field is set, both yield
        // lambdas return real prices instead of NaN.
        this.jobs = new JobListener(this, jobTracker, DefaultReferenceStorage.get().playerItems(), oreYield,
                bundleRecipes, bundleYield, jobItem, earnings, data.resolve("jobstatistik"));
        this.pricing = new ItemPricing(this, DefaultReferenceStorage.get().itemFacts());
        // Reads the quick-messages config.json under the game's config folder and chat-werbung.txt
        // in the data folder.
        this.chat = new ChatAssistant(this,
                labyAPI().labyModLoader().getGameDirectory().resolve("config").resolve("quickmessages").resolve("config.json"),
                data.resolve("chat-werbung.txt"));
        GameContext context =
                DefaultReferenceStorage.get().gameContext();
        // Without a game context, the stutter probe gets an empty string as its current value and
        // treats the window as always active; its notes go to ruckler.txt.
        this.stutters = new StutterProbe(
                context == null ? () -> "" : context::now,
                context == null ? () -> true : context::windowActive,
                data.resolve("ruckler.txt"));
        this.buildAssist = DefaultReferenceStorage.get().buildAssist();
        // Highlight markers are handed to a HighlightSubmitter, which is given the configuration.
        Laby.references().worldObjectDispatcher()
                .registerSubmitter(HighlightMarker.class, new HighlightSubmitter(configuration()));

        // Datenaufnahme
        registerListener(marketData);
        registerListener(worlds);
        registerListener(highlighter);
        registerListener(sounds);
        registerListener(pricing);
        registerCommand(new SearchCommand(this));
        registerListener(rtp);

        // Oberfläche
        registerListener(new PriceTooltip(this, pricing));
        registerListener(new BkTooltip(this));
        registerListener(new ToolWarning(this, DefaultReferenceStorage.get().itemFacts()));

        // Kommunikationswerkzeuge
        registerListener(chatGuard);
        registerListener(chat);
        // Chat-Uhr und Chat-Helfer übernehmen zuerst die alten LabyMod-Einstellungen
        Path labyConfigs = labyAPI().labyModLoader().getGameDirectory().resolve("labymod-neo").resolve("configs");
        // Both imports read the labymod-neo configs folder and run before their listeners are
        // registered, so the listeners start with the imported values.
        chatClock.importChatTime(labyConfigs);
        this.chatHelpers = new ChatHelpers(this, data.resolve("chat-helfer.json"));
        chatHelpers.importChatUtilities(labyConfigs);
        registerListener(chatHelpers);
        registerListener(chatClock);
        this.signs = new SignStudio(data.resolve("signaturen.json"),
                (message, cause) -> logger().warn(message, cause));
        registerListener(signs);
        this.friends = new Friends(data.resolve("kleine-freunde.json"));

        // Migration: alte Nur-Spotify-Einstellung -> Musikquelle SPOTIFY
        if (configuration().musicOnlySpotify().get()) {
            // Clearing the old flag means this migration runs only once; after that, the music
            // source setting alone decides.
            configuration().musicOnlySpotify().set(false);
            configuration().musicSource().set("SPOTIFY");
        }
        // Music gets suppliers rather than values, so each call reads the current settings instead
        // of values fixed at startup; the enabled supplier needs both the addon switch and the
        // music switch.
        this.music = new Music(data,
                () -> configuration().enabled().get() && configuration().music().get(),
                () -> configuration().musicSource().get(),
                () -> configuration().musicOffset().get(),
                () -> configuration().musicMood().get(),
                () -> configuration().musicBpm().get());
        this.wardrobe = new Wardrobe(data.resolve("cosmetics.json"),
                (message, cause) -> logger().warn(message, cause));
        // The wardrobe must be loaded here because Cosmetics.start below reads from it.
        wardrobe.load();
        // A new install gets the first-steps flow; otherwise the sharing question is raised only
        // while shareAnswered is still false. watch() is set up in both cases.
        if (firstStart()) {
            FirstSteps.newInstall(this);
        } else if (!configuration().shareAnswered().get()) {
            FirstSteps.notYetAsked(this);
        }
        FirstSteps.watch(this);
        // Wird eine Inspektionstaste belegt, schaltet sich die Animation ein
        configuration().inspectKey().addChangeListener(key -> {
            // Binding any real key turns the inspect animation on; changing the binding to null or
            // to no key leaves the setting as it was.
            if (key != null && key != Key.NONE) {
                configuration().inspectAnimation().set(true);
            }
        });
        // Testkosmetik nur im Entwicklermodus oder mit der Datei chronodrache-test.txt freischalten
        Cosmetic.allowTests(Dev.enabled() || Files.exists(data.resolve("chronodrache-test.txt")));
        Cosmetics.start(wardrobe);
        // Cosmetics get the addon's enabled setting as a supplier, so switching the addon off is
        // seen without a restart.
        Cosmetics.switchedOn(() -> configuration().enabled().get());
        registerListener(new CosmeticShare(wardrobe));
        this.friendShare = new FriendShare(this);
        this.friendBonds = new FriendBonds(data.resolve("mimi-freunde.json"));
        registerListener(friendShare);
        this.games = new MimiGames(this);
        registerListener(games);
        registerListener(jobs);

        // Bauhelfer + Ruckler-Notiz
        registerListener(stutters);
        BuildListener build =
                new BuildListener(this, buildAssist);
        registerListener(build);
        // The build listener supplies two commands of its own, which are registered next to it.
        registerCommand(build.platzwart());
        registerCommand(build.sprayFlow());

        // Übersicht
        OverviewOpener overview =
                new OverviewOpener(this);
        registerListener(overview);
        // The overview opener supplies both a listener and a command.
        registerCommand(overview.command());

        registerCommand(new GokartCommand(this));

        // Opbk-Befehl nur, wenn bkmpcardbrowser nicht geladen ist
        if (!FabricLoader.getInstance().isModLoaded("bkmpcardbrowser")) {
            registerCommand(new OpbkCommand(this));
        }

        // HUD-Anzeigen
        HudWidgetCategory hudCategory =
                new HudWidgetCategory(
                        this, "preiswaechter");
        // All five widgets below use this category, so it is registered before them.
        labyAPI().hudWidgetRegistry().categoryRegistry().register(hudCategory);
        labyAPI().hudWidgetRegistry().register(
                new RtpHudWidget(this, hudCategory));
        // Kept in a field so that jobHud() can hand out the same widget.
        this.jobHud = new JobHudWidget(this, hudCategory);
        labyAPI().hudWidgetRegistry().register(jobHud);
        labyAPI().hudWidgetRegistry().register(
                new ShardHudWidget(this, hudCategory));
        labyAPI().hudWidgetRegistry().register(
                new LyricLineHudWidget(this, hudCategory));
        labyAPI().hudWidgetRegistry().register(
                new MusicCornerHudWidget(this, hudCategory));
        // Widget positions are kept in hud.json in the data folder; this call comes after the five
        // addon widgets above are registered.
        labyAPI().hudWidgetRegistry().positions(data.resolve("hud.json"));

        // Bau-Anzeigen im HUD
        BuildHudParts.register(
                labyAPI().hudWidgetRegistry());

        logger().info("ChronoKit aktiv");
    }

    /**
     * Moves each entry that matches drop-statistik* from the data folder into its archiv
     * subfolder, replacing an archived entry of the same name. A missing data folder does nothing.
     * The archive folder is created only when a match exists. The first IO error ends the loop and
     * is logged as a warning, leaving any remaining matches where they are.
     */
    private void archiveOldStatistics(Path data) {
        if (!Files.isDirectory(data)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(data, "drop-statistik*")) {
            for (Path old : stream) {
                Path archive = data.resolve("archiv");
                Files.createDirectories(archive);
                Files.move(old, archive.resolve(old.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            logger().warn("Alte Drop-Statistik konnte nicht archiviert werden", exception);
        }
    }

    @Override
    protected Class<PreiswaechterConfig> configurationClass() {
        return PreiswaechterConfig.class;
    }

    /**
     * Public wrapper so that components holding the addon can register their own listeners.
     */
    public void listen(Object listener) {
        registerListener(listener);
    }

    /**
     * Public wrapper so that components holding the addon can register their own commands.
     */
    public void command(Command command) {
        registerCommand(command);
    }

    /**
     * Returns the shared reference storage singleton, the same one that enable() draws its
     * game-side parts from.
     */
    public DefaultReferenceStorage references() {
        return DefaultReferenceStorage.get();
    }

    public ShopLink shop() {
        return shop;
    }

    public RadarLink radar() {
        return radar;
    }

    public MarketData marketData() {
        return marketData;
    }

    public Worlds worlds() {
        return worlds;
    }

    public ChatAssistant chat() {
        return chat;
    }

    public ChatGuard chatGuard() {
        return chatGuard;
    }

    public ChatClock chatClock() {
        return chatClock;
    }

    public ChatHelpers chatHelpers() {
        return chatHelpers;
    }

    public SignStudio signs() {
        return signs;
    }

    public Music music() {
        return music;
    }

    public Friends friends() {
        return friends;
    }

    public Wardrobe wardrobe() {
        return wardrobe;
    }

    public FriendShare friendShare() {
        return friendShare;
    }

    public FriendBonds friendBonds() {
        return friendBonds;
    }

    public Path dataDirectory() {
        return dataDirectory;
    }

    public BuildAssist buildAssist() {
        return buildAssist;
    }

    public DrawAnimator draws() {
        return draws;
    }

    public BreakGuard breakGuard() {
        return breakGuard;
    }

    public SkinLookup skins() {
        return skins;
    }

    public Inspector inspector() {
        return inspector;
    }

    /** Startet die Inspektionsanimation für das Item in der Hand; false, wenn sie nicht laufen darf. */
    public boolean inspect(long now) {
        // The animation starts only when the addon and inspect animation settings are on, a held
        // item key exists that does not end in minecraft:air, and a supported server is active.
        var config = configuration();
        String item = draws.mainKey();
        if (config.enabled().get() && config.inspectAnimation().get()
                && item != null && !item.endsWith("minecraft:air") && activeServer() != null) {
            // The style choices are the playable styles combined with the pool parsed from the
            // configured random-pool text.
            InspectStyle[] styles = RandomPool
                    .choices(InspectStyle.playable(),
                            RandomPool.parse(InspectStyle.class, config.inspectRandomPool().get()))
                    .toArray(new InspectStyle[0]);
            // The last argument is 10000 / max(50, length), using integer division: a length of
            // 200 gives 50, a length of 300 gives 33, and any length of 50 or below gives 200.
            inspector.start(config.inspectStyle().get(), styles, item, now,
                    10_000 / Math.max(50, config.inspectLength().get()));
            return true;
        }
        return false;
    }

    public StutterProbe stutters() {
        return stutters;
    }

    public MimiGames games() {
        return games;
    }

    /** Wird erst beim ersten Aufruf angelegt */
    public synchronized MapArtWorkshop mapArt() {
        // Synchronized, so concurrent first calls build only one workshop; it needs dataDirectory,
        // so this must be called only after enable() has set it.
        if (mapArt == null) {
            mapArt = new MapArtWorkshop(this,
                    DefaultReferenceStorage.get().mapArtGame(),
                    dataDirectory.resolve("mapart.json"));
        }
        return mapArt;
    }

    public PlanLibrary plans() {
        return plans;
    }

    public BlockPainter blockPainter() {
        return blockPainter;
    }

    public JobListener jobs() {
        return jobs;
    }

    public JobHudWidget jobHud() {
        return jobHud;
    }

    public ItemPricing pricing() {
        return pricing;
    }

    public RtpListener rtp() {
        return rtp;
    }

    /**
     * Returns null before enable() has run and after forget().
     */
    public static PreiswaechterAddon get() {
        return instance;
    }

    public static void forget() {
        // Clears the static reference; after this, get() returns null until enable() runs again.
        instance = null;
    }

    /** Der erkannte Server oder null — neu geprüft höchstens alle 250 ms. */
    public String activeServer() {
        // Recomputes when at least 250 ms have passed or the clock went backwards. For example,
        // after a check at 1000, a call at 1100 returns the cached value and a call at 1250 looks
        // again. Because serverCheckedAt starts at 0, the first call always recomputes.
        long now = System.currentTimeMillis();
        if (now - serverCheckedAt >= 250 || now < serverCheckedAt) {
            server = findActiveServer();
            serverCheckedAt = now;
        }
        return server;
    }

    private String findActiveServer() {
        // Returns null when the addon is disabled, in singleplayer (unless developer mode supplies
        // the singleplayer label), when there is no server data or address, or when the host is
        // outside the recognised domains.
        if (!configuration().enabled().get()) {
            return null;
        }
        if (labyAPI().minecraft().isSingleplayer()) {
            return Dev.enabled() ? "singleplayer" : null;
        }
        ServerData data = labyAPI().serverController().getCurrentServerData();
        if (data == null || data.address() == null) {
            return null;
        }
        // Lower-casing and stripping trailing dots make forms like "Host.Name." match the same way
        // as "host.name".
        String host = data.address().getHost().toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // Each of the two recognised domains and every subdomain of them map to one label, so
        // callers compare against a single string.
        if (host.equals("opsucht.net") || host.endsWith(".opsucht.net")
                || host.equals("opsucht.de") || host.endsWith(".opsucht.de")) {
            return "opsucht.net";
        }
        return null;
    }

    public List<String> shopOwners() {
        // Splits the owner setting on runs of commas, semicolons and whitespace; for example, " A,
        // b;c" gives [A, b, c], because the empty first piece from the leading separator fails the
        // blank check.
        String configured = configuration().ownerName().get();
        List<String> names = new ArrayList<>();
        if (configured != null) {
            for (String name : configured.split("[,;\\s]+")) {
                if (!name.isBlank()) names.add(name.trim());
            }
        }
        // With no usable configured name, the player's own name is the only owner, so the list is
        // never empty.
        if (names.isEmpty()) names.add(labyAPI().getName());
        return names;
    }

    /**
     * Builds the owner list again on each call and compares the trimmed name without regard to
     * case; a null name is never an owner.
     */
    public boolean isShopOwner(String name) {
        if (name == null) return false;
        String trimmed = name.trim();
        for (String owner : shopOwners()) {
            if (owner.equalsIgnoreCase(trimmed)) return true;
        }
        return false;
    }

    public boolean shopChests() {
        return false;
    }

    /** Preisfunktionen gibt es nur zusammen mit den Shop-Truhen. */
    public boolean priceFeatures() {
        return shopChests() && configuration().priceFeatures().get();
    }

    public ShopSounds sounds() {
        return sounds;
    }

    public Highlighter highlighter() {
        return highlighter;
    }

    public void saveSettings() {
        // A failed save is logged as a warning instead of thrown, so callers need no error
        // handling.
        try {
            saveConfiguration();
        } catch (ConfigurationSaveException exception) {
            logger().warn("Einstellungen konnten nicht gespeichert werden", exception);
        }
    }

    /** Ohne Funktion. */
    public void toggleAutoConfirm() {
    }
}
