// Stand-in for Minecraft 1.21.11's class_5912 (resource/ResourceFactory): plain, called members only.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public interface class_5912 {
    Optional<class_3298> method_14486(class_2960 id); // getResource

    default class_3298 method_14481(class_2960 id) throws FileNotFoundException { // getResourceOrThrow
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
    default InputStream open(class_2960 id) throws IOException { return method_14481(id).method_14482(); }
}
