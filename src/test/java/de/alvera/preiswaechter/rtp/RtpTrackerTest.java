package de.alvera.preiswaechter.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** How RtpTracker reads the server's waiting times and which replies set a world's cooldown. */
class RtpTrackerTest {

    private static final RtpWorld FARM_3 = new RtpWorld(RtpWorldType.FARM, 3);
    /**
     * Fails when the FARM list has no biome with the id "desert".
     */
    private static final RtpBiome DESERT = RtpBiomes.FARM.stream().filter(b -> "desert".equals(b.id())).findFirst().orElseThrow();

    private static RtpTracker inFarm3(long at) {
        RtpTracker tracker = new RtpTracker(null, (m, e) -> { });
        // The connect message puts the tracker in world 3, so later cooldowns fall on FARM_3.
        tracker.onChat("OPSUCHT » Verbinde zu FARMWELT 3 ...", at);
        return tracker;
    }

    @Test
    void waitingTimesInTheServersWordings() {
        // "2:30" is minutes and seconds: 150 s.
        assertEquals(150_000, RtpTracker.waitMillis("Du musst noch 2:30 warten"));
        assertEquals(125_000, RtpTracker.waitMillis("Bitte warte noch 2 Minuten und 5 Sekunden"));
        assertEquals(60_000, RtpTracker.waitMillis("Cooldown: 1 Minute"));
        assertEquals(45_000, RtpTracker.waitMillis("Abklingzeit 45s"));
        // "Min." counts as minutes.
        assertEquals(180_000, RtpTracker.waitMillis("Das geht erst in 3 Min."));
        // Without a waiting word the numbers mean something else.
        assertEquals(0, RtpTracker.waitMillis("Du hast 5 Sekunden Spawn Schutz"));
    }

    @Test
    void onlyRepliesToTheOwnRecentRequestSetACooldown() {
        RtpTracker tracker = inFarm3(0);
        // A teleport nobody asked for (e.g. /home) leaves the world free.
        tracker.onChat("OPSUCHT » Du wurdest an eine neue Position teleportiert", 10_000);
        assertEquals(0, tracker.remaining(FARM_3, 10_000));

        // A typed /rtp and the server's waiting time within ten seconds: the world is blocked that long.
        tracker.onTypedCommand("/rtp desert confirm", 20_000);
        tracker.onChat("OPSUCHT » Du musst noch 1:10 warten", 25_000);
        // 1:10 is 70 s, counted from the reply at 25 000.
        assertEquals(70_000, tracker.remaining(FARM_3, 25_000));
        // The reply that sets the cooldown ends the request.
        assertNull(tracker.request());

        // A waiting line later than ten seconds after the command is no reply to it.
        RtpTracker late = inFarm3(0);
        late.onTypedCommand("/rtp desert confirm", 20_000);
        // 31 000 is 11 s after the command at 20 000.
        late.onChat("OPSUCHT » Du musst noch 1:10 warten", 31_000);
        assertEquals(0, late.remaining(FARM_3, 31_000));

        // A long wait chimes once when it runs out in the world the player is in.
        assertNull(tracker.pollReady(94_000));
        // 25 000 + 70 000 = 95 000, so at 94 000 the world is not ready yet.
        assertEquals(FARM_3, tracker.pollReady(95_000));
        // After the poll, justReady still names the world a second later.
        assertEquals(FARM_3, tracker.justReady(96_000));
    }

    @Test
    void tooFastIsRetriedTwiceThenGivenUp() {
        RtpTracker tracker = inFarm3(0);
        assertEquals("rtp desert confirm", tracker.request(DESERT, FARM_3, 10_000));
        for (int retry = 1; retry <= 2; retry++) {
            // The replies come at 20 000 and 30 000, after the request at 10 000.
            long at = 10_000 * (retry + 1);
            tracker.onChat("OPSUCHT » Bitte warte kurz, bevor du einen weiteren Command ausführst", at);
            assertEquals(RtpTracker.Phase.WAITING, tracker.request().phase());
            // Ready again once the gap between two commands has passed.
            assertNull(tracker.tick(at + 1_000));
            // Between 1 000 and 1 200 ms after the reply the gap has passed.
            assertEquals(RtpTracker.Phase.READY, tracker.tick(at + 1_200).phase());
            assertEquals("rtp desert confirm", tracker.go(at + 1_300));
        }
        tracker.onChat("OPSUCHT » Bitte warte kurz, bevor du einen weiteren Command ausführst", 40_000);
        // The third too-fast reply drops the request.
        assertNull(tracker.request());
    }
}
