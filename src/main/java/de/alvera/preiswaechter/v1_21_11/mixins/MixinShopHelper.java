/*
 * Adds a shop card to the sign editing screen. The first init creates the card, and every init
 * lets it add its widgets and recenters the done button. While a card exists, the sign and title
 * move to its layout, keys and characters go to its text box during typing, clicks reach it first
 * and closing tells it; it writes sign text back through a callback.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.v1_21_11.shopsign.ShopCard;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_3728;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_7743;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7743.class)
public abstract class MixinShopHelper extends class_437 {

    /**
     * Shadowed screen state: the sign entity, the row texts, the selected row index and the
     * nullable cursor helper that the write callback uses.
     */
    @Shadow @Final protected class_2625 field_40424;
    @Shadow @Final private String[] field_40425;
    @Shadow private int field_40428;
    @Shadow @Nullable private class_3728 field_40429;

    @Shadow private void method_49913(String line) {}

    @Unique
    private ShopCard preiswaechter$card;
    /**
     * Makes creation a single attempt per screen: a guard refusal or a failure leaves the card
     * null for good.
     */
    @Unique
    private boolean preiswaechter$cardAsked;

    protected MixinShopHelper(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void preiswaechter$shopCard(CallbackInfo ci) {
        // Returns before the attempt is marked, so a later init can still create the card once
        // stream mode allows it.
        if (StreamMode.hidesAll()) {
            return;
        }
        if (!preiswaechter$cardAsked) {
            preiswaechter$cardAsked = true;
            if (DrawGuard.off("Der Shop-Helfer")) {
                return;
            }
            try {
                preiswaechter$card = ShopCard.create(this, field_40424, field_40425.clone(),
                        this::preiswaechter$write);
            } catch (RuntimeException | LinkageError e) {
                // Only runtime and linkage errors are caught; they go to the draw guard and the
                // screen keeps working without a card.
                DrawGuard.fail("Der Shop-Helfer", e);
            }
        }
        if (preiswaechter$card == null) {
            return;
        }
        // Runs on every init, not only the first, so the card adds its widgets each time the
        // screen sets itself up.
        preiswaechter$card.build(this::method_37063);

        //the done button, narrowed and centered on the sign
        for (class_364 child : method_25396()) {
            if ((Object) child instanceof class_4185 button && button.method_25369().equals(class_5244.field_24334)) {
                button.method_25358(100);
                // Example: a sign center of 200 puts the 100-wide button at x 150, spanning 150 to
                // 250.
                button.method_46421(preiswaechter$card.signCenter() - 50);
            }
        }
    }

    /**
     * Writes up to four lines through the screen's own line setter, one row at a time, then
     * leaves the third row selected with the cursor at its end.
     */
    @Unique
    private void preiswaechter$write(String[] lines) {
        for (int line = 0; line < lines.length && line < 4; line++) {
            // The setter writes whichever row is selected, so the index moves before each call;
            // rows past the given lines keep their text.
            field_40428 = line;
            method_49913(lines[line]);
        }
        field_40428 = 2;
        if (field_40429 != null) {
            field_40429.method_16204();
        }
    }

    // --- sign and title move over to the card's layout ---

    /** Moves the sign's x translation to the card's sign center. */
    @ModifyArg(method = "method_45659",
            at = @At(value = "INVOKE",
                    target = "Lorg/joml/Matrix3x2fStack;translate(FF)Lorg/joml/Matrix3x2f;"),
            index = 0, require = 1)
    private float preiswaechter$shiftSign(float x) {
        // Index 0 is the translate's x argument; without a card the vanilla x stays.
        return preiswaechter$card != null ? preiswaechter$card.signCenter() : x;
    }

    @ModifyArg(method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27534(Lnet/minecraft/class_327;"
                            + "Lnet/minecraft/class_2561;III)V"),
            index = 1, require = 1)
    private class_2561 preiswaechter$shortTitle(class_2561 text) {
        if (preiswaechter$card == null) {
            return text;
        }
        int width = field_22793.method_27525(text);
        return preiswaechter$card.titleFits(width)
                ? text : class_2561.method_43470("Schild bearbeiten");
    }

    @ModifyArg(method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27534(Lnet/minecraft/class_327;"
                            + "Lnet/minecraft/class_2561;III)V"),
            index = 2, require = 1)
    private int preiswaechter$shiftTitle(int vanillaX) {
        // Both hooks edit the same draw call, index 1 being the text and index 2 its x; centering
        // uses the width of the text actually shown.
        return preiswaechter$card != null
                ? preiswaechter$card.titleCenter(preiswaechter$shownTitleWidth()) : vanillaX;
    }

    /** The width the title actually paints with - the short backup name over-long names swap in. */
    @Unique
    private int preiswaechter$shownTitleWidth() {
        // Uses the same fits test as the text hook, so the centered width matches whichever title
        // is drawn.
        int width = field_22793.method_27525(field_22785);
        return preiswaechter$card.titleFits(width)
                ? width : field_22793.method_1727("Schild bearbeiten");
    }

    // --- while the card's box is typing, keys go to the box ---

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$cardKey(class_11908 input, CallbackInfoReturnable<Boolean> cir) {
        if (preiswaechter$card == null) {
            return;
        }
        class_342 box = preiswaechter$card.typing();
        if (box == null) {
            return;
        }
        // Any of these three key checks ends the card's typing and consumes the key, so the screen
        // never handles it.
        if (input.method_74231() || input.method_74230() || input.method_74236()) {
            //these keys end the typing instead of reaching the box
            preiswaechter$card.stopTyping();
            cir.setReturnValue(true);
            return;
        }
        // The box's answer is returned and the call is cancelled either way, so no key reaches the
        // sign rows while the box types.
        cir.setReturnValue(box.method_25404(input));
    }

    // --- typed characters go to the box as well ---

    @Inject(method = "method_25400", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$cardChar(class_11905 input, CallbackInfoReturnable<Boolean> cir) {
        if (preiswaechter$card == null) {
            return;
        }
        class_342 box = preiswaechter$card.typing();
        if (box != null) {
            cir.setReturnValue(box.method_25400(input));
        }
    }

    @Override
    public boolean method_25402(class_11909 input, boolean doubled) {
        if (preiswaechter$card != null) {
            // The card sees the click position first; the inherited click handling still runs and
            // decides the result.
            preiswaechter$card.beforeClick(input.comp_4798(), input.comp_4799());
        }
        return super.method_25402(input, doubled);
    }

    @Inject(method = "method_25432", at = @At("HEAD"))
    private void preiswaechter$cardClosed(CallbackInfo ci) {
        if (preiswaechter$card != null) {
            preiswaechter$card.closed();
        }
    }
}
