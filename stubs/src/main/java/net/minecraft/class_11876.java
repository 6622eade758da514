// Stand-in for Minecraft 1.21.11's class_11876 (?): plain, called members only.
package net.minecraft;

/** A mouse cursor shape a screen asks for. */
public final class class_11876 {
    public static final class_11876 field_62454 = new class_11876("resize_diagonal");
    public static final class_11876 field_62455 = new class_11876("pointing_hand");
    public static final class_11876 field_62456 = new class_11876("resize_ns");
    public static final class_11876 field_62457 = new class_11876("resize_ew");
    public static final class_11876 field_62458 = new class_11876("move");
    public final String name;

    private class_11876(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
