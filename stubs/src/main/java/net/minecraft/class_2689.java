// Stand-in for Minecraft 1.21.11's class_2689 (state/StateManager): plain, called members only.
package net.minecraft;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    /**
     * Kept in the order the properties were added, where the game sorts them by name.
     */
    private final Map<String, class_2769<?>> properties;
    private final ImmutableList<S> states;

    private class_2689(O owner, Map<String, class_2769<?>> properties, class_2691<O, S> factory) {
        this.owner = owner;
        this.properties = properties;
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> p : properties.values()) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.method_11898()) { Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new HashMap<>();
        ImmutableList.Builder<S> list = ImmutableList.builder();
        for (Map<class_2769<?>, Comparable<?>> c : combos) { S s = factory.create(owner, c); table.put(c, s); list.add(s); }
        for (S s : table.values()) s.table(table);
        this.states = list.build();
    }

    public ImmutableList<S> method_11662() { return states; } // getStates
    public S method_11664() { return states.get(0); } // getDefaultState
    public O method_11660() { return owner; } // getOwner
    public Collection<class_2769<?>> method_11659() { return properties.values(); } // getProperties
    public class_2769<?> method_11663(String name) { return properties.get(name); } // getProperty

    public static class class_2690<O, S extends class_2688<O, S>> { // Builder
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        public class_2690(O owner) { this.owner = owner; }

        /**
         * The game's builder throws on a duplicate name, a malformed name or a property with fewer
         * than two values; this one checks nothing, and a later duplicate replaces the earlier
         * one.
         */
        public class_2690<O, S> method_11667(class_2769<?>... props) { for (class_2769<?> p : props) properties.put(p.method_11899(), p); return this; } // add
        public class_2689<O, S> method_11668(class_2691<O, S> factory) { return new class_2689<>(owner, properties, factory); } // build
    }

    @FunctionalInterface
    public interface class_2691<O, S> { // Factory
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }
}
