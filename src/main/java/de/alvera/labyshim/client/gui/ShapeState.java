/*
 * Carries one quad batch from Draw into the GUI shape pass: method_70917 emits four posed,
 * coloured vertices per quad, and the remaining overrides supply a fixed pipeline, a class_11231
 * value and the stored scissor and bounds.
 */
package de.alvera.labyshim.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2fc;

/**
 * One batch of quads for the shape pass, with its pose, colour, scissor area and bounds.
 * {@code bounds} already intersects {@code scissorArea}.
 */
record ShapeState(Matrix3x2fc pose, float[] quads, int count, int argb,
                  class_8030 scissorArea, class_8030 bounds) implements class_11244 {

   @Override
   public void method_70917(class_4588 buffer) {
      // Each quad is a flat x0, y0, x1, y1 run, so only the first count*4 floats are read.
      for (int i = 0; i < this.count * 4; i += 4) {
         float x0 = this.quads[i], y0 = this.quads[i + 1], x1 = this.quads[i + 2], y1 = this.quads[i + 3];
         // Corners go top-left, bottom-left, bottom-right, top-right in local coordinates, which
         // the pose then transforms.
         buffer.method_70815(this.pose, x0, y0).method_39415(this.argb);
         buffer.method_70815(this.pose, x0, y1).method_39415(this.argb);
         buffer.method_70815(this.pose, x1, y1).method_39415(this.argb);
         buffer.method_70815(this.pose, x1, y0).method_39415(this.argb);
      }
   }

   @Override
   public RenderPipeline comp_4055() {
      return class_10799.field_56879;
   }

   @Override
   public class_11231 comp_4056() {
      return class_11231.method_70899();
   }

   @Override
   public class_8030 comp_4069() {
      return this.scissorArea;
   }

   @Override
   public class_8030 comp_4274() {
      return this.bounds;
   }
}
