/*
 * Scripts a fixed timeline for an ArsenalShow, with all state static and built once in the static
 * initializer, and every query a pure function of the time at. The static block derives footfall
 * times from the walk curve, scatters columns and pools from one seeded random stream, and then
 * builds the sorted cue list, which reads STEPS_AT and so must run last. hell, column, pool and
 * dragon give scene geometry for a time, while shake, flash, veil and cues give camera, light and
 * sound keyed to the same time constants.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public final class BoneDragon implements ArsenalShow
{
  public static final BoneDragon SHOW = new BoneDragon();

  /**
   * Length of the show; GONE is the same span in seconds, the unit of every time constant below.
   */
  public static final int MILLIS = 34000;

  public static final float HELL          = 0.2f;
  public static final float HELLED        = 4.5f;
  public static final float BASALT        = 1.2f;
  public static final float BASALT_END    = 7.5f;
  public static final float LAVA          = 2.5f;
  public static final float STEPS         = 4.5f;
  public static final float APPEAR        = 7.5f;
  public static final float ARRIVE        = 20.0f;
  public static final float REAR          = 20.6f;
  public static final float ROAR          = 21.6f;
  public static final float SLAM          = 24.3f;
  public static final float BOW           = 25.0f;
  public static final float JAWS          = 26.6f;
  public static final float HANDOVER      = 28.4f;
  public static final float REFORM        = 29.6f;
  /**
   * These are not in time order: CRUMBLE falls before REFORM, and RECEDE (30.2) before SUNK
   * (32.2), so the crumble overlaps the scene receding.
   */
  public static final float CRUMBLE       = 29.4f;
  public static final float SUNK          = 32.2f;
  public static final float RECEDE        = 30.2f;
  public static final float GONE          = 34.0f;
  public static final float HELL_RADIUS    = 62.0f;
  public static final float SCALE         = 4.6f;
  public static final float ARRIVE_F      = 40.0f;
  /**
   * Walk distance between footfalls; the static block records a footfall each time the measured
   * road length passes another multiple of it.
   */
  public static final float STEP          = 7.4f;

  // The cubic road walked from arrival to the gate (prologue units).
  private static final float WAY[] = { -100.0f, 84.0f, -40.0f, 104.0f, 28.0f, 78.0f, 0.0f, 40.0f };

  // Footfall times along the road.
  public static final float STEPS_AT[];

  // Columns (x,y,tier,height,grow) and lava pools (x,y,radius,seep),
  // scattered with a fixed seed.
  public static final List<float[]> COLUMNS;
  public static final List<float[]> POOLS;

  /**
   * Sorted by time in buildCues; cues() hands out this same array.
   */
  private static final Cue CUES[];

  static
  {
    // Samples the road every 0.01 from STEPS to ARRIVE and sums chord lengths as arc length; when
    // the sum first reaches STEP times the next footfall number, that sample's time is recorded,
    // so footfall n sits near distance 7.4·n, and at most one footfall is taken per sample.
    final List<Float> steps = new ArrayList<>();
    float lastT    = STEPS;
    float accuWalk = 0.0f;
    float[] last   = place(lastT);
    for (float t = STEPS; t <= ARRIVE; t += 0.01f)
    {
      final float[] p = place(t);
      accuWalk += (float) Math.hypot(p[0] - last[0], p[1] - last[1]);
      last = p;
      if (accuWalk >= STEP * (steps.size() + 1))
        steps.add(t);
    }
    STEPS_AT = new float[steps.size()];
    for (int i = 0; i < STEPS_AT.length; i++)
      STEPS_AT[i] = steps.get(i);

    // Columns and pools share this one seeded stream in a fixed order, so adding, removing or
    // reordering any draw shifts every later value, the pools included.
    final Random rng = new Random(666L);
    final List<float[]> columns = new ArrayList<>();
    for (int ring = 0; ring < 9; ring++)
    {
      // Nine rings spaced 40 degrees apart, each turned by a further 0.35 to 0.75 radians, at a
      // radius of 16 to 50.
      final double ang = ring * 2.0 * Math.PI / 9.0 + rng.nextDouble() * 0.4 + 0.35;
      final float r = 16 + rng.nextFloat() * 34;
      float cx = (float) Math.sin(ang) * r;
      float cy = (float) Math.cos(ang) * r;
      // keep a strip up the middle clear
      if (Math.abs(cx) < 12 && cy > 0 && cy < 70)
        cx = Math.copySign(14 + rng.nextFloat() * 6, cx == 0 ? 1 : cx);
      // Each ring gets 4 to 8 columns, jittered up to 3.5 either way, with tier 1 or 2, height 3
      // to 11 (3 to 17 for the ring's first column) and a grow start between 1.2 and 6.7.
      for (int n = 0, m = 4 + rng.nextInt(5); n < m; n++)
        columns.add(new float[] {
            cx + (rng.nextFloat() - 0.5f) * 7, cy + (rng.nextFloat() - 0.5f) * 7,
            1 + rng.nextInt(2), 3.0f + rng.nextFloat() * (n == 0 ? 14 : 8),
            1.2f + 5.5f * rng.nextFloat() });
    }
    // List.copyOf makes the list unmodifiable, but the float arrays inside remain writable and
    // shared.
    COLUMNS = List.copyOf(columns);

    final List<float[]> pools = new ArrayList<>();
    // Twelve pools at a radius of 9 to 51, each with size 2.5 to 6.5 and a seep value of 0 to 90,
    // drawn after all the columns.
    for (int i = 0; i < 12; i++)
    {
      final double ang = rng.nextDouble() * 2.0 * Math.PI;
      final float r = 9 + rng.nextFloat() * 42;
      pools.add(new float[] { (float) Math.sin(ang) * r, (float) Math.cos(ang) * r,
          2.5f + rng.nextFloat() * 4.0f, rng.nextFloat() * 90.0f });
    }
    POOLS = List.copyOf(pools);

    // Must follow the STEPS_AT assignment, because buildCues adds cues for each footfall.
    CUES = buildCues();
  }

  private BoneDragon()
  {
  }

  @Override
  public int millis()
  {
    return MILLIS;
  }

  @Override
  public float handover()
  {
    return HANDOVER;
  }

  @Override
  public float reform()
  {
    return REFORM;
  }

  @Override
  public Cue[] cues()
  {
    return CUES;
  }

  /* ---- environment ---- */

  /** Radius of the hell area; grows in, then recedes. */
  public static float hell(final float at)
  {
    // Product of a rise over HELL..HELLED and a fall over RECEDE..RECEDE+3.5, so the full radius
    // needs the rise finished and the fall not yet begun; the fall ends at 33.7.
    return HELL_RADIUS * Ease.inOutSine(Ease.seg(at, HELL, HELLED)) * (1.0f - Ease.inOutSine(Ease.seg(at, RECEDE, RECEDE + 3.5f)));
  }

  /** Grow fraction of column i; falls back once the scene recedes. */
  public static float column(final int i, final float at)
  {
    final float start = COLUMNS.get(i)[4];
    // Grows over 0.6 from the column's own start time with an outBack overshoot of 1.3, then is
    // scaled down between RECEDE+0.2 and RECEDE+3.0.
    final float grow  = Ease.outBack(Ease.seg(at, start, start + 0.6f), 1.3f) * (1.0f - Ease.inCubic(Ease.seg(at, RECEDE + 0.2f, RECEDE + 3.0f)));
    // Clamped so the result never drops below zero.
    return Math.max(0.0f, grow);
  }

  /** Flood fraction of lava pool i. */
  public static float pool(final int i, final float at)
  {
    // Pools flood in index order 0.2 apart, pool 0 from 2.5 and pool 11 from 4.7, each over 1.2,
    // and all drain from RECEDE over 2.8.
    final float start = LAVA + 0.20f * i;
    return Ease.outCubic(Ease.seg(at, start, start + 1.2f)) * (1.0f - Ease.inCubic(Ease.seg(at, RECEDE, RECEDE + 2.8f)));
  }

  /* ---- the walk ---- */

  /** Ground-plane position on the walk at time t (prologue units). */
  static float[] place(float t)
  {
    final float u = Ease.seg(t, STEPS, ARRIVE);
    // Remaps u so that u=0 gives r=0 and u=1 gives r=1, with slope 1.65 at the start and 0.35 at
    // the end, so the walk slows on arrival; for example, u=0.5 gives r=0.6625.
    final float r = 0.35f * u + 0.65f * (1.0f - (1.0f - u) * (1.0f - u));
    final float a = 1.0f - r;
    // Cubic Bezier over WAY read as four (x,y) control points, running from (-100,84) at r=0 to
    // (0,40) at r=1.
    return new float[] {
        a * a * a * WAY[0] + 3 * a * a * r * WAY[2] + 3 * a * r * r * WAY[4] + r * r * r * WAY[6],
        a * a * a * WAY[1] + 3 * a * a * r * WAY[3] + 3 * a * r * r * WAY[5] + r * r * r * WAY[7] };
  }

  /** Skeleton pose { x, y, yawDeg, step, rear, bow, jaws, crumble }. */
  public static void dragon(final float at, final float[] out)
  {
    // out must hold at least 8 floats; it is filled in place.
    final float[] b = place(at);
    // Heading is sampled 0.3 either side and kept within STEPS..ARRIVE, so a direction exists at
    // both ends of the walk.
    final float[] ahead = place(Math.min(ARRIVE, at + 0.3f)), behind = place(Math.max(STEPS, at - 0.3f));
    // turn to face 180 degrees toward the end of the walk
    final float faceGoal = 180.0f, turn = (float) Math.toDegrees(Math.atan2(ahead[0] - behind[0], ahead[1] - behind[1]));
    // atan2(dx, dy) measures heading from the +y axis toward +x; from ARRIVE-0.2 on, yaw is held
    // at 180.
    float yaw = at >= ARRIVE - 0.2f ? faceGoal : turn;
    final float swing = Ease.inOutSine(Ease.seg(at, ARRIVE - 2.5f, ARRIVE));
    // The gap is folded into -180..180, and the +540 keeps Java's signed % non-negative: for yaw
    // -170 the gap is 350, and 890 % 360 = 170, minus 180 gives -10, so the turn is 10 degrees and
    // not 350.
    if (at < ARRIVE - 0.2f)
      // shortest-arc lerp — never spin the long way round on the final turn
      yaw += (((faceGoal - yaw) % 360 + 540) % 360 - 180) * swing;

    out[0] = b[0];
    // approach moves the body toward -y by up to 6 after the slam.
    out[1] = b[1] - approach(at);
    out[2] = yaw;
    // 14.8 is twice STEP, so this value rises by one for every two footfall spacings.
    out[3] = walked(at) / 14.8f;
    out[4] = Ease.window(at, REAR, ROAR, SLAM - 0.4f, SLAM);
    out[5] = Ease.window(at, BOW, JAWS - 0.2f, SUNK, SUNK);
    // The jaws open to 35% around the roar and then fully from JAWS; max keeps the larger of the
    // two.
    out[6] = Math.max(0.35f * Ease.window(at, ROAR - 0.2f, ROAR + 0.2f, SLAM - 0.6f, SLAM), Ease.window(at, JAWS - 0.4f, JAWS + 0.2f, HANDOVER, HANDOVER + 0.6f));
    out[7] = Ease.seg(at, CRUMBLE, SUNK);
  }

  /** Forward offset after the slam. */
  public static float approach(final float at)
  {
    return 6.0f * Ease.inOutSine(Ease.seg(at, SLAM + 0.4f, JAWS - 0.1f));
  }

  /** Arc length walked so far. */
  static float walked(final float at)
  {
    // Re-integrates from STEPS on every call in steps of 0.05, at most about 310 samples, and
    // returns 0 before STEPS because the loop never runs; the step is coarser than the static
    // block's 0.01, so totals can differ slightly from footfall distances.
    float acc = 0.0f;
    float[] last = place(STEPS);
    for (float t = STEPS, lim = Math.min(at, ARRIVE); t <= lim; t += 0.05f)
    {
      final float[] p = place(t);
      acc += (float) Math.hypot(p[0] - last[0], p[1] - last[1]);
      last = p;
    }
    return acc;
  }

  public static boolean present(final float at)
  {
    // True from HELLED up to, but not including, SUNK.
    return at >= HELLED && at < SUNK;
  }

  /* ---- effects ---- */

  /** Strength of the breath after the roar. */
  public static float breath(final float at)
  {
    return Ease.window(at, ROAR, ROAR + 0.3f, ROAR + 1.7f, ROAR + 2.2f);
  }

  private static float steps(final float at)
  {
    float s = 0;
    for (final float t : STEPS_AT)
      s += Ease.impulse(at, t, 0.35f + 1.3f * Ease.seg(t, STEPS, ARRIVE), 0.35f);
    return s;
  }

  @Override
  public float shake(final float at)
  {
    // A background rumble of up to 0.12 while the scene stands, plus every footfall.
    float s = 0.12f * Ease.window(at, 0.2f, STEPS, RECEDE, GONE) + steps(at);
    // Four lighter thuds at 4.5, 5.4, 6.3 and 7.2 with strengths 0.2 to 0.44, matching the four
    // early step cues in buildCues.
    for (int i = 0; i < 4; i++)
      s += Ease.impulse(at, STEPS + 0.9f * i, 0.2f + 0.08f * i, 0.3f);
    // Adds the breath, the slam as the strongest impulse (2.6), and one more at 30.0, between
    // REFORM and RECEDE.
    return s + breath(at) * 0.6f + Ease.impulse(at, SLAM, 2.6f, 0.8f) + Ease.impulse(at, 30.0f, 1.2f, 0.6f);
  }

  @Override
  public float flash(final float at)
  {
    // Capped at 1 because the roar, slam and jaws flashes can overlap.
    return Math.min(1.0f, Ease.flash(at, ROAR, 0.35f, 0.5f) + Ease.flash(at, SLAM, 0.5f, 0.4f) + Ease.flash(at, JAWS, 0.3f, 0.4f));
  }

  @Override
  public int flashColor()
  {
    return 0xFFB070;
  }

  @Override
  public int flashColor(final float at)
  {
    // The second colour applies from ROAR until SLAM-0.3 and from JAWS on; at other times the
    // default colour applies, and that covers the slam flash.
    return at >= ROAR && at < SLAM - 0.3f || at >= JAWS ? 0x80E8FF : 0xFFB070;
  }

  @Override
  public float veil(final float at)
  {
    return 0.30f * Ease.window(at, 0.2f, STEPS, RECEDE, GONE);
  }

  @Override
  public int veilColor()
  {
    return 0x3A0804;
  }

  /* ---- score ---- */

  private static Cue[] buildCues()
  {
    // Cues are added scene by scene, not by time; List.sort is stable, so cues with equal times,
    // such as the two at REFORM, keep their insertion order.
    final List<Cue> q = new ArrayList<>();
    // hell
    q.add(Cue.at(0.0f, "ambient/nether/basalt_deltas/ambience", 0.8f, 0.9f));
    q.add(Cue.at(HELL + 0.1f, "ambient/nether/nether_wastes/dark1", 0.7f, 0.8f));
    q.add(Cue.at(1.0f, "block/basalt/break1", 0.6f, 0.8f));
    q.add(Cue.at(BASALT + 0.6f, "ambient/nether/basalt_deltas/active1", 0.8f, 0.7f));
    q.add(Cue.at(LAVA, "liquid/lavapop", 0.8f, 0.7f));
    q.add(Cue.at(LAVA + 0.6f, "liquid/lava", 0.7f, 0.7f));
    q.add(Cue.at(LAVA + 0.9f, "mob/ghast/moan3", 0.5f, 0.4f));
    q.add(Cue.at(LAVA + 1.5f, "ambient/nether/basalt_deltas/active3", 0.8f, 0.7f));
    // the walk
    for (int i = 0; i < 4; i++)
      q.add(Cue.at(STEPS + 0.9f * i, "mob/warden/step_1", 0.35f, 0.35f + 0.12f * i));
    q.add(Cue.at(STEPS + 1.8f, "mob/wither/idle2", 0.4f, 0.5f));
    // p is the walk progress at each footfall, and sound variants cycle (warden 1-4, bone 1-5),
    // with a skeleton step added on every third footfall from i=1; for example, i=5 plays warden
    // step_2 and bone step1 with no skeleton step.
    for (int i = 0; i < STEPS_AT.length; i++)
    {
      final float p = Ease.seg(STEPS_AT[i], STEPS, ARRIVE);
      q.add(Cue.at(STEPS_AT[i], "mob/warden/step_" + (1 + i % 4), 0.30f, 0.5f + 0.5f * p));
      q.add(Cue.at(STEPS_AT[i] + 0.02f, "block/bone_block/step" + (1 + i % 5), 0.45f, 0.4f + 0.5f * p));
      if (i % 3 == 1)
        q.add(Cue.at(STEPS_AT[i] + 0.1f, "mob/skeleton/step" + (1 + i % 4), 0.5f, 0.6f * p));
    }
    q.add(Cue.at(12.0f, "mob/wither_skeleton/idle1", 0.4f, 0.7f));
    q.add(Cue.at(ARRIVE - 3.5f, "mob/wither/idle3", 0.4f, 0.7f));
    // the roar
    q.add(Cue.at(REAR, "mob/skeleton/say2", 0.4f, 0.8f));
    q.add(Cue.at(ROAR, "mob/wither/spawn", 0.5f, 1.0f));
    q.add(Cue.at(ROAR + 0.05f, "mob/enderdragon/growl2", 0.45f, 1.0f));
    q.add(Cue.at(ROAR + 0.2f, "mob/ghast/fireball4", 0.4f, 0.9f));
    q.add(Cue.at(ROAR + 0.5f, "mob/blaze/breathe3", 0.5f, 0.9f));
    // the slam
    q.add(Cue.at(SLAM, "item/mace/smash_ground_heavy", 0.4f, 1.1f));
    q.add(Cue.at(SLAM + 0.02f, "random/explode2", 0.5f, 0.9f));
    q.add(Cue.at(SLAM + 0.05f, "block/bone_block/break1", 0.4f, 1.0f));
    // bow and jaws
    q.add(Cue.at(BOW, "mob/wither_skeleton/idle3", 0.4f, 0.8f));
    q.add(Cue.at(JAWS - 0.6f, "mob/skeleton/say3", 0.35f, 0.8f));
    q.add(Cue.at(JAWS, "block/vault/open_shutter", 0.5f, 0.9f));
    q.add(Cue.at(JAWS + 0.1f, "block/soul_sand/break1", 0.6f, 0.7f));
    q.add(Cue.at(JAWS + 0.3f, "block/respawn_anchor/charge2", 1.0f, 0.6f));
    // handover and reform
    q.add(Cue.at(HANDOVER, "item/trident/riptide2", 1.2f, 0.7f));
    q.add(Cue.at(REFORM - 0.2f, "mob/skeleton/death", 0.4f, 1.0f));
    q.add(Cue.at(REFORM, "block/bone_block/break3", 0.5f, 1.0f));
    q.add(Cue.at(REFORM + 0.4f, "block/bone_block/break5", 0.40f, 1.0f));
    q.add(Cue.at(REFORM + 0.6f, "random/explode4", 0.5f, 0.6f));
    q.add(Cue.at(REFORM, "block/respawn_anchor/set_spawn1", 1.2f, 0.6f));
    q.add(Cue.at(REFORM + 1.1f, "random/fizz", 0.6f, 0.8f));
    q.add(Cue.at(RECEDE + 1.5f, "ambient/nether/nether_wastes/addition6", 1.0f, 0.6f));
    // Needed because footfall cues interleave with the ones at 12.0 and ARRIVE-3.5, and the reform
    // cues were added out of order.
    q.sort((Comparator<Cue>) (a, b) -> Float.compare(a.at(), b.at()));
    return q.toArray(new Cue[0]);
  }
}
