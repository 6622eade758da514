/*
 * Appends a fixed set of sound cues for ten Buddy constants to a list the caller passes in. Each
 * entry is one Cue.at call taking a float, a sound path and two more floats. Within every case,
 * the first float never decreases from top to bottom: it starts at 0.66, the second entry is at
 * 0.82, and the last is at 2.05. The entries are only appended after whatever out already holds,
 * and out is never cleared. Constants not listed here add nothing.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.List;

// =====================================================================
// BuddyCuesD - Sound-Cues fuer PANDA, OTTER, BUMBLEBEE, CHICK, DUCK,
// FLAMINGO, PARROT, GOAT, RED_PANDA und DOLPHIN.
// =====================================================================
final class BuddyCuesD {

    /**
     * Private and empty, so the class cannot be instantiated from outside and add is reached only
     * statically.
     */
    private BuddyCuesD() {}

    /**
     * Appends 8 to 11 cues, in the order they are written, depending on the case. A null buddy
     * makes the enum switch throw NullPointerException before any add, and out must be a list that
     * supports add.
     */
    static void add(Buddy buddy, List<Cue> out) {
        // This is a switch statement with no default, so any Buddy value outside these ten cases
        // matches nothing and leaves out unchanged.
        switch (buddy) {
            // The three eat entries are 0.08 apart (1.48, 1.56, 1.64), while the third argument
            // steps 1.7, 1.8, 1.9. A value such as 1.6399999F still sorts below 2.05, so the order
            // holds.
            case PANDA -> {
                out.add(Cue.at(0.66F, "mob/panda/idle1", 1.7F, 0.50F));
                out.add(Cue.at(0.82F, "mob/panda/nosebreath2", 1.8F, 0.40F));
                out.add(Cue.at(1.0999999F, "mob/armadillo/roll1", 1.5F, 0.40F));
                out.add(Cue.at(1.15F, "block/azalea_leaves/break1", 1.4F, 0.40F));
                out.add(Cue.at(1.39F, "mob/panda/step2", 1.6F, 0.45F));
                out.add(Cue.at(1.41F, "block/bamboo/sapling_hit1", 1.5F, 0.40F));
                out.add(Cue.at(1.48F, "mob/panda/eat1", 1.7F, 0.50F));
                out.add(Cue.at(1.56F, "mob/panda/eat4", 1.8F, 0.50F));
                out.add(Cue.at(1.6399999F, "mob/panda/eat7", 1.9F, 0.50F));
                out.add(Cue.at(2.05F, "mob/panda/idle3", 1.9F, 0.45F));
            }
            // dig/coral2 is added twice, at 1.29 and 1.42, and the two differ only in the third
            // argument (1.8 against 1.9). They stay as separate entries in out.
            case OTTER -> {
                out.add(Cue.at(0.66F, "mob/rabbit/idle2", 1.4F, 0.50F));
                out.add(Cue.at(0.82F, "liquid/swim2", 1.6F, 0.30F));
                out.add(Cue.at(1.17F, "liquid/splash2", 1.6F, 0.35F));
                out.add(Cue.at(1.1899999F, "dig/coral1", 1.6F, 0.40F));
                out.add(Cue.at(1.29F, "dig/coral2", 1.8F, 0.45F));
                out.add(Cue.at(1.42F, "dig/coral2", 1.9F, 0.45F));
                out.add(Cue.at(1.55F, "mob/turtle/egg/egg_crack1", 1.5F, 0.50F));
                out.add(Cue.at(1.5699999F, "block/amethyst/shimmer", 1.8F, 0.35F));
                out.add(Cue.at(1.6299999F, "liquid/swim4", 1.7F, 0.25F));
                out.add(Cue.at(2.05F, "mob/rabbit/idle3", 1.6F, 0.45F));
            }
            // Eight cues, the fewest in this switch alongside RED_PANDA. Third arguments stay
            // between 1.6 and 1.9, and fourth arguments between 0.25 and 0.45.
            case BUMBLEBEE -> {
                out.add(Cue.at(0.66F, "mob/bee/pollinate1", 1.6F, 0.45F));
                out.add(Cue.at(0.82F, "mob/bee/pollinate2", 1.8F, 0.35F));
                out.add(Cue.at(1.0899999F, "mob/bee/loop1", 1.6F, 0.30F));
                out.add(Cue.at(1.25F, "block/honeyblock/slide1", 1.7F, 0.35F));
                out.add(Cue.at(1.41F, "mob/bee/loop3", 1.8F, 0.25F));
                out.add(Cue.at(1.4699999F, "block/beehive/drip2", 1.6F, 0.40F));
                out.add(Cue.at(1.6299999F, "block/beehive/drip4", 1.8F, 0.40F));
                out.add(Cue.at(2.05F, "mob/bee/pollinate3", 1.9F, 0.45F));
            }
            // Eleven cues, the most in this switch alongside DUCK. The paths say1 to say3 repeat;
            // for example, say2 appears at 1.08 and again at 1.54, both with 2.0, so a path alone
            // does not identify an entry.
            case CHICK -> {
                out.add(Cue.at(0.66F, "mob/chicken/say1", 2.0F, 0.40F));
                out.add(Cue.at(0.82F, "mob/turtle/egg/egg_crack2", 1.6F, 0.35F));
                out.add(Cue.at(1.0799999F, "mob/chicken/say2", 2.0F, 0.45F));
                out.add(Cue.at(1.15F, "mob/turtle/egg/jump_egg1", 1.4F, 0.45F));
                out.add(Cue.at(1.17F, "mob/parrot/fly1", 1.8F, 0.35F));
                out.add(Cue.at(1.3299999F, "mob/chicken/step1", 1.6F, 0.40F));
                out.add(Cue.at(1.38F, "mob/chicken/say3", 2.0F, 0.45F));
                out.add(Cue.at(1.4599999F, "mob/chicken/say1", 1.9F, 0.40F));
                out.add(Cue.at(1.54F, "mob/chicken/say2", 2.0F, 0.40F));
                out.add(Cue.at(1.70F, "mob/chicken/plop", 1.6F, 0.40F));
                out.add(Cue.at(2.05F, "mob/chicken/say3", 1.9F, 0.45F));
            }
            // The only case in these switches with equal first arguments: two entries at 1.17 and
            // two at 1.55. In both pairs out receives the bat idle entry before the slime entry,
            // as written.
            case DUCK -> {
                out.add(Cue.at(0.66F, "mob/bat/idle1", 1.3F, 0.35F));
                out.add(Cue.at(0.82F, "block/bubble_column/bubble1", 1.5F, 0.40F));
                out.add(Cue.at(1.0999999F, "liquid/swim5", 1.5F, 0.30F));
                out.add(Cue.at(1.17F, "mob/bat/idle2", 1.2F, 0.40F));
                out.add(Cue.at(1.17F, "mob/slime/small2", 1.6F, 0.35F));
                out.add(Cue.at(1.3599999F, "mob/bat/idle3", 1.3F, 0.40F));
                out.add(Cue.at(1.3699999F, "block/bubble_column/bubble2", 1.7F, 0.35F));
                out.add(Cue.at(1.55F, "mob/bat/idle4", 1.4F, 0.45F));
                out.add(Cue.at(1.55F, "mob/slime/small3", 1.8F, 0.35F));
                out.add(Cue.at(1.67F, "random/pop", 1.8F, 0.30F));
                out.add(Cue.at(2.05F, "mob/bat/idle1", 1.4F, 0.40F));
            }
            // Parrot paths are mixed with random/bow, random/pop, an amethyst resonate path and
            // note/pling. The entries from 1.43 to 1.49 sit only 0.02 to 0.04 apart.
            case FLAMINGO -> {
                out.add(Cue.at(0.66F, "mob/parrot/idle2", 1.3F, 0.45F));
                out.add(Cue.at(0.82F, "mob/parrot/step1", 1.3F, 0.40F));
                out.add(Cue.at(1.0799999F, "random/bow", 1.9F, 0.25F));
                out.add(Cue.at(1.23F, "random/pop", 1.5F, 0.40F));
                out.add(Cue.at(1.27F, "mob/parrot/fly3", 1.5F, 0.35F));
                out.add(Cue.at(1.43F, "block/amethyst/resonate1", 1.9F, 0.25F));
                out.add(Cue.at(1.4699999F, "mob/parrot/idle3", 1.4F, 0.45F));
                out.add(Cue.at(1.49F, "mob/parrot/fly5", 1.7F, 0.35F));
                out.add(Cue.at(1.65F, "note/pling", 1.8F, 0.25F));
                out.add(Cue.at(2.05F, "mob/parrot/idle4", 1.4F, 0.45F));
            }
            // eat1, eat2 and eat3 fall 0.10 apart (1.19, 1.29, 1.39) while the third argument
            // climbs 1.6, 1.7, 1.8. idle6 at 1.62 has this file's largest fourth argument, 0.60.
            case PARROT -> {
                out.add(Cue.at(0.66F, "mob/parrot/idle1", 1.7F, 0.50F));
                out.add(Cue.at(0.82F, "mob/parrot/step2", 1.6F, 0.40F));
                out.add(Cue.at(1.1899999F, "mob/parrot/eat1", 1.6F, 0.40F));
                out.add(Cue.at(1.29F, "mob/parrot/eat2", 1.7F, 0.40F));
                out.add(Cue.at(1.39F, "mob/parrot/eat3", 1.8F, 0.40F));
                out.add(Cue.at(1.50F, "mob/parrot/idle3", 1.5F, 0.45F));
                out.add(Cue.at(1.6199999F, "mob/parrot/idle6", 1.2F, 0.60F));
                out.add(Cue.at(1.6299999F, "mob/parrot/fly2", 1.4F, 0.45F));
                out.add(Cue.at(2.05F, "mob/parrot/idle4", 1.8F, 0.50F));
            }
            // step2, step3 and step4 come at 1.25, 1.36 and 1.42, with idle3 between them at 1.38.
            // pre_ram2 follows at 1.47 and impact1 at 1.60.
            case GOAT -> {
                out.add(Cue.at(0.66F, "mob/goat/idle1", 1.8F, 0.45F));
                out.add(Cue.at(0.82F, "mob/goat/step1", 1.6F, 0.40F));
                out.add(Cue.at(1.18F, "dig/grass2", 1.5F, 0.35F));
                out.add(Cue.at(1.25F, "mob/goat/step2", 1.8F, 0.35F));
                out.add(Cue.at(1.3599999F, "mob/goat/step3", 1.6F, 0.45F));
                out.add(Cue.at(1.38F, "mob/goat/idle3", 1.8F, 0.50F));
                out.add(Cue.at(1.42F, "mob/goat/step4", 1.6F, 0.45F));
                out.add(Cue.at(1.4699999F, "mob/goat/pre_ram2", 1.7F, 0.45F));
                out.add(Cue.at(1.5999999F, "mob/goat/impact1", 1.6F, 0.50F));
                out.add(Cue.at(2.05F, "mob/goat/idle2", 1.9F, 0.45F));
            }
            // Eight cues. screech2 at 1.41 and the wolf growl at 1.43 carry the lowest fourth
            // arguments in this case, 0.25 and 0.30, against 0.35 to 0.50 for the rest.
            case RED_PANDA -> {
                out.add(Cue.at(0.66F, "mob/fox/idle2", 1.8F, 0.50F));
                out.add(Cue.at(0.82F, "mob/fox/sniff2", 1.7F, 0.40F));
                out.add(Cue.at(1.0999999F, "dig/cloth2", 1.4F, 0.40F));
                out.add(Cue.at(1.1899999F, "mob/fox/idle4", 1.6F, 0.40F));
                out.add(Cue.at(1.41F, "mob/fox/screech2", 1.9F, 0.25F));
                out.add(Cue.at(1.43F, "mob/wolf/cute/growl2", 2.0F, 0.30F));
                out.add(Cue.at(1.6299999F, "dig/cloth3", 1.6F, 0.35F));
                out.add(Cue.at(2.05F, "mob/fox/idle5", 1.9F, 0.45F));
            }
            // Dolphin paths open and close the case around water and amethyst entries.
            // liquid/splash at 1.41 and block/amethyst/shimmer at 1.43 are only 0.02 apart.
            case DOLPHIN -> {
                out.add(Cue.at(0.66F, "mob/dolphin/idle2", 1.7F, 0.50F));
                out.add(Cue.at(0.82F, "mob/dolphin/blowhole1", 1.6F, 0.35F));
                out.add(Cue.at(1.0699999F, "block/bubble_column/upwards_inside", 1.6F, 0.30F));
                out.add(Cue.at(1.17F, "mob/dolphin/splash1", 1.6F, 0.35F));
                out.add(Cue.at(1.25F, "mob/dolphin/jump2", 1.6F, 0.45F));
                out.add(Cue.at(1.41F, "liquid/splash", 1.5F, 0.35F));
                out.add(Cue.at(1.43F, "block/amethyst/shimmer", 1.8F, 0.30F));
                out.add(Cue.at(1.5699999F, "mob/dolphin/splash3", 1.5F, 0.45F));
                out.add(Cue.at(2.05F, "mob/dolphin/idle5", 1.8F, 0.45F));
            }
        }
    }
}
