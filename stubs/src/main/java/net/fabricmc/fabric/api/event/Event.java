// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: callbacks kept in order, the invoker reaches all of them.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> callbacks = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** @param invokerFactory builds the invoker from the live, ordered list of callbacks */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(Collections.unmodifiableList(callbacks));
    }

    public void register(T callback) {
        callbacks.add(Objects.requireNonNull(callback, "callback"));
    }

    public T invoker() {
        return invoker;
    }
}
