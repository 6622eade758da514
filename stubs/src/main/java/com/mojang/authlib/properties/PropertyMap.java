// Stand-in for Mojang authlib's com.mojang.authlib.properties.PropertyMap (properties by name): plain.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    /** The properties under this name, in the order they were put; empty if none. */
    public synchronized Collection<Property> get(String name) {
        List<Property> list = byName.get(name);
        return list == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public synchronized void put(String name, Property property) {
        byName.computeIfAbsent(name, n -> new ArrayList<>()).add(property);
    }
}
