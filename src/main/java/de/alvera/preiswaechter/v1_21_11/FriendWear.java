package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.cosmetics.Palette;
import de.alvera.preiswaechter.friends.FriendEarDesign;
import de.alvera.preiswaechter.friends.FriendHat;
import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.friends.FriendWings;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * What Mimis *wear* — her hat, her wings, the devil parts and the way
 * each of them moves on its own.
 */
final class FriendWear
{
    private static final Map<FriendHat, FriendShapes.Shape> HATS = new EnumMap<>(FriendHat.class);
    private static final Map<FriendWings, FriendShapes.Shape> WINGS = new EnumMap<>(FriendWings.class);
    private static FriendShapes.Shape horns, tail, fork;

    private FriendWear()
    {
    }

    /**
     * Puts on {@code mimi}'s hat, horns and wings.
     *
     * <p>Automatic wings are left off fairies and angels; any other
     * wings are strapped on and set beating.
     */
    static void dress(FriendFigure.Pose pose, FriendsWorld.Mimi mimi)
    {
        // Without a kind there is nothing to dress, and the wing resolution below needs one.
        if (mimi.kind == null) return;

        if (mimi.hat != null && mimi.hat != FriendHat.NONE)
        {
            pose.hat = hatOf(mimi);
            // Only crowns and headphones glow; every other hat is drawn unlit.
            pose.hatGlows = mimi.hat == FriendHat.CROWN || mimi.hat == FriendHat.HEADPHONES;
            // Ears move only when the hat itself is a pair of ears.
            if (mimi.hat.ears()) ears(pose, mimi);
        }
        if (mimi.kind == FriendKind.SHOULDER_DEVIL) pose.horns = horns();

        // Unset wings count as AUTO; otherwise the chosen wings are resolved against her kind,
        // which may itself give AUTO.
        FriendWings wings = mimi.wings == null ? FriendWings.AUTO : mimi.wings.on(mimi.kind);
        // This remembers whether the owner left the wings on automatic, which matters below even
        // after resolution picked real wings.
        boolean automatic = mimi.wings == null || mimi.wings == FriendWings.AUTO;
        // AUTO after resolution means no wings at all, so nothing is strapped on.
        if (wings == FriendWings.AUTO) return;
        // Fairies and angels on automatic get no strapped wings here, even when resolution chose a
        // set for them.
        if (automatic && (mimi.kind == FriendKind.FAIRY || mimi.kind == FriendKind.ANGEL)) return;

        // The seed shifts her age so Mimis of equal age do not beat their wings in step.
        wings(pose, wings, mimi.age + mimi.seed, mimi.kind.winged());
    }

    /**
     * Her hat, or null if she wears none.
     *
     * <p>For {@link FriendHat#MY_EARS} it is the owner's ears in the
     * colours they wear them in, or null when they have no usable ears.
     */
    static FriendShapes.Shape hatOf(FriendsWorld.Mimi mimi)
    {
        if (mimi.hat == null || mimi.hat == FriendHat.NONE) return null;

        if (mimi.hat == FriendHat.MY_EARS)
        {
            Outfit.Piece ears = Cosmetics.outfit(mimi.owner, mimi.yours).ears();
            // The owner's ear piece must exist, really be ears and be available; any failure means
            // no hat rather than a wrong one.
            if (ears == null || !ears.cosmetic().ears() || !ears.cosmetic().available()) return null;
            return FriendEars.shape(ears.cosmetic(),
                                    Palette.of(ears.cosmetic(), ears.variant()));
        }

        // Hats that stand for an ear cosmetic are drawn as those ears in a preset colour; the rest
        // are baked built-in hats.
        Cosmetic ears = mimi.hat.cosmetic();
        if (ears != null)
            return FriendEars.shape(ears, Palette.preset(ears, mimi.hat.colour(mimi.hatColour)));

        return hat(mimi.hat);
    }

    /**
     * Moves ears worn as a hat: hanging ears rock slowly and more so
     * while she walks, upright ones twitch now and then. Scaled by the
     * cosmetics motion setting, and left still when it is off.
     */
    private static void ears(FriendFigure.Pose pose, FriendsWorld.Mimi mimi)
    {
        float motion = Cosmetics.motion();
        // A motion setting of zero or below leaves the ear angles exactly as they were set before.
        if (motion <= 0) return;
        float age = mimi.age + mimi.seed;
        // Speed is clamped to 0..1 before it weights the swing, so a negative speed stays still
        // and anything at or above 4 counts as a full walk; a speed of 2 gives 0.5.
        float walk = Math.max(0, Math.min(1, mimi.speed / 4.0F));
        float phase = mimi.phase;

        boolean dangling = hanging(mimi);
        for (int side = 0; side < 2; side ++)
        {
            // The two ears lean to opposite sides, so one sign is applied to the flip of each.
            float outward = side == 0 ? -1.0F : 1.0F;
            float flip, swing;
            if (dangling)
            {
                /* Slow and irregular; walking makes them rock harder. */
                float rock = 0.10F * (float) Math.sin(age * 2.0F + side * 1.3F)
                           + 0.28F * walk * (float) Math.sin(phase * 2.0F + side * 0.70F);
                flip = outward * motion * 0.07F * (float) Math.sin(age * 1.5F + side * 2.1F);
                swing = motion * rock;
            }
            else
            {
                /* Erect ears rarely move at all; when they do, it is a
                 * twitch, not a swing. */
                float period = 5.0F + 3.0F * (((side * 0.618F + mimi.seed * 0.137F) % 1.0F));
                // Each erect ear gets its own period of 5 to 8 time units from side and seed, so
                // the two ears and different Mimis twitch out of step; the 2.3 offset keeps the
                // second ear from twitching together with the first.
                float timer = (age + side * 2.3F) % period;
                // The twitch only lasts the first 0.3 of each period, tracing half a sine from 0
                // up to 1 and back to 0; for the rest of the period the ear holds still.
                float twitch = timer < 0.3F ? (float) Math.sin(timer / 0.3F * Math.PI) : 0.0F;
                flip = outward * motion * 0.35F * twitch;
                swing = motion * walk * 0.08F * (float) Math.sin(phase * 2.0F + side);
            }

            // Side 0 writes the right ear and side 1 the left one.
            if (side == 0) { pose.earRightZ = flip; pose.earRightX = swing; }
            else { pose.earLeftZ = flip; pose.earLeftX = swing; }
        }
    }

    /** Whether the ears she wears as a hat are of a hanging design. */
    private static boolean hanging(FriendsWorld.Mimi mimi)
    {
        Cosmetic ears = mimi.hat.cosmetic();
        // MY_EARS carries no cosmetic of its own, so the owner's worn ears decide whether they
        // hang.
        if (mimi.hat == FriendHat.MY_EARS)
        {
            Outfit.Piece piece = Cosmetics.outfit(mimi.owner, mimi.yours).ears();
            ears = piece == null ? null : piece.cosmetic();
        }
        FriendEarDesign.Design design = ears == null ? null : FriendEarDesign.of(ears.id());
        // Ears with no known design count as upright.
        return design != null && design.hanging();
    }

    /** Straps a set of wings to {@code pose}. */
    static void wings(FriendFigure.Pose pose, FriendWings wings, float age, boolean flying)
    {
        pose.wings = wings(wings);
        pose.wingsBright = wings == FriendWings.FEATHER || wings == FriendWings.FAIRY;
        pose.wingsGlow = wings != FriendWings.BUTTERFLY;
        /* Flying beats fast and wide; otherwise a slow flutter. */
        float speed = speed(wings, flying);
        // Flying beats between 0.30 and 0.72; otherwise the beat stays between 0.48 and 0.76
        // around a rest of 0.62.
        pose.wingBeat = (flying ? 0.30F + 0.42F * (0.5F + 0.5F * (float) Math.sin(age * speed))
                                : 0.62F + 0.14F * (float) Math.sin(age * speed));
    }

    private static float speed(FriendWings wings, boolean flying)
    {
        // Standing wings all flutter at one slow rate whatever their kind.
        if (!flying) return 2.2F;
        switch (wings)
        {
            case BUTTERFLY: return 9.0F;
            case BAT: return 13.0F;
            case FEATHER: return 6.5F;
            case DRAGON: return 7.5F;
            // Any wings not listed, fairy wings among them, beat fastest when flying.
            default: return 18.0F;
        }
    }

    /** The baked shape of a built-in hat. */
    static FriendShapes.Shape hat(FriendHat hat)
    {
        // Each hat is baked once and kept; later calls return the same shape for that hat.
        return HATS.computeIfAbsent(hat, h -> FriendShapes.bake(
            "hat_" + h.name().toLowerCase(Locale.ROOT), design(h)));
    }

    /** The unbaked design of a built-in hat; anything unlisted is sunglasses. */
    static BuddyShape design(FriendHat hat)
    {
        return switch (hat)
        {
            case CROWN -> crown();
            case TOP_HAT -> topHat();
            case PARTY -> partyHat();
            case WITCH -> witchHat();
            case FLOWERS -> wreath();
            case BOW -> bow();
            case SANTA -> pointedCap();
            case HEADPHONES -> headphones();
            default -> sunglasses();
        };
    }

    /** Her wings. */
    static FriendShapes.Shape wings(FriendWings wings)
    {
        // Fairy and automatic wings share the common wing shape instead of a baked copy of their
        // own.
        if (wings == FriendWings.FAIRY || wings == FriendWings.AUTO) return FriendShapes.wings;
        return WINGS.computeIfAbsent(wings, w -> FriendShapes.bake(
            "wings_" + w.name().toLowerCase(Locale.ROOT), wingShape(w)));
    }

    /** The unbaked design of a set of wings. */
    static BuddyShape wingDesign(FriendWings wings)
    {
        return wings == FriendWings.FAIRY || wings == FriendWings.AUTO ? FriendShapes.wingShape() : wingShape(wings);
    }

    /** The horns of a {@link FriendKind#SHOULDER_DEVIL}. */
    static FriendShapes.Shape horns()
    {
        // The horns, tail and fork are each baked on first use and reused after that.
        return horns == null ? (horns = FriendShapes.bake("devil_horns", hornShape())) : horns;
    }

    /** A devil's barbed tail. */
    static FriendShapes.Shape tail()
    {
        return tail == null ? (tail = FriendShapes.bake("devil_tail", tailShape())) : tail;
    }

    /** A devil's pitchfork. */
    static FriendShapes.Shape fork()
    {
        return fork == null ? (fork = FriendShapes.bake("devil_fork", forkShape())) : fork;
    }

    /** Shades a colour by face, with a lighter top edge on the sides and a little grain. */
    static BuddyShape.Paint gloss(int base)
    {
        return (face, u, v, w, h, mirror) ->
        {
            float shade = switch (face)
            {
                case TOP -> 1.16F;
                case BOTTOM -> 0.60F;
                case FRONT, BACK -> 0.97F;
                default -> 0.90F;
            };
            // Side faces get the lighter edge on their first row only.
            if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM && v == 0) shade += 0.10F;
            // Grain moves the shade by at most 0.03 either way, seeded by colour and face so
            // neighbouring faces differ.
            shade += (BuddyShape.grain(u, v, base + face.ordinal()) - 0.5F) * 0.06F;
            return BuddyShape.shade(base, shade);
        };
    }

    private static BuddyShape crown()
    {
        BuddyShape bd = new BuddyShape();
        int gold = 0xF2C230, jewel = 0xF4F4F8;
        BuddyShape.Paint gold0 = gloss(gold);

        /* The band and its points. */
        BuddyShape.Paint band = (f, u, v, w, h, m) -> band(f, u, v, w, h) ? 0xFFE0303C : gold0.at(f, u, v, w, h, m);
        // On front and back faces at least 5 wide, the three centre columns are tinted; other
        // faces get nothing from this paint.
        BuddyShape.Paint arch = (f, u, v, w, h, m) -> (f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK)
            && w > 4 && Math.abs(u * 2 + 1 - w) <= 2 ? 0xFFFF6070 : 0;
        BuddyShape.Paint point = (f, u, v, w, h, m) -> f == BuddyShape.Face.TOP ? 0xFFFFF0A0 : 0;

        BuddyShape.Part hat = bd.part("hat", null, 0, 0, 0);
        hat.box(-4.5F, -10.5F, -4.5F, 9, 2, 1, band, arch);
        hat.box(-4.5F, -10.5F,  3.5F, 9, 2, 1, band, arch);
        hat.box(-4.5F, -10.5F, -3.5F, 1, 2, 7, gold0);
        hat.box( 3.5F, -10.5F, -3.5F, 1, 2, 7, gold0);
        // Four spikes stand at the corners and four at the middle of each side.
        float[][] spikes = { {-4.5F, -4.5F}, {3.5F, -4.5F}, {-4.5F, 3.5F}, {3.5F, 3.5F},
                             {-0.5F, -4.5F}, {-0.5F, 3.5F}, {-4.5F, -0.5F}, {3.5F, -0.5F} };
        for (float[] s : spikes)
            hat.box(s[0], -12.5F, s[1], 1, 2, 1, gold0, point);
        hat.box(-0.5F, -13.5F, -4.5F, 1, 1, 1, BuddyShape.fur(jewel));
        return bd;
    }

    private static boolean band(BuddyShape.Face f, int u, int v, int w, int h)
    {
        // On front and back faces wider than 4 this picks the middle column or three; on a 9 wide
        // face, u*2+1-9 lies within 2 for u of 3, 4 and 5.
        return (f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK) && w > 4 && Math.abs(u * 2 + 1 - w) <= 2 && v >= 0;
    }

    private static BuddyShape topHat()
    {
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint black = (f, u, v, w, h, m) -> BuddyShape.shade(0x26262C,
            (f == BuddyShape.Face.TOP ? 1.25F : f == BuddyShape.Face.BOTTOM ? 0.70F : 1.0F) + 0.12F * BuddyShape.grain(u, v, 31));
        BuddyShape.Paint ribbon = gloss(0xB0283A);
        BuddyShape.Part hat = bd.part("hat", null, 0, -8.5F, 0, 0, 0, 0.12F);
        hat.box(-6, -1, -6, 12, 1, 12, black);            // the brim
        hat.box(-4, -7, -4, 8, 6, 8, black);              // the crown
        hat.box(-4.5F, -2.5F, -4.5F, 9, 1, 9, ribbon);
        return bd;
    }

    private static BuddyShape partyHat()
    {
        /* A striped paper cone, worn slightly askew. */
        BuddyShape bd = new BuddyShape();
        int[] stripes = { 0xFF6FB0, 0xFFD84F, 0x5AD8FF };
        BuddyShape.Paint paint = (f, u, v, w, h, m) ->
            BuddyShape.shade(stripes[Math.floorMod(u + v + (f == BuddyShape.Face.TOP ? 0 : 7 - h), 3)],
                             f == BuddyShape.Face.BOTTOM ? 0.7F : 1.0F);
        BuddyShape.Paint pompom = BuddyShape.fur(0xFAFAFA);

        BuddyShape.Part hat = bd.part("hat", null, 1.5F, -8.5F, -0.5F, 0, 0, 0.28F);
        hat.box(-3, -2, -3, 6, 2, 6, paint);
        hat.box(-2, -4, -2, 4, 2, 4, paint);
        hat.box(-1, -6, -1, 2, 2, 2, paint);
        hat.box(-1, -7.5F, -1, 2, 2, 2, pompom);
        return bd;
    }

    private static BuddyShape witchHat()
    {
        /* A witch's hat is a cone with a bent tip and a shallow brim. */
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint cloth = (f, u, v, w, h, m) -> BuddyShape.shade(0x3B2457,
            (f == BuddyShape.Face.TOP ? 1.15F : f == BuddyShape.Face.BOTTOM ? 0.70F : 0.95F) + 0.14F * BuddyShape.grain(u * 3, v, 47));
        BuddyShape.Paint band = gloss(0x7A4AB8);
        BuddyShape.Paint star = gloss(0xE8C040);

        BuddyShape.Part hat = bd.part("hat", null, 0, -7.8F, 0, -0.03F, 0, -0.03F);
        hat.box(-7, -1, -7, 14, 1, 14, cloth);            // the brim
        hat.box(-4, -4, -4, 8, 3, 8, cloth);              // the stem
        hat.box(-4.5F, -2.5F, -4.5F, 9, 1, 9, band);
        hat.box(-1, -2.75F, -5, 2, 1, 1, star);           // the star in it
        hat.box(-3, -7, -3, 6, 3, 6, cloth);              // the cone
        BuddyShape.Part tip = bd.part("tip", "hat", 0, -7, 0, -0.45F, 0, 0.1F);
        tip.box(-2, -3, -2, 4, 3, 4, cloth);
        BuddyShape.Part end = bd.part("end", "tip", 0, -3, 0, -0.55F, 0, 0);
        end.box(-1, -3, -1, 2, 3, 2, cloth);
        return bd;
    }

    private static BuddyShape wreath()
    {
        BuddyShape bd = new BuddyShape();
        int leaf = 0x6CBA4A, dark = 0x4E9A3A;
        BuddyShape.Paint vine = (f, u, v, w, h, m) ->
            BuddyShape.shade(BuddyShape.grain(u, v + f.ordinal() * 5, 61) > 0.5F ? dark : leaf, 1.0F);
        int[] bloom = { 0xFF8FC8, 0xFFE45A, 0xFFFFFF, 0xC08CFF, 0x8CD0FF };

        BuddyShape.Part hat = bd.part("hat", null, 0, 0, 0);
        /* An edging of vine around the top of the head. */
        hat.box(-4.5F, -9, -4.5F, 9, 1, 1, vine);
        hat.box(-4.5F, -9,  3.5F, 9, 1, 1, vine);
        hat.box(-4.5F, -9, -3.5F, 1, 1, 7, vine);
        hat.box( 3.5F, -9, -3.5F, 1, 1, 7, vine);
        float[][] blooms = { {-3.5F, -5.2F}, {0.2F, -5.2F}, {2.6F, -5}, {-5.2F, -1.5F},
                             {4.2F, 1}, {-5.2F, 2.2F}, {-1.5F, 4.2F}, {1.8F, 4.2F} };
        for (int i = 0; i < blooms.length; i++)
        {
            // With 8 blooms and 5 colours, the colours wrap round and three repeat.
            int petal = bloom[i % bloom.length];
            BuddyShape.Paint flower = (f, u, v, w, h, m) ->
                f == BuddyShape.Face.TOP && u == 0 && v == 0 ? 0xFFFFC830 : BuddyShape.shade(petal, f == BuddyShape.Face.BOTTOM ? 0.75F : 1.0F);
            // Each flower's centre cell on its top face is drawn in a separate colour from its
            // petals.
            hat.box(blooms[i][0], -10.2F, blooms[i][1], 2, 2, 2, flower);
        }
        return bd;
    }

    private static BuddyShape bow()
    {
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint silk = gloss(0xFF5C9E);
        BuddyShape.Paint loop = (f, u, v, w, h, m) ->
            (f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK) && u > 0 && u < w - 1 && v > 0 && v < h - 1
                ? BuddyShape.shade(0xE04A88, 1.0F) : silk.at(f, u, v, w, h, m);

        /* Worn to one side of the head. */
        BuddyShape.Part knot = bd.part("hat", null, 2.5F, -8.6F, -1.5F, 0, 0.3F, -0.35F);
        knot.box(-1, -2, -1, 2, 2, 2, silk);             // the knot
        knot.box(-4,  -3,  -0.5F, 3, 3, 1, loop);        // the loops
        knot.box( 1,  -3,  -0.5F, 3, 3, 1, loop);
        knot.box(-1.5F, 0, -0.5F, 1, 2, 1, silk);        // the tails
        knot.box( 0.5F, 0, -0.5F, 1, 2, 1, silk);
        return bd;
    }

    private static BuddyShape pointedCap()
    {
        /* A Santa hat: a fur brim and a cap that bends over in three steps. */
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint red = (f, u, v, w, h, m) -> BuddyShape.shade(0xC8202E,
            (f == BuddyShape.Face.TOP ? 1.1F : f == BuddyShape.Face.BOTTOM ? 0.65F : 0.95F) + 0.10F * BuddyShape.grain(u, v, 71));
        BuddyShape.Paint trim = (f, u, v, w, h, m) -> BuddyShape.shade(0xF6F6F2,
            0.9F + 0.12F * BuddyShape.grain(u * 7, v * 3 + f.ordinal(), 73));

        BuddyShape.Part hat = bd.part("hat", null, 0, 0, 0);
        hat.box(-4.5F, -10, -4.5F, 9, 2, 9, trim);      // the brim fur
        hat.box(-4, -13, -4, 8, 3, 8, red);             // the cap
        BuddyShape.Part t1 = bd.part("tip1", "hat", 0, -13, 0, 0, 0, 0.55F);
        t1.box(-3, -3, -3, 6, 3, 6, red);
        BuddyShape.Part t2 = bd.part("tip2", "tip1", 0, -3, 0, 0, 0, 0.6F);
        t2.box(-2, -3, -2, 4, 3, 4, red);
        BuddyShape.Part t3 = bd.part("tip3", "tip2", 0, -3, 0, 0, 0, 0.55F);
        t3.box(-1, -2, -1, 2, 2, 2, red);
        t3.box(-1.5F, -4, -1.5F, 3, 2, 3, trim);        // the pompom
        return bd;
    }

    private static BuddyShape headphones()
    {
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint band = gloss(0x2A2C33);
        BuddyShape.Paint cup = (f, u, v, w, h, m) -> f == BuddyShape.Face.SIDE_A || f == BuddyShape.Face.SIDE_B
            ? BuddyShape.shade(0x3CC8E8, 1.05F) : BuddyShape.shade(0x2E9AB8, 0.9F);
        BuddyShape.Paint lip = (f, u, v, w, h, m) -> (f == BuddyShape.Face.SIDE_A || f == BuddyShape.Face.SIDE_B)
            && (u == 0 || v == 0 || u == w - 1 || v == h - 1) ? 0xFF7CF4FF : 0;

        BuddyShape.Part hat = bd.part("hat", null, 0, 0, 0);
        hat.box(-4.5F, -9.5F, -1, 9, 1, 2, band);        // the arch
        hat.box(-5.5F, -9.5F, -1, 1, 4, 2, band);        // the posts
        hat.box( 4.5F, -9.5F, -1, 1, 4, 2, band);
        hat.box(-6.5F, -6, -2, 2, 4, 4, cup, lip);       // the cups, over her ears
        hat.box( 4.5F, -6, -2, 2, 4, 4, cup, lip);
        return bd;
    }

    private static BuddyShape sunglasses()
    {
        BuddyShape bd = new BuddyShape();
        /* Dark lenses with two glints in the top corner of the front. */
        BuddyShape.Paint lens = (f, u, v, w, h, m) ->
            f == BuddyShape.Face.FRONT && u == 0 && v == 0 ? 0xFF9AA4B8
          : f == BuddyShape.Face.FRONT && u == 1 && v == 1 ? 0xFF4A5468 : 0xFF14161C;
        BuddyShape.Paint frame = gloss(0x111114);

        BuddyShape.Part hat = bd.part("hat", null, 0, 0, 0);
        hat.box(-3.75F, -4.5F, -5.25F, 3, 2, 1, lens);   // the lenses
        hat.box( 0.75F, -4.5F, -5.25F, 3, 2, 1, lens);
        hat.box(-0.75F, -4.25F, -5.25F, 2, 1, 1, frame); // the bridge
        hat.box(-5, -4.25F, -4.5F, 1, 1, 6, frame);      // the arms back along her temples
        hat.box( 4, -4.25F, -4.5F, 1, 1, 6, frame);
        return bd;
    }

    private static BuddyShape hornShape()
    {
        /* A pair of small horns, tilted outwards on either side of the head. */
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint red = (f, u, v, w, h, m) -> BuddyShape.shade(w > 1 ? 0xC8202A : 0x7A1018,
            f == BuddyShape.Face.TOP ? 1.15F : 1.0F);
        for (int m = -1; m <= 1; m += 2)
        {
            // m is -1 for the right horn and 1 for the left one, mirroring its place and its tilt.
            BuddyShape.Part horn = bd.part(m < 0 ? "right" : "left", null, m * 2.6F, -8.2F, -1.5F, -0.25F, 0, m * 0.38F);
            horn.box(-1, -2, -1, 2, 2, 2, red);
            horn.box(-0.5F, -4, -0.5F, 1, 2, 1, red);
        }
        return bd;
    }

    private static BuddyShape tailShape()
    {
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint skin = gloss(0x9A1A24);
        /* A chain of four segments with a barbed tip. */
        String parent = null;
        for (int i = 0; i < 4; i ++)
        {
            String name = "t" + i;
            // The first segment sits at the origin and each later one starts 3 along, at the end
            // of its parent, so the chain bends joint by joint.
            BuddyShape.Part part = bd.part(name, parent, 0, 0, parent == null ? 0 : 3);
            part.box(-0.5F, -0.5F, 0, 1, 1, 3, skin);
            parent = name;
        }
        BuddyShape.Part flick = bd.part("tip", parent, 0, 0, 3);
        flick.box(-1.5F, -0.5F, 0, 3, 1, 1, skin);
        flick.box(-1, -0.5F, 1, 2, 1, 1, skin);
        flick.box(-0.5F,-0.5F, 2, 1, 1, 1, skin);
        return bd;
    }

    private static BuddyShape forkShape()
    {
        /* A pitchfork: a shaft, a crossbar and three glowing prongs. */
        BuddyShape bd = new BuddyShape();
        BuddyShape.Paint wood = gloss(0x3A1C1C);
        BuddyShape.Paint iron = gloss(0xD02828);
        BuddyShape.Paint tip = (f, u, v, w, h, m) -> f == BuddyShape.Face.TOP ? 0xFFFF7040 : 0;

        BuddyShape.Part fork = bd.part("fork", null, 0, 0, 0);
        fork.box(-0.5F, -11, -0.5F, 1, 15, 1, wood);
        fork.box(-2.5F, -12, -0.5F, 5, 1, 1, iron);
        fork.box(-2.5F, -15, -0.5F, 1, 3, 1, iron, tip);
        fork.box(-0.5F, -16, -0.5F, 1, 4, 1, iron, tip);
        fork.box( 1.5F, -15, -0.5F, 1, 3, 1, iron, tip);
        return bd;
    }

    private static BuddyShape wingShape(FriendWings wings)
    {
        // Feather and dragon wings are 13 wide, butterfly wings 11 and the rest 12.
        int w = switch (wings)
        {
            case FEATHER -> 13;
            case BUTTERFLY -> 11;
            case DRAGON -> 13;
            default -> 12;
        };
        int depth = switch (wings)
        {
            case FEATHER -> 14;
            case BUTTERFLY, DRAGON -> 12;
            default -> 10;
        };
        float rootY = wings == FriendWings.FEATHER ? -8 : -6;

        BuddyShape bd = new BuddyShape();
        for (int m = -1; m <= 1; m += 2)
        {
            boolean right = m < 0;
            BuddyShape.Paint front = (f, u, v, x, y, mir) -> wing(wings, root(right, f, u, x), v, x, y, false);
            BuddyShape.Paint back  = (f, u, v, x, y, mir) -> wing(wings, root(right, f, u, x), v, x, y, true);
            // The right wing grows towards negative x and the left towards positive, both from the
            // same root line.
            bd.part(right ? "right" : "left", null, m, 1.0F, 2.2F)
                .box(right ? -w : 0, rootY, 0, w, depth, 0, front, back);
        }
        return bd;
    }

    /** The column counted from the wing's root, on either face of either side. */
    private static int root(boolean right, BuddyShape.Face f, int u, int w)
    {
        // Columns are flipped on the front of the right wing and the back of the left one, so
        // column 0 always lies at the root.
        return (f != BuddyShape.Face.BACK) == right ? w - 1 - u : u;
    }

    /** The colour of one cell of a wing, on its front or its back face. */
    private static int wing(FriendWings wings, int col, int row, int w, int h, boolean back)
    {
        // A wing one cell wide or high would divide by zero here.
        float x = col / (float) (w - 1);
        float y = row / (float) (h - 1);
        return switch (wings)
        {
            case FEATHER -> feather(x, y, col, row, back);
            case BAT -> membrane(x, y, back, 0x4A1626, 0x22080E, 0xFFB01818, 3);
            case DRAGON -> membrane(x, y, back, 0x3E8E62, 0xC8A040, 0xFF60FF9A, 4);
            default -> butterfly(x, y, col, row, back);
        };
    }

    /** A feathered wing: a pale band along the root and barb stripes across the vane. */
    private static int feather(float x, float y, int col, int row, boolean back)
    {
        float top = 1.0F - 0.72F * (float) Math.pow(x, 1.2) - 0.07F * (float) Math.abs(Math.sin(x * Math.PI * 5.5));
        float bottom = 0.32F * (1 - x) * (1 - x);
        // Cells outside the curve between bottom and top are transparent, which gives the wing its
        // outline.
        if (y < bottom || y > top) return 0;
        boolean edge = y - bottom < 0.08F || top - y < 0.09F || x > 0.93F;
        if (back) return edge ? 0xFFFFE8B0 : 0;
        boolean quill = y - bottom < 0.30F;                    // where the quill lies
        boolean barb = !quill && col % 3 == 2;                 // every third column reads as a barb
        return 0xF2000000 | (quill ? 0xFFF8EE : barb ? 0xDCE6F2 : 0xF6F9FF);
    }

    /** Bat or dragon: bones radiating from the root, stretched between them. */
    private static int membrane(float x, float y, boolean back, int skin, int dark, int bone, int ribs)
    {
        /* The membrane is scalloped between the bones, which fan out
         * to three or four fingers across the face. */
        float scallop = 0.16F * (1 - x);
        // Each rib span rises and falls by a sine over its own fraction of x, cutting the scallops
        // of the outer edge.
        float span = 0.98F - 0.55F * x * x - 0.24F * (float) Math.sin(Math.PI * (x * ribs - Math.floor(x * ribs)));
        if (y < scallop || y > span) return 0;
        boolean veins = span - y < 0.07F;                 // the leading edge
        boolean rib = y - scallop < 0.07F;                // the roots hold it up
        for (int i = 1; i <= ribs; i ++)
        {
            float tip = i / (float) ribs;
            // Each rib runs from 0.10 at the root up to the top of the outline at its own tip;
            // with 4 ribs the second tip lies at x of 0.5.
            float spine = 0.10F + (0.98F - 0.55F * tip * tip - 0.10F) * Math.min(1, x / tip);
            if (x <= tip && Math.abs(y - spine) < 0.045F) rib = true;
        }
        // The back face shows only the leading edge.
        if (back) return veins ? bone : 0;
        if (rib) return 0xFF000000 | dark;
        // The membrane darkens by up to a quarter towards the bottom and keeps the alpha set here
        // in place of the shade's own.
        return 0xE8000000 | (BuddyShape.shade(skin, 1 - 0.25F * y) & 0x00FFFFFF);
    }

    /** Two overlapping petals per wing, with a dark rim and radiating veins. */
    private static int butterfly(float x, float y, int col, int row, boolean back)
    {
        // Each petal is an ellipse; a value of 1 or less means the cell lies inside it.
        float upper = (sq((x - 0.58F) / 0.48F) + sq((y - 0.32F) / 0.34F));
        float lower = (sq((x - 0.38F) / 0.36F) + sq((y - 0.78F) / 0.24F));
        float petal = Math.min(upper, lower);
        if (petal > 1) return 0;
        if (back) return 0;
        // Values between 0.60 and 1 form the dark rim of the nearer petal.
        boolean veins = petal > 0.60F;
        // White spots fall on every third diagonal cell in a narrow band within the rim.
        boolean spot = veins && ((col + row) % 3 == 0) && petal > 0.72F && petal < 0.92F;
        boolean stem = Math.abs(Math.sin(Math.atan2(y - 0.5, x + 0.05) * 7)) < 0.18;   // the radiating veins
        if (spot) return 0xFFFFFFFF;
        if (veins) return 0xFF1A1418;
        if (stem) return 0xFF2A1A12;
        return 0xF0000000 | (BuddyShape.shade(0xF08A24, 1.05F - 0.25F * petal) & 0x00FFFFFF);
    }

    private static float sq(float v) { return v * v; }
}
