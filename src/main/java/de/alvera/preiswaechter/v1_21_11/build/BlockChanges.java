package de.alvera.preiswaechter.v1_21_11.build;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Verteilt Block- und Chunk-Änderungen der aktuellen Client-Welt an die angemeldeten Listener.
 *
 * <p>Die Listener liegen in einem {@code volatile}-Array, das beim Anmelden kopiert wird; Aufrufe laufen so
 * immer über einen unveränderlichen Stand.
 */
public final class BlockChanges
{

	/**
	 * Replaced with a new array on every registration and never changed in place, so a loop that
	 * already read it keeps a stable set of listeners.
	 */
	private static volatile Listener[] listeners = new Listener[0];

	static
	{
		// Registered once, when this class is first initialised. Chunk loads before that moment
		// never reach the listeners.
		ClientChunkEvents.CHUNK_LOAD.register((class_638 world, class_2818 chunk) -> {
			if (chunk != null)
			{
				chunkLoaded(world, chunk.method_12004().field_9181, chunk.method_12004().field_9180);
			}
		});
	}

	private BlockChanges()
	{
	}

	/**
	 * Synchronized so that two registrations at the same time cannot both copy the same old array
	 * and lose one listener.
	 */
	public static synchronized void listen(Listener listener)
	{
		Listener[] old = listeners;
		Listener[] next = Arrays.copyOf(old, old.length + 1);
		next[next.length - 1] = listener;
		listeners = next;
	}

	public static void blockChanged(class_638 world, class_2338 pos)
	{
		// The volatile field is read once, so the emptiness check and the loop both use the same
		// array.
		Listener[] snapshot = listeners;
		if (snapshot.length == 0 || !current(world))
		{
			return;
		}

		int x = pos.method_10263();
		int y = pos.method_10264();
		int z = pos.method_10260();
		for (Listener listener : snapshot)
		{
			listener.blockChanged(x, y, z);
		}
	}

	private static void chunkLoaded(class_638 world, int x, int z)
	{
		Listener[] snapshot = listeners;
		// Same single read as in blockChanged.
		if (snapshot.length == 0 || !current(world))
		{
			return;
		}

		for (Listener listener : snapshot)
		{
			listener.chunkLoaded(x, z);
		}
	}

	/** Nur die aktuelle Welt des Clients und nur auf dessen eigenem Thread. */
	private static boolean current(class_638 world)
	{
		class_310 client = class_310.method_1551();
		// Calls for any other world object, or from any other thread, are dropped.
		return world == client.field_1687 && client.method_18854();
	}

	/** Empfängt geänderte Blöcke (Blockkoordinaten) und geladene Chunks (Chunkkoordinaten). */
	public interface Listener
	{

		void blockChanged(int x, int y, int z);

		void chunkLoaded(int chunkX, int chunkZ);
	}
}
