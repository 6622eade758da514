/*
 * Poses a buddy's named parts from one State per call to method_2819. Each block looks up its
 * parts by name and does nothing when they are absent, so one model serves every body shape. Some
 * parts are set outright, while ears, tail, gills, wings and swaying parts are nudged with += on
 * top of their current pose. The buddy's trick runs last and can override anything before it. The
 * age field copies state.age so the helper methods can read it.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.util.Map;

import net.minecraft.class_12249;
import net.minecraft.class_3879;
import net.minecraft.class_630;

/**
 * Model shared by all buddies. Parts are looked up by name; each
 * animation only touches the parts a buddy actually has, and the
 * buddy's trick may move them further.
 */
final class BuddyModel extends class_3879<BuddyModel.State> {

    /**
     * May lack any name; part() then returns null, and every caller checks for that.
     */
    private final Map<String, class_630> parts;
    private float age;

    static final class State {

        float arms;      // 0 arms down, 1 arms raised high
        float waving;    // how much the right hand waves
        float wave;      // which way it waves
        float hop;
        float age;
        float tilt;      // sideways head tilt
        float wag;       // tail wag
        float bloom;     // petals splay
        float open;      // lid swings
        float flap;      // wings beat
        float armFlap;   // arms beat
        float flare;     // flame grows
        float spin;      // gear turns faster
        float nod;       // head nods
        BuddyTrick trick;
    }

    BuddyModel(class_630 root, Map<String, class_630> parts) {
        super(root, class_12249::method_76000);
        this.parts = parts;
    }

    private class_630 part(String name) {
        return parts.get(name);
    }

    @Override
    public void method_2819(State state) {
        // Called before any part is posed; the += adjustments below build on whatever pose the
        // parts have after it.
        method_63514();
        age = state.age;

        class_630 rightArm = part("right_arm");
        class_630 leftArm = part("left_arm");
        if (rightArm != null && leftArm != null) {
            // arms = 1 gives -π on field_3654. Spread starts only past 0.5: arms = 1 gives 0.5,
            // and arms = 0.5 gives 0.
            float raise = -(float) Math.PI * state.arms;
            rightArm.field_3654 = raise;
            leftArm.field_3654 = raise;
            float spread = 0.5F * Math.max(0, state.arms - 0.5F) * 2f;
            rightArm.field_3674 = -spread;
            leftArm.field_3674 = spread;
            if (state.armFlap > 0) {
                // beating arms: the spread flaps away from the body
                float beat = state.armFlap
                        * (0.5F + 0.5F * (float) Math.sin(state.age * 32f));
                rightArm.field_3674 -= 0.9F * beat;
                leftArm.field_3674 += 0.9F * beat;
            }
            if (state.waving > 0) {
                // Blends the right arm toward fixed targets by the factor waving; waving = 1 sets
                // exactly -2.7 and 0.35 * wave.
                rightArm.field_3654 += (-2.7F - rightArm.field_3654) * state.waving;
                rightArm.field_3674 += (0.35F * state.wave - rightArm.field_3674) * state.waving;
            }
        }

        class_630 rightLeg = part("right_leg");
        class_630 leftLeg = part("left_leg");
        if (rightLeg != null && leftLeg != null) {
            rightLeg.field_3654 = -0.6F * state.hop;
            leftLeg.field_3654 = -0.6F * state.hop;
        }

        class_630 head = part("head");
        if (head != null) {
            head.field_3674 = state.tilt;
            head.field_3654 = -0.18F * Math.max(0, state.arms - 0.5F) * 2f
                    + 0.03F * (float) Math.sin(state.age * 3f)
                    + state.nod;
        }

        // the ears twitch briefly at intervals
        class_630 rightEar = part("right_ear");
        class_630 leftEar = part("left_ear");
        if (rightEar != null && leftEar != null) {
            // The sine is raised to the 12th power, so the flick stays near zero except close to
            // each peak; sin = 0.9 gives about 0.07, and the maximum is 0.25.
            float flick = (float) Math.pow(
                    Math.max(0, Math.sin(state.age * 4.3F)), 12) * 0.25F;
            rightEar.field_3674 += flick;
            leftEar.field_3674 -= flick;
        }

        class_630 tail = part("tail");
        if (tail != null) {
            tail.field_3675 += state.wag * (float) Math.sin(state.age * 11f);
        }
        // the free ends drift on different periods, never in step
        class_630 hem = part("hem");
        if (hem != null) {
            hem.field_3674 = 0.05F * (float) Math.sin(state.age * 6f);
            hem.field_3654 = 0.04F * (float) Math.sin(state.age * 4.5f);
        }
        for (int i = 0; i < 3; i++) {
            class_630 gillR = part("gill_r" + i);
            class_630 gillL = part("gill_l" + i);
            if (gillR != null && gillL != null) {
                // Each pair is offset in phase by its index, and the left side mirrors the right.
                float flutter = 0.12F * (float) Math.sin(state.age * 7f + i);
                gillR.field_3674 += flutter;
                gillL.field_3674 -= flutter;
            }
        }

        // bloom 0 tips the petals slightly inward at -0.15, and bloom 1 opens them to 1.3;
        // opposite petals take opposite signs.
        float splay = -0.15F + 1.45F * state.bloom;
        lean("petal0", splay, 0);
        lean("petal1", -splay, 0);
        lean("petal2", 0, -splay);
        lean("petal3", 0, splay);

        // wings beat slowly, and fast once flap is past 0.6
        class_630 rightWing = part("right_wing");
        class_630 leftWing = part("left_wing");
        if (rightWing != null && leftWing != null) {
            // The amplitude is 0.15 + 0.45 * flap, so flap 1 gives 0.6 at the fast rate.
            float beat = (float) Math.sin(state.age * (state.flap > 0.6F ? 42f : 14f))
                    * (0.15F + 0.45F * state.flap);
            rightWing.field_3674 += beat;
            leftWing.field_3674 -= beat;
        }

        class_630 flame = part("flame");
        if (flame != null) { // the flame flickers and grows with flare
            float flicker = 1f + 0.18F * (float) Math.sin(state.age * 23f)
                    + 0.1F * (float) Math.sin(state.age * 37f);
            // The flicker ranges over about 0.72..1.28, and flare 1 nearly doubles it; the other
            // two fields grow to 1.35 at flare 1.
            flame.field_37939 = flicker * (1f + 0.9F * state.flare);
            flame.field_37938 = 1f + 0.35F * state.flare;
            flame.field_37940 = 1f + 0.35F * state.flare;
        }
        class_630 gear = part("gear");
        if (gear != null) { // the gear turns, faster with spin
            // The angle grows with age without wrapping.
            gear.field_3674 = state.age * (2.5F + 9f * state.spin);
        }

        for (int i = 0; i < 4; i++) {
            class_630 tentacle = part("tentacle" + i);
            if (tentacle != null) {
                // A phase of i * 1.7 keeps the four tentacles out of step.
                tentacle.field_3654 = 0.3F * (float) Math.sin(state.age * 5f + i * 1.7f);
                tentacle.field_3674 = 0.2F * (float) Math.sin(state.age * 4f + i);
            }
        }

        sway("lantern", 0.08F, 3f);
        sway("scarf_end", 0.25F, 6f);
        sway("droop", 0.12F, 2.2f);
        sway("antenna", 0.12F, 5f);

        class_630 lid = part("lid");
        if (lid != null) {
            lid.field_3654 = -1.2F * state.open; // the lid lifts as it opens
        }

        if (state.trick != null) {
            // The trick gets the same null-returning lookup, so it must check for missing parts
            // too.
            state.trick.animate(this::part, state);
        }
    }

    private void sway(String name, float amount, float speed) {
        class_630 part = part(name);
        if (part != null) {
            // Adds to the current angle using the age stored by method_2819, so it is only
            // meaningful during that call.
            part.field_3674 += amount * (float) Math.sin(age * speed);
        }
    }

    private void lean(String name, float xRot, float zRot) {
        class_630 part = part(name);
        if (part != null) {
            // Sets both angles outright, discarding any earlier pose.
            part.field_3654 = xRot;
            part.field_3674 = zRot;
        }
    }
}
