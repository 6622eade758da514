/*
 * Stages a timed scene in which a golden tear opens above the stage and six swords, wood to
 * netherite, fly out of it to stand on a circle and plunge into the ground. Beams then unite them
 * back into the tear, a giant copy of the stage's tool drops in and cracks, and the tool bursts
 * out at its resting spot. The scene methods take the time in seconds and read their phase curves
 * from GodsJudgement, so events and draw stay in step. setUp must run before draw, since it fills
 * the sword stacks and the accent colour. events spawns particles and one-off bursts, while draw
 * paints the same moments each frame with beams, lights and items.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.GodsJudgement;
import de.alvera.preiswaechter.draw.arsenal.ToolMaterial;

import java.util.Random;

import net.minecraft.class_1799;

final class JudgementScene implements Summoning {
  /**
   * Serves as the accent until setUp replaces it, and stays the fixed colour of the tear, the
   * giant's light and the final blast.
   */
  private static final int GOLD = -10144;
  private static final float TIP_DOWN = 135.0F;
  private static final float TILT = 20.0F;
  /**
   * Index i here matches swords[i], the ids in setUp and GodsJudgement.COLOURS[i], so sword 0 is
   * wood and sword 5 is netherite.
   */
  private static final ToolMaterial[] MATERIALS = {
      ToolMaterial.WOOD, ToolMaterial.STONE, ToolMaterial.IRON,
      ToolMaterial.GOLD, ToolMaterial.DIAMOND, ToolMaterial.NETHERITE
  };
  private final class_1799[] swords = new class_1799[6];
  private int accent = GOLD;

  @Override
  public float ahead() {
    return 7.5F;
  }

  @Override
  public float headroom() {
    return 7.0F;
  }

  @Override
  public void setUp(ArsenalStage stage) {
    String[] ids = {
        "wooden_sword", "stone_sword", "iron_sword",
        "golden_sword", "diamond_sword", "netherite_sword"
    };
    for (int i = 0; i < swords.length; i++) {
      swords[i] = ArsenalStage.item("minecraft:" + ids[i]);
    }
    // OR-ing in 0xFF000000 sets the top eight bits, so the accent keeps them set whatever glow()
    // returns there.
    accent = stage.material.glow() | 0xFF000000;
  }

  @Override
  public float[] tool(ArsenalStage stage, float time) {
    // The tool hovers two sizes up and bobs by 0.15 with time; the fourth value, 1.8 sizes, is the
    // draw size that drawYours scales by its grow factor.
    float[] pos = stage.view(0, 2 * stage.size + 0.15F * Ease.sin(time * 2.3F), 0);
    return new float[] {pos[0], pos[1], pos[2], 1.8F * stage.size};
  }

  @Override
  public void events(ArsenalStage stage, float time, float delta) {
    float mul = ArsenalStage.quality();
    float[] tear = tearAt(stage);

    // A per-frame chance of delta*40*quality gives about 40 motes per second while the tear is
    // past 0.3; at 60 frames (delta about 0.0167) that is a 0.67 chance, and at most one spawns
    // per frame.
    if (GodsJudgement.tear(time) > 0.3F && stage.random.nextFloat() < delta * 40F * mul) {
      float[] pos = stage.view(tear[0] + stage.spread(0.8F) * stage.size,
          tear[1] + stage.spread(3.2F) * stage.size,
          tear[2]);
      ArsenalStage.Bit bit = stage.add(12, pos[0] + stage.camX, pos[1] + stage.camY,
          pos[2] + stage.camZ);
      bit.vx = stage.spread(1.2F);
      bit.vy = -0.6F - stage.random.nextFloat();
      bit.vz = stage.spread(1.2F);
      bit.look(1.6F + stage.random.nextFloat(), 0.22F, 0.06F,
          0xFFFFF4C0, 0xFFD860);
    }

    for (int i = 0; i < 6; i++) {
      // Each sword's burst at the tear comes 0.42 s after the one before, so sword 0 fires at 3.0
      // s and sword 5 at 5.1 s.
      if (Summoning.passed(stage, time, 3.0F + 0.42F * i)) {
        float[] pos = stage.view(tear[0], tear[1], tear[2]);
        stage.sparks(pos[0] + stage.camX, pos[1] + stage.camY, pos[2] + stage.camZ, 30, 4.0F, -1,
            GodsJudgement.COLOURS[i], 0.12F, 0.2F);
      }
      // The impact lands at the sword's spot on the circle, turned into world coordinates by
      // stage.x and stage.z.
      if (Summoning.passed(stage, time, GodsJudgement.plunge(i))) {
        float[] pos = swordTo(stage, i);
        double wx = stage.x(pos[0], pos[2]);
        double wz = stage.z(pos[0], pos[2]);
        int colour = GodsJudgement.COLOURS[i];
        stage.blast(wx, stage.midY + 0.4, wz, 0.32F, WorldQuads.mix(colour, -1, 0.5F, 1.0F),
            colour);
        stage.sparks(wx, stage.midY + 0.4, wz, 60, 6.0F, -1, colour, 0.14F, 0.5F);
        stage.shockwave(wx, stage.midY, wz, 4.5F, 0.5F, colour);
        stage.debris(wx, stage.midY, wz, 6, stage.ground, 4.0F, 0.5F, 0.3F);
      }
    }

    if (GodsJudgement.unite(time) > 0.3F && stage.random.nextFloat() < delta * 60F * mul) {
      int sword = stage.random.nextInt(6);
      float[] from = swordFloat(stage, sword, time);
      // The mote starts 1.2*1.2 sizes above the sword, the same point drawUnite's beams leave
      // from, so it rides along a beam into the tear.
      float[] at = stage.view(from[0], from[1] + 1.2F * 1.2F * stage.size, from[2]);
      float[] into = stage.view(tear[0], tear[1], tear[2]);
      ArsenalStage.Bit bit = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
      bit.towards(into[0] + stage.camX, into[1] + stage.camY, into[2] + stage.camZ, 26.0F);
      bit.drag = 1.5F;
      bit.look(1.2F, 0.3F, 0.15F, GodsJudgement.COLOURS[sword], -1);
    }

    float foot = GodsJudgement.giant(time);
    // This trail runs only from 12.6 to 13.0 s and, unlike the other streams, is not scaled by
    // quality.
    if (!Float.isNaN(foot) && time >= 12.6F && time < 13.0F
        && stage.random.nextFloat() < delta * 120F) {
      float[] pos = stage.view(stage.spread(0.5F),
          foot + 6.2999997F * stage.size,
          stage.spread(0.5F));
      ArsenalStage.Bit bit = stage.add(4, pos[0] + stage.camX, pos[1] + stage.camY,
          pos[2] + stage.camZ);
      bit.look(0.5F, 1.6F, 0.4F, GOLD, 0xFFFFFF);
    }

    if (Summoning.passed(stage, time, 11.6F)) {
      float[] pos = stage.view(tear[0], tear[1], tear[2]);
      stage.sparks(pos[0] + stage.camX, pos[1] + stage.camY, pos[2] + stage.camZ, 90, 7.0F, -1,
          GOLD, 0.16F, 0.1F);
    }

    // At 13.0 s, when drawGiant switches its flare over to the crack curve, the main impact hits
    // the stage centre with two rings: the wider one gold and the inner one in the accent.
    if (Summoning.passed(stage, time, 13.0F)) {
      stage.blast(stage.midX, stage.midY + 0.8, stage.midZ, 0.6F, -1, GOLD);
      stage.sparks(stage.midX, stage.midY + 1.0, stage.midZ, 220, 11.0F, -1, GOLD, 0.2F, 0.4F);
      stage.shockwave(stage.midX, stage.midY, stage.midZ, 16.0F, 1.0F, GOLD);
      stage.shockwave(stage.midX, stage.midY, stage.midZ, 9.0F, 0.7F, accent);
      stage.debris(stage.midX, stage.midY, stage.midZ, 30, stage.ground, 6.5F, 0.8F, 1.2F);
      stage.dust(stage.midX, stage.midY, stage.midZ, 18, 3.0F, 0xC0907860, 0x40605040);
    }

    if (Summoning.passed(stage, time, 14.4F)) {
      float[] pos = tool(stage, time);
      float reach = 2.52F * stage.size;
      // Shards start up to 2.52 sizes above or below the tool, get an upward kick of 2 on top of
      // half their vertical speed, and fall back under gravity -14.
      for (int i = 0; i < stage.many(90); i++) {
        float[] dir = stage.direction();
        float up = stage.spread(reach);
        ArsenalStage.Bit bit = stage.add(10, pos[0] + stage.camX + dir[0] * 0.4F,
            pos[1] + stage.camY + up, pos[2] + stage.camZ + dir[2] * 0.4F);
        bit.texture = ArsenalTextures.shard();
        float speed = 4.0F + stage.random.nextFloat() * 7.0F;
        bit.vx = dir[0] * speed;
        bit.vy = dir[1] * speed * 0.5F + 2.0F;
        bit.vz = dir[2] * speed;
        bit.gravity = -14.0F;
        bit.drag = 0.6F;
        bit.spin = stage.spread(10.0F);
        bit.look(1.4F + stage.random.nextFloat(), 0.35F, 0.25F, -1,
            stage.random.nextBoolean() ? GOLD : accent);
      }
      stage.sparks(pos[0] + stage.camX, pos[1] + stage.camY, pos[2] + stage.camZ, 120, 8.0F, -1,
          accent, 0.16F, 0.2F);
    }
  }

  @Override
  public void draw(ArsenalStage stage, float time) {
    drawCircles(stage, time);
    drawTear(stage, time);
    drawSwords(stage, time);
    drawUnite(stage, time);
    drawGiant(stage, time);
    drawYours(stage, time);
  }

  /**
   * The colour is passed as both ends with weight 0, leaving amount as the only input that changes
   * it.
   */
  private static int fade(int colour, float amount) {
    return WorldQuads.mix(colour, colour, 0.0F, amount);
  }

  // the six swords stand evenly spaced on a circle around the stage
  private static float[] swordTo(ArsenalStage stage, int index) {
    // The 2π/3 offset puts sword 0 at 120°: with size 1, x = cos 120°·3.3 = -1.65 and z = sin
    // 120°·3.3 ≈ 2.86, at height 3.0.
    double angle = index * 2 * Math.PI / 6 + 2.0943951023931953D;
    float distance = 3.3F * stage.size;
    return new float[] {
        (float) Math.cos(angle) * distance * 1.0F, 3.0F * stage.size,
        (float) Math.sin(angle) * distance * 1.0F
    };
  }

  @SuppressWarnings("SuspiciousNameCombination")
  private static float[] tearAt(ArsenalStage stage) {
    // drawTear rebuilds this same point from literals, so both places must change together.
    return new float[] {0, 4.0F * stage.size, 0.6F * stage.size};
  }

  private static float[] swordFloat(ArsenalStage stage, int index, float time) {
    // out is negative before launch; clamping keeps the sword at the tear, which matters because
    // events and drawUnite call this for all six swords.
    float flight = Math.max(0, GodsJudgement.out(index, time));
    float[] from = tearAt(stage);
    float[] to = swordTo(stage, index);
    float down = GodsJudgement.down(index, time);
    // The arc lifts the sword up to 1.2 sizes above the straight line between tear and slot, using
    // Ease.sin of flight·π.
    float arc = 1.2F * stage.size * Ease.sin(flight * (float) Math.PI);
    float[] pos = {
        Ease.mix(from[0], to[0], flight), Ease.mix(from[1], to[1], flight) + arc + 0.2F * Ease.sin(time * 1.8F + index) * (1 - down),
        Ease.mix(from[2], to[2], flight)
    };
    float size = 2.4F * stage.size;
    // As down goes from 0 to 1, the height blends to 0.6*2.4 sizes minus 0.5, which is 0.94 for
    // size 1.
    pos[1] = Ease.mix(pos[1], 0.6F * size - 0.5F, down);
    // sink then lowers every sword together by up to three sizes.
    pos[1] -= GodsJudgement.sink(time) * 3.0F * stage.size;
    return pos;
  }

  private static float turn(ArsenalStage stage, int index, float time) {
    // Once a sword starts down, its yaw freezes at facing+195 minus 0, 10 or 20 degrees by
    // index%3; sword 4, for example, rests at facing+185.
    if (GodsJudgement.down(index, time) > 0) {
      return stage.facing() + 195.0F - 10 * (index % 3);
    }
    // Before that, the spin starts at 3.0 s and speeds up: at 5.0 s spin is 2, adding 60·2 + 25·4
    // = 220 degrees, plus 60 per index so the swords keep apart.
    float spin = Math.max(0, time - 3.0F);
    return stage.facing() + 60.0F * spin + 25.0F * spin * spin + index * 60;
  }

  private void drawTear(ArsenalStage stage, float time) {
    float tear = GodsJudgement.tear(time);
    if (tear <= 0.01F) {
      return;
    }
    float[] centre = stage.view(0, 4.0F * stage.size, 0.6F * stage.size);
    // Reach reaches its full value once tear hits 0.625 (1/1.6), while width grows with tear
    // squared, so the slit opens tall first and widens later.
    float reach = 2.0F * stage.size * Ease.outCubic(Math.min(1, tear * 1.6F));
    float width = 0.6F * stage.size * tear * tear;

    for (int i = -4; i <= 4; i++) {
      // i/4.5 keeps k within ±0.89, so the end lights never shrink to width zero; d follows an
      // elliptical profile with a floor of 0.1.
      float along = (i / 4.5F) * reach;
      float k = along / reach;
      float d = width * (float) Math.sqrt(Math.max(0, 1 - k * k)) + 0.1F;
      stage.light(centre[0] + stage.up.x * along, centre[1] + stage.up.y * along,
          centre[2] + stage.up.z * along, d * 2.6F,
          ShowEffects.color(0.8F * tear, 1.0F, 0.97F, 0.85F));
    }
    stage.light(centre[0], centre[1], centre[2], reach * 2.2F, fade(GOLD, 0.4F * tear));

    int steps = 22;
    float[] edge = new float[steps * 3];
    for (int i = 0; i < steps; i++) {
      double angle = i * 2 * Math.PI / steps;
      // jag changes the rim's width by up to 35 percent with two moving ripples, while its height
      // stays at reach.
      float jag = 1.0F + 0.35F * Ease.sin((float) angle * 7.0F + time * 4.0F) * Ease.sin(
          (float) angle * 4.0F - time * 3.0F);
      float ox = (float) Math.cos(angle) * (width + 0.08F) * jag;
      float oy = (float) Math.sin(angle) * reach;
      edge[i * 3] = centre[0] + stage.right.x * ox + stage.up.x * oy;
      edge[i * 3 + 1] = centre[1] + stage.right.y * ox + stage.up.y * oy;
      edge[i * 3 + 2] = centre[2] + stage.right.z * ox + stage.up.z * oy;
    }
    for (int i = 0; i < steps; i++) {
      // Wrapping j to 0 joins the last rim point back to the first, closing the outline.
      int j = (i + 1) % steps;
      stage.beam(new float[] {edge[i * 3], edge[i * 3 + 1], edge[i * 3 + 2]},
          new float[] {edge[j * 3], edge[j * 3 + 1], edge[j * 3 + 2]}, 0.16F,
          fade(GOLD, 0.95F * tear));
    }

    for (int i = 0; i < 7; i++) {
      // Rays are spaced 0.8 sizes apart sideways and pulled back 0.4 sizes per step from the
      // middle, so for size 1 ray 0 ends at x = -2.4, z = 0.6 - 1.2 = -0.6.
      float drift = (i - 3) * 0.8F * stage.size;
      float[] end = stage.view(drift, 0.05F,
          0.6F * stage.size - Math.abs(i - 3) * 0.4F);
      float shimmer = 0.6F + 0.4F * Ease.sin(time * 5.0F + i * 1.7F);
      stage.beam(centre,
          end, 0.6F * stage.size, fade(GOLD, 0.18F * tear * shimmer));
    }
  }

  private void drawCircles(ArsenalStage stage, float time) {
    float total = GodsJudgement.circles(time);
    if (total <= 0.01F) {
      return;
    }
    float[] centre = stage.view(0, 0.04F, 0);
    float[] spread = {1.4F, 2.8F, 4.4F};
    for (int i = 0; i < spread.length; i++) {
      // Ring i grows over its own window from 0.8+0.3i to 2.0+0.3i s, so ring 2 starts at 1.1 s;
      // groundRing draws at 1.1 times the radius the runes sit on.
      float radius = spread[i] * stage.size * Ease.outCubic(
          Ease.seg(time, 0.8F + 0.3F * i, 2.0F + 0.3F * i));
      int ring = i == 0 ? accent : GOLD;
      // The 0.01*i lift keeps the three rings from lying in one plane.
      stage.groundRing(centre[0], centre[1] + 0.01F * i, centre[2], radius * 1.1F,
          fade(ring, 0.85F * total));
      // The rings hold 6, 10 and 14 runes; even rings turn at +0.3 rad/s and odd ones at -0.4, and
      // (j*5 + i*3) modulo the rune count varies the glyphs.
      int count = 6 + 4 * i;
      for (int j = 0; j < count; j++) {
        double angle = j * 2 * Math.PI / count
            + time * (i % 2 == 0 ? 0.3 : -0.4);
        float px = centre[0] + (float) Math.cos(angle) * radius;
        float pz = centre[2] + (float) Math.sin(angle) * radius;
        WorldQuads.ground(stage.glowing(ShowEffects.RUNES[(j * 5 + i * 3) % ShowEffects.RUNES.length]),
            px, centre[1] + 0.03F, pz, 0.32F, fade(ring, total));
      }
    }

    for (int i = 0; i < 6; i++) {
      // A landed sword gets a ring at its foot that widens from 0.9 toward 1.5 in the flash window
      // around its plunge time.
      if (GodsJudgement.down(i, time) >= 1) {
        float[] pos = swordTo(stage, i);
        float[] ground = stage.view(pos[0], 0.06F, pos[2]);
        float flash = Ease.window(time, GodsJudgement.plunge(i),
            GodsJudgement.plunge(i) + 0.1F, GodsJudgement.plunge(i) + 0.3F,
            GodsJudgement.plunge(i) + 1.5F);
        stage.groundRing(ground[0], ground[1], ground[2], 0.9F + 0.6F * flash,
            fade(GodsJudgement.COLOURS[i], (0.5F + 0.5F * flash) * total));
      }
    }
  }

  private void drawSwords(ArsenalStage stage, float time) {
    if (GodsJudgement.sink(time) >= 1) {
      return;
    }
    for (int i = 0; i < 6; i++) {
      float out = GodsJudgement.out(i, time);
      if (out < 0) {
        continue;
      }
      float[] pos = swordFloat(stage, i, time);
      float[] space = stage.view(pos[0], pos[1], pos[2]);
      // The sword grows from 0.3 of full size to full at out 0.7; at out 0.2 it is half of 2.4
      // sizes.
      float size = 1.2F * 2.0F * stage.size * Math.min(1.0F, 0.3F + out);
      stage.item(30 + i, swords[i], space[0], space[1], space[2], size, turn(stage, i, time),
          TILT, TIP_DOWN, ArsenalGlow.overlay(MATERIALS[i], 0.3F));

      int glow = GodsJudgement.COLOURS[i];
      boolean anchored = GodsJudgement.down(i, time) >= 1;
      // Landed swords glow dimmer, 0.3 against 0.45 while flying.
      stage.light(space[0], space[1], space[2], 1.1F * size,
          fade(glow, anchored ? 0.3F : 0.45F));
    }
  }

  private void drawUnite(ArsenalStage stage, float time) {
    float unite = GodsJudgement.unite(time);
    if (unite <= 0.01F) {
      return;
    }
    float[] focus = tearAt(stage);
    float[] heart = stage.view(focus[0], focus[1], focus[2]);
    for (int i = 0; i < 6; i++) {
      float[] pos = swordFloat(stage, i, time);
      float[] from = stage.view(pos[0], pos[1] + 1.2F * 1.2F * stage.size, pos[2]);
      float pulse = 0.7F + 0.3F * Ease.sin(time * 20.0F + i);
      stage.beam(from, heart, 0.16F, fade(GodsJudgement.COLOURS[i], 0.9F * unite * pulse));
      // A thin white core is laid over each coloured beam.
      stage.beam(from, heart, 0.05F, ShowEffects.color(0.9F * unite, 1, 1, 1));
    }
    // pull grows from 0.6 to 2.2 between 10.6 and 11.6 s, widening both lights at the heart.
    float pull = 0.6F + 1.6F * Ease.seg(time, 10.6F, 11.6F);
    stage.light(heart[0], heart[1], heart[2], pull * stage.size,
        ShowEffects.color(0.9F * unite, 1, 1, 1));
    stage.light(heart[0], heart[1], heart[2], pull * 2.0F * stage.size,
        fade(GOLD, 0.5F * unite));
  }

  private void drawGiant(ArsenalStage stage, float time) {
    float foot = GodsJudgement.giant(time);
    // A NaN foot from GodsJudgement.giant means the giant is not present at this time.
    if (Float.isNaN(foot)) {
      return;
    }
    float size = 4.2F * stage.size;
    float[] pos = stage.view(0, foot + size * 0.6F, 0);
    // outBack with 1.5 lets the giant overshoot its size briefly while it arrives between 11.6 and
    // 12.2 s.
    float arrive = Ease.outBack(Ease.seg(time, 11.6F, 12.200001F), 1.5F);
    // The flare holds at 0.75 until 13.0 s, then follows the crack curve from 0.5 upward.
    float flare = time < 13.0F ? 0.75F : 0.5F + 0.4F * GodsJudgement.cracks(
        time);
    stage.item(40, stage.tool, pos[0], pos[1], pos[2], size * arrive, stage.facing() + 10.0F,
        TILT, TIP_DOWN, ArsenalGlow.overlay(stage.material, flare));
    stage.light(pos[0], pos[1], pos[2], size * 0.9F, fade(GOLD, 0.4F));

    // A narrow beam from height 40 to the ground marks the drop from 12.4 to 13.3 s, apart from
    // the kneel pillar below.
    if (time >= 12.400001F && time < 13.3F) {
      float[] head = stage.view(0, 40, 0);
      float[] ground = stage.view(0, 0, 0);
      stage.beam(head, ground, 1.2F * stage.size, fade(GOLD, 0.35F));
      stage.beam(head, ground, 0.35F * stage.size, ShowEffects.color(0.8F, 1, 1, 1));
    }

    float kneel = GodsJudgement.pillar(time);
    if (kneel > 0.01F) {
      float[] head = stage.view(0, 40, 0);
      float[] ground = stage.view(0, 0, 0);
      stage.beam(head, ground, 3.0F * stage.size * kneel, fade(GOLD, 0.45F * kneel));
      stage.beam(head, ground, 1.0F * stage.size * kneel, fade(accent, 0.6F * kneel));
    }

    float cracks = GodsJudgement.cracks(time);
    if (cracks > 0) {
      // fixed seed so the cracks sit in the same place every frame
      Random crack = new Random(77);
      for (int i = 0; i < 11; i++) {
        float fanUp = (crack.nextFloat() - 0.5F) * size * 0.9F;
        float fanRight = (crack.nextFloat() - 0.5F) * size * 0.12F;
        // Cracks start within 0.9 sizes up and down and 0.12 sideways of the giant's centre, at
        // angles within ±81°, and their sideways part is cut to 0.4 of their length.
        float length = size * 0.22F * cracks * (0.6F + crack.nextFloat());
        double angle = ((crack.nextFloat() - 0.5F) * Math.PI * 0.9F);
        float[] from = {
            pos[0] + stage.right.x * fanRight + stage.up.x * fanUp,
            pos[1] + stage.right.y * fanRight + stage.up.y * fanUp,
            pos[2] + stage.right.z * fanRight + stage.up.z * fanUp
        };
        float outward = (float) Math.cos(angle) * length * 0.4F;
        float downward = (float) Math.sin(angle) * length;
        float[] to = {
            from[0] + stage.right.x * outward + stage.up.x * downward,
            from[1] + stage.right.y * outward + stage.up.y * downward,
            from[2] + stage.right.z * outward + stage.up.z * downward
        };
        stage.beam(from, to, 0.1F, ShowEffects.color(0.95F, 1, 1, 1));
      }
      stage.light(pos[0], pos[1], pos[2], size * (0.6F + 0.8F * cracks),
          ShowEffects.color(0.5F * cracks, 1, 1, 1));
    }
  }

  private void drawYours(ArsenalStage stage, float time) {
    // The tool shows only from 14.4 s, when events bursts the shards, until 15.2 s.
    if (time < 14.4F || time >= 15.2F) {
      return;
    }
    float[] pos = tool(stage, time);
    // The tool grows with an overshoot of 1.8 over its first 0.5 s and uses tilt 0 and -45 rather
    // than the swords' TILT and TIP_DOWN.
    float grow = Ease.outBack(Ease.seg(time, 14.4F, 14.9F), 1.8F);
    float yaw = stage.facing() + 30.0F * Ease.sin(time * 1.7F);
    stage.item(8, stage.tool, pos[0], pos[1], pos[2], pos[3] * grow, yaw, 0.0F, -45.0F,
        ArsenalGlow.overlay(stage.material, 0.7F));
    stage.light(pos[0], pos[1], pos[2], 2.4F * grow, fade(GOLD, 0.6F));
    stage.light(pos[0], pos[1], pos[2], 1.0F, ShowEffects.color(0.6F, 1, 1, 1));
    if (!stage.enchanted) {
      return;
    }
    for (int i = 0; i < 8; i++) {
      // If the stage is enchanted, eight runes at 45° steps circle the tool 1.2 sizes out, turning
      // at 1.7 rad/s.
      double angle = i * Math.PI / 4 + time * 1.7;
      float reach = 1.2F * stage.size;
      stage.glow(ShowEffects.RUNES[(i * 3 + 1) % ShowEffects.RUNES.length],
          pos[0] + (float) Math.cos(angle) * reach,
          pos[1] + 0.25F * Ease.sin(time * 3.0F + i),
          pos[2] + (float) Math.sin(angle) * reach, 0.2F, 0.0F,
          ShowEffects.color(0.9F, 0.8F, 0.55F, 1.0F));
    }
  }
}
