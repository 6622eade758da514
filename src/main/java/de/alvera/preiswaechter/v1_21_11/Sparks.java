package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Camera facing particle drawing shared by the skill effects: streaks, squares and glows,
 * all derived from a seed and an age instead of stored particle state.
 * <p>
 * Every draw is scaled by the strength set in {@link #frame}. A covering pass draws
 * textured quads that sample one white texel instead of plain coloured triangles.
 */
final class Sparks {
  /** One pixel in block units. */
  static final float PX = 1f / 16f;

  // the eye position and the down direction for this frame, in the pose's space
  private static final Vector3f EYE = new Vector3f();
  private static final Vector3f DOWN = new Vector3f(0, 1, 0);

  // inverse of the pose matrix, for positions
  private static final Matrix4f UNDO = new Matrix4f();

  /** Inverse of the pose's rotation, for directions. */
  private static final Matrix3f TURN = new Matrix3f();

  /** Streaks are cut to their width and drawn without fading tails. */
  private static boolean heads;

  /** Overall strength, multiplied into every alpha. */
  private static float shown = 1f;

  /** Covering passes draw textured quads that sample one white texel. */
  private static boolean covering;
  private static float whiteU, whiteV;

  /** Drawing in a flat, screen space pose instead of the world. */
  private static boolean flat;

  /** The colour dark streaks burn down to. */
  private static final int ASH = 0x3A3634;

  private Sparks() {
  }

  /** Reads the eye position and down direction out of the pose. */
  static void frame(class_4587.class_4665 e, boolean heads, float shown) {
    // Both matrices take the inverse of the full pose. TURN keeps only its 3x3 part, so
    // translation does not reach directions.
    UNDO.set(e.method_23761()).invert();
    TURN.set(e.method_23761()).invert();
    if (flat) {
      // A flat pose is seen from far along +z, with y pointing down.
      UNDO.transformPosition(0, 0, 10_000f, EYE);
      TURN.transform(0, 1, 0, DOWN);
    } else {
      UNDO.transformPosition(0, 0, 0, EYE);
      TURN.transform(0, -1, 0, DOWN);
    }
    // A degenerate pose could leave a zero down vector, and normalizing that gives NaN.
    if (DOWN.lengthSquared() < 1e-12f) {
      DOWN.set(0, 1, 0);
    }
    DOWN.normalize();
    Sparks.heads = heads;
    Sparks.shown = Math.max(0, Math.min(1, shown));
    // Each frame resets covering, so frameCovering must set it after calling frame.
    Sparks.covering = false;
  }

  /** Like {@link #frame}, but draws textured quads sampling the white texel at whiteU, whiteV. */
  static void frameCovering(class_4587.class_4665 e, float shown, float whiteU, float whiteV) {
    frame(e, false, shown);
    Sparks.covering = true;
    Sparks.whiteU = whiteU;
    Sparks.whiteV = whiteV;
  }

  /** Switches between a flat, screen space pose and the world. */
  static void flat(boolean on) {
    flat = on;
  }

  static boolean flat() {
    return flat;
  }

  /** The down direction of the current frame. */
  static Vector3f down() {
    return DOWN;
  }

  /**
   * Streaks born continuously from a point. age is the time since the stream started, rate the
   * streaks per second, life how long one lasts, speed its launch speed, spread how far the
   * direction is blended towards a random one, and density the fraction of streaks kept.
   */
  static void spray(class_4588 buffer, class_4587.class_4665 e, float ox, float oy, float oz, float dx, float dy, float dz, float age, int stream, float rate, float life, float speed, float spread, float gravity, float size, int color, float density, boolean palette) {
    spray(buffer, e, ox, oy, oz, dx, dy, dz, age, stream, rate, life, speed, spread, gravity, size, color, density, palette, false);
  }

  static void spray(class_4588 buffer, class_4587.class_4665 e, float ox, float oy, float oz, float dx, float dy, float dz, float age, int stream, float rate, float life, float speed, float spread, float gravity, float size, int color, float density, boolean palette, boolean dark) {
    if (density <= 0.01f || rate <= 0f || life <= 0f) {
      return;
    }
    // One slot more than rate times the longest life, 1.2 times life, so the oldest streak still
    // alive is always visited. With rate 20 and life 0.5, that is 13 slots.
    int live = (int) Math.ceil(1.2f * rate * life) + 1;
    // Slot of the newest birth. Slots step back from it, so a streak keeps its id and path from
    // frame to frame.
    long newest = (long) Math.floor(age * rate);
    for (int i = 0; i < live; i++) {
      long born = newest - i;
      // The id wraps once born passes the int range. Only the hash sees it, so wrapped ids still
      // give steady values.
      int id = (int) born;
      // Density culls whole slots by hash, so the streaks that are kept stay the same from frame
      // to frame and do not flicker.
      if (hash(id, stream) > density) {
        continue;
      }
      // Birth time jittered within its slot so the stream does not pulse.
      float since = age - ((float) born + hash(id, stream + 1)) / rate;
      // Each streak lives between 0.7 and 1.2 times life.
      float my = life * (0.7f + 0.5f * hash(id, stream + 2));
      if (since < 0f || since >= my) {
        continue;
      }
      one(buffer, e, ox, oy, oz, dx, dy, dz, id, stream, since, my, speed, spread, gravity, size, color, palette, dark);
    }
  }

  /**
   * A one shot burst of count streaks, all born within the first tenth of a second.
   */
  static void puff(class_4588 buffer, class_4587.class_4665 e, float ox, float oy, float oz, float dx, float dy, float dz, float age, int stream, int count, float life, float speed, float spread, float gravity, float size, int color) {
    // 1.3 times life covers the longest streak, which lives 1.2 times life, plus up to 0.1 s of
    // birth delay.
    if (age < 0f || age > life * 1.3f) {
      return;
    }
    for (int i = 0; i < count; i++) {
      // Born here is the streak's own age, which is the burst's age less a delay of up to 0.1 s.
      float born = age - 0.1f * hash(i, stream + 5);
      float my = life * (0.7f + 0.5f * hash(i, stream + 2));
      if (born < 0f || born >= my) {
        continue;
      }
      one(buffer, e, ox, oy, oz, dx, dy, dz, i, stream, born, my, speed, spread, gravity, size, color, false);
    }
  }

  /**
   * One streak, derived entirely from its id, stream and age: launched along the aim blended
   * towards a random direction, slowed by drag and pulled down by gravity, drawn from where it
   * was a moment ago to where it is now.
   */
  static void one(class_4588 buffer, class_4587.class_4665 e, float ox, float oy, float oz, float dx, float dy, float dz, int id, int stream, float age, float my, float speed, float spread, float gravity, float size, int color, boolean palette) {
    one(buffer, e, ox, oy, oz, dx, dy, dz, id, stream, age, my, speed, spread, gravity, size, color, palette, false);
  }

  static void one(class_4588 buffer, class_4587.class_4665 e, float ox, float oy, float oz, float dx, float dy, float dz, int id, int stream, float age, float my, float speed, float spread, float gravity, float size, int color, boolean palette, boolean dark) {
    // Uniform random direction on the sphere: an even angle around, and an even height y in [-1,
    // 1].
    float a = 6.2831855f * hash(id, stream + 3);
    float y = 1f - 2f * hash(id, stream + 4);
    float ring = (float) Math.sqrt(Math.max(0, 1f - y * y));
    float sx = ring * class_3532.method_15362(a), sy = y, sz = ring * class_3532.method_15374(a);
    float jx = dx * (1f - spread) + sx * spread;
    float jy = dy * (1f - spread) + sy * spread;
    float jz = dz * (1f - spread) + sz * spread;
    float length = (float) Math.sqrt(jx * jx + jy * jy + jz * jz);
    // The aim and the random direction nearly cancelled, so the random one is used unblended.
    if (length < 1e-5f) {
      jx = sx;
      jy = sy;
      jz = sz;
      length = 1f;
    }
    // Dividing by length makes the launch speed independent of the blend. The speed is 0.55 to
    // 1.15 times speed.
    float my2 = speed * (0.55f + 0.6f * hash(id, stream + 6)) / length;
    float vx = jx * my2, vy = jy * my2, vz = jz * my2;
    float f = age / my;
    // The tail is where the streak was 0.075 s ago, clamped to the launch point at birth.
    float past = Math.max(0, age - 0.075f);
    // Drag slows the throw while gravity keeps pulling along down.
    float nx = ox + travel(vx, age, my) + DOWN.x * 0.5f * gravity * age * age;
    float ny = oy + travel(vy, age, my) + DOWN.y * 0.5f * gravity * age * age;
    float nz = oz + travel(vz, age, my) + DOWN.z * 0.5f * gravity * age * age;
    float mx = ox + travel(vx, past, my) + DOWN.x * 0.5f * gravity * past * past;
    float my3 = oy + travel(vy, past, my) + DOWN.y * 0.5f * gravity * past * past;
    float mz = oz + travel(vz, past, my) + DOWN.z * 0.5f * gravity * past * past;
    // Dark streaks stay their colour until 40% of life and then burn to ash. Others start white
    // and reach their colour by 30% of life.
    int hot = dark ? mix(color, ASH, smooth((f - 0.40f) / 0.60f)) : mix(0xFFFFFF, color, smooth(f / 0.30f));
    float bright = (float) Math.pow(1f - f, 0.8f) * (0.9f + 0.1f * hash(id, stream + 8));
    float span = size * PX * (1f - 0.4f * f);
    streak(buffer, e, mx, my3, mz, nx, ny, nz, span, hot, bright);
    // Some of the streaks split into three small sparks midway through their life.
    if (palette && f > 0.50f && f < 0.64f && hash(id, stream + 7) < 0.45f) {
      float s = 1.3f * PX;
      for (int i = 0; i < 3; i++) {
        float a2 = 6.2831855f * (hash(id, stream + 9 + i) + i / 3f), y2 = 1f - 2f * hash(id, stream + 12 + i);
        float ring2 = (float) Math.sqrt(Math.max(0, 1f - y2 * y2));
        streak(buffer, e, nx, ny, nz, nx + ring2 * class_3532.method_15362(a2) * s, ny + y2 * s, nz + ring2 * class_3532.method_15374(a2) * s, span * 0.8f, mix(0xFFFFFF, color, 0.5f), bright * 0.9f);
      }
    }
  }

  /** Distance travelled when flung out at a speed and slowed by drag. */
  private static float travel(float speed, float age, float life) {
    // Drag grows as life shrinks, so every streak covers the same share of its final distance by
    // the end: 1 - e^-2.2, about 89%.
    float grip = 2.2f / life;
    // This is the integral of speed times e^(-grip t). It tends to speed / grip and never
    // overshoots.
    return speed * (1f - (float) Math.exp(-grip * age)) / grip;
  }

  /**
   * A streak from a to b, facing the camera, tapered towards a and capped with a point beyond b.
   * Drawn as a square when shorter than it is wide or when it points straight at the camera.
   */
  static void streak(class_4588 buffer, class_4587.class_4665 e, float ax, float ay, float az, float bx, float by, float bz, float halfWidth, int color, float alpha) {
    alpha *= shown;
    if (alpha < 0.01f) {
      return;
    }
    // Direction from the head to the eye.
    float lx = EYE.x - bx, ly = EYE.y - by, lz = EYE.z - bz;
    float l = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
    if (l < 1e-4f) {
      return;
    }
    lx /= l;
    ly /= l;
    lz /= l;
    // Along the streak.
    float tx = bx - ax, ty = by - ay, tz = bz - az;
    float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
    // The quad's half width is half of halfWidth. A streak shorter than that becomes a square.
    float w = halfWidth / 2f;
    // With heads set, the tail keeps full alpha (see cold below), so the streak is cut to a head
    // as long as halfWidth.
    if (heads && tl > halfWidth) {
      // Only the last stretch, as long as the streak is wide, is kept.
      float q = halfWidth / tl;
      ax = bx - tx * q;
      ay = by - ty * q;
      az = bz - tz * q;
      tx *= q;
      ty *= q;
      tz *= q;
      tl = halfWidth;
    }
    // The viewer crossed with the streak, the side of the quad.
    float sx = ly * tz - lz * ty, sy = lz * tx - lx * tz, sz = lx * ty - ly * tx;
    float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
    // A zero cross product means the streak points along the view, and no side direction exists.
    if (tl < w || sl < 1e-6f) {
      // Short streaks become a camera facing square.
      square(buffer, e, bx, by, bz, w, lx, ly, lz, color, alpha);
      return;
    }
    sx = sx / sl * w;
    sy = sy / sl * w;
    sz = sz / sl * w;
    // Without heads, the tail fades to alpha 0 for a trailing fade.
    int hot = withAlpha(color, alpha), cold = withAlpha(color, heads ? alpha : 0f);
    if (covering) {
      // One quad, pinched at the tail.
      float f = 0.35f;
      corner(buffer, e, ax - sx * f, ay - sy * f, az - sz * f, cold, lx, ly, lz);
      corner(buffer, e, bx - sx, by - sy, bz - sz, hot, lx, ly, lz);
      corner(buffer, e, bx + sx, by + sy, bz + sz, hot, lx, ly, lz);
      corner(buffer, e, ax + sx * f, ay + sy * f, az + sz * f, cold, lx, ly, lz);
      return;
    }
    // Cap tip, one quad half width beyond the head along the streak.
    float ex = bx + tx / tl * w, ey = by + ty / tl * w, ez = bz + tz / tl * w;
    // Tapered body as two triangles.
    buffer.method_56824(e, ax - sx * 0.35f, ay - sy * 0.35f, az - sz * 0.35f).method_39415(cold);
    buffer.method_56824(e, bx - sx, by - sy, bz - sz).method_39415(hot);
    buffer.method_56824(e, bx + sx, by + sy, bz + sz).method_39415(hot);
    buffer.method_56824(e, ax - sx * 0.35f, ay - sy * 0.35f, az - sz * 0.35f).method_39415(cold);
    buffer.method_56824(e, bx + sx, by + sy, bz + sz).method_39415(hot);
    buffer.method_56824(e, ax + sx * 0.35f, ay + sy * 0.35f, az + sz * 0.35f).method_39415(cold);
    // A pointed cap ahead of the head.
    buffer.method_56824(e, bx - sx, by - sy, bz - sz).method_39415(hot);
    buffer.method_56824(e, ex, ey, ez).method_39415(hot);
    buffer.method_56824(e, bx + sx, by + sy, bz + sz).method_39415(hot);
  }

  /** A square facing the view direction, its edges aligned to down. */
  static void square(class_4588 buffer, class_4587.class_4665 e, float x, float y, float z, float w, float lx, float ly, float lz, int color, float alpha) {
    // Up.
    float ux = -DOWN.x, uy = -DOWN.y, uz = -DOWN.z;
    // cross with the viewer.
    float vx = uy * lz - uz * ly, vy = uz * lx - ux * lz, vz = ux * ly - uy * lx;
    float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
    // When the view lies along down, any horizontal axis works for the square's side.
    if (vl < 1e-5f) {
      vx = 1;
      vy = 0;
      vz = 0;
      vl = 1;
    }
    vx = vx / vl * w;
    vy = vy / vl * w;
    vz = vz / vl * w;
    // And across the square again.
    float mx = ly * vz - lz * vy, my = lz * vx - lx * vz, mz = lx * vy - ly * vx;
    float ml = (float) Math.sqrt(mx * mx + my * my + mz * mz);
    mx = mx / ml * w;
    my = my / ml * w;
    mz = mz / ml * w;
    // Shown is applied here as well. When called from streak, alpha already carries shown, so the
    // square gets shown squared.
    int a = withAlpha(color, alpha * shown);
    if (covering) {
      corner(buffer, e, x - vx - mx, y - vy - my, z - vz - mz, a, lx, ly, lz);
      corner(buffer, e, x + vx - mx, y + vy - my, z + vz - mz, a, lx, ly, lz);
      corner(buffer, e, x + vx + mx, y + vy + my, z + vz + mz, a, lx, ly, lz);
      corner(buffer, e, x - vx + mx, y - vy + my, z - vz + mz, a, lx, ly, lz);
      return;
    }
    buffer.method_56824(e, x - vx - mx, y - vy - my, z - vz - mz).method_39415(a);
    buffer.method_56824(e, x + vx - mx, y + vy - my, z + vz - mz).method_39415(a);
    buffer.method_56824(e, x + vx + mx, y + vy + my, z + vz + mz).method_39415(a);
    buffer.method_56824(e, x - vx - mx, y - vy - my, z - vz - mz).method_39415(a);
    buffer.method_56824(e, x + vx + mx, y + vy + my, z + vz + mz).method_39415(a);
    buffer.method_56824(e, x - vx + mx, y - vy + my, z - vz + mz).method_39415(a);
  }

  /**
   * A camera facing glow: opaque in the middle, transparent at the edge, eight triangles
   * in a disc. Skipped for heads and covering passes.
   */
  static void glow(class_4588 buffer, class_4587.class_4665 e, float x, float y, float z, float radius, int color, float alpha) {
    alpha *= shown;
    // Glows are triangle fans with no texture coordinates, so textured covering passes and
    // head-only passes leave them out.
    if (heads || covering || alpha < 0.01f) {
      return;
    }
    float ex = EYE.x - x, ey = EYE.y - y, ez = EYE.z - z;
    float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
    if (el < 1e-4f) {
      return;
    }
    ex /= el;
    ey /= el;
    ez /= el;
    // Up.
    float ux = -DOWN.x, uy = -DOWN.y, uz = -DOWN.z;
    // Right against the view, and up on that again.
    float vx = uy * ez - uz * ey, vy = uz * ex - ux * ez, vz = ux * ey - uy * ex;
    float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
    // Looking straight along down, the disc has no defined orientation and is skipped.
    if (vl < 1e-5f) {
      return;
    }
    vx /= vl;
    vy /= vl;
    vz /= vl;
    float wx = ey * vz - ez * vy, wy = ez * vx - ex * vz, wz = ex * vy - ey * vx;
    int center = withAlpha(color, alpha), edge = withAlpha(color, 0f);
    int n = 8;
    for (int i = 0; i < n; i++) {
      float a0 = 6.2831855f * i / n, a1 = 6.2831855f * (i + 1) / n;
      float c0 = class_3532.method_15362(a0) * radius, s0 = class_3532.method_15374(a0) * radius;
      float c1 = class_3532.method_15362(a1) * radius, s1 = class_3532.method_15374(a1) * radius;
      buffer.method_56824(e, x, y, z).method_39415(center);
      buffer.method_56824(e, x + vx * c0 + wx * s0, y + vy * c0 + wy * s0, z + vz * c0 + wz * s0).method_39415(edge);
      buffer.method_56824(e, x + vx * c1 + wx * s1, y + vy * c1 + wy * s1, z + vz * c1 + wz * s1).method_39415(edge);
    }
  }

  private static void corner(class_4588 buffer, class_4587.class_4665 e, float x, float y, float z, int color, float lx, float ly, float lz) {
    // Full bright light (15728880) and no overlay, so sparks ignore world lighting. The normal
    // points to the eye.
    buffer.method_56824(e, x, y, z).method_39415(color).method_22913(whiteU, whiteV).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(e, lx, ly, lz);
  }

  /** The colour with the given alpha, clamped to 0..1. */
  static int withAlpha(int color, float alpha) {
    // Alpha goes to the top byte. Any alpha bits in color are dropped.
    return Math.round(Math.max(0, Math.min(1, alpha)) * 255f) << 24 | color & 0xFFFFFF;
  }

  /** Two RGB colours, blended by f. */
  static int mix(int a, int b, float f) {
    int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
    int g = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
    int bl = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
    return r << 16 | g << 8 | bl;
  }

  /**
   * Clamps to 0..1, then applies a smoothstep 3v² - 2v³, with zero slope at both ends.
   */
  static float smooth(float v) {
    v = Math.max(0, Math.min(1, v));
    return v * v * (3 - 2 * v);
  }

  /** Keyed pseudo random number in [0, 1). */
  static float hash(int n, int seed) {
    int h = n * 0x9E3779B1 + seed * 0x85EBCA77;
    h ^= h >>> 15;
    h *= 0x2C1B3C6D;
    h ^= h >>> 12;
    h *= 0x297A2D39;
    h ^= h >>> 15;
    // Takes the top 24 bits so the float is exact. 2^24 = 16777216, so the result is at most 1 -
    // 2^-24.
    return (h >>> 8) / 16777216f;
  }
}
