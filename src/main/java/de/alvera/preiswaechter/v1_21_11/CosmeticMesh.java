/*
 * Loads a bone-driven model from a JSON resource and turns it, frame by frame, into vertices for
 * the render consumers it is handed. The constructor reads bones, named pose states, weighted
 * vertices, four-corner faces and many optional per-point and per-effect tables. It stores each
 * vertex as offsets in the rest space of the bones that move it. Each frame a caller first sets
 * motion inputs (fly, stride, upright, flare, ghost, petState, tail, overWings), then moves the
 * bones with move or swirl, which mix stored states, add rotations per bone role and compose world
 * matrices in pose. The draw methods then skin the points through those matrices and emit faces,
 * aura triangles, sprites, sparks, fireworks or riders. Points, normals, tints and every scratch
 * vector and matrix are instance fields reused on each call, so one instance holds one pose at a
 * time, and the placed flag lets drawSolid and drawAura skin only once per new pose.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.preiswaechter.cosmetics.GhostMotion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ein aus einer JSON-Datei gelesenes Knochenmodell. Die Zustaende der Datei werden
 * je nach Bewegung gegeneinander gemischt, die Punkte an den Knochen gehaeutet und
 * als Flaechen, Aura, Funken, Feuerwerk oder Reiter gezeichnet.
 */
final class CosmeticMesh {

    /**
     * Bits tested against the per-face flag column (index 12). BOTH_SIDES makes draw and drawAura
     * emit the back side as well, and GLOWS swaps the passed light for the fixed value 15728880
     * and, with evenGlow, forces the face's corner normals to point down.
     */
    static final int BOTH_SIDES = 1;
    static final int GLOWS = 2;
    /**
     * Values of the optional part column (index 13) of a face, read by colour to pick a palette
     * entry; a face without that column stores -1 and is coloured white. They share numbers with
     * the flag bits but come from a different column.
     */
    static final int PART_SKIN = 0;
    static final int PART_SEAM = 1;
    static final int PART_BONE = 2;
    static final int PART_METAL = 3;
    static final int PART_SCALES = 4;
    /**
     * CORE and LIGHT mark faces for the two drawAura passes and are skipped by draw on flame
     * models; SOLID marks the faces that drawSolid emits. CORE and PART_SCALES are both 4, but
     * they are read from different columns.
     */
    static final int CORE = 4;
    static final int LIGHT = 8;
    static final int SOLID = 16;
    /**
     * Part values for aura points, stored per point in pointParts and switched on in auraColour.
     * Every part from AURA_STROM (19) upward is also multiplied by seen, which turnToEye
     * refreshes, so new parts that should ignore the view angle must sit below 19.
     */
    static final int AURA_BODY = 0;
    static final int AURA_STREAM = 1;
    static final int AURA_EYE = 2;
    static final int AURA_HORN = 3;
    static final int AURA_CREST = 4;
    static final int AURA_ARC = 5;
    static final int AURA_HEAD = 6;
    static final int AURA_FLAME = 7;
    static final int AURA_MANE = 8;
    static final int AURA_RIBBON = 9;
    static final int AURA_RIBBON2 = 10;
    static final int AURA_PINE = 11;
    static final int AURA_GROUNDFIRE = 12;
    static final int AURA_WISP = 13;
    static final int AURA_PUMPKIN = 14;
    static final int AURA_WIRE = 15;
    static final int AURA_BULB = 16;
    static final int AURA_GLINT = 17;
    static final int AURA_RING = 18;
    static final int AURA_STROM = 19;
    static final int AURA_GEGENSTROM = 20;
    static final int AURA_NEBEL = 21;
    static final int AURA_FEUER = 22;
    /**
     * Role codes given to bones from their names in the constructor. Roles 1, 2 and 3 (humerus,
     * forearm and finger prefixes) have no named constant and act as wing segments in move, and 0
     * means the bone has no motion of its own.
     */
    private static final int ROOT = 10, RING = 11, HEAD = 12, SPINE = 13;
    /**
     * The pet check in the constructor treats every role from BREATH (34) through LEAN (40) as a
     * pet role, so a new role placed inside that numeric range would turn a model into a pet.
     */
    private static final int PENDANT = 20, EAR = 26, BAND = 21, SWAY = 22, ORBIT = 23,
            HOVER = 24, PUMPKIN = 25, GIFT = 27, SPIN = 28, BURST = 29, ROCKET = 30,
            UPRIGHT = 31, PUSH = 32, STRIDE = 33, BREATH = 34, PET_HEAD = 35,
            LID = 36, PET_WING = 37, PET_HAND = 38, PET_TAIL = 39, LEAN = 40,
            SCARF = 41, GHOST_HAND = 42, DIGIT = 43, TAIL = 44;
    /**
     * Periods, in seconds, of pet breathing and of the pet tail swing; pet receives tick / 20 as
     * its seconds value.
     */
    private static final float BREATH_TIME = 3.4F, TAIL_TIME = 4.2F;
    /**
     * Spark emitter kinds from the "kind" string: "pop" and "jump" pick the two later values and
     * any other string, or none, gives SPARKS_ALWAYS.
     */
    private static final int SPARKS_ALWAYS = 0;
    private static final int SPARKS_POP = 1;
    private static final int SPARKS_JUMP = 2;
    /**
     * Per-bone tables, each sized to the bone count: parent index (negative for a root), role code
     * and side sign (-1 for names ending in "_r", else 1). The scales array holds three factors
     * per bone, starts at 1, and pose applies it only to BREATH and LID bones.
     */
    private final int[] parents, roles;
    private final float[] sides, scales;
    /**
     * Translation of each bone from its parent, applied in pose before the bone's own rotation.
     */
    private final Vector3f[] offsets;
    /**
     * Per-bone extra rotations, rebuilt from identity on every move or ghostMove and multiplied
     * after the state rotation in pose.
     */
    private final Quaternionf[] extra;
    /**
     * tailIndex holds the number after "schwanz" or "schweif" (1 when nothing follows); ghostIndex
     * holds the scarf number minus one or the finger slot of a "glied_" bone.
     */
    private final int[] tailIndex;
    private final int[] ghostIndex;
    /**
     * True when any bone is a SCARF; move then hands the whole frame to ghostMove and skips the
     * normal motion.
     */
    private final boolean ghostly;
    /**
     * Rest finger values from the "ghost" block: two curl values for each of five fingers and one
     * spread per finger. Pose values are applied as differences from these, so a pose equal to the
     * rest adds no rotation.
     */
    private final float[] restCurl, restSpread;
    /**
     * Indexed by GhostMotion.Aim ordinal; an entry stays null when its key is missing or null, and
     * ghostMove then skips that aim.
     */
    private final Quaternionf[] aims;
    private GhostMotion.Pose ghostPose;
    private final Quaternionf ghostTurn = new Quaternionf();
    /**
     * One-element holder through which episode hands back the cycle number it used, besides its
     * return value; pet reads it right after the call to seed petHash.
     */
    private final int[] episode = new int[1];
    /**
     * Set through petState and kept in 0 to 1; aloft raises and beats the pet wings and pulls tail
     * segments from 2 on, tuck folds the wings.
     */
    private float petAloft, petTuck;
    private final boolean pet;
    /**
     * Numeric parameters per bone from its "path" array. A bone without one shares its parent's
     * array (the same array object), and a root without one keeps null, so roles that index it
     * (ORBIT, HOVER, PUMPKIN, ROCKET) need a path on the bone or an ancestor.
     */
    private final float[][] paths;
    /**
     * Named pose states, one rotation per bone. move and ghostMove fetch names such as "fold",
     * "walk", "open", "tight" and "fly"; get returns null for a missing name.
     */
    private final Map<String, Quaternionf[]> states = new HashMap<>();
    /**
     * start is an offset table: vertex i owns influence slots start[i] up to start[i + 1], and
     * bones, weights and three locals floats are stored per slot. faces holds four vertex indices
     * per face; flags and parts hold one entry per face.
     */
    private final int[] start, bones, faces, flags, parts;
    /**
     * uvs holds eight floats per face (u, v for each corner). flow, flame, flicker and bulb are
     * per-vertex values filled by perPoint, and along is a per-bone position on the spine chain.
     */
    private final float[] weights, locals, uvs, flow, flame, flicker, bulb, along;
    /**
     * The state named by "bind". swirl starts every bone from it, and the constructor poses it to
     * build the rest space of the vertices.
     */
    private Quaternionf[] bind;
    /**
     * Texture V range that colour maps onto the skin gradient; without "skinV" it is 0 to 0.5.
     */
    private final float skinFrom, skinTo;
    /**
     * Per vertex: the part of the last face that touches it, the OR of CORE and LIGHT bits of
     * every face that touches it, and the ARGB tint that drawAura computes for the current pass.
     */
    private final int[] pointParts, pointPasses, tints;
    /**
     * Scratch vector shared by skin, drawSparks and drawSolid; its contents do not survive from
     * one of these calls to the next.
     */
    private final Vector3f at = new Vector3f();
    private final boolean aura;
    /**
     * solid is true when any face has the SOLID bit; evenGlow comes from "glow": "even" and
     * changes glowing normals and back-face normals.
     */
    private final boolean solid, evenGlow;
    /**
     * Per bone, set only for PUMPKIN bones by drawSolid; faces whose first corner follows such a
     * bone are skipped while it is close to the viewer.
     */
    private final boolean[] near;
    private final int[] colours;
    /**
     * Brightness mode chosen from "glimmer": "lantern", "slow" or anything else for STEADY.
     */
    private final int glimmer;
    /**
     * Vertex indices read by snowPoint and three texture rectangles (four floats each) for
     * "flake", "flake2" and "grain"; both are empty without a "snow" block.
     */
    private final int[] snow;
    private final float[][] snowPictures;
    private final boolean sits;
    /**
     * Extra light level in 0 to 15 that draw merges into the incoming light; 0 keeps the incoming
     * light as is.
     */
    private final int ownLight;
    private static final int STEADY = 0, SLOW = 1, LANTERN = 2;
    /**
     * Sprite kinds from "sprites": a texture rectangle, how many of that kind orbit, their size
     * divided by 16 and whether they spin.
     */
    private final float[][] spriteUvs;
    private final int[] spriteCounts;
    private final float[] spriteSizes;
    private final boolean[] spriteSpins;
    /**
     * Per-vertex edge factor for the aura light pass, 0 when the surface faces the viewer and near
     * 1 when seen edge-on.
     */
    private final float[] facing;
    /**
     * Forward lean at full stride in radians (from degrees clamped to 0 to 45) and how much of
     * that lean rises and falls with the step (0 to 0.5).
     */
    private final float strideLean, strideBob;
    private float stride;
    /**
     * Warps the wing beat phase in move (0 to 0.8); 0 keeps an even beat.
     */
    private final float beatShape;
    /**
     * Distance, 0 to 8, that overWings(true) moves PUSH bones along local z in pose.
     */
    private final float overWings;
    private float push;
    private final boolean bursts;
    /**
     * Brightness and time into the bloom cycle for each BURST bone, written by bursts. boneSince
     * of -1 tells the pop sparks that the model is still.
     */
    private final float[] boneShine, boneSince;
    /**
     * The bone of the first influence of each face's first corner, so a face takes the bloom
     * brightness of that one bone.
     */
    private final int[] faceBone;
    /**
     * Overall bloom size, set in move from 0.52 to 1 as stride or flight grows.
     */
    private float burstSize = 1;
    /**
     * True for non-aura models that have CORE or LIGHT faces; those faces are then drawn through
     * drawAura with only flamePoints skinned, and draw skips them.
     */
    private final boolean flames;
    private float flare, uprightPitch;
    /**
     * Twelve numbers per spark emitter: rate, life, speed, spread, gravity, size, colour slot,
     * direction x, y, z, forks and ember (the last two as 1 or 0).
     */
    private final float[][] sparkSpecs;
    private final int[] sparkPoints, sparkKinds;
    private boolean jumps;
    /**
     * Ascending, duplicate-free indices of every vertex used by a CORE or LIGHT face.
     */
    private final int[] flamePoints;
    /**
     * Texture position used by the covering firework frame; -1 when the model has no "white"
     * entry.
     */
    private final float whiteU, whiteV;
    /**
     * Scratch positions for head and tail of streaks; starLight moves launch in place.
     */
    private final Vector3f launch = new Vector3f(), was = new Vector3f();
    /**
     * Number of ROCKET bones; 0 turns off the rocket work in swirl and drawFireworks.
     */
    private final int rockets;
    /**
     * Results of rocket and flightAt for the bone being handled, read right after the call; they
     * are overwritten for each rocket.
     */
    private float rocketRise, rocketOutX, rocketOutZ, rocketScale;
    private float rocketBurst;
    private int rocketRound;
    /**
     * One entry per facing pair: the point to place, its centre and the two neighbours that define
     * the line, plus sideways distance and lift toward the viewer.
     */
    private final int[] turnPoint, turnCentre, turnFrom, turnTo;
    private final float[] turnAcross, turnLift;
    /**
     * Each centre appears once in turnCentres; centreFrom and centreTo, indexed by vertex, keep
     * the neighbours of the first pair that named that centre.
     */
    private final int[] turnCentres, centreFrom, centreTo;
    /**
     * Per rider set: the route of vertex indices, how many lights share it and their timing, size,
     * comet tail length and whether they fly as comets.
     */
    private final int[][] riderWays;
    private final int[] riderCounts;
    private final float[] riderSpeeds, riderRounds, riderFlights, riderStarts, riderSizes, riderTails;
    private final boolean[] riderComets;
    /**
     * Four values returned by rise(); the first is clamped to 0 to 16 and the last is a boolean
     * stored as 1 or 0.
     */
    private final float[] rise;
    /**
     * across holds per-vertex values from JSON used to fade stream parts; seen starts at 1 and
     * takes view-angle factors from turnToEye.
     */
    private final float[] across, seen;
    /**
     * Working data for turnToEye, allocated only when facing pairs exist: the unit sideways
     * direction per centre, its next smoothing value, the view-angle factor and the allowed
     * spread.
     */
    private final float[] acrossWay, acrossNext, acrossSeen, acrossRoom;
    /**
     * Viewer position in model space, filled by eyeOf for turnToEye, drawRiders and facingFrame.
     */
    private final Vector3f toward = new Vector3f();
    /**
     * Amount, 0 to 0.5, by which swell lets the sideways width of facing points breathe.
     */
    private final float breathe;
    /**
     * World matrix of each bone from the last pose; vertices, sparks and rocket nozzles are placed
     * through these.
     */
    private final Matrix4f[] world;
    /**
     * Scratch inverse of the pose matrix; eye receives the model-space point that the pose matrix
     * maps to the origin.
     */
    private final Matrix4f undo = new Matrix4f();
    private final Vector3f eye = new Vector3f();
    /**
     * Skinned positions (model units divided by 16), vertex normals and unnormalised face normals;
     * each draw method refills them as needed.
     */
    private final float[] points, normals, faceNormals;
    private final Quaternionf turn = new Quaternionf(), above = new Quaternionf();
    /**
     * View frame for the star being drawn: direction to the viewer (n), horizontal right (rx, rz)
     * and up, set by facingFrame.
     */
    private float nx, ny, nz, rx, rz, ux, uy, uz;
    /**
     * Flight inputs stored by fly and read by move; flight at 0 or less keeps move on the ground
     * path.
     */
    private float flight, phase, strength, sweep, glide;
    /**
     * Per-bone rotations: ground is the mixed base state, air the flying target, lift and tailLift
     * turn a bone in its parent's world frame, and worldTurn is the accumulated rotation up to
     * each bone.
     */
    private final Quaternionf[] ground, air, lift, tailLift, worldTurn;
    /**
     * Highest TAIL index found, which sets the length of each half of the angles array in tail.
     */
    private final int tailJoints;
    /**
     * Inputs of the last swirl call; placedTime starts as NaN, and NaN equals nothing, so the
     * first swirl always runs.
     */
    private float placedTime = Float.NaN, placedLag, placedAmount;
    private float placedAppear, placedGround;
    /**
     * Whether points hold the current pose for drawSolid and drawAura; move and each swirl that
     * changes anything clear it.
     */
    private boolean placed;

    /**
     * Parses the model in an order that later steps depend on: bones and states, then the rest
     * pose, then vertices stored relative to that pose, then faces and the optional effect tables.
     * A required key that is missing or of the wrong shape makes the constructor throw.
     */
    private CosmeticMesh(JsonObject json) {
        JsonArray bones = json.getAsJsonArray("bones");
        int count = bones.size();
        this.parents = new int[count];
        this.offsets = new Vector3f[count];
        this.roles = new int[count];
        this.sides = new float[count];
        this.extra = new Quaternionf[count];
        this.scales = new float[count * 3];
        Arrays.fill(this.scales, 1);
        this.tailIndex = new int[count];
        this.ghostIndex = new int[count];
        this.paths = new float[count][];
        // Bones must come after their parents in the array: the shared path below and pose both
        // read the parent's entry, which must already be filled in the same pass.
        for (int i = 0; i < count; i++) {
            JsonObject bone = bones.get(i).getAsJsonObject();
            this.parents[i] = bone.get("parent").getAsInt();
            JsonArray way = bone.getAsJsonArray("path");
            if (way != null) {
                this.paths[i] = new float[way.size()];
                for (int step = 0; step < way.size(); step++) this.paths[i][step] = way.get(step).getAsFloat();
            } else if (this.parents[i] >= 0) {
                this.paths[i] = this.paths[this.parents[i]];
            }
            this.offsets[i] = vector(bone.getAsJsonArray("offset"));
            String name = bone.get("name").getAsString();
            // The first matching test wins, which matters where names overlap: "spine2" meets the
            // "spine" test before "spin" and becomes SPINE. Tests using equals need the exact
            // name, so "head" is HEAD but "head2" matches none of the checks and gets 0.
            this.roles[i] = name.startsWith("humerus") ? 1 : name.startsWith("forearm") ? 2
                    : name.startsWith("finger") ? 3
                    : name.equals("root") ? ROOT : name.equals("ring") ? RING
                    : name.equals("head") ? HEAD : name.startsWith("spine") ? SPINE
                    : name.startsWith("pendant") ? PENDANT
                    : name.startsWith("ear") ? EAR
                    : name.startsWith("band") ? BAND
                    : name.equals("sway") ? SWAY
                    : name.startsWith("orbit") ? ORBIT
                    : name.startsWith("hover") ? HOVER
                    : name.startsWith("lantern") ? PUMPKIN
                    : name.startsWith("gift") ? GIFT
                    : name.startsWith("spin") ? SPIN
                    : name.startsWith("burst") ? BURST
                    : name.startsWith("rocket") ? ROCKET
                    : name.startsWith("lodern") ? UPRIGHT
                    : name.startsWith("abstand") ? PUSH
                    : name.startsWith("schritt") ? STRIDE
                    : name.equals("brust") ? BREATH
                    : name.equals("kopf") ? PET_HEAD
                    : name.startsWith("lid") ? LID
                    : name.startsWith("fluegel") ? PET_WING
                    : name.startsWith("schwinge") ? PET_HAND
                    : name.startsWith("schwanz") ? PET_TAIL
                    : name.equals("oberkoerper") ? LEAN
                    : name.startsWith("schal") ? SCARF
                    : name.equals("hand") ? GHOST_HAND
                    : name.startsWith("glied_") ? DIGIT
                    : name.startsWith("schweif") ? TAIL
                    : 0;
            if (this.roles[i] == SCARF) {
                // Scarf numbers count from 1, so "schal3" gets index 2, which ghostMove multiplies
                // by 3 to find its three lift angles.
                this.ghostIndex[i] = Integer.parseInt(name.substring("schal".length()))
                        - 1;
            } else if (this.roles[i] == DIGIT) {
                // Finger slot from the two characters after "glied_": the position of the letter
                // in the lookup string times two, plus 0 or 1 for the digits 1 or 2. For
                // "glied_m2" that is 2 * 2 + 1 = 5. A letter outside the string gives a negative
                // slot, which ghostMove skips.
                this.ghostIndex[i] = "dzmrk".indexOf(name.charAt(6)) * 2
                        + (name.charAt(7) - '1');
            }
            if (this.roles[i] == PET_TAIL || this.roles[i] == TAIL) {
                String index = name.substring(this.roles[i] == TAIL ? "schweif".length()
                        : "schwanz".length());
                // An empty suffix counts as joint 1, so "schweif" and "schweif1" both map to index
                // 1; "schweif3" maps to 3.
                this.tailIndex[i] = index.isEmpty() ? 1 : Integer.parseInt(index);
            }
            this.sides[i] = name.endsWith("_r") ? -1 : 1;
            this.extra[i] = new Quaternionf();
        }
        // Each state must list one quaternion per bone in x, y, z, w order and in bone order;
        // extra entries are ignored.
        for (Map.Entry<String, JsonElement> entry : json
                .getAsJsonObject("states").entrySet()) {
            JsonArray array = entry.getValue().getAsJsonArray();
            Quaternionf[] pose = new Quaternionf[count];
            for (int i = 0; i < count; i++) {
                JsonArray q = array.get(i).getAsJsonArray();
                pose[i] = new Quaternionf(q.get(0).getAsFloat(), q.get(1).getAsFloat(),
                        q.get(2).getAsFloat(), q.get(3).getAsFloat());
            }
            this.states.put(entry.getKey(), pose);
        }
        this.world = new Matrix4f[count];
        this.ground = new Quaternionf[count];
        this.air = new Quaternionf[count];
        this.lift = new Quaternionf[count];
        this.tailLift = new Quaternionf[count];
        this.worldTurn = new Quaternionf[count];
        int tailTip = 0;
        for (int i = 0; i < count; i++) {
            this.world[i] = new Matrix4f();
            this.ground[i] = new Quaternionf();
            this.air[i] = new Quaternionf();
            this.lift[i] = new Quaternionf();
            this.tailLift[i] = new Quaternionf();
            this.worldTurn[i] = new Quaternionf();
            // The largest TAIL number becomes tailJoints; with bones "schweif1" to "schweif4" it
            // is 4.
            if (this.roles[i] == TAIL) tailTip = Math.max(tailTip, this.tailIndex[i]);
        }
        this.tailJoints = tailTip;
        // The "bind" value must name an existing state; place is called with it right away.
        Quaternionf[] resting = this.states.get(json.get("bind").getAsString());
        this.bind = resting;
        this.aura = json.has("kind") && json.get("kind").getAsString().equals("aura");
        this.along = new float[count];
        // SPINE bones get evenly spaced positions from 0 to 1 in array order: three spines get 0,
        // 0.5 and 1, and a single spine gets 0. swirl uses these values to stagger the spine
        // waves.
        int chain = 0;
        for (int i = 0; i < count; i++) if (this.roles[i] == SPINE) chain++;
        int link = 0;
        for (int i = 0; i < count; i++)
            if (this.roles[i] == SPINE)
                this.along[i] = chain > 1 ? (float) link++ / (chain - 1) : 0;
        // Poses the rest state with no extras, so world now holds each bone's rest matrix;
        // inverting them gives the transforms that move model-space vertices into each bone's
        // local space.
        place(resting, resting, 0, null);
        Matrix4f[] rest = new Matrix4f[count];
        for (int i = 0; i < count; i++) rest[i] = new Matrix4f(this.world[i]).invertAffine();

        JsonArray vertices = json.getAsJsonArray("vertices");
        int vertexCount = vertices.size();
        this.start = new int[vertexCount + 1];
        int total = 0;
        for (int i = 0; i < vertexCount; i++) {
            this.start[i] = total;
            // A vertex array is x, y, z followed by (bone, weight) pairs, so seven entries give (7
            // - 3) / 2 = 2 influences.
            total += (vertices.get(i).getAsJsonArray().size() - 3) / 2;
        }
        // The closing entry lets every vertex, including the last, read its end as start[i + 1].
        this.start[vertexCount] = total;
        this.bones = new int[total];
        this.weights = new float[total];
        this.locals = new float[total * 3];
        Vector3f local = new Vector3f();
        for (int i = 0; i < vertexCount; i++) {
            JsonArray vertex = vertices.get(i).getAsJsonArray();
            for (int t = this.start[i]; t < this.start[i + 1]; t++) {
                int pair = 3 + (t - this.start[i]) * 2;
                this.bones[t] = vertex.get(pair).getAsInt();
                this.weights[t] = vertex.get(pair + 1).getAsFloat();
                // Stores the rest position in the space of this influence's bone; skin later maps
                // it back through the bone's current world matrix, so a bone in its rest state
                // leaves the point where the file put it.
                rest[this.bones[t]].transformPosition(vertex.get(0).getAsFloat(),
                        vertex.get(1).getAsFloat(), vertex.get(2).getAsFloat(), local);
                this.locals[t * 3] = local.x;
                this.locals[t * 3 + 1] = local.y;
                this.locals[t * 3 + 2] = local.z;
            }
        }
        // A face lists four vertex indices, eight texture coordinates, the flag bits and an
        // optional part. A triangle is stored as a quad whose fourth index repeats the first;
        // normals and the aura light pass check for that repeat.
        JsonArray faces = json.getAsJsonArray("faces");
        this.faces = new int[faces.size() * 4];
        this.uvs = new float[faces.size() * 8];
        this.flags = new int[faces.size()];
        this.parts = new int[faces.size()];
        JsonArray skinV = json.getAsJsonArray("skinV");
        this.skinFrom = skinV == null ? 0 : skinV.get(0).getAsFloat();
        this.skinTo = skinV == null ? 0.5F : skinV.get(1).getAsFloat();
        for (int i = 0; i < faces.size(); i++) {
            JsonArray face = faces.get(i).getAsJsonArray();
            for (int t = 0; t < 4; t++) this.faces[i * 4 + t] = face.get(t).getAsInt();
            for (int t = 0; t < 8; t++) this.uvs[i * 8 + t] = face.get(4 + t).getAsFloat();
            this.flags[i] = face.get(12).getAsInt();
            this.parts[i] = face.size() > 13 ? face.get(13).getAsInt() : -1;
        }
        this.points = new float[vertexCount * 3];
        this.normals = new float[vertexCount * 3];
        this.faceNormals = new float[faces.size() * 3];
        this.flow = new float[vertexCount];
        this.facing = new float[vertexCount];
        this.tints = new int[vertexCount];
        this.pointParts = new int[vertexCount];
        this.pointPasses = new int[vertexCount];
        boolean onePass = false;
        // pointParts keeps the part of the last face touching a vertex, while pointPasses collects
        // the CORE and LIGHT bits of all of them, so a vertex shared by a core face and a light
        // face is tinted in both passes.
        for (int i = 0; i < this.flags.length; i++) {
            for (int t = 0; t < 4; t++) {
                this.pointParts[this.faces[i * 4 + t]] = this.parts[i];
                this.pointPasses[this.faces[i * 4 + t]] |= this.flags[i]
                        & (CORE | LIGHT);
            }
            onePass |= (this.flags[i] & SOLID) != 0;
        }
        this.solid = onePass;
        this.near = new boolean[count];
        this.flame = new float[vertexCount];
        this.flicker = new float[vertexCount];
        this.bulb = new float[vertexCount];
        // -1 marks flow, flame and bulb as unset for vertices the file does not cover; auraColour
        // reads a negative flow as 1. Flicker defaults to 0.
        perPoint(json, "flow", this.flow, -1);
        perPoint(json, "flame", this.flame, -1);
        perPoint(json, "flicker", this.flicker, 0);
        perPoint(json, "bulb", this.bulb, -1);
        JsonArray colours = json.getAsJsonArray("colours");
        if (colours == null) {
            this.colours = null;
        } else {
            this.colours = new int[colours.size()];
            for (int i = 0; i < colours.size(); i++)
                this.colours[i] = Integer.parseInt(colours.get(i).getAsString().substring(1),
                        16);
        }
        this.sits = json.has("sits") && json.get("sits").getAsBoolean();
        boolean petted = false;
        // A model is a pet when any bone has a role from BREATH through LEAN.
        for (int role : this.roles) petted |= role >= BREATH && role <= LEAN;
        this.pet = petted;
        JsonObject hand = json.getAsJsonObject("ghost");
        boolean held = false;
        for (int role : this.roles) held |= role == SCARF;
        this.ghostly = held;
        this.restCurl = new float[10];
        this.restSpread = new float[5];
        this.aims = new Quaternionf[GhostMotion.Aim.values().length];
        if (hand != null) {
            JsonArray curl = hand.getAsJsonArray("curl");
            JsonArray spread = hand.getAsJsonArray("spread");
            // Reads at most five fingers; "spread" must have an entry for each finger read from
            // "curl". Without a "ghost" block the rest values stay 0.
            for (int i = 0; i < 5 && i < curl.size(); i++) {
                JsonArray pair = curl.get(i).getAsJsonArray();
                this.restCurl[i * 2] = pair.get(0).getAsFloat();
                this.restCurl[i * 2 + 1] = pair.get(1).getAsFloat();
                this.restSpread[i] = spread.get(i).getAsFloat();
            }
            JsonObject aims = hand.getAsJsonObject("aims");
            // Aims whose key is null are never loaded, and keys missing from "aims" leave their
            // entry null.
            for (GhostMotion.Aim aim : GhostMotion.Aim.values())
                if (aim.key() != null && aims.has(aim.key())) {
                    JsonArray quat = aims.getAsJsonArray(aim.key());
                    this.aims[aim.ordinal()] = new Quaternionf(quat.get(0).getAsFloat(),
                            quat.get(1).getAsFloat(), quat.get(2).getAsFloat(),
                            quat.get(3).getAsFloat());
                }
        }
        // Optional tuning values are clamped to the ranges the motion code expects; missing keys
        // give 0, which turns that effect off.
        this.overWings = Math.max(0,
                Math.min(8.0F, number(json, "overWings", 0)));
        this.strideLean = (float) Math.toRadians(
                Math.max(0, Math.min(45.0F, number(json, "strideLean", 0))));
        this.strideBob = Math.max(0, Math.min(0.5F, number(json, "strideBob", 0)));
        this.evenGlow = json.has("glow") && json.get("glow").getAsString().equals("even");
        this.ownLight = json.has("ownLight")
                ? Math.max(0, Math.min(15, json.get("ownLight").getAsInt())) : 0;
        JsonObject snow = json.getAsJsonObject("snow");
        if (snow == null) {
            this.snow = new int[0];
            this.snowPictures = new float[0][];
        } else {
            JsonArray list = snow.getAsJsonArray("points");
            this.snow = new int[list.size()];
            for (int i = 0; i < this.snow.length; i++) this.snow[i] = list.get(i).getAsInt();
            // When "snow" is present all three pictures must be given with four numbers each.
            String[] names = { "flake", "flake2", "grain" };
            this.snowPictures = new float[names.length][];
            for (int i = 0; i < names.length; i++) {
                JsonArray picture = snow.getAsJsonArray(names[i]);
                this.snowPictures[i] = new float[] { picture.get(0).getAsFloat(),
                        picture.get(1).getAsFloat(), picture.get(2).getAsFloat(),
                        picture.get(3).getAsFloat() };
            }
        }
        String shine = json.has("glimmer") ? json.get("glimmer").getAsString() : "";
        this.glimmer = shine.equals("lantern") ? LANTERN : shine.equals("slow") ? SLOW
                : STEADY;
        JsonArray sprites = json.getAsJsonArray("sprites");
        int kinds = sprites == null ? 0 : sprites.size();
        this.spriteUvs = new float[kinds][];
        this.spriteCounts = new int[kinds];
        this.spriteSizes = new float[kinds];
        this.spriteSpins = new boolean[kinds];
        for (int i = 0; i < kinds; i++) {
            JsonObject sprite = sprites.get(i).getAsJsonObject();
            JsonArray uv = sprite.getAsJsonArray("uv");
            this.spriteUvs[i] = new float[] { uv.get(0).getAsFloat(), uv.get(1).getAsFloat(),
                    uv.get(2).getAsFloat(), uv.get(3).getAsFloat() };
            this.spriteCounts[i] = sprite.get("count").getAsInt();
            // Sprite size is given in sixteenths, matching points, which skin divides by 16.
            this.spriteSizes[i] = sprite.get("size").getAsFloat() / 16;
            this.spriteSpins[i] = sprite.has("spin") && sprite.get("spin").getAsBoolean();
        }
        boolean popping = false;
        int rising = 0;
        for (int i = 0; i < count; i++) {
            popping |= this.roles[i] == BURST;
            rising += this.roles[i] == ROCKET ? 1 : 0;
        }
        this.bursts = popping;
        this.rockets = rising;
        boolean tongue = false;
        // Aura models never set flames, even when they use CORE and LIGHT faces; for them drawAura
        // skins every point.
        if (!this.aura) for (int flag : this.flags) tongue |= (flag & (CORE | LIGHT)) != 0;
        this.flames = tongue;
        BitSet shown = new BitSet(vertexCount);
        if (tongue)
            for (int i = 0; i < this.flags.length; i++)
                if ((this.flags[i] & (CORE | LIGHT)) != 0)
                    for (int t = 0; t < 4; t++) shown.set(this.faces[i * 4 + t]);
        // The BitSet stream yields each index once and in ascending order, however many faces
        // share a vertex.
        this.flamePoints = shown.stream().toArray();
        this.beatShape = Math.max(0,
                Math.min(0.8F, json.has("beat") ? json.get("beat").getAsFloat() : 0));
        this.boneShine = new float[count];
        this.boneSince = new float[count];
        Arrays.fill(this.boneShine, 1);
        Arrays.fill(this.boneSince, -1);
        this.faceBone = new int[this.flags.length];
        for (int i = 0; i < this.flags.length; i++)
            this.faceBone[i] = this.bones[this.start[this.faces[i * 4]]];
        JsonArray spot = json.getAsJsonArray("white");
        this.whiteU = spot == null ? -1 : spot.get(0).getAsFloat();
        this.whiteV = spot == null ? -1 : spot.get(1).getAsFloat();
        JsonArray emitters = json.getAsJsonArray("sparks");
        int spawning = emitters == null ? 0 : emitters.size();
        this.sparkPoints = new int[spawning];
        this.sparkKinds = new int[spawning];
        this.sparkSpecs = new float[spawning][];
        for (int i = 0; i < spawning; i++) {
            JsonObject spark = emitters.get(i).getAsJsonObject();
            // The emitter point is clamped to a valid vertex index, so 500 in a model with 300
            // vertices becomes 299.
            this.sparkPoints[i] = Math.min(vertexCount - 1,
                    Math.max(0, spark.get("point").getAsInt()));
            String kind = spark.has("kind") ? spark.get("kind").getAsString() : "always";
            this.sparkKinds[i] = kind.equals("pop") ? SPARKS_POP
                    : kind.equals("jump") ? SPARKS_JUMP : SPARKS_ALWAYS;
            this.jumps |= this.sparkKinds[i] == SPARKS_JUMP;
            JsonArray dir = spark.getAsJsonArray("dir");
            // Unset values fall back to the defaults shown; without "dir" sparks leave along (0,
            // -1, 0) in the bone's frame.
            this.sparkSpecs[i] = new float[] { number(spark, "rate", 16),
                    number(spark, "life", 0.4F), number(spark, "speed", 1.5F),
                    number(spark, "spread", 1), number(spark, "gravity", 3),
                    number(spark, "size", 0.6F), number(spark, "colour", -1),
                    dir == null ? 0 : dir.get(0).getAsFloat(),
                    dir == null ? -1 : dir.get(1).getAsFloat(),
                    dir == null ? 0 : dir.get(2).getAsFloat(),
                    spark.has("forks") && spark.get("forks").getAsBoolean() ? 1 : 0f,
                    spark.has("ember") && spark.get("ember").getAsBoolean() ? 1 : 0f };
        }
        JsonArray turns = json.getAsJsonArray("facing");
        int pairs = turns == null ? 0 : turns.size();
        this.turnPoint = new int[pairs];
        this.turnCentre = new int[pairs];
        this.turnFrom = new int[pairs];
        this.turnTo = new int[pairs];
        this.turnAcross = new float[pairs];
        this.turnLift = new float[pairs];
        for (int i = 0; i < pairs; i++) {
            JsonArray pair = turns.get(i).getAsJsonArray();
            // Indices are clamped into the vertex range like the spark points; the optional sixth
            // value is divided by 16 to match point units.
            this.turnPoint[i] = within(pair.get(0).getAsInt(), vertexCount);
            this.turnCentre[i] = within(pair.get(1).getAsInt(), vertexCount);
            this.turnFrom[i] = within(pair.get(2).getAsInt(), vertexCount);
            this.turnTo[i] = within(pair.get(3).getAsInt(), vertexCount);
            this.turnAcross[i] = pair.get(4).getAsFloat();
            this.turnLift[i] = pair.size() > 5 ? pair.get(5).getAsFloat() / 16 : 0;
        }
        this.breathe = Math.max(0,
                Math.min(0.5F, number(json, "breathe", 0)));
        this.across = new float[vertexCount];
        perPoint(json, "across", this.across, 0);
        this.seen = new float[vertexCount];
        Arrays.fill(this.seen, 1);
        // Zero-length arrays when there are no facing pairs, since turnToEye only runs when pairs
        // exist.
        this.acrossWay = new float[pairs > 0 ? vertexCount * 3 : 0];
        this.acrossNext = new float[pairs > 0 ? vertexCount * 3 : 0];
        this.acrossSeen = new float[pairs > 0 ? vertexCount : 0];
        this.acrossRoom = new float[pairs > 0 ? vertexCount : 0];
        this.centreFrom = new int[pairs > 0 ? vertexCount : 0];
        this.centreTo = new int[pairs > 0 ? vertexCount : 0];
        BitSet spines = new BitSet(vertexCount);
        int[] list = new int[pairs];
        int count2 = 0;
        for (int i = 0; i < pairs; i++) {
            int centre = this.turnCentre[i];
            // Only the first pair naming a centre sets its neighbours; later pairs with the same
            // centre reuse them and only place their own point.
            if (!spines.get(centre)) {
                spines.set(centre);
                list[count2++] = centre;
                this.centreFrom[centre] = this.turnFrom[i];
                this.centreTo[centre] = this.turnTo[i];
            }
        }
        this.turnCentres = Arrays.copyOf(list, count2);
        JsonArray sets = json.getAsJsonArray("riders");
        int ridden = sets == null ? 0 : sets.size();
        this.riderWays = new int[ridden][];
        this.riderCounts = new int[ridden];
        this.riderSpeeds = new float[ridden];
        this.riderRounds = new float[ridden];
        this.riderFlights = new float[ridden];
        this.riderStarts = new float[ridden];
        this.riderSizes = new float[ridden];
        this.riderTails = new float[ridden];
        this.riderComets = new boolean[ridden];
        for (int i = 0; i < ridden; i++) {
            JsonObject way = sets.get(i).getAsJsonObject();
            JsonArray path = way.getAsJsonArray("way");
            this.riderWays[i] = new int[path.size()];
            for (int t = 0; t < path.size(); t++)
                this.riderWays[i][t] = within(path.get(t).getAsInt(), vertexCount);
            // The light count is rounded and kept in 0 to 8; round and flight have lower bounds so
            // the modulo and division in drawRiders never see zero.
            this.riderCounts[i] = Math.max(0,
                    Math.min(8, Math.round(number(way, "count", 1))));
            this.riderSpeeds[i] = number(way, "speed", 0.05F);
            this.riderRounds[i] = Math.max(0.5F,
                    number(way, "round", 8));
            this.riderFlights[i] = Math.max(0.1F,
                    number(way, "flight", 1));
            this.riderStarts[i] = number(way, "start", 0);
            this.riderSizes[i] = number(way, "size", 1) / 16;
            this.riderTails[i] = number(way, "tail", 0.3F);
            this.riderComets[i] = way.has("kind") && way.get("kind").getAsString().equals("comet");
        }
        JsonArray lift = json.getAsJsonArray("rise");
        // Without "rise" the defaults are used; with it, the first value is clamped to 0 to 16 and
        // the fourth is true only if present and true.
        this.rise = lift == null ? new float[] { 10, 23, -7, 0 }
                : new float[] {
                        Math.max(0, Math.min(16.0F, lift.get(0).getAsFloat())),
                        lift.get(1).getAsFloat(), lift.get(2).getAsFloat(),
                        lift.size() > 3 && lift.get(3).getAsBoolean() ? 1 : 0f };
    }

    private static int within(int value, int size) {
        // Clamps an index into 0 to size - 1: within(-3, 10) is 0 and within(12, 10) is 9.
        return Math.max(0, Math.min(size - 1, value));
    }

    float[] rise() {
        // Returns the stored array itself, so changes by a caller persist in this mesh.
        return this.rise;
    }

    private static float number(JsonObject json, String key, float fallback) {
        // Returns the fallback only when the key is missing; a present key must hold a number.
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    int sparkCount() {
        return this.sparkPoints.length;
    }

    boolean jumps() {
        return this.jumps;
    }

    int rockets() {
        return this.rockets;
    }

    boolean flames() {
        return this.flames;
    }

    int tailJoints() {
        return this.tailJoints;
    }

    /**
     * The angles array holds tailJoints sway angles followed by as many dip angles. With 4 joints,
     * "schweif2" reads sway from angles[1] and dip from angles[5]. A null or short array, or an
     * index outside the joints, resets that bone to no turn, and non-finite angles count as 0.
     */
    void tail(float[] angles) {
        int joints = this.tailJoints;
        for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != TAIL) continue;
            int index = this.tailIndex[i] - 1;
            if (angles == null || index < 0 || index >= joints
                    || angles.length < 2 * joints) {
                this.tailLift[i].identity();
            } else {
                float sway = angles[index], dip = angles[joints + index];
                this.tailLift[i].identity()
                        .rotateZ(Float.isFinite(sway) ? sway : 0)
                        .rotateX(Float.isFinite(dip) ? dip : 0);
            }
        }
    }

    void overWings(boolean redirect) {
        // Chooses the configured push distance or none; pose only moves PUSH bones by a non-zero
        // push.
        this.push = redirect ? this.overWings : 0;
    }

    void stride(float fraction) {
        // Non-finite input gives 0; other values pass through method_15363 with bounds 0 and 1
        // before move uses them as the stride lean weight.
        this.stride = Float.isFinite(fraction) ? class_3532.method_15363(fraction, 0, 1) : 0;
    }

    void upright(float angle) {
        // Non-finite input gives 0; other values go through method_15363 with bounds of plus and
        // minus π/2. UPRIGHT bones turn by the negative of the stored value, and LEAN bones bend
        // from it.
        this.uprightPitch = Float.isFinite(angle)
                ? class_3532.method_15363(angle, -1.5707964F, 1.5707964F) : 0;
    }

    void flare(float percent) {
        // Kept in 0 to 1; auraColour adds a quarter of it to the cut-off of flame tongues, so
        // flare 1 lengthens them by 0.25 of the flame range.
        this.flare = Math.max(0, Math.min(1.0F, percent));
    }

    int[] colours() {
        return this.colours;
    }

    float shine(float tick) {
        // STEADY returns 1. SLOW and LANTERN add method_15374 terms of tick at different rates to
        // bases of 0.88 and 0.86, with weights of 0.12 and 0.07 + 0.05 + 0.03.
        return switch (this.glimmer) {
            case SLOW -> 0.88F + 0.12F * class_3532.method_15374(tick * 0.07F);
            case LANTERN -> 0.86F + 0.07F * class_3532.method_15374(tick * 0.043F)
                    + 0.05F * class_3532.method_15374(tick * 0.111F + 1.3F)
                    + 0.03F * class_3532.method_15374(tick * 0.27F + 0.4F);
            default -> 1;
        };
    }

    boolean sits() {
        return this.sits;
    }

    int snowPoints() {
        return this.snow.length;
    }

    void snowPoint(int index, Vector3f out) {
        // Reads from points, so it gives the position of the last skinning call, not a fresh one.
        int at = this.snow[index] * 3;
        out.set(this.points[at], this.points[at + 1], this.points[at + 2]);
    }

    float[] snowPicture(int index) {
        return this.snowPictures[index];
    }

    private static void perPoint(JsonObject json, String key, float[] into,
            float fallback) {
        // Fills with the fallback first, so vertices beyond the JSON list keep it; entries past
        // the vertex count are ignored.
        Arrays.fill(into, fallback);
        JsonArray list = json.getAsJsonArray(key);
        if (list != null)
            for (int i = 0; i < Math.min(into.length, list.size()); i++)
                into[i] = list.get(i).getAsFloat();
    }

    static CosmeticMesh read(String path) throws IOException {
        // Resolved through Class.getResourceAsStream, and the stream is closed by
        // try-with-resources even when parsing fails; a missing resource becomes an IOException
        // instead of a null stream.
        try (InputStream stream = CosmeticMesh.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("fehlt: " + path);
            return new CosmeticMesh(JsonParser
                    .parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        }
    }

    int bones() {
        return this.parents.length;
    }

    int faceCount() {
        return this.flags.length;
    }

    boolean aura() {
        return this.aura;
    }

    int quads() {
        int count = 0;
        // Double-sided faces count twice because draw emits them a second time in reverse; three
        // faces with one double-sided face give 4.
        for (int flag : this.flags) count += (flag & BOTH_SIDES) != 0 ? 2 : 1;
        return count;
    }

    boolean has(String state) {
        return this.states.containsKey(state);
    }

    void place(Quaternionf[] from, Quaternionf[] to, float t, Quaternionf[] extras) {
        // Mixes each bone between the two states by t into ground and poses without lift; t = 0
        // gives from unchanged, as the constructor uses for the rest pose.
        for (int i = 0; i < this.parents.length; i++)
            from[i].slerp(to[i], t, this.ground[i]);
        pose(this.ground, extras, false);
    }

    /**
     * Setzt die Weltlagen der Knochen vom Stamm nach aussen zusammen. Heben und
     * Schweif drehen um die Weltlage des Elternknochens.
     */
    private void pose(Quaternionf[] base, Quaternionf[] extras, boolean swing) {
        // Runs in array order, so each bone reads worldTurn and world of a parent already built in
        // this pass.
        for (int i = 0; i < this.parents.length; i++) {
            this.turn.set(base[i]);
            // The extra rotation is applied after the state rotation, so it turns about the bone's
            // own axes.
            if (extras != null && extras[i] != null) this.turn.mul(extras[i]);
            int parent = this.parents[i];
            if (parent < 0) this.above.identity();
            else this.above.set(this.worldTurn[parent]);
            Quaternionf reach = this.roles[i] == TAIL ? this.tailLift[i]
                    : swing ? this.lift[i] : null;
            if (reach != null) {
                // Turns the bone by reach about its parent's world axes: the rotation becomes
                // conjugate(above) · reach · above · turn, and for the unit rotations used here
                // the conjugate is the inverse. The second conjugate restores above for the world
                // rotation below.
                this.turn.premul(this.above).premul(reach);
                this.turn.premul(this.above.conjugate());
                this.above.conjugate();
            }
            this.above.mul(this.turn, this.worldTurn[i]);
            Matrix4f placed = this.world[i];
            if (parent < 0) placed.identity();
            else placed.set(this.world[parent]);
            placed.translate(this.offsets[i]);
            // The push moves along the bone's offset frame before its rotation, so the PUSH bone
            // and everything below it shift together.
            if (this.roles[i] == PUSH && this.push != 0) placed.translate(0, 0, this.push);
            placed.rotate(this.turn);
            // Scales from pet are applied only on calls with extras, so swirl, which passes null,
            // keeps breathing and lids at their last scale out of the matrices.
            if (extras != null && (this.roles[i] == BREATH || this.roles[i] == LID))
                placed.scale(this.scales[i * 3], this.scales[i * 3 + 1],
                        this.scales[i * 3 + 2]);
        }
    }

    /**
     * Bewegungen des Haustiers: Atmen, Kopfdrehen, Blinzeln, Fluegelschlag, Schwanz
     * und Aufrichten.
     */
    private void pet(int bone, Quaternionf target, float ticks, float curl, float elapsed, float amount) {
        float side = this.sides[bone];
        // Shared breathing wave over BREATH_TIME seconds; the wing motion below adds a small share
        // of it.
        float breathing = class_3532.method_15374(
                2.0F * (float) Math.PI * ticks / BREATH_TIME);
        switch (this.roles[bone]) {
            case BREATH -> {
                // Scaling grows with amount, so amount 0 holds the chest at scale 1.
                float boost = amount * (0.5F + 0.5F * breathing);
                setScale(bone, 1 + 0.045F * boost, 1 + 0.03F * boost, 1 + 0.045F * boost);
            }
            case PET_HEAD -> {
                // An episode every 8 seconds, shifted by up to 3 seconds and lasting 2.6. The lean
                // eases in over the first 0.5 seconds and out between 2 and 2.6, so a press of 1
                // gives lean 1.
                float press = this.episode(ticks, 8, 3, 2.6F, 3);
                float lean = press < 0 ? 0 : smooth(press / 0.5F)
                        * (1 - smooth((press - 2) / 0.6F));
                int turn = this.episode[0];
                // Each episode draws its own direction from petHash with fixed salts, so the head
                // turns by up to ±0.38 and tips by up to ±0.2, differently each time, while
                // staying the same within one episode.
                float turning = (petHash(turn, 4) * 2 - 1) * 0.38F;
                float tipping = (petHash(turn, 5) * 2 - 1) * 0.2F;
                float nodding = 0.04F + 0.07F * petHash(turn, 6);
                target.rotateY(amount * turning * lean).rotateX(amount * (nodding * lean
                        + 0.012F * class_3532.method_15374(
                        2.0F * (float) Math.PI * ticks / BREATH_TIME - 0.6F)
                        + 0.05F * elapsed
                        * class_3532.method_15374(2.0F * curl))).rotateZ(
                        amount * tipping * lean);
            }
            case LID -> {
                float open = 0;
                if (amount > 0) {
                    // Blinks in 2-second windows every 5 seconds. About a quarter of episodes
                    // (hash above 0.75) add a second blink 0.32 seconds later, and max keeps the
                    // larger of the two curves.
                    float press = this.episode(ticks, 5, 2, 0.6F, 1);
                    open = blink(press);
                    if (press >= 0 && petHash(this.episode[0], 2) > 0.75F)
                        open = Math.max(open, blink(press - 0.32F));
                }
                // The y scale follows the blink value and never reaches 0, so it stays at 0.001
                // outside blinks.
                setScale(bone, 1, Math.max(0.001F, open), 1);
            }
            case PET_WING, PET_HAND -> {
                boolean hand = this.roles[bone] == PET_HAND;
                // Wing shows every 13 seconds for 2.3. The hand bone runs the beat 0.08 seconds
                // behind the arm, so the outer segment trails.
                float press = this.episode(ticks, 13, 4, 2.3F, 7);
                float wing = press < 0 ? 0 : smooth(press / 0.45F)
                        * (1 - smooth((press - 1.65F) / 0.65F));
                float stroke = wingBeat(press - (hand ? 0.08F : 0));
                float reel = this.petTuck;
                // Tuck folds the shown wing away, but aloft keeps it raised at least to the aloft
                // value, and aloft adds a steady beat of its own.
                float higher = Math.max(wing * (1 - reel), this.petAloft);
                float beat = stroke * (1 - reel) + this.petAloft * 0.8F
                        * class_3532.method_15374(
                        2.0F * (float) Math.PI * ticks / 1.6F - (hand ? 0.5F : 0));
                target.rotateZ(-side * amount * (hand
                        ? 0.22F * higher + 0.14F * beat - 0.12F * reel
                        : 0.34F * higher + 0.2F * beat + 0.02F * breathing
                                - 0.14F * reel
                        + 0.03F * elapsed
                        * class_3532.method_15374(2.0F * curl + 0.5F)));
                if (!hand) target.rotateY(side * amount * (0.28F * higher - 0.3F * reel));
            }
            case PET_TAIL -> {
                int segment = this.tailIndex[bone];
                // Each segment lags the previous one by 0.7 in phase, so the swing travels down
                // the tail. Segment 1 adds a slow second swing, and segments from 2 on bend by
                // -0.3 times aloft.
                target.rotateY(amount * ((0.09F + 0.05F * elapsed)
                        * class_3532.method_15374(
                        2.0F * (float) Math.PI * ticks / TAIL_TIME - segment * 0.7F)
                        + (segment == 1
                        ? 0.05F * class_3532.method_15374(
                        2.0F * (float) Math.PI * ticks / 11 + 1) : 0)
                        + (segment >= 2 ? -0.3F * this.petAloft : 0)));
            }
            case LEAN -> {
                float rise = this.uprightPitch;
                // Bends forward when upright is above 0.2 and back when it is below -0.25. Upright
                // 0.6 gives (0.6 - 0.2) · 0.85 = 0.34 with a cap of 0.65, and -0.5 gives (-0.5 +
                // 0.25) · 0.5 = -0.125 with a floor of -0.15.
                target.rotateX(-(rise > 0
                        ? Math.min(0.65F, Math.max(0, rise - 0.2F) * 0.85F)
                        : Math.max(-0.15F, Math.min(0, rise + 0.25F) * 0.5F)));
            }
        }
    }

    boolean ghostly() {
        return this.ghostly;
    }

    float[] restCurl() {
        return this.restCurl;
    }

    float[] restSpread() {
        return this.restSpread;
    }

    void ghost(GhostMotion.Pose pose) {
        // Stored for the next move; null makes ghostMove use the plain open state with no extra
        // rotations.
        this.ghostPose = pose;
    }

    /**
     * Geist-Hand: mischt offen, gefaltet und fliegend nach der Pose und legt Schal,
     * Handhaltung und Finger darauf.
     */
    private void ghostMove() {
        GhostMotion.Pose pose = this.ghostPose;
        // The "open" state must exist; "fold" and "fly" fall back to it.
        Quaternionf[] palm = this.states.get("open");
        Quaternionf[] curl = this.states.getOrDefault("fold", palm);
        Quaternionf[] roll = this.states.getOrDefault("fly", palm);
        float crouch = pose == null ? 0 : pose.sneak;
        float furl = pose == null ? 0 : pose.fly;
        for (int i = 0; i < this.parents.length; i++) {
            // Mixes open toward fold by sneak, then that result toward fly by the fly amount,
            // using turn as the intermediate.
            palm[i].slerp(curl[i], crouch, this.turn);
            this.turn.slerp(roll[i], furl, this.ground[i]);
            Quaternionf carve = this.extra[i].identity();
            this.lift[i].identity();
            if (pose != null) switch (this.roles[i]) {
                case SCARF -> {
                    int hang = this.ghostIndex[i] * 3;
                    // Reads three lift angles per scarf bone and skips bones whose slot falls
                    // outside the pose array.
                    if (hang >= 0 && hang + 2 < pose.lift.length)
                        this.lift[i].rotateX(pose.lift[hang])
                                .rotateY(pose.lift[hang + 1])
                                .rotateZ(pose.lift[hang + 2]);
                }
                case DIGIT -> {
                    int grip = this.ghostIndex[i];
                    if (grip >= 0 && grip < pose.curl.length) {
                        // Only even slots (the first joint of each finger) take spread, as a z
                        // turn; both joints take curl about x. Both are measured from the rest
                        // values, so a rest pose adds nothing.
                        if (grip % 2 == 0)
                            carve.rotateZ(-(pose.spread[grip / 2]
                                    - this.restSpread[grip / 2]));
                        carve.rotateX(pose.curl[grip] - this.restCurl[grip]);
                    }
                }
                case GHOST_HAND -> {
                    Quaternionf fixed = this.aims[pose.posture.ordinal()];
                    // The posture aim is blended in first and the pointing aim second, each by its
                    // weight capped at 1, and the wrist angles are applied last on top of both.
                    if (fixed != null && pose.postureWeight > 0)
                        carve.slerp(fixed, Math.min(1, pose.postureWeight));
                    Quaternionf aim = this.aims[pose.aim.ordinal()];
                    if (aim != null && pose.aimWeight > 0) {
                        // Slerp writes to ghostTurn and the result is copied back, so carve is not
                        // both source and target of the call.
                        carve.slerp(aim, Math.min(1, pose.aimWeight), this.ghostTurn);
                        carve.set(this.ghostTurn);
                    }
                    carve.rotateX(pose.wrist[0]).rotateY(pose.wrist[1])
                            .rotateZ(pose.wrist[2]);
                }
                default -> {}
            }
        }
        // Posed with swing on, so the scarf lifts turn about the parent's world axes like the wing
        // lifts in move.
        pose(this.ground, this.extra, true);
    }

    boolean pet() {
        return this.pet;
    }

    void petState(float aloft, float tuck) {
        // Clamped to 0 to 1 because pet scales the wing and tail motions directly by these values.
        this.petAloft = Math.max(0, Math.min(1.0F, aloft));
        this.petTuck = Math.max(0, Math.min(1.0F, tuck));
    }

    private void setScale(int bone, float sx, float sy, float sz) {
        this.scales[bone * 3] = sx;
        this.scales[bone * 3 + 1] = sy;
        this.scales[bone * 3 + 2] = sz;
    }

    private float episode(float ticks, float every, float offset, float length, int salt) {
        // cycle is the method_15375 value of ticks / every, and into is the time since that cycle
        // began, less a per-cycle delay of petHash times offset. Outside 0 to length the method
        // returns -1 as "no episode", which callers treat as rest.
        int cycle = class_3532.method_15375(ticks / every);
        float into = ticks - cycle * every - petHash(cycle, salt) * offset;
        this.episode[0] = cycle;
        return into >= 0 && into < length ? into : -1;
    }

    private static float blink(float x) {
        if (x < 0) return 0;
        // Opens over 0.07 seconds, holds until 0.12 and closes by 0.22; at 0.17 it returns 0.5.
        if (x < 0.07F) return x / 0.07F;
        if (x < 0.12F) return 1;
        if (x < 0.22F) return 1 - (x - 0.12F) / 0.1F;
        return 0;
    }

    private static float wingBeat(float x) {
        // Zero outside 0.45 to 1.45 seconds into the episode, so the beat starts after the wing
        // begins to show. The amplitude factor falls from 1 to 0.65 over that second.
        if (x < 0.45F || x >= 1.45F) return 0;
        x -= 0.45F;
        return class_3532.method_15374(
                (float) Math.PI * 2 * x * 2) * (1 - 0.35F * x);
    }

    private static float petHash(int episode, int salt) {
        // Mixes episode and salt with multiplies and xor-shifts, keeps the top 24 bits of the
        // result and divides by 2^24, giving a value in 0 up to just below 1 that is the same for
        // equal inputs.
        int x = episode * 668_265_261 ^ salt * 374_761_393;
        x = (x ^ x >>> 15) * 739_982_445;
        x = (x ^ x >>> 12) * 695_872_825;
        return ((x ^ x >>> 15) >>> 8) / (float) 0x1000000;
    }

    void move(float stride, float tick, float distance, float rhythm, float amount) {
        // Every move changes the pose, so the next drawSolid or drawAura must skin again.
        this.placed = false;
        if (this.ghostly) {
            ghostMove();
            return;
        }
        // Blooms shrink to 0.52 at rest and reach full size as stride or flight reaches 1.
        this.burstSize = 0.52F + 0.48F * smooth(Math.max(this.flight, Math.min(1, stride)));
        float grounded = 1 - this.flight;
        float settle = tick * 0.055F, gallop = distance * 0.3331F;
        // Ground motions fade out as flight rises: with flight 0.75 only a quarter of the arm sway
        // remains.
        float won = amount * rhythm * grounded;
        float shaken = amount * grounded;
        for (int i = 0; i < this.roles.length; i++) {
            float side = this.sides[i];
            Quaternionf target = this.extra[i].identity();
            switch (this.roles[i]) {
                // Roles 1 to 3 sway with growing phase lags (0.8 and 1.6 for the slow swing, 0.6
                // and 1.2 for the stride swing), so the motion runs outward along the limb.
                case 1 -> target.rotateY(side * (shaken * 0.03F
                        * class_3532.method_15374(settle)
                        + won * 0.06F * class_3532.method_15374(gallop)));
                case 2 -> target.rotateY(side * (shaken * 0.04F
                        * class_3532.method_15374(settle - 0.8F)
                        + won * 0.07F
                        * class_3532.method_15374(gallop - 0.6F)));
                case 3 -> target.rotateY(side * (shaken * 0.03F
                        * class_3532.method_15374(settle - 1.6F)
                        + won * 0.04F
                        * class_3532.method_15374(gallop - 1.2F)));
                // Turns without bound as tick grows, with the direction set by the side sign.
                case SPIN -> target.rotateZ(this.sides[i] * amount * tick * 0.0045F);
                case UPRIGHT -> target.rotateX(-this.uprightPitch);
                case STRIDE -> {
                    // Lean is strongest at the extremes of the step wave and drops by strideBob in
                    // between, so strideBob 0.5 gives half the lean at the midpoint.
                    float ease = class_3532.method_15362(distance * 0.6662F);
                    target.rotateX(Math.min(1.0F, amount) * this.strideLean * this.stride
                            * (1 - this.strideBob + this.strideBob * ease * ease));
                }
                // The bone index enters each phase, so pendants next to each other swing out of
                // step.
                case PENDANT -> target.rotateX(
                        shaken * 0.1F * class_3532.method_15374(settle * 1.7F + i * 1.3F)
                                + amount * rhythm * 0.28F
                                * class_3532.method_15374(gallop * 2 + i * 0.7F))
                        .rotateZ(shaken * 0.07F * class_3532.method_15374(settle * 1.3F + i * 2.1F));
                case EAR -> {
                    // Each ear gets its own twitch period of 5 to 8 seconds from the fractional
                    // part of i · 0.618: for i = 3 that is 0.854, giving 7.56. The twitch lasts
                    // the first 0.3 seconds of each period.
                    float span = 5 + 3 * (i * 0.618F % 1);
                    float t = (tick / 20 + i * 2.3F) % span;
                    target.rotateZ(side * amount * 0.35F * (t < 0.3F
                            ? class_3532.method_15374(t / 0.3F * (float) Math.PI) : 0))
                            .rotateX(amount * rhythm * 0.08F
                                    * class_3532.method_15374(gallop * 2 + i));
                }
                case BREATH, PET_HEAD, LID, PET_WING, PET_HAND, PET_TAIL, LEAN ->
                        pet(i, target, tick / 20F, gallop, rhythm, amount);
                default -> {}
            }
        }
        Quaternionf[] low, high;
        float mix;
        // Stride picks a pair of states: stride at or below 0 mixes fold toward tight, reaching
        // tight at -0.7; up to 0.5 fold toward walk; above that walk toward open. Stride 0.75
        // gives walk and open at mix 0.5, and -0.35 gives fold and tight at 0.5. The named states
        // must exist in the file.
        if (stride <= 0) {
            low = this.states.get("fold");
            high = this.states.get("tight");
            mix = Math.min(1, -stride / 0.7F);
        } else if (stride <= 0.5F) {
            low = this.states.get("fold");
            high = this.states.get("walk");
            mix = stride / 0.5F;
        } else {
            low = this.states.get("walk");
            high = this.states.get("open");
            mix = (stride - 0.5F) / 0.5F;
        }
        for (int i = 0; i < this.parents.length; i++) low[i].slerp(high[i], mix, this.ground[i]);
        // On the ground the lift rotations from the last flight are not used, since pose runs
        // without swing.
        if (this.flight <= 0) {
            pose(this.ground, this.extra, false);
            bursts(tick, amount);
            return;
        }
        // beatShape pushes the phase forward and back within each beat, so the wing spends more
        // time in one half of the stroke.
        float phase = this.phase + this.beatShape * class_3532.method_15374(this.phase - 0.4F);
        float wingOpen = this.strength * 0.35F
                * Math.max(0.0F, -class_3532.method_15362(phase - 0.3F));
        Quaternionf[] flap = this.states.getOrDefault("fly", this.states.get("open"));
        Quaternionf[] rest = this.states.get("walk");
        for (int i = 0; i < this.parents.length; i++) {
            // Bones with role 2 or above mix the flying state toward walk by wingOpen; role 1
            // bones keep the flying state.
            flap[i].slerp(rest[i], this.roles[i] >= 2 ? wingOpen : 0, this.air[i]);
            // Mixed into turn and copied back, so ground[i] is not both source and destination of
            // the slerp.
            this.ground[i].slerp(this.air[i], this.flight, this.turn);
            this.ground[i].set(this.turn);
            float up, wave;
            switch (this.roles[i]) {
                case 1 -> {
                    up = this.strength * 0.15F * class_3532.method_15374(phase) - this.glide * 0.05F;
                    wave = -this.sweep * 0.25F;
                }
                case 2 -> {
                    up = this.strength * 0.5F * class_3532.method_15374(phase - 0.4F) - this.glide * 0.12F;
                    wave = this.strength * 0.28F * class_3532.method_15374(phase - 0.4F);
                }
                case 3 -> {
                    up = this.strength * 0.2F * class_3532.method_15374(phase - 0.9F);
                    wave = 0;
                }
                default -> {
                    up = 0;
                    wave = 0;
                }
            }
            // Lift uses the side sign so both wings rise together, and it scales with flight so it
            // grows in as the model takes off.
            float out = this.sides[i] * this.flight;
            this.lift[i].identity().rotateZ(out * up).rotateY(out * wave);
        }
        pose(this.ground, this.extra, true);
        bursts(tick, amount);
    }

    /**
     * Laesst die Bluetenknochen nach ihrer Zeitlinie auf- und zugehen; ohne Bewegung
     * stehen sie bei Zeitpunkt 2.
     */
    private void bursts(float tick, float amount) {
        if (!this.bursts) return;
        float t = tick / 20F;
        for (int i = 0; i < this.parents.length; i++) {
            if (this.roles[i] != BURST) continue;
            float[] way = this.paths[i];
            // Without a path a bloom cycles every 6 seconds with no offset. The double modulo
            // keeps the time positive for negative input: -1 with period 6 gives 5.
            float period = way == null ? 6 : way[0];
            float moment = amount <= 0 ? 2
                    : ((t + (way == null ? 0 : way[1])) % period + period) % period;
            float blossom = burstLength(moment, period);
            float shine = burstLight(moment, period);
            // Amount blends from the resting size and brightness (1 and 0.86) toward the cycle
            // values, so at amount 0.5 a size of 0.42 becomes 0.71.
            float expand = 1 + (blossom - 1) * Math.min(1, amount);
            float lit = 0.86F + (shine - 0.86F) * Math.min(1, amount);
            // Scaled after pose has built every matrix, so children already composed from this
            // matrix keep the unscaled one; only points weighted to this bone change size.
            this.world[i].scale(Math.max(0.02F, expand * this.burstSize));
            this.boneShine[i] = lit;
            this.boneSince[i] = amount <= 0 ? -1 : moment;
        }
    }

    /** Groesse einer Bluete zum Zeitpunkt {@code moment} innerhalb der Periode. */
    static float burstLength(float moment, float period) {
        // The last 1.6 seconds of every period close the bloom. With period 6 the size starts at
        // 0.42, peaks at 1.08 at 0.22, settles to 1 by 0.62, holds until 4.4 and is back at 0.42
        // at 6, so the cycle joins up.
        float hold = period - 1.6F;
        if (moment < 0.22F) {
            float t = moment / 0.22F;
            return 0.42F + 0.66F * (1 - (1 - t) * (1 - t) * (1 - t));
        }
        if (moment < 0.62F) return 1.08F - 0.08F * smooth((moment - 0.22F) / 0.4F);
        if (moment < hold) return 1;
        return 1 - 0.58F * smooth((moment - hold) / 1.6F);
    }

    /** Helligkeit einer Bluete zum Zeitpunkt {@code moment} innerhalb der Periode. */
    static float burstLight(float moment, float period) {
        float hold = period - 1.6F;
        // Starts at 1, dims to 0.86 over the first half second, holds, and drops to 0.6 over the
        // closing 1.6 seconds.
        if (moment < 0.5F) return 1.0F - 0.14F * smooth(moment / 0.5F);
        if (moment < hold) return 0.86F;
        return 0.86F - 0.26F * smooth((moment - hold) / 1.6F);
    }

    void fly(float flight, float phase, float strength, float sweep, float glide) {
        // Values are kept as given and read by the next move; only flight at or below 0 skips the
        // flying path there.
        this.flight = flight;
        this.phase = phase;
        this.strength = strength;
        this.sweep = sweep;
        this.glide = glide;
    }

    void draw(class_4587.class_4665 pose, class_4588 consumer, int light, int[] spec) {
        draw(pose, consumer, light, spec, 1);
    }

    void draw(class_4587.class_4665 pose, class_4588 consumer, int light, int[] spec, float shine) {
        // Skins every point on every call; the placed flag is not read here.
        this.normals(this.skin().length / 3);
        // With ownLight the light value is rebuilt through class_765, with one of its two
        // components raised to at least ownLight; without it the passed light is used unchanged.
        int local = this.ownLight > 0
                ? class_765.method_23687(Math.max(class_765.method_24186(light), this.ownLight),
                class_765.method_24187(light)) : light;
        for (int i = 0; i < this.flags.length; i++) {
            // Flame models draw these faces in drawAura, so they are skipped here to avoid
            // emitting them twice.
            if (this.flames && (this.flags[i] & (CORE | LIGHT)) != 0) continue;
            boolean full = (this.flags[i] & GLOWS) != 0;
            int reach = full ? 15728880 : local;
            // On bloom models each face is further dimmed by the brightness of its bone.
            float lit = this.bursts ? shine * this.boneShine[this.faceBone[i]] : shine;
            for (int t = 0; t < 4; t++)
                vertex(consumer, pose, i, t, reach, 1, shade(i, t, spec, full, lit));
            if ((this.flags[i] & BOTH_SIDES) != 0) {
                // The back copy runs the corners in reverse with flipped normals, except for
                // glowing faces under evenGlow, which keep their normals pointing down.
                float back = full && this.evenGlow ? 1 : -1;
                for (int t = 3; t >= 0; t--)
                    vertex(consumer, pose, i, t, reach, back,
                            shade(i, t, spec, full, lit));
            }
        }
    }

    /**
     * Funken an einzelnen Punkten des Koerpers; die Richtung wird mit dem Knochen des
     * Punkts gedreht.
     */
    void drawSparks(class_4587.class_4665 pose, class_4588 consumer, float tick,
                    int[] palette, float speed, float shine, boolean small) {
        // Sparks are placed at points, so the points must have been skinned for this pose first.
        if (this.sparkPoints.length == 0 || shine <= 0)
            return;
        Sparks.frame(pose, small, 1);
        for (int i = 0; i < this.sparkPoints.length; i++) {
            float[] spec = this.sparkSpecs[i];
            int vertex = this.sparkPoints[i], at = vertex * 3;
            int bone = this.bones[this.start[vertex]];
            // The emitter direction is turned by the bone of the point's first influence, using
            // direction only; a near-zero result falls back to straight down before normalising.
            this.world[bone].transformDirection(spec[7], spec[8], spec[9], this.at);
            if (this.at.lengthSquared() < 0.0000000001F)
                this.at.set(0, -1, 0);
            this.at.normalize();
            // A colour slot outside the palette, including the default -1, gives the fallback
            // colour.
            int slot = Math.round(spec[6]);
            int colour = palette != null && slot >= 0 && slot < palette.length
                    ? palette[slot] : 0xFFE6A8;
            // Each emitter has its own fixed seed, so two emitters on one model do not repeat the
            // same pattern.
            int seed = 101 * (i + 1);
            switch (this.sparkKinds[i]) {
                // Pop emitters follow the bloom time of their bone; boneSince is -1 when the model
                // is still.
                case SPARKS_POP -> Sparks.puff(consumer, pose, this.points[at],
                        this.points[at + 1], this.points[at + 2], this.at.x, this.at.y,
                        this.at.z, this.boneSince[bone], seed, Math.round(spec[0]),
                        spec[1], spec[2], spec[3], spec[4], spec[5], colour);
                case SPARKS_JUMP -> Sparks.spray(consumer, pose, this.points[at],
                        this.points[at + 1], this.points[at + 2], this.at.x, this.at.y,
                        this.at.z, tick, seed, spec[0], spec[1], spec[2], spec[3],
                        spec[4], spec[5], colour, speed * Math.min(1, shine), false);
                default -> Sparks.spray(consumer, pose, this.points[at],
                        this.points[at + 1], this.points[at + 2], this.at.x, this.at.y,
                        this.at.z, tick, seed, spec[0], spec[1], spec[2], spec[3],
                        spec[4], spec[5], colour, Math.min(1, shine), spec[10] > 0,
                        spec[11] > 0);
            }
        }
    }

    private int shade(int face, int corner, int[] spec, boolean glow, float shine) {
        int colour = colour(face, corner, spec);
        // Only glowing faces are dimmed, by mixing toward black: shine 0.5 turns 0xFF8040 into
        // 0x804020 with full alpha. A null palette gives -1, whose low 24 bits are white.
        return glow && shine < 1 ? 0xFF000000
                | mix(0x000000, colour & 0xFFFFFF, Math.max(0, shine)) : colour;
    }

    void swirl(float wave, float turn, float strength) {
        swirl(wave, turn, strength, 1);
    }

    void swirl(float wave, float turn, float strength, float petals) {
        swirl(wave, turn, strength, petals, 1);
    }

    /**
     * Bewegt die platzierten Knochen nach Zeit, Nachlauf und Staerke. Erscheinen und
     * Boden skalieren Kuerbisse, Geschenke und Raketen. Gleiche Werte wie zuletzt
     * aendern nichts.
     */
    void swirl(float wave, float turn, float strength, float petals, float rise) {
        // Identical inputs leave the pose and placed untouched, so repeated calls in one frame do
        // not rebuild the matrices.
        if (wave == this.placedTime && turn == this.placedLag
                && strength == this.placedAmount
                && petals == this.placedAppear && rise == this.placedGround)
            return;
        this.placedTime = wave;
        this.placedLag = turn;
        this.placedAmount = strength;
        this.placedAppear = petals;
        this.placedGround = rise;
        this.placed = false;
        for (int i = 0; i < this.parents.length; i++) {
            Quaternionf target = this.lift[i].identity();
            float t = this.along[i];
            switch (this.roles[i]) {
                // Root turns against the turn input; spine bones further along the chain (higher
                // along) get more of it and a wave with a later phase.
                case ROOT -> target.rotateY(-turn * 0.55F);
                case RING -> target.rotateY(strength * wave * 0.12F);
                case HEAD -> target.rotateY(
                        strength * 0.1F * class_3532.method_15374(wave * 0.5F))
                        .rotateX(strength * 0.06F * class_3532.method_15374(wave * 0.37F + 1));
                case SPINE -> target.rotateY(strength * 0.045F
                        * class_3532.method_15374(wave * 0.9F + t * 5) - turn * 0.07F * t)
                        .rotateX(strength * 0.012F * class_3532.method_15374(wave * 0.7F + t * 4));
                // Right-side bands add 2.2 radians to their turn, and both sides spin with wave in
                // opposite directions.
                case BAND -> target.rotateY(this.sides[i] * strength * wave
                        * 0.21F + (this.sides[i] > 0 ? 0 : 2.2F))
                        .rotateX(strength * 0.09F
                                * class_3532.method_15374(wave * 0.29F
                                + 1.7F * this.sides[i]));
                case SWAY -> target.rotateY(strength * 0.32F
                        * class_3532.method_15374(wave * 0.13F));
                // path[0] is the speed and path[1] the starting angle of the orbit.
                case ORBIT -> target.rotateY(this.paths[i][1]
                        + strength * wave * this.paths[i][0]);
                case HOVER -> {
                    float[] spec = this.paths[i];
                    // path[0] and path[1] set the orbit angle, path[2] and path[3] the tilt
                    // amplitude and its phase, and path[4] and path[5] a separate bob amplitude
                    // and rate.
                    float orbit = spec[1] + strength * wave * spec[0];
                    target.rotateX(spec[2] * class_3532.method_15362(orbit - spec[3])
                            + strength * spec[4]
                            * class_3532.method_15374(wave * spec[5] + spec[1]));
                }
                case PUMPKIN -> {
                    float[] spec = this.paths[i];
                    // path[6] is the rock amplitude and path[7] its rate; the x rock uses 0.6 of
                    // the amplitude at 0.71 of the rate.
                    target.rotateZ(strength * spec[6]
                            * class_3532.method_15374(wave * spec[7] + spec[1]))
                            .rotateX(strength * spec[6] * 0.6F
                                    * class_3532.method_15374(wave * spec[7] * 0.71F + 2 * spec[1]));
                }
                case GIFT -> target.rotateZ(strength * 0.035F
                        * class_3532.method_15374(wave * 1.3F + i * 2.1F))
                        .rotateX(strength * 0.025F
                                * class_3532.method_15374(wave * 0.9F + i * 1.3F));
                default -> {
                }
            }
            // Each bone starts from the bind state, so swirl motion is absolute for each call and
            // does not build on the previous frame.
            this.ground[i].set(this.bind[i]);
        }
        pose(this.ground, null, true);
        // Pumpkins shrink with petals alone and gifts with the smaller of petals and rise, both
        // through smooth with a floor of 0.001. As with blooms, only points on these bones are
        // scaled.
        if (petals < 1 || rise < 1) {
            float blossom = Math.max(0.001F, smooth(petals));
            float dress = Math.max(0.001F, smooth(Math.min(petals, rise)));
            for (int i = 0; i < this.parents.length; i++)
                if (this.roles[i] == PUMPKIN && petals < 1) this.world[i].scale(blossom);
                else if (this.roles[i] == GIFT) this.world[i].scale(dress);
        }
        if (this.rockets > 0) {
            // Rockets appear with the same growth as gifts, passed into rocket for the growing
            // phase.
            float grow = Math.max(0.001F, smooth(Math.min(petals, rise)));
            for (int i = 0; i < this.parents.length; i++)
                if (this.roles[i] == ROCKET) {
                    rocket(this.paths[i], wave, strength, grow);
                    // Moved along the flight offset and then scaled; the y offset is subtracted,
                    // which raises the rocket on the rendered model.
                    this.world[i].translate(this.rocketOutX, -this.rocketRise, this.rocketOutZ)
                            .scale(Math.max(0.001F, this.rocketScale));
                }
        }
    }

    /**
     * Lage der Rakete in ihrer Zeitlinie: Wachsen, Warten, Flug und danach die
     * Explosion. Ohne Bewegung steht sie in der Mitte der Wartezeit.
     */
    private void rocket(float[] path, float wave, float strength, float grow) {
        // path[0] is the period, path[1] a time offset, path[2] the launch moment and path[3] the
        // flight time. When still, a rocket rests at half the launch time, inside the waiting
        // phase.
        float period = path[0];
        float moment = strength <= 0 ? path[2] * 0.5F : wave + path[1];
        float at = (moment % period + period) % period;
        // The count of whole periods so far, used by drawFireworks to vary each burst.
        this.rocketRound = (int) Math.floor(moment / period);
        float launch = path[2], air = path[3];
        this.rocketRise = 0;
        this.rocketOutX = 0;
        this.rocketOutZ = 0;
        this.rocketBurst = -1;
        // With period 8, launch 3 and flight 1.5: at 0.25 the rocket grows, at 2 it waits at full
        // size, at 4 it is two thirds through its flight, and at 5 it is hidden with burst time
        // 0.5.
        if (at < 0.5F) this.rocketScale = smooth(at / 0.5F) * grow;
        else if (at < launch) this.rocketScale = grow;
        else if (at < launch + air) {
            flightAt(path, (at - launch) / air);
            this.rocketScale = 1;
        } else {
            flightAt(path, 1);
            this.rocketScale = 0;
            this.rocketBurst = at - launch - air;
        }
    }

    /**
     * @param t wie weit die Fahrt ist (0 Start, 1 Ende). Die Hoehe steigt schnell an,
     *          die Seitenversetzung waechst quadratisch.
     */
    private void flightAt(float[] path, float t) {
        float out = 1 - t;
        // Height is path[4] · (1 - (1 - t)²), so halfway up is already 0.75 of the height; the
        // sideways shift from path[5] and path[6] grows as t², reaching 0.25 at halfway.
        this.rocketRise = path[4] * (1 - out * out);
        float turn = t * t;
        this.rocketOutX = path[5] * turn;
        this.rocketOutZ = path[6] * turn;
    }

    void drawFireworks(class_4587.class_4665 pose, class_4588 consumer, float tick,
                       int[] spec, float shine, float ticks, boolean shows) {
        // The covering frame needs the white texture spot, so it is skipped when the model has
        // none.
        if (this.rockets == 0 || shine < 0.02F || shows && this.whiteU < 0)
            return;
        if (shows) Sparks.frameCovering(pose, shine, this.whiteU, this.whiteV);
        else Sparks.frame(pose, false, shine * (this.whiteU < 0 ? 1 : 0.55F));
        Vector3f sky = Sparks.down();
        // Palette slot 4 is the trail and glow colour when present; slot path[7] picks the burst
        // colour, falling back to the same colour.
        int glow = spec.length > 4 ? spec[4] : 0xFFD36E;
        for (int i = 0; i < this.parents.length; i++) {
            if (this.roles[i] != ROCKET) continue;
            float[] path = this.paths[i];
            // Called with tick as time and ticks as strength, so ticks at or below 0 freezes the
            // rocket as in swirl.
            rocket(path, tick, ticks, 1);
            int slot = Math.round(path[7]);
            int colour = slot >= 0 && slot < spec.length ? spec[slot] : glow;
            // Mixes the round number and bone index so each launch and each rocket gets different
            // burst angles.
            int round = this.rocketRound * 7 + i * 131;
            float period = path[0];
            float moment = ticks <= 0 ? 0 : tick + path[1];
            float at = (moment % period + period) % period;
            float launch = path[2], air = path[3];
            if (ticks > 0 && at >= launch && at < launch + air) {
                float rise = (at - launch) / air;
                nozzle(i, path, rise, this.launch);
                // The streak runs from where the rocket was 0.12 seconds ago to where it is now.
                nozzle(i, path, Math.max(0, rise - 0.12F / air), this.was);
                Sparks.streak(consumer, pose, this.was.x, this.was.y, this.was.z,
                        this.launch.x, this.launch.y, this.launch.z, 0.05F,
                        Sparks.mix(0xFFFFFF, glow, 0.35F), 0.95F);
                Sparks.glow(consumer, pose, this.launch.x, this.launch.y,
                        this.launch.z, 0.12F, glow, 0.5F);
                float scatter = 46;
                // Trail sparks are spawned 46 per second, and only the newest 21 are followed
                // ((int) 20.7 + 1), about 0.45 seconds' worth.
                int belt = (int) (scatter * 0.45F) + 1;
                long next = (long) Math.floor((at - launch) * scatter);
                tag:
                for (int trail = 0; trail < belt; trail++) {
                    long index = next - trail;
                    if (index < 0) break;
                    int index2 = (int) index + round * 977;
                    // Each spawn time is jittered within its slot by a hash; spawns not yet born
                    // or past the end of the flight are skipped.
                    float spawned = (index + Sparks.hash(index2, 3)) / scatter;
                    float age = at - launch - spawned;
                    if (age < 0 || spawned / air > 1) continue tag;
                    nozzle(i, path, spawned / air, this.was);
                    Sparks.one(consumer, pose, this.was.x, this.was.y, this.was.z,
                            sky.x, sky.y, sky.z, index2, 17, age, 0.42F, 0.55F,
                            0.8F, 2.5F, 0.55F, glow, false);
                }
            }
            float progress = this.rocketBurst;
            // Bursts last 1.9 seconds and only while moving; rocketBurst is -1 outside the burst
            // phase.
            if (ticks <= 0 || progress < 0 || progress > 1.9F) continue;
            nozzle(i, path, 1, this.launch);
            float x = this.launch.x, y = this.launch.y, z = this.launch.z;
            // A white flash grows from 0.12 to 0.34 of the burst size while it fades over the
            // first 0.25 seconds, and a coloured halo fades over 0.8.
            if (progress < 0.25F) {
                float flash = 1 - progress / 0.25F;
                Sparks.glow(consumer, pose, x, y, z,
                        (0.12F + 0.22F * (1 - flash)) * path[8] / 16, 0xFFFFFF,
                        0.75F * flash);
            }
            if (progress < 0.8F)
                Sparks.glow(consumer, pose, x, y, z, 0.8F * path[8] / 16, colour,
                        0.2F * (1 - progress / 0.8F));
            int rays = Math.round(path[9]);
            float span = path[8] / 16;
            float orbit = 6.2831855F * Sparks.hash(round, 41);
            float tilt = 0.6F * (Sparks.hash(round, 42) - 0.5F);
            float fade = 1 - smooth((progress - 1.05F) / 0.85F);
            for (int r = 0; r < rays; r++) {
                // across runs evenly from nearly 1 to nearly -1 and ring is the matching circle
                // radius; with theta stepping by a fixed angle, the rays spread over a sphere.
                // tilt then turns that sphere about the x axis.
                float across = 1 - 2 * (r + 0.5F) / rays;
                float ring = (float) Math.sqrt(Math.max(0, 1 - across * across));
                float theta = r * 2.3999631F + orbit;
                float a = class_3532.method_15362(theta) * ring;
                float b = class_3532.method_15374(theta) * ring;
                float c = across * class_3532.method_15362(tilt)
                        + b * class_3532.method_15374(tilt);
                float d = b * class_3532.method_15362(tilt)
                        - across * class_3532.method_15374(tilt);
                float chord = span * (0.85F + 0.3F * Sparks.hash(r, round));
                // Ray tips race out and settle at chord; tails follow 0.14 seconds later, so each
                // ray is a shrinking streak. Both fall along the down vector by 0.6 times the
                // square of their time.
                float tip = chord * (1 - (float) Math.exp(-progress / 0.2F));
                float then = Math.max(0, progress - 0.14F);
                float tail = chord * (1 - (float) Math.exp(-then / 0.2F));
                float ahead = 0.6F * progress * progress;
                float behind = 0.6F * then * then;
                // Rays start white and take the burst colour within 0.18 seconds.
                int fill = Sparks.mix(0xFFFFFF, colour, smooth(progress / 0.18F));
                float bright = fade;
                // After one second a hash, which changes 28 times per second, keeps some rays
                // bright and dims the rest to a quarter, giving a crackle; every third ray is also
                // mixed with white.
                if (progress > 1) {
                    boolean spark = Sparks.hash(r + round, (int) (progress * 28)) > 0.4F;
                    fill = Sparks.mix(fill, 0xFFFFFF, spark ? 0.6F : 0);
                    bright *= spark ? 1 : 0.25F;
                }
                if (r % 3 == 1) fill = Sparks.mix(fill, 0xFFFFFF, 0.3F);
                Sparks.streak(consumer, pose, x + a * tail + sky.x * behind,
                        y + c * tail + sky.y * behind, z + d * tail + sky.z * behind,
                        x + a * tip + sky.x * ahead, y + c * tip + sky.y * ahead,
                        z + d * tip + sky.z * ahead, 0.084375F * (1 - 0.35F * progress / 1.9F),
                        fill, bright);
                if (progress < 0.9F && r % 2 == 0)
                    Sparks.glow(consumer, pose, x + a * tip + sky.x * ahead,
                            y + c * tip + sky.y * ahead, z + d * tip + sky.z * ahead,
                            0.09F, colour, 0.35F * (1 - progress / 0.9F));
            }
        }
    }

    private void nozzle(int bone, float[] path, float t, Vector3f out) {
        flightAt(path, t);
        int parent = this.parents[bone];
        Vector3f offset = this.offsets[bone];
        // Built from the parent's matrix with the same displacement swirl adds to the rocket bone,
        // dropped further by path[10]; the bone needs a parent.
        this.world[parent].transformPosition(
                offset.x + this.rocketOutX, offset.y - this.rocketRise - path[10],
                offset.z + this.rocketOutZ, out);
        // Divides by 16 to match the units of points.
        out.div(16);
    }

    boolean solid() {
        return this.solid;
    }

    /**
     * Zeichnet die festen Flaechen. Kuerbisse, die zu nah an der Kamera stehen,
     * bleiben aus.
     */
    void drawSolid(class_4587.class_4665 pose, class_4588 consumer, int light,
                   float tick, float shine) {
        if (shine < 0.02F)
            return;
        // Skins and computes normals once per pose; later calls reuse them until move or a changed
        // swirl clears placed.
        if (!this.placed) {
            this.skin();
            this.normals(this.points.length / 3);
            this.placed = true;
        }
        // eye becomes the model-space point that the pose matrix maps to the origin.
        this.undo.set(pose.method_23761()).invert().transformPosition(0, 0, 0, this.eye);
        for (int i = 0; i < this.parents.length; i++) {
            if (this.roles[i] != PUMPKIN) continue;
            this.world[i].getTranslation(this.at);
            // A pumpkin counts as near when its origin is within 0.55 units of the eye (0.3025 is
            // 0.55 squared).
            this.near[i] = this.at.div(16).distanceSquared(this.eye) < 0.3025F;
        }
        for (int i = 0; i < this.flags.length; i++) {
            if ((this.flags[i] & SOLID) == 0) continue;
            int bone = this.bones[this.start[this.faces[i * 4]]];
            // near is only set for pumpkin bones; faces on other bones read whatever that bone
            // last held, false from the start.
            if (this.near[bone]) continue;
            boolean full = (this.flags[i] & GLOWS) != 0;
            int tint = -1;
            if (full) {
                // Each glowing bone runs its own time offset, so lanterns do not pulse in step;
                // non-glowing faces pass -1, all bits set.
                float brightness = shine(tick * 20 + 53 * bone);
                tint = 0xFF000000 | mix(0x000000, 0xFFFFFF, brightness);
            }
            for (int t = 0; t < 4; t++)
                vertex(consumer, pose, i, t, full ? 15728880 : light,
                        1, tint);
        }
    }

    /**
     * Zeichnet die Aura, entweder den Kerndurchgang oder den Lichtdurchgang. Im
     * Lichtdurchgang werden die Flaechen zur Kamera hin als Dreiecke ausgegeben.
     */
    void drawAura(class_4587.class_4665 pose, class_4588 consumer, boolean core,
                  int[] spec, float tick, float shine, float spin) {
        int corners = this.points.length / 3;
        if (!this.placed) {
            // Flame models skin only the flame points and need face normals only; other models
            // skin every point and build vertex normals.
            if (this.flames) {
                this.skin(this.flamePoints);
                this.flameNormals();
            } else {
                this.skin();
                this.normals(corners);
            }
            this.placed = true;
        }
        if (this.turnPoint.length > 0) this.turnToEye(pose, tick, core);
        if (!core) {
            this.undo.set(pose.method_23761()).invert().transformPosition(0, 0, 0, this.eye);
            for (int i = 0; i < corners; i++) {
                // Only body and head points need the edge factor: 1 - |normal · direction to eye|
                // / distance, so a surface facing the eye gets 0 and one seen edge-on gets 1.
                if (this.pointParts[i] != AURA_BODY && this.pointParts[i] != AURA_HEAD)
                    continue;
                float dx = this.eye.x - this.points[i * 3];
                float dy = this.eye.y - this.points[i * 3 + 1];
                float dz = this.eye.z - this.points[i * 3 + 2];
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float facing_ = this.normals[i * 3] * dx + this.normals[i * 3 + 1] * dy
                        + this.normals[i * 3 + 2] * dz;
                this.facing[i] = length > 0.000001F
                        ? 1 - Math.min(1, Math.abs(facing_) / length) : 0;
            }
        }
        float candle = 0.88F + 0.12F * class_3532.method_15374(2
                * (float) Math.PI * tick / 2.8F);
        int pass = core ? CORE : LIGHT;
        for (int i = 0; i < corners; i++)
            if ((this.pointPasses[i] & pass) != 0)
                this.tints[i] = auraColour(i, core, spec, tick, shine, spin, candle);
        for (int i = 0; i < this.flags.length; i++) {
            if ((this.flags[i] & pass) == 0)
                continue;
            if (core)
                for (int t = 0; t < 4; t++)
                    vertex(consumer, pose, i, t, 15728880, 1,
                            this.tints[this.faces[i * 4 + t]]);
            else {
                // A repeated first index marks a triangle, which needs only one triangle instead
                // of two.
                boolean once = this.faces[i * 4 + 3] == this.faces[i * 4];
                boolean front = true;
                // For double-sided faces the winding is picked by which side the eye is on, so the
                // emitted triangles always face the viewer; single-sided faces keep their stored
                // winding.
                if ((this.flags[i] & BOTH_SIDES) != 0) {
                    int at = this.faces[i * 4] * 3;
                    front = this.faceNormals[i * 3] * (this.eye.x - this.points[at])
                            + this.faceNormals[i * 3 + 1] * (this.eye.y - this.points[at + 1])
                            + this.faceNormals[i * 3 + 2] * (this.eye.z - this.points[at + 2]) >= 0;
                }
                if (front) {
                    triangle(consumer, pose, i, 0, 1, 2);
                    if (!once) triangle(consumer, pose, i, 0, 2, 3);
                } else {
                    triangle(consumer, pose, i, 2, 1, 0);
                    if (!once) triangle(consumer, pose, i, 3, 2, 0);
                }
            }
        }
    }

    /**
     * Umlaufende Bildchen, die in Zyklen an- und abschwellen und ausgeblendet werden,
     * wo sie nahe der Blickgeraden zum Koerper liegen.
     */
    void drawSprites(class_4587.class_4665 pose, class_4588 consumer, boolean cover,
                     float tick, float strength, float stir, int colour) {
        if (this.spriteUvs.length == 0 || strength < 0.01F)
            return;
        this.undo.set(pose.method_23761()).invert().transformPosition(0, 0, 0, this.eye);
        int n = 0;
        for (int kind = 0; kind < this.spriteUvs.length; kind++)
            for (int j = 0; j < this.spriteCounts[kind]; j++, n++) {
                // n counts sprites across all kinds, so each sprite has its own hashes. Each runs
                // in cycles of 7 to 12 ticks with its own start, and phase is the cycle count.
                float every = 7 + 5 * hash(n, 8);
                float clock = (tick + hash(n, 9) * every) / every;
                float phase = (float) Math.floor(clock);
                // Fade rises and falls within each cycle; the 0.8 power widens its peak.
                float fade = (float) Math.pow(
                        class_3532.method_15374((float) Math.PI * (clock - phase)),
                        0.8) * strength;
                float radius = (11 + 6.5F * hash(n, 1)) / 16;
                float rate = 0.12F + 0.2F * hash(n, 3);
                float sway = hash(n, 4) < 0.5 ? -1 : 1;
                // Each new cycle moves the sprite a further 2.4 radians round, so it shows up
                // somewhere new each time.
                float angle = 6.2831855F * hash(n, 5) + stir * tick * (rate * sway)
                        + phase * 2.4F;
                float a = class_3532.method_15374(angle) * radius;
                // Heights range from -7/16 to 20/16, with a small bob scaled by stir.
                float c = (-7 + 27 * hash(n, 2)) / 16 + stir * 1.2F / 16
                        * class_3532.method_15374(tick * (0.6F + 0.4F * hash(n, 6))
                        + 6.2831855F * hash(n, 7));
                float b = -class_3532.method_15362(angle) * radius;
                fade *= clear(a, c, b);
                // Without cover only the first kind is drawn, as a flat shape.
                if (fade < 0.02F || !cover && kind != 0) continue;
                float radius2 = this.spriteSizes[kind] * (0.85F + 0.3F * hash(n, 10));
                float dx = this.eye.x - a, dy = this.eye.y - c, dz = this.eye.z - b;
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (length < 0.0001F) continue;
                dx /= length;
                dy /= length;
                dz /= length;
                // Builds a frame facing the eye: the horizontal right axis (-dz, 0, dx) and the up
                // axis as the cross product of view and right; looking straight up or down falls
                // back to the x axis.
                float lx = -dz, ly = 0, lz = dx;
                float side = (float) Math.sqrt(lx * lx + lz * lz);
                if (side < 0.0001F) {
                    lx = 1;
                    lz = 0;
                } else {
                    lx /= side;
                    lz /= side;
                }
                float ux = dy * lz - dz * ly, uy = dz * lx - dx * lz, uz = dx * ly - dy * lx;
                // Spinning kinds turn at 0.6 per tick in a hashed direction from a hashed starting
                // angle.
                float turn = this.spriteSpins[kind]
                        ? tick * 0.6F * (hash(n, 11) < 0.5 ? -1 : 1)
                        + 6.2831855F * hash(n, 12) : 0;
                float cs = class_3532.method_15362(turn) * radius2,
                        sn = class_3532.method_15374(turn) * radius2;
                float ex = lx * cs + ux * sn, ey = uy * sn, ez = lz * cs + uz * sn;
                float fx = -lx * sn + ux * cs, fy = uy * cs, fz = -lz * sn + uz * cs;
                if (cover) {
                    // The fade becomes the alpha of white, leaving the colour to the texture.
                    int wash = Math.round(fade * 255) << 24 | 0xFFFFFF;
                    float[] uv = this.spriteUvs[kind];
                    sprite(consumer, pose, a - ex - fx, c - ey - fy, b - ez - fz, wash,
                            uv[0], uv[3], dx, dy, dz);
                    sprite(consumer, pose, a + ex - fx, c + ey - fy, b + ez - fz, wash,
                            uv[2], uv[3], dx, dy, dz);
                    sprite(consumer, pose, a + ex + fx, c + ey + fy, b + ez + fz, wash,
                            uv[2], uv[1], dx, dy, dz);
                    sprite(consumer, pose, a - ex + fx, c - ey + fy, b - ez + fz, wash,
                            uv[0], uv[1], dx, dy, dz);
                } else {
                    float half = 0.7F;
                    // Untextured shape at 0.55 of the fade, made of two triangles spanned by the
                    // frame axes.
                    int tint = Math.round(fade * 0.55F * 255) << 24 | colour & 0xFFFFFF;
                    consumer.method_56824(pose, a - fx * half, c - fy * half, b - fz * half)
                            .method_39415(tint);
                    consumer.method_56824(pose, a + ex * half, c + ey * half, b + ez * half)
                            .method_39415(tint);
                    consumer.method_56824(pose, a + fx * half, c + fy * half, b + fz * half)
                            .method_39415(tint);
                    consumer.method_56824(pose, a - fx * half, c - fy * half, b - fz * half)
                            .method_39415(tint);
                    consumer.method_56824(pose, a + fx * half, c + fy * half, b + fz * half)
                            .method_39415(tint);
                    consumer.method_56824(pose, a - ex * half, c - ey * half, b - ez * half)
                            .method_39415(tint);
                }
            }
    }

    /**
     * Legt die Querpunkte neben ihre Mittelpunkte, quer zur Blickrichtung. Die
     * Querrichtungen werden zweimal mit den Nachbarn geglaettet.
     */
    private void turnToEye(class_4587.class_4665 pose, float tick, boolean core) {
        // drift is the strength of the last swirl, capped at 1, so width breathing stops when the
        // model is still.
        this.eyeOf(pose, this.toward);
        float drift = Math.min(1.0F, this.placedAmount);
        float[] at = this.points;
        // Every centre gets a fresh sideways direction before smoothing. Centres are handled in
        // the order pairs first named them, so one whose predecessor comes earlier can match its
        // sign.
        for (int c : this.turnCentres) this.acrossAt(c);
        // Two smoothing passes: each blends the neighbours with twice the centre's own direction,
        // removes the part along the neighbour line and normalises. Results go to acrossNext and
        // are copied back after the pass, so every centre reads only values from before the pass.
        for (int pass = 0; pass < 2; pass++) {
            for (int c : this.turnCentres) {
                int at3 = c * 3;
                int on = this.centreFrom[c] * 3, through = this.centreTo[c] * 3;
                float bx = this.acrossWay[on] + 2 * this.acrossWay[at3] + this.acrossWay[through];
                float by = this.acrossWay[on + 1] + 2 * this.acrossWay[at3 + 1] + this.acrossWay[through + 1];
                float bz = this.acrossWay[on + 2] + 2 * this.acrossWay[at3 + 2] + this.acrossWay[through + 2];
                float sx = at[through] - at[on], sy = at[through + 1] - at[on + 1], sz = at[through + 2] - at[on + 2];
                float ss = sx * sx + sy * sy + sz * sz;
                if (ss > 0.000000000001F) {
                    float p = (bx * sx + by * sy + bz * sz) / ss;
                    bx -= sx * p;
                    by -= sy * p;
                    bz -= sz * p;
                }
                float reach = (float) Math.sqrt(bx * bx + by * by + bz * bz);
                if (reach > 0.000001F) {
                    this.acrossNext[at3] = bx / reach;
                    this.acrossNext[at3 + 1] = by / reach;
                    this.acrossNext[at3 + 2] = bz / reach;
                } else {
                    this.acrossNext[at3] = this.acrossWay[at3];
                    this.acrossNext[at3 + 1] = this.acrossWay[at3 + 1];
                    this.acrossNext[at3 + 2] = this.acrossWay[at3 + 2];
                }
            }
            for (int c : this.turnCentres) {
                int at3 = c * 3;
                this.acrossWay[at3] = this.acrossNext[at3];
                this.acrossWay[at3 + 1] = this.acrossNext[at3 + 1];
                this.acrossWay[at3 + 2] = this.acrossNext[at3 + 2];
            }
        }
        // The spread limits are computed from the smoothed directions, once for every centre.
        for (int c : this.turnCentres) this.acrossRoom[c] = this.room(c);
        for (int pair = 0; pair < this.turnPoint.length; pair++) {
            int c = this.turnCentre[pair], at3 = c * 3;
            float vx = this.toward.x - at[at3], vy = this.toward.y - at[at3 + 1],
                    vz = this.toward.z - at[at3 + 2];
            int point = this.turnPoint[pair];
            this.seen[point] = this.acrossSeen[c];
            // The sideways distance, in sixteenths, breathes through swell and is clamped to the
            // centre's room, so points on neighbouring centres do not cross.
            float across_ = this.turnAcross[pair] / 16 * swell(point, tick, drift);
            float span = this.acrossRoom[c];
            float sideways = Math.max(-span, Math.min(span, across_));
            // Dividing by the distance to the eye makes raise a fraction of that vector, so the
            // point moves the lift distance toward the eye.
            float raise = this.turnLift[pair]
                    / Math.max(0.000001F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz));
            this.points[point * 3] = at[at3] + this.acrossWay[at3] * sideways + vx * raise;
            this.points[point * 3 + 1] = at[at3 + 1] + this.acrossWay[at3 + 1] * sideways
                    + vy * raise;
            this.points[point * 3 + 2] = at[at3 + 2] + this.acrossWay[at3 + 2] * sideways
                    + vz * raise;
        }
        // In the light pass the face normals are rebuilt from the moved points for the winding
        // test in drawAura.
        if (!core) this.flameNormals();
        for (int pair = 0; pair < this.turnPoint.length; pair++) {
            this.normalUp(this.turnPoint[pair]);
            // Both placed points and their centres get normals pointing straight up.
            this.normalUp(this.turnCentre[pair]);
        }
    }

    private float room(int c) {
        int on = this.centreFrom[c] * 3, through = this.centreTo[c] * 3;
        // With no neighbour line, or with neighbour directions that match, the spread is not
        // limited.
        if (on == through) return Float.MAX_VALUE;
        float angle = 2 * (1 - (this.acrossWay[on] * this.acrossWay[through]
                + this.acrossWay[on + 1] * this.acrossWay[through + 1]
                + this.acrossWay[on + 2] * this.acrossWay[through + 2]));
        // For unit vectors |a - b|² = 2(1 - a · b), so gap is the distance between the neighbours'
        // directions: √2 when they are at right angles.
        float gap = (float) Math.sqrt(Math.max(0, angle));
        if (gap < 0.001F) return Float.MAX_VALUE;
        float[] at = this.points;
        int at3 = c * 3;
        float sx = at[through] - at[on], sy = at[through + 1] - at[on + 1], sz = at[through + 2] - at[on + 2];
        float vx = this.toward.x - at[at3], vy = this.toward.y - at[at3 + 1], vz = this.toward.z - at[at3 + 2];
        float s = vx * vx + vy * vy + vz * vz;
        if (s > 0.000000000001F) {
            float p = (sx * vx + sy * vy + sz * vz) / s;
            sx -= vx * p;
            sy -= vy * p;
            sz -= vz * p;
        }
        // The neighbour segment seen across the view, scaled by 0.85 and divided by how much the
        // directions differ; bigger turns leave less room.
        return 0.85F * (float) Math.sqrt(sx * sx + sy * sy + sz * sz) / gap;
    }

    /**
     * Querrichtung eines Mittelpunkts, senkrecht zur Strecke seiner Nachbarn und zum
     * Blick; sie folgt dem Vorgaenger und merkt sich, wie schraeg der Blick steht.
     */
    private void acrossAt(int c) {
        float[] at = this.points;
        int at3 = c * 3, on = this.centreFrom[c] * 3, through = this.centreTo[c] * 3;
        float ax = at[through] - at[on], ay = at[through + 1] - at[on + 1],
                az = at[through + 2] - at[on + 2];
        float bx = this.toward.x - at[at3], by = this.toward.y - at[at3 + 1], bz = this.toward.z - at[at3 + 2];
        // Sideways is the cross product of the neighbour line and the view, and bent is the sine
        // of the angle between them.
        float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        float sine = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float bent = sine / Math.max(0.000000001F, (float) Math.sqrt(
                (ax * ax + ay * ay + az * az) * (bx * bx + by * by + bz * bz)));
        // When line and view are parallel it falls back to a horizontal perpendicular, and then to
        // the x axis.
        if (sine < 0.0000001F) {
            cx = az;
            cy = 0;
            cz = -ax;
            sine = (float) Math.sqrt(cx * cx + cz * cz);
            if (sine < 0.0000001F) {
                cx = 1;
                sine = 1;
            }
        }
        float x = cx / sine, y = cy / sine, z = cz / sine;
        int seen = this.centreFrom[c];
        // Flips to agree with the predecessor's direction so the sideways axis does not jump sign
        // along the chain; a centre that is its own predecessor keeps its sign.
        if (seen != c) {
            int m = seen * 3;
            if (x * this.acrossWay[m] + y * this.acrossWay[m + 1] + z * this.acrossWay[m + 2] < 0) {
                x = -x;
                y = -y;
                z = -z;
            }
        }
        this.acrossWay[at3] = x;
        this.acrossWay[at3 + 1] = y;
        this.acrossWay[at3 + 2] = z;
        // The view-angle factor is 0 when the sine is at most 0.08 and 1 from 0.33, fading points
        // whose line points nearly at the viewer.
        this.acrossSeen[c] = smooth((bent - 0.08F) / 0.25F);
    }

    private void normalUp(int point) {
        this.normals[point * 3] = 0;
        this.normals[point * 3 + 1] = 1;
        this.normals[point * 3 + 2] = 0;
    }

    /** Atmen der Querbreite; ohne {@code breathe} oder ohne Bewegung bleibt es 1. */
    private float swell(int point, float tick, float drift) {
        // With breathe 0 or no motion the width stays at 1.
        if (this.breathe <= 0 || drift <= 0)
            return 1;
        float rise = Math.max(0, this.flow[point]);
        float stir = this.flicker[point];
        float beat = 0.6F * class_3532.method_15374(2 * (float) Math.PI
                * (1.3F * rise - 0.1F * tick) + stir)
                + 0.4F * class_3532.method_15374(2 * (float) Math.PI
                        * (2.9F * rise + tick / 16) + 1.7F * stir);
        // Points further up the flow (higher flow) and with other flicker values take different
        // phases, so the width ripples along the shape.
        return 1 + this.breathe * drift * beat;
    }

    private void eyeOf(class_4587.class_4665 pose, Vector3f out) {
        this.undo.set(pose.method_23761()).invert();
        // With Sparks.flat() the eye is taken far along z, 10000 units, so nearly parallel view
        // lines are used instead of a single point.
        this.undo.transformPosition(0, 0, Sparks.flat() ? 10000 : 0, out);
    }

    boolean turned() {
        return this.turnPoint.length > 0;
    }

    boolean riders() {
        return this.riderWays.length > 0;
    }

    /**
     * Lichter, die an Punktketten entlanglaufen. Kometen fliegen nur, solange sich
     * etwas bewegt.
     */
    void drawRiders(class_4587.class_4665 pose, class_4588 out, float tick,
                    float shine, float swell, int[] spec) {
        if (this.riderWays.length == 0 || shine < 0.01F)
            return;
        int gold = spec.length > 4 ? spec[4] : 0xFFFFFF;
        int cool = spec.length > 1 ? spec[1] : gold;
        this.eyeOf(pose, this.toward);
        Sparks.frame(pose, false, 1);
        // Motion is read from swell > 0; without it comets are hidden and other lights stand
        // still.
        boolean along = swell > 0;
        for (int r = 0; r < this.riderWays.length; r++) {
            int[] route = this.riderWays[r];
            int count = this.riderCounts[r];
            if (route.length < 2 || count == 0) continue;
            float size = this.riderSizes[r];
            for (int i = 0; i < count; i++) {
                if (this.riderComets[r]) {
                    if (!along) continue;
                    float round = this.riderRounds[r];
                    // Comet i starts i · round / count later, so with round 8 and two comets they
                    // launch 4 apart; each flies only during its first flight seconds of the
                    // round.
                    float t = ((tick + this.riderStarts[r]
                            + i * round / count) % round + round) % round;
                    float flight = this.riderFlights[r];
                    if (t >= flight) continue;
                    float phase = t / flight;
                    // Eases out along the route; brightness fades in over the first 12% of the
                    // flight and out over the second half.
                    float p = 1 - (1 - phase) * (1 - phase);
                    float at = shine * smooth(phase / 0.12F)
                            * (1 - smooth((phase - 0.5F) / 0.5F));
                    this.along(route, p, this.launch);
                    // The tail lags the head by a fixed share of the route, clamped at the start.
                    this.along(route, Math.max(0, p - this.riderTails[r]),
                            this.was);
                    Sparks.streak(out, pose, this.was.x, this.was.y,
                            this.was.z, this.launch.x, this.launch.y,
                            this.launch.z, size * 0.55F,
                            Sparks.mix(gold, cool, 0.35F), at * 0.85F);
                    this.starLight(out, pose, this.launch, size * 0.8F, gold,
                            cool, at);
                    continue;
                }
                // Lights are spaced evenly along the route and move forward by speed per tick when
                // in motion; t keeps the fractional part.
                float at = (along ? tick * this.riderSpeeds[r] : 0)
                        + this.riderStarts[r] + (float) i / count;
                float t = at - (float) Math.floor(at);
                float sparkle = 0.5F + 0.5F
                        * class_3532.method_15374(2.1991148F * tick
                        + 2.1F * i + 1.3F * r);
                // Brightness is 0 at both route ends and peaks in the middle, with a twinkle of up
                // to a quarter.
                float bright = shine * (float) Math.pow(
                        class_3532.method_15374((float) Math.PI * t),
                        0.7) * (0.75F + 0.25F * sparkle);
                this.along(route, t, this.launch);
                this.starLight(out, pose, this.launch, size * (0.85F + 0.15F * sparkle),
                        gold, cool, bright);
            }
        }
    }

    private void along(int[] route, float t, Vector3f out) {
        // Walks the route as straight pieces: for four route points t = 0.5 gives 1.5, halfway
        // between route[1] and route[2]. t = 1 lands on the last point, because the piece index
        // stops at length - 2.
        float scaled = Math.max(0, Math.min(1.0F, t)) * (route.length - 1);
        int i = Math.min(route.length - 2, (int) scaled);
        float s = scaled - i;
        int a = route[i] * 3, b = route[i + 1] * 3;
        out.set(this.points[a] + (this.points[b] - this.points[a]) * s,
                this.points[a + 1] + (this.points[b + 1] - this.points[a + 1]) * s,
                this.points[a + 2] + (this.points[b + 2] - this.points[a + 2]) * s);
    }

    /** Ein vierzackiger Stern mit Schein, zur Kamera gedreht und leicht zu ihr geschoben. */
    private void starLight(class_4588 out, class_4587.class_4665 pose, Vector3f spot,
                           float size, int gold, int cool, float bright) {
        // Returns early when the star is too dim or sits at the eye; the spot vector passed in is
        // moved toward the eye, and that change stays with the caller.
        if (bright < 0.02F || !this.facingFrame(spot)) return;
        float lift = 0.09375F;
        spot.add(this.nx * lift, this.ny * lift, this.nz * lift);
        Sparks.glow(out, pose, spot.x, spot.y, spot.z, size * 1.2F, cool, bright * 0.45F);
        int trail = Sparks.withAlpha(
                Sparks.mix(gold, cool, 0.5F), bright * 0.1F);
        // Two layers: a large dim cross and a small bright one at 0.42 of the size, each made of a
        // vertical diamond and a horizontal one at 0.62 of the length.
        for (int layer = 0; layer < 2; layer++) {
            float arm = layer == 0 ? size : size * 0.42F;
            float waist = arm * (layer == 0 ? 0.13F : 0.22F);
            int tip = Sparks.withAlpha(gold, bright * (layer == 0 ? 0.9F : 1));
            diamond(out, pose, spot, this.ux * arm, this.uy * arm, this.uz * arm,
                    this.rx * waist, 0, this.rz * waist, tip, trail);
            float along_ = arm * 0.62F;
            diamond(out, pose, spot, this.rx * along_, 0, this.rz * along_,
                    this.ux * waist, this.uy * waist, this.uz * waist, tip, trail);
        }
    }

    private void diamond(class_4588 out, class_4587.class_4665 pose, Vector3f spot,
                         float px, float py, float pz, float qx, float qy, float qz,
                         int tip, int waist) {
        // Emits the two triangles of the diamond in both windings, so it shows from either side;
        // the ends along p get the waist colour and the ends along q the tip colour.
        for (int s = 0; s < 2; s++) {
            float sign = s == 0 ? 1 : -1;
            out.method_56824(pose, spot.x - px, spot.y - py, spot.z - pz).method_39415(waist);
            out.method_56824(pose, spot.x + qx * sign, spot.y + qy * sign,
                    spot.z + qz * sign).method_39415(tip);
            out.method_56824(pose, spot.x + px, spot.y + py, spot.z + pz).method_39415(waist);
            out.method_56824(pose, spot.x - px, spot.y - py, spot.z - pz).method_39415(waist);
            out.method_56824(pose, spot.x + px, spot.y + py, spot.z + pz).method_39415(waist);
            out.method_56824(pose, spot.x - qx * sign, spot.y - qy * sign,
                    spot.z - qz * sign).method_39415(tip);
        }
    }

    /**
     * Bildet die Blickrichtung zum Punkt und daraus die Rechts- und Obenachse. Liegt
     * der Punkt im Auge, gibt es keine Richtung und kein Stern wird gezeichnet.
     */
    private boolean facingFrame(Vector3f spot) {
        float dx = this.toward.x - spot.x, dy = this.toward.y - spot.y, dz = this.toward.z - spot.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.0001F) return false;
        float x = dx / length, y = dy / length, z = dz / length;
        this.nx = x;
        this.ny = y;
        this.nz = z;
        // Right is the horizontal perpendicular of the view, and up is the cross product of view
        // and right; looking straight up or down falls back to the x axis.
        float lx = -z, lz = x;
        float side = (float) Math.sqrt(lx * lx + lz * lz);
        if (side < 0.0001F) {
            this.rx = 1;
            this.rz = 0;
        } else {
            this.rx = lx / side;
            this.rz = lz / side;
        }
        this.ux = y * this.rz;
        this.uy = z * this.rx - x * this.rz;
        this.uz = -y * this.rx;
        return true;
    }

    /**
     * Blendet Punkte aus, die nahe der Geraden vom Auge zum Koerper liegen und vor
     * ihm stehen.
     */
    private float clear(float x, float y, float z) {
        // The line runs from the body at the point's own height, clamped to -0.45 to 0.7, toward
        // the eye.
        float sink = class_3532.method_15363(y, -0.45F, 0.7F);
        float ax = this.eye.x, ay = this.eye.y - sink, az = this.eye.z;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len < 0.0001F) return 1;
        float py = y - sink;
        float along_ = (x * ax + py * ay + z * az) / len;
        // Points on the far side of the body from the eye are not faded.
        if (along_ <= 0) return 1;
        float ox = x - ax / len * along_, oy = py - ay / len * along_, oz = z - az / len * along_;
        float side = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
        // Fully hidden within 0.2 of the line and fully shown beyond 0.45.
        return smooth((side - 0.2F) / 0.25F);
    }

    private void sprite(class_4588 consumer, class_4587.class_4665 pose, float x, float y, float z,
                        int colour, float u, float v, float nx, float ny, float nz) {
        // Textured vertex with the fixed overlay field_21444, light value 15728880 and the normal
        // given.
        consumer.method_56824(pose, x, y, z).method_39415(colour).method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880).method_60831(pose, nx, ny, nz);
    }

    private static float hash(int a, int b) {
        // Keeps only the fractional part, so the result is in 0 up to 1 and equal inputs always
        // give the same value.
        float x = class_3532.method_15374(a * 12.9898F + b * 78.233F) * 43758.547F;
        return x - (float) Math.floor(x);
    }

    /** Haeutet alle Punkte nach den Weltlagen der Knochen. */
    float[] skin() {
        // Each point is the weighted sum of its local positions mapped through the current bone
        // matrices; weights are used as stored, not normalised here. Positions are divided by 16.
        int count = this.start.length - 1;
        for (int i = 0; i < count; i++) {
            float x = 0, y = 0, z = 0;
            for (int t = this.start[i]; t < this.start[i + 1]; t++) {
                this.world[this.bones[t]].transformPosition(
                        this.locals[t * 3], this.locals[t * 3 + 1], this.locals[t * 3 + 2], this.at);
                float weight = this.weights[t];
                x += this.at.x * weight;
                y += this.at.y * weight;
                z += this.at.z * weight;
            }
            this.points[i * 3] = x / 16;
            this.points[i * 3 + 1] = y / 16;
            this.points[i * 3 + 2] = z / 16;
        }
        return this.points;
    }

    private void triangle(class_4588 consumer, class_4587.class_4665 pose, int face, int a, int b, int c) {
        // Uses tints, so the point colours must have been set for this pass.
        this.corner(consumer, pose, this.faces[face * 4 + a]);
        this.corner(consumer, pose, this.faces[face * 4 + b]);
        this.corner(consumer, pose, this.faces[face * 4 + c]);
    }

    private void corner(class_4588 consumer, class_4587.class_4665 pose, int point) {
        consumer.method_56824(pose, this.points[point * 3], this.points[point * 3 + 1], this.points[point * 3 + 2])
                .method_39415(this.tints[point]);
    }

    private int auraColour(int point, boolean core, int[] spec, float tick, float shine, float spin,
                           float candle) {
        // Points without a flow value count as fully risen; show fades parts in over the lowest
        // 0.32 of the flow.
        float rise = this.flow[point] < 0 ? 1 : this.flow[point];
        float show = smooth(rise / 0.32F);
        // Palette layout read here: spec[0] highlight, spec[1] top colour, spec[2] to spec[5]
        // further colours; the lower indices are read without a length check.
        int high = spec[0], top = spec[1];
        int colour;
        float aura;
        switch (this.pointParts[point]) {
            case AURA_BODY, AURA_HEAD -> {
                boolean head = this.pointParts[point] == AURA_HEAD;
                if (core) {
                    // Body core shifts from spec[3] toward the highlight as flow rises; head cores
                    // are a little stronger.
                    colour = mix(spec[3], high, 0.3F + 0.7F * smooth(rise / 0.6F));
                    aura = (head ? 0.62F : 0.5F) * show * (0.92F + 0.08F * candle);
                } else {
                    float streaming = 0.5F + 0.5F * class_3532.method_15374(
                            2 * (float) Math.PI * (rise * 4 - tick * 0.3F));
                    float facing_ = (float) Math.pow(this.facing[point], 1.6F);
                    colour = top;
                    // The light pass is brightest at edges, through facing, with a stream that
                    // moves up the body over time.
                    aura = Math.min(1, (0.16F + 0.84F * facing_) * (0.65F + 0.35F * streaming) * candle)
                            * show * (head ? 0.75F : 1);
                }
            }
            case AURA_STREAM -> {
                float streaming = 0.5F + 0.5F * class_3532.method_15374(
                        2 * (float) Math.PI * (rise * 7 - tick * 0.45F));
                colour = mix(high, top, 0.6F);
                aura = (0.3F + 0.7F * streaming) * show;
            }
            case AURA_EYE -> {
                colour = spec[2];
                aura = core ? 1 : 0.7F;
            }
            case AURA_HORN -> {
                colour = spec[4];
                aura = 1;
            }
            case AURA_ARC -> {
                float wave = 0.5F + 0.5F * class_3532.method_15374(
                        2 * (float) Math.PI * (rise * 1.5F - tick * 0.15F));
                colour = mix(spec[4], top, 0.35F * wave);
                aura = class_3532.method_15374((float) Math.PI * rise) * (0.4F + 0.6F * wave) * spin;
            }
            case AURA_FLAME, AURA_MANE -> {
                float tongue = this.flame[point];
                float phase = this.flicker[point];
                boolean mane = this.pointParts[point] == AURA_MANE;
                float rate = 1.9F + 0.12F * phase;
                float flutter = 0.6F * class_3532.method_15374(tick * rate + phase)
                        + 0.4F * class_3532.method_15374(tick * rate * 1.6F + 1.7F * phase);
                // A tongue is shown below a flickering cut-off (0.75 + 0.3 · flutter + 0.25 ·
                // flare for flames) and fades out over the 0.35 below it. With flutter and flare
                // at 0 a tongue value of 0.4 shows fully and 0.75 is gone.
                float fade = 1 - smooth((tongue - ((mane ? 0.93F + 0.12F * flutter : 0.75F + 0.3F * flutter)
                        + 0.25F * this.flare) + 0.35F) / 0.35F);
                float hotness = 0.75F + 0.25F * class_3532.method_15374(2
                        * (float) Math.PI * (tongue * 1.5F - tick * 1.1F) + phase);
                colour = mix(top, high, smooth(tongue * (mane ? 0.8F : 1)));
                aura = (mane ? 0.8F : 0.85F) * smooth(tongue / 0.12F + 0.25F)
                        * fade * hotness * candle * show;
            }
            case AURA_RIBBON, AURA_RIBBON2 -> {
                boolean second = this.pointParts[point] == AURA_RIBBON2;
                // Ribbons fade in over the first and last 0.16 of the flow; the second ribbon's
                // band runs the other way.
                float curl = smooth(rise / 0.16F) * smooth((1 - rise) / 0.16F);
                float band = 0.5F + 0.5F * class_3532.method_15374(
                        2 * (float) Math.PI * (rise * 2.5F - tick * (second ? -0.21F : 0.27F)));
                int blade = second ? mix(spec[3], top, 0.55F) : high;
                if (core) {
                    colour = blade;
                    aura = (second ? 0.3F : 0.4F) * curl * (0.65F + 0.35F * band);
                } else {
                    colour = mix(blade, top, second ? 0.45F : 0.2F);
                    aura = 0.6F * curl * (0.3F + 0.7F * band) * candle;
                }
            }
            case AURA_PINE -> {
                colour = 0xFFFFFF;
                aura = 0.9F * (0.94F + 0.06F * candle) * spin;
            }
            case AURA_GROUNDFIRE -> {
                float tongue = this.flame[point];
                float phase = this.flicker[point];
                float rate = 1.6F + 0.15F * (phase % 1);
                float fade = 1 - smooth((tongue - (0.8F + 0.2F * (0.6F * class_3532.method_15374(
                        tick * rate + phase)
                        + 0.4F * class_3532.method_15374(tick * rate * 1.7F + 1.3F * phase)))
                        + 0.3F) / 0.3F);
                if (core) {
                    colour = 0xFFFFFF;
                    aura = 0.85F * fade * spin;
                } else {
                    colour = mix(top, high, smooth(tongue));
                    aura = 0.25F * fade * smooth(tongue / 0.15F + 0.3F) * candle * spin;
                }
            }
            case AURA_WISP -> {
                float tongue = this.flame[point];
                float fade = 1 - smooth((tongue - 0.15F) / 0.85F);
                float breathing = 0.8F + 0.2F * class_3532.method_15374(2
                        * (float) Math.PI * (tongue * 2 - tick * 0.8F) + this.flicker[point]);
                if (core) {
                    colour = 0xFFFFFF;
                    aura = 0.92F * fade * breathing;
                } else {
                    colour = mix(top, high, smooth(tongue * 1.3F));
                    aura = 0.55F * fade * breathing * candle;
                }
            }
            case AURA_WIRE -> {
                colour = 0xFFFFFF;
                aura = 0.95F;
            }
            case AURA_BULB, AURA_GLINT -> {
                // The bulb value picks a palette slot, and a slot outside the palette uses the top
                // colour.
                int index = Math.round(this.bulb[point]);
                int colored = index >= 0 && index < spec.length ? spec[index] : top;
                float flash = this.twinkle(point, tick);
                if (this.pointParts[point] == AURA_BULB) {
                    colour = mix(mix(0x000000, colored, 0.42F + 0.58F * flash), 0xFFFFFF,
                            0.28F * flash * flash);
                    aura = 0.97F;
                } else {
                    float tongue = Math.max(0, this.flame[point]);
                    colour = mix(colored, 0xFFFFFF, 0.18F);
                    // Glints get weaker toward the end of their flame, as the square of 1 - flame.
                    aura = 0.62F * flash * flash * (1 - tongue) * (1 - tongue) * (0.9F + 0.1F * candle);
                }
            }
            case AURA_RING -> {
                float glow = 0.5F + 0.5F * class_3532.method_15374(
                        2 * (float) Math.PI * (rise * 2 - tick * 0.22F));
                if (core) {
                    colour = 0xFFFFFF;
                    aura = 0.88F;
                } else {
                    colour = mix(high, top, 0.4F + 0.6F * glow);
                    aura = 0.45F * (0.3F + 0.7F * glow * glow) * candle;
                }
            }
            case AURA_STROM -> {
                // Stream parts hide near the ends of the flow, and across values fade them
                // sideways.
                float shown = smooth(rise / 0.07F) * smooth((1 - rise) / 0.3F);
                float phase = this.flicker[point];
                float swell = 0.65F * (0.5F + 0.5F * class_3532.method_15374(
                        2 * (float) Math.PI * (1.6F * rise - 0.12F * tick) + phase))
                        + 0.35F * (0.5F + 0.5F * class_3532.method_15374(
                        2 * (float) Math.PI * (3.1F * rise - 0.2F * tick) + 2 * phase));
                if (core) {
                    colour = 0xFFFFFF;
                    aura = shown * (0.7F + 0.3F * swell);
                } else {
                    float stream = 1 - Math.min(1, this.across[point]);
                    colour = mix(high, top, stream * stream * swell * 0.6F);
                    aura = 0.32F * shown * stream * (0.3F + 0.7F * swell);
                }
            }
            case AURA_GEGENSTROM -> {
                float shown = smooth(rise / 0.22F) * smooth((1 - rise) / 0.22F);
                float lift = 0.5F + 0.5F * class_3532.method_15374(2
                        * (float) Math.PI * (1.2F * rise - 0.15F * tick) + this.flicker[point]);
                if (core) {
                    colour = 0xFFFFFF;
                    aura = shown * (0.6F + 0.4F * lift);
                } else {
                    float stream = 1 - Math.min(1, this.across[point]);
                    colour = spec.length > 2 ? spec[2] : top;
                    aura = 0.5F * shown * stream * stream * (0.35F + 0.65F * lift);
                }
            }
            case AURA_NEBEL -> {
                float wisps = Math.max(0, this.flame[point]);
                float fade = 1 - smooth((wisps - (0.78F + 0.22F * class_3532.method_15374(
                        0.9424779F * tick + this.flicker[point])) + 0.3F) / 0.3F);
                float growing = (float) Math.pow(1 - Math.min(1, wisps), 1.3F);
                if (core) {
                    colour = 0xFFFFFF;
                    aura = 0.9F * fade * spin;
                } else {
                    float stream = 1 - Math.min(1, this.across[point]);
                    colour = spec.length > 5 ? spec[5] : high;
                    aura = 0.6F * fade * growing * stream * spin;
                }
            }
            case AURA_FEUER -> {
                float tongue = this.flame[point];
                float phase = this.flicker[point];
                float rate = 2.4F + 0.15F * phase;
                float fade = 1 - smooth((tongue - (0.84F + 0.16F * (0.6F * class_3532.method_15374(
                        tick * rate + phase)
                        + 0.4F * class_3532.method_15374(tick * rate * 1.7F + 1.3F * phase)))
                        + 0.3F) / 0.3F);
                int base = mix(spec.length > 2 ? spec[2] : top, top, smooth(tongue / 0.45F));
                if (core) {
                    colour = mix(base, high, smooth((tongue - 0.4F) / 0.6F));
                    aura = 0.95F * smooth(tongue / 0.08F + 0.3F) * fade;
                } else {
                    colour = base;
                    aura = 0.32F * (1 - 0.8F * tongue) * fade * (0.85F + 0.15F * candle);
                }
            }
            default -> {
                colour = 0xFFFFFF;
                aura = 1;
            }
        }
        // Parts from AURA_STROM upward also take the view-angle factor from turnToEye.
        if (this.pointParts[point] >= AURA_STROM) aura *= this.seen[point];
        // Alpha is the clamped product times 255, rounded: aura 0.5 at shine 1 gives 128 (0x80) in
        // the top byte.
        return Math.round(Math.max(0, Math.min(1.0F, aura * shine)) * 0xFF) << 24 | colour;
    }

    /** Funkeln eines Lichts: langsames Pulsieren mit seltenen hellen Spitzen. */
    float twinkle(int point, float tick) {
        float offset = this.flicker[point];
        // A steady pulse plus rare flashes: wave to the fourth, then cubed, gives wave to the
        // twelfth, so only the tops of that wave show. The sum is capped at 1.
        float base = 0.5F + 0.5F * class_3532.method_15374(tick * 2.1F - offset);
        float wave = Math.max(0, class_3532.method_15374(tick * 0.53F + offset * 2.7F));
        float flash = wave * wave * wave * wave;
        return Math.min(1, 0.3F + 0.7F * base * base
                + 0.5F * (flash * (flash * flash)));
    }

    private static float smooth(float t) {
        float clamped = Math.max(0, Math.min(1.0F, t));
        // Clamps to 0 to 1 and eases: smooth(0.25) is 0.15625 and smooth(0.5) is 0.5.
        return clamped * clamped * (3 - 2 * clamped);
    }

    private void normals(int count) {
        Arrays.fill(this.normals, 0);
        for (int i = 0; i < this.flags.length; i++) {
            int ai = this.faces[i * 4] * 3, bi = this.faces[i * 4 + 1] * 3, ci = this.faces[i * 4 + 2] * 3,
                    di = this.faces[i * 4 + 3] * 3;
            // The face normal is the cross product of the two diagonals; it is left unnormalised,
            // so larger faces weigh more in the vertex normals.
            float abx = this.points[ci] - this.points[ai], aby = this.points[ci + 1] - this.points[ai + 1],
                    abz = this.points[ci + 2] - this.points[ai + 2];
            float cdx = this.points[di] - this.points[bi], cdy = this.points[di + 1] - this.points[bi + 1],
                    cdz = this.points[di + 2] - this.points[bi + 2];
            float cx = aby * cdz - abz * cdy, cy = abz * cdx - abx * cdz, cz = abx * cdy - aby * cdx;
            this.faceNormals[i * 3] = cx;
            this.faceNormals[i * 3 + 1] = cy;
            this.faceNormals[i * 3 + 2] = cz;
            for (int t = 0; t < 4; t++) {
                int vi = this.faces[i * 4 + t] * 3;
                if (t == 3 && vi == ai) continue; /* entartetes viertes Paar zaehlt nicht doppelt */
                this.normals[vi] += cx;
                this.normals[vi + 1] += cy;
                this.normals[vi + 2] += cz;
            }
        }
        // Only the first count vertices are normalised; zero-length normals stay zero.
        for (int i = 0; i < count; i++) {
            float x = this.normals[i * 3], y = this.normals[i * 3 + 1], z = this.normals[i * 3 + 2];
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            if (length > 0.000000001F) {
                this.normals[i * 3] = x / length;
                this.normals[i * 3 + 1] = y / length;
                this.normals[i * 3 + 2] = z / length;
            }
        }
        // Under evenGlow every corner of a glowing face points straight down, overriding the
        // averaged normal.
        if (this.evenGlow)
            for (int i = 0; i < this.flags.length; i++)
                if ((this.flags[i] & GLOWS) != 0)
                    for (int t = 0; t < 4; t++) {
                        int vi = this.faces[i * 4 + t] * 3;
                        this.normals[vi] = 0;
                        this.normals[vi + 1] = -1;
                        this.normals[vi + 2] = 0;
                    }
    }

    /** Haeutet nur die angegebenen Punkte. */
    private void skin(int[] points) {
        // Same weighted sum as skin, for the listed points only; the rest keep their last
        // positions.
        for (int i : points) {
            float x = 0, y = 0, z = 0;
            for (int t = this.start[i]; t < this.start[i + 1]; t++) {
                this.world[this.bones[t]].transformPosition(
                        this.locals[t * 3], this.locals[t * 3 + 1], this.locals[t * 3 + 2], this.at);
                float weight = this.weights[t];
                x += this.at.x * weight;
                y += this.at.y * weight;
                z += this.at.z * weight;
            }
            this.points[i * 3] = x / 16;
            this.points[i * 3 + 1] = y / 16;
            this.points[i * 3 + 2] = z / 16;
        }
    }

    /** Flaechennormalen nur der Kern- und Lichtflaechen. */
    private void flameNormals() {
        for (int i = 0; i < this.flags.length; i++) {
            if ((this.flags[i] & (CORE | LIGHT)) == 0)
                continue;
            int ai = this.faces[i * 4] * 3, bi = this.faces[i * 4 + 1] * 3,
                    ci = this.faces[i * 4 + 2] * 3, di = this.faces[i * 4 + 3] * 3;
            float abx = this.points[ci] - this.points[ai], aby = this.points[ci + 1] - this.points[ai + 1],
                    abz = this.points[ci + 2] - this.points[ai + 2];
            float cdx = this.points[di] - this.points[bi], cdy = this.points[di + 1] - this.points[bi + 1],
                    cdz = this.points[di + 2] - this.points[bi + 2];
            // Same diagonal cross product as normals, without touching vertex normals.
            this.faceNormals[i * 3] = aby * cdz - abz * cdy;
            this.faceNormals[i * 3 + 1] = abz * cdx - abx * cdz;
            this.faceNormals[i * 3 + 2] = abx * cdy - aby * cdx;
        }
    }

    /** ARGB einer Flaechenecke nach der Palette; ohne Palette {@code -1}. */
    int colour(int face, int corner, int[] spec) {
        if (spec == null)
            return -1;
        int colour = switch (this.parts[face]) {
            case PART_SKIN -> {
                // Skin colour is a smoothed mix from spec[0] to spec[1] along the V range,
                // starting at 35% of it. With the default range 0 to 0.5, v = 0.3 gives 0.6, then
                // (0.6 - 0.35) / 0.65 ≈ 0.385, smoothed to about 0.33.
                float t = Math.max(0,
                        Math.min(1.0F, ((this.uvs[face * 8 + corner * 2 + 1] - this.skinFrom)
                                / (this.skinTo - this.skinFrom) - 0.35F) / 0.65F));
                yield mix(spec[0], spec[1], t * t * (3 - 2 * t));
            }
            case PART_SEAM -> spec[2];
            case PART_BONE, PART_SCALES -> spec[3];
            case PART_METAL -> spec[4];
            default -> 0xFFFFFF;
        };
        // Alpha is always forced to full.
        return 0xFF000000 | colour;
    }

    /** Mischt zwei 0xRRGGBB-Farben. */
    private static int mix(int a, int b, float t) {
        // Each channel is mixed and rounded separately: mix(0x000000, 0xFFFFFF, 0.5) gives
        // 0x808080.
        int r = Math.round((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = Math.round((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /** Eine Ecke mit Farbe, Textur, Licht und Normale. */
    private void vertex(class_4588 consumer, class_4587.class_4665 pose, int face, int corner, int light,
                        float normalSign, int colour) {
        int at = this.faces[face * 4 + corner] * 3;
        // Position from points, texture corner from uvs and the normal of the point times
        // normalSign, so -1 flips it for back faces.
        consumer.method_56824(pose, this.points[at], this.points[at + 1], this.points[at + 2])
                .method_39415(colour).method_22913(this.uvs[face * 8 + corner * 2], this.uvs[face * 8 + corner * 2 + 1])
                .method_22922(class_4608.field_21444).method_60803(light)
                .method_60831(pose, this.normals[at] * normalSign, this.normals[at + 1] * normalSign,
                        this.normals[at + 2] * normalSign);
    }

    private static Vector3f vector(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }
}
