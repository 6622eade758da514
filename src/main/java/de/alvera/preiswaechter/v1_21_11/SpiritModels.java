package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10017;
import net.minecraft.class_10027;
import net.minecraft.class_10051;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4041;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_583;
import net.minecraft.class_584;
import net.minecraft.class_7833;

/**
 * Vanilla fox and parrot models drawn as spirits: a body pass and a glow pass, both at full
 * brightness. Models and render types are created once, on first use.
 */
final class SpiritModels {
  private static final class_2960 FOX_SKIN = class_2960.method_60656("textures/entity/fox/snow_fox.png");
  private static final class_2960 BIRD_SKIN = class_2960.method_60656("textures/entity/parrot/parrot_grey.png");

  private static class_4041 fox;
  private static class_584 bird;
  private static class_1921 foxBody, foxGlow, birdBody, birdGlow;

  private SpiritModels() {
  }

  private static void make() {
    // The other fields are set in the same call, so fox alone marks the whole set as made.
    if (fox != null) {
      return;
    }
    class_310 mc = class_310.method_1551();
    // Needs the client's loaded entity models, so make cannot run before the client is up.
    fox = new class_4041(mc.method_31974().method_32072(class_5602.field_27566));
    bird = new class_584(mc.method_31974().method_32072(class_5602.field_27619));
    foxBody = class_12249.method_76000(FOX_SKIN);
    foxGlow = class_12249.method_76014(FOX_SKIN);
    birdBody = class_12249.method_76000(BIRD_SKIN);
    birdGlow = class_12249.method_76014(BIRD_SKIN);
  }

  /** The fox spirit; fillLength drives its walk animation. */
  static void fox(ArsenalStage s, float x, float y, float z, float yWaagerecht, float fillLength, float scale, float alpha, int dyeColor, int explodeColor) {
    if (alpha <= 0.01f) {
      return;
    }
    make();
    class_10027 st = new class_10027();
    st.field_53328 = fillLength * 2f;
    st.field_53450 = fillLength;
    st.field_53451 = 1f;
    // Full bright packed light, matching the lightmap value passed at submit.
    st.field_61820 = 0xF000F0;
    st.field_61821 = 0;
    submit(s, fox, st, x, y, z, yWaagerecht, 0f, scale, alpha, foxBody, foxGlow, dyeColor, explodeColor);
  }

  /** The parrot spirit in flight; fall_fortschritt drives its wing flap. */
  static void bird(ArsenalStage s, float x, float y, float z, float yWaagerecht, float fall_fortschritt, float scale, float alpha, int dyeColor, int explodeColor) {
    if (alpha <= 0.01f) {
      return;
    }
    make();
    class_10051 st = new class_10051();
    st.field_53512 = class_584.class_585.field_3462;
    st.field_53511 = fall_fortschritt;
    // Drives animation time ten times faster than flap progress.
    st.field_53328 = fall_fortschritt * 10f;
    st.field_61820 = 0xF000F0;
    st.field_61821 = 0;
    // Lowered by 0.45 of its scale and pitched forward.
    submit(s, bird, st, x, y - 0.45f * scale, z, yWaagerecht, 35f, scale, alpha, birdBody, birdGlow, dyeColor, explodeColor);
  }

  private static <S extends class_10017> void submit(ArsenalStage s, class_583<S> model, S st, float x, float y, float z, float yWaagerecht, float pitch, float scale, float alpha, class_1921 koerper, class_1921 glow, int dyeColor, int explodeColor) {
    class_4587 pose = s.pose;
    // Pushed and popped here, so the caller's pose is left unchanged.
    pose.method_22903();
    pose.method_46416(x, y, z);
    // Turned to face the given yaw.
    pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yWaagerecht));
    if (pitch != 0f) {
      // Pitched around a point 0.45 of the scale up.
      pose.method_46416(0f, 0.45f * scale, 0f);
      pose.method_22907(class_7833.field_40714.rotationDegrees(pitch));
      pose.method_46416(0f, -0.45f * scale, 0f);
    }
    pose.method_22905(scale, scale, scale);
    // Entity models are authored upside down. The flip and the 1.501 drop put the model's feet at
    // the given point, as vanilla entity rendering does.
    pose.method_22905(-1f, -1f, 1f);
    pose.method_46416(0f, -1.501f, 0f);
    // Two passes over the same pose and state: the body tinted by dyeColor, then the glow tinted
    // by explodeColor, both faded by alpha.
    s.collector.method_73490(model, st, pose, koerper, 0xF000F0, class_4608.field_21444, WorldQuads.mix(dyeColor, dyeColor, 0f, alpha), null, 0, null);
    s.collector.method_73490(model, st, pose, glow, 0xF000F0, class_4608.field_21444, WorldQuads.mix(explodeColor, explodeColor, 0f, alpha), null, 0, null);
    pose.method_22909();
  }

  /** The yaw in degrees of a horizontal direction. */
  static float yaw(double dx, double dz) {
    // Yaw 0 faces +z and grows towards -x, matching the entity yaw convention.
    return (float) Math.toDegrees(Math.atan2(-dx, dz));
  }
}
