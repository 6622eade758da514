package de.alvera.labyshim.client.render.font;

import de.alvera.labyshim.client.component.Component;

/**
 * A component ready for direct rendering. The shim uses vanilla component rendering directly, so
 * this is a thin pass-through; {@link Builder#disableCache()} is a no-op.
 */
public final class RenderableComponent {

    private final Component component;

    private RenderableComponent(Component component) {
        this.component = component;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component component() {
        return this.component;
    }

    public static final class Builder {

        /**
         * Returns the same builder so chained calls keep working.
         */
        public Builder disableCache() {
            // no cache in the shim: components render straight from vanilla
            return this;
        }

        /**
         * Wraps the component as given; no formatting or copying takes place.
         */
        public RenderableComponent format(Component component) {
            return new RenderableComponent(component);
        }
    }
}
