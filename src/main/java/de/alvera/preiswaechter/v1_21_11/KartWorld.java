package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.kart.Kart;
import de.alvera.preiswaechter.kart.KartSession;
import de.alvera.preiswaechter.kart.Pickups;
import de.alvera.preiswaechter.kart.Race;
import de.alvera.preiswaechter.kart.Rival;
import de.alvera.preiswaechter.kart.Shot;
import de.alvera.preiswaechter.kart.Surface;
import de.alvera.preiswaechter.kart.Swarm;
import de.alvera.preiswaechter.kart.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Quaternionf;

/**
 * Draws the kart race into the world: track blocks, loops, start lights,
 * karts, drivers, pickups and effects.
 */
public final class KartWorld {
    private static final ArsenalStage STAGE = new ArsenalStage();

    private KartWorld() {}

    static void begin() {
        lightsSeen = -1;
        lapsSeen = 0;
        finishSeen = false;
        landedSeen = true;
        bumpedSeen = 9F;
        LINE_OF = null;
        STAGE.bits.clear();
    }

    /** Drops what the stage still holds. */
    static void end() {
        STAGE.bits.clear();
    }

    /** Draws this frame's kart world. */
    public static void submit(class_4587 pose, class_11659 camera, class_243 cam, Quaternionf rotation) {
        KartSession session = KartDriving.session();
        long now = System.nanoTime();
        // The frame step starts at 0 on the first frame and is capped at 0.05 s, so a stall or a
        // long pause never feeds one huge step into spark, puff or stage motion timers.
        float dt = LAST_NANOS == 0L ? 0F : Math.min(0.05F, (now - LAST_NANOS) / 1e9F);
        LAST_NANOS = now;
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        KartWatch.Watch watch = session == null ? KartWatch.shown() : null;
        // Nothing is drawn without a level; with no session and no watched race the frame still
        // runs while the stage holds bits, so leftover effects finish playing out.
        if (level == null || session == null && watch == null && STAGE.bits.isEmpty()) return;
        STAGE.level = level;
        ShowEffects.make();
        FriendShapes.make();
        STAGE.frame(pose, camera, cam, rotation);
        if (session != null) {
            long nowMs = KartDriving.now();
            // Copied sessions and riders over unloaded chunks get full brightness, since the level
            // holds no light to read there.
            int road = session.copy() || !loaded(level, session.kart().x, session.kart().z) ? 0xF000F0
                : FriendsWorld.lightAt(level, session.kart().x, session.kart().y + 0.5, session.kart().z);
            // The track, its loops and the start lights
            track(STAGE, level, session.track(), !session.copy());
            loops(STAGE, level, session.track(), session.copy());
            lights(STAGE, session, nowMs, road);

            // The eye view renders no driver over our own kart; the chase view does.
            boolean eye = KartDriving.driving() && session.view() == KartSession.View.EYES;

            // My own car in its paintwork, trick included; in eye view the
            // driver only shows over the loop
            Kart kart = session.kart();
            // The drawn heading adds the spin and, while a trick runs, the trick angle; the
            // physics heading in kart.yaw stays untouched.
            float yaw = kart.yaw + kart.spinAngle() + (kart.tricking() ? kart.trickAngle() : 0F);
            // While protected or ghosted the kart pulses between about 0.25 and 0.65 alpha, e.g.
            // sin = 1 gives 0.45 + 0.2 = 0.65.
            float alpha = kart.protectedFor() > 0F || kart.ghostFor() > 0F
                ? 0.45F + 0.2F * (float) Math.sin(nowMs * 0.02) : 1F;
            kart(STAGE, session.track(), KartModel.in(0xE0353F), kart.x, kart.y, kart.z,
                yaw, kart.roll, kart.wheel, kart.drifting, kart.boost > 0F, road, alpha, kart.loopAngle());
            // In eye view the own driver is skipped except inside a loop, where the camera leaves
            // the seat.
            if (!eye || kart.looping())
                driver(STAGE, ShowSkin.own(), kart.x, kart.y, kart.z, yaw, kart.wheel,
                    celebrating(session, nowMs), road, alpha, kart.loopAngle());
            if (kart.gliding()) glider(STAGE, kart.x, kart.y, kart.z, kart.yaw, 0);

            // The ghost of my fastest run
            float[] ghost = session.ghostAt(nowMs);
            if (ghost != null) {
                // The ghost is always drawn fully lit and translucent, independent of the world's
                // light.
                int ghostLight = 0xF000F0;
                // The ghost carries no pitch of its own, so a loop pitch is derived from its
                // position, or 0 off the ring.
                float gp = loopPitch(session.track(), ghost[0], ghost[1], ghost[2], 0F);
                kart(STAGE, session.track(), KartModel.in(0xE8F4FF), ghost[0], ghost[1], ghost[2],
                    ghost[3], 0F, 0F, false, false, ghostLight, 0.35F, gp);
                driver(STAGE, ShowSkin.own(), ghost[0], ghost[1], ghost[2], ghost[3], 0F,
                    false, ghostLight, 0.3F, gp);
            }

            // The deal partner and every further rider, each in their own colour
            Rival rival = session.rival();
            // The partner is drawn only once a position has been seen for it.
            if (rival != null && rival.seen) {
                int light = session.copy() || !loaded(level, rival.x, rival.z) ? 0xF000F0
                    : FriendsWorld.lightAt(level, rival.x, rival.y + 0.5, rival.z);
                float rp = loopPitch(session.track(), rival.x, rival.y, rival.z, rival.pitch);
                kart(STAGE, session.track(), KartModel.in(0x2F6FD8), rival.x, rival.y, rival.z,
                    rival.yaw, (float) (now / 1e9 * rival.speed / 0.25),
                    0F, rival.drifting, false, light, 1F, rp);
                driver(STAGE, ShowSkin.player(rival.name, ShowSkin.own()), rival.x, rival.y, rival.z,
                    rival.yaw, 0F, rival.finishShown(), light, 1F, rp);
                // A soft light over the partner
                float[] fr = STAGE.view(rival.x, rival.y + 1.05, rival.z);
                STAGE.light(fr[0], fr[1], fr[2], 0.22F, 0xB04A8CFF);
            }
            for (var entry : session.rivals().entrySet()) {
                Rival rider = entry.getValue();
                if (!rider.seen) continue;
                int light = session.copy() || !loaded(level, rider.x, rider.z) ? 0xF000F0
                    : FriendsWorld.lightAt(level, rider.x, rider.y + 0.5, rider.z);
                // A tricking rider spins a full turn every 500 ms: 500 x 0.72 gives 360 degrees.
                float yawR = rider.yaw + (rider.tricking ? (nowMs % 500L) * 0.72F : 0F);
                double dist = Math.sqrt(Math.pow(rider.x - STAGE.camX, 2)
                    + Math.pow(rider.y + 0.4 - STAGE.camY, 2) + Math.pow(rider.z - STAGE.camZ, 2));
                // Riders fade as they near the camera: at 0.6 blocks or closer alpha floors at
                // 0.12, full at 2.2 blocks.
                float fade = (float) Math.max(0.12, Math.min(1, (dist - 0.6) / 1.6));
                kart(STAGE, session.track(), KartModel.in(colour(entry.getKey())), rider.x, rider.y,
                    rider.z, yawR, (float) (now / 1e9 * rider.speed / 0.25),
                    0F, rider.drifting, false, light, fade,
                    loopPitch(session.track(), rider.x, rider.y, rider.z, rider.pitch));
                driver(STAGE, ShowSkin.player(rider.name, ShowSkin.own()), rider.x, rider.y, rider.z,
                    yawR, 0F, rider.finishShown(), light, fade,
                    loopPitch(session.track(), rider.x, rider.y, rider.z, rider.pitch));
                // Gliders close to the camera skip the elytra so it does not fill the view; each
                // slot gets its own item id.
                if (rider.gliding && dist > 2.5)
                    glider(STAGE, rider.x, rider.y, rider.z, rider.yaw, entry.getKey() + 1);
                // The rider's name, once far enough away to need it
                if (dist > 4)
                    FriendRides.name(STAGE, rider.name, (float) (rider.x - STAGE.camX),
                        (float) (rider.y + 1.15 - STAGE.camY), (float) (rider.z - STAGE.camZ), 0.45F);
            }
            effects(STAGE, session, nowMs, dt);
            extras(STAGE, mc, session, nowMs);
        } else if (watch != null) {
            watched(STAGE, level, watch, now);
        }
        // Stage motion, its bits and the final flush run every frame, even when only leftover bits
        // remain.
        STAGE.move(dt);
        STAGE.drawBits();
        STAGE.flush();
    }

    /**
     * Draws a watched race: its track and every seen rider, labelled.
     */
    private static void watched(ArsenalStage stage, class_638 level, KartWatch.Watch watch, long now) {
        // A watched race may carry no track; then only riders are drawn and pitch comes from the
        // rider or KartWatch.slope.
        Track track = watch.track();
        if (track != null) {
            track(stage, level, track, !watch.copy());
            loops(stage, level, track, watch.copy());
        }
        boolean filming = KartWatch.filming();
        boolean sky = filming && KartWatch.mode() == KartWatch.Mode.TOP;
        // -1 matches no rider key, so without filming nobody counts as followed.
        int picked = filming ? KartWatch.followedNow() : -1;
        List<Integer> order = watch.order();
        // Every seen rider in the field
        for (var entry : watch.rivals().entrySet()) {
            Rival rider = entry.getValue();
            if (!rider.seen) continue;
            int road = 0xF000F0;
            if (!watch.copy() && loaded(level, rider.x, rider.z)) {
                // Block light floored at 12 keeps watched riders visible at night; sky light is
                // kept as read.
                int packed = FriendsWorld.lightAt(level, rider.x, rider.y + 0.5, rider.z);
                // Floor the block light so nobody vanishes in the dark
                road = class_765.method_23687(Math.max(class_765.method_24186(packed), 12),
                    class_765.method_24187(packed));
            }
            // Same 500 ms spin as for rivals, timed from the wall clock since this path has no
            // race time.
            float yawR = rider.yaw + (rider.tricking ? (System.currentTimeMillis() % 500L) * 0.72F : 0F);
            // Distance to the camera, for fading and labels
            double gdist = Math.sqrt(Math.pow(rider.x - stage.camX, 2)
                + Math.pow(rider.y + 0.4 - stage.camY, 2) + Math.pow(rider.z - stage.camZ, 2));
            // While filming, riders other than the followed one are hidden up close
            // and fade in as the camera moves away
            if (filming && entry.getKey() != picked && gdist < 4.5) continue;
            // Non-followed riders while filming go from invisible at 4.5 blocks to full at 5.5
            // blocks; others use the usual 0.12 to 1 fade.
            float fade = filming && entry.getKey() != picked
                ? (float) Math.min(1, (gdist - 4.5) / 1.0)
                : (float) Math.max(0.12, Math.min(1, (gdist - 0.6) / 1.6));
            float wp = track == null ? (rider.pitch != 0 ? rider.pitch : KartWatch.slope(entry.getKey()))
                : loopPitch(track, rider.x, rider.y, rider.z, rider.pitch);
            kart(stage, track, KartModel.in(colour(entry.getKey())), rider.x, rider.y, rider.z,
                yawR, (float) (now / 1e9 * rider.speed / 0.25), 0F, rider.drifting, false, road, fade, wp);
            driver(stage, ShowSkin.player(rider.name, ShowSkin.own()), rider.x, rider.y, rider.z,
                yawR, 0F, rider.finishShown(), road, fade, wp);
            if (rider.gliding && gdist > 2.5)
                glider(stage, rider.x, rider.y, rider.z, rider.yaw, entry.getKey() + 1);
            // rank is -1 for a rider missing from the order, which labels them "0" and stacks them
            // past the top of the sky column.
            int rank = order.indexOf(entry.getKey());
            // Labels past arm's length; without filming only within the shown range
            if (gdist > 3.5 && (filming || gdist < SHOWN)) {
                // Label scale grows with distance: in sky view gdist / 18 clamped to 0.45..6,
                // otherwise gdist / 22 clamped to 0.45..1.6; e.g. 44 blocks gives 2 in sky view,
                // 1.6 otherwise.
                float scale = sky ? (float) Math.min(6, Math.max(0.45, gdist / 18))
                    : (float) Math.min(1.6, Math.max(0.45, gdist / 22));
                // Sky view lifts the labels into a screen-up stack by standing, so
                // they never pile where the caravan overlaps seen from above
                double sink = sky ? (0.6 * scale + (order.size() - 1 - rank) * 0.36 * scale) : 0;
                // Outside sky view larger labels lift a little above the head so they clear the
                // figure.
                double lift = sky ? 0 : (scale - 0.45) * 0.5;
                // The followed one reads yellow, the rest white, on a dark backing
                FriendRides.name(stage, (rank + 1) + " " + rider.name,
                    (float) (rider.x + stage.up.x() * sink - stage.camX),
                    (float) (rider.y + 1.15 + lift + stage.up.y() * sink - stage.camY),
                    (float) (rider.z + stage.up.z() * sink - stage.camZ), scale,
                    entry.getKey() == picked ? 0xFFFFD84A : 0xFFFFFFFF, 0x90000000);
            }
            // From the sky each rider gets a coloured ground ring and beam that grow with
            // distance, so small far karts remain findable.
            if (sky) {
                stage.groundRing((float) (rider.x - stage.camX), (float) (rider.y + 0.05 - stage.camY),
                    (float) (rider.z - stage.camZ), (float) (1.1 + gdist / 70),
                    0xC0000000 | colour(entry.getKey()));
                float[] beam = stage.view(rider.x, rider.y + 1.2, rider.z);
                stage.light(beam[0], beam[1], beam[2], (float) Math.min(4, 0.5 + gdist / 30),
                    0xC0000000 | colour(entry.getKey()));
            }
        }
    }

    private static final int[] COLOURS =
        {0x2F6FD8, 0x2FB84A, 0xF2C230, 0x8E44D8, 0xF07A1E, 0x22C7D8,
            0xF06AB0, 0x9AD82F, 0x8A5A32, 0x14907E, 0xC0309A, 0x283C8C,
            0x7E8C2A, 0xF08A7A, 0x6AB0F0, 0xB07AF0};

    /**
     * floorMod wraps any slot, negative ones included, onto the 16 colours; slot 16 repeats slot
     * 0.
     */
    static int colour(int slot) { return COLOURS[Math.floorMod(slot, COLOURS.length)]; }

    /** An elytra over a gliding rider. */
    private static void glider(ArsenalStage stage, double x, double y, double z, float yaw, int slot) {
        // Item ids 9100 + slot keep each glider apart from pickups (9200s), shots (9300s), swarms
        // (9400s) and the shield (9500).
        stage.item(9100 + slot, ArsenalStage.item("minecraft:elytra"),
            (float) (x - stage.camX), (float) (y + 1.05 - stage.camY), (float) (z - stage.camZ),
            1.15F, 180 - yaw, 90, 0, class_4608.field_21444);
    }

    private static void extras(ArsenalStage stage, class_310 client, KartSession session, long now) {
        Pickups pickups = session.pickups();
        // A slow common bob and turn for all pickups
        float bob = (float) Math.sin(now * 0.004) * 0.08F;
        // turn runs 0 to 359.9 degrees over each 3.6 s.
        float turn = (now % 3600L) / 10F;
        if (pickups != null) {
            for (int i = 0; i < pickups.boxes(); i++) {
                // Hidden boxes, e.g. ones already taken, are skipped but keep their index.
                if (!pickups.boxShown(i, now)) continue;
                double[] box = pickups.box(i);
                float x = (float) (box[0] - stage.camX);
                float y = (float) (box[1] + 0.75 + bob - stage.camY);
                float z = (float) (box[2] - stage.camZ);
                stage.block(AMETHYST, x, y, z,
                    0.42F, turn, 25F, 25F, 0xF000F0);
                stage.light(x, y, z, 0.25F, 0x90C080FF);
            }
            // Gems: a spinning emerald
            for (int i = 0; i < pickups.gems(); i++) {
                if (!pickups.gemShown(i, now)) continue;
                double[] gem = pickups.gem(i);
                stage.item(9200 + i, EMERALD, (float) (gem[0] - stage.camX),
                    (float) (gem[1] + 0.55 + bob - stage.camY),
                    (float) (gem[2] - stage.camZ), 0.45F, turn * 2F, 0, 0, class_4608.field_21444);
            }
        }
        // index is shared by shots and swarms, so swarm item ids start past the last shot and
        // never collide with it.
        int index = 0;
        for (Shot shot : session.shots()) {
            double[] at = shot.at(session.track(), now);
            // A shot with no position at this time is skipped and does not advance index.
            if (at == null) continue;
            float x = (float) (at[0] - stage.camX), y = (float) (at[1] - stage.camY),
                z = (float) (at[2] - stage.camZ);
            switch (shot.kind()) {
                case ROCKET -> {
                    stage.item(9300 + index, KartWorld.ROCKET, x, y + 0.35F, z, 0.5F,
                        180 - shot.yaw(), 90, 0, class_4608.field_21444);
                    stage.sparks(at[0], at[1] + 0.35, at[2], 1, 0.6F, 0xFFFFD060, 0xFF4010, 0.05F, 0.2F);
                    stage.light(x, y + 0.35F, z, 0.2F, 0xC0FFB040);
                }
                case SLIME -> {
                    stage.item(9300 + index, SLIME, x, y + 0.2F, z, 0.55F, turn, 0, 0, class_4608.field_21444);
                    stage.groundRing(x, y + 0.03F, z, 0.55F, 0x7060D040);
                }
                case WEB -> stage.block(KartWorld.COBWEB, x, y + 0.45F, z, 0.9F, 0, 0, 0, 0xF000F0);
            }
            index++;
        }
        for (Swarm swarm : session.swarms()) {
            for (int b = 0; b < 3; b++) {
                double a = now * 0.012 + b * 2.1;
                float bx = (float) (swarm.x + Math.cos(a) * 0.35 - stage.camX);
                float by = (float) (swarm.y + 0.4 + Math.sin(a * 1.7) * 0.12 - stage.camY);
                float bz = (float) (swarm.z + Math.sin(a) * 0.35 - stage.camZ);
                // Three bees per swarm take ids 9400 + index x 3 + b, unique per swarm and bee.
                stage.item(9400 + index * 3 + b, KartWorld.HONEY, bx, by, bz, 0.28F,
                    (float) Math.toDegrees(a), 0, 0, class_4608.field_21444);
            }
            index++;
        }
        Kart me = session.kart();
        if (me.shielded()) {
            double a = now * 0.004;
            // The totem circles the kart once every 2 pi / 0.004 ms, about 1.57 s, at 0.55 blocks.
            stage.item(9500, TOTEM, (float) (me.x + Math.cos(a) * 0.55 - stage.camX),
                (float) (me.y + 0.5 - stage.camY), (float) (me.z + Math.sin(a) * 0.55 - stage.camZ),
                0.35F, (float) Math.toDegrees(-a), 0, 0, class_4608.field_21444);
            stage.groundRing((float) (me.x - stage.camX), (float) (me.y + 0.03 - stage.camY),
                (float) (me.z - stage.camZ), 0.75F, 0x60FFD24A);
        }

        // Iced: a trickle of frosty sparks under the car
        if (me.iced())
            stage.sparks(me.x, me.y + 0.1, me.z, 1, 0.5F, 0xFFBFE8FF, 0x80C0FF, 0.04F, 0.3F);

        // A carried follower hovers above with a gentle bob
        if (session.carried(now)) {
            float hx = (float) (me.x - stage.camX);
            float hy = (float) (me.y + 1.3 + Math.sin(now * 0.01) * 0.08 - stage.camY);
            float hz = (float) (me.z - stage.camZ);
            stage.glow(ShowEffects.SOFT, hx, hy, hz, 0.5F, 0, 0xC060C8FF);
            stage.light(hx, hy, hz, 0.3F, 0xFFB0E8FF);
            stage.sparks(me.x, me.y + 1.3, me.z, 1, 0.4F, 0xFFB0E8FF, 0x60A0FF, 0.04F, 0.1F);
        }

        // Low grip: particles drifting down around the camera
        if (me.grip < 1F && client.field_1687 != null)
            for (int i = 0; i < stage.many(6); i++) {
                double px = stage.camX + (stage.random.nextDouble() - 0.5) * 24;
                double pz = stage.camZ + (stage.random.nextDouble() - 0.5) * 24;
                client.field_1687.method_8406(class_2398.field_18306, px,
                    stage.camY + 6 + stage.random.nextDouble() * 4, pz, 0, -1, 0);
            }
    }

    /**
     * Each named block or item falls back to the given state when the id cannot be resolved.
     */
    private static final class_2680 AMETHYST = ArsenalStage.block("minecraft:amethyst_block",
        class_2246.field_10340.method_9564());
    private static final class_1799 EMERALD =
        ArsenalStage.item("minecraft:emerald");
    /**
     * Resolved block states are cached by id; entries are never removed.
     */
    private static final Map<String, class_2680> STATES = new HashMap<>();
    // The start line, read from the floor and oriented along the line
    private static Track LINE_OF;
    private static final List<double[]> LINE = new ArrayList<>();
    private static int lightsSeen;
    private static float puff;
    private static float spark;
    private static int lapsSeen;
    private static boolean finishSeen;
    private static boolean landedSeen = true;
    /**
     * 9 is above any bump timer reached in practice, so no stale bump fires on the first frame
     * after begin.
     */
    private static float bumpedSeen = 9F;
    /** When the last frame was drawn, for the frame step. */
    private static long LAST_NANOS;

    private static final class_2680 COBWEB = ArsenalStage.block("minecraft:cobweb",
        class_2246.field_10340.method_9564());
    private static final class_1799 ROCKET = ArsenalStage.item("minecraft:firework_rocket");
    private static final class_1799 SLIME = ArsenalStage.item("minecraft:slime_ball");
    private static final class_1799 HONEY = ArsenalStage.item("minecraft:honeycomb");
    private static final class_1799 TOTEM = ArsenalStage.item("minecraft:totem_of_undying");

    private static final String RAIL_BLOCK = "minecraft:quartz_block";
    private static final String WHITE_BLOCK = "minecraft:white_concrete";
    /** How far from the camera track tiles and loops are drawn. */
    private static final double SHOWN = 64.0;
    /** Face mask for the pieces of a loop that is not built in the world. */
    private static final int RING_FACES = 51;

    private static final float[] EX = {1, 0, 0}, EY = {0, 1, 0}, EZ = {0, 0, 1};

    /**
     * Draws a model in the kart's orientation — nose along the heading, lifted
     * to the road, the ramp's pitch with it — as quads in the translucency
     * pass. {@code roll} and {@code steer} feed the model's wheel rigs.
     */
    private static void kart(ArsenalStage stage, Track track, KartModel.Paintwork paint, double x, double y, double z,
                      float yaw, float roll, float steer, boolean drifting, boolean boosting,
                      int light, float alpha) { kart(stage, track, paint, x, y, z, yaw, roll, steer, drifting, boosting, light, alpha, 0); }

    /** As {@link #kart}, with an explicit pitch override drawn under an active loop. */
    private static void kart(ArsenalStage stage, Track track, KartModel.Paintwork paint, double x, double y, double z,
                      float yaw, float roll, float steer, boolean drifting, boolean boosting,
                      int light, float alpha, float pitchOverride) {
        double yr = Math.toRadians(yaw);
        double hx = -Math.sin(yr), hz = Math.cos(yr);
        double yf = track == null ? Double.NaN : track.topAt(x + hx * 0.4, z + hz * 0.4);
        double yb = track == null ? Double.NaN : track.topAt(x - hx * 0.4, z - hz * 0.4);
        float pitch = !Double.isNaN(yf) && !Double.isNaN(yb)
            ? (float) Math.toDegrees(Math.atan2(yf - yb, 0.8)) * 0.6F : 0;
        // Ground pitch is read 0.4 blocks ahead and behind, damped to 60% and clamped to ±25
        // degrees; e.g. a 0.4 rise over 0.8 gives about 26.6 x 0.6 = 16 degrees. A loop pitch
        // replaces it unclamped.
        pitch = pitchOverride != 0 ? pitchOverride : Math.max(-25, Math.min(25, pitch));
        // A light bank into the steering — stronger while a drift holds
        float bank = pitchOverride != 0 ? 0 : -steer * (drifting ? 7F : 3.5F);
        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416((float) (x - stage.camX), (float) (y - stage.camY), (float) (z - stage.camZ));
        // Drifting yaws the body a further 12 degrees per unit of steer, showing the slide.
        pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw + (drifting ? steer * 12F : 0)));
        pose.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        pose.method_22907(class_7833.field_40718.rotationDegrees(bank));
        // Half scale, flipped the way models face, on the road line
        pose.method_22905(0.5F, 0.5F, 0.5F);
        pose.method_22905(-1, -1, 1);
        // Drops the model so its wheels meet the road at y; the pose was halved and flipped first,
        // so this is in model units.
        pose.method_46416(0, -1.5010F, 0);
        KartModel.State state = new KartModel.State();
        state.roll = roll;
        state.steer = steer;
        int alphaMix = WorldQuads.mix(0xFFFFFFFF, 0xFFFFFFFF, 0, alpha);
        stage.collector.method_73490(paint.model(), state, pose,
            class_12249.method_76000(paint.skin()),
            light, class_4608.field_21444, alphaMix, null, 0, null);
        // The glow layer is always full bright and drops to 55% of alpha when not boosting.
        int glow = WorldQuads.mix(0xFFFFFFFF, 0xFFFFFFFF, 0, alpha * (boosting ? 1 : 0.55F));
        stage.collector.method_73490(paint.model(), state, pose,
            class_12249.method_76014(paint.glow()),
            0xF000F0, class_4608.field_21444, glow, null, 0, null);
        // Pops the matrix pushed above; every push here must pair with this pop.
        pose.method_22909();
    }

    /** The driver seated in the kart. */
    private static void driver(ArsenalStage stage, ShowSkin.Look look, double x, double y, double z,
                        float yaw, float steer, boolean celebrate, int light, float alpha) { driver(stage, look, x, y, z, yaw, steer, celebrate, light, alpha, 0); }

    private static void driver(ArsenalStage stage, ShowSkin.Look look, double x, double y, double z,
                        float yaw, float steer, boolean celebrate, int light, float alpha, float pitchOverride) {
        double yr = Math.toRadians(yaw);
        FriendFigure.Pose pose = new FriendFigure.Pose();
        pose.sit();
        if (celebrate) {
            // Cheering: arms up and waving
            float wave = (float) Math.sin(System.nanoTime() / 1e9 * 9);
            pose.rightArmX = -2.8F + 0.25F * wave;
            pose.leftArmX = -2.8F - 0.25F * wave;
            pose.rightArmZ = 0.3F;
            pose.leftArmZ = -0.3F;
        } else {
            // Hands forward on the wheel, leaning into the steering
            pose.rightArmX = -1.25F;
            pose.leftArmX = -1.25F;
            pose.rightArmZ = 0.12F + 0.15F * steer;
            pose.leftArmZ = -0.12F + 0.15F * steer;
            pose.headYaw = -0.35F * steer;
        }
        // Seat offset, turned with the loop pitch
        double off = -0.1F, offY = 0.1375F;
        double p = Math.toRadians(pitchOverride);
        // The seat offset (-0.1 back, 0.1375 up) is rotated by the loop pitch, so the driver stays
        // in the seat upside down.
        double rotOff = off * Math.cos(p) - offY * Math.sin(p);
        double rotOffY = off * Math.sin(p) + offY * Math.cos(p);
        float[] seat = stage.view(x - Math.sin(yr) * rotOff, y + rotOffY, z + Math.cos(yr) * rotOff);
        // Recline with the loop pitch
        FriendFigure.draw(stage, look, seat[0], seat[1], seat[2], yaw, -pitchOverride, -steer * 4, 0.36F, pose, light, alpha);
    }

    /** Arms up once the race is finished in first place. */
    private static boolean celebrating(KartSession session, long now) {
        return session.race().finished() && session.place() == 1;
    }

    private static void lights(ArsenalStage stage, KartSession session, long now, int light) {
        Track track = session.track();
        // The start line is re-read only when the track object changes.
        if (LINE_OF != track) line(track);
        // A track without start tiles gets no gantry and no start sounds.
        if (LINE.isEmpty()) return;
        Race race = session.race();
        int lit = race.lights(now);
        if (lit != lightsSeen) {
            // Each red light chimes once when it comes on; the green chime at 4 needs a seen
            // earlier state, so joining an already started race is silent.
            if (lit >= 1 && lit <= 3 && lightsSeen < lit)
                sound(class_3417.field_14622, 1F, 0.6F);
            else if (lit == 4 && lightsSeen >= 0 && lightsSeen < 4)
                sound(class_3417.field_14622, 2F, 0.8F);
            lightsSeen = lit;
        }
        // The line's two ends and its highest top
        double[] a = LINE.get(0), b = LINE.get(LINE.size() - 1);
        double dx = b[0] - a[0], dz = b[1] - a[1];
        // A single-tile line has zero length; 0.001 avoids dividing by zero and keeps the unit
        // vector finite.
        double len = Math.max(0.001, Math.hypot(dx, dz));
        double ux = dx / len, uz = dz / len; // along the line
        double height = -Double.MAX_VALUE;
        // Posts and bar sit on the highest start tile so they never sink into raised floor.
        for (double[] p : LINE) height = Math.max(height, p[2]);
        class_2680 beam = class_2246.field_23873.method_9564();
        float size = 0.16f;
        double span = 1.5;
        // A post at each end of the line, span high
        double[][] ends = {{a[0] - ux * 0.75, a[1] - uz * 0.75}, {b[0] + ux * 0.75, b[1] + uz * 0.75}};
        for (double[] end : ends)
            for (double lift = size / 2; lift < span; lift += size) {
                float[] p = stage.view(end[0], height + lift, end[1]);
                stage.meshBlock(beam, p[0], p[1], p[2], size, 0, 0, 0, 0xFFFFFF, 1f, light);
            }
        // A bar between the posts
        double length = len + span;
        for (double along = 0; along <= length; along += size) {
            float[] p = stage.view(ends[0][0] + ux * along, height + span, ends[0][1] + uz * along);
            stage.meshBlock(beam, p[0], p[1], p[2], size, 0, 0, 0, 0xFFFFFF, 1f, light);
        }
        // Three lamps hung from the bar, offset toward the start direction
        double yawRad = Math.toRadians(track.startYaw());
        double nx = Math.sin(yawRad) * 0.1, nz = -Math.cos(yawRad) * 0.1;
        double mx = (a[0] + b[0]) / 2, mz = (a[1] + b[1]) / 2;
        // Green holds for 2.5 s after the start, then fades out over a second
        long elapsed = now - race.start();
        // Green stays full for 2.5 s after the start, e.g. at 3 s alpha is 0.5, gone at 3.5 s.
        float fade = lit < 4 ? 1f : Math.max(0, 1f - Math.max(0, elapsed - 2500) / 1000f);
        for (int i = 0; i < 3; i++) {
            double off = (i - 1) * 0.34;
            float[] bulb = stage.view(mx + ux * off + nx, height + span - 0.2, mz + uz * off + nz);
            stage.meshBlock(class_2246.field_10458.method_9564(), bulb[0], bulb[1], bulb[2],
                0.26F, 0, 0, 0, 0xFFFFFF, 1f, light);
            float[] lp = stage.view(mx + ux * off + nx * 2.4, height + span - 0.2, mz + uz * off + nz * 2.4);
            int lamp = lit == 4 ? WorldQuads.mix(0xFF36FF5A, 0xFF36FF5A, 0, fade)
                : i < lit ? 0xFFFF3020 : 0x40501010;
            // Lamps with enough alpha glow; only lit ones get a bright core
            if (lamp >>> 24 > 4) {
                stage.light(lp[0], lp[1], lp[2], 0.34F, lamp);
                stage.light(lp[0], lp[1], lp[2], 0.12F, WorldQuads.mix(0xFFFFFFFF, 0xFFFFFFFF, 0, ((lamp >>> 24) / 255f) * (lit == 4 || i < lit ? 1 : 0)));
            }
        }
    }

    /** Picks the 'start' floor tiles and sorts them along the line. */
    private static void line(Track on) {
        LINE_OF = on;
        LINE.clear();
        for (int z = 0; z < on.depth(); z++) for (int x = 0; x < on.width(); x++)
            if (on.surfaceOf(x, z) == Surface.START)
                LINE.add(new double[]{on.x0() + x + 0.5, on.z0() + z + 0.5, on.y0() + on.topOf(x, z)});
        // Sort along the axis the line runs
        boolean alongX = on.forward() % 2 == 1;
        LINE.sort((p, q) -> Double.compare(alongX ? p[0] : p[1], alongX ? q[0] : q[1]));
    }

    private static void sound(class_3414 sound, float volume, float pitch) {
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, volume, pitch));
    }

    private static void sound(class_6880<class_3414> sound, float volume, float pitch) {
        sound(sound.comp_349(), volume, pitch);
    }

    /** The track's blocks around the camera. */
    private static void track(ArsenalStage stage, class_638 level, Track track, boolean lit) {
        int width = track.width();
        int depth = track.depth();
        class_2338.class_2339 floor = new class_2338.class_2339();
        // Only the tiles within SHOWN of the camera
        int dx0 = Math.max(0, (int) Math.floor(stage.camX - SHOWN) - track.x0());
        // Tile ranges are clamped to the track, then each tile is also checked against SHOWN by
        // its centre.
        int dx1 = Math.min(width - 1, (int) Math.ceil(stage.camX + SHOWN) - track.x0());
        int dz0 = Math.max(0, (int) Math.floor(stage.camZ - SHOWN) - track.z0());
        int dz1 = Math.min(depth - 1, (int) Math.ceil(stage.camZ + SHOWN) - track.z0());
        for (int z = dz0; z <= dz1; z++) for (int x = dx0; x <= dx1; x++) {
            Surface surface = track.surfaceOf(x, z);
            String block = track.blockOf(x, z);
            if (surface == Surface.NONE || block == null) continue;
            int worldX = track.x0() + x, worldZ = track.z0() + z;
            if (Math.abs(worldX + 0.5 - stage.camX) > SHOWN || Math.abs(worldZ + 0.5 - stage.camZ) > SHOWN) continue;
            // The block under the tile's top surface
            int fill = (int) Math.ceil(track.y0() + track.topOf(x, z) - 0.001) - 1;
            floor.method_10103(worldX, fill, worldZ);
            // When lit, sections the world already draws show the real blocks
            if (lit && class_310.method_1551().field_1769.method_40050(floor)) continue;
            // The top face always; a side face only where the neighbour sits lower
            int edges = 2
                | (lower(track, x, z - 1, fill) ? 4 : 0)
                | (lower(track, x, z + 1, fill) ? 8 : 0)
                | (lower(track, x - 1, z, fill) ? 16 : 0)
                | (lower(track, x + 1, z, fill) ? 32 : 0);
            class_2680 state = STATES.computeIfAbsent(block, id -> ArsenalStage.block(id, class_2246.field_10340.method_9564()));
            floor.method_10103(worldX, fill, worldZ);
            // Unlit tracks sit a hair higher so they win the floor depth test
            float liftReal = lit ? 0 : 0.012F;
            BlockMesh.lay(stage.blocks(), stage.clearBlocks(), BlockMesh.of(state), edges,
                (float) (worldX - stage.camX), (float) (fill - stage.camY) + liftReal, (float) (worldZ - stage.camZ),
                EX, EY, EZ, BlockMesh.tint(state, level, floor),
                1, 0xF000F0);
        }
    }

    /** The loop's pitch under a car, or 0 off the ring. */
    private static float loopPitch(Track track, double x, double y, double z, float current) {
        // A known pitch wins; only 0 triggers the lookup, so an exact 0 reads as off the ring.
        if (current != 0) return current;
        for (Track.Loop loop : track.loops()) {
            double r = loop.radius();
            double up = y - loop.y(), along = loop.along(x, z);
            if (up > 0.3 && up < r * 2 + 0.5 && Math.abs(along) < r + 0.5
                && Math.abs(loop.across(x, z)) < loop.half() + 0.5) {
                // 0 degrees at the entry floor, 180 at the top, kept within 0..360.
                double a = Math.toDegrees(Math.atan2(along, r - up));
                return (float) (a < 0 ? a + 360 : a);
            }
        }
        return 0;
    }

    /** Whether the world already draws the section at the loop's entry. */
    private static boolean shown(Track.Loop loop) {
        double[] p = loop.at(0, 0.5);
        class_2338 at = class_2338.method_49637(p[0], p[1] + 0.5, p[2]);
        return class_310.method_1551().field_1769.method_40050(at);
    }

    /** Whether the chunk under (x, z) stands loaded in the level. */
    private static boolean loaded(class_638 level, double x, double z) {
        // Chunk coordinates are block coordinates shifted by 4, floored first so negatives round
        // down.
        return level.method_2935().method_12123((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** The track's loops, each drawn as a ring of pieces. */
    private static void loops(ArsenalStage stage, class_638 level, Track track, boolean watched) {
        for (Track.Loop loop : track.loops()) {
            double radius = loop.radius();
            // Skip a built loop the world already shows, and loops too far away
            if (loop.built() && !watched && shown(loop)
                || Math.abs(loop.x() - stage.camX) > SHOWN + 2 * radius || Math.abs(loop.z() - stage.camZ) > SHOWN + 2 * radius) continue;
            // The road block just before the loop's entry
            String surface = null;
            // Looks back up to 13 blocks from the entry for a road tile, not a loop tile, to match
            // the loop's road block.
            for (double back = 1.5; back < 14 && surface == null; back += 1) {
                int bx = (int) Math.floor(loop.x() - loop.dx() * back) - track.x0();
                int bz = (int) Math.floor(loop.z() - loop.dz() * back) - track.z0();
                Surface at = track.surfaceOf(bx, bz);
                if (at.track() && at != Surface.LOOP) surface = track.blockOf(bx, bz);
            }
            if (surface == null) surface = "minecraft:black_concrete";
            class_2680 groundState = STATES.computeIfAbsent(surface, id -> ArsenalStage.block(id, class_2246.field_10458.method_9564()));
            class_2680 railState = STATES.computeIfAbsent(RAIL_BLOCK, id -> ArsenalStage.block(id, class_2246.field_10107.method_9564()));
            int tint = BlockMesh.tint(groundState, level, class_2338.method_49637(loop.x(), loop.y(), loop.z()));
            // Light at the loop's middle, with the block light floored
            int br = watched ? 0xF000F0 : FriendsWorld.lightAt(level, loop.x(), loop.y() + radius, loop.z());
            // Block light floored at 11 so the ring stays readable in the dark.
            int road = class_765.method_23687(Math.max(class_765.method_24186(br), 11), class_765.method_24187(br));
            class_2680 paintState = STATES.computeIfAbsent(WHITE_BLOCK, id -> ArsenalStage.block(id, class_2246.field_10107.method_9564()));
            double ax = -loop.dz(), az = loop.dx();
            double band = loop.band();
            // About one piece per 1.25 blocks of circumference, never fewer than 20; radius 6
            // gives 30.
            int parts = Math.max(20, (int) Math.round(Math.PI * 2 * radius / 1.25));
            for (int segment = 0; segment < parts; segment++) {
                double t = (segment + 0.5) / parts, angle = Math.PI * 2 * t;
                double radiusAt = loop.radiusAt(t);
                double along = radiusAt * Math.sin(angle), rise = radius - radiusAt * Math.cos(angle);
                // Leave the entry gap open, and on a built loop skip the low
                // part the world already has
                if (angle < 0.22 || angle > Math.PI * 2 - 0.22 || (loop.built() && rise < 1)) continue;
                double column = radiusAt + 0.35;
                // Each piece is the chord at its outer radius plus 2% so neighbours overlap
                // without gaps.
                double thick = 2 * column * Math.sin(Math.PI / parts) * 1.02;
                double lane = loop.laneAt(t);
                float[] normal = {(float) (loop.dx() * Math.cos(angle) * thick), (float) (Math.sin(angle) * thick),
                    (float) (loop.dz() * Math.cos(angle) * thick)};
                double cx = loop.x() + loop.dx() * along + ax * lane;
                double cy = loop.y() + rise;
                double cz = loop.z() + loop.dz() * along + az * lane;
                // The road surface, inset by the rim on each side
                double lip = Math.min(0.5, band * 0.2);
                lay(stage, BlockMesh.of(groundState), cx, cy, cz, -band + lip, 2 * (band - lip), -0.3, 0.3, -Math.sin(angle), Math.cos(angle), ax, az, loop, normal,
                    tint, road);
                // A dashed centre line
                if (segment % 2 == 0)
                    lay(stage, BlockMesh.of(paintState), cx, cy, cz, -0.12, 0.24, -0.3, 0.32, -Math.sin(angle), Math.cos(angle), ax, az, loop, normal, 0xFFFFFF, road);
                // A white rim along each edge
                lay(stage, BlockMesh.of(paintState), cx, cy, cz, -band, lip, -0.3, 0.31, -Math.sin(angle), Math.cos(angle), ax, az, loop, normal, 0xFFFFFF, road);
                lay(stage, BlockMesh.of(paintState), cx, cy, cz, band - lip, lip, -0.3, 0.31, -Math.sin(angle), Math.cos(angle), ax, az, loop, normal, 0xFFFFFF, road);
                // Rails just outside the band
                lay(stage, BlockMesh.of(railState), cx, cy, cz, -band - 0.4, 0.4, -0.3, 1.1, -Math.sin(angle), Math.cos(angle), ax, az, loop, normal, 0xFFFFFF, road);
                lay(stage, BlockMesh.of(railState), cx, cy, cz, band, 0.4, -0.3, 1.1, -Math.sin(angle), Math.cos(angle), ax, az, loop, normal, 0xFFFFFF, road);
            }
        }
    }

    /** One block of loop geometry, laid along the ring. */
    private static void lay(ArsenalStage stage, BlockMesh.Shape geometry, double cx, double cy, double cz,
                     double lateral, double across, double radial, double radialSpan, double sin, double cos,
                     double ax, double az, Track.Loop loop, float[] normal, int tint, int light) {
        float[] tangent = {(float) (ax * across), 0, (float) (az * across)};
        float[] toward = {(float) (loop.dx() * sin * radialSpan), (float) (cos * radialSpan),
            (float) (loop.dz() * sin * radialSpan)};
        // Model coordinates are centred on the block's middle
        double ox = cx + ax * lateral + loop.dx() * sin * radial - normal[0] / 2;
        double oy = cy + cos * radial - normal[1] / 2;
        double oz = cz + az * lateral + loop.dz() * sin * radial - normal[2] / 2;
        // Built loops get every face, the others a reduced set
        BlockMesh.lay(stage.blocks(), stage.clearBlocks(), geometry, loop.built() ? 63 : RING_FACES,
            (float) (ox - stage.camX), (float) (oy - stage.camY), (float) (oz - stage.camZ),
            tangent, toward, normal, tint, 1, light);
    }

    /** Whether the tile at (x, z) is empty or its top block lies below {@code y}. */
    private static boolean lower(Track track, int x, int z, int y) {
        double real = track.topOf(x, z);
        // A NaN top or a missing block counts as lower, so edges facing off the track get side
        // faces.
        return Double.isNaN(real) || track.blockOf(x, z) == null
            || (int) Math.ceil(track.y0() + real - 0.001) - 1 < y;
    }

    /** Drift sparks, exhaust, landing dust, bumps and lap and finish effects for my kart. */
    private static void effects(ArsenalStage stage, KartSession session, long now, float dt) {
        Kart kart = session.kart();
        double yr = Math.toRadians(kart.yaw), hx = -Math.sin(yr), hz = Math.cos(yr);
        double sx = Math.cos(yr), sz = Math.sin(yr); // sideways
        spark += dt;
        // Drift sparks from both rear wheels, coloured by tier
        if (kart.drifting && spark > 0.035F) {
            spark = 0;
            int tier = kart.driftTier();
            int colourA = tier >= 3 ? 0xFFD070FF : tier == 2 ? 0xFFFFA030 : tier == 1 ? 0xFF4FC3F7 : 0xFFE8F4FF;
            int colourB = tier >= 3 ? 0x8030FF : tier == 2 ? 0xFF5010 : tier == 1 ? 0x2060FF : 0x80A0FF;
            for (int s = -1; s <= 1; s += 2) {
                double px = kart.x - hx * 0.28F + sx * s * 0.33F;
                double pz = kart.z - hz * 0.28F + sz * s * 0.33F;
                stage.sparks(px, kart.y + 0.04, pz, 2, 1.4F, colourA, colourB, 0.05F, 0.5F);
            }
        }

        // In a loop: a single glow instead of the other effects
        if (kart.looping()) {
            float[] white = stage.view(kart.x, kart.y + 0.3, kart.z);
            stage.light(white[0], white[1], white[2], 0.45F, 0x90FFF4E0);
            return;
        }
        double ex = kart.x - hx * 0.56F, ey = kart.y + 0.36F, ez = kart.z - hz * 0.56F;
        // Boost: a pulsing glow and sparks at the exhaust
        if (kart.boost > 0) {
            float[] eye = stage.view(ex, ey, ez);
            float pulse = 0.85F + 0.15F * (float) Math.sin(now * 0.05);
            stage.glow(ShowEffects.SOFT, eye[0], eye[1], eye[2], 0.32F * pulse, 0, 0xD0FF7A20);
            stage.light(eye[0], eye[1], eye[2], 0.12F, 0xFFFFF0C0);
            if (stage.random.nextFloat() < 0.5F) stage.sparks(ex, ey, ez, 1, 0.8F, 0xFFFFD060, 0xFF4010, 0.04F, 0.1F);
        }
        // Exhaust puffs, more often at speed
        puff += dt;
        // Puffs every 0.12 s above speed 1, else every 0.4 s.
        if (puff > (Math.abs(kart.speed) > 1 ? 0.12F : 0.4F)) {
            puff = 0;
            stage.dust(ex, ey, ez, 1, 0.03F, 0x70A8A8A8, 0x909090);
        }
        // Landing: a burst of dust on touchdown
        boolean down = kart.landed < 0.05F;
        // Dust fires only on the frame landed drops below 0.05, not while staying down.
        if (down && !landedSeen) stage.dust(kart.x, kart.y + 0.03, kart.z, 6, 0.3F, 0xA0C8B89A, 0xA09070);
        landedSeen = down;
        // A bump: white sparks and a thud on impact only
        if (kart.bumped < bumpedSeen && kart.bumped < 0.05F) {
            stage.sparks(kart.x + hx * 0.45, kart.y + 0.2, kart.z + hz * 0.45, 6, 1.6F, 0xFFFFFFFF, 0xFFC040, 0.04F, 0.4F);
            sound(class_3417.field_14562, 1.8F, 0.15F);
        }
        bumpedSeen = kart.bumped;
        // A new lap time: sparks and a chime, unless the race just finished
        Race race = session.race();
        int laps = race.lapTimes().size();
        // lapsSeen only rises; it resets only in begin, so a session with fewer laps stays silent
        // until it passes the old count.
        if (laps > lapsSeen) {
            lapsSeen = laps;
            if (!race.finished()) {
                stage.sparks(kart.x, kart.y + 0.5, kart.z, 14, 1.8F, 0xFFFFF070, 0xFFB020, 0.05F, 0.6F);
                sound(class_3417.field_14627, 1.2F, 0.6F);
            }
        }
        // Finish: firework bursts and a fanfare
        if (race.finished() && !finishSeen) {
            finishSeen = true;
            for (int colour : new int[]{0xFFFF4040, 0xFF40FF60, 0xFF4090FF, 0xFFFFE040, 0xFFFF60E0}) {
                stage.sparks(kart.x, kart.y + 1.2, kart.z, 10, 2.6F, colour, colour & 0xFFFFFF, 0.06F, 0.9F);
            }
            sound(class_3417.field_14709, 1.1F, 0.7F);
            sound(class_3417.field_14800, 1.0F, 0.6F);
        }
    }
}
