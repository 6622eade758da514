package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.ArsenalShow;
import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Pet;
import de.alvera.preiswaechter.draw.arsenal.Wonder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_465;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Plays the summoning scenes in the world around the player.
 *
 * <p>Each summoning runs on a single {@link ArsenalStage} that is set up at the camera when the
 * effect starts and is dropped once the effect has ended and its last bit is gone.</p>
 */
public final class ArsenalWorld {
    private static final Map<DrawStyle, Summoning> SCENES = new EnumMap<>(DrawStyle.class);

    static {
        SCENES.put(DrawStyle.WORLD_FORGE, new ForgeScene());
        SCENES.put(DrawStyle.WONDER_STARFALL, new WonderScene(Wonder.STAR_FALL));
        SCENES.put(DrawStyle.WONDER_AURORA, new WonderScene(Wonder.AURORA));
        SCENES.put(DrawStyle.WONDER_RUNES, new WonderScene(Wonder.RUNE_CIRCLE));
        SCENES.put(DrawStyle.WONDER_PHOENIX, new WonderScene(Wonder.PHOENIX));
        SCENES.put(DrawStyle.WONDER_SPOUT, new WonderScene(Wonder.WATER_SPOUT));
        SCENES.put(DrawStyle.PET_FOX, new PetScene(Pet.FOX));
        SCENES.put(DrawStyle.PET_RABBIT, new PetScene(Pet.RABBIT));
        SCENES.put(DrawStyle.PET_PARROT, new PetScene(Pet.PARROT));
        SCENES.put(DrawStyle.PET_PANDA, new PetScene(Pet.PANDA));
        SCENES.put(DrawStyle.PET_BEES, new PetScene(Pet.BEES));
        SCENES.put(DrawStyle.BUDDY_HAMSTER, new BuddyScene(Buddy.HAMSTER));
        SCENES.put(DrawStyle.BUDDY_FOX, new BuddyScene(Buddy.FOX));
        SCENES.put(DrawStyle.BUDDY_TURTLE, new BuddyScene(Buddy.TURTLE));
        SCENES.put(DrawStyle.BUDDY_AXOLOTL, new BuddyScene(Buddy.AXOLOTL));
        SCENES.put(DrawStyle.BUDDY_GHOST, new BuddyScene(Buddy.GHOST));
        SCENES.put(DrawStyle.BUDDY_SALAMANDER, new BuddyScene(Buddy.SALAMANDER));
        SCENES.put(DrawStyle.BUDDY_JELLYFISH, new BuddyScene(Buddy.JELLYFISH));
        SCENES.put(DrawStyle.BUDDY_SQUIRREL, new BuddyScene(Buddy.SQUIRREL));
        SCENES.put(DrawStyle.BUDDY_MOLE, new BuddyScene(Buddy.MOLE));
        SCENES.put(DrawStyle.BUDDY_ARMADILLO, new BuddyScene(Buddy.ARMADILLO));
        SCENES.put(DrawStyle.BUDDY_PENGUIN, new BuddyScene(Buddy.PENGUIN));
        SCENES.put(DrawStyle.BUDDY_BUNNY, new BuddyScene(Buddy.BUNNY));
        SCENES.put(DrawStyle.BUDDY_SHEEP, new BuddyScene(Buddy.SHEEP));
        SCENES.put(DrawStyle.BUDDY_DRAGON, new BuddyScene(Buddy.DRAGON));
        SCENES.put(DrawStyle.BUDDY_SPARROW, new BuddyScene(Buddy.SPARROW));
        SCENES.put(DrawStyle.BUDDY_BEAR, new BuddyScene(Buddy.BEAR));
        SCENES.put(DrawStyle.BUDDY_FIREFLY, new BuddyScene(Buddy.FIREFLY));
        SCENES.put(DrawStyle.BUDDY_ROBOT, new BuddyScene(Buddy.ROBOT));
        SCENES.put(DrawStyle.BUDDY_SEAL, new BuddyScene(Buddy.SEAL));
        // Any buddy without an entry above still gets a buddy scene of its own.
        for (var buddy : DrawStyle.buddies()) {
            // Explicit entries above win; only buddies still missing get a generated scene.
            if (!SCENES.containsKey(buddy)) {
                SCENES.put(buddy, new BuddyScene((Buddy) Arsenal.show(buddy)));
            }
        }
        SCENES.put(DrawStyle.FIREWORKS, new FireworkScene());
        SCENES.put(DrawStyle.VOLCANO, new VolcanoScene());
        SCENES.put(DrawStyle.ECLIPSE, new EclipseScene());
        SCENES.put(DrawStyle.GEODE, new GeodeScene());
        SCENES.put(DrawStyle.LANTERNS, new LanternScene());
        SCENES.put(DrawStyle.ROCKET, new RocketScene());
        SCENES.put(DrawStyle.DOMINO, new DominoScene());
        SCENES.put(DrawStyle.WOLVES, new WolfScene());
        SCENES.put(DrawStyle.AIRSHIP, new AirshipScene());
        SCENES.put(DrawStyle.MUSHROOM_FOREST, new MushroomScene());
        SCENES.put(DrawStyle.MASTER_BUILDER, new BuilderScene());
        SCENES.put(DrawStyle.GOLEM_WAKE, new GolemScene());
        SCENES.put(DrawStyle.ICE_AGE, new IceScene());
        SCENES.put(DrawStyle.WORLD_FOLD, new FoldScene());
        SCENES.put(DrawStyle.LEVIATHAN, new LeviathanScene());
        SCENES.put(DrawStyle.BAN_STRIKE, new BanScene());
        SCENES.put(DrawStyle.SCARAB, new ScarabScene());
        SCENES.put(DrawStyle.PHARAOH, new PharaohScene());
        SCENES.put(DrawStyle.ALLAY_COURIER, new AllayScene());
        SCENES.put(DrawStyle.CAT_COURIER, new CatScene());
        SCENES.put(DrawStyle.TREE_OF_LIFE, new LifeTreeScene());
        SCENES.put(DrawStyle.VOID_CORE, new CoreScene());
        SCENES.put(DrawStyle.SHADOW_STEP, new StepScene());
        SCENES.put(DrawStyle.SKIN_COURIER, new CourierScene());
        SCENES.put(DrawStyle.STORM_EYE, new StormScene());
        SCENES.put(DrawStyle.COMET_FORGE, new CometScene());
        SCENES.put(DrawStyle.MOON_CUT, new MoonScene());
        SCENES.put(DrawStyle.TIME_BREAK, new TimeScene());
        SCENES.put(DrawStyle.DISINTEGRATION, new ShadowScene());
        SCENES.put(DrawStyle.ORBITAL_CANNON, new CannonScene());
        SCENES.put(DrawStyle.BONE_DRAGON, new BoneScene());
        SCENES.put(DrawStyle.WORLD_BREAK, new BreakScene());
        SCENES.put(DrawStyle.GODS_JUDGEMENT, new JudgementScene());
        SCENES.put(DrawStyle.SAND_WORM, new WormScene());
        SCENES.put(DrawStyle.WORLD_TREE, new TreeScene());
    }

    /** Where the rig's hand rests in the camera frame: right, below, ahead. */
    private static final float[] HAND = {0.56f, -0.38f, -0.72f};

    /** The size a held object has in the hand. */
    private static final float HELD_SIZE = 0.68f;

    // The live world: the stage, which scene it plays and how far it has advanced
    private static ArsenalStage stage;
    private static DrawStyle playing;
    private static Summoning scene;
    private static boolean handedOver;
    private static long lastNanos;

    // The current frame's show time and show, -1 and null when nothing plays.
    private static float showSec = -1f;
    private static ArsenalShow showing;

    private ArsenalWorld() {
    }

    /** The camera shake of the current frame - 0 when no summoning is playing. */
    public static float shake() {
        var show = showing;
        // Negative show time is treated like no show, so a cancelled or finished summoning never
        // shakes the camera.
        return show == null || showSec < 0f ? 0f : show.shake(showSec);
    }

    /**
     * Per-frame entry point. Sets up, advances and draws the summoning stage around the player.
     */
    public static void submit(class_4587 matrices, class_11659 orderedRenderCommandQueue,
                              class_243 cameraPos, Quaternionf cameraRotation) {
        // The real frame delta in seconds, capped at 0.05.
        long nanos = System.nanoTime();
        // The first frame after load has no previous time and advances by 0; a long stall advances
        // at most 0.05 s, so 2 s of lag still moves the stage only as far as one 20 fps frame.
        float delta = lastNanos == 0 ? 0f : Math.min(0.05f, (nanos - lastNanos) / 1e9f);
        lastNanos = nanos;

        // The level changed: the old stage carries nothing over.
        if (stage != null && stage.level != class_310.method_1551().field_1687) {
            stage = null;
            playing = null;
            scene = null;
            Arsenal.clearHandover();
        }
        var addon = PreiswaechterAddon.get();
        DrawAnimator draws = addon == null ? null : addon.draws();
        DrawStyle style = draws == null ? null : draws.effectStyle();
        ArsenalShow show = Arsenal.show(style);
        // A style with no scene, or no show, leaves sec at -1, so nothing is set up for it.
        Summoning theScene = style == null ? null : SCENES.get(style);
        // Where the summoning is, in show seconds; -1 when nothing plays.
        float sec = -1f;
        if (show != null && theScene != null) {
            float progress = draws.effectProgress(System.currentTimeMillis());
            sec = progress < 0 ? -1f : show.seconds(progress);
        }

        // A new stage is set up at the camera when a summoning starts or restarts
        if (sec >= 0f && (stage == null || style != playing || sec < stage.lastSec)) {
            var born = ArsenalStage.at(theScene.ahead(), theScene.headroom());
            // When no stage can be placed, the old stage, scene and handover state stay as they
            // were and nothing new starts this frame.
            if (born != null) {
                stage = born;
                playing = style;
                scene = theScene;
                handedOver = false;
                Arsenal.clearHandover();
                scene.setUp(stage);
            }
        }

        // A stage still fading out from another style is not entranced: its bits keep moving and
        // drawing, but the new show's events and drawing wait for its own stage.
        boolean entranced = sec >= 0f && stage != null && style == playing;
        showSec = entranced ? sec : -1f;
        showing = entranced ? show : null;
        if (stage == null) {
            return;
        }
        // Too far away or an inventory screen open: the summoning is cancelled
        if (entranced) {
            boolean farAway = stage.tooFar();
            boolean busy = class_310.method_1551().field_1755 instanceof class_465;
            if (farAway || busy) {
                if (Dev.enabled()) {
                    addon.logger().info("[Arsenal] Abbruch: " + (farAway ? "zu weit weg" : "Inventar"));
                }
                // The effect itself is cancelled so later frames report no progress; clearing the
                // locals stops events and drawing already in this frame.
                draws.cancel();
                entranced = false;
                showSec = -1f;
                showing = null;
            }
        }
        stage.frame(matrices, orderedRenderCommandQueue, cameraPos, cameraRotation);
        // Events fire first, then the stage advances, then the scene draws.
        if (entranced) {
            // Events run before the move so bits they spawn advance with this frame's delta too.
            scene.events(stage, sec, delta);
        }
        stage.move(delta);
        if (entranced) {
            scene.draw(stage, sec);
            // At the handover moment the object is passed to the player's hand, once per show.
            if (!handedOver && sec >= show.handover()) {
                handOver(stage, scene, sec);
                handedOver = true;
            }
            // Only entranced frames record the time, so the restart check compares against the
            // last second actually played.
            stage.lastSec = sec;
        }
        stage.drawBits();
        stage.flush();
        // The stage is only dropped once the show is over and its last bit is gone.
        if (!entranced && stage.bits.isEmpty()) {
            stage = null;
            playing = null;
            scene = null;
        }
    }

    /**
     * Passes the scene's tool to the rig's hand. The scene reports it in the stage frame; it is
     * turned back into the camera frame and handed over relative to the hand's rest position.
     */
    private static void handOver(ArsenalStage stage, Summoning scene, float sec) {
        float[] tool = scene.tool(stage, sec);
        if (tool == null) {
            return;
        }
        // The handover is mirrored for the left hand
        var player = class_310.method_1551();
        float mirror = player.field_1724 != null
                && player.field_1724.method_6068() == class_1306.field_6182 ? -1f : 1f;
        // The inverse of the stage rotation carries the stage point back to the camera frame.
        var back = new Quaternionf(stage.orientation).conjugate();
        Vector3f point = back.transform(new Vector3f(tool[0], tool[1], tool[2]));
        // Tool points in the stage frame are checked in the camera frame, where negative z is
        // ahead; anything less than 1.2 ahead would pop out near or behind the camera.
        if (point.z > -1.2f) {
            // Not far enough ahead in view: the object comes from a fixed point in front
            point.set(1.4f * mirror, 0.3f, -1.6f);
        }
        // The offset is taken from the mirrored hand and then mirrored back, so a left hand
        // receives the same right-handed grip offset the rig expects.
        float gripX = (point.x - HAND[0] * mirror) * mirror;
        float gripY = point.y - HAND[1];
        float gripZ = point.z - HAND[2];
        // tool[3] is the tool's size; dividing by HELD_SIZE gives the scale it starts at relative
        // to the held size, e.g. 1.36 / 0.68 = 2, and it never starts below 0.2.
        Arsenal.handoverFrom(gripX, gripY, gripZ, Math.max(0.2f, tool[3] / HELD_SIZE));
    }
}
