/*
 * Appends a fixed series of sound cues for one Buddy to a caller-supplied list, one switch arm per
 * buddy, with every time written as a literal rather than built from named offsets. Every arm
 * begins at 0.66 and has a cue at 2.05, the same start and closing times BuddyCuesB gets from
 * intro and outro + 0.1f. Inside each arm, cues are added in non-decreasing time order. Buddy
 * constants without an arm add nothing, and the list is only ever appended to.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.List;

/**
 * Sound cues for a buddy's animation, one arm per {@link Buddy}.
 */
final class BuddyCuesC {
	/**
	 * The private constructor keeps this a static-only holder that is never instantiated.
	 */
	private BuddyCuesC() {
	}

	/**
	 * The list must be non-null and mutable. Repeated calls append duplicate cues, because nothing
	 * is removed or checked first. The two trailing floats of each Cue.at call are passed through
	 * unchanged.
	 */
	static void add(final Buddy buddy, final List<Cue> out) {
		// Switching on a null buddy throws a NullPointerException, and nothing is appended.
		switch (buddy) {
			case SLOTH -> {
				// SLOTH has the fewest cues here, seven. Literals such as 1.0999999f differ from
				// 1.1f only in the last float bit, so they can be edited to the rounder value with
				// a negligible shift.
				out.add(Cue.at(0.66f, "mob/panda/idle1", 1.3f, 0.45f)); // long idle
				out.add(Cue.at(0.85f, "mob/panda/nosebreath1", 1.2f, 0.4f)); // deep slow breaths
				out.add(Cue.at(1.0999999f, "item/armor/equip_leather1", 0.7f, 0.35f));
				out.add(Cue.at(1.3499999f, "mob/panda/pant2", 0.7f, 0.5f));
				out.add(Cue.at(1.4499999f, "item/armor/equip_leather2", 0.6f, 0.3f));
				out.add(Cue.at(1.55f, "mob/fox/sleep2", 1.1f, 0.35f)); // dozing off
				out.add(Cue.at(2.05f, "mob/panda/idle2", 1.4f, 0.45f)); // slow groundswell
			}
			// The three harp cues are 0.13 apart, at 1.25, 1.38 and 1.51, with the third argument
			// rising 1.5, 1.7, 2.0.
			case KOALA -> {
				out.add(Cue.at(0.66f, "mob/polarbear_baby/idle1", 1.7f, 0.45f));
				out.add(Cue.at(0.85f, "mob/panda/nosebreath2", 1.8f, 0.35f)); // gentle breathing
				out.add(Cue.at(1.1099999f, "item/armor/equip_leather3", 1.2f, 0.4f)); // hugging hold
				out.add(Cue.at(1.17f, "mob/cat/purr1", 1.6f, 0.3f)); // happy hum
				out.add(Cue.at(1.25f, "note/harp", 1.5f, 0.3f)); // sleepy melody
				out.add(Cue.at(1.38f, "note/harp", 1.7f, 0.3f));
				out.add(Cue.at(1.51f, "note/harp", 2.0f, 0.3f));
				out.add(Cue.at(2.05f, "mob/polarbear_baby/idle2", 2.0f, 0.4f)); // cuddly mumble
			}
			// PIGLET adds ten cues, the most of any arm in this class apart from SKELETON's
			// eleven.
			case PIGLET -> {
				out.add(Cue.at(0.66f, "mob/pig/say1", 1.7f, 0.5f)); // oink
				out.add(Cue.at(0.8f, "mob/pig/say2", 1.9f, 0.4f));
				out.add(Cue.at(1.0999999f, "block/azalea_leaves/break1", 1.5f, 0.4f)); // foraging
				out.add(Cue.at(1.17f, "mob/rabbit/hop2", 1.3f, 0.4f)); // squealy zoom
				out.add(Cue.at(1.1999999f, "item/armor/equip_gold1", 1.8f, 0.4f)); // coin snuffle
				out.add(Cue.at(1.3499999f, "random/orb", 1.4f, 0.25f));
				out.add(Cue.at(1.4699999f, "mob/rabbit/hop3", 1.6f, 0.35f)); // pounce
				out.add(Cue.at(1.5f, "item/armor/equip_gold2", 2.0f, 0.35f));
				// At 0.15, this cue's fourth argument is among the smallest in this class.
				out.add(Cue.at(1.5999999f, "random/levelup", 2.0f, 0.15f));
				out.add(Cue.at(2.05f, "mob/pig/say3", 2.0f, 0.45f)); // happy oink
			}
			// The three sniff cues climb in their third argument from 1.9 to 2.0 while spreading
			// from 0.85 to 1.3.
			case MEERKAT -> {
				out.add(Cue.at(0.66f, "mob/rabbit/idle2", 1.8f, 0.5f)); // quick alert chitter
				out.add(Cue.at(0.85f, "mob/fox/sniff2", 1.9f, 0.4f)); // high vigilance
				out.add(Cue.at(1.1099999f, "mob/fox/sniff3", 1.9f, 0.35f));
				out.add(Cue.at(1.3f, "mob/fox/sniff4", 2.0f, 0.35f));
				out.add(Cue.at(1.52f, "item/armor/equip_leather4", 1.6f, 0.35f)); // scurry
				out.add(Cue.at(1.5899999f, "note/bell", 2.0f, 0.45f)); // all clear! ding
				out.add(Cue.at(1.6099999f, "note/pling", 2.0f, 0.2f));
				out.add(Cue.at(2.05f, "mob/rabbit/idle3", 2.0f, 0.45f)); // carefree chirps
			}
			// Two random/pop cues at 1.35 and 1.51 use different third arguments, 0.9 and 1.3.
			case ELEPHANT -> {
				out.add(Cue.at(0.66f, "mob/sniffer/happy2", 1.8f, 0.4f)); // gentle rumble
				out.add(Cue.at(0.85f, "mob/polarbear/step2", 1.4f, 0.35f)); // heavy stomp
				out.add(Cue.at(1.13f, "mob/sniffer/sniffing1", 1.7f, 0.4f)); // trunk snuffling
				out.add(Cue.at(1.3299999f, "item/goat_horn/call1", 2.0f, 0.22f)); // trumpeting horn
				out.add(Cue.at(1.3499999f, "random/pop", 0.9f, 0.45f));
				out.add(Cue.at(1.4699999f, "fireworks/twinkle1", 1.7f, 0.3f)); // spray of water
				out.add(Cue.at(1.51f, "random/pop", 1.3f, 0.35f));
				out.add(Cue.at(2.05f, "mob/sniffer/happy3", 2.0f, 0.4f)); // happy stomping
			}
			// LION is the arm in this class with two cues at exactly the same time, both at 1.29.
			case LION -> {
				out.add(Cue.at(0.66f, "mob/cat/purreow1", 1.3f, 0.45f)); // idle rumble
				out.add(Cue.at(0.85f, "mob/cat/beg1", 1.4f, 0.35f)); // mane shake prep
				out.add(Cue.at(1.1099999f, "mob/breeze/inhale1", 1.6f, 0.3f)); // inhale
				out.add(Cue.at(1.29f, "mob/polarbear/warning1", 1.8f, 0.45f)); // mighty roar!
				// A fourth argument of 0.12 is the lowest in the document.
				out.add(Cue.at(1.29f, "mob/ravager/roar1", 2.0f, 0.12f));
				out.add(Cue.at(1.3299999f, "block/beacon/power1", 1.8f, 0.3f)); // mane blazing roar
				out.add(Cue.at(1.49f, "block/amethyst/resonate3", 1.6f, 0.3f)); // echo
				out.add(Cue.at(2.05f, "mob/cat/purreow2", 1.5f, 0.45f)); // deep content purring
			}
			// SKELETON is the only arm in this class with a cue after 2.05, the xylobone at 2.15,
			// so its series runs longest.
			case SKELETON -> {
				out.add(Cue.at(0.66f, "mob/skeleton/say1", 2.0f, 0.35f));
				out.add(Cue.at(0.82f, "mob/skeleton/step1", 1.8f, 0.4f)); // skeletal clattering
				out.add(Cue.at(1.0699999f, "mob/skeleton/step2", 2.0f, 0.4f));
				out.add(Cue.at(1.12f, "mob/skeleton/step3", 1.9f, 0.4f));
				out.add(Cue.at(1.3299999f, "block/bone_block/step1", 1.6f, 0.5f)); // bone-to-bone
				out.add(Cue.at(1.4499999f, "block/bone_block/step2", 1.9f, 0.4f));
				out.add(Cue.at(1.55f, "mob/skeleton/step4", 1.6f, 0.35f));
				out.add(Cue.at(1.67f, "note/xylobone", 1.6f, 0.45f)); // xylophone melody
				out.add(Cue.at(1.68f, "random/click", 1.8f, 0.3f));
				out.add(Cue.at(2.05f, "mob/skeleton/say2", 2.0f, 0.35f));
				out.add(Cue.at(2.15f, "note/xylobone", 2.0f, 0.3f));
			}
			// Small and big slime sounds alternate: big ones at 1.15 and 1.65, small ones in
			// between.
			case SLIME -> {
				out.add(Cue.at(0.66f, "mob/slime/small1", 1.5f, 0.5f)); // jellied jiggle
				out.add(Cue.at(0.8f, "mob/slime/small2", 1.7f, 0.45f));
				out.add(Cue.at(1.0799999f, "block/honeyblock/slide1", 1.5f, 0.4f)); // sticky noise
				out.add(Cue.at(1.15f, "mob/slime/big1", 1.6f, 0.5f)); // big wobbly slap
				out.add(Cue.at(1.3299999f, "mob/slime/small3", 1.9f, 0.4f));
				out.add(Cue.at(1.4499999f, "mob/slime/small4", 2.0f, 0.35f));
				out.add(Cue.at(1.65f, "mob/slime/big2", 1.4f, 0.5f)); // lands super sticky
				out.add(Cue.at(1.67f, "mob/slime/attack1", 1.6f, 0.3f));
				out.add(Cue.at(2.05f, "mob/slime/small5", 1.8f, 0.45f)); // squelchy giggle
			}
			// MIMIC opens and closes with chest sounds at 0.66, 0.82 and 2.05. The
			// random/chestclosed cue at 1.63 sits just before the final close.
			case MIMIC -> {
				out.add(Cue.at(0.66f, "block/chest/close1", 1.6f, 0.4f)); // lid rumble
				out.add(Cue.at(0.82f, "block/chest/close2", 1.9f, 0.35f));
				out.add(Cue.at(1.1099999f, "random/chestopen", 1.3f, 0.5f)); // lid flies open!
				out.add(Cue.at(1.25f, "item/armor/equip_gold1", 1.6f, 0.45f)); // treasure?
				out.add(Cue.at(1.3699999f, "item/armor/equip_gold3", 1.9f, 0.4f));
				out.add(Cue.at(1.49f, "random/orb", 1.7f, 0.3f));
				out.add(Cue.at(1.55f, "mob/piglin/admire1", 1.9f, 0.3f)); // hungry chomps
				out.add(Cue.at(1.63f, "random/chestclosed", 1.6f, 0.4f));
				out.add(Cue.at(2.05f, "block/chest/close3", 2.0f, 0.35f)); // close happily
			}
			// Any buddy without an arm, including the ones BuddyCuesB handles, leaves the list
			// untouched.
			default -> {}
		}
	}
}
