package de.alvera.labyshim.client.world.object;

import de.alvera.labyshim.client.render.matrix.Stack;
import de.alvera.labyshim.client.render.state.world.CameraSnapshot;
import de.alvera.labyshim.client.world.object.snapshot.AbstractWorldObjectSnapshot;
import de.alvera.labyshim.client.world.object.submit.WorldObjectSubmitter;
import de.alvera.labyshim.laby3d.render.queue.SubmissionCollector;
import de.alvera.labyshim.util.math.vector.DoubleVector3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_11659;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.joml.Quaternionf;

/**
 * Registry for {@link AbstractWorldObject}s.
 */
public final class WorldObjectRegistry {
  public static final WorldObjectRegistry INSTANCE = new WorldObjectRegistry();

  /**
   * The objects registered for rendering.
   */
  private final List<AbstractWorldObject> objects = new CopyOnWriteArrayList<>();

  /**
   * One reusable mutable position for light lookups, which means submit is not meant to run
   * concurrently.
   */
  private final class_2338.class_2339 lightPos = new class_2338.class_2339();

  private WorldObjectRegistry() {
  }

  /**
   * Registers this object to be rendered.
   */
  public void register(AbstractWorldObject object) {
    this.objects.add(object);
  }

  /**
   * Registers this object to be rendered.
   *
   * @param id    the ID of this object
   * @param object the object to register
   */
  public void register(String id, AbstractWorldObject object) {
    // The id is ignored; this behaves exactly like the single-argument overload.
    this.objects.add(object);
  }

  public void unregister(AbstractWorldObject object) {
    this.objects.remove(object);
  }

  /**
   * Submit all {@link AbstractWorldObject}s to the render state.
   *
   * @param matrices       the matrix stack to use
   * @param queue          the render queue into which the objects will be submitted
   * @param cameraPos      the position of the camera in the world
   * @param cameraRotation the rotation of the camera in the world
   * @param partialTick    the partial tick to use for interpolation
   */
  public void submit(class_4587 matrices, class_11659 queue, class_243 cameraPos, Quaternionf cameraRotation, float partialTick) {
    if(this.objects.isEmpty()) {
      return;
    }

    class_310 client = class_310.method_1551();
    if(client.field_1687 == null) {
      return;
    }

    CameraSnapshot cameraSnapshot = new CameraSnapshot(cameraRotation,
        client.field_1773.method_19418().method_19330(),
        client.field_1773.method_19418().method_19329());

    Stack poseStack = new Stack(matrices);
    SubmissionCollector target = new SubmissionCollector(queue);

    for(AbstractWorldObject object : this.objects) {
      // Flagged objects are removed before any drawing, so they are never drawn in that frame.
      if(object.shouldRemove()) {
        // Remove the object if it should be removed
        this.objects.remove(object);
        continue;
      }

      var submitter = WorldObjectDispatcher.INSTANCE.submitter(object);
      // Objects with no submitter stay registered and are checked again every frame.
      if(submitter == null) {
        continue;
      }

      DoubleVector3 pos = object.position();
      DoubleVector3 prevPos = object.previousPosition();

      // Interpolate between current/last position
      double curX = prevPos.getX() + (pos.getX() - prevPos.getX()) * partialTick;
      double curY = prevPos.getY() + (pos.getY() - prevPos.getY()) * partialTick;
      double curZ = prevPos.getZ() + (pos.getZ() - prevPos.getZ()) * partialTick;

      // Positions are made relative to the camera before drawing.
      double relX = curX - cameraPos.field_1352;
      double relY = curY - cameraPos.field_1351;
      double relZ = curZ - cameraPos.field_1350;

      if(submitter instanceof DistanceLimit dstLimit) {
        double maxDst = dstLimit.maxDistance();
        double sqDst = relX * relX + relY * relY + relZ * relZ;
        // Squared values are compared to avoid a square root, e.g. maxDistance 64 rejects squared
        // distances above 4096.
        if(sqDst > maxDst * maxDst) {
          continue;
        }
      }

      // Light is sampled at the floored block position of the interpolated point, e.g. -0.5 floors
      // to -1.
      int packedLight = class_761.method_23794(client.field_1687, this.lightPos.method_10103(class_3532.method_15357(curX), class_3532.method_15357(curY), class_3532.method_15357(curZ)));

      // Draw the object
      draw(submitter, object, poseStack, target, relX, relY, relZ, packedLight, cameraSnapshot);
    }
  }

  /**
   * Utility method to allow typed version of drawing, because we can have our object
   * snapshot and their submitters implicitly connected.
   */
  private static <S extends AbstractWorldObjectSnapshot> void draw(WorldObjectSubmitter<AbstractWorldObject, S> submitter, AbstractWorldObject object, Stack poseStack, SubmissionCollector target, double relX, double relY, double relZ, int packedLight, CameraSnapshot cameraSnapshot) {
    S snapshot = submitter.createSnapshot(object, relX, relY, relZ, packedLight, cameraSnapshot);
    // A null snapshot lets a submitter skip an object for this frame.
    if(snapshot == null) {
      return;
    }

    submitter.submit(poseStack, target, snapshot);
  }

  /**
   * The maximum distance an object can be away from the camera to be submitted.
   */
  public interface DistanceLimit {

    /**
     * The maximum distance that this object should be submitted from.
     * If the object is further away, the submitter won't bother to submit it.
     * This should only cut off nearly invisible objects.
     */
    double maxDistance();
  }
}
