/*
 * Drives a timed sand-worm show: constants mark phase times in seconds, and each static function
 * maps a time t to a progress value, a visibility flag or a size through the Ease helpers. The
 * ArsenalShow overrides report length, handover and reform times, screen shake, flash, veil and
 * the sound cues. The functions share no mutable state, so they can be called for any t in any
 * order.
 */
package de.alvera.preiswaechter.draw.arsenal;

/** Sand worm. Desert spreads 0.2–2.4, whirl from 0.8, the worm bursts out at 5 and rears up by 7.2, 8.6 its maw opens, 9.2 runes light, 11.2 the pot shatters, 12 it screams, 13 a dust storm, 14.6 handover, 15.8 reform. */
public final class SandWorm implements ArsenalShow {
  /**
   * The only instance, since the constructor below is private.
   */
  public static final SandWorm SHOW = new SandWorm();
  private SandWorm() {}

  /**
   * The show lasts 18.5 s, so 0.9 s remain after GONE at 17.6 s.
   */
  public static final int MILLIS = 18500;
  public static final float AHEAD = 7.5f;
  public static final float DESERT = .2f, DESERTED = 2.4f, WHIRL = .8f, WIND = 1.5f, SPIRAL = 3.4f, BURST = 5f;
  public static final float REARED = 7.2f, MAW = 8.6f, RUNES = 9.2f, SHATTER = 11.2f, SCREAM = 12f, STORM = 13f;
  /**
   * GATHER sits 0.2 s before REFORM; the closing shake rumble and the veil fade both run from
   * GATHER to GONE.
   */
  public static final float HANDOVER = 14.6f, REFORM = 15.8f, GATHER = 15.6f, GONE = 17.6f;
  public static final float DESERT_RADIUS = 7.5f; public static final int SEGMENTS = 16;

  @Override public int millis() { return MILLIS; }
  @Override public float handover() { return HANDOVER; }
  @Override public float reform() { return REFORM; }

  /** Desert radius 0..7.5: spreads in at the start, shrinks back at the end. */
  public static float desert(float t) {
    // The first factor grows the desert from DESERT to DESERTED and the second shrinks it from 16
    // s to GONE, so between 2.4 s and 16 s the radius holds its full 7.5.
    return DESERT_RADIUS * Ease.inOutSine(Ease.seg(t, DESERT, DESERTED)) * (1 - Ease.inOutSine(Ease.seg(t, 16f, GONE)));
  }
  /** Wind wisps 0..1. */
  public static float wind(float t) { return Ease.window(t, WIND, SPIRAL, 14.5f, REFORM + .3f); }
  /** Phase of the spiral approach, 0..1. */
  public static float spiral(float t) { return Ease.window(t, WHIRL, SPIRAL + .6f, BURST + .4f, BURST + 1.6f); }
  /** Rear-up progress 0..1. */
  public static float emerge(float t) {
    float k = Ease.seg(t, BURST, REARED);
    // Returning 0 for k <= 0 keeps the worm fully down before the burst without depending on what
    // outBack gives at 0.
    return k <= 0 ? 0 : Ease.outBack(k, .8f);
  }
  /** Body segments visible from the burst until the storm. */
  public static boolean body(float t) { return t >= BURST && t < STORM; }
  /** Maw open amount, up to 1.2 while screaming. */
  public static float maw(float t) { return Math.min(1.2f, Ease.outBack(Ease.seg(t, MAW, MAW + .8f), 1.6f) * .75f + .45f * Ease.window(t, SCREAM - .1f, SCREAM + .25f, SCREAM + .8f, SCREAM + 1f)); }
  /** Maw runes lit 0..1. */
  public static float runes(float t) { return Ease.window(t, RUNES, RUNES + 1, STORM, STORM + 1); }
  /** True while the pot is up. */
  public static boolean pot(float t) { return t >= MAW + .3f && t < SHATTER; }
  /** Dust-storm progress 0..1 from the storm onset. */
  public static float storm(float t) { return Ease.seg(t, STORM, STORM + 1.2f); }

  @Override public float shake(float t) {
    // The terms add up with no cap: a 0.08 base, a whirl build-up that stops at the burst, then
    // impulses and flat rumbles per phase; at t = 6 it is 0.08 + 0.3 plus the tail of the burst
    // impulse.
    return .08f + .3f * Ease.seg(t, WHIRL, BURST) * (t < BURST ? 1 : 0)
      + Ease.impulse(t, BURST, 1.6f, .6f) + (t >= BURST && t < REARED ? .3f : 0)
      + Ease.impulse(t, SHATTER, .5f, .3f) + (t >= SCREAM && t < STORM ? .55f : 0)
      + Ease.impulse(t, STORM, 1.1f, .5f) + (t >= GATHER && t < GONE ? .15f : 0);
  }
  /**
   * The sum is capped at 1 for times where the shatter and storm flashes overlap.
   */
  @Override public float flash(float t) { return Math.min(1, Ease.flash(t, SHATTER, .5f, .3f) + Ease.flash(t, STORM, .3f, .4f)); }
  @Override public int flashColor() { return 0xFFF0C0; }
  /**
   * The haze (0.28) plus the storm peak (0.3) would give 0.58, so the cap holds it at 0.45.
   */
  @Override public float veil(float t) { return Math.min(.45f, .28f * Ease.window(t, .5f, SPIRAL, GATHER, GONE) + .3f * Ease.window(t, STORM, STORM + .6f, STORM + 1.6f, 16.2f)); }
  @Override public int veilColor() { return 0x8A6A38; }

  /**
   * Each cue time is a phase constant plus an offset, so moving a phase constant also moves its
   * sounds.
   */
  private static final Cue[] CUES = {
    Cue.at(DESERT - .1f, "block/sand/sand1", .6f, .8f),
    Cue.at(WHIRL - .2f, "mob/breeze/whirl", .5f, .35f),
    Cue.at(WHIRL, "mob/breeze/whirl", .6f, .7f),
    Cue.at(WIND, "ambient/weather/rain1", .5f, .5f),
    Cue.at(SPIRAL - .7f, "mob/breeze/wind_burst2", .6f, .6f),
    Cue.at(SPIRAL, "mob/breeze/charge1", .6f, .8f),
    Cue.at(SPIRAL + .8f, "block/sand/sand5", .5f, .9f), Cue.at(BURST, "random/explode2", .6f, .8f), Cue.at(BURST, "block/suspicious_sand/break1", .5f, 1f),
    Cue.at(BURST + .05f, "mob/ravager/roar2", .5f, .9f),
    Cue.at(BURST + 1, "block/sand/sand9", .5f, .8f),
    Cue.at(MAW, "mob/hoglin/angry2", .5f, .7f),
    Cue.at(MAW + .3f, "block/vault/open_shutter", .6f, .9f),
    Cue.at(RUNES, "block/beacon/activate", 1.2f, .6f), Cue.at(RUNES + .6f, "block/enchantment_table/enchant1", .8f, .8f),
    Cue.at(SHATTER, "block/decorated_pot/shatter2", .8f, 1f), Cue.at(SHATTER + .05f, "random/glass2", .7f, .6f),
    Cue.at(SCREAM - .5f, "block/respawn_anchor/charge3", 1.1f, .6f),
    Cue.at(SCREAM, "mob/ravager/roar1", .45f, 1.1f), Cue.at(SCREAM + .1f, "mob/hoglin/angry4", .4f, .8f),
    Cue.at(STORM, "mob/breeze/wind_burst3", .5f, 1f), Cue.at(STORM + .1f, "random/explode3", .7f, .6f),
    Cue.at(STORM + .5f, "ambient/weather/rain4", .6f, .7f),
    Cue.at(HANDOVER, "item/trident/riptide3", 1.2f, .7f),
    Cue.at(GATHER, "mob/breeze/charge2", .7f, .7f), Cue.at(GATHER + .3f, "portal/trigger", 1.6f, .4f),
    Cue.at(REFORM, "block/respawn_anchor/set_spawn3", 1.4f, .6f), Cue.at(REFORM, "block/sand/sand13", 1f, .6f),
  };
  @Override public Cue[] cues() { return CUES; }
}
