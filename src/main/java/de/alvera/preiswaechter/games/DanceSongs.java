/*
 * Loads the song list lieder.txt from the tanz resource folder, parses the file of each listed id
 * once into a DanceSong and caches the list; of() looks a song up by id in it. Choice is a song
 * plus level, stored as text of the form id:levelOrdinal.
 */
package de.alvera.preiswaechter.games;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DanceSongs {
	public static final String YOURS = "dein";

	private static final String FOLDER = "/assets/preiswaechter/tanz/";
	private static List<DanceSong> songs;

	private DanceSongs() {}

	/**
	 * Parsed once under the class lock; if loading throws, songs stays null and the next call
	 * tries again.
	 */
	public static synchronized List<DanceSong> all() {
		if (songs == null) {
			List<DanceSong> result = new ArrayList<>();
			for (String line : text("lieder.txt").split("\\R")) {
				String id = line.trim();
				if (id.isEmpty() || id.startsWith("#")) continue;
				result.add(DanceSong.parse(id, text(id + ".txt")));
			}
			songs = List.copyOf(result);
		}
		return songs;
	}

	public static DanceSong of(String id) {
		for (DanceSong song : all()) if (song.id().equals(id)) return song;
		// null for an unknown id.
		return null;
	}

	private static String text(String name) {
		try (InputStream stream = DanceSongs.class.getResourceAsStream(FOLDER + name)) {
			if (stream == null) throw new IllegalStateException("Fehlt: " + FOLDER + name);
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException fehler) {
			throw new IllegalStateException(name, fehler);
		}
	}

	/** Ein aufgeschriebener Tanz: Lied, Schwierigkeit. */
	public record Choice(String song, DanceLevel level) {
		public boolean yours() { return YOURS.equals(song); }

		public String text() { return song + ":" + level.ordinal(); }

		public String label() {
			DanceSong found = yours() ? null : DanceSongs.of(song);
			// An id with no loaded song is shown as the raw id.
			String name = yours() ? "Dein Lied" : found == null ? song : found.title();
			return name + " \u00b7 " + level.label();
		}

		public static Choice of(String text) {
			// Accepts 1 to 24 characters of a-z, 0-9 or _ and a level from 0 to 3, and only ids of
			// a loaded song or YOURS; anything else gives null. text() writes this form back.
			if (text == null || !text.matches("[a-z0-9_]{1,24}:[0-3]")) return null;
			String[] parts = text.split(":");
			if (!YOURS.equals(parts[0]) && DanceSongs.of(parts[0]) == null) return null;
			return new Choice(parts[0], DanceLevel.of(Integer.parseInt(parts[1])));
		}
	}
}
