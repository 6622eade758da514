package de.alvera.preiswaechter.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ein Kleid aus flachen Vierecken, geladen aus einem JSON-Blob. Von hier gehen nur Zahlen raus:
 * wo ein Teil hängt, was es darf, und die Vierecke selbst.
 *
 * <p>Format 1, ein JSON-Blob je Kleid:
 * <pre>{@code
 * {"format":1, "size":[64,64],
 *  "skirt": {"top":12, "halfWidth":10, "halfDepth":5.5, "round":0.25, "length":13, "flare":55,
 *            "columns":32,
 *            "outer":[0,22,22,38], "inner":[0,25,22,10], "rim":[0,0,22,7], "under":[0,0,22,3],
 *            "pleat":0.06, "thick":4, "clear":0.5, "most":1.0, "back":0.0, "follow":0.04,
 *            "open":0},
 *
 *  "backOut":0, "hipOut":0,
 *  "parts":[{"name":"mantel", "anchor":"body", "arms":"both", "armour":"chest",
 *            "ego":false, "unter":false,
 *            "swing":{"pivot":[0,12,0],"hang":0.35,"most":0.55,"skirt":false,
 *                     "lift":0,"forward":0},
 *            "q":[cx,cy,cz,u,v, ex,ey,ez,u,v, ...],
 *            "leuchtet":false}]}
 * }</pre>
 *
 * <p>Je Viereck vier Ecken mit x, y, z und Pixel-UV; die Flächennormale ergibt sich aus den
 * Diagonalen.
 *
 * <p>Der Rock ist kein Teil: {@link Skirt} hält seine Parameter, {@link SkirtShape} erzeugt die
 * Geometrie.
 */
public final class Garment {

    /** Woran ein Teil haftet. */
    public enum Anchor {
        /**
         * The order is irrelevant; parse looks values up by name in upper case.
         */
        BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

        public boolean arm() { return this == RIGHT_ARM || this == LEFT_ARM; }
        public boolean leg() { return this == RIGHT_LEG || this == LEFT_LEG; }
    }

    /** Je Figur sichtbar: beide, nur breite oder nur schlanke Arme. */
    public enum Arms {
        BOTH, WIDE, SLIM;

        public boolean fits(boolean slimModel) {
            // BOTH fits either model; WIDE fits only non-slim and SLIM only slim.
            return this == BOTH || (this == SLIM) == slimModel;
        }
    }

    /**
     * Welche Rüstung das Teil verdeckt: {@code NONE} ist immer sichtbar, {@code CHEST} nur ohne
     * Brustteil (außer {@code under}), {@code LEGS} nur ohne Beinschutz, {@code FEET} nur ohne Stiefel.
     */
    public enum Cover {
        NONE, CHEST, LEGS, FEET
    }

    /** Pendelparameter eines Teils. */
    public record Swing(float[] pivot, float hang, float most, boolean skirt, Anchor leg,
            float lift, float forward) {}

    /**
     * Ein Teil: Vierecke mit je Ecke x, y, z, u, v und eine flache Normale je Viereck.
     */
    public static final class Part {

        final String name;
        final Anchor anchor;
        final Arms arms;
        final Cover cover;
        final boolean firstPerson;
        /** Bei {@code CHEST} auch unter Brustrüstung sichtbar. */
        final boolean under;
        /** Pendeln — null = starr an seinem Anker. */
        final Swing swing;
        /** Leuchtet selbst. */
        final boolean glows;
        /**
         * Parse divides UV by the texture size; a part built with pixel UV keeps pixels here.
         */
        final float[] quads;    // 5 Floats je Eck: x,y,z,u,v (UV in 0..1, y nach unten wie Pixel)
        final float[] normals;  // 3 Floats je Viereck

        Part(String name, Anchor anchor, Arms arms, Cover cover, boolean firstPerson, boolean under,
                Swing swing, boolean glows, float[] quads) {
            this.name = name;
            this.anchor = anchor;
            this.arms = arms;
            this.cover = cover;
            this.firstPerson = firstPerson;
            this.under = under;
            this.swing = swing;
            this.glows = glows;
            this.quads = quads;
            // 20 floats per quad (4 corners × 5); any remainder after division would be ignored,
            // but parse rejects it.
            this.normals = new float[quads.length / 20 * 3];
            for (int q = 0; q < quads.length / 20; q++) {
                normal(quads, q * 20, this.normals, q * 3);
            }
        }

        public String name() { return name; }
        public Anchor anchor() { return anchor; }
        public Arms arms() { return arms; }
        public Cover cover() { return cover; }
        public boolean firstPerson() { return firstPerson; }
        public boolean under() { return under; }
        public Swing swing() { return swing; }
        public boolean glows() { return glows; }
        public float[] quads() { return quads; }
        public float[] normals() { return normals; }
        public int faces() { return quads.length / 20; }
    }

    /**
     * Die Parameter des Rocks. Die Regionen {@code outer}, {@code inner}, {@code rim} und {@code under}
     * sind Atlas-Streifen in UV (0..1); {@code open} ist die Zahl offener Spalten an jedem Ende.
     */
    public record Skirt(float top, float halfWidth, float halfDepth, float round, float length,
            float flare, int columns, float pleat, float thick, float clear,
            float most, float back, float follow, float[] outer, float[] inner, float[] rim,
            float[] under, float lying, int open) {

        /** Ausstellung zwischen {@code flare} ({@code 0}) und {@code lying} ({@code 1}). */
        public float rest(float lift) {
            // Lift is clamped to 0..1, e.g. flare 55, lying 85, lift 0.5 gives 70.
            float f = Math.max(0, Math.min(1, lift));
            return flare + (this.lying - this.flare) * f;
        }

        /** Gehört die Spalte zur Öffnung an einem der Enden? */
        public boolean gap(int column) {
            // With columns 32 and open 2, columns 0, 1, 30 and 31 are gaps; open 0 gives none.
            return column < this.open || column >= this.columns - this.open;
        }
    }

    private final List<Part> parts;
    private final Skirt skirt;
    /** Texturgröße in Pixeln. */
    private final int width;
    private final int height;
    private final float backOut;
    private final float hipOut;

    private Garment(List<Part> parts, Skirt skirt, int width, int height,
            float backOut, float hipOut) {
        // Copied, so the list from parse cannot change afterwards.
        this.parts = List.copyOf(parts);
        this.skirt = skirt;
        this.width = width;
        this.height = height;
        this.backOut = backOut;
        this.hipOut = hipOut;
    }

    public float backOut() { return this.backOut; }
    public float hipOut() { return this.hipOut; }

    public List<Part> parts() { return this.parts; }
    public Skirt skirt() { return this.skirt; }
    public int width() { return this.width; }
    public int height() { return this.height; }

    /** Anzahl Vierecke für diese Armform, Rock eingeschlossen. */
    public int faces(boolean slimModel) {
        int sum = 0;
        for (Part part : this.parts) {
            if (part.arms().fits(slimModel)) sum += part.faces();
        }
        // The skirt is counted regardless of arm model.
        if (this.skirt != null) sum += SkirtShape.faces(this.skirt);
        return sum;
    }

    /** Ob ein Teil bei dieser Armform und der getragenen Rüstung sichtbar ist. */
    public static boolean shown(Part part, boolean slimModel, boolean chest, boolean legs, boolean feet) {
        if (!part.arms().fits(slimModel)) return false;
        return switch (part.cover()) {
            case NONE -> true;
            // CHEST parts stay visible under chest armour only when marked under.
            case CHEST -> !chest || part.under();
            case LEGS -> !legs;
            case FEET -> !feet;
        };
    }

    /**
     * Pendelwinkel eines Teils als {@code {rotX, rotZ}}, begrenzt auf {@code most}. Teile mit
     * {@code leg} folgen zusätzlich {@code climb}.
     */
    public static float[] swing(Swing swing, float phase, float speed, float age, float dir,
            float heading, float climb) {
        // Speed is clamped at 1, reached from about 0.87.
        float pace = Math.min(1F, speed * 1.15F);
        float shock = (float) Math.sin(phase * 0.6662F) * 0.28F * pace;
        float flutter = (float) Math.sin(age * 0.085F) * 0.035F;
        // The backward hang scales with dir; the shock only pushes in the heading direction.
        float rotX = -swing.hang() * dir + heading * (Math.abs(shock) * 0.6F + flutter);
        float rotZ = heading * (shock + (float) Math.sin(age * 0.061F + 1.3F) * 0.03F);
        if (swing.leg() != null) {
            float up = swing.lift() * Math.abs(climb);
            // A negative lift bounds rotZ from above, a positive one from below, so climbing tilts
            // the part at least that far.
            rotZ = swing.lift() < 0F ? Math.min(rotZ, up) : Math.max(rotZ, up);
            // Forward applies only while descending (climb < 0); climbing gives min(rotX, 0).
            rotX = Math.min(rotX, swing.forward() * Math.min(0F, climb));
        }
        float l = swing.most();
        // Both angles are clamped symmetrically to ±most, e.g. most 0.55 turns 0.8 into 0.55.
        return new float[]{ Math.max(-l, Math.min(l, rotX)), Math.max(-l, Math.min(l, rotZ)) };
    }

    /** Gibt es Rock-Geometrie zu bauen? */
    public boolean skirtShown() { return this.skirt != null; }

    /** Blob → Kleid. Wirft bei falschem Format {@link IllegalArgumentException}. */
    public static Garment parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // A missing format key throws a NullPointerException, not an IllegalArgumentException.
        if (o.get("format").getAsInt() != 1) {
            throw new IllegalArgumentException("Kleid-Format " + o.get("format"));
        }
        JsonArray size = o.getAsJsonArray("size");
        int width = size.get(0).getAsInt();
        int height = size.get(1).getAsInt();

        List<Part> parts = new ArrayList<>();
        for (JsonElement element : o.getAsJsonArray("parts")) {
            JsonObject part = element.getAsJsonObject();
            // Unknown anchor names throw from valueOf; anchor has no default.
            Anchor anchor = Anchor.valueOf(part.get("anchor").getAsString().toUpperCase(Locale.ROOT));
            Arms arms = part.has("arms")
                    ? Arms.valueOf(part.get("arms").getAsString().toUpperCase(Locale.ROOT)) : Arms.BOTH;
            Cover cover = part.has("armour")
                    ? Cover.valueOf(part.get("armour").getAsString().toUpperCase(Locale.ROOT)) : Cover.NONE;
            boolean firstPerson = part.has("ego") && part.get("ego").getAsBoolean();
            boolean under = part.has("unter") && part.get("unter").getAsBoolean();
            Swing swing = null;
            if (part.has("swing")) {
                JsonObject s = part.getAsJsonObject("swing");
                // pivot, hang and most are required; the other swing fields default to false, null
                // or 0.
                swing = new Swing(floats(s.getAsJsonArray("pivot")),
                        s.get("hang").getAsFloat(), s.get("most").getAsFloat(),
                        s.has("skirt") && s.get("skirt").getAsBoolean(),
                        s.has("leg")
                                ? Anchor.valueOf(s.get("leg").getAsString().toUpperCase(Locale.ROOT)) : null,
                        s.has("lift") ? s.get("lift").getAsFloat() : 0F,
                        s.has("forward") ? s.get("forward").getAsFloat() : 0F);
            }
            float[] quads = floats(part.getAsJsonArray("q"));
            // A multiple of 20 is needed; an empty array passes and yields a part with no faces.
            if (quads.length % 20 != 0) {
                throw new IllegalArgumentException("Teil " + part.get("name") + ": keine Vierecke");
            }
            // Starts at 3, the u of the first corner, with stride 5; e.g. u 32 at width 64 becomes
            // 0.5.
            for (int i = 3; i < quads.length; i += 5) { // UV Pixel → 0..1
                quads[i] /= width;
                quads[i + 1] /= height;
            }
            boolean glows = part.has("leuchtet") && part.get("leuchtet").getAsBoolean();
            parts.add(new Part(part.get("name").getAsString(), anchor, arms, cover, firstPerson,
                    under, swing, glows, quads));
        }

        Skirt skirt = null;
        if (o.has("skirt")) {
            JsonObject s = o.getAsJsonObject("skirt");
            skirt = new Skirt(s.get("top").getAsFloat(), s.get("halfWidth").getAsFloat(),
                    s.get("halfDepth").getAsFloat(), s.get("round").getAsFloat(),
                    s.get("length").getAsFloat(), s.get("flare").getAsFloat(),
                    s.get("columns").getAsInt(), s.get("pleat").getAsFloat(),
                    s.get("thick").getAsFloat(), s.get("clear").getAsFloat(),
                    s.get("most").getAsFloat(), s.get("back").getAsFloat(),
                    s.get("follow").getAsFloat(),
                    region(s, "outer", width, height), region(s, "inner", width, height),
                    region(s, "rim", width, height), region(s, "under", width, height),
                    s.has("lying") ? s.get("lying").getAsFloat() : s.get("flare").getAsFloat(),
                    s.has("open") ? s.get("open").getAsInt() : 0);
            // Spaltenzahl begrenzen; die Öffnung darf höchstens ein Viertel der Spalten je Ende sein.
            if (skirt.columns() < 8 || skirt.columns() > 64) {
                // Columns limited to 8..64.
                throw new IllegalArgumentException("Rock: " + skirt.columns() + " Falten");
            }
            // E.g. 32 columns allow open up to 8; 8 × 4 = 32 is still accepted.
            if (skirt.open() < 0 || skirt.open() * 4 > skirt.columns()) {
                throw new IllegalArgumentException("Rock: Öffnung " + skirt.open());
            }
        }
        return new Garment(parts, skirt, width, height,
                o.has("backOut") ? o.get("backOut").getAsFloat() : 0F,
                o.has("hipOut") ? o.get("hipOut").getAsFloat() : 0F);
    }

    /** Ein Atlas-Streifen {@code [x, y, Breite, Höhe]} in Pixeln → dasselbe in 0..1. */
    private static float[] region(JsonObject skirt, String key, int width, int height) {
        float[] px = floats(skirt.getAsJsonArray(key));
        // Both position and size are scaled, e.g. [0,22,22,38] at 64×64 becomes [0, 0.34, 0.34,
        // 0.59].
        return new float[] { px[0] / width, px[1] / height, px[2] / width, px[3] / height };
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /** Flächennormale eines Vierecks (ab {@code at}) nach {@code out[o..o+2]}. */
    static void normal(float[] q, int at, float[] out, int o) {
        // The first diagonal runs from corner 0 to corner 2 (offset 10), the second from corner 1
        // to 3 (offsets 5 and 15).
        float ux = q[at + 10] - q[at], uy = q[at + 11] - q[at + 1], uz = q[at + 12] - q[at + 2];
        float vx = q[at + 15] - q[at + 5], vy = q[at + 16] - q[at + 6], vz = q[at + 17] - q[at + 7];
        // The cross product of the diagonals; its direction follows the corner winding.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6F) { // degeneriertes Viereck — nach unten, nie NaN im Modell
            out[o] = 0F;
            out[o + 1] = -1F;
            out[o + 2] = 0F;
            return;
        }
        out[o] = nx / len;
        out[o + 1] = ny / len;
        out[o + 2] = nz / len;
    }
}
