package de.alvera.labyshim.client.world.object.submit;

import de.alvera.labyshim.client.render.matrix.Stack;
import de.alvera.labyshim.client.render.state.world.CameraSnapshot;
import de.alvera.labyshim.client.world.object.AbstractWorldObject;
import de.alvera.labyshim.client.world.object.snapshot.AbstractWorldObjectSnapshot;
import de.alvera.labyshim.laby3d.render.queue.SubmissionCollector;

/**
 * Defines how an {@link AbstractWorldObject} is submitted for rendering.
 *
 * @param <O> the world object type
 * @param <S> the immutable snapshot type
 */
public abstract class WorldObjectSubmitter<O extends AbstractWorldObject, S extends AbstractWorldObjectSnapshot> {

    /**
     * Creates an immutable snapshot of the given world object.
     *
     * @param object          the object to snapshot
     * @param offsetX         the object's offset, X
     * @param offsetY         the object's offset, Y
     * @param offsetZ         the object's offset, Z
     * @param tiltZIterations the Z-axis tilt iterations for this object
     * @param camera          the camera snapshot active during this extraction
     * @return an immutable snapshot of the object
     */
    public abstract S createSnapshot(O object, double offsetX, double offsetY, double offsetZ, int tiltZIterations, CameraSnapshot camera);

    /**
     * Submits the given snapshot into the queue.
     *
     * @param poseStack  the current model matrix stack
     * @param collector  the queue to submit to
     * @param snapshot   the snapshot to render
     */
    public abstract void submit(Stack poseStack, SubmissionCollector collector, S snapshot);
}
