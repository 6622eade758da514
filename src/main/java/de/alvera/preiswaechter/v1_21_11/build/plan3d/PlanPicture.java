/*
 * Paints a building plan as a rotatable 3D picture inside a GUI rectangle: submit packs every view
 * setting into a State, and the render callback keeps the last texture when a new State matches it
 * in size and every setting, otherwise paint redraws it. paint builds the camera transform from
 * the framed plan bounds, fills the shared VIEW array and SPOT scratch vector, then asks faces for
 * the plan's prepared face lists. Those lists sort each visible face into a pass (solid, marked,
 * pale, dim, wrong outline, ghost); small plans are collected on the calling thread, large ones on
 * a single background worker whose finished result bumps a generation counter that enters later
 * submitted versions and so forces a repaint. When a block covers under a few pixels, cubes of
 * grouped blocks replace model faces and are drawn by cubes instead of emit. Looks decides for
 * each block how it is drawn from progress, filter, cut, highlight and layer window, and which
 * neighbours hide which faces.
 */
package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import de.alvera.preiswaechter.build.PlanCamera;
import de.alvera.preiswaechter.build.PlanFilter;
import de.alvera.preiswaechter.build.PlanProgress;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1059;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_12249;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_8030;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * GUI element that paints a build plan as a rotatable 3D picture.
 */
public final class PlanPicture extends class_11239<PlanPicture.State> {

    private static final int FULL_LIGHT = 0xF000F0;

    /** Texture coordinates of a face's four corners. */
    private static final float[][] CELL_UV = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /**
     * Colours are packed with alpha in the top byte, then red, green and blue; faded, shadeBy,
     * shade and ghostly all rely on that layout.
     */
    public static final int BUILT = 0xFF5AC878;
    public static final int BLUE = 0xFF7DC3FF;
    public static final int RED = 0xFFFF3346;
    public static final int MARKING = 0xFFD45CFF;
    public static final int GREY = 0xFFA4AAB4;
    /**
     * The cell colours below feed Looks.colour and the coarse collector; several carry an alpha
     * below full, so pale, dim and unseen cells draw fainter than solid ones.
     */
    private static final int MISSING_CELL = 0xFF9CD0FF;
    private static final int MISSING_FORWARD = 0xD87DC3FF;
    private static final int WRONG_CELL = 0xF0FF3346;
    private static final int WRONG_OUTLINE = 0x9CFF3346;
    private static final int WRONG_EDGE = 0xFFFF8C96;
    private static final int UNSEEN_CELL = 0x50C8CCD4;
    private static final int DIM_CELL = 0x40D8DCE4;
    private static final int MARKED_CELL = 0xE8D45CFF;
    private static final int PICKED_FILL = 0x8CFFFFFF;
    private static final int PICKED_EDGE = 0xFFFFFFFF;
    /** Below this many screen pixels per block the picture draws coarse cubes. */
    private static final float FINE = 4.5F;
    /** The smallest on-screen size of a coarse cube, in pixels. */
    private static final float COARSE_PIXELS = 6;
    /**
     * Rim colours of solid blocks by progress; Looks.rim halves their alpha in real mode.
     */
    private static final int BUILT_RIM = 0xC05AC878;
    private static final int MISSING_RIM = 0xD87DC3FF;

    /**
     * Volatile so a reader on any thread sees the latest timing written by the render call.
     */
    private static volatile double lastMillis;

    /**
     * The State of the last render call; method_72113 compares each new submission against it.
     */
    private State last;

    /**
     * The plan's bounds as {minX, minY, minZ, maxX, maxY, maxZ}, narrowed
     * on the window's axis to the layer window when it overlaps them.
     */
    static int[] box(PlanBlocks plan, int[] window) {
        // Example: a plan spanning y 60..90 with window {1, 70, 75} yields a box whose y range is
        // 70..75 and whose x and z ranges are the plan's.
        int[] box = {plan.minX, plan.minY, plan.minZ, plan.maxX, plan.maxY, plan.maxZ};
        if (window != null) {
            int axis = window[0];
            int low = Math.max(box[axis], window[1]);
            int high = Math.min(box[axis + 3], window[2]);
            // With no overlap, such as window {1, 100, 120} on that plan, low 100 exceeds high 90
            // and the full bounds are kept.
            if (low <= high) {
                box[axis] = low;
                box[axis + 3] = high;
            }
        }
        return box;
    }

    /** Is the block inside the active layer window? */
    static boolean within(int[] window, int x, int y, int z) {
        if (window == null) {
            return true;
        }
        // window[0] picks the axis, 0 for x, 1 for y and any other value for z; low and high are
        // inclusive.
        int value = window[0] == 0 ? x : window[0] == 1 ? y : z;
        return value >= window[1] && value <= window[2];
    }

    /** Milliseconds painting the body last took. */
    public static double lastMillis() {
        return lastMillis;
    }

    public PlanPicture(class_4597.class_4598 buffers) {
        super(buffers);
    }

    /** Registers the picture and the reload listener for its block models. */
    public static void register() {
        // Each GUI context gets its own picture, built on that context's vertex consumers.
        SpecialGuiElementRegistry.register(context -> new PlanPicture(context.vertexConsumers()));
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return class_2960.method_60655("preiswaechter", "bauplan3d_models");
            }

            @Override
            public void method_14491(class_3300 resourceManager) {
                // If this reload changes PlanModels.revision, planVersion changes with it and
                // cached faces no longer match the next look.
                PlanModels.reloaded();
            }
        });
    }

    /**
     * Submit the body to {@code context}. The rotation is {@code yaw}
     * degrees about the vertical and {@code pitch} about the screen
     * horizontal.
     */
    public static void submit(
        class_332 context,
        PlanBlocks plan,
        int x0,
        int y0,
        int x1,
        int y1,
        class_8030 scissor,
        float yaw,
        float pitch,
        float zoom,
        PlanFilter filter,
        int cut,
        int highlight,
        int picked,
        int[] window,
        float panX,
        float panY,
        boolean firm
    ) {
        // Forwards with flat off and the generation-mixed version, so a body the worker finished
        // since the last frame counts as a new look.
        submit(context, plan, x0, y0, x1, y1, scissor, yaw, pitch, zoom, filter, cut, highlight,
            picked, false, version(plan), window, panX, panY, firm);
    }

    /** The version handed to the renderer, with the worker's generation
        mixed in so a body landed by the worker repaints. */
    static long version(PlanBlocks plan) {
        // The cast binds before the shift, so generation's low eight bits fill the top byte;
        // generation 3 XORs 0x03 into bits 56 to 63. Only the single worker thread writes
        // generation.
        return planVersion(plan) ^ (long) generation << 56;
    }

    /** Submit with an explicit version. */
    static void submit(
        class_332 context,
        PlanBlocks plan,
        int x0,
        int y0,
        int x1,
        int y1,
        class_8030 scissor,
        float yaw,
        float pitch,
        float zoom,
        PlanFilter filter,
        int cut,
        int highlight,
        int picked,
        boolean flat,
        long version,
        int[] window,
        float panX,
        float panY,
        boolean firm
    ) {
        // The projected middle is subtracted from the pan, so a zero pan centres the visible
        // extent of the rotated plan rather than the centre of its bounding box.
        float[] z = middle(plan, window, yaw, pitch);
        // Scale is always 1 here; with no window, axis is -1 and low and high are 0. Every field
        // sameLook compares must be packed into this State.
        context.field_59826.method_70922(new State(x0, y0, x1, y1, 1, scissor,
            class_11256.method_71535(x0, y0, x1, y1, scissor), yaw, pitch, zoom, filter.ordinal(), cut,
            highlight, picked, flat, version, window == null ? -1 : window[0],
            window == null ? 0 : window[1], window == null ? 0 : window[2], panX - z[0], panY - z[1], firm));
    }

    /** The cached projected middle. */
    private static float[] middle = {0, 0};

    /**
     * The middle of the plan's projected screen extent at unit scale,
     * sampled over at most about 40,000 blocks and cached per plan,
     * rotation, layer window and size.
     */
    static float[] middle(PlanBlocks plan, int[] windowForCut, float yaw, float pitch) {
        // The cache key mixes the bits of yaw and pitch, the window's hash and the block count; a
        // change in any of them, or a different plan object, recomputes the middle.
        long look = Float.floatToIntBits(yaw) * 31L + Float.floatToIntBits(pitch) + Arrays.hashCode(windowForCut)
            * 1000003L + plan.size() * 7919L;
        if (plan != MIDDLE_PLAN || look != MIDDLE_LOOK) {
            int[] window = box(plan, windowForCut);
            // Centres sit half a block past the midpoint of the inclusive bounds: x 0..9 gives (0
            // + 9 + 1) / 2 = 5.0, the middle of blocks spanning 0 to 10.
            double centreX = (window[0] + window[3] + 1) / 2.0;
            double centreY = (window[1] + window[4] + 1) / 2.0;
            double centreZ = (window[2] + window[5] + 1) / 2.0;
            double radians = Math.toRadians(yaw);
            double tilt = Math.toRadians(pitch);
            double cosX = Math.cos(radians);
            double sinX = Math.sin(radians);
            double cosY = Math.cos(tilt);
            double sinY = Math.sin(tilt);
            // Half the screen width of a unit cube turned by yaw: 0.5 at yaw 0, and 0.5 * (0.707 +
            // 0.707) = 0.707 at 45 degrees.
            double screenX = 0.5 * (Math.abs(cosX) + Math.abs(sinX));
            // This is a screen half-extent, not a world-axis extent: at
            // non-zero pitch every horizontal view axis can contribute.
            double screenY = 0.5 * (Math.abs(sinY * sinX) + Math.abs(cosY) + Math.abs(sinY * cosX));
            double minU = Double.POSITIVE_INFINITY;
            double maxU = Double.NEGATIVE_INFINITY;
            double minV = Double.POSITIVE_INFINITY;
            double maxV = Double.NEGATIVE_INFINITY;
            // Samples every stride-th block: 100,000 blocks give stride 2 and 50,000 samples, and
            // any plan under 80,000 blocks is visited in full.
            int stride = Math.max(1, plan.size() / 40_000);
            for (int i = 0; i < plan.size(); i += stride) {
                long pos = plan.pos(i);
                int xx = class_2338.method_10061(pos);
                int yy = class_2338.method_10071(pos);
                int zz = class_2338.method_10083(pos);
                // Only blocks inside the layer window count toward the extent.
                if (!within(windowForCut, xx, yy, zz)) {
                    continue;
                }
                double dx = xx + 0.5 - centreX;
                double dy = yy + 0.5 - centreY;
                double dz = zz + 0.5 - centreZ;
                // right and up project the block centre onto the screen axes for this yaw and
                // pitch; each block then widens the extent by the cube's half-extents.
                double right = cosX * dx + sinX * dz;
                double up = -(sinY * sinX * dx + cosY * dy - sinY * cosX * dz);
                minU = Math.min(minU, right - screenX);
                maxU = Math.max(maxU, right + screenX);
                minV = Math.min(minV, up - screenY);
                maxV = Math.max(maxV, up + screenY);
            }
            // If no sampled block lay in the window, the bounds stayed infinite and the middle
            // falls back to {0, 0}.
            middle = minU > maxU ? new float[] {0, 0}
                : new float[] {(float) ((minU + maxU) / 2), (float) ((minV + maxV) / 2)};
            // The plan is compared by identity, so a new plan object with the same content still
            // recomputes.
            MIDDLE_PLAN = plan;
            MIDDLE_LOOK = look;
        }
        return middle;
    }
    /**
     * Key of the cached middle: the plan object and the mixed hash of rotation, window and size.
     */
    private static PlanBlocks MIDDLE_PLAN;
    private static long MIDDLE_LOOK;

    @Override
    public Class<State> method_70903() {
        return State.class;
    }

    @Override
    protected String method_70906() {
        return "chronokit_bauplan_3d";
    }

    /** A submission that looks like the last painted one reuses its texture. */
    @Override
    protected boolean method_72113(State state) {
        return last != null && sameLook(state, last);
    }

    private static boolean sameLook(State state, State last) {
        // Only the rectangle's width and height are compared, not its position, so a picture moved
        // on screen with unchanged settings keeps its texture.
        return state.x1() - state.x0() == last.x1() - last.x0()
            && state.y1() - state.y0() == last.y1() - last.y0() && state.yaw() == last.yaw()
            && state.pitch() == last.pitch() && state.zoom() == last.zoom() && state.filter() == last.filter()
            && state.cut() == last.cut() && state.highlight() == last.highlight()
            && state.picked() == last.picked() && state.flat() == last.flat()
            && state.version() == last.version()
            && state.axis() == last.axis() && state.low() == last.low()
            && state.high() == last.high()
            && state.panX() == last.panX() && state.panY() == last.panY()
            && state.real() == last.real() && state.scale() == last.scale();
    }

    @Override
    protected float method_70907(int height, int guiScale) {
        return height / 2f;
    }

    @Override
    protected void method_70905(State state, class_4587 matrices) {
        // Recorded before the empty check, so even an empty plan's State becomes the reference for
        // reuse.
        this.last = state;
        // The plan comes from PlanTracker at paint time; the State carries only its version.
        PlanBlocks plan = PlanTracker.plan();
        if (plan == null || plan.size() == 0) {
            return;
        }
        PlanTextures.make();
        long until = System.nanoTime();
        paint(plan, state, matrices, field_59933);
        // Elapsed nanoseconds become milliseconds; only paint is timed, not PlanTextures.make.
        lastMillis = (System.nanoTime() - until) / 1_000_000.0;
    }

    /** The colour for a progress state. */
    public static int colour(byte state) {
        return switch (state) {
            case 1 -> BLUE;
            case 2 -> BUILT;
            case 3 -> RED;
            default -> GREY;
        };
    }

    /** Does the filter draw this state as forward art? */
    public static boolean forward(PlanFilter filter, byte progress) {
        return switch (filter) {
            case ALL -> true;
            case MISSING -> progress == 1;
            case WRONG -> progress == 3;
            case DONE -> progress == 2;
        };
    }

    /** Everything that decides which faces a picture draws. */
    record Look(PlanBlocks plan, long version, int filter, int cut, int highlight,
                boolean fine, int coarse, int axis, int low, int high,
                boolean real) {

        /**
         * Rebuilds the {axis, low, high} window that box, within and Looks expect; a negative axis
         * means no window.
         */
        int[] layers() {
            return axis < 0 ? null : new int[] {axis, low, high};
        }
    }

    /** Prepared faces: per pass a list of (block, face, colour) triples and
        its used length; {@code cells} is set for coarse pictures. */
    record Faces(Look look, int[][] lists, int[] sizes, PlanModels.Shape[] shapes,
                 int[] cells) {}

    /** The face lists, by pass. */
    private static final int BUILT_PASS = 0, MARKED_PASS = 1, PALE_PASS = 2, DIM_PASS = 3,
        WRONG_PASS = 4, GHOST_PASS = 5, PASSES = 6;

    /**
     * ghostly keeps only GHOST_TINT's alpha, so its colour bits have no effect; GHOST_VEIL is the
     * veil colour once the camera is close.
     */
    private static final int GHOST_TINT = 0x8CFFFFFF, GHOST_VEIL = 0x60C8DCFF;

    /** Plans up to this many blocks are prepared inline, larger ones on the worker. */
    private static final int AT_ONCE = 300_000;

    /**
     * One daemon worker at minimum priority: at most one preparation runs at a time, queued tasks
     * run in order, and the thread does not keep the JVM alive.
     */
    private static final ExecutorService PREPARER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChronoKit Bauplan-Bild");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private static void paint(PlanBlocks plan, State state, class_4587 matrices, class_4597 consumers) {
        // The rectangle's width and height go to PlanCamera.of with the framed box; its fit then
        // scales pan, transform and culling.
        int width = state.x1() - state.x0();
        int height = state.y1() - state.y0();
        // Axis -1 means no window, matching how submit packs it.
        int[] window = state.axis() < 0 ? null
            : new int[] {state.axis(), state.low(), state.high()};
        // Windowed, the body frames to the window.
        int[] framed = box(plan, window);
        PlanCamera camera = PlanCamera.of(framed[0], framed[1], framed[2], framed[3], framed[4], framed[5],
            state.yaw(), state.pitch(), state.zoom(), width, height);
        double[] z = camera.center();

        matrices.method_22903();
        // Pan values are at unit scale, like middle's offset, so they are multiplied by the camera
        // fit.
        matrices.method_46416(state.panX() * camera.fit, state.panY() * camera.fit, 0f);
        matrices.method_22905(1f, -1f, -0.05f);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(state.pitch()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(state.yaw()));
        matrices.method_22905(camera.fit, camera.fit, camera.fit);
        // Vertices are later given as offsets from the plan's minimum corner, so this last shift
        // places that corner relative to the camera centre z and keeps the emitted coordinates
        // small.
        matrices.method_46416((float) (plan.minX - z[0]), (float) (plan.minY - z[1]), (float) (plan.minZ - z[2]));

        Matrix4f modelView = matrices.method_23760().method_23761();
        // guiScale multiplies the pan, extents and block size stored in VIEW.
        float guiScale = class_310.method_1551().method_22683().method_4495();
        modelView.transformPosition((float) (z[0] - plan.minX), (float) (z[1] - plan.minY), (float) (z[2] - plan.minZ),
            SPOT);
        // Depth range over the corners of the framed box.
        float depth0 = Float.NEGATIVE_INFINITY;
        float depth1 = Float.POSITIVE_INFINITY;
        // Each m from 0 to 7 picks one corner by its bits: bit 0 max x, bit 1 max y, bit 2 max z,
        // so m = 5 is max x, min y, max z. The upper side adds 1 because bounds are inclusive.
        for (int m = 0; m < 8; m++) {
            modelView.transformPosition(framed[0] - plan.minX + (m & 1) * (framed[3] - framed[0] + 1f),
                framed[1] - plan.minY + (m >> 1 & 1) * (framed[4] - framed[1] + 1f),
                framed[2] - plan.minZ + (m >> 2 & 1) * (framed[5] - framed[2] + 1f), SPOT);
            // depth0 ends as the largest z over the corners and depth1 as the smallest; depthAt
            // maps depth0 to full strength and depth1 to three quarters.
            depth0 = Math.max(depth0, SPOT.z);
            depth1 = Math.min(depth1, SPOT.z);
        }
        // The centre is projected again because the corner loop overwrote SPOT; VIEW's first two
        // values read it.
        modelView.transformPosition((float) (z[0] - plan.minX), (float) (z[1] - plan.minY),
            (float) (z[2] - plan.minZ), SPOT);
        // Screen x/y of the unpanned centre, the half extents, the pixel
        // scale of one block and the depth range.
        VIEW = new float[] {SPOT.x - state.panX() * camera.fit * guiScale,
            SPOT.y - state.panY() * camera.fit * guiScale,
            (width / 2f + camera.fit * 2) * guiScale, (height / 2f + camera.fit * 2) * guiScale,
            camera.fit * guiScale, depth0, depth1};

        // Below the fine size, blocks are grouped into power-of-two cubes
        // at least COARSE_PIXELS across on screen.
        boolean caught = camera.fit < FINE;
        // Example: fit 0.5 doubles 2 to 4, 8 and 16, where 16 * 0.5 = 8 reaches 6 and stops; fit 4
        // stops at 2 since 8 is enough; fit 0.1 stops at the cap 32. Zero means model faces.
        int refined = 0;
        if (caught) {
            refined = 2;
            while (camera.fit * refined < COARSE_PIXELS && refined < 32) {
                refined *= 2;
            }
        }
        // Look uses planVersion without the generation, so a finished worker body still matches
        // it; the State's version only forces the repaint.
        Look look = new Look(plan, planVersion(plan), state.filter(), state.cut(), state.highlight(),
            caught, refined, state.axis(), state.low(), state.high(), state.real());
        Faces faces = faces(look);
        // A body with cells was prepared coarse and goes to cubes; a null body, for a large plan
        // still on the worker with no earlier body of that plan, draws no blocks.
        if (faces != null && faces.cells() != null) {
            emitCoarse(consumers, modelView, faces);
        } else if (faces != null) {
            // Pass order: solid faces, their edge cells unless real, marked, ghosts, pale, dim,
            // wrong outlines. Flat pictures use PlanTextures.SOLID and FLAT mode; ghost, pale and
            // dim passes are sorted by depth, the others stream in list order.
            emit(consumers.method_73477(class_12249.method_76022(state.flat() ? PlanTextures.SOLID : class_1059.field_5275)), modelView,
                plan, faces, BUILT_PASS, state.flat() ? FLAT : TEXTURED, 0, false);
            if (!look.real()) {
                emit(consumers.method_73477(class_12249.method_76022(PlanTextures.EDGE)), modelView,
                    plan, faces, BUILT_PASS, CELLS, 0, false);
            }
            emit(consumers.method_73477(class_12249.method_76022(look.real() ? PlanTextures.FIRM : PlanTextures.THIN)), modelView,
                plan, faces, MARKED_PASS, CELLS, 0, false);
            // Ghost faces: tinted, veiled, and outlined once the camera is close.
            if (faces.sizes()[GHOST_PASS] > 0) {
                emit(consumers.method_73477(class_12249.method_76022(state.flat() ? PlanTextures.SOLID : class_1059.field_5275)), modelView,
                    plan, faces, GHOST_PASS, state.flat() ? GHOST_FLAT : GHOSTLY, GHOST_TINT, true);
                // depth ramps ghost outlines in between fit 6 and 12: fit 9 gives 0.5, a veil from
                // smallVeil(0.5) with alpha 124, and edges at half MISSING_FORWARD's alpha; from
                // fit 12 the fixed GHOST_VEIL and full edges apply.
                float depth = Math.max(0f, Math.min(1f, (camera.fit - 6f) / 6f));
                emit(consumers.method_73477(class_12249.method_76022(PlanTextures.SOLID)), modelView,
                    plan, faces, GHOST_PASS, CELLS, depth >= 1f ? GHOST_VEIL : smallVeil(1f - depth), true);
                if (depth > 0f) {
                    emit(consumers.method_73477(class_12249.method_76022(PlanTextures.EDGE)), modelView,
                        plan, faces, GHOST_PASS, CELLS, faded(MISSING_FORWARD, depth), true);
                }
            }
            emit(consumers.method_73477(class_12249.method_76022(PlanTextures.THIN)), modelView,
                plan, faces, PALE_PASS, CELLS, 0, true);
            emit(consumers.method_73477(class_12249.method_76022(PlanTextures.EDGE)), modelView,
                plan, faces, DIM_PASS, CELLS, 0, true);
            // Wrong outlines replace each stored colour, which collect leaves 0, with
            // WRONG_OUTLINE.
            if (faces.sizes()[WRONG_PASS] > 0) {
                emit(consumers.method_73477(class_12249.method_76028(PlanTextures.EDGE)), modelView,
                    plan, faces, WRONG_PASS, CELLS, WRONG_OUTLINE, false);
            }
        }

        // The picked block: a translucent fill and a cell outline, drawn last.
        int picked = state.picked();
        // The picked index must be in range, at or below the cut and inside the window, the same
        // visibility test Looks uses, so a hidden block gets no outline.
        if (picked >= 0 && picked < plan.size() && class_2338.method_10071(plan.pos(picked)) <= state.cut()
            && within(window, class_2338.method_10061(plan.pos(picked)), class_2338.method_10071(plan.pos(picked)),
            class_2338.method_10083(plan.pos(picked)))) {
            // The shape comes from the block's wanted state; drawWhole draws nothing when there is
            // none.
            PlanModels.Shape shape = PlanModels.shape(plan.wanted(picked));
            drawWhole(consumers.method_73477(class_12249.method_76028(PlanTextures.SOLID)), modelView, plan, shape,
                picked, PICKED_FILL);
            drawWhole(consumers.method_73477(class_12249.method_76028(PlanTextures.CELL)), modelView, plan, shape,
                picked, PICKED_EDGE);
        }
        matrices.method_22909();
    }

    /** Whether a body for this plan is being prepared while none is ready. */
    static boolean drawing(PlanBlocks plan) {
        Look want = PlanPicture.working;
        Faces have = PlanPicture.ready;
        // True only while the worker holds a look for this plan and the ready body, if any,
        // belongs to another plan; an older body of the same plan counts as drawn.
        return want != null && want.plan() == plan && (have == null || have.look().plan() != plan);
    }

    /** The ghost veil: strength 0 gives {@link #GHOST_VEIL}, more strength
        is more opaque. */
    private static int smallVeil(float strength) {
        // At strength 0 this gives alpha 96, red 200, green 220, blue 255, which is GHOST_VEIL; at
        // 1 it gives alpha 152, red 152, green 200, a denser veil.
        int alpha = Math.round(96 + 56 * strength);
        int red = Math.round(200 - 48 * strength);
        int green = Math.round(220 - 20 * strength);
        return alpha << 24 | red << 16 | green << 8 | 0xFF;
    }

    /** Drop the ready and the pending body. */
    static void forget() {
        // Clearing working also makes a running worker task drop its result, since its look no
        // longer equals working.
        working = null;
        ready = null;
    }

    /** The version for preparation caching: progress revision, model
        revision and the plan's identity. */
    private static long planVersion(PlanBlocks plan) {
        // The progress revision is shifted 20 bits and the identity hash 40 bits, so the three
        // parts are mixed in at different offsets.
        return ((long) plan.progress().revision() << 20) ^ PlanModels.revision()
            ^ ((long) System.identityHashCode(plan) << 40);
    }

    /**
     * working is the look the worker is to prepare or is preparing; ready is the last finished
     * body. Both threads write them, so they are volatile.
     */
    private static volatile Look working;
    private static volatile Faces ready;
    /** Bumped when the worker lands a body, so the picture repaints. */
    private static volatile int generation;

    /**
     * Faces of the current look. Small plans are prepared inline; large
     * ones on the worker, while the previous body of the same plan stays
     * shown until the new one lands.
     */
    private static Faces faces(Look look) {
        Faces have = PlanPicture.ready;
        // A ready body is reused only when every Look field matches, including version, coarse
        // size and window.
        if (have != null && have.look().equals(look)) {
            return have;
        }
        // Up to 300,000 blocks are collected synchronously and published at once, without the
        // worker.
        if (look.plan().size() <= AT_ONCE) {
            Faces faces = collect(look);
            PlanPicture.ready = faces;
            return faces;
        }
        // A look already queued is not submitted again, so repeated frames with the same look
        // enqueue a single task.
        if (!look.equals(PlanPicture.working)) {
            PlanPicture.working = look;
            PREPARER.execute(() -> {
                // Checked before and after collecting: a task whose look was replaced meanwhile,
                // or cleared by forget, neither starts the work nor publishes it.
                if (!look.equals(PlanPicture.working)) {
                    return;
                }
                Faces prepared = collect(look);
                if (look.equals(PlanPicture.working)) {
                    PlanPicture.ready = prepared;
                    // Bumping generation changes version(plan), so the next submission fails
                    // sameLook and repaints with the new body.
                    generation++;
                }
            });
        }
        // While waiting, the previous body of the same plan is shown even if its filter, cut or
        // window differ; another plan's body is not.
        return have != null && have.look().plan() == look.plan() ? have : null;
    }

    /** Sorts every visible face of the look into its pass. */
    private static Faces collect(Look look) {
        // Coarse looks are built by PlanCoarse, which also fills cells; the path below leaves
        // cells null.
        if (look.coarse() > 0) {
            return PlanCoarse.collect(look.plan(), PlanFilter.of(look.filter()), look.cut(), look.highlight(),
                look.coarse(), look, MISSING_CELL, MISSING_FORWARD, DIM_CELL, MARKED_CELL, BUILT_RIM, MISSING_RIM);
        }
        PlanBlocks plan = look.plan();
        Looks looks = new Looks(plan, PlanFilter.of(look.filter()), look.cut(), look.highlight(), look.layers(),
            look.real());
        // Set after construction, so the per-block modes computed there do not use it; colour and
        // hides read it.
        looks.fine = look.fine();
        int[][] lists = new int[PASSES][];
        int[] sizes = new int[PASSES];
        for (int pass = 0; pass < PASSES; pass++) {
            // Each pass starts with room for 1,024 triples; add doubles a list when it is full.
            lists[pass] = new int[3072];
        }
        for (int block = 0; block < plan.size(); block++) {
            int how = looks.how(block);
            // Mode 3 blocks lie above the cut or outside the window and are skipped, as are blocks
            // without a model shape.
            if (how == 3) {
                continue;
            }
            PlanModels.Shape shape = looks.shape(block);
            if (shape == null) {
                continue;
            }
            // Solid blocks split into ghost and solid passes and pale ones into dim and pale, so
            // paint can give each its own texture and order.
            int pass = switch (how) {
                case 0 -> looks.ghost(block) ? GHOST_PASS : BUILT_PASS;
                case 1 -> MARKED_PASS;
                default -> looks.dim(block) ? DIM_PASS : PALE_PASS;
            };
            // Solid blocks carry their rim colour, the others the cell colour from Looks.colour.
            int colour = how == 0 ? looks.rim(block) : looks.colour(block);
            boolean wrongForward = looks.wrongForward(block);
            boolean ghost = pass == GHOST_PASS;
            for (int face = 0; face < shape.faces(); face++) {
                byte side = shape.sides[face];
                // side is the face's block side from 0 to 5, or negative for a face not on a side;
                // such faces, and faces with a negative neighbour entry, are always drawn.
                // neighbours holds six slots per block.
                int neighbour = side >= 0 ? plan.neighbours[block * 6 + side] : -1;
                if (neighbour < 0 || !looks.hides(neighbour, how, ghost)) {
                    add(lists, sizes, pass, block, face, colour);
                }
                // A wrong-forward face is outlined unless its neighbour is also wrong-forward and
                // occludes, so a cluster of wrong blocks is outlined only on its shell.
                if (wrongForward && (neighbour < 0 || !looks.wrongForward(neighbour) || !looks.occludes(neighbour))) {
                    add(lists, sizes, WRONG_PASS, block, face, 0);
                }
            }
        }
        return new Faces(look, lists, sizes, looks.shapes(), null);
    }

    private static void emitCoarse(class_4597 consumers, Matrix4f modelView, Faces faces) {
        int coarse = faces.look().coarse();
        // Same pass order as the fine path, drawn as side-shaded cubes; the ghost pass uses plain
        // coarse edges with its stored colours and no veil.
        cubes(consumers.method_73477(class_12249.method_76022(PlanTextures.SOLID)), modelView, faces, BUILT_PASS, coarse,
            0, false);
        if (!faces.look().real()) {
            cubes(consumers.method_73477(class_12249.method_76022(PlanTextures.COARSE_EDGE)), modelView, faces,
                BUILT_PASS, coarse, BUILT_RIM, false);
        }
        cubes(consumers.method_73477(class_12249.method_76022(faces.look().real() ? PlanTextures.COARSE_FIRM
            : PlanTextures.COARSE)), modelView, faces, MARKED_PASS, coarse, 0, false);
        cubes(consumers.method_73477(class_12249.method_76022(PlanTextures.COARSE)), modelView, faces, PALE_PASS, coarse,
            0, true);
        cubes(consumers.method_73477(class_12249.method_76022(PlanTextures.COARSE_EDGE)), modelView, faces, DIM_PASS,
            coarse, 0, true);
        if (faces.lists().length > GHOST_PASS && faces.sizes()[GHOST_PASS] > 0) {
            cubes(consumers.method_73477(class_12249.method_76022(PlanTextures.COARSE_EDGE)), modelView, faces,
                GHOST_PASS, coarse, 0, false);
        }
        if (faces.sizes()[WRONG_PASS] > 0) {
            cubes(consumers.method_73477(class_12249.method_76028(PlanTextures.COARSE_EDGE)), modelView, faces,
                WRONG_PASS, coarse, WRONG_OUTLINE, false);
        }
    }

    /** Corners of each cube side, in {@link #CELL_UV} order. */
    private static final int[][][] SIDE = {{{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}},
        {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}}, {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}},
        {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}}, {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}},
        {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}}};
    private static final int[] SIDE_LIGHT = {0xFF7F7F7F, 0xFFFFFFFF, 0xFFCCCCCC, 0xFFCCCCCC, 0xFF999999, 0xFF999999};

    /** Per-side shade of coarse cube faces. */
    private static final float[] SIDE_SHADE = {0.72f, 1f, 0.90f, 0.90f, 0.82f, 0.82f};

    /** Colour modes of {@link #face}. */
    private static final int TEXTURED = 0, FLAT = 1, CELLS = 2, GHOSTLY = 3, GHOST_FLAT = 4;

    /**
     * Screen x/y of the camera centre, the two half extents, the pixel
     * scale of one block and the depth range; filled by {@link #paint}.
     */
    private static float[] VIEW;

    /** Multiply brightness by a face-orientation shade. */
    private static int shadeBy(int colour, float shade) {
        // Example: 0xFF808080 at 0.72 gives round(128 * 0.72) = 92 in each channel; alpha is
        // unchanged.
        return (colour & 0xFF000000) | (Math.round((colour >> 16 & 0xFF) * shade) << 16)
            | (Math.round((colour >> 8 & 0xFF) * shade) << 8) | Math.round((colour & 0xFF) * shade);
    }

    /** Draws the coarse cubes of one pass, each {@code size} blocks wide. */
    private static void cubes(class_4588 consumer, Matrix4f modelView, Faces faces, int pass, int size, int marked,
                              boolean nearFirst) {
        int[] instances = faces.lists()[pass];
        int[] cells = faces.cells();
        // extent is the cube size per axis; with a window, its axis is clamped to the framed
        // thickness, so size 8 with y 70..72 gives extents 8, 3, 8.
        int[] extent = {size, size, size};
        int[] window = faces.look().layers();
        if (window != null) {
            // A cube is no thicker than the layer window.
            int[] framed = box(faces.look().plan(), window);
            extent[window[0]] = Math.min(size, framed[window[0] + 3] - framed[window[0]] + 1);
        }
        if (nearFirst) {
            float half = size / 2f;
            // One key per triple is reserved; fill counts only cubes whose centre, padded by one
            // cube's pixel size, falls in VIEW's rectangle.
            long[] order = new long[faces.sizes()[pass] / 3];
            int fill = 0;
            for (int at = 0; at < faces.sizes()[pass]; at += 3) {
                int cell = instances[at] * 3;
                if (inView(modelView, cells[cell] + half, cells[cell + 1] + half, cells[cell + 2] + half,
                    size * VIEW[4])) {
                    // inView has just projected the cube centre into SPOT, so SPOT.z is this
                    // cube's depth.
                    order[fill++] = key(SPOT.z, at);
                }
            }
            Arrays.sort(order, 0, fill);
            for (int i = 0; i < fill; i++) {
                int at = (int) order[i];
                int cell = instances[at] * 3;
                int side = instances[at + 1];
                // The depth comes back from the key's upper half: unsortable undoes the ordering,
                // the bits become -depth, and negation restores it.
                float shade = depthAt(-Float.intBitsToFloat(unsortable((int) (order[i] >> 32))));
                // A non-zero marked colour overrides each stored colour; the side shade darkens by
                // orientation, then depth scales the alpha.
                int colour = faded(shadeBy(marked != 0 ? marked : instances[at + 2], SIDE_SHADE[side]), shade);
                for (int corner = 0; corner < 4; corner++) {
                    int[] offset = SIDE[side][corner];
                    consumer.method_22918(modelView, cells[cell] + offset[0] * extent[0],
                            cells[cell + 1] + offset[1] * extent[1], cells[cell + 2] + offset[2] * extent[2])
                        .method_39415(colour).method_22913(CELL_UV[corner][0], CELL_UV[corner][1])
                        .method_60803(FULL_LIGHT);
                }
            }
            return;
        }

        int last = -1;
        boolean inside = true;
        float shade = 1f;
        // Culling starts above 60,000 ints, that is 20,000 faces; below that the OR with !cull
        // keeps every cube without regard to the view test.
        boolean cull = faces.sizes()[pass] > 60000;
        for (int at = 0; at < faces.sizes()[pass]; at += 3) {
            int cell = instances[at] * 3;
            // Consecutive triples of the same cube share one view test.
            if ((cull || nearFirst) && cell != last) {
                last = cell;
                float half = size / 2f;
                inside = inView(modelView, cells[cell] + half, cells[cell + 1] + half, cells[cell + 2] + half,
                    size * VIEW[4]) || !cull;
                shade = nearFirst ? depth() : 1f;
            }
            if (!inside) {
                continue;
            }
            // side indexes SIDE and SIDE_SHADE: 0 is the bottom at y 0, 1 the top, 2 and 3 the z
            // faces, 4 and 5 the x faces; the bottom is shaded 0.72 and the top left at full.
            int side = instances[at + 1];
            int colour = faded(shadeBy(marked != 0 ? marked : instances[at + 2], SIDE_SHADE[side]), shade);
            for (int corner = 0; corner < 4; corner++) {
                int[] offset = SIDE[side][corner];
                consumer.method_22918(modelView, cells[cell] + offset[0] * extent[0],
                        cells[cell + 1] + offset[1] * extent[1], cells[cell + 2] + offset[2] * extent[2])
                    .method_39415(colour).method_22913(CELL_UV[corner][0], CELL_UV[corner][1])
                    .method_60803(FULL_LIGHT);
            }
        }
    }

    /** Appends a (block, face, colour) triple to a pass, growing its list. */
    private static void add(int[][] lists, int[] sizes, int pass, int block, int face, int colour) {
        // size counts ints, three per face, so a full 3,072-int list is doubled to 6,144 before
        // the next append.
        int size = sizes[pass];
        if (size + 3 > lists[pass].length) {
            lists[pass] = Arrays.copyOf(lists[pass], lists[pass].length * 2);
        }
        lists[pass][size] = block;
        lists[pass][size + 1] = face;
        lists[pass][size + 2] = colour;
        sizes[pass] = size + 3;
    }

    /** Pales a colour towards a light blue and gives it the alpha of {@code tint}. */
    static int ghostly(int colour, int tint) {
        // Each channel becomes two thirds of itself plus a third of 180, 200 or 240: white becomes
        // (510 + 180) / 3 = 230, (510 + 200) / 3 = 236 and (510 + 240) / 3 = 250.
        return tint & ~0xFFFFFF | ((colour >> 16 & 0xFF) * 2 + 180) / 3 << 16
            | ((colour >> 8 & 0xFF) * 2 + 200) / 3 << 8 | ((colour & 0xFF) * 2 + 240) / 3;
    }

    /**
     * Shared scratch vector: every projection writes it, and callers read SPOT.z right after
     * inView, before the next projection overwrites it.
     */
    private static final Vector3f SPOT = new Vector3f();

    private static float depth() {
        // The depth shade of the point inView projected last.
        return depthAt(SPOT.z);
    }

    /** Far surfaces are fainter, by up to a quarter. */
    private static float depthAt(float depth) {
        // span is paint's depth range; a range under 1e-6 gives fraction 0 and full strength.
        // Example: VIEW[5] 10, VIEW[6] 2 and depth 6 give fraction 0.5 and shade 0.875.
        float span = VIEW[5] - VIEW[6];
        return 1f - 0.25f * Math.max(0f, Math.min(1f, span <= 1e-6f ? 0f : (VIEW[5] - depth) / span));
    }

    /** Sort key: the negated depth as sortable bits above the list index. */
    private static long key(float depth, int index) {
        // Sorting keys ascending puts the largest depth first, which depthAt treats as nearest;
        // the low half keeps the list index for the lookup.
        int bits = unsortable(Float.floatToIntBits(-depth));
        return (long) bits << 32 | index & 0xFFFFFFFFL;
    }

    /** Maps float bits to an int order and back; its own inverse. */
    private static int unsortable(int ordered) {
        // Positive float bits pass unchanged; negative ones have their lower 31 bits flipped, so
        // signed int order matches float order. The sign bit never changes, which makes the map
        // its own inverse.
        return ordered ^ ordered >> 31 & 0x7FFFFFFF;
    }

    private static int faded(int colour, float depth) {
        if (depth >= 1) {
            return colour;
        }
        // The alpha byte is scaled, so 0xD8 (216) at 0.5 becomes 108; the unsigned shift keeps a
        // full alpha positive.
        int alpha = Math.round((colour >>> 24) * depth);
        return alpha << 24 | colour & 0xFFFFFF;
    }

    /** Projects a point into {@link #SPOT} and tells whether it lies on screen. */
    private static boolean inView(Matrix4f modelView, float x, float y, float z, float margin) {
        modelView.transformPosition(x, y, z, SPOT);
        // True when the projected point lies within VIEW's half extents plus margin around its
        // centre on both screen axes; depth is not tested.
        return Math.abs(SPOT.x - VIEW[0]) <= VIEW[2] + margin && Math.abs(SPOT.y - VIEW[1]) <= VIEW[3] + margin;
    }

    private static void emit(
        class_4588 consumer,
        Matrix4f modelView,
        PlanBlocks plan,
        Faces faces,
        int pass,
        int mode,
        int marked,
        boolean nearFirst
    ) {
        int[] instances = faces.lists()[pass];
        int count = faces.sizes()[pass];
        PlanModels.Shape[] shapes = faces.shapes();
        // Sorting is limited to 900,000 ints, 300,000 faces; larger nearFirst passes stream
        // unsorted but still get a per-block depth shade.
        if (nearFirst && count <= 900000) {
            long[] order = new long[count / 3];
            int fill = 0;
            for (int i = 0; i < count; i += 3) {
                int block = instances[i];
                long position = plan.pos(block);
                // Block centres are tested with no margin, half a block past the minimum-corner
                // offsets the vertices use.
                if (inView(modelView, class_2338.method_10061(position) - plan.minX + 0.5f,
                    class_2338.method_10071(position) - plan.minY + 0.5f,
                    class_2338.method_10083(position) - plan.minZ + 0.5f, 0)) {
                    order[fill++] = key(SPOT.z, i);
                }
            }
            Arrays.sort(order, 0, fill);
            for (int i = 0; i < fill; i++) {
                int at = (int) order[i];
                int instance = instances[at];
                long position = plan.pos(instance);
                float shade = depthAt(-Float.intBitsToFloat(unsortable((int) (order[i] >> 32))));
                // plan.kind maps the block to its kind, whose shape the stored face index refers
                // to.
                face(consumer, modelView, shapes[plan.kind[instance]], instances[at + 1],
                    class_2338.method_10061(position) - plan.minX, class_2338.method_10071(position) - plan.minY,
                    class_2338.method_10083(position) - plan.minZ, mode,
                    faded(marked != 0 ? marked : instances[at + 2], shade));
            }
            return;
        }

        int instance = -1;
        boolean inside = true;
        float shade = 1f;
        // Above 60,000 ints the stream skips off-screen blocks, testing each run of faces from the
        // same block once.
        boolean cull = count > 60000;
        for (int at = 0; at < count; at += 3) {
            int block = instances[at];
            long position = plan.pos(block);
            if ((cull || nearFirst) && block != instance) {
                instance = block;
                inside = inView(modelView, class_2338.method_10061(position) - plan.minX + 0.5f,
                    class_2338.method_10071(position) - plan.minY + 0.5f,
                    class_2338.method_10083(position) - plan.minZ + 0.5f, 0) || !cull;
                shade = nearFirst ? depth() : 1f;
            }
            if (!inside) {
                continue;
            }
            face(consumer, modelView, shapes[plan.kind[block]], instances[at + 1],
                class_2338.method_10061(position) - plan.minX, class_2338.method_10071(position) - plan.minY,
                class_2338.method_10083(position) - plan.minZ, mode,
                faded(marked != 0 ? marked : instances[at + 2], shade));
        }
    }

    private static void drawWhole(class_4588 consumer, Matrix4f modelView, PlanBlocks plan,
                                  PlanModels.Shape shape, int block, int marked) {
        if (shape == null) {
            return;
        }
        long position = plan.pos(block);
        for (int face = 0; face < shape.faces(); face++) {
            // Every face of the shape is drawn, with no neighbour hiding, in CELLS mode so the
            // marked colour is shaded per corner.
            face(consumer, modelView, shape, face, class_2338.method_10061(position) - plan.minX,
                class_2338.method_10071(position) - plan.minY, class_2338.method_10083(position) - plan.minZ,
                CELLS, marked);
        }
    }

    /** Emits one model face at the given block offset in the given colour mode. */
    private static void face(class_4588 consumer, Matrix4f modelView, PlanModels.Shape shape, int face, float x,
                             float y, float z, int mode, int colour) {
        for (int corner = 0; corner < 4; corner++) {
            // corners holds five floats per corner, x, y, z, u and v, four corners per face;
            // colours holds one light value per corner.
            int at = (face * 4 + corner) * 5;
            int light = shape.colours[face * 4 + corner];
            int tint;
            float u;
            float v;
            if (mode == CELLS) {
                // CELLS: the pass colour shaded by the corner light, over the full cell texture
                // square.
                tint = shade(colour, light);
                u = CELL_UV[corner][0];
                v = CELL_UV[corner][1];
            } else if (mode == FLAT) {
                // FLAT and GHOST_FLAT sample the texture's middle point and take their colour from
                // the shape's flat colour.
                tint = shade(muted(shape.flat), light);
                u = 0.5f;
                v = 0.5f;
            } else if (mode == GHOSTLY) {
                // GHOSTLY pales the corner light and takes its alpha from the tint colour passed
                // in.
                tint = ghostly(light, colour);
                u = shape.corners[at + 3];
                v = shape.corners[at + 4];
            } else if (mode == GHOST_FLAT) {
                tint = ghostly(shade(0xFF000000 | muted(shape.flat), light), colour);
                u = 0.5f;
                v = 0.5f;
            } else {
                // TEXTURED: the corner light tints the model texture directly.
                tint = light;
                u = shape.corners[at + 3];
                v = shape.corners[at + 4];
            }
            consumer.method_22918(modelView, x + shape.corners[at], y + shape.corners[at + 1],
                    z + shape.corners[at + 2])
                .method_39415(tint).method_22913(u, v).method_60803(FULL_LIGHT);
        }
    }

    /** Blends a colour halfway towards a light grey, opaque. */
    private static int muted(int colour) {
        // Example: a red channel of 0xFF becomes (255 + 156) / 2 = 205, and black becomes 78 in
        // each channel.
        return 0xFF000000 | ((colour >> 16 & 0xFF) + 156) / 2 << 16 | ((colour >> 8 & 0xFF) + 156) / 2 << 8
            | ((colour & 0xFF) + 156) / 2;
    }

    /** Darkens a colour by the brightest channel of a vertex light, down to 2/3. */
    private static int shade(int colour, int light) {
        // scale runs from 170 to 255: light 0xFF999999 has brightest channel 153, giving 170 + 51
        // = 221, about 87 percent. Alpha is kept.
        int scale = 170 + Math.max(light >> 16 & 0xFF, Math.max(light >> 8 & 0xFF, light & 0xFF)) * 85 / 255;
        return colour & ~0xFFFFFF | (colour >> 16 & 0xFF) * scale / 255 << 16
            | (colour >> 8 & 0xFF) * scale / 255 << 8 | (colour & 0xFF) * scale / 255;
    }

    /**
     * How each block of a plan is drawn under a filter, cut, highlight and
     * layer window: 0 solid, 1 marked, 2 pale, 3 not at all.
     */
    private static final class Looks {
        private final PlanBlocks plan;
        private final PlanFilter filter;
        private final PlanProgress progress;
        private final int cut;
        private final class_2248 highlight;
        /**
         * Set by collect from the look after construction; only colour and hides read it.
         */
        boolean fine;
        private final PlanModels.Shape[] shapes;
        /**
         * One flag per kind, so lit costs one array read per block.
         */
        private final boolean[] litKind;
        /**
         * Each block's draw mode, computed once in the constructor and read by how, hides and
         * wrongForward.
         */
        private final byte[] hows;
        private final int[] layers;
        private final boolean real;

        Looks(PlanBlocks plan, PlanFilter filter, int cut, int highlightKind, int[] layers, boolean real) {
            this.real = real;
            this.layers = layers;
            this.plan = plan;
            this.filter = filter;
            progress = plan.progress();
            this.cut = cut;
            // An index outside the kinds array means no highlight; otherwise every kind whose
            // method_26204 value equals that kind's is lit.
            highlight = highlightKind >= 0 && highlightKind < plan.kinds.length
                ? plan.kinds[highlightKind].method_26204() : null;
            shapes = new PlanModels.Shape[plan.kinds.length];
            litKind = new boolean[plan.kinds.length];
            for (int kind = 0; kind < plan.kinds.length; kind++) {
                shapes[kind] = PlanModels.shape(plan.kinds[kind]);
                litKind[kind] = highlight != null && plan.kinds[kind].method_26204() == highlight;
            }
            hows = new byte[plan.size()];
            for (int block = 0; block < plan.size(); block++) {
                hows[block] = (byte) lookOf(block);
            }
        }

        PlanModels.Shape shape(int block) {
            return shapes[plan.kind[block]];
        }

        PlanModels.Shape[] shapes() {
            return shapes;
        }

        private boolean lit(int block) {
            return litKind[plan.kind[block]];
        }

        int how(int block) {
            return hows[block];
        }

        private int lookOf(int block) {
            long pos = plan.pos(block);
            // Blocks above the cut height or outside the window get 3 and are never drawn.
            if (class_2338.method_10071(pos) <= cut && PlanPicture.within(layers, class_2338.method_10061(pos),
                class_2338.method_10071(pos), class_2338.method_10083(pos))) {
                // With a highlight, lit built blocks are solid, other lit blocks marked and unlit
                // ones pale, whatever the filter.
                if (highlight != null) {
                    if (!lit(block)) {
                        return 2;
                    }
                    return progress.get(block) == 2 ? 0 : 1;
                }
                byte state = progress.get(block);
                // In real mode forward blocks are drawn solid, except wrong ones, which are
                // marked; otherwise the filter decides.
                if (real && PlanPicture.forward(filter, state)) {
                    return state == 3 ? 1 : 0;
                }
                return filter.how(state);
            }
            return 3;
        }

        int rim(int block) {
            int colour = switch (progress.get(block)) {
                case 2 -> BUILT_RIM;
                case 3 -> 0xC8FF3346;
                default -> MISSING_RIM;
            };
            // Real mode halves the rim alpha, so 0xC0 becomes 96.
            return real ? faded(colour, 0.5f) : colour;
        }

        boolean ghost(int block) {
            // Ghosts exist only in real mode without a highlight, for every block not yet built.
            return real && highlight == null && progress.get(block) != 2;
        }

        boolean dim(int block) {
            // Dim means not featured: unlit under a highlight, otherwise not forward for the
            // filter.
            return highlight != null ? !lit(block) : !PlanPicture.forward(filter, progress.get(block));
        }

        boolean anyWrong() {
            return progress.count((byte) 3) > 0 && (highlight != null || PlanPicture.forward(filter, (byte) 3));
        }

        boolean wrongForward(int block) {
            // Only drawn blocks in state 3 that the highlight lights, or that the filter puts
            // forward, get wrong outlines.
            return progress.get(block) == 3
                && (highlight != null ? lit(block) : PlanPicture.forward(filter, (byte) 3))
                && hows[block] != 3;
        }

        int colour(int block) {
            byte state = progress.get(block);
            if (highlight != null) {
                if (!lit(block)) {
                    return fine ? faded(DIM_CELL, 0.4f) : DIM_CELL;
                }
                return state == 3 ? WRONG_CELL : MARKED_CELL;
            }
            if (!PlanPicture.forward(filter, state)) {
                return fine ? faded(DIM_CELL, 0.4f) : DIM_CELL;
            }
            int colour = switch (state) {
                case 0 -> UNSEEN_CELL;
                case 1 -> filter == PlanFilter.ALL ? MISSING_CELL : MISSING_FORWARD;
                case 3 -> WRONG_CELL;
                default -> DIM_CELL;
            };
            return fine && how(block) == 2 ? faded(colour, 0.55f) : colour;
        }

        private static int faded(int colour, float factor) {
            return Math.round((colour >>> 24) * factor) << 24 | colour & 0xFFFFFF;
        }

        boolean occludes(int block) {
            PlanModels.Shape shape = shape(block);
            return shape != null && shape.occludes;
        }

        /** Does the neighbour cover a face of a block drawn the given way? */
        boolean hides(int neighbour, int how, boolean fromGhost) {
            PlanModels.Shape shape = shape(neighbour);
            if (shape == null) {
                return false;
            }
            return switch (how(neighbour)) {
                // A solid neighbour hides faces when it occludes, but a ghost neighbour hides only
                // ghost faces, so solid blocks stay closed beside ghosts.
                case 0 -> shape.occludes && (!ghost(neighbour) || fromGhost);
                // A marked neighbour hides faces of marked and pale blocks when it occludes or is
                // full, never faces of solid ones.
                case 1 -> how != 0 && (shape.occludes || shape.full);
                // A pale neighbour hides only faces of pale blocks, and only when fine is set or
                // its shape is full.
                case 2 -> how == 2 && (fine || shape.full);
                default -> false;
            };
        }
    }

    /**
     * One submission: rectangle corners, scale, scissor and bounds for the GUI element interface,
     * then every view setting sameLook compares. axis is -1 with no layer window, and panX and
     * panY already have the projected middle subtracted.
     */
    public record State(
        int x0,
        int y0,
        int x1,
        int y1,
        float scale,
        class_8030 scissorArea,
        class_8030 bounds,
        float yaw,
        float pitch,
        float zoom,
        int filter,
        int cut,
        int highlight,
        int picked,
        boolean flat,
        long version,
        int axis,
        int low,
        int high,
        float panX,
        float panY,
        boolean real
    ) implements class_11256 {

        /**
         * The interface accessors return the matching record fields.
         */
        public int comp_4122() {
            return x0;
        }

        public int comp_4123() {
            return y0;
        }

        public int comp_4124() {
            return x1;
        }

        public int comp_4125() {
            return y1;
        }

        public float comp_4133() {
            return scale;
        }

        public class_8030 comp_4128() {
            return scissorArea;
        }

        public class_8030 comp_4274() {
            return bounds;
        }
    }
}
