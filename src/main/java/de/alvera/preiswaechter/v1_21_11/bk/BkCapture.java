package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.preiswaechter.bk.mapart.MapArtGrid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1799;
import net.minecraft.class_22;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Captures a picture for a BK card submission: from the map in the hand, from a map-art wall,
 * or from an image file.
 */
public final class BkCapture {

    /**
     * An RGB value written in decimal, the same accent used across the BK chat and tooltip code.
     */
    private static final int ACCENT = 4055295;

    /**
     * A captured image with its preview texture, when one could be registered.
     */
    public record Picture(byte[] bytes, class_2960 preview, int width, int height, String source,
            /** Set for a wall capture — the submit screen spells out what was stitched. */
            @Nullable Integer mapsWide, @Nullable Integer mapsHigh, @Nullable Integer mapsTotal) {
    }

    /**
     * Volatile because the file-picker path writes it from its callback while screens read it on
     * the client thread.
     */
    private static volatile @Nullable Picture picture;
    private static final WallScanner WALL = new WallScanner();

    /** When the current grid started reading complete — the brief dwell before building. */
    private static long completeSince;

    private BkCapture() {
    }

    /**
     * The capture on offer for the submit screen. Clear it once spent or abandoned.
     */
    public static @Nullable Picture picture() {
        // Non-null only after a capture succeeded and before clear() has been called.
        return picture;
    }

    public static void clear() {
        picture = null;
    }

    public static boolean scanning() {
        return WALL.isActive();
    }

    /** Reads the map in your hand; the refusal, or null on success. */
    public static String fromHand() {
        var client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return "Erst ins Spiel.";
        }
        class_1799 held = HandMapReader.findHeldMap(client.field_1724);
        if (held.method_7960()) {
            return "Nimm eine Karte (Map-Art) in die Hand.";
        }
        class_22 data = HandMapReader.resolve(held, client.field_1687);
        if (data == null) {
            return "Die Karte ist noch nicht geladen. Halte sie einen Moment in der Hand.";
        }
        // The native image is closed even when encoding fails; any failure is reported as
        // unreadable.
        try (class_1011 image = MapArtImageBuilder.buildSingleMap(data)) {
            // A single map counts as a 1 × 1 wall with one map.
            return take(MapArtImageBuilder.toPngBytes(image), "aus der Hand", 1, 1, 1);
        } catch (Exception e) {
            return "Die Karte ließ sich nicht lesen.";
        }
    }

    /** Starts reading the wall under the crosshair; the problem or null while scanning. */
    public static @Nullable String startWall() {
        var client = class_310.method_1551();
        // On refusal the scanner is never started, so tick() stays idle.
        if (!WALL.startFromCrosshair(client)) {
            return "Schau auf eine Karte in einem Rahmen an der Wand (das Fadenkreuz darauf),"
                    + " dann öffne das Menü und klick nochmal.";
        }
        // Resetting this keeps a previous scan's timestamp from cutting short the settle window.
        completeSince = 0;
        BkTeleport.say(Component.text(
                "Lese die Wand … bleib kurz stehen und schau weiter darauf.", NamedTextColor.GRAY));
        return null;
    }

    /**
     * Drives an active wall read: scans, and builds the capture once the grid sits complete for
     * a moment (so a straggler arriving just behind it is not missed), then drops the scanner.
     * Called every client tick while the scan runs.
     */
    public static void tick() {
        if (!WALL.isActive()) {
            return;
        }
        var client = class_310.method_1551();
        WALL.tick(client);

        MapArtGrid grid = WALL.grid();
        // Any gap restarts the dwell, so the grid must read complete for a full second without a
        // break.
        if (!grid.isComplete()) {
            completeSince = 0;
            return;
        }
        long now = System.currentTimeMillis();
        // Zero means "not yet complete", so the first complete tick only records the time.
        if (completeSince == 0) {
            completeSince = now;
            return;
        }
        if (now - completeSince < 1000) {
            return; // a brief settle-window before the snapshot, so a straggler isn't missed
        }

        // Check every map once more, then build from that snapshot.
        WALL.verifyAllBeforeBuild(client);
        MapArtGrid.Bounds bounds = grid.bounds();
        String refusal;
        // Bounds may be null, and then the picture carries no width or height.
        try (class_1011 image = MapArtImageBuilder.build(WALL, client)) {
            refusal = take(MapArtImageBuilder.toPngBytes(image), "von der Wand",
                    bounds == null ? null : bounds.width(), bounds == null ? null : bounds.height(),
                    grid.foundCount());
        } catch (Exception e) {
            refusal = "Die Wand ließ sich nicht zu einem Bild zusammensetzen.";
        }
        // Stopped on success and on failure alike, so one complete read produces one build.
        WALL.stop();
        if (refusal != null) {
            BkTeleport.say(Component.text(refusal, NamedTextColor.GOLD));
            return;
        }
        // Offer the next step as a clickable chat command.
        Picture built = picture;
        BkTeleport.say(Component.text("Wand gelesen: " + built.mapsWide() + " × " + built.mapsHigh()
                        + " Karten. ", NamedTextColor.GRAY)
                .append(Component.text("[Weiter zum Einreichen]", TextColor.color(ACCENT))
                        .clickEvent(ClickEvent.runCommand("/chronokit karte einreichen"))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Öffnet die BK-Karten im Menü", NamedTextColor.GRAY)))));
    }

    /** Abandons an active wall read. */
    public static void stopWall() {
        WALL.stop();
    }

    /** Opens the OS file picker; the outcome on the client thread, for the caller to report. */
    public static void fromFile(boolean asLogo, Consumer<String> then) {
        // The callback runs off the client thread, so only the file reading happens here and
        // everything else is handed to the client executor.
        FilePickerHelper.pickImageFile(path -> {
            String refusal = null;
            byte[] bytes = null;
            if (path == null) {
                // An empty refusal is still non-null and skips take(), but callers can treat it as
                // silent.
                refusal = ""; // cancelled — not worth a toast
            } else {
                try {
                    // The size is checked before reading, so an oversized file is never loaded
                    // into memory; 25 << 20 is 26,214,400 bytes.
                    if (Files.size(path) > MOST_FILE_BYTES) {
                        refusal = "Die Datei ist zu groß (höchstens 25 MB).";
                    } else {
                        bytes = Files.readAllBytes(path);
                        if (asLogo) {
                            bytes = LocalImageDownscaler.downscaleIfNeeded(bytes, LOGO_SIZE);
                        }
                    }
                } catch (Exception e) {
                    refusal = "Die Datei ließ sich nicht lesen.";
                }
            }
            final String given = refusal;
            final byte[] theBytes = bytes;
            // Registering the preview texture has to happen on the client thread, so take() and
            // takeLogo() run there.
            class_310.method_1551().execute(() -> then.accept(given != null ? given
                    : asLogo ? takeLogo(theBytes) : take(theBytes, "aus einer Datei", null, null, null)));
        });
    }

    /**
     * The logo, on offer for the submit screen, kept in its own slot beside the picture.
     */
    private static volatile @Nullable Picture logo;

    /**
     * 25 MiB, which is the limit named in the refusal message.
     */
    private static final long MOST_FILE_BYTES = 25L << 20;
    public static final int LOGO_SIZE = 1024;

    public static @Nullable Picture logo() {
        return logo;
    }

    public static void clearLogo() {
        logo = null;
    }

    /** Registers the bytes as the logo; always null, as there is nothing to refuse. */
    private static String takeLogo(byte @Nullable [] bytes) {
        // A logo has no map dimensions, so those fields stay null.
        logo = picture(bytes, "Logo", null, null, null);
        return null;
    }

    /**
     * Registers image bytes as the picture; always null, as there is nothing to refuse.
     */
    private static String take(byte @Nullable [] bytes, String source, @Nullable Integer mapsWide,
            @Nullable Integer mapsHigh, @Nullable Integer mapsTotal) {
        picture = picture(bytes, source, mapsWide, mapsHigh, mapsTotal);
        return null;
    }

    private static Picture picture(byte @Nullable [] bytes, String source,
            @Nullable Integer mapsWide, @Nullable Integer mapsHigh, @Nullable Integer mapsTotal) {
        // When no preview can be registered, for example from bytes that do not decode, the
        // picture keeps its bytes but has size 0 × 0 and no preview.
        var preview = LocalImagePreview.registerFromPngBytes(bytes);
        return preview == null
                ? new Picture(bytes, null, 0, 0, source, mapsWide, mapsHigh, mapsTotal)
                : new Picture(bytes, preview.textureId, preview.width, preview.height, source,
                        mapsWide, mapsHigh, mapsTotal);
    }

    /** Reads an image file from disk; the refusal, or null on success. */
    public static @Nullable String fromPath(Path path) {
        try {
            // No size limit here, unlike fromFile.
            return take(Files.readAllBytes(path), "aus einer Datei", null, null, null);
        } catch (Exception e) {
            return "Die Datei ließ sich nicht lesen.";
        }
    }
}
