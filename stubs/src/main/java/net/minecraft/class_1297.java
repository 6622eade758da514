// Stand-in for Minecraft 1.21.11's class_1297 (entity/Entity): plain, called members only.
package net.minecraft;

public abstract class class_1297 implements class_1275, class_5568 {
    public double field_5969; // prevZ
    public double field_5971; // lastRenderY
    public double field_5989; // lastRenderZ
    public double field_6014; // prevX
    public double field_6036; // prevY
    public double field_6038; // lastRenderX
    public float method_17682() { return 0; } // getHeight
    public boolean method_18276() { return false; } // isInSneakingPose
    public class_4050 method_18376() { return null; } // getPose
    public class_243 method_18798() { return null; } // getVelocity
    public double method_23317() { return 0; } // getX
    public double method_23318() { return 0; } // getY
    public double method_23320() { return 0; } // getEyeY
    public double method_23321() { return 0; } // getZ
    public boolean method_24828() { return false; } // isOnGround
    public class_243 method_30950(float p0) { return null; } // getLerpedPos
    public class_1923 method_31476() { return null; } // getChunkPos
    public int method_31477() { return 0; } // getBlockX
    public int method_31479() { return 0; } // getBlockZ
    public class_243 method_33571() { return null; } // getEyePos
    public float method_36454() { return 0; } // getYaw
    public float method_36455() { return 0; } // getPitch
    public void method_36456(float p0) { } // setYaw
    public void method_36457(float p0) { } // setPitch
    public class_1297 method_5668() { return null; } // getRootVehicle
    public boolean method_5681() { return false; } // isSwimming
    public float method_5695(float p0) { return 0; } // getPitch
    public double method_5707(class_243 p0) { return 0; } // squaredDistanceTo
    public class_243 method_5720() { return null; } // getRotationVector
    public class_2350 method_5735() { return null; } // getHorizontalFacing
    public float method_5739(class_1297 p0) { return 0; } // distanceTo
    public float method_5751() { return 0; } // getStandingEyeHeight
    public boolean method_5765() { return false; } // hasVehicle
    public boolean method_5767() { return false; } // isInvisible
    public boolean method_5799() { return false; } // isTouchingWater
    public boolean method_5805() { return false; } // isAlive
    public class_243 method_5828(float p0) { return null; } // getRotationVec
    public class_243 method_5836(float p0) { return null; } // getCameraPosVec
    public class_1297 method_5854() { return null; } // getVehicle
    public double method_5858(class_1297 p0) { return 0; } // squaredDistanceTo
    public boolean method_7325() { return false; } // isSpectator
}
