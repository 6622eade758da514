package de.alvera.preiswaechter.sign;

import de.alvera.labyshim.client.blockentity.SignBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Speichert je Schild zwischen, was sich daraus ableiten lässt,
 * und rechnet es nur neu, wenn sich der Textstand einer Seite geändert hat.
 * <p>
 * Einträge, die seit dem letzten {@link #sweep()} nicht abgefragt wurden, fallen beim nächsten weg.
 */
public final class SignMemo<T> {

	/**
	 * front and back hold the text states seen last; they are compared by identity, not by equals.
	 */
	private static final class Slot<T> {
		/** Die Textstände der beiden Seiten beim letzten Abruf. */
		Object front, back;
		T value;
		/**
		 * Set when the slot is new or a side's text state has changed; get then runs the function
		 * once and clears it.
		 */
		boolean stale;
		/** Der Durchgang, in dem der Eintrag zuletzt abgefragt wurde. */
		int pass;
	}

	private final Long2ObjectOpenHashMap<Slot<T>> slots = new Long2ObjectOpenHashMap<>();
	private int pass;

	/**
	 * Erzeugt das Ergebnis nur neu, wenn das Schild an dieser Stelle eines anderen Standes ist.
	 */
	public T get(SignBlockEntity sign, Function<SignBlockEntity, T> derive) {
		Object front = sign.textVersion(SignBlockEntity.SignSide.FRONT);
		Object back = sign.textVersion(SignBlockEntity.SignSide.BACK);
		Slot<T> slot = slot(sign.positionKey(), front, back);
		if (slot.stale) {
			slot.value = derive.apply(sign);
			slot.stale = false;
		}
		return slot.value;
	}

	/**
	 * Das gemerkte Ergebnis dessen ausliefern,
	 * was an diesem Ort steht.
	 *
	 * @param front der Stand der Vorderseite
	 * @param back der Stand der Rückseite; hat sich eine Seite verändert,
	 * bekommt {@code supplier} die Arbeit zugeteilt
	 */
	public T get(long position, Object front, Object back, Supplier<T> supplier) {
		Slot<T> slot = slot(position, front, back);
		if (slot.stale) {
			slot.value = supplier.get();
			slot.stale = false;
		}
		return slot.value;
	}

	private Slot<T> slot(long position, Object front, Object back) {
		Slot<T> slot = slots.get(position);
		if (slot == null) {
			slot = new Slot<>();
			slot.stale = true;
			slots.put(position, slot);
		} else if (slot.front != front || slot.back != back) {
			slot.stale = true;
		}
		slot.front = front;
		slot.back = back;
		// Marks the slot as used in this pass, so the next sweep keeps it.
		slot.pass = pass;
		return slot;
	}

	/**
	 * Entfernt die Einträge, die seit dem letzten Aufruf nicht abgefragt wurden,
	 * und beginnt einen neuen Durchgang.
	 */
	public void sweep() {
		int now = pass;
		// Drops every slot not fetched since the last sweep; a sign out of view for one full pass
		// is rebuilt later.
		slots.values().removeIf(slot -> slot.pass != now);
		// Not before removeIf, or slots fetched in this pass would be dropped too.
		pass++;
	}

	public void clear() {
		slots.clear();
	}

	public int size() {
		return slots.size();
	}
}
