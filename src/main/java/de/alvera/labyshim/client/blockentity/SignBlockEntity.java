package de.alvera.labyshim.client.blockentity;

import de.alvera.labyshim.client.component.Component;

import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_8242;

/** Ein Schild in der Welt: die Vorder- und die Rückseite seines Textes. */
public final class SignBlockEntity extends BlockEntity {
    /** Eine der beiden beschreibbaren Flächen des Schilds. */
    public enum SignSide { FRONT, BACK }

    SignBlockEntity(class_2625 sign) {
        super(sign);
    }

    private class_8242 text(SignSide side) {
        var sign = (class_2625) this.vanilla;
        // Anything other than FRONT, including null, selects the back side.
        return side == SignSide.FRONT ? sign.method_49853() : sign.method_49854();
    }

    /** Ob das Spiel für die angegebene Seite einen Text führt. */
    public boolean hasSide(SignSide side) {
        return text(side) != null;
    }

    /**
     * Das Textobjekt der angegebenen Seite, nutzbar als Vergleichswert, um
     * Änderungen zu erkennen; {@code null}, wenn die Seite keinen Text hat.
     */
    public Object textVersion(SignSide side) {
        // Comparing by identity only works while the game swaps in a new text object on every
        // change; the object itself is not meant to be read.
        return text(side);
    }

    /** Ein kompakter Schlüssel aus der Blockposition des Schilds. */
    public long positionKey() {
        // Packs x, y and z into one long, suitable as a map key for each sign.
        return this.vanilla.method_11016().method_10063();
    }

    /** Die vier Zeilen der gewählten Seite – leer, falls die Seite nicht beschrieben ist. */
    public Component[] getLines(SignSide side) {
        var text = text(side);
        // Always exactly four entries, even for a missing side, so callers can index 0 to 3
        // without checking.
        var result = new Component[4];
        for (int i = 0; i < 4; i++) {
            var line = text == null ? null : text.method_49859(i, false);
            // Copies each line so that changes to the result never reach the sign; missing lines
            // become empty components, never null.
            result[i] = Component.of(line == null ? class_2561.method_43473() : line.method_27661());
        }
        return result;
    }

    /** Die vier Zeilen der gewählten Seite als einfacher Text. */
    public String[] getStringLines(SignSide side) {
        var text = text(side);
        var result = new String[4];
        for (int i = 0; i < 4; i++) {
            var line = text == null ? null : text.method_49859(i, false);
            // Missing lines give "" rather than null.
            result[i] = line == null ? "" : line.getString();
        }
        return result;
    }
}
