package de.alvera.preiswaechter.v1_21_11;

import java.util.function.Function;

import net.minecraft.class_630;

/**
 * What a buddy <b>does</b> - optional hooks, each with a stillness as the default.
 */
interface BuddyTrick {

    /** Build objects this trick carries across ticks. */
    default void setUp() {}

    /** Float height. Zero means it stays on the ground. */
    default float floating(float age) { return 0; }

    /** Sway amplitude. */
    default float wobble(float age) { return 0; }

    /** Spin around the up axis. */
    default float twirl(float age) { return 0; }

    /** Roll. */
    default float roll(float age) { return 0; }

    /** Scale. */
    default float swell(float age) { return 1; }

    /** Opacity of the whole appearance. */
    default float solid(float age) { return 1; }

    /** Whether to show the body's <b>other</b> texture. */
    default boolean otherFace(float age) { return false; }

    /** Glow strength for this moment; by default it follows the second value. */
    default float glow(float age, float pulse) { return 0.45f + 0.4f * pulse; }

    /** How far the buddy is lifted. */
    default float lift() { return 0.28f; }

    /** Adjust the model state for this moment. */
    default void pose(BuddyModel.State s, float age) {}

    /** Pose bones directly: a lookup from part name to the live bone. */
    default void animate(Function<String, class_630> parts, BuddyModel.State s) {}

    // ---- tool -------------------------------------------------------------

    /** Where the tool is for this moment, or null for none. */
    default float[] tool(BuddyScene s, float age) { return null; }

    /** Tool turn for this moment, or null if the animation has none. */
    default float[] toolTurn(float age) { return null; }

    // ---- events -----------------------------------------------------------

    /** Fire anything that happens between the previous age {@code was} and {@code age}. */
    default void events(BuddyScene s, ArsenalStage stage, float age, float was) {}

    /** Draw extra things onto the stage at the given age. */
    default void draw(BuddyScene s, ArsenalStage stage, float age) {}
}
