package de.alvera.labyshim.client.gui.screen.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Points an {@link Activity} subclass at a stylesheet resource. It is loaded once when the
 * activity is constructed and attached to the document root.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Link {

    /**
     * Resource location handed to Stylesheet.load, read once per activity instance.
     */
    String value();

}
