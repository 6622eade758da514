package de.alvera.preiswaechter.friends;

import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.reference.annotation.Referenceable;

/** Brücke für die Skins der Kinder. */
@Referenceable
public interface FriendSkins {

    /** Textur für ein Kind mit diesem Namen. */
    ResourceLocation texture(String name);

    /** Ob das Kind das schmale Modell nutzt. */
    boolean slim(String name);

    /**
     * No return value and no parameters.
     */
    void cheer();

    /**
     * No return value and no parameters.
     */
    void lineUp();
}
