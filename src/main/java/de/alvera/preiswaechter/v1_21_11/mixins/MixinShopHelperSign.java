/*
 * Both hooks rewrite arguments of the one sign submit call in the screen's sign drawing method,
 * adding the offset ShopCard gives for this screen instance.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.v1_21_11.shopsign.ShopCard;

import net.minecraft.class_498;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Shifts the sign's left and right edges by the shop card's offset for this screen.
 */
@Mixin(class_498.class)
public abstract class MixinShopHelperSign {

    private static final String SUBMIT =
            "Lnet/minecraft/client/gui/GuiGraphics;submitSignRenderState(Lnet/minecraft/client/model/Model$Simple;FLnet/minecraft/world/level/block/state/properties/WoodType;IIII)V";

    @ModifyArg(method = "method_45656", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_70853(Lnet/minecraft/class_3879$class_9948;FLnet/minecraft/class_4719;IIII)V"), index = 3, require = 1)
    private int preiswaechter$left(int left) {
        // Index 3 is the left edge and index 5 the right; left 10 and right 110 with offset 40
        // become 50 and 150, so the width stays 100.
        return left + ShopCard.offsetOf(this);
    }

    @ModifyArg(method = "method_45656", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_70853(Lnet/minecraft/class_3879$class_9948;FLnet/minecraft/class_4719;IIII)V"), index = 5, require = 1)
    private int preiswaechter$right(int right) {
        return right + ShopCard.offsetOf(this);
    }
}
