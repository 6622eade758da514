package de.alvera.preiswaechter.build;

import java.nio.ByteBuffer;

/**
 * Wie weit ein Bauplan ist — je Block einer von vier Ständen.
 *
 * <p>Gespeichert wird je Block nur der Stand, mit zwei Bit: vier Blöcke je
 * Byte.</p>
 */
public final class PlanProgress {
    /** Noch nicht begutachtet. */
    public static final byte UNSEEN = 0;
    /** Fehlt noch. */
    public static final byte MISSING = 1;
    /** Fertig gebaut. */
    public static final byte DONE = 2;
    /** Ein falscher Block steht an der Stelle. */
    public static final byte WRONG = 3;

    private static final int MAGIC = 0x434B5031;   // "CKP1"

    private final byte[] status;
    private final int[] counts = new int[4];
    private volatile int revision;
    private boolean dirty;

    public PlanProgress(int size) {
        status = new byte[size];
        counts[UNSEEN] = size;
    }

    public int size() { return status.length; }
    public byte get(int index) { return status[index]; }

    /** Setzt einen Block; meldet, ob sich etwas änderte. */
    public boolean set(int index, byte value) {
        byte old = status[index];
        if (old == value) return false;
        status[index] = value;
        // The old and new values index counts directly, so value must be 0 to 3; other values
        // throw.
        counts[old]--;
        counts[value]++;
        dirty = true;
        revision++;
        return true;
    }

    public int count(byte value) { return counts[value]; }
    /** Steigt bei jeder Änderung — wer eine Kopie zeichnet, prüft das. */
    public int revision() { return revision; }

    /** Prozent, nach unten gerundet — zeigt nie fertig, was noch fehlt. */
    public int percent() {
        if (status.length == 0) return 100;
        // Floored, so 199 of 200 done gives 99, never 100; an empty plan counts as complete.
        return (int) Math.floor(counts[DONE] * 100.0 / status.length);
    }

    public boolean takeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    // ---- Speichern -------------------------------------------------------

    public byte[] save(long fingerprint) {
        // Kopf: Kennung, Fingerabdruck, Größe; danach vier Blöcke je Byte
        ByteBuffer out = ByteBuffer.allocate(16 + (status.length + 3) / 4);
        out.putInt(MAGIC).putLong(fingerprint).putInt(status.length);
        for (int i = 0; i < status.length; i += 4) {
            int packed = 0;
            for (int j = 0; j < 4 && i + j < status.length; j++) {
                // Block i + j goes to bit 2j, so the first block of each group sits in the lowest
                // two bits.
                packed |= (status[i + j] & 3) << (j * 2);
            }
            out.put((byte) packed);
        }
        return out.array();
    }

    /**
     * Liest einen gespeicherten Fortschritt — oder {@code null}, wenn er nicht
     * zu diesem Plan passt.
     *
     * @param length erwartete Blockzahl; stimmt sie nicht mit dem überein, was
     *               die Datei meldet, ist es ein anderer Plan
     */
    public static PlanProgress load(byte[] bytes, int length, long fingerprint) {
        if (bytes == null || bytes.length < 16) return null;
        ByteBuffer in = ByteBuffer.wrap(bytes);
        if (in.getInt() != MAGIC) return null;
        if (in.getLong() != fingerprint) return null;
        // A different block count means another plan even if the fingerprint matches.
        if (in.getInt() != length) return null;
        if (in.remaining() < (length + 3) / 4) return null;

        PlanProgress progress = new PlanProgress(length);
        for (int i = 0; i < length; i += 4) {
            int packed = in.get() & 0xFF;
            for (int j = 0; j < 4 && i + j < length; j++) {
                // set() keeps counts in step; it also sets dirty, which is reset below because
                // freshly loaded data is unchanged.
                progress.set(i + j, (byte) ((packed >> (j * 2)) & 3));
            }
        }
        progress.dirty = false;
        return progress;
    }
}
