/*
 * Renders a chosen pet (fox, rabbit, parrot, panda or a trio of bees) that walks up in front of
 * the camera, carries the selected item icon and hands it over, with hearts, notes, sparks and
 * dust along the way. setUp builds the entity model once and clears the hold point. draw places
 * the pet each frame using the timeline from Pet, renders it and records where its mouth, belly or
 * swarm centre is. events and tool read that recorded hold point, and fall back to an estimate
 * above the ground until draw has run with the pet visible.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Pet;

import net.minecraft.class_10002;
import net.minecraft.class_10017;
import net.minecraft.class_10027;
import net.minecraft.class_10042;
import net.minecraft.class_10050;
import net.minecraft.class_10051;
import net.minecraft.class_10059;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4041;
import net.minecraft.class_4495;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_583;
import net.minecraft.class_584;
import net.minecraft.class_586;
import net.minecraft.class_596;
import net.minecraft.class_630;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Ein kleiner Begleiter (fox, rabbit, parrot, panda oder bees) erscheint mit Glaenzchen
 * und bringt das ausgewaehlte Item-Symbol.
 */
final class PetScene implements Summoning {
    /**
     * Textures for the rising image particles that picture() spawns; HEART is used by every pet,
     * NOTE only by the parrot.
     */
    private static final class_2960 HEART = class_2960.method_60656("textures/particle/heart.png");
    private static final class_2960 NOTE = class_2960.method_60656("textures/particle/note.png");

    private final Pet pet;
    private final class_2960 texture;
    private final float scale;
    private final int sparkle;
    /**
     * One render state per bee, so the three bees can animate independently; for BEES the
     * constructor makes state the same object as bees[0].
     */
    private final class_10002[] bees = {new class_10002(), new class_10002(), new class_10002()};
    private final class_10042 state;
    /**
     * Stays null until the first setUp and is then reused by every later setup and frame.
     */
    private class_583<? extends class_10042> model;
    /**
     * World coordinates of the hold point, with the camera offset added back; read only while
     * holdKnown is true.
     */
    private final double[] hold = new double[3];
    private boolean holdKnown;

    /**
     * Each switch is an exhaustive switch expression over Pet, so a new Pet constant will not
     * compile until every switch here has a case for it.
     */
    PetScene(Pet pet) {
        this.pet = pet;
        this.texture = class_2960.method_60656(switch (pet) {
            case FOX -> "textures/entity/fox/fox.png";
            case RABBIT -> "textures/entity/rabbit/white_splotched.png";
            case PARROT -> "textures/entity/parrot/parrot_red_blue.png";
            case PANDA -> "textures/entity/panda/panda.png";
            case BEES -> "textures/entity/bee/bee.png";
        });
        this.scale = switch (pet) {
            case FOX -> 1.9F;
            case RABBIT -> 2.1F;
            case PARROT -> 1.7F;
            case PANDA -> 1.25F;
            case BEES -> 1.5F;
        };
        this.sparkle = switch (pet) {
            case FOX -> 0xFFFFC880;
            case RABBIT -> 0xFFFFB8DC;
            case PARROT -> 0xFF8CF0B0;
            case PANDA -> 0xFFE0E8FF;
            case BEES -> 0xFFFFD84A;
        };
        this.state = switch (pet) {
            case FOX -> new class_10027();
            case RABBIT -> new class_10059();
            case PARROT -> new class_10051();
            case PANDA -> new class_10050();
            case BEES -> bees[0];
        };
    }

    @Override
    public float ahead() {
        return 1.0F;
    }

    @Override
    public float headroom() {
        return 2.0F;
    }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        // Builds the model only on the first setup. The later casts in one() and bees() depend on
        // this model class matching the state class picked in the constructor for the same pet.
        if (model == null) {
            class_5599 set = class_310.method_1551().method_31974();
            model = switch (pet) {
                case FOX -> new class_4041(set.method_32072(class_5602.field_52960));
                case RABBIT -> new class_596(set.method_32072(class_5602.field_52982));
                case PARROT -> new class_584(set.method_32072(class_5602.field_27619));
                case PANDA -> new class_586(set.method_32072(class_5602.field_52987));
                case BEES -> new class_4495(set.method_32072(class_5602.field_53019));
            };
        }
        // Forces toolAt back to its ground estimate until draw has placed the pet again.
        holdKnown = false;
        stage.scanCells(8);
    }

    private static int alpha(int color, float a) {
        // Passes the same colour twice with a mix factor of 0 and clamps a to 0..1 before handing
        // it to WorldQuads.mix as the last argument.
        return WorldQuads.mix(color, color, 0.0F, Ease.clamp(a, 0.0F, 1.0F));
    }

    /**
     * Seiten- und Vorwaerts-Versatz vom Auge aus, auf den Boden gesetzt, relativ zur Kamera.
     */
    private static float[] ground(ArsenalStage stage, float dx, float remaining) {
        // The side offset runs along the right vector and the forward offset along the ahead
        // vector. With eye (10, 20), right (1, 0), ahead (0, 1), dx 0.5 and remaining 2, this
        // gives ground point (10.5, 22). Height comes from stage.cellAt, and all three values are
        // returned relative to the camera.
        double groundX = stage.eyeX + stage.rightX * dx + stage.aheadX * remaining;
        double groundZ = stage.eyeZ + stage.rightZ * dx + stage.aheadZ * remaining;
        return new float[] {
            (float) (groundX - stage.camX),
            (float) (stage.cellAt(groundX, groundZ) - stage.camY),
            (float) (groundZ - stage.camZ)
        };
    }

    /**
     * Weltyaw fuer einen Winkel relativ zur Blickrichtung.
     */
    private static float yaw(ArsenalStage stage, float degrees) {
        // Builds a world direction from the view basis. At 0 degrees it is the ahead vector, at 90
        // degrees the right vector, and in between a mix weighted by cos and sin.
        double angle = Math.toRadians(degrees);
        return SpiritModels.yaw(
            stage.rightX * Math.sin(angle) + stage.aheadX * Math.cos(angle),
            stage.rightZ * Math.sin(angle) + stage.aheadZ * Math.cos(angle)
        );
    }

    @Override
    public float[] tool(ArsenalStage stage, float age) {
        float[] at = toolAt(stage, age);
        // The fourth value, 0.55, matches the item size that draw uses at full presence.
        return new float[] {at[0], at[1], at[2], 0.55F};
    }

    /**
     * Position des Symbols: vor dem ersten Zeichnen ueber dem Boden geschaetzt, danach am gemerkten Haltepunkt.
     */
    private float[] toolAt(ArsenalStage stage, float age) {
        // Before any draw, the estimate takes the pet's timeline position, reading place[0] as the
        // side offset, place[1] as forward and place[2] as height above ground, and lifts it 0.5.
        if (!holdKnown) {
            float[] place = pet.at(age);
            float[] base = ground(stage, place[0], place[1]);
            return new float[] {base[0], base[1] + place[2] + 0.5F, base[2]};
        }
        // Once known, the stored world point is made camera-relative again, and pet.tossed(age) is
        // added on top as a vertical offset.
        return new float[] {
            (float) (hold[0] - stage.camX),
            (float) (hold[1] - stage.camY) + pet.tossed(age),
            (float) (hold[2] - stage.camZ)
        };
    }

    @Override
    public void events(ArsenalStage stage, float age, float dt) {
        // Recomputes the pet's position the same way draw does, but in world coordinates. ceiling,
        // top and back are the x, y and z of the pet's feet.
        Pet beast = pet;
        float[] place = beast.at(age);
        float[] base = ground(stage, place[0], place[1]);
        double ceiling = base[0] + stage.camX;
        double top = base[1] + stage.camY + place[2];
        double back = base[2] + stage.camZ;

        // The same sparkle burst is used for arriving and leaving, timed 0.15 before enter() and
        // 0.45 before gone().
        if (Summoning.passed(stage, age, beast.enter() - 0.15F) || Summoning.passed(stage, age, beast.gone() - 0.45F)) {
            stage.sparks(ceiling, top + 0.4, back, 40, 2.5F, 0xFFFFFFF0, sparkle, 0.1F, 0.6F);
            // The count is scaled through stage.many, so fewer than 14 bits may appear.
            for (int i = 0; i < stage.many(14); i++) {
                ArsenalStage.Bit bit = stage.add(9, ceiling + stage.spread(0.5F), top + 0.2 + stage.random.nextFloat() * 0.6, back + stage.spread(0.5F));
                bit.vy = 0.6F + stage.random.nextFloat();
                // Masking with 0xFFFFFF drops the top byte of sparkle and keeps only the lower 24
                // bits.
                bit.look(1.2F, 0.18F, 0.05F, 0xFFFFFFFF, sparkle & 0xFFFFFF);
            }
        }

        float length = beast.act(age);
        // True only strictly inside the act window; it is false at exactly 0 and at 1.
        boolean counting = length > 0.0F && length < 1.0F;
        switch (beast) {
            case FOX -> {
                if (Summoning.passed(stage, age, beast.arrive() + 1.75F)) {
                    stage.dust(ceiling, top, back, 10, 0.4F, 0xC08AB060, 0x60A040);
                    for (int drop = 0; drop < 3; drop++) {
                        picture(stage, HEART, ceiling, top + 0.9, back, 0.08F, 0xFFFFFFFF);
                    }
                }
            }
            case RABBIT -> {
                // Per-frame chance dt*3 averages about three hearts a second. At dt 0.05 that is a
                // 0.15 chance each frame.
                if (counting && stage.random.nextFloat() < dt * 3) {
                    picture(stage, HEART, ceiling, top + 0.8, back, 0.08F, 0xFFFFFFFF);
                }
            }
            case PARROT -> {
                // About 4.5 notes a second, each in one of four colours chosen at random.
                if (counting && stage.random.nextFloat() < dt * 4.5F) {
                    int[] harmony = {0xFF60E8FF, 0xFFFF70C0, 0xFFFFE060, 0xFF80FF90};
                    picture(stage, NOTE, ceiling, top + 0.7, back, 0.09F, harmony[stage.random.nextInt(harmony.length)]);
                }
                if (Summoning.passed(stage, age, beast.leave())) {
                    stage.dust(ceiling, top, back, 6, 0.3F, 0x80FFFFFF, 0x00FFFFFF);
                }
            }
            case PANDA -> {
                // Uses the stored hold point, so the burst is skipped if the pet was not drawn
                // with a known hold point by then.
                if (Summoning.passed(stage, age, beast.arrive() + 0.85F) && holdKnown) {
                    stage.sparks(hold[0], hold[1] + 0.15, hold[2], 36, 2.2F, 0xFFFFFFFF, sparkle, 0.08F, 0.4F);
                    stage.dust(hold[0], hold[1], hold[2], 8, 0.25F, 0xB0FFFFFF, 0x00E0E8FF);
                }
                if (Summoning.passed(stage, age, beast.toss() - 0.6F)) {
                    for (int swoon = 0; swoon < 3; swoon++) {
                        picture(stage, HEART, ceiling, top + 1.0, back, 0.09F, 0xFFFFFFFF);
                    }
                }
            }
            case BEES -> {
                // The emission rate of 10 per second is scaled by ArsenalStage.quality().
                if (stage.random.nextFloat() < dt * 10.0F * ArsenalStage.quality()) {
                    ArsenalStage.Bit pollen = stage.add(9, ceiling + stage.spread(0.4F), top + stage.spread(0.3F), back + stage.spread(0.4F));
                    pollen.vy = -0.3F;
                    pollen.look(0.9F, 0.06F, 0.02F, 0xFFFFF0A0, sparkle & 0xFFFFFF);
                }
            }
        }

        // Also depends on holdKnown, since the toss sparks start from the hold point.
        if (Summoning.passed(stage, age, beast.toss()) && holdKnown) {
            stage.sparks(hold[0], hold[1], hold[2], 30, 2.5F, 0xFFFFFFFF, sparkle, 0.06F, 0.8F);
        }
        if (Summoning.passed(stage, age, beast.handover() + 0.3F)) {
            for (int joy = 0; joy < 3; joy++) {
                // The three hearts grow in size: 0.07, 0.09 and 0.11.
                picture(stage, HEART, ceiling, top + 0.8, back, 0.07F + 0.02F * joy, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Ein kleines aufsteigendes Bild-Teilchen (Herz oder Note).
     */
    private void picture(ArsenalStage stage, class_2960 pic, double x, double y, double z, float size, int color) {
        // Starts with a random horizontal offset from stage.spread, rises at 0.7 to 1.0 and drifts
        // sideways.
        ArsenalStage.Bit bit = stage.add(10, x + stage.spread(0.35F), y, z + stage.spread(0.35F));
        bit.vy = 0.7F + stage.random.nextFloat() * 0.3F;
        bit.vx = stage.spread(0.15F);
        bit.vz = stage.spread(0.15F);
        bit.texture = pic;
        bit.look(1.3F, size, size * 1.2F, color, color);
    }

    @Override
    public void draw(ArsenalStage stage, float age) {
        Pet beast = pet;
        float present = beast.present(age);
        // A nearly absent pet draws nothing and clears holdKnown, so events and tool stop using a
        // stale hold point.
        if (present <= 0.01F) {
            holdKnown = false;
            return;
        }
        float[] place = beast.at(age);
        float[] base = ground(stage, place[0], place[1]);
        float heading = yaw(stage, place[3]);
        float footY = base[1] + place[2];

        if (beast == Pet.BEES) {
            bees(stage, age, base[0], footY, base[2], heading, present, place);
        } else {
            one(stage, age, base[0], footY, base[2], heading, present, place);
        }

        // Aufleuchten beim Erscheinen und Verschwinden.
        float fade = Math.max(1.0F - Ease.seg(age, beast.enter(), beast.enter() + 0.6F), Ease.seg(age, beast.gone() - 0.9F, beast.gone() - 0.3F));
        if (fade > 0.01F) {
            stage.glow(ShowEffects.SOFT, base[0], footY + 0.35F, base[2], 1.4F, 0.0F, alpha(sparkle, 0.5F * fade));
        }
        // The shadow shrinks as the pet rises. For the fox (scale 1.9) the radius is 0.665 on the
        // ground and about 0.51 at height 0.5. Its alpha follows 0.3 times present.
        WorldQuads.ground(stage.shaded(ShowEffects.SOFT), base[0], base[1] + 0.02F, base[2], 0.35F * scale / (1.0F + place[2] * 0.6F), alpha(0xFF000000, 0.3F * present));

        // Das Item-Symbol dort wo das Tier es haelt.
        if (age < beast.handover()) {
            float[] tool = toolAt(stage, age);
            float tumble = beast.carrying(age) ? 0.0F : 540.0F * Ease.seg(age, beast.toss(), beast.handover());
            stage.item(41, stage.tool, tool[0], tool[1], tool[2], 0.55F * present, -heading + tumble, 0.0F, 45.0F, beast == Pet.BEES ? ArsenalGlow.overlay(stage.material, 0.4F) : class_4608.field_21444);
        }
    }

    /**
     * Writes the shared state, poses and renders the model, and then derives the hold point from
     * the posed model parts.
     */
    private void one(ArsenalStage stage, float age, float x, float y, float z, float heading, float present, float[] place) {
        Pet beast = pet;
        class_10042 grin = state;
        // Animation time is age multiplied by 20.
        grin.field_53328 = age * 20.0F;
        grin.field_53450 = place[4];
        grin.field_53451 = 0.9F * place[5];
        grin.field_53457 = beast != Pet.PARROT;
        grin.field_53448 = 0.0F;
        grin.field_53447 = 0.0F;
        grin.field_61820 = class_765.method_23687(15, 15);
        grin.field_61821 = 0;
        float length = beast.act(age);
        boolean counting = length > 0.0F && length < 1.0F;
        float hop = beast.settled(age);
        switch (beast) {
            case FOX -> {
                // This cast matches the state object the constructor created for FOX. The same
                // holds for each case below.
                class_10027 fox = (class_10027) grin;
                float crouch = beast.crouch(age);
                // Set only when hop is above 0.5, crouch is below 0.05 and the fox is on the
                // ground.
                fox.field_53375 = hop > 0.5F && crouch < 0.05F && place[2] < 0.01F;
                fox.field_53373 = crouch > 0.05F;
                fox.field_53372 = crouch;
                fox.field_53377 = place[2] > 0.01F;
                fox.field_53371 = counting ? 0.25F * Ease.sin(age * 5.0F) : 0.0F;
                grin.field_53448 = -20.0F * hop;
            }
            case RABBIT -> {
                class_10059 hop2 = (class_10059) grin;
                // Height is mapped to 0..1 by dividing by 0.42. For example, a height of 0.21
                // gives 0.5, and anything at 0.42 or above gives 1.
                hop2.field_53552 = place[2] > 0.01F ? Math.min(1.0F, place[2] / 0.42F) : 0.0F;
                grin.field_53448 = -18.0F * hop + (counting ? 6.0F * Ease.sin(age * 24.0F) : 0.0F);
            }
            case PARROT -> {
                class_10051 wing = (class_10051) grin;
                boolean airborne = place[2] > 0.05F;
                // Three states are possible: one while airborne, one while counting, and a third
                // otherwise.
                wing.field_53512 = airborne ? class_584.class_585.field_3462 : counting ? class_584.class_585.field_3463 : class_584.class_585.field_3465;
                wing.field_53511 = airborne ? Ease.sin(age * 26.0F) + 1.0F : 0.0F;
            }
            case PANDA -> {
                class_10050 ball = (class_10050) grin;
                ball.field_53508 = 0.0F;
                ball.field_53505 = false;
                ball.field_53506 = 0.0F;
                float land = beast.arrive() + 0.85F;
                // The flag is on from 0.4 before the landing moment until 0.15 after it. The
                // counter counts from the start of that window in steps of 1/20, so at age == land
                // it is 8.
                ball.field_53501 = age > land - 0.4F && age < land + 0.15F;
                ball.field_53502 = (int) ((age - (land - 0.4F)) * 20.0F);
                ball.field_53503 = false;
                grin.field_53448 = counting ? 10.0F * Ease.sin(age * 9.0F) : 0.0F;
            }
            default -> {
            }
        }

        class_583 mob = model;
        // The state is applied to the model before rendering and before box() reads its parts, so
        // the hold point follows the animated pose.
        mob.method_2819(grin);
        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416(x, y, z);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading));
        // For the panda, the model is rolled by place[4]*48 degrees about a pivot 0.4*scale up,
        // for example 0.5 at scale 1.25, when place[5] exceeds 0.05.
        if (beast == Pet.PANDA && place[5] > 0.05F) {
            float axis = 0.4F * scale;
            pose.method_46416(0.0F, axis, 0.0F);
            pose.method_22907(class_7833.field_40714.rotationDegrees(place[4] * 48.0F));
            pose.method_46416(0.0F, -axis, 0.0F);
        }
        // bees() uses the same scale, mirror and 1.501 offset, so both kinds stand on the foot
        // point in the same way.
        pose.method_22905(scale, scale, scale);
        pose.method_22905(-1.0F, -1.0F, 1.0F);
        pose.method_46416(0.0F, -1.501F, 0.0F);

        int tint = alpha(0xFFFFFFFF, present);
        // Tint alpha follows present, and a different render type is chosen once present is 0.98
        // or below.
        stage.collector.method_73490(mob, grin, pose, present > 0.98F ? class_12249.method_75994(texture) : class_12249.method_76000(texture), class_765.method_23687(15, 15), class_4608.field_21444, tint, null, 0, null);

        // Haltepunkt: beim Papagei unter dem Koerper, sonst vorne am Kopf.
        class_630 skeleton = mob.method_63512();
        double angle = Math.toRadians(heading);
        // Heading 0 gives forward (0, 1), along +Z.
        float forwardX = (float) -Math.sin(angle);
        float forwardZ = (float) Math.cos(angle);
        Vector3f mouth;
        if (beast == Pet.PARROT) {
            float[] belly = box(skeleton.method_32086("body"), pose, skeleton);
            mouth = new Vector3f((belly[0] + belly[3]) / 2.0F, belly[1] - 0.04F, (belly[2] + belly[5]) / 2.0F);
        } else {
            float[] jaw = box(skeleton.method_32086("head"), pose, skeleton);
            float centerX = (jaw[0] + jaw[3]) / 2.0F;
            float centerZ = (jaw[2] + jaw[5]) / 2.0F;
            // The mouth sits 0.9 of half the larger horizontal head extent in front of the centre.
            // For a head 0.4 by 0.3, that is 0.18 forward.
            float front = 0.5F * Math.max(jaw[3] - jaw[0], jaw[5] - jaw[2]);
            // Height is measured from the bottom of the head box: 28% of its height, or 5% for the
            // panda.
            float height = beast == Pet.PANDA ? 0.05F : 0.28F;
            mouth = new Vector3f(centerX + forwardX * front * 0.9F, jaw[1] + height * (jaw[4] - jaw[1]), centerZ + forwardZ * front * 0.9F);
        }
        pose.method_22909();
        // Stored in world space so that events and toolAt stay correct when the camera moves.
        hold[0] = mouth.x + stage.camX;
        hold[1] = mouth.y + stage.camY;
        hold[2] = mouth.z + stage.camZ;
        holdKnown = true;
    }

    /**
     * Achsenparallele Huelle eines Modellteils unter der aktuellen Pose.
     */
    private static float[] box(class_630 part, class_4587 pose, class_630 root) {
        // Starts at the extremes so the first corner replaces them. A part with no boxes returns
        // these extremes unchanged.
        float[] edge = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        pose.method_22903();
        // The root transform is applied first, so the part's boxes end up in the same space as the
        // rendered model.
        root.method_22703(pose);
        part.method_35745(pose, (entry, texture, side, bounds) -> {
            for (int pick = 0; pick < 8; pick++) {
                // Bits 0, 1 and 2 of pick select the min or max of x, y and z. For example, 5
                // (binary 101) takes the second x, the first y and the second z. Dividing by 16
                // converts sixteenth units into block units.
                Vector3f corner = entry.method_23761().transformPosition(((pick & 1) == 0 ? bounds.field_3645 : bounds.field_3648) / 16.0F, ((pick & 2) == 0 ? bounds.field_3644 : bounds.field_3647) / 16.0F, ((pick & 4) == 0 ? bounds.field_3643 : bounds.field_3646) / 16.0F, new Vector3f());
                edge[0] = Math.min(edge[0], corner.x);
                edge[1] = Math.min(edge[1], corner.y);
                edge[2] = Math.min(edge[2], corner.z);
                edge[3] = Math.max(edge[3], corner.x);
                edge[4] = Math.max(edge[4], corner.y);
                edge[5] = Math.max(edge[5], corner.z);
            }
        });
        pose.method_22909();
        return edge;
    }

    /**
     * Places three bees on a circle of radius 0.42 around the foot point, renders each one, and
     * uses their centre as the hold point.
     */
    private void bees(ArsenalStage stage, float age, float x, float y, float z, float heading, float present, float[] place) {
        float length = pet.act(age);
        boolean counting = length > 0.0F && length < 1.0F;
        float reach = 0.42F;
        class_4495 hive = (class_4495) model;
        int tint = alpha(0xFFFFFFFF, present);
        double cx = 0.0;
        double cy = 0.0;
        double cz = 0.0;
        for (int phase = 0; phase < 3; phase++) {
            // The bees are spaced 120 degrees apart and circle at 3.2 radians a second while
            // counting, otherwise 0.8. At age 0, phase 1 sits at 2.094 radians, about (x-0.21,
            // z+0.364).
            float around = (float) (phase * Math.PI * 2.0 / 3.0) + (counting ? age * 3.2F : age * 0.8F);
            float bx = x + reach * (float) Math.cos(around);
            float bz = z + reach * (float) Math.sin(around);
            float jitter = counting ? 0.08F * Ease.sin(age * 22.0F + phase) : 0.0F;
            float by = y + 0.08F * Ease.sin(age * 5.0F + phase * 2);

            class_10002 hover = bees[phase];
            // Offsetting each bee's time by phase*7 keeps their animations out of step.
            hover.field_53328 = age * 20.0F + phase * 7;
            hover.field_53270 = false;
            hover.field_53457 = true;
            hover.field_53269 = true;
            hover.field_53268 = 0.0F;
            hover.field_61820 = class_765.method_23687(15, 15);
            hover.field_61821 = 0;

            class_4587 pose = stage.pose;
            pose.method_22903();
            // The jitter is applied along (cos heading, sin heading) in the horizontal plane.
            pose.method_46416(bx + jitter * (float) Math.cos(Math.toRadians(heading)), by, bz + jitter * (float) Math.sin(Math.toRadians(heading)));
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - heading + (counting ? 25.0F * Ease.sin(age * 11.0F + phase) : 0.0F)));
            pose.method_22905(scale, scale, scale);
            pose.method_22905(-1.0F, -1.0F, 1.0F);
            pose.method_46416(0.0F, -1.501F, 0.0F);
            stage.collector.method_73490(hive, hover, pose, present > 0.98F ? class_12249.method_75994(texture) : class_12249.method_76000(texture), class_765.method_23687(15, 15), class_4608.field_21444, tint, null, 0, null);
            pose.method_22909();
            // Positions are summed so their average can serve as the hold point.
            cx += bx;
            cy += by;
            cz += bz;
        }
        float gx = (float) (cx / 3.0);
        // The hold point sits 0.06 below the bees' average height.
        float gy = (float) (cy / 3.0) - 0.06F;
        float gz = (float) (cz / 3.0);
        // Schwaches Licht in der Mitte des Schwarms.
        stage.light(gx, gy, gz, 0.7F, alpha(0xFFFFC840, 0.3F * present));

        hold[0] = gx + stage.camX;
        hold[1] = gy + stage.camY;
        hold[2] = gz + stage.camZ;
        holdKnown = true;
    }
}
