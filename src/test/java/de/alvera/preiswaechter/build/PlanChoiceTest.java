package de.alvera.preiswaechter.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Which Litematica placement the 3D plan follows (distances squared, reach 160 and grace 24 as the plan tracker uses). */
class PlanChoiceTest {

    /**
     * Marks a distance that is not known; such a plan never counts as in reach.
     */
    private static final double UNKNOWN = Double.MAX_VALUE;

    private static int choose(double[] distances, int current, int preferred) {
        // Distances are passed squared, while reach and grace are in blocks: 159² is in reach,
        // 161² is not.
        return PlanChoice.choose(distances, current, preferred, 160, 24);
    }

    private static double sq(double d) {
        return d * d;
    }

    @Test
    void reachDecidesWhetherAnyPlanIsFollowed() {
        assertEquals(PlanChoice.NONE, choose(new double[] {UNKNOWN, UNKNOWN}, PlanChoice.NONE, PlanChoice.NONE));
        // Only the second plan lies within 160.
        assertEquals(1, choose(new double[] {sq(170), sq(159)}, PlanChoice.NONE, PlanChoice.NONE));
        assertEquals(PlanChoice.NONE, choose(new double[] {sq(170), sq(161)}, PlanChoice.NONE, PlanChoice.NONE));
        // out of reach the plan already followed stays, as long as its distance is known
        assertEquals(0, choose(new double[] {sq(300), sq(200)}, 0, PlanChoice.NONE));
        // The followed plan is dropped once its distance is not known.
        assertEquals(PlanChoice.NONE, choose(new double[] {UNKNOWN, sq(200)}, 0, PlanChoice.NONE));
        // equally near: the first
        assertEquals(0, choose(new double[] {sq(50), sq(50)}, PlanChoice.NONE, PlanChoice.NONE));
    }

    @Test
    void aFartherPlanWinsOnlyWithinTheGrace() {
        // 124 is exactly 24 beyond the nearest, so it is inside the grace; 125 is one block past
        // it.
        double[] distances = {sq(100), sq(124), sq(125)};
        // the preferred plan up to 24 blocks farther than the nearest, and before the current one
        assertEquals(1, choose(distances, 2, 1));
        // The preferred plan at 125 is beyond the grace, so the nearest wins.
        assertEquals(0, choose(distances, PlanChoice.NONE, 2));
        // the current one the same way; beyond the grace the nearest takes over
        assertEquals(1, choose(distances, 1, PlanChoice.NONE));
        assertEquals(0, choose(distances, 2, PlanChoice.NONE));
    }
}
