/*
 * Appends a fixed set of timed sound cues for one buddy to a caller's list. add switches on the
 * Buddy value, and each case adds its cues in the order written, while buddies without a case add
 * nothing. Each set opens at 0.66 and has a cue at 2.05, with OWL adding one more at 2.21. The
 * list is only appended to; this code neither sorts nor clears it.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.List;

/** Cue tables for some of the buddies (see {@link Buddy}). */
final class BuddyCuesA
{
  /**
   * Private constructor: the class only holds the static add.
   */
  private BuddyCuesA()
  {
  }

  /**
   * Appends to q in place; a null b makes the switch throw NullPointerException.
   */
  static void add(final Buddy b, final List<Cue> q)
  {
    // Arrow cases never fall through, so each buddy adds only its own block.
    switch (b)
    {
      case CAT ->
      {
        // Meows frame a run of bells at 0.75, 1.17, 1.37 and 1.57, with a shimmer at 1.60.
        q.add(Cue.at(0.66f, "mob/cat/meow1", 1.6f, 0.5f));
        q.add(Cue.at(0.75f, "note/bell", 1.9f, 0.3f));
        q.add(Cue.at(0.82f, "mob/cat/purreow1", 1.5f, 0.4f));
        q.add(Cue.at(1.17f, "note/bell", 2.0f, 0.35f));
        q.add(Cue.at(1.25f, "mob/cat/purr1", 1.4f, 0.4f));
        q.add(Cue.at(1.3699999f, "note/bell", 1.7f, 0.35f));
        q.add(Cue.at(1.5699999f, "note/bell", 2.0f, 0.35f));
        q.add(Cue.at(1.5999999f, "block/amethyst/shimmer", 1.9f, 0.3f));
        q.add(Cue.at(2.05f, "mob/cat/meow2", 1.8f, 0.5f));
      }
      case PUPPY ->
      {
        // Each of the three barks from 1.22 is followed 0.02 later by a pling.
        q.add(Cue.at(0.66f, "mob/wolf/cute/bark1", 1.7f, 0.4f));
        q.add(Cue.at(0.85f, "mob/wolf/cute/panting", 1.5f, 0.4f));
        q.add(Cue.at(1.2199999f, "mob/wolf/cute/bark2", 1.8f, 0.45f));
        q.add(Cue.at(1.24f, "note/pling", 2.0f, 0.25f));
        q.add(Cue.at(1.42f, "mob/wolf/cute/bark3", 1.9f, 0.45f));
        q.add(Cue.at(1.4399999f, "note/pling", 1.8f, 0.25f));
        q.add(Cue.at(1.6199999f, "mob/wolf/cute/bark1", 2.0f, 0.45f));
        q.add(Cue.at(1.6399999f, "note/pling", 2.0f, 0.25f));
        q.add(Cue.at(2.05f, "mob/wolf/cute/panting", 1.8f, 0.4f));
      }
      case MUSHROOM ->
      {
        // Slime sounds open and close the set; in between, plant sounds alternate with amethyst
        // chimes at 1.30 and 1.55.
        q.add(Cue.at(0.66f, "mob/slime/small1", 1.7f, 0.45f));
        q.add(Cue.at(0.82f, "block/fungus/break2", 1.5f, 0.4f));
        q.add(Cue.at(1.0799999f, "block/big_dripleaf/tilt_down1", 1.7f, 0.4f));
        q.add(Cue.at(1.17f, "block/spore_blossom/break1", 1.5f, 0.45f));
        q.add(Cue.at(1.30f, "block/amethyst/resonate3", 1.9f, 0.3f));
        q.add(Cue.at(1.4499999f, "block/spore_blossom/step3", 1.7f, 0.4f));
        q.add(Cue.at(1.55f, "block/amethyst/shimmer", 2.0f, 0.3f));
        q.add(Cue.at(2.05f, "mob/slime/small2", 2.0f, 0.4f));
      }
      case CACTUS ->
      {
        // Pot sounds open and close the set, and two icechimes 0.1 apart at 1.50 and 1.60 end the
        // middle run.
        q.add(Cue.at(0.66f, "block/decorated_pot/insert1", 1.6f, 0.45f));
        q.add(Cue.at(0.82f, "block/decorated_pot/step2", 1.5f, 0.4f));
        q.add(Cue.at(1.0999999f, "block/chorus_flower/grow1", 1.7f, 0.45f));
        q.add(Cue.at(1.25f, "block/big_dripleaf/tilt_up1", 1.9f, 0.35f));
        q.add(Cue.at(1.40f, "block/amethyst/resonate1", 2.0f, 0.3f));
        q.add(Cue.at(1.50f, "note/icechime", 2.0f, 0.25f));
        q.add(Cue.at(1.5999999f, "note/icechime", 1.7f, 0.25f));
        q.add(Cue.at(2.05f, "block/decorated_pot/insert2", 1.9f, 0.4f));
      }
      case SNOWMAN ->
      {
        // The snow break at 1.67 is followed 0.02 later by an icechime, with a second icechime at
        // 1.77.
        q.add(Cue.at(0.66f, "block/powder_snow/break1", 1.5f, 0.45f));
        q.add(Cue.at(0.80f, "step/snow2", 1.3f, 0.45f));
        q.add(Cue.at(1.0999999f, "dig/snow1", 1.5f, 0.45f));
        q.add(Cue.at(1.3399999f, "random/bow", 1.7f, 0.35f));
        q.add(Cue.at(1.67f, "block/powder_snow/break3", 1.4f, 0.5f));
        q.add(Cue.at(1.6899999f, "note/icechime", 2.0f, 0.3f));
        q.add(Cue.at(1.77f, "note/icechime", 1.6f, 0.25f));
        q.add(Cue.at(2.05f, "step/snow3", 1.8f, 0.45f));
      }
      case PUFFER ->
      {
        // The blow-up at 1.13 is followed 0.04 later by a pop, and the blow-out comes at 1.51.
        q.add(Cue.at(0.66f, "mob/pufferfish/flop1", 1.6f, 0.45f));
        q.add(Cue.at(0.80f, "block/bubble_column/bubble1", 1.6f, 0.40f));
        q.add(Cue.at(1.13f, "mob/pufferfish/blow_up1", 1.4f, 0.5f));
        q.add(Cue.at(1.17f, "random/pop", 0.8f, 0.35f));
        q.add(Cue.at(1.3499999f, "block/bubble_column/upwards_inside", 1.7f, 0.35f));
        q.add(Cue.at(1.51f, "mob/pufferfish/blow_out1", 1.5f, 0.5f));
        q.add(Cue.at(1.59f, "block/bubble_column/bubble2", 1.8f, 0.4f));
        q.add(Cue.at(2.05f, "mob/pufferfish/flop2", 1.9f, 0.45f));
      }
      case CRAB ->
      {
        // Four wood clicks at 1.20, 1.36, 1.51 and 1.73 are interleaved with sand steps.
        q.add(Cue.at(0.66f, "mob/turtle/baby/shamble1", 1.8f, 0.45f));
        q.add(Cue.at(0.80f, "step/sand1", 1.4f, 0.4f));
        q.add(Cue.at(1.1999999f, "random/wood_click", 2.0f, 0.4f));
        q.add(Cue.at(1.25f, "step/sand2", 1.6f, 0.35f));
        q.add(Cue.at(1.3599999f, "random/wood_click", 1.8f, 0.4f));
        q.add(Cue.at(1.4499999f, "step/sand3", 1.7f, 0.35f));
        q.add(Cue.at(1.51f, "random/wood_click", 2.0f, 0.4f));
        q.add(Cue.at(1.73f, "random/wood_click", 1.6f, 0.45f));
        q.add(Cue.at(2.05f, "mob/turtle/baby/shamble2", 2.0f, 0.40f));
      }
      case SNAIL ->
      {
        // Honey slides come at 0.66, 1.08 and 1.60, with amethyst sounds between them.
        q.add(Cue.at(0.66f, "block/honeyblock/slide1", 1.6f, 0.45f));
        q.add(Cue.at(0.80f, "block/amethyst/step1", 1.5f, 0.4f));
        q.add(Cue.at(1.0799999f, "block/honeyblock/slide2", 1.9f, 0.4f));
        q.add(Cue.at(1.1999999f, "block/amethyst/resonate2", 1.5f, 0.40f));
        q.add(Cue.at(1.3499999f, "block/amethyst_cluster/place1", 1.7f, 0.35f));
        q.add(Cue.at(1.4699999f, "block/amethyst/shimmer", 1.8f, 0.35f));
        q.add(Cue.at(1.5999999f, "block/honeyblock/slide3", 2.0f, 0.40f));
        q.add(Cue.at(2.05f, "block/amethyst/step3", 1.9f, 0.40f));
      }
      case OWL ->
      {
        // Not in time order: the 0.82 flute is added before the 0.80 parrot step, and this set
        // alone runs past 2.05, to 2.21.
        q.add(Cue.at(0.66f, "note/flute", 0.8f, 0.4f));
        q.add(Cue.at(0.82000005f, "note/flute", 0.7f, 0.35f));
        q.add(Cue.at(0.80f, "mob/parrot/step1", 1.4f, 0.4f));
        q.add(Cue.at(1.15f, "item/spyglass/use", 1.4f, 0.45f));
        q.add(Cue.at(1.3499999f, "mob/parrot/fly1", 1.8f, 0.3f));
        q.add(Cue.at(1.5999999f, "item/spyglass/stop", 1.6f, 0.45f));
        q.add(Cue.at(1.65f, "block/amethyst/resonate4", 2.0f, 0.35f));
        q.add(Cue.at(2.05f, "note/flute", 0.9f, 0.4f));
        q.add(Cue.at(2.21f, "note/flute", 0.75f, 0.35f));
      }
      case BAT ->
      {
        // Takeoffs at 0.80 and 1.10, then sculk clicks at 1.35 and 1.59 around a resonate at 1.47.
        q.add(Cue.at(0.66f, "mob/bat/idle1", 1.6f, 0.35f));
        q.add(Cue.at(0.80f, "mob/bat/takeoff", 1.8f, 0.35f));
        q.add(Cue.at(1.0999999f, "mob/bat/takeoff", 2.0f, 0.35f));
        q.add(Cue.at(1.27f, "mob/bat/idle2", 2.0f, 0.35f));
        q.add(Cue.at(1.3499999f, "block/sculk_sensor/sculk_clicking1", 2.0f, 0.40f));
        q.add(Cue.at(1.4699999f, "block/amethyst/resonate1", 2.0f, 0.25f));
        q.add(Cue.at(1.5899999f, "block/sculk_sensor/sculk_clicking2", 2.0f, 0.40f));
        q.add(Cue.at(1.65f, "mob/bat/idle3", 2.0f, 0.3f));
        q.add(Cue.at(2.05f, "mob/bat/idle4", 1.8f, 0.35f));
      }
      // Any other Buddy leaves q unchanged.
      default ->
      {
      }
    }
  }
}
