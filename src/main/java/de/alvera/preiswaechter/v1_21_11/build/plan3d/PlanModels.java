package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_10889;
import net.minecraft.class_11515;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_4696;
import net.minecraft.class_5611;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.joml.Vector3fc;

/**
 * Die Flächen eines Blockzustands für das 3D-Bild, aus dem Blockmodell, das auch das Spiel zeichnet.
 *
 * <p>Je Zustand einmal gebaut und gemerkt; nach dem Neuladen der Ressourcen wird alles neu gebaut. Das
 * Bild fragt auch vom Hintergrund-Thread, darum ist der Speicher nebenläufig.</p>
 */
final class PlanModels {

    /** Directional shade of a face, by side ordinal: down, up, north, south, west, east. */
    private static final float[] SIDE_SHADE = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};
    /** Flat colour of blocks whose map colour is clear, such as glass. */
    private static final int CLEAR_FLAT = 0xC8CED6;
    /**
     * Kept once because an enum's values() returns a new array on every call, and build walks it
     * for every model part.
     */
    private static final class_2350[] SIDES = class_2350.values();

    /** Stands for "no faces" in the map, which takes no null values. */
    private static final Shape NONE = new Shape(0, new byte[0], new int[0], new float[0], false, false);

    /**
     * Filled by whichever thread asks first. Two threads may build the same state at once; the
     * later put wins, and both results come from the same state.
     */
    private static final Map<class_2680, Shape> SHAPES = new ConcurrentHashMap<>();
    /**
     * Volatile so that a build on the background thread sees the increment made by reloaded() or
     * afterReload on another thread.
     */
    private static volatile int revision;
    /** A reload happened; the plan's shapes are built again on the next tick. */
    private static volatile boolean stale;

    private PlanModels() {}

    /**
     * Die Flächen eines Blockzustands.
     *
     * @return die Form, oder {@code null}, wenn der Zustand nichts zu zeichnen hat (Luft, unsichtbar)
     */
    static Shape shape(class_2680 state) {
        Shape shape = SHAPES.get(state);
        if (shape == null) {
            // Read before building, not after. A reload that runs during the build then changes
            // it, and the check below drops the result.
            int seen = revision;
            shape = build(state);
            // A shape built across a reload may hold the old atlas, so it is not kept then.
            if (seen == revision) {
                SHAPES.put(state, shape);
            }
        }
        // NONE is stored like any other shape, so a state with nothing to draw is built only once;
        // callers still get null.
        return shape == NONE ? null : shape;
    }

    /** Baut die Form eines Zustands ohne sie zu merken; wirft, wo die Modell-Auswahl wirft. */
    static void probe(class_2680 state) {
        // The shape is thrown away; callers use this only for whether the model lookup throws.
        build(state);
    }

    /** Die Ressourcen wurden neu geladen: alle Formen verfallen. */
    static void reloaded() {
        SHAPES.clear();
        // Builds already running when this happens see a changed revision and skip their put, so
        // they cannot refill the emptied map.
        revision++;
        stale = true;
    }

    /** Zählt bei jedem Neuladen hoch; geht in den Schlüssel der vorbereiteten Bilder ein. */
    static int revision() {
        return revision;
    }

    /** Baut nach einem Neuladen die Formen des aktuellen Plans neu, einmal je Neuladen. */
    static void afterReload(PlanBlocks plan) {
        if (!stale) {
            return;
        }
        // Cleared first, so the work runs at most once per reload, even if prepare throws.
        stale = false;
        // Shapes asked for while the reload was still running may hold half-loaded models.
        SHAPES.clear();
        // A second bump. Shapes built between reloaded() and now are not stored, and prepared
        // images keyed on the old revision no longer match.
        revision++;
        // With no plan the cache is only emptied; shapes are then built on first use.
        if (plan != null) {
            prepare(plan);
        }
    }

    /** Baut die Formen aller Zustände eines Plans vorab, damit das Bild sie nur noch nachschlägt. */
    static void prepare(PlanBlocks plan) {
        for (class_2680 state : plan.kinds) {
            shape(state);
        }
    }

    private static Shape build(class_2680 state) {
        if (state.method_26215()) {
            return NONE;
        }
        // A fixed seed picks the same model variant every time, so a state always looks the same.
        List<class_10889> parts = class_310.method_1551().method_1541().method_3349(state)
            .method_68512(class_5819.method_43049(42));
        // Parallel lists: sides holds the cull side of the quad at the same index, and add keeps
        // them aligned.
        List<class_777> quads = new ArrayList<>();
        List<Byte> sides = new ArrayList<>();
        for (class_10889 part : parts) {
            // Quads without a cull side are always drawn; -1 says there is no neighbour to test.
            add(part.method_68509(null), -1, quads, sides);
            for (class_2350 side : SIDES) {
                add(part.method_68509(side), side.ordinal(), quads, sides);
            }
        }
        // A model without quads is cached as NONE, so shape() returns null for it.
        if (quads.isEmpty()) {
            return NONE;
        }

        // Tinted faces (grass, leaves, water) take the block's colour without a world, as in an
        // inventory; -1 means no tint.
        int tint = class_310.method_1551().method_1505().method_1697(state, null, null, 0);
        // Only RGB is kept, since colour() sets the alpha. "No tint" becomes white, which leaves
        // the shade alone.
        tint = tint == -1 ? 0xFFFFFF : tint & 0xFFFFFF;

        int faces = quads.size();
        byte[] faceSides = new byte[faces];
        // Example: 3 faces need 3 bytes of sides, 12 corner colours and 60 corner floats. All four
        // colours of one face are the same here.
        int[] colours = new int[faces * 4];
        float[] corners = new float[faces * 4 * 5];
        for (int face = 0; face < faces; face++) {
            class_777 quad = quads.get(face);
            faceSides[face] = sides.get(face);
            // Indexed by comp_3723's ordinal, not by the cull side, so quads filed under -1 are
            // shaded too. Quads where comp_3725 is false keep full brightness.
            float shade = quad.comp_3725() ? SIDE_SHADE[quad.comp_3723().ordinal()] : 1f;
            int colour = colour(quad.method_3360() ? tint : 0xFFFFFF, shade);
            for (int corner = 0; corner < 4; corner++) {
                Vector3fc position = quad.method_76648(corner);
                long uv = quad.method_76649(corner);
                // Five floats per corner: x, y, z in the block, u, v on the block atlas.
                int at = (face * 4 + corner) * 5;
                corners[at] = position.x();
                corners[at + 1] = position.y();
                corners[at + 2] = position.z();
                corners[at + 3] = class_5611.method_76641(uv);
                corners[at + 4] = class_5611.method_76642(uv);
                colours[face * 4 + corner] = colour;
            }
        }

        class_3620 map = state.method_26205(class_2682.field_12294, class_2338.field_10980);
        // Alpha is masked off; flat is plain 0xRRGGBB.
        int flat = map == null || map == class_3620.field_16008 ? CLEAR_FLAT : map.field_16011 & 0xFFFFFF;
        // Translucent blocks (glass panes, ice) never hide what lies behind them.
        boolean clear = class_4696.method_23679(state) == class_11515.field_60926;
        boolean full = state.method_26234(class_2682.field_12294, class_2338.field_10980);
        // A state that passes method_26216 still does not occlude if it is translucent.
        boolean occludes = state.method_26216() && !clear;
        return new Shape(flat, faceSides, colours, corners, occludes, full);
    }

    /** Files the quads of one cull side. */
    private static void add(List<class_777> from, int side, List<class_777> quads, List<Byte> sides) {
        for (class_777 quad : from) {
            quads.add(quad);
            // The byte cast holds: sides are only -1 or an ordinal from 0 to 5.
            sides.add((byte) side);
        }
    }

    /** An opaque colour, darkened by a shade. */
    private static int colour(int rgb, float shade) {
        // Example: 0x80FF40 at shade 0.5 gives 0xFF408020 (255 * 0.5 rounds to 128). Shades here
        // never exceed 1, so no channel spills into the next.
        return 0xFF000000 | Math.round((rgb >> 16 & 0xFF) * shade) << 16
            | Math.round((rgb >> 8 & 0xFF) * shade) << 8 | Math.round((rgb & 0xFF) * shade);
    }

    /** Die Flächen eines Blockzustands. */
    static final class Shape {
        /** Einfarbig: die Kartenfarbe des Blocks ({@code 0xRRGGBB}), für flache Bilder und grobe Würfel. */
        final int flat;
        /** Je Fläche die Richtung des Nachbarn, der sie verdecken kann, als Ordinalzahl; {@code -1} ohne. */
        final byte[] sides;
        /** Je Fläche vier Eckfarben (ARGB): Richtungsschatten und Einfärbung. */
        final int[] colours;
        /** Je Ecke fünf Werte: x, y, z im Block, u, v im Blockatlas. */
        final float[] corners;
        /** Verdeckt die Nachbarflächen ganz: undurchsichtiger voller Würfel. */
        final boolean occludes;
        /** Füllt den ganzen Block, auch wenn er durchscheint (Glas, Laub). */
        final boolean full;

        /**
         * The arrays are stored without copying; nothing may change them after construction, since
         * other threads read the cached shape.
         */
        Shape(int flat, byte[] sides, int[] colours, float[] corners, boolean occludes, boolean full) {
            this.flat = flat;
            this.sides = sides;
            this.colours = colours;
            this.corners = corners;
            this.occludes = occludes;
            this.full = full;
        }

        /** Anzahl der Flächen. */
        int faces() {
            // colours has four entries and corners twenty entries per face.
            return sides.length;
        }
    }
}
