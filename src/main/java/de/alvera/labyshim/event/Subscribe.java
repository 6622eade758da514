package de.alvera.labyshim.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an event listener.
 *
 * <p>The method must have exactly one parameter — the event type to subscribe to.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /** Priority (lower = earlier). */
    Priority value() default Priority.NORMAL;
}
