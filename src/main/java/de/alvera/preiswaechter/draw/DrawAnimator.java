package de.alvera.preiswaechter.draw;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

/**
 * Plays the draw as an animation rather than an instant swap. Everything starts
 * from showing(): a changed loadout starts a single-hand draw, a pair draw or an
 * arsenal summoning.
 *
 * The pose produced here is the style's own pose. This class only decides how far
 * along that curve the take-out is.
 */
public final class DrawAnimator {

    private final PreiswaechterConfig config;
    private final BooleanSupplier active;

    // Main and off-hand key joined by "|". A change means the loadout changed.
    private String shown;
    /** What is currently shown in the main hand. Separate from {@link #shown} so a
     *  change of the off hand alone can be told apart from a change of the main hand. */
    private String shownMain;
    /** The single-hand animation in flight, and the pair animation when both hands draw. */
    private DrawStyle playing;
    private AkimboStyle akimbo;
    /**
     * Last single-hand / dual styles resolved from a random pool. Remembered so a pool
     * does not draw the same style twice in a row, and separate per kind so the pools
     * do not interfere with each other.
     */
    private DrawStyle lastRandom;
    private DrawStyle lastBuddy;
    private AkimboStyle lastRandomAkimbo;

    private long startedAt;
    private long length;

    /**
     * Whether each hand still holds the raised take-out pose. Set when a draw starts,
     * cleared when the loadout changes or the game raises the hand itself.
     */
    private boolean holdingMain;
    private boolean holdingOff;
    private DrawPose frozen;
    private DrawPose frozenOff;
    private DrawStyle frozenStyle;
    private float frozenAt;
    private long runStart = -1;
    private boolean frozenPair;
    private AkimboStyle frozenAkimbo;
    private float frozenAkimboAt;
    private boolean mirror;
    private long mirrorEndsAt = Long.MIN_VALUE;

    /** How long the mirrored off hand takes to return after a pair draw. */
    static final long MIRROR_EXIT_MS = 260;

    private String lastSummoned;
    // Half of Long.MIN_VALUE, so "now - lastSummonedAt" cannot overflow.
    private long lastSummonedAt = Long.MIN_VALUE / 2;

    /**
     * When the weapon last left for work. While this is recent, work mode keeps
     * showy take-outs from playing.
     */
    private long workedAt = Long.MIN_VALUE / 2;

    /**
     * The take-out a busy hand falls back to when quick draws are allowed during work.
     */
    static final DrawStyle QUICK = DrawStyle.DRAW;
    static final AkimboStyle QUICK_PAIR = AkimboStyle.DUAL;

    /** Which dual-wield hand is next, so consecutive swings alternate. */
    private boolean offTurn;
    private float lastSwing;

    public DrawAnimator(PreiswaechterConfig config, BooleanSupplier active) {
        this.config = config;
        this.active = active;
    }

    private boolean enabled() {
        return config.enabled().get()
                && config.drawAnimation().get()
                && active.getAsBoolean()
                && !StreamMode.hides(StreamMode.Keep.ANIMATIONS);
    }

    /**
     * Called every time the visible loadout updates.
     *
     * @param mainKey     what is in the main hand
     * @param drawnToo    whether a take-out may animate for this update
     * @param offKey      what is in the off hand
     * @param offDrawnToo whether the pair take-out plays for both hands
     * @param mirrorOk    whether a main-hand change may play the pair take-out mirrored
     * @param now         the current time in milliseconds
     */
    public void showing(String mainKey, boolean drawnToo, String offKey, boolean offDrawnToo,
                        boolean mirrorOk, long now) {
        // Both hands form one key: nothing to do while neither changed.
        String key = mainKey + "|" + offKey;
        if (key.equals(shown)) {
            return;
        }
        // Only the first key ever seen counts as "first": the very first loadout is taken as the
        // starting state and never animates a take-out.
        boolean first = shown == null;
        // Compared against the main key alone, so a change of just the off hand leaves "changed"
        // false and cannot start a single-hand draw.
        boolean changed = !mainKey.equals(shownMain);
        shown = key;
        this.shownMain = mainKey;
        // A change of weapon supersedes an in-flight change rather than queueing up:
        // flicking through the hotbar shows the weapon you land on, never every
        // weapon you passed.
        playing = null;
        akimbo = null;
        holdingMain = false;
        holdingOff = false;
        mirror = false;
        // The new key is stored before this check, so changes that arrive while animations are
        // disabled are still tracked and do not replay once enabled again.
        if (first || !enabled()) {
            return;
        }

        // A summoning only needs the main hand to change.
        DrawStyle summon = changed ? summoning(mainKey, now) : null;
        if (summon != null) {
            start(summon, now);
            return;
        }

        if (!drawnToo) {
            return;
        }

        // Work mode: within the guard window a showy style falls back to the quick
        // take-out, or to none at all.
        boolean swinging = busy(now);
        boolean calm = config.workQuick().get();

        // Dual weapons keep their own take-out, configured separately: both hands rise together.
        if (config.twoHands().get()) {
            AkimboStyle pair = resolve(config.akimboStyle().get());
            // calm only rewrites the style while busy; outside the work window the pair stands as
            // resolved.
            if (swinging) {
                pair = calm(pair, calm);
                if (pair == null) {
                    return;
                }
            }
            if (offDrawnToo) {
                startAkimbo(pair, now);
            } else if (changed && mirrorOk) {
                startAkimbo(pair, now);
                mirror = true;
            } else if (changed) {
                // Without mirroring, only the main hand takes out, using the pair's single-hand
                // base style.
                start(pair.base(), now);
            }
            return;
        }

        // One weapon at a time: only a change of the main hand draws.
        if (changed) {
            DrawStyle resolved = resolve(config.drawStyle().get());
            // calm may return null, which start ignores, so a showy style during work with quick
            // draws off plays nothing.
            start(swinging ? calm(resolved, calm) : resolved, now);
        }
    }

    /**
     * The arsenal style called for this weapon, or null when there is none, the
     * repeat or cooldown rule blocks it, or work mode is busy. Null means an
     * ordinary take-out.
     */
    private DrawStyle summoning(String mainKey, long now) {
        if (!config.arsenal().get() || busy(now)) {
            return null;
        }
        // The id without its namespace.
        String element = mainKey.substring(mainKey.indexOf(':') + 1);
        DrawStyle target = Arsenal.styleFor(element, config.arsenalChoice().get());
        if (target == null) {
            return null;
        }
        if (!config.arsenalRepeat().get() && element.equals(lastSummoned)) {
            return null;
        }
        // Cooldown between summonings, in seconds.
        if (now - lastSummonedAt < config.arsenalCooldown().get() * 1000L) {
            return null;
        }
        // Only a summoning that actually plays is remembered; blocked ones leave the repeat and
        // cooldown state untouched.
        lastSummoned = element;
        lastSummonedAt = now;
        return target;
    }

    /** Play a single-wield take-out. */
    public void start(DrawStyle style, long now) {
        if (style == null) {
            return;
        }
        // start resolves again, so a RANDOM style passed in is picked here; resolving an already
        // concrete style returns it unchanged.
        playing = resolve(style);
        // akimbo is cleared before begin, which reads it to choose between the arsenal length and
        // the speed-scaled length.
        akimbo = null;
        holdingMain = true;
        begin(playing.millis(), now);
    }

    /**
     * Whether the configured single-hand take-out is the reaper.
     */
    public boolean throwsAway() {
        return enabled()
                && !config.twoHands().get()
                && config.drawStyle().get() == DrawStyle.REAPER;
    }

    /**
     * Play the configured take-out on demand, without anything having changed.
     * Unlike a hotbar pick the busy guard does not stop it.
     */
    public void tryOut(long now) {
        if (config.twoHands().get()) {
            // Passes the configured style straight in; startAkimbo resolves RANDOM itself, and no
            // busy or calm check applies here.
            startAkimbo(config.akimboStyle().get(), now);
        } else {
            start(config.drawStyle().get(), now);
        }
    }

    /** Take-out for a dual weapon: both hands rise together. */
    public void startAkimbo(AkimboStyle style, long now) {
        akimbo = resolve(style);
        playing = akimbo.base();
        holdingMain = true;
        holdingOff = true;
        begin(akimbo.length(), now);
    }

    /**
     * base is in milliseconds. Example: base 800 at speed 200 gives 400 ms; speed is clamped to at
     * least 25, so at most four times slower.
     */
    private void begin(int base, long now) {
        // drawSpeed scales the whole animation: 200 plays it twice as fast, 50 half as fast.
        int speed = Math.max(25, config.drawSpeed().get());
        startedAt = now;
        // Single-hand arsenal styles use their own length setting instead.
        length = akimbo == null && playing.arsenal()
                ? Math.max(1, (long) base * Math.max(25, config.arsenalLength().get()) / 100)
                : Math.max(1, base * 100L / speed);
    }

    /** Turn a random single-hand pick into a concrete style, avoiding the last one. Restricted to the configured pool. */
    private DrawStyle resolve(DrawStyle requested) {
        if (requested == DrawStyle.BUDDY_RANDOM) {
            // BUDDY_RANDOM has its own last pick, so it does not stop RANDOM from choosing the
            // same style as the last buddy pick.
            lastBuddy = RandomPool.pick(DrawStyle.buddies(),
                    RandomPool.parse(DrawStyle.class, config.buddyRandomPool().get()),
                    lastBuddy, ThreadLocalRandom.current());
            return lastBuddy;
        }
        if (requested != DrawStyle.RANDOM) {
            return requested;
        }
        lastRandom = RandomPool.pick(DrawStyle.randomChoices(),
                RandomPool.parse(DrawStyle.class, config.drawRandomPool().get()),
                lastRandom, ThreadLocalRandom.current());
        return lastRandom;
    }

    /** As {@link #resolve(DrawStyle)}, for the dual styles. */
    private AkimboStyle resolve(AkimboStyle requested) {
        if (requested != AkimboStyle.RANDOM) {
            return requested;
        }
        lastRandomAkimbo = RandomPool.pick(AkimboStyle.playable(),
                RandomPool.parse(AkimboStyle.class, config.akimboRandomPool().get()),
                lastRandomAkimbo, ThreadLocalRandom.current());
        return lastRandomAkimbo;
    }

    /** Drop any animation in flight. */
    public void cancel() {
        playing = null;
        akimbo = null;
        mirror = false;
    }

    /**
     * The weapon left for work: remember when, and stop the running take-out.
     */
    public void working(long now) {
        // The time is stored before cancel, so busy() measures from the moment the weapon left for
        // work.
        workedAt = now;
        cancel();
    }

    private boolean busy(long now) {
        return config.workMode().get() && busy(workedAt, now, config.workSeconds().get());
    }

    /**
     * Whether the weapon left for work within the last workSeconds.
     */
    static boolean busy(long workedAt, long now, int workSeconds) {
        // The seconds are widened to long before multiplying; now - workedAt stays in range
        // because workedAt starts at Long.MIN_VALUE / 2.
        return now - workedAt < workSeconds * 1000L;
    }

    /**
     * Only styles that show off are held back while working; every other style stands.
     */
    static DrawStyle calm(DrawStyle requested, boolean quick) {
        if (requested != null && requested.show()) {
            return quick ? QUICK : null; // null: no take-out at all
        }
        return requested;
    }

    /**
     * The dual counterpart, judged by the pair's base style.
     */
    static AkimboStyle calm(AkimboStyle requested, boolean quick) {
        if (requested != null && requested.base().show()) {
            return quick ? QUICK_PAIR : null;
        }
        return requested;
    }

    /**
     * Hold a weapon in the take-out pose at the given progress, e.g. for a preview.
     */
    public void freeze(DrawStyle style, float progress) {
        frozen = style == null ? null : style.at(progress);
        frozenOff = null;
        frozenStyle = style;
        frozenAt = progress;
        frozenPair = false;
        // A plain freeze stops any earlier runFrom, so pose() returns the fixed frame.
        runStart = -1;
    }

    /** Multiplier on the style's length for a take-out started by runFrom. */
    private float runSlow = 1f;

    /** Start a take-out from the given progress that keeps running in real time. */
    public void runFrom(DrawStyle style, float progress) {
        freeze(style, progress);
        // A null style keeps runStart at -1, so running() falls back to the frozen progress. This
        // uses the wall clock rather than the caller's now, so the now passed to pose() must be on
        // the same clock.
        runStart = style == null ? -1 : System.currentTimeMillis();
    }

    /** Where a running take-out is now, or the frozen progress when it does not run. */
    private float running(long now) {
        if (runStart < 0 || frozenStyle == null) {
            return frozenAt;
        }
        float total = Math.max(1f, frozenStyle.millis() * runSlow);
        // Capped just below 1 so the running take-out holds its last frame instead of reaching the
        // end; a style of 1000 ms from 0.5 reaches the cap after about 500 ms.
        return Math.min(0.9999f, frozenAt + (now - runStart) / total);
    }

    /**
     * Slow a running take-out down by the given factor, at least 0.1.
     */
    public void runSlow(float factor) {
        runSlow = Math.max(0.1f, factor);
    }

    /**
     * Hold a dual pose still, both hands at the same moment of their animations.
     */
    public void freezeAkimbo(AkimboStyle style, float progress) {
        // Pair effects are frozen only for styles that have them; the hand poses below are frozen
        // either way.
        frozenAkimbo = (style == null || !style.pairEffects()) ? null : style;
        frozenAkimboAt = progress;
        frozen = style == null ? null : style.mainAt(progress);
        frozenOff = style == null ? null : style.offAt(progress);
        frozenPair = style != null && style.dragonPair();
        // frozenStyle is set only for a dragon pair, so effectStyle reports particles only for
        // that kind of pair.
        frozenStyle = frozenPair ? style.base() : null;
        frozenAt = progress;
        // Setting mirror here means mirrorShown answers true while this pair is frozen.
        mirror = style != null;
    }

    /** Hold a hand pose that was captured rather than planned. */
    public void freezePose(DrawPose pose) {
        frozenAkimbo = null;
        frozen = pose;
        frozenOff = null;
        frozenStyle = null;
        frozenPair = false;
    }

    /** What is in the main hand now. */
    public String mainKey() {
        return shownMain;
    }

    private float progress(long now) {
        if (playing == null) {
            return -1f;
        }
        // progress() also ends the animation: past its length it clears playing and akimbo, so
        // callers learn about the end only by calling it.
        float t = (float) (now - startedAt) / (float) length;
        if (t >= 1f) {
            if (akimbo != null && mirror) {
                // The mirror return starts exactly at the planned end, not at the moment of this
                // call, so a late call does not delay the exit.
                mirrorEndsAt = startedAt + length;
            }
            playing = null;
            akimbo = null;
            return -1f;
        }
        return t;
    }

    /**
     * How far the mirrored off hand has come back after the pair draw ended,
     * running from 0 to 1, or -1 when no return is in progress.
     */
    private float mirrorExit(long now) {
        if (!mirror || akimbo != null) {
            return -1f;
        }
        float t = (float) (now - mirrorEndsAt) / (float) MIRROR_EXIT_MS;
        // A negative t, with mirrorEndsAt still at its Long.MIN_VALUE start, or a finished return
        // both switch mirror off for good.
        if (t < 0f || t >= 1f) {
            mirror = false;
            return -1f;
        }
        return t;
    }

    /**
     * Whether the mirrored second weapon is out at the moment.
     */
    public boolean mirrorShown(long now) {
        // A frozen pair knows the answer outright.
        if (frozenOff != null) {
            // frozenOff is set only by freezeAkimbo, and there mirror reflects whether a style was
            // given.
            return mirror;
        }
        // Called for its side effect: it ends a finished pair so mirrorExit can begin.
        progress(now);
        return mirror && (akimbo != null || mirrorExit(now) >= 0f);
    }

    /** Main hand pose for the current moment, or null at rest. */
    public DrawPose pose(long now) {
        if (frozen != null) {
            // frozenStyle is set whenever runStart >= 0 is reached through runFrom, but
            // freezeAkimbo and freezePose leave runStart as it was, with frozenStyle possibly null.
            return runStart >= 0 && frozenStyle != null ? frozenStyle.at(running(now)) : frozen;
        }
        float t = progress(now);
        if (t < 0f) {
            return null;
        }
        return akimbo != null ? akimbo.mainAt(t) : playing.at(t);
    }

    /** Off hand pose for the current moment, or null at rest. */
    public DrawPose offPose(long now) {
        if (frozenOff != null) {
            return frozenOff;
        }
        // The pair is kept before progress(), because progress() may clear akimbo when the draw
        // ends.
        AkimboStyle pair = akimbo;
        float t = progress(now);
        if (t >= 0f && pair != null) {
            return pair.offAt(t);
        }
        // After a mirrored pair draw the off hand returns on its own.
        float mt = mirrorExit(now);
        if (mt < 0f) {
            return null;
        }
        // Example at mt 0.5: x 0.025, y -0.1875, rotX 15, rotZ 4; y drops faster as the return
        // goes on, and it runs over MIRROR_EXIT_MS.
        return new DrawPose(0.05f * mt, -0.75f * mt * mt, 0f, 30f * mt, 0f, 8f * mt, 1f);
    }

    /**
     * The running take-out for the particle effects, or null when none runs or the
     * pair is not a dragon pair.
     */
    public DrawStyle effectStyle() {
        if (frozenStyle != null) {
            return frozenStyle;
        }
        // A dragon pair names its effect once and means both hands; other pairs have none here.
        if (akimbo != null && !akimbo.dragonPair()) {
            return null;
        }
        return playing;
    }

    /** The pair whose own effects are running, for the non-particle effects. */
    public AkimboStyle pairEffects() {
        if (frozenAkimbo != null) {
            return frozenAkimbo;
        }
        return akimbo != null && akimbo.pairEffects() && playing != null ? akimbo : null;
    }

    public float pairProgress(long now) {
        if (frozenAkimbo != null) {
            return frozenAkimboAt;
        }
        // progress() can end the pair here too, so the next call to pairEffects may return null.
        return pairEffects() != null ? progress(now) : -1f;
    }

    /** Whether the particle effect runs out of both hands, not just the main one. */
    public boolean effectOnBothHands() {
        return frozenStyle != null ? frozenPair : (akimbo != null && akimbo.dragonPair());
    }

    /** Where the take-out is, including a frozen or running one. */
    public float effectProgress(long now) {
        if (frozenStyle != null) {
            return running(now);
        }
        return effectStyle() != null ? progress(now) : -1f;
    }

    /** Whether a take-out is on screen, playing or frozen. */
    public boolean playing() {
        return playing != null || frozen != null;
    }

    /**
     * Whether the given hand still holds the raised take-out pose.
     */
    public boolean holdsRaised(boolean off) {
        return off ? (holdingOff || frozenOff != null)
                   : (holdingMain || frozen != null);
    }

    /** The game raised the hand itself, so the held take-out pose is released. */
    public void raisedByGame(boolean off) {
        // A take-out still playing is not the game's to take away.
        if (playing != null) {
            return;
        }
        if (off) {
            holdingOff = false;
        } else {
            holdingMain = false;
        }
    }

    /**
     * Which hand a dual-wield swing goes to: it alternates with every new swing.
     * A new swing is one that starts from zero or drops clearly below the last
     * progress.
     *
     * Called once per tick, before anything asks.
     */
    public boolean swingOnOffHand(float swing) {
        // A new swing is one that starts from rest or falls more than 0.3 below the last value;
        // e.g. 0.9 to 0.5 flips the hand, 0.9 to 0.7 does not.
        if (swing > 0f && (lastSwing == 0f || swing < lastSwing - 0.3f)) {
            offTurn = !offTurn;
        }
        lastSwing = swing;
        return swing > 0f && offTurn;
    }

    /**
     * Only the loadout and play state are cleared; frozen poses, cooldowns, the work time and
     * random history stay.
     */
    public void reset() {
        shown = null;
        shownMain = null;
        playing = null;
        akimbo = null;
        holdingMain = false;
        holdingOff = false;
        mirror = false;
    }
}
