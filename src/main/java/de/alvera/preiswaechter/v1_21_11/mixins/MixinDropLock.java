/*
 * Before a slot click runs, it checks two cases. The first is action field_7795 on a slot holding
 * an item, tested with Way.SLOT. The second is action field_7790 with no slot and id -999, tested
 * against the cursor stack from method_17577().method_34255() with Way.OUTSIDE.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.tools.DropGuard;
import de.alvera.preiswaechter.v1_21_11.DropLock;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels dropping an item from a container screen - the slot drop on
 * {@code method_2383} and the click outside it - when the hovered or carried
 * item is locked. The notice is drawn after the screen's render.
 */
@Mixin(class_465.class)
public abstract class MixinDropLock extends class_437 {

    @Shadow protected int field_2800;
    @Shadow protected int field_2779;

    protected MixinDropLock(class_2561 title) { super(title); }

    /**
     * Cancelling at the head skips the whole click handling, so the locked stack stays put; other
     * action types pass through.
     */
    @Inject(method = "method_2383", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$dropLock(class_1735 slot, int slotId, int button, class_1713 actionType,
                                        CallbackInfo info) {
        if (actionType == class_1713.field_7795 && slot != null && slot.method_7681()
                && DropLock.stops(slot.method_7677(), DropGuard.Way.SLOT)) {
            info.cancel();
        } else if (actionType == class_1713.field_7790 && slot == null && slotId == -999
                && DropLock.stops(((class_465) (Object) this).method_17577().method_34255(), DropGuard.Way.OUTSIDE)) {
            info.cancel();
        }
    }

    @Inject(method = "method_71085", at = @At("TAIL"))
    private void preiswaechter$dropNotice(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo info) {
        // Passes the screen's font and size, with field_2800 and field_2800 + field_2779 as the
        // notice's bounds.
        DropLock.renderNotice(context, this.field_22793, this.field_22789, this.field_22790,
            this.field_2800, this.field_2800 + this.field_2779);
    }
}
