package de.alvera.labyshim.client.world.chunk;

import de.alvera.labyshim.client.blockentity.BlockEntity;
import de.alvera.labyshim.client.blockentity.SignBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2818;

/**
 * Wraps one client chunk; both lists below are new copies built on each call.
 */
public final class Chunk {
  private final class_2818 vanilla;

  public Chunk(class_2818 vanilla) {this.vanilla = vanilla;}

  /**
   * Returns all {@link BlockEntity} instances contained inside this chunk.
   *
   * @return a collection of block entities declared in this chunk
   */
  public Collection<BlockEntity> getBlockEntities() {
    List<BlockEntity> blockEntities = new ArrayList<>();
    for(class_2586 entry : this.vanilla.method_12214().values()) {
      blockEntities.add(BlockEntity.of(entry));
    }

    return blockEntities;
  }

  /**
   * Returns all loaded {@link SignBlockEntity}s in this chunk.
   *
   * @return a list of sign block entities declared in this chunk
   */
  public List<SignBlockEntity> getSigns() {
    List<SignBlockEntity> signs = new ArrayList<>();
    for(class_2586 entry : this.vanilla.method_12214().values()) {
      // Only sign entities pass, so the cast assumes BlockEntity.of maps that type to
      // SignBlockEntity.
      if(entry instanceof class_2625) {
        signs.add((SignBlockEntity) BlockEntity.of(entry));
      }
    }

    return signs;
  }

  public int getChunkX() {
    return this.vanilla.method_12004().field_9181;
  }

  public int getChunkZ() {
    return this.vanilla.method_12004().field_9180;
  }

  /**
   * Whether this chunk is loaded, i.e. not an empty chunk.
   *
   * @return {@code True} if this chunk is not empty, otherwise {@code False}
   */
  public boolean isLoaded() {
    return !this.vanilla.method_12223();
  }
}
