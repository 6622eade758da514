// Stand-in for Minecraft 1.21.11's class_757 (client/render/GameRenderer): plain, called members only.
package net.minecraft;

import org.joml.Matrix4f;

/**
 * Runs a frame: camera, the world pass, the first-person hands, then carries out the frame's
 * render commands. Nothing reaches a screen; the passes only let their hooks run.
 */
public class class_757 implements AutoCloseable {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_4608 overlayTexture = new class_4608();
    private final class_308 diffuseLighting = new class_308();
    private final class_11684 dispatcher = new class_11684();
    private final class_759 heldItems;
    private class_2960 postProcessorId;
    private boolean renderHand = true;

    public class_757(class_310 client, class_10442 itemModels) {
        this.client = client;
        this.heldItems = new class_759(client, itemModels);
    }

    public class_4184 method_19418() { return camera; } // getCamera

    public class_4608 method_22975() { return overlayTexture; } // getOverlayTexture

    public class_308 method_71114() { return diffuseLighting; } // getDiffuseLighting

    public class_11684 method_72911() { return dispatcher; } // the frame's render dispatcher

    public class_759 getHeldItemRenderer() { return heldItems; }

    private void method_62904(class_2960 id) { postProcessorId = id; } // setPostProcessor

    public void method_62905() { postProcessorId = null; } // clearPostProcessor

    public class_2960 method_62906() { return postProcessorId; } // getPostProcessorId

    /** One frame. */
    public void method_3192(class_9779 tickCounter, boolean tick) { // render
        float tickDelta = tickCounter.method_60637(true);
        if (client.field_1687 != null && client.field_1724 != null) method_3188(tickDelta);
    }

    /** The world part of a frame. */
    private void method_3188(float tickDelta) { // renderWorld
        camera.method_19321(client.field_1687, client.field_1724, false, false, tickDelta);
        class_4587 matrices = new class_4587();
        method_3198(matrices, tickDelta);
        if (client.field_1769 != null)
            client.field_1769.method_72916(matrices, client.field_1769.renderState(camera), dispatcher.method_73003());
        dispatcher.method_73002();
        if (renderHand) method_3172(tickDelta, false, new Matrix4f());
    }

    /** Tilts the view while the player is hurt. */
    private void method_3198(class_4587 matrices, float tickDelta) { // tiltViewWhenHurt
        // Divides by a fixed 10 and skips the damage tilt yaw and the strength option, unlike the
        // game.
        if (client.field_1724 != null && client.field_1724.field_6235 > 0) {
            float hurt = (client.field_1724.field_6235 - tickDelta) / 10.0F;
            matrices.method_22907(new org.joml.Quaternionf().rotationZ((float) Math.toRadians(-14.0F * (float) Math.sin(hurt * hurt * hurt * hurt * Math.PI))));
        }
    }

    /** The first-person hands. */
    private void method_3172(float tickDelta, boolean sleeping, Matrix4f positionMatrix) { // renderHand
        if (client.field_1724 == null || camera.isThirdPerson()) return;
        class_4587 matrices = new class_4587();
        method_3198(matrices, tickDelta);
        // Always full brightness here; the game uses the player's own light.
        heldItems.method_22976(tickDelta, matrices, dispatcher.method_73003(), client.field_1724, 0xF000F0);
        dispatcher.method_73002();
    }

    @Override public void close() { overlayTexture.close(); }
}
