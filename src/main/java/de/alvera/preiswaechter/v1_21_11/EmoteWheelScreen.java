package de.alvera.preiswaechter.v1_21_11;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import de.alvera.labyshim.client.gui.GuiShapes;
import de.alvera.labyshim.client.gui.hud.VanillaZones;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.emotes.Emotes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4588;
import net.minecraft.class_6880;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * The radial emote menu: a dimmed screen, the emotes of one page fanned as
 * sectors around the centre, and the centre itself, which holds your own figure
 * posing whatever you point at, or the emote you are playing.
 *
 * <p>A click or releasing the open key plays the pointed emote; picking the
 * centre stops the playing one. Releasing the open key later than
 * {@link #TAP_MS} with nothing picked closes the menu.
 */
public final class EmoteWheelScreen extends class_437 {
    private static final int BACKDROP  = 0x7004060A;
    private static final int RING      = 0xE40B0E15;
    private static final int RING_HOVER= 0xF0163A48;
    private static final int EDGE      = 0x5C3DE0FF;
    private static final int HUB       = 0xF0080B11;
    private static final int ACCENT    = 0xFF3DE0FF;
    private static final int TEXT      = 0xFFE6E9EF;
    private static final int GRAY      = 0xFFA4ACBA;
    private static final int DIM       = 0xFF5A606E;
    private static final int SOFT      = 0xFF8C94A4;

    // A release of the open key within this many milliseconds is a tap and keeps the wheel open
    private static final long TAP_MS = 350L;

    // The page being browsed, kept across openings of the wheel
    private static int page;

    private record Page(String title, List<Emote> emotes) {}


    private final long openedAt = System.currentTimeMillis();
    private final int key;
    // The wheel's geometry, in screen pixels: its middle, the inner and outer
    // edge of the rim, and the hub's radius
    private int cx, cy;
    private float inner, outer, hub;
    private Emote hovered;
    private boolean hubHovered;
    /** The emote the figure is posing, and since when, so its pose restarts when it changes. */
    private Emote shown;
    private long shownSince;
    /** Space above the rim for the page title. */
    private static final int ABOVE = 22;

    /** Restored in {@link #method_25432}, so whatever the user had is back. */
    private boolean hudWasHidden;

    private EmoteWheelScreen(final int key) {
        super(class_2561.method_43470("Emotes"));
        this.key = key;
    }

    /** Opens the wheel on the client thread, if a player is in the world. */
    public static void open() {
        final class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        final Key open = PreiswaechterAddon.get().configuration().emoteKey().get();
        final int key = open == null ? -1 : open.getId();
        client.execute(() -> client.method_1507(new EmoteWheelScreen(key)));
    }

    /** Favourites first, then one page per category; empty pages are dropped. */
    private static List<Page> pageList() {
        final List<Page> out = new ArrayList<>();
        // The favourites page is listed first and vanishes when there are none, so page indices
        // shift by one when the first favourite is added or the last removed.
        out.add(new Page("Favoriten", Emote.favourites(
                PreiswaechterAddon.get().configuration().emoteFavourites().get())));
        for (Emote.Category c : Emote.Category.values()) out.add(new Page(c.label(), c.emotes()));
        out.removeIf(p -> p.emotes().isEmpty());
        return out;
    }

    private static int pages() { return pageList().size(); }

    private List<Emote> pageEmotes() {
        final List<Page> all = pageList();
        // floorMod keeps the static page valid even if the number of pages shrank since it was
        // last set, for example after a favourite was removed.
        return all.get(Math.floorMod(page, all.size())).emotes();
    }

    /** Space below the rim for the hint lines. */
    private int below() {
        return pages() <= 1 ? 35 : roomy() ? 75 : 63;
    }

    /** Whether the screen is tall enough for the extra hint line. */
    private boolean roomy() {
        return field_22790 >= 300;
    }

    @Override
    protected void method_25426() {
        // wrap the remembered page into range
        page = Math.floorMod(page, pages());
        // Keep the wheel below the boss bars
        final int header = VanillaZones.bossBarsBottom(this.field_22789, this.field_22790);
        final float roomV = (this.field_22790 - header - 8 - ABOVE - below()) / 2f;
        // The outer radius is at most 40% of the width and at most the vertical room, clamped to
        // 40..132 pixels; 40 wins even when the screen is too small. On a 480 by 270 screen with
        // no boss bar and one page, roomV is (270 - 8 - 22 - 35) / 2 = 102.5, so outer is 102.5,
        // inner 51.25 and hub 45.25.
        this.outer = Math.max(40, Math.min(132, Math.min(this.field_22789 * 0.40f, roomV)));
        this.inner = outer * 0.5f;
        this.hub = inner - 6;
        this.cx = this.field_22789 / 2;
        final int setBack = (int) (2 * outer) + ABOVE + below();
        // Centres the block of title, wheel and hints in the space below the boss bars, keeping at
        // least 4 pixels under them, then steps down to the wheel's middle.
        this.cy = header + Math.max(4, (this.field_22790 - header - setBack) / 2) + ABOVE + (int) outer;
    }

    /** Centred, or shrunk to fit the screen width. */
    private void line(class_332 g, final String text, final int y, final int colour) {
        final int w = this.field_22793.method_1727(text), max = this.field_22789 - 12;
        if (w <= max) { g.method_25300(field_22793, text, cx, y, colour); return; }
        final float s = (float) max / w;
        g.method_51448().pushMatrix();
        // Scaling shrinks the 9 pixel text line towards its top, so the y offset of 4.5 * (1 - s)
        // keeps the shrunk line vertically centred on the original one.
        g.method_51448().translate(cx, y + 4.5f * (1 - s));
        g.method_51448().scale(s, s);
        g.method_25300(field_22793, text, 0, 0, colour);
        g.method_51448().popMatrix();
    }

    @Override
    public void method_49589() {
        super.method_49589();
        final class_310 client = class_310.method_1551();
        // Saved before hiding, so closing restores the user's own setting rather than always
        // showing the HUD.
        hudWasHidden = client.field_1690.field_1842;
        client.field_1690.field_1842 = true; // the wheel *is* the interface
    }

    @Override
    public void method_25432() {
        // Restored before super.method_25432, so the HUD setting is back whatever the base close
        // does.
        class_310.method_1551().field_1690.field_1842 = hudWasHidden;
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false; // the world keeps running behind the wheel
    }

    @Override
    public void method_25420(final class_332 g, final int mouseX, final int mouseY, final float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, BACKDROP);
    }

    @Override
    public void method_25394(final class_332 g, final int mouseX, final int mouseY, final float delta) {
        super.method_25394(g, mouseX, mouseY, delta); // the backdrop, before the wheel

        final List<Page> all = pageList();
        page = Math.floorMod(page, all.size());
        final Page shown = all.get(page);
        final Emote[] list = shown.emotes().toArray(new Emote[0]);
        point(mouseX, mouseY, list, 0, list.length);

        // Relies on the current page never being empty; pageList drops empty pages. If every page
        // were empty, the floorMod in method_25426 and here would divide by zero.
        final float sector = 360f / list.length;
        for (int i = 0; i < list.length; i++) {
            final Emote emote = list[0 + i];
            // Each sector is trimmed 1.2 degrees on both sides, leaving a 2.4 degree gap between
            // neighbours.
            final float a0 = i * sector - sector / 2f + 1.2f, a1 = i * sector + sector / 2f - 1.2f;
            final boolean hot = emote == hovered;
            ring(g, cx, cy, inner, hot ? outer + 6 : outer, a0, a1, hot ? RING_HOVER : RING);
            ring(g, cx, cy, hot ? outer + 4 : outer - 2, hot ? outer + 6 : outer, a0, a1, hot ? ACCENT : EDGE);
        }

        // The hub, its edge lit while pointing at it would stop the playing emote
        ring(g, cx, cy, 0, hub, 0, 360, HUB);
        ring(g, cx, cy, hub - 1.5f, hub, 0, 360, hubHovered && EmoteControl.playing() ? ACCENT : EDGE);

        // You, in the hub, posing the pointed emote or the one you are playing
        figure(g, delta);

        for (int i = 0; i < list.length; i++) {
            final Emote emote = list[0 + i];
            final double ang = Math.toRadians(i * sector);
            final float mid = (inner + outer) / 2f + (emote == hovered ? 3 : 0);
            final int lx = cx + (int) Math.round(Math.sin(ang) * mid);
            final int ly = cy - (int) Math.round(Math.cos(ang) * mid);
            final String label = emote.label();
            // shrink names too wide for their slice
            final float maxW = Math.min((outer - inner) * 1.15f, (float) (2 * Math.PI * mid / list.length) * 0.92f);
            // Labels wider than 1.15 times the rim width start at 0.8 scale; all are then shrunk
            // to fit the narrower of rim width and arc length, but never below 0.6, so very long
            // names can still overflow.
            final float size = Math.max(0.6f, Math.min(field_22793.method_1727(label) > (outer - inner) * 1.15f ? 0.8f : 1f, maxW / Math.max(1, field_22793.method_1727(label))));
            g.method_51448().pushMatrix();
            g.method_51448().translate(lx, ly - 4 * size);
            g.method_51448().scale(size, size);
            g.method_25300(this.field_22793, label, 0, 0, emote == hovered ? ACCENT : TEXT);
            g.method_51448().popMatrix();
        }

        final int textY = cy + (int) outer + 14;
        if (hovered != null) {
            line(g, (Emote.favourites(PreiswaechterAddon.get().configuration().emoteFavourites().get())
                    .contains(hovered) ? "\u2605 " : "") + hovered.label(), textY, ACCENT);
            line(g, hovered.hint(), textY + 12, GRAY);
        } else if (hubHovered && EmoteControl.playing()) {
            line(g, "Emote beenden", textY, ACCENT);
        } else {
            line(g, "Emote wählen", textY, TEXT);
            line(g, "Loslassen oder klicken spielt es ab · "
                    + (!pageEmotes().isEmpty() && pageEmotes().get(0).moves() ? "Laufen geht, Springen beendet es" : "Bewegen beendet es")
                    + " · F5 zum Zuschauen", textY + 12, GRAY);
        }
        if (pages() > 1) {
            final int dotsY = textY + 31, span = 12;
            for (int p = 0; p < pages(); p++) {
                ring(g, cx + (p - (pages() - 1) / 2f) * span, dotsY, 0, p == page ? 3.2f : 2.4f, 0, 360,
                        p == page ? ACCENT : DIM);
            }
            line(g, "Seite " + (page + 1) + " von " + all.size() + " · Mausrad oder 1–"
                            + all.size() + " blättert · Rechtsklick: Favorit",
                    dotsY + 9, SOFT);
            // only when the screen has room for it
            if (roomy())
                line(g, "Sichtbar für alle mit ChronoKit", dotsY + 21, SOFT);
        }

        // the page title, above the rim
        line(g, shown.title(), cy - (int) outer - ABOVE, ACCENT);
    }

    /** Which piece of the wheel is under the pointer ({@link #hovered}/{@link #hubHovered}). */
    private void point(final int mx, final int my,
                       final Emote[] list, final int base, final int count) {
        final double dx = mx - cx, dy = my - cy;
        final double dist = Math.sqrt(dx * dx + dy * dy);
        hubHovered = dist < hub;
        // The pick area is wider than the drawn rim: from 0.55 of the inner radius out to 1.9
        // times the outer one, so a pointer slightly off the rim still picks. While an emote
        // plays, the whole hub stops it instead, so no sector is picked inside it.
        if (hubHovered && EmoteControl.playing() || dist < inner * 0.55 || dist > outer * 1.9) {
            hovered = null; // on the stop hub, too close to the centre, or too far out
            return;
        }
        // atan2(dx, -dy) measures clockwise from straight up, the same convention ring and the
        // label placement use with sin for x and minus cos for y, so pointer angle and drawn
        // sector agree.
        final double deg = Math.toDegrees(Math.atan2(dx, -dy));
        final float sector = 360f / count;
        // Shifting by half a sector centres sector i on angle i * sector; floorMod wraps the
        // negative angles left of the top back into 0..count-1. With 8 emotes, 350 degrees gives
        // floor(372.5 / 45) = 8, which wraps to 0.
        hovered = list[base + Math.floorMod(
                (int) Math.floor((deg + sector / 2f) / sector), count)];
    }

    private void figure(final class_332 g, final float delta) {
        final class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        final long now = System.currentTimeMillis();
        // Pointing at an emote previews it; otherwise the figure poses the player's own running
        // emote, unless it has a stop time set.
        final Emote pose = hovered != null ? hovered
                : (Emotes.active(client.field_1724.method_5667()) instanceof final Emotes.Active a
                        && a.stoppedAt() <= 0 ? a.emote() : null);
        // Comparing by identity restarts the pose only when a different emote is shown.
        if (pose != shown) { shown = pose; shownSince = now; }
        Emotes.Active staging = null;
        if (pose != null) {
            // a non-looping emote starts over after its length plus a short pause
            final long length = (long) (pose.length() * 1000f / Emotes.speed()) + 700;
            if (!pose.loops() && now - shownSince > length) shownSince = now;
            staging = new Emotes.Active(pose, shownSince, 0, 0, 0, 0, now);
        }
        final int figure = (int) (hub * 0.92f);
        CosmeticPreview.emoteNext(staging, pose == null ? -1f : pose.middle());
        // The finally clears the staged emote even if drawing throws, so it cannot carry over into
        // later previews.
        try {
            CosmeticPreview.draw(g, cx - figure, cy - figure, cx + figure, cy + figure,
                    pose == null ? 18 : pose.view(), delta,
                    Cosmetics.outfit(client.field_1724.method_5667(), true), false, true);
        } finally {
            CosmeticPreview.emoteNext(null, -1);
        }
    }

    /** Plays the pointed emote, or stops the playing one when the hub is picked. */
    private void choose() {
        if (hovered != null) {
            class_310.method_1551().method_1483().method_4873(class_1109.method_47978(
                    (class_6880) class_3417.field_15015, 1.0f));
            // hovered is copied first because method_25419 closes the screen before the emote is
            // played.
            final Emote emote = hovered;
            method_25419();
            EmoteControl.play(emote);
        } else if (hubHovered && EmoteControl.playing()) {
            method_25419();
            EmoteControl.stop();
        }
    }

    @Override
    public boolean method_25402(final class_11909 event, final boolean doubled) {
        if (event.method_74245() == 0 /* left */) { choose(); return true; }
        if (event.method_74245() == 1 /* right */) {
            if (hovered != null) {
                // toggle the pointed emote as a favourite, up to nine of them
                final PreiswaechterConfig config =
                        PreiswaechterAddon.get().configuration();
                final List<Emote> favourites = new ArrayList<>(Emote.favourites(
                        config.emoteFavourites().get()));
                // remove returns false when the emote was not a favourite; only then is it added,
                // and only while fewer than nine are stored, so a tenth is silently ignored.
                if (!favourites.remove(hovered) && favourites.size() < 9) favourites.add(hovered);
                config.emoteFavourites().set(Emote.save(favourites));
                class_310.method_1551().method_1483().method_4873(class_1109.method_47978(
                        (class_6880) class_3417.field_15015, 1.4f));
            } else {
                method_25419();
            }
            return true;
        }
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25401(final double mouseX, final double mouseY,
                                final double hAmount, final double vAmount) {
        if (vAmount != 0 && pages() > 1) {
            // Scrolling down moves to the next page and up to the previous, wrapping at both ends.
            page = Math.floorMod(page + (vAmount < 0 ? 1 : -1), pages());
            return true;
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount);
    }

    // The number keys 1, 2, … jump straight to a page
    @Override
    public boolean method_25404(final class_11908 event) {
        // Key code 49 is the digit 1, so keys 1 to the page count select pages 0 onward; with more
        // than nine pages the later ones are reachable only by scrolling.
        if (event.comp_4795() >= 49 && event.comp_4795() < 49 + pages()) {
            page = event.comp_4795() - 49;
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_16803(final class_11908 event) {
        // key is -1 when no open key is configured, which no release matches.
        if (event.comp_4795() == key) {
            // releasing the open key picks what is pointed at; with nothing
            // pointed at, only a release after a hold closes the wheel
            if (hovered != null || hubHovered && EmoteControl.playing()) { choose(); return true; }
            // A quick tap of the open key leaves the wheel open for choosing with the mouse; a
            // hold released on nothing closes it.
            if (System.currentTimeMillis() - openedAt > TAP_MS) method_25419();
            return true;
        }
        return super.method_16803(event);
    }

    /** One annulus as quads of solid colour — a sector when cut to an arc, the rim ring when not. */
    private static void ring(final class_332 g, final float cx, final float cy,
                             final float r0, final float r1, final float a0, final float a1, final int argb) {
        // At least two segments, and about one per 6 degrees of arc: a full 360 ring gets 60
        // quads, a 40 degree sector 7.
        final int steps = Math.max(2, (int) Math.ceil((a1 - a0) / 6f));
        final float[] quad = new float[steps * 8];
        for (int i = 0; i < steps; i++) {
            final double t0 = Math.toRadians(a0 + (a1 - a0) * i / steps);
            final double t1 = Math.toRadians(a0 + (a1 - a0) * (i + 1) / steps);
            final int base = i * 8;
            quad[base] = cx + (float) Math.sin(t0) * r1;
            quad[base + 1] = cy - (float) Math.cos(t0) * r1;
            quad[base + 2] = cx + (float) Math.sin(t0) * r0;
            quad[base + 3] = cy - (float) Math.cos(t0) * r0;
            quad[base + 4] = cx + (float) Math.sin(t1) * r0;
            quad[base + 5] = cy - (float) Math.cos(t1) * r0;
            quad[base + 6] = cx + (float) Math.sin(t1) * r1;
            quad[base + 7] = cy - (float) Math.cos(t1) * r1;
        }
        // The bounds are the full circle of radius r1 plus a pixel margin, even for a single
        // sector, mapped through the current pose.
        final class_8030 area = new class_8030(
                (int) Math.floor(cx - r1 - 1), (int) Math.floor(cy - r1 - 1),
                (int) Math.ceil(r1 * 2 + 2), (int) Math.ceil(r1 * 2 + 2))
                .method_71523(g.method_51448());
        ((GuiShapes) g).chronokit$submit(new RingPiece(
                new Matrix3x2f(g.method_51448()), quad, steps, argb,
                ((GuiShapes) g).chronokit$scissor(), area));
    }

    /** A {@link #ring} ready for the render state. */
    private record RingPiece(Matrix3x2fc pose, float[] quad, int steps, int argb,
                             class_8030 scissorArea,
                             class_8030 bounds)
            implements class_11244 {
        @Override
        public void method_70917(final class_4588 consumer) {
            // Four vertices per quad in the order outer t0, inner t0, inner t1, outer t1, matching
            // the layout ring stores.
            for (int i = 0; i < steps * 8; i += 8) {
                consumer.method_70815(pose, quad[i], quad[i + 1]).method_39415(argb);
                consumer.method_70815(pose, quad[i + 2], quad[i + 3]).method_39415(argb);
                consumer.method_70815(pose, quad[i + 4], quad[i + 5]).method_39415(argb);
                consumer.method_70815(pose, quad[i + 6], quad[i + 7]).method_39415(argb);
            }
        }

        @Override
        public RenderPipeline comp_4055() {
            return class_10799.field_56879;
        }

        @Override
        public class_11231 comp_4056() {
            return class_11231.method_70899();
        }

        @Override
        public class_8030 comp_4069() {
            return scissorArea;
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }
    }
}
