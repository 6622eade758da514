/*
 * Draws a friend's flying mount for one frame and works out where its rider sits. `ride` handles
 * the parrot and phantom first, drawing the models that `make` builds once through FriendMounts
 * and returning early. Every other kind goes to a second switch. There the craft is drawn from
 * FriendCraft shapes with FriendShapes under a pushed pose, and lights, ribbons and glints are
 * added before the Seat is filled. Per-friend animation state lives on the Mimi (timers, offsets,
 * phase, trail) and is advanced by `dt` on each call, so the code expects one call per frame.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10051;
import net.minecraft.class_10052;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_584;
import net.minecraft.class_588;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/** Flying mounts for friends: each kind draws its craft or animal, animates it and
 *  returns the seat its rider is placed on. */
final class FriendFlyers {
    /**
     * Never instantiated; every member is static.
     */
    private FriendFlyers() {
    }

    /** Number of points kept in a shooting star's trail, newest first. */
    static final int TRAIL = 18;

    /**
     * Seconds between stored trail points. With TRAIL at 18, the trail spans 17 gaps × 0.03 = 0.51
     * s of flight.
     */
    private static final float TRAIL_STEP = 0.03F;
    /** Leg height of a figure per unit of scale; seats are lowered by it. */
    private static final float LEGS = 0.3125F;

    // ── Vanilla models for the animal mounts, built on first use ─────────
    private static class_584 parrot;
    /**
     * Null until `make` runs. `make` tests only `parrot`, so both models must always be assigned
     * together.
     */
    private static class_588 phantom;
    private static final class_10051 PARROT_STATE = new class_10051();
    private static final class_10052 PHANTOM_STATE = new class_10052();

    /**
     * Builds a texture identifier for an entity texture, e.g. "phantom" →
     * "textures/entity/phantom.png".
     */
    private static class_2960 tex(String path) {
        return class_2960.method_60656("textures/entity/" + path + ".png");
    }

    /**
     * Float wrapper so the animation math stays in float without casts.
     */
    private static float sin(float f) {
        return (float) Math.sin(f);
    }

    /** A point in the current pose, given in model pixels. */
    private static Vector3f point(ArsenalStage t, float x, float y, float z) {
        // Divides by 16 so that 16 model pixels make one pose unit, e.g. (0, -6, 0) becomes
        // t.at(0, -0.375, 0).
        return t.at(x / 16.0F, y / 16.0F, z / 16.0F);
    }

    /** Parrot skins; one is picked from the friend's seed. */
    private static final class_2960[] PARROTS = {
        tex("parrot/parrot_red_blue"), tex("parrot/parrot_blue"),
        tex("parrot/parrot_green"), tex("parrot/parrot_yellow_blue"), tex("parrot/parrot_grey")};
    private static final class_2960 PHANTOM = tex("phantom");
    private static final class_2960 PHANTOM_EYES = tex("phantom_eyes");

    /**
     * Builds both models on the first call; later calls return at once. It must run before either
     * model or state is used, which `ride` ensures by calling it first.
     */
    private static void make() {
        if (parrot != null) return;
        class_5599 set = class_310.method_1551().method_31974();
        parrot = new class_584(set.method_32072(class_5602.field_27619));
        phantom = new class_588(set.method_32072(class_5602.field_27620));
        PARROT_STATE.field_61821 = 0;     // states are shared and reposed on every draw
        PHANTOM_STATE.field_61821 = 0;
        // The draw callback sets this again on every parrot frame, because the state object is
        // shared.
        PARROT_STATE.field_53512 = class_584.class_585.field_3462;
    }

    /** Draws a flying friend's mount and returns the seat for its rider. */
    static FriendMounts.Seat ride(
            ArsenalStage t, FriendsWorld.Mimi m, float x, float y, float z, float unit, FriendFigure.Pose pose, int packed, float dt) {
        make();
        // Size factor against a base unit of 0.34. For example, unit 0.17 gives k = 0.5, halving
        // every bob, offset and glint size below.
        float k = unit / 0.34F;
        float a = m.age;
        // Speed mapped to 0..1. For example, speed 0.8 gives 0.5, and anything from 1.6 up gives
        // 1.
        float go = Math.min(1F, m.speed / 1.6F);
        // The seat starts at the anchor with the friend's yaw; each kind overwrites only the
        // fields it changes.
        FriendMounts.Seat seat = new FriendMounts.Seat();
        seat.x = x;
        seat.y = y;
        seat.z = z;
        seat.yaw = m.yaw;
        float yaw = m.yaw;
        double r = Math.toRadians(yaw);
        // Forward (fx, fz) and sideways (sx, sz) unit vectors for the yaw. At yaw 0, forward is
        // (0, 1) and sideways is (-1, 0).
        float fx = (float) -Math.sin(r), fz = (float) Math.cos(r);
        float sx = (float) -Math.cos(r), sz = (float) -Math.sin(r);
        // The animal kinds return from this switch. All other kinds pass through its empty default
        // into the second switch.
        switch (m.kind) {
            case PARROT -> {
                float s = 1.55F * k;
                float bob = 0.05F * k * sin(a * 3.0F);
                // floorMod keeps negative seeds in range. Seed 0.5 → (int) 3.5 = 3 → yellow_blue;
                // seed -0.3 → (int) -2.1 = -2 → floorMod(-2, 5) = 3.
                class_2960 skin = PARROTS[Math.floorMod((int) (m.seed * 7.0F), PARROTS.length)];
                // Wing value swings between 0 and 1.3.
                float wings = ((float) Math.sin(a * 19) + 1) * 0.65F;
                // The callback reposes the shared state just before the draw. The array
                // FriendMounts.ride returns is handed to sitOn with `unit` to place the seat.
                FriendMounts.sitOn(seat, FriendMounts.ride(t, parrot, PARROT_STATE, skin, packed, x, y + bob, z, yaw, s, () -> {
                    PARROT_STATE.field_53512 = class_584.class_585.field_3462;
                    PARROT_STATE.field_53511 = wings;
                    PARROT_STATE.field_53328 = a * 20.0F;
                }, "body", null), unit);
                // `straddle` sets the base pose first, and the arm line then overrides it.
                FriendMounts.straddle(pose);
                pose.leftArmX = pose.rightArmX = -0.85F;
                seat.pitch = 10.0F;
                return seat;
            }
            case PHANTOM -> {
                float wobble = 12.0F * sin(a * 0.55F + m.seed);
                float bob = 0.06F * k * sin(a * 1.2F);
                float s = 0.42F * k;
                float flap = a * 20.0F;
                // The model origin sits 1.4·s below the bobbing anchor. The eye pass reuses tx,
                // ty, tz so both passes line up.
                float tx = x, ty = y + bob - 1.4F * s, tz = z;
                float[] state = FriendMounts.ride(t, phantom, PHANTOM_STATE, PHANTOM, packed, tx, ty, tz, yaw, s, () -> {
                    PHANTOM_STATE.field_53513 = flap;
                    PHANTOM_STATE.field_53328 = flap;
                }, "body", null);
                // the eyes are drawn once more at full brightness
                t.pose.method_22903();
                FriendMounts.frame(t, tx, ty, tz, yaw, s);
                // The eyes use light 0xF000F0 in place of `packed`. `flap` is set again and
                // applied through method_33686 because PHANTOM_STATE is shared between passes.
                t.collector.method_73483(t.pose, class_12249.method_76014(PHANTOM_EYES), (pose3, layer) -> {
                    PHANTOM_STATE.field_53513 = flap;
                    phantom.method_33686(PHANTOM_STATE);
                    phantom.method_62100(FriendMounts.stack(pose3), layer, 0xF000F0, class_4608.field_21444, -1);
                });
                t.pose.method_22909();
                // The seat is placed from the body pass's result, not the eye pass.
                FriendMounts.sitOn(seat, state, unit);
                // Only 0.3 of the wobble reaches the seat, at most 3.6°. The model itself is not
                // rolled by it.
                seat.roll = wobble * 0.3F;
                FriendMounts.straddle(pose);
                pose.rightLegZ = 0.6F;
                pose.leftLegZ = -0.6F;
                pose.leftArmX = pose.rightArmX = -0.75F;
                return seat;
            }
            default -> {
            }
        }
        switch (m.kind) {
            case STAR_RIDER -> {
                // the rider sits astride a tilting star
                float tilt = 7.0F * sin(a * 1.3F + m.seed) + 8.0F * go;
                float bob = 0.05F * k * sin(a * 1.7F);
                float s = unit * 1.25F;
                t.pose.method_22903();
                t.pose.method_46416(x, y + bob, z);
                // The order matters: turn to yaw, pitch by tilt, turn a quarter turn, then scale
                // and mirror X and Y. Reordering moves the star relative to the seat computed
                // below.
                t.pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
                t.pose.method_22907(class_7833.field_40714.rotationDegrees(-tilt));
                t.pose.method_22907(class_7833.field_40716.rotationDegrees(90));
                t.pose.method_22905(s, s, s);
                t.pose.method_22905(-1F, -1F, 1F);
                // Drawn with light 0xF000F0 rather than `packed`.
                FriendShapes.draw(t, FriendCraft.star(), null, 0xF000F0, 1F, true);
                // The core point is read before the pose is popped, so the lights use the star's
                // transformed centre.
                Vector3f core = point(t, 0, 0, 0);
                t.pose.method_22909();
                // The seat sits l = 0.3125·s from the star's centre, leaning forward with the
                // tilt. At tilt 0 it is straight above; at 15° it moves forward by l·sin 15° ≈
                // 0.26·l. It is then lowered by the leg height.
                float l = 0.3125F * s;
                float rr = (float) Math.toRadians(tilt);
                seat.x = x + fx * l * (float) Math.sin(rr);
                seat.y = y + bob + l * (float) Math.cos(rr) - LEGS * unit;
                seat.z = z + fz * l * (float) Math.sin(rr);
                seat.pitch = tilt;
                FriendMounts.straddle(pose);
                pose.rightLegZ = 0.35F;
                pose.leftLegZ = -0.35F;
                pose.leftArmX = pose.rightArmX = -1.05F;
                pose.rightArmZ = 0.12F;
                pose.leftArmZ = -0.12F;
                float breathe = 0.85F + 0.15F * sin(a * 2.4F);
                t.light(core.x, core.y, core.z, 0.34F * k * breathe, 0x40FFD460);
                t.light(core.x, core.y, core.z, 0.16F * k, 0x80FFF4C0);
                // The chance per frame is dt·14, about 14 glints a second. The glint starts 0.18·k
                // behind the star; cam offsets are added because glints take absolute coordinates.
                if (t.random.nextFloat() < dt * 14F) {
                    int[] c = {0xFFFFE89A, 0xFFFFFFFF, 0xFFFFB8E8};
                    FriendsWorld.glint(
                        t.camX + x - fx * 0.18 * k,
                        t.camY + y + bob - 0.05 * k,
                        t.camZ + z - fz * 0.18 * k,
                        c[t.random.nextInt(3)],
                        0.03F * k,
                        0.3F);
                }
            }
            // shootingStar fills every seat field it needs, including yaw.
            case SHOOTING_STAR -> shootingStar(t, m, x, y, z, unit, pose, dt, seat);
            case PARAGLIDER -> {
                float bank = 9.0F * sin(a * 0.8F + m.seed);
                float pitch = 4.0F * sin(a * 1.1F);
                float s = unit;
                // Bank and pitch pivot 1.875·s above the anchor, around the canopy, and the
                // translate back restores the origin so only the rotation stays.
                float lift = 1.875F * s;
                t.pose.method_22903();
                t.pose.method_46416(x, y + lift, z);
                t.pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
                t.pose.method_22907(class_7833.field_40718.rotationDegrees(bank));
                t.pose.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
                t.pose.method_46416(0, -lift, 0);
                t.pose.method_22905(s, s, s);
                t.pose.method_22905(-1F, -1F, 1F);
                FriendShapes.draw(t, FriendCraft.paraglider(), null, packed, 1F, false);
                // Hull point for the seat, taken while the paraglider's pose is still active.
                Vector3f hull = point(t, 0, -0.6F, 0);
                Vector3f[] strings = new Vector3f[4];
                Vector3f[] sp = new Vector3f[4];
                int n = 0;
                // Four lines: side ±1 picks the rider's side and edge ±1 the front or back. Each
                // runs from a hull point (±3, -1, ±2.5) to a canopy point 29 pixels out, splayed
                // ±0.42 rad from straight down.
                for (int side = -1; side <= 1; side += 2) {
                    float splay = side * 0.42F;
                    for (int edge = -1; edge <= 1; edge += 2) {
                        strings[n] = point(t, side * 3, -1F, edge * 2.5F);
                        sp[n] = point(t,
                            (float) Math.sin(splay) * 29F, -(float) Math.cos(splay) * 29F, edge * 4F);
                        n++;
                    }
                }
                t.pose.method_22909();
                // The ribbons are drawn after the pop because their end points were already
                // transformed.
                for (int p = 0; p < 4; p++) {
                    WorldQuads.ribbon(
                        t.shaded(ShowEffects.FLAT),
                        strings[p].x,
                        strings[p].y,
                        strings[p].z,
                        sp[p].x,
                        sp[p].y,
                        sp[p].z,
                        0.0035F * k,
                        0xC0E8E8E8);
                }
                // The rider hangs from the hull point, lowered by the leg height so the hips sit
                // there.
                seat.x = hull.x;
                seat.y = hull.y - LEGS * unit;
                seat.z = hull.z;
                seat.roll = bank;
                seat.pitch = pitch;
                pose.sit();
                pose.rightLegX = -0.55F + 0.2F * sin(a * 1.7F);
                pose.leftLegX = -0.55F + 0.2F * sin(a * 1.7F + 1.5F);
                // Arms are raised steeply to hold the lines.
                pose.leftArmX = pose.rightArmX = -2.65F;
                pose.rightArmZ = 0.3F;
                pose.leftArmZ = -0.3F;
            }
            case BUTTERFLY -> {
                // beat runs from 0 to 1 at 9 rad/s; the bob follows it, lagging by 0.6 rad.
                float beat = 0.5F + 0.5F * sin(a * 9.0F);
                float bob = 0.05F * k * sin(a * 9.0F - 0.6F);
                float s = unit * 1.25F;
                t.pose.method_22903();
                t.pose.method_46416(x, y + bob, z);
                t.pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
                t.pose.method_22907(class_7833.field_40714.rotationDegrees(-6));
                t.pose.method_22905(s, s, s);
                t.pose.method_22905(-1F, -1F, 1F);
                // Flap ranges from 0.12 to 1.07 rad.
                float flap = 0.12F + 0.95F * beat;
                // Left wings take the mirrored negative angle, and the lower pair opens to 0.85 of
                // the upper.
                FriendShapes.draw(t, FriendCraft.butterfly(), shape -> {
                    shape.part("ur").field_3674 = flap;
                    shape.part("ul").field_3674 = -flap;
                    shape.part("lr").field_3674 = flap * 0.85F;
                    shape.part("ll").field_3674 = -flap * 0.85F;
                }, packed, 1F, false);
                t.pose.method_22909();
                // 0.06875 is 1.1 model pixels (1.1 / 16) scaled by s, the height of the back above
                // the anchor.
                seat.y = y + bob + 0.06875F * s - LEGS * unit;
                seat.pitch = 6.0F;
                FriendMounts.straddle(pose);
                pose.rightLegZ = 0.55F;
                pose.leftLegZ = -0.55F;
                pose.leftArmX = pose.rightArmX = -0.9F;
                if (t.random.nextFloat() < dt * 6F) {
                    int[] c = {0xFFB8E8FF, 0xFFFFC8F0, 0xFFFFF0B0};
                    FriendsWorld.glint(
                        t.camX + x, t.camY + y, t.camZ + z, c[t.random.nextInt(3)], 0.025F * k, 0.25F);
                }
            }
            case DRAGONFLY -> {
                // darting: every so often it picks a new offset and glides towards it
                m.momentWait -= dt;
                if (m.momentWait <= 0) {
                    // Next dart after 0.9 to 2.7 s, with target offsets of up to ±0.28·k sideways,
                    // ±0.12·k up and ±0.2·k forward, scaled by spread.
                    m.momentWait = 0.9F + t.random.nextFloat() * 1.8F;
                    m.offsetToX = t.spread(0.28F) * k;
                    m.offsetToY = t.spread(0.12F) * k;
                    m.offsetToZ = t.spread(0.2F) * k;
                }
                // Frame-rate independent easing: at dt 1/60 the glide is 1 − e^−0.15 ≈ 0.14 of the
                // remaining gap per frame.
                float glide = 1F - (float) Math.exp(-9.0F * dt);
                m.offsetX += (m.offsetToX - m.offsetX) * glide;
                m.offsetY += (m.offsetToY - m.offsetY) * glide;
                m.offsetZ += (m.offsetToZ - m.offsetZ) * glide;
                // Turns the local (side, forward) offset into world X and Z using the yaw vectors.
                float ox = sx * m.offsetX + fx * m.offsetZ;
                float oz = sz * m.offsetX + fz * m.offsetZ;
                float s = unit * 1.3F;
                // Banks in proportion to the sideways distance still to cover, clamped to ±20°. A
                // remaining gap of 0.1·k gives 9°.
                float heading = Math.max(-20F, Math.min(20F, (m.offsetToX - m.offsetX) / k * 90F));
                t.pose.method_22903();
                t.pose.method_46416(x + ox, y + m.offsetY, z + oz);
                t.pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
                // banks into its sideways dart
                t.pose.method_22907(class_7833.field_40718.rotationDegrees(heading));
                t.pose.method_22905(s, s, s);
                t.pose.method_22905(-1F, -1F, 1F);
                // Fore and hind wings beat between 0.12 and 0.47 rad at 55 rad/s, with the hind
                // pair 1.8 rad out of phase.
                float fore = 0.12F + 0.35F * (0.5F + 0.5F * sin(a * 55F));
                float hind = 0.12F + 0.35F * (0.5F + 0.5F * sin(a * 55F + 1.8F));
                FriendShapes.draw(t, FriendCraft.dragonfly(), shape -> {
                    shape.part("fr").field_3674 = fore;
                    shape.part("fl").field_3674 = -fore;
                    shape.part("br").field_3674 = hind;
                    shape.part("bl").field_3674 = -hind;
                }, packed, 1F, true);
                t.pose.method_22909();
                seat.x = x + ox;
                // 0.09375 is 1.5 model pixels scaled by s.
                seat.y = y + m.offsetY + 0.09375F * s - LEGS * unit;
                seat.z = z + oz;
                seat.roll = heading;
                FriendMounts.straddle(pose);
                pose.rightLegZ = 0.4F;
                pose.leftLegZ = -0.4F;
                pose.leftArmX = pose.rightArmX = -1.0F;
                seat.pitch = 8.0F;
            }
            case SKY_LANTERN -> {
                // Gentle ±5° sway; the seat takes half of it.
                float roll = 5.0F * sin(a * 0.9F + m.seed);
                pose.rightArmX = -2.95F;
                pose.rightArmZ = 0.12F;
                pose.leftArmZ = -0.45F - 0.1F * sin(a * 1.4F);
                pose.rightLegX = 0.3F * sin(a * 1.8F);
                pose.leftLegX = -0.3F * sin(a * 1.8F);
                seat.roll = roll * 0.5F;
                // The pose set up by FriendFigure.push with the seat's roll is used only to read
                // the hand point, and is closed just after.
                FriendFigure.push(t, x, y, z, yaw, 0, seat.roll, unit);
                Vector3f hand = point(t, -4.6F, -5.6F, 0);
                t.pose.method_22909();
                float tether = 0.22F * k;
                // The lantern floats `tether` above the hand, drifting sideways by up to 0.03·k.
                float lx = hand.x + 0.03F * k * sin(a * 0.7F), ly = hand.y + tether, lz = hand.z;
                WorldQuads.ribbon(t.shaded(ShowEffects.FLAT), hand.x, hand.y, hand.z, lx, ly, lz, 0.004F * k, 0xFFD8C8A0);
                t.pose.method_22903();
                t.pose.method_46416(lx, ly, lz);
                t.pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw + 12F * sin(a * 0.5F)));
                t.pose.method_22907(class_7833.field_40718.rotationDegrees(roll));
                float s = unit * 1.35F;
                t.pose.method_22905(s, s, s);
                t.pose.method_22905(-1F, -1F, 1F);
                FriendShapes.draw(t, FriendCraft.lantern(), null, packed, 1F, true);
                Vector3f flame = point(t, 0, -6F, 0);
                Vector3f glow = point(t, 0, -3.5F, 0);
                t.pose.method_22909();
                // The product of two sines gives an uneven flicker between 0.5 and 1.
                float flick = 0.75F + 0.25F * sin(a * 23F) * sin(a * 37F);
                t.light(flame.x, flame.y, flame.z, 0.5F * k * flick, 0x58FF9A40);
                t.glow(ShowEffects.SOFT, glow.x, glow.y, glow.z, 0.05F * k * flick, 0, 0xF0FFF0B0);
                if (t.random.nextFloat() < dt * 2.5F) {
                    FriendsWorld.glint(
                        t.camX + glow.x, t.camY + glow.y, t.camZ + glow.z, 0xFFFFA040, 0.02F * k, -0.35F);
                }
                // Height of the lantern's top above the anchor.
                m.top = ly - y + 0.45F * k;
            }
            case PROPELLER -> {
                // Bursts: a negative moment means waiting. When the wait runs out, moment restarts
                // at 0 and counts up. Spin ramps up over 0.25 s, holds until 0.8 s and falls over
                // 0.5 s; after 1.3 s the burst ends with an 8 to 17 s wait. For example, moment
                // 0.1 → spin 0.4 and 1.05 → 0.5.
                m.momentWait -= dt;
                if (m.moment < 0 && m.momentWait <= 0) m.moment = 0;
                float spin = 0;
                if (m.moment >= 0) {
                    m.moment += dt;
                    spin = m.moment < 0.25F
                            ? m.moment / 0.25F
                            : m.moment < 0.8F ? 1 : Math.max(0, 1 - (m.moment - 0.8F) / 0.5F);
                    if (m.moment > 1.3F) {
                        m.moment = -1;
                        m.momentWait = 8 + t.random.nextFloat() * 9;
                    }
                }
                // Propeller phase advances at 42 rad/s when idle and 8 at full spin.
                m.phase += dt * (42 - 34 * spin);
                // Squaring keeps the drop small early on: spin 0.5 gives only a quarter of 0.13·k.
                float lift = 0.13F * k * spin * spin;
                seat.y = y - lift + 0.03F * k * sin(a * 2.6F);
                // Only the hat spins; the seat keeps the anchor's x and z.
                pose.hat = FriendCraft.propeller();
                pose.hatGlows = false;
                pose.hatSpin = m.phase;
                float bank = spin > 0.3F ? sin(a * 22F) * 0.5F : 0.12F * sin(a * 4F);
                pose.rightArmZ = 1.2F + bank;
                pose.leftArmZ = -1.2F - bank;
                pose.leftArmX = pose.rightArmX = 0.1F;
                pose.rightLegX = 0.35F * sin(a * 2.3F) + spin * 0.5F * sin(a * 18F);
                pose.leftLegX = -0.35F * sin(a * 2.3F) - spin * 0.5F * sin(a * 18F);
                pose.headPitch = (float) Math.toRadians(-10 * spin);
                seat.pitch = 4F * go;
                // Glints appear only between bursts, since their chance shrinks to zero at full
                // spin.
                if (t.random.nextFloat() < dt * 5F * (1 - spin)) {
                    FriendsWorld.glint(t.camX + x, t.camY + seat.y + 0.4 * k, t.camZ + z, 0xC0F0F8FF, 0.02F * k, 0.5F);
                }
            }
            default -> {
            }
        }
        // Reached by every second-switch kind and by any kind neither switch names, which keeps
        // the default seat.
        return seat;
    }

    /** A star looping around the friend's position, leaving a glowing trail, with the
     *  rider hanging below it and leaning into its flight. */
    private static void shootingStar(
            ArsenalStage t, FriendsWorld.Mimi m, float x, float y, float z, float r, FriendFigure.Pose pose, float dt,
            FriendMounts.Seat seat) {
        // Same size factor as in ride, from r in place of unit.
        float k = r / 0.34F;
        float a = m.age;
        double ra = Math.toRadians(m.yaw);
        float fx = (float) -Math.sin(ra), fz = (float) Math.cos(ra);
        float sx = (float) -Math.cos(ra), sz = (float) -Math.sin(ra);

        // The star circles an ellipse, 0.42·k to the side and 0.2·k forward, 0.34·k above the
        // anchor, bobbing twice per loop.
        float slow = a * 1.25F + m.seed;
        float px = x + sx * 0.42F * k * sin(slow)
                + fx * 0.2F * k * (float) Math.cos(slow);
        float py = y + 0.34F * k + 0.13F * k * sin(slow * 2);
        float pz = z + sz * 0.42F * k * sin(slow) + fz * 0.2F * k * (float) Math.cos(slow);

        // trail points are kept in world space; a large jump starts the trail afresh
        double wx = t.camX + px, wy = t.camY + py, wz = t.camZ + pz;
        // A Manhattan jump over 1.5 between frames clears the trail, so no segment spans a
        // teleport.
        if (m.trailCount > 0
                && Math.abs(wx - m.trail[0]) + Math.abs(wy - m.trail[1]) + Math.abs(wz - m.trail[2]) > 1.5) {
            m.trailCount = 0;
        }
        float vx = 0, vy = 0, vz = 0;
        // Velocity is the move since the previous frame, because slot 0 is overwritten every
        // frame.
        if (m.trailCount > 0) {
            vx = (float) (wx - m.trail[0]);
            vy = (float) (wy - m.trail[1]);
            vz = (float) (wz - m.trail[2]);
        }
        m.trailTick += dt;
        // The trail holds xyz triples with the newest first. The arraycopy shifts the triples back
        // by one point, dropping the last one, and count stays capped at TRAIL. Between steps only
        // the head slot moves.
        if (m.trailCount == 0 || m.trailTick >= TRAIL_STEP) {
            m.trailTick = 0;
            System.arraycopy(m.trail, 0, m.trail, 3, m.trail.length - 3);
            m.trailCount = Math.min(TRAIL, m.trailCount + 1);
        }
        m.trail[0] = wx;
        m.trail[1] = wy;
        m.trail[2] = wz;

        float hv = (float) Math.sqrt(vx * vx + vz * vz);
        // Heading comes from horizontal motion, falling back to the friend's yaw when the star
        // barely moves.
        float heading = hv > 0.0001F ? (float) Math.toDegrees(Math.atan2(-vx, vz)) : m.yaw;
        // The frame's move is divided by TRAIL_STEP and compared with 1.2·k, capped at 1; the max
        // guards the division.
        float speed = Math.min(
            1F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) / Math.max(0.001F, TRAIL_STEP) / (1.2F * k));

        // Draws one segment for each neighbouring pair, so count points give count − 1 segments.
        for (int i = 0; i + 1 < m.trailCount; i++) {
            // Age runs from 0 at the head to 1 at index 17.
            float age0 = i / (TRAIL - 1F);
            float age1 = (i + 1) / (TRAIL - 1F);
            float[] a0 = {
                (float) (m.trail[i * 3] - t.camX), (float) (m.trail[i * 3 + 1] - t.camY), (float) (m.trail[i * 3 + 2] - t.camZ)
            };
            float[] b0 = {
                (float) (m.trail[i * 3 + 3] - t.camX),
                (float) (m.trail[i * 3 + 4] - t.camY),
                (float) (m.trail[i * 3 + 5] - t.camZ)
            };
            // Width tapers from 0.075·k at the head toward 0 at the oldest point.
            float width = 0.075F * k * (float) Math.pow(1 - (age0 + age1) / 2, 1.3);
            int core = WorldQuads.mix(0xFFFFF4D0, 0xFFFF8AD8, age0, 0.85F * (1 - age0));
            // A wider, faint halo beam is drawn first, then the narrow core beam over it.
            t.beam(a0, b0, width * 2.6F, WorldQuads.mix(0xFFFFC870, 0xFFB070FF, age0, 0.28F * (1 - age1)));
            t.beam(a0, b0, width, core);
        }

        float s = r * 0.95F;
        t.pose.method_22903();
        t.pose.method_46416(px, py, pz);
        // Turns the star crosswise to its heading and spins it about its axis at 1.7 rad/s.
        t.pose.method_22907(class_7833.field_40716.rotationDegrees(180 - heading + 90));
        t.pose.method_22907(class_7833.field_40718.rotation(a * 1.7F));
        t.pose.method_22905(s, s, s);
        t.pose.method_22905(-1F, -1F, 1F);
        FriendShapes.draw(t, FriendCraft.star(), null, 0xF000F0, 1F, true);
        t.pose.method_22909();
        t.light(px, py, pz, 0.5F * k * (0.85F + 0.15F * sin(a * 6F)), 0x60FFE08A);
        t.light(px, py, pz, 0.17F * k, 0xB0FFF8E0);
        if (t.random.nextFloat() < dt * 26F) {
            int[] c = {0xFFFFE89A, 0xFFFFFFFF, 0xFFFFA8E0, 0xFFA8E8FF};
            FriendsWorld.glint(
                wx + t.spread(0.06F) * k, wy + t.spread(0.06F) * k, wz + t.spread(0.06F) * k,
                c[t.random.nextInt(c.length)], 0.028F * k, 0.25F);
        }
        // Sound plays only for the viewer's own friend, about once every 22 seconds.
        if (m.yours && t.random.nextFloat() < dt / 22) {
            FriendsWorld.sound(m, class_3417.field_26980, 0.18F, 1.4F + t.random.nextFloat() * 0.5F);
        }

        // riding: the rider hangs below the star, leaning further the faster it flies
        float lean = 10.0F + 30.0F * speed;
        float via = 1.0625F * r;
        float drop = 1.05F * r + 0.01F * k;
        double hr = Math.toRadians(heading);
        float hx = (float) -Math.sin(hr), hz = (float) Math.cos(hr);
        float lr = (float) Math.toRadians(lean);
        // The rider hangs `drop` below the star and swings back against the heading by
        // via·sin(lean). At 40° that is about 0.64·via back and 0.77·via down.
        seat.x = px - hx * via * (float) Math.sin(lr);
        seat.y = py - drop - via * (float) Math.cos(lr);
        seat.z = pz - hz * via * (float) Math.sin(lr);
        // Seat yaw follows the flight heading instead of the friend's yaw.
        seat.yaw = heading;
        seat.pitch = lean;
        pose.leftArmX = pose.rightArmX = -2.95F;
        pose.rightArmZ = 0.28F;
        pose.leftArmZ = -0.28F;
        pose.rightLegX = 0.35F + 0.35F * sin(a * 7F);
        pose.leftLegX = 0.35F - 0.35F * sin(a * 7F);
        pose.rightLegZ = 0.1F;
        pose.leftLegZ = -0.1F;
        pose.headPitch = -0.35F;

        // Height of the star's top above the anchor.
        m.top = py - y + 0.30F * k;
    }
}
