package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.emotes.EmotePose;
import de.alvera.preiswaechter.emotes.Emotes;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10017;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_8113;

/**
 * Lässt Passagiere die Ganzkörper-Bewegung eines Emotes mitmachen, den der
 * tragende Spieler gerade spielt.
 */
public final class EmoteCarry {

    /**
     * Holds the carrying player's interpolated position, body yaw and scale for one frame. It is
     * null in the state whenever the passenger should not follow an emote.
     */
    public record Carrier(UUID who, double x, double y, double z, float bodyYaw, float scale) {
    }

    /**
     * Per-render-state slot. extract writes it every frame, either with a value or with null, so a
     * stale carrier from an earlier frame never survives into submit.
     */
    public static final RenderStateDataKey<Carrier> CARRIER =
            RenderStateDataKey.create(() -> "chronokit:emote_carrier");

    /** Wiederverwendeter Zwischenspeicher für die Pose. */
    private static final EmotePose POSE = new EmotePose();

    /**
     * Only static helpers; no instances.
     */
    private EmoteCarry() {
    }

    /** Merkt sich für Passagiere eines Spielers mit Emote dessen Lage. */
    public static void extract(class_1297 entity, class_10017 state, float partial) {
        // Clears CARRIER while emotes are hidden, so no value written in an earlier frame stays
        // in the state.
        if (StreamMode.hides(StreamMode.Keep.EMOTES)) {
            state.setData(CARRIER, null);
            return;
        }
        // Clears the carrier when no emote runs anywhere, when the entity rides nothing, or when
        // it is one of the excluded entity types. submit then does nothing.
        if (!Emotes.any()
                || entity.method_5854() == null
                || entity instanceof class_11890
                || entity instanceof class_8113.class_8123) {
            // Cleared explicitly because the state object is reused across frames.
            state.setData(CARRIER, null);
            return;
        }

        // Only the root vehicle counts. A passenger stacked on another passenger still follows the
        // player at the bottom of the stack.
        if (entity.method_5668() instanceof class_11890 actor
                && Emotes.active(actor.method_5667()) != null) {
            // Position, Körperdrehung und Größe des tragenden Spielers merken.
            class_1309 living = actor;
            // Previous and current values are blended with the same partial tick as the passenger.
            // This keeps both on the same interpolated frame and avoids jitter between them.
            state.setData(CARRIER, new Carrier(
                    actor.method_5667(),
                    class_3532.method_16436(partial, actor.field_6038, actor.method_23317()),
                    class_3532.method_16436(partial, actor.field_5971, actor.method_23318()),
                    class_3532.method_16436(partial, actor.field_5989, actor.method_23321()),
                    class_3532.method_17821(partial, living.field_6220, living.field_6283),
                    living.method_55693()));
            // Return here so the final null write only applies when the root is not an emoting
            // player.
            return;
        }
        // Root is not a player, or that player has no active emote.
        state.setData(CARRIER, null);
    }

    /** Bewegt den Passagier mit der Ganzkörper-Bewegung des Emotes mit. */
    public static void submit(class_10017 state, class_4587 pose) {
        // Null means extract decided this passenger does not follow an emote this frame.
        Carrier carrier = state.getData(CARRIER);
        if (carrier == null) return;
        // Wall-clock time is used, so the pose follows the emote's own timeline rather than the
        // game tick.
        float elapsed = Emotes.pose(carrier.who(), System.currentTimeMillis(), POSE);
        // Zero or negative elapsed means no playable pose yet, so no transform is applied.
        if (elapsed <= 0f) return;
        // Nur Emotes, die den ganzen Körper bewegen, nehmen den Passagier mit.
        if (!EmoteRender.movesWhole(POSE)) return;

        // Um den tragenden Spieler drehen: hin zu ihm, Emote anwenden, wieder zurück.
        float scale = carrier.scale() <= 0f ? 1f : carrier.scale();
        // Offset from the passenger's render origin to the carrier. Rotation and scale must pivot
        // around the carrier, not the passenger.
        float dx = (float) (carrier.x() - state.field_53325);
        float dy = (float) (carrier.y() - state.field_53326);
        float dz = (float) (carrier.z() - state.field_53327);
        // The steps below wrap EmoteRender.whole in an exact inverse. Translate, scale and rotate
        // are undone in reverse order, so only the emote's own motion remains on the stack.
        // Changing one side without the other shifts the passenger.
        pose.method_46416(dx, dy, dz);
        // A non-positive scale was replaced by 1 above, so the inverse 1/scale below never divides
        // by zero.
        pose.method_22905(scale, scale, scale);
        // Brings the emote into the carrier's facing. For example, bodyYaw 90 rotates by 90 here
        // and by -90 after the emote.
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - carrier.bodyYaw()));
        EmoteRender.whole(POSE, elapsed, pose);
        pose.method_22907(class_7833.field_40716.rotationDegrees(carrier.bodyYaw() - 180f));
        pose.method_22905(1f / scale, 1f / scale, 1f / scale);
        pose.method_46416(-dx, -dy, -dz);
    }
}
