// Stand-in for Minecraft 1.21.11's class_4184 (client/render/Camera): plain, called members only.
package net.minecraft;

import org.joml.Quaternionf;

/** Where the view is: position, yaw and pitch, first or third person. */
public class class_4184 implements class_11200.class_11297 {
    private boolean ready;
    private class_1937 area;
    private class_1297 focusedEntity;
    private class_243 pos = new class_243(0, 0, 0);
    private float pitch;
    private float yaw;
    private final Quaternionf rotation = new Quaternionf();
    private boolean field_18719; // thirdPerson

    /** Follows the focused entity for this frame. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) { // update
        this.ready = true;
        this.area = area;
        this.focusedEntity = focusedEntity;
        this.field_18719 = thirdPerson;
        if (focusedEntity != null) {
            float yaw = focusedEntity.yaw(tickDelta);
            float pitch = focusedEntity.method_5695(tickDelta);
            // The camera stays at the eyes even in third person, and inverseView flips the view in
            // first person too; Minecraft flips only in third person and pulls the camera back,
            // short of blocks.
            if (inverseView) { yaw += 180.0F; pitch = -pitch; }
            method_19325(yaw, pitch);
            class_243 at = focusedEntity.method_30950(tickDelta);
            method_19327(at.field_1352, at.field_1351 + focusedEntity.method_5751(), at.field_1350);
        }
    }

    protected void method_19325(float yaw, float pitch) { // setRotation
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180F), -pitch * ((float) Math.PI / 180F), 0.0F);
    }

    protected void method_19327(double x, double y, double z) { pos = new class_243(x, y, z); } // setPos

    @Override public class_243 method_71156() { return pos; } // getCameraPos

    public float method_19329() { return pitch; } // getPitch

    public float method_19330() { return yaw; } // getYaw

    public Quaternionf method_23767() { return rotation; } // getRotation

    public boolean isThirdPerson() { return field_18719; }

    public boolean isReady() { return ready; }

    public class_1297 getFocusedEntity() { return focusedEntity; }
}
