/*
 * Draws the effect layer of the show-type draw styles in view space each frame and fires their
 * timed sounds. Callers hand in the style and progress through begin(), the tool position through
 * toolAt(), and the per-render tool choices through toolNext() and cooled(). frame() then uses
 * that input once and clears style, progress and tool position, so all three must be supplied
 * again for the next frame. Anchors, the courier dragon, the ghosts and the spin angles live in
 * static fields across frames and are reset when the style changes or progress moves backward.
 * Each effect method appends quads to batches keyed by render types that are cached per texture,
 * and frame() submits the batches in the order they were first used.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.Blossom;
import de.alvera.preiswaechter.draw.ChronoShift;
import de.alvera.preiswaechter.draw.DragonCourier;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DragonWar;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.HellRift;
import de.alvera.preiswaechter.draw.Lightning;
import de.alvera.preiswaechter.draw.ShowSparks;
import de.alvera.preiswaechter.draw.SkyFall;
import de.alvera.preiswaechter.draw.SoulHarvest;
import de.alvera.preiswaechter.draw.StarForge;
import de.alvera.preiswaechter.draw.ThunderCall;
import de.alvera.preiswaechter.draw.VoidRift;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.ArsenalShow;
import de.alvera.preiswaechter.draw.arsenal.Cue;
import de.alvera.preiswaechter.draw.arsenal.Disintegration;
import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.MoonCut;
import de.alvera.preiswaechter.draw.arsenal.ScreenFx;
import de.alvera.preiswaechter.draw.arsenal.ShadowStep;
import de.alvera.preiswaechter.draw.arsenal.TreeOfLife;
import de.alvera.preiswaechter.draw.arsenal.VoidCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;

/**
 * Draws the show effects of the drawing styles in view space: glow sprites,
 * bolts, rifts, sparks and flakes, and plays their cue sounds. The own
 * textures are painted in code.
 */
public final class ShowEffects {

    /**
     * Flipbook sprite paths built by frames() as textures/<prefix><i>.png for i from 0 to count-1.
     * add() picks an entry through Flake.frame with the array length, so each count bounds the
     * frame index. For example, frames("particle/spark_", 8) yields spark_0 to spark_7.
     */
    static final class_2960[] SPARK = frames("particle/spark_", 8);
    static final class_2960[] GLITTER = frames("particle/glitter_", 8);
    static final class_2960[] MOTE = frames("particle/generic_", 8);
    static final class_2960[] RING = frames("particle/sonic_boom_", 16);
    static final class_2960[] SMOKE = frames("particle/big_smoke_", 12);
    static final class_2960[] CHERRY = frames("particle/cherry_", 12);
    static final class_2960[] SOUL = frames("particle/soul_", 11);
    /**
     * Single sprite used only for the courier's hearts, which go into a shaded batch rather than a
     * glowing one.
     */
    private static final class_2960 HEART = class_2960.method_60656("textures/particle/heart.png");

    /** The 26 rune glyphs, sga_a to sga_z. */
    static final class_2960[] RUNES = new class_2960[26];
    static {
        // Builds sga_a.png to sga_z.png from 'a' + i. rift(), forge() and chrono() pick glyphs
        // with index formulas taken modulo RUNES.length, so every index stays in range.
        for (int i = 0; i < RUNES.length; i++) {
            RUNES[i] = class_2960.method_60656("textures/particle/sga_" + (char) ('a' + i) + ".png");
        }
    }

    /**
     * Ids of the textures generated in code, all placed under the show/ folder by own(). make()
     * paints their pixels once, so any batch drawn with these ids needs make() to have run first;
     * frame(), tinted() and starfield() all call it.
     */
    static final class_2960 SOFT = own("soft");
    static final class_2960 BEAM = own("beam");
    static final class_2960 VORTEX = own("vortex");
    static final class_2960 CIRCLE = own("circle");
    static final class_2960 FLAT = own("flat");

    /**
     * Guards make() so the textures are painted and the star field type is created only once. It
     * is set before painting begins.
     */
    private static boolean made;
    /**
     * Render type for the rift disc, created in make(). rift() uses it directly as a batch key, so
     * make() must run before rift() or the key is null.
     */
    private static class_1921 starfield;
    /**
     * Per-texture render-type caches that persist across frames and are filled lazily by glowing()
     * and shaded(). Each frame's batch map is keyed by these cached objects, so repeated calls for
     * one texture share a single batch.
     */
    private static final Map<class_2960, class_1921> GLOWING = new java.util.HashMap<>();
    private static final Map<class_2960, class_1921> SHADED = new java.util.HashMap<>();
    /**
     * Holds the live flakes across frames. frame() steps it once per frame and reset() clears it.
     */
    private static final ShowSparks SPARKS = new ShowSparks(new Random());
    /**
     * Used only by bolts() to draw fresh seeds, never to shape bolts directly.
     */
    private static final Random BOLTS = new Random();

    /**
     * Input for the coming frame, set by begin() and cleared by frame() after reading. An at of -1
     * means no show is running.
     */
    private static DrawStyle style;
    private static float at = -1;

    /** The held tool's view-space position, handed in each frame by {@link #toolAt}. */
    private static final float[] TOOL = new float[3];
    /**
     * True only between a toolAt() call and the next frame(). Anchoring, dragon placement and
     * ghost placement all require a position from the current frame.
     */
    private static boolean toolSeen;

    /**
     * Centre of the anchored effects, kept across frames while anchored is true. PORTAL, FORGE,
     * CHRONO and BLOSSOM copy the tool into it until their cut-off progress. COURIER sets it once.
     * SOULS refreshes it from the ground point every frame.
     */
    private static final float[] ANCHOR = new float[3];
    private static boolean anchored;

    /** The courier dragon's position, and where it took the tool over. */
    private static final float[] DRAGON = new float[3];
    /**
     * HANDOFF is the dragon's last carried position and becomes the start point of homeWay().
     * handedOff says whether it has been set for the current run.
     */
    private static final float[] HANDOFF = new float[3];
    private static boolean handedOff;

    /** The six ghosts for this frame: x, y, z and size each, size 0 when hidden. */
    private static final float[] GHOSTS = new float[24];

    /**
     * The previous frame's style and progress. They detect restarts and cut-offs, and they give
     * cue() the lower bound of each progress step.
     */
    private static DrawStyle lastStyle;
    private static float lastT = -1;
    /**
     * Zero before the first frame, which gives a dt of 0 on that frame.
     */
    private static long lastNanos;
    /**
     * Angles in radians. portal() and forge() advance them by dt, courier() derives them from t,
     * and a restart sets them to zero.
     */
    private static float swirlAngle;
    private static float runeAngle;
    /**
     * boltSeed is the seed that bolts() hands out, and boltSeedAt is the wall-clock millisecond
     * when it was last drawn.
     */
    private static long boltSeed;
    private static long boltSeedAt;

    private ShowEffects() {
    }

    /**
     * Builds an id in the mod's own namespace under show/. make() paints the texture behind each
     * such id.
     */
    private static class_2960 own(String name) {
        return class_2960.method_60655("preiswaechter", "show/" + name);
    }

    /**
     * Returns count paths, numbered 0 to count-1, for a flipbook sprite.
     */
    private static class_2960[] frames(String prefix, int count) {
        class_2960[] paths = new class_2960[count];
        for (int i = 0; i < count; i++) {
            paths[i] = class_2960.method_60656("textures/" + prefix + i + ".png");
        }
        return paths;
    }

    /** Sets the show style and its progress for the coming frame. */
    public static void begin(DrawStyle drawStyle, float progress) {
        // Only styles that report show() become active, and DRAGON is excluded. A null or filtered
        // style also sets progress to -1, so frame() sees no running show.
        style = drawStyle != null && drawStyle.show() && drawStyle != DrawStyle.DRAGON ? drawStyle : null;
        at = style == null ? -1 : progress;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // Handed to SkyFall every begin() while a player exists. Otherwise SkyFall keeps its
            // last value.
            de.alvera.preiswaechter.draw.SkyFall.pitch = mc.field_1724.method_36455();
        }
    }

    /**
     * Prepares the next tool render: when it belongs to the show, picks the
     * tool's overlay and whether it renders bright.
     */
    public static void toolNext(boolean wanted) {
        // Every call resets the overlay and brightness first, so a render outside the show never
        // keeps the previous render's values. When cap is false, overlay() returns -1 and bright()
        // returns false.
        cap = wanted && style != null;
        ov = -1;
        bt = false;
        if (!cap) {
            return;
        }
        switch (style) {
            case THUNDER -> {
                // Holds at least 0.55 during progress 0.2 to 0.6 and otherwise follows the glow.
                // For example, at 0.3 with a glow of 0.2 the charge overlay uses 0.55.
                float t = Math.max(at >= 0.2F && at < 0.6F ? 0.55F : 0, ThunderCall.glow(at));
                if (t > 0.01F) { ov = HeatOverlay.charge(t); bt = true; }
            }
            case PORTAL -> {
                float sh = VoidRift.shadow(at);
                if (sh > 0.01F) ov = HeatOverlay.shadow(sh);
            }
            case FORGE -> {
                float g = StarForge.glow(at);
                if (g > 0.01F) { ov = HeatOverlay.gold(g); bt = g > 0.2F; }
            }
            case CHRONO -> {
                // The ghost term counts only from progress 0.16, where it is scaled by 0.85 and
                // compared with the glow.
                float g = Math.max(ChronoShift.glow(at), 0.85F * ChronoShift.ghost(at)
                        * (at >= 0.16F ? 1 : 0));
                if (g > 0.01F) { ov = HeatOverlay.time(g); bt = g > 0.25F; }
            }
            case SHADOW_STEP -> {
                float g = ShadowStep.glow(ShadowStep.SHOW.seconds(at));
                if (g > 0.01F) { ov = HeatOverlay.charge(g); bt = true; }
            }
            case MOON_CUT -> {
                float g = MoonCut.glow(MoonCut.SHOW.seconds(at));
                if (g > 0.01F) { ov = HeatOverlay.charge(g); bt = true; }
            }
            case BLOSSOM -> {
                float g = Blossom.glow(at);
                if (g > 0.01F) { ov = HeatOverlay.blossom(0.8F * g); bt = g > 0.4F; }
            }
            case SKYFALL -> {
                float g = SkyFall.glow(at);
                if (g > 0.01F) { ov = HeatOverlay.gold(g); bt = true; }
            }
            case SOULS -> {
                float g = SoulHarvest.glow(at);
                if (g > 0.01F) { ov = HeatOverlay.soul(g); bt = g > 0.3F; }
            }
            case HELL -> {
                // The tool glows only from the slam at 0.965 onward; before that g stays 0 and no
                // overlay is set.
                float g = at >= 0.965F ? HellRift.glow(at) : 0;
                if (g > 0.01F) { ov = HeatOverlay.at(0.7F * g); bt = true; }
            }
            case WAR -> {
                float g = DragonWar.glow(DragonWar.seconds(at));
                if (g > 0.01F) { ov = HeatOverlay.at(0.6F * g); bt = true; }
            }
            default -> {
                ArsenalShow show = Arsenal.show(style);
                if (show != null) {
                    float sec = show.seconds(at);
                    // Zero before the handover. After it, the glow is 1 minus Ease.seg over the
                    // 1.2 seconds that follow the reform, in show seconds. The material overlay
                    // gets 0.75 of that value.
                    float glow = sec < show.handover() ? 0
                            : 1 - Ease.seg(sec, show.reform(), show.reform() + 1.20F);
                    if (glow > 0.01F) {
                        ov = ArsenalGlow.overlay(Arsenal.material(), 0.75F * glow);
                        bt = true;
                    }
                }
            }
        }
    }

    /** Ends the tool capture. */
    public static void cooled() {
        // Clears the capture, overlay and brightness that toolNext() set, so they do not leak into
        // later renders.
        cap = false;
        ov = -1;
        bt = false;
    }

    /** Whether the current tool render belongs to the show. */
    private static boolean cap;

    /**
     * True from a toolNext(true) call made while a show style is set until cooled() or the next
     * toolNext().
     */
    public static boolean capturing() {
        return cap;
    }

    /**
     * Copies the vector's components into TOOL rather than keeping the vector itself, and marks
     * the position as seen for this frame.
     */
    public static void toolAt(org.joml.Vector3f at) {
        TOOL[0] = at.x;
        TOOL[1] = at.y;
        TOOL[2] = at.z;
        toolSeen = true;
    }

    /** The tool's overlay for this frame, or -1 for none. */
    private static int ov = -1;
    private static boolean bt;

    /**
     * -1 when the current render is not captured or the style's glow is at or below 0.01.
     * Otherwise it holds the value from HeatOverlay or ArsenalGlow.
     */
    public static int overlay() {
        return ov;
    }

    /** Whether the tool renders bright. */
    public static boolean bright() {
        return bt;
    }

    /** How far the arm reaches out for the current show. */
    public static float armReach() {
        // Only VOID_CORE, TREE_OF_LIFE, DISINTEGRATION and THUNDER reach out. The first three
        // convert progress to seconds of their own show first, and every other style gives 0.
        if (style == DrawStyle.VOID_CORE) {
            return VoidCore.reach(VoidCore.SHOW.seconds(at));
        }
        if (style == DrawStyle.TREE_OF_LIFE) {
            return TreeOfLife.reach(TreeOfLife.SHOW.seconds(at));
        }
        if (style == DrawStyle.DISINTEGRATION) {
            return Disintegration.reach(Disintegration.SHOW.seconds(at));
        }
        return style == DrawStyle.THUNDER ? ThunderCall.reach(at) : 0;
    }

    /** How much the arm trembles for the current show. */
    public static float armTremble() {
        // Only VOID_CORE, DISINTEGRATION and THUNDER tremble; every other style gives 0.
        if (style == DrawStyle.VOID_CORE) {
            return VoidCore.strain(VoidCore.SHOW.seconds(at));
        }
        if (style == DrawStyle.DISINTEGRATION) {
            return Disintegration.strain(Disintegration.SHOW.seconds(at));
        }
        return style == DrawStyle.THUNDER ? ThunderCall.tremble(at) : 0;
    }

    /**
     * Peeks this frame's screen effect before the hands render, so a warping
     * effect can take the scene first.
     */
    public static void beforeHands() {
        DrawStyle s = style;
        // Returns early unless an arsenal style is running with valid progress and screen flashes
        // are enabled, which mirrors the gate in arsenal().
        if (s == null || !s.arsenal() || at < 0 || !flashes()) return;
        ArsenalShow show = Arsenal.show(s);
        if (show == null) return;
        // Calls ScreenWarp.take() only when this second's screen effect warps.
        if (show.screenFx(show.seconds(at)).warps()) ScreenWarp.take();
    }

    /**
     * Per-frame driver. It takes the time step, detects restarts, updates the anchor, dragon and
     * ghosts, fires sounds, steps the sparks, and clears the frame's input. It then builds the
     * batches for the style and the flakes and submits each batch that is not empty.
     */
    public static void frame(class_11785 submit, int overlay) {
        ScreenWarp.begin();
        long now = System.nanoTime();
        // Wall-clock step in seconds, capped at 0.05. For example, a 120 ms stall gives 0.05 and a
        // 16 ms frame gives 0.016.
        float dt = lastNanos == 0 ? 0 : Math.min(0.05F, (now - lastNanos) / 1e9F);
        lastNanos = now;

        DrawStyle s = style;
        float t = at;
        // a show cut off before its end stops its sounds
        if (lastStyle != null && lastT >= 0 && lastT < 0.95F && (s != lastStyle || t < lastT)) {
            // For example, a show that stood at 0.5 and is now replaced by another style, or that
            // jumps back to 0.1, stops its sounds. A show that had reached 0.95 or more keeps
            // them.
            stopSounds();
        }
        // A new style or a backward step counts as a restart. Clearing lastT to -1 lets cues from
        // the beginning fire again, and clearing the anchor and handoff makes them follow the tool
        // anew.
        if (s != lastStyle || t < lastT) {
            lastT = -1;
            anchored = false;
            handedOff = false;
            swirlAngle = 0;
            runeAngle = 0;
        }
        // the anchor follows the tool until the effect leaves it
        if (t >= 0 && toolSeen) {
            // The portal anchor sits 0.2 nearer in z than the tool and tracks it until progress
            // 0.26. After that the rift stays where it was last set.
            if (s == DrawStyle.PORTAL && t < 0.26F) {
                ANCHOR[0] = TOOL[0];
                ANCHOR[1] = TOOL[1];
                ANCHOR[2] = TOOL[2] + 0.2F;
                anchored = true;
            } else if (s == DrawStyle.FORGE && t < 0.42F || s == DrawStyle.CHRONO && t < 0.56F
                    || s == DrawStyle.BLOSSOM && t < 0.52F) {
                // FORGE, CHRONO and BLOSSOM follow the tool until 0.42, 0.56 and 0.52. From then
                // on the anchor keeps its last copied position.
                System.arraycopy(TOOL, 0, ANCHOR, 0, 3);
                anchored = true;
            } else if (s == DrawStyle.COURIER && !anchored && t < 0.52F) {
                // the path's start, offset from where the tool is now
                float[] now2 = new float[3];
                // Set only once, while not yet anchored. The anchor is the tool position plus the
                // offset from the path's point at t back to its start at 0, with the x offset
                // mirrored to the held side. If the tool is at x 0.3 and path x falls from 0.5 to
                // 0.2 on the right side, the anchor x is 0.6.
                DragonCourier.path(t, now2);
                float[] arrival = new float[3];
                DragonCourier.path(0, arrival);
                float r = side();
                ANCHOR[0] = TOOL[0] + (r * (arrival[0] - now2[0]));
                ANCHOR[1] = TOOL[1] + arrival[1] - now2[1];
                ANCHOR[2] = TOOL[2] + arrival[2] - now2[2];
                anchored = true;
            }
        }
        // the souls anchor on the ground
        if (t >= 0 && s == DrawStyle.SOULS) {
            // Refreshed every frame from SkyFall.ground() for as long as the show runs.
            System.arraycopy(SkyFall.ground(), 0, ANCHOR, 0, 3);
            anchored = true;
        }

        // The dragon needs an anchor, because homeWay() ends there, and a fresh tool position,
        // because it rides the tool until progress 0.52.
        boolean dragon = s == DrawStyle.COURIER && t >= 0 && anchored && toolSeen;
        if (dragon) placeDragon(t);
        boolean souls = s == DrawStyle.SOULS && t >= 0 && toolSeen;
        if (souls) placeGhosts(t);
        if (t >= 0 && s != null) sounds(s, t);
        // step runs every frame. The style is passed only for the anchored or listed shows while
        // progress is valid, and null otherwise. The last argument passes the dragon's position or
        // the ghost table when those are active this frame.
        SPARKS.step(t >= 0 && (anchored || s == DrawStyle.THUNDER
                || s == DrawStyle.REAPER || s == DrawStyle.SKYFALL
                || s == DrawStyle.HELL || s == DrawStyle.WAR
                || (s != null && s.arsenal()))
                ? s : null, t, dt, TOOL, ANCHOR, dragon ? DRAGON : souls ? GHOSTS : null);
        // Updated after sounds() so that cue() still sees the previous frame's progress as the
        // lower bound.
        lastStyle = s;
        lastT = t;
        // style, progress and tool position are handed in anew each frame
        toolSeen = false;
        // The input is consumed here, so begin() and toolAt() must be called again before the next
        // frame() or it draws no show.
        style = null;
        at = -1;

        // With no show and no live flakes there is nothing to draw, so the function returns before
        // make() and batch building.
        if (t < 0 && SPARKS.flakes().isEmpty()) {
            return;
        }
        // Paints the generated textures and creates the star field type on first use, before any
        // batch below refers to them.
        make();

        // Insertion order decides submit order, so the first effect to ask for a texture also
        // fixes when that batch draws.
        Map<class_1921, ViewQuads> batches = new LinkedHashMap<>();
        if (t >= 0 && s != null) {
            // PORTAL, FORGE, CHRONO, BLOSSOM and COURIER draw only while anchored, because they
            // are placed around ANCHOR. Other arsenal styles fall through to arsenal().
            switch (s) {
                case THUNDER -> thunder(batches, t, overlay);
                case PORTAL -> {
                    if (anchored) {
                        portal(batches, t, dt, overlay);
                    }
                }
                case FORGE -> {
                    if (anchored) {
                        forge(batches, t, dt, overlay);
                    }
                }
                case CHRONO -> { if (anchored) chrono(batches, t, overlay); }
                case BLOSSOM -> { if (anchored) blossom(batches, t, overlay); }
                case SKYFALL -> skyfall(batches, t, overlay);
                case SOULS -> souls(batches, submit, t, souls, overlay);
                case HELL -> hell(batches, t, overlay);
                case WAR -> war(batches, t, overlay);
                case COURIER -> { if (anchored) courier(batches, submit, t, dragon, overlay); }
                default -> { if (s.arsenal()) arsenal(batches, s, t, overlay); }
            }
        }

        // flakes drawn far to near
        List<ShowSparks.Flake> flakes = new ArrayList<>(SPARKS.flakes());
        // Ascending z puts the most negative, farthest view-space flakes first.
        flakes.sort(Comparator.comparingDouble(ShowSparks.Flake::z));
        for (ShowSparks.Flake f : flakes) {
            add(batches, f, overlay);
        }

        // Called after every effect has added its warp quads and before any batch is submitted.
        ScreenWarp.end();
        class_4587 pose = new class_4587();
        // Every batch is submitted with an identity pose, because all quads are already in view
        // space.
        for (Map.Entry<class_1921, ViewQuads> entry : batches.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                submit.method_73483(pose, entry.getKey(), entry.getValue()::draw);
            }
        }
    }

    /** Drops all live flakes and the anchor. */
    public static void reset() {
        // Leaves lastStyle as it is. The next frame with a valid style still compares against it,
        // but lastT of -1 stops it from counting as a cut-off.
        SPARKS.clear();
        lastT = -1;
        anchored = false;
    }

    private static void thunder(Map<class_1921, ViewQuads> into, float t, int overlay) {
        ViewQuads soft = glowing(into, SOFT);
        ViewQuads beams = glowing(into, BEAM);
        float charge = ThunderCall.charge(t);
        float reach = ThunderCall.reach(t);
        // Varies between 0.75 and 1 on a sine with a 23 ms time base, so it flickers independently
        // of the progress.
        float flicker = 0.75F + 0.25F * (float) Math.sin(System.currentTimeMillis() / 23.0);
        // Every call in the same 70 ms window starts from the same seed, so bolt shapes and the
        // random chances below repeat for a few frames before they jump.
        Random rng = bolts(70);
        // the charge gathers at a fixed point with small bolts around it
        float[] aura = { 0.47F, -0.13F, -1.06F };
        // The charge glow and root bolts appear only before the strike at 0.6 and once the arm
        // reach passes 0.05. Their alpha is the product of charge, reach and flicker.
        if (t < 0.6F && reach > 0.05F) {
            soft.quad(aura[0], aura[1], aura[2] + 0.02F, 0.06F + 0.06F * charge, 0F,
                    color(0.55F * charge * reach * flicker, 0.55F, 0.8F, 1F), 0, 0, 1, 1, overlay);
            // Three root bolts once the charge passes 0.6, two below that.
            int rootBolts = charge > 0.6F ? 3 : 2;
            for (int i = 0; i < rootBolts; i++) {
                bolt(beams, rng, around(rng, aura, 0.03F), around(rng, aura, 0.09F), 0.35F, 3,
                        0.004F, 0.7F * charge * reach, overlay);
            }
        }
        // the tool glows and draws bolts from the sky and from the charge
        if (t >= 0.120000005F && t < 0.6F) {
            // Grows the glow with distance so it keeps its apparent size. A tool at z -1.2 gives a
            // scale of 2, and anything nearer than -0.6 stays at 1.
            float scale = Math.max(1F, -TOOL[2] / 0.6F);
            soft.quad(TOOL[0], TOOL[1], TOOL[2], 0.12F * scale, 0F,
                    color(0.8F * flicker, 0.5F, 0.75F, 1F), 0, 0, 1, 1, overlay);
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.01F, 0.05F * scale, 0F,
                    color(0.9F, 0.85F, 0.95F, 1F), 0, 0, 1, 1, overlay);
            if (t < 0.25F && rng.nextFloat() < 0.85F) {
                // Until progress 0.25 there is an 85% chance per seed window of a bolt from a
                // point high above and behind the tool.
                bolt(beams, rng, new float[] { TOOL[0] + 1.5F, TOOL[1] + 7F, TOOL[2] - 3F },
                        TOOL.clone(), 0.28F, 5, 0.012F * scale, 1F, overlay);
            }
            if (t >= 0.2F && reach > 0 && rng.nextFloat() < 0.75F) {
                bolt(beams, rng, aura, TOOL.clone(), 0.2F, 5, 0.008F, 0.75F, overlay);
            }
        }
        // the strike: three bolts into the tool and a screen flash
        float flash = ThunderCall.flash(t);
        if (flash > 0) {
            for (int i = 0; i < 3; i++) {
                // Three strike bolts start near x offsets of -0.35, 0 and +0.35 from the tool,
                // each jittered by ±0.1, at a fixed point above and in front of the view.
                bolt(beams, rng, new float[] { TOOL[0] - 0.35F + 0.35F * i + (rng.nextFloat() - 0.5F) * 0.2F, 0.75F, -1.4F },
                        TOOL.clone(), 0.3F, 5, 0.012F, flash, overlay);
            }
            // A half-unit flat quad just in front of the view acts as the screen flash, scaled by
            // the strike's flash value.
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0, color(0.55F * flash, 0.8F, 0.9F, 1F),
                    0, 0, 1, 1, overlay);
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.18F + 0.2F * flash, 0F,
                    color(flash, 0.9F, 0.95F, 1F), 0, 0, 1, 1, overlay);
        }
        float glow = ThunderCall.glow(t);
        if (glow > 0) {
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.12F + 0.04F * glow, 0F,
                    color(0.45F * glow * flicker, 0.45F, 0.7F, 1F), 0, 0, 1, 1, overlay);
            // The chance of a crackle bolt rises from 40% with no glow to 100% at full glow.
            if (rng.nextFloat() < 0.4F + 0.6F * glow) {
                bolt(beams, rng, around(rng, TOOL, 0.07F), around(rng, TOOL, 0.07F), 0.4F, 3,
                        0.003F, 0.9F * glow, overlay);
            }
        }
    }

    private static void portal(Map<class_1921, ViewQuads> into, float t, float dt, int overlay) {
        float open = VoidRift.open(t);
        // swirl is in turns per second, so the vortex angle advances by dt times swirl times 2π,
        // while the runes turn back at 0.7 rad/s.
        swirlAngle += dt * VoidRift.swirl(t) * 2 * (float) Math.PI;
        runeAngle -= dt * 0.7F;
        // Drawn at size 0.15, which is the reference size in rift(), so k is 1 here.
        rift(into, ANCHOR[0], ANCHOR[1], ANCHOR[2], 0.15F, open, overlay);
        // birth flash
        float pop = VoidRift.pop(t);
        if (pop > 0) {
            glowing(into, SOFT).quad(ANCHOR[0], ANCHOR[1], ANCHOR[2] + 0.02F,
                    0.08F + 0.25F * (1 - pop), 0F, color(pop, 1F, 0.85F, 1F), 0, 0, 1, 1, overlay);
        }
    }

    /**
     * Draws a rift at the given point: a star field disc with a wobbling rim,
     * a glow, two vortex layers and a ring of runes. {@code size} scales it,
     * {@code open} opens it.
     */
    private static void rift(Map<class_1921, ViewQuads> into, float x, float y, float z, float size, float open,
                              int overlay) {
        // k scales every fixed offset and width to the size. The rim draws only once the open
        // radius passes 0.003k, which for any size means open above 0.02.
        float k = size / 0.15F;
        float r = size * open;
        if (r > 0.003F * k) {
            // the rim's outline, wobbling over time
            int V = 28;
            float[] rim = new float[V * 2];
            double t = System.currentTimeMillis() / 1000.0;
            for (int i = 0; i < V; i++) {
                double ang = 2 * Math.PI * i / V;
                // The wobble factor stays between 0.78 and 1.22: 1, plus or minus 0.16 from the
                // sine product, plus or minus 0.06 from the fast term.
                float w = 1 + 0.16F * (float) (Math.sin(ang * 5 + t * 3.1) * Math.sin(ang * 3 - t * 2.3))
                        + 0.06F * (float) Math.sin(ang * 11 + t * 7);
                rim[i * 2] = x + r * w * (float) Math.cos(ang);
                // Stretching y by 1.15 makes the rift taller than it is wide.
                rim[i * 2 + 1] = y + r * w * 1.15F * (float) Math.sin(ang);
            }
            // Uses the starfield field directly, so make() must already have run, as frame()
            // ensures.
            ViewQuads field = into.computeIfAbsent(starfield, k2 -> new ViewQuads());
            ViewQuads plasma = glowing(into, BEAM);
            for (int i = 0; i < V; i++) {
                // Wrapping j to 0 closes the last edge back onto the first rim point. Each edge
                // adds one fan triangle to the disc and one plasma band along the rim.
                int j = (i + 1) % V;
                field.fan(x, y, z, rim[i * 2], rim[i * 2 + 1], rim[j * 2], rim[j * 2 + 1]);
                plasma.band(rim[i * 2], rim[i * 2 + 1], z + 0.002F * k, rim[j * 2], rim[j * 2 + 1],
                        z + 0.002F * k, 0.014F * k, color(0.95F, 0.88F, 0.48F, 1), overlay);
            }
            // A wide soft glow 2.6 times the radius sits slightly behind the disc. Its strength
            // stops growing once open reaches 1.
            glowing(into, SOFT).quad(x, y, z - 0.01F * k, r * 2.6F, 0F,
                    color(0.5F * Math.min(1, open), 0.55F, 0.15F, 1F), 0, 0, 1, 1, overlay);
            ViewQuads glow = glowing(into, VORTEX);
            // two vortex layers, counter-spun
            glow.quad(x, y, z + 0.004F * k, r * 1.35F, swirlAngle,
                    color(0.6F, 0.85F, 0.45F, 1F), 0, 0, 1, 1, overlay);
            glow.quad(x, y, z + 0.006F * k, r * 1.8F, -swirlAngle * 0.6F,
                    color(0.3F, 0.55F, 0.25F, 1F), 0, 0, 1, 1, overlay);
            int rk = RUNES.length;
            // Eight runes spaced π/4 apart on an ellipse 1.75r wide and 1.9r tall, turned by
            // runeAngle.
            for (int i = 0; i < 8; i++) {
                float a = runeAngle + i * (float) Math.PI / 4;
                float px = x + r * 1.75F * (float) Math.cos(a);
                float py = y + r * 1.9F * (float) Math.sin(a);
                // For i from 0 to 7 the glyph indices are 3, 10, 17, 24, 5, 12, 19 and 0, so all
                // eight glyphs differ.
                glowing(into, RUNES[(i * 7 + 3) % rk]).quad(px, py, z + 0.01F * k,
                        0.02F * k * Math.min(1, open), 0F, color(0.9F * Math.min(1, open), 0.95F, 0.6F, 1F),
                        0, 0, 1, 1, overlay);
            }
        }
    }

    private static void forge(Map<class_1921, ViewQuads> into, float t, float dt, int overlay) {
        float runes = StarForge.runes(t);
        // runeTurn is in turns per second, accumulated each frame like the portal swirl.
        runeAngle += dt * StarForge.runeTurn(t) * 2 * (float) Math.PI;
        float x = ANCHOR[0], y = ANCHOR[1], z = ANCHOR[2] - 0.02F, k = 1F;
        int lit = 0;
        // Counts the 14 shards whose arrival progress has passed. That count drives the lit runes
        // and the core's size.
        for (int i = 0; i < 14; i++) {
            if (t >= StarForge.arrival(i)) {
                lit++;
            }
        }
        ViewQuads soft = glowing(into, SOFT);
        if (runes > 0) {
            ViewQuads rings = glowing(into, CIRCLE);
            rings.quad(x, y, z, 0.2F * k, runeAngle, color(0.75F * runes, 1, 0.8F, 0.35F), 0, 0, 1, 1, overlay);
            rings.quad(x, y, z, 0.135F * k, -runeAngle * 1.4F, color(0.5F * runes, 1, 0.9F, 0.55F), 0, 0, 1, 1, overlay);
            int rk = RUNES.length;
            for (int i = 0; i < 12; i++) {
                float a = runeAngle * 0.5F + i * (float) Math.PI / 6;
                float px = x + 0.168F * k * (float) Math.cos(a);
                float py = y + 0.168F * k * (float) Math.sin(a);
                // Lit runes are a proportion of the 12, rounded down. With 7 of 14 shards in, the
                // first 6 runes are lit.
                boolean on = i < (lit * 12 / 14);
                glowing(into, RUNES[(i * 5 + 1) % rk]).quad(px, py, z + 0.002F * k,
                        on ? 0.02F * k : 0.016F * k, a - (float) Math.PI / 2,
                        color(runes * (on ? 1F : 0.45F), 1, on ? 0.95F : 0.75F, on ? 0.7F : 0.3F),
                        0, 0, 1, 1, overlay);
            }
        }
        // the core grows as the shards arrive
        if (t < 0.42F) {
            // The core radius grows from 0.03 with no shards to 0.12 with all 14, and its strength
            // from 0.35 to 0.95.
            float form = (float) lit / 14;
            soft.quad(x, y, z + 0.01F * k, (0.03F + 0.09F * form) * k, 0F,
                    color(0.35F + 0.6F * form, 1F, 0.88F, 0.5F), 0, 0, 1, 1, overlay);
            float[] p = new float[3];
            for (int i = 0; i < 14; i++) {
                // Draws only shards that ShowSparks.shard places at this progress. Each gets a
                // spinning glitter frame and a soft halo just behind it.
                if (ShowSparks.shard(i, t, ANCHOR, p)) {
                    glowing(into, GLITTER[i % GLITTER.length]).quad(p[0], p[1], p[2], 0.03F, t * 20 + i,
                            color(1, 1, 0.95F, 0.7F), 0, 0, 1, 1, overlay);
                    soft.quad(p[0], p[1], p[2] - 0.005F, 0.06F, 0F, color(0.6F, 1, 0.75F, 0.3F), 0, 0, 1, 1, overlay);
                }
            }
        }
        float flash = StarForge.flash(t);
        if (flash > 0) {
            ViewQuads beams = glowing(into, BEAM);
            // Ten rays spaced π/5 apart, turned slowly with the rune ring.
            for (int i = 0; i < 10; i++) {
                float a = i * (float) Math.PI / 5 + runeAngle * 0.3F;
                // Rays lengthen as the flash fades: 0.12 at full flash and 0.47 at none, while
                // their width narrows toward 0.004.
                float len = (0.12F + 0.35F * (1 - flash)) * k;
                beams.band(x, y, z + 0.01F * k, x + len * (float) Math.cos(a), y + len * (float) Math.sin(a),
                        z + 0.01F * k, (0.012F * flash + 0.004F) * k, color(flash, 1, 0.9F, 0.55F), overlay);
            }
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0, color(0.35F * flash, 1, 0.9F, 0.6F),
                    0, 0, 1, 1, overlay);
        }
        float glow = StarForge.glow(t);
        if (glow > 0) {
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.1F + 0.06F * glow, 0F,
                    color(0.4F * glow, 1, 0.8F, 0.35F), 0, 0, 1, 1, overlay);
        }
    }

    /** The held side's sign: -1 when the player's main arm is the left. */
    private static float side() {
        // Returns 1 when there is no player, so the effects default to the right side.
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && mc.field_1724.method_6068() == class_1306.field_6182 ? -1 : 1;
    }

    /**
     * Places the dragon for this frame: at the tool while it carries it, then
     * along the way home from the handoff point to the anchor.
     */
    private static void placeDragon(float t) {
        // Until 0.52 the dragon rides 0.095 above the tool and 0.03 behind it along its facing.
        // Each of these frames also copies the position into HANDOFF, so the last carried point
        // becomes the start of the way home.
        if (t < 0.52F) {
            float[] fwd = forward(dragonYaw(t));
            DRAGON[0] = TOOL[0] - fwd[0] * 0.03F;
            DRAGON[1] = TOOL[1] + 0.095F;
            DRAGON[2] = TOOL[2] - fwd[2] * 0.03F;
            System.arraycopy(DRAGON, 0, HANDOFF, 0, 3);
            handedOff = true;
            return;
        }
        // If no carried frame was seen before 0.52, the handoff point is taken from the tool with
        // a fixed offset instead.
        if (!handedOff) {
            HANDOFF[0] = TOOL[0];
            HANDOFF[1] = TOOL[1] + 0.095F;
            HANDOFF[2] = TOOL[2] - 0.03F;
            handedOff = true;
        }
        // The flap bob of ±0.006 fades out as home() approaches 1, so the dragon settles into the
        // anchor.
        float flap = 0.006F * (float) Math.sin(2 * Math.PI * DragonCourier.flap(t));
        float[] head = homeWay(t, new float[3]);
        DRAGON[0] = head[0];
        DRAGON[1] = head[1] + flap * (1 - DragonCourier.home(t));
        DRAGON[2] = head[2];
    }

    /** The way home: a cubic Bezier from the risen handoff point to the anchor. */
    private static float[] homeWay(float t, float[] out) {
        // Uses u from DragonCourier.home as the curve parameter; v is its complement.
        float side = side();
        float u = DragonCourier.home(t);
        float v = 1 - u;
        float rise = DragonCourier.rise(t);
        // The start point lifts up, away from the held side, and back by rise(), so the dragon
        // climbs away before heading home.
        float[] p0 = { HANDOFF[0] - 0.13F * side * rise, HANDOFF[1] + 0.07F * rise, HANDOFF[2] - 0.05F * rise };
        float[] c1 = { p0[0] - 0.2F * side, p0[1] + 0.3F, p0[2] - 0.5F };
        float[] c2 = { ANCHOR[0] + 1 * side, ANCHOR[1] - 0.5F, ANCHOR[2] + 2.2F };
        for (int i = 0; i < 3; i++) {
            // Standard cubic Bezier: p0 at u 0, ANCHOR at u 1, with c1 and c2 pulling the curve.
            // At u 0.5 the weights are 0.125, 0.375, 0.375 and 0.125.
            out[i] = v * v * v * p0[i] + 3 * v * v * u * c1[i] + 3 * v * u * u * c2[i]
                    + u * u * u * ANCHOR[i];
        }
        return out;
    }

    /**
     * The dragon's yaw: the path's heading (mirrored to the held side) early
     * on, the way home's direction later, blended toward facing the viewer.
     */
    private static float dragonYaw(float t) {
        float[] v = new float[3];
        // Before 0.7 it uses the scripted path heading, no earlier than 0.08 and mirrored to the
        // held side. After that it uses a finite difference along the way home over 0.01 of
        // progress.
        if (t < 0.7F) {
            DragonCourier.heading(Math.max(0.08F, t), v);
            v[0] *= side();
        } else {
            float[] a = homeWay(t, new float[3]);
            float[] b = homeWay(t + 0.01F, new float[3]);
            // While the way home has not started at t + 0.01, both samples would be equal. Fixed
            // samples at 0.76 and 0.78 give the curve's early direction instead.
            if (DragonCourier.home(t + 0.01F) <= 0) {
                a = homeWay(0.76F, new float[3]);
                b = homeWay(0.78F, new float[3]);
            }
            v[0] = b[0] - a[0];
            v[2] = b[2] - a[2];
        }
        float bearing = (float) Math.toDegrees(Math.atan2(-v[0], -v[2]));
        float k = DragonCourier.facing(t);
        float eye = eyeYaw();
        // Turns by the shortest signed difference toward the viewer yaw, scaled by facing(). With
        // bearing 170 and eye -170 the difference is 20, not -340.
        return bearing + (((eye - bearing) % 360 + 540) % 360 - 180) * k;
    }

    /** The yaw that turns the dragon toward the viewer. */
    private static float eyeYaw() {
        // Applying forward() to this yaw points from the dragon back toward the view origin,
        // because forward negates the sine and cosine of atan2(x, z).
        return (float) Math.toDegrees(Math.atan2(DRAGON[0], DRAGON[2]));
    }

    /**
     * Inverse of the atan2(-x, -z) bearing used above. Yaw 0 faces (0, 0, -1) and yaw 90 faces
     * (-1, 0, 0).
     */
    private static float[] forward(float yawDeg) {
        double r = Math.toRadians(yawDeg);
        return new float[] { (float) -Math.sin(r), 0, (float) -Math.cos(r) };
    }

    /** The dragon's pitch: its heading's slope, blended toward looking at the viewer. */
    private static float dragonPitch(float t) {
        float[] v = new float[3];
        if (t < 0.7F) {
            DragonCourier.heading(Math.max(0.08F, t), v);
        } else {
            float[] a = homeWay(t, new float[3]);
            float[] b = homeWay(t + 0.01F, new float[3]);
            v[0] = b[0] - a[0];
            v[1] = b[1] - a[1];
            v[2] = b[2] - a[2];
        }
        // A zero heading would give no pitch, so it is set to face -z.
        float horiz = (float) Math.sqrt(v[0] * v[0] + v[2] * v[2]);
        if (horiz < 1.0e-6F && Math.abs(v[1]) < 1.0e-6F) v[2] = -1;
        float pitch = Math.max(-35, Math.min(35, (float) Math.toDegrees(Math.atan2(v[1], horiz))));
        // The pitch that looks from the dragon toward the view origin. Together with the heading
        // pitch it is clamped, to ±30 and ±35 respectively, before blending.
        float eye = (float) Math.toDegrees(Math.atan2(-DRAGON[1], Math.sqrt(DRAGON[0] * DRAGON[0] + DRAGON[2] * DRAGON[2])));
        float k = DragonCourier.facing(t);
        // facing() of 0 keeps the heading pitch, and 1 fully looks at the viewer.
        return pitch * (1 - k) + Math.max(-30, Math.min(30, eye)) * k;
    }

    private static void courier(Map<class_1921, ViewQuads> into, class_11785 submit, float t, boolean dragon,
                                int overlay) {
        // Here the angles come straight from progress rather than dt, so seeking in the show keeps
        // the swirl consistent.
        swirlAngle = t * 9;
        runeAngle = -t * 3;
        // Size 0.8 gives a k of about 5.33, so every rift offset and width is that much larger
        // than the portal's.
        rift(into, ANCHOR[0], ANCHOR[1], ANCHOR[2], 0.8F, DragonCourier.open(t), overlay);
        float pop = DragonCourier.pop(t);
        if (pop > 0) {
            // The birth flash uses the portal's sizes, scaled by the same 0.8 / 0.15 ratio as the
            // rift.
            glowing(into, SOFT).quad(ANCHOR[0], ANCHOR[1], ANCHOR[2] + 0.1F,
                    (0.08F + 0.25F * (1 - pop)) * 0.8F / 0.15F, 0F,
                    color(pop, 1F, 0.85F, 1F), 0, 0, 1, 1, overlay);
        }
        // Without a placed dragon, or from 0.94 on, only the rift and its flash are drawn.
        if (!dragon || t >= 0.94F) {
            return;
        }
        // each body segment takes the yaw the head had a little earlier
        float[] yaws = new float[26];
        // Segment i uses the head's yaw from 0.012i earlier, clamped at progress 0, so the 26
        // segments trail back over 0.3 of progress.
        for (int i = 0; i < yaws.length; i++) {
            yaws[i] = dragonYaw(Math.max(0, t - i * 0.012F));
        }
        // bank from how fast the yaw turns
        float bank = Math.max(-30, Math.min(30, -(((yaws[0] - yaws[3]) % 360 + 540) % 360 - 180) * 1.2F));
        MiniDragon.submit(submit, DRAGON[0], DRAGON[1], DRAGON[2], yaws[0],
                dragonPitch(t), bank, DragonCourier.flap(t), DragonCourier.through(t), yaws);
        // hearts rising in front of the dragon's head
        float[] fwd = forward(yaws[0]);
        // The hearts start 0.11 ahead of the body along its yaw and 0.05 above it.
        float hx = DRAGON[0] + fwd[0] * 0.11F, hy = DRAGON[1] + 0.05F, hz = DRAGON[2] + fwd[2] * 0.11F;
        ViewQuads shaded = shaded(into, HEART);
        ViewQuads halo = glowing(into, SOFT);
        for (int i = 0; i < 3; i++) {
            float a = DragonCourier.heart(i, t);
            if (a < 0) {
                continue;
            }
            float beat = DragonCourier.heartSize(a);
            // Full alpha until 0.7, then a linear fade to 0 at 1. At 0.85 the alpha is 0.5.
            float alpha = a < 0.7F ? 1 : 1 - (a - 0.7F) / 0.3F;
            float px = hx + (i - 1) * 0.04F + 0.006F * (float) Math.sin(a * 9 + i * 2);
            float py = hy + 0.02F + (i == 1 ? 0.012F : 0) + 0.07F * a;
            float s = 0.02F * beat;
            halo.quad(px, py, hz - 0.002F, s * 2.2F, 0F,
                    color(0.35F * alpha, 1, 0.45F, 0.6F), 0, 0, 1, 1, overlay);
            shaded.quad(px, py, hz, s, 0F, color(alpha, 1, 1, 1), 0, 0, 1, 1, 15728880);
        }
    }

    /**
     * Draws the clock, the tool flicker, the ray burst and the after-glow, each gated by its own
     * ChronoShift value or progress window.
     */
    private static void chrono(Map<class_1921, ViewQuads> into, float t, int overlay) {
        float face = ChronoShift.clock(t);
        float x = ANCHOR[0], y = ANCHOR[1], z = ANCHOR[2] - 0.03F, k = 1F;
        ViewQuads soft = glowing(into, SOFT);
        if (face > 0.01F) {
            // the clock face: glow, spinning dial, rings, twelve runes and the two hands
            float r = 0.3F * face * k;
            float show = Math.min(1, face);
            soft.quad(x, y, z - 0.006F, r * 1.3F, 0F,
                    color(0.3F * show, 0.24F, 0.88F, 1F), 0, 0, 1, 1, overlay);
            // The vortex turns backward at 0.35 of the hand's turns, and the inner ring at a fifth
            // of that again.
            float spin = -2 * (float) Math.PI * ChronoShift.turns(t) * 0.35F;
            glowing(into, VORTEX).quad(x, y, z - 0.003F, r * 1.05F, spin,
                    color(0.32F * show, 0.35F, 0.95F, 1F), 0, 0, 1, 1, overlay);
            ViewQuads face2 = glowing(into, CIRCLE);
            face2.quad(x, y, z, r, 0F, color(0.9F * show, 1, 0.86F, 0.45F), 0, 0, 1, 1, overlay);
            face2.quad(x, y, z, r * 0.6F, spin * 0.2F, color(0.45F * show, 0.55F, 0.95F, 1F), 0, 0, 1, 1, overlay);
            for (int i = 0; i < 12; i++) {
                // Glyph 0 sits at angle π/2, and each next one is π/6 lower. Glyph 0 is larger and
                // brighter than the other eleven.
                float a = (float) Math.PI / 2 - i * (float) Math.PI / 6;
                float px = x + r * 0.8F * (float) Math.cos(a);
                float py = y + r * 0.8F * (float) Math.sin(a);
                boolean hour = i == 0;
                glowing(into, RUNES[(i * 7 + 5) % RUNES.length]).quad(px, py, z + 0.001F,
                        (hour ? 0.032F : 0.024F) * face, 0F,
                        color(show * (hour ? 1F : 0.8F), 1, hour ? 0.95F : 0.84F, hour ? 0.7F : 0.42F),
                        0, 0, 1, 1, overlay);
            }
            float turns = ChronoShift.turns(t);
            // Both hands start at π/2. The fast hand makes a full circle per turn, and the short
            // one makes one twelfth as much.
            float hand = (float) Math.PI / 2 + 2 * (float) Math.PI * turns;
            float minute = (float) Math.PI / 2 + 2 * (float) Math.PI * turns / 12;
            // fading copies trailing the fast hand
            float span = ChronoShift.turns(Math.min(0.56F, t + 0.01F)) - turns;
            ViewQuads bars = glowing(into, BEAM);
            // For example, a span of 0.05 gives 3 copies spread over 0.3 turns in steps of 0.15. A
            // span of 0.1 gives 5 copies over the capped 0.5 turns. They are drawn from oldest to
            // newest, so the full-strength hand comes last.
            int tail = Math.min(7, 1 + (int) (span * 40));
            for (int i = tail - 1; i >= 0; i--) {
                float a = hand - i * Math.min(0.50F, span * 6F) / Math.max(1, tail - 1) * 2 * (float) Math.PI;
                bars.band(x, y, z + 0.002F, x + r * 0.72F * (float) Math.cos(a), y + r * 0.72F * (float) Math.sin(a),
                        z + 0.002F, 0.007F * k, color(show * (i == 0 ? 1F : 0.35F * (1 - (float) i / tail)), 0.85F, 1, 1), overlay);
            }
            bars.band(x, y, z + 0.003F, x + r * 0.45F * (float) Math.cos(minute), y + r * 0.45F * (float) Math.sin(minute),
                    z + 0.003F, 0.011F * k, color(show, 1, 0.88F, 0.5F), overlay);
            soft.quad(x, y, z + 0.004F, 0.022F * k, 0F, color(show, 1, 1, 1), 0, 0, 1, 1, overlay);
        }
        // flickering glow on the tool while the clock runs
        if (t >= 0.16F && t < 0.56F) {
            // Flickers between 0.5 and 1 of its strength on a sine of progress, only while the
            // clock runs from 0.16 to 0.56.
            float flick = 0.75F + 0.25F * (float) Math.sin(t * 60);
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.02F, 0.12F, 0F,
                    color(0.4F * flick, 0.3F, 0.9F, 1F), 0, 0, 1, 1, overlay);
        }
        float flash = ChronoShift.flash(t);
        if (flash > 0) {
            ViewQuads beams = glowing(into, BEAM);
            for (int i = 0; i < 12; i++) {
                float a = i * (float) Math.PI / 6;
                float len = (0.1F + 0.4F * (1 - flash)) * k;
                beams.band(x, y, z + 0.01F * k, x + len * (float) Math.cos(a), y + len * (float) Math.sin(a),
                        z + 0.01F * k, (0.01F * flash + 0.003F) * k, color(flash, 0.8F, 1, 1), overlay);
            }
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                    color(0.32F * flash, 0.55F, 0.95F, 1F), 0, 0, 1, 1, overlay);
        }
        float glow = ChronoShift.glow(t);
        // The glow is held back until 0.56 because the flicker above covers the tool before then.
        if (glow > 0 && t >= 0.56F) {
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.1F + 0.05F * glow, 0F,
                    color(0.4F * glow, 0.35F, 0.92F, 1F), 0, 0, 1, 1, overlay);
        }
    }

    private static void blossom(Map<class_1921, ViewQuads> into, float t, int overlay) {
        // Receives x, y, z and the roll from Blossom.petal for each petal.
        float[] p = new float[4];
        // the petals, fading in after they leave
        for (int i = 0; i < 90; i++) {
            if (Blossom.petal(i, t, ANCHOR, p)) {
                // Fades in over 0.05 of progress after departure. Halfway, at 0.025, it is at 0.5.
                float bloom = Math.min(1, (t - Blossom.departure(i)) / 0.05F);
                // Three sizes cycle by index: 0.015, 0.0175 and 0.02.
                float s = 0.015F + 0.0025F * (i % 3);
                shaded(into, CHERRY[i % CHERRY.length]).quad(p[0], p[1], p[2], s, p[3],
                        color(bloom, 1, 1, 1), 0, 0, 1, 1, 15728880);
            }
        }
        ViewQuads soft = glowing(into, SOFT);
        float cocoon = Blossom.cocoon(t);
        if (cocoon > 0) {
            // Beats between 0.7 and 1 on a fast sine of progress.
            float beat = 0.85F + 0.15F * (float) Math.sin(t * 70);
            soft.quad(ANCHOR[0], ANCHOR[1], ANCHOR[2] - 0.01F, 0.05F + 0.07F * cocoon, 0F,
                    color(0.6F * cocoon * beat, 1, 0.72F, 0.85F), 0, 0, 1, 1, overlay);
            soft.quad(ANCHOR[0], ANCHOR[1], ANCHOR[2], 0.02F + 0.02F * cocoon, 0F,
                    color(0.8F * cocoon, 1, 0.95F, 0.97F), 0, 0, 1, 1, overlay);
        }
        float flash = Blossom.flash(t);
        if (flash > 0) {
            soft.quad(ANCHOR[0], ANCHOR[1], ANCHOR[2] + 0.02F, 0.08F + 0.3F * (1 - flash), 0F,
                    color(flash, 1, 0.85F, 0.92F), 0, 0, 1, 1, overlay);
            // screen flash
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                    color(0.22F * flash, 1, 0.8F, 0.9F), 0, 0, 1, 1, overlay);
        }
        float glow = Blossom.glow(t);
        if (glow > 0) {
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.09F + 0.04F * glow, 0F,
                    color(0.32F * glow, 1, 0.7F, 0.84F), 0, 0, 1, 1, overlay);
        }
    }

    private static void skyfall(Map<class_1921, ViewQuads> into, float t, int overlay) {
        float dark = SkyFall.dark(t);
        if (dark > 0.01F) {
            // darkens the whole view
            shaded(into, FLAT).quad(0, 0, -14F, 30F, 0,
                    color(0.32F * dark, 0.03F, 0.02F, 0.08F), 0, 0, 1, 1, overlay);
        }
        float flash = SkyFall.flash(t);
        if (flash > 0) {
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                    color(0.45F * flash, 1, 0.95F, 0.8F), 0, 0, 1, 1, overlay);
        }
        ViewQuads soft = glowing(into, SOFT);
        // The hand point from SkyFall, with x mirrored to the held side.
        float[] hand = { SkyFall.HAND[0] * side(), SkyFall.HAND[1], SkyFall.HAND[2] };
        float gather = SkyFall.gather(t);
        if (gather > 0) {
            soft.quad(hand[0], hand[1], hand[2] + 0.02F, 0.06F + 0.08F * gather, 0F,
                    color(0.8F * gather, 1, 0.9F, 0.6F), 0, 0, 1, 1, overlay);
        }
        float glow = SkyFall.glow(t);
        // The tool glow starts only at 0.74, even if glow() is positive earlier.
        if (glow > 0 && t >= 0.74F) {
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.1F + 0.05F * glow, 0F,
                    color(0.4F * glow, 1, 0.8F, 0.35F), 0, 0, 1, 1, overlay);
        }
    }

    private static void hell(Map<class_1921, ViewQuads> into, float t, int overlay) {
        float dark = HellRift.dark(t);
        if (dark > 0.01F) {
            shaded(into, FLAT).quad(0, 0, -14F, 30F, 0,
                    color(0.38F * dark, 0.12F, 0, 0.02F), 0, 0, 1, 1, overlay);
        }
        float roar = Math.max(HellRift.roarFlash(t), HellRift.slam(t));
        if (roar > 0) {
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                    color(0.4F * roar, 1, 0.2F, 0.08F), 0, 0, 1, 1, overlay);
        }
        // a short flash at the hand around the slam
        if (t >= 0.935F && t < 0.98499995F) {
            // Peaks at 0.965. It is 0 at 0.935 and about 0.33 when the window closes just before
            // 0.985.
            float pFlash = 1 - Math.abs(t - 0.965F) / 0.03F;
            float[] hand = { SkyFall.HAND[0] * side(), SkyFall.HAND[1], SkyFall.HAND[2] };
            glowing(into, SOFT).quad(hand[0], hand[1], hand[2] + 0.02F,
                    0.06F + 0.08F * pFlash, 0, color(0.8F * pFlash, 1, 0.3F, 0.4F), 0, 0, 1, 1, overlay);
        }
        // As in toolNext(), the tool glows only from the slam at 0.965.
        float glow = t >= 0.965F ? HellRift.glow(t) : 0;
        if (glow > 0) {
            glowing(into, SOFT).quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.1F + 0.05F * glow, 0F,
                    color(0.45F * glow, 1, 0.25F, 0.3F), 0, 0, 1, 1, overlay);
        }
    }

    /**
     * The effects shared by the arsenal shows: screen warp, veil, frost and
     * flash when flashes are enabled, then the material-colored glow at the
     * hand and on the tool around the reform.
     */
    private static void arsenal(Map<class_1921, ViewQuads> into, DrawStyle s, float t, int overlay) {
        // Called only for arsenal styles from frame(), so Arsenal.show is expected to return a
        // show here. sec is the show time in seconds.
        ArsenalShow show = Arsenal.show(s);
        float sec = show.seconds(t);
        if (flashes()) {
            ScreenFx fx = show.screenFx(sec);
            ScreenWarp.draw(into, fx, overlay);
            // Set every frame while flashes are on, so the inversion follows the current second's
            // effect.
            ScreenWarp.wantInverted(fx.invert());
            float veil = show.veil(sec);
            if (veil > 0.01F) {
                int tint = show.veilColor(sec);
                // The veil colour is unpacked from 0xRRGGBB. 0xFF8040 gives 1, about 0.5 and about
                // 0.25. The strength is capped at 0.85 so the scene stays visible.
                shaded(into, FLAT).quad(0, 0, -14F, 30F, 0,
                        color(Math.min(0.85F, veil), ((tint >> 16) & 0xFF) / 255F, ((tint >> 8) & 0xFF) / 255F,
                                (tint & 0xFF) / 255F), 0, 0, 1, 1, overlay);
            }
            if (fx.frost() > 0.01F) {
                ScreenWarp.frost(into, fx.frost(), overlay);
            }
            float flash = show.flash(sec);
            if (flash > 0.01F) {
                int c = show.flashColor(sec);
                glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                        color(0.6F * flash, ((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F),
                        0, 0, 1, 1, overlay);
            }
        }
        int m = Arsenal.material().glow();
        // The material glow is unpacked the same way into the colour used by both glows below.
        float mr = ((m >> 16) & 0xFF) / 255F, mg = ((m >> 8) & 0xFF) / 255F, mb = (m & 0xFF) / 255F;
        // glow at the hand around the reform
        float reform = show.reform();
        // From 0.35 s before the reform to 0.25 s after it. The fade rises from 0 to 1 at the
        // reform and ends at about 0.29.
        if (sec >= reform - 0.35F && sec < reform + 0.25F) {
            float fade = 1 - Math.abs(sec - reform) / 0.35F;
            float[] hand = { SkyFall.HAND[0] * side(), SkyFall.HAND[1], SkyFall.HAND[2] };
            glowing(into, SOFT).quad(hand[0], hand[1], hand[2] + 0.02F, 0.06F + 0.10F * fade, 0,
                    color(0.85F * Math.max(0, fade), mr, mg, mb), 0, 0, 1, 1, overlay);
        }
        // glow on the tool, fading after the reform
        if (sec >= reform && sec < reform + 1.20F) {
            // Runs for 1.2 s after the reform as 1 minus Ease.seg over that span, the same value
            // toolNext() uses for the tool's overlay.
            float glow = 1 - Ease.seg(sec, reform, reform + 1.20F);
            glowing(into, SOFT).quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.1F + 0.06F * glow, 0,
                    color(0.5F * glow, mr, mg, mb), 0, 0, 1, 1, overlay);
        }
    }

    /** Whether screen flashes are enabled; on while the addon isn't loaded. */
    static boolean flashes() {
        de.alvera.preiswaechter.PreiswaechterAddon addon =
                de.alvera.preiswaechter.PreiswaechterAddon.get();
        // Reads the setting from the configuration each call, so changes apply on the next frame.
        return addon == null || addon.configuration().showFlashes().get();
    }

    private static void war(Map<class_1921, ViewQuads> into, float t, int overlay) {
        float u = DragonWar.seconds(t);
        // The darkening and both flashes are all skipped when screen flashes are off. The hand
        // flash and tool glow below are not.
        float dark = flashes() ? DragonWar.dark(u) : 0;
        if (dark > 0.01F) {
            shaded(into, FLAT).quad(0, 0, -14F, 30F, 0,
                    color(0.32F * dark, 0.10F, 0.03F, 0.14F), 0, 0, 1, 1, overlay);
        }
        float flash = flashes() ? DragonWar.flash(u) : 0;
        if (flash > 0) {
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                    color(0.55F * flash, 1, 0.85F, 0.6F), 0, 0, 1, 1, overlay);
        }
        float purple = flashes() ? DragonWar.purpleFlash(u) : 0;
        if (purple > 0) {
            glowing(into, FLAT).quad(0, 0, -0.13F, 0.5F, 0,
                    color(0.45F * purple, 0.80F, 0.4F, 1), 0, 0, 1, 1, overlay);
        }
        // a short flash at the hand at second 27
        float strike = DragonWar.at(27);
        // A window from 0.012 before the strike to 0.01 after it. f peaks at 1 and ends at about
        // 0.17.
        if (t >= strike - 0.012F && t < strike + 0.01F) {
            float f = 1 - Math.abs(t - strike) / 0.012F;
            float[] hand = { SkyFall.HAND[0] * side(), SkyFall.HAND[1], SkyFall.HAND[2] };
            glowing(into, SOFT).quad(hand[0], hand[1], hand[2] + 0.02F, 0.06F + 0.08F * f, 0,
                    color(0.8F * f, 1, 0.6F, 0.2F), 0, 0, 1, 1, overlay);
        }
        float glow = DragonWar.glow(u);
        if (glow > 0) {
            glowing(into, SOFT).quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.1F + 0.05F * glow, 0,
                    color(0.45F * glow, 1, 0.5F, 0.15F), 0, 0, 1, 1, overlay);
        }
    }

    private static void placeGhosts(float t) {
        // Each ghost fills four floats, x, y, z and size. A ghost that SoulHarvest does not place
        // gets size 0 and is skipped in souls().
        float[] fwd = SkyFall.forward(), up = SkyFall.up();
        float[] g = new float[4];
        for (int i = 0; i < 6; i++) {
            if (SoulHarvest.ghost(i, t, fwd, up, TOOL, g)) {
                System.arraycopy(g, 0, GHOSTS, i * 4, 4);
            } else {
                // Only the size is cleared. The old position remains but is never read while the
                // size is 0.
                GHOSTS[i * 4 + 3] = 0;
            }
        }
    }

    private static void souls(Map<class_1921, ViewQuads> into, class_11785 submit, float t, boolean vexes,
                              int overlay) {
        float[] fwd = SkyFall.forward(), up = SkyFall.up();
        float mist = SoulHarvest.mist(t);
        ViewQuads soft = glowing(into, SOFT);
        if (mist > 0.01F) {
            // pulsing mist below the view
            for (int i = 0; i < 7; i++) {
                // Seven mist quads at depths 2.6, 3.7 and 4.8 cycled by index, pushed below the
                // view along up. Each is shifted 1 unit in view x per step, from -3 to +3.
                float d = 2.6F + (i % 3) * 1.1F;
                soft.quad(fwd[0] * d - up[0] * 1.62F + (i - 3) * 1, fwd[1] * d - up[1] * 1.47F,
                        fwd[2] * d - up[2] * 1.47F, 1.8F, 0,
                        color(0.4F * mist * (0.8F + 0.2F * (float) Math.sin(t * 20 + i)), 0.3F, 1, 0.55F),
                        0, 0, 1, 1, overlay);
            }
        }
        if (!vexes) {
            return;
        }
        // the ghosts with their glow; a diving ghost turns toward the tool
        float turn = t * 70;
        for (int i = 0; i < 6; i++) {
            float s = GHOSTS[i * 4 + 3];
            if (s <= 0) {
                continue;
            }
            float gx = GHOSTS[i * 4], gy = GHOSTS[i * 4 + 1], gz = GHOSTS[i * 4 + 2];
            boolean diving = t >= SoulHarvest.dives(i);
            // A diving ghost uses the same atan2(-dx, -dz) bearing as the dragon to head toward
            // the tool. Otherwise it uses atan2(x, z) like eyeYaw(), turning to face the viewer.
            float face = diving
                    ? (float) Math.toDegrees(Math.atan2(-(TOOL[0] - gx), -(TOOL[2] - gz)))
                    : (float) Math.toDegrees(Math.atan2(gx, gz));
            GhostModel.submit(submit, gx, gy, gz, face, s, turn + i * 13, diving);
            soft.quad(gx, gy, gz - 0.05F, 0.55F * s, 0F, color(0.25F * s, 0.35F, 1, 0.6F),
                    0, 0, 1, 1, overlay);
        }
        float glow = SoulHarvest.glow(t);
        if (glow > 0.05F) {
            soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.03F, 0.09F + 0.06F * glow, 0F,
                    color(0.45F * glow, 0.4F, 1, 0.6F), 0, 0, 1, 1, overlay);
        }
        // a flash on the tool as each ghost is taken
        for (int i = 0; i < 6; i++) {
            // One flash per ghost while taken() is positive. It is largest when f has fallen
            // furthest.
            float f = SoulHarvest.taken(i, t);
            if (f > 0) {
                soft.quad(TOOL[0], TOOL[1], TOOL[2] + 0.04F, 0.08F + 0.12F * (1 - f), 0F,
                        color(f, 0.7F, 1, 0.8F), 0, 0, 1, 1, overlay);
            }
        }
    }

    private static void add(Map<class_1921, ViewQuads> into, ShowSparks.Flake f, int overlay) {
        // Petals and smoke go to shaded batches. Petals use the fixed light value the blossom
        // petals use, and smoke uses the frame's overlay.
        if (f.kind() == ShowSparks.Kind.PETAL) {
            shaded(into, CHERRY[f.frame(CHERRY.length)]).quad(f.x(), f.y(), f.z(), f.size(), f.roll(),
                    f.color(), 0, 0, 1, 1, 15728880);
            return;
        }
        if (f.kind() == ShowSparks.Kind.SMOKE) {
            shaded(into, SMOKE[f.frame(SMOKE.length)]).quad(f.x(), f.y(), f.z(), f.size(), f.roll(),
                    f.color(), 0, 0, 1, 1, overlay);
            return;
        }
        // The switch expression must cover every kind, so SMOKE and PETAL have arms even though
        // both returned above.
        class_2960 texture = switch (f.kind()) {
            case SPARK -> SPARK[f.frame(SPARK.length)];
            case GLINT -> GLITTER[f.frame(GLITTER.length)];
            // Motes pick only from the first four of the eight generic frames.
            case MOTE -> MOTE[f.frame(4)];
            case RING -> RING[f.frame(RING.length)];
            case FLASH -> SOFT;
            case RUNE -> RUNES[f.frame(RUNES.length)];
            case SMOKE -> SMOKE[0];
            case PETAL -> CHERRY[0];
            case SOUL -> SOUL[f.frame(SOUL.length)];
        };
        glowing(into, texture).quad(f.x(), f.y(), f.z(), f.size(), f.roll(), f.color(), 0, 0, 1, 1, overlay);
    }

    private static void bolt(ViewQuads into, Random rng, float[] a, float[] b, float jitter, int depth,
                             float width, float alpha, int overlay) {
        // The points come as flat x, y, z triples, so n triples form n - 1 segments.
        float[] points = Lightning.bolt(rng, a, b, jitter, depth);
        int segments = points.length / 3 - 1;
        for (int i = 0; i < segments; i++) {
            int o = i * 3;
            int n = o + 3;
            // Width tapers from full at the start to about half at the end. With 4 segments the
            // factors are 1, 0.875, 0.75 and 0.625. Each segment gets a wide dim halo 3.2 times as
            // wide under a bright narrow core.
            float taper = 1 - 0.5F * i / segments;
            into.band(points[o], points[o + 1], points[o + 2], points[n], points[n + 1], points[n + 2],
                    width * 3.2F * taper, color(0.45F * alpha, 0.45F, 0.65F, 1F), overlay);
            into.band(points[o], points[o + 1], points[o + 2], points[n], points[n + 1], points[n + 2],
                    width * taper, color(alpha, 0.92F, 0.96F, 1F), overlay);
        }
    }

    private static float[] around(Random rng, float[] center, float radius) {
        // A point at a random angle in the xy plane, at 40% to 100% of the radius from the centre,
        // with z jittered by up to a quarter of the radius either way.
        float ang = rng.nextFloat() * 2 * (float) Math.PI;
        float dist = radius * (0.4F + 0.6F * rng.nextFloat());
        return new float[] { center[0] + dist * (float) Math.cos(ang), center[1] + dist * (float) Math.sin(ang),
                center[2] + (rng.nextFloat() - 0.5F) * radius * 0.5F };
    }

    private static Random bolts(long refireMs) {
        long now = System.currentTimeMillis();
        // Re-seeds once refireMs have passed since the last seed. boltSeedAt starts at 0, so the
        // first call always re-seeds.
        if (now - boltSeedAt >= refireMs) {
            boltSeedAt = now;
            boltSeed = BOLTS.nextLong();
        }
        return new Random(boltSeed);
    }

    static ViewQuads shaded(Map<class_1921, ViewQuads> into, class_2960 texture) {
        // Creates the early render types before the first texture-specific type, then returns the
        // frame's batch for this texture's cached shaded type.
        skiesFirst();
        return into.computeIfAbsent(SHADED.computeIfAbsent(texture,
                t -> DragonFireEffects.late(class_12249.method_76000(t))), k -> new ViewQuads());
    }

    /** Batch for the flat tint layer. */
    static ViewQuads tinted(Map<class_1921, ViewQuads> into) {
        // Returns the batch for the flat tint type. make() runs skiesFirst(), which is what sets
        // tint.
        make();
        return into.computeIfAbsent(tint, k -> new ViewQuads());
    }

    /** Batch for a tinted texture. */
    static ViewQuads tinted(Map<class_1921, ViewQuads> into, class_2960 texture) {
        make();
        // Like shaded(), but caches a tinted type per texture in TINTED, which skiesFirst() seeds
        // with the smoke texture.
        return into.computeIfAbsent(TINTED.computeIfAbsent(texture,
                t -> DragonFireEffects.late(class_12249.method_75988(t, true))), k -> new ViewQuads());
    }

    private static final Map<class_2960, class_1921> TINTED = new java.util.HashMap<>();

    /** Batch for the star field. */
    static ViewQuads starfield(Map<class_1921, ViewQuads> into) {
        // make() runs first, so the star field type exists before it is used as a key.
        make();
        return into.computeIfAbsent(starfield, k -> new ViewQuads());
    }

    static ViewQuads glowing(Map<class_1921, ViewQuads> into, class_2960 texture) {
        skiesFirst();
        // Same pattern as shaded(), with the glowing type cached in GLOWING.
        return into.computeIfAbsent(GLOWING.computeIfAbsent(texture,
                t -> DragonFireEffects.late(class_12249.method_76014(t))), k -> new ViewQuads());
    }

    private static void stopSounds() {
        de.alvera.preiswaechter.PreiswaechterAddon addon =
                de.alvera.preiswaechter.PreiswaechterAddon.get();
        // Without the addon there is nothing to stop.
        if (addon != null) {
            addon.sounds().stopEffects();
        }
    }

    /** Plays each show's sounds as its progress passes their cue times. */
    private static void sounds(DrawStyle s, float t) {
        de.alvera.preiswaechter.PreiswaechterAddon addon =
                de.alvera.preiswaechter.PreiswaechterAddon.get();
        // Without the addon no cues fire, even though lastT still advances in frame().
        if (addon == null) {
            return;
        }
        de.alvera.preiswaechter.watch.ShopSounds sound = addon.sounds();
        switch (s) {
            case THUNDER -> {
                cue(sound, t, 0.02F, "ambient/weather/thunder2", 1.10F, 0.30F);
                cue(sound, t, 0.10F, "block/respawn_anchor/charge1", 1.70F, 0.45F);
                cue(sound, t, 0.2F, "item/trident/riptide1", 1.25F, 0.50F);
                cue(sound, t, 0.42F, "item/trident/return2", 1.35F, 0.70F);
                cue(sound, t, 0.6F, "item/trident/thunder1", 1.05F, 0.60F);
                cue(sound, t, 0.6F, "item/mace/smash_ground_heavy", 1.25F, 0.50F);
                cue(sound, t, 0.70F, "block/beacon/power2", 1.90F, 0.30F);
            }
            case PORTAL -> {
                cue(sound, t, 0.001F, "mob/endermen/portal2", 0.60F, 0.50F);
                cue(sound, t, 0.10F, "portal/trigger", 1.90F, 0.16F);
                cue(sound, t, 0.26F, "mob/endermen/portal", 1.30F, 0.55F);
                cue(sound, t, 0.76F, "block/respawn_anchor/deplete1", 1.45F, 0.50F);
                cue(sound, t, 0.76F, "entity/wind_charge/wind_burst1", 1.60F, 0.30F);
                cue(sound, t, 0.86F, "block/amethyst/shimmer", 1.20F, 0.70F);
            }
            case FORGE -> {
                cue(sound, t, 0.001F, "block/beacon/activate", 1.50F, 0.35F);
                // a resonance for every other arriving shard, climbing in pitch
                for (int i = 0; i < 14; i++) {
                    // Cues fire only for shards 0, 2, 4 and so on up to 12, which is seven in all,
                    // each 0.002 before the shard arrives.
                    if (i % 2 != 1 && i != 13) {
                        // For shard 6 the sound is resonate4 at pitch 1.58. The variant cycles 1
                        // to 4 every two shards, and the pitch climbs 0.08 per shard index.
                        cue(sound, t, StarForge.arrival(i) - 0.002F,
                                "block/amethyst/resonate" + ((i / 2) % 4 + 1), 1.10F + 0.08F * i, 0.35F);
                    }
                }
                cue(sound, t, 0.42F, "random/anvil_land", 1.75F, 0.30F);
                cue(sound, t, 0.42F, "block/bell/bell_use01", 1.50F, 0.45F);
                cue(sound, t, 0.44F, "fireworks/twinkle1", 1.20F, 0.40F);
                cue(sound, t, 0.70F, "block/amethyst/shimmer", 1.60F, 0.50F);
                cue(sound, t, 0.95F, "note/bell", 2.0F, 0.25F);
            }
            case CHRONO -> {
                cue(sound, t, 0.001F, "block/vault/activate", 1.40F, 0.40F);
                // a click on every tick, alternating pitch and growing louder
                for (int i = 0; i < ChronoShift.ticks() - 1; i++) {
                    cue(sound, t, ChronoShift.tickAt(i), "random/click",
                            i % 2 == 0 ? 1.95F : 1.60F, 0.18F + 0.02F * i);
                }
                cue(sound, t, 0.3F, "block/respawn_anchor/charge1", 1.80F, 0.28F);
                cue(sound, t, 0.56F, "block/bell/bell_use01", 1.0F, 0.55F);
                cue(sound, t, 0.56F, "block/amethyst/break2", 1.15F, 0.60F);
                cue(sound, t, 0.66F, "block/bell/resonate", 1.60F, 0.25F);
                cue(sound, t, 0.78F, "block/amethyst/shimmer", 1.60F, 0.50F);
            }
            case BLOSSOM -> {
                cue(sound, t, 0.001F, "mob/breeze/idle_air2", 1.50F, 0.35F);
                cue(sound, t, 0.16F, "block/cherry_leaves/break2", 1.20F, 0.40F);
                cue(sound, t, 0.29F, "block/cherry_leaves/break4", 1.35F, 0.35F);
                cue(sound, t, 0.36F, "block/amethyst/resonate1", 1.40F, 0.30F);
                cue(sound, t, 0.52F, "block/cherry_leaves/break5", 0.90F, 0.60F);
                cue(sound, t, 0.52F, "entity/wind_charge/wind_burst2", 1.80F, 0.18F);
                for (int i = 0; i < Blossom.CHIMES.length; i++) {
                    cue(sound, t, Blossom.CHIMES[i], "note/icechime",
                            Blossom.CHIME_PITCHES[i], 0.42F);
                }
                cue(sound, t, 0.97F, "block/cherry_leaves/step3", 1.30F, 0.30F);
            }
            case SKYFALL -> {
                cue(sound, t, 0.001F, "ambient/weather/thunder1", 0.7F, 0.45F);
                cue(sound, t, 0.04F, "block/beacon/activate", 0.6F, 0.35F);
                cue(sound, t, 0.1F, "block/bell/resonate", 0.6F, 0.30F);
                cue(sound, t, 0.2F, "item/mace/smash_air2", 0.6F, 0.50F);
                cue(sound, t, 0.3F, "item/trident/riptide1", 0.8F, 0.40F);
                cue(sound, t, 0.4F, "item/mace/smash_ground_heavy", 0.75F, 0.90F);
                cue(sound, t, 0.4F, "random/explode2", 0.8F, 0.35F);
                cue(sound, t, 0.405F, "ambient/weather/thunder2", 1.0F, 0.50F);
                cue(sound, t, 0.55F, "block/amethyst/resonate2", 1.2F, 0.35F);
                cue(sound, t, 0.57F, "block/beacon/power2", 1.4F, 0.30F);
                cue(sound, t, 0.74F, "item/trident/return2", 1.4F, 0.50F);
                cue(sound, t, 0.74F, "block/bell/bell_use01", 1.6F, 0.35F);
                cue(sound, t, 0.86F, "block/amethyst/shimmer", 1.5F, 0.50F);
            }
            case SOULS -> {
                cue(sound, t, 0.001F, "ambient/nether/soulsand_valley/whisper3", 1.0F, 0.60F);
                // each ghost: a voice as it rises, a charge and a chime as it is taken
                for (int i = 0; i < 6; i++) {
                    // Each ghost gets a voice at rises(i), then a charge and a soul-speed sound
                    // together at taken(i). The variants cycle by index.
                    cue(sound, t, SoulHarvest.rises(i), "mob/vex/idle" + (i % 4 + 1), 0.9F + 0.08F * i, 0.30F);
                    cue(sound, t, SoulHarvest.taken(i), "mob/vex/charge" + (i % 3 + 1), 1.2F + 0.06F * i, 0.30F);
                    cue(sound, t, SoulHarvest.taken(i), "enchant/soulspeed/soulspeed" + (i % 13 + 1), 1.5F, 0.30F);
                }
                cue(sound, t, 0.32F, "ambient/nether/soulsand_valley/voices2", 1.1F, 0.40F);
                cue(sound, t, 0.32999998F, "enchant/soulspeed/soulspeed5", 1.0F, 0.40F);
                cue(sound, t, 0.84999996F, "block/trial_spawner/ominous_activate", 1.3F, 0.45F);
            }
            case HELL -> {
                // the heartbeats, growing louder
                for (int i = 0; i < HellRift.HEARTBEATS.length; i++) {
                    // The warden heartbeat variants cycle 1 to 4, and the volume grows 0.08 per
                    // beat: the fifth beat plays at 0.87. Each cue checks its own time, so the
                    // listing order below does not matter.
                    cue(sound, t, HellRift.HEARTBEATS[i], "mob/warden/heartbeat_" + (i % 4 + 1),
                            0.75F, 0.55F + 0.08F * i);
                }
                cue(sound, t, 0.01F, "ambient/weather/thunder1", 0.5F, 0.45F);
                cue(sound, t, 0.09F, "random/explode1", 0.55F, 0.50F);
                cue(sound, t, 0.09F, "item/bucket/empty_lava1", 0.7F, 0.60F);
                cue(sound, t, 0.10F, "mob/ghast/scream3", 0.55F, 0.30F);
                cue(sound, t, 0.16000001F, "mob/warden/emerge", 0.85F, 0.85F);
                cue(sound, t, 0.49F, "mob/warden/roar_2", 0.75F, 0.95F);
                cue(sound, t, 0.50F, "mob/ghast/moan3", 0.5F, 0.35F);
                cue(sound, t, 0.72F, "mob/warden/listening_angry_2", 1.0F, 0.40F);
                cue(sound, t, 0.745F, "random/anvil_land", 1.6F, 0.35F);
                cue(sound, t, 0.73F, "ambient/nether/soulsand_valley/voices3", 0.9F, 0.55F);
                cue(sound, t, 0.74F, "mob/ghast/scream1", 0.8F, 0.30F);
                cue(sound, t, 0.78F, "mob/warden/angry_3", 0.8F, 0.75F);
                cue(sound, t, 0.805F, "mob/warden/dig", 0.7F, 0.70F);
                cue(sound, t, 0.835F, "mob/warden/angry_5", 0.7F, 0.65F);
                cue(sound, t, 0.92F, "random/explode3", 0.7F, 0.55F);
                cue(sound, t, 0.92F, "item/mace/smash_ground_heavy", 0.6F, 0.60F);
                cue(sound, t, 0.905F, "block/respawn_anchor/charge2", 1.2F, 0.40F);
                cue(sound, t, 0.965F, "block/respawn_anchor/set_spawn1", 1.3F, 0.50F);
            }
            case WAR -> warSounds(sound, t);
            case COURIER -> {
                cue(sound, t, 0.001F, "block/end_portal/endportal", 1.5F, 0.2F);
                cue(sound, t, 0.100F, "mob/enderdragon/growl2", 1.95F, 0.18F);
                for (int i = 0; i < DragonCourier.FLAPS.length; i++) {
                    // wings swell, hold, then fade toward the end
                    float vol = DragonCourier.FLAPS[i] < 0.42F
                            ? 0.12F + 0.30F * DragonCourier.FLAPS[i] / 0.42F
                            : DragonCourier.FLAPS[i] < 0.76F ? 0.40F
                            : 0.30F - 0.25F * (DragonCourier.FLAPS[i] - 0.76F) / 0.18F;
                    // The volume ramps from 0.12 to 0.42 before 0.42, holds at 0.40 until 0.76,
                    // then falls by 0.25 over the next 0.18. A flap at 0.21 plays at 0.27 and one
                    // at 0.85 at 0.175.
                    cue(sound, t, DragonCourier.FLAPS[i], "mob/enderdragon/wings" + (i % 6 + 1), 1.9F, vol);
                }
                cue(sound, t, 0.52F, "mob/allay/item_given2", 1.00F, 0.65F);
                cue(sound, t, 0.545F, "mob/cat/purr2", 1.35F, 0.35F);
                for (int i = 0; i < 3; i++) {
                    cue(sound, t, 0.54F + i * 0.045F, "random/orb", 1.20F + 0.25F * i, 0.28F);
                }
                cue(sound, t, 0.71F, "mob/enderdragon/growl3", 2.00F, 0.16F);
                cue(sound, t, 0.95F, "block/respawn_anchor/deplete1", 1.50F, 0.32F);
                cue(sound, t, 0.985F, "entity/wind_charge/wind_burst1", 1.70F, 0.18F);
            }
            case REAPER -> {
                cue(sound, t, 0.16F, "mob/phantom/flap3", 0.80F, 0.45F);
                cue(sound, t, 0.22F, "mob/vex/charge2", 0.60F, 0.18F);
                cue(sound, t, 0.76F, "item/crossbow/loading_end", 1.20F, 0.55F);
            }
            default -> {
                ArsenalShow show = Arsenal.show(s);
                if (show != null) {
                    // the show's own cues, timed in milliseconds
                    for (Cue cue : show.cues()) {
                        // The cue time in seconds is converted to progress through the show's
                        // length in milliseconds. A cue at 1.5 in a 6000 ms show fires at 0.25. A
                        // cue is skipped while the sound named by unless() is one of the sound
                        // system's own.
                        if (DragonFire.passed(lastT, t, cue.at() * 1000F / show.millis())
                                && (cue.unless() == null || !sound.hasOwn(cue.unless()))) {
                            sound.effect(cue.sound(), cue.pitch(), cue.loudness());
                        }
                    }
                }
            }
        }
    }

    private static void warSounds(de.alvera.preiswaechter.watch.ShopSounds sound, float t) {
        // Every time here is in show seconds and is mapped to progress through DragonWar.at before
        // the passed check.
        cue(sound, t, DragonWar.at(0.05F), "ambient/weather/thunder1", 0.5F, 0.55F);
        cue(sound, t, DragonWar.at(0.4F), "portal/trigger", 0.6F, 0.50F);
        cue(sound, t, DragonWar.at(1.1F), "block/chorus_flower/grow1", 0.8F, 0.60F);
        cue(sound, t, DragonWar.at(2.2F), "block/chorus_flower/grow3", 0.9F, 0.60F);
        // the endermen: one stare, then their teleport sounds
        cue(sound, t, DragonWar.at(DragonWar.endermanTimes(0)[0]), "mob/endermen/stare", 1.0F, 0.7F);
        for (int i = 0; i < 8; i++) {
            float[] times = DragonWar.endermanTimes(i);
            // Every enderman teleports with a pitch rising 0.05 per index. Only the even ones add
            // a second teleport at times[2].
            cue(sound, t, DragonWar.at(times[1]), "mob/endermen/portal", 1.0F + 0.05F * i, 0.35F);
            if (i % 2 == 0) {
                cue(sound, t, DragonWar.at(times[2]), "mob/endermen/portal2", 0.9F + 0.05F * i, 0.35F);
            }
        }
        cue(sound, t, DragonWar.at(19.25F), "mob/endermen/scream1", 0.9F, 0.5F);
        cue(sound, t, DragonWar.at(19.55F), "mob/endermen/scream3", 1.1F, 0.45F);
        cue(sound, t, DragonWar.at(19.4F), "item/mace/smash_ground3", 0.6F, 0.8F);
        cue(sound, t, DragonWar.at(25.5F), "block/amethyst/shimmer", 1.2F, 0.7F);
        // thunder after every third bolt
        for (int i = 1; i < DragonWar.bolts(); i += 3) {
            // i steps 1, 4, 7 and so on, so i % 3 + 1 is 2 each time. Each thunder follows its
            // bolt by 0.3 s.
            cue(sound, t, DragonWar.at(DragonWar.bolt(i)[0] + 0.30F),
                    "ambient/weather/thunder" + (i % 3 + 1), 0.7F, 0.30F);
        }
        // each rise and its blast
        for (int i = 0; i < 10; i++) {
            float rise = DragonWar.riseAt(i);
            cue(sound, t, DragonWar.at(rise), "random/explode" + (i % 4 + 1), 0.75F, 0.40F);
            cue(sound, t, DragonWar.at(rise + 0.02F), "block/deepslate/break" + (i % 4 + 1), 0.5F, 0.7F);
            cue(sound, t, DragonWar.at(rise + 0.6F), "block/beacon/activate", 1.4F, 0.35F);
            float blast = DragonWar.blastAt(i);
            cue(sound, t, DragonWar.at(blast), "random/explode" + ((i + 2) % 4 + 1), 0.7F, 0.75F);
            cue(sound, t, DragonWar.at(blast + 0.03F), "block/respawn_anchor/deplete1", 0.6F, 0.6F);
        }
        cue(sound, t, DragonWar.at(3.90F), "block/end_portal/endportal", 0.9F, 0.60F);
        cue(sound, t, DragonWar.at(4.60F), "mob/enderdragon/growl1", 0.9F, 0.9F);
        cue(sound, t, DragonWar.at(5.10F), "mob/enderdragon/growl3", 1.15F, 0.9F);
        cue(sound, t, DragonWar.at(5.15F), "mob/blaze/breathe1", 0.5F, 0.6F);
        // The wing beat times in seconds. Their sound variants cycle 1 to 6 by index.
        float[] wingsOut = {5.20F, 7.80F, 10.90F, 11.45F, 13.20F, 15.30F, 21.70F, 23.30F, 23.75F};
        // the third and fourth wing beats are loud
        for (int i = 0; i < wingsOut.length; i++) {
            cue(sound, t, DragonWar.at(wingsOut[i]), "mob/enderdragon/wings" + (i % 6 + 1),
                    0.9F, i == 2 || i == 3 ? 1.0F : 0.55F);
        }
        // the dragon's breath: a launch and a blaze breath
        float[] breaths = {5.85F, 7.30F, 10.50F, 13.35F, 22.85F};
        for (int i = 0; i < breaths.length; i++) {
            cue(sound, t, DragonWar.at(breaths[i]), "mob/ghast/fireball4", 0.6F, 0.7F);
            cue(sound, t, DragonWar.at(breaths[i] + 0.05F), "mob/blaze/breathe" + (i % 4 + 1), 0.55F, 0.6F);
        }
        for (int i = 0; i < DragonWar.fireballs(); i++) {
            float[] shot = DragonWar.fireball(i);
            cue(sound, t, DragonWar.at(shot[0]), "mob/ghast/fireball4", 1.2F, 0.5F);
            // Every fireball has a launch sound. The third value chooses the impact sound at
            // shot[1]: -2 plays an explosion, -1 a dragon hit, and any other value plays none.
            if (shot[2] == -2) {
                cue(sound, t, DragonWar.at(shot[1]), "random/explode" + (i % 4 + 1), 1.0F, 0.6F);
            } else if (shot[2] == -1) {
                cue(sound, t, DragonWar.at(shot[1]), "mob/enderdragon/hit" + (i % 4 + 1), 1.1F, 0.6F);
            }
        }
        // Every other shot gets a charge at hit[1] and a sonic boom at hit[2].
        for (int i = 0; i < DragonWar.shots(); i += 2) {
            float[] hit = DragonWar.shot(i);
            cue(sound, t, DragonWar.at(hit[1]), "block/respawn_anchor/charge" + (i % 3 + 1), 1.7F, 0.3F);
            cue(sound, t, DragonWar.at(hit[2]), "mob/warden/sonic_boom" + (i % 4 + 1), 1.6F, 0.25F);
        }
        cue(sound, t, DragonWar.at(6.30F), "mob/enderdragon/hit1", 0.9F, 0.6F);
        cue(sound, t, DragonWar.at(10.60F), "mob/enderdragon/growl2", 1.0F, 1.0F);
        cue(sound, t, DragonWar.at(10.90F), "mob/enderdragon/hit2", 0.85F, 0.6F);
        // Every other meteor gets an explosion at meteor(i)[0].
        for (int i = 0; i < DragonWar.meteors(); i += 2) {
            cue(sound, t, DragonWar.at(DragonWar.meteor(i)[0]),
                    "random/explode" + (i % 4 + 1), 1.3F, 0.35F);
        }
        cue(sound, t, DragonWar.at(16.40F), "item/mace/smash_ground_heavy", 0.6F, 0.9F);
        cue(sound, t, DragonWar.at(16.40F), "item/trident/thunder1", 0.8F, 0.6F);
        cue(sound, t, DragonWar.at(16.449999F), "mob/enderdragon/hit3", 0.8F, 0.8F);
        cue(sound, t, DragonWar.at(15.30F), "mob/enderdragon/growl4", 0.8F, 0.9F);
        cue(sound, t, DragonWar.at(19.00F), "random/explode1", 0.5F, 1.0F);
        cue(sound, t, DragonWar.at(19.04F), "item/mace/smash_ground_heavy", 0.5F, 1.0F);
        cue(sound, t, DragonWar.at(19.08F), "random/explode3", 0.6F, 0.9F);
        cue(sound, t, DragonWar.at(19.10F), "ambient/weather/thunder2", 0.6F, 0.7F);
        cue(sound, t, DragonWar.at(19.15F), "damage/fallbig", 0.5F, 0.8F);
        cue(sound, t, DragonWar.at(20.00F), "mob/enderdragon/end", 1.0F, 0.8F);
        cue(sound, t, DragonWar.at(22.80F), "random/explode4", 0.7F, 0.9F);
        cue(sound, t, DragonWar.at(22.849998F), "item/totem/use_totem", 0.6F, 0.5F);
        cue(sound, t, DragonWar.at(24.20F), "item/mace/smash_ground1", 0.6F, 0.8F);
        cue(sound, t, DragonWar.at(24.230001F), "damage/fallbig", 0.7F, 0.6F);
        cue(sound, t, DragonWar.at(25.50F), "block/respawn_anchor/charge2", 1.1F, 0.5F);
        cue(sound, t, DragonWar.at(27.00F), "block/respawn_anchor/set_spawn1", 1.2F, 0.6F);
        cue(sound, t, DragonWar.at(27.02F), "item/totem/use_totem", 1.4F, 0.3F);
        cue(sound, t, DragonWar.at(27.15F), "mob/enderdragon/growl1", 1.05F, 1.0F);
        cue(sound, t, DragonWar.at(27.18F), "mob/ravager/roar1", 0.7F, 0.6F);
        cue(sound, t, DragonWar.at(27.80F), "block/basalt/break1", 0.5F, 0.7F);
        cue(sound, t, DragonWar.at(27.849998F), "ambient/weather/thunder3", 0.5F, 0.4F);
        cue(sound, t, DragonWar.at(28.75F), "block/respawn_anchor/deplete2", 0.8F, 0.5F);
    }

    private static void cue(de.alvera.preiswaechter.watch.ShopSounds sound, float t, float at,
                            String id, float pitch, float loudness) {
        // passed receives the previous frame's progress and the current one, so each cue depends
        // on frame() calling sounds() before it updates lastT.
        if (DragonFire.passed(lastT, t, at)) {
            sound.effect(id, pitch, loudness);
        }
    }

    /**
     * Clamps and packs four channels, with the first argument in the top byte. Callers pass the
     * fade there and the colour after it. color(1, 0, 0.5, 1) gives 0xFF0080FF.
     */
    static int color(float r, float g, float b, float a) {
        return (channel(r) << 24) | (channel(g) << 16) | (channel(b) << 8) | channel(a);
    }

    private static int channel(float v) {
        // Clamps to 0..1 and scales to 0..255 with rounding: 0.5 gives 128, 1.2 gives 255 and -0.3
        // gives 0.
        return Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    /** Creates the flat, nebula, tint and smoke render types before any other. */
    private static void skiesFirst() {
        // The flag is set before anything is created, so the nested computeIfAbsent calls run only
        // once.
        if (skiesFirst) return;
        skiesFirst = true;
        for (class_2960 t : new class_2960[] { FLAT, BigTextures.NEBULA }) {
            SHADED.computeIfAbsent(t, k -> DragonFireEffects.late(class_12249.method_76000(k)));
        }
        // The tint layer is a tinted type over the flat texture, kept outside TINTED so
        // tinted(into) can reach it directly.
        tint = DragonFireEffects.late(class_12249.method_75988(FLAT, true));
        TINTED.computeIfAbsent(MoodPaint.SMOKE,
                k -> DragonFireEffects.late(class_12249.method_75988(k, true)));
    }

    /** Render type of the flat tint layer. */
    private static class_1921 tint;
    private static boolean skiesFirst;

    /**
     * skiesFirst() runs before the made check, so the early types exist even when this returns at
     * once.
     */
    static void make() {
        skiesFirst();
        if (made) {
            return;
        }
        made = true;
        starfield = DragonFireEffects.late(class_12249.method_76011());
        paint(SOFT, 32, (x, y) -> {
            // Radial falloff squared: 1 at the centre, 0.25 at half radius, 0 at the edge and
            // beyond.
            float r = Math.max(0, 1 - (float) Math.sqrt(x * x + y * y));
            return r * r;
        });
        // a band: bright along its middle line, fading to the edges
        paint(BEAM, 16, (x, y) -> {
            // Depends only on y, so it stretches along the band. At half width it is 0.125.
            float b = 1 - Math.abs(y);
            return Math.max(0, b * b * b);
        });
        paint(VORTEX, 64, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            if (r >= 1) {
                return 0F;
            }
            // cos(3θ + 9r) makes three arms that curl as the radius grows. Multiplying by (1 - r)
            // and by a ramp over the inner quarter darkens the rim and the centre; at r 0.125 the
            // ramp is 0.5.
            float arm = 0.5F + 0.5F * (float) Math.cos(3 * (float) Math.atan2(y, x) + 9 * r);
            return arm * arm * (1 - r) * Math.min(1, r / 0.25F);
        });
        // outer ring, thin inner ring and a ring of ticks
        paint(CIRCLE, 64, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            // A main ring peaking at radius 0.88 that reaches zero 0.06 away, and a fainter inner
            // ring at 0.72 capped at 0.6.
            float ring = Math.max(0, 1 - Math.abs(r - 0.88F) / 0.06F);
            float inner = Math.max(0, 1 - Math.abs(r - 0.72F) / 0.025F) * 0.6F;
            float a = (float) Math.atan2(y, x);
            // Twenty-four tick marks, one per lobe of cos(24a) above 0.85, each within 0.04 of
            // radius 0.80. The sum of all three is capped at 1.
            float ticks = (Math.abs(r - 0.80F) < 0.04F && Math.cos(a * 24) > 0.85 ? 0.8F : 0);
            return Math.min(1, ring + inner + ticks);
        });
        // Fully opaque white 4-pixel texture, used for screen flashes, darkening and veils.
        paint(FLAT, 4, (x, y) -> 1F);
    }

    private interface Shade {

        float alpha(float x, float y);
    }

    private static void paint(class_2960 id, int size, Shade shade) {
        // Paints a square texture of the given size from a shade function in alpha only, then
        // registers it under id.
        class_1043 dynamic = new class_1043(() -> "ChronoKit show " + id.method_12832(), size, size, false);
        class_1011 image = dynamic.method_4525();
        float c = size / 2F;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Pixel centres map to -1..1. With size 32, pixel 0 maps to -0.96875 and pixel 31
                // to +0.96875.
                float a = shade.alpha((px + 0.5F - c) / c, (py + 0.5F - c) / c);
                int alpha = Math.round(Math.max(0, Math.min(1, a)) * 255);
                // Colour is white and only alpha varies, so the batches' vertex colours decide the
                // hue.
                image.method_61941(px, py, (alpha << 24) | 0xFFFFFF);
            }
        }
        dynamic.method_4524();
        // Registered under the same id that own() built and the render types use, so the batches
        // find the painted pixels.
        class_310.method_1551().method_1531().method_4616(id, dynamic);
    }
}
