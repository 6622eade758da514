package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendHat;
import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.friends.FriendWings;
import de.alvera.preiswaechter.friends.Friends;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_11684;
import net.minecraft.class_243;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_8030;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The form drawn small, as a gui element.
 */
public final class MimiPicture extends class_11239<MimiPicture.State> {
    /** Scale the form is drawn at. */
    private static final float SIZE = 0.34f;

    /** Everything needed to draw one picture. */
    public record State(int x0, int y0, int x1, int y1,
                        float scale, class_8030 scissorArea,
                        class_8030 bounds, String skin,
                        String kind, String hat, String hatColour, String wings,
                        String coat, int frame, float turn, float lift)
            implements class_11256 {
        /**
         * These accessors hand the record's fields to the gui element renderer under the names it
         * expects.
         */
        public int comp_4122() { return x0; }

        public int comp_4123() { return y0; }

        public int comp_4124() { return x1; }

        public int comp_4125() { return y1; }

        public float comp_4133() { return scale; }

        public class_8030 comp_4128() { return scissorArea; }

        public class_8030 comp_4274() { return bounds; }
    }

    /** Measured top height per form, learned from drawing it. */
    private static final Map<FriendKind, Float> TOPS =
            new EnumMap<>(FriendKind.class);

    private final ArsenalStage stage = new ArsenalStage();
    private FriendsWorld.Mimi mimi;
    private State last;
    /** Frame number of the previous draw, for advancing the form's age. */
    private int lastFrame = Integer.MIN_VALUE;

    /**
     * One instance per set of vertex buffers, created by the registry below.
     */
    public MimiPicture(class_4597.class_4598 buffers) { super(buffers); }

    public static void register() {
        SpecialGuiElementRegistry.register(ctx ->
                new MimiPicture(ctx.vertexConsumers()));
    }

    /** Whether the picture shows a form; forms worn on you are not shown. */
    public static boolean shows(FriendKind kind) {
        return !kind.place().onYou();
    }

    /** Submit a form as a small standing view; false if it could not be
     *  submitted (no world, or no room for anything to look like). */
    public static boolean submit(class_332 graphics, int x0, int y0, int x1, int y1,
                                 class_8030 scissorArea, Friends.Friend friend,
                                 boolean performs) {
        if (class_310.method_1551().field_1687 == null) return false;
        // Under 4 pixels either way nothing can be drawn, so the caller is told it failed.
        if (x1 - x0 < 4 || y1 - y0 < 4) return false;
        // Entirely outside the scissor area: nothing is submitted, but it counts as success
        // because it would simply be clipped.
        if (scissorArea != null && (x1 <= scissorArea.method_49620()
                || x0 >= scissorArea.method_49621() || y1 <= scissorArea.method_49618()
                || y0 >= scissorArea.method_49619())) return true;
        FriendKind kind = friend.kind();
        float[] frame = frame(kind);
        // Fit to whichever is tighter: the height with 12% margin or the width with 15%.
        float fit = Math.min((y1 - y0) / ((frame[0] + frame[1]) * 1.12f),
                (x1 - x0) / (frame[2] * 1.15f));
        long now = System.currentTimeMillis();
        // Frame ticks about 30 per second; -1 marks a still picture.
        int tick = performs ? (int) (now / 33) : -1;
        // Sways up to 22 degrees either way, one cycle about every 10.5 seconds.
        float turn = performs ? 22f * (float) Math.sin(now / 1000.0 * 0.6) : 0f;
        // Shifts the form so the space below and above it is balanced in the view.
        float lift = (frame[1] - frame[0]) / 2;
        graphics.field_59826.method_70922(new State(x0, y0, x1, y1, fit, scissorArea,
                class_11256.method_71535(x0, y0, x1, y1, scissorArea), friend.skin(),
                kind.name(), friend.hat().name(), friend.hatColour(), friend.wings().name(),
                friend.coat(), tick, turn, lift));
        return true;
    }

    /** How far below and above the form the frame reaches, and how wide it is:
     *  {below, above, width}. */
    private static float[] frame(FriendKind kind) {
        boolean air = kind.place() == FriendKind.Place.AIR;
        // Air forms need more room below; the walking form is narrow.
        float below = air ? 0.32f : 0.02f, width = kind == FriendKind.WALK ? 0.5f : (air ? 0.95f : 0.85f);
        switch (kind) {
            case DRAGON, HAPPY_GHAST, PHANTOM -> { below = 0.45f; width = 1.45f; }
            case SHULKER -> width = 1.25f;
            case HOT_AIR_BALLOON, PARAGLIDER -> width = 1.3f;
            case GOKART, CAMEL, SNIFFER, POLAR_BEAR, DOLPHIN, PONY, LLAMA, MINECART -> width = 1.3f;
            case HOBBY_HORSE, COW, SHEEP, DONKEY, SKELETON_HORSE, SPIDER -> width = 1.25f;
            case HOGLIN -> width = 1.15f;
            case ELYTRA -> { below = 0.2f; width = 1.0f; }
            case UFO -> below = 0.45f;
            case BALLOON, UMBRELLA, ALLAY, SKY_LANTERN, SHOOTING_STAR -> below = 0.05f;
            default -> {}
        }
        float above = switch (kind) {
            case HAPPY_GHAST -> 1.25f;
            case HOT_AIR_BALLOON -> 1.7f;
            case PARAGLIDER, BALLOON -> 1.35f;
            case UMBRELLA, SKY_LANTERN -> 1.2f;
            case ALLAY -> 1.05f;
            default -> 0f;
        };
        // Prefer the height measured while drawing the form; until then, a guess.
        Float top = TOPS.get(kind);
        // At least 0.56 above; a measured top wins over the guess, plus 0.06 head room.
        above = Math.max(Math.max(above, 0.56f), top != null ? top + 0.06f
                : air ? 0.95f : kind == FriendKind.WALK ? 0.56f : 0.95f);
        return new float[]{below, above, width};
    }

    @Override public Class<State> method_70903() { return State.class; }
    @Override protected String method_70906() { return "chronokit_mimi"; }

    /** Unchanged since its last submit, the picture made last time may be
     *  reused instead of drawing a new one. */
    @Override protected boolean method_72113(State state) {
        // State is a record, so equals compares every field; any change in size, pose, look or
        // frame forces a redraw.
        return last != null && last.equals(state);
    }

    /**
     * Pixel height is halved into the view's units.
     */
    @Override
    protected float method_70907(int i, int i1) { return i / 2f; }

    @Override
    protected void method_70905(State s, class_4587 pose) {
        // Remembered before drawing so the next submit can be compared with it.
        last = s;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        FriendShapes.make();
        ShowEffects.make();

        FriendKind kind = FriendKind.of(s.kind());
        if (mimi == null || mimi.kind != kind) {
            // The seed comes from the skin and the form, so the same friend always looks the same;
            // the modulo keeps it under 97 before the ordinal is added.
            mimi = new FriendsWorld.Mimi(Math.abs(s.skin().hashCode() % 97)
                    + kind.ordinal());
            mimi.kind = kind;
            // A new form starts its age afresh.
            lastFrame = Integer.MIN_VALUE;
        }
        float moved = 0;
        if (s.frame() < 0) {
            // A still picture: a fixed age per seed.
            mimi.age = 1.3f + mimi.seed % 3f;
        } else {
            // Advance by the frames passed since the last draw, capped.
            moved = lastFrame == Integer.MIN_VALUE ? 0
                    : Math.min(0.1f, (s.frame() - lastFrame) / 30f);
            mimi.age += moved;
        }
        lastFrame = s.frame();
        mimi.hat = FriendHat.of(s.hat());
        mimi.hatColour = s.hatColour();
        mimi.coat = s.coat();
        mimi.wings = FriendWings.of(s.wings());
        mimi.yours = true;
        mimi.owner = mc.field_1724 == null ? null : mc.field_1724.method_5667();
        mimi.placed = true;
        mimi.shown = 1f;
        // Standing still: the view is a photograph, not a scene.
        mimi.speed = 0;
        mimi.vx = 0;
        mimi.vz = 0;
        mimi.hopRest = 1f;
        // Turned toward the viewer, at an angle depending on the form.
        mimi.yaw = 180
                + (kind == FriendKind.WALK ? 25 : kind != FriendKind.JETPACK && kind != FriendKind.FAIRY ? 55 : 125)
                + s.turn();
        mimi.headYaw = 0;
        mimi.headPitch = -6;

        ShowSkin.Look own = ShowSkin.own();
        ShowSkin.Look look = s.skin().isEmpty() ? own
                : ShowSkin.player(s.skin(), own);
        var buffers = mc.field_1773.method_71114();
        buffers.method_71034(class_308.class_11274.field_60028);
        class_11684 feed = mc.field_1773.method_72911();

        pose.method_46416(0, s.lift(), 0);
        pose.method_22907(class_7833.field_40718.rotation((float) Math.PI));
        stage.level = mc.field_1687;
        stage.frame(pose, feed.method_73003(), class_243.field_1353,
                new Quaternionf().rotationY((float) Math.PI));
        // The inverse of the pose the stage was set up with.
        stage.undo = new Matrix4f(pose.method_23760().method_23761()).invert();
        // Marks the drawing as a picture for the ride code; reset in finally so a throw can't
        // leave it set.
        FriendsWorld.picturing = true;
        try {
            float before = mimi.top;
            FriendRides.along(stage, mimi, 0, 0, 0, SIZE, look, 0xF000F0, moved);
            stage.flush();
            if (mimi.top > 0.1f) {
                // Store the measured height; a changed one forces a redraw.
                Float old = TOPS.put(kind, mimi.top);
                // A height change over 0.04 clears last, so the next submit redraws with the new
                // frame.
                if (old == null || Math.abs(old - mimi.top) > 0.04f) this.last = null;
            } else mimi.top = before; // nothing measured: the old reading still holds
        } finally {
            FriendsWorld.picturing = false;
        }
        feed.method_73002();
    }
}
