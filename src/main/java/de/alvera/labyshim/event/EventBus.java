package de.alvera.labyshim.event;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple event dispatcher with method annotation registration.
 *
 * <p>Listeners are registered via {@link #register(Object)} and scanned for
 * methods with {@link Subscribe} whose single parameter is the event type.
 * Unregistered by {@link #unregister(Object)}.</p>
 */
public final class EventBus {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChronoKit");

    /**
     * A single listener.
     */
    private record Listener(Object owner, MethodHandle handle, Priority priority, String name) {}

    /**
     * Listeners are keyed by the exact parameter type; fire does not look up supertypes or
     * interfaces.
     */
    private final Map<Class<?>, List<Listener>> listeners = new ConcurrentHashMap<>();

    /** Overall measured accumulated fire time in nanoseconds (diagnostics). */
    private static volatile long spent = 0;

    /** Returns the accumulated nanoseconds spent in {@link #fire}. */
    public static long spentNanos() {
        return spent;
    }

    /**
     * Registers all listener methods of an object.
     */
    public void register(final Object listener) {
        final Class<?> type = listener.getClass();
        // Walks up to, but not including, Object, so inherited private @Subscribe methods are also
        // found.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                final Subscribe annotation = method.getAnnotation(Subscribe.class);
                if (annotation == null || method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // Binding the instance yields a handle that takes only the event argument.
                    final MethodHandle handle = MethodHandles.lookup().unreflect(method).bindTo(listener);
                    final Class<?> eventType = method.getParameterTypes()[0];
                    final List<Listener> list = this.listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>());
                    list.add(new Listener(listener, handle, annotation.value(), current.getSimpleName() + "." + method.getName()));
                    // resort by priority
                    final List<Listener> sorted = new ArrayList<>(list);
                    sorted.sort(Comparator.comparing(Listener::priority));
                    list.clear();
                    list.addAll(sorted);
                } catch (final IllegalAccessException e) {
                    LOGGER.warn("Listener nicht registrierbar: " + method, e);
                }
            }
        }
    }

    /**
     * Removes all listener methods of an object from the bus.
     */
    public void unregister(final Object listener) {
        for (final List<Listener> list : this.listeners.values()) {
            // Compares by identity, so an equal but distinct object does not remove these
            // listeners.
            list.removeIf(l -> l.owner() == listener);
        }
    }

    /**
     * Fires an event to all registered listeners.
     */
    public <T> T fire(final T event) {
        // Exact class lookup: a listener declared for a supertype of the event is never called.
        final List<Listener> list = this.listeners.get(event.getClass());
        if (list == null) {
            return event;
        }
        final long t0 = System.nanoTime();
        for (final Listener listener : list) {
            try {
                // The Object cast makes the handle adapt the argument to the parameter type
                // instead of requiring an exact match.
                listener.handle().invoke((Object) event);
            } catch (final Throwable t) {
                LOGGER.warn("Fehler in " + listener.name(), t);
            }
        }
        // Only the time of events that have listeners is counted.
        spent += System.nanoTime() - t0;
        return event;
    }

}
