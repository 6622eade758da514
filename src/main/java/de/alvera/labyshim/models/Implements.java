package de.alvera.labyshim.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Form eines Adapter-Modells, das auf etwas Anderem aufbaut.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Implements {

    /**
     * Das Ziel, das implementiert wird.
     *
     * @return Das Ziel
     */
    Class<?> value();

}
