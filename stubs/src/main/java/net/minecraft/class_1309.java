// Stand-in for Minecraft 1.21.11's class_1309 (entity/LivingEntity): plain, called members only.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public class_8080 field_42108; // limbAnimator
    public float field_6220; // prevBodyYaw
    public int field_6235; // hurtTime
    public float field_6241; // headYaw
    public boolean field_6252; // handSwinging
    public float field_6259; // prevHeadYaw
    public float field_6283; // bodyYaw
    public boolean method_29504() { return false; } // isDead
    public double method_45325(class_6880 p0) { return 0; } // getAttributeValue
    public float method_55693() { return 0; } // getScale
    public class_1799 method_5998(class_1268 p0) { return null; } // getStackInHand
    public java.util.Collection method_6026() { return null; } // getStatusEffects
    public class_1799 method_6047() { return null; } // getMainHandStack
    public class_1306 method_6068() { return null; } // getMainArm
    public class_1799 method_6079() { return null; } // getOffHandStack
    public boolean method_6101() { return false; } // isClimbing
    public void method_6104(class_1268 p0) { } // swingHand
    public boolean method_6113() { return false; } // isSleeping
    public boolean method_6115() { return false; } // isUsingItem
    public class_1799 method_6118(class_1304 p0) { return null; } // getEquippedStack
    public boolean method_6128() { return false; } // isGliding
}
