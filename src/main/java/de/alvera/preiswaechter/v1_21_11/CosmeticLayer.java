/*
 * Draws each player's cosmetics as a layer over the player model. method_4199 checks stream mode
 * and hands off to dress, which picks the outfit attached to the render state through DRESSED or
 * looks it up from the entity id. dress keeps fading out auras that are no longer worn, then sends
 * each available, unhidden piece to the matching drawing path: pixel aura, aura, garment, mesh or
 * plain model piece. Motion, flight, aura fade and eased poses live in static maps keyed by entity
 * id, or by its bitwise complement for attached outfits, so a preview never shares state with a
 * live entity. Most drawing happens in lambdas handed to the collector, and each lambda adds the
 * time it takes to spentNanos.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Garment;
import de.alvera.preiswaechter.cosmetics.GhostMotion;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.cosmetics.Palette;
import de.alvera.preiswaechter.cosmetics.WingBeat;
import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.diag.PerfCheck;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10055;
import net.minecraft.class_10192;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_765;
import net.minecraft.class_9334;

import org.joml.Vector3f;

/**
 * Draws a player's cosmetics on top of the player model: model pieces,
 * meshes, garments and auras.
 */
final class CosmeticLayer
		extends class_3887<class_10055, class_591> {
	/** An outfit attached to the render state; when present it is drawn
	 * instead of the entity's own. */
	static final RenderStateDataKey<Outfit> DRESSED = RenderStateDataKey.create(
			() -> "chronokit:cosmetics");

	/** Whether the wings of an attached outfit are drawn spread open. */
	static final RenderStateDataKey<Boolean> SPREAD =
			RenderStateDataKey.create(() -> "chronokit:cosmetics_spread");

	/** Overrides the wing pose when not negative; 2 also makes the wings
	 * beat. */
	static volatile int dragonHeld = -1;

	/** Fixed aura clock, or NaN to run it from the system time. */
	static volatile float heldClock = Float.NaN;

	/** Skips glow, flames and sparks. */
	static boolean noGlow;

	/** Squared distance beyond which other players' cosmetics are skipped. */
	private static final double FAR = 48.0 * 48;

	/** Squared distance up to which glow layers are drawn. */
	private static final double GLOW = 16.0 * 16;

	/** Squared distance up to which flames and snow are drawn. */
	private static final double FLAMES_NEAR = 1024.0;

	CosmeticLayer(class_3883<class_10055, class_591> renderer) {
		super(renderer);
	}

	/** Nanoseconds spent drawing cosmetics, accumulated. */
	static long spentNanos;

	/**
	 * Returns before any work, including aura fading, while stream mode hides cosmetics; otherwise
	 * DrawGuard.world runs dress under the given label and stack.
	 */
	@Override
	public void method_4199(
			class_4587 stack, class_11659 collector, int light,
			class_10055 state, float partialTick, float ageInTicks) {
		if (StreamMode.hides(StreamMode.Keep.COSMETICS)) return;
		DrawGuard.world("Die Cosmetics", stack, () ->
				dress(stack, collector, light, state));
	}

	/**
	 * Picks the outfit, fades out dropped auras, then draws every remaining piece in outfit order
	 * with the shared model, light and stack.
	 */
	private void dress(
			class_4587 stack, class_11659 collector, int light,
			class_10055 state) {
		// If either state flag is set, the layer returns before drawing anything, and auras that
		// were fading freeze where they are.
		if (state.field_53333) return;
		if (state.field_53542) return;
		// An attached outfit wins over the entity's own and skips the distance cut, so previews
		// draw at any range.
		Outfit dressed = state.getData(DRESSED);
		Outfit outfit;
		if (dressed != null) {
			outfit = dressed;
		} else {
			// field_53332 is compared with FAR, which is 2304 (48 squared). A live entity beyond
			// that gets no cosmetics and no aura fading.
			if (state.field_53332 > FAR) return;
			outfit = outfitOf(state);
		}

		// Auras that are no longer worn keep fading out.
		Map<Cosmetic, Aura> borders = AURAS.get(
				dressed != null ? ~state.field_53528 : state.field_53528);
		// The key is the entity id, or its complement for an attached outfit. For example, id 42
		// becomes -43, so a preview and the live player keep separate aura states. The loop walks
		// an array copy of the values.
		if (borders != null && !borders.isEmpty()) {
			for (Aura aura : borders.values().toArray(new Aura[0])) {
				// Auras still worn and available are drawn by the main loop below, so here they
				// are skipped to avoid drawing them twice.
				if (outfit.wears(aura.piece.cosmetic())
						&& aura.piece.cosmetic().available()) continue;
				// Passing wanted=false lets aura() ease appear toward 0. Once it drops to 0.01 or
				// below, the fade stops being drawn here.
				if (aura.appear > 0.01f) aura(stack, collector, light, state,
						aura.piece, dressed != null, false);
			}
		}
		// This check comes after the fade loop so that taking off the last cosmetic still lets its
		// aura fade out.
		if (outfit.isEmpty()) return;

		// Timing starts only for non-empty outfits. Both PerfCheck and spentNanos cover the whole
		// piece loop.
		long frame = PerfCheck.begin();
		long cpu = System.nanoTime();
		// Glow layers draw for attached outfits, or for live entities within 16 blocks (squared
		// 256), unless noGlow is set.
		boolean near = (dressed != null || state.field_53332 <= GLOW)
				&& !noGlow;
		CosmeticModels.Motion motion = null;
		class_591 model = method_17165();

		// Back pieces are layered slightly apart so they don't overlap.
		int behind = 0;
		// Whether the outfit includes wings, which meshes have to account for.
		boolean replaces = false;
		for (Outfit.Piece piece : outfit.pieces()) {
			replaces |= piece.cosmetic().category()
					== Cosmetic.Category.WINGS
					&& piece.cosmetic().available();
		}
		// While emoting, pixel auras and regular auras are asked to fade out rather than show.
		boolean emoting = EmoteRender.emoting(state);
		for (Outfit.Piece piece : outfit.pieces()) {
			if (!piece.cosmetic().available()) continue;
			if (hidden(piece.cosmetic(), state)) continue;
			// Each BACK piece gets a larger offset in the order it appears. The first gets 0, the
			// second 0.0375 and the third 0.075.
			float lift = piece.cosmetic().slot() == Cosmetic.Slot.BACK
					? 0.0375f * behind++ : 0f;

			if (piece.cosmetic().pixel()) {
				float image = PixelAuras.shown(
						dressed != null ? ~state.field_53528 : state.field_53528,
						!emoting);
				// Pixel auras below 0.01 visibility are skipped entirely, and no stack entry is
				// opened for them.
				if (image <= 0.01f) continue;
				stack.method_22903();
				EmoteRender.undoBody(state, stack);
				PixelAuras.submit(stack, collector, model, piece, image);
				stack.method_22909();
				continue;
			}

			if (piece.cosmetic().aura()) {
				// ASTRALSTROM is faded out on live entities whose field_53413 is set. Attached
				// outfits always show it unless the wearer is emoting.
				boolean astrom = state.field_53413 && dressed == null
						&& piece.cosmetic() == Cosmetic.ASTRALSTROM;
				aura(stack, collector, light, state, piece, dressed != null,
						!emoting && !astrom);
				continue;
			}

			if (piece.cosmetic().clothing()) {
				Garment drapery = CosmeticModels.garment(piece.cosmetic());
				// A clothing cosmetic with no garment model is silently skipped.
				if (drapery == null) continue;
				GarmentRenderer.submit(stack, collector, light, state,
						model, drapery, piece, dressed != null);
				continue;
			}

			if (piece.cosmetic().mesh()) {
				mesh(stack, collector, light, state, piece, dressed != null,
						lift, replaces);
				continue;
			}

			CosmeticModels.Piece part = CosmeticModels.piece(piece.cosmetic());
			if (part == null) continue;

			// The motion is built lazily, once per dress call, and shared by every model piece
			// after it. Outfits without model pieces never compute opening().
			if (motion == null) {
				motion = new CosmeticModels.Motion();
				motion.age = state.field_53328;
				motion.walk = state.field_53450;
				motion.walkSpeed = state.field_53451;
				motion.crouching = state.field_53410;
				motion.leftLeg = model.field_3397.field_3654;
				motion.bodyTilt = model.field_3391.field_3654;
				motion.amount = Cosmetics.motion();
				// The opening eases per wearer. An attached outfit opens fully only when its
				// SPREAD flag is true.
				motion.open = opening(state, motion.amount,
						dressed != null, Boolean.TRUE.equals(
								state.getData(SPREAD)));
			}

			// The stack entry opened here is closed at the end of the loop body, so one piece's
			// transforms never reach the next piece.
			stack.method_22903();
			model.method_63512().method_22703(stack);
			// Head pieces follow the head part only. Any other anchor follows the body, then gets
			// the armour offset and the back lift.
			if (part.anchor == CosmeticModels.Anchor.HEAD) {
				model.field_3398.method_22703(stack);
			} else {
				model.field_3391.method_22703(stack);
				armour(piece.cosmetic(), state, stack);
				// Keeps stacked back pieces apart.
				stack.method_46416(0f, 0f, lift);
			}

			collector.method_73490(part, motion, stack,
					class_12249.method_75994(
							OwnColours.texture(piece.cosmetic(), piece.variant(), false)),
					light, class_4608.field_21444, -1, null,
					state.field_61821, null);

			// The glow pass reuses the same motion and stack but uses a fixed light value instead
			// of the wearer's light.
			if (near && part.glow != null) {
				collector.method_73490(part.glow, motion, stack,
						class_12249.method_75994(
								OwnColours.texture(piece.cosmetic(), piece.variant(), true)),
						15728880, class_4608.field_21444, -1, null,
						state.field_61821, null);
			}
			stack.method_22909();
		}
		// Only reached when the loop finishes; no early return inside the loop skips this
		// accounting.
		PerfCheck.end(PerfCheck.Part.COSMETICS, frame);
		spentNanos += System.nanoTime() - cpu;
	}

	/**
	 * Draws a cosmetic built from its own mesh, animated from the wearer's
	 * motion. Head pieces are handed to {@link #crown}.
	 */
	private void mesh(
			class_4587 stack, class_11659 collector, int light,
			class_10055 state, Outfit.Piece piece, boolean dressed,
			float lift, boolean replaces) {
		// Meshes without a model are skipped. HEAD slot meshes leave here for crown() before any
		// flight or drag work.
		CosmeticMesh shape = CosmeticModels.mesh(piece.cosmetic());
		if (shape == null) return;

		class_591 model = method_17165();
		float swing = Cosmetics.motion();

		// Walk speed is scaled by 1.15 and capped at 1. For example, 0.5 gives 0.575, and 0.9
		// gives 1.035, which caps to 1.
		float strength = Math.min(1f, state.field_53451 * 1.15f);

		if (piece.cosmetic().slot() == Cosmetic.Slot.HEAD) {
			crown(stack, collector, light, state, piece, shape,
					swing, strength, dressed);
			return;
		}

		float drag;
		// A non-negative dragonHeld overrides the drag of live wearers only. Its target is min(1,
		// dragonHeld), so both 1 and 2 give a fully open target of 1.
		if (!dressed && dragonHeld >= 0) {
			drag = eased(DRAGON, state.field_53528,
					Math.min(1, dragonHeld), 0.35f);
		} else {
			// Targets: an attached outfit opens to 1 or 0 by SPREAD. A crouching live wearer folds
			// to -0.7. Otherwise the wings open to half the walk strength times the motion amount.
			float targetDrag = dressed
					? (Boolean.TRUE.equals(state.getData(SPREAD)) ? 1f : 0f)
					: state.field_53410 ? -0.7f : 0.5f * strength * swing;
			int who = dressed ? ~state.field_53528 : state.field_53528;
			drag = eased(DRAGON, who, targetDrag, 0.35f);
		}

		float age = state.field_53328;
		float walk = state.field_53450;
		// Attached outfits get no stride and no flight, so previews stay still apart from age and
		// walk.
		float stride = dressed ? 0f : state.field_53451;

		// Attached outfits don't follow live flight.
		Flight flight = dressed ? null
				: flight(state.field_53528, swing);
		// Flight fields are read into locals, so every lambda below uses this frame's values even
		// if the shared Flight object changes later.
		float flying = flight == null ? 0f : flight.flight;
		float beat = flight == null ? 0f : flight.phase;
		float beating = flight == null ? 0f : flight.strength;
		float speed = flight == null ? 0f : flight.sweep;
		float diving = flight == null ? 0f : flight.glide;
		int[] colours = piece.cosmetic().colourable()
				? Palette.of(piece.cosmetic(), piece.variant()) : null;

		class_2960 shell = OwnColours.texture(
				piece.cosmetic(), piece.variant(), false);

		// Snow is shed from the mesh on wing beats of nearby wearers.
		boolean snowing = shape.snowPoints() > 0 && !dressed;
		// Only live wearers of snow-shedding meshes are followed, using the state's three
		// field_5332x values.
		if (snowing) FrostSnow.follow(state.field_53528,
				state.field_53325, state.field_53326, state.field_53327);
		boolean kicks = snowing && flight != null && flight.shed
				&& state.field_53332 <= FLAMES_NEAR;
		// shed is cleared right after reading, so one wing beat triggers at most one snow burst
		// even if the mesh is drawn again.
		if (flight != null) flight.shed = false;

		GhostMotion.Pose ghost = shape.ghostly()
				? GhostHand.pose(state, dressed, swing, flying, shape) : null;
		float[] swinging = shape.tailJoints() > 0
				? TailSwing.pose(state, dressed, swing, flying,
						shape.tailJoints()) : null;

		stack.method_22903();
		model.method_63512().method_22703(stack);
		model.field_3391.method_22703(stack);
		armour(piece.cosmetic(), state, stack);
		stack.method_46416(0f, 0f, lift);

		// Each pass sets the full pose on shape right before drawing, so no pass depends on what
		// the mesh was last set to.
		collector.method_73483(stack,
				class_12249.method_75990(shell),
				(pose, sink) -> {
					long time = System.nanoTime();
					shape.ghost(ghost);
					shape.fly(flying, beat, beating, speed, diving);
					shape.tail(swinging);
					shape.overWings(replaces);
					shape.stride(stride);
					shape.move(drag, age, walk, strength, swing);
					shape.draw(pose, sink, light, colours, shape.shine(age));
					if (kicks) {
						// The snow starts just above the mesh origin.
						Vector3f foot = pose.method_23761().transformPosition(
								0f, 6f / 16f, 0f, new Vector3f());
						FrostSnow.shed(state.field_53528, pose,
								class_310.method_1551()
										.field_1773.method_19418().method_71156(),
								shape, shell, foot);
					}
					spentNanos += System.nanoTime() - time;
				});

		// The flare is read once here and passed only to the flame pass.
		float brighten = flight == null ? 0f : flight.flare();
		// Time is age divided by 20, turning ticks into seconds for the flame animation.
		flames(stack, collector, state, piece, shape, dressed, () -> {
			shape.ghost(ghost);
			shape.fly(flying, beat, beating, speed, diving);
			shape.tail(swinging);
			shape.overWings(replaces);
			shape.stride(stride);
			shape.move(drag, age, walk, strength, swing);
			shape.flare(brighten);
		}, age / 20f);

		// Sparks draw for attached outfits, or for live wearers within SPARKS_NEAR (24 blocks,
		// squared 576), unless noGlow is set.
		if (shape.sparkCount() > 0 && !noGlow
				&& (dressed || state.field_53332 <= SPARKS_NEAR)) {
			// Only jumping meshes on live wearers get launch from thrust(); all others pass 0.
			float launch = shape.jumps() && !dressed
					? thrust(state.field_53528) : 0f;
			sparks(stack, collector, shape, piece, dressed, () -> {
				shape.ghost(ghost);
				shape.fly(flying, beat, beating, speed, diving);
				shape.tail(swinging);
				shape.overWings(replaces);
				shape.stride(stride);
				shape.move(drag, age, walk, strength, swing);
			}, age / 20f, launch);
		}
		stack.method_22909();
	}

	/** Draws the sparks of a mesh, re-posing it before each pass. */
	private static void sparks(
			class_4587 stack, class_11659 collector, CosmeticMesh shape,
			Outfit.Piece piece, boolean dressed, Runnable pose, float time,
			float launch) {
		// Spark colours come from OwnColours.lights with the mesh's own colour list.
		int[] colours = OwnColours.lights(piece.cosmetic(), piece.variant(),
				shape.colours());
		float swing = Cosmetics.motion();
		// The first pass draws the sparks with the last flag false. Sparks.flat is turned on only
		// for attached outfits and reset afterwards, so it never leaks into later draws.
		collector.method_73483(stack,
				class_12249.method_76005(),
				(matrices, sink) -> {
					long cost = System.nanoTime();
					pose.run();
					shape.skin();
					Sparks.flat(dressed);
					shape.drawSparks(matrices, sink, time, colours, launch,
							swing, false);
					Sparks.flat(false);
					spentNanos += System.nanoTime() - cost;
				});
		// The second pass, with the last flag true, is drawn only for live wearers and is not
		// timed.
		if (!dressed) collector.method_73483(stack,
				class_12249.method_76007(), (matrices, sink) -> {
					pose.run();
					shape.skin();
					shape.drawSparks(matrices, sink, time, colours, launch,
							swing, true);
				});
	}

	/** Draws the flame layers of a mesh, re-posing it before each pass. */
	private static void flames(
			class_4587 stack, class_11659 collector, class_10055 state,
			Outfit.Piece piece, CosmeticMesh shape, boolean dressed,
			Runnable pose, float time) {
		// Flames need a flame mesh and noGlow off. Live wearers must also be within FLAMES_NEAR,
		// 1024, which is 32 squared.
		if (!shape.flames() || noGlow
				|| !dressed && state.field_53332 > FLAMES_NEAR) return;
		int[] colours = OwnColours.lights(piece.cosmetic(), piece.variant(),
				shape.colours());
		// Flames need at least five colours.
		if (colours == null || colours.length < 5) return;
		class_2960 shell = OwnColours.texture(
				piece.cosmetic(), piece.variant(), false);
		// Up to three passes draw with the same pose and colours. The shell-textured pass draws
		// with the flag true and the method_76005 pass with false.
		collector.method_73483(stack,
				class_12249.method_76002(shell),
				(sink, vertices) -> {
					long cost = System.nanoTime();
					pose.run();
					shape.drawAura(sink, vertices, true, colours, time, 1f, 1f);
					spentNanos += System.nanoTime() - cost;
				});
		collector.method_73483(stack,
				class_12249.method_76005(),
				(sink, vertices) -> {
					long cost = System.nanoTime();
					pose.run();
					shape.drawAura(sink, vertices, false, colours, time, 1f, 1f);
					spentNanos += System.nanoTime() - cost;
				});
		// The AuraDepth pass runs only for live wearers and is left out of spentNanos.
		if (!dressed) collector.method_73483(stack,
				AuraDepth.of(shell), (sink, vertices) -> {
					pose.run();
					shape.drawAura(sink, vertices, true, colours, time, 1f, 1f);
				});
	}

	/** Squared distance up to which sparks are drawn. */
	private static final double SPARKS_NEAR = 24.0 * 24;

	/** Eased upward thrust per entity. */
	private static final Map<Integer, Ease> THRUST = new HashMap<>();

	/** How strongly an entity is currently rising, eased. */
	private static float thrust(int id) {
		// Rising means the entity exists, method_24828 is false, and method_23318 exceeds
		// field_6036 by more than 0.02. The value eases toward 1 with tau 0.06 s and back to 0
		// with the slower 0.22 s.
		class_310 game = class_310.method_1551();
		class_1297 body = game.field_1687 == null ? null
				: game.field_1687.method_8469(id);
		boolean walking = body != null && !body.method_24828()
				&& body.method_23318() - body.field_6036 > 0.02;
		return eased(THRUST, id, walking ? 1f : 0f, walking ? 0.06f : 0.22f);
	}

	/** Draws a head-slot mesh attached to the head. */
	private void crown(
			class_4587 stack, class_11659 collector, int light,
			class_10055 state, Outfit.Piece piece, CosmeticMesh shape,
			float amount, float strength, boolean dressed) {
		class_591 model = method_17165();
		float age = state.field_53328;
		float walk = state.field_53450;
		float shine = shape.shine(age);

		int[] colours = piece.cosmetic().colourable()
				? Palette.of(piece.cosmetic(), piece.variant()) : null;

		float flying = 0f;
		float resting = 0f;
		// Only pets read flight and crouch rest. Attached pets never fly, and their rest is keyed
		// by the complemented id.
		if (shape.pet()) {
			flying = dressed ? 0f : flight(
					state.field_53528, amount).flight;
			// Pets settle down while the wearer crouches.
			resting = eased(PET,
					dressed ? ~state.field_53528 : state.field_53528,
					state.field_53410 ? 1f : 0f, 0.25f);
		}
		float soar = flying;
		float rest = resting;

		float headPitch = model.field_3398.field_3654;
		stack.method_22903();
		model.method_63512().method_22703(stack);
		model.field_3398.method_22703(stack);
		// Non-sitting head meshes bob by amount * 0.3 / 16 times sin(age * 0.05). With amount 1
		// that is up to 0.01875, repeating about every 126 ticks.
		if (!shape.sits()) stack.method_46416(
				0f, amount * 0.3f / 16f * class_3532.method_15374(age * 0.05f), 0f);
		collector.method_73483(stack,
				class_12249.method_75990(OwnColours.texture(
						piece.cosmetic(), piece.variant(), false)),
				(pose, sink) -> {
					long time = System.nanoTime();
					// Flight is zeroed because a head mesh never uses the wing motion, even if it
					// was posed for flight before.
					shape.fly(0f, 0f, 0f, 0f, 0f);
					shape.upright(headPitch);
					shape.petState(soar, rest);
					shape.move(0f, age, walk, strength, amount);
					shape.draw(pose, sink, light, colours, shine);
					spentNanos += System.nanoTime() - time;
				});

		// The flame pose leaves out petState and sets flare to 0.
		flames(stack, collector, state, piece, shape, dressed, () -> {
			shape.fly(0f, 0f, 0f, 0f, 0f);
			shape.upright(headPitch);
			shape.move(0f, age, walk, strength, amount);
			shape.flare(0f);
		}, age / 20f);

		if (shape.sparkCount() > 0 && !noGlow
				&& (dressed || state.field_53332 <= SPARKS_NEAR)) {
			sparks(stack, collector, shape, piece, dressed, () -> {
				shape.fly(0f, 0f, 0f, 0f, 0f);
				shape.upright(headPitch);
				shape.move(0f, age, walk, strength, amount);
			}, age / 20f, 0f);
		}
		stack.method_22909();
	}

	/** Eased crouch per wearer, for turned auras. */
	private static final Map<Integer, Ease> CROUCH = new HashMap<>();

	/** Aura fade state by wearer and cosmetic. */
	private static final Map<Integer, Map<Cosmetic, Aura>> AURAS =
			new HashMap<>();

	/**
	 * Fade state for one aura of one wearer. appear runs from 0 to 1, and at is the last draw time
	 * in System.nanoTime units.
	 */
	private static final class Aura {
		float appear;
		/** Smoothed yaw the aura follows, NaN until first drawn. */
		float yaw = Float.NaN;
		/** How much the aura stays on the ground. */
		float ground = 1f;
		long at;
		/**
		 * The piece last drawn, which lets dress() keep fading this aura after it leaves the
		 * outfit.
		 */
		Outfit.Piece piece;
	}

	/** Draws an aura cosmetic around the wearer, fading it in or out. */
	private void aura(
			class_4587 stack, class_11659 collector, int light,
			class_10055 state, Outfit.Piece piece, boolean dressed,
			boolean wanted) {
		CosmeticMesh shape = CosmeticModels.mesh(piece.cosmetic());
		if (shape == null) return;

		long now = System.nanoTime();
		int who = dressed ? ~state.field_53528 : state.field_53528;
		Map<Cosmetic, Aura> mine = AURAS.get(who);
		// Pruning runs only when a new wearer arrives while more than 64 are stored. It removes
		// wearers whose every aura has been idle over 5 s, including wearers with no auras at all.
		if (mine == null) {
			// Drops wearers that haven't been drawn for a while.
			if (AURAS.size() > 64) AURAS.values().removeIf(peers ->
					peers.values().stream().allMatch(
							dead -> now - dead.at > 5_000_000_000L));
			mine = new EnumMap<>(Cosmetic.class);
			AURAS.put(who, mine);
		}
		Aura aura = mine.get(piece.cosmetic());
		if (aura == null) {
			aura = new Aura();
			aura.at = now;
			mine.put(piece.cosmetic(), aura);
		}
		// After a long gap the aura restarts instead of catching up.
		boolean reseen = now - aura.at > 1_000_000_000L;
		// Gaps of up to one second give real elapsed seconds. Anything longer gives 0, so easing
		// does not jump.
		float elapsed = reseen ? 0f : (now - aura.at) / 1_000_000_000f;
		aura.at = now;
		aura.piece = piece;

		// The aura trails behind the body's turns.
		float turn = dressed ? 0f : state.field_53446;
		// The yaw starts at the body yaw on first draw or after a gap. It then closes 1 -
		// e^(-elapsed/0.45) of the gap, after the gap goes through method_15393; 0.45 s closes
		// about 63%.
		if (Float.isNaN(aura.yaw) || reseen) aura.yaw = turn;
		aura.yaw += class_3532.method_15393(turn - aura.yaw) * (1f
				- (float) Math.exp(-elapsed / 0.45f));
		// The lag is clamped to ±70 degrees and turned into radians, so 70 degrees becomes about
		// 1.22.
		float lean = class_3532.method_15363(
				class_3532.method_15393(turn - aura.yaw), -70f, 70f)
				* 0.017453292f;

		float target = wanted ? 1f : 0f;
		// Fading in uses tau 0.45 s and fading out 0.12 s. At 60 frames per second, a fade-in step
		// covers about 3.6% of the gap.
		aura.appear += (target - aura.appear) * (1f
				- (float) Math.exp(-elapsed / (wanted ? 0.45f : 0.12f)));
		// Turned auras squash while crouching.
		float height = shape.turned()
				? eased(CROUCH, who, !dressed && state.field_53410 ? 1f : 0f, 0.12f)
				: 0f;

		// A live airborne wearer's target is 0. Otherwise the target is 1 minus 0.6 times the
		// crouch, so a full crouch gives 0.4. The value eases with tau 0.2 s.
		float grounded = !dressed && !onGround(state.field_53528)
				? 0f : 1f - 0.6f * height;
		aura.ground += (grounded - aura.ground) * (1f
				- (float) Math.exp(-elapsed / 0.2f));
		float appear = aura.appear;
		float ground = aura.ground;

		// The fade state has already been saved above, so an invisible aura still advances its
		// fade. The clock below counts 4 ms steps as seconds, for example 10 s gives 2500 * 0.004
		// = 10.0, and wraps every 3600.
		if (appear < 0.005f) return;

		// Runs from the system clock unless held.
		float clock = Float.isNaN(heldClock)
				? (float) ((now / 4_000_000 * 0.004) % 3600) : heldClock;

		float swing = Cosmetics.motion();

		// Colourable auras use the palette, and others use their light colours. A null list skips
		// the aura with the fade state already updated. Index 1 and index 4 are read below.
		int[] colours = piece.cosmetic().colourable()
				? Palette.of(piece.cosmetic(), piece.variant())
				: OwnColours.lights(piece.cosmetic(), piece.variant(), shape.colours());
		if (colours == null) return;
		class_2960 shell = OwnColours.texture(
				piece.cosmetic(), piece.variant(), false);
		boolean near = dressed || state.field_53332 <= SPARKS_NEAR;

		stack.method_22903();
		// The Y scale is applied about y = 1.5 by translating there and back. A full crouch scales
		// height to 0.72.
		if (height > 0.001f) {
			// Squashed about a point 1.5 blocks down the model.
			stack.method_46416(0f, 1.5f, 0f);
			stack.method_22905(1f, 1f - 0.28f * height, 1f);
			stack.method_46416(0f, -1.5f, 0f);
		}
		method_17165().method_63512().method_22703(stack);

		if (shape.solid()) {
			// Solid parts get at least block light 10.
			int glow = class_765.method_23687(
					Math.max(class_765.method_24186(light), 10),
					class_765.method_24187(light));
			collector.method_73483(stack,
					class_12249.method_75990(shell),
					(pose, sink) -> {
						long time = System.nanoTime();
						shape.swirl(clock, lean, swing, appear, ground);
						shape.drawSolid(pose, sink, glow, clock, appear);
						spentNanos += System.nanoTime() - time;
					});
		}

		// The shell-textured pass draws the aura, sprites and fireworks with the flag true.
		collector.method_73483(stack,
				class_12249.method_76002(shell),
				(pose, sink) -> {
					long time = System.nanoTime();
					Sparks.flat(dressed);
					shape.swirl(clock, lean, swing, appear, ground);
					shape.drawAura(pose, sink, true, colours, clock,
							appear, ground);
					shape.drawSprites(pose, sink, true, clock, appear, swing,
							colours[1]);
					if (shape.rockets() > 0)
						shape.drawFireworks(pose, sink, clock, colours, appear,
								swing, true);
					Sparks.flat(false);
					spentNanos += System.nanoTime() - time;
				});

		// Turned shapes use AuraLight's render type for the pass with the flag false; this pass
		// also draws riders and near sparks.
		collector.method_73483(stack, shape.turned()
						? AuraLight.type() : class_12249.method_76005(),
				(pose, sink) -> {
					long time = System.nanoTime();
					Sparks.flat(dressed);
					shape.swirl(clock, lean, swing, appear, ground);
					shape.drawAura(pose, sink, false, colours, clock, appear, ground);
					shape.drawSprites(pose, sink, false, clock, appear, swing,
							colours[1]);
					shape.drawRiders(pose, sink, clock, appear, swing, colours);
					if (shape.rockets() > 0) shape.drawFireworks(
							pose, sink, clock, colours, appear, swing, false);
					Sparks.flat(false);

					// rise holds the count in slot 0, the low and high heights in pixels in slots
					// 1 and 2, and in slot 3 whether spark alpha also follows the ground value.
					if (near) {
						float[] rise = shape.rise();
						sparks(pose, sink, clock, colours[4],
								appear * (rise[3] > 0 ? ground : 1f), Math.round(rise[0]),
								rise[1], rise[2]);
					}
					spentNanos += System.nanoTime() - time;
				});

		// A depth-only repeat of the first pass for live wearers, left out of spentNanos.
		if (!dressed) collector.method_73483(stack, AuraDepth.of(shell),
				(pose, sink) -> {
					shape.swirl(clock, lean, swing, appear, ground);
					shape.drawAura(pose, sink, true, colours, clock, appear, ground);
					shape.drawSprites(pose, sink, true, clock, appear, swing,
							colours[1]);
					if (shape.rockets() > 0)
						shape.drawFireworks(pose, sink, clock, colours, appear,
								swing, true);
				});

		stack.method_22909();
	}

	/** Whether the entity stands on the ground; unknown entities count as
	 * grounded. */
	private static boolean onGround(int id) {
		class_310 game = class_310.method_1551();
		class_1297 body = game.field_1687 == null ? null
				: game.field_1687.method_8469(id);
		return body == null || body.method_24828();
	}

	/**
	 * Small diamonds rising around the wearer and fading in and out in a
	 * loop, at most 16 of them.
	 */
	private static void sparks(
			class_4587.class_4665 pose, class_4588 sink, float age, int color,
			float alpha, int count, float low, float rise) {
		// Each spark's traits come from hash(i, n), so spark i keeps the same lifetime, angle and
		// reach every frame. Only the phase moves with age.
		if (alpha < 0.01f) return;
		int quantity = Math.min(count, 16);
		for (int i = 0; i < quantity; i++) {
			// The lifetime is 5 to 7 time units. The start offset spreads the sparks so they do
			// not all loop together.
			float life = 5f + 2f * hash(i, 3);
			float phase = (age + hash(i, 4) * life) / life % 1f;
			// Sparks sit on a circle of 11 to 18 pixels and drift 0.6 radians around it over one
			// cycle.
			float spin = 6.2831855f * hash(i, 1) + 0.6f * phase;
			float reach = (11f + 7f * hash(i, 2)) / 16f;
			float x = class_3532.method_15374(spin) * reach;
			float z = -class_3532.method_15362(spin) * reach;
			float y = (low + (rise - low) * phase) / 16f;

			// Two crossed diamonds per spark.
			float radius = (0.9f - 0.3f * phase) / 16f;
			// Alpha follows sin(phase * π), so each spark fades in and out. At phase 0.5 with
			// alpha 1, 229.5 rounds to 230. The colour keeps its low 24 bits.
			int argb = Math.round(
					class_3532.method_15374(phase * (float) Math.PI) * 0.9f * alpha * 255)
					<< 24 | (color & 0xFFFFFF);
			diamond(sink, pose, x, y, z, radius, true, argb);
			diamond(sink, pose, x, y, z, radius, false, argb);
		}
	}

	/** A diamond in one vertical plane around a point. */
	private static void diamond(
			class_4588 sink, class_4587.class_4665 pose, float x, float y,
			float z, float radius, boolean facing, int argb) {
		// A facing diamond spreads along X and the other along Z, each 0.45 times the radius wide.
		float ax = facing ? radius * 0.45f : 0f;
		float az = facing ? 0f : radius * 0.45f;
		// The quad reads from either side, so both windings are emitted.
		for (int dir = 0; dir < 2; dir++) {
			// The second loop mirrors the sides, which emits the same two triangles with reversed
			// winding.
			float s = dir == 0 ? 1f : -1f;
			sink.method_56824(pose, x, y - radius, z).method_39415(argb);
			sink.method_56824(pose, x + ax * s, y, z + az * s).method_39415(argb);
			sink.method_56824(pose, x, y + radius, z).method_39415(argb);
			sink.method_56824(pose, x, y - radius, z).method_39415(argb);
			sink.method_56824(pose, x, y + radius, z).method_39415(argb);
			sink.method_56824(pose, x - ax * s, y, z - az * s).method_39415(argb);
		}
	}

	/**
	 * Returns the fractional part of a scaled sine, a value in [0, 1) that is the same every time
	 * for the same (a, b).
	 */
	private static float hash(int a, int b) {
		float h = class_3532.method_15374(a * 12.9898f + b * 78.233f) * 43758.5453f;
		return h - (float) Math.floor(h);
	}

	/** Eased wing opening per wearer for mesh wings. */
	private static final Map<Integer, Ease> DRAGON = new HashMap<>();

	/** Eased resting pose per wearer for pets. */
	private static final Map<Integer, Ease> PET = new HashMap<>();

	/** The latest flight estimate, for debugging. */
	private static Flight lastFlight;

	/**
	 * Copies lastFlight once so every field read comes from the same object. Locale.ROOT keeps the
	 * decimal point as a dot.
	 */
	static String flightInfo() {
		Flight shown = lastFlight;
		return shown == null ? "-" : String.format(Locale.ROOT,
				"flight %.2f strength %.2f sweep %.2f glide %.2f phase %.2f",
				shown.flight, shown.strength, shown.sweep, shown.glide, shown.phase);
	}

	/**
	 * Per-entity wing motion, updated by flight() and read by mesh() and crown().
	 */
	private static final class Flight {
		/** Seconds spent in the air without a break. */
		float aloft;
		/** Eased amount of flying, 0 to 1. */
		float flight;
		/** Wing beat phase in radians. */
		float phase;
		/** Eased strength of the wing beat. */
		float strength;
		/** Eased backward sweep of the wings. */
		float sweep;
		/** Eased amount of diving. */
		float glide;
		/** Whether a wing beat should shed snow. */
		boolean shed;
		/** When the last flare started, or 0. */
		long flaredAt;
		/**
		 * The last update time; flight() also prunes entries that have been idle over 5 s by this
		 * value.
		 */
		long at;

		/** What is left of the last flare, scaled by the flight. */
		float flare() {
			// No flare gives 0, as do negative ages and flares older than 1.2 s. Otherwise the
			// flare decays with tau 0.28 s, so after 0.28 s about 0.37 of the flight remains.
			if (flaredAt == 0) return 0f;
			float done = (System.nanoTime() - flaredAt) / 1_000_000_000f;
			if (done < 0 || done > 1.2f) return 0f;
			return (float) Math.exp(-done / 0.28f) * flight;
		}
	}

	/** Estimates and eases an entity's wing motion from how it moves. */
	private static Flight flight(int id, float amount) {
		long now = System.nanoTime();
		Flight wing = FLIGHT.get(id);
		if (wing == null) {
			// Drops entities that haven't been seen for a while.
			if (FLIGHT.size() > 64) FLIGHT.values().removeIf(
					dead -> now - dead.at > 5_000_000_000L);
			wing = new Flight();
			wing.at = now;
			FLIGHT.put(id, wing);
		}
		// Easing uses a gap capped at 0.5 s. WingBeat.sheds gets the uncapped gap.
		float elapsed = Math.min(0.5f, (now - wing.at) / 1_000_000_000f);
		float seen = (now - wing.at) / 1_000_000_000f;
		wing.at = now;

		boolean flying = false;

		float rising = 0f, beating = 0f, turning = 0f, plunge = 0f, pace = 1f;

		class_310 game = class_310.method_1551();
		class_1297 body = game.field_1687 == null ? null
				: game.field_1687.method_8469(id);
		// Only the local player uses its abilities field directly. Any other non-player entity
		// never counts as flying.
		if (game.field_1724 != null && id == game.field_1724.method_5628()) {
			// The local player's abilities are known exactly.
			flying = game.field_1724.method_31549().field_7479;
		} else if (body instanceof class_1657 player) {
			// Other players count as flying once they have stayed airborne
			// for a while without falling fast.
			boolean held = player.method_24828() || player.method_5799()
					|| player.method_5765() || player.method_6128()
					|| player.method_6101() || player.method_7325();
			// aloft resets while any of these player checks is true. Flying requires more than 0.8
			// s aloft and a drop of no more than 0.3 since field_6036.
			wing.aloft = held ? 0f : wing.aloft + elapsed;
			flying = wing.aloft > 0.8f && player.method_23318() - player.field_6036 > -0.3;
		}

		// dragonHeld 2 forces a steady flight with beat strength 0.6, even on the ground.
		if (dragonHeld == 2) {
			rising = 1f;
			beating = 0.6f;
		} else if (flying && body != null) {
			// Example: a rise of 0.15 and a method_37267 of 0.3 give climb 0.5, plunge 0 and
			// across 0.5. That makes beating 0.875, turning 0.375 and pace 1.3.
			class_243 flow = body.method_73189().method_1023(
					body.field_6014, body.field_6036, body.field_5969);
			float climb = class_3532.method_15363((float) flow.field_1351 / 0.3f, 0f, 1f);
			plunge = class_3532.method_15363((float) -flow.field_1351 / 0.2f, 0f, 1f);
			float across = class_3532.method_15363(
					(float) flow.method_37267() / 0.6f, 0f, 1f);
			rising = 1f;
			beating = Math.min(1f, 0.55f + 0.45f * climb + 0.2f * across)
					* (1f - 0.85f * plunge);
			// Covering ground without climbing sweeps the wings back.
			turning = across * (1f - 0.5f * climb);
			pace = 0.9f + 0.6f * climb + 0.2f * across;
		}
		// The motion setting scales the beat target before easing, so an amount of 0 eases the
		// beat away.
		beating *= amount;
		float eased = 1f - (float) Math.exp(-elapsed / 0.3f);
		float keep = 1f - (float) Math.exp(-elapsed / 0.35f);
		wing.flight += (rising - wing.flight) * keep;
		wing.strength += (beating - wing.strength) * eased;
		wing.sweep += (turning - wing.sweep) * eased;
		wing.glide += (plunge - wing.glide) * eased;
		float before = wing.phase;
		// The phase advances 2π times pace per second and wraps at 2π. The wrap lets
		// WingBeat.sheds compare the phases before and after.
		wing.phase = (wing.phase + elapsed * 6.2831855f * pace) % 6.2831855f;
		// A shed also stamps flaredAt, which starts the flare that flare() decays.
		if (wing.flight > 0.6f && wing.strength > 0.2f
				&& WingBeat.sheds(before, wing.phase, seen)) {
			wing.shed = true;
			wing.flaredAt = now;
		}

		// Snaps tiny leftovers to exactly 0 once the target is 0, so the flight reads as fully
		// off.
		if (wing.flight < 0.002f && rising == 0f) wing.flight = 0f;
		lastFlight = wing;
		return wing;
	}

	/** Flight state per entity. */
	private static final Map<Integer, Flight> FLIGHT = new HashMap<>();

	/**
	 * Eases one value per key toward target with tau in seconds, with each step capped at 0.5 s.
	 * For example, tau 0.35 over 0.35 s covers about 63%.
	 */
	private static float eased(
			Map<Integer, Ease> eases, int key, float target, float rate) {
		long now = System.nanoTime();
		Ease eased = eases.get(key);
		if (eased == null) {
			// Drops keys that haven't been used for a while.
			if (eases.size() > 64) eases.values().removeIf(
					dead -> now - dead.at > 5_000_000_000L);
			eased = new Ease();
			// The first use starts at the target, so new entries appear already settled instead of
			// easing in from 0.
			eased.value = target;
			eases.put(key, eased);
		} else {
			float step = Math.min(0.5f, (now - eased.at) / 1_000_000_000f);
			eased.value += (target - eased.value) * (1f - (float) Math.exp(-step / rate));
		}
		eased.at = now;
		return eased.value;
	}

	/**
	 * Uses the same targets as the mesh drag, but keeps its own eased value in OPENING.
	 */
	private static float opening(
			class_10055 state, float amount, boolean dressed, boolean carried) {
		float walk = Math.min(1f, state.field_53451 * 1.15f);
		float target = dressed ? (carried ? 1f : 0f)
				: state.field_53410 ? -0.7f : 0.5f * walk * amount;
		int key = dressed ? ~state.field_53528 : state.field_53528;
		long now = System.nanoTime();
		Ease eased = OPENING.get(key);
		if (eased == null) {
			// Drops keys that haven't been used for a while.
			if (OPENING.size() > 64) OPENING.values().removeIf(
					dead -> now - dead.at > 5_000_000_000L);
			eased = new Ease();
			eased.value = target;
			OPENING.put(key, eased);
		} else {
			float step = Math.min(0.5f, (now - eased.at) / 1_000_000_000f);
			// Folding to a negative target uses tau 0.02 s. Recovering from below -0.05 uses 0.05
			// s, and all other moves use 0.15 s.
			float tau = target < 0f ? 0.02f : eased.value < -0.05f ? 0.05f : 0.15f;
			eased.value += (target - eased.value) * (1f - (float) Math.exp(-step / tau));
		}
		eased.at = now;
		return eased.value;
	}

	/** Eased opening per wearer for model pieces. */
	private static final Map<Integer, Ease> OPENING = new HashMap<>();

	/**
	 * One eased value with its last update time in nanoseconds, which pruning checks against 5 s.
	 */
	private static final class Ease {
		float value;
		long at;
	}

	/**
	 * No world, or no entity with this id, gives Outfit.NONE. Players get their own outfit,
	 * flagged when they are the local player, and other entities get the stand outfit.
	 */
	private static Outfit outfitOf(class_10055 state) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) return Outfit.NONE;
		class_1297 body = client.field_1687.method_8469(state.field_53528);
		// Other entities get the stand outfit.
		if (body instanceof class_1657 player) {
			return Cosmetics.outfit(player.method_5667(),
					player == client.field_1724);
		}
		return body == null ? Outfit.NONE : Cosmetics.stand();
	}

	/**
	 * The switch covers every Slot constant, and only HEAD and BACK pieces can ever be hidden by
	 * the state.
	 */
	private static boolean hidden(Cosmetic cosmetic, class_10055 state) {
		return switch (cosmetic.slot()) {
			case HEAD -> !state.field_55309.method_7960()
					|| state.field_55315 != null || !state.field_53467.method_65606();
			case BACK -> state.field_53418.method_57826(class_9334.field_54197)
					|| state.field_53532 && state.field_53520 != null
						&& state.field_53520.comp_1627() != null
					|| EmoteRender.onBackrest(state);
			case HIP, AURA, OUTFIT -> false;
		};
	}

	/**
	 * Tails move back by backOut and skip the slot rules. BACK and HIP pieces clear equipped gear
	 * by a fixed step, or the worn garment otherwise. Other slots stay put.
	 */
	private void armour(Cosmetic cosmetic, class_10055 state, class_4587 stack) {
		// Tails sit behind whatever is worn on the back.
		if (cosmetic.tail()) {
			stack.method_46416(0f, 0f, backOut(state) / 16f);
			return;
		}
		if (cosmetic.slot() == Cosmetic.Slot.BACK
				&& worn(state.field_53418, class_1304.field_6174)) {
			// 2.2/32 is 0.06875 blocks behind the back.
			stack.method_46416(0, 0, 2.2f / 32f);
		} else if (cosmetic.slot() == Cosmetic.Slot.HIP
				&& worn(state.field_53419, class_1304.field_6172)) {
			stack.method_46416(1.2f / 32f, 0, 0);
		} else if (cosmetic.slot() == Cosmetic.Slot.BACK
				|| cosmetic.slot() == Cosmetic.Slot.HIP) {
			// Otherwise clear the worn garment.
			Garment drapery = garmentOn(state);
			if (drapery != null) {
				if (cosmetic.slot() == Cosmetic.Slot.BACK)
					stack.method_46416(0, 0, drapery.backOut() / 16f);
				else stack.method_46416(drapery.hipOut() / 16f, 0, 0);
			}
		}
	}

	/** How far worn gear pushes things out from the back, in pixels. */
	static float backOut(class_10055 state) {
		// Equipped back gear gives 22/20, which is 1.1 pixels. Otherwise the garment's backOut is
		// used, or 0 with no garment.
		if (worn(state.field_53418, class_1304.field_6174)) return 22f / 20f;
		Garment drapery = garmentOn(state);
		return drapery == null ? 0f : drapery.backOut();
	}

	/** The garment the wearer has on, if any. */
	private static Garment garmentOn(class_10055 state) {
		// Like dress(), an attached outfit wins over the entity's own. The OUTFIT piece counts
		// only while its cosmetic is available.
		Outfit worn = state.getData(DRESSED);
		Outfit dressed = worn != null ? worn : outfitOf(state);
		Outfit.Piece garb = dressed.on(Cosmetic.Slot.OUTFIT);
		return garb != null && garb.cosmetic().available()
				? CosmeticModels.garment(garb.cosmetic()) : null;
	}

	/**
	 * The item counts as worn only if its equippable component names this slot, comp_3176 is
	 * present, and the item lacks the field_54197 component.
	 */
	private static boolean worn(class_1799 item, class_1304 slot) {
		class_10192 equippable = item.method_58694(class_9334.field_54196);
		return equippable != null && equippable.comp_3174() == slot
				&& equippable.comp_3176().isPresent()
				&& !item.method_57826(class_9334.field_54197);
	}
}
