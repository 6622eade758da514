/*
 * Defines a catalogue of animation styles as enum constants, each carrying a display label, a
 * duration and a pose function that maps progress t to a position, a rotation and a scale. Callers
 * go through at(t), which clamps the input and switches to DrawPose.REST from t = 1 on. The short
 * styles build their curves inline from the easing helpers at the end of the enum. The long shows
 * pass t on to other classes. The static pickers filter values(), and show(), arsenal() and
 * buddy() classify a style by asking Arsenal.show.
 */
package de.alvera.preiswaechter.draw;

import de.alvera.preiswaechter.draw.arsenal.Airship;
import de.alvera.preiswaechter.draw.arsenal.AllayCourier;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.BanStrike;
import de.alvera.preiswaechter.draw.arsenal.BoneDragon;
import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.CatCourier;
import de.alvera.preiswaechter.draw.arsenal.CometForge;
import de.alvera.preiswaechter.draw.arsenal.Disintegration;
import de.alvera.preiswaechter.draw.arsenal.DominoChain;
import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Eclipse;
import de.alvera.preiswaechter.draw.arsenal.Fireworks;
import de.alvera.preiswaechter.draw.arsenal.Geode;
import de.alvera.preiswaechter.draw.arsenal.GodsJudgement;
import de.alvera.preiswaechter.draw.arsenal.GolemWake;
import de.alvera.preiswaechter.draw.arsenal.IceAge;
import de.alvera.preiswaechter.draw.arsenal.LanternFestival;
import de.alvera.preiswaechter.draw.arsenal.Leviathan;
import de.alvera.preiswaechter.draw.arsenal.MasterBuilder;
import de.alvera.preiswaechter.draw.arsenal.MoonCut;
import de.alvera.preiswaechter.draw.arsenal.MushroomForest;
import de.alvera.preiswaechter.draw.arsenal.OrbitalCannon;
import de.alvera.preiswaechter.draw.arsenal.Pet;
import de.alvera.preiswaechter.draw.arsenal.PharaohCurse;
import de.alvera.preiswaechter.draw.arsenal.RocketLaunch;
import de.alvera.preiswaechter.draw.arsenal.SandWorm;
import de.alvera.preiswaechter.draw.arsenal.ScarabCourier;
import de.alvera.preiswaechter.draw.arsenal.ShadowStep;
import de.alvera.preiswaechter.draw.arsenal.SkinCourier;
import de.alvera.preiswaechter.draw.arsenal.SpiritWolves;
import de.alvera.preiswaechter.draw.arsenal.StormEye;
import de.alvera.preiswaechter.draw.arsenal.TimeBreak;
import de.alvera.preiswaechter.draw.arsenal.TreeOfLife;
import de.alvera.preiswaechter.draw.arsenal.VoidCore;
import de.alvera.preiswaechter.draw.arsenal.Volcano;
import de.alvera.preiswaechter.draw.arsenal.Wonder;
import de.alvera.preiswaechter.draw.arsenal.WorldBreak;
import de.alvera.preiswaechter.draw.arsenal.WorldFold;
import de.alvera.preiswaechter.draw.arsenal.WorldForge;
import de.alvera.preiswaechter.draw.arsenal.WorldTree;

import java.util.Arrays;

/**
 * Each constant overrides pose(t) and feeds its seven numbers through make in the order px, py,
 * pz, rx, ry, rz, scale. Most inline curves bring the offsets to zero and the scale to 1 at t = 1,
 * or leave a rotation on a whole number of turns.
 */
public enum DrawStyle {

    /**
     * The yaw starts at -360 and eases to 0 with outQuart, so most of the turn happens early. The
     * roll dip -10·sin(π·tilt)·(1 − tilt) only acts between 0.55 and 1 and is zero at both ends of
     * that window.
     */
    SPIN("Wirbel", 850) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.55F));
            float spin = 1.0F - outQuart(t);
            float tilt = seg(t, 0.55F, 1.0F);
            return make(0.2F * (1.0F - lift), -0.55F * (1.0F - lift),
                    0.0F, 0.0F, -360.0F * spin,
                    -10.0F * sin(PI * tilt) * (1.0F - tilt), 1.0F);
        }
    },

    /**
     * The flip window (0.15 to 0.8) overlaps the lift window (0 to 0.2), so the turn begins before
     * the lift has finished. The 0.32·sin(π·flip) term raises the item mid-flip and falls back to
     * 0. The final pitch of -360 is one full turn.
     */
    FLIP("Überschlag", 1000) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.2F));
            float flip = seg(t, 0.15F, 0.8F);
            float settle = seg(t, 0.8F, 1.0F);
            return make(0.0F, -0.55F * (1.0F - lift)
                            + 0.32F * sin(PI * flip) - 0.06F * sin(PI * settle),
                    0.0F, -360.0F * inOutSine(flip), 0.0F, 0.0F, 1.0F);
        }
    },

    /**
     * outBack(0, 2.2) = 1 + 3.2·(−1) + 2.2 = 0, so d starts at 1 and ends at 0. Between those
     * points outBack overshoots: at t = 0.8, outBack ≈ 1.062, so d ≈ −0.062 and the pose swings
     * slightly past rest before it settles.
     */
    DRAW("Zug", 650) {
        DrawPose pose(float t) {
            float d = 1.0F - outBack(t, 2.2F);
            return make(-0.4F * d, -0.4F * d, 0.0F, -20.0F * d, 0.0F, 55.0F * d, 1.0F);
        }
    },

    /**
     * The side wobble 0.05·sin(4π·flip) completes two cycles over the flip window and dies out
     * through the (1 − flip) factor. The roll unwinds from 720 to 0.
     */
    BUTTERFLY("Butterfly", 1150) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.2F));
            float flip = seg(t, 0.1F, 1.0F);
            return make(0.05F * sin(4.0F * PI * flip) * (1.0F - flip),
                    -0.5F * (1.0F - lift), 0.0F,
                    0.0F, 0.0F, 720.0F * (1.0F - outCubic(flip)), 1.0F);
        }
    },

    /**
     * The vertical term 2·arc·(1 − arc) is a parabola that peaks at 0.5 when arc is 0.5. The pitch
     * runs linearly to -720, two whole turns, and stays there from t = 0.85 on.
     */
    TOSS("Wurf & Fang", 1300) {
        DrawPose pose(float t) {
            float grip = outCubic(seg(t, 0.0F, 0.15F));
            float arc = seg(t, 0.1F, 0.85F);
            float land = seg(t, 0.85F, 1.0F);
            return make(0.0F, -0.55F * (1.0F - grip)
                            + 2.0F * arc * (1.0F - arc) - 0.08F * sin(PI * land),
                    0.0F, -720.0F * arc, 0.0F, 0.0F, 1.0F);
        }
    },

    /**
     * Like DRAW, this uses outBack with a smaller overshoot (s = 1.6), starting from a pose raised
     * behind and tilted back with pitch -110.
     */
    SHOULDER("Rückenzug", 850) {
        DrawPose pose(float t) {
            float d = 1.0F - outBack(t, 1.6F);
            return make(0.25F * d, 0.65F * d, 0.25F * d, -110.0F * d, 0.0F, -30.0F * d, 1.0F);
        }
    },

    /**
     * The roll is a damped cosine, 65·e^(−4.5t)·cos(3.2πt): 65 at t = 0, falling to about 0.7 at t
     * = 1 before the (1 − t²) factor forces it to 0.
     */
    PENDULUM("Pendel", 1200) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.35F));
            double swing = 65.0 * Math.exp(-4.5 * t) * Math.cos(Math.PI * 3.2 * t);
            return make(0.45F * (1.0F - lift), -0.2F * (1.0F - lift), 0.0F, 0.0F, 0.0F,
                    (float) swing * (1.0F - t * t), 1.0F);
        }
    },

    /**
     * The yaw swings to -90 and back within 0.2 to 0.8. The scale peaks at 1.08 when the twirl
     * window (0.35 to 0.75) is half done, at t = 0.55.
     */
    SHOWCASE("Präsentieren", 1400) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.25F));
            float slow = seg(t, 0.2F, 0.8F);
            float twirl = sin(PI * seg(t, 0.35F, 0.75F));
            return make(-0.08F * sin(PI * slow), -0.5F * (1.0F - lift), 0.0F,
                    0.0F, -90.0F * sin(PI * slow), 0.0F, 1.0F + 0.08F * twirl);
        }
    },

    /**
     * The scale comes from outElastic, so it grows from 0 and springs past 1 (about 1.016 at t =
     * 0.5) before settling. The roll wobble 15·(1 − t)·sin(6πt) makes three cycles while it
     * shrinks.
     */
    SNAP("Schnapp", 600) {
        DrawPose pose(float t) {
            float spin = 15.0F * (1.0F - t) * sin(6.0F * PI * t);
            return make(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, spin, outElastic(t));
        }
    },

    /**
     * The item slides in from x = 0.9 while the sin·(1 − fly) term lifts it along a small arc, and
     * the roll unwinds from 540.
     */
    BOOMERANG("Bumerang", 1100) {
        DrawPose pose(float t) {
            float fly = outCubic(t);
            return make(0.9F * (1.0F - fly), 0.30F * sin(PI * fly) * (1.0F - fly), 0.0F,
                    0.0F, 0.0F, 540.0F * (1.0F - fly), 1.0F);
        }
    },

    /**
     * The pitch and roll use sin and cos of the same angle with the same damping d = e^(−4t)·(1 −
     * t), so the tilt axis circles twice (4πt) as it shrinks. At t = 0 the roll is 30 and the
     * pitch is 0. The yaw unwinds from -360.
     */
    GYRO("Kreisel", 1100) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.3F));
            float d = (float) Math.exp(-4.0F * t) * (1.0F - t);
            return make(0.0F, -0.5F * (1.0F - lift), 0.0F,
                    30.0F * d * sin(4.0F * PI * t),
                    -360.0F * (1.0F - outCubic(t)),
                    30.0F * d * (float) Math.cos(4.0F * Math.PI * t), 1.0F);
        }
    },

    /**
     * This is the plainest curve: a single inOutSine blend from below (py −0.45) and pitched 25 up
     * to zero.
     */
    RISE("Ruhig", 700) {
        DrawPose pose(float t) {
            float e = inOutSine(t);
            return make(0.0F, -0.45F * (1.0F - e), 0.0F, 25.0F * (1.0F - e), 0.0F, 0.0F, 1.0F);
        }
    },

    /**
     * The drop term rises by 0.38 and is released between 0.56 and 0.84. Together with yawWind and
     * the short dip and chime windows it shapes the string's fall and return. The pitch ends at
     * -1440, four full turns. The roll jitter 6·dip·sin(40t) only runs inside the dip window, 0.36
     * to 0.60.
     */
    JOJO("Jojo", 1300) {
        DrawPose pose(float t) {
            float lift = outCubic(seg(t, 0.0F, 0.12F));
            float drop = outCubic(seg(t, 0.10F, 0.38F)) * (1.0F - inOutSine(seg(t, 0.56F, 0.84F)));
            float dip = sin(PI * seg(t, 0.36F, 0.60F));
            float chime = sin(PI * seg(t, 0.84F, 1.0F));
            float yawWind = inOutSine(seg(t, 0.06F, 0.30F)) * (1.0F - inOutSine(seg(t, 0.70F, 0.92F)));
            return make(-0.15F * drop,
                    -0.5F * (1.0F - lift) + 0.08F * drop - 0.06F * dip - 0.05F * chime,
                    -0.9F * drop + 0.08F * chime,
                    -1440.0F * inOutSine(seg(t, 0.06F, 0.94F)),
                    75.0F * yawWind, 6.0F * dip * sin(40.0F * t), 1.0F);
        }
    },

    /**
     * The radius starts at 0.22·√0.15 ≈ 0.085, briefly widens as screw grows, and shrinks to 0 at
     * screw = 1. The angle 4π·screw traces two circles in the x/z plane while the item rises.
     */
    CORKSCREW("Korkenzieher", 1100) {
        DrawPose pose(float t) {
            float screw = outCubic(seg(t, 0.0F, 0.85F));
            float radius = 0.22F * (1.0F - screw) * (float) Math.sqrt(0.15F + Math.max(0.0F, screw));
            double angle = 4.0 * Math.PI * screw;
            float settle = sin(PI * seg(t, 0.85F, 1.0F));
            return make(radius * (float) Math.cos(angle) - 0.10F * (1.0F - screw),
                    -0.6F * (1.0F - screw) - 0.03F * settle, radius * (float) Math.sin(angle),
                    15.0F * (1.0F - screw), -720.0F * (1.0F - outCubic(t)), 0.0F, 1.0F);
        }
    },

    /**
     * Every term is scaled by fall, which reaches 0 at t = 0.92, so the final 8% holds still. The
     * flutter angle 4.4πt drives the sway, while the pitch uses half that rate and the roll uses
     * cosine, which keeps them out of step.
     */
    FEATHER("Feder", 1400) {
        DrawPose pose(float t) {
            float fall = 1.0F - inOutSine(seg(t, 0.0F, 0.92F));
            double flutter = 4.4 * Math.PI * t;
            return make(0.28F * (float) Math.sin(flutter) * fall,
                    0.75F * fall - 0.05F * Math.abs((float) Math.sin(flutter)) * fall,
                    -0.10F * fall, 8.0F * (float) Math.sin(flutter * 0.5) * fall,
                    0.0F, 28.0F * (float) Math.cos(flutter) * fall, 1.0F);
        }
    },

    /**
     * The motion has four phases: drop until 0.14, crouch until 0.30, spring until 0.42, then a
     * damped bounce.
     */
    JACK("Springteufel", 1100) {
        DrawPose pose(float t) {
            float drop = outCubic(seg(t, 0.0F, 0.14F));
            float crouch = inOutSine(seg(t, 0.14F, 0.30F));
            float spring = outCubic(seg(t, 0.30F, 0.42F));
            float bounce = seg(t, 0.42F, 1.0F);
            // The wobble is e^(−5b)·cos(5.5πb) over the bounce phase and is 1 at its start. It is
            // faded to 0 over 0.92 to 1.
            float wobble = (float) (Math.exp(-5.0F * bounce) * Math.cos(5.5 * Math.PI * bounce)) * (1.0F - seg(t, 0.92F, 1.0F));
            float height = Ease.mix(-0.55F, -0.22F, drop);
            height = Ease.mix(height, -0.42F, crouch);
            // Before 0.42 the height follows the chained drop, crouch and spring blends. After
            // that it is 0.25·wobble, which starts at 0.25, the height the spring phase aims at.
            float h = (t < 0.42F) ? Ease.mix(height, 0.25F, spring) : 0.25F * wobble;
            // The scale offset follows the phase: a squash of up to −0.10 during the crouch, a
            // stretch of up to +0.12 in mid-spring, then −0.08·wobble, so the scale is 0.92 right
            // at t = 0.42.
            float scale = (t < 0.30F) ? -0.10F * crouch
                    : (t < 0.42F) ? 0.12F * sin(PI * spring) : -0.08F * wobble;
            return make(0.0F, h, 0.0F, 0.0F, 0.0F, 14.0F * wobble * (1.0F - seg(t, 0.85F, 1.0F)),
                    1.0F + scale);
        }
    },

    BOUNCE("Hüpfball", 1300) {
        DrawPose pose(float t) {
            // squash (0-8%), sprung zur ersten Spitze + rotiert, zwei
            // kleinere Nachhopfer, absetzen in den Stand
            float y;
            // Each touchdown restarts squash at a lower peak (1, then 0.6, then 0.3), and the
            // exponential lets it fade. The scale is 1 − 0.08·squash, so the deepest squash is
            // 0.92 at t = 0.32.
            float squash;
            if (t < 0.32F) { // erste Flugparabel
                // u runs from 0 to 1 across the segment. Here y falls from 0.75 to 0, so the item
                // drops from above.
                float u = t / 0.32F;
                y = 0.75F * (1.0F - u * u);
                squash = 0.0F;
            } else if (t < 0.64F) { // zweiter, niedriger Hopfer
                float u = (t - 0.32F) / 0.32F;
                // u·(1 − u) peaks at 0.25, so this hop reaches 0.3. The third hop, with 0.4 as its
                // factor, reaches 0.1.
                y = 1.2F * u * (1.0F - u);
                squash = (float) Math.exp(-u * 18.0F);
            } else if (t < 0.86F) { // dritter Hopfer
                float u = (t - 0.64F) / 0.22F;
                y = 0.4F * u * (1.0F - u);
                squash = 0.6F * (float) Math.exp(-u * 18.0F);
            } else { // landung mit kleinem nachfedern
                float u = (t - 0.86F) / 0.14F;
                y = 0.0F;
                // The (1 − u) factor makes the squash exactly 0 at t = 1, whatever the
                // exponential's value.
                squash = 0.3F * (float) Math.exp(-u * 10.0F) * (1.0F - u);
            }
            // The pitch turn is spread over 0 to 0.86 and rests at -360, a whole turn, during the
            // landing.
            return make(0.08F * (1.0F - seg(t, 0.0F, 0.86F)), y, 0.0F,
                    -360.0F * outCubic(seg(t, 0.0F, 0.86F)), 0.0F, 0.0F, 1.0F - 0.08F * squash);
        }
    },

    SALUTE("Fechtgruß", 1300) {
        DrawPose pose(float t) {
            // Four consecutive phases: reach (0 to 0.28), hold (0.28 to 0.50), snap (0.50 to 0.72)
            // and retreat (0.72 to 1). Each channel is blended from phase to phase and then scaled
            // by (1 − retreat), so every offset is 0 at t = 1.
            float reach = outCubic(seg(t, 0.0F, 0.28F));
            float hold = seg(t, 0.28F, 0.50F);
            float snap = inOutSine(seg(t, 0.50F, 0.72F));
            float retreat = inOutSine(seg(t, 0.72F, 1.0F));

            float side = Ease.mix(-0.50F, -0.32F, reach);
            side = Ease.mix(side, 0.12F, snap);
            float x = side * (1.0F - retreat);

            float lift = Ease.mix(-0.60F, 0.12F, reach);
            lift += 0.02F * sin(PI * hold);
            lift = Ease.mix(lift, -0.12F, snap);
            float y = lift * (1.0F - retreat);

            // The depth offset only exists between the reach and the snap. Once snap reaches 1 it
            // is 0 again.
            float z = -0.15F * reach * (1.0F - snap);

            float roll = Ease.mix(40.0F, 32.0F, reach);
            roll = Ease.mix(roll, -40.0F, snap);
            float rz = roll * (1.0F - retreat);
            float ry = 0.0F;
            // The pitch runs toward -12 during the reach and is then blended toward 25 by the
            // snap, all before the common retreat factor.
            float rx = Ease.mix(-12.0F * reach, 25.0F, snap) * (1.0F - retreat);

            return make(x, y, z, rx, ry, rz, 1.0F);
        }
    },

    WHEEL("Rad", 1200) {
        DrawPose pose(float t) {
            // The item rolls in from x = −1.1 and ends on a pitch of 720, two whole turns. The yaw
            // of 75 holds until 0.72 and then eases away.
            float roll = outCubic(seg(t, 0.0F, 0.8F));
            float rise = 1.0F - inOutSine(seg(t, 0.72F, 1.0F));
            return make(-1.1F * (1.0F - roll),
                    0.20F * sin(PI * roll) * (1.0F - roll) - 0.15F * (1.0F - roll),
                    -0.5F * (1.0F - roll), 720.0F * roll, 75.0F * rise, 0.0F, 1.0F);
        }
    },

    MAGNET("Magnet", 900) {
        DrawPose pose(float t) {
            // anziehen bis 18%, zittern 15-44% und ab 56%, lösen 42-56%
            float snap = outCubic(seg(t, 0.0F, 0.18F)) * (1.0F - inCubic(seg(t, 0.42F, 0.56F)));
            // The fast sin(90t) shake is gated twice: by the Ease.window term and, after 0.56, by
            // a tail e^(−12(t − 0.56)) at half strength. The (t > 0.56) test switches the tail off
            // before that point. Everything is faded out over 0.90 to 1.
            float hammer = sin(90.0F * t) * (Ease.window(t, 0.15F, 0.20F, 0.38F, 0.44F)
                    + 0.5F * (float) Math.exp(-12.0F * Math.max(0.0F, t - 0.56F)) * (t > 0.56F ? 1 : 0))
                    * (1.0F - seg(t, 0.90F, 1.0F));
            // The snap term pulls the item toward (−0.30, 0.10, −0.55) and releases it between
            // 0.42 and 0.56 through inCubic. The small sin dip on x fills 0.53 to 0.72.
            return make(-0.30F * snap - 0.06F * sin(PI * seg(t, 0.53F, 0.72F)) + 0.012F * hammer,
                    0.10F * snap + 0.01F * hammer, -0.55F * snap,
                    -15.0F * snap, 0.0F, 30.0F * snap + 5.0F * hammer, 1.0F);
        }
    },

    ZIGZAG("Zickzack", 800) {
        DrawPose pose(float t) {
            // Each row is an x, y, z waypoint. The last row is the origin, where the path ends.
            float[][] corners = {
                    {-0.85F, 0.55F, -0.4F}, {-0.25F, 0.4F, -0.3F},
                    {-0.6F, 0.18F, -0.15F}, {0.06F, 0.04F, 0.0F}, {0.0F, 0.0F, 0.0F}
            };
            // Five segments over six boundaries; segment i moves from corners[i] toward corners[i
            // + 1].
            float[] bounds = {0.0F, 0.3F, 0.55F, 0.80F, 0.92F, 1.0F};
            int segment = 0;
            // The loop stops at segment 4 at most, so bounds[segment + 1] never goes past index 5.
            // For example t = 0.6 gives segment = 2 (0.55 to 0.80), moving from corners[2] to
            // corners[3]. The last segment (0.92 to 1.0) blends corners[4] into itself, which
            // holds the resting point.
            while (segment < 4 && t >= bounds[segment + 1]) {
                segment++;
            }
            float s = seg(t, bounds[segment], bounds[segment + 1]);
            float e = outCubic(s);
            // The Math.min clamp keeps b inside the five corners when segment is 4.
            float[] a = corners[Math.min(segment, 4)];
            float[] b = corners[Math.min(segment + 1, 4)];
            // The roll sign flips with each segment, so the tilt leans into each change of
            // direction, and it is faded to 0 over 0.8 to 1.
            float roll = (segment % 2 == 0) ? 25.0F : -25.0F;
            roll *= (1.0F - seg(t, 0.8F, 1.0F));
            return make(Ease.mix(a[0], b[0], e), Ease.mix(a[1], b[1], e),
                    Ease.mix(a[2], b[2], e), 0.0F, 0.0F, roll, 1.0F);
        }
    },

    STAR("Wurfstern", 1000) {
        DrawPose pose(float t) {
            // The item starts far back at pz −3.2 and comes forward while the pitch spins to
            // -1080, three whole turns. The catch arc adds a small bump between 0.78 and 1.
            float hurl = outQuart(seg(t, 0.0F, 0.78F));
            float spin = 1.0F - inOutSine(seg(t, 0.70F, 1.0F));
            float catchArc = sin(PI * seg(t, 0.78F, 1.0F));
            return make(-0.35F * (1.0F - hurl), 0.18F * (1.0F - hurl) - 0.05F * catchArc,
                    -3.2F * (1.0F - hurl) + 0.07F * catchArc,
                    -1080.0F * hurl, 75.0F * spin, 0.0F, 1.0F);
        }
    },

    /**
     * From here on, the styles pass t straight to another class's pose method. The second
     * constructor argument is the duration these styles report.
     */
    DRAGON("Drachenfeuer", 2900) {
        DrawPose pose(float t) {
            return DragonFire.pose(t);
        }
    },

    THUNDER("Hammerruf", 2600) {
        DrawPose pose(float t) {
            return ThunderCall.pose(t);
        }
    },

    PORTAL("Dimensionsriss", 2300) {
        DrawPose pose(float t) {
            return VoidRift.pose(t);
        }
    },

    FORGE("Sternenschmiede", 2500) {
        DrawPose pose(float t) {
            return StarForge.pose(t);
        }
    },

    REAPER("Reaper", 1100) {
        DrawPose pose(float t) {
            return ReaperDraw.pose(t);
        }
    },

    COURIER("Drachenbote", 4300) {
        DrawPose pose(float t) {
            return DragonCourier.pose(t);
        }
    },

    CHRONO("Zeitsprung", 2700) {
        DrawPose pose(float t) {
            return ChronoShift.pose(t);
        }
    },

    BLOSSOM("Kirschblüte", 2900) {
        DrawPose pose(float t) {
            return Blossom.pose(t);
        }
    },

    SKYFALL("Himmelsschwert", 3600) {
        DrawPose pose(float t) {
            return SkyFall.pose(t);
        }
    },

    SOULS("Seelensammler", 3600) {
        DrawPose pose(float t) {
            return SoulHarvest.pose(t);
        }
    },

    HELL("Höllenriss", 13200) {
        DrawPose pose(float t) {
            return HellRift.pose(t);
        }
    },

    WAR("Drachenschlacht", 29200) {
        DrawPose pose(float t) {
            return DragonWar.pose(t);
        }
    },

    // --- das Arsenal (Logik in de.alvera.preiswaechter.draw.arsenal)
    WORLD_FORGE("Weltenschmiede", 20000) { DrawPose pose(float t) { return WorldForge.SHOW.pose(t); } },
    /**
     * The arsenal styles take their pose from each class's SHOW element, with the duration written
     * here. arsenal() decides membership by asking Arsenal.show, not by this list.
     */
    WORLD_TREE("Weltenbaum", 20000) { DrawPose pose(float t) { return WorldTree.SHOW.pose(t); } },
    SAND_WORM("Wüstenleviathan", 18500) { DrawPose pose(float t) { return SandWorm.SHOW.pose(t); } },
    GODS_JUDGEMENT("Urteil der Götter", 19000) { DrawPose pose(float t) { return GodsJudgement.SHOW.pose(t); } },
    WORLD_BREAK("Weltenbruch", 50000) { DrawPose pose(float t) { return WorldBreak.SHOW.pose(t); } },
    BONE_DRAGON("Knochendrache", 34000) { DrawPose pose(float t) { return BoneDragon.SHOW.pose(t); } },
    ORBITAL_CANNON("Orbitalkanone", 36000) { DrawPose pose(float t) { return OrbitalCannon.SHOW.pose(t); } },
    DISINTEGRATION("Desintegration", 37000) { DrawPose pose(float t) { return Disintegration.SHOW.pose(t); } },
    TIME_BREAK("Zeitenbruch", 45000) { DrawPose pose(float t) { return TimeBreak.SHOW.pose(t); } },
    MOON_CUT("Mondschnitt", 41000) { DrawPose pose(float t) { return MoonCut.SHOW.pose(t); } },
    COMET_FORGE("Kometenschmiede", 44000) { DrawPose pose(float t) { return CometForge.SHOW.pose(t); } },
    STORM_EYE("Sturmauge", 44500) { DrawPose pose(float t) { return StormEye.SHOW.pose(t); } },
    SKIN_COURIER("Überbringer", 9500) { DrawPose pose(float t) { return SkinCourier.SHOW.pose(t); } },
    SHADOW_STEP("Schattenschritt", 26500) { DrawPose pose(float t) { return ShadowStep.SHOW.pose(t); } },
    VOID_CORE("Singularität", 31800) { DrawPose pose(float t) { return VoidCore.SHOW.pose(t); } },
    TREE_OF_LIFE("Lebensbaum", 41000) { DrawPose pose(float t) { return TreeOfLife.SHOW.pose(t); } },
    CAT_COURIER("Samtpfote", 7400) { DrawPose pose(float t) { return CatCourier.SHOW.pose(t); } },
    ALLAY_COURIER("Glücksbote", 7400) { DrawPose pose(float t) { return AllayCourier.SHOW.pose(t); } },
    PHARAOH("Fluch des Pharao", 31000) { DrawPose pose(float t) { return PharaohCurse.SHOW.pose(t); } },
    SCARAB("Skarabäus", 7200) { DrawPose pose(float t) { return ScarabCourier.SHOW.pose(t); } },
    BAN_STRIKE("Bannschlag", 22500) { DrawPose pose(float t) { return BanStrike.SHOW.pose(t); } },
    LEVIATHAN("Leviathan", 38000) { DrawPose pose(float t) { return Leviathan.SHOW.pose(t); } },
    WORLD_FOLD("Weltfaltung", 32000) { DrawPose pose(float t) { return WorldFold.SHOW.pose(t); } },
    ICE_AGE("Eiszeit", 33500) { DrawPose pose(float t) { return IceAge.SHOW.pose(t); } },
    GOLEM_WAKE("Golem-Erwachen", 31000) { DrawPose pose(float t) { return GolemWake.SHOW.pose(t); } },
    MASTER_BUILDER("Baumeister", 31000) { DrawPose pose(float t) { return MasterBuilder.SHOW.pose(t); } },
    FIREWORKS("Feuerwerk", 29000) { DrawPose pose(float t) { return Fireworks.SHOW.pose(t); } },
    VOLCANO("Vulkan", 30000) { DrawPose pose(float t) { return Volcano.SHOW.pose(t); } },
    ECLIPSE("Sonnenfinsternis", 26000) { DrawPose pose(float t) { return Eclipse.SHOW.pose(t); } },
    GEODE("Kristallgeode", 27500) { DrawPose pose(float t) { return Geode.SHOW.pose(t); } },
    LANTERNS("Laternenfest", 30500) { DrawPose pose(float t) { return LanternFestival.SHOW.pose(t); } },
    ROCKET("Raketenstart", 30500) { DrawPose pose(float t) { return RocketLaunch.SHOW.pose(t); } },
    DOMINO("Dominokette", 25500) { DrawPose pose(float t) { return DominoChain.SHOW.pose(t); } },
    WOLVES("Geisterwölfe", 30500) { DrawPose pose(float t) { return SpiritWolves.SHOW.pose(t); } },
    AIRSHIP("Luftschiff", 30500) { DrawPose pose(float t) { return Airship.SHOW.pose(t); } },
    MUSHROOM_FOREST("Zauberpilzwald", 27500) { DrawPose pose(float t) { return MushroomForest.SHOW.pose(t); } },

    // --- Wunder und Tierboten
    WONDER_STARFALL("Sternschnuppe", Wonder.STAR_FALL.millis()) {
        // The wonder and pet styles read their duration from the same element that supplies the
        // pose, so the two cannot drift apart.
        DrawPose pose(float t) { return Wonder.STAR_FALL.pose(t); }
    },
    WONDER_AURORA("Polarlicht", Wonder.AURORA.millis()) {
        DrawPose pose(float t) { return Wonder.AURORA.pose(t); }
    },
    WONDER_RUNES("Runenkreis", Wonder.RUNE_CIRCLE.millis()) {
        DrawPose pose(float t) { return Wonder.RUNE_CIRCLE.pose(t); }
    },
    WONDER_PHOENIX("Phönix", Wonder.PHOENIX.millis()) {
        DrawPose pose(float t) { return Wonder.PHOENIX.pose(t); }
    },
    WONDER_SPOUT("Wasserwirbel", Wonder.WATER_SPOUT.millis()) {
        DrawPose pose(float t) { return Wonder.WATER_SPOUT.pose(t); }
    },
    PET_FOX("Fuchsbote", Pet.FOX.millis()) {
        DrawPose pose(float t) { return Pet.FOX.pose(t); }
    },
    PET_RABBIT("Häschen", Pet.RABBIT.millis()) {
        DrawPose pose(float t) { return Pet.RABBIT.pose(t); }
    },
    PET_PARROT("Papageienpost", Pet.PARROT.millis()) {
        DrawPose pose(float t) { return Pet.PARROT.pose(t); }
    },
    PET_PANDA("Pandarolle", Pet.PANDA.millis()) {
        DrawPose pose(float t) { return Pet.PANDA.pose(t); }
    },
    PET_BEES("Bienenpost", Pet.BEES.millis()) {
        DrawPose pose(float t) { return Pet.BEES.pose(t); }
    },

    // --- Buddies
    BUDDY_HAMSTER("Zappi", 3200) {
        // Every buddy style uses the fixed duration 3200 and takes its pose from the matching
        // Buddy element.
        DrawPose pose(float t) { return Buddy.HAMSTER.pose(t); }
    },
    BUDDY_FOX("Glimmfuchs", 3200) {
        DrawPose pose(float t) { return Buddy.FOX.pose(t); }
    },
    BUDDY_TURTLE("Muschelkröte", 3200) {
        DrawPose pose(float t) { return Buddy.TURTLE.pose(t); }
    },
    BUDDY_AXOLOTL("Moosolotl", 3200) {
        DrawPose pose(float t) { return Buddy.AXOLOTL.pose(t); }
    },
    BUDDY_GHOST("Schemmi", 3200) {
        DrawPose pose(float t) { return Buddy.GHOST.pose(t); }
    },
    BUDDY_SALAMANDER("Glutzel", 3200) {
        DrawPose pose(float t) { return Buddy.SALAMANDER.pose(t); }
    },
    BUDDY_JELLYFISH("Quallchen", 3200) {
        DrawPose pose(float t) { return Buddy.JELLYFISH.pose(t); }
    },
    BUDDY_SQUIRREL("Eichling", 3200) {
        DrawPose pose(float t) { return Buddy.SQUIRREL.pose(t); }
    },
    BUDDY_MOLE("Kieselnase", 3200) {
        DrawPose pose(float t) { return Buddy.MOLE.pose(t); }
    },
    BUDDY_ARMADILLO("Rollgürtel", 3200) {
        DrawPose pose(float t) { return Buddy.ARMADILLO.pose(t); }
    },
    BUDDY_PENGUIN("Pingo", 3200) {
        DrawPose pose(float t) { return Buddy.PENGUIN.pose(t); }
    },
    BUDDY_BUNNY("Mondhäschen", 3200) {
        DrawPose pose(float t) { return Buddy.BUNNY.pose(t); }
    },
    BUDDY_SHEEP("Wollwatte", 3200) {
        DrawPose pose(float t) { return Buddy.SHEEP.pose(t); }
    },
    BUDDY_DRAGON("Drachling", 3200) {
        DrawPose pose(float t) { return Buddy.DRAGON.pose(t); }
    },
    BUDDY_SPARROW("Schnabelino", 3200) {
        DrawPose pose(float t) { return Buddy.SPARROW.pose(t); }
    },
    BUDDY_BEAR("Schlummerbär", 3200) {
        DrawPose pose(float t) { return Buddy.BEAR.pose(t); }
    },
    BUDDY_FIREFLY("Glühkäfer", 3200) {
        DrawPose pose(float t) { return Buddy.FIREFLY.pose(t); }
    },
    BUDDY_ROBOT("Zahnrad", 3200) {
        DrawPose pose(float t) { return Buddy.ROBOT.pose(t); }
    },
    BUDDY_SEAL("Robbi", 3200) {
        DrawPose pose(float t) { return Buddy.SEAL.pose(t); }
    },
    BUDDY_CAT("Schnurrli", 3200) {
        DrawPose pose(float t) { return Buddy.CAT.pose(t); }
    },
    BUDDY_PUPPY("Wuffel", 3200) {
        DrawPose pose(float t) { return Buddy.PUPPY.pose(t); }
    },
    BUDDY_MUSHROOM("Pilzling", 3200) {
        DrawPose pose(float t) { return Buddy.MUSHROOM.pose(t); }
    },
    BUDDY_CACTUS("Kaktuski", 3200) {
        DrawPose pose(float t) { return Buddy.CACTUS.pose(t); }
    },
    BUDDY_SNOWMAN("Schneeflöckchen", 3200) {
        DrawPose pose(float t) { return Buddy.SNOWMAN.pose(t); }
    },
    BUDDY_PUFFER("Pustefix", 3200) {
        DrawPose pose(float t) { return Buddy.PUFFER.pose(t); }
    },
    BUDDY_CRAB("Knipsi", 3200) {
        DrawPose pose(float t) { return Buddy.CRAB.pose(t); }
    },
    BUDDY_SNAIL("Schnecki", 3200) {
        DrawPose pose(float t) { return Buddy.SNAIL.pose(t); }
    },
    BUDDY_OWL("Professor Uhu", 3200) {
        DrawPose pose(float t) { return Buddy.OWL.pose(t); }
    },
    BUDDY_BAT("Flatterli", 3200) {
        DrawPose pose(float t) { return Buddy.BAT.pose(t); }
    },
    BUDDY_FROG("Quaxi", 3200) {
        DrawPose pose(float t) { return Buddy.FROG.pose(t); }
    },
    BUDDY_HEDGEHOG("Stachelino", 3200) {
        DrawPose pose(float t) { return Buddy.HEDGEHOG.pose(t); }
    },
    BUDDY_UNICORN("Glitzi", 3200) {
        DrawPose pose(float t) { return Buddy.UNICORN.pose(t); }
    },
    BUDDY_STORMCLOUD("Grummel", 3200) {
        DrawPose pose(float t) { return Buddy.STORMCLOUD.pose(t); }
    },
    BUDDY_ROCK("Brocken", 3200) {
        DrawPose pose(float t) { return Buddy.ROCK.pose(t); }
    },
    BUDDY_GLITCH("Glitchi", 3200) {
        DrawPose pose(float t) { return Buddy.GLITCH.pose(t); }
    },
    BUDDY_PUMPKIN("Kürbsi", 3200) {
        DrawPose pose(float t) { return Buddy.PUMPKIN.pose(t); }
    },
    BUDDY_CUPCAKE("Krümel", 3200) {
        DrawPose pose(float t) { return Buddy.CUPCAKE.pose(t); }
    },
    BUDDY_OCTOPUS("Tintel", 3200) {
        DrawPose pose(float t) { return Buddy.OCTOPUS.pose(t); }
    },
    BUDDY_RACCOON("Klauzi", 3200) {
        DrawPose pose(float t) { return Buddy.RACCOON.pose(t); }
    },
    BUDDY_SLOTH("Bummel", 3200) {
        DrawPose pose(float t) { return Buddy.SLOTH.pose(t); }
    },
    BUDDY_KOALA("Kuschli", 3200) {
        DrawPose pose(float t) { return Buddy.KOALA.pose(t); }
    },
    BUDDY_PIGLET("Rüsselchen", 3200) {
        DrawPose pose(float t) { return Buddy.PIGLET.pose(t); }
    },
    BUDDY_MEERKAT("Wachposten", 3200) {
        DrawPose pose(float t) { return Buddy.MEERKAT.pose(t); }
    },
    BUDDY_ELEPHANT("Trompeti", 3200) {
        DrawPose pose(float t) { return Buddy.ELEPHANT.pose(t); }
    },
    BUDDY_LION("Mähnchen", 3200) {
        DrawPose pose(float t) { return Buddy.LION.pose(t); }
    },
    BUDDY_SKELETON("Klapperli", 3200) {
        DrawPose pose(float t) { return Buddy.SKELETON.pose(t); }
    },
    BUDDY_SLIME("Wabbel", 3200) {
        DrawPose pose(float t) { return Buddy.SLIME.pose(t); }
    },
    BUDDY_MIMIC("Schatzi", 3200) {
        DrawPose pose(float t) { return Buddy.MIMIC.pose(t); }
    },
    BUDDY_PANDA("Pandi", 3200) {
        DrawPose pose(float t) { return Buddy.PANDA.pose(t); }
    },
    BUDDY_OTTER("Otti", 3200) {
        DrawPose pose(float t) { return Buddy.OTTER.pose(t); }
    },
    BUDDY_BUMBLEBEE("Summsel", 3200) {
        DrawPose pose(float t) { return Buddy.BUMBLEBEE.pose(t); }
    },
    BUDDY_CHICK("Piepsi", 3200) {
        DrawPose pose(float t) { return Buddy.CHICK.pose(t); }
    },
    BUDDY_DUCK("Quietschi", 3200) {
        DrawPose pose(float t) { return Buddy.DUCK.pose(t); }
    },
    BUDDY_FLAMINGO("Flami", 3200) {
        DrawPose pose(float t) { return Buddy.FLAMINGO.pose(t); }
    },
    BUDDY_PARROT("Lorchen", 3200) {
        DrawPose pose(float t) { return Buddy.PARROT.pose(t); }
    },
    BUDDY_GOAT("Meckerle", 3200) {
        DrawPose pose(float t) { return Buddy.GOAT.pose(t); }
    },
    BUDDY_RED_PANDA("Flauschi", 3200) {
        DrawPose pose(float t) { return Buddy.RED_PANDA.pose(t); }
    },
    BUDDY_DOLPHIN("Flipsi", 3200) {
        DrawPose pose(float t) { return Buddy.DOLPHIN.pose(t); }
    },
    BUDDY_CREEPER("Zischi", 3200) {
        DrawPose pose(float t) { return Buddy.CREEPER.pose(t); }
    },
    BUDDY_ENDERMAN("Endi", 3200) {
        DrawPose pose(float t) { return Buddy.ENDERMAN.pose(t); }
    },
    BUDDY_ALLAY("Trällerli", 3200) {
        DrawPose pose(float t) { return Buddy.ALLAY.pose(t); }
    },
    BUDDY_WARDEN("Brummi", 3200) {
        DrawPose pose(float t) { return Buddy.WARDEN.pose(t); }
    },
    BUDDY_BLAZE("Flämmchen", 3200) {
        DrawPose pose(float t) { return Buddy.BLAZE.pose(t); }
    },
    BUDDY_IRON_GOLEM("Eisenbengel", 3200) {
        DrawPose pose(float t) { return Buddy.IRON_GOLEM.pose(t); }
    },
    BUDDY_VILLAGER("Hmmchen", 3200) {
        DrawPose pose(float t) { return Buddy.VILLAGER.pose(t); }
    },
    BUDDY_MOTH("Motti", 3200) {
        DrawPose pose(float t) { return Buddy.MOTH.pose(t); }
    },
    BUDDY_PHOENIX("Fünkchen", 3200) {
        DrawPose pose(float t) { return Buddy.PHOENIX.pose(t); }
    },
    BUDDY_YETI("Zottel", 3200) {
        DrawPose pose(float t) { return Buddy.YETI.pose(t); }
    },
    BUDDY_TEAPOT("Teepott", 3200) {
        DrawPose pose(float t) { return Buddy.TEAPOT.pose(t); }
    },
    BUDDY_DONUT("Krapfi", 3200) {
        DrawPose pose(float t) { return Buddy.DONUT.pose(t); }
    },
    BUDDY_BOOK("Blätterli", 3200) {
        DrawPose pose(float t) { return Buddy.BOOK.pose(t); }
    },
    BUDDY_CANDLE("Kerzli", 3200) {
        DrawPose pose(float t) { return Buddy.CANDLE.pose(t); }
    },
    BUDDY_DICE("Würfi", 3200) {
        DrawPose pose(float t) { return Buddy.DICE.pose(t); }
    },
    BUDDY_STAR("Sternchen", 3200) {
        DrawPose pose(float t) { return Buddy.STAR.pose(t); }
    },
    BUDDY_PLANET("Saturnchen", 3200) {
        DrawPose pose(float t) { return Buddy.PLANET.pose(t); }
    },
    BUDDY_CRYSTAL("Kristalli", 3200) {
        DrawPose pose(float t) { return Buddy.CRYSTAL.pose(t); }
    },
    BUDDY_UFO("Ufolino", 3200) {
        DrawPose pose(float t) { return Buddy.UFO.pose(t); }
    },
    BUDDY_ICE_CREAM("Kugeli", 3200) {
        DrawPose pose(float t) { return Buddy.ICE_CREAM.pose(t); }
    },

    /**
     * Both selectors report a duration of 0 and always return DrawPose.REST. playable() and
     * randomChoices() leave them out.
     */
    BUDDY_RANDOM("Zufällig", 0) {
        DrawPose pose(float t) { return DrawPose.REST; }
    },
    RANDOM("Zufällig", 0) {
        DrawPose pose(float t) { return DrawPose.REST; }
    };

    /**
     * PI is a float so that expressions like sin(PI·x) stay in float arithmetic inside the pose
     * bodies.
     */
    private static final float PI = (float) Math.PI;

    private final String label;
    /**
     * The duration passed as the second constructor argument. The two selector constants set it to
     * 0.
     */
    private final int millis;

    DrawStyle(String label, int millis) {
        this.label = label;
        this.millis = millis;
    }

    public String label() {
        return label;
    }

    public boolean show() {
        // This is true for the twelve inline-delegating shows listed here and for any style that
        // arsenal() accepts. The short curve styles return false.
        return this == DRAGON || this == THUNDER || this == PORTAL || this == FORGE
                || this == REAPER || this == COURIER || this == CHRONO || this == BLOSSOM
                || this == SKYFALL || this == SOULS || this == HELL || this == WAR || arsenal();
    }

    public boolean arsenal() {
        // A style counts as arsenal when Arsenal.show maps it to a non-null value.
        return Arsenal.show(this) != null;
    }

    public boolean buddy() {
        // instanceof is false for null, so any style for which this returns true also passes
        // arsenal() and show().
        return Arsenal.show(this) instanceof Buddy;
    }

    public int millis() {
        return millis;
    }

    /**
     * Pose zum Fortschritt {@code t} (0 bis 1). Ab 1 ruht die Hand.
     */
    public DrawPose at(float t) {
        // From t = 1 on, the result is DrawPose.REST and pose is never called. Negative t is
        // clamped to 0, so pose sees values in [0, 1). For example, t = −0.2 gives pose(0), and t
        // = 1.3 gives REST.
        return t >= 1.0F ? DrawPose.REST : pose(Math.max(0.0F, t));
    }

    /**
     * Implementations may assume t lies in [0, 1), since at() is the only caller shown here.
     */
    abstract DrawPose pose(float t);

    /** Alle ziehbaren Stile (ohne RANDOM und BUDDY_RANDOM). */
    public static DrawStyle[] playable() {
        // values() keeps declaration order, so the array lists the styles in the order they are
        // declared in the enum.
        return Arrays.stream(values())
                .filter(s -> s != RANDOM && s != BUDDY_RANDOM)
                .toArray(DrawStyle[]::new);
    }

    /** Die Würfelmenge: alle ziehbaren Stile außer BAN_STRIKE. */
    public static DrawStyle[] randomChoices() {
        // Builds on playable(), so RANDOM and BUDDY_RANDOM are also excluded.
        return Arrays.stream(playable())
                .filter(s -> s != BAN_STRIKE)
                .toArray(DrawStyle[]::new);
    }

    public static DrawStyle[] buddies() {
        // Membership comes entirely from Arsenal.show through buddy(), not from the BUDDY_ prefix
        // of a name.
        return Arrays.stream(values()).filter(DrawStyle::buddy).toArray(DrawStyle[]::new);
    }

    // --- Kurvenwerkzeuge ---

    private static DrawPose make(float px, float py, float pz,
            float rx, float ry, float rz, float scale) {
        return new DrawPose(px, py, pz, rx, ry, rz, scale);
    }

    /**
     * Maps t linearly from [a, b] onto [0, 1] and clamps it, which lets pose bodies give each
     * phase its own window. For example, seg(0.6, 0.55, 0.80) = 0.05 / 0.25 = 0.2. It needs a < b,
     * which every call in this enum keeps.
     */
    public static float seg(float t, float a, float b) {
        return Math.max(0.0F, Math.min(1.0F, (t - a) / (b - a)));
    }

    static float sin(float x) {
        return (float) Math.sin(x);
    }

    /**
     * Fast start, slow finish. outCubic(0.5) = 1 − 0.5³ = 0.875. The input is expected in [0, 1],
     * as seg provides.
     */
    public static float outCubic(float k) {
        float x = 1.0F - k;
        return 1.0F - x * x * x;
    }

    /**
     * Slow start, fast finish. MAGNET uses it so that the release starts gently.
     */
    static float inCubic(float k) {
        return k * k * k;
    }

    /**
     * Like outCubic but front-loaded even more: outQuart(0.5) = 1 − 0.5⁴ = 0.9375.
     */
    static float outQuart(float k) {
        float x = 1.0F - k;
        return 1.0F - x * x * x * x;
    }

    public static float inOutSine(float k) {
        // A symmetric S-curve: 0 at k = 0, 0.5 at k = 0.5, 1 at k = 1.
        return (float) -(Math.cos(Math.PI * k) - 1.0) / 2.0F;
    }

    /**
     * Maps 0 to 0 and 1 to 1 but overshoots in between. s sets the overshoot: at k = 0 the result
     * is 1 − (s + 1) + s = 0, and with s = 2.2 the peak is about 1.06 near k = 0.8.
     */
    public static float outBack(float k, float s) {
        float x = k - 1.0F;
        return 1.0F + (s + 1.0F) * x * x * x + s * x * x;
    }

    /**
     * Inputs outside (0, 1) are pinned to 0 or 1. Inside, a decaying 2^(−10k) sine ripples around
     * 1; at k = 0.5 it gives 0.03125·0.5 + 1 ≈ 1.016.
     */
    static float outElastic(float k) {
        if (k <= 0.0F) return 0.0F;
        if (k >= 1.0F) return 1.0F;
        double c = 2.0 * Math.PI / 3.0;
        return (float) (Math.pow(2.0, -10.0F * k) * Math.sin((10.0F * k - 0.75) * c) + 1.0);
    }
}
