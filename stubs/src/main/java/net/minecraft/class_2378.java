// Stand-in for Minecraft 1.21.11's class_2378 (registry/Registry): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public interface class_2378<T> extends com.mojang.serialization.Keyable, class_7225.class_7226<T>, Iterable<T> {
    class_5321<? extends class_2378<T>> method_46765(); // getKey
    class_2960 method_10221(T value); // getId
    Optional<class_5321<T>> method_29113(T value); // getKey
    int method_10206(T value); // getRawId
    T method_10200(int rawId); // get
    T method_63535(class_2960 id); // get
    Optional<class_6880.class_6883<T>> method_10223(class_2960 id); // getEntry
    class_6880<T> method_47983(T value); // getEntry
    Set<class_2960> method_10235(); // getIds
    /**
     * A game-namespace id the maker hasn't made yet counts as absent here, since only method_63535
     * makes it; the game has every such value registered.
     */
    default Optional<T> method_17966(class_2960 id) { return method_10250(id) ? Optional.ofNullable(method_63535(id)) : Optional.empty(); } // getOptionalValue
    default boolean method_10250(class_2960 id) { return method_10235().contains(id); } // containsId
    default T method_29107(class_5321<T> key) { return key == null ? null : method_63535(key.method_29177()); } // get
    default int method_10204() { return method_10235().size(); } // size
    default Stream<T> method_10220() { List<T> all = new ArrayList<>(); forEach(all::add); return all.stream(); } // stream

    /** Whether {@code value} is in {@code tag}; the stand-in keeps tags on the registry. */
    boolean inTag(T value, class_6862<T> tag);
    /** Puts {@code values} into {@code tag}. */
    void bindTag(class_6862<T> tag, T... values);

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) { // register
        ((Simple<V>) registry).add(id, value);
        return value;
    }
    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) { return method_10230(registry, key.method_29177(), value); } // register

    /** A registry filled in code: ids and values both ways, numeric ids in order of registration, tags. */
    class Simple<T> implements class_7922<T> {
        private final class_5321<? extends class_2378<T>> key;
        private final class_2960 defaultId;
        private final Runnable bootstrap;
        private volatile boolean booted;
        private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
        private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
        private final List<T> byRawId = new ArrayList<>();
        private final Map<class_6862<T>, Set<T>> tags = new LinkedHashMap<>();

        private final Function<class_2960, T> maker;

        /** {@code bootstrap} runs once before the first read, so the values put in by static code are there. */
        public Simple(class_5321<? extends class_2378<T>> key, class_2960 defaultId, Runnable bootstrap) {
            this(key, defaultId, bootstrap, null);
        }

        /**
         * A registry that knows every id of the game's namespace: {@code maker} registers a plain value for such an
         * id the first time it is asked for (the stand-in can't list all the game's values).
         */
        public Simple(class_5321<? extends class_2378<T>> key, class_2960 defaultId, Runnable bootstrap, Function<class_2960, T> maker) {
            this.key = key; this.defaultId = defaultId; this.bootstrap = bootstrap; this.maker = maker;
        }

        private void boot() {
            if (booted) return;
            booted = true;
            if (bootstrap != null) bootstrap.run();
        }

        /** Boots, and makes the value of an unknown id of the game's namespace where the registry has a maker. */
        private void boot(class_2960 id) {
            boot();
            if (maker == null || id == null || !"minecraft".equals(id.method_12836()) || byId.containsKey(id)) return;
            synchronized (Simple.class) { // one lock for all makers: the item maker asks the block registry, whose maker adds an item
                if (!byId.containsKey(id)) maker.apply(id);
            }
        }

        /**
         * No freeze check here; adding works at any time, unlike the game, whose registries throw
         * once frozen.
         */
        synchronized void add(class_2960 id, T value) {
            if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
            class_6880.class_6883<T> ref = new class_6880.class_6883<>(this, class_5321.method_29179(key, id), value);
            byId.put(id, ref);
            byValue.put(value, ref);
            byRawId.add(value);
        }

        @Override public class_5321<? extends class_2378<T>> method_46765() { return key; }
        @Override public class_2960 method_10137() { return defaultId; } // getDefaultId
        @Override public class_2960 method_10221(T value) {
            boot();
            class_6880.class_6883<T> ref = byValue.get(value);
            return ref != null ? ref.method_40237().method_29177() : defaultId;
        }
        @Override public Optional<class_5321<T>> method_29113(T value) { boot(); return Optional.ofNullable(byValue.get(value)).map(class_6880.class_6883::method_40237); }
        @Override public int method_10206(T value) { boot(); return byRawId.indexOf(value); }
        @Override public T method_10200(int rawId) { boot(); return rawId >= 0 && rawId < byRawId.size() ? byRawId.get(rawId) : method_63535(defaultId); }
        @Override public T method_63535(class_2960 id) {
            boot(id);
            class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
            if (ref == null && defaultId != null) ref = byId.get(defaultId);
            return ref != null ? ref.comp_349() : null;
        }
        @Override public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) { boot(id); return Optional.ofNullable(byId.get(id)); }
        @Override public class_6880<T> method_47983(T value) { boot(); class_6880.class_6883<T> ref = byValue.get(value); return ref != null ? ref : class_6880.method_40223(value); }
        @Override public Set<class_2960> method_10235() { boot(); return Collections.unmodifiableSet(byId.keySet()); }
        @Override public synchronized Iterator<T> iterator() { boot(); return List.copyOf(byRawId).iterator(); }
        @Override public synchronized boolean inTag(T value, class_6862<T> tag) { boot(); Set<T> set = tags.get(tag); return set != null && set.contains(value); }
        @SafeVarargs @Override public final synchronized void bindTag(class_6862<T> tag, T... values) {
            Set<T> set = tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
            Collections.addAll(set, values);
        }
        @Override public String toString() { return "Registry[" + key.method_29177() + "]"; }
    }
}
