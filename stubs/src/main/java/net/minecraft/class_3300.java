// Stand-in for Minecraft 1.21.11's class_3300 (resource/ResourceManager): plain, called members only.
package net.minecraft;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface class_3300 extends class_5912 {
    /**
     * The client's resources: {@code assets/<namespace>/<path>} from the given folders (resource packs) first,
     * then from the class path (the mod's jar and the game's).
     */
    class ClassPath implements class_3300 {
        private final ClassLoader loader;
        private final List<Path> packs;

        public ClassPath(ClassLoader loader, List<Path> packs) { this.loader = loader; this.packs = List.copyOf(packs); }

        @Override public Optional<class_3298> method_14486(class_2960 id) {
            String name = "assets/" + id.method_12836() + "/" + id.method_12832();
            for (Path pack : packs) {
                Path file = pack.resolve(name);
                if (Files.isRegularFile(file)) return Optional.of(new class_3298(pack.getFileName().toString(), () -> Files.newInputStream(file)));
            }
            URL url = loader.getResource(name);
            if (url == null) return Optional.empty();
            return Optional.of(new class_3298("vanilla", url::openStream));
        }
    }
}
