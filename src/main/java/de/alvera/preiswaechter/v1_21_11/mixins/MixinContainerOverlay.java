/*
 * Hooks the class_465 container screen so ContainerOverlay, the optional bundle and market parts,
 * SlotBadges and the optional spray part can draw and take mouse input. Each frame starts with
 * ContainerOverlay.beginFrame at the head of method_71085, slots are decorated as they are drawn,
 * and overlays are drawn at its tail. The four shadowed int fields and the slot lookup are passed
 * unchanged to these parts. Bundles get mouse input before the overlay and the market, and a
 * consumed press, drag or release returns true so the screen's own handling is skipped. In stream
 * mode everything except beginFrame and closed is skipped.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.preiswaechter.StreamMode;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.SlotBadges;
import de.alvera.preiswaechter.v1_21_11.build.spray.SprayPart;
import de.alvera.preiswaechter.v1_21_11.overlay.ContainerOverlay;
import de.alvera.preiswaechter.v1_21_11.overlay.ScreenParts;

import net.minecraft.class_11909;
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Container screen hooks for the overlay, bundles, market buttons and spray part. */
@Mixin(class_465.class)
public abstract class MixinContainerOverlay extends class_437 {

    protected MixinContainerOverlay(class_2561 title) {
        super(title);
    }

    /**
     * Shadowed int fields of the target, handed unchanged to the overlay parts.
     */
    @Shadow protected int field_2776, field_2800, field_2792, field_2779;

    /**
     * Shadow stub: Mixin binds calls to the target's method_64240, so this body never runs; it is
     * used to find the slot at given mouse coordinates.
     */
    @Shadow private class_1735 method_64240(double mouseX, double mouseY) { throw new AssertionError(); }

    /** Start of the container render frame. */
    @Inject(method = "method_71085", at = @At("HEAD"))
    private void preiswaechter$beginFrame(class_332 graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Runs at HEAD, before the stream-mode checks elsewhere, so each frame starts even when
        // overlays are hidden.
        ContainerOverlay.beginFrame((class_465) (Object) this, graphics);
    }

    /** The screen was removed. */
    @Inject(method = "method_25432", at = @At("TAIL"))
    private void preiswaechter$closed(CallbackInfo ci) {
        // Runs at TAIL of method_25432 so ContainerOverlay can react to the screen being removed.
        ContainerOverlay.closed((class_465) (Object) this);
    }

    /** Decorate each slot: marks, bundles, badges and the spray part. */
    @Inject(method = "method_2385", at = @At("TAIL"))
    private void preiswaechter$decorateSlot(class_332 graphics, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
        // Stream mode turns off every slot decoration.
        if (StreamMode.hidesAll()) return;
        ContainerOverlay.markSlot((class_465) (Object) this, graphics, slot);
        // Bundle marks are drawn only while the bundle part exists.
        if (ScreenParts.BUNDLES != null) ScreenParts.BUNDLES.markSlot((class_465) (Object) this, graphics, slot);
        ContainerOverlay.decorateSlot(graphics, this.field_22793, slot);
        SlotBadges.render(graphics, slot);
        if (SprayPart.PART != null) SprayPart.PART.markSlot((class_465) (Object) this, graphics, slot);
    }

    /** Overlays drawn after the container itself. */
    @Inject(method = "method_71085", at = @At("TAIL"))
    private void preiswaechter$renderOverlay(class_332 graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (StreamMode.hidesAll()) return;
        // The spray part draws first and its return value is passed to ContainerOverlay.reserve
        // before ContainerOverlay.render runs in the same frame.
        if (SprayPart.PART != null)
            ContainerOverlay.reserve(SprayPart.PART.renderContainer((class_465) (Object) this, graphics,
                    this.field_22793, this.field_2776, this.field_2800, this.field_2792, this.field_2779));
        ContainerOverlay.render((class_465) (Object) this, graphics, this.field_22793,
                this.field_2776, this.field_2800, this.field_2792, this.field_2779, mouseX, mouseY);
        // Bundles render last, after the overlay.
        if (ScreenParts.BUNDLES != null) {
            ScreenParts.BUNDLES.render((class_465) (Object) this, graphics, this.field_22793,
                    this.field_2776, this.field_2800, this.field_2792);
        }
    }

    /** Mouse press: bundles first, then overlay and market buttons (left button only). */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$clickButton(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> ret) {
        if (StreamMode.hidesAll()) return;
        class_465 self = (class_465) (Object) this;
        // Bundles get the press first with the slot under the mouse, for any mouse button;
        // consuming it returns true and skips the rest.
        if (ScreenParts.BUNDLES != null
                && ScreenParts.BUNDLES.press(self, method_64240(click.comp_4798(), click.comp_4799()), click)) {
            ret.setReturnValue(true);
            return;
        }
        // Only button 0 reaches the overlay and market buttons.
        if (click.method_74245() != 0) return;
        // The || means the market is asked only when ContainerOverlay.click did not consume the
        // press.
        if (ContainerOverlay.click(self, this.field_2776, this.field_2800,
                this.field_2792, this.field_2779, this.field_22789, this.field_22790,
                click.comp_4798(), click.comp_4799())
                || (ScreenParts.MARKET != null
                && ScreenParts.MARKET.click(self, this.field_22793, this.field_2776, this.field_2800,
                this.field_2792, this.field_2779, click.comp_4798(), click.comp_4799())))
            ret.setReturnValue(true);
    }

    /** Mouse drag: bundle dragging across slots, otherwise overlay dragging. */
    @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$dragButtons(class_11909 click, double deltaX, double deltaY, CallbackInfoReturnable<Boolean> ret) {
        if (StreamMode.hidesAll()) return;
        class_465 self = (class_465) (Object) this;
        ScreenParts.Bundles bundles = ScreenParts.BUNDLES;
        if (bundles != null && bundles.dragging(self)) {
            // Walk the path since the last position in steps of about 4 pixels so no slot is skipped.
            double[] from = bundles.lastMouse();
            double dx = click.comp_4798() - from[0], dy = click.comp_4799() - from[1];
            // Example: moving from (100, 100) to (110, 100) gives a distance of 10, 10 / 4 = 2.5,
            // rounded up to 3 steps, sampling x at about 103.3, 106.7 and 110; with no movement,
            // max(1, 0) still checks the current point once.
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / 4.0));
            for (int i = 1; i <= steps; i++)
                bundles.over(method_64240(from[0] + dx * i / steps, from[1] + dy * i / steps));
            // Stores the current position so the next drag segment starts from here.
            bundles.moved(click.comp_4798(), click.comp_4799());
            // While bundles are dragging, the overlay never sees the drag.
            ret.setReturnValue(true);
            return;
        }
        // Overlay dragging follows button 0 only.
        if (click.method_74245() == 0 && ContainerOverlay.drag(click.comp_4798(), click.comp_4799()))
            ret.setReturnValue(true);
    }

    /** Mouse release: ends bundle or overlay dragging. */
    @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
    private void preiswaechter$releaseButton(class_11909 click, CallbackInfoReturnable<Boolean> ret) {
        if (StreamMode.hidesAll()) return;
        // A bundle drag ends first; otherwise a button 0 release ends an overlay drag.
        if (ScreenParts.BUNDLES != null && ScreenParts.BUNDLES.release((class_465) (Object) this)) {
            ret.setReturnValue(true);
            return;
        }
        if (click.method_74245() == 0 && ContainerOverlay.release()) ret.setReturnValue(true);
    }
}
