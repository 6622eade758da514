/*
 * Holds one vanilla identifier and exposes its namespace and path. Equality, hashing and toString
 * all delegate to that identifier, so wrappers of equal identifiers are equal and hash alike.
 * Instances come only from the static factories because the constructor is private.
 */
package de.alvera.labyshim.client.resources;

import net.minecraft.class_2960;

/**
 * A resource identifier ({@code namespace:path}), wrapping the vanilla {@code Identifier}.
 */
public final class ResourceLocation {

    private final class_2960 vanilla;

    private ResourceLocation(class_2960 vanilla) {
        this.vanilla = vanilla;
    }

    public static ResourceLocation create(String namespace, String path) {
        return new ResourceLocation(class_2960.method_60655(namespace, path));
    }

    public static ResourceLocation parse(String id) {
        return new ResourceLocation(class_2960.method_60654(id));
    }

    public static ResourceLocation of(class_2960 vanilla) {
        // Unlike create and parse, this factory maps a null identifier to null instead of wrapping
        // it.
        return vanilla == null ? null : new ResourceLocation(vanilla);
    }

    public class_2960 vanilla() {
        return this.vanilla;
    }

    public String getNamespace() {
        return this.vanilla.method_12836();
    }

    public String getPath() {
        return this.vanilla.method_12832();
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof pattern returns false for null and for any other type.
        return other instanceof ResourceLocation location && location.vanilla.equals(this.vanilla);
    }

    @Override
    public int hashCode() {
        return this.vanilla.hashCode();
    }

    @Override
    public String toString() {
        return this.vanilla.toString();
    }
}
