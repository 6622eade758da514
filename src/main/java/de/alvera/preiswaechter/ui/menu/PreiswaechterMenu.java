package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.screen.Parent;
import de.alvera.labyshim.client.gui.screen.activity.AutoActivity;
import de.alvera.labyshim.client.gui.screen.activity.Link;
import de.alvera.labyshim.client.gui.screen.activity.types.SimpleActivity;
import de.alvera.labyshim.client.gui.screen.key.InputType;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.key.KeyHandler;
import de.alvera.labyshim.client.gui.screen.key.MouseButton;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.action.ListSession;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.Focusable;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.KeybindWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.TextFieldWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.FlexibleContentWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.ScrollWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.VerticalListWidget;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.chat.ChatAssistant;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.friends.Friends;
import de.alvera.preiswaechter.highlight.Highlighter;
import de.alvera.preiswaechter.jobs.JobBook;
import de.alvera.preiswaechter.jobs.OreYield;
import de.alvera.preiswaechter.mapart.MapArtWorkshop;
import de.alvera.preiswaechter.rtp.RtpTracker;
import de.alvera.preiswaechter.rtp.RtpWorld;
import de.alvera.preiswaechter.rtp.RtpWorldType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

/**
 * The addon's menu window, laid out by {@code menu.lss}.
 *
 * <h2>Reactivity contract</h2>
 * Widgets do not react to data the addon changes underneath them, so the window
 * rebuilds itself from its tick whenever a short digest of the shown data changes.
 * Each page keeps its own list session, so the scroll position survives a rebuild.
 */
@AutoActivity
@Link("menu.lss")
public class PreiswaechterMenu extends SimpleActivity {

    static final int NARROW = 400;

    /**
     * Number-row shortcuts for the sidebar, in order: 1..9, then 0.
     */
    static final Key[] PAGE_KEYS = {Key.NUM1, Key.NUM2, Key.NUM3, Key.NUM4, Key.NUM5,
        Key.NUM6, Key.NUM7, Key.NUM8, Key.NUM9, Key.NUM0};

    /**
     * Page state is static, so the last page and the searches survive closing and reopening the
     * menu.
     */
    private static MenuPage page = MenuPage.HOME;
    private static MenuPage lastSignPage = MenuPage.ADJUST;
    private static final Map<String, String> searches = new HashMap<>();

    /**
     * Target name for the quick chat page.
     */
    private static String quickTarget = "";

    private final PreiswaechterAddon addon;

    /**
     * Set when the menu shows a single page only: no sidebar, no number-key shortcuts
     * and no navigation to other pages.
     */
    private final MenuPage only;

    private VerticalListWidget<Widget> list;

    /**
     * Per-page list sessions, so each page keeps its scroll position across rebuilds.
     */
    private final Map<MenuPage, ListSession<Widget>> sessions =
        new EnumMap<>(MenuPage.class);
    private ScrollWidget scroll;
    private boolean listInitialized;
    private TextFieldWidget searchField;
    private final List<FieldCommit> commits = new ArrayList<>();
    private final List<KeybindWidget> keybinds = new ArrayList<>();
    private int shownRevision;
    private int shownDrops;
    private int shownPlans;
    /**
     * These start at -1 so that they only match a stored digest once their page has been built.
     */
    private int shownMapArt = -1;
    private int shownCards = -1;
    private String shownFriends = "";
    private boolean shownLoading;
    private String shownHighlight;
    private String shownRtp;
    private int shownMusic;
    private int shownPlan3d;
    private String shownChat;
    private int ticksSinceBuild;

    /** A reload requested by an action — deferred to the next tick so callees can keep
     *  using the widget whose handler called them. */
    private boolean reloadRequested;

    /** Debounced settings save: restarted by {@link #settingChanged}, fires after 30
     *  quiet ticks or when the menu closes. */
    private int saveCountdown = -1;

    /**
     * Fields watched for gaining focus.
     */
    private final List<FocusWatch> focusWatches = new ArrayList<>();

    private record FocusWatch(Focusable field, Runnable gained, boolean[] focused) {
    }

    /**
     * A field whose commit runs when it loses focus; the array holds the focus flag
     * seen on the previous tick.
     */
    private record FieldCommit(Focusable field, Runnable commit, boolean[] focused) {
    }

    public PreiswaechterMenu(PreiswaechterAddon addon) {
        this(addon, null);
    }

    public PreiswaechterMenu(PreiswaechterAddon addon, MenuPage only) {
        this.addon = addon;
        this.only = only;
    }

    /**
     * Sets the page the menu shows.
     */
    public static void show(MenuPage target) {
        page = target;
    }

    /**
     * Whether the given news entry is still listed.
     */
    public static boolean hasNews(String id) {
        return NewsView.listed(id);
    }

    /**
     * Picks a map-art image by index.
     */
    public static void mapArtPick(int index) {
        MapArtView.pick(index);
    }

    /**
     * Selects a build plan.
     */
    public static void showPlan(String id, boolean replace) {
        BuildView.select(id, replace);
    }

    /**
     * Switches the build page's tab.
     */
    public static void planTab(boolean moving) {
        BuildView.current(moving);
    }

    /**
     * Expands settings sections.
     */
    public static void openSections(String section) {
        SettingsView.openFolds(section);
    }

    /**
     * Expands build plans.
     */
    public static void unfoldPlans(String id) {
        BuildView.unfold(id);
    }

    /**
     * Shows a card preview.
     */
    public static void bk(String key) {
        CardsView.preview(key);
    }

    /**
     * Sets the search text for the current page.
     */
    public static void search(String query) {
        // The page is the static current page, not a single-page window's page. The search key is
        // shared among all sign pages.
        searches.put(searchKey(page), query);
    }

    /**
     * Passes a selection to the friends page.
     */
    public static void mimis(String preset) {
        FriendsView.show(preset);
    }

    /**
     * Picks a cosmetic for the given slot.
     */
    public static void cosmetic(Cosmetic cosmetic, int slot) {
        CosmeticsView.select(cosmetic, slot);
    }

    /**
     * Sets the search text for the given page.
     */
    static void search(MenuPage target, String query) {
        searches.put(searchKey(target), query);
    }

    /**
     * Loads a sign draft.
     */
    public static void signDraft(String title, String lines) {
        SignView.draft(title, lines);
    }

    /**
     * Jumps to a chat tab.
     */
    public static void chatTab(String tab) {
        ChatView.tab(tab);
    }

    /**
     * Jumps to a music tab.
     */
    public static void musicTab(String tab) {
        MusicView.tab(tab);
    }

    /**
     * Switches the sign page's tab.
     */
    public static void signTab(boolean apply) {
        SignView.tab(apply);
    }

    /**
     * Sets the quick chat target and resets the quick page.
     */
    public static void quickTarget(String name) {
        // A null name becomes an empty name, and other names are trimmed.
        quickTarget = name == null ? "" : name.trim();
        ChatView.resetQuick();
    }

    static String quickTarget() {
        return quickTarget;
    }

    static MenuPage lastSignPage() {
        return lastSignPage;
    }

    private static String searchKey(MenuPage target) {
        return target.listsSigns() ? "signs" : target.name();
    }

    @Override
    public void initialize(Parent parent) {
        super.initialize(parent);
        ShopLink shopConnection = addon.shop();
        // The digests are taken before the page is filled, so the tick compares later changes
        // against what this build shows. A change that arrives during the fill causes one extra
        // rebuild.
        shownRevision = shopConnection == null ? 0 : shopConnection.revision();
        shownLoading = addon.marketData().market().isLoading();
        shownHighlight = highlightState();
        shownRtp = rtpState();
        shownChat = chatState();
        shownDrops = yieldState();
        shownPlans = addon.plans().revision();
        // The page-only digests are only refreshed when their page is shown. On other pages the
        // tick never reads them.
        if (page() == MenuPage.BUILD)
            shownPlan3d = PlanView.state();
        if (page() == MenuPage.MAPART)
            shownMapArt = addon.mapArt().revision();
        if (page() == MenuPage.CARDS)
            shownCards = CardsView.state();
        if (page() == MenuPage.MUSIC)
            shownMusic = MusicView.state(addon);
        shownFriends = friendsState();
        ticksSinceBuild = 0;
        reloadRequested = false;
        // Every rebuild creates new widgets, so the registries of the old widgets are cleared
        // here. Otherwise the old widgets would keep being polled and committed.
        commits.clear();
        focusWatches.clear();
        keybinds.clear();
        searchField = null;
        // A page hidden from the sidebar falls back to HOME. This check runs before sessions and
        // fillList read page().
        if (only == null && !Sidebar.shown(addon, page))
            page = MenuPage.HOME;

        DivWidget root = new DivWidget();
        root.addId("pw-root");
        if (Ui.listWidth(only != null) < NARROW)
            root.addId("pw-narrow");

        // ===== window =====
        DivWidget window = new DivWidget();
        window.addId("pw-window");
        window.addChild(Ui.texture("textures/ui/glow.png").addId("pw-window-glow"));
        if (only != null) {
            window.addId("pw-window-single");
        } else {
            window.addChild(Sidebar.build(this));
        }

        // ===== main column =====
        FlexibleContentWidget main = new FlexibleContentWidget();
        main.addId("pw-main");
        if (only != null)
            main.addId("pw-main-single");

        // ===== header =====
        main.addContent(Header.build(this));

        // ===== body =====
        list = new VerticalListWidget<>(
            sessions.computeIfAbsent(page(), ignored -> new ListSession<>()));
        list.addId("pw-list");
        // Rows added after this first fill (refillList) are initialized right away.
        listInitialized = false;
        fillList();
        listInitialized = true;

        DivWidget body = new DivWidget();
        body.addId("pw-body");
        scroll = new ScrollWidget(list);
        body.addChild(scroll);
        if (page() == MenuPage.MAPART && MapArtView.beside(this)) {
            body.addId(MapArtView.compact() ? "pw-body-top" : "pw-body-split");
            body.addChild(MapArtView.side(this));
        } else if (page() == MenuPage.CARDS && CardsView.beside()) {
            body.addId("pw-body-split");
            body.addChild(CardsView.side(this));
        } else if (page() == MenuPage.COSMETICS) {
            // Same top/split arrangement as the map art page.
            body.addId(MapArtView.compact() ? "pw-body-top" : "pw-body-split");
            body.addChild(CosmeticsView.side(this));
        } else if (page() == MenuPage.MIMIS && FriendsView.beside(this)) {
            body.addId("pw-body-split");
            body.addChild(FriendsView.side(this));
        } else if (page() == MenuPage.EMOTES) {
            // Same top/split arrangement as the map art page.
            body.addId(MapArtView.compact() ? "pw-body-top" : "pw-body-split");
            body.addChild(EmotesView.side(this));
        }
        // The top layout gets a low variant when 92% of the window's scaled height is
        // under 260.
        if (body.hasId("pw-body-top")
            && class_310.method_1551().method_22683().method_4502() * 0.92 < 260.0)
            body.addId("pw-body-top-low");
        main.addFlexibleContent(body);
        window.addChild(main);

        root.addChild(window);
        document().addChild(root);
    }

    private void fillList() {
        switch (page()) {
            case HOME -> HomeView.fill(this);
            case RTP -> RtpView.fill(this);
            case DROPS -> JobStatsView.fill(this);
            case BUILD -> BuildView.fill(this);
            case MAPART -> MapArtView.fill(this);
            case COSMETICS -> CosmeticsView.fill(this);
            case EMOTES -> EmotesView.fill(this);
            case MUSIC -> MusicView.fill(this);
            case CHAT -> ChatView.fill(this);
            case QUICK -> ChatView.fillQuick(this);
            case SIGN -> SignView.fill(this);
            case CARDS -> CardsView.fill(this);
            case MIMIS -> FriendsView.fill(this);
            case NEWS -> NewsView.fill(this);
            case SETTINGS -> SettingsView.fill(this);
            case TOOLS -> SettingsView.fillTools(this);
            default -> {
                // Other pages are filled by the shop link, if there is one.
                ShopLink shopConnection = addon.shop();
                if (shopConnection != null)
                    shopConnection.fillPage(this);
            }
        }
    }

    /**
     * Rebuilds the window with the current data on the next tick.
     */
    public void rebuild() {
        // The empty action exists only to set the reload flag. The actual rebuild happens on the
        // next tick.
        act(() -> {
        });
    }

    /**
     * Scrolls the list to the bottom.
     */
    public void scrollToBottom() {
        if (scroll != null)
            scroll.scrollToBottom();
    }

    /**
     * Scrolls the page's list by {@code delta} px (negative = up). Returns whether it
     * moved.
     */
    public boolean scrollBy(float delta) {
        // Without a session for the current page there is nothing to scroll. The new position is
        // clamped to the range 0..maxScrollPositionY.
        ListSession<Widget> session = sessions.get(page());
        if (session == null)
            return false;
        float position = session.getScrollPositionY();
        session.setScrollPositionY(
            Math.max(0, Math.min(session.maxScrollPositionY(), position + delta)));
        return session.getScrollPositionY() != position;
    }

    /**
     * Refills the list in place, without rebuilding the window (used by search
     * keystrokes).
     */
    void refillList() {
        // Every row is removed and the page is filled again. The window is not rebuilt, so the
        // search field keeps its focus.
        list.removeChildIf(child -> true);
        fillList();
    }

    /**
     * Adds a row to the page; rows added after the initial build are initialized
     * immediately.
     */
    void add(Widget widget) {
        if (listInitialized) {
            list.addChildInitialized(widget);
        } else {
            list.addChild(widget);
        }
    }

    @Override
    public void tick() {
        super.tick();
        ticksSinceBuild++;
        // Focus-gain callbacks run before the commit pass.
        for (FocusWatch watch : focusWatches) {
            boolean now = watch.field().isFocused();
            if (now && !watch.focused()[0])
                watch.gained().run();
            watch.focused()[0] = now;
        }
        // A tracked field that lost focus since the last tick commits.
        for (FieldCommit tracked : commits) {
            boolean focused = tracked.field().isFocused();
            if (tracked.focused()[0] && !focused)
                tracked.commit().run();
            tracked.focused()[0] = focused;
        }
        // The countdown is -1 when idle and only counts down while it is positive. It reaches 0
        // exactly once, so each burst of changes leads to one save.
        if (saveCountdown > 0 && --saveCountdown == 0)
            addon.saveSettings();
        // A requested reload returns early, so the digest check waits for the next tick. The
        // reload's initialize stores fresh digests in any case.
        if (reloadRequested) {
            reload();
            return;
        }
        // Pages not listed here show shop data and watch the shop digest.
        ShopLink shopConnection = addon.shop();
        // This list must stay in step with the page-specific digests below and with the pages that
        // fillList handles itself. A page missing from it would also rebuild on every shop
        // revision, loading change or highlight change.
        boolean shopPage = page() != MenuPage.SETTINGS && page() != MenuPage.RTP
            && page() != MenuPage.TOOLS && page() != MenuPage.DROPS
            && page() != MenuPage.BUILD && page() != MenuPage.MAPART
            && page() != MenuPage.CHAT && page() != MenuPage.QUICK
            && page() != MenuPage.SIGN && page() != MenuPage.MIMIS
            && page() != MenuPage.COSMETICS && page() != MenuPage.EMOTES
            && page() != MenuPage.CARDS && page() != MenuPage.MUSIC;
        // Rebuild when a watched digest changed, once the page has settled and the user
        // is neither typing nor holding the left mouse button.
        if (((shopPage && ((shopConnection == null ? 0 : shopConnection.revision())
            != shownRevision
            || addon.marketData().market().isLoading() != shownLoading
            || !highlightState().equals(shownHighlight)))
            || !rtpState().equals(shownRtp) || !chatState().equals(shownChat)
            || (page() == MenuPage.DROPS && yieldState() != shownDrops)
            || (page() == MenuPage.BUILD && addon.plans().revision() != shownPlans)
            || (page() == MenuPage.BUILD && PlanView.state() != shownPlan3d)
            || (page() == MenuPage.MAPART && addon.mapArt().revision() != shownMapArt)
            || (page() == MenuPage.MIMIS && !friendsState().equals(shownFriends))
            || (page() == MenuPage.CARDS && CardsView.state() != shownCards)
            || (page() == MenuPage.MUSIC && MusicView.state(addon) != shownMusic))
            && ticksSinceBuild >= 20 && !typing()
            && !Laby.labyAPI().minecraft().isMouseDown(MouseButton.LEFT)) {
            reload();
        }
    }

    /**
     * Is a text field focused — the number-row shortcuts must not hijack typing.
     */
    private boolean typing() {
        if (searchField != null && searchField.isFocused())
            return true;
        for (KeybindWidget kw : keybinds) {
            if (kw.isFocused() || kw.isListening())
                return true;
        }
        for (FieldCommit tracked : commits) {
            if (tracked.field().isFocused())
                return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(Key key, InputType type) {
        // Page shortcuts are ignored while the user is typing and in single-page mode. The
        // shortcut keys map by position to the visible sidebar pages, and any pages after the
        // tenth have no key.
        if (!typing() && only == null) {
            if (KeyHandler.isControlDown() && key == Key.F && searchField != null) {
                searchField.setFocused(true);
                return true;
            }
            List<MenuPage> visible = Sidebar.pages(addon);
            for (int index = 0; index < PAGE_KEYS.length && index < visible.size(); index++) {
                if (key == PAGE_KEYS[index]) {
                    go(visible.get(index));
                    return true;
                }
            }
        }
        return super.keyPressed(key, type);
    }

    @Override
    public void onCloseScreen() {
        // A field that still has focus never lost it, so every tracked field commits here.
        for (FieldCommit tracked : commits) {
            tracked.commit().run();
        }
        // Any save still pending is flushed now, so a change made less than 30 ticks before
        // closing is not lost.
        if (saveCountdown > 0) {
            addon.saveSettings();
            saveCountdown = -1;
        }
        super.onCloseScreen();
    }

    /**
     * Digest of the RTP page: current world, request phase, armed state and the
     * remaining cooldown seconds of every world. Empty on other pages.
     */
    private String rtpState() {
        long now = System.currentTimeMillis();
        RtpTracker tracker = addon.rtp().tracker();
        if (page() != MenuPage.RTP)
            return "";
        StringBuilder state = new StringBuilder().append(tracker.current())
            .append(
                tracker.request() == null ? "" : tracker.request().phase())
            .append(
                RtpView.armedState(now));
        for (RtpWorldType type : RtpWorldType.values()) {
            for (int id = 1; id <= type.count(); id++) {
                // Each world's remaining cooldown is rounded up to whole seconds, so 1 ms to 1000
                // ms all become 1 and only 0 ms gives 0. Because of this the digest changes once
                // per second while a cooldown runs, not on every tick.
                state.append(',').append((tracker.remaining(new RtpWorld(type, id), now) + 999)
                    / 1000);
            }
        }
        return state.toString();
    }

    /**
     * Digest of the chat pages: template, radar and helper revisions plus the ad wait,
     * in whole seconds below a minute and whole minutes above.
     */
    private String chatState() {
        if (page() != MenuPage.CHAT && page() != MenuPage.QUICK)
            return "";
        ChatAssistant assistant = addon.chat();
        long remaining = assistant.rules()
            .adWait(System.currentTimeMillis(), assistant.place());
        int radar = addon.radar() == null ? 0 : addon.radar().revision();
        return assistant.templates().revision() + ":" + radar
            + ":" + addon.chatHelpers().revision() + ":"
            + (remaining <= 0 ? 0
                : remaining < 60000 ? remaining / 1000 : 100 + remaining / 60000);
    }

    /**
     * Digest of the friends page: friends revision, games state, share count and the
     * skin state of every friend with a skin.
     */
    private String friendsState() {
        if (page() != MenuPage.MIMIS || addon.friends() == null)
            return "";
        StringBuilder state = new StringBuilder().append(addon.friends().revision())
            .append('g').append(GamesView.state(this));
        if (addon.friendShare() != null)
            state.append('/').append(addon.friendShare().count());
        for (Friends.Friend friend : addon.friends().all()) {
            if (!friend.skin().isEmpty()) {
                state.append(':').append(addon.skins().state(friend.skin()));
            }
        }
        return state.toString();
    }

    /**
     * Digest of the drops page: yield and bundle revisions with their active time in
     * 10 s buckets, the job book's and the job item's revisions. Zero on other pages.
     */
    private int yieldState() {
        if (page() != MenuPage.DROPS)
            return 0;
        OreYield.Totals totals = addon.jobs().yield().totals();
        JobBook book = addon.jobs().book();
        OreYield.Totals bundle = addon.jobs().bundleYield().totals();
        // These revisions are folded into one int with multipliers, and the arithmetic can
        // overflow and wrap without harm. The active times are counted in 10 s buckets, so 25 000
        // ms gives 2 and a running timer changes the digest at most every 10 s. Different inputs
        // could give the same sum, and then no rebuild happens for that change.
        return ((addon.jobs().yield().revision() * 31 + (int) (totals.activeMs() / 10_000))
            * 31 + (book == null ? 0 : book.revision()))
            * 31 + addon.jobs().bundleYield().revision() * 7
            + (int) (bundle.activeMs() / 10_000)
            + addon.jobs().jobItem().revision() * 131;
    }

    /**
     * The highlighter's active target, or empty when it is off.
     */
    private String highlightState() {
        Highlighter highlighter = addon.highlighter();
        return highlighter.isActive() ? highlighter.target() : "";
    }

    PreiswaechterAddon addon() {
        return addon;
    }

    MenuPage page() {
        return only != null ? only : page;
    }

    boolean single() {
        return only != null;
    }

    String query() {
        return rawSearch().trim().toLowerCase(Locale.ROOT);
    }

    String rawSearch() {
        return searches.getOrDefault(searchKey(page()), "");
    }

    void go(MenuPage target) {
        if (only != null)
            return;
        // The page is only switched inside act, so the window is rebuilt on the next tick and not
        // while the calling widget's handler is still running.
        act(() -> {
            page = target;
            // The page is remembered so that sign-listing pages can return to it. All sign pages
            // also share one search key.
            if (target.listsSigns()) {
                lastSignPage = target;
            }
        });
    }

    /**
     * Navigates to a page scrolled back to the top.
     */
    void goTop(MenuPage target) {
        if (only != null)
            return;
        // The session is dropped before navigating, so the next build creates a fresh session
        // scrolled to the top.
        sessions.remove(target);
        go(target);
    }

    /**
     * Dropping an image on the window opens it in the map art workshop, switching to
     * the map art page if another page is shown.
     */
    @Override
    public void filesDropped(List<Path> files) {
        // Only the first image file in the drop is opened, and any other files are ignored.
        for (Path file : files) {
            if (MapArtWorkshop.isImage(file)) {
                addon.mapArt().open(file);
                if (page() != MenuPage.MAPART) {
                    go(MenuPage.MAPART);
                } else {
                    rebuild();
                }
                return;
            }
        }
    }

    /**
     * Runs an action, then rebuilds the window on the next tick.
     */
    void act(Runnable action) {
        action.run();
        reloadRequested = true;
    }

    Runnable acting(Runnable action) {
        return () -> act(action);
    }

    /**
     * Stored setting changed: saved after a quiet debounce.
     */
    void settingChanged() {
        saveCountdown = 30;
    }

    /**
     * Binds the page's search field; real text changes refill the list.
     */
    void searchField(TextFieldWidget widget) {
        searchField = widget;
        widget.setText(rawSearch());
        widget.updateListener(value -> {
            // Updates that leave the text unchanged are ignored, for example the setText just
            // above. Without this check, binding the field would refill the list again right away.
            if (!value.equals(rawSearch())) {
                searches.put(searchKey(page()), value);
                refillList();
            }
        });
    }

    /**
     * Registers a keybind field, so shortcuts and reloads pause while it is focused or
     * listening.
     */
    void keybind(KeybindWidget widget) {
        keybinds.add(widget);
    }

    /**
     * Tracks a field, so shortcuts and reloads pause while it is focused.
     */
    void trackField(Focusable field) {
        commits.add(new FieldCommit(field, () -> {
        }, new boolean[1]));
    }

    /**
     * Runs {@code runnable} whenever the field gains focus.
     */
    void onFocus(Focusable field, Runnable runnable) {
        focusWatches.add(new FocusWatch(field, runnable, new boolean[1]));
    }

    /**
     * Swaps one list row for another without rebuilding the page.
     */
    void replace(Widget widget, Widget replacement) {
        list.replaceChild(widget, replacement);
    }

    /**
     * Runs {@code commit} on submit, when the field loses focus and when the menu closes.
     */
    void commitOnLeave(TextFieldWidget field, Runnable commit) {
        // Pressing submit runs the commit, and losing focus afterwards runs it again.
        field.submitHandler(value -> commit.run());
        commits.add(new FieldCommit(field, commit, new boolean[1]));
    }

    /**
     * Closes the window, back to the game.
     */
    void close() {
        Laby.labyAPI().minecraft().minecraftWindow().closeScreen();
    }

    // ── component builders ─────────────────────────────────────────────

    static Component dot(int sample) {
        // A coloured dot followed by a space.
        return Component.text("● ", TextColor.color(sample));
    }

    static Component gray(String text) {
        return Component.text(text, NamedTextColor.GRAY);
    }
}
