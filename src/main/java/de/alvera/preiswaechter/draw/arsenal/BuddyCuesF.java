/*
 * Appends the timed sound cues for one Buddy to a list the caller owns. add switches on the buddy
 * and, for each handled case, adds Cue objects built by Cue.at from a time in seconds, a sound
 * path and two further numbers. Times are written as offsets from four local anchors, so moving
 * one anchor shifts every cue tied to it. A buddy with no case adds nothing, and the list is only
 * appended to: it is never cleared or sorted here.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.List;

/** Target-buddy cue beats, part F. */
final class BuddyCuesF {

    /**
     * Private so the class is never instantiated; its only entry point is the static add.
     */
    private BuddyCuesF() {}

    /**
     * cues must accept add calls, and passing the same list twice adds the beats twice. A null
     * buddy fails at the enum switch with a NullPointerException before anything is added. Within
     * every case the cues are added in nondecreasing time, so an empty list stays time-ordered;
     * TEAPOT, for example, runs from 0.66 to f + 0.14 = 2.09 s.
     */
    static void add(Buddy buddy, List<Cue> cues) {
        // First beat of every case; each branch opens with a cue at exactly this time.
        float holdEnd = 0.66f;
        // Anchors shared by all cases: a cue written as l + 0.30f lands at 1.35 s and f + 0.10f at
        // 2.05 s, so editing one value retimes that beat group in every buddy at once.
        float m = 0.7f, l = 1.05f, f = 1.95f;
        // Each case is independent and ends in break, so one call adds one buddy's sequence only.
        switch (buddy) {
            case TEAPOT: { // tea + pour + sip + cup swap
                cues.add(Cue.at(holdEnd, "block/decorated_pot/insert2", 1.7f, 0.45f));
                cues.add(Cue.at(m + 0.12f, "note/flute", 1.8f, 0.25f));
                cues.add(Cue.at(l + 0.05f, "block/decorated_pot/step2", 1.6f, 0.4f));
                // Fizz at 1.15 s and step3 at 1.18 s overlap closely enough to layer into a single
                // pouring sound.
                cues.add(Cue.at(l + 0.10f, "random/fizz", 1.5f, 0.2f));
                cues.add(Cue.at(l + 0.13f, "block/decorated_pot/step3", 2.0f, 0.3f));
                cues.add(Cue.at(l + 0.19f, "note/flute", 1.6f, 0.3f));   // pour
                cues.add(Cue.at(l + 0.24f, "note/flute", 2.0f, 0.35f));
                cues.add(Cue.at(l + 0.30f, "random/pop", 1.4f, 0.45f));
                // Pop at 1.35 s and fizz at 1.36 s sit only 0.01 s apart, so they are heard
                // together.
                cues.add(Cue.at(l + 0.31f, "random/fizz", 0.9f, 0.3f));
                cues.add(Cue.at(l + 0.39f, "item/bottle/empty1", 1.5f, 0.45f));   // gulps
                cues.add(Cue.at(l + 0.48f, "item/bottle/fill1", 1.8f, 0.35f));
                cues.add(Cue.at(l + 0.58f, "block/decorated_pot/insert3", 1.9f, 0.4f)); // cup swap
                cues.add(Cue.at(f + 0.1f, "note/flute", 2.0f, 0.3f));
                cues.add(Cue.at(f + 0.14f, "block/decorated_pot/step1", 1.8f, 0.3f));
                break;
            }
            case DONUT: { // bounce + roll-around + shrink
                cues.add(Cue.at(holdEnd, "mob/slime/small1", 1.8f, 0.45f));
                cues.add(Cue.at(m + 0.12f, "block/honeyblock/step1", 1.6f, 0.4f));
                cues.add(Cue.at(l + 0.04f, "random/bow", 1.9f, 0.2f));
                // Roll1 at 1.17 s and roll2 at 1.45 s mark the two rolling phases, with the honey
                // slide at 1.25 s between them.
                cues.add(Cue.at(l + 0.12f, "mob/armadillo/roll1", 1.8f, 0.45f));  // rolling start
                cues.add(Cue.at(l + 0.20f, "block/honeyblock/slide1", 1.6f, 0.35f));
                cues.add(Cue.at(l + 0.26f, "block/amethyst/step3", 2.0f, 0.25f));
                cues.add(Cue.at(l + 0.40f, "mob/armadillo/roll2", 1.9f, 0.45f)); // rolling laps
                cues.add(Cue.at(l + 0.48f, "block/amethyst/step4", 1.9f, 0.25f));
                // At 1.67 s this is the last cue before the f group begins at 2.05 s.
                cues.add(Cue.at(l + 0.62f, "mob/slime/small3", 1.7f, 0.4f));    // shrink splat
                cues.add(Cue.at(f + 0.10f, "mob/slime/small4", 1.9f, 0.45f));
                break;
            }
            case BOOK: { // page flips + enchant
                cues.add(Cue.at(holdEnd, "item/book/open_flip1", 1.4f, 0.45f));
                cues.add(Cue.at(m + 0.10f, "item/book/open_flip2", 1.7f, 0.4f));
                cues.add(Cue.at(l + 0.06f, "item/book/open_flip3", 1.2f, 0.5f));
                cues.add(Cue.at(l + 0.12f, "block/enchantment_table/enchant1", 1.4f, 0.4f));
                cues.add(Cue.at(l + 0.20f, "item/book/open_flip1", 1.9f, 0.3f));
                cues.add(Cue.at(l + 0.28f, "item/book/open_flip2", 2.0f, 0.3f));
                cues.add(Cue.at(l + 0.34f, "block/enchantment_table/enchant2", 1.8f, 0.35f));
                cues.add(Cue.at(l + 0.40f, "item/book/open_flip3", 1.8f, 0.3f));
                // At 1.65 s this close ends the flip run, which covers 0.66 to 1.45 s.
                cues.add(Cue.at(l + 0.60f, "item/book/close_put1", 1.4f, 0.5f)); // closes
                cues.add(Cue.at(f + 0.10f, "block/chiseled_bookshelf/insert_enchanted1", 1.7f, 0.4f));
                cues.add(Cue.at(f + 0.14f, "item/book/open_flip2", 1.9f, 0.3f));
                break;
            }
            case CANDLE: { // ignite + crackle + flame
                cues.add(Cue.at(holdEnd, "block/candle/ambient1", 1.6f, 0.5f));
                // Ignite at 0.69 s, 0.03 s after the ambient cue, so the two start as one layered
                // sound.
                cues.add(Cue.at(holdEnd + 0.03f, "fire/ignite", 1.8f, 0.3f));
                cues.add(Cue.at(m + 0.12f, "mob/allay/idle_without_item1", 1.9f, 0.3f));
                cues.add(Cue.at(l + 0.10f, "fire/ignite", 1.4f, 0.4f));
                cues.add(Cue.at(l + 0.20f, "block/campfire/crackle1", 1.6f, 0.45f));
                cues.add(Cue.at(l + 0.30f, "mob/blaze/breathe1", 1.9f, 0.25f));
                cues.add(Cue.at(l + 0.42f, "block/campfire/crackle3", 1.8f, 0.4f));
                cues.add(Cue.at(l + 0.54f, "mob/blaze/breathe2", 1.5f, 0.35f));
                // Breathe2 at 1.59 s and fire at 1.60 s form one combined flame beat.
                cues.add(Cue.at(l + 0.55f, "fire/fire", 1.4f, 0.45f));
                cues.add(Cue.at(f + 0.10f, "mob/allay/item_given1", 1.9f, 0.3f));
                break;
            }
            case DICE: { // roll on the table: tumble rattle → settle
                cues.add(Cue.at(holdEnd, "random/wood_click", 1.6f, 0.5f));         // it's thrown
                cues.add(Cue.at(holdEnd + 0.05f, "block/bone_block/step1", 1.8f, 0.35f));
                // m + 0.30 = 1.00 s, a later offset than the usual m + 0.12, which leaves a gap
                // after the throw cues at 0.66 and 0.71 s.
                cues.add(Cue.at(m + 0.30f, "block/bamboo_wood/step1", 1.7f, 0.4f)); // it hits the table
                cues.add(Cue.at(l + 0.06f, "random/bow", 1.9f, 0.2f));
                // Three clicks 0.08 s apart, at 1.23, 1.31 and 1.39 s, with a varying third
                // argument (1.9, 1.7, 2.0) so the repeats differ.
                cues.add(Cue.at(l + 0.18f, "random/wood_click", 1.9f, 0.35f));      // tumble rattle
                cues.add(Cue.at(l + 0.26f, "random/wood_click", 1.7f, 0.35f));
                cues.add(Cue.at(l + 0.34f, "random/wood_click", 2.0f, 0.35f));
                // Break1, orb and bell fall at 1.51, 1.54 and 1.55 s and stack into one settling
                // hit.
                cues.add(Cue.at(l + 0.46f, "block/bone_block/break1", 1.6f, 0.45f)); // settled
                cues.add(Cue.at(l + 0.49f, "random/orb", 1.4f, 0.4f));
                cues.add(Cue.at(l + 0.50f, "note/bell", 2.0f, 0.3f));
                cues.add(Cue.at(l + 0.58f, "block/bamboo_wood/step3", 1.5f, 0.4f));
                cues.add(Cue.at(f + 0.10f, "note/pling", 2.0f, 0.3f));
                cues.add(Cue.at(f + 0.15f, "random/click", 1.8f, 0.3f));
                break;
            }
            case STAR: { // twinkle + launch + burst
                cues.add(Cue.at(holdEnd, "fireworks/twinkle1", 1.8f, 0.3f));
                cues.add(Cue.at(m + 0.12f, "note/icechime", 1.6f, 0.3f));
                cues.add(Cue.at(l + 0.05f, "block/amethyst/resonate1", 1.8f, 0.35f));
                cues.add(Cue.at(l + 0.10f, "fireworks/launch1", 1.6f, 0.35f));
                cues.add(Cue.at(l + 0.25f, "mob/phantom/swoop1", 2.0f, 0.25f));
                cues.add(Cue.at(l + 0.36f, "fireworks/twinkle_far1", 1.9f, 0.35f));
                // Shimmer at 1.60 s and bell at 1.61 s make the burst a double hit.
                cues.add(Cue.at(l + 0.55f, "block/amethyst/shimmer", 1.7f, 0.45f)); // burst
                cues.add(Cue.at(l + 0.56f, "note/bell", 2.0f, 0.25f));
                cues.add(Cue.at(f + 0.10f, "note/icechime", 2.0f, 0.35f));
                cues.add(Cue.at(f + 0.20f, "fireworks/twinkle1", 2.0f, 0.25f));
                break;
            }
            case PLANET: { // orbit + final burst
                cues.add(Cue.at(holdEnd, "block/respawn_anchor/charge1", 1.9f, 0.3f));
                cues.add(Cue.at(m + 0.12f, "block/amethyst/step1", 1.7f, 0.35f));
                cues.add(Cue.at(l + 0.04f, "block/respawn_anchor/charge2", 1.6f, 0.35f));
                cues.add(Cue.at(l + 0.10f, "mob/phantom/swoop2", 2.0f, 0.25f));
                cues.add(Cue.at(l + 0.30f, "block/amethyst/resonate2", 1.5f, 0.35f));
                cues.add(Cue.at(l + 0.44f, "note/icechime", 1.8f, 0.3f));
                // The burst at 1.61 s is PLANET's last cue before the f group.
                cues.add(Cue.at(l + 0.56f, "block/amethyst/shimmer", 1.6f, 0.4f));  // burst
                cues.add(Cue.at(f + 0.10f, "note/pling", 1.8f, 0.3f));
                cues.add(Cue.at(f + 0.18f, "block/respawn_anchor/charge3", 2.0f, 0.2f));
                break;
            }
            case CRYSTAL: { // grow in waves, then crumble
                cues.add(Cue.at(holdEnd, "block/amethyst_cluster/place1", 1.6f, 0.45f));
                cues.add(Cue.at(m + 0.12f, "block/amethyst/step1", 1.8f, 0.4f));
                cues.add(Cue.at(l + 0.02f, "block/amethyst/resonate1", 0.7f, 0.35f));
                // This cue and the next share l + 0.14 = 1.19 s and play together.
                cues.add(Cue.at(l + 0.14f, "note/icechime", 1.0f, 0.4f));
                cues.add(Cue.at(l + 0.14f, "block/amethyst/resonate2", 1.5f, 0.3f));
                // The icechime steps 0.14 s apart at 1.19, 1.33 and 1.47 s, with the third
                // argument rising 1.0, 1.26, 1.5 each time.
                cues.add(Cue.at(l + 0.28f, "note/icechime", 1.26f, 0.4f));
                cues.add(Cue.at(l + 0.42f, "note/icechime", 1.5f, 0.4f));
                cues.add(Cue.at(l + 0.48f, "block/amethyst/shimmer", 1.4f, 0.45f));
                cues.add(Cue.at(l + 0.50f, "block/amethyst_cluster/break2", 1.8f, 0.3f));
                cues.add(Cue.at(f + 0.10f, "note/icechime", 2.0f, 0.35f));
                break;
            }
            case UFO: { // beam blips + suck + pop
                // Blips at 0.66, 0.73 and 0.82 s, with the third argument rising 1.2, 1.8, 2.0.
                cues.add(Cue.at(holdEnd, "note/bit", 1.2f, 0.4f));               // beam-in blips
                cues.add(Cue.at(holdEnd + 0.07f, "note/bit", 1.8f, 0.4f));
                cues.add(Cue.at(m + 0.12f, "note/bit", 2.0f, 0.35f));
                cues.add(Cue.at(l + 0.02f, "block/beacon/power2", 1.6f, 0.35f));
                cues.add(Cue.at(l + 0.10f, "mob/endermen/portal", 1.8f, 0.3f));
                cues.add(Cue.at(l + 0.36f, "item/bundle/insert1", 1.8f, 0.4f));   // suck
                // Bits every 0.04 s at 1.45, 1.49 and 1.53 s lead into the pop at 1.57 s and the
                // shimmer at 1.58 s.
                cues.add(Cue.at(l + 0.40f, "note/bit", 1.5f, 0.35f));
                cues.add(Cue.at(l + 0.44f, "note/bit", 1.9f, 0.35f));
                cues.add(Cue.at(l + 0.48f, "note/bit", 1.2f, 0.35f));
                cues.add(Cue.at(l + 0.52f, "random/pop", 1.9f, 0.4f));
                cues.add(Cue.at(l + 0.53f, "block/amethyst/shimmer", 1.8f, 0.3f));
                cues.add(Cue.at(f + 0.10f, "note/bit", 2.0f, 0.35f));
                cues.add(Cue.at(f + 0.16f, "note/bit", 1.6f, 0.35f));
                break;
            }
            case ICE_CREAM: { // slide-melt + scoop-up
                cues.add(Cue.at(holdEnd, "mob/slime/small2", 1.9f, 0.4f));
                cues.add(Cue.at(m + 0.12f, "block/honeyblock/step2", 1.8f, 0.4f));
                cues.add(Cue.at(l + 0.10f, "block/powder_snow/step1", 1.6f, 0.45f)); // melting
                cues.add(Cue.at(l + 0.17f, "mob/slime/small2", 2.0f, 0.35f));
                cues.add(Cue.at(l + 0.20f, "block/amethyst/step4", 2.0f, 0.25f));
                cues.add(Cue.at(l + 0.28f, "mob/slime/small3", 1.8f, 0.35f));
                cues.add(Cue.at(l + 0.39f, "mob/slime/small4", 1.9f, 0.35f));
                cues.add(Cue.at(l + 0.50f, "mob/slime/small5", 1.7f, 0.35f));
                // Steps at 1.69 and 1.70 s layer into one puddle sound before the closing cue at
                // 2.05 s.
                cues.add(Cue.at(l + 0.64f, "block/honeyblock/step3", 1.5f, 0.45f)); // melt puddle
                cues.add(Cue.at(l + 0.65f, "block/powder_snow/step2", 1.8f, 0.35f));
                cues.add(Cue.at(f + 0.10f, "mob/allay/item_given2", 1.9f, 0.3f));
                break;
            }
            // Any buddy without a case leaves the list unchanged instead of failing.
            default: break;
        }
    }
}
