package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.ToolMaterial;

/**
 * The overlay colour a held tool glows with, by material.
 */
final class ArsenalGlow {

	private ArsenalGlow() {}

	/**
	 * The overlay to paint a tool with.
	 *
	 * @param intensity how strongly
	 */
	static int overlay(ToolMaterial drawn, float intensity) {
		// Copper and diamond share one overlay; gold and any material not listed fall through to
		// the gold overlay.
		switch (drawn) {
			case WOOD:     return HeatOverlay.at(0.8f * intensity);
			case COPPER:
			case DIAMOND:  return HeatOverlay.time(intensity);
			case IRON:     return HeatOverlay.charge(intensity);
			case NETHERITE: return HeatOverlay.shadow(intensity);
			default:       return HeatOverlay.gold(intensity);
		}
	}
}
