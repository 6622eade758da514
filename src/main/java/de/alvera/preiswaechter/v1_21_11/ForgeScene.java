/*
 * Plays a timed forging animation around the stage middle, driven by the time t in seconds. setUp
 * must run first: it builds a seeded ring of ground cells and picks the ore, raw item, anvil state
 * and colours for the stage material, and both events and draw read these fields. events spawns
 * particles, either once at fixed times or randomly each frame, while draw renders the layers
 * again every frame from t alone. Every height on the anvil comes from anvilFoot and anvilTop, and
 * tool() gives the rising tool's position to both the particle code and the tool drawing.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.ToolMaterial;
import de.alvera.preiswaechter.draw.arsenal.WorldForge;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2199;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4608;
import net.minecraft.class_765;

/**
 * The forging scene: the ground cracks and lifts around a lava pit, an anvil rises, ores circle
 * it, a hammer strikes the glowing metal and the finished tool rises up in a burst of light.
 *
 * The timing comes from {@link WorldForge}. The hammer is drawn from its pivot to its head.
 */
final class ForgeScene implements Summoning {
  /**
   * Hammer pivot offsets from the anvil top, scaled by stage.size: PIVOT_S along the view's first
   * axis and PIVOT_H upward. HAMMER_LENGTH is the distance from the pivot to the head. With size 1
   * and a swing of 0 degrees, the head sits at (5.8, top + 0.9).
   */
  private static final float PIVOT_S = 2.9f, PIVOT_H = 0.90f, HAMMER_LENGTH = 2.90f;

  /** One patch of uplifted ground, prepared so drawing stays allocation-free. */
  private record Cell(double x, double top, double z, class_2680 state, float distance, float height,
      float turn, boolean near) {}

  /**
   * Filled by setUp and read by events and ground(); clearing it at the start of setUp keeps a
   * repeated setUp from adding the cells twice.
   */
  private final List<Cell> cells = new ArrayList<>();
  /**
   * Defaults that stand until setUp replaces them with values for the stage material.
   */
  private class_2680 ore = class_2246.field_10212.method_9564();
  private class_2680 anvil = class_2246.field_10535.method_9564();
  private class_1799 raw = class_1799.field_8037;
  private final class_1799 hammer = new class_1799(class_1802.field_49814);
  /**
   * Packed colour chosen per material in setUp. Several calls drop its top byte with & 0xFFFFFF
   * before passing it on.
   */
  private int fire;
  /** Tint for the lava texture. */
  private float[] lava = {1f, 1f, 1f};

  @Override
  public float ahead() {
    return 7f;
  }

  @Override
  public float headroom() {
    return 14f;
  }

  @Override
  public void setUp(ArsenalStage stage) {
    cells.clear();
    // A fixed seed gives the same heights and turns on every setUp, so the ring looks the same for
    // the same ground.
    Random random = new Random(7);
    int originX = (int) Math.floor(stage.midX);
    int originZ = (int) Math.floor(stage.midZ);
    // ceil(2.6) = 3, so the loops scan a 7 by 7 grid of columns, and the distance test below trims
    // it to a disc.
    int radius = (int) Math.ceil(2.6f);
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        // The +0.5 puts each sample at the centre of its block column.
        double x = originX + dx + 0.5, z = originZ + dz + 0.5;
        float distance = (float) Math.hypot(x - stage.midX, z - stage.midZ);
        // With the middle at a column centre, (dx, dz) = (3, 0) lies 3 away and is skipped, while
        // (2, 1) lies about 2.24 away and is kept.
        if (distance > 2.6f) continue;
        // lastScanned() is read below, after groundAt has run for this same column, so these two
        // calls must stay in this order.
        double top = stage.groundAt(class_310.method_1551().field_1687, x, z);
        // Drops columns whose ground is more than 1.5 above or below midY, and the inner 0.7
        // radius where the pit opens.
        if (Math.abs(top - stage.midY) > 1.5 || distance < 0.7f) continue;
        // This is a dot product with the ahead direction. Cells more than 0.6 against that
        // direction are marked near, and ground() never lifts them.
        double ahead = (x - stage.midX) * stage.aheadX + (z - stage.midZ) * stage.aheadZ;
        // The random values give heights from 1.3 to 3.3 and turns from 40 to 130.
        cells.add(new Cell(x, top, z, stage.lastScanned(), distance, 1.3f + 2f * random.nextFloat(),
            40f + 90f * random.nextFloat(), ahead < -0.6));
      }
    }
    ToolMaterial material = stage.material;
    ore = ArsenalStage.block(material.ore(), class_2246.field_10212.method_9564());
    raw = ArsenalStage.item(material.raw());
    anvil = class_2246.field_10535.method_9564().method_11657(class_2199.field_9883, class_2350.field_11043);
    // Materials not listed here get the default colour.
    fire = switch (material) {
      case WOOD -> 0xFFFF9A30;
      case COPPER -> 0xFFFF8A50;
      case GOLD -> 0xFFFFC840;
      case DIAMOND -> 0xFF40E8FF;
      case NETHERITE -> 0xFFB040FF;
      default -> 0xFFFF7A20;
    };
    // Only diamond and netherite tint the lava; every other material gets 1, 1, 1.
    lava = switch (material) {
      case DIAMOND -> new float[] {0.45f, 0.95f, 1.0f};
      case NETHERITE -> new float[] {0.70f, 0.40f, 1.0f};
      default -> new float[] {1f, 1f, 1f};
    };
  }

  /** Size of the anvil block at the given time. */
  private static float anvilScale(ArsenalStage stage, float t) {
    return 2.2f * stage.size * WorldForge.anvilSize(t);
  }

  /**
   * The foot travels from -1.3 scale (sunk in the ground) to 0.25 as WorldForge.anvil goes from 0
   * to 1. Scale here uses the full size, not anvilSize. For example, with size 1 at full rise:
   * -2.86 + 3.11 = 0.25.
   */
  private static float anvilFoot(ArsenalStage stage, float t) {
    float scale = 2.2f * stage.size;
    return -scale * 1.3f + (scale * 1.3f + 0.25f) * WorldForge.anvil(t);
  }

  /**
   * The top is the foot plus the current block size. The tool, sparks, ores, shards, hammer and
   * forged items all rest on this height.
   */
  private static float anvilTop(ArsenalStage stage, float t) {
    return anvilFoot(stage, t) + anvilScale(stage, t);
  }

  @Override
  public float[] tool(ArsenalStage stage, float t) {
    // Capping t at 16.2 freezes the anvil part of the height, so after that only the rise term and
    // the bob move the tool. The fourth slot of the result is the tool's size.
    float seg = WorldForge.rise(t);
    float y = anvilTop(stage, Math.min(t, 16.2f)) + 0.5f + 1.3f * seg
        + 0.12f * Ease.sin(t * 2.4f);
    float[] p = stage.view(0, y, 0);
    return new float[] {p[0], p[1], p[2], 1.6f * stage.size};
  }

  @Override
  public void events(ArsenalStage stage, float t, float dt) {
    ToolMaterial material = stage.material;
    float anvil = anvilTop(stage, t);
    float[] tip = stage.view(0, anvil, 0);
    // Adding the camera position turns the view-space anvil top into world coordinates, the same
    // space as midX.
    double tx = tip[0] + stage.camX, ty = tip[1] + stage.camY, tz = tip[2] + stage.camZ;

    // One-off ground burst at 2.6 s, keyed to the time through Summoning.passed, like the other
    // fixed moments below.
    if (Summoning.passed(stage, t, 2.6f)) {
      stage.debris(stage.midX, stage.midY, stage.midZ, 16, stage.ground, 8f, 1f, 2.6f);
      stage.dust(stage.midX, stage.midY, stage.midZ, 16, 2.6f, 0xC0706050, 0x40403028);
      stage.shockwave(stage.midX, stage.midY, stage.midZ, 9f, 0.8f, fire);
    }
    if (Summoning.passed(stage, t, 5.9f)) {
      for (int i = 0; i < stage.many(26); i++) {
        ArsenalStage.Bit bit = stage.add(0, stage.midX + stage.spread(1.5f),
            stage.midY + 0.4, stage.midZ + stage.spread(1.5f));
        bit.vy = 4f + stage.random.nextFloat() * 5f;
        bit.vx = stage.spread(2f);
        bit.vz = stage.spread(2f);
        bit.gravity = -14f;
        bit.look(0.9f, 0.4f, 0.9f, 0xFFFFE080, fire & 0xFFFFFF);
      }
      stage.dust(stage.midX, stage.midY, stage.midZ, 10, 2f, 0xA0504040, 0x30302020);
    }

    /* Embers rise out of the pit. */
    float pit = WorldForge.pit(t);
    // At most one ember per frame. The chance is dt * 40 * quality, so at dt = 0.016 and quality 1
    // it is 0.64.
    if (pit > 0.2f && stage.random.nextFloat() < dt * 40f * ArsenalStage.quality()) {
      double angle = stage.random.nextFloat() * Math.PI * 2;
      // Taking the square root of a uniform number spreads the embers evenly over the disc's area
      // instead of bunching them at the centre.
      double reach = Math.sqrt(stage.random.nextFloat()) * 2.6f * pit;
      ArsenalStage.Bit bit = stage.add(3, stage.midX + Math.cos(angle) * reach,
          stage.midY + 0.1, stage.midZ + Math.sin(angle) * reach);
      bit.vy = 1.5f + stage.random.nextFloat() * 2.5f;
      bit.drag = 0.4f;
      bit.look(1.6f, 0.12f, 0.04f, 0xFFFFD080, fire);
    }

    /* Sparks drift up off the hot anvil. */
    if (WorldForge.anvil(t) > 0.6f && t < 16.2f && stage.random.nextFloat() < dt * 14f) {
      float spread = 0.45f * anvilScale(stage, t);
      ArsenalStage.Bit bit = stage.add(0, stage.x(stage.spread(spread), stage.spread(spread * 0.6f)),
          ty - 0.2, stage.z(stage.spread(spread), stage.spread(spread * 0.6f)));
      bit.gravity = -9f;
      bit.look(0.8f, 0.25f, 0.12f, 0xFFFFC060, fire & 0xFFFFFF);
    }

    /* The hammer head traces the visible arc; sparks come off the swinging tip. */
    if (WorldForge.hammer(t) > 0.3f && stage.random.nextFloat() < dt * 30f * ArsenalStage.quality()) {
      // Uses the same head() and view mapping as the hammer drawing, so the sparks follow the
      // visible head.
      float[] headXY = head(stage, t, anvilTop(stage, t));
      float[] p = stage.view(headXY[0], headXY[1], 0);
      ArsenalStage.Bit bit = stage.add(9, p[0] + stage.camX + stage.spread(0.9f),
          p[1] + stage.camY + stage.spread(0.9f), p[2] + stage.camZ + stage.spread(0.9f));
      bit.vy = 0.6f;
      bit.look(0.5f, 0.35f, 0.1f, 0xFFE8F4FF, 0x6090FF);
    }

    /* Each strike throws sparks, a shockwave, flashes and dust off the anvil. */
    for (int i = 0; i < WorldForge.STRIKES.length; i++) {
      if (!Summoning.passed(stage, t, WorldForge.STRIKES[i])) continue;
      stage.sparks(tx, ty + 0.2, tz, 170 + 40 * i, 9 + 2 * i, material.spark(), fire, 0.22f, 0.55f);
      stage.shockwave(stage.midX, stage.midY, stage.midZ, 11 + 3 * i, 0.7f, 0xFFFFF0D0);
      stage.add(5, tx, ty + 0.4, tz).look(0.45f, 0.5f, 7 + 2 * i, 0xFFFFFFFF, fire & 0xFFFFFF);
      stage.add(4, tx, ty + 0.5, tz).look(0.35f, 4f, 7f, 0xFFFFFFFF, fire & 0xFFFFFF);
      stage.dust(tx, ty - 0.5, tz, 8, 1.5f, 0x90504848, 0x20302828);
    }

    /* The forged tool shines and climbs. */
    if (Summoning.passed(stage, t, 13.5f)) {
      // A single burst at the tool's position once the tool starts rising.
      float[] p = tool(stage, t);
      stage.sparks(p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ, 40, 2f,
          0xFFFFFFFF, material.glow(), 0.12f, 0.1f);
    }
    // Each frame in this window, light bits start 2 to 5 away from the tool, with their vertical
    // offset squashed by 0.7, and are pulled in towards it.
    if (t >= 15.800001f && t < 16.7f) {
      float[] p = tool(stage, t);
      double px = p[0] + stage.camX, py = p[1] + stage.camY, pz = p[2] + stage.camZ;
      for (int i = 0; i < stage.many(8); i++) {
        float[] dir = stage.direction();
        float dist = 2f + stage.random.nextFloat() * 3f;
        ArsenalStage.Bit bit = stage.add(3, px + dir[0] * dist, py + dir[1] * dist * 0.7, pz + dir[2] * dist);
        bit.towards(px, py, pz, 60f);
        bit.drag = 2f;
        bit.look(0.8f, 0.18f, 0.06f, 0xFFFFFFFF, material.glow());
      }
    }

    /* The tool bursts with light: blast, sparks and a shockwave. */
    if (Summoning.passed(stage, t, 16.7f)) {
      float[] p = tool(stage, t);
      double px = p[0] + stage.camX, py = p[1] + stage.camY, pz = p[2] + stage.camZ;
      stage.blast(px, py, pz, 0.75f, 0xFFFFFFFF, material.glow());
      stage.sparks(px, py, pz, 140, 10f, 0xFFFFFFFF, material.glow(), 0.2f, 0.2f);
      stage.shockwave(stage.midX, stage.midY, stage.midZ, 14f, 0.8f, material.glow());
    }

    // Each cell's dust time is 17.8 + (2.6 - distance) * 0.08, so the outer cells crumble first:
    // distance 2.6 gives 17.8 and distance 0.7 gives 17.952.
    for (Cell cell : cells) {
      if (!Summoning.passed(stage, t, 17.8f + (2.6f - cell.distance) * 0.08f)) continue;
      stage.dust(cell.x, cell.top - 0.2, cell.z, 1, 0.3f, 0x80605048, 0x10302820);
    }
  }

  @Override
  public void draw(ArsenalStage stage, float t) {
    cracks(stage, t);
    pit(stage, t);
    ground(stage, t);
    anvil(stage, t);
    ores(stage, t);
    shards(stage, t);
    hammer(stage, t);
    forged(stage, t);
  }

  /** Glowing cracks radiating from the centre. */
  private void cracks(ArsenalStage stage, float t) {
    float amount = WorldForge.cracks(t);
    if (amount <= 0) return;
    ViewQuads quads = stage.glowing(ShowEffects.BEAM);
    float[] origin = stage.view(0, 0.05f, 0);
    Random random = new Random(19);
    for (int i = 0; i < 16; i++) {
      // The cracks are spread 22.5 degrees apart, each jittered by up to 0.35 rad.
      double angle = i * Math.PI * 2 / 16 + random.nextFloat() * 0.35;
      float length = (2.5f + random.nextFloat() * 3f) * amount * stage.size;
      float flicker = 0.7f + 0.3f * Ease.sin(t * 13f + i);
      float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
      float start = 0.6f;
      // The centre sits start + length/2 along the ray and the first axis is length/2 along it, so
      // the strip runs outward from 0.6. The second axis is a perpendicular of 0.11.
      quads.plane(origin[0] + cos * (start + length / 2), origin[1],
          origin[2] + sin * (start + length / 2),
          cos * length / 2, 0, sin * length / 2,
          sin * 0.11f, 0, -cos * 0.11f,
          WorldQuads.mix(fire, fire, 0f, 0.9f * flicker), 15728880);
    }
    stage.light(origin[0], origin[1] + 0.3f, origin[2], 2.5f * amount, WorldQuads.mix(fire, fire, 0f, 0.35f * amount));
  }

  private void pit(ArsenalStage stage, float t) {
    float grow = WorldForge.pit(t);
    if (grow <= 0.01f) return;
    float[] origin = stage.view(0, 0, 0);
    /* A dark mouth with lava inside. */
    float half = 3.1200001f * Math.min(1f, grow);
    stage.shaded(ShowEffects.SOFT).plane(origin[0], origin[1] + 0.02f, origin[2], half, 0, 0, 0, 0, -half,
        ShowEffects.color(0.9f, 0.06f, 0.03f, 0.02f), 15728880);
    // Cycles through 20 animation frames at 10 per second. For example, t = 2.35 gives frame 3,
    // which uses v from 0.15 to 0.2 on the texture.
    int layer = (int) (t * 10) % 20;
    float molten = 2.21f * grow;
    // Lifted 0.015 above the dark mouth so the two planes do not overlap.
    stage.shaded(ArsenalTextures.LAVA).plane(origin[0], origin[1] + 0.035f, origin[2], molten, 0, 0, 0, 0, -molten,
        0, layer / 20f, 1, (layer + 1) / 20f,
        ShowEffects.color(1, lava[0], lava[1], lava[2]), 15728880);
    stage.light(origin[0], origin[1] + 0.8f, origin[2], 4.5f * grow, WorldQuads.mix(fire, fire, 0f, 0.45f * Math.min(1f, grow)));
  }

  private void ground(ArsenalStage stage, float t) {
    int bright = class_765.method_23687(10, 15);
    for (Cell cell : cells) {
      // Near cells get 0 and are skipped by the threshold below.
      float amount = cell.near ? 0f : WorldForge.lift(cell.distance, t);
      if (amount <= 0.005f) continue;
      float wobble = 0.15f * Ease.sin(t * 1.7f + cell.turn);
      // Starts half a block under the surface and climbs by the cell's height times the lift
      // amount.
      float y = (float) (cell.top - 0.5) + amount * (cell.height + wobble);
      /* Rocks spread outwards and turn as they rise. */
      double widen = 1 + 0.9 * amount;
      float[] p = stage.view(stage.midX + (cell.x - stage.midX) * widen, y,
          stage.midZ + (cell.z - stage.midZ) * widen);
      stage.block(cell.state, p[0], p[1], p[2], 0.97f, amount * cell.turn,
          amount * cell.turn * 0.6f, 0, bright);
    }
  }

  private void anvil(ArsenalStage stage, float t) {
    float rise = WorldForge.anvil(t);
    float scale = anvilScale(stage, t);
    if (rise <= 0 || scale <= 0.02f) return;
    // The block is placed by its centre, half the scale above the foot.
    float[] origin = stage.view(0, anvilFoot(stage, t) + scale / 2f, 0);
    float yaw = stage.facing() + 35f;
    float hot = 0.06f + 0.5f * WorldForge.heat(t);

    stage.block(anvil, origin[0], origin[1], origin[2], scale, yaw, 0, 0,
        class_765.method_23687(13, 15), HeatOverlay.at(hot));
    /* Four animated lava strips on the anvil's sides. */
    if (t < 16.2f && rise > 0.4f) {
      int layer = (int) (t * 14) % 20;
      ViewQuads quads = stage.glowing(ArsenalTextures.LAVA);
      double yaw2 = Math.toRadians(stage.facing() + 35f);
      float sin = (float) Math.sin(yaw2), cos = (float) Math.cos(yaw2);
      for (int side = -1; side <= 1; side += 2) {
        for (int end = 0; end < 2; end++) {
          float across = (end == 0 ? -0.25f : 0.20f) * scale;
          float along = side * 0.34f * scale;
          float ox = origin[0] + sin * along + cos * across;
          float oz = origin[2] + cos * along - sin * across;
          float height = scale * 0.48f;
          quads.plane(ox, origin[1] + scale * 0.2f - height / 2, oz,
              cos * 0.09f * scale, 0, -sin * 0.09f * scale, 0, height, 0, 0,
              layer / 20f, 0.25f, (layer + 1) / 20f,
              ShowEffects.color(1, lava[0], lava[1], lava[2]), 15728880);
        }
      }
    }
    float heat = WorldForge.heat(t);
    float[] top = stage.view(0, anvilTop(stage, t), 0);
    stage.light(top[0], top[1] + 0.2f, top[2], 2f + 2.5f * heat, WorldQuads.mix(fire, fire, 0f, 0.25f + 0.4f * heat));
  }

  private void ores(ArsenalStage stage, float t) {
    float amount = WorldForge.orbit(t);
    if (amount <= 0.01f) return;
    // The anvil height is capped at 16.2, like tool(), so the orbit stays with the tool's base.
    float[] core = stage.view(0, anvilTop(stage, Math.min(t, 16.2f)), 0);
    boolean striking = WorldForge.hammer(t) > 0.5f;
    for (int i = 0; i < 8; i++) {
      double angle = i * Math.PI * 2 / 8 + t * 0.9;
      // Eight ores are evenly spaced and orbit at 0.9 rad/s; the radius wobbles by ±0.4 and is
      // scaled by amount.
      float radius = (2.7f + 0.4f * Ease.sin(t * 2f + i)) * amount * stage.size + 0.3f;
      float height = 0.6f + 1.6f * (0.5f + 0.5f * Ease.sin(i * 1.7f + t * 1.3f));
      float[] p = {core[0] + (float) (Math.cos(angle) * radius), core[1] + height,
          core[2] + (float) (Math.sin(angle) * radius)};
      // The ores reach full size once amount reaches 2/3.
      stage.block(ore, p[0], p[1], p[2], 0.7f * stage.size * Math.min(1, amount * 1.5f),
          t * 50 + i * 40, t * 35 + i * 20, 0, class_765.method_23687(12, 15));
      if (striking) {
        float hot = 0.5f + 0.5f * Ease.sin(t * 30f + i * 2);
        // While the hammer is more than half in, each ore beams into the anvil top.
        stage.beam(p, core, 0.06f, WorldQuads.mix(fire, fire, 0f, 0.5f * hot));
      }
    }
  }

  private void shards(ArsenalStage stage, float t) {
    if (t < 6.2f || t > 8f) return;
    float[] core = stage.view(0, anvilTop(stage, t) + 0.3f, 0);
    // Reseeding with 23 each frame gives every shard the same start offset on every frame.
    Random random = new Random(23);
    for (int s = 0; s < 40; s++) {
      float x = random.nextFloat() * 2f - 1f, y = random.nextFloat() * 0.8f + 0.1f, z = random.nextFloat() * 2f - 1f;
      float u = WorldForge.shard(s, t);
      // A negative u means this shard has not started yet.
      if (u < 0f) continue;
      /* Each shard swirls around the anvil while it flies in from outside. */
      float shrink = u, swirl = 2.5f * u;
      float cos = (float) Math.cos(swirl), sin = (float) Math.sin(swirl);
      float sx = x * cos - z * sin, sz = x * sin + z * cos;
      // The shard flies in from 7 away at u = 0 and reaches the core at u = 1, turning by 2.5 * u
      // rad on the way.
      float fling = 7f * (1f - shrink);
      // Clamping the length at 0.1 keeps the division stable for offsets near the axis.
      float len = (float) Math.max(0.1, Math.hypot(sx, sz));
      float px = core[0] + sx / len * fling, py = core[1] + y * fling * 0.6f, pz = core[2] + sz / len * fling;
      stage.glow(ShowEffects.GLITTER[s % ShowEffects.GLITTER.length], px, py, pz,
          0.22f, t * 9 + s, stage.material.light());
    }
  }

  /** Position of the hammer head, given the anvil top. */
  private static float[] head(ArsenalStage stage, float t, float anvil) {
    // A swing of 90 degrees puts the head straight above the pivot, at PIVOT_H + HAMMER_LENGTH
    // above the anvil top.
    double angle = Math.toRadians(WorldForge.swing(t));
    float reach = HAMMER_LENGTH * stage.size;
    return new float[] {PIVOT_S * stage.size + reach * (float) Math.cos(angle),
        anvil + PIVOT_H * stage.size + reach * (float) Math.sin(angle)};
  }

  private void hammer(ArsenalStage stage, float t) {
    float amount = WorldForge.hammer(t);
    if (amount <= 0.01f) return;
    float anvil = anvilTop(stage, t);
    float[] pivot = {PIVOT_S * stage.size, anvil + PIVOT_H * stage.size};
    float[] head = head(stage, t, anvil);
    float swing = WorldForge.swing(t);

    // The drawn length grows with amount as the hammer appears.
    float length = 4.4f * stage.size * amount;
    /* The hammer item is drawn centred between pivot and head. */
    float[] centre = stage.view((pivot[0] + head[0]) / 2, (pivot[1] + head[1]) / 2, 0);
    stage.item(2, hammer, centre[0], centre[1], centre[2], length, stage.facing(), 0, swing - 45f,
        class_4608.field_21444);
    /* Lights along the handle, from the pivot to the head. */
    float[] hs = stage.view(head[0], head[1], 0);
    float[] ps = stage.view(pivot[0], pivot[1], 0);
    float flicker = 0.75f + 0.25f * Ease.sin(t * 9f);
    // Five lights from the pivot (u = 0) to the head (u = 1), growing in radius from 0.9 to 1.4.
    for (int i = 0; i <= 4; i++) {
      float u = i / 4f;
      stage.light(ps[0] + (hs[0] - ps[0]) * u, ps[1] + (hs[1] - ps[1]) * u, ps[2] + (hs[2] - ps[2]) * u,
          0.9f + 0.5f * u, ShowEffects.color(0.30f * amount * flicker, 0.55f, 0.80f, 1f));
    }
    stage.light(hs[0], hs[1], hs[2], 2.6f, ShowEffects.color(0.55f * amount * flicker, 0.7f, 0.9f, 1f));

    /* Small arcs crackle around the hammer head. */
    if (amount > 0.5f) {
      // The seed changes 14 times a second, so the arcs hold still between jumps instead of
      // changing every frame.
      Random flash = new Random((long) (t * 14f));
      for (int i = 0; i < 3; i++) {
        float[] tip = {hs[0] + (flash.nextFloat() - 0.5f) * 2.2f, hs[1] + (flash.nextFloat() - 0.5f) * 2.2f,
            hs[2] + (flash.nextFloat() - 0.5f) * 2.2f};
        stage.lightning(hs, tip, flash.nextLong(), 0.05f, ShowEffects.color(0.9f, 0.85f, 0.93f, 1f),
            ShowEffects.color(0.3f, 0.4f, 0.6f, 1f));
      }
    }

    /* At each strike, lightning falls from the sky onto the hammer head. */
    for (int k = 0; k < WorldForge.STRIKES.length; k++) {
      float arc = WorldForge.STRIKES[k];
      // Each strike's lightning lasts from 0.05 s before to 0.2 s after its time.
      if (t < arc - 0.05f || t >= arc + 0.2f) continue;
      float brightness = 0.6f + 0.4f * Ease.sin(t * 80f);
      // Every strike k starts from a different point in the sky, 24 above the anvil top.
      float[] sky = stage.view(-3 + 2 * k, anvil + 24f, 3 - k);
      stage.lightning(sky, hs, 31L * k + (long) (t * 25), 0.18f, ShowEffects.color(brightness, 0.95f, 0.97f, 1f),
          WorldQuads.mix(stage.material.glow(), stage.material.glow(), 0f, 0.45f * brightness));
      /* The flash at the tip. */
      stage.light(hs[0], hs[1], hs[2], 5f, ShowEffects.color(0.7f * brightness, 1f, 0.97f, 0.9f));
    }
  }

  private void forged(ArsenalStage stage, float t) {
    // Nothing is drawn once the spin that ends at 17.1 is over.
    if (t >= 17.1f) return;
    float[] anvil = stage.view(0, anvilTop(stage, Math.min(t, 16.2f)) + 0.06f, 0);
    int glow = HeatOverlay.at(0.35f + 0.65f * WorldForge.heat(t));
    int phase = WorldForge.forged(t);
    if (t < 13.5f) {
      /* The raw material, then the tool, lying on the anvil. */
      if (phase == 1 || phase == 2) {
        float size = (phase == 1 ? 1.6f : 0.9f) * stage.size;
        stage.item(3, raw, anvil[0], anvil[1] + 0.25f * size, anvil[2], size, stage.facing(), 25, 0, glow);
      }
      if (phase >= 2) {
        float size = (phase == 2 ? 1.5f : 2f) * stage.size;
        stage.item(4, stage.tool, anvil[0], anvil[1] + 0.3f * size, anvil[2], size, stage.facing(), 25, -45, glow);
      }
      return;
    }
    float[] p = tool(stage, t);
    /* The rising tool changes its tint and spins up before the burst. */
    float colour = WorldForge.colour(t);
    // Three colour bands: below 0.5, below 1.5, and anything higher. The light colour below
    // follows the same bands.
    int tint = colour < 0.5f ? HeatOverlay.at(0.95f) : colour < 1.5f ? HeatOverlay.charge(0.95f) : HeatOverlay.gold(1f);
    float spin = Ease.seg(t, 16.2f, 17.1f);
    // The spin eases in quadratically over 16.2 to 17.1 s and adds up to 900 degrees, which is two
    // and a half extra turns.
    float yaw = stage.facing() + 30f * Ease.sin((t - 13.5f) * 1.4f) + 900f * spin * spin;
    stage.item(5, stage.tool, p[0], p[1], p[2], p[3], yaw, 0, -45f, tint);
    int light = colour < 0.5f ? 0xFFFF5020 : colour < 1.5f ? 0xFF4080FF : 0xFFFFFFFF;
    stage.light(p[0], p[1], p[2], 2.2f + 0.4f * Ease.sin(t * 6f), WorldQuads.mix(light, light, 0f, 0.5f));
    if (!stage.enchanted) return;
    // Eight runes, 45 degrees apart, circle the tool at 1.6 rad/s; the index i * 7 + 3 picks
    // varied runes.
    for (int i = 0; i < 8; i++) {
      double angle = i * Math.PI / 4 + t * 1.6;
      float radius = 1.3f * stage.size;
      stage.glow(ShowEffects.RUNES[(i * 7 + 3) % ShowEffects.RUNES.length],
          p[0] + (float) Math.cos(angle) * radius, p[1] + 0.3f * Ease.sin(t * 3f + i),
          p[2] + (float) Math.sin(angle) * radius, 0.22f, 0, ShowEffects.color(0.9f, 0.8f, 0.55f, 1f));
    }
  }
}
