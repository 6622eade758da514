package de.alvera.labyshim.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

/** Primitive GUI drawing helpers (rectangles, rounded shapes, text). */
public final class Draw {

   private Draw() {}

   /** Filled axis-aligned rectangle. */
   public static void rect(class_332 g, float x, float y, float w, float h, int color) {
      // Skips empty or degenerate sizes and fully transparent colours, since nothing would show.
      if (w <= 0 || h <= 0 || (color >>> 24) == 0) return;
      g.method_51448().pushMatrix();
      g.method_51448().translate(x, y);
      // Fill a unit square under a scaled pose so fractional positions and sizes survive the
      // integer fill call.
      g.method_51448().scale(w, h);
      g.method_25294(0, 0, 1, 1, color);
      g.method_51448().popMatrix();
   }

   /** Horizontal inset of the corner circle at height {@code d} from its tangent corner. */
   private static float inset(float r, float d) {
      float dy = r - d;
      // Clamped at zero so rounding near the tangent point never takes a negative square root.
      return r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
   }

   /** Staircase step count for a corner radius, driven by the GUI scale (its physical pixels). */
   private static int steps(float radius) {
      // One step per physical pixel of radius; for example, radius 4 at GUI scale 2 gives 8 steps.
      return Math.max(1, (int) Math.ceil(radius * class_310.method_1551().method_22683().method_4495()));
   }

   /** Filled rounded rectangle, staircase-approximated with quads. */
   public static void rounded(class_332 g, float x, float y, float w, float h, float radius, int color) {
      // Radius is capped at half the shorter side so the top and bottom arcs never overlap.
      float r = Math.min(radius, Math.min(w, h) / 2f);
      if (r < 0.5f) {
         rect(g, x, y, w, h, color);
         return;
      }
      if ((color >>> 24) == 0) return;
      int k = steps(r);
      // Capacity is the middle band plus one top and one bottom strip per step.
      Shape shape = new Shape(1 + 2 * k);
      shape.add(x, y + r, w, h - 2 * r);
      float s = r / k;
      for (int i = 0; i < k; i++) {
         // Samples the arc at the middle of each strip, so each strip's inset is an average over
         // its height.
         float c = inset(r, (i + 0.5f) * s);
         shape.add(x + c, y + i * s, w - 2 * c, s);
         shape.add(x + c, y + h - (i + 1) * s, w - 2 * c, s);
      }
      shape.draw(g, color);
   }

   /**
    * Rounded-rectangle outline, {@code t} px thick, drawn as one stepped shape: four flat
    * bands plus, per step, a strip in each corner between the outer and inner arc.
    */
   public static void border(class_332 g, float x, float y, float w, float h, float radius, float t, int color) {
      if (t <= 0 || (color >>> 24) == 0) return;
      float r = Math.min(radius, Math.min(w, h) / 2f);
      if (r < 0.5f) {
         rect(g, x, y, w, t, color);
         rect(g, x, y + h - t, w, t, color);
         rect(g, x, y + t, t, h - 2 * t, color);
         rect(g, x + w - t, y + t, t, h - 2 * t, color);
         return;
      }
      int k = steps(r);
      // Capacity is four flat bands plus four corner strips per step.
      Shape shape = new Shape(4 + 4 * k);
      shape.add(x + r, y, w - 2 * r, t);
      shape.add(x + r, y + h - t, w - 2 * r, t);
      shape.add(x, y + r, t, h - 2 * r);
      shape.add(x + w - t, y + r, t, h - 2 * r);
      float s = r / k;
      // Clamped at zero when the thickness exceeds the radius, leaving no inner arc.
      float innerR = Math.max(0f, r - t);
      for (int i = 0; i < k; i++) {
         float dFree = (i + 0.5f) * s;
         float outer = inset(r, dFree);
         // Strips within the band thickness are filled out to the flat band at inset r; below that
         // the inner arc bounds them.
         float inner = dFree < t ? r : r - (float) Math.sqrt(Math.max(0f, innerR * innerR - (r - dFree) * (r - dFree)));
         // Never thinner than one step, so the outline stays closed where the arcs nearly meet.
         float width = Math.max(s, inner - outer);
         float top = y + i * s, bottom = y + h - (i + 1) * s;
         shape.add(x + outer, top, width, s);
         shape.add(x + w - outer - width, top, width, s);
         shape.add(x + outer, bottom, width, s);
         shape.add(x + w - outer - width, bottom, width, s);
      }
      shape.draw(g, color);
   }

   /** Batch of axis-aligned quads with their combined bounds. */
   private static final class Shape {
      private final float[] quads;
      private int count;
      private float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
      private float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;

      Shape(int capacity) {
         this.quads = new float[capacity * 4];
      }

      void add(float x, float y, float w, float h) {
         // Empty quads are dropped without taking a slot, so count can stay below capacity.
         if (w <= 0 || h <= 0) return;
         int o = this.count++ * 4;
         this.quads[o] = x;
         this.quads[o + 1] = y;
         this.quads[o + 2] = x + w;
         this.quads[o + 3] = y + h;
         this.left = Math.min(this.left, x);
         this.top = Math.min(this.top, y);
         this.right = Math.max(this.right, x + w);
         this.bottom = Math.max(this.bottom, y + h);
      }

      /**
       * Hands the whole shape to the dedicated shape pass, with bounds clipped to the scissor
       * area. When the reported scissor does not match the active one ({@link #matches}), the
       * quads are drawn one by one instead.
       */
      void draw(class_332 g, int color) {
         if (this.count == 0) return;
         if (g instanceof GuiShapes fast) {
            class_8030 scope = fast.chronokit$scissor();
            // If the reported scissor disagrees with the active one, falling back keeps clipping
            // correct.
            if (!matches(g, scope)) {
               oneByOne(g, color);
               return;
            }
            // Bounds are widened outward to whole pixels so they cover every partial quad.
            int bx = (int) Math.floor(this.left), by = (int) Math.floor(this.top);
            class_8030 bounds = new class_8030(bx, by, (int) Math.ceil(this.right) - bx, (int) Math.ceil(this.bottom) - by)
                    .method_71523(g.method_51448());
            if (scope != null) {
               bounds = scope.method_49701(bounds);
               // No overlap with the scissor means nothing is visible, so nothing is submitted.
               if (bounds == null) return;
            }
            // The pose is copied because the matrix stack may change before the shape pass
            // renders.
            fast.chronokit$submit(new ShapeState(new Matrix3x2f(g.method_51448()), this.quads, this.count, color, scope, bounds));
            return;
         }
         oneByOne(g, color);
      }

      private void oneByOne(class_332 g, int color) {
         for (int i = 0; i < this.count * 4; i += 4) {
            rect(g, this.quads[i], this.quads[i + 1], this.quads[i + 2] - this.quads[i], this.quads[i + 3] - this.quads[i + 1], color);
         }
      }

      /** Checks that {@code scope} agrees with the scissor actually active on {@code g}. */
      private static boolean matches(class_332 g, class_8030 scope) {
         // With no scissor, a point far off screen must still be inside, meaning no clipping is
         // active.
         if (scope == null) return g.method_58135(-100000, -100000);
         // Passes when the area is empty or when its left edge is inside and the pixel just left
         // of it is outside.
         return scope.comp_1196() <= 0 || scope.comp_1197() <= 0
                 || (g.method_58135(scope.method_49620(), scope.method_49618())
                 && !g.method_58135(scope.method_49620() - 1, scope.method_49618()));
      }
   }

   /**
    * Snaps {@code size} to whole physical pixels of the current GUI scale.
    */
   public static float fontScale(float size) {
      double guiScale = class_310.method_1551().method_22683().method_4495();
      // A non-positive scale would divide by zero, so the size is returned unchanged.
      if (guiScale <= 0) return size;
      // Never snap below one physical pixel.
      float snapped = (float) (Math.round(size * guiScale) / guiScale);
      // For example, at scale 3 a size of 0.1 rounds to 0 and is raised to one third.
      return Math.max((float) (1.0 / guiScale), snapped);
   }

   /** Vanilla font. */
   public static class_327 font() {
      return class_310.method_1551().field_1772;
   }

   /** Draws {@code text} at {@code (x, y)}, scaled by {@code size}. */
   public static void text(class_332 g, class_2561 text, float x, float y, float size, int color, boolean shadow) {
      g.method_51448().pushMatrix();
      g.method_51448().translate(x, y);
      g.method_51448().scale(size, size);
      g.method_51439(font(), text, 0, 0, color, shadow);
      g.method_51448().popMatrix();
   }

   /** {@code color} with its alpha scaled by {@code alpha} (0..1). */
   public static int fade(int color, float alpha) {
      // Alpha at or above one returns the colour unchanged; negative alpha is clamped to fully
      // transparent.
      if (alpha >= 1f) return color;
      int a = Math.round((color >>> 24) * Math.max(0f, alpha));
      return (a << 24) | (color & 0xFFFFFF);
   }
}
