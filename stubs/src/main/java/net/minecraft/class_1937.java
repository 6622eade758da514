// Stand-in for Minecraft 1.21.11's class_1937 (world/World): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A world of blocks kept by position (all else air), with its block entities, entities and map states. */
public abstract class class_1937 implements class_1936, AutoCloseable {
    protected final Map<Long, class_2680> blocks = new HashMap<>();
    protected final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    protected final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    protected final Map<class_9209, class_22> mapStates = new HashMap<>();
    private final Map<Long, class_2818> chunks = new HashMap<>();
    private final class_8921 tickManager = new class_8921();
    public static final class_5321<class_1937> OVERWORLD =
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("dimension")), class_2960.method_60656("overworld"));
    public class_5321<class_1937> registryKey = OVERWORLD;
    public class_5455 registryManager = class_5455.field_40585;
    public class_4543 biomeAccess = new class_4543(0L);
    public class_2874 dimension = new class_2874(false);
    public long time, timeOfDay;
    public boolean raining;

    /** Air, as the blocks stand-in has it. */
    public static class_2680 air() {
        class_2248 block = class_2246.field_10124;
        return block == null ? null : block.method_9564();
    }

    @Override public class_2680 method_8320(class_2338 pos) { // getBlockState
        // Outside the height range this stub gives plain air, where Minecraft's World gives void
        // air.
        if (pos.method_10264() < method_31607() || pos.method_10264() >= topYExclusive()) return air();
        class_2680 state = blocks.get(pos.method_10063());
        return state != null ? state : air();
    }
    /**
     * The flags and update depth are ignored. Only the stored state changes, with no neighbour
     * updates, listeners or lighting, unlike Minecraft.
     */
    @Override public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) { // setBlockState
        if (pos.method_10264() < method_31607() || pos.method_10264() >= topYExclusive()) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state == null || state.method_26215()) blocks.remove(pos.method_10063());
        else blocks.put(pos.method_10063(), state);
        return true;
    }
    /** Sets a block with the usual flags (notify listeners and neighbours). */
    public boolean setBlockState(class_2338 pos, class_2680 state) { return method_30092(pos, state, 3, 512); }
    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10062()); } // getBlockEntity
    public void addBlockEntity(class_2338 pos, class_2586 blockEntity) { blockEntities.put(pos.method_10062(), blockEntity); }
    public Map<class_2338, class_2586> blockEntities() { return blockEntities; }

    public boolean method_8477(class_2338 pos) { return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4); } // isPosLoaded
    public class_2818 method_8497(int chunkX, int chunkZ) { // getChunk
        return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ), k -> new class_2818(this, new class_1923(chunkX, chunkZ)));
    }

    public void addEntity(class_1297 entity) { entities.put(entity.method_5628(), entity); }
    public void removeEntity(int id) {
        class_1297 e = entities.remove(id);
        if (e != null) e.removed = true;
    }
    public Collection<class_1297> entities() { return entities.values(); }
    public class_1297 method_8469(int id) { return entities.get(id); } // getEntityById
    @Override public List<? extends class_1657> method_18456() { // getPlayers
        List<class_1657> players = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_1657 p) players.add(p);
        return players;
    }
    @Override public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) { // getEntitiesByClass
        List<T> found = new ArrayList<>();
        for (class_1297 e : entities.values())
            if (type.isInstance(e) && e.boundingBox().intersects(box) && predicate.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    public class_22 method_17891(class_9209 id) { return mapStates.get(id); } // getMapState
    public void putMapState(class_9209 id, class_22 state) { mapStates.put(id, state); }

    public class_5321<class_1937> method_27983() { return registryKey; } // getRegistryKey
    @Override public class_5455 method_30349() { return registryManager; } // getRegistryManager
    @Override public class_4543 method_22385() { return biomeAccess; } // getBiomeAccess
    @Override public class_2874 method_8597() { return dimension; } // getDimension
    public class_8921 method_54719() { return tickManager; } // getTickManager
    public long method_8532() { return timeOfDay; } // getTimeOfDay
    public long method_75260() { return time; } // getTime
    /**
     * Only the rain flag and the motion-blocking top are checked. Minecraft's World also requires
     * open sky at the position and a biome whose precipitation there is rain.
     */
    public boolean method_8520(class_2338 pos) { return raining && method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260()) <= pos.method_10264(); } // hasRain
    /** Sounds are heard, so the stand-in plays none. */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) { } // playSound

    /** One game tick: time goes on and every entity ticks. */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_1297 e : List.copyOf(entities.values())) e.tick();
    }

    /**
     * Empty in this stub. Minecraft's World closes its chunk manager here.
     */
    @Override public void close() { }
}
