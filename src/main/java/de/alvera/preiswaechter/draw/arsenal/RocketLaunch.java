package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/** Rocket launch. Pad rises, countdown 3-2-1 from 4s, ignition 7, liftoff 8, staging 13, capsule separation 14.4, parachute 17.2, landing 23, hatch 23.8, tool handover 24.3–25.3, reform 26. */
public final class RocketLaunch implements ArsenalShow {
  public static final RocketLaunch SHOW = new RocketLaunch();
  private RocketLaunch() {}

  public static final int MILLIS = 30500;
  public static final float RISE = 0.3f, RISEN = 3.3f, COUNT = 4f;
  public static final float ARM = 5.6f, IGNITION = 7f, LIFTOFF = 8f, STAGING = 13f, CAPSULE_OFF = 14.4f, CHUTE = 17.2f;
  public static final float LAND = 23f, HATCH = 23.8f, TOOL_OUT = 24.3f, HANDOVER = 25.3f, REFORM = 26f, SINK = 26f, GONE = 30f;
  public static final float PAD_S = 0f, PAD_F = 18f, PAD_TOP = 1f, DEPTH = 18f, BELL = .9f, RADIUS = 1.5f;
  public static final float LOWER_TALL = 7f, UPPER_FROM = 7f, CAPSULE_FROM = 11f, CAPSULE_TALL = 3.7f, TALL = 14.7f;
  /** Landing point, tool target and countdown digit position. */
  public static final float[] LANDING = {.6f, 7f}, TOOL_AT = {.4f, 2.5f, 4.2f}, DIGITS_AT = {7.5f, 9f, 23f};
  public static final float TOOL_SIZE = 1.2f, DIGIT_CELL = .8f;

  /** {t, x, y, z} key path of the capsule: separation, crest, descent under the chute, landing. */
  private static final float[][] CAPSULE_WAY;
  private static final Cue[] CUES;

  static {
    // Separation point is the capsule's offset CAPSULE_FROM up the upper stack, taken in the
    // stack's tilted frame at CAPSULE_OFF, so the key path starts exactly where the capsule sits
    // on the rocket.
    float[] s = frame(upper(CAPSULE_OFF), 0, CAPSULE_FROM, 0);
    // Key times must stay ascending for KeyPath.at; the second key sits 2 up and 5 back from
    // separation, and the last one puts the capsule on the ground at LANDING.
    CAPSULE_WAY = new float[][] {{CAPSULE_OFF, s[0], s[1], s[2]}, {15.2f, s[0] - 1, s[1] + 2, s[2] - 5},
      {CHUTE, -3, 32, 40}, {19.2f, -2, 23, 29}, {20.5f, -.5f, 14, 19},
      {22f, .6f, 5.5f, 10.5f}, {LAND, LANDING[0], 0, LANDING[1]}};
    // Built after CAPSULE_WAY and only once; cues() hands out this same sorted array each time.
    CUES = buildCues();
  }

  @Override public int millis() { return MILLIS; }
  @Override public float handover() { return HANDOVER; }
  @Override public float reform() { return REFORM; }
  @Override public float spin() { return 1.25f; }
  @Override public Cue[] cues() { return CUES; }

  /** Pad rises out of the ground at the start and sinks back after reform. */
  public static float sunk(float t) {
    // First term goes from -DEPTH to 0 between RISE and RISEN, and the second subtracts another
    // DEPTH over SINK..SINK+3, so the pad ends at -18 again.
    return -DEPTH * (1 - Ease.inOutSine(Ease.seg(t, RISE, RISEN))) - DEPTH * Ease.inCubic(Ease.seg(t, SINK, SINK + 3));
  }
  /** Arm progress 0..1 ahead of ignition. */
  public static float arm(float t) { return Ease.inOutSine(Ease.seg(t, ARM, ARM + 1.2f)); }
  /** Countdown digit (3, 2, 1; 0 when none) and its pop scale. */
  public static float[] digit(float t) {
    for (int i = 0; i < 3; i++) {
      float at = COUNT + i;
      // Each digit lasts .9s: pops in over .15s with overshoot and fades over the last .2s,
      // leaving a .1s gap before the next. At t=5.2 this gives {2, 1}.
      if (t >= at && t < at + .9f) return new float[] {3 - i, Ease.outBack(Ease.seg(t, at, at + .15f), 1.8f) * (1 - Ease.seg(t, at + .7f, at + .9f))};
    }
    return new float[] {0, 0};
  }

  /**
   * Height gained after liftoff grows with the square of elapsed time: 2s after liftoff gives
   * 1.3*4 = 5.2.
   */
  public static float climbed(float t) { float s = Math.max(0, t - LIFTOFF); return 1.3f * s * s; }
  /** Upper stack: {x, y, z, tiltDeg} — drift downrange accelerating, tip over slowly. */
  private static float[] upper(float t) {
    float c = climbed(t);
    // Downrange z grows with the square of height and tilt is atan(0.036*c), so at c=20 the stack
    // is about 7 ahead and tilted about 36 degrees.
    return new float[] {0, 1.9f + c, DEPTH + 0.018f * c * c, (float) Math.toDegrees(Math.atan(0.036f * c))};
  }

  /** {x, y, z, tiltDeg, flame, alpha} of the rocket. */
  public static float[] rocket(float t) {
    float[] u = upper(t);
    // Flame ramps in after ignition, cuts out over the last .05s before staging, and relights for
    // the upper stage .35s–.6s later; the min clamps any overlap to 1.
    float flame = Ease.seg(t, IGNITION, IGNITION + .6f) * (1 - Ease.seg(t, STAGING - .05f, STAGING)) + Ease.seg(t, STAGING + .35f, STAGING + .6f);
    return new float[] {u[0], u[1], u[2], u[3], Math.min(1f, flame), 1 - Ease.seg(t, 15f, 16.6f)};
  }
  /** Lower block: null until staging, then ballistic arc diverging; fades after. */
  public static float[] lower(float t) {
    if (t < STAGING) return null;
    // Starts from the upper stack's pose at staging, so the lower block separates without a jump;
    // drift carries over the downrange trend at that moment.
    float[] u = upper(STAGING); float accel = 2.6f * 5f, drift = 0.036f * climbed(STAGING) * accel, s = t - STAGING;
    // Vertical motion is a toss with gravity 10 (5*s²): it keeps rising for 1.3s, then falls,
    // while the tilt keeps speeding up.
    float y = u[1] + accel * s - 5f * s * s, z = u[2] + drift * s * .6f, tilt = u[3] + 55f * s + 20f * s * s;
    return new float[] {u[0] + .6f * s, y, z, tilt, 1 - Ease.seg(t, CAPSULE_OFF + 1, 16.6f)};
  }
  /** Offsets pose {x, y, z, tiltDeg} by (dx, dy, dz) in its tilted frame; returns {x, y, z}. */
  public static float[] frame(float[] p, float dx, float dy, float dz) {
    double tilt = Math.toRadians(p[3]);
    float cos = (float) Math.cos(tilt), sin = (float) Math.sin(tilt);
    // Rotation is about the x axis only, so x just takes dx and the tilt mixes y and z.
    return new float[] {p[0] + dx, p[1] + dy * cos - dz * sin, p[2] + dy * sin + dz * cos};
  }
  /** Capsule: {x, y, z, yaw, swing, chute, alpha}; null before separation, then follows its key path under the chute and sinks after landing. */
  public static float[] capsule(float t) {
    if (t < CAPSULE_OFF) return null;
    float coE = CAPSULE_OFF, chE = CHUTE, laE = LAND;
    float[] p = KeyPath.at(CAPSULE_WAY, t);
    // Yaw grows 140 degrees per second from the separation tilt and stops growing at CHUTE.
    float yaw = upper(coE)[3] + 140f * (Math.min(t, chE) - coE); // spins free after the kick…
    // Blends toward the nearest whole turn rather than to 0, so the capsule never spins back
    // through a full revolution.
    if (t > chE) yaw = Ease.mix(yaw, 360 * Math.round(yaw / 360f), Ease.outBack(Ease.seg(t, chE, chE + 1), 1.2f)); // …then corrects back to upright under the chute
    // Swing fades in over the first second under the chute and fades out over the last .8s before
    // landing.
    float swing = 8 * Ease.sin((t - chE) * 1.6f) * Ease.window(t, chE, chE + 1, laE - .8f, laE);
    // one kick on touchdown: skitter, settle
    float kick = 6 * Ease.impulse(t, laE, 1f, .25f) * Ease.sin((t - laE) * 18);
    float fade = 1 - Ease.seg(t, 27.5f, 29);
    // The chute pops open with overshoot over .7s after CHUTE and is packed away between 23.1 and
    // 24.4.
    return new float[] {p[0], p[1] + sunkCapsule(t), p[2], yaw + kick, swing, Ease.outBack(Ease.seg(t, chE, chE + .7f), 1.3f) * (1 - Ease.seg(t, 23.1f, 24.4f)), fade};
  }
  private static float sunkCapsule(float t) { return -5f * Ease.inCubic(Ease.seg(t, 26.4f, 29f)); }
  /** Hatch opening 0..1, overshooting slightly. */
  public static float hatch(float t) { return Ease.outBack(Ease.seg(t, HATCH, TOOL_OUT), 1.4f); }
  /** {x, y, z, size, spin}: the tool hops out of the landed capsule to its handover spot. */
  public static float[] tool(float t) {
    float f = Ease.outCubic(Ease.seg(t, TOOL_OUT, HANDOVER));
    // The arc term sin(πf)(1−f) is 0 at both ends, so the hop starts just under the pad top and
    // lands exactly on TOOL_AT.
    float x = Ease.mix(LANDING[0], TOOL_AT[0], f), y = Ease.mix(PAD_TOP - .25f, TOOL_AT[1], f) + 1 * (float) Math.sin(Math.PI * f) * (1 - f);
    float z = Ease.mix(LANDING[1] - 1.5f, TOOL_AT[2], f);
    // The tool grows from half to full size in the first .4s and makes exactly one full turn over
    // the hop.
    return new float[] {x, y, z, TOOL_SIZE * Ease.mix(.5f, 1f, Ease.seg(t, TOOL_OUT, TOOL_OUT + .4f)), 360 * f};
  }
  /** Tool visibility 0..1 during the hop; hidden once handed over. */
  public static float toolShown(float t) { return t >= HANDOVER ? 0 : Ease.seg(t, HATCH + .4f, HATCH + .65f); }

  @Override public float shake(float t) {
    // The min caps the sum at 1 where the ignition and liftoff kicks overlap the climb rumble.
    return Math.min(1f, .08f * Ease.window(t, RISE, RISE + .5f, RISEN - .4f, RISEN)
      + .3f * Ease.window(t, IGNITION, IGNITION + 1, LIFTOFF + 1.5f, LIFTOFF + 4.5f) // climb rumble
      + (Ease.impulse(t, IGNITION, .35f, .3f) + Ease.impulse(t, LIFTOFF, .5f, .6f))
      + Ease.impulse(t, LAND, .3f, .25f) + .06f * Ease.window(t, SINK, SINK + .5f, SINK + 2.5f, SINK + 3));
  }
  @Override public float flash(float t) {
    return Math.max(Ease.flash(t, IGNITION, .22f, .6f), Math.max(Ease.flash(t, STAGING, .1f, .4f), Ease.flash(t, 24f, .12f, .5f)));
  }
  @Override public int flashColor() { return 0xFFD8A0; }
  @Override public float veil(float t) { return .18f * Ease.window(t, 3f, IGNITION, LAND, 24.8f); } // darkened sky through the flight
  @Override public int veilColor() { return 0x101830; }

  private static Cue[] buildCues() {
    List<Cue> c = new ArrayList<>();
    // --- pad assembly ---
    c.add(Cue.at(RISE, "minecart/base", .5f, .5f));
    c.add(Cue.at(RISE + .1f, "tile/piston/out", .5f, .5f));
    c.add(Cue.at(1.7f, "tile/piston/out", .6f, .4f));
    c.add(Cue.at(RISEN - .1f, "block/iron_door/close1", .6f, .7f));
    c.add(Cue.at(RISEN, "random/anvil_land", .6f, .25f));
    for (int i = 0; i < 3; i++) { c.add(Cue.at(COUNT + i, "note/pling", 1f, .6f)); c.add(Cue.at(COUNT + i, "note/bit", 1f, .35f)); }
    c.add(Cue.at(COUNT + 0.6f, "random/fizz", .7f, .4f));
    c.add(Cue.at(ARM, "tile/piston/in", .7f, .5f));
    c.add(Cue.at(ARM + 1.1f, "block/iron_door/close2", .8f, .4f));
    c.add(Cue.at(ARM + .8f, "random/fizz", .9f, .45f));
    // --- ignition + liftoff ---
    c.add(Cue.at(IGNITION, "note/pling", 2f, .6f));
    c.add(Cue.at(IGNITION, "fire/ignite", .6f, .8f));
    c.add(Cue.at(IGNITION + .05f, "mob/ghast/fireball4", .5f, .6f));
    c.add(Cue.at(IGNITION + .1f, "random/explode1", .5f, .5f));
    c.add(Cue.at(IGNITION + .2f, "mob/blaze/breathe1", .5f, .6f));
    c.add(Cue.at(LIFTOFF, "random/explode2", .6f, .6f));
    c.add(Cue.at(LIFTOFF + .05f, "mob/enderdragon/growl1", .5f, .35f));
    c.add(Cue.at(LIFTOFF + .2f, "item/elytra/elytra_loop", .6f, .6f));
    // rumble through the climb
    for (float t = IGNITION + .45f; t < STAGING; t += .45f) {
      float k = Ease.seg(t, LIFTOFF + 1, STAGING);
      // The rumble takes explode1..4 by time, getting higher-pitched and quieter as the climb goes
      // on.
      c.add(Cue.at(t, "random/explode" + (1 + (int) (t * 7) % 4), .45f + .1f * k, .45f * (1 - .7f * k)));
    }
    // --- staging ---
    c.add(Cue.at(STAGING, "fireworks/blast_far1", .8f, .6f));
    c.add(Cue.at(STAGING + .4f, "fireworks/launch1", .6f, .4f));
    // --- capsule leaves, parachute, lands ---
    c.add(Cue.at(CAPSULE_OFF, "fireworks/blast_far1", 1.2f, .5f)); // separation
    c.add(Cue.at(CAPSULE_OFF + .3f, "mob/phantom/swoop1", 1.2f, .4f));
    c.add(Cue.at(CHUTE, "mob/phantom/flap1", .6f, .7f)); // canopy snap
    c.add(Cue.at(CHUTE + .05f, "dig/cloth1", .7f, .8f));
    for (float t = CHUTE + 1.2f; t < LAND - .5f; t += 1.3f) c.add(Cue.at(t, "step/cloth" + (1 + (int) (t * 3) % 4), .8f, .35f)); // chute creaks
    c.add(Cue.at(LAND, "damage/fallbig", .8f, .6f));
    c.add(Cue.at(LAND + .02f, "dig/gravel1", .7f, .7f));
    c.add(Cue.at(HATCH, "block/iron_trapdoor/open1", .9f, .7f));
    c.add(Cue.at(HATCH + .1f, "random/fizz", 1.5f, .3f));
    // --- tool hop ---
    c.add(Cue.at(TOOL_OUT, "block/amethyst/resonate1", 1.2f, .5f));
    c.add(Cue.at(TOOL_OUT + .1f, "block/beacon/power1", 1.6f, .35f));
    c.add(Cue.at(HANDOVER, "block/amethyst/shimmer", 1.2f, .5f));
    // --- reform + sink ---
    c.add(Cue.at(REFORM, "tile/piston/in", .6f, .5f));
    c.add(Cue.at(REFORM + .1f, "minecart/base", .5f, .4f));
    c.add(Cue.at(SINK + 2.6f, "block/iron_door/close3", .5f, .4f));
    // Cues are added out of time order, so the list is sorted by start time before it is returned.
    c.sort((a, b) -> Float.compare(a.at(), b.at()));
    return c.toArray(new Cue[0]);
  }
}
