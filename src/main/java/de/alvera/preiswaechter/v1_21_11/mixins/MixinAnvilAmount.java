/*
 * Hooks class_471 to manage the amount text field field_2821. After slot 0 changes, a pending
 * market amount is written into the field when the screen text contains "Anzahl"; otherwise, in an
 * amount window, text without any digit is cleared. Typed input goes first through an
 * Amounts.Typing instance, which may replace the field content and cancel the original input
 * handling. Both shortcut paths depend on chronokit$amountWindow.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.guard.Amounts;
import de.alvera.preiswaechter.v1_21_11.overlay.ScreenParts;

import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_471;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Amount entry in the anvil screen: prefills pending market amounts and expands amount shortcuts. */
@Mixin(class_471.class)
public abstract class MixinAnvilAmount extends class_437 {

    /**
     * Created on the first typed input in an amount window and then reused on the same screen
     * instance, so typing state carries across calls.
     */
    @Unique
    private Amounts.Typing chronokit$typing;

    protected MixinAnvilAmount(class_2561 title) {
        super(title);
    }

    @Shadow private class_342 field_2821;

    /** After slot 0 changes: fill in a pending market amount, or clear non-numeric text in the amount window. */
    @Inject(method = "method_7635", at = @At("TAIL"))
    private void chronokit$emptyField(class_1703 handler, int slot, class_1799 stack, CallbackInfo ci) {
        // Only slot 0 changes are handled, and without the text field there is nothing to fill or
        // clear.
        if (slot != 0 || field_2821 == null) return;
        // Offene Marktmenge in das Feld übernehmen.
        if (field_22785.getString().contains("Anzahl")) {
            // With no market part there is no pending amount, so take stays 0 and the prefill is
            // skipped.
            int take = ScreenParts.MARKET == null ? 0 : ScreenParts.MARKET.takePending();
            if (take > 0) {
                field_2821.method_1852(String.valueOf(take));
                return;
            }
        }
        // The prefill above runs before this check, so a pending amount is filled in even when
        // shortcuts are off or no server is active.
        if (!chronokit$amountWindow()) return;
        // Text ohne Ziffern leeren.
        String text = field_2821.method_1882();
        // Example: "Stone" is cleared, "Stone 64" is kept because it has a digit, and an empty
        // text is left as it is.
        if (!text.isEmpty() && text.chars().noneMatch(java.lang.Character::isDigit)) field_2821.method_1852("");
    }

    /** Expand amount shortcuts before the text reaches the field. */
    @Inject(method = "method_2403", at = @At("HEAD"), cancellable = true)
    private void chronokit$expandAmount(String chars, CallbackInfo ci) {
        if (!chronokit$amountWindow()) return;
        if (chronokit$typing == null) chronokit$typing = new Amounts.Typing();
        String out = chronokit$typing.update(chars);
        // A null result means nothing to expand, so the original method handles chars unchanged.
        if (out == null) return;
        field_2821.method_1852(out);
        // Cancelling stops the raw chars from being inserted after the expanded text has been set.
        ci.cancel();
    }

    @Unique
    private boolean chronokit$amountWindow() {
        PreiswaechterAddon chronokit = PreiswaechterAddon.get();
        // Returns false when the addon is missing, the shortcut setting is off, no server is
        // active or the field is missing; only then is the screen text tested.
        if (chronokit == null || !chronokit.configuration().amountShortcuts().get()
                || chronokit.activeServer() == null || field_2821 == null) return false;
        return Amounts.amountWindow(field_22785.getString());
    }
}
