package de.alvera.preiswaechter.fabric;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;

import org.slf4j.LoggerFactory;

/**
 * The proof a Mojang name needs: joinServer with this client's session and a
 * server id that is the sha1 of a fresh nonce. The name and nonce go out with
 * the request.
 */
final class MojangProof {

    private static final SecureRandom RANDOM = new SecureRandom();

    private MojangProof() {
    }

    /** Throws when Mojang rejects the session or does not answer. */
    static void into(JsonObject out) throws Exception {
        class_310 client = class_310.method_1551();
        class_320 session = client.method_1548();
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        // 16 random bytes as 32 hex characters, new for every proof.
        String nonce = HexFormat.of().formatHex(raw);

        try {
            client.method_73361().comp_837().joinServer(session.method_44717(), session.method_1674(), serverId(nonce));
        } catch (Exception e) {
            failed(e);
            // Rethrown after counting, so callers still see the failure.
            throw e; // callers decide what happens here, this layer only speaks up
        }
        // Reached only after joinServer returned, which ends a run of failures.
        worked();

        out.addProperty("name", session.method_1676());
        out.addProperty("nonce", nonce);
    }

    // Consecutive joinServer failures: logged, and told once in the chat
    // when they clearly do not stop.
    private static int failures;
    private static long failingSince;
    private static boolean told;

    /** Last log line. */
    private static long loggedAt;

    /** Failing this long before the chat is told. */
    private static final long TELL_AFTER_MS = 90_000L;

    /** The log gets a line at most this often. */
    private static final long LOG_EVERY_MS = 60_000L;

    private static synchronized void failed(Exception e) {
        long now = System.currentTimeMillis();
        // The run starts at the first failure; a later success resets the count.
        if (failures++ == 0) failingSince = now;
        // An InvalidCredentials exception means the session itself is rejected, not a network blip.
        boolean dead = e.getClass().getSimpleName().contains("InvalidCredentials");

        if (now - loggedAt >= LOG_EVERY_MS) {
            loggedAt = now;
            LoggerFactory.getLogger("ChronoKit").warn(
                "Mojang nimmt die Anmeldung gerade nicht an ({}: {}), {} Mal in Folge",
                e.getClass().getSimpleName(), e.getMessage(), failures);
        }

        // The chat is told once per run, only after at least 3 failures spread over 90 s, so one
        // blip stays quiet.
        if (!told && failures >= 3 && now - failingSince >= TELL_AFTER_MS) {
            told = true;
            say(dead
                ? "Andere sehen deine Mimis und Cosmetics gerade nicht: Mojang nimmt die Anmeldung dieses Spiels nicht mehr an. Starte Minecraft einmal neu."
                : "Mojang antwortet gerade nicht: deine Mimis und Cosmetics sind für andere kurz unsichtbar. ChronoKit versucht es von selbst weiter.", 0xFFAA55);
        }
    }

    private static synchronized void worked() {
        // The all-clear only follows a failure message that was actually shown.
        if (told) {
            say("Mojang nimmt die Anmeldung wieder an: andere sehen deine Mimis und Cosmetics wieder.", 0x55FF88);
        }
        failures = 0;
        told = false;
    }

    private static void say(String text, int color) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            // No player means the message is dropped, not held.
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_43470("ChronoKit » ").method_54663(0x3DE0FF)
                        .method_10852(class_2561.method_43470(text).method_54663(color)), false);
            }
        });
    }

    /** The exact hash joinServer is called with. */
    static String serverId(String nonce) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The prefix and the nonce together are hashed; the server must build the same string
            // to check the join.
            return HexFormat.of().formatHex(sha1.digest(("chronokit:" + nonce).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
