/*
 * Appends sound cues for ten more Buddy constants to a caller's list, built the same way: one
 * Cue.at call per entry with a float, a sound path and two more floats. In each case, the first
 * float never decreases from top to bottom. Every case starts at 0.66. The second entry falls at
 * 0.80 for CREEPER, BLAZE, IRON_GOLEM and PHOENIX, and at 0.82 for the others. ENDERMAN, WARDEN
 * and IRON_GOLEM run past 2.05, ending at 2.25, 2.20 and 2.25. Unlisted constants leave out
 * unchanged, and out is only added to, never cleared.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.List;

// =====================================================================
// BuddyCuesE - Sound-Cues fuer CREEPER, ENDERMAN, ALLAY, WARDEN, BLAZE,
// IRON_GOLEM, VILLAGER, MOTH, PHOENIX und YETI.
// =====================================================================
final class BuddyCuesE {

    /**
     * Private and empty, so the class cannot be instantiated from outside and only the static add
     * is used.
     */
    private BuddyCuesE() {}

    /**
     * Adds 8 to 10 cues for a matched case, in the order written. A null buddy throws
     * NullPointerException from the switch, and out must support add.
     */
    static void add(Buddy buddy, List<Cue> out) {
        // There is no default branch, so Buddy values not named below add nothing.
        switch (buddy) {
            // random/pop at 1.50 has this case's lowest third argument, 0.9, and its highest
            // fourth argument, 0.60. fireworks/blast1 follows 0.01 later.
            case CREEPER -> {
                out.add(Cue.at(0.66F, "mob/creeper/say1", 1.9F, 0.35F));
                out.add(Cue.at(0.80F, "step/grass2", 1.5F, 0.40F));
                out.add(Cue.at(0.90F, "step/grass4", 1.6F, 0.35F));
                out.add(Cue.at(1.0999999F, "random/fuse", 1.5F, 0.50F));
                out.add(Cue.at(1.30F, "mob/creeper/say2", 2.0F, 0.25F));
                out.add(Cue.at(1.50F, "random/pop", 0.9F, 0.60F));
                out.add(Cue.at(1.51F, "fireworks/blast1", 1.9F, 0.25F));
                out.add(Cue.at(1.5999999F, "fireworks/twinkle1", 1.6F, 0.30F));
                out.add(Cue.at(1.6899999F, "note/pling", 2.0F, 0.25F));
                out.add(Cue.at(2.05F, "mob/creeper/say3", 2.0F, 0.30F));
            }
            // The last two entries are at 2.15 and 2.25 instead of a single entry at 2.05.
            // endermen/portal appears twice: at 1.15 with 1.7 and at 1.41 with 2.0.
            case ENDERMAN -> {
                out.add(Cue.at(0.66F, "mob/endermen/idle1", 1.8F, 0.35F));
                out.add(Cue.at(0.82F, "mob/endermen/idle3", 2.0F, 0.30F));
                out.add(Cue.at(1.15F, "mob/endermen/portal", 1.7F, 0.40F));
                out.add(Cue.at(1.1999999F, "mob/endermen/portal2", 1.9F, 0.30F));
                out.add(Cue.at(1.26F, "dig/grass1", 1.3F, 0.45F));
                out.add(Cue.at(1.41F, "mob/endermen/portal", 2.0F, 0.35F));
                out.add(Cue.at(1.5799999F, "dig/grass3", 1.1F, 0.45F));
                out.add(Cue.at(1.6199999F, "block/amethyst/shimmer", 1.8F, 0.25F));
                out.add(Cue.at(2.15F, "step/grass1", 1.2F, 0.45F));
                out.add(Cue.at(2.25F, "mob/endermen/idle2", 2.0F, 0.30F));
            }
            // Four note/bell entries sit 0.12 apart (1.17, 1.29, 1.41, 1.53), all with fourth
            // argument 0.35 and with third arguments 1.0, 1.26, 1.5 and 2.0. Keep the spacing and
            // these values together when editing.
            case ALLAY -> {
                out.add(Cue.at(0.66F, "mob/allay/idle_without_item1", 1.4F, 0.50F));
                out.add(Cue.at(0.82F, "mob/allay/idle_without_item2", 1.5F, 0.45F));
                out.add(Cue.at(1.13F, "mob/allay/item_thrown1", 1.6F, 0.35F));
                out.add(Cue.at(1.17F, "note/bell", 1.0F, 0.35F));
                out.add(Cue.at(1.29F, "note/bell", 1.26F, 0.35F));
                out.add(Cue.at(1.41F, "note/bell", 1.5F, 0.35F));
                out.add(Cue.at(1.53F, "note/bell", 2.0F, 0.35F));
                out.add(Cue.at(1.5999999F, "mob/allay/item_given1", 1.3F, 0.45F));
                out.add(Cue.at(2.05F, "mob/allay/idle_without_item3", 1.6F, 0.45F));
            }
            // heartbeat_1 to heartbeat_3 recur every 0.22 (1.13, 1.35, 1.57), each with fourth
            // argument 0.60. Each is followed 0.02 later by an amethyst or sculk entry. The case
            // ends at 2.20, after sniff_2 at 2.05.
            case WARDEN -> {
                out.add(Cue.at(0.66F, "mob/warden/sniff_1", 1.8F, 0.40F));
                out.add(Cue.at(0.82F, "mob/warden/tendril_clicks_1", 1.7F, 0.40F));
                out.add(Cue.at(1.13F, "mob/warden/heartbeat_1", 1.5F, 0.60F));
                out.add(Cue.at(1.15F, "block/amethyst/resonate1", 1.3F, 0.30F));
                out.add(Cue.at(1.3499999F, "mob/warden/heartbeat_2", 1.55F, 0.60F));
                out.add(Cue.at(1.3699999F, "block/sculk_sensor/sculk_clicking1", 1.6F, 0.35F));
                out.add(Cue.at(1.5699999F, "mob/warden/heartbeat_3", 1.6F, 0.60F));
                out.add(Cue.at(1.5899999F, "block/amethyst/resonate2", 1.7F, 0.30F));
                out.add(Cue.at(2.05F, "mob/warden/sniff_2", 2.0F, 0.35F));
                out.add(Cue.at(2.20F, "mob/warden/tendril_clicks_2", 2.0F, 0.30F));
            }
            // Eight cues, with the blaze breathe paths alternating with fire and campfire paths.
            // breathe1 to breathe4 sit at 0.66, 1.08, 1.50 and 2.05.
            case BLAZE -> {
                out.add(Cue.at(0.66F, "mob/blaze/breathe1", 1.8F, 0.40F));
                out.add(Cue.at(0.80F, "fire/ignite", 1.7F, 0.35F));
                out.add(Cue.at(1.0799999F, "mob/blaze/breathe2", 1.5F, 0.45F));
                out.add(Cue.at(1.15F, "fire/fire", 1.6F, 0.40F));
                out.add(Cue.at(1.3299999F, "block/campfire/crackle1", 1.4F, 0.45F));
                out.add(Cue.at(1.50F, "mob/blaze/breathe3", 1.9F, 0.35F));
                out.add(Cue.at(1.5999999F, "block/campfire/crackle3", 1.7F, 0.40F));
                out.add(Cue.at(2.05F, "mob/blaze/breathe4", 2.0F, 0.40F));
            }
            // walk1 to walk4 frame the case at 0.66, 0.80, 2.05 and 2.25. Five other entries sit
            // between them, from 1.10 to 1.57.
            case IRON_GOLEM -> {
                out.add(Cue.at(0.66F, "mob/irongolem/walk1", 1.8F, 0.40F));
                out.add(Cue.at(0.80F, "mob/irongolem/walk2", 1.9F, 0.40F));
                out.add(Cue.at(1.0999999F, "item/armor/equip_iron1", 1.6F, 0.35F));
                out.add(Cue.at(1.1899999F, "block/azalea/step1", 1.5F, 0.45F));
                out.add(Cue.at(1.27F, "mob/irongolem/repair", 1.9F, 0.30F));
                out.add(Cue.at(1.3499999F, "note/bell", 1.7F, 0.25F));
                out.add(Cue.at(1.5699999F, "block/cherry_leaves/break1", 1.6F, 0.35F));
                out.add(Cue.at(2.05F, "mob/irongolem/walk3", 2.0F, 0.40F));
                out.add(Cue.at(2.25F, "mob/irongolem/walk4", 1.9F, 0.35F));
            }
            // yes1 at 1.53 carries this case's largest fourth argument, 0.55. note/bell and
            // random/orb follow 0.12 and 0.14 after it.
            case VILLAGER -> {
                out.add(Cue.at(0.66F, "mob/villager/idle1", 1.6F, 0.50F));
                out.add(Cue.at(0.82F, "mob/villager/idle2", 1.7F, 0.45F));
                out.add(Cue.at(1.15F, "mob/villager/haggle1", 1.6F, 0.45F));
                out.add(Cue.at(1.3499999F, "mob/villager/idle3", 1.5F, 0.45F));
                out.add(Cue.at(1.53F, "mob/villager/yes1", 1.7F, 0.55F));
                out.add(Cue.at(1.65F, "note/bell", 2.0F, 0.25F));
                out.add(Cue.at(1.67F, "random/orb", 1.3F, 0.30F));
                out.add(Cue.at(2.05F, "mob/villager/yes2", 1.9F, 0.45F));
            }
            // mob/bat/idle1 appears at 0.82 and again at 2.05, both times with the case's lowest
            // fourth argument, 0.20. random/click and note/xylobone are only 0.01 apart, at 1.48
            // and 1.49.
            case MOTH -> {
                out.add(Cue.at(0.66F, "mob/parrot/fly1", 1.6F, 0.35F));
                out.add(Cue.at(0.82F, "mob/bat/idle1", 2.0F, 0.20F));
                out.add(Cue.at(1.0999999F, "block/beacon/power1", 1.9F, 0.25F));
                out.add(Cue.at(1.17F, "mob/parrot/fly3", 1.5F, 0.40F));
                out.add(Cue.at(1.3499999F, "mob/phantom/flap1", 1.9F, 0.25F));
                out.add(Cue.at(1.48F, "random/click", 1.5F, 0.30F));
                out.add(Cue.at(1.49F, "note/xylobone", 2.0F, 0.30F));
                out.add(Cue.at(1.65F, "block/amethyst/shimmer", 1.7F, 0.30F));
                out.add(Cue.at(2.05F, "mob/bat/idle1", 1.9F, 0.20F));
            }
            // fire/ignite at 1.45 has third argument 0.9 and fourth argument 0.50, with ghast
            // fireball4 0.01 later. Parrot paths open and close the case.
            case PHOENIX -> {
                out.add(Cue.at(0.66F, "mob/parrot/idle2", 1.9F, 0.45F));
                out.add(Cue.at(0.80F, "mob/chicken/say1", 2.0F, 0.35F));
                out.add(Cue.at(1.1099999F, "fire/fire", 1.4F, 0.35F));
                out.add(Cue.at(1.23F, "dig/sand1", 1.3F, 0.45F));
                out.add(Cue.at(1.3299999F, "block/campfire/crackle2", 1.2F, 0.30F));
                out.add(Cue.at(1.4499999F, "fire/ignite", 0.9F, 0.50F));
                out.add(Cue.at(1.4599999F, "mob/ghast/fireball4", 1.7F, 0.30F));
                out.add(Cue.at(1.55F, "mob/parrot/fly2", 1.3F, 0.40F));
                out.add(Cue.at(1.6299999F, "mob/parrot/idle3", 2.0F, 0.45F));
                out.add(Cue.at(2.05F, "mob/parrot/idle4", 1.9F, 0.45F));
            }
            // Snow and powder-snow entries run from 0.82 to 1.67, and note/icechime lands 0.02
            // after the last step, at 1.69.
            case YETI -> {
                out.add(Cue.at(0.66F, "mob/polarbear_baby/idle1", 1.5F, 0.50F));
                out.add(Cue.at(0.82F, "step/snow1", 1.3F, 0.45F));
                out.add(Cue.at(1.0999999F, "block/powder_snow/step1", 1.4F, 0.40F));
                out.add(Cue.at(1.25F, "random/bow", 1.8F, 0.25F));
                out.add(Cue.at(1.31F, "mob/wolf/shake", 1.5F, 0.50F));
                out.add(Cue.at(1.3499999F, "block/powder_snow/break1", 1.3F, 0.45F));
                out.add(Cue.at(1.4699999F, "dig/snow2", 1.5F, 0.40F));
                out.add(Cue.at(1.67F, "step/snow3", 1.6F, 0.40F));
                out.add(Cue.at(1.6899999F, "note/icechime", 1.8F, 0.25F));
                out.add(Cue.at(2.05F, "mob/polarbear_baby/idle2", 1.8F, 0.45F));
            }
        }
    }
}
