// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModOrigin: plain, called members only.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    List<Path> getPaths();
}
