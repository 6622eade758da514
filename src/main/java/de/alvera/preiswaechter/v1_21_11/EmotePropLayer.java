/*
 * Draws the prop of a player's active emote onto the player model, such as a broom, carpet,
 * furniture, jetpack or cup. method_4199 first checks whether anything should be drawn, fills the
 * shared POSE from EmoteRender.poseInto, and then runs draw inside DrawGuard.world. draw picks a
 * placement for each prop and scales it by an ease-in factor. It then hands the cached shape to
 * FriendShapes.draw, or to drawPosed when parts must move each frame. Each shape is built in pixel
 * units by a BuddyShape factory and baked once on first use. POSE and CHEST are static scratch
 * objects, so draw must read them within the same call that filled them.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.diag.DrawGuard;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.emotes.EmoteBody;
import de.alvera.preiswaechter.emotes.EmotePose;
import de.alvera.preiswaechter.emotes.Emotes;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Zeichnet die Requisite des aktiven Emotes (Moebel, Besen, Teppich, Jetpack, Becher ...)
 * am Spielermodell.
 */
final class EmotePropLayer extends class_3887<class_10055, class_591> {

    /**
     * Pixels per block used by up(); for example, up(0.5F) gives -0.5 * 17.066668 = -8.533334.
     */
    private static final float PX = 17.066668F;
    private static final float FEET = 24.0F;

    /**
     * Cache of baked shapes, one per prop, filled lazily by shape().
     */
    private static final Map<Emote.Prop, FriendShapes.Shape> SHAPES =
            new EnumMap<>(Emote.Prop.class);

    /**
     * Scratch pose overwritten by EmoteRender.poseInto on every call to method_4199; draw then
     * reads POSE.turn and passes POSE to EmoteBody.chest.
     */
    private static final EmotePose POSE = new EmotePose();
    /**
     * Scratch matrix that EmoteBody.chest fills for the jetpack; it is reused on every frame.
     */
    private static final Matrix4f CHEST = new Matrix4f();
    private static FriendShapes.Shape jetFlame;
    private static final float THIGH = 2.8F;

    EmotePropLayer(class_3883<class_10055, class_591> renderer) {
        super(renderer);
    }

    /**
     * Entry point per rendered player: it returns early when either flag on state is set, when no
     * emote is active, or when the emote has no prop. Otherwise it computes the pose progress and
     * hands off to draw.
     */
    @Override
    public void method_4199(class_4587 poseStack, class_11659 collector, int light,
            class_10055 state, float ticks, float partialTick) {
        // Either flag being set suppresses the prop entirely, before any emote lookup.
        if (state.field_53333 || state.field_53542) return;
        Emotes.Active active = EmoteRender.active(state);
        if (active == null || active.emote().prop() == Emote.Prop.NONE) return;
        // Fills POSE as a side effect, and draw relies on that; the returned progress drives the
        // fade for non-sitting props.
        float progress = EmoteRender.poseInto(state, POSE);
        // Sichtbar, solange Pose oder Gewicht des Emotes noch nicht ausgelaufen sind.
        if (progress <= 0.02F && active.weight(System.currentTimeMillis()) <= 0.02F) return;
        // The DrawGuard.world call receives a label and the pose stack together with the drawing
        // lambda, so draw runs through it rather than being called directly.
        DrawGuard.world("Emote-Requisiten", poseStack, () ->
                draw(poseStack, collector, light, state, active, progress));
    }

    /* ---------------------------------------------------------------------------------
     * Zeichnen.
     * --------------------------------------------------------------------------------- */

    private void draw(class_4587 poseStack, class_11659 collector, int light,
            class_10055 state, Emotes.Active active, float progress) {
        // Reads the shape and the elapsed seconds once, so every animated part in this frame uses
        // the same time value.
        Emote.Prop prop = active.emote().prop();
        FriendShapes.Shape shape = shape(prop);
        float seconds = active.seconds(System.currentTimeMillis());
        // Sitz-Emotes blenden mit dem Emote-Gewicht, alle anderen mit dem Pose-Fortschritt.
        boolean sitting = active.emote().category() == Emote.Category.SIT;
        // Sitting props use the emote weight, so they stay visible for as long as the emote is
        // held; every other prop uses pose progress.
        float fade = sitting ? active.weight(System.currentTimeMillis()) : progress;

        // Einblenden: Sitz-Emotes weich (Smoothstep), sonst schnell und abbremsend.
        float grow = Math.min(1, sitting ? fade / 0.6F : progress * 2);
        // The smoothstep branch is for sitting, the other branch decelerates. For example, a
        // sitting weight of 0.3 gives grow 0.5 and ease 0.5; a progress of 0.25 gives grow 0.5 and
        // ease 0.5 * (1.12 - 0.06) = 0.53. Any grow of 0.999 or more snaps to exactly 1.
        float ease = grow >= 0.999F ? 1
                : sitting ? grow * grow * (3 - 2 * grow)
                : grow * (1.12F - 0.12F * grow);

        class_591 model = method_17165();
        // Pairs with the method_22909 call at the end of draw, so the per-prop transforms below
        // never leak into later layers. Each case must stay balanced inside this pair.
        poseStack.method_22903();
        switch (prop) {
            // The horse is tilted -34 degrees around one axis, while its baked head part is tilted
            // +34 degrees in the opposite sense.
            case HORSE -> {
                poseStack.method_46416(0, 0.4625F, -0.6F);
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(-34));
                poseStack.method_22905(ease, ease, ease);
                FriendShapes.draw(collector, poseStack, shape, light);
            }
            case HOVERBOARD -> {
                // Unter den Fuessen, mit der Pose gedreht.
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(POSE.turn * progress));
                // The rotation comes before the translation, so the board turns about the player's
                // own origin and not about its offset position.
                poseStack.method_46416(0, 1.5F, 0);
                poseStack.method_22905(ease, ease, ease);
                FriendShapes.draw(collector, poseStack, shape, light);
            }
            // The broom is raised and tilted 15 degrees, and it scales in with ease like the other
            // simple props.
            case BROOM -> {
                poseStack.method_46416(0, 0.7625F, 0);
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(-15));
                poseStack.method_22905(ease, ease, ease);
                FriendShapes.draw(collector, poseStack, shape, light);
            }
            // The carpet is the only non-jetpack prop that goes through drawPosed, because its
            // segments are re-posed every frame.
            case CARPET -> {
                poseStack.method_46416(0, 0.8375F, -0.25F);
                poseStack.method_22905(ease, ease, ease);
                // The callback writes onto the shared cached shape; drawPosed calls method_41923
                // on every part before invoking it.
                drawPosed(collector, poseStack, shape, light, posed -> {
                    // Die Segmente wiegen wie Stoff.
                    for (int segment = 0; segment < 4; segment++) {
                        // Each segment lags the one before by 1.1 radians, so the wave travels
                        // along the carpet. The amplitude is 0.09; for example, at seconds = 0,
                        // segment 2 gets 0.09 * sin(-2.2), which is about -0.072.
                        posed.parts().get("seg" + segment).field_3654 =
                                0.09F * (float) Math.sin(seconds * 4.2F - segment * 1.1F);
                    }
                });
            }
            case JETPACK -> {
                // Am Ruecken: folgt der Brust der Pose, mit dem Abstand der Rueckenkosmetik.
                poseStack.method_34425(EmoteBody.chest(POSE, progress, CHEST));
                // backOut is measured in pixels; dividing by 16 converts it to the block units of
                // the pose stack, which pushes the pack outward by the same gap the back cosmetic
                // uses.
                float backOut = CosmeticLayer.backOut(state);
                poseStack.method_46416(0, 0, backOut / 16);
                // Schnell einblenden; die Flammen wachsen mit.
                float kept = Math.min(1, progress * 4);
                // kept reaches 1 once progress hits 0.25. For example, a progress of 0.1 gives
                // kept 0.4 and pop 0.16 * (3 - 0.8) = 0.352, so the pack appears much faster than
                // the ease used by other props.
                float pop = kept >= 0.999F ? 1 : kept * kept * (3 - 2 * kept);
                poseStack.method_22905(pop, pop, pop);
                drawPosed(collector, poseStack, shape, light, posed -> {
                    // Die Gurte mitdehnen, sonst liegt der Rucksack in der Luft.
                    class_630 straps = posed.parts().get("straps");
                    // Offsets and stretches the strap part by backOut, so that it still reaches
                    // the chest. For example, a backOut of 2.2 gives the two further fields 2.0
                    // and 1.275.
                    straps.field_3655 = -backOut;
                    straps.field_3656 = -backOut;
                    straps.field_37940 = 1 + backOut / 2.2F;
                    straps.field_37938 = 1 + backOut / 8;
                });
                // Flammen voll beleuchtet und flackernd.
                drawPosed(collector, poseStack, flame(), 15728880,
                        posed -> {
                            // Flames are drawn as a second drawPosed call with their own shape, so
                            // they can use a fixed light value instead of the world light.
                            for (int tuelle = 0; tuelle < 2; tuelle++) {
                                // Two sine terms at 31 and 53 per second flicker each nozzle
                                // separately, with the second one offset by its index. The factor
                                // stays between 0.54 and 1.02 before kept scales it, so the flames
                                // also grow in with kept.
                                posed.parts().get("flame" + tuelle).field_37939 =
                                        (0.78F + 0.16F * (float) Math.sin(seconds * 31 + tuelle * 2.1F)
                                                + 0.08F * (float) Math.sin(seconds * 53 + tuelle)) * kept;
                            }
                        });
            }
            // For these props, shape drawing is wrapped in an inner method_22903/method_22909
            // pair, so that the settle shift and the chair turn apply only to the shape.
            case GAMER_CHAIR, THRONE, BEAN_BAG, DECK_CHAIR, CAMPFIRE -> {
                // Moebel stehen in der Welt: die Koerperdrehung der Pose wird zurueckgenommen.
                EmoteRender.undoBody(state, poseStack);
                // The shape origin is moved 1.5 units along y before the settle offset is applied.
                poseStack.method_46416(0, 1.5F, 0);
                // Distance in pixels from which the furniture slides in; the default branch is
                // never reached because the enclosing case lists exactly these five props.
                float settle = switch (prop) {
                    case GAMER_CHAIR, THRONE -> 12F;
                    case BEAN_BAG -> 15F;
                    case DECK_CHAIR -> 21F;
                    case CAMPFIRE -> 7F;
                    default -> 0;
                };
                // The inner push keeps the settle shift and the chair rotation away from the
                // campfire block drawn after the pop.
                poseStack.method_22903();
                // Beim Einblenden rueckt das Moebel an seinen Platz.
                poseStack.method_46416(0, 0, settle * (1 - progress) / 16);
                if (prop == Emote.Prop.GAMER_CHAIR) {
                    // Der Gamer-Stuhl dreht mit der Pose.
                    poseStack.method_22907(class_7833.field_40716.rotationDegrees(-POSE.turn * progress));
                }
                // Scaling is applied last inside the inner pair, so it shrinks the shape about the
                // already shifted origin.
                poseStack.method_22905(ease, ease, ease);
                FriendShapes.draw(collector, poseStack, shape, light);
                // Restores the frame produced by undoBody and the 1.5 translation, which discards
                // the settle shift and the rotation.
                poseStack.method_22909();
                // This scale affects only what is drawn after it in this case, and only the
                // campfire block is drawn after it.
                poseStack.method_22905(ease, ease, ease);
                if (prop == Emote.Prop.CAMPFIRE) {
                    // Lagerfeuer-Block neben dem Holzscheit, voll beleuchtet.
                    poseStack.method_22905(-1, -1, 1);
                    // The first scale mirrors x and y; this one enlarges by 1.0666667, and the
                    // following translation is applied in that mirrored, enlarged frame.
                    poseStack.method_22905(1.0666667F, 1.0666667F, 1.0666667F);
                    // Offsets the block by half a unit in x and 1.95 in z from the log's frame,
                    // then submits it with the full-bright light value also used for the flames.
                    poseStack.method_46416(-0.5F, 0, -1.95F);
                    collector.method_73481(poseStack, class_2246.field_17350.method_9564(),
                            15728880, class_4608.field_21444, 0);
                }
            }
            case CLOUD -> {
                // Unter den Fuessen.
                poseStack.method_46416(0, 0.8625F, 0);
                poseStack.method_22905(ease, ease, ease);
                FriendShapes.draw(collector, poseStack, shape, light);
            }
            case MUG, POPCORN -> {
                // In der Hand: am Arm ausgerichtet, dessen Drehung wieder herausgerechnet
                // wird; beim Anheben des Arms kippt der Becher zum Trinken.
                class_630 bone = prop == Emote.Prop.MUG ? model.field_3401 : model.field_27433;
                float side = prop == Emote.Prop.MUG ? -1 : 1;
                // Applies the bone's transform to the stack first, so the prop follows the arm's
                // pivot and rotation.
                bone.method_22703(poseStack);
                poseStack.method_46416(side / 16, 0.65625F, 0);
                // The inverse of the bone's own rotation cancels its tilt again, leaving the
                // position at the arm but the orientation upright.
                poseStack.method_22907(new Quaternionf()
                        .rotationZYX(bone.field_3674, bone.field_3675, bone.field_3654).invert());
                if (prop == Emote.Prop.MUG) {
                    // Converts the bone's field_3654 from radians to negated degrees and maps 60
                    // to 110 degrees onto a lift of 0 to 1. For example, -1.4 gives 80.2 degrees,
                    // a lift of 0.40 and a tilt of about 16 degrees; -2.0 or lower clamps to 1,
                    // which gives 40 degrees.
                    float lift = Math.max(0, Math.min(1,
                            (bone.field_3654 * -57.3F - 60) / 50));
                    poseStack.method_22907(class_7833.field_40714.rotationDegrees(40 * lift));
                }
                poseStack.method_22905(ease, ease, ease);
                FriendShapes.draw(collector, poseStack, shape, light);
            }
            default -> {}
        }
        // Closes the outer pair from the start of draw, even for the default case, which draws
        // nothing.
        poseStack.method_22909();
    }

    /**
     * Submits a custom draw callback for the shape's skin; inside it, every part runs
     * method_41923, the caller's posed callback adjusts parts, and the root renders with the
     * supplied light and no tint.
     */
    private static void drawPosed(class_11659 collector, class_4587 poseStack, FriendShapes.Shape shape,
            int light, Consumer<FriendShapes.Shape> posed) {
        collector.method_73483(poseStack, class_12249.method_76000(shape.skin()),
                (pose, buffer) -> {
                    // The shape is a shared cached instance, so values written by earlier
                    // callbacks remain on its parts; method_41923 runs on the root and on every
                    // part before the posed callback writes new values.
                    shape.root().method_41923();
                    shape.parts().values().forEach(class_630::method_41923);
                    posed.accept(shape);
                    // The callback receives a pose rather than the caller's stack, so both of its
                    // matrices are copied into a fresh class_4587, which the root's method_22699
                    // can render into.
                    class_4587 posespace = new class_4587();
                    posespace.method_23760().method_23761().set(pose.method_23761());
                    posespace.method_23760().method_23762().set(pose.method_23762());
                    shape.root().method_22699(posespace, buffer, light,
                            class_4608.field_21444, -1);
                });
    }

    /* ---------------------------------------------------------------------------------
     * Shapes (einmalig gebacken, Einheiten in Pixeln).
     * --------------------------------------------------------------------------------- */

    /** Gebackene Shape je Requisite, beim ersten Gebrauch erzeugt. */
    private static FriendShapes.Shape shape(Emote.Prop prop) {
        // Builds and bakes each prop only on the first request; later calls for the same prop
        // return the same Shape object.
        return SHAPES.computeIfAbsent(prop, key -> {
            // Every baked name is "emote_" plus the lower-case enum name, and Locale.ROOT keeps
            // the lowering independent of the system locale; for example, GAMER_CHAIR becomes
            // "emote_gamer_chair".
            String name = "emote_" + key.name().toLowerCase(Locale.ROOT);
            return FriendShapes.bake(name, switch (key) {
                case CLOUD -> cloud();
                case HOVERBOARD -> hoverboard();
                case JETPACK -> jetpack();
                case BROOM -> broom();
                case CARPET -> carpet();
                case HORSE -> horse();
                case GAMER_CHAIR -> gamerChair();
                case THRONE -> throne();
                case BEAN_BAG -> beanBag();
                case DECK_CHAIR -> deckChair();
                case CAMPFIRE -> log();
                case MUG -> mug();
                case POPCORN -> popcorn();
                // NONE bakes an empty shape, although method_4199 returns before draw is reached
                // for NONE.
                case NONE -> new BuddyShape();
            });
        });
    }

    private static FriendShapes.Shape flame() {
        // Lazily bakes the two-flame shape once, kept apart from SHAPES because it has no prop of
        // its own.
        if (jetFlame == null) {
            jetFlame = FriendShapes.bake("emote_jetflame", jetFlames());
        }
        return jetFlame;
    }

    /**
     * Converts a height in blocks to a negative pixel y, since upward is negative y in these
     * shapes.
     */
    private static float up(float blocks) {
        return -blocks * PX;
    }

    /**
     * Wood paint: the shade starts at 0.88 plus up to 0.16 of grain along stretched u; the bottom
     * face is 0.1 darker and the top 0.04 lighter. The face ordinal shifts v, and the colour's low
     * byte seeds the grain, so faces and colours differ.
     */
    private static BuddyShape.Paint wood(int base) {
        return (face, u, v, su, sv, s) -> BuddyShape.shade(base, 0.88F
                + 0.16F * BuddyShape.grain(u / 3, v + face.ordinal() * 7, base & 255)
                - (face == BuddyShape.Face.BOTTOM ? 0.1F : 0) + (face == BuddyShape.Face.TOP ? 0.04F : 0));
    }

    /**
     * Cloth paint: the grain term is smaller than for wood, alternating pixels by (u + v) parity
     * lose 0.03 in a checker weave, and bottom faces are 0.12 darker.
     */
    private static BuddyShape.Paint cloth(int base) {
        return (face, u, v, su, sv, s) -> BuddyShape.shade(base, 0.93F
                + 0.09F * BuddyShape.grain(u, v + face.ordinal() * 11, 5)
                - ((u + v) % 2 == 0 ? 0.03F : 0) - (face == BuddyShape.Face.BOTTOM ? 0.12F : 0));
    }

    /** Besen: Stiel, Bindung und gestufter Reisigkopf. */
    private static BuddyShape broom() {
        // The broom runs along z: a shaft from z -20 to 12, an end cap at -21, a binding band from
        // 11 to 13, and three bristle tiers.
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint shaft = (face, u, v, su, sv, s) ->
                BuddyShape.shade(0x6b4423, 0.86F + 0.2F * BuddyShape.grain(u, v / 2, 5));
        // Grain splits bristle pixels into three straw tones at 0.33 and 0.66, and bottom faces
        // are shaded to 0.78.
        BuddyShape.Paint bristles = (face, u, v, su, sv, s) -> {
            float wisp = BuddyShape.grain(u * 3 + face.ordinal(), v, 2);
            int tip = wisp > 0.66F ? 0xe8c45c : wisp > 0.33F ? 0xd2a846 : 0xb48a32;
            return BuddyShape.shade(tip, face == BuddyShape.Face.BOTTOM ? 0.78F : 1);
        };
        BuddyShape.Paint strawBand = BuddyShape.fur(0x8e2b8f);
        BuddyShape.Part stick = shape.part("broom", null, 0, 0, 0);
        stick.box(-0.75F, -0.75F, -20, 1.5F, 1.5F, 32, shaft);
        stick.box(-1, -1, -21, 2, 2, 1, BuddyShape.fur(0x4a2e17));
        stick.box(-2, -2, 11, 4, 4, 2, strawBand);
        // The bristle tiers widen from 5 to 7 to 9 pixels while they continue along z to 23,
        // giving a stepped head.
        stick.box(-2.5F, -2.5F, 13, 5, 5, 3, bristles);
        stick.box(-3.5F, -3.5F, 16, 7, 7, 3, bristles);
        stick.box(-4.5F, -4.5F, 19, 9, 9, 4, bristles);
        return shape;
    }

    /** Fliegender Teppich aus vier gelenkig verbundenen Segmenten. */
    private static BuddyShape carpet() {
        // Builds four segments named seg0 to seg3, each the child of the one before, so that the
        // rotation set in draw accumulates along the carpet.
        BuddyShape shape = new BuddyShape();
        // Only the top and bottom faces get the pattern; the sides are a plain gold edge.
        BuddyShape.Paint weave = (face, u, v, su, sv, s) -> {
            if (face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM) return 0xFFC9A13A;
            // Columns 0 and su-1 form the gold border, and columns 2 and su-3 form blue inner
            // stripes.
            boolean edge = u <= 0 || u >= su - 1;
            if (edge) return 0xFFD9B24A;
            if (u == 2 || u == su - 3) return 0xFF2B4FA8;
            // The Manhattan distance from the face centre gives a diamond: exactly 3 is the gold
            // outline and less than 3 is the blue fill. For a 22 by 8 face, the centre is (11, 4),
            // so (12, 6) has distance 3.
            int cx = Math.abs(u - su / 2), cy = Math.abs(v - sv / 2);
            if (cx + cy == 3) return 0xFFE8C860;
            if (cx + cy < 3) return 0xFF2B4FA8;
            return BuddyShape.shade(0xa8243a, 0.9F + 0.12F * BuddyShape.grain(u, v, 9));
        };
        BuddyShape.Paint tassel = BuddyShape.fur(0xe8c860);
        String previous = null;
        for (int segment = 0; segment < 4; segment++) {
            String id = "seg" + segment;
            // The first segment sits 14 pixels back from the origin, and each later one is placed
            // 8 pixels further along, which matches the depth of its 8-pixel box.
            BuddyShape.Part part = shape.part(id, previous, 0, 0, previous == null ? -14 : 8);
            part.box(-11, 0, 0, 22, 1, 8, weave);
            if (segment == 0) { // Troddeln an den Ecken
                part.box(-10, 0.2F, -1.5F, 1, 1, 2, tassel).box(9, 0.2F, -1.5F, 1, 1, 2, tassel);
            }
            if (segment == 3) {
                part.box(-10, 0.2F, 7.5F, 1, 1, 2, tassel).box(9, 0.2F, 7.5F, 1, 1, 2, tassel);
            }
            previous = id;
        }
        return shape;
    }

    /** Braunes Steckenpferd. */
    private static BuddyShape horse() {
        return horse(0x9a6236, 0x2e1c10, 0xd8b48a, 0x7a4a28, 0);
    }

    /** Steckenpferd in einer Fellvariante; unbekannte oder fehlende Namen ergeben das braune. */
    static FriendShapes.Shape hobbyHorse(String texture) {
        // A null texture is treated as "braun"; that name, like any unmatched one, reaches the
        // default branch and bakes the brown horse.
        String color = texture == null ? "braun" : texture;
        // Cached by the raw colour name, so each distinct unknown name gets its own entry, baked
        // as the brown horse under "hobby_horse_" plus that name.
        return HOBBY_HORSES.computeIfAbsent(color, name -> FriendShapes.bake(
                "hobby_horse_" + name,
                switch (name) {
                    case "schimmel" -> horse(0xe4e0d8, 0xa8a49c, 0xd6cac2, 0xc8c2b8, 0);
                    case "rappe" -> horse(0x2e2824, 0x141110, 0x4e443d, 0x231f1c, 0);
                    case "fuchs" -> horse(0xc2622a, 0xf0d8a8, 0xe6c29a, 0xa4501f, 0);
                    case "einhorn" ->
                        // Mit Horn auf der Stirn.
                        horse(0xf2eef2, 0xf28cc4, 0xf2d8e2, 0xe6dae6, 0xffd84a);
                    default -> horse();
                }));
    }

    /**
     * Cache for hobbyHorse, keyed by fur name; it is used only at call time, so declaring it below
     * the method is fine.
     */
    private static final Map<String, FriendShapes.Shape> HOBBY_HORSES =
            new HashMap<>();

    /**
     * coat, mane, tuft and inner colour the body, mane, nose tip and ears; a horn of 0 omits the
     * horn part, and any other value becomes the horn colour.
     */
    private static BuddyShape horse(int coat, int mane, int tuft, int inner, int horn) {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint stick = (face, u, v, su, sv, s) ->
                BuddyShape.shade(0xb8834e, 0.88F + 0.16F * BuddyShape.grain(u, v / 2, 3));
        BuddyShape.Paint body = BuddyShape.fur(coat);
        // On the front face, the two middle columns su/2-1 and su/2 form a white blaze, and the
        // rest is coat with slight grain.
        BuddyShape.Paint face = (f, u, v, su, sv, s) -> {
            if (f == BuddyShape.Face.FRONT && u >= su / 2 - 1 && u <= su / 2) return 0xFFF2EEE6;
            return BuddyShape.shade(coat, 0.95F + 0.08F * BuddyShape.grain(u, v, 4));
        };
        BuddyShape.Paint manePaint = BuddyShape.fur(mane);
        BuddyShape.Paint muzzle = BuddyShape.fur(tuft);
        BuddyShape.Paint ear = BuddyShape.fur(inner);
        BuddyShape.Paint bridle = BuddyShape.flat(0xFFC8323C);
        BuddyShape.Paint eye = (f, u, v, su, sv, s) -> 0xFF111111;
        BuddyShape.Part handle = shape.part("horse", null, 0, 0, 0);
        handle.box(-0.6F, -0.6F, -2, 1.2F, 1.2F, 30, stick);
        // Der Kopf ist geneigt; Aufsaetze haengen an ihm.
        BuddyShape.Part head = shape.part("head", "horse", 0, 0, -2,
                (float) Math.toRadians(34), 0, 0);
        // All boxes below hang on the head part, so its 34-degree tilt moves the neck, muzzle,
        // bridle, mane, ears and eyes together.
        head.box(-2.5F, -5, -3, 5, 6, 5, body); // Hals
        head.box(-2.5F, -8, -10, 5, 5, 10, face); // Schnauze
        head.box(-2.3F, -7.6F, -13, 4.6F, 4.4F, 3, muzzle); // Nasenspitze
        head.box(-2.6F, -7.2F, -10.2F, 5.2F, 1, 2.2F, bridle); // Zaumzeug
        head.box(-2.6F, -8.3F, -5.4F, 5.2F, 5.6F, 1, bridle);
        head.box(-0.8F, -10, -3, 1.6F, 11, 4, manePaint); // Maehne
        head.box(-2.4F, -10.5F, -3.2F, 1.6F, 3, 1.4F, ear); // Ohren
        head.box(0.8F, -10.5F, -3.2F, 1.6F, 3, 1.4F, ear);
        head.box(-2.75F, -7.2F, -7, 0.3F, 1.2F, 1.2F, eye); // Augen
        head.box(2.45F, -7.2F, -7, 0.3F, 1.2F, 1.2F, eye);
        if (horn != 0) {
            // Gestuftes, gestreiftes Horn auf der Stirn.
            BuddyShape.Paint ivory = (f, u, v, su, sv, s) ->
                    BuddyShape.shade(horn, v % 2 == 0 ? 1.12F : 0.92F);
            // The horn is a child of head, so it inherits the head tilt and then leans back a
            // further 28 degrees at the forehead.
            BuddyShape.Part horned = shape.part("horn", "head", 0, -8, -6.4F,
                    (float) Math.toRadians(-28), 0, 0);
            horned.box(-1.1F, -2, -1.1F, 2.2F, 2, 2.2F, ivory);
            horned.box(-0.8F, -4, -0.8F, 1.6F, 2, 1.6F, ivory);
            horned.box(-0.5F, -5.5F, -0.5F, 1, 1.5F, 1, ivory);
        }
        return shape;
    }

    /** Gamer-Stuhl: Kreuzfuss mit Rollen, Sitz, geneigte Lehne mit roten Akzenten, Armlehnen. */
    private static BuddyShape gamerChair() {
        // The chair is built around the seat height top, which is negative y, so up means more
        // negative.
        BuddyShape shape = new BuddyShape();
        // Dunkler Bezug, rote Akzente.
        int dark = 0x1f2026;
        int side = 0xd3263a;
        BuddyShape.Paint hull = (face, u, v, su, sv, s) -> BuddyShape.shade(dark,
                0.95F + 0.16F * BuddyShape.grain(u, v + face.ordinal() * 5, 6));
        BuddyShape.Paint edge = (face, u, v, su, sv, s) -> {
            boolean band = face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK;
            // rim marks columns within two pixels of either side plus the exact centre column,
            // because abs(u - su/2) <= 0 holds only when u equals su/2.
            boolean rim = u <= 2 || u >= su - 3 || Math.abs(u - su / 2) <= 0;
            if (band && rim) return BuddyShape.shade(side, 0.95F + 0.08F * BuddyShape.grain(u, v, 4));
            if (!band) return BuddyShape.shade(side, 0.85F);
            return BuddyShape.shade(dark, 0.95F + 0.16F * BuddyShape.grain(u, v, 6));
        };
        BuddyShape.Paint spoke = (face, u, v, su, sv, s) -> {
            boolean rim = face == BuddyShape.Face.TOP && (u <= 1 || u >= su - 2)
                    || face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM;
            if (rim) return BuddyShape.shade(side, 0.92F);
            return BuddyShape.shade(dark, 0.95F + 0.16F * BuddyShape.grain(u, v, 7));
        };
        BuddyShape.Paint steel = BuddyShape.fur(0x3a3d45);
        BuddyShape.Paint wheel = BuddyShape.fur(0x101114);
        BuddyShape.Paint accent = BuddyShape.fur(side);
        // up(0.5F) is -8.533334, so top is -5.733334.
        float top = up(0.5F) + 2.8F; // Sitzflaeche

        BuddyShape.Part hub = shape.part("chair", null, 0, 0, 0);
        hub.box(-7, -1.6F, -1, 14, 1, 2, steel).box(-1, -1.6F, -7, 2, 1, 14, steel);
        hub.box(-7.5F, -1, -1.5F, 2, 1, 2, wheel).box(5.5F, -1, -1.5F, 2, 1, 2, wheel);
        hub.box(-1.5F, -1, -7.5F, 2, 1, 2, wheel).box(-0.5F, -1, 5.5F, 2, 1, 2, wheel);
        // The column runs from top+2 (-3.733334) with a height of (int) 2.733334 = 2 pixels.
        hub.box(-1, top + 2, -1, 2, (int) (-top - 3), 2, steel);

        // The seat slab is placed at top.
        hub.box(-5.5F, top, -7, 11, 2, 10, spoke);
        // Lehne, leicht nach hinten geneigt.
        BuddyShape.Part back = shape.part("back", "chair", 0, top, 3.5F,
                (float) Math.toRadians(-12), 0, 0);
        back.box(-6, -22, 0, 12, 23, 2, edge);
        back.box(-7.5F, -20, -0.5F, 1.5F, 14, 2.5F, accent); // Akzentleisten
        back.box(6, -20, -0.5F, 1.5F, 14, 2.5F, accent);
        back.box(-3.5F, -19, -0.9F, 7, 4, 1, accent); // Zierfeld
        back.box(-2.5F, -10, -0.8F, 5, 3, 1, accent); // Zierstreifen
        // Armlehnen mit Stuetzen.
        hub.box(-10, top - 6, -5, 2, 1, 7, accent).box(8, top - 6, -5, 2, 1, 7, accent);
        // The armrest posts go from top-5 downward for 5 pixels, so they meet the seat height.
        hub.box(-9.5F, top - 5, -0.5F, 1, 5, 1, steel).box(8.5F, top - 5, -0.5F, 1, 5, 1, steel);
        return shape;
    }

    /** Sitzsack: Kissenkoerper mit Wuelsten und zurueckgeneigtem Rueckenteil. */
    private static BuddyShape beanBag() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint cloth = cloth(0x6c4fc2);
        BuddyShape.Paint piping = cloth(0x8c73da);
        BuddyShape.Paint shadow = cloth(0x553c9e);
        // up(0.4F) is -6.826667, so the sitting height is -4.026667.
        float top = up(0.4F) + 2.8F; // Sitzhoehe

        BuddyShape.Part hub = shape.part("bag", null, 0, 0, 0);
        hub.box(-10, -2, -11, 20, 2, 20, shadow); // Schattenbasis
        hub.box(-9, -3.5F, -10, 18, 2, 18, cloth); // Abrundung
        // The side rolls are ceil(2.026667) = 3 pixels high, starting one pixel above the seat.
        hub.box(-9.5F, top - 1, -10, 3, (int) Math.ceil(-top - 2), 17, piping); // Seitenwuelste
        hub.box(6.5F, top - 1, -10, 3, (int) Math.ceil(-top - 2), 17, piping);
        // The cushion is ceil(1.026667) = 2 pixels high, from top downward.
        hub.box(-6.5F, top, -9, 13, (int) Math.ceil(-top - 3), 14, cloth); // Sitzkissen

        // The back is a child part tilted back 28 degrees at the rear edge of the seat.
        BuddyShape.Part back = shape.part("back", "bag", 0, top, 3, (float) Math.toRadians(-28), 0, 0);
        back.box(-8.5F, -9, 0, 17, 10, 6, cloth);
        back.box(-7.5F, -12, 0.5F, 15, 3, 5, piping); // Buckel
        back.box(-5.5F, -13.5F, 1, 11, 2, 3, piping);
        return shape;
    }

    /** Thron: vier Beine, Sitzkissen, hohe Lehne mit Zinnen und Edelstein, Armlehnen. */
    private static BuddyShape throne() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint wood = (face, u, v, su, sv, s) -> BuddyShape.shade(0xe2b23a,
                0.86F + 0.24F * BuddyShape.grain(u, v + face.ordinal() * 3, 8));
        BuddyShape.Paint cushion = cloth(0x9b1c2e);
        BuddyShape.Paint filling = (face, u, v, su, sv, s) -> (u <= 0 || u >= su - 1 || v <= 0 || v >= sv - 1)
                ? BuddyShape.shade(0xe2b23a, 0.95F) // Rahmen
                : BuddyShape.shade(0x9b1c2e, 0.9F + 0.1F * BuddyShape.grain(u, v, 2)); // Polster
        BuddyShape.Paint gem = BuddyShape.flat(0xFF3FA9F5);
        // up(0.55F) is -9.386667, so top is -6.586667.
        float top = up(0.55F) + 2.8F;

        BuddyShape.Part hub = shape.part("throne", null, 0, 0, 0);
        // The four legs sit at x -6.5 or 5 and z -7 or 3.
        for (float legX : new float[]{-6.5F, 5}) {
            for (float legZ : new float[]{-7, 3}) {
                // Each leg starts at top+2 = -4.586667 and has a height of -top-2 = 4.586667, so
                // it ends exactly at y 0.
                hub.box(legX, top + 2, legZ, 1.5F, -top - 2, 1.5F, wood);
            }
        }
        hub.box(-7, top + 1, -7.5F, 14, 2, 12, wood); // Sitzrahmen
        hub.box(-6, top, -7, 12, 1, 10, cushion);

        // The back rises 26 pixels above the seat; the filling paint gives its one-pixel border a
        // gold frame around the red padding.
        hub.box(-7, top - 26, 3.5F, 14, 27, 2, filling); // breite Rueckenlehne
        hub.box(-7, top - 29, 3.5F, 2, 3, 2, wood).box(-1, top - 31, 3.5F, 2, 5, 2, wood);
        hub.box(5, top - 29, 3.5F, 2, 3, 2, wood);
        hub.box(-1, top - 23, 3, 2, 2, 1, gem); // Edelstein
        hub.box(-10, up(0.55F) - 1.5F, -7, 3, 2, 10, wood); // Armlehnen
        hub.box(7, up(0.55F) - 1.5F, -7, 3, 2, 10, wood);
        hub.box(-9.5F, up(0.55F) + 0.5F, -6.5F, 2, 3.3F, 2, wood);
        hub.box(7.5F, up(0.55F) + 0.5F, -6.5F, 2, 3.3F, 2, wood);
        return shape;
    }

    /** Hoverboard: dunkles Brett mit Mittelstreifen, Leuchtleiste und Fusspolstern. */
    private static BuddyShape hoverboard() {
        BuddyShape shape = new BuddyShape();
        // On the top face, only the exact centre column is the cyan stripe; the other faces are
        // grey, and the bottom face is darker.
        BuddyShape.Paint top = (face, u, v, su, sv, s) -> face == BuddyShape.Face.TOP
                ? (Math.abs(u - su / 2) <= 0 ? 0xFF58E6F0 : BuddyShape.shade(0x2a2d36,
                        0.92F + 0.12F * BuddyShape.grain(u, v, 5)))
                : BuddyShape.shade(0x3a3e4a, face == BuddyShape.Face.BOTTOM ? 0.8F : 1);
        BuddyShape.Paint glow = BuddyShape.flat(0xFF4FE3F0); // Leuchtleiste
        BuddyShape.Paint pad = BuddyShape.fur(0xa8f4fa);
        BuddyShape.Part hub = shape.part("board", null, 0, 0, 0);
        // The deck is 22 pixels long, with two narrower steps at each end that round off its
        // outline.
        hub.box(-4.5F, 0, -11, 9, 1.4F, 22, top);
        hub.box(-3.5F, 0, -13, 7, 1.4F, 2, top).box(-3.5F, 0, 11, 7, 1.4F, 2, top);
        hub.box(-2, 0, -14, 4, 1.4F, 1, top).box(-2, 0, 13, 4, 1.4F, 1, top);
        hub.box(-4, 1.4F, -10, 8, 0.4F, 20, glow);
        hub.box(-2.5F, 1.8F, -9, 5, 0.6F, 5, pad).box(-2.5F, 1.8F, 4, 5, 0.6F, 5, pad);
        return shape;
    }

    /** Jetpack: Rueckenplatte, zwei Tanks mit Kappen und Duesen, Schultergurte. */
    private static BuddyShape jetpack() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint can = (face, u, v, su, sv, s) -> BuddyShape.shade(0xc9ced6,
                (face == BuddyShape.Face.SIDE_A || face == BuddyShape.Face.SIDE_B ? 0.84F : 1)
                        + 0.08F * BuddyShape.grain(u, v, 4));
        BuddyShape.Paint cap = BuddyShape.fur(0xd3263a);
        BuddyShape.Paint valve = BuddyShape.fur(0x2b2e36);
        BuddyShape.Paint strap = BuddyShape.fur(0x3a3d45);
        BuddyShape.Part gear = shape.part("pack", null, 0, 0, 0);
        // The straps are a separate root part so draw can fetch it by the name "straps" and offset
        // it by backOut without moving the pack.
        BuddyShape.Part carrier = shape.part("straps", null, 0, 0, 0);
        gear.box(-3, 1, 2, 6, 9, 1, valve); // Rueckenplatte
        // The tanks start at x -4.6 and 0.6 and are 4 pixels wide, so they span -4.6 to -0.6 and
        // 0.6 to 4.6 on either side of the back plate.
        for (float canX : new float[]{-4.6F, 0.6F}) {
            gear.box(canX, 0.5F, 2.6F, 4, 9, 3.6F, can); // Tank
            gear.box(canX + 0.4F, -1, 3, 3.2F, 1.5F, 2.8F, cap); // Kappe
            gear.box(canX + 0.7F, 9.5F, 3.2F, 2.6F, 1.6F, 2.4F, valve); // Duese
        }
        carrier.box(-3.2F, -0.4F, -2.2F, 1.4F, 0.5F, 4.4F, strap); // Schultergurte
        carrier.box(1.8F, -0.4F, -2.2F, 1.4F, 0.5F, 4.4F, strap);
        carrier.box(-3.2F, 0, -2.3F, 1.4F, 7, 0.4F, strap); // Gurte ueber die Brust
        carrier.box(1.8F, 0, -2.3F, 1.4F, 7, 0.4F, strap);
        return shape;
    }

    /** Zwei einzeln geneigte Flammen unter den Duesen: Kern, Mantel, Spitze. */
    private static BuddyShape jetFlames() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint core = BuddyShape.flat(0xFFFFF8E0);
        BuddyShape.Paint mantle = BuddyShape.flat(0xFFFFE27A);
        BuddyShape.Paint crest = BuddyShape.flat(0xFFFF8A2A);
        for (int tuelle = 0; tuelle < 2; tuelle++) {
            // The flame origins at x ±2.6 and y 11.1 match the nozzle centres, canX + 0.7 + 1.3,
            // and the nozzle bottoms, 9.5 + 1.6. The names flame0 and flame1 are what draw looks
            // up to flicker them.
            BuddyShape.Part flame = shape.part("flame" + tuelle, null,
                    tuelle == 0 ? -2.6F : 2.6F, 11.1F, 4.4F,
                    (float) Math.toRadians(20), 0, 0); // unter den Duesen
            // The four stacked boxes fill y 0 to 8.2: a core, a wider mantle, then two narrowing
            // crest tiers.
            flame.box(-1.1F, 0, -1.1F, 2.2F, 1.4F, 2.2F, core);
            flame.box(-1.3F, 1.4F, -1.3F, 2.6F, 2.4F, 2.6F, mantle);
            flame.box(-0.9F, 3.8F, -0.9F, 1.8F, 2.6F, 1.8F, crest);
            flame.box(-0.5F, 6.4F, -0.5F, 1, 1.8F, 1, crest);
        }
        return shape;
    }

    /** Wolke aus gestaffelten Quadern mit dunklerer Unterseite. */
    private static BuddyShape cloud() {
        BuddyShape shape = new BuddyShape();
        // Fluff has a plain top, slightly grained sides and bottom faces shaded to 0.8.
        BuddyShape.Paint fluff = (face, u, v, su, sv, s) -> BuddyShape.shade(0xf4f7fb,
                face == BuddyShape.Face.BOTTOM ? 0.8F
                        : (face == BuddyShape.Face.TOP ? 1
                        : 0.93F + 0.05F * BuddyShape.grain(u, v, 3)));
        BuddyShape.Paint underside = (face, u, v, su, sv, s) -> BuddyShape.shade(0xd6dee8,
                face == BuddyShape.Face.BOTTOM ? 0.82F : 0.96F);
        BuddyShape.Part hub = shape.part("cloud", null, 0, 0, 0);
        // The main body is surrounded by side bulges and stepped lower lumps, which break up its
        // box outline.
        hub.box(-13, 0, -3, 26, 7, 14, fluff);
        hub.box(-11, 1, -4.5F, 22, 5, 1.5F, fluff).box(-11, 1, 11, 22, 5, 1.5F, fluff);
        hub.box(-15.5F, 1.5F, -1, 2.5F, 4.5F, 9, fluff).box(13, 1.5F, -1, 2.5F, 4.5F, 9, fluff);
        hub.box(-9, -2.5F, 3, 18, 2.5F, 8, fluff);
        hub.box(-6, -4.5F, 5, 12, 2, 5, fluff);
        hub.box(-13, -1.5F, -2, 5, 1.5F, 7, fluff).box(8, -1, -1, 5, 1, 6, fluff);
        // The two layers at y 7 and 9 sit below the main body (positive y is down) and use the
        // greyer underside paint.
        hub.box(-11, 7, -2, 22, 2, 12, underside);
        hub.box(-8, 9, 0, 16, 1.5F, 8, underside);
        return shape;
    }

    /** Liegestuhl mit gestreiftem Stoff, Fussteil und Sonnenschirm. */
    private static BuddyShape deckChair() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint frame = wood(0xc89a5e);
        // Fabric alternates blue and white in stripes two columns wide via u / 2 % 2.
        BuddyShape.Paint fabric = (face, u, v, su, sv, s) -> BuddyShape.shade(
                u / 2 % 2 == 0 ? 0x2e86de : 0xf4f1ea,
                0.94F + 0.06F * BuddyShape.grain(u, v, 3)
                        - (face == BuddyShape.Face.BOTTOM ? 0.1F : 0));
        BuddyShape.Paint pole = BuddyShape.fur(0xe8e2d6);
        BuddyShape.Paint panel = (face, u, v, su, sv, s) -> {
            // atan2 + PI spans 0 to 2π, and dividing by π/4 gives eight sectors, 0 to 7, around
            // the panel centre, which alternate red and white.
            int slice = (int) Math.floor((Math.atan2(v - sv / 2.0, u - su / 2.0) + Math.PI)
                    / (Math.PI / 4));
            return BuddyShape.shade(slice % 2 == 0 ? 0xe8463c : 0xf6f2ea,
                    face == BuddyShape.Face.BOTTOM ? 0.82F : 1);
        };
        // up(0.3F) is -5.12, so top is -2.32.
        float top = up(0.3F) + 2.8F;

        BuddyShape.Part chair = shape.part("chair", null, 0, 0, 0);
        chair.box(-6, top, -4, 12, 1, 8, fabric); // Sitzflaeche aus Segeltuch
        // The legs start at top+1 = -1.32 with a height of ceil(1.32) = 2, so they reach y 0.68.
        chair.box(-6.5F, top + 1, -4.5F, 1, (int) Math.ceil(-top - 1), 1, frame); // Beine
        chair.box(5.5F, top + 1, -4.5F, 1, (int) Math.ceil(-top - 1), 1, frame);
        chair.box(-6.5F, top + 1, 3.5F, 1, (int) Math.ceil(-top - 1), 1, frame);
        chair.box(5.5F, top + 1, 3.5F, 1, (int) Math.ceil(-top - 1), 1, frame);

        // Rueckenlehne schraeg nach hinten.
        BuddyShape.Part back = shape.part("back", "chair", 0, top, 3, (float) Math.toRadians(-45), 0, 0);
        back.box(-6, -20, 0, 12, 20, 1, fabric);
        back.box(-6.5F, -20, 0.5F, 1, 20, 1, frame).box(5.5F, -20, 0.5F, 1, 20, 1, frame);

        // Fussteil, leicht geneigt.
        BuddyShape.Part rest = shape.part("rest", "chair", 0, top, -4, (float) Math.toRadians(8), 0, 0);
        rest.box(-6, 0, -12, 12, 1, 12, fabric);
        rest.box(-6.5F, 1, -12, 1, 3, 1, frame).box(5.5F, 1, -12, 1, 3, 1, frame);

        // Sonnenschirm neben dem Stuhl.
        chair.box(13, -40, 1, 1, 40, 1, pole);
        // The canopy hangs on chair at the pole top (x 13.5, y -40) and is tilted 8 degrees about
        // its third rotation axis.
        BuddyShape.Part canopy = shape.part("roof", "chair", 13.5F, -40, 1.5F, 0, 0,
                (float) Math.toRadians(8)); // leicht schraeg
        canopy.box(-13, 0, -13, 26, 1, 26, panel);
        canopy.box(-10.5F, -1.5F, -10.5F, 21, 2, 21, panel);
        canopy.box(-7.5F, -3, -7.5F, 15, 2, 15, panel);
        canopy.box(-4.5F, -4.5F, -4.5F, 9, 2, 9, panel);
        canopy.box(-2, -6, -2, 4, 2, 4, panel);
        canopy.box(-0.75F, -8, -0.75F, 1.5F, 2.5F, 1.5F, pole); // Spitze
        return shape;
    }

    /** Holzscheit mit Jahresringen an den Stirnseiten. */
    private static BuddyShape log() {
        BuddyShape shape = new BuddyShape();
        BuddyShape.Paint body = (face, u, v, su, sv, s) -> {
            if (face == BuddyShape.Face.SIDE_A || face == BuddyShape.Face.SIDE_B) {
                // On the end faces, the Chebyshev distance from the centre gives square rings that
                // alternate two wood tones.
                int ring = Math.max(Math.abs(u - su / 2), Math.abs(v - sv / 2));
                // Rings at or beyond half the smaller face size form the dark bark outline.
                if (ring >= Math.min(su, sv) / 2) return 0xFF5A3E22;
                return BuddyShape.shade(ring % 2 == 0 ? 0xc79a60 : 0xb2864f, 1);
            }
            return BuddyShape.shade(0x5e4127, 0.82F + 0.24F * BuddyShape.grain(u, v / 3, 13));
        };
        // up(0.36F) is -6.144.
        float top = up(0.36F);
        // The log is ceil(6.144) = 7 pixels high, from -6.144 to 0.856.
        shape.part("log", null, 0, 0, 0).box(-9, top, -3, 18, (int) Math.ceil(-top), 6, body);
        return shape;
    }

    /** Becher mit Getraenk, rotem Streifen und Henkel. */
    private static BuddyShape mug() {
        BuddyShape shape = new BuddyShape();
        // The top face is the drink colour; the other faces are white ceramic with faint grain.
        BuddyShape.Paint cup = (face, u, v, su, sv, s) -> face == BuddyShape.Face.TOP
                ? 0xFF4A2A14 : BuddyShape.shade(0xf2f0ea, 0.95F + 0.05F * BuddyShape.grain(u, v, 1));
        BuddyShape.Paint stripe = BuddyShape.flat(0xFFD3263A);
        BuddyShape.Part mug = shape.part("mug", null, 0, 0, 0);
        mug.box(-2, -3.2F, -2, 4, 5, 4, cup);
        mug.box(-2.05F, -1.4F, -2.05F, 4.1F, 0.8F, 4.1F, stripe); // Streifen
        mug.box(2, -2.4F, -0.5F, 1.2F, 3, 1, BuddyShape.flat(0xFFF2F0EA)); // Henkel
        return shape;
    }

    /** Gestreifter Popcorn-Eimer mit gehaeuftem Popcorn. */
    private static BuddyShape popcorn() {
        BuddyShape shape = new BuddyShape();
        // u / 1 % 2 alternates red and white on every column of the side faces; the top and bottom
        // stay white.
        BuddyShape.Paint stripes = (face, u, v, su, sv, s) -> face == BuddyShape.Face.TOP
                || face == BuddyShape.Face.BOTTOM ? 0xFFF4F1EA : ((u / 1 % 2 == 0) ? 0xFFD3263A : 0xFFF4F1EA);
        BuddyShape.Paint kernel = (face, u, v, su, sv, s) -> {
            // Grain above 0.8 marks yellow kernels; the rest are cream shaded by the same grain
            // value.
            float grain = BuddyShape.grain(u * 5 + face.ordinal(), v * 3, 7);
            return grain > 0.8F ? 0xFFF2C94C : BuddyShape.shade(0xfff6e8, 0.92F + 0.1F * grain);
        };
        BuddyShape.Part bucket = shape.part("bucket", null, 0, 0, 0);
        bucket.box(-2.5F, -3, -2.5F, 5, 6, 5, stripes);
        bucket.box(-2.2F, -4, -2.2F, 4.4F, 1.2F, 4.4F, kernel); // gehaeuft
        bucket.box(-1.4F, -4.8F, -1.2F, 2, 1, 2, kernel).box(0.2F, -4.6F, -0.4F, 1.4F, 1, 1.4F, kernel);
        return shape;
    }
}
