package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;

import net.minecraft.class_1657;
import net.minecraft.class_1799;

/**
 * Whether the weapon in the main hand is shown in the off hand too.
 */
public final class AkimboMirror {

	private AkimboMirror() {}

	/** Whether the main-hand item is mirrored into the off hand right now. */
	public static boolean active(class_1657 player) {
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		// Mirroring needs both the static conditions of possible and the draws timer saying the
		// mirror is showing now; with no draws object it is never active.
		return possible(player)
				&& addon.draws() != null
				&& addon.draws().mirrorShown(System.currentTimeMillis());
	}

	/**
	 * Whether mirroring could happen at all: the feature is on, there is an
	 * active server, the off hand is empty, the player is not using an item,
	 * and the main hand holds a tool or weapon.
	 */
	public static boolean possible(class_1657 player) {
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		// Before the addon exists or without a player nothing is mirrored, so callers may pass
		// null.
		if (addon == null || player == null) return false;
		PreiswaechterConfig config = addon.configuration();
		return config.enabled().get()
				&& config.twoHands().get()
				&& addon.activeServer() != null
				&& player.method_6079().method_7960()
				&& !player.method_6115()
				&& VersionedItemFacts.isToolOrWeapon(player.method_6047());
	}

	/** What to put in the off hand this frame. */
	public static class_1799 offHand(class_1657 player) {
		// When inactive the real off-hand stack is returned unchanged, so callers can always use
		// this in place of the off-hand item.
		return active(player) ? player.method_6047() : player.method_6079();
	}
}
