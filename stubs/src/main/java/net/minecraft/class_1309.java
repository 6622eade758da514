// Stand-in for Minecraft 1.21.11's class_1309 (entity/LivingEntity): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    public final class_8080 field_42108 = new class_8080(); // limbAnimator
    public float field_6283, field_6220; // bodyYaw, prevBodyYaw
    public float field_6241, field_6259; // headYaw, prevHeadYaw
    public int field_6235; // hurtTime
    public boolean field_6252; // handSwinging
    public float health = 20.0F;
    public boolean sleeping, usingItem, climbing, gliding;
    protected final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    protected final List<class_1293> statusEffects = new ArrayList<>();
    /** Attribute values other than the base ones, by attribute. */
    public final Map<class_6880<?>, Double> attributes = new HashMap<>();

    protected class_1309(class_1937 world) { super(world); }
    protected class_1309() { }

    @Override public void tick() {
        super.tick();
        field_6220 = field_6283;
        field_6259 = field_6241;
        if (field_6235 > 0) field_6235--;
        field_42108.update((float) Math.min(1.0, method_73189().method_1022(new class_243(field_6014, field_6036, field_5969)) * 4.0));
    }

    public boolean method_29504() { return health <= 0.0F; } // isDead
    @Override public boolean method_5805() { return !removed && health > 0.0F; } // isAlive
    public double method_45325(class_6880<?> attribute) { // getAttributeValue
        Double v = attributes.get(attribute);
        // 0.1 for field_23719 when unset, else 0.0; Minecraft reads the attribute container and
        // type defaults.
        return v != null ? v : attribute == class_5134.field_23719 ? 0.1 : 0.0;
    }
    /**
     * Fixed at 1.0; Minecraft reads the scale attribute.
     */
    public float method_55693() { return 1.0F; } // getScale
    /**
     * Always right; Minecraft lets players and mobs be left-handed.
     */
    public class_1306 method_6068() { return class_1306.field_6183; } // getMainArm

    public class_1799 method_6118(class_1304 slot) { // getEquippedStack
        class_1799 s = equipment.get(slot);
        return s != null ? s : class_1799.field_8037;
    }
    public void equipStack(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_5998(class_1268 hand) { // getStackInHand
        return method_6118(hand == class_1268.field_5810 ? class_1304.field_6171 : class_1304.field_6173);
    }
    public class_1799 method_6047() { return method_5998(class_1268.field_5808); } // getMainHandStack
    public class_1799 method_6079() { return method_5998(class_1268.field_5810); } // getOffHandStack

    public Collection<class_1293> method_6026() { return statusEffects; } // getStatusEffects
    /**
     * Only sets the flag; Minecraft also records the hand and restarts the swing.
     */
    public void method_6104(class_1268 hand) { field_6252 = true; } // swingHand
    public boolean method_6101() { return climbing; } // isClimbing
    public boolean method_6113() { return sleeping || pose == class_4050.field_18078; } // isSleeping
    public boolean method_6115() { return usingItem; } // isUsingItem
    public boolean method_6128() { return gliding; } // isGliding
}
