// Stand-in for Minecraft 1.21.11's class_1297 (entity/Entity): plain, called members only.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 implements class_1275, class_5568, class_10599 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    protected class_1937 world;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double field_6014, field_6036, field_5969; // prevX, prevY, prevZ
    public double field_6038, field_5971, field_5989; // lastRenderX, lastRenderY, lastRenderZ
    private float yaw, pitch;
    public float prevYaw, prevPitch;
    private class_243 velocity = class_243.field_1353;
    public boolean onGround = true, invisible, swimming, touchingWater, removed;
    protected class_4050 pose = class_4050.field_18076;
    protected class_1297 vehicle;
    public float width = 0.6F, height = 1.8F;
    public class_2561 customName;

    protected class_1297(class_1937 world) { this.world = world; }
    /** For subclasses that set the world themselves. */
    protected class_1297() { }

    public class_1937 getWorld() { return world; }
    @Override public UUID method_5667() { return uuid; } // getUuid
    @Override public int method_5628() { return id; } // getId
    /**
     * Without a custom name this gives the Java class's simple name, where Minecraft gives the
     * entity type's name.
     */
    @Override public class_2561 method_5477() { // getName
        return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName());
    }

    /** Moves the entity; the old position becomes the previous one. */
    public void setPosition(double x, double y, double z) {
        // Here the old position also becomes the previous and last-render one; Minecraft's
        // setPosition leaves those fields alone.
        field_6014 = field_6038 = this.x; field_6036 = field_5971 = this.y; field_5969 = field_5989 = this.z;
        this.x = x; this.y = y; this.z = z;
    }
    /** Places the entity without a previous position to interpolate from. */
    public void refreshPositionAndAngles(double x, double y, double z, float yaw, float pitch) {
        this.x = field_6014 = field_6038 = x; this.y = field_6036 = field_5971 = y; this.z = field_5969 = field_5989 = z;
        this.yaw = prevYaw = yaw; this.pitch = prevPitch = pitch;
    }
    /** Start of a tick: the current position and angles become the previous ones. */
    public void tick() {
        // Minecraft's world copies the position into the previous fields before ticking; here tick
        // does that copy itself and runs no other entity logic.
        field_6014 = field_6038 = x; field_6036 = field_5971 = y; field_5969 = field_5989 = z;
        prevYaw = yaw; prevPitch = pitch;
    }

    public double method_23317() { return x; } // getX
    public double method_23318() { return y; } // getY
    public double method_23321() { return z; } // getZ
    public class_243 method_73189() { return new class_243(x, y, z); } // getPos
    public int method_31477() { return class_3532.method_15357(x); } // getBlockX
    public int method_31479() { return class_3532.method_15357(z); } // getBlockZ
    public class_2338 getBlockPos() { return class_2338.method_49637(x, y, z); }
    public class_1923 method_31476() { return new class_1923(method_31477() >> 4, method_31479() >> 4); } // getChunkPos
    public class_243 method_30950(float delta) { // getLerpedPos
        return new class_243(class_3532.method_16436(delta, field_6014, x), class_3532.method_16436(delta, field_6036, y),
                class_3532.method_16436(delta, field_5969, z));
    }
    public class_238 boundingBox() { return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + method_17682(), z + width / 2); }

    public float method_36454() { return yaw; } // getYaw
    public float method_36455() { return pitch; } // getPitch
    public void method_36456(float yaw) { this.yaw = yaw; } // setYaw
    public void method_36457(float pitch) { this.pitch = pitch; } // setPitch
    public float method_5695(float delta) { return delta == 1.0F ? pitch : class_3532.method_16439(delta, prevPitch, pitch); } // getPitch
    public float yaw(float delta) { return delta == 1.0F ? yaw : class_3532.method_16439(delta, prevYaw, yaw); }
    protected static class_243 rotationVector(float pitch, float yaw) {
        float p = pitch * 0.017453292F, w = -yaw * 0.017453292F;
        float cw = class_3532.method_15362(w), sw = class_3532.method_15374(w), cp = class_3532.method_15362(p), sp = class_3532.method_15374(p);
        return new class_243(sw * cp, -sp, cw * cp);
    }
    public class_243 method_5720() { return rotationVector(pitch, yaw); } // getRotationVector
    public class_243 method_5828(float delta) { return rotationVector(method_5695(delta), yaw(delta)); } // getRotationVec
    public class_2350 method_5735() { return class_2350.fromYaw(yaw); } // getHorizontalFacing

    public class_243 method_18798() { return velocity; } // getVelocity
    public void setVelocity(class_243 velocity) { this.velocity = velocity; }
    public boolean method_24828() { return onGround; } // isOnGround

    public class_4050 method_18376() { return pose; } // getPose
    public void setPose(class_4050 pose) { this.pose = pose; }
    public boolean method_18276() { return pose == class_4050.field_18081; } // isInSneakingPose
    /**
     * Every entity gets player-like pose heights here (sneaking 5/6 of height, so 1.5 for 1.8;
     * sleeping 0.2), with eye height 0.9 of that; Minecraft takes both from the type's dimensions
     * for the pose.
     */
    public float method_17682() { return pose == class_4050.field_18081 ? height * 5 / 6 : pose == class_4050.field_18078 ? 0.2F : height; } // getHeight
    public float method_5751() { return method_17682() * 0.9F; } // getStandingEyeHeight
    public double method_23320() { return y + method_5751(); } // getEyeY
    public class_243 method_33571() { return new class_243(x, method_23320(), z); } // getEyePos
    public class_243 method_5836(float delta) { // getCameraPosVec
        class_243 p = method_30950(delta);
        return p.method_1031(0, method_5751(), 0);
    }

    public double method_5707(class_243 v) { return method_73189().method_1025(v); } // squaredDistanceTo
    public double method_5858(class_1297 e) { return method_5707(e.method_73189()); } // squaredDistanceTo
    public float method_5739(class_1297 e) { return (float) Math.sqrt(method_5858(e)); } // distanceTo

    public class_1297 method_5854() { return vehicle; } // getVehicle
    public boolean method_5765() { return vehicle != null; } // hasVehicle
    /**
     * Only sets the field; Minecraft checks whether riding is allowed, adds the passenger to the
     * vehicle and returns whether it worked.
     */
    public void startRiding(class_1297 vehicle) { this.vehicle = vehicle; }
    public class_1297 method_5668() { // getRootVehicle
        class_1297 e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean method_5681() { return swimming; } // isSwimming
    public boolean method_5767() { return invisible; } // isInvisible
    public boolean method_5799() { return touchingWater; } // isTouchingWater
    public boolean method_5805() { return !removed; } // isAlive
    public boolean method_7325() { return false; } // isSpectator

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + method_5477().getString() + " #" + id + " at " + x + ", " + y + ", " + z + "]";
    }
}
