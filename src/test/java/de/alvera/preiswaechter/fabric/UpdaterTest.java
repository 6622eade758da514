/*
 * Runs two clients side by side against local update offers and checks their chat: one offer is
 * 9.9.9 with a notes line and a jar signed by a throwaway Ed25519 key, the other is 2.0.9. The
 * first client is told about 9.9.9, starts the download on "update jetzt", refuses it, and leaves
 * no installed jar anywhere under the temp directory. The second must stay silent about an offer,
 * yet report itself current when asked. A second test checks Updater.newer directly with version
 * pairs.
 */
package de.alvera.preiswaechter.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Run;

/** The update check on joining offers only a newer version, and a download not signed with ChronoKit's key is refused. */
class UpdaterTest {

    /**
     * The 13 s wait lets the check run on joining read the offer before "update jetzt" asks to
     * install it.
     */
    private static final String SCRIPT_NEWER = """
            join play.opsucht.net
            sleep 13000
            tick 5
            say /chronokit update jetzt
            sleep 1000
            tick 5
            quit
            """;

    /**
     * Plain "update" asks for the status, so this run prints a verdict even though it shows no
     * offer.
     */
    private static final String SCRIPT_NOT_NEWER = """
            join play.opsucht.net
            sleep 13000
            tick 5
            say /chronokit update
            sleep 1000
            tick 5
            quit
            """;

    @Test
    void offersNewerVersionAndRefusesItsForeignSignature(@TempDir Path dir) throws Exception {
        // The same bytes go into both jars; they are never run, only hashed and signed.
        byte[] jar = "kein echtes ChronoKit".getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("ChronoKit-9.9.9.jar"), jar);
        Files.write(dir.resolve("ChronoKit-2.0.9.jar"), jar);
        // Signed well, over the very text the client checks, but with a key that is not ChronoKit's.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        // The signed text is "oeffentlich|version|hash", with the hash as lowercase hex, so only
        // the key differs from a real release.
        signer.update(("oeffentlich|9.9.9|" + hash).getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        Path newer = Files.writeString(dir.resolve("newer.json"), """
                { "version": "9.9.9", "notes": ["Neu: schnellere Preise"], "file": "ChronoKit-9.9.9.jar", "signature": "%s" }
                """.formatted(signature));
        // 2.0.9 is older than the running 2.0.24, though it sorts after it as text.
        Path older = Files.writeString(dir.resolve("older.json"), """
                { "version": "2.0.9", "file": "ChronoKit-2.0.9.jar" }
                """);
        Path home = dir.resolve("home");
        // Both clients start before either is finished, so the runs overlap and share one
        // user.home.
        Run.Pending first = Run.start(dir.resolve("game1"), SCRIPT_NEWER, "--updates", newer.toString(), "-Duser.home=" + home);
        Run.Pending second = Run.start(dir.resolve("game2"), SCRIPT_NOT_NEWER, "--updates", older.toString(), "-Duser.home=" + home);
        Run run = first.finish();
        Run none = second.finish();

        assertEquals(0, run.exit, run.printed);
        assertTrue(run.has("[chat] ", "Version 9.9.9 ist da (du hast 2.0.24)"), run.printed);
        assertTrue(run.lines.contains("[chat]   • Neu: schnellere Preise"), run.printed);
        assertTrue(run.has("[chat] ", "Lade Version 9.9.9"), run.printed);
        assertTrue(run.has("[chat] ", "nicht echt signiert – sie wird nicht installiert"), run.printed);
        // Searches every file under the temp directory, so no installed jar may appear in either
        // game or in the shared home.
        try (Stream<Path> files = Files.walk(dir)) {
            assertTrue(files.noneMatch(f -> f.getFileName().toString().equals("ChronoKit.jar")
                    || f.getFileName().toString().startsWith("chronokit-fabric-")), run.printed);
        }

        assertEquals(0, none.exit, none.printed);
        assertFalse(none.printed.contains("ist da"), none.printed);
        assertFalse(none.printed.contains("Jetzt aktualisieren"), none.printed);
        // Asked directly, the client shows that it did read the offer and found it not newer.
        assertTrue(none.has("[chat] ", "Du hast die neueste Version (2.0.24)"), none.printed);
    }

    @Test
    void comparesVersionsPartByPartAsNumbers() {
        // The asserts require numeric parts: 10 beats 9 and 2.1 beats 2.0.99. An extra part only
        // counts as newer when it is nonzero, since 2.0 and 2.0.0 are newer than neither. A suffix
        // such as "-beta" never makes a version newer.
        assertTrue(Updater.newer("2.0.24.1", "2.0.24"));
        assertTrue(Updater.newer("2.1", "2.0.99"));
        assertTrue(Updater.newer("10.0.0", "9.9.9"));
        assertFalse(Updater.newer("2.0.24", "2.0.24"));
        assertFalse(Updater.newer("2.0", "2.0.0"));
        assertFalse(Updater.newer("2.0.0", "2.0"));
        assertFalse(Updater.newer("2.0.24-beta", "2.0.24"));
    }
}
