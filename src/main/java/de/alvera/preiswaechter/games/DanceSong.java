/*
 * Turns a song text into timed sounds, a melody line and beat marks. Lines of the form key: value
 * before the first stimme line set header values such as titel, tempo, takt, schlag and beginn.
 * Each stimme line starts a voice with its own instrument and volume and restarts the position at
 * 0. In a voice, tokens are notes, chords or rests with an optional /length, @ tempo changes and ~
 * instrument switches, placed in whole-note units. ms() then turns positions into milliseconds
 * through the shared tempo map, and the melody comes from the voice melodie, or from the first
 * voice if none has that name.
 */
package de.alvera.preiswaechter.games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class DanceSong {
	public record Sound(long at, String instrument, int midi, float volume) {}

	/**
	 * at and length are in ms; inBar is the position within bar number bar, in whole notes.
	 */
	public record Tone(long at, long length, int midi, double inBar, int bar) {}

	private final String id;
	private final String title;
	private final String composer;
	private final String years;
	private final double tempo;
	private final double barLength;
	private final double beat;
	private final List<Sound> sounds;
	private final List<Tone> melody;
	private final long length;
	private final List<Long> beats;

	private DanceSong(String id, String title, String composer, String years, double tempo,
					  double barLength, double beat,
					  List<Sound> sounds, List<Tone> melody, long length, List<Long> beats) {
		this.id = id;
		this.title = title;
		this.composer = composer;
		this.years = years;
		this.tempo = tempo;
		this.barLength = barLength;
		this.beat = beat;
		this.sounds = sounds;
		this.melody = melody;
		this.length = length;
		this.beats = beats;
	}

	public List<Long> beats() { return beats; }
	public String id() { return id; }
	public String title() { return title; }
	public String composer() { return composer; }
	public String years() { return years; }
	public double tempo() { return tempo; }
	public double beat() { return beat; }
	public double barLength() { return barLength; }
	public List<Sound> sounds() { return sounds; }
	public List<Tone> melody() { return melody; }
	public long length() { return length; }

	/**
	 * A note as read: position and length in whole notes, chord pitches, and the voice it came
	 * from.
	 */
	private record Written(double at, double length, int[] midi, String instrument, float volume,
						   String voice) {}

	public static DanceSong parse(String id, String text) {
		Map<String, String> words = new HashMap<>();
		List<Written> written = new ArrayList<>();
		// Tempo changes keyed by position; one map serves all voices, so a later @ at the same
		// position replaces an earlier one.
		TreeMap<Double, Double> changes = new TreeMap<>();
		String voice = null;
		String instrument = "harfe";
		float volume = 1;
		String firstVoice = null;
		double at = 0;
		double note = 0.25;
		int line = 0;
		for (String raw : text.split("\\R")) {
			line++;
			String content = raw.contains("#") && raw.trim().startsWith("#") ? "" : raw.trim();
			if (content.isEmpty()) continue;
			if (content.startsWith("stimme ")) {
				String[] parts = content.split("\\s+");
				voice = parts.length > 1 ? parts[1] : "stimme";
				instrument = parts.length > 2 ? parts[2] : "harfe";
				volume = parts.length > 3 ? Float.parseFloat(parts[3]) : 1;
				firstVoice = firstVoice == null ? voice : firstVoice;
				at = 0;
				note = 0.25;
			} else if (voice == null) {
				int colon = content.indexOf(':');
				// Header keys are lowercased; a line counts only with a colon after its first
				// character, and only before the first voice.
				if (colon > 0) words.put(content.substring(0, colon).trim().toLowerCase(Locale.ROOT),
						content.substring(colon + 1).trim());
			} else for (String token : content.split("\\s+")) {
				// A | separates bars and is skipped.
				if (token.isEmpty() || token.equals("|")) continue;
				try {
					if (token.startsWith("@")) changes.put(at, Double.parseDouble(token.substring(1)));
					else if (token.startsWith("~")) {
						String[] parts = token.substring(1).split(":");
						instrument = parts[0];
						if (parts.length > 1) volume = Float.parseFloat(parts[1]);
					} else {
						String pitch = token;
						int bruch = token.indexOf('/');
						if (bruch >= 0) {
							pitch = token.substring(0, bruch);
							// A length stays in effect for later tokens until the next /; in c4/8
							// d4 e4 all three are eighths.
							note = length(token.substring(bruch + 1));
						}
						// r is a rest, and an empty pitch such as /8 only sets the length; both
						// advance the position without a sound.
						if (!pitch.equals("r") && !pitch.isEmpty()) {
							String[] notes = pitch.split("\\+");
							int[] midi = new int[notes.length];
							for (int i = 0; i < notes.length; i++) midi[i] = midi(notes[i]);
							written.add(new Written(at, note, midi, instrument, volume, voice));
						}
						at += note;
					}
				} catch (RuntimeException fehler) {
					// Any parse failure is reported with the song id, the line and the token.
					throw new IllegalArgumentException(id + " Zeile " + line + ": " + token, fehler);
				}
			}
		}
		String voiceMelody = "melodie";
		boolean hasMelody = false;
		for (Written write : written) hasMelody |= write.voice.equals(voiceMelody);
		// The melody voice is melodie if any note uses it, otherwise the first voice declared.
		if (!hasMelody) voiceMelody = firstVoice;
		double tempo = number(words.getOrDefault("tempo", "100"));
		// A segment from 0 always exists, so ms() starts at the header tempo unless an @ at
		// position 0 set one.
		changes.putIfAbsent(0.0, tempo);
		double barLength = fraction(words.getOrDefault("takt", "4/4"));
		double beat = fraction(words.getOrDefault("schlag", "1/4"));
		double start = fraction(words.getOrDefault("beginn", "0"));
		List<Sound> sounds = new ArrayList<>();
		List<Tone> tones = new ArrayList<>();
		long length = 0;
		for (Written write : written) {
			long from = ms(changes, write.at);
			long until = ms(changes, write.at + write.length);
			length = Math.max(length, until);
			for (int midi : write.midi)
				sounds.add(new Sound(from, write.instrument, midi, write.volume));
			// Only the melody voice with a non-negative first pitch becomes a tone, using the
			// highest pitch of a chord.
			if (!write.voice.equals(voiceMelody) || write.midi[0] < 0) continue;
			int midi = write.midi[0];
			for (int value : write.midi) midi = Math.max(midi, value);
			double unshifted = write.at + start;
			// beginn shifts positions so a pickup falls in bar 0; in 3/4 with beginn 1/4, a note
			// at 0.5 gives 0.75, bar 1, inBar 0. The epsilon and the snap below keep rounding
			// error from putting a bar start at the end of the previous bar.
			int takt = (int) Math.floor(unshifted / barLength + 1e-9);
			double inBar = unshifted - takt * barLength;
			if (inBar < 1e-9 || barLength - inBar < 1e-9) inBar = 0;
			tones.add(new Tone(from, Math.max(1, until - from), midi, inBar, takt));
		}
		sounds.sort(Comparator.comparingLong(Sound::at));
		tones.sort(Comparator.comparingLong(Tone::at));
		List<Long> marks = new ArrayList<>();
		double total = 0;
		for (Written write : written) total = Math.max(total, write.at + write.length);
		// Beats per bar; 4/4 over 1/4 gives 4.
		int barBeats = Math.max(1, (int) Math.round(barLength / beat));
		// Zaehlzeiten in ms; ein Taktanfang wird als -ms - 1 vermerkt.
		for (int zaehl = 0; zaehl * beat - start <= total + 1e-9; zaehl++) {
			double beatAt = zaehl * beat - start;
			// Beats before position 0 from the pickup shift are dropped; with beginn 1/4 and
			// schlag 1/4, count 0 is skipped, count 1 marks 0 ms, and count 4 is the next bar
			// start.
			if (beatAt < -1e-9) continue;
			long mark = ms(changes, beatAt);
			marks.add(zaehl % barBeats == 0 ? -mark - 1 : mark);
		}
		return new DanceSong(id, words.getOrDefault("titel", id),
				words.getOrDefault("von", ""), words.getOrDefault("jahre", ""), tempo,
				barLength, beat,
				List.copyOf(sounds), List.copyOf(tones), length, List.copyOf(marks));
	}

	/**
	 * Length as a fraction of a whole note; each trailing dot adds half the previous part, so 4 is
	 * 0.25, 4. is 0.375 and 8.. is 0.21875.
	 */
	static double length(String text) {
		int pick = 0;
		while (text.endsWith(".")) {
			pick++;
			text = text.substring(0, text.length() - 1);
		}
		double part = 1.0 / Integer.parseInt(text);
		double result = part;
		for (int i = 0; i < pick; i++) {
			part /= 2;
			result += part;
		}
		return result;
	}

	/**
	 * Note name to MIDI number: letter, any run of # or b accidentals, then octave, as (octave +
	 * 1) * 12 + step; c4 is 60, eb4 is 63, bb3 is 58. k, s and h map to -1, -2 and -3.
	 */
	static int midi(String note) {
		if (note.equals("k")) return -1;
		if (note.equals("s")) return -2;
		if (note.equals("h")) return -3;
		int index = switch (note.charAt(0)) {
			case 'c' -> 0;
			case 'd' -> 2;
			case 'e' -> 4;
			case 'f' -> 5;
			case 'g' -> 7;
			case 'a' -> 9;
			case 'b' -> 11;
			default -> throw new IllegalArgumentException("Note " + note);
		};
		int part = 1;
		while (part < note.length() && (note.charAt(part) == '#' || note.charAt(part) == 'b')) {
			index += note.charAt(part) == '#' ? 1 : -1;
			part++;
		}
		return (Integer.parseInt(note.substring(part)) + 1) * 12 + index;
	}

	/**
	 * A plain number or a/b; 3/4 gives 0.75.
	 */
	static double fraction(String text) {
		text = text.trim();
		int part = text.indexOf('/');
		return part < 0 ? Double.parseDouble(text)
				: Double.parseDouble(text.substring(0, part))
				/ Double.parseDouble(text.substring(part + 1));
	}

	/**
	 * Reads only the first word, so 120 bpm gives 120.
	 */
	private static double number(String text) {
		return Double.parseDouble(text.trim().split("\\s+")[0]);
	}

	private static long ms(TreeMap<Double, Double> changes, double at) {
		double result = 0;
		for (Map.Entry<Double, Double> part = changes.firstEntry(); part != null;
			 part = changes.higherEntry(part.getKey())) {
			Map.Entry<Double, Double> next = changes.higherEntry(part.getKey());
			double from = part.getKey();
			double until = next == null ? at : Math.min(at, next.getKey());
			if (until > from) result += (until - from) * 240000.0 / part.getValue();
			if (next == null || next.getKey() >= at) break;
		}
		return Math.round(result);
	}
}
