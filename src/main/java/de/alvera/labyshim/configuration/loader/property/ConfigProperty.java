package de.alvera.labyshim.configuration.loader.property;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A single configuration entry with a current value and change listeners.
 *
 * @param <T> value type
 */
public class ConfigProperty<T> {

    private final T defaultValue;
    private T value;
    private final Class<?> enumType;
    /**
     * Copy-on-write lets a listener add further listeners during dispatch without a
     * ConcurrentModificationException.
     */
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public ConfigProperty(final T defaultValue) {
        this(defaultValue, null);
    }

    private ConfigProperty(final T defaultValue, final Class<?> enumType) {
        this.defaultValue = defaultValue;
        // The current value starts out equal to the default value.
        this.value = defaultValue;
        this.enumType = enumType;
    }

    /**
     * Creates an enum property that remembers its enum type.
     * The constant also serves as the default value.
     */
    public static <E extends Enum<E>> ConfigProperty<E> createEnum(final E defaultConstant) {
        // The declaring class is used instead of getClass so constants with bodies still report
        // the enum type itself.
        return new ConfigProperty<>(defaultConstant, defaultConstant.getDeclaringClass());
    }

    public T get() {
        return this.value;
    }

    /** Sets the new value and triggers listeners, if it actually changed. */
    public void set(final T value) {
        final T old = this.value;
        // The value is stored before the listeners run, so get() inside a listener already returns
        // the new value.
        this.value = value;
        // Uses equals rather than identity, so setting an equal value (including null over null)
        // fires nothing.
        if (!Objects.equals(old, value)) {
            for (final Consumer<T> listener : this.listeners) {
                listener.accept(value);
            }
        }
    }

    public T defaultValue() {
        return this.defaultValue;
    }

    /** Resets the value to the default value. */
    public void reset() {
        this.set(this.defaultValue);
    }

    /** Registers a listener for value changes. */
    public void addChangeListener(final Consumer<T> listener) {
        this.listeners.add(listener);
    }

    /** Registers a listener that also receives the property. */
    public void addChangeListener(final BiConsumer<ConfigProperty<T>, T> listener) {
        // Each call wraps the listener in a new lambda, so the same BiConsumer registered twice
        // fires twice.
        this.listeners.add(value -> listener.accept(this, value));
    }

    public Class<?> enumType() {
        return this.enumType;
    }

    /** Sets a value directly, without firing listeners. */
    @SuppressWarnings("unchecked")
    public void load(final Object rawValue) {
        // Unchecked cast: a wrong type is only detected later, at the caller that reads get().
        this.value = (T) rawValue;
    }
}
