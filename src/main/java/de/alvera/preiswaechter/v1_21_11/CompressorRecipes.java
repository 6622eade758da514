/*
 * Learns compressor recipes by polling the open screen from the client tick, at most every 500 ms
 * and only when the screen title contains "Kompressor". For each non-player slot whose custom data
 * contains exactly one 24-hex-character id, the stack's name and first custom-model float are
 * passed to learn. learn keeps a map from id to recipe, loaded lazily from a JSON file in the data
 * folder. It raises revision and rewrites the file only when a recipe is new or has changed. of
 * and revision let other code read the map.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.alvera.preiswaechter.DataFolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.slf4j.LoggerFactory;

/**
 * Kompressor-Rezepte, gelesen aus dem geoeffneten Kompressor-Menue und in einer
 * Datei im Datenordner gespeichert.
 */
public final class CompressorRecipes {

	/**
	 * When the stack has no model value, model is NaN. The Gson setup below allows NaN to be
	 * written.
	 */
	public record Recipe(String name, float model) {
	}

	/** Eine Id: genau 24 Hex-Zeichen, nicht Teil einer laengeren Hex-Folge. */
	private static final Pattern ID = Pattern.compile("(?<![0-9a-f])[0-9a-f]{24}(?![0-9a-f])");

	private static final long LOOK_EVERY_MS = 500L;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues()
			.create();

	/**
	 * Null until the first access, which reads it from the file.
	 */
	private static Map<String, Recipe> learned;

	/**
	 * Starts at 0, so the first tick always scans.
	 */
	private static long lookedAt;

	private static int revision;

	private CompressorRecipes() {
	}

	public static synchronized Recipe of(String id) {
		// A null id gives null without touching the map.
		return id == null ? null : learned().get(id);
	}

	/** Steigt, sobald ein neues Rezept dazukommt. */
	public static synchronized int revision() {
		return revision;
	}

	/** Wird mit dem Client-Tick gerufen; geschaut wird nur selten und nur im Kompressor. */
	public static void tick() {
		final long now = System.currentTimeMillis();
		if (now - lookedAt < LOOK_EVERY_MS) return;
		// Updated before the screen check, so other screens are also looked at only every 500 ms.
		lookedAt = now;
		final class_310 client = class_310.method_1551();
		if (!(client.field_1755 instanceof class_465<?> screen) || !screen.method_25440().getString().contains("Kompressor")) return;

		for (final class_1735 slot : screen.method_17577().field_7761) {
			// Das eigene Inventar wird uebersprungen.
			if (client.field_1724 != null && slot.field_7871 == client.field_1724.method_31548()) continue;
			final class_1799 stack = slot.method_7677();
			// Nur Gegenstaende mit eigenen Daten koennen eine Rezept-Id tragen.
			final class_9279 data = stack.method_7960() ? null : stack.method_58694(class_9334.field_49628);
			if (data == null || data.method_57458()) continue;
			// The id is searched in the text of the custom data, and an ambiguous text yields
			// null.
			final String id = onlyId(data.method_57461().toString());
			if (id == null) continue;
			final class_9280 cmd = stack.method_58694(class_9334.field_49637);
			// Takes the first float, or NaN when the component is missing or its list is empty.
			final float model = cmd == null || cmd.comp_3354().isEmpty() ? Float.NaN : cmd.comp_3354().get(0);
			CompressorRecipes.learn(id, stack.method_7964().getString().strip(), model);
		}
	}

	/** Die einzige Id im Text - oder null, wenn keine oder mehrere verschiedene vorkommen. */
	static String onlyId(String text) {
		// The set removes duplicates. One id repeated twice is returned, and two different ids
		// give null.
		final Set<String> ids = new LinkedHashSet<>();
		final Matcher m = ID.matcher(text);
		while (m.find()) ids.add(m.group());
		return ids.size() == 1 ? ids.iterator().next() : null;
	}

	// === Gedaechtnis in einer Datei im Datenordner

	private static synchronized void learn(String id, String name, float model) {
		if (name.isEmpty()) return; // Blatt ohne Namen sagt nichts
		final Recipe fresh = new Recipe(name, model);
		// Record equality compares floats like Float.compare, so a NaN model matches itself and an
		// unchanged recipe is neither counted nor saved again.
		if (fresh.equals(learned().get(id))) return;
		learned().put(id, fresh);
		revision++;
		LoggerFactory.getLogger("ChronoKit").info("Kompressor-Rezept gelernt: " + name + " (" + id + ")");
		CompressorRecipes.save();
	}

	private static Map<String, Recipe> learned() {
		if (learned == null) {
			// Assigned before reading, so a failed or unreadable file leaves an empty map and is
			// not read again.
			learned = new LinkedHashMap<>();
			try {
				final Path file = CompressorRecipes.file();
				if (Files.isRegularFile(file)) {
					final Map<String, Recipe> stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
							new TypeToken<Map<String, Recipe>>() {
							}.getType());
					if (stored != null) stored.forEach((id, recipe) -> {
						// Unvollstaendige Eintraege werden uebersprungen.
						if (recipe != null && recipe.name() != null) learned.put(id, recipe);
					});
				}
			} catch (Exception ignored) {
			}
		}
		return learned;
	}

	private static void save() {
		try {
			final Path file = CompressorRecipes.file();
			Files.createDirectories(file.getParent());
			// Rewrites the whole map each time.
			Files.writeString(file, GSON.toJson(learned), StandardCharsets.UTF_8);
		} catch (Exception ignored) {
		}
	}

	private static Path file() {
		return DataFolder.locate(FabricLoader.getInstance().getGameDir()).resolve("kompressor-rezepte.json");
	}
}
