package de.alvera.labyshim.client.gui.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.labyshim.client.gui.hud.binding.category.HudWidgetCategory;
import de.alvera.labyshim.client.gui.hud.hudwidget.HudWidget;
import de.alvera.labyshim.client.gui.screen.ScreenContext;
import de.alvera.labyshim.util.bounds.area.RectangleAreaPosition;
import de.alvera.preiswaechter.PreiswaechterAddon;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class HudWidgetRegistry {
    /**
     * Ort eines HUD-Widgets im Bildschirm: welches Widget, wo (links-oben in px), wie breit und
     * wie hoch, mit welchem Maßstab es gezeichnet wird, und ob es gerade unsichtbar ist.
     * {@code contains} prüft, ob ein Punkt das Element mit 2 px Spielraum trifft.
     */
    public record Placement(HudWidget<?> widget, float x, float y, float w, float h, float scale, boolean hidden) {
        public boolean contains(float mx, float my) {
            // 2 px slack around the rectangle makes thin elements easier to grab.
            return mx >= x - 2 && my >= y - 2 && mx < x + w + 2 && my < y + h + 2;
        }
    }

    private static final float MARGIN = 4;
    private static final float GAP = 4;

    private final List<HudWidget<?>> widgets = new ArrayList<>();
    private final List<HudExtra> extras = new ArrayList<>();
    private final CategoryRegistry categories = new CategoryRegistry();
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 2f;

    /** Ordnet ein HUD-Widget ein und richtet es ein. */
    public void register(HudWidget<?> widget) {
        widget.setup();
        widgets.add(widget);
    }

    public List<HudWidget<?>> widgets() {
        return widgets;
    }

    /** Merkt eine Eigenanzeige; eine mit derselben Id ersetzt die ältere. */
    public void addExtra(HudExtra extra) {
        // Ids are unique; the newest registration replaces the old one.
        extras.removeIf(e -> e.id().equals(extra.id()));
        extras.add(extra);
    }

    /**
     * Die Eigenanzeigen, die derzeit verfügbar sind; eine Anzeige, deren
     * {@link HudExtra#available()} wirft, wird still übersprungen.
     */
    public List<HudExtra> extras() {
        List<HudExtra> out = new ArrayList<>();
        for (HudExtra e : extras) {
            try {
                if (e.available()) out.add(e);
            } catch (RuntimeException | LinkageError bad) { /* nie werfen */ }
        }
        return out;
    }

    public boolean editing() {
        return editing;
    }

    /** Die Kategorienablage. */
    public CategoryRegistry categoryRegistry() {
        return categories;
    }

    // ---- Plätze ----

    /**
     * Was die Bearbeitung an einem Element geändert hat: wo es steht, wie groß, ob es frei
     * verschoben ist und ob es unsichtbar ist. Geschrieben wird nur, was vom Standard abweicht —
     * zurücksetzen lässt die Akte schlicht weg, das Element findet seinen freien Platz wieder.
     * {@code x}/{@code y} stehen als Bruch im verfügbaren Raum, nicht in Pixeln: wer das Fenster
     * ändert, verliert nicht, wo ein Element war.
     */
    private static final class Look {
        float x = Float.NaN, y = Float.NaN;
        float scale = 1f;
        boolean hidden;

        boolean placed() {
            return !Float.isNaN(x);
        }

        boolean plain() {
            return !placed() && scale == 1f && !hidden;
        }
    }

    private final Map<String, Look> looks = new HashMap<>();
    private java.nio.file.Path file;
    private boolean editing, drawLogged, settingsChanged;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Widgets, deren Zeichnen einmal fehlgeschlagen ist; sie werden nicht mehr gezeichnet. */
    private final Set<HudWidget<?>> broken = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());


    /** Lädt die gespeicherten Plätze, Maßstäbe und Sichtbarkeiten der Widgets. */
    public void positions(java.nio.file.Path file) {
        this.file = file;
        looks.clear();
        try {
            if (java.nio.file.Files.isRegularFile(file)) {
                JsonObject root = JsonParser
                        .parseString(java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (String id : root.keySet()) {
                    Look l = new Look();
                    var v = root.get(id);
                    // Array form holds only x and y at index 0 and 1; scale and hidden keep their
                    // defaults.
                    if (v.isJsonArray()) { // alte Dateien kennen nur den Platz
                        l.x = v.getAsJsonArray().get(0).getAsFloat();
                        l.y = v.getAsJsonArray().get(1).getAsFloat();
                    } else {
                        JsonObject o = v.getAsJsonObject();
                        if (o.has("x")) {
                            l.x = o.get("x").getAsFloat();
                            l.y = o.get("y").getAsFloat();
                        }
                        l.scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
                        l.hidden = o.has("hidden") && o.get("hidden").getAsBoolean();
                    }
                    looks.put(id, l);
                }
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("ChronoKit").warn("HUD-Plätze nicht lesbar: " + file, e);
        }
    }

    public void save() {
        // The flag is cleared before saving so a failing saveSettings is not retried on every
        // save.
        if (settingsChanged) {
            settingsChanged = false;
            PreiswaechterAddon addon = PreiswaechterAddon.get();
            if (addon != null) addon.saveSettings();
        }
        if (file == null) return;
        JsonObject root = new JsonObject();
        for (var e : looks.entrySet()) {
            Look l = e.getValue();
            // Untouched elements are left out so they fall back to their automatic spot.
            if (l.plain()) continue;
            JsonObject o = new JsonObject();
            if (l.placed()) {
                o.addProperty("x", l.x);
                o.addProperty("y", l.y);
            }
            o.addProperty("scale", l.scale);
            o.addProperty("hidden", l.hidden);
            root.add(e.getKey(), o);
        }
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            // Written to a sibling temp file and moved atomically so a crash never leaves a
            // half-written file.
            java.nio.file.Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, GSON.toJson(root), java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("ChronoKit").warn("HUD-Plätze nicht speicherbar", e);
        }
    }

    private Look look(HudWidget<?> w) {
        return looks.computeIfAbsent(w.getId(), i -> new Look());
    }

    /** Ob das Widget frei verschoben ist. */
    public boolean isPlaced(HudWidget<?> w) {
        Look l = looks.get(w.getId());
        return l != null && l.placed();
    }

    /** Maßstab — 1.0 ist die gewohnte Größe. */
    public float scale(HudWidget<?> w) {
        Look l = looks.get(w.getId());
        return l == null ? 1f : l.scale;
    }

    /** Der Bearbeiter setzt den Maßstab in Zehntelschritten und merkt ihn gleich. */
    public void scale(HudWidget<?> w, float scale) {
        // Clamped to 0.5..2 then rounded to tenths, e.g. 1.234 becomes 1.2; saved right away.
        look(w).scale = Math.round(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)) * 10) / 10f;
        save();
    }

    /** Verkleinern und vergrößern um {@code delta}, in Zehntelschritten gerundet. */
    public void resize(HudWidget<?> w, float delta) {
        Look l = look(w);
        l.scale = Math.round(Math.max(MIN_SCALE, Math.min(MAX_SCALE, l.scale + delta)) * 10) / 10f;
    }

    /**
     * Der Bearbeiter verbirgt ein Element. Hat das Widget seine Sichtbarkeit als Einstellung,
     * wird diese umgeschaltet statt nur im HUD versteckt.
     */
    public void toggleHidden(HudWidget<?> w) {
        Look l = look(w);
        de.alvera.labyshim.configuration.loader.property.ConfigProperty<Boolean> setting = w.shownSetting();
        if (setting != null) {
            // With a setting, a visible element is switched off, and one hidden only in the HUD is
            // switched on again; the HUD flag is then cleared so only the setting counts.
            boolean shown = !(setting.get() && !l.hidden);
            setting.set(shown);
            l.hidden = false;
            settingsChanged = true;
        } else l.hidden = !l.hidden;
    }

    private void showAgain(HudWidget<?> w) {
        de.alvera.labyshim.configuration.loader.property.ConfigProperty<Boolean> setting = w.shownSetting();
        if (setting != null && !setting.get()) {
            setting.set(true);
            settingsChanged = true;
        }
    }

    /**
     * Merkt den Platz als Bruch des freien Raums; der Ort wird dabei auf den Bildschirm begrenzt.
     */
    public void place(HudWidget<?> w, float left, float top, float width, float height, int screenW, int screenH) {
        // At least 1 keeps the division defined when the element is as large as the screen; it is
        // then stored at 0.
        float tx = Math.max(1, screenW - width), ty = Math.max(1, screenH - height);
        float ctx = Math.max(0, Math.min(tx, left)), cty = Math.max(0, Math.min(ty, top));
        Look l = look(w);
        // Stored as a fraction of the free space, e.g. left 150 with screen 400 and width 100
        // gives 150 / 300 = 0.5.
        l.x = ctx / tx;
        l.y = cty / ty;
    }

    /** Setzt einen Maßstab in Zwanzigstelschritten, ohne gleich zu speichern. */
    public void scaleTo(HudWidget<?> w, float scale) {
        // Twentieths, e.g. 1.234 becomes 1.25; the caller decides when to save.
        look(w).scale = Math.round(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)) * 20) / 20f;
    }

    /**
     * Schiebt einen Ort aus den gemiedenen Zonen heraus: bis zu sechsmal werden die Plätze über,
     * unter, links und rechts des Hindernisses probiert, freie und nahe zuerst. Findet sich kein
     * freier Platz, bleibt der auf den Bildschirm begrenzte Ort.
     */
    public static float[] keepOff(float x, float y, float w, float h, int screenW, int screenH,
                                  List<float[]> avoid) {
        final float S = 4;
        float cx = Math.max(0, Math.min(screenW - w, x)), cy = Math.max(0, Math.min(screenH - h, y));
        float bx = cx, by = cy;
        for (int i = 0; i < 6; i++) {
            float[] b = hit(bx, by, w, h, avoid);
            if (b == null) return new float[] {bx, by};
            float[][] at = {
                    {bx, b[1] - S - h}, {bx, b[3] + S}, {b[0] - S - w, by}, {b[2] + S, by}
            };
            float[] pick = null;
            float best = Float.MAX_VALUE;
            boolean free = false;
            for (float[] p : at) {
                // Candidates that would leave the screen are dropped entirely, not clamped.
                if (p[0] < 0 || p[1] < 0 || p[0] + w > screenW || p[1] + h > screenH) continue;
                boolean f = hit(p[0], p[1], w, h, avoid) == null;
                float d = Math.abs(p[0] - cx) + Math.abs(p[1] - cy);
                // A free spot always beats a blocked one; among equals the one closest to the
                // clamped start wins, measured as Manhattan distance.
                if (f && !free || f == free && d < best) {
                    best = d;
                    pick = p;
                    free = f;
                }
            }
            // No candidate on screen: stop moving and fall back to the clamped start below.
            if (pick == null) break;
            bx = pick[0];
            by = pick[1];
        }
        // After six hops a still blocked spot is discarded in favour of the clamped original, so
        // the element never ends up somewhere arbitrary.
        return hit(bx, by, w, h, avoid) == null ? new float[] {bx, by} : new float[] {cx, cy};
    }

    private static float[] hit(float x, float y, float w, float h, List<float[]> avoid) {
        // Boxes are {left, top, right, bottom}; edges that only touch do not count as a hit.
        for (float[] o : avoid) if (x < o[2] && x + w > o[0] && y < o[3] && y + h > o[1]) return o;
        return null;
    }

    /** Die Zonen, die ein frei verschobenes Element meidet: Hotbar, Chat, Bossleisten und Effekte. */
    public static List<float[]> keptOff(int screenW, int screenH) {
        List<float[]> zones = new ArrayList<>();
        for (VanillaZones.Zone z : VanillaZones.named(screenW, screenH, true)) zones.add(z.box());
        return zones;
    }

    /** Setzt Platz, Maßstab und Sichtbarkeit eines Widgets zurück. */
    public void reset(HudWidget<?> w) {
        looks.remove(w.getId());
        showAgain(w);
        save();
    }

    public void resetAll() {
        looks.clear();
        for (HudWidget<?> w : widgets) showAgain(w);
        for (HudExtra e : extras()) e.reset();
        save();
    }

    /** Ob das Element im HUD verborgen oder per Einstellung ausgeschaltet ist. */
    public boolean isHidden(HudWidget<?> w) {
        Look l = looks.get(w.getId());
        de.alvera.labyshim.configuration.loader.property.ConfigProperty<Boolean> setting = w.shownSetting();
        return (l != null && l.hidden) || (setting != null && !setting.get());
    }

    /**
     * Reihen nach Bereichen: Elemente im selben Bereich stapeln sich vom Rand weg, jeder Bereich
     * führt seine eigene Reihe. {@code forEditor} nimmt die ausgeblendeten und leeren ebenfalls mit
     * auf, das Spiel lässt sie weg.
     */
    public List<Placement> placements(ScreenContext ui, int screenW, int screenH, boolean forEditor) {
        List<Placement> out = new ArrayList<>();
        Map<RectangleAreaPosition, Float> rows = new EnumMap<>(RectangleAreaPosition.class);
        /* Was die Vanilla-Oberfläche schon bedeckt — Hotbar, Bossleisten, Effekte —, lässt das HUD
         * frei; alles andere darf daran vorbei, nur nicht übereinander. */
        List<float[]> taken = new ArrayList<>(VanillaZones.of(screenW, screenH));
        /* Frei verschobene zuerst, dann die unteren Bereiche, dann der Rest. */
        List<HudWidget<?>> order = new ArrayList<>(widgets);
        // Free elements are placed first, bottom areas next, so bottom rows settle against the
        // hotbar before the other areas claim space.
        order.sort(java.util.Comparator.comparingInt(w -> {
            Look l = looks.get(w.getId());
            if (l != null && l.placed()) return 0;
            RectangleAreaPosition a = w.config().area();
            boolean bottom = a == RectangleAreaPosition.BOTTOM_LEFT || a == RectangleAreaPosition.BOTTOM_CENTER
                    || a == RectangleAreaPosition.BOTTOM_RIGHT;
            return bottom ? 1 : 2;
        }));
        /* Zonen für frei verschobene Elemente, erst bei Bedarf ermittelt. */
        List<float[]> reserved = null;
        for (HudWidget<?> w : order) {
            Look look = looks.get(w.getId());
            boolean hidden = isHidden(w);
            float scale = look == null ? 1f : look.scale;
            // Outside the editor, hidden, disabled and in-game-invisible elements are skipped and
            // do not reserve space.
            if (!forEditor && (hidden || !w.config().isEnabled() || !w.isVisibleInGame())) continue;
            // Ein Element ohne Größe fällt im Spiel weg; im Editor bekommt es ein Mindestkästchen.
            float[] measured = w.measure(ui);
            float w0 = measured[0] * scale, h0 = measured[1] * scale;
            if (w0 <= 0 || h0 <= 0) {
                if (!forEditor) continue;
                w0 = Math.max(w0, 60);
                h0 = Math.max(h0, 10);
            }
            // Hat der Bearbeiter das Element verrückt, bleibt es dort und wird nur aus den Zonen
            // geschoben. Sonst einpassen, damit nichts die Bildränder abschneidet.
            if (look != null && look.placed()) {
                if (reserved == null) reserved = keptOff(screenW, screenH);
                float[] p = keepOff(look.x * Math.max(0, screenW - w0), look.y * Math.max(0, screenH - h0),
                        w0, h0, screenW, screenH, reserved);
                out.add(new Placement(w, p[0], p[1], w0, h0, scale, hidden));
                continue;
            }
            // Elements wider or taller than the screen minus both margins are scaled down, but
            // never below half, so very large ones can still run off the edge and get clamped
            // below.
            float fit = Math.min(1f, Math.min((screenW - MARGIN * 2) / w0, (screenH - MARGIN * 2) / h0));
            if (fit < 1f) {
                fit = Math.max(0.5f, fit);
                w0 *= fit;
                h0 *= fit;
                scale *= fit;
            }
            RectangleAreaPosition area = w.config().area();
            boolean bottom = area == RectangleAreaPosition.BOTTOM_LEFT || area == RectangleAreaPosition.BOTTOM_CENTER
                    || area == RectangleAreaPosition.BOTTOM_RIGHT;
            boolean top = area == RectangleAreaPosition.TOP_LEFT || area == RectangleAreaPosition.TOP_CENTER
                    || area == RectangleAreaPosition.TOP_RIGHT;
            float row = rows.getOrDefault(area, 0f);
            float x = switch (area) {
                case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> MARGIN;
                case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> screenW - MARGIN - w0;
                default -> (screenW - w0) / 2f;
            };
            float y = switch (area) {
                case TOP_LEFT, TOP_RIGHT, TOP_CENTER -> MARGIN + row;
                case BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER -> screenH - MARGIN - row - h0;
                default -> screenH / 2f - h0 / 2f + row;
            };
            // Ausweichen, statt überlappen: was Hotbar, Effekte oder ein Vorgänger belegt hält, wird
            // höher (unten) oder tiefer (sonst) gerückt.
            float clear = clear(bottom, x, y, w0, h0, taken, screenH);
            // Passt das Element nicht in die freie Höhe, wird es verkleinert, aber höchstens auf die
            // Hälfte.
            float freeH = bottom ? clear + h0 - MARGIN : screenH - MARGIN - clear;
            for (float[] z : taken)
                if (x < z[2] && x + w0 > z[0]) {
                    // Narrows the free height to the nearest zone that overlaps horizontally:
                    // above the element for bottom areas, below it otherwise.
                    if (bottom && z[3] <= clear + h0 && z[3] > clear + h0 - freeH) freeH = clear + h0 - z[3] - MARGIN;
                    else if (!bottom && z[1] >= clear && z[1] < clear + freeH) freeH = z[1] - MARGIN - clear;
                }
            // Shrinking happens only when at least half the height fits, so an element is never
            // drawn below half its size here; if less is free it keeps its size and may overlap.
            if (h0 > freeH && freeH >= h0 * 0.5f) {
                float f = freeH / h0;
                if (bottom) clear += h0 - h0 * f;
                w0 *= f;
                h0 *= f;
                scale *= f;
                // Rechtsbündige bleiben am rechten Rand.
                if (area == RectangleAreaPosition.TOP_RIGHT || area == RectangleAreaPosition.MIDDLE_RIGHT
                        || area == RectangleAreaPosition.BOTTOM_RIGHT) x = screenW - MARGIN - w0;
            }

            // The final clamp keeps the rectangle inside the screen even after fitting and
            // shrinking.
            x = Math.max(0, Math.min(screenW - w0, x));
            clear = Math.max(0, Math.min(screenH - h0, clear));
            out.add(new Placement(w, x, clear, w0, h0, scale, hidden));
            // Each placed element becomes an obstacle for the ones after it, which is why the sort
            // order decides who yields.
            taken.add(new float[] {x, clear, x + w0, clear + h0});
            // The next element in this area starts below (top) or above (bottom) this one plus
            // GAP; the margin is subtracted because it is added back when y is computed. For a top
            // area with clear 4 and height 20 the next row offset is 4 + 20 + 4 - 4 = 24, giving y
            // = 28.
            float beyond = top ? clear + h0 + GAP - MARGIN : bottom ? screenH - clear + GAP - MARGIN : row + h0 + GAP;
            rows.put(area, beyond);
        }
        return out;
    }

    /**
     * Rückt ein Element aus belegten Zonen: in unteren Bereichen nach oben, sonst nach unten. Läuft
     * es dabei aus dem Bild, bleibt der neue Platz nur, wenn noch die halbe Höhe frei ist; sonst
     * gilt der Ausgangsplatz.
     */
    private static float clear(boolean bottom, float x, float y, float w, float h, List<float[]> taken, int screenH) {
        float clear = y;
        // Bounded at 16 tries so overlapping zones cannot loop forever.
        for (int attempt = 0; attempt < 16; attempt++) {
            float[] blocker = null;
            for (float[] z : taken)
                if (x < z[2] && x + w > z[0] && clear < z[3] && clear + h > z[1]) {
                    blocker = z;
                    break;
                }
            if (blocker == null) return clear;
            // Jumps just past the blocker: above it for bottom areas, below it otherwise, with
            // MARGIN between.
            clear = bottom ? blocker[1] - MARGIN - h : blocker[3] + MARGIN;
            // Off screen, the new spot is kept only if at least half the height still shows;
            // otherwise the start counts.
            if (clear < 0 || clear + h > screenH)
                return (bottom ? clear + h - MARGIN : screenH - MARGIN - clear) >= h * 0.5f ? clear : y;
        }
        return y;
    }

    /** Tickt die Widgets außerhalb des Editors; Fehler einzelner Widgets werden geloggt. */
    public void tick() {
        if (editing) return; // im Editor steht die Zeit
        for (HudWidget<?> w : widgets) try {
            w.onTick(false);
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("ChronoKit").warn("HUD-Fehler", e);
        }
    }

    // ---- Zeichnen im Spiel ----

    public void render(class_332 graphics) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn while editing, and also not when the two client flags read here are
        // set.
        if (editing || mc.field_1690.field_1842 || mc.field_61504.method_72776()) return;
        ScreenContext ui = new ScreenContext(graphics, -1, -1, 0);
        List<Placement> places = placements(ui, graphics.method_51421(), graphics.method_51443(), false);
        if (!drawLogged && !places.isEmpty()) {
            drawLogged = true;
            org.slf4j.LoggerFactory.getLogger("ChronoKit").info(
                    "HUD gezeichnet: " + places.stream().map(p -> p.widget().getId()).toList());
        }
        for (Placement p : places) {
            // A widget that failed once stays skipped for this registry's life, by identity.
            if (broken.contains(p.widget())) continue;
            // Push and pop in finally keep the matrix stack balanced even when a widget throws.
            graphics.method_51448().pushMatrix();
            try {
                graphics.method_51448().translate(p.x(), p.y());
                graphics.method_51448().scale(p.scale(), p.scale());
                p.widget().draw(ui);
            } catch (RuntimeException | LinkageError e) {
                // Ein Element, das nicht zeichnet, kostet das HUD nur sich selbst.
                broken.add(p.widget());
                de.alvera.preiswaechter.diag.DrawGuard.fail(
                        "Die HUD-Anzeige \"" + p.widget().getId() + "\"", e);
            } finally {
                graphics.method_51448().popMatrix();
            }
        }
    }

    // ---- HUD bearbeiten ----

    /** Öffnet den HUD-Bearbeiter über dem aktuellen Bildschirm. */
    public void openEditor() {
        class_310 mc = class_310.method_1551();
        // Run on the client thread so the mode flag and screen change happen together.
        mc.execute(() -> {
            editing = true;
            tickEditor();
            mc.method_1507(new HudEditorScreen(this, mc.field_1755));
        });
    }

    /** Tickt die Widgets im Editormodus. */
    void tickEditor() {
        for (HudWidget<?> w : widgets) try {
            w.onTick(true);
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("ChronoKit").warn("HUD-Fehler", e);
        }
    }

    /** Beendet den Editormodus und tickt die Widgets wieder normal. */
    void endEditor() {
        editing = false;
        // The in-game tick runs immediately so widgets leave their editor state.
        tick();
    }

    /** Nimmt Kategorien an, verwaltet sie aber nicht. */
    public static final class CategoryRegistry {
        public void register(HudWidgetCategory category) {
        }
    }

    /** Anzeigename eines Elements. */
    public static String label(String id) {
        return switch (id) {
            case "rtp" -> "Random Teleport";
            case "jobs" -> "Job-HUD";
            case "musik" -> "Musik-Ecke";
            case "musik_zeile" -> "Liedzeile";
            case "shards" -> "Shardkurse";
            case "trading" -> "Handel";
            case "shops" -> "Shop-Preise";
            default -> id;
        };
    }
}
