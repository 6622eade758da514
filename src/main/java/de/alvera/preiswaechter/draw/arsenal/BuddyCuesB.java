/*
 * Appends a fixed, hand-timed series of sound cues for one Buddy to a list the caller supplies.
 * Every cue time is one of four local base offsets plus a small increment, so each arm is laid out
 * in the same four phases: intro, wind-up, action and outro. The switch picks the series, and
 * Buddy constants without an arm here fall to the default and add nothing. The list is only
 * appended to, never cleared or read, so two calls for the same buddy leave each cue in it twice.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.List;

/** Sound cues for a buddy's animation, one arm per {@link Buddy}. */
final class BuddyCuesB {
	/**
	 * The private constructor blocks instantiation, so the class is used only through its static
	 * add method.
	 */
	private BuddyCuesB() {
	}

	/**
	 * The caller owns the list, which must be non-null and mutable because every arm calls out.add
	 * on it. Each arm adds its cues in non-decreasing time order. The first argument of Cue.at is
	 * the cue time and the second is a sound path. The last two floats are passed straight through
	 * to Cue.at without being computed here.
	 */
	static void add(final Buddy buddy, final List<Cue> out) {
		// base offsets the individual cue times are built from
		final float intro = 0.66f;
		// Wind-up cues add 0.1 to 0.15 to this value, so FROG's windUp + 0.1f gives about 0.8.
		final float windUp = 0.7f;
		// Most cues in every arm fall between action + 0.02 and action + 0.66. For example, FROG's
		// tongue cue at action + 0.22f lands at about 1.27, and ROCK's latest action cue lands at
		// about 1.71.
		final float action = 1.05f;
		// Every arm closes with a cue at outro + 0.1f, about 2.05. Changing any of these four
		// bases moves all cues built from it in every arm, while the spacing inside each phase
		// stays the same.
		final float outro = 1.95f;
		// A null buddy makes this enum switch throw a NullPointerException before anything is
		// added.
		switch (buddy) {
			// FROG adds eight cues spanning about 0.66 to 2.05.
			case FROG -> {
				out.add(Cue.at(intro, "mob/frog/idle2", 1.6f, 0.55f)); // 'ribbit'
				out.add(Cue.at(windUp + 0.1f, "mob/frog/long_jump1", 1.7f, 0.35f)); // preparing to hop
				out.add(Cue.at(action + 0.03f, "random/bow", 1.8f, 0.25f)); // leap start
				out.add(Cue.at(action + 0.22f, "mob/frog/tongue1", 1.4f, 0.6f)); // tongue extends
				out.add(Cue.at(action + 0.29f, "mob/frog/tongue3", 1.7f, 0.45f)); // tongue catches
				out.add(Cue.at(action + 0.45f, "mob/frog/eat2", 1.6f, 0.5f)); // 'gulp'
				out.add(Cue.at(action + 0.5f, "random/pop", 1.7f, 0.3f));
				out.add(Cue.at(outro + 0.1f, "mob/frog/idle4", 1.9f, 0.5f)); // settling back down
			}
			// HEDGEHOG reuses the same peek sound at the start and the end. Only the third
			// argument differs, 1.7 against 2.0.
			case HEDGEHOG -> {
				out.add(Cue.at(intro, "mob/armadillo/peek", 1.7f, 0.55f)); // peeking out
				out.add(Cue.at(windUp + 0.1f, "mob/rabbit/hop2", 1.5f, 0.4f)); // little hop
				out.add(Cue.at(action + 0.05f, "mob/armadillo/roll3", 1.6f, 0.5f)); // curl up
				out.add(Cue.at(action + 0.18f, "block/azalea_leaves/break3", 1.3f, 0.45f)); // foraging rustle
				out.add(Cue.at(action + 0.35f, "block/sweet_berry_bush/break1", 1.5f, 0.4f));
				out.add(Cue.at(action + 0.55f, "mob/armadillo/land2", 1.6f, 0.45f)); // thud
				out.add(Cue.at(action + 0.58f, "item/sweet_berries/pick_from_bush1", 1.7f, 0.4f)); // snack
				out.add(Cue.at(outro + 0.1f, "mob/armadillo/peek", 2.0f, 0.5f)); // peek again
			}
			case UNICORN -> {
				out.add(Cue.at(intro, "mob/horse/idle1", 2.0f, 0.35f)); // magical whinny
				out.add(Cue.at(windUp + 0.12f, "mob/horse/soft2", 1.7f, 0.4f));
				out.add(Cue.at(action + 0.05f, "block/amethyst/resonate4", 1.5f, 0.4f));
				// These four cues are spaced 0.06 apart, at about 1.17, 1.23, 1.29 and 1.35, and
				// their third argument rises from 1.0 to 2.0.
				out.add(Cue.at(action + 0.12f, "note/pling", 1.0f, 0.3f)); // ascending bell scale
				out.add(Cue.at(action + 0.18f, "note/pling", 1.26f, 0.3f));
				out.add(Cue.at(action + 0.24f, "note/pling", 1.5f, 0.3f));
				out.add(Cue.at(action + 0.30f, "note/pling", 2.0f, 0.3f));
				out.add(Cue.at(action + 0.40f, "block/amethyst/shimmer", 1.5f, 0.45f));
				out.add(Cue.at(outro + 0.1f, "mob/horse/idle2", 2.0f, 0.35f)); // final whinny
			}
			// STORMCLOUD adds two cues at exactly the same time, action + 0.40f (about 1.45), so
			// both are queued to start together.
			case STORMCLOUD -> {
				out.add(Cue.at(intro, "mob/breeze/idle_air1", 1.6f, 0.4f)); // cloud murmur
				out.add(Cue.at(windUp + 0.15f, "mob/happy_ghast/ambient2", 1.8f, 0.3f));
				out.add(Cue.at(action + 0.05f, "mob/breeze/inhale1", 1.4f, 0.4f)); // lightning charging
				out.add(Cue.at(action + 0.10f, "ambient/weather/rain1", 1.4f, 0.35f)); // rain shower
				out.add(Cue.at(action + 0.22f, "mob/breeze/idle1", 0.9f, 0.35f));
				out.add(Cue.at(action + 0.40f, "block/copper_bulb/toggle", 1.9f, 0.45f)); // lightning crack
				out.add(Cue.at(action + 0.40f, "random/fizz", 1.5f, 0.35f));
				out.add(Cue.at(action + 0.42f, "ambient/weather/thunder2", 1.7f, 0.25f));
				out.add(Cue.at(outro + 0.1f, "mob/breeze/idle_air2", 1.8f, 0.4f)); // charged up
			}
			// Heavy hits come in pairs 0.01 apart: action + 0.20/0.21 and action + 0.46/0.47.
			case ROCK -> {
				out.add(Cue.at(intro, "mob/sniffer/idle2", 1.7f, 0.45f)); // happy rumble
				out.add(Cue.at(windUp + 0.15f, "step/stone2", 1.2f, 0.45f)); // heavy steps
				out.add(Cue.at(action + 0.20f, "mob/irongolem/walk2", 1.4f, 0.5f)); // ground quake — giant footstep
				out.add(Cue.at(action + 0.21f, "dig/stone2", 0.9f, 0.45f));
				out.add(Cue.at(action + 0.40f, "block/pointed_dripstone/land2", 1.8f, 0.35f)); // crumbling rubble
				out.add(Cue.at(action + 0.46f, "mob/irongolem/walk4", 1.3f, 0.55f)); // second heavy step
				out.add(Cue.at(action + 0.47f, "block/heavy_core/step3", 0.9f, 0.5f));
				out.add(Cue.at(action + 0.66f, "block/pointed_dripstone/land4", 1.9f, 0.35f)); // settling
				out.add(Cue.at(outro + 0.1f, "mob/sniffer/happy3", 1.9f, 0.45f)); // content smile
			}
			// GLITCH adds the most cues here, twelve. It is also the only arm in this class with a
			// cue after the closing 2.05 mark, at outro + 0.16f, about 2.11.
			case GLITCH -> {
				out.add(Cue.at(intro, "note/bit", 0.7f, 0.45f)); // digital noises
				out.add(Cue.at(intro + 0.06f, "note/bit", 1.4f, 0.4f));
				out.add(Cue.at(windUp + 0.12f, "block/copper_bulb/toggle", 1.6f, 0.35f)); // circuit switching
				out.add(Cue.at(action + 0.02f, "note/bit", 1.9f, 0.35f)); // rapid pitch flickers
				out.add(Cue.at(action + 0.08f, "note/bit", 0.6f, 0.35f));
				out.add(Cue.at(action + 0.14f, "block/sculk_sensor/sculk_clicking2", 1.8f, 0.4f));
				out.add(Cue.at(action + 0.20f, "mob/endermen/portal2", 2.0f, 0.35f)); // transformation whoosh
				out.add(Cue.at(action + 0.46f, "block/amethyst/place1", 1.6f, 0.4f)); // new form
				out.add(Cue.at(action + 0.50f, "note/bit", 1.2f, 0.4f));
				out.add(Cue.at(action + 0.53f, "note/pling", 2.0f, 0.3f));
				out.add(Cue.at(outro + 0.1f, "note/bit", 1.6f, 0.4f)); // ready for new forms
				out.add(Cue.at(outro + 0.16f, "note/bit", 0.9f, 0.35f));
			}
			case PUMPKIN -> {
				out.add(Cue.at(intro, "block/pumpkin/carve1", 1.4f, 0.5f)); // festive carving prep
				out.add(Cue.at(windUp + 0.15f, "mob/allay/idle_without_item2", 1.1f, 0.35f)); // sweet voice
				out.add(Cue.at(action + 0.05f, "fire/ignite", 1.0f, 0.45f));
				out.add(Cue.at(action + 0.12f, "mob/blaze/breathe2", 1.7f, 0.3f));
				out.add(Cue.at(action + 0.25f, "fire/fire", 1.5f, 0.4f)); // jack-o-lantern fire glow
				out.add(Cue.at(action + 0.50f, "random/fizz", 1.6f, 0.25f));
				out.add(Cue.at(outro + 0.1f, "block/pumpkin/carve2", 1.7f, 0.45f)); // done carving
			}
			// CUPCAKE adds eleven cues. Its second cue comes at intro + 0.05f, about 0.71, before
			// the wind-up cue at about 0.82.
			case CUPCAKE -> {
				out.add(Cue.at(intro, "random/pop", 1.7f, 0.5f)); // pop squeak
				out.add(Cue.at(intro + 0.05f, "mob/allay/item_given1", 1.7f, 0.35f));
				out.add(Cue.at(windUp + 0.12f, "mob/slime/small4", 1.8f, 0.4f)); // bouncy wiggle
				out.add(Cue.at(action + 0.05f, "block/cake/add_candle1", 1.5f, 0.45f)); // sprinkle prep
				out.add(Cue.at(action + 0.08f, "mob/slime/small5", 1.9f, 0.4f));
				out.add(Cue.at(action + 0.15f, "block/amethyst/step3", 1.8f, 0.4f)); // sprinkles
				out.add(Cue.at(action + 0.29f, "mob/slime/small5", 2.0f, 0.35f));
				out.add(Cue.at(action + 0.38f, "note/xylobone", 2.0f, 0.25f));
				out.add(Cue.at(action + 0.45f, "block/amethyst/step6", 1.9f, 0.35f));
				out.add(Cue.at(action + 0.56f, "random/pop", 1.9f, 0.35f)); // celebration pop
				out.add(Cue.at(outro + 0.1f, "mob/allay/item_given2", 1.8f, 0.35f)); // sweet satisfaction
			}
			case OCTOPUS -> {
				out.add(Cue.at(intro, "mob/squid/ambient1", 1.8f, 0.4f)); // bubbly burble
				out.add(Cue.at(windUp + 0.15f, "liquid/swim3", 1.6f, 0.35f));
				out.add(Cue.at(action + 0.03f, "random/bow", 1.9f, 0.2f)); // tentacle whoosh
				out.add(Cue.at(action + 0.14f, "mob/squid/squirt1", 1.8f, 0.3f)); // ink squirt
				out.add(Cue.at(action + 0.28f, "random/wood_click", 1.6f, 0.35f));
				out.add(Cue.at(action + 0.42f, "mob/squid/squirt2", 2.0f, 0.3f));
				out.add(Cue.at(action + 0.56f, "random/wood_click", 1.9f, 0.35f));
				out.add(Cue.at(outro + 0.1f, "mob/squid/ambient3", 1.9f, 0.4f)); // satisfied glurgle
			}
			case RACCOON -> {
				out.add(Cue.at(intro, "mob/fox/idle3", 1.5f, 0.5f)); // mischief
				out.add(Cue.at(windUp + 0.1f, "mob/fox/sniff3", 1.8f, 0.4f));
				out.add(Cue.at(action + 0.05f, "item/bundle/insert1", 1.2f, 0.45f)); // rummaging
				out.add(Cue.at(action + 0.25f, "item/armor/equip_gold1", 1.6f, 0.45f)); // treasure!
				out.add(Cue.at(action + 0.32f, "random/orb", 1.9f, 0.25f));
				out.add(Cue.at(action + 0.38f, "item/armor/equip_gold3", 1.8f, 0.4f));
				out.add(Cue.at(action + 0.52f, "item/bundle/remove_one1", 1.4f, 0.45f)); // stash it
				out.add(Cue.at(action + 0.55f, "block/amethyst/shimmer", 1.7f, 0.4f));
				out.add(Cue.at(outro + 0.1f, "mob/fox/idle3", 1.9f, 0.45f)); // loot secured
			}
			// Constants with no arm, such as those handled in BuddyCuesC, leave the list
			// unchanged.
			default -> {}
		}
	}
}
