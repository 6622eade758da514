/*
 * Game-side hooks: map colors, available blocks, data version, ARGB preview display, and image or
 * folder selection that delivers the chosen path to a callback.
 */
package de.alvera.preiswaechter.mapart;

import de.alvera.labyshim.reference.annotation.Referenceable;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

@Referenceable
public interface MapArtGame {
    int[] mapColors();

    List<MapArtPlan.Block> blocks();

    int dataVersion();

    void chooseImage(Consumer<Path> callback);

    void chooseFolder(Path folder, Consumer<Path> callback);

    void show(String name, int width, int height, int[] argb);
}
