package de.alvera.preiswaechter.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/**
 * Skins through the skin stand-in: the courier skin (Animationen › Überbringer) for an unknown name, a Bedrock name
 * (Geyser) and a served Java name, kept once the courier show wears it; a Mimi wearing a listed player's skin.
 */
class SkinsTest {

    /** Back to the page, so it is built anew with the finished look-up. */
    private static final String AGAIN = "sleep 500\nclick Mimis\ntick 2\nclick Animationen\ntick 2\nscreen\n";

    /**
     * Clears the old name with one backspace per character and types the new one. For "Niemand"
     * that is 7 backspaces. AGAIN then rebuilds the page so the finished look-up shows.
     */
    private static String rename(String old, String name) {
        return "click " + old + "\nkey end\n" + "key backspace\n".repeat(old.length()) + "type " + name + "\nkey enter\n" + AGAIN;
    }

    @Test
    void courierAndMimiSkinsAreLookedUpShownAndKept(@TempDir Path dir) throws Exception {
        // Alexa and Steff are served as Java players and Big Bob as a Bedrock player. Niemand is
        // in neither list, so its look-up finds nothing.
        Path data = dir.resolve("skins.json");
        Files.writeString(data, """
                { "players": { "Alexa": {"skin": "#c86432", "slim": true}, "Steff": {"skin": "#3366cc"} },
                  "bedrock": { "Big Bob": {"xuid": "2535412345678901", "skin": "#3a7d44"} } }
                """);
        // Order matters: unknown name, then the Bedrock name, then Alexa. Only then is the courier
        // show worn, and Steff is set on the Mimis page.
        Run run = Run.play(dir.resolve("game"), """
                join play.opsucht.net
                player Alexa
                player Steff
                give dirt
                give mace
                say /chronokit
                click Animationen
                tick 2
                click Animation suchen
                type Überbringe
                tick 2
                click Spielername
                type Niemand
                key enter
                """ + AGAIN + rename("Niemand", ".Big_Bob") + rename(".Big_Bob", "Alexa") + """
                click Überbringer
                tick 2
                click Mimis
                tick 2
                click leer = dein Skin
                type Steff
                key enter
                sleep 500
                tick 25
                screen
                key escape
                key escape
                key 1
                tick
                key 2
                """ + "sleep 250\ntick\n".repeat(6), "--skins", data.toString());
        assertEquals(0, run.exit, run.printed);
        assertTrue(run.lines.contains("[draw] Name nicht gefunden"), run.printed);
        // ".Big_Bob" is found by Geyser under "Big Bob", the second spelling the client tries.
        assertTrue(run.lines.contains("[draw] Skin von .Big_Bob"), run.printed);
        assertTrue(run.lines.contains("[draw] Skin von Alexa (schmale Arme)"), run.printed);
        assertTrue(run.lines.contains("[draw] Trägt den Skin von Steff"), run.printed);
        assertFalse(run.has("[chat] ", "hatte einen Fehler"), run.printed);

        // Kept: the Bedrock skin when it was found, Alexa's when the courier show wore it, Steff's on the Mimis page.
        Path kept = run.game.resolve("config/chronokit/skins/gemerkt");
        JsonObject list = JsonParser.parseString(Files.readString(kept.resolve("gemerkt.json"))).getAsJsonObject();
        // Keys in gemerkt.json are the lower-cased name, while "name" keeps the spelling as typed.
        assertEquals(".Big_Bob", list.getAsJsonObject(".big_bob").get("name").getAsString(), list.toString());
        assertTrue(list.getAsJsonObject("alexa").get("url").getAsString().contains("/texture/"), list.toString());
        assertTrue(list.has("steff"), list.toString());
        // getRGB returns ARGB, so the served "#c86432" reads back fully opaque as 0xFFC86432.
        assertEquals(0xFFC86432, ImageIO.read(kept.resolve("alexa.png").toFile()).getRGB(0, 0));
        // The kept Bedrock file is bedrock_big_bob.png, not a file named after the ".big_bob" key.
        assertEquals(0xFF3A7D44, ImageIO.read(kept.resolve("bedrock_big_bob.png").toFile()).getRGB(0, 0));
    }
}
