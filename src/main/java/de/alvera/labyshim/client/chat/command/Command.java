package de.alvera.labyshim.client.chat.command;

import de.alvera.labyshim.client.component.Component;

import java.util.List;

import net.minecraft.class_310;

/**
 * Ein Befehl der Chateingabe, erkannt an seiner Kurzform oder einem seiner
 * weiteren Namen (Groß-/Kleinschreibung egal).
 */
public abstract class Command {
    /** Die Kurzform, die die Spielerin wirklich tippt. */
    private final String prefix;
    /** Weitere Namen für denselben Befehl. */
    private final String[] aliases;

    protected Command(String prefix, String... aliases) {
        this.prefix = prefix;
        // The array is stored without copying; changes by the caller change the aliases.
        this.aliases = aliases;
    }

    /**
     * Führt den Befehl aus. Rückgabewert: {@code true}, wenn die Eingabe als
     * behandelt gilt.
     */
    public abstract boolean execute(String prefix, String[] args);

    /** Vorschläge zur Vervollständigung; standardmäßig keine. */
    public List<String> complete(String[] args) {
        return List.of();
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    /**
     * The primary name is checked first, then the aliases in order.
     */
    public boolean matches(String prefix) {
        if (this.prefix.equalsIgnoreCase(prefix)) return true;
        for (String a : this.aliases) if (a.equalsIgnoreCase(prefix)) return true;
        return false;
    }

    /** Zeigt die Nachricht im Chat, ausgeführt auf dem Spielthread. */
    protected void displayMessage(Component component) {
        // Unlike ChatExecutor.displayClientMessage, this does not check StreamMode, so command
        // output is always shown.
        class_310.method_1551().execute(() ->
                class_310.method_1551().field_1705.method_1743().method_1812(component.vanilla()));
    }

    protected void displayMessage(String string) {
        this.displayMessage(Component.text(string));
    }
}
