/*
 * Keeps its own stack of scissor rectangles alongside class_332's method_44379 and method_44380
 * calls, and exposes the innermost one through chronokit$scissor. chronokit$submit forwards a
 * submission to field_59826.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import de.alvera.labyshim.client.gui.GuiShapes;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
public abstract class MixinGuiShapes implements GuiShapes {

    @Shadow @Final class_11246 field_59826;

    /**
     * The last element is the innermost active rectangle, already clipped to all enclosing ones.
     */
    @Unique
    private final Deque<class_8030> chronokit$scissors = new ArrayDeque<>();

    @Shadow
    public abstract Matrix3x2fStack method_51448();

    @Inject(method = "method_44379", at = @At("HEAD"))
    private void chronokit$enableScissor(int x1, int y1, int x2, int y2, CallbackInfo info) {
        // Corners become x, y, width, height: (10, 20)-(110, 70) gives width 100 and height 50,
        // then method_65185 applies the current matrix stack.
        class_8030 scissor = new class_8030(x1, y1, x2 - x1, y2 - y1).method_65185(method_51448());
        class_8030 parent = chronokit$scissors.peekLast();
        // A nested rectangle is intersected with its parent; a null intersection is replaced by
        // class_8030.method_48248().
        chronokit$scissors.addLast(parent == null
                ? scissor
                : Objects.requireNonNullElse(scissor.method_49701(parent), class_8030.method_48248()));
    }

    @Inject(method = "method_44380", at = @At("HEAD"))
    private void chronokit$disableScissor(CallbackInfo info) {
        // pollLast returns null on an empty deque instead of throwing, so an unmatched disable
        // call does no harm.
        chronokit$scissors.pollLast();
    }

    @Override
    public class_8030 chronokit$scissor() {
        // Null when no scissor is active.
        return chronokit$scissors.peekLast();
    }

    @Override
    public void chronokit$submit(class_11244 submission) {
        field_59826.method_70919(submission);
    }
}
