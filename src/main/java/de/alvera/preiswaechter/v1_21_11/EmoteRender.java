package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.emotes.EmoteBody;
import de.alvera.preiswaechter.emotes.EmotePose;
import de.alvera.preiswaechter.emotes.Emotes;
import de.alvera.preiswaechter.fabric.ChronoKitClient;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Read side of the emote puppets on the client.
 */
public final class EmoteRender {
	/**
	 * The emote a render state is showing, published on the state itself. Absence means the player's active emote is looked up instead.
	 */
	public static final RenderStateDataKey<Emotes.Active> SHOWN = RenderStateDataKey.create(() ->
			"chronokit:emote"
	);

	/**
	 * Shared scratch pose: every call to pose() overwrites it, so it only holds the state from the
	 * most recent call. Callers read it right after pose() on the same thread.
	 */
	private static final EmotePose POSE = new EmotePose();

	private EmoteRender() {
	}

	/**
	 * Poses the humanoid model to the current emote, blending each part towards the pose at the fade weight.
	 *
	 * @param model the base model of a player render state
	 * @param state the render state
	 */
	public static void model(class_572<?> model, class_10034 state) {
		if (StreamMode.hides(StreamMode.Keep.EMOTES)) {
			return;
		}
		float s = pose(state);
		if (s <= 0f) {
			return;
		}
		part(model.field_3398, 0, s);
		part(model.field_3391, 1, s);
		part(model.field_3401, 2, s);
		part(model.field_27433, 3, s);
		part(model.field_3392, 4, s);
		part(model.field_3397, 5, s);
		// Bending runs after every part is blended, so it turns the already posed parts instead of
		// being overwritten by them.
		torso(model, s);
	}

	/**
	 * Bends the upper body parts at the waist by one matrix, when the pose bends.
	 *
	 * @param model the base model of a player render state
	 * @param s     the fade weight
	 */
	private static void torso(class_572<?> model, float s) {
		EmotePose pose = POSE;
		if (!EmoteBody.bends(pose)) {
			return;
		}
		// One matrix is shared by the torso, head and both arms so they bend together as a rigid
		// upper body; legs are left out and stay at the hips.
		Matrix3f turn = EmoteBody.bend(pose, s);
		bend(model.field_3391, turn);
		bend(model.field_3398, turn);
		bend(model.field_3401, turn);
		bend(model.field_27433, turn);
	}

	/**
	 * Turns one part's pivot and rotation by the bend matrix.
	 */
	private static void bend(class_630 part, Matrix3f turn) {
		Vector3f position = new Vector3f(part.field_3657, part.field_3656, part.field_3655);
		Vector3f angles = new Vector3f(part.field_3654, part.field_3675, part.field_3674);
		EmoteBody.bend(turn, position, angles);
		part.field_3657 = position.x;
		part.field_3656 = position.y;
		part.field_3655 = position.z;
		// Angles are written through the part's rotation setter, and the pivot is written field by
		// field after EmoteBody.bend has rotated both vectors.
		part.method_33425(angles.x, angles.y, angles.z);
	}

	/**
	 * Moves the whole body by the pose. For props that sit against the back, the back flag is cleared and an equippable chest item is dropped from the render state.
	 *
	 * @param entity   the player render state
	 * @param matrices the stack, at the entity's placement
	 */
	public static void body(class_10042 entity, class_4587 matrices) {
		if (StreamMode.hides(StreamMode.Keep.EMOTES)) {
			return;
		}
		if (!(entity instanceof class_10055)) {
			return;
		}
		float s = pose(entity);
		if (s <= 0f) {
			return;
		}
		whole(POSE, s, matrices);
		// Clearing the back flag and swapping the chest item for the empty stack keeps capes and
		// worn chest gear out of a prop that covers the back. This only touches this frame's
		// render state.
		if (clearsBack(active(entity))) {
			class_10055 player = (class_10055) entity;
			player.field_53532 = false;
			if (player.field_53418.method_57826(class_9334.field_54197)) {
				player.field_53418 = class_1799.field_8037;
			}
		}
	}

	/**
	 * The whole-body move within the pose, rotating about {@code pose.pivot}, at fade {@code amount}.
	 */
	static void whole(EmotePose pose, float amount, class_4587 matrices) {
		// Translation is scaled by the fade weight, so at amount 0.5 a lift of 0.4 moves the body
		// up 0.2. The rotation is skipped entirely when no angle is set, which also leaves the
		// pivot untouched.
		matrices.method_46416(pose.side * amount, pose.lift * amount, -pose.ahead * amount);
		if (pose.turn == 0f && pose.pitch == 0f && pose.roll == 0f) {
			return;
		}
		// Translate to the pivot, rotate, and translate back, so the body turns about a point
		// pose.pivot up rather than about its feet.
		matrices.method_46416(0f, pose.pivot, 0f);
		matrices.method_22907(class_7833.field_40716.rotationDegrees(pose.turn * amount));
		matrices.method_22907(class_7833.field_40714.rotationDegrees(-pose.pitch * amount));
		matrices.method_22907(class_7833.field_40718.rotationDegrees(-pose.roll * amount));
		matrices.method_46416(0f, -pose.pivot, 0f);
	}

	static boolean movesWhole(EmotePose pose) {
		return pose.lift != 0f || pose.ahead != 0f || pose.side != 0f
				|| pose.turn != 0f || pose.pitch != 0f || pose.roll != 0f;
	}

	/**
	 * Reverses the whole-body move of {@link #body}, applied inside the model's scaled and flipped space and in the opposite order.
	 *
	 * @param entity   the player render state
	 * @param matrices the stack
	 */
	public static void undoBody(class_10042 entity, class_4587 matrices) {
		if (!(entity instanceof class_10055)) {
			return;
		}
		float s = pose(entity);
		if (s <= 0f) {
			return;
		}
		EmotePose pose = POSE;
		// Undoes the model's own placement around body(): lift by 1.501, scale by 16/15 (the
		// inverse of 0.9375), flip x and y, then repeats the flip and the 0.9375 scale on the way
		// out, so the move is reversed in the space body() applied it in.
		matrices.method_46416(0f, 1.501f, 0f);
		matrices.method_22905(16f / 15f, 16f / 15f, 16f / 15f);
		matrices.method_22905(-1f, -1f, 1f);
		// Rotations run in reverse order (roll, pitch, turn) with each angle negated against
		// whole(); inside the x/y flip, the negated pitch and roll of whole() come back with their
		// signs as written here.
		if (pose.turn != 0f || pose.pitch != 0f || pose.roll != 0f) {
			matrices.method_46416(0f, pose.pivot, 0f);
			matrices.method_22907(class_7833.field_40718.rotationDegrees(pose.roll * s));
			matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.pitch * s));
			matrices.method_22907(class_7833.field_40716.rotationDegrees(-pose.turn * s));
			matrices.method_46416(0f, -pose.pivot, 0f);
		}
		// Reverses whole()'s first step last, so translation and rotation cancel in the right
		// order.
		matrices.method_46416(-pose.side * s, -pose.lift * s, pose.ahead * s);
		matrices.method_22905(-1f, -1f, 1f);
		matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
		matrices.method_46416(0f, -1.501f, 0f);
	}

	static boolean onBackrest(class_10042 entity) {
		return onBackrest(active(entity));
	}

	/**
	 * Whether the emote's prop is something the player leans back against, once faded in far enough.
	 */
	static boolean onBackrest(Emotes.Active active) {
		if (active == null) {
			return false;
		}
		boolean leaning;
		switch (active.emote().prop()) {
			case GAMER_CHAIR:
			case THRONE:
			case DECK_CHAIR:
			case BEAN_BAG:
			case JETPACK:
				// Leaning starts only once the fade weight passes 0.3, so a chair fading in or out
				// does not clear the back for its first or last moments.
				leaning = active.weight(System.currentTimeMillis()) > 0.3f;
				break;
			default:
				leaning = false;
				break;
		}
		return leaning;
	}

	/**
	 * Whether the emote's prop covers the back: a backrest, or one of the props the player rides on.
	 */
	private static boolean clearsBack(Emotes.Active active) {
		if (onBackrest(active)) {
			return true;
		}
		if (active != null) {
			switch (active.emote().prop()) {
				case CARPET:
				case CLOUD:
				case HOVERBOARD:
					if (active.weight(System.currentTimeMillis()) > 0.3f) {
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	public static boolean emoting(class_10042 entity) {
		return pose(entity) > 0.05f;
	}

	private static float pose(class_10017 target) {
		Emotes.Active active = active(target);
		if (active == null) {
			return 0f;
		}
		float swing = 0f;
		float walk = 0f;
		// Swing and walk feed the pose only for the looked-up emote; a published emote under SHOWN
		// is posed without the state's limb motion.
		if (target instanceof class_10042 player && target.getData(SHOWN) == null) {
			swing = player.field_53451;
			walk = player.field_53450;
		}
		return Emotes.pose(active, System.currentTimeMillis(), POSE, swing, walk);
	}

	/**
	 * The emote this render state shows: the one published under {@link #SHOWN}, else the player's active emote looked up by entity id, unless the state is dressed under {@link CosmeticLayer#DRESSED}.
	 */
	static Emotes.Active active(class_10017 target) {
		if (StreamMode.hides(StreamMode.Keep.EMOTES)) {
			return null;
		}
		Emotes.Active published = target.getData(SHOWN);
		if (published != null) {
			return published;
		}
		// A dressed state gets no looked-up emote, only one published under SHOWN.
		if (!Emotes.any() || !(target instanceof class_10055) || target.getData(CosmeticLayer.DRESSED) != null
				|| !ChronoKitClient.enabled()) {
			return null;
		}
		// Yields null when no world is loaded or the id is not in the client world, and that ends
		// in no emote.
		UUID id = uuidOf(((class_10055) target).field_53528);
		return id == null ? null : Emotes.active(id);
	}

	/**
	 * Writes the current pose of {@code target} into {@code out}.
	 *
	 * @param out     the pose to write
	 * @param target  the render state asking
	 * @return the fade weight, {@code 0} when nothing is being done
	 */
	static float poseInto(class_10017 target, EmotePose out) {
		float s = pose(target);
		// Leaves out untouched when nothing is posed, so callers must check the returned weight
		// before reading it.
		if (s <= 0f) {
			return s;
		}
		out.copy(POSE);
		return s;
	}

	/**
	 * Maps an entity id to its UUID through the client world.
	 */
	private static UUID uuidOf(int id) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return null;
		}
		class_1297 entity = client.field_1687.method_8469(id);
		return entity == null ? null : entity.method_5667();
	}

	private static void part(class_630 part, int index, float s) {
		EmotePose pose = POSE;
		// Parts the pose does not set keep the model's own animation.
		if (!pose.set[index]) {
			return;
		}
		// Rotations blend from the model's current angle to the pose angle converted from degrees
		// to radians. Offsets are added on top, scaled by the weight.
		part.field_3654 = class_3532.method_16439(s, part.field_3654, pose.rx[index] * ((float) Math.PI / 180));
		part.field_3675 = class_3532.method_16439(s, part.field_3675, pose.ry[index] * ((float) Math.PI / 180));
		part.field_3674 = class_3532.method_16439(s, part.field_3674, pose.rz[index] * ((float) Math.PI / 180));
		part.field_3657 += pose.px[index] * s;
		part.field_3656 += pose.py[index] * s;
		part.field_3655 += pose.pz[index] * s;
	}
}
