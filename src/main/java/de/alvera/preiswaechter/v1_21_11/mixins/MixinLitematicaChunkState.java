package de.alvera.preiswaechter.v1_21_11.mixins;

import fi.dy.masa.litematica.world.ChunkSchematic;
import fi.dy.masa.litematica.world.ChunkSchematicState;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.class_1923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers Litematica's {@code ChunkManagerSchematic.getChunkState} from the manager's own
 * {@code loadedChunks} map: a chunk found there reports its state, any other chunk reads as
 * unloaded. If the map cannot be reached, Litematica answers as usual. {@code remap=false}
 * because the target is not a Minecraft class.
 */
@Pseudo
@Mixin(targets = "fi/dy/masa/litematica/world/ChunkManagerSchematic", remap = false)
public abstract class MixinLitematicaChunkState {

    /**
     * require = 0 lets loading go on when getChunkState is not found; Litematica then answers
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "getChunkState", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void chronokit$chunkState(int chunkX, int chunkZ,
                                      CallbackInfoReturnable<ChunkSchematicState> cir) {
        Map<Long, ChunkSchematic> chunks = (Map<Long, ChunkSchematic>) chronokit$chunks(this);
        if (chunks == null) {
            return;
        }
        long key = class_1923.method_8331(chunkX, chunkZ);
        // A missing entry, or a value that is not a ChunkSchematic, reads as UNLOADED; the
        // instanceof covers the unchecked cast above.
        cir.setReturnValue(chunks.get(key) instanceof ChunkSchematic chunk
                ? chunk.getState() : ChunkSchematicState.UNLOADED);
    }

    /**
     * The {@code loadedChunks} field, looked up once by reflection. Null when it is missing or
     * could not be read.
     */
    @Unique
    private static Field chronokit$chunks;
    @Unique
    private static boolean chronokit$looked;

    @Unique
    @SuppressWarnings("unchecked")
    private static Map<?, ?> chronokit$chunks(Object manager) {
        try {
            // The flag is set before the lookup, so a failing lookup is tried once, not on every
            // call. The field comes from the first manager's class and is reused for every later
            // manager.
            if (!chronokit$looked) {
                chronokit$looked = true;
                Field field = manager.getClass().getDeclaredField("loadedChunks");
                field.setAccessible(true);
                chronokit$chunks = field;
            }
            return chronokit$chunks == null ? null : (Map<?, ?>) chronokit$chunks.get(manager);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Because the flag stays set, a failure here makes every later call return null.
            chronokit$chunks = null;
            return null;
        }
    }
}
