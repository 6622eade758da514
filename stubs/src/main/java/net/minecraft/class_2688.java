// Stand-in for Minecraft 1.21.11's class_2688 (state/State): plain, called members only.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class class_2688<O, S> {
    protected final O field_24739; // owner
    private final Map<class_2769<?>, Comparable<?>> entries;
    private Map<Map<class_2769<?>, Comparable<?>>, S> table;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.field_24739 = owner;
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /** Set by the state manager once all states of the owner exist. */
    void table(Map<Map<class_2769<?>, Comparable<?>>, S> table) { this.table = table; }

    public Map<class_2769<?>, Comparable<?>> method_11656() { return entries; } // getEntries
    public Collection<class_2769<?>> method_28501() { return entries.keySet(); } // getProperties
    public boolean method_28498(class_2769<?> property) { return entries.containsKey(property); } // contains

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { // get
        Comparable<?> value = entries.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(value);
    }
    public <T extends Comparable<T>> Optional<T> method_28500(class_2769<T> property) { // getOrEmpty
        return method_28498(property) ? Optional.of(method_11654(property)) : Optional.empty();
    }
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) { // with
        if (!entries.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        if (!property.method_11898().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739);
        Map<class_2769<?>, Comparable<?>> key = new LinkedHashMap<>(entries);
        key.put(property, value);
        return table.get(key);
    }
    public <T extends Comparable<T>> S method_28493(class_2769<T> property) { // cycle
        java.util.List<T> values = property.method_11898();
        T next = values.get((values.indexOf(method_11654(property)) + 1) % values.size());
        return method_11657(property, next);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public String toString() {
        String props = entries.entrySet().stream()
                .map(e -> e.getKey().method_11899() + "=" + ((class_2769) e.getKey()).method_11901((Comparable) e.getValue()))
                .collect(Collectors.joining(","));
        return field_24739 + (props.isEmpty() ? "" : "[" + props + "]");
    }
}
