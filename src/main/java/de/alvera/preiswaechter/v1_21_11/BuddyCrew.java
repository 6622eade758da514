/*
 * Looks up a buddy's body and trick by asking BuddyCrewA through BuddyCrewF in a fixed order, and
 * the first non-null answer wins. Earlier tables shadow later ones for the same buddy.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;

/**
 * Looks up a buddy's body and trick in the crew tables, in order;
 * the first table that knows the buddy wins.
 */
final class BuddyCrew {

    private BuddyCrew() {
    }

    /**
     * A buddy unknown to all six tables is an error, so callers always get a shape.
     */
    static BuddyShape shape(Buddy buddy) {
        BuddyShape shape = BuddyCrewA.shape(buddy);
        if (shape == null) {
            shape = BuddyCrewB.shape(buddy);
        }
        if (shape == null) {
            shape = BuddyCrewC.shape(buddy);
        }
        if (shape == null) {
            shape = BuddyCrewD.shape(buddy);
        }
        if (shape == null) {
            shape = BuddyCrewE.shape(buddy);
        }
        if (shape == null) {
            shape = BuddyCrewF.shape(buddy);
        }
        if (shape == null) {
            throw new IllegalStateException("no body for " + buddy);
        }
        return shape;
    }

    /**
     * Unlike shape(), this returns null when no table has a trick; BuddyModel skips a null trick.
     */
    static BuddyTrick trick(Buddy buddy) {
        BuddyTrick trick = BuddyCrewA.trick(buddy);
        if (trick == null) {
            trick = BuddyCrewB.trick(buddy);
        }
        if (trick == null) {
            trick = BuddyCrewC.trick(buddy);
        }
        if (trick == null) {
            trick = BuddyCrewD.trick(buddy);
        }
        if (trick == null) {
            trick = BuddyCrewE.trick(buddy);
        }
        if (trick == null) {
            trick = BuddyCrewF.trick(buddy);
        }
        return trick;
    }
}
