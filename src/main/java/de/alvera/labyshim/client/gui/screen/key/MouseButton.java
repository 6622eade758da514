package de.alvera.labyshim.client.gui.screen.key;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * A {@link Key} variant whose identifiers are GLFW mouse buttons (0..4).
 *
 * <p>{@link #getName()} returns a human-readable label suitable for UI display rather
 * than the internal constant name used by {@link Key#toString()}.</p>
 */
public final class MouseButton extends Key {

    /**
     * Ids 0..4 overlap no keyboard code, but these buttons are still kept out of Key.get by the
     * constructor check in Key.
     */
    public static final MouseButton LEFT     = new MouseButton("LEFT", GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public static final MouseButton RIGHT    = new MouseButton("RIGHT", GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    public static final MouseButton MIDDLE   = new MouseButton("MIDDLE", GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
    /** Extra mouse button 4. */
    public static final MouseButton BUTTON_4 = new MouseButton("BUTTON_4", 3);
    /** Extra mouse button 5. */
    public static final MouseButton BUTTON_5 = new MouseButton("BUTTON_5", 4);

    private MouseButton(String name, int id) {
        super(name, id);
    }

    public boolean isLeft() {
        return this == LEFT;
    }

    public boolean isRight() {
        return this == RIGHT;
    }

    public boolean isMiddle() {
        return this == MIDDLE;
    }

    /**
     * Mouse buttons need the mouse-button query, because the key query would read the wrong device
     * state.
     */
    @Override
    public boolean isPressed() {
        return GLFW.glfwGetMouseButton(class_310.method_1551().method_22683().method_4490(), this.getId()) == GLFW.GLFW_PRESS;
    }

    public static MouseButton get(int id) {
        // Any id outside 1..4, including negative ones, falls back to LEFT rather than failing.
        return switch (id) {
            case 1 -> RIGHT;
            case 2 -> MIDDLE;
            case 3 -> BUTTON_4;
            case 4 -> BUTTON_5;
            default -> LEFT;
        };
    }

    @Override
    public String getName() {
        // Ids 0..2 get fixed labels. Higher ids are shown one-based, so id 3 reads "Maus 4".
        return switch (this.getId()) {
            case 0 -> "Linksklick";
            case 1 -> "Rechtsklick";
            case 2 -> "Mittelklick";
            default -> "Maus " + (this.getId() + 1);
        };
    }
}
