/*
 * Lets the user arrange HUD widgets and extra items over the running game. On each frame it
 * rebuilds a list of Part records from HudWidgetRegistry placements and HudExtra frames, then
 * draws them with overlap warnings, snap guides and name tags, and finally draws a scaled control
 * panel whose click areas it records as Button entries. A mouse press runs a panel Button, starts
 * a panel drag, or picks a part and enters MOVE or SIZE mode. Drag events update dragX/dragY or
 * the registry scale, and parts() shows the dragged part at that temporary position. On release
 * the final spot goes to the registry, or an extra receives a corner; method_25432 then saves
 * everything.
 */
package de.alvera.labyshim.client.gui.hud;

import de.alvera.labyshim.client.gui.Draw;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.preiswaechter.StreamMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_11876;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Bearbeitet die HUD-Widgets direkt über dem laufenden Spiel: Ziehen versetzt
 * (mit Einrasten an Rändern und an den anderen Widgets), der Rand ändert die
 * Größe. Eine einklappbare Liste schaltet die Posten an/aus und setzt sie zurück;
 * ein Klick auf einen Namen wählt den Posten aus.
 *
 * Das Spiel pausiert dabei nicht, damit man sieht, wo die Einblendungen hinfallen.
 */
public final class HudEditorScreen extends class_437 {
    /** Akzentfarbe. */
    private static final int ACCENT = 0xFF3DE0FF;
    private static final int TEXT = 0xFFE6E9EF;
    private static final int DIM = 0xFF8C94A5;
    /** Farbe für Abgeschaltetes. */
    private static final int OFF = 0xFFFF8080;
    /**
     * Panel fill and outline; the fill's alpha byte is below 0xFF, so the world stays faintly
     * visible behind the list.
     */
    private static final int PANEL = 0xE8101820;
    private static final int PANEL_EDGE = 0xFF2B4A5A;
    /** Einrast-Schwelle in px. */
    private static final float SNAP = 5f;
    /** Abstand zum Bildschirmrand und zu Nachbarn beim Einrasten. */
    private static final float MARGIN = 4f;
    /** Luft zwischen einer Einblendung und dem angrenzenden Inhalt. */
    private static final float GAP = 4f;
    /** Kantenlänge der Griffquadrate. */
    private static final int HANDLE = 4;

    // Greifweite um den Rand und die Randbits eines Griffs.
    private static final int GRIP = 3;
    /**
     * Bit flags for gripped edges, combined with |. A corner holds one horizontal and one vertical
     * bit (for example LEFT | TOP = 5), while a single bit means a side grip.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int TOP = 4;
    private static final int BOTTOM = 8;
    /** Zeilenhöhe der Liste. */
    private static final int ROW = 12;
    /** Kopfhöhe des Panels; auch Mindestmaß für Seitengriffe. */
    private static final int HEAD = 16;

    /** Höhe des Fußes unter den Zeilen (px): Knopf, Hinweiszeile, Polster. */
    private static final int FOOT = 16;

    /** Grundpanel um diesen Versatz verschoben – die Wahl hält über Schließen hinweg. */
    private static float panelShiftX;
    /**
     * Both offsets are in panel coordinates (divided by listScale), not screen pixels. panel()
     * adds them to the centred position and clamps afterwards, so a stored shift may exceed what
     * is visible. Being static, they outlive this instance.
     */
    private static float panelShiftY;
    /** Liste eingeklappt. */
    private static boolean folded;
    /** Ob der Nutzer den Zustand selbst gesetzt hat, und die Fenstergröße deshalb
     *  nicht mehr entscheidet. */
    private static boolean foldChosen;

    /** Rahmenfarbe für Posten, an denen gerade eingerastet wird. */
    private static final int GOLD = 0xFFFFC845;
    /** Überdeckte Posten. */
    private static final int CLASH = 0xFFFF7A45;
    /** Pillenstil: stiller Schalter. */
    private static final int CALM = 1;
    /** Pillenstil: Streaming-Signal. */
    private static final int RED = 2;

    /**
     * Source of placements, labels and extras, and the target of every edit. Parts are read anew
     * from it on each frame and each event instead of being cached.
     */
    private final HudWidgetRegistry registry;
    /**
     * Screen handed to field_22787.method_1507 when the editor closes.
     */
    private final class_437 parent;

    /** Ein Posten im Editor: HUD-Widget oder Zusatzposten. */
    private record Part(HudWidget<?> widget, HudExtra extra, String label,
                        float x, float y, float w, float h, float scale, boolean hidden) {
        /**
         * Extras get the "extra:" prefix so they share one id space with widgets in selected,
         * dragging, rowHover and clashes.
         */
        String id() { return widget != null ? widget.getId() : "extra:" + extra.id(); }

        /**
         * The hit area is the drawn outline (2 px outside the part) widened by GRIP on every side.
         * Example: x=10, w=20 accepts mx from 5 to 35.
         */
        boolean contains(float mx, float my) {
            return mx >= x - 2 - GRIP && my >= y - 2 - GRIP
                && mx <= x + w + 2 + GRIP && my <= y + h + 2 + GRIP;
        }

        /** Welche Ränder hier gegriffen sind (LEFT/RIGHT/TOP/BOTTOM). */
        int grip(float mx, float my) {
            // Parts that cannot be resized never report a grip, so a press on their edge starts a
            // move instead.
            if (!sizable() || !contains(mx, my)) return 0;
            int g = 0;
            if (Math.abs(mx - (x - 2)) <= GRIP) g |= LEFT;
            else if (Math.abs(mx - (x + w + 2)) <= GRIP) g |= RIGHT;
            // Top and bottom count alone only on parts at least HEAD tall; on flatter parts they
            // count only together with a side, that is, as a corner.
            boolean deep = h >= HEAD;
            boolean side = g != 0;
            if (Math.abs(my - (y - 2)) <= GRIP && (deep || side)) g |= TOP;
            else if (Math.abs(my - (y + h + 2)) <= GRIP && (deep || side)) g |= BOTTOM;
            // Schmale Posten: reine Seitengriffe taugen nicht, nur Ecken.
            if (w < HEAD && (g & (LEFT | RIGHT)) != 0 && (g & (TOP | BOTTOM)) == 0) return 0;
            return g;
        }

        /**
         * Widgets can always be moved; an extra decides through its own movable().
         */
        boolean movable() { return widget != null || extra.movable(); }

        /**
         * An extra is resizable only when its size() is a number; the same NaN later shows up as
         * Part.scale and is printed as "–".
         */
        boolean sizable() { return widget != null || !Float.isNaN(extra.size()); }
    }

    /**
     * Half-open rectangle: the right and bottom edges belong to the neighbour, so adjacent chips
     * never both match.
     */
    private record Button(float x, float y, float w, float h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /**
     * MOVE and SIZE act on the part named by dragging, and PANEL moves the list itself; mode is
     * null when no drag is running.
     */
    private enum Mode { MOVE, SIZE, PANEL }

    /**
     * Click areas recorded while the panel is drawn and rebuilt every frame. Chips insert at index
     * 0 and row areas are appended, so the first match in the list is the most recently drawn
     * chip.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Panel rectangle {x, y, w, h}, converted to screen pixels at the end of render. It is zeroed
     * while a drag runs, which makes overPanel report false everywhere.
     */
    private float[] panelBox = new float[4];
    /** Zeile, über der die Maus steht – ihr Posten wird hervorgehoben. */
    private String rowHover;
    /**
     * Id of the chosen part. It keeps its grips, its large name tag and its place at the end of
     * the part list until a click lands on empty space.
     */
    private String selected;
    /**
     * Id of the part under the mouse drag, or the literal "panel" in PANEL mode; null when idle.
     */
    private String dragging;
    private Mode mode;
    /**
     * Meaning depends on mode. MOVE stores the cursor offset from the part's origin; SIZE stores
     * the cursor at press time; PANEL stores the cursor in panel coordinates minus the current
     * shift.
     */
    private float grabX, grabY;
    /** Position des gezogenen Postens. */
    private float dragX, dragY;
    /**
     * Stays false until the cursor has moved at least 2 px, so a plain click neither snaps nor
     * saves a position.
     */
    private boolean moved;

    /**
     * Snapshot of the part at the start of a resize; every drag step scales relative to these
     * values, not to the current box.
     */
    private float startScale, startX, startY, startW, startH;
    /**
     * Edge bits captured at press time; they stay fixed even if the cursor leaves the edge during
     * the drag.
     */
    private int grip;
    /**
     * Number of resize(±1) steps already applied to an extra during the current drag.
     */
    private int sizeSteps;
    /** Hilfslinien während des Ziehens, {achse, position}: 0 = senkrecht, 1 = waagrecht. */
    private final List<float[]> guides = new ArrayList<>();
    /**
     * Last render mouse position, used by drawPart to light up edges under the cursor.
     */
    private int mouseX, mouseY;
    /** Wie eine Pille gezeichnet wird: 0 normal, 1 stiller Schalter, 2 Streaming. */
    private int chipStyle;
    /** Skalierung des Panels beim Zeichnen (siehe listScale). */
    private float panelK = 1;

    /** Posten, an denen gerade eingerastet wird. */
    private final List<String> partners = new ArrayList<>();
    /** Überdeckte Posten, in jedem Bild neu ermittelt. */
    private final Set<String> clashes = new HashSet<>();
    /** Belegte Namensfelder dieses Bildes; kleine Namen weichen ihnen aus. */
    private final List<float[]> tags = new ArrayList<>();
    /** Zeitpunkt der ersten Rückfrage; ein zweiter Klick binnen 3 s setzt alles zurück. */
    private long resetAsked;

    /**
     * The title component carries the German "HUD-Editor" text.
     */
    public HudEditorScreen(HudWidgetRegistry registry, class_437 parent) {
        super(class_2561.method_43470("HUD-Editor"));
        this.registry = registry;
        this.parent = parent;
    }

    /**
     * Forwards each tick to the registry so it can keep its editor-specific state current.
     */
    @Override public void method_25393() { registry.tickEditor(); }

    /** Niedrige Fenster starten mit eingeklappter Liste, solange der Nutzer nicht selbst gewählt hat. */
    @Override
    protected void method_25426() {
        // The height rule applies only while foldChosen is false. After the Liste chip is clicked,
        // the chosen fold state also holds for later editors, because both flags are static.
        if (!foldChosen) folded = field_22790 < 300;
    }

    /** Alle Posten: HUD-Widgets und Zusatzposten; der ausgewählte zuletzt. */
    private List<Part> parts() {
        // Widgets come first in registry order, then extras that currently have a frame; the order
        // decides drawing and hit priority.
        List<Part> out = new ArrayList<>();
        // Placements are computed with a context that carries no graphics object and a mouse
        // position of -1,-1.
        ScreenContext context = new ScreenContext(null, -1, -1, 0f);
        for (HudWidgetRegistry.Placement pl : registry.placements(context, field_22789, field_22790,
            true)) {
            // During MOVE or SIZE the dragged widget is reported at dragX/dragY instead of its
            // stored spot, so it follows the cursor before anything is saved.
            float x = pl.x(), y = pl.y();
            if ((mode == Mode.MOVE || mode == Mode.SIZE)
                && pl.widget().getId().equals(dragging)) { x = dragX; y = dragY; }
            out.add(new Part(pl.widget(), null, HudWidgetRegistry.label(pl.widget().getId()),
                x, y, pl.w(), pl.h(), pl.scale(), pl.hidden()));
        }
        for (HudExtra extra : registry.extras()) {
            // Extras without a frame (null) are left out entirely, so they are neither drawn nor
            // clickable.
            int[] fr = extra.frame(field_22789, field_22790);
            if (fr == null) continue;
            float ex = fr[0], ey = fr[1];
            // Only MOVE substitutes the position for extras; resizing an extra changes its real
            // frame step by step.
            if (mode == Mode.MOVE && ("extra:" + extra.id()).equals(dragging)) {
                ex = dragX; ey = dragY;
            }
            out.add(new Part(null, extra, extra.label(), ex, ey, fr[2], fr[3],
                extra.size(), !extra.shown()));
        }
        // Moving the selected part to the end makes it draw on top and makes at() prefer it
        // wherever parts overlap.
        Part on = selected == null ? null : find(out, selected);
        if (on != null) { out.remove(on); out.add(on); }
        return out;
    }

    /**
     * Linear search by id; returns null when no part carries it.
     */
    private static Part find(List<Part> parts, String id) {
        for (Part p : parts) if (p.id().equals(id)) return p;
        return null;
    }

    /** Oberstes Ziel unter dem Mauszeiger: spätere Einträge liegen vorn. */
    private static Part at(List<Part> parts, float mx, float my) {
        // Keeps overwriting out, so the last matching part wins; this matches the drawing order,
        // where later parts lie on top.
        Part out = null;
        for (Part p : parts) if (p.contains(mx, my)) out = p;
        return out;
    }

    /**
     * Replaces the default background with a single translucent fill over the whole screen.
     */
    @Override
    public void method_25420(class_332 g, int mx, int my, float d) {
        // Die Welt nur leicht abdunkeln, ohne Weichzeichner.
        g.method_25294(0, 0, field_22789, field_22790, 0x48000000);
    }

    /**
     * Draw order per frame: overlap check, zones, parts, guides, zone names, small tags, the front
     * tag, the corner target, the panel and finally the cursor shape. Later layers cover earlier
     * ones.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        // The superclass call comes first, so everything below is drawn on top of it.
        super.method_25394(g, mx, my, d);
        mouseX = mx;
        mouseY = my;

        // Rebuilt each frame, so registry changes from clicks, keys or scrolling show up
        // immediately.
        List<Part> parts = parts();
        Part dragged = dragging == null ? null : find(parts, dragging);
        // Überdeckungen in jedem Bild neu bestimmen.
        findClashes(parts);
        // Bereiche zuerst, damit Einblendungen obendrauf liegen.
        zones(g, parts);

        ScreenContext context = new ScreenContext(g, mx, my, d);
        // panelBox still holds the previous frame's panel here, because the panel is drawn near
        // the end of this method.
        boolean overPanel = overPanel(mx, my);
        // No hover highlight or grip preview while dragging or while the cursor is over the panel.
        Part hovered = dragging == null && !overPanel ? at(parts, mx, my) : null;

        for (Part p : parts) drawPart(g, context, p, hovered);

        // Guide lines span the whole screen: axis 0 draws a 1 px vertical line at x, and axis 1 a
        // horizontal line at y.
        for (float[] guide : guides) {
            if (guide[0] == 0) g.method_25294((int) guide[1], 0, (int) guide[1] + 1, field_22790, 0xD0FFC845);
            else g.method_25294(0, (int) guide[1], field_22789, (int) guide[1] + 1, 0xD0FFC845);
        }

        // Tag rectangles are collected anew each frame; zone names go in first, so small tags
        // avoid them.
        tags.clear();
        // Bereichsnamen zuerst, damit die Namensschilder ihnen ausweichen.
        zoneNames(g, parts);
        // Kleine Namen für alle übrigen Posten; der hervorgehobene bekommt sein
        // großes Schild zuletzt.
        Part front = null;
        // Every focused, selected, row-hovered or dragged part is skipped here. front ends as the
        // last such part in list order, and only that part receives the large tag.
        for (Part p : parts) {
            if (p == hovered || p.id().equals(selected) || p.id().equals(rowHover)
                || p == dragged) { front = p; continue; }
            nameTag(g, p, false, parts);
        }
        if (front != null) nameTag(g, front, true, parts);
        // Beim Ziehen eines Zusatzpostens die Zielecke zeigen.
        if (dragged != null && mode == Mode.MOVE && dragged.extra != null)
            cornerTarget(g, dragged);

        // Panel skaliert zeichnen; Knopfflächen danach auf Bildschirmmaße umrechnen.
        if (dragging == null) {
            // The panel is drawn in a scaled matrix, so its recorded buttons and box come out in
            // panel units; they are multiplied by k here to match the screen coordinates that
            // mouse events deliver. Example: with k=2, a button at 100,50 of width 20 becomes
            // 200,100 of width 40.
            panelK = listScale();
            g.method_51448().pushMatrix();
            g.method_51448().scale(panelK, panelK);
            panel(g, parts, (int) (mx / panelK), (int) (my / panelK));
            g.method_51448().popMatrix();
            float k = panelK;
            // panelK returns to 1 right away, so smallScale outside the panel again uses the plain
            // GUI scale.
            panelK = 1;
            if (k != 1) {
                List<Button> scaled = new ArrayList<>();
                for (Button b : buttons) scaled.add(new Button(
                    b.x() * k, b.y() * k, b.w() * k, b.h() * k, b.action()));
                buttons.clear();
                buttons.addAll(scaled);
                panelBox = new float[]{panelBox[0] * k, panelBox[1] * k,
                    panelBox[2] * k, panelBox[3] * k};
            }
        } else {
            // While dragging, no panel is drawn, and its buttons and box are cleared, so the drop
            // cannot trigger a chip by accident.
            buttons.clear();
            panelBox = new float[4];
            rowHover = null;
        }

        // The cursor shape is chosen last, after the button list for this frame is complete.
        pointer(g, parts, hovered, mx, my);
    }

    /** Überdeckt der Posten das Feld um mehr als 2 px? */
    private static boolean on(Part p, float[] f) {
        // Shrinks the part by 2 px on every side before testing, so parts that merely touch or
        // graze by up to 2 px do not count. Example: part x=10, w=20 against a field starting at
        // 28 yields 28 > 28, which is false.
        return p.x + 2 < f[2] && p.x + p.w - 2 > f[0] && p.y + 2 < f[3] && p.y + p.h - 2 > f[1];
    }

    /**
     * Converts x, y, w, h to {left, top, right, bottom}, the form that on() and the zone boxes
     * use.
     */
    private static float[] box(Part p) {
        return new float[]{p.x, p.y, p.x + p.w, p.y + p.h};
    }

    /**
     * Markiert sichtbare Posten, die einen Vanilla-Bereich oder einen anderen Posten
     * überdecken; zwei Zusatzposten untereinander zählen nicht.
     */
    private void findClashes(List<Part> parts) {
        // Recomputed from scratch each frame, so a part leaves the set as soon as it is moved
        // clear.
        clashes.clear();
        List<VanillaZones.Zone> zones = VanillaZones.named(field_22789, field_22790, true);

        for (Part p : parts) {
            // Hidden parts neither clash nor count as obstacles for others.
            if (p.hidden) continue;
            for (VanillaZones.Zone z : zones) if (on(p, z.box())) clashes.add(p.id());
            for (Part q : parts) {
                // Overlaps between two extras are ignored; a widget on an extra, or an extra on a
                // widget, still counts.
                if (q == p || q.hidden || (p.extra != null && q.extra != null)) continue;
                if (on(p, box(q))) clashes.add(p.id());
            }
        }
    }

    /** Vanilla-Bereiche; rötlich, wo ein Posten darauf liegt. */
    private void zones(class_332 g, List<Part> parts) {
        // A zone turns red as soon as any visible part covers it by more than the 2 px tolerance
        // of on().
        for (VanillaZones.Zone z : VanillaZones.named(field_22789, field_22790, true)) {
            float[] b = z.box();
            boolean held = false;
            for (Part p : parts) if (!p.hidden && on(p, b)) { held = true; break; }
            Draw.rect(g, b[0], b[1], b[2] - b[0], b[3] - b[1],
                held ? 0x34FF5050 : 0x1CFFFFFF);
            dashed(g, b[0], b[1], b[2] - b[0], b[3] - b[1],
                held ? 0xC0FF6060 : 0x60FFFFFF);
        }
    }

    /**
     * Draws each zone's label in its top-left corner and records the label box in tags, so small
     * part tags do not land on it.
     */
    private void zoneNames(class_332 g, List<Part> parts) {
        float k = smallScale();
        for (VanillaZones.Zone z : VanillaZones.named(field_22789, field_22790, true)) {
            float[] b = z.box();
            boolean held = false;
            for (Part p : parts) if (!p.hidden && on(p, b)) { held = true; break; }

            String text = z.name() + " · frei halten";
            // Same sizing as small part tags: scaled text width plus 5 px padding, and 9*k+2 px
            // height.
            float w = field_22793.method_1727(text) * k + 5, h = 9 * k + 2;
            Draw.rounded(g, b[0] + 1, b[1] + 1, w, h, 2, 0xE0101820);
            small(g, text, b[0] + 3.5f, b[1] + 2.25f,
                held ? OFF : 0xC0FFFFFF);
            tags.add(new float[]{b[0] + 1, b[1] + 1, b[0] + 1 + w, b[1] + 1 + h});
        }
    }

    /**
     * A part counts as focused when it is hovered, selected, hovered in the list or dragged. Focus
     * changes the fill, the border colour and whether handles are shown.
     */
    private void drawPart(class_332 g, ScreenContext context, Part part, Part hovered) {
        boolean focused = part == hovered || part.id().equals(selected)
            || part.id().equals(rowHover) || part.id().equals(dragging);

        // Schwaches Feld pro Posten: zeigt, was man erwischt.
        Draw.rect(g, part.x - 2, part.y - 2, part.w + 4, part.h + 4,
            focused ? 0x303DE0FF : 0x28000000);

        // Drawing errors from a widget or extra are swallowed, so one faulty item still leaves its
        // outline and does not stop the rest of the frame.
        try {
            if (part.widget != null) {
                g.method_51448().pushMatrix();
                g.method_51448().translate(part.x, part.y);
                g.method_51448().scale(part.scale, part.scale);
                // The inner finally pops the matrix even when draw throws, so the translate and
                // scale never leak into the parts drawn after it.
                try {
                    part.widget.draw(context);
                } finally {
                    g.method_51448().popMatrix();
                }
            } else {
                // Extras draw their own example at rounded integer coordinates, without the scale
                // matrix.
                part.extra.drawExample(g, Math.round(part.x), Math.round(part.y),
                    Math.round(part.w), Math.round(part.h));
            }
        } catch (RuntimeException | LinkageError probe) {
            // Fehler beim Zeichnen ignorieren; der Umriss bleibt.
        }

        // Abgeschaltetes dunkel hinterlegt: der Platz bleibt sichtbar.
        if (part.hidden) {
            // The dark overlay keeps the space visible while marking it as switched off. The label
            // is centred with (w - text width)/2 and (h - 8)/2; for example, w=40 with text width
            // 16 gives x+12.
            Draw.rect(g, part.x, part.y, part.w, part.h, 0xB0101820);
            String off = "aus";
            g.method_51433(field_22793, off, (int) (part.x + (part.w - field_22793.method_1727(off)) / 2f),
                (int) (part.y + (part.h - 8) / 2f), OFF, false);
        }

        // Gold: Einrast-Partner, Akzent: hervorgehoben, orange: überdeckt.
        int border = partners.contains(part.id()) ? GOLD
            : part.id().equals(selected) || focused ? ACCENT
            : part.hidden ? 0x80FF6060 : clashes.contains(part.id()) ? CLASH : 0x70FFFFFF;
        // Border priority: snap partner gold, then selected or focused accent, then hidden red,
        // then clash orange, then faint white.
        if (part.movable()) {
            Draw.border(g, part.x - 2, part.y - 2, part.w + 4, part.h + 4, 0,
                1, border);
        } else {
            // Nicht verschiebbare Posten gestrichelt.
            dashed(g, part.x - 2, part.y - 2, part.w + 4, part.h + 4, border);
        }

        // Griffe an den Ecken und, wo Platz ist, an den Seiten.
        if (focused && part.sizable()) {
            // Handle positions sit on the outline, 2 px outside the part box.
            float l = part.x - 2, r = part.x + part.w + 2;
            float t = part.y - 2, b = part.y + part.h + 2;
            float midX = part.x + part.w / 2f, midY = part.y + part.h / 2f;
            // The four corner handles are always drawn; a mutable list lets the side handles be
            // added.
            List<float[]> handles = new ArrayList<>(List.of(
                new float[]{l, t}, new float[]{r, t}, new float[]{l, b}, new float[]{r, b}));
            // Seitengriffe nur bei genug Höhe, Mittengriffe oben/unten nur bei genug Breite.
            if (part.h >= HEAD) {
                handles.add(new float[]{l, midY});
                handles.add(new float[]{r, midY});
            }
            // Top and bottom middle handles need a width of at least 40 px (HEAD*2+8) in addition
            // to the height rule.
            if (part.w >= HEAD * 2 + 8 && part.h >= HEAD) {
                handles.add(new float[]{midX, t});
                handles.add(new float[]{midX, b});
            }
            for (float[] h : handles) {
                // A dark 6×6 square behind a 4×4 accent square, both centred on the handle point.
                Draw.rect(g, h[0] - HANDLE / 2f - 1, h[1] - HANDLE / 2f - 1, HANDLE + 2, HANDLE + 2, 0xFF0B1418);
                Draw.rect(g, h[0] - HANDLE / 2f, h[1] - HANDLE / 2f, HANDLE, HANDLE, ACCENT);
            }
            // Gegriffene oder gerade anvisierte Ränder hervorheben.
            int live = part.id().equals(dragging) && mode == Mode.SIZE ? grip
                : dragging == null ? part.grip(mouseX, mouseY) : 0;
            // While resizing this part the captured grip is lit; when idle, the edge under the
            // cursor; during any other drag, nothing.
            int lit = 0xFFFFFFFF;
            if ((live & LEFT) != 0) Draw.rect(g, l - 1, t, 2, b - t, lit);
            if ((live & RIGHT) != 0) Draw.rect(g, r - 1, t, 2, b - t, lit);
            if ((live & TOP) != 0) Draw.rect(g, l, t - 1, r - l, 2, lit);
            if ((live & BOTTOM) != 0) Draw.rect(g, l, b - 1, r - l, 2, lit);
        }
    }

    /** Mauszeiger passend zur möglichen Aktion. */
    private void pointer(class_332 g, List<Part> parts, Part hovered, int mx, int my) {
        // Beim Größenziehen zählt der Griff vom Zugbeginn.
        int held = mode == Mode.SIZE ? grip : hovered != null ? hovered.grip(mx, my) : 0;
        // Picks one of the class_11876 shapes by priority: panel or move drag, then corner, side,
        // top/bottom grips, then a movable hovered part, then any panel button under the cursor.
        // If none matches, no shape is set.
        if (mode == Mode.PANEL || mode == Mode.MOVE) {
            g.method_74037(class_11876.field_62458);
        } else if ((held & (LEFT | RIGHT)) != 0 && (held & (TOP | BOTTOM)) != 0) {
            g.method_74037(class_11876.field_62454);
        } else if ((held & (LEFT | RIGHT)) != 0) {
            g.method_74037(class_11876.field_62457);
        } else if ((held & (TOP | BOTTOM)) != 0) {
            g.method_74037(class_11876.field_62456);
        } else if (hovered != null && hovered.movable()) {
            g.method_74037(class_11876.field_62458);
        } else {
            for (Button b : buttons) if (b.contains(mx, my)) {
                g.method_74037(class_11876.field_62455);
                break;
            }
        }
    }

    /**
     * Namensschild eines Postens: klein und nur an einer freien Stelle, oder als
     * vorderes Schild groß mit Größe und Hinweis.
     */
    private void nameTag(class_332 g, Part part, boolean front, List<Part> parts) {
        // Small tags are placed only where they fit completely on screen and cover no other part,
        // tag or the panel; otherwise they are left out.
        if (!front) {
            // Erste freie Stelle: über, unter, rechts oder links des Postens.
            float k = smallScale();
            float w = field_22793.method_1727(part.label) * k + 5;
            float h = 9 * k + 2;
            // Tags above or below start at the outline's left edge, clamped so the tag stays
            // inside the screen width.
            float x = Math.max(0, Math.min(field_22789 - w, part.x - 2));
            // Tried in this order: above, below, right of and left of the part, with about 2–3 px
            // spacing.
            float[][] spots = {
                {x, part.y - 2 - h}, {x, part.y + part.h + 2},
                {part.x + part.w + 3, part.y}, {part.x - 3 - w, part.y}};
            float[] at = null;
            for (float[] spot : spots) {
                float[] r = {spot[0], spot[1], spot[0] + w, spot[1] + h};
                if (r[0] < 0 || r[2] > field_22789 || r[1] < 0 || r[3] > field_22790) continue;
                if (free(r, part, parts)) { at = spot; break; }
            }
            // Without a free spot the part gets no small tag, and nothing is added to tags.
            if (at == null) return;
            tags.add(new float[]{at[0], at[1], at[0] + w, at[1] + h});
            Draw.rounded(g, at[0], at[1], w, h, 2, 0xE0101820);
            small(g, part.label, at[0] + 2.5f, at[1] + 1.25f,
                part.hidden ? OFF : clashes.contains(part.id()) ? CLASH : 0xFFC8D2E0);
            return;
        }

        // The large tag extends the label with details. Example: scale 1.5 gives "Label  150 %".
        // Then it adds the extra's docked() text for immovable extras, its note() when not empty,
        // or "Standardplatz" when registry.isPlaced is false and the widget is not being dragged.
        String text = part.label;
        if (front) {
            if (!Float.isNaN(part.scale))
                text += "  " + Math.round(part.scale * 100) + " %";
            if (part.extra != null && !part.movable())
                text += "  · " + part.extra.docked();
            else if (part.extra != null && !part.extra.note().isEmpty())
                text += "  · " + part.extra.note();
            else if (part.widget != null && !registry.isPlaced(part.widget)
                && !part.id().equals(dragging))
                text += "  · Standardplatz";
        }
        // Only front tags reach this point, so k is 1 here.
        float k = front ? 1 : 0.75f;
        float w = field_22793.method_1727(text) * k, h = 9 * k;
        float x = Math.max(1, Math.min(field_22789 - w - 5, part.x - 2));
        // Placed 6 px above the top of the part plus the tag height. Example: part.y=20 gives
        // y=20-4-9-2=5; part.y=10 gives -5, which triggers the fallback.
        float y = part.y - 4 - h - 2;
        if (y < 1) {
            // Oben kein Platz: unter den Posten, sonst innen an seine Oberkante.
            y = part.y + part.h + 4;
            // If the tag would also run past the bottom, it goes 1 px inside the part's top edge.
            if (y + h + 2 > field_22790) y = part.y + 1;
        }
        // The background is 5 px wider and 3 px taller than the scaled text, matching the 2.5/1.5
        // px text offset.
        Draw.rounded(g, x, y, w + 5, h + 3, 2, front ? 0xF0101820 : 0xC0101820);
        g.method_51448().pushMatrix();
        g.method_51448().translate(x + 2.5f, y + 1.5f);
        g.method_51448().scale(k, k);
        g.method_51433(field_22793, text, 0, 0,
            front ? ACCENT : part.hidden ? OFF : TEXT, false);
        g.method_51448().popMatrix();
    }

    /** Kein Posten und kein bereits gesetzter Name unter der Kachel, keine Liste darüber. */
    private boolean free(float[] r, Part subject, List<Part> parts) {
        // The rectangle must not intersect any tag already placed in this frame, including zone
        // names.
        for (float[] t : tags)
            if (r[0] < t[2] && r[2] > t[0] && r[1] < t[3] && r[3] > t[1]) return false;
        // Other visible parts count with their 2 px outline margin; the part that owns the tag is
        // ignored.
        for (Part other : parts)
            if (other != subject && !other.hidden)
                if (r[0] < other.x + other.w + 2 && r[2] > other.x - 2
                    && r[1] < other.y + other.h + 2 && r[3] > other.y - 2) return false;
        // Tests only the tag's centre against the panel, and against the previous frame's panel
        // box, since the panel is drawn after the tags.
        return !overPanel((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
    }

    /** Zeigt die Bildschirmhälfte, in deren Ecke ein Zusatzposten beim Loslassen fällt. */
    private void cornerTarget(class_332 g, Part part) {
        // The part's centre decides the quarter: right of the horizontal midpoint and below the
        // vertical midpoint pick the lower-right quarter, and so on.
        boolean right = part.x + part.w / 2f > field_22789 / 2f;
        boolean bottom = part.y + part.h / 2f > field_22790 / 2f;
        // Each quarter is drawn 1 px in from the screen edge and the midline, so two quarters
        // never touch.
        float tw = field_22789 / 2f - 2, th = field_22790 / 2f - 2;
        float x = right ? field_22789 / 2f + 1 : 1, y = bottom ? field_22790 / 2f + 1 : 1;
        Draw.rect(g, x, y, tw, th, 0x143DE0FF);
        dashed(g, x, y, tw, th, 0x803DE0FF);
        // The hint is right-aligned in right-hand quarters and bottom-aligned in lower quarters,
        // near the corner the extra will snap to.
        String hint = "Hier in die Ecke";
        small(g, hint, right ? x + tw - field_22793.method_1727(hint) * smallScale() - 4 : x + 4,
            bottom ? y + th - 10 : y + 4, ACCENT);
    }

    /**
     * Half-open test against panelBox {x, y, w, h}; a zeroed box matches nothing.
     */
    private boolean overPanel(double mx, double my) {
        return mx >= panelBox[0] && my >= panelBox[1]
            && mx < panelBox[0] + panelBox[2] && my < panelBox[1] + panelBox[3];
    }

    /**
     * Works in panel coordinates: availW/availH and the mouseX/mouseY parameters are already
     * divided by panelK, and the parameters shadow the fields of the same name.
     */
    private void panel(class_332 g, List<Part> parts, int mouseX, int mouseY) {
        buttons.clear();
        rowHover = null;
        // Maße in Panel-Koordinaten (durch panelK geteilt).
        float availW = field_22789 / panelK, availH = field_22790 / panelK;

        // Width is capped at 206 units and shrinks to availW - 12 on narrow windows.
        float w = Math.min(206, availW - 12);
        // Niedrige Fenster: engere Zeilen.
        int row = availH < 300 ? 10 : ROW;
        // Größenangabe nur bei breitem Fenster.
        boolean shown = availW >= 480;
        // Polster unter der Hinweiszeile.
        final float foot = 10;
        // Unfolded height is the title, the rows, 4 px, a HEAD-high footer, 10 px padding and 3
        // px. Example: 8 parts with 12 px rows give 16 + 96 + 4 + 16 + 10 + 3 = 145.
        float h = HEAD + (folded ? 0 : parts.size() * row + 4 + HEAD + foot) + 3;
        // Passt die Liste nicht in die Höhe, engere Zeilen.
        if (h > availH - 8 && !folded) {
            // Only one fallback step: with 10 px rows the same 8 parts need 129. If that is still
            // too tall, the clamp below pins the top at MARGIN.
            row = 10;
            h = HEAD + parts.size() * row + 4 + HEAD + foot + 3;
        }

        // Mittig plus Versatz, im Bildschirm gehalten.
        float x = (availW - w) / 2 + panelShiftX;
        // Centred, then shifted. Example: availW 480 and w 206 give x = 137 + panelShiftX.
        float y = (availH - h) / 2 + panelShiftY;
        x = Math.max(MARGIN, Math.min(availW - w - MARGIN, x));
        // Clamps into [MARGIN, avail - size - MARGIN]; when that range is empty, max() makes
        // MARGIN win.
        y = Math.max(MARGIN, Math.min(availH - h - MARGIN, y));
        // Stored in panel units for now; render multiplies the box by panelK afterwards.
        panelBox = new float[]{x, y, w, h};
        Draw.rounded(g, x, y, w, h, 4, PANEL);
        Draw.border(g, x, y, w, h, 4, 1, PANEL_EDGE);

        g.method_51433(field_22793, "HUD-Editor", (int) x + 7, (int) y + 4, ACCENT, false);
        // chip returns its left edge, so the Liste chip is laid out 3 units left of Fertig.
        float tx = chip(g, "Fertig", x + w - 4, y + 3, true, mouseX, mouseY,
            this::method_25419);
        // Toggling also sets foldChosen, so the window-height rule in method_25426 stops deciding.
        chip(g, folded ? "Liste ▾" : "Liste ▴", tx - 3, y + 3, false, mouseX, mouseY,
            () -> { folded = !folded; foldChosen = true; });

        // Folded: only the title row exists, with no rows, footer or row buttons.
        if (folded) return;
        float py = y + HEAD;
        // Feste Reihenfolge: Widgets nach Registrierung, dann Zusatzposten.
        List<Part> ordered = new ArrayList<>(parts);
        // Sorted by registration order rather than by list order, so selecting a part does not
        // make its row jump.
        ordered.sort(Comparator.comparingInt(this::order));
        for (Part part : ordered) {
            // rowHover was reset at the start, so it names the part under the cursor only while
            // the cursor sits inside a row in this frame.
            boolean hot = mouseX >= x && mouseX < x + w && mouseY >= py && mouseY < py + row;
            if (hot) {
                rowHover = part.id();
                Draw.rect(g, x + 2, py, w - 4, row, 0x183DE0FF);
            }
            // Zurücksetzen ganz rechts, An/Aus links davon.
            float rx = resetChip(g, x + w - 5, py + (row - 11) / 2f, mouseX, mouseY,
                () -> reset(part));
            // chipLeft reads chipStyle as a hidden input, so it is set just for the toggle chip
            // and reset to 0 before any other chip.
            chipStyle = 1;
            float cx = chip(g, part.hidden ? "Aus" : "An", rx - 2, py + (row - 11) / 2f,
                !part.hidden, mouseX, mouseY, () -> toggle(part));
            chipStyle = 0;

            // Grey for switched off, orange for overlapping, green otherwise.
            int dot = part.hidden ? 0xFF5A606A : clashes.contains(part.id()) ? CLASH : 0xFF5AC878;
            Draw.rect(g, x + 7, py + row / 2f - 2, 4, 4, dot);

            // The size column appears only when availW is at least 480; NaN (extras without size)
            // shows "–".
            String size = !shown ? "" : Float.isNaN(part.scale) ? "–"
                : Math.round(part.scale * 100) + " %";
            // Measured at the small-font scale, because small() draws it that way.
            float sizeW = field_22793.method_1727(size) * smallScale();
            small(g, size, cx - 4 - sizeW, py + (row - 7) / 2f, DIM);

            // The name is trimmed to the space between x+15 and 10 units before the size text.
            String label = field_22793.method_27523(part.label,
                (int) (cx - 10 - sizeW - (x + 15)));
            g.method_51433(field_22793, label, (int) x + 15, (int) (py + (row - 8) / 2f),
                part.hidden ? DIM : TEXT, false);

            // The row click area runs from the panel's left edge to the toggle chip. It is
            // appended, so the chips inserted at index 0 win the hit test.
            buttons.add(new Button(x, py, cx - x, row, () -> selected = part.id()));
            py += row;
        }

        // From here on py is the top of the footer.
        py += 4; // Fuß unter der Liste
        // The first click arms the reset and changes the label; a second click within 3000 ms
        // calls resetAll and disarms. resetAsked starts at 0, so the chip begins unarmed.
        boolean armed = System.currentTimeMillis() - resetAsked < 3000;
        chipLeft(g, armed ? "Wirklich alle zurück?" : "Alle zurücksetzen", x + 5, py,
            armed, mouseX, mouseY, () -> {
                // The time is checked again when clicked, so a label drawn just before the window
                // ran out does not still reset.
                if (System.currentTimeMillis() - resetAsked < 3000) {
                    registry.resetAll();
                    resetAsked = 0L;
                } else resetAsked = System.currentTimeMillis();
            });

        // Streaming-Schalter rechts im Fuß, eingeschaltet rot.
        boolean hots = StreamMode.on();
        // Style 2 only changes colours when accent is true, that is, when streaming is on.
        chipStyle = 2;
        chip(g, hots ? "Streaming: an" : "Streaming: aus", x + w - 5, py, hots,
            mouseX, mouseY, StreamMode::toggle);
        chipStyle = 0;

        // The shorter hint is used when the long one is wider than the panel minus 10 units; the
        // width is then measured again for centring.
        String hint = "Ziehen · Rand ziehen: Größe · Shift: frei · orange: überdeckt";
        float hw = field_22793.method_1727(hint) * smallScale();
        if (hw > w - 10) hint = "Rand: Größe · Shift: frei · orange: überdeckt";
        hw = field_22793.method_1727(hint) * smallScale();
        // Centred 17 units below the footer top, under the 11-unit-high chips.
        small(g, hint, x + (w - hw) / 2, py + 16 + 1, 0xFFB4BCCA);
    }

    /**
     * Widgets sort by registry index; extras by 1000 plus their index, which places them after
     * widgets as long as there are fewer than 1000 widgets.
     */
    private int order(Part p) {
        return p.widget != null ? registry.widgets().indexOf(p.widget)
            : 1000 + registry.extras().indexOf(p.extra);
    }

    /** Kleine Pille am rechten Rand; liefert den linken Rand, damit andere direkt davor liegen. */
    private float chip(class_332 g, String text, float right, float y, boolean accent,
                       int mouseX, int mouseY, Runnable action) {
        // Width is text width plus 8. Example: text width 30 with right=200 draws from 162, and
        // 162 is returned.
        float w = field_22793.method_1727(text) + 8;
        chipLeft(g, text, right - w, y, accent, mouseX, mouseY, action);
        return right - w;
    }

    /** Zurücksetzen-Knopf mit gezeichnetem Rundpfeil; liefert den linken Rand. */
    private float resetChip(class_332 g, float right, float y, int mouseX, int mouseY,
                            Runnable action) {
        // 7×7-Raster des Pfeils.
        final String[] arrow = {"..###.#", ".#...##", "#...###", "#......",
            "#.....#", ".#...#.", "..###.."};
        // Fixed 13×11 button; the 7×7 glyph starts 3 px right and 2 px down, and each '#' becomes
        // one pixel.
        float w = 13, h = 11, x = right - w;
        boolean hot = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hot ? 0xFF2A3442 : 0xFF1A222C;
        Draw.rounded(g, x, y, w, h, 3, fill);
        Draw.border(g, x, y, w, h, 3, 1, 0xFF34404E);
        // Rounded to whole pixels so the single-pixel glyph cells stay sharp.
        int gx = Math.round(x) + 3, gy = Math.round(y) + 2;
        for (int cy = 0; cy < arrow.length; cy++)
            for (int cx = 0; cx < arrow[cy].length(); cx++)
                if (arrow[cy].charAt(cx) == '#')
                    g.method_25294(gx + cx, gy + cy, gx + cx + 1, gy + cy + 1,
                        hot ? ACCENT : TEXT);
        // Inserted at the front, like the other chips, so it takes precedence over the row area.
        buttons.add(0, new Button(x, y, w, h, action));
        return x;
    }

    /**
     * Left-aligned counterpart of chip, used directly for the reset-all chip. Every chip has a
     * fixed height of 11 and 4 px text padding.
     */
    private void chipLeft(class_332 g, String text, float x, float y, boolean accent,
                          int mouseX, int mouseY, Runnable action) {
        float w = field_22793.method_1727(text) + 8, h = 11;
        boolean hot = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Accent chips are teal and others dark; both brighten under the cursor.
        int fill = accent ? (hot ? 0xFF2A8FA6 : 0xFF1D6A7C)
            : hot ? 0xFF2A3442 : 0xFF1A222C;
        int edge = accent ? ACCENT : 0xFF34404E;
        int label = accent ? 0xFFFFFFFF : TEXT;
        // Style 1 replaces all three colours whatever the accent; style 2 replaces only fill and
        // edge, and only when accent is set.
        if (chipStyle == 1) {   // An/Aus: als stiller Schalter, An farbig
            fill = hot ? 0xFF22303C : 0xFF141C24;
            edge = accent ? 0xA03DE0FF : 0xFF2A333E;
            label = accent ? ACCENT : 0xFF7C8494;
        } else if (chipStyle == 2 && accent) {  // Streaming an: das Signal, rot
            fill = hot ? 0xFFE8545C : 0xFFD64048;
            edge = 0xFFFF8C8C;
        }
        Draw.rounded(g, x, y, w, h, 3, fill);
        Draw.border(g, x, y, w, h, 3, 1, edge);
        g.method_51433(field_22793, text, (int) (x + 4), (int) (y + 2), label, false);
        // Every chip is registered, including the Fertig and Liste chips of the title row.
        buttons.add(0, new Button(x, y, w, h, action));
    }

    /**
     * Widgets switch through the registry; extras switch themselves.
     */
    private void toggle(Part part) {
        if (part.widget != null) registry.toggleHidden(part.widget);
        else part.extra.toggle();
    }

    /**
     * Same dispatch as toggle, for reset.
     */
    private void reset(Part part) {
        if (part.widget != null) registry.reset(part.widget);
        else part.extra.reset();
    }

    // ----- Maus -----

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Event coordinates are in screen pixels, the same space as panelBox and buttons after
        // render's rescale.
        float mx = (float) event.comp_4798(), my = (float) event.comp_4799();

        // Panel clicks are checked before any part, so parts under the panel cannot be grabbed
        // through it.
        if (overPanel(mx, my)) {
            if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                // Iterates an immutable snapshot, so an action may change buttons without
                // affecting this loop; the first match wins.
                for (Button b : List.copyOf(buttons)) if (b.contains(mx, my)) {
                    b.action().run();
                    return true;
                }
                // Die Titelzeile verschiebt das Panel.
                if (my < panelBox[1] + HEAD) {
                    // Only the strip of HEAD screen pixels below the panel's top edge starts a
                    // panel drag.
                    mode = Mode.PANEL;
                    dragging = "panel";
                    // The grab is stored in panel units minus the current shift, so method_25403
                    // can turn the cursor straight into a new shift.
                    grabX = mx / listScale() - panelShiftX;
                    grabY = my / listScale() - panelShiftY;
                }
            }
            // Any button of the mouse is consumed over the panel; only the left button does
            // anything.
            return true; // jeden Klick aufs Panel verschlucken
        }

        List<Part> parts = parts();
        // Die Griffe des ausgewählten Postens haben Vorrang vor darüberliegenden Posten.
        Part hit = null;
        // The selected part's grips come first, so its edges stay resizable even where another
        // part lies on top.
        if (selected != null) {
            Part on = find(parts, selected);
            if (on != null && on.grip(mx, my) != 0) hit = on;
        }
        if (hit == null) hit = at(parts, mx, my);
        // A click on empty space clears the selection and returns false, leaving the event
        // unhandled.
        if (hit == null) {
            selected = null;
            return false;
        }
        // The right button resets and the middle button toggles the part at once, without
        // selecting it.
        if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            reset(hit);
            return true;
        }
        if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            toggle(hit);
            return true;
        }
        // Any other button selects the part and starts a drag.
        selected = hit.id();
        dragging = hit.id();
        // A grip on a resizable part starts SIZE; otherwise a movable part starts MOVE; a part
        // that is neither only becomes selected.
        int grip = hit.grip(mx, my);
        if (grip != 0) {
            mode = Mode.SIZE;
            this.grip = grip;
            startScale = hit.scale;
            startX = hit.x;
            startY = hit.y;
            startW = hit.w;
            startH = hit.h;
            grabX = mx;
            grabY = my;
            dragX = hit.x;
            dragY = hit.y;
            // The extra step counter starts at zero for each new resize drag.
            sizeSteps = 0;
        } else if (hit.movable()) {
            mode = Mode.MOVE;
            moved = false;
            // Keeps the offset between cursor and part origin, so the part does not jump to the
            // cursor.
            grabX = mx - hit.x;
            grabY = my - hit.y;
            dragX = hit.x;
            dragY = hit.y;
        } else {
            // Immovable parts stay selected but start no drag.
            dragging = null;
            mode = null;
        }
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        // Without an active drag the event stays unhandled.
        if (dragging == null) return false;
        float mx = (float) event.comp_4798(), my = (float) event.comp_4799();

        if (mode == Mode.PANEL) {
            // Example with listScale 2: a press at x=300 with shift 10 stores grabX=140; moving to
            // 320 gives a shift of 160-140=20, that is, 10 panel units or 20 screen pixels.
            panelShiftX = mx / listScale() - grabX;
            panelShiftY = my / listScale() - grabY;
            return true;
        }

        List<Part> parts = parts();
        Part part = find(parts, dragging);
        // If the dragged id no longer appears in the part list, the event is consumed without
        // changes.
        if (part == null) return true;

        if (mode == Mode.SIZE) {
            // dx and dy are positive when the gripped edge moves outward, so growth is positive on
            // every side. For extras, one step is applied per 12 px of the larger movement; for
            // example, dx=26 rounds 2.17 to 2, and resize(±1) is called until that count is
            // reached or resize returns false.
            float dx = (grip & RIGHT) != 0 ? mx - grabX
                : (grip & LEFT) != 0 ? grabX - mx : 0;
            float dy = (grip & BOTTOM) != 0 ? my - grabY
                : (grip & TOP) != 0 ? grabY - my : 0;
            if (part.widget != null) {
                // Seiten wirken je für sich; an einer Ecke gewinnt der Faktor, der
                // stärker vom Ausgangsmaß abweicht.
                float fx = (grip & (LEFT | RIGHT)) != 0 ? (startW + dx) / startW : 0;
                // Zero marks an axis that is not gripped, so a side grip uses a single factor.
                float fy = (grip & (TOP | BOTTOM)) != 0 ? (startH + dy) / startH : 0;
                // At a corner the factor farther from 1 wins. Example: startW 40 dragged 10 px
                // right gives fx=1.25; against fy=1.1, fx is used.
                float f = fx == 0 ? fy : fy == 0 ? fx
                    : Math.abs(fx - 1) >= Math.abs(fy - 1) ? fx : fy;
                // The registry may set a different scale than requested; the following lines
                // follow what was actually set.
                registry.scaleTo(part.widget, startScale * f);
                // Die tatsächlich gesetzte Skalierung bestimmt die neue Box.
                float done = registry.scale(part.widget);
                // Divides by at least 0.05, so a zero start scale cannot divide by zero.
                float r = done / Math.max(0.05f, startScale);
                float w = startW * r, h = startH * r;
                // The opposite edge stays anchored. Example: startX 100, startW 40 and r 1.25 give
                // w=50 and nx=90 for a LEFT grip.
                float nx = (grip & LEFT) != 0 ? startX + startW - w : startX;
                float ny = (grip & TOP) != 0 ? startY + startH - h : startY;
                // Position and size are written to the registry on every drag step, not only on
                // release.
                registry.place(part.widget, nx, ny, w, h, field_22789, field_22790);
                // dragX/dragY are clamped into the screen, so parts() shows the widget fully
                // visible while resizing.
                dragX = Math.max(0, Math.min(field_22789 - w, nx));
                dragY = Math.max(0, Math.min(field_22790 - h, ny));
            } else {
                // Zusatzposten: eine Stufe je 12 px Zug.
                int want = Math.round((Math.abs(dx) >= Math.abs(dy) ? dx : dy) / 12f);
                while (sizeSteps < want && part.extra.resize(1)) sizeSteps++;
                while (sizeSteps > want && part.extra.resize(-1)) sizeSteps--;
            }
            return true;
        }

        // Target origin of the dragged box from cursor and grab offset.
        float nx = mx - grabX, ny = my - grabY;
        // Until the part has moved 2 px on either axis, the drag does nothing, so a click does not
        // nudge it.
        if (!moved && Math.abs(nx - part.x) < 2 && Math.abs(ny - part.y) < 2) return true;
        moved = true;
        // Guides and partners are rebuilt on each drag step, so stale lines disappear once nothing
        // snaps.
        guides.clear();
        partners.clear();
        // Einrasten nur für HUD-Widgets; Shift schaltet es ab.
        if (part.widget != null && !class_310.method_1551().method_74187()) {
            // Only widgets snap, and only while the class_310 method_74187 check is false; extras
            // move freely.
            float[] snap = snap(nx, ny, part, parts);
            nx = snap[0];
            ny = snap[1];
        }
        // Im Bildschirm halten.
        dragX = Math.max(0, Math.min(field_22789 - part.w, nx));
        // Clamps like the x value above, so the temporary spot never leaves the screen.
        dragY = Math.max(0, Math.min(field_22790 - part.h, ny));
        return true;
    }

    /** Einrasten an Bildschirm und Nachbarn; liefert die korrigierte Position. */
    private float[] snap(float nx, float ny, Part part, List<Part> parts) {
        // Each target is {fraction of the own size, target coordinate, guide line}. The fraction
        // chooses which point of the box is compared: 0 the start edge, 0.5 the centre, 1 the end
        // edge.
        List<float[]> xs = new ArrayList<>(); // {Anteil der eigenen Größe, Ziel, Position der Hilfslinie}
        List<float[]> ys = new ArrayList<>();
        // Bildschirmkanten und -mitte.
        xs.add(new float[]{0, MARGIN, MARGIN}); // linke Kante der eigenen Box
        // The right edge snaps to width minus MARGIN, and the centre to the screen midpoint.
        xs.add(new float[]{1, field_22789 - MARGIN, field_22789 - MARGIN});
        xs.add(new float[]{0.5f, field_22789 / 2f, field_22789 / 2f});
        ys.add(new float[]{0, MARGIN, MARGIN});
        ys.add(new float[]{1, field_22790 - MARGIN, field_22790 - MARGIN});
        ys.add(new float[]{0.5f, field_22790 / 2f, field_22790 / 2f});
        // Nachbarn: Kanten und Mitten, innen wie außen.
        for (Part other : parts) {
            // The part itself and hidden parts offer no targets.
            if (other.id().equals(part.id()) || other.hidden) continue;
            float right = other.x + other.w, bottom = other.y + other.h;
            xs.add(new float[]{0, other.x, other.x});
            xs.add(new float[]{1, right, right});
            xs.add(new float[]{0.5f, other.x + other.w / 2f, other.x + other.w / 2f});
            // Adjacent placement: the own start edge snaps MARGIN after the neighbour's end, but
            // the guide is drawn on the neighbour's edge.
            xs.add(new float[]{0, right + MARGIN, right});
            xs.add(new float[]{1, other.x - MARGIN, other.x});
            ys.add(new float[]{0, other.y, other.y});
            ys.add(new float[]{1, bottom, bottom});
            ys.add(new float[]{0.5f, other.y + other.h / 2f, other.y + other.h / 2f});
            ys.add(new float[]{0, bottom + MARGIN, bottom});
            ys.add(new float[]{1, other.y - MARGIN, other.y});
        }
        // Each axis is solved independently, so a box can snap on x, on y, on both or on neither.
        float[] hx = best(nx, part.w, xs);
        float[] hy = best(ny, part.h, ys);
        // partners is cleared here again, so only the neighbours of this step's snap lines are
        // coloured gold.
        partners.clear();
        if (hx != null) {
            nx = hx[0];
            guides.add(new float[]{0, hx[1]});
            partner(parts, part, hx[1], true);
        }
        if (hy != null) {
            ny = hy[0];
            guides.add(new float[]{1, hy[1]});
            partner(parts, part, hy[1], false);
        }
        return new float[]{nx, ny};
    }

    /** Welches Widget auf der Hilfslinie liegt – nur für die farbige Hervorhebung. */
    private void partner(List<Part> parts, Part part, float at, boolean horizontal) {
        // Marks only the first visible part whose start, end or centre lies within 0.01 of the
        // guide. horizontal=true means the x axis.
        for (Part other : parts) {
            if (other == part || other.hidden) continue;
            float a = horizontal ? other.x : other.y;
            float span = horizontal ? other.w : other.h;
            if (Math.abs(a - at) < 0.01f || Math.abs(a + span - at) < 0.01f
                || Math.abs(a + span / 2 - at) < 0.01f) { partners.add(other.id()); return; }
        }
    }

    /** Überlappt die Box an dieser Stelle einen der Plätze? */
    private static boolean overlaps(float[] box, Part part, List<float[]> seats) {
        // box supplies only the origin {x, y}; the part's own width and height span the rest.
        // Seats are {left, top, right, bottom}, and touching edges do not count as overlap.
        for (float[] s : seats)
            if (box[0] < s[2] && box[0] + part.w > s[0] && box[1] < s[3] && box[1] + part.h > s[1])
                return true;
        return false;
    }

    /** Das nächste Bezugsmaß: {neue Position, Linie}. */
    private static float[] best(float origin, float size,
                                List<float[]> targets) {
        // The threshold starts just above SNAP, so a distance of exactly 5 px still snaps. The
        // strict < keeps the earliest target on ties, which lets screen targets win over
        // neighbours.
        float[] out = null;
        float bestDist = SNAP + 0.01f;
        for (float[] t : targets) {
            float point = origin + size * t[0];
            float dist = Math.abs(t[1] - point);
            if (dist < bestDist) {
                bestDist = dist;
                // Shifts the origin by the gap between target and compared point. Example: w=40
                // and nx=138 put the centre at 158; the screen centre at 160 is 2 px away, giving
                // x=140 with a guide at 160.
                out = new float[]{origin + t[1] - point, t[2]};
            }
        }
        return out;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // A release without a drag stays unhandled.
        if (dragging == null) return false;
        // A click without movement in MOVE saves nothing; a SIZE drag always goes through the save
        // step.
        if ((mode == Mode.MOVE && moved) || mode == Mode.SIZE) {
            List<Part> parts = parts();
            Part part = find(parts, dragging);
            // Widgets are moved to a free spot before being stored; moved extras are only assigned
            // a corner, by the half of the screen their centre lies in.
            if (part != null && part.widget != null) {
                // Vor dem Speichern von freizuhaltenden Bereichen und anderen Posten wegrücken.
                List<float[]> kept = HudWidgetRegistry.keptOff(field_22789, field_22790);
                // Seats are the kept-off areas plus every other visible part as {left, top, right,
                // bottom}.
                List<float[]> seats = new ArrayList<>(kept);
                for (Part other : parts)
                    if (other != part && !other.hidden)
                        seats.add(new float[]{other.x, other.y,
                            other.x + other.w, other.y + other.h});
                // keepOff is asked first with all seats. If the result equals the plain clamped
                // drag position and still overlaps a seat, it is taken as "no free spot" and asked
                // again with only the kept-off areas, so the widget may overlap other parts but
                // not those areas.
                float[] fit = HudWidgetRegistry.keepOff(dragX, dragY, part.w, part.h,
                    field_22789, field_22790, seats);
                // Fand sich so kein freier Platz, nur den freizuhaltenden Bereichen ausweichen.
                if (fit[0] == Math.max(0, Math.min(field_22789 - part.w, dragX))
                    && fit[1] == Math.max(0, Math.min(field_22790 - part.h, dragY))
                    && overlaps(fit, part, seats))
                    fit = HudWidgetRegistry.keepOff(dragX, dragY, part.w, part.h,
                        field_22789, field_22790, kept);
                // The size is passed unchanged; a resize already stored its size during the drag.
                registry.place(part.widget, fit[0], fit[1], part.w, part.h,
                    field_22789, field_22790);
            } else if (part != null && mode == Mode.MOVE) {
                // Zusatzposten haben Ecken, keine Stellen: die Bildschirmhälfte entscheidet.
                part.extra.corner(part.x + part.w / 2 > field_22789 / 2f,
                    part.y + part.h / 2 > field_22790 / 2f);
            }
        }
        // Drag state is cleared after every release, even when nothing was saved.
        dragging = null;
        mode = null;
        guides.clear();
        partners.clear();
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Horizontal scrolling and scrolling over the panel are ignored.
        if (v == 0 || overPanel(mx, my)) return false;
        // Targets the topmost part under the cursor, not the selected one.
        Part part = at(parts(), (float) mx, (float) my);
        if (part == null || !part.sizable()) return false;
        // One notch changes a widget's scale by 0.1 through the registry, or an extra by one
        // resize step.
        if (part.widget != null) registry.resize(part.widget, v > 0 ? 0.1f : -0.1f);
        else part.extra.resize(v > 0 ? 1 : -1);
        // Selecting the scrolled part shows its large tag with the new percentage right away.
        selected = part.id();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Escape closes through method_25419 and is consumed.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Pfeiltasten rücken das angewählte HUD-Widget um 1 px (Shift: 10).
        int dx = event.comp_4795() == GLFW.GLFW_KEY_LEFT ? -1
            : event.comp_4795() == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
        int dy = event.comp_4795() == GLFW.GLFW_KEY_UP ? -1
            : event.comp_4795() == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        // Arrow keys act only with a selection and no drag running; otherwise the key goes to the
        // superclass.
        if ((dx != 0 || dy != 0) && selected != null && dragging == null) {
            Part part = find(parts(), selected);
            // Extras have no free position, so arrow keys leave them alone.
            if (part != null && part.widget != null) {
                // A step of 10 px while class_310's method_74187 reports true, otherwise 1 px.
                int step = class_310.method_1551().method_74187() ? 10 : 1;
                registry.place(part.widget, part.x + dx * step, part.y + dy * step,
                    part.w, part.h, field_22789, field_22790);
                return true;
            }
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened the editor; the Fertig chip leads here too.
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        // The registry is saved first, then each extra, before endEditor is called.
        registry.save();
        for (HudExtra extra : registry.extras()) extra.save();
        registry.endEditor();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Faktor der Kleinschrift: voll bei wirksamer GUI-Skalierung bis 1, sonst drei Viertel. */
    private float smallScale() {
        // Uses the scale that is actually in effect, that is, the GUI scale times panelK. Example:
        // at GUI scale 1 the panel is drawn with panelK 2, which gives 2 > 1 and small text at
        // 0.75 inside the panel, but full size outside it.
        return class_310.method_1551().method_22683().method_4495() * panelK <= 1 ? 1f : 0.75f;
    }

    /** Bei GUI-Skalierung 1 wird das Panel doppelt so groß gezeichnet. */
    private static float listScale() {
        // Returns 2 at GUI scale 1 or below and 1 otherwise; the panel coordinates and the panel
        // drag are both divided by this value.
        return class_310.method_1551().method_22683().method_4495() <= 1 ? 2f : 1f;
    }

    /**
     * Draws text at a fractional position and at the smallScale size, wrapped in its own matrix
     * push and pop.
     */
    private void small(class_332 g, String text, float x, float y, int color) {
        g.method_51448().pushMatrix();
        g.method_51448().translate(x, y);
        g.method_51448().scale(smallScale(), smallScale());
        g.method_51433(field_22793, text, 0, 0, color, false);
        g.method_51448().popMatrix();
    }

    /** Gestrichelter Rahmen. */
    private static void dashed(class_332 g, float x, float y, float w, float h, int color) {
        // The corners are rounded to whole pixels; x2 and y2 are the last pixel inside the box.
        int x1 = Math.round(x), y1 = Math.round(y);
        int x2 = Math.round(x + w) - 1, y2 = Math.round(y + h) - 1;
        // 2 px dashes every 4 px on the top and bottom rows, cut at the box end. Example: x=0 and
        // w=10 give dashes at 0–1, 4–5 and 8–9.
        for (int cx = x1; cx <= x2; cx += 4) {
            g.method_25294(cx, y1, Math.min(x2 + 1, cx + 2), y1 + 1, color);
            g.method_25294(cx, y2, Math.min(x2 + 1, cx + 2), y2 + 1, color);
        }
        // The same pattern runs down the left and right columns.
        for (int cy = y1; cy <= y2; cy += 4) {
            g.method_25294(x1, cy, x1 + 1, Math.min(y2 + 1, cy + 2), color);
            g.method_25294(x2, cy, x2 + 1, Math.min(y2 + 1, cy + 2), color);
        }
    }
}
