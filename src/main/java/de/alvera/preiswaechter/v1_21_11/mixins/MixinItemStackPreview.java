/*
 * Runs once class_1799.method_32347 has returned, and fills an empty result. The result stays
 * untouched when stream mode hides everything or a value is already present. It also stays
 * untouched when the addon, its pricing or its active server is missing, or item previews are off.
 * Otherwise the stack needs a SpecialItem that has a preview, and the built preview must not be
 * empty.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.items.SpecialItem;
import de.alvera.preiswaechter.v1_21_11.preview.ItemPreview;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_5632;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies an {@link ItemPreview} as tooltip data for special items that have no tooltip data of their own.
 */
@Mixin(class_1799.class)
public abstract class MixinItemStackPreview {

    /**
     * A RETURN injection must be cancellable for setReturnValue to replace the result.
     */
    @Inject(method = "method_32347", at = @At("RETURN"), cancellable = true)
    private void preiswaechter$preview(CallbackInfoReturnable<Optional<class_5632>> info) {
        if (StreamMode.hidesAll()) return;
        if (info.getReturnValue().isPresent()) return; // a vanilla preview beats the addon
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null || addon.pricing() == null || !addon.configuration().itemPreviews().get()
                || addon.activeServer() == null) return;
        // The cast goes through Object because the compiler does not see the mixin as a
        // class_1799, though at run time this is the stack.
        SpecialItem special = addon.pricing().facts().special(ItemStack.of(
                (class_1799) (Object) this));
        if (special == null || !special.hasPreview()) {
            return;
        }
        ItemPreview preview = new ItemPreview(special);
        if (!preview.isEmpty()) info.setReturnValue(Optional.of(preview));
    }
}
