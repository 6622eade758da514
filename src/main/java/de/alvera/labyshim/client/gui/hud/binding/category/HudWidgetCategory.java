package de.alvera.labyshim.client.gui.hud.binding.category;

/**
 * HUD widget category, identified by a string id.
 */
public final class HudWidgetCategory {
    private final String id;

    /**
     * The vanilla handle is accepted but not stored; only the id is kept.
     */
    public HudWidgetCategory(Object vanillaHandle, String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
