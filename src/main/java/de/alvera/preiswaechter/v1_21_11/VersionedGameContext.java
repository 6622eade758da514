/*
 * Describes the client's current state for diagnostics: now() names the open screen by its type
 * and its title, cut to 24 characters, or reports the tab list, while the other methods pass
 * through the client's window flag and the level's two time values, with -1 when no level is
 * loaded.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.diag.GameContext;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_638;

@Implements(GameContext.class)
public class VersionedGameContext implements GameContext {

    @Override
    public String now() {
        class_310 client = class_310.method_1551();
        class_437 screen = client.field_1755;

        // Both screen types count as the inventory and are checked before the broader branches
        // below.
        if (screen instanceof class_490 || screen instanceof class_481) return "Inventar";

        // This branch must come before the generic screen branch, which would otherwise catch
        // container screens too.
        if (screen instanceof class_465) { // Behälter-Fenster
            String title = screen.method_25440().getString();
            // A title of 30 characters is cut to its first 24.
            return "Kiste: " + (title.length() > 24 ? title.substring(0, 24) : title);
        }

        if (screen != null) { // jedes andere Fenster
            String title = screen.method_25440().getString();
            return "Fenster: " + (title.isBlank() ? "Menü" : title.length() > 24 ? title.substring(0, 24) : title);
        }

        // kein Fenster: wird die Tab-Liste gezeigt?
        if (client.field_1690.field_1907.method_1434()) return "Tab-Liste";

        // An empty string means no screen is open and the tab list isn't shown.
        return "";
    }

    @Override
    public boolean windowActive() {
        return class_310.method_1551().method_1569();
    }

    @Override
    public long gameTime() {
        class_638 level = class_310.method_1551().field_1687;
        return level == null ? -1 : level.method_75260(); // -1 ohne Welt
    }

    @Override
    public long dayTime() {
        class_638 level = class_310.method_1551().field_1687;
        // Uses the same -1 value as gameTime when no level is loaded.
        return level == null ? -1 : level.method_8532();
    }
}
