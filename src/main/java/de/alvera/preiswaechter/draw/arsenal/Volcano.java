package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Vulkan-Show: ein Kegel wächst aus dem Boden, reißt auf, bricht aus, wirft
 * Lavabomben und Lavaströme, gibt das Werkzeug frei und versinkt wieder.
 *
 * @see ArsenalShow
 */
public final class Volcano implements ArsenalShow {

  /** Die Instanz. */
  public static final Volcano SHOW = new Volcano();

  private Volcano() {
  }

  /** Dauer des Akts in Millisekunden. */
  public static final int MILLIS = 30_000;

  /** Zeitpunkt der Übergabe. */
  public static final float HANDOVER = 22.2F;
  /** Zeitpunkt der Rückbildung. */
  public static final float REFORM = 22.9F;

  @Override
  public int millis() {
    return MILLIS;
  }

  @Override
  public float handover() {
    return HANDOVER;
  }

  @Override
  public float reform() {
    return REFORM;
  }

  @Override
  public float spin() {
    return 1F;
  }

  // == Zeitplan (Sekunden ab Akt-Start) =================================

  public static final float RUMBLE = 0.0F;
  public static final float CRACKS = 0.5F;
  public static final float GROW = 1.6F;
  public static final float SMOKE = 5.2F;
  public static final float GROWN = 7.2F;
  public static final float ERUPT = 9.0F;
  public static final float RIVERS = 9.6F;
  public static final float CLIMAX = 15.8F;
  public static final float CALM = 17.0F;
  public static final float TOOL_OUT = 18.2F;
  public static final float APEX = 19.5F;
  public static final float COOL = 23.0F;
  public static final float SINK = 24.0F;
  public static final float GONE = 29.4F;

  // == Die Bühne ========================================================

  /** Kegelmitte {x|z}. */
  public static final float[] CENTRE = { 0F, 21F };
  /** Fußradius der Caldera. */
  public static final float RADIUS = 11F;
  /** Höhe des Kegels am Schachtrand. */
  public static final float TALL = 13F;
  /** Radius des Lavaschachts. */
  public static final float CRATER = 2.6F;
  public static final float CRATER_DEEP = 2.0F;

  /** Landepunkt {x|y|z} des Werkzeugs. */
  public static final float[] LANDING = { 0.8F, 2.6F, 4.5F };
  /** Größe des Werkzeugs beim Auswurf und bei der Landung. */
  public static final float TOOL_BIG = 6F;
  public static final float TOOL_SMALL = 1.4F;

  // == Der Kegel ========================================================

  /** Flugbahn des Werkzeugs: je Stützpunkt {Zeit, x, y, z}, endet auf {@link #LANDING}. */
  private static final float[][] TOOL_WAY = {
      { TOOL_OUT, 0F, RADIUS + 0.5F, CENTRE[1] },
      { TOOL_OUT + 0.5F, 0.1F, 15.6F, CENTRE[1] - 1F },
      { APEX, 0.3F, 16F, CENTRE[1] - 2.5F },
      { 20.6F, 0.6F, 10F, 12F },
      { 21.5F, 0.8F, 5F, 7.5F },
      { HANDOVER, LANDING[0], LANDING[1], LANDING[2] },
  };

  /** Richtungswinkel der Lavaströme in Grad, um 180° gedreht. */
  public static final float[] RIVER_WAY = { -30F, 26F, -74F, 70F };
  public static final float RIVER_OUT = 2.4F;

  /** Höhe des Kegels an (x|z): 0 ab dem Fußradius, {@link #TALL} am Schachtrand,
   * im Schacht selbst etwas tiefer. */
  public static float cone(float x, float z) {
    float dist = (float) Math.hypot(x - CENTRE[0], z - CENTRE[1]);
    if (dist >= RADIUS) {
      return 0F;
    }
    if (dist < CRATER) {
      return TALL - 2F;
    }
    // u runs from 0 at the shaft edge to 1 at the foot. The power 1.35 bends the slope so it drops
    // faster near the shaft.
    float u = (dist - CRATER) / (RADIUS - CRATER);
    float folds = 0.8F * Ease.sin(1.3F * x + 0.7F * z) * Ease.cos(0.9F * z - 0.4F * x)
        * 4F * u * (1 - u); // Falten nur mittig, zu Rand und Schacht hin null
    // The folds can be negative, so the height is clamped at 0 and never goes below ground.
    return Math.max(0F, TALL * (float) Math.pow(1 - u, 1.35) + folds);
  }

  /** Kegelwachstum ist nach Abstand gestaffelt (außen früher), danach versinkt der Kegel. */
  public static float risen(float dist, float t) {
    // The delay grows toward the centre: the foot (dist = RADIUS) starts at 1.6 s and the centre
    // at 5.2 s. Each ring takes 1.8 s, so the whole cone has risen by 7.0 s, just before GROWN.
    float delay = 1.6F + 3.6F * (1F - Math.min(1F, dist / RADIUS));
    float grow = Ease.outCubic(Ease.seg(t, delay, delay + 1.8F));
    float sink = Ease.inOutSine(Ease.seg(t, SINK, SINK + 4.4F));
    return grow * (1F - sink);
  }

  /** Steht der Kegel überhaupt? */
  public static boolean standing(float t) {
    // The bounds match risen: no ring starts before GROW, and all rings have sunk by SINK + 4.4 =
    // 28.4 s.
    return t > GROW && t < SINK + 4.4F;
  }

  // == Licht und Glut ===================================================

  /** Nachtverdunkelung, 0…1. */
  public static float night(float t) {
    return Ease.window(t, 0.3F, 5.5F, 24.6F, 29.0F);
  }

  public static float smoke(float t) {
    return Ease.window(t, SMOKE, SMOKE + 1.5F, SINK, SINK + 2F);
  }

  /** Sichtbarkeit des Kraters, 0…1. */
  public static float crater(float t) {
    return Ease.window(t, SMOKE, ERUPT, SINK - 1F, SINK + 1.5F);
  }

  /** Weißglut zwischen Beruhigung und Werkzeug-Auswurf. */
  public static float white(float t) {
    return Ease.window(t, CALM, CALM + 1F, TOOL_OUT, TOOL_OUT + 0.9F);
  }

  public static float erupting(float t) {
    return Ease.window(t, ERUPT - 0.2F, ERUPT + 0.4F, CALM, CALM + 1.7F);
  }

  /** Höhe der Lavafontäne: steigt über 0,6 s an, pulsiert, schwillt zum Höhepunkt
   * an und sinkt bis zum Werkzeug-Auswurf. */
  public static float fountain(float t) {
    // Outside ERUPT to TOOL_OUT the height is forced to 0. The sine pulses would not be zero there
    // on their own.
    if (t < ERUPT || t > TOOL_OUT) {
      return 0F;
    }
    float dt = t - ERUPT;
    float rise = Ease.outCubic(Ease.seg(t, 9.0F, 9.6F));
    // The base value 4.6 stays above the combined sine swing of 1.8, so the fountain never dips
    // below 2.8 while it is alive.
    float alive = 4.6F + 1.2F * Ease.sin(dt * 2.3F) + 0.6F * Ease.sin(dt * 5.1F)
        + 2.8F * Ease.window(t, 15.5F, 16.0F, 16.6F, 17.0F); // der große Steigflug
    float end = 1F - Ease.inOutSine(Ease.seg(t, CALM, TOOL_OUT - 0.2F));
    return rise * alive * end;
  }

  /** Aufhellung durch Glut, Ausbruch und Einschläge, höchstens 0,4. */
  public static float glare(float t) {
    float glare = 0.12F * erupting(t)
        + 0.25F * white(t)
        + (Ease.impulse(t, ERUPT, 0.3F, 0.5F) + Ease.impulse(t, CLIMAX, 0.25F, 0.5F)
        + Ease.impulse(t, TOOL_OUT, 0.2F, 0.4F));
    for (Bomb b : BOMBS) {
      glare += Ease.impulse(t, b.land(), 0.05F, 0.25F);
    }
    // The cap at 0.4 matters because several bomb landings can overlap. veil subtracts 0.6 ×
    // glare, so at most 0.24 is taken off.
    return Math.min(0.4F, glare);
  }

  // == Risse ============================================================

  /** Winkel der Risse in Grad, um 180° gedreht. */
  private static final float[] CRACK_ANGLE = { -78F, -48F, -20F, 12F, 40F, 68F, 100F, -105F };
  /** Risslinien vom Schacht nach außen, je elf Punkte {x|z}. */
  public static final float[][][] CRACK = cracks();

  private static float[][][] cracks() {
    float[][][] lines = new float[CRACK_ANGLE.length][][];
    // The fixed seed gives the same crack pattern on every run. Each crack uses one draw for its
    // reach and eleven for its wiggle, in that order.
    Random chisel = new Random(3119L);
    for (int c = 0; c < CRACK_ANGLE.length; c++) {
      // Each crack reaches between 14 and 18 units, past the foot radius of 11.
      float reach = RADIUS + 3F + 4F * chisel.nextFloat(); // reicht über den Fuß hinaus
      int points = 11;
      float[][] line = new float[points][];
      double angle = Math.toRadians(180F + CRACK_ANGLE[c]);
      for (int l = 0; l < points; l++) {
        // Points are spaced evenly from 3 units out to the crack's reach, so the first point lies
        // just outside the shaft.
        float dist = Ease.mix(3F, reach, l / (float) (points - 1));
        double wiggle = angle + 0.14 * (chisel.nextFloat() * 2F - 1F) + 0.05 * Math.sin(l * 1.7 + c);
        line[l] = new float[] {
            CENTRE[0] + (float) Math.sin(wiggle) * dist,
            CENTRE[1] + (float) Math.cos(wiggle) * dist };
      }
      lines[c] = line;
    }
    return lines;
  }

  /** Fortschritt eines Risses; die Risse starten je 0,12 s versetzt. */
  public static float cracked(int crack, float t) {
    // The eight cracks start 0.12 s apart from 0.5 s and take 1.4 s each, so the last one finishes
    // at 2.74 s.
    float start = RUMBLE + 0.5F + 0.12F * crack;
    return Ease.outCubic(Ease.seg(t, start, start + 1.4F));
  }

  /** Glühen der Risse: beim Aufreißen und schwächer noch einmal beim Versinken. */
  public static float crackGlow(float t) {
    return Math.max(Ease.window(t, 0.5F, 0.9F, GROWN - 1F, GROWN + 0.6F),
        0.6F * Ease.window(t, SINK, SINK + 0.6F, 27F, 28.8F));
  }

  // == Bomben ===========================================================

  /** Eine Lavabombe: Start, Flugdauer, Landepunkt {s|f}, Scheitelüberhöhung und Seed. */
  public record Bomb(float launch, float flight, float s, float f, float peak, int seed) {
    public float land() {
      return launch + flight;
    }
  }

  public static final Bomb[] BOMBS = bombs();

  private static Bomb[] bombs() {
    List<Bomb> bombs = new ArrayList<>();
    // The fixed seed makes the bomb layout the same on every run; inserting or reordering any
    // nextFloat call shifts every later draw.
    Random random = new Random(1707L);
    float[] launches = new float[24];
    // Startzeiten: erste Salve, gestreute Mitte, Schlusssalve zum Höhepunkt
    for (int k = 0; k < launches.length; k++) {
      if (k < 6) {
        // First volley: six launches 0.12 s apart from ERUPT + 0.15, so the last one is at about
        // 9.75 s.
        launches[k] = ERUPT + 0.15F + 0.12F * k;
      } else if (k < 17) {
        // Middle group: eleven launches spread evenly from CLIMAX - 5.4 = 10.4 s over 4.8 s, each
        // with up to 0.2 s of jitter.
        launches[k] = CLIMAX - 5.4F + 4.8F * (k - 6) / 11F + 0.2F * random.nextFloat();
      } else {
        // Final volley: seven launches 0.1 s apart from CLIMAX - 0.2 = 15.6 s, ending at 16.2 s.
        launches[k] = CLIMAX - 0.2F + 0.1F * (k - 17);
      }
    }
    for (int k = 0; k < launches.length; k++) {
      float s;
      // The loop keeps rolling until a target passes the distance test, so every index k yields
      // exactly one bomb and BOMBS always holds 24 entries.
      do {
        double angle = Math.toRadians(180F + (random.nextFloat() * 2F - 1F) * 125F);
        float dist = 4.5F + RADIUS * random.nextFloat();
        s = CENTRE[0] + (float) Math.sin(angle) * dist;
        float f = CENTRE[1] + (float) Math.cos(angle) * dist;
        // Only the distance of the point from the origin is checked, not from CENTRE; with CENTRE
        // at {0|21} a target can still fall inside the cone, so the reject test and CENTRE must be
        // changed together.
        if (Math.hypot(s, f) < RADIUS) {
          continue;                             // zu nah am Ursprung: neu würfeln
        }
        // Capping the flight keeps every landing at least 0.3 s before TOOL_OUT. For the last
        // volley, launching at about 16.2 s, the cap is 18.2 - 0.3 - 16.2 = 1.7 s, so a roll above
        // 1.7 is shortened.
        float flight = Math.min(1.7F + 1.1F * random.nextFloat(),
            TOOL_OUT - 0.3F - launches[k]);        // Landung spätestens 0,3 s vor dem Werkzeug-Auswurf
        bombs.add(new Bomb(launches[k], flight, s, f,
            2.5F + 4F * random.nextFloat(), 977 * k + 31));
        break;
      } while (true);
    }
    // Bombs are sorted by launch time because the middle group gets jitter and can overlap the
    // groups beside it. Sound cues use the index after sorting.
    bombs.sort((a, b) -> Float.compare(a.launch(), b.launch()));
    return bombs.toArray(new Bomb[0]);
  }

  /** Ort {@code x|y|z|Fortschritt} einer Bombe, oder {@code null} außerhalb ihres Flugs. */
  public static float[] bomb(Bomb b, float t) {
    // The landing instant counts as outside the flight, so p stays below 1 and callers get null
    // from land() on.
    if (t < b.launch() || t >= b.land()) {
      return null;
    }
    float p = (t - b.launch()) / b.flight(); // Flugfortschritt 0…1
    float launch = 11.5F;                    // Abwurfhöhe über dem Krater
    // Landehöhe: Kegeloberfläche am Zielpunkt
    float rim = cone(b.s(), b.f()) + 0.3F;
    // The height is a straight line from the launch height to the landing height plus a parabola
    // 4p(1-p) that is zero at both ends. It adds the full lift at p = 0.5, so the midpoint reaches
    // exactly TALL + peak.
    float height = launch + (rim - launch) * p + 4F * ((TALL + b.peak()) - (launch + rim) / 2F) * p * (1F - p);
    return new float[] { Ease.mix(CENTRE[0], b.s(), p), height, Ease.mix(CENTRE[1], b.f(), p), p };
  }

  // == Lavaströme =======================================================

  /** Punkt {x|z} auf Lavastrom {@code i} bei Lauflänge {@code t} (0…1). */
  public static float[] river(int i, float t) {
    float along = Ease.mix(CRATER + 0.3F, RADIUS + RIVER_OUT, t);
    // Adding 180° turns the angles in RIVER_WAY around, matching the note on that field. The sine
    // term bends each river by up to ±7°.
    double angle = Math.toRadians(180F + RIVER_WAY[i] + 7F * Ease.sin(t * 7F + 1.7F * i));
    return new float[] {
        CENTRE[0] + (float) Math.sin(angle) * along,
        CENTRE[1] + (float) Math.cos(angle) * along };
  }

  /** Wie weit Lavastrom {@code i} geflossen ist, 0…1; die Ströme starten je 0,7 s versetzt. */
  public static float flowed(int i, float t) {
    // Rivers start 0.7 s apart. River 3 starts at 11.7 s and reaches its full length at 17.2 s.
    float start = RIVERS + 0.7F * i;
    float s = Ease.seg(t, start, start + 5.5F);
    // This is an ease-out: at half the time the river has already covered 75% of its length.
    return 1F - (1F - s) * (1F - s);
  }

  /** Hitze der Lavaströme, verglüht beim Abkühlen. */
  public static float riverHeat(float t) {
    return 1F - Ease.inOutSine(Ease.seg(t, COOL, SINK + 1.8F));
  }

  // == Werkzeug =========================================================

  public static float toolShown(float t) {
    // outBack with 1.4 overshoots, so the tool briefly shows at more than full size.
    return Ease.outBack(Ease.seg(t, TOOL_OUT - 0.1F, TOOL_OUT + 0.35F), 1.4F);
  }

  /**
   * {@code x|y|z|Größe|Deckkraft|Drehung|Fortschritt} des Werkzeugs.
   */
  public static float[] tool(float t) {
    // The flight path starts at TOOL_OUT and ends at HANDOVER on LANDING; the first and last times
    // must stay equal to these constants.
    float[] pos = KeyPath.at(TOOL_WAY, t);
    // rise runs from 0 to 1 between the ejection and the handover. It drives the spin, which slows
    // from 720° toward 0 at the handover.
    float rise = Ease.seg(t, TOOL_OUT, HANDOVER);
    float shrink = Ease.mix(TOOL_BIG, TOOL_SMALL, Ease.inOutSine(Ease.seg(t, TOOL_OUT + 0.3F, HANDOVER)));
    // The tool is fully faded 0.2 s before HANDOVER, while it is still shrinking.
    float fade = 1F - Ease.inOutSine(Ease.seg(t, TOOL_OUT + 0.6F, HANDOVER - 0.2F));
    float spin = 720F * (1F - Ease.outCubic(rise));
    return new float[] { pos[0], pos[1], pos[2], shrink, fade, spin, rise };
  }

  // == ArsenalShow-Knöpfe ===============================================

  @Override
  public float shake(float t) {
    float shake = 0.14F * Ease.window(t, RUMBLE, RUMBLE + 0.8F, SMOKE + 1.5F, GROWN + 0.4F)
        * (0.75F + 0.25F * Ease.sin(t * 23F))
        + 0.12F * Ease.window(t, GROW, GROW + 1F, 6F, GROWN)
        + Ease.impulse(t, ERUPT, 0.9F, 0.45F)
        + 0.08F * erupting(t);
    for (Bomb b : BOMBS) {
      shake += Ease.impulse(t, b.land(), 0.1F, 0.2F);             // Treffer schütteln
    }
    // The climax, ejection and sinking terms are added outside the bomb loop. Everything is then
    // clamped together to at most 1.
    return Math.min(1F, shake
        + Ease.impulse(t, CLIMAX, 0.7F, 0.4F)                     // Höhepunkt
        + Ease.impulse(t, TOOL_OUT, 0.35F, 0.3F)                  // Werkzeug-Auswurf
        + 0.12F * Ease.window(t, SINK, SINK + 0.6F, GONE - 1.8F, GONE - 1F));
  }

  @Override
  public float flash(float t) {
    // Blitze bei Ausbruch, Höhepunkt und Werkzeug-Auswurf
    return Math.max(Ease.flash(t, ERUPT, 0.25F, 0.6F),
        Math.max(Ease.flash(t, CLIMAX, 0.2F, 0.5F), Ease.flash(t, TOOL_OUT, 0.28F, 0.5F)));
  }

  /** Warmes Gelb. */
  @Override
  public int flashColor() {
    return 0xFFC878;
  }

  @Override
  public float veil(float t) {
    // The glare brightens only what night has darkened. Where glare reaches 0.4, 0.32 - 0.24
    // leaves a veil of 0.08 × night.
    return Math.max(0F, 0.32F * night(t) - 0.6F * glare(t) * night(t));
  }

  /** Dunkles Rot. */
  @Override
  public int veilColor() {
    return 0x2A0C06;
  }

  // == Das Klangbuch ====================================================

  /**
   * {@code at|sound|pitch|volume}, nach Zeit sortiert.
   */
  private static final Cue[] CUES = buildCues();

  @Override
  public Cue[] cues() {
    return CUES;
  }

  private static Cue[] buildCues() {
    List<Cue> cues = new ArrayList<>();
    // Rumpeln und Risse
    cues.add(Cue.at(RUMBLE + 0.05F, "ambient/weather/thunder1", 0.5F, 0.55F));
    cues.add(Cue.at(RUMBLE + 0.3F, "ambient/underwater/additions/earth_crack", 0.6F, 0.8F));
    cues.add(Cue.at(RUMBLE + 0.7F, "ambient/nether/basalt_deltas/long_debris1", 0.7F, 0.6F));
    cues.add(Cue.at(RUMBLE + 1.1F, "block/basalt/break1", 0.6F, 0.6F));
    String[] crack = { "block/basalt/break2", "block/deepslate/place1", "block/basalt/break3",
        "block/deepslate/place3", "block/basalt/break4", "block/deepslate/place5",
        "block/basalt/break5", "dig/stone2", "block/deepslate/place2", "dig/stone4" };
    for (int i = 0; i < crack.length; i++) {
      cues.add(Cue.at(RUMBLE + 1.6F + 0.5F * i, crack[i], 0.55F + 0.03F * i, 0.6F));
    }
    cues.add(Cue.at(GROW + 0.4F, "ambient/weather/thunder2", 0.5F, 0.4F));
    // Rauch und erste Lava
    cues.add(Cue.at(4.8F, "ambient/nether/basalt_deltas/long_debris2", 0.6F, 0.6F));
    cues.add(Cue.at(SMOKE, "liquid/lava", 0.7F, 0.6F));
    cues.add(Cue.at(SMOKE + 1.4F, "liquid/lavapop", 0.8F, 0.5F));
    cues.add(Cue.at(SMOKE + 2.6F, "liquid/lavapop", 0.7F, 0.6F));
    cues.add(Cue.at(ERUPT - 0.7F, "ambient/weather/thunder3", 0.55F, 0.45F));
    // Ausbruch
    cues.add(Cue.at(ERUPT, "random/explode2", 0.55F, 1.0F));
    cues.add(Cue.at(ERUPT + 0.02F, "mob/ghast/fireball4", 0.5F, 0.8F));
    cues.add(Cue.at(ERUPT + 0.1F, "ambient/nether/basalt_deltas/plode1", 0.6F, 0.9F));
    cues.add(Cue.at(ERUPT + 0.3F, "liquid/lava", 0.6F, 0.8F));
    for (int i = 0; i < 4; i++) {
      cues.add(Cue.at(10.5F + 1.6F * i, "liquid/lava", 0.65F + 0.05F * i, 0.6F));
      cues.add(Cue.at(11.2F + 1.6F * i, "fire/fire", 0.7F, 0.5F));
    }
    // Bomben: Abschuss, Einschlag, Zischen
    for (int i = 0; i < BOMBS.length; i++) {
      Bomb b = BOMBS[i];
      if (i % 2 == 0) {
        cues.add(Cue.at(b.launch(), "mob/ghast/fireball4", 0.8F + 0.05F * (i % 5), 0.35F));
      }
      // i % 4 cycles through explode1 to explode4.
      cues.add(Cue.at(b.launch() + b.flight(), "random/explode" + (1 + i % 4), 1.3F + 0.05F * (i % 4), 0.3F));
      if (i % 3 == 0) {
        cues.add(Cue.at(b.launch() + b.flight() + 0.1F, "random/fizz", 0.8F, 0.35F));
      }
    }
    // Lavaströme
    for (int i = 0; i < RIVER_WAY.length; i++) {
      cues.add(Cue.at(RIVERS + 0.7F * i, "liquid/lavapop", 0.6F + 0.1F * i, 0.5F));
    }
    // Höhepunkt
    cues.add(Cue.at(CLIMAX, "random/explode4", 0.5F, 1.0F));
    cues.add(Cue.at(CLIMAX + 0.05F, "ambient/weather/thunder2", 0.6F, 0.6F));
    cues.add(Cue.at(CLIMAX + 0.1F, "ambient/nether/basalt_deltas/plode2", 0.55F, 0.9F));
    // Beruhigung
    cues.add(Cue.at(CALM + 0.2F, "block/blastfurnace/blastfurnace1", 0.6F, 0.7F));
    cues.add(Cue.at(CALM + 0.6F, "block/beacon/power1", 0.8F, 0.6F));
    // Werkzeug-Auswurf und Flug
    cues.add(Cue.at(TOOL_OUT, "random/explode1", 0.8F, 0.7F));
    cues.add(Cue.at(TOOL_OUT + 0.02F, "item/trident/riptide1", 0.8F, 0.8F));
    cues.add(Cue.at(TOOL_OUT + 0.05F, "fire/ignite", 0.6F, 0.7F));
    cues.add(Cue.at(TOOL_OUT + 0.6F, "mob/phantom/swoop1", 1.2F, 0.5F));
    cues.add(Cue.at(TOOL_OUT + 1.9F, "random/fizz", 1.1F, 0.5F));
    cues.add(Cue.at(TOOL_OUT + 3.7F, "random/fizz", 1.4F, 0.6F));
    // Abkühlen und Versinken
    cues.add(Cue.at(HANDOVER + 0.5F, "note/bell", 1.2F, 0.35F));
    cues.add(Cue.at(COOL + 0.2F, "random/fizz", 0.7F, 0.6F));
    cues.add(Cue.at(SINK, "random/fizz", 0.6F, 0.5F));
    cues.add(Cue.at(SINK, "ambient/weather/thunder3", 0.5F, 0.45F));
    cues.add(Cue.at(SINK + 0.2F, "ambient/nether/basalt_deltas/long_debris1", 0.55F, 0.7F));
    for (int i = 0; i < 6; i++) {
      // 1 + i % 5 cycles through break1 to break5; i = 5 wraps back to break1.
      cues.add(Cue.at(SINK + 0.4F + 0.6F * i, "block/basalt/break" + (1 + i % 5), 0.5F + 0.03F * i, 0.5F));
    }
    // Ausklang
    cues.add(Cue.at(GONE - 1.2F, "block/beacon/deactivate", 0.7F, 0.35F));
    // The sort is needed because the bomb and loop cues are added out of time order; cues()
    // promises a list sorted by time.
    cues.sort((a, b) -> Float.compare(a.at(), b.at()));
    return cues.toArray(new Cue[0]);
  }
}
