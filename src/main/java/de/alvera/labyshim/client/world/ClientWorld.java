package de.alvera.labyshim.client.world;

import de.alvera.labyshim.client.entity.Entity;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.client.world.block.BlockState;
import de.alvera.labyshim.client.world.chunk.Chunk;
import de.alvera.preiswaechter.v1_21_11.mixins.MixinFabricBiomeSeed;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_631;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Thin wrapper over the client world; each call reads live state and builds fresh wrapper objects.
 */
public final class ClientWorld {
  private final class_638 vanilla;

  private ClientWorld(class_638 vanilla) { this.vanilla = vanilla;}

  public static ClientWorld of(class_638 world) {
    return new ClientWorld(world);
  }

  public class_638 vanilla() {
    return this.vanilla;
  }

  /**
   * Identifier of the dimension this world belongs to
   *
   * @return a {@link ResourceLocation} of the dimension, e.g. {@code "minecraft:overworld"}
   */
  public ResourceLocation dimension() {
    return ResourceLocation.of(this.vanilla.method_27983().method_29177());
  }

  /**
   * The pre-hashed seed used for biome noise sampling.
   *
   * @return the {@link OptionalLong} containing the seed
   */
  public OptionalLong hashedSeed() {
    // Relies on the mixin being applied to the biome access object; the value is always present
    // when this returns.
    return OptionalLong.of(((MixinFabricBiomeSeed) this.vanilla.method_22385()).chronokit$seed());
  }

  public BlockState getBlockState(int x, int y, int z) {
    return BlockState.of(this.vanilla.method_8320(new class_2338(x, y, z)));
  }

  /**
   * Returns the loaded {@link Chunk}s within render distance around the player.
   */
  public List<Chunk> getChunks() {
    List<Chunk> chunks = new ArrayList<>();
    class_631 chunkSource = this.vanilla.method_2935();
    class_746 player = class_310.method_1551().field_1724;
    // Without a local player there is no centre chunk, so an empty list is returned.
    if(player == null) {
      return chunks;
    }

    final int renderDistance = class_310.method_1551().field_1690.method_38521();

    final int playerChunkX = player.method_31476().field_9181;
    final int playerChunkZ = player.method_31476().field_9180;

    for(int x = playerChunkX - renderDistance; x <= playerChunkX + renderDistance; x++) {
      for(int z = playerChunkZ - renderDistance; z <= playerChunkZ + renderDistance; z++) {
        // The false flag only fetches chunks already held, never forcing a load; missing ones come
        // back null and are skipped.
        class_2818 chunk = chunkSource.method_12126(x, z, false);
        if(chunk != null) {
          chunks.add(new Chunk(chunk));
        }
      }
    }

    return chunks;
  }

  /**
   * Returns all entities currently loaded in this world.
   */
  public List<Entity> getEntities() {
    List<Entity> entities = new ArrayList<>();
    for(class_1297 entity : this.vanilla.method_18112()) {
      entities.add(Entity.of(entity));
    }

    return entities;
  }

  /**
   * Returns all players currently loaded in this world.
   */
  public List<ClientPlayer> getPlayers() {
    List<ClientPlayer> players = new ArrayList<>();
    for(class_742 entity : this.vanilla.method_18456()) {
      // The loop variable already has this type, so the check only filters null entries.
      if(entity instanceof class_742 player) {
        players.add(ClientPlayer.of(player));
      }
    }

    return players;
  }

}
