/*
 * Reads cosmetic assets from the classpath once through load and fills three enum-keyed maps,
 * which piece, mesh and garment then serve. Clothing comes from a .kleid.json file, mesh cosmetics
 * come through CosmeticMesh, and every other non-pixel cosmetic comes from a Blockbench model. For
 * a model, read parses the elements, the first outliner group, the texture size and the animation
 * poses. bake then turns the group tree into a part tree through children, box and pose, and bakes
 * a second, slightly inflated copy holding only the elements whose UV area shows in a glow
 * texture. Each frame, the resulting Piece resets its wing and watch parts and adds rotations
 * derived from a Motion, with Joint blending between fold, walk and open poses.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Garment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.class_1011;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3879;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

/**
 * Lädt die Cosmetic-Modelle: Blockbench-Modelle
 * (<code>assets/preiswaechter/cosmetics/&lt;id&gt;.bbmodel</code>) als {@link Piece},
 * dazu Meshes und Kleidungsstücke.
 */
final class CosmeticModels {

    /**
     * Filled only by load, so before load, and for pixel or failed cosmetics, the getters below
     * return null.
     */
    private static final Map<Cosmetic, Piece> MODELS = new EnumMap<>(Cosmetic.class);
    private static final Map<Cosmetic, CosmeticMesh> MESHES = new EnumMap<>(Cosmetic.class);
    private static final Map<Cosmetic, Garment> GARMENTS = new EnumMap<>(Cosmetic.class);

    /** Öffnungsgrad, bei dem die Laufpose erreicht ist. */
    static final float WALKING = 0.5F;

    private CosmeticModels() {}

    static Piece piece(Cosmetic cosmetic) {
        return MODELS.get(cosmetic);
    }

    static CosmeticMesh mesh(Cosmetic cosmetic) {
        return MESHES.get(cosmetic);
    }

    static Garment garment(Cosmetic cosmetic) {
        return GARMENTS.get(cosmetic);
    }

    /** Lädt alle Modelle; Fehler gehen je Cosmetic an {@code fail}. */
    static void load(BiConsumer<String, Exception> fail) {
        OwnColours.start();
        for (Cosmetic cosmetic : Cosmetic.values()) {
            // Pixel cosmetics get no model, mesh, garment or texture request here.
            if (cosmetic.pixel()) continue;
            try {
                // The branches are checked in the order clothing, mesh, model, so a cosmetic
                // flagged as both clothing and mesh is handled as clothing.
                if (cosmetic.clothing()) {
                    String resource = "/assets/preiswaechter/cosmetics/" + cosmetic.id() + ".kleid.json";
                    try (InputStream in = CosmeticModels.class.getResourceAsStream(resource)) {
                        // A missing resource yields null rather than an exception, so it is turned
                        // into an IOException to reach the shared catch below.
                        if (in == null) throw new IOException("fehlt: " + resource);
                        GARMENTS.put(cosmetic, Garment.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                    for (Cosmetic.Variant each : cosmetic.variants()) {
                        class_310.method_1551().method_1531().method_4619(texture(cosmetic, each.id(), false));
                    }
                } else if (cosmetic.mesh()) {
                    MESHES.put(cosmetic, CosmeticMesh.read("/assets/preiswaechter/cosmetics/" + cosmetic.id() + ".mesh.json"));
                    for (Cosmetic.Variant each : cosmetic.variants()) {
                        class_310.method_1551().method_1531().method_4619(texture(cosmetic, each.id(), false));
                    }
                } else {
                    MODELS.put(cosmetic, read(cosmetic));
                    // Die Texturen aller Varianten vorab laden.
                    for (Cosmetic.Variant each : cosmetic.variants()) {
                        class_310.method_1551().method_1531().method_4619(texture(cosmetic, each.id(), false));
                        // Only the model branch also requests each variant's glow texture, since
                        // only Blockbench models get a glow layer.
                        class_310.method_1551().method_1531().method_4619(texture(cosmetic, each.id(), true));
                    }
                }
            } catch (IOException | RuntimeException exception) {
                // Clearing all three maps drops anything stored before the failure, for example a
                // garment parsed before a texture request threw, so a cosmetic is either fully
                // present or absent; the loop then goes on with the next cosmetic.
                MODELS.remove(cosmetic);
                MESHES.remove(cosmetic);
                GARMENTS.remove(cosmetic);
                fail.accept("Cosmetic " + cosmetic.id() + " konnte nicht gelesen werden", exception);
            }
        }
    }

    /**
     * Die Textur einer Variante; mit {@code glow} die Leuchtschicht. Einfärbbare
     * Cosmetics teilen sich eine einzige Textur.
     */
    static class_2960 texture(Cosmetic cosmetic, String variant, boolean glow) {
        // Example: a non-colourable cosmetic with id hat and variant red gives
        // textures/cosmetics/hat_red.png, or hat_red_glow.png with glow; a colourable one gives
        // hat.png for every variant and for glow alike.
        return class_2960.method_60655("preiswaechter",
                "textures/cosmetics/" + cosmetic.id()
                        + (cosmetic.colourable() ? "" : "_" + variant + (glow ? "_glow" : "")) + ".png");
    }

    private static Piece read(Cosmetic cosmetic) throws IOException {
        String resource = "/assets/preiswaechter/cosmetics/" + cosmetic.id() + ".bbmodel";
        JsonObject doc;
        try (InputStream in = CosmeticModels.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("fehlt: " + resource);
            // A non-object root, or a missing array or field further down, throws a runtime
            // exception that load catches and reports.
            doc = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        Map<String, JsonObject> elements = new HashMap<>();
        // Elements are indexed by uuid because the outliner lists cube children as uuid strings; a
        // repeated uuid keeps the last element.
        for (JsonElement e : doc.getAsJsonArray("elements")) {
            JsonObject element = e.getAsJsonObject();
            elements.put(element.get("uuid").getAsString(), element);
        }
        // Only the first outliner entry becomes the root; further top-level entries are ignored. A
        // root named head in any letter case anchors to the head, any other name to the body.
        JsonObject group = doc.getAsJsonArray("outliner").get(0).getAsJsonObject();
        Anchor anchor = group.get("name").getAsString().equalsIgnoreCase("head")
                ? Anchor.HEAD : Anchor.BODY;
        JsonObject resolution = doc.getAsJsonObject("resolution");
        int width = resolution.get("width").getAsInt();
        int height = resolution.get("height").getAsInt();

        // Leuchtende Teile bekommen ein eigenes, leicht aufgeblähtes Modell.
        Set<JsonObject> lit = glowing(cosmetic, elements.values());
        Map<String, Map<String, float[]>> poses = poses(doc);
        // The base model keeps every element at its own inflation; the glow model keeps only lit
        // elements, grown by GLOW_INFLATE, and is stored as piece.glow, which itself never has a
        // glow.
        Piece piece = bake(cosmetic, anchor, group, elements, e -> true, 0, width, height, poses);
        if (!lit.isEmpty()) piece.glow = bake(cosmetic, anchor, group, elements, lit::contains, GLOW_INFLATE, width, height, poses);
        return piece;
    }

    /**
     * Die Rotation jeder Gruppe je Animation, aus dem ersten Rotations-Keyframe
     * gelesen und in Radiant umgerechnet.
     */
    private static Map<String, Map<String, float[]>> poses(JsonObject doc) {
        Map<String, Map<String, float[]>> poses = new HashMap<>();
        // Without animations the map stays empty, and every Joint then falls back to zero
        // rotation.
        if (!doc.has("animations")) return poses;
        for (JsonElement entry : doc.getAsJsonArray("animations")) {
            JsonObject animation = entry.getAsJsonObject();
            Map<String, float[]> pose = new HashMap<>();
            for (var animator : animation.getAsJsonObject("animators").entrySet()) {
                JsonObject nodes = animator.getValue().getAsJsonObject();
                for (JsonElement keyframe : nodes.getAsJsonArray("keyframes")) {
                    JsonObject frame = keyframe.getAsJsonObject();
                    // Only rotation keyframes count, and from each only its first data point; a
                    // later rotation keyframe for the same node overwrites the earlier entry.
                    if (!frame.get("channel").getAsString().equals("rotation")) continue;
                    JsonObject point = frame.getAsJsonArray("data_points").get(0).getAsJsonObject();
                    pose.put(nodes.get("name").getAsString(), new float[] {
                            point.get("x").getAsFloat() * 0.017453292F,
                            point.get("y").getAsFloat() * 0.017453292F,
                            point.get("z").getAsFloat() * 0.017453292F });
                }
            }
            // Poses are keyed by animation name, which Joint looks up as walk, open and fold; a
            // repeated name replaces the earlier pose.
            poses.put(animation.get("name").getAsString(), pose);
        }
        return poses;
    }

    private static Piece bake(Cosmetic cosmetic, Anchor anchor, JsonObject group, Map<String, JsonObject> elements,
                              Predicate<JsonObject> keep, float inflate, int width, int height,
                              Map<String, Map<String, float[]>> poses) {
        class_5609 mesh = new class_5609();
        Map<String, List<String>> groupPaths = new HashMap<>();
        float[] origin = vector(group, "origin");
        // children fills the builder and records each subgroup's name path from the root, starting
        // from an empty path.
        children(mesh.method_32111(), group, origin, elements, List.of(), groupPaths, keep, inflate);
        class_630 root = class_5607.method_32110(mesh, width, height).method_32109();
        Map<String, class_630> parts = new HashMap<>();
        // Jede Gruppe über ihren Pfad im gebackenen Baum auflösen.
        groupPaths.forEach((name, path) -> {
            class_630 part = root;
            for (String step : path) part = part.method_32086(step);
            parts.put(name, part);
        });
        return new Piece(cosmetic, anchor, root, parts, poses);
    }

    /** So viel größer als die Grundbox, damit Z-Fighting nicht aufblitzt. */
    private static final float GLOW_INFLATE = 0.015f;

    /**
     * Teilmodelle, deren UV-Fläche in der Glow-Textur irgendeiner Variante
     * nicht vollständig transparent ist.
     */
    private static Set<JsonObject> glowing(Cosmetic cosmetic, Collection<JsonObject> elements) throws IOException {
        Set<JsonObject> lit = new HashSet<>();
        for (Cosmetic.Variant variant : cosmetic.variants()) {
            // Always uses the per-variant file name. A variant without a glow file is skipped, and
            // if no variant has one the set stays empty and no glow model is baked.
            String file = "/assets/preiswaechter/textures/cosmetics/"
                    + cosmetic.id() + "_" + variant.id() + "_glow.png";
            try (InputStream in = CosmeticModels.class.getResourceAsStream(file)) {
                if (in == null) continue;
                try (class_1011 glow = class_1011.method_4309(in)) {
                    for (JsonObject element : elements)
                        if (!lit.contains(element) && lit(glow, element)) lit.add(element);
                }
            }
        }
        return lit;
    }

    private static boolean lit(class_1011 glow, JsonObject element) {
        float[] from = vector(element, "from"), to = vector(element, "to");
        JsonArray uv = element.getAsJsonArray("uv_offset");
        int u = uv.get(0).getAsInt(), v = uv.get(1).getAsInt();
        // Sizes are rounded up to whole pixels: w along x, l along y, h along z. The box UV layout
        // spans 2h+2w by h+l, so a 4x2x3 box at uv (10,5) scans x from 10 to 23 and y from 5 to 9.
        int w = (int) Math.ceil(to[0] - from[0]), l = (int) Math.ceil(to[1] - from[1]), h = (int) Math.ceil(to[2] - from[2]);
        // Das UV-Rechteck über alle Seiten; zählt nur, soweit es innerhalb der Textur liegt.
        for (int x = Math.max(0, u); x < Math.min(glow.method_4307(), u + 2 * h + 2 * w); x++)
            for (int y = Math.max(0, v); y < Math.min(glow.method_4323(), v + h + l); y++)
                if (glow.method_61940(x, y) >>> 24 != 0) return true;
        return false;
    }

    private static void children(class_5610 builder, JsonObject group, float[] origin,
                                 Map<String, JsonObject> elements, List<String> groupPath,
                                 Map<String, List<String>> groupPaths, Predicate<JsonObject> keep,
                                 float inflate) {
        // Unrotated cubes of this group share one builder, which is added once at the end as the
        // child named cubes.
        class_5606 leaf = class_5606.method_32108();
        int cube = 0;
        for (JsonElement child : group.getAsJsonArray("children")) {
            if (child.isJsonPrimitive()) {
                JsonObject element = elements.get(child.getAsString());
                // Unknown uuids and elements rejected by keep are dropped, which is how the glow
                // bake keeps only lit cubes.
                if (element == null || !keep.test(element)) continue;
                float[] rot = element.has("rotation") ? vector(element, "rotation") : new float[3];
                if (rot[0] == 0 && rot[1] == 0 && rot[2] == 0) {
                    box(leaf, element, origin, inflate);
                } else {
                    // Schrägstehende Boxen brauchen ein eigenes gedrehtes Unterteil.
                    float[] at = vector(element, "origin");
                    class_5606 tilted = class_5606.method_32108();
                    box(tilted, element, at, inflate);
                    // The rotated box is placed relative to its own pivot, and pose places that
                    // pivot relative to the group origin. Numbering cube_0, cube_1 and so on keeps
                    // the names of siblings within one group distinct.
                    builder.method_32117("cube_" + cube++, tilted, pose(at, origin, rot));
                }
                continue;
            }
            // Untergruppen werden eigene Teile mit eigenem Ursprung.
            JsonObject sub = child.getAsJsonObject();
            String name = sub.get("name").getAsString();
            float[] position = vector(sub, "origin");
            float[] rot = sub.has("rotation") ? vector(sub, "rotation") : new float[3];
            // The subgroup's children are then measured from its own origin, which the recursive
            // call receives as position.
            class_5610 part = builder.method_32117(name, class_5606.method_32108(),
                    pose(position, origin, rot));
            // Copying the path keeps each sibling's list independent of the others.
            List<String> path = new ArrayList<>(groupPath);
            path.add(name);
            groupPaths.put(name, path);
            children(part, sub, position, elements, path, groupPaths, keep, inflate);
        }
        // No empty child is added, so a group holding only subgroups or rotated cubes gets no
        // cubes part.
        if (!leaf.method_32107().isEmpty()) builder.method_32117("cubes", leaf, class_5603.field_27701);
    }

    private static void box(class_5606 builder, JsonObject element, float[] origin, float inflate) {
        float[] from = vector(element, "from"), to = vector(element, "to");
        JsonArray uv = element.getAsJsonArray("uv_offset");
        // The element's own inflate adds to the bake-wide value; for example 0.5 plus GLOW_INFLATE
        // gives 0.515 in the glow copy.
        float grow = (element.has("inflate") ? element.get("inflate").getAsFloat() : 0) + inflate;
        boolean mirror = element.has("mirror_uv") && element.get("mirror_uv").getAsBoolean();
        // Blockbench-Ecken relativ zum Ursprung, X und Y gespiegelt.
        builder.method_32101(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                .method_32106(mirror)
                .method_32098(origin[0] - to[0], origin[1] - to[1], from[2] - origin[2],
                        to[0] - from[0], to[1] - from[1], to[2] - from[2], new class_5605(grow));
    }

    /** Blockbench-Ursprung und -Rotation als Teil-Pose: X und Y gespiegelt, Grad in Radiant. */
    private static class_5603 pose(float[] at, float[] origin, float[] rot) {
        // Example: pivot (2,22,0) under origin (0,24,0) with rotation (0,0,45) gives offset
        // (-2,2,0) and angles (0,0,about 0.785); the X and Y angles are negated.
        return class_5603.method_32091(origin[0] - at[0], origin[1] - at[1], at[2] - origin[2],
                -rot[0] * 0.017453292F, -rot[1] * 0.017453292F, rot[2] * 0.017453292F);
    }

    private static float[] vector(JsonObject element, String name) {
        JsonArray a = element.getAsJsonArray(name);
        // Only the first three numbers are read; a shorter array throws, and load then reports it.
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    enum Anchor { HEAD, BODY }

    /** Winkel in Radiant, direkt in Minecrafts Koordinaten. */
    private static final class Joint {
        private final class_630 part;
        private final float[] walk, open, fold;

        private Joint(class_630 part, float[] walk, float[] open, float[] fold) {
            this.part = part;
            this.walk = walk;
            this.open = open;
            this.fold = fold;
        }

        /**
         * A missing part gives null, which Wing.of uses to detect that a wing is absent.
         */
        static Joint of(class_630 part, Map<String, Map<String, float[]>> poses, String name) {
            if (part == null) return null;
            return new Joint(part, turns(poses, "walk", name), turns(poses, "open", name), turns(poses, "fold", name));
        }

        private static float[] turns(Map<String, Map<String, float[]>> poses, String animation, String joint) {
            float[] pose = poses.getOrDefault(animation, Map.of()).get(joint);
            // A joint missing from an animation adds no rotation for that range of degree.
            return pose != null ? pose : new float[3];
        }

        /**
         * Legt die Pose für den Öffnungsgrad {@code degree} auf: unter null Richtung
         * Falten, bis ½ Richtung Laufpose, darüber bis zur offenen Pose.
         */
        void pose(float degree) {
            // The pose is added, not set, so it depends on the reset in Piece.method_2819 each
            // frame; without it, rotations would build up across frames.
            part.field_3654 += turn(0, degree);
            part.field_3675 += turn(1, degree);
            part.field_3674 += turn(2, degree);
        }

        private float turn(int axis, float degree) {
            // Examples: fold 0.4 at degree -0.5 gives 0.2; walk 0.6 at 0.25 gives 0.3; at 0.75
            // with open 1.0 it gives 0.6 + 0.4 × 0.5 = 0.8. At 0.5 both middle branches give walk,
            // and at 1 the result is open.
            if (degree <= 0) return fold[axis] * -degree;
            if (degree <= 0.5f) return walk[axis] * degree / 0.5f;
            return walk[axis] + (open[axis] - walk[axis]) * ((degree - 0.5f) / 0.5f);
        }
    }

    private record Wing(Joint shoulder, Joint wrist,
                        Joint[] primaries, Joint[] secondaries) {

        static Wing of(Map<String, class_630> parts, Map<String, Map<String, float[]>> poses, String side) {
            Joint shoulder = Joint.of(parts.get(side), poses, side);
            Joint wrist = Joint.of(parts.get(side + "_outer"), poses, side + "_outer");
            // The shoulder (the group named after the side) and the wrist (side_outer) are both
            // required; the feathers may be missing.
            if (shoulder == null || wrist == null) return null;
            return new Wing(shoulder, wrist, feathers(parts, poses, side + "_p"), feathers(parts, poses, side + "_s"));
        }

        private static Joint[] feathers(Map<String, class_630> parts, Map<String, Map<String, float[]>> poses, String stem) {
            List<Joint> feathers = new ArrayList<>();
            // Federn sind ab 1 fortlaufend nummeriert; die Folge endet an der ersten Lücke.
            for (int i = 1; parts.containsKey(stem + i); i++) feathers.add(Joint.of(parts.get(stem + i), poses, stem + i));
            return feathers.toArray(new Joint[0]);
        }

        /**
         * Erst Schulter und Handgelenk, dann die Federn; {@code side} mit 1 oder -1
         * spiegelt die Bewegung, {@code speed} skaliert den Laufanteil.
         */
        void move(Motion motion, float speed, float side) {
            float open = motion.open;
            float amount = motion.amount;
            float degree = motion.age * 0.055F;
            float stroke = motion.walk * 0.3331F;
            // age drives the idle flap and walk the stride; the stride share is weighted by amount
            // times the capped speed.
            float air = amount * speed;
            shoulder.pose(open);
            wrist.pose(open);
            shoulder.part.field_3674 += side * (amount * 0.035F * class_3532.method_15374(degree)
                    + air * 0.05F * class_3532.method_15374(stroke));
            // Only the z offsets are multiplied by side, so the two wings mirror each other. The
            // larger phase shifts make the wrist lag the shoulder, and the feathers lag further.
            wrist.part.field_3674 += side * (amount * 0.045F * class_3532.method_15374(degree - 0.8F)
                    + air * 0.07F * class_3532.method_15374(stroke - 0.6F));
            float curl = amount * 0.03F * class_3532.method_15374(degree - 1.6F) + air * 0.05F * class_3532.method_15374(stroke - 1.2F);
            for (Joint primary : primaries) {
                primary.pose(open);
                primary.part.field_3674 += side * curl;
            }
            float bend = amount * 0.03F * class_3532.method_15374(degree - 1.0F) + air * 0.05F * class_3532.method_15374(stroke - 0.9F);
            for (Joint secondary : secondaries) {
                secondary.pose(open);
                // Secondaries bend about x without side, so both wings bend the same way.
                secondary.part.field_3654 += bend;
            }
        }
    }

    /** Ein gebackenes Cosmetic-Modell; bewegt werden nur Flügel und Uhr. */
    static final class Piece extends class_3879<Motion> {
        final Cosmetic cosmetic;
        final Anchor anchor;
        /** Die Leuchtschicht; {@code null}, wenn nichts leuchtet. */
        Piece glow;
        private final Wing right, left;
        private final class_630 watch;

        Piece(Cosmetic cosmetic, Anchor anchor, class_630 root, Map<String, class_630> parts, Map<String, Map<String, float[]>> poses) {
            super(root, class_12249::method_75994);
            this.cosmetic = cosmetic;
            this.anchor = anchor;
            // A wing is null unless its shoulder and wrist exist, and the wings move only when
            // both sides are present.
            right = Wing.of(parts, poses, "wing_r");
            left = Wing.of(parts, poses, "wing_l");
            watch = parts.get("watch");
        }

        @Override
        public void method_2819(Motion state) {
            super.method_2819(state);
            // Grundpose wiederherstellen, danach die Pose dieses Frames auflegen.
            method_63514();
            float p = state.amount;
            // Laufanteil, auf 1 gedeckelt.
            float speed = Math.min(1.0F, state.walkSpeed * 1.15f);
            if (right != null && left != null) {
                right.move(state, speed, 1f);
                left.move(state, speed, -1f);
            }
            // Die Uhr pendelt langsam und schwingt beim Laufen mit dem Bein.
            if (watch != null) {
                float tick = class_3532.method_15374(state.age * 0.09f) * 0.06f;
                float sway = class_3532.method_15374(state.walk * 0.6662F) * 0.12f * speed;
                // The sway is taken as an absolute value, so it always tilts the watch the same
                // way on x, in addition to following leftLeg minus bodyTilt.
                watch.field_3654 += state.leftLeg - state.bodyTilt - Math.abs(sway) * p;
                watch.field_3674 += tick * p;
            }
        }
    }

    /**
     * Per-frame input for Piece: amount scales every added offset and defaults to 1, and open is
     * the degree passed to Joint.pose.
     */
    static final class Motion {
        float amount = 1;
        float age, walk, walkSpeed, leftLeg, bodyTilt, open;
        boolean crouching;
    }
}
