/*
 * Holds the add-on's saved settings, each as a final ConfigProperty field created with its default
 * value, under the config name "settings". Accessors named like the fields return those same
 * property objects, so every caller reading or changing a setting works on one shared instance.
 * Settings come as Boolean switches, Integer amounts, String texts and lists, Key bindings, and
 * enums built with ConfigProperty.createEnum. The class extends AddonConfig and overrides its
 * enabled() accessor. bundlePrice is the one accessor that chooses between fields: it maps a
 * BundleTracker.Kind to one of three price properties.
 */
package de.alvera.preiswaechter;

import de.alvera.labyshim.addon.AddonConfig;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.client.gui.screen.key.MouseButton;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.KeybindWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.input.SwitchWidget;
import de.alvera.labyshim.configuration.loader.annotation.ConfigName;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.draw.AkimboStyle;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.InspectStyle;
import de.alvera.preiswaechter.jobs.BundleTracker;
import de.alvera.preiswaechter.ui.ButtonLayout;

/**
 * Saved settings of the Preiswächter.
 */
@ConfigName("settings")
public class PreiswaechterConfig extends AddonConfig {

    /**
     * The SwitchSetting annotation applies to this one field. No other Boolean in the class
     * carries a widget annotation, so any widget choice for them is not made here.
     */
    @SwitchWidget.SwitchSetting
    private final ConfigProperty<Boolean> enabled = new ConfigProperty<>(true);
    /**
     * Like every field here, the property is final: the reference can never be swapped for another
     * ConfigProperty, and anything holding it keeps seeing the same instance.
     */
    private final ConfigProperty<Boolean> shopChests = new ConfigProperty<>(true);
    /**
     * Starts as the empty string. The class puts no limit on what text is stored, so code reading
     * it has to cope with whatever a user or an older saved file puts there.
     */
    private final ConfigProperty<String> ownerName = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> priceFeatures = new ConfigProperty<>(true);
    /**
     * KeyBindSetting is placed on menuKey only. Its default, Key.P, is one of the few real
     * bindings. Most other Key fields below start at Key.NONE.
     */
    @KeybindWidget.KeyBindSetting
    private final ConfigProperty<Key> menuKey = new ConfigProperty<>(Key.P);
    private final ConfigProperty<Boolean> showHud = new ConfigProperty<>(true);
    /**
     * Every enum-typed setting in this class is created through ConfigProperty.createEnum with its
     * default constant, not through the constructor used for Boolean, Integer, String and Key. A
     * new enum setting should follow the same pattern.
     */
    private final ConfigProperty<HudMode> hudMode = ConfigProperty.createEnum(HudMode.DETAILED);
    /**
     * greenLimit defaults to 5 and yellowLimit to 15. The class stores them as two independent
     * Integers and never compares them, so any rule that one stays below the other has to be
     * checked where they are read.
     */
    private final ConfigProperty<Integer> greenLimit = new ConfigProperty<>(5);
    private final ConfigProperty<Integer> yellowLimit = new ConfigProperty<>(15);
    /**
     * Default 5. Nothing here rejects zero or negative values, so code using this as an interval
     * has to guard against them itself.
     */
    private final ConfigProperty<Integer> refreshMinutes = new ConfigProperty<>(5);
    /**
     * priceRhythm defaults to DAILY, and dailyChangeHour sits next to it with default 6. The class
     * keeps them as separate properties with no link between them.
     */
    private final ConfigProperty<PriceRhythm> priceRhythm = ConfigProperty.createEnum(PriceRhythm.DAILY);
    private final ConfigProperty<Integer> dailyChangeHour = new ConfigProperty<>(6);
    /**
     * emergencyBrake is switched on by default, and emergencyPercent beside it defaults to 30.
     * Both are plain values with no range check in this class.
     */
    private final ConfigProperty<Boolean> emergencyBrake = new ConfigProperty<>(true);
    private final ConfigProperty<Integer> emergencyPercent = new ConfigProperty<>(30);
    /**
     * purchaseShare defaults to 90 and craftSurcharge to 20. Each is stored as a whole Integer, so
     * any fraction is worked out by the code that reads them.
     */
    private final ConfigProperty<Integer> purchaseShare = new ConfigProperty<>(90);
    private final ConfigProperty<Integer> craftSurcharge = new ConfigProperty<>(20);
    private final ConfigProperty<Boolean> showStockMarkers = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> notifyStock = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> soundOnEmpty = new ConfigProperty<>(true);
    /**
     * Default 50. The Integer is stored unbounded, so any clamping to a valid volume range happens
     * outside this class.
     */
    private final ConfigProperty<Integer> soundVolume = new ConfigProperty<>(50);
    /**
     * villagerKey and villagerBackKey both start at Key.NONE, so neither has a binding until the
     * user assigns one.
     */
    private final ConfigProperty<Key> villagerKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Key> villagerBackKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Integer> highlightMinutes = new ConfigProperty<>(10);
    /**
     * tradeEnabled and tradeAllOnClick start off. The trade-related switches further down,
     * tradeShowProfit, showTradeHud and villagerRestock, start on. Each is its own property with
     * its own default.
     */
    private final ConfigProperty<Boolean> tradeEnabled = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> tradeAllOnClick = new ConfigProperty<>(false);
    /**
     * TradeSpeed is used without an import, like HudMode, PriceRhythm and LampStyle, so it is
     * resolved from this class's own package or scope.
     */
    private final ConfigProperty<TradeSpeed> tradeSpeed = ConfigProperty.createEnum(TradeSpeed.INSTANT);
    private final ConfigProperty<Boolean> quartzMode = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> tradeShowProfit = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> showTradeHud = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> villagerRestock = new ConfigProperty<>(true);
    /**
     * Default 1, held as an Integer, so any fractional fee cannot be stored in this property.
     */
    private final ConfigProperty<Integer> shopFee = new ConfigProperty<>(1);
    /**
     * rtpMenu, showRtpHud and rtpSound default to true, while rtpKey starts unbound at Key.NONE.
     */
    private final ConfigProperty<Boolean> rtpMenu = new ConfigProperty<>(true);
    private final ConfigProperty<Key> rtpKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Boolean> showRtpHud = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> rtpSound = new ConfigProperty<>(true);
    /**
     * Seven tooltip switches follow. Prices, Shop, Auction and Abc start on, and Recipe, Advice
     * and Shards start off. Each is read separately through its own accessor.
     */
    private final ConfigProperty<Boolean> tooltipPrices = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> tooltipRecipe = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> tooltipAdvice = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> tooltipShop = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> tooltipAuction = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> tooltipAbc = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> tooltipShards = new ConfigProperty<>(false);
    /**
     * containerValue, inventoryPanel, sellMarks, speedTooltip and itemPreviews all start off,
     * while amountShortcuts and inventoryButtons just below start on.
     */
    private final ConfigProperty<Boolean> containerValue = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> inventoryPanel = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> sellMarks = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> speedTooltip = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> itemPreviews = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> amountShortcuts = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> inventoryButtons = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> offhandBlocker = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> linkProtection = new ConfigProperty<>(true);
    /**
     * adGuard is the only one of linkProtection, adGuard and chatNameLinks that starts switched
     * off.
     */
    private final ConfigProperty<Boolean> adGuard = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> chatNameLinks = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> customerRadar = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> customerRadarSound = new ConfigProperty<>(true);
    /**
     * shopWarp and newsSeen start as empty strings. They are free text with no format enforced
     * here.
     */
    private final ConfigProperty<String> shopWarp = new ConfigProperty<>("");
    private final ConfigProperty<String> newsSeen = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> signConfirm = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> renameConfirm = new ConfigProperty<>(true);
    // Timestamp in front of chat lines; '&' is the colour code sign in the style.
    private final ConfigProperty<Boolean> chatTime = new ConfigProperty<>(true);
    /**
     * The default style wraps the token %time% in colour codes. A user-edited value is not checked
     * here for containing the token.
     */
    private final ConfigProperty<String> chatTimeStyle = new ConfigProperty<>("&8[&7%time%&8] &r");
    /**
     * The time format is stored apart from the style text. Changing one leaves the other
     * untouched, and this class does not check that the pattern is valid.
     */
    private final ConfigProperty<String> chatTimeFormat = new ConfigProperty<>("HH:mm");
    private final ConfigProperty<Boolean> chatTimeImported = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> chatCopyButton = new ConfigProperty<>(false);
    /**
     * Placement is a String with default "FRONT", not an enum. Any text can be saved, so reading
     * code has to decide what to do with a value it does not recognise.
     */
    private final ConfigProperty<String> chatTimePlace = new ConfigProperty<>("FRONT");
    private final ConfigProperty<Boolean> chatShortcuts = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> chatReplies = new ConfigProperty<>(true);
    /**
     * Defaults to Key.F8, one of the few keys here bound from the start, together with P, B, O and
     * the right mouse button.
     */
    private final ConfigProperty<Key> plotSignKey = new ConfigProperty<>(Key.F8);
    private final ConfigProperty<Boolean> plotSignDone = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> shopHelper = new ConfigProperty<>(true);
    /**
     * shopHelperKind is a plain Integer starting at 0, not an enum. What each number selects is
     * defined wherever it is read, and out-of-range numbers are not rejected here.
     */
    private final ConfigProperty<Integer> shopHelperKind = new ConfigProperty<>(0);
    /**
     * shopHelperAmount defaults to 32 and shopHelperAdjust to 0. Both are unbounded Integers in
     * this class.
     */
    private final ConfigProperty<Integer> shopHelperAmount = new ConfigProperty<>(32);
    private final ConfigProperty<Integer> shopHelperAdjust = new ConfigProperty<>(0);
    /**
     * Six friends switches follow. All start on except friendsNames. friendsOthers,
     * friendsDistance and friendsOthersMax further down belong to the same group.
     */
    private final ConfigProperty<Boolean> friendsShow = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> friendsFirstPerson = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> friendsReactions = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> friendsNames = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> friendsShare = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> friendsPlay = new ConfigProperty<>(true);
    /**
     * shareQuestionOpen, welcomeOpen and shareAnswered all start false and are stored with the
     * user options, so they persist the same way.
     */
    private final ConfigProperty<Boolean> shareQuestionOpen = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> welcomeOpen = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> shareAnswered = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> updateCheck = new ConfigProperty<>(true);
    /**
     * lastSeenNews is a separate property from newsSeen above. Both start empty and are read and
     * written through different accessors.
     */
    private final ConfigProperty<String> lastSeenNews = new ConfigProperty<>("");
    /**
     * Empty by default. Any structure inside this string is defined by the code that writes and
     * parses it, not by this class.
     */
    private final ConfigProperty<String> quickSwitchMemory = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> friendsOthers = new ConfigProperty<>(true);
    /**
     * friendsDistance defaults to 3 and friendsOthersMax to 100. Neither has bounds here.
     */
    private final ConfigProperty<Integer> friendsDistance = new ConfigProperty<>(3);
    private final ConfigProperty<Integer> friendsOthersMax = new ConfigProperty<>(100);
    private final ConfigProperty<Boolean> showJobHud = new ConfigProperty<>(true);
    /**
     * jobPauseSeconds defaults to 15. jobTreasure starts on.
     */
    private final ConfigProperty<Integer> jobPauseSeconds = new ConfigProperty<>(15);
    private final ConfigProperty<Boolean> jobTreasure = new ConfigProperty<>(true);
    /**
     * Empty by default. As free text it can hold any list format the reading code chooses.
     */
    private final ConfigProperty<String> jobHudHidden = new ConfigProperty<>("");
    /**
     * These three prices have no accessor of their own. They are reached only through bundlePrice.
     * Holz defaults to 2200, while Graeber and Stein start at 0.
     */
    private final ConfigProperty<Integer> priceHolzbuendel = new ConfigProperty<>(2200);
    private final ConfigProperty<Integer> priceGraebergemisch = new ConfigProperty<>(0);
    private final ConfigProperty<Integer> priceSteinplatten = new ConfigProperty<>(0);
    private final ConfigProperty<Boolean> showShardHud = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> drawAnimation = new ConfigProperty<>(true);
    /**
     * drawStyle defaults to SPIN. drawAnimation and drawSound around it both start on.
     */
    private final ConfigProperty<DrawStyle> drawStyle = ConfigProperty.createEnum(DrawStyle.SPIN);
    /**
     * Default 100, the same starting value used by arsenalLength, showShakeStrength, showVolume,
     * inspectLength, musicDistance, musicSize, musicWordsSpread and musicPunch. None of them is
     * bounded here.
     */
    private final ConfigProperty<Integer> drawSpeed = new ConfigProperty<>(100);
    private final ConfigProperty<Boolean> drawSound = new ConfigProperty<>(true);
    /**
     * twoHands starts off, while akimboStyle below defaults to DUAL and akimboAlternate further
     * down starts on. Each is stored independently.
     */
    private final ConfigProperty<Boolean> twoHands = new ConfigProperty<>(false);
    private final ConfigProperty<AkimboStyle> akimboStyle = ConfigProperty.createEnum(AkimboStyle.DUAL);
    /**
     * drawRandomPool, buddyRandomPool, akimboRandomPool and inspectRandomPool are all free Strings
     * starting empty. Their contents are parsed elsewhere.
     */
    private final ConfigProperty<String> drawRandomPool = new ConfigProperty<>("");
    private final ConfigProperty<String> buddyRandomPool = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> workMode = new ConfigProperty<>(true);
    /**
     * workMode and workQuick start on, and workSeconds defaults to 15.
     */
    private final ConfigProperty<Integer> workSeconds = new ConfigProperty<>(15);
    private final ConfigProperty<Boolean> workQuick = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> arsenal = new ConfigProperty<>(false);
    private final ConfigProperty<String> arsenalChoice = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> arsenalRepeat = new ConfigProperty<>(true);
    /**
     * arsenalCooldown defaults to 0, and arsenalLength to 100. arsenal itself starts off with an
     * empty arsenalChoice.
     */
    private final ConfigProperty<Integer> arsenalCooldown = new ConfigProperty<>(0);
    private final ConfigProperty<Integer> arsenalLength = new ConfigProperty<>(100);
    private final ConfigProperty<Boolean> showShake = new ConfigProperty<>(true);
    private final ConfigProperty<Integer> showShakeStrength = new ConfigProperty<>(100);
    private final ConfigProperty<Boolean> showFlashes = new ConfigProperty<>(false);
    /**
     * showQuality is an Integer defaulting to 2, not an enum. Values outside whatever range the
     * reader expects are not stopped here.
     */
    private final ConfigProperty<Integer> showQuality = new ConfigProperty<>(2);
    private final ConfigProperty<Integer> showVolume = new ConfigProperty<>(100);
    private final ConfigProperty<String> akimboRandomPool = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> inspectAnimation = new ConfigProperty<>(false);
    private final ConfigProperty<Key> inspectKey = new ConfigProperty<>(Key.NONE);
    /**
     * emoteKey defaults to Key.B, while inspectKey just above starts unbound.
     */
    private final ConfigProperty<Key> emoteKey = new ConfigProperty<>(Key.B);
    private final ConfigProperty<String> emoteFavourites = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> emotesShare = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> emotesShowOthers = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> kartLive = new ConfigProperty<>(true);
    /**
     * music starts off, while most of the music options below start on. Each option keeps its own
     * stored value regardless of this switch.
     */
    private final ConfigProperty<Boolean> music = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> musicSky = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> musicWords = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> musicLine = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> musicCard = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> musicOnlySpotify = new ConfigProperty<>(false);
    /**
     * musicSource ("MUSIC"), musicTint ("AUTO"), musicHand ("SCRIPT"), musicMood ("AUTO") and
     * musicAnchor ("LOOK") are Strings holding choice names rather than enums. A misspelled saved
     * value is kept as is, and the reader must handle it.
     */
    private final ConfigProperty<String> musicSource = new ConfigProperty<>("MUSIC");
    private final ConfigProperty<Integer> musicDistance = new ConfigProperty<>(100);
    private final ConfigProperty<Integer> musicSize = new ConfigProperty<>(100);
    /**
     * musicOpacity defaults to 85 and musicOffset to 0. Both are plain Integers.
     */
    private final ConfigProperty<Integer> musicOpacity = new ConfigProperty<>(85);
    private final ConfigProperty<Integer> musicOffset = new ConfigProperty<>(0);
    private final ConfigProperty<String> musicTint = new ConfigProperty<>("AUTO");
    private final ConfigProperty<String> musicHand = new ConfigProperty<>("SCRIPT");
    private final ConfigProperty<Boolean> musicMoodOn = new ConfigProperty<>(true);
    private final ConfigProperty<String> musicMood = new ConfigProperty<>("AUTO");
    private final ConfigProperty<Integer> musicMoodStrength = new ConfigProperty<>(80);
    private final ConfigProperty<Boolean> musicMoodLoud = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> musicBpm = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> musicRim = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> musicBass = new ConfigProperty<>(true);
    private final ConfigProperty<Integer> musicPunch = new ConfigProperty<>(100);
    private final ConfigProperty<Boolean> musicCalm = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> musicRig = new ConfigProperty<>(true);
    private final ConfigProperty<String> musicAnchor = new ConfigProperty<>("LOOK");
    /**
     * musicYaw is an Integer starting at 0, and musicYaws right after it is a separate String
     * starting empty. They are kept as two properties, each with its own accessor.
     */
    private final ConfigProperty<Integer> musicYaw = new ConfigProperty<>(0);
    private final ConfigProperty<String> musicYaws = new ConfigProperty<>("");
    /**
     * musicRise defaults to 17 and musicWordsRise to 8. Both are unbounded Integers here.
     */
    private final ConfigProperty<Integer> musicRise = new ConfigProperty<>(17);
    private final ConfigProperty<Integer> musicWordsRise = new ConfigProperty<>(8);
    private final ConfigProperty<Integer> musicWordsSpread = new ConfigProperty<>(100);
    /**
     * inspectStyle uses the enum constant InspectStyle.LOOK, unlike musicAnchor, which stores the
     * text "LOOK" as a String. Same word, different types.
     */
    private final ConfigProperty<InspectStyle> inspectStyle = ConfigProperty.createEnum(InspectStyle.LOOK);
    private final ConfigProperty<Integer> inspectLength = new ConfigProperty<>(100);
    private final ConfigProperty<String> inspectRandomPool = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> inspectEffects = new ConfigProperty<>(true);
    /**
     * Starts empty, and free text like the other String settings.
     */
    private final ConfigProperty<String> courierSkinName = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> akimboAlternate = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> toolWarning = new ConfigProperty<>(true);
    /**
     * toolWarningPercent and toolLockRest both default to 10. toolWarning and toolLock beside them
     * start on.
     */
    private final ConfigProperty<Integer> toolWarningPercent = new ConfigProperty<>(10);
    private final ConfigProperty<Boolean> toolLock = new ConfigProperty<>(true);
    private final ConfigProperty<Integer> toolLockRest = new ConfigProperty<>(10);
    private final ConfigProperty<Boolean> dropLock = new ConfigProperty<>(true);
    /**
     * streamMode and streamHelpers start off, and streamKeep is an empty String.
     */
    private final ConfigProperty<Boolean> streamMode = new ConfigProperty<>(false);
    private final ConfigProperty<String> streamKeep = new ConfigProperty<>("");
    private final ConfigProperty<Boolean> streamHelpers = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> dropLockEnchanted = new ConfigProperty<>(true);
    /**
     * dropLockValue defaults to 25. dropLock and dropLockEnchanted both start on.
     */
    private final ConfigProperty<Integer> dropLockValue = new ConfigProperty<>(25);
    // Button keys as a comma list, in button order.
    private final ConfigProperty<String> inventoryButtonList = new ConfigProperty<>("bank,ah,markt,home,nav");
    /**
     * inventoryButtonSide defaults to BELOW, with inventoryButtonX and inventoryButtonY starting
     * at 0. The three are stored separately.
     */
    private final ConfigProperty<ButtonLayout.Side> inventoryButtonSide = ConfigProperty.createEnum(ButtonLayout.Side.BELOW);
    private final ConfigProperty<Integer> inventoryButtonX = new ConfigProperty<>(0);
    private final ConfigProperty<Integer> inventoryButtonY = new ConfigProperty<>(0);
    private final ConfigProperty<Boolean> marketQuickBuy = new ConfigProperty<>(true);
    /**
     * Unlike inventoryButtonList, this default separates entries with a comma and a space, so the
     * two list strings do not share one exact format.
     */
    private final ConfigProperty<String> marketAmounts = new ConfigProperty<>("1, 10, 16, 32, 64");
    private final ConfigProperty<Boolean> marketInstantBuy = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> mapBundles = new ConfigProperty<>(false);
    /**
     * mapBundles starts off, and mapBundleGap defaults to 90.
     */
    private final ConfigProperty<Integer> mapBundleGap = new ConfigProperty<>(90);
    private final ConfigProperty<Boolean> showMarkers = new ConfigProperty<>(true);
    /**
     * lampStyle defaults to FRAME. showMarkers, showGreenMarkers and seeThroughWalls around it
     * start on.
     */
    private final ConfigProperty<LampStyle> lampStyle = ConfigProperty.createEnum(LampStyle.FRAME);
    private final ConfigProperty<Boolean> showGreenMarkers = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> seeThroughWalls = new ConfigProperty<>(true);
    /**
     * Default 48, an unbounded Integer here.
     */
    private final ConfigProperty<Integer> markerDistance = new ConfigProperty<>(48);
    private final ConfigProperty<Boolean> prefillEditor = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> autoConfirm = new ConfigProperty<>(false);
    /**
     * autoConfirm starts off, while its key already defaults to Key.O, so the binding exists
     * before the feature is enabled.
     */
    private final ConfigProperty<Key> autoConfirmKey = new ConfigProperty<>(Key.O);
    private final ConfigProperty<Boolean> notifyUrgent = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> notifyMedium = new ConfigProperty<>(false);
    private final ConfigProperty<Boolean> buildMarks = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> buildHint = new ConfigProperty<>(true);
    /**
     * buildThreshold defaults to 300. buildMarks and buildHint start on.
     */
    private final ConfigProperty<Integer> buildThreshold = new ConfigProperty<>(300);
    private final ConfigProperty<Boolean> sprayEnabled = new ConfigProperty<>(true);
    /**
     * MouseButton.RIGHT is accepted as the default of a ConfigProperty of Key, so the Key type can
     * also carry mouse buttons. Code reading sprayKey may therefore get a mouse button, not a
     * keyboard key.
     */
    private final ConfigProperty<Key> sprayKey = new ConfigProperty<>(MouseButton.RIGHT);
    private final ConfigProperty<Key> sprayToggleKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Integer> sprayLookahead = new ConfigProperty<>(10);
    private final ConfigProperty<Boolean> sprayHints = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> sprayPreview = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> planPreview = new ConfigProperty<>(true);
    /**
     * planPreviewSize defaults to 80 and sprayPreviewSize further down to 128. Both previews
     * default to the BOTTOM_RIGHT corner, but through separate properties.
     */
    private final ConfigProperty<Integer> planPreviewSize = new ConfigProperty<>(80);
    private final ConfigProperty<HudCorner> planPreviewCorner = ConfigProperty.createEnum(HudCorner.BOTTOM_RIGHT);
    private final ConfigProperty<Key> sprayPreviewKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Integer> sprayPreviewSize = new ConfigProperty<>(128);
    private final ConfigProperty<HudCorner> sprayPreviewCorner = ConfigProperty.createEnum(HudCorner.BOTTOM_RIGHT);
    private final ConfigProperty<Boolean> sprayPaint = new ConfigProperty<>(false);
    /**
     * sprayPaintColor is an Integer starting at 0. sprayPaint itself starts off, and the mode and
     * colour-cycling keys start unbound.
     */
    private final ConfigProperty<Integer> sprayPaintColor = new ConfigProperty<>(0);
    private final ConfigProperty<Key> sprayModeKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Key> sprayColorNextKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Key> sprayColorPrevKey = new ConfigProperty<>(Key.NONE);
    private final ConfigProperty<Boolean> sprayBlocks = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> sprayMerge = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> sprayNeed = new ConfigProperty<>(true);
    private final ConfigProperty<Boolean> sprayNeedHud = new ConfigProperty<>(true);
    /**
     * sprayNeedLanes defaults to 3 and sprayLaneWidth to 1. Neither is bounded here.
     */
    private final ConfigProperty<Integer> sprayNeedLanes = new ConfigProperty<>(3);
    private final ConfigProperty<Integer> sprayLaneWidth = new ConfigProperty<>(1);
    private final ConfigProperty<Boolean> marketJump = new ConfigProperty<>(true);
    private final ConfigProperty<Key> marketJumpKey = new ConfigProperty<>(Key.NONE);
    /**
     * buildImported starts false, in the same way as chatTimeImported.
     */
    private final ConfigProperty<Boolean> buildImported = new ConfigProperty<>(false);

    @Override
    public ConfigProperty<Boolean> enabled() { return enabled; }
    /**
     * Accessors hand back the final field itself, not a copy. Changes made through one caller's
     * reference show up for every other caller, and the accessor order does not follow the field
     * order.
     */
    public ConfigProperty<String> ownerName() { return ownerName; }
    public ConfigProperty<Boolean> drawAnimation() { return drawAnimation; }
    public ConfigProperty<DrawStyle> drawStyle() { return drawStyle; }
    public ConfigProperty<Integer> drawSpeed() { return drawSpeed; }
    public ConfigProperty<Boolean> twoHands() { return twoHands; }
    public ConfigProperty<AkimboStyle> akimboStyle() { return akimboStyle; }
    public ConfigProperty<String> drawRandomPool() { return drawRandomPool; }
    public ConfigProperty<Boolean> inspectAnimation() { return inspectAnimation; }
    public ConfigProperty<Boolean> inspectEffects() { return inspectEffects; }
    public ConfigProperty<Key> inspectKey() { return inspectKey; }
    public ConfigProperty<Key> emoteKey() { return emoteKey; }
    public ConfigProperty<String> emoteFavourites() { return emoteFavourites; }
    public ConfigProperty<Boolean> emotesShare() { return emotesShare; }
    public ConfigProperty<Boolean> emotesShowOthers() { return emotesShowOthers; }
    public ConfigProperty<Boolean> kartLive() { return kartLive; }
    public ConfigProperty<Boolean> music() { return music; }
    public ConfigProperty<Boolean> musicSky() { return musicSky; }
    public ConfigProperty<Boolean> musicWords() { return musicWords; }
    public ConfigProperty<Boolean> musicLine() { return musicLine; }
    public ConfigProperty<Boolean> musicCard() { return musicCard; }
    public ConfigProperty<Boolean> musicOnlySpotify() { return musicOnlySpotify; }
    public ConfigProperty<String> musicSource() { return musicSource; }
    public ConfigProperty<Integer> musicDistance() { return musicDistance; }
    public ConfigProperty<Integer> musicSize() { return musicSize; }
    public ConfigProperty<Integer> musicOpacity() { return musicOpacity; }
    public ConfigProperty<Integer> musicOffset() { return musicOffset; }
    public ConfigProperty<String> musicTint() { return musicTint; }
    public ConfigProperty<String> musicHand() { return musicHand; }
    public ConfigProperty<Boolean> musicMoodOn() { return musicMoodOn; }
    public ConfigProperty<String> musicMood() { return musicMood; }
    public ConfigProperty<Integer> musicMoodStrength() { return musicMoodStrength; }
    public ConfigProperty<Boolean> musicMoodLoud() { return musicMoodLoud; }
    public ConfigProperty<Boolean> musicBpm() { return musicBpm; }
    public ConfigProperty<Boolean> musicRim() { return musicRim; }
    public ConfigProperty<Boolean> musicBass() { return musicBass; }
    public ConfigProperty<Integer> musicPunch() { return musicPunch; }
    public ConfigProperty<Boolean> musicCalm() { return musicCalm; }
    public ConfigProperty<Boolean> musicRig() { return musicRig; }
    public ConfigProperty<String> musicAnchor() { return musicAnchor; }
    /**
     * musicYaws and musicYaw are listed here in the reverse of their field order. Look them up by
     * name, not position.
     */
    public ConfigProperty<String> musicYaws() { return musicYaws; }
    public ConfigProperty<Integer> musicYaw() { return musicYaw; }
    public ConfigProperty<Integer> musicRise() { return musicRise; }
    public ConfigProperty<Integer> musicWordsRise() { return musicWordsRise; }
    public ConfigProperty<Integer> musicWordsSpread() { return musicWordsSpread; }
    public ConfigProperty<InspectStyle> inspectStyle() { return inspectStyle; }
    public ConfigProperty<Integer> inspectLength() { return inspectLength; }
    public ConfigProperty<String> inspectRandomPool() { return inspectRandomPool; }
    public ConfigProperty<String> courierSkinName() { return courierSkinName; }
    public ConfigProperty<Boolean> arsenal() { return arsenal; }
    public ConfigProperty<String> arsenalChoice() { return arsenalChoice; }
    public ConfigProperty<Boolean> arsenalRepeat() { return arsenalRepeat; }
    public ConfigProperty<Integer> arsenalCooldown() { return arsenalCooldown; }
    public ConfigProperty<Integer> arsenalLength() { return arsenalLength; }
    public ConfigProperty<String> buddyRandomPool() { return buddyRandomPool; }
    public ConfigProperty<Boolean> workMode() { return workMode; }
    public ConfigProperty<Integer> workSeconds() { return workSeconds; }
    public ConfigProperty<Boolean> workQuick() { return workQuick; }
    public ConfigProperty<Boolean> showShake() { return showShake; }
    public ConfigProperty<Integer> showShakeStrength() { return showShakeStrength; }
    public ConfigProperty<Boolean> showFlashes() { return showFlashes; }
    public ConfigProperty<Integer> showQuality() { return showQuality; }
    public ConfigProperty<Integer> showVolume() { return showVolume; }
    public ConfigProperty<String> akimboRandomPool() { return akimboRandomPool; }
    public ConfigProperty<Boolean> akimboAlternate() { return akimboAlternate; }
    public ConfigProperty<Boolean> drawSound() { return drawSound; }
    public ConfigProperty<Boolean> toolWarning() { return toolWarning; }
    public ConfigProperty<Integer> toolWarningPercent() { return toolWarningPercent; }
    public ConfigProperty<Boolean> toolLock() { return toolLock; }
    public ConfigProperty<Integer> toolLockRest() { return toolLockRest; }
    public ConfigProperty<Boolean> dropLock() { return dropLock; }
    public ConfigProperty<Boolean> streamMode() { return streamMode; }
    public ConfigProperty<String> streamKeep() { return streamKeep; }
    public ConfigProperty<Boolean> streamHelpers() { return streamHelpers; }
    public ConfigProperty<Boolean> dropLockEnchanted() { return dropLockEnchanted; }
    public ConfigProperty<Integer> dropLockValue() { return dropLockValue; }
    public ConfigProperty<Boolean> shopChests() { return shopChests; }
    public ConfigProperty<Boolean> priceFeatures() { return priceFeatures; }
    public ConfigProperty<Key> menuKey() { return menuKey; }
    public ConfigProperty<Boolean> showHud() { return showHud; }
    public ConfigProperty<HudMode> hudMode() { return hudMode; }
    public ConfigProperty<LampStyle> lampStyle() { return lampStyle; }
    public ConfigProperty<Integer> greenLimit() { return greenLimit; }
    public ConfigProperty<Integer> yellowLimit() { return yellowLimit; }
    public ConfigProperty<Integer> purchaseShare() { return purchaseShare; }
    public ConfigProperty<Integer> craftSurcharge() { return craftSurcharge; }
    public ConfigProperty<Boolean> showStockMarkers() { return showStockMarkers; }
    public ConfigProperty<Boolean> notifyStock() { return notifyStock; }
    public ConfigProperty<Boolean> soundOnEmpty() { return soundOnEmpty; }
    public ConfigProperty<Integer> soundVolume() { return soundVolume; }
    public ConfigProperty<PriceRhythm> priceRhythm() { return priceRhythm; }
    public ConfigProperty<Integer> dailyChangeHour() { return dailyChangeHour; }
    public ConfigProperty<Boolean> emergencyBrake() { return emergencyBrake; }
    public ConfigProperty<Integer> emergencyPercent() { return emergencyPercent; }
    public ConfigProperty<Integer> refreshMinutes() { return refreshMinutes; }
    public ConfigProperty<Key> villagerKey() { return villagerKey; }
    public ConfigProperty<Key> villagerBackKey() { return villagerBackKey; }
    public ConfigProperty<Boolean> tooltipPrices() { return tooltipPrices; }
    public ConfigProperty<Boolean> tooltipRecipe() { return tooltipRecipe; }
    public ConfigProperty<Boolean> tooltipAdvice() { return tooltipAdvice; }
    public ConfigProperty<Boolean> tooltipShop() { return tooltipShop; }
    public ConfigProperty<Boolean> tooltipAuction() { return tooltipAuction; }
    public ConfigProperty<Boolean> tooltipAbc() { return tooltipAbc; }
    public ConfigProperty<Boolean> tooltipShards() { return tooltipShards; }
    public ConfigProperty<Boolean> containerValue() { return containerValue; }
    public ConfigProperty<Boolean> inventoryPanel() { return inventoryPanel; }
    public ConfigProperty<Boolean> sellMarks() { return sellMarks; }
    public ConfigProperty<Boolean> speedTooltip() { return speedTooltip; }
    public ConfigProperty<Boolean> itemPreviews() { return itemPreviews; }
    /**
     * Returns the enum property created with createEnum, typed to the nested ButtonLayout.Side.
     */
    public ConfigProperty<ButtonLayout.Side> inventoryButtonSide() { return inventoryButtonSide; }
    public ConfigProperty<Integer> inventoryButtonX() { return inventoryButtonX; }
    public ConfigProperty<Integer> inventoryButtonY() { return inventoryButtonY; }
    public ConfigProperty<Boolean> marketQuickBuy() { return marketQuickBuy; }
    public ConfigProperty<String> marketAmounts() { return marketAmounts; }
    public ConfigProperty<Boolean> marketInstantBuy() { return marketInstantBuy; }
    public ConfigProperty<Boolean> mapBundles() { return mapBundles; }
    public ConfigProperty<Integer> mapBundleGap() { return mapBundleGap; }
    public ConfigProperty<Boolean> amountShortcuts() { return amountShortcuts; }
    public ConfigProperty<Boolean> inventoryButtons() { return inventoryButtons; }
    public ConfigProperty<Boolean> offhandBlocker() { return offhandBlocker; }
    public ConfigProperty<Boolean> linkProtection() { return linkProtection; }
    public ConfigProperty<Boolean> adGuard() { return adGuard; }
    public ConfigProperty<Boolean> chatNameLinks() { return chatNameLinks; }
    public ConfigProperty<Boolean> customerRadar() { return customerRadar; }
    public ConfigProperty<Boolean> customerRadarSound() { return customerRadarSound; }
    public ConfigProperty<String> newsSeen() { return newsSeen; }
    public ConfigProperty<String> shopWarp() { return shopWarp; }
    public ConfigProperty<Boolean> signConfirm() { return signConfirm; }
    public ConfigProperty<Boolean> renameConfirm() { return renameConfirm; }
    public ConfigProperty<Boolean> chatTime() { return chatTime; }
    public ConfigProperty<String> chatTimeStyle() { return chatTimeStyle; }
    public ConfigProperty<String> chatTimeFormat() { return chatTimeFormat; }
    public ConfigProperty<Boolean> chatTimeImported() { return chatTimeImported; }
    public ConfigProperty<Boolean> chatCopyButton() { return chatCopyButton; }
    public ConfigProperty<String> chatTimePlace() { return chatTimePlace; }
    public ConfigProperty<Boolean> chatShortcuts() { return chatShortcuts; }
    public ConfigProperty<Boolean> chatReplies() { return chatReplies; }
    public ConfigProperty<Key> plotSignKey() { return plotSignKey; }
    public ConfigProperty<Boolean> plotSignDone() { return plotSignDone; }
    public ConfigProperty<Boolean> shopHelper() { return shopHelper; }
    public ConfigProperty<Integer> shopHelperKind() { return shopHelperKind; }
    public ConfigProperty<Integer> shopHelperAmount() { return shopHelperAmount; }
    public ConfigProperty<Integer> shopHelperAdjust() { return shopHelperAdjust; }
    public ConfigProperty<Boolean> friendsShow() { return friendsShow; }
    public ConfigProperty<Boolean> friendsFirstPerson() { return friendsFirstPerson; }
    public ConfigProperty<Boolean> friendsReactions() { return friendsReactions; }
    public ConfigProperty<Boolean> friendsNames() { return friendsNames; }
    public ConfigProperty<Boolean> friendsShare() { return friendsShare; }
    public ConfigProperty<Boolean> friendsPlay() { return friendsPlay; }
    public ConfigProperty<Boolean> friendsOthers() { return friendsOthers; }
    public ConfigProperty<Integer> friendsDistance() { return friendsDistance; }
    public ConfigProperty<Integer> friendsOthersMax() { return friendsOthersMax; }
    public ConfigProperty<Boolean> showJobHud() { return showJobHud; }
    public ConfigProperty<Integer> jobPauseSeconds() { return jobPauseSeconds; }

    /**
     * Picks the price property for a bundle kind. bundlePrice(HOLZ) returns priceHolzbuendel,
     * whose default is 2200. GRAEBER and STEIN return properties whose default is 0.
     */
    public ConfigProperty<Integer> bundlePrice(BundleTracker.Kind kind) {
        // The switch expression has no default branch, so the compiler requires every Kind
        // constant to be covered. Adding a constant to Kind stops this from compiling until a
        // property is mapped for it. A null kind throws NullPointerException.
        return switch (kind) {
            case HOLZ -> priceHolzbuendel;
            case GRAEBER -> priceGraebergemisch;
            case STEIN -> priceSteinplatten;
        };
    }

    /**
     * Accessors after bundlePrice continue the same pattern, returning the shared field objects.
     */
    public ConfigProperty<String> jobHudHidden() { return jobHudHidden; }
    public ConfigProperty<Boolean> jobTreasure() { return jobTreasure; }
    public ConfigProperty<Boolean> showShardHud() { return showShardHud; }
    /**
     * Returns the comma list whose order is the button order, so editing the string reorders the
     * buttons.
     */
    public ConfigProperty<String> inventoryButtonList() { return inventoryButtonList; }
    public ConfigProperty<Boolean> rtpMenu() { return rtpMenu; }
    public ConfigProperty<Key> rtpKey() { return rtpKey; }
    public ConfigProperty<Boolean> showRtpHud() { return showRtpHud; }
    public ConfigProperty<Boolean> rtpSound() { return rtpSound; }
    public ConfigProperty<Integer> highlightMinutes() { return highlightMinutes; }
    public ConfigProperty<Boolean> tradeEnabled() { return tradeEnabled; }
    public ConfigProperty<Boolean> tradeAllOnClick() { return tradeAllOnClick; }
    public ConfigProperty<TradeSpeed> tradeSpeed() { return tradeSpeed; }
    public ConfigProperty<Boolean> quartzMode() { return quartzMode; }
    public ConfigProperty<Boolean> villagerRestock() { return villagerRestock; }
    public ConfigProperty<Boolean> tradeShowProfit() { return tradeShowProfit; }
    public ConfigProperty<Boolean> showTradeHud() { return showTradeHud; }
    public ConfigProperty<Integer> shopFee() { return shopFee; }
    public ConfigProperty<Boolean> showMarkers() { return showMarkers; }
    public ConfigProperty<Boolean> showGreenMarkers() { return showGreenMarkers; }
    public ConfigProperty<Boolean> seeThroughWalls() { return seeThroughWalls; }
    public ConfigProperty<Integer> markerDistance() { return markerDistance; }
    public ConfigProperty<Boolean> prefillEditor() { return prefillEditor; }
    public ConfigProperty<Boolean> autoConfirm() { return autoConfirm; }
    public ConfigProperty<Key> autoConfirmKey() { return autoConfirmKey; }
    public ConfigProperty<Boolean> notifyUrgent() { return notifyUrgent; }
    public ConfigProperty<Boolean> notifyMedium() { return notifyMedium; }
    public ConfigProperty<Boolean> buildMarks() { return buildMarks; }
    public ConfigProperty<Boolean> buildHint() { return buildHint; }
    public ConfigProperty<Integer> buildThreshold() { return buildThreshold; }
    public ConfigProperty<Boolean> sprayEnabled() { return sprayEnabled; }
    /**
     * The property may hold MouseButton.RIGHT, its default, as well as keyboard keys.
     */
    public ConfigProperty<Key> sprayKey() { return sprayKey; }
    public ConfigProperty<Key> sprayToggleKey() { return sprayToggleKey; }
    public ConfigProperty<Integer> sprayLookahead() { return sprayLookahead; }
    public ConfigProperty<Boolean> sprayHints() { return sprayHints; }
    public ConfigProperty<Boolean> sprayPreview() { return sprayPreview; }
    public ConfigProperty<Key> sprayPreviewKey() { return sprayPreviewKey; }
    public ConfigProperty<Boolean> planPreview() { return planPreview; }
    public ConfigProperty<Integer> planPreviewSize() { return planPreviewSize; }
    public ConfigProperty<HudCorner> planPreviewCorner() { return planPreviewCorner; }
    public ConfigProperty<Integer> sprayPreviewSize() { return sprayPreviewSize; }
    public ConfigProperty<HudCorner> sprayPreviewCorner() { return sprayPreviewCorner; }
    public ConfigProperty<Boolean> sprayPaint() { return sprayPaint; }
    public ConfigProperty<Integer> sprayPaintColor() { return sprayPaintColor; }
    public ConfigProperty<Key> sprayModeKey() { return sprayModeKey; }
    public ConfigProperty<Key> sprayColorNextKey() { return sprayColorNextKey; }
    public ConfigProperty<Key> sprayColorPrevKey() { return sprayColorPrevKey; }
    public ConfigProperty<Boolean> sprayBlocks() { return sprayBlocks; }
    public ConfigProperty<Boolean> sprayMerge() { return sprayMerge; }
    public ConfigProperty<Boolean> sprayNeed() { return sprayNeed; }
    public ConfigProperty<Boolean> sprayNeedHud() { return sprayNeedHud; }
    public ConfigProperty<Integer> sprayNeedLanes() { return sprayNeedLanes; }
    public ConfigProperty<Integer> sprayLaneWidth() { return sprayLaneWidth; }
    public ConfigProperty<Boolean> marketJump() { return marketJump; }
    public ConfigProperty<Key> marketJumpKey() { return marketJumpKey; }
    public ConfigProperty<Boolean> buildImported() { return buildImported; }
    /**
     * updateCheck starts on. It is one of the few Boolean accessors near the end not tied to the
     * spray, market or build groups.
     */
    public ConfigProperty<Boolean> updateCheck() { return updateCheck; }
    public ConfigProperty<String> lastSeenNews() { return lastSeenNews; }
    public ConfigProperty<String> quickSwitchMemory() { return quickSwitchMemory; }
    public ConfigProperty<Boolean> shareQuestionOpen() { return shareQuestionOpen; }
    public ConfigProperty<Boolean> shareAnswered() { return shareAnswered; }
    /**
     * welcomeOpen, like shareQuestionOpen and shareAnswered, defaults to false.
     */
    public ConfigProperty<Boolean> welcomeOpen() { return welcomeOpen; }
}
