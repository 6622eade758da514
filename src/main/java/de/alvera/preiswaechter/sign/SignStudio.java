package de.alvera.preiswaechter.sign;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.alvera.labyshim.event.Priority;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ChatMessageSendEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Der Werkzeugkoffer des Signschreibers:
 * Farbeffekte und Umbruch,
 * die Signaturen, die der Spieler aufheben will,
 * und die {@code /rename}-Namen und {@code /sign}-Zeilen, die er zuletzt verwendet hat.
 */
public final class SignStudio {

	/** Die längste Eingabe, die nach {@code /rename } noch in einen Befehl von 256 Zeichen passt. */
	public static final int NAME_MAX = 256 - "/rename ".length();

	/**
	 * NAME_MAX is what fits in the command; this smaller bound is kept apart from it.
	 */
	public static final int NAME_SERVER_MAX = 35;

	public static final int LORE_MAX = 256 - "/sign ".length();

	/** Nach so vielen Zeichen, Codes mitgezählt, bricht eine Signatur in die nächste Zeile um. */
	public static final int LORE_LINE = 30;

	/** Steht für eine leere Zeile: nur weiße Farbcodes. */
	public static final String EMPTY_LINE = "&f".repeat(LORE_LINE / 2);

	public static final String RAINBOW = "c6eab9d";
	public static final String FIRE = "4c6e";
	public static final String OCEAN = "9b3f";

	/** Wie viele zuletzt verwendete Namen und Zeilen wir je Liste behalten. */
	private static final int KEEP_RECENT = 8;

	/** Wie viele Signaturen wir höchstens aufheben; verdrängt wird die älteste. */
	private static final int KEEP_SAVED = 30;

	private static final String COLORS = "0123456789abcdef";
	private static final String FORMATS = "klmno";

	/** Eine gespeicherte Signatur: Name und Zeilen. */
	public static final class Design {
		private String name;
		private String lore;

		public Design(String name, String lore) {
			this.name = name;
			this.lore = lore;
		}

		public String name() { return name == null ? "" : name; }
		public String lore() { return lore == null ? "" : lore; }

		boolean same(Design other) {
			return name().equals(other.name()) && lore().equals(other.lore());
		}
	}

	private static final class Stored {
		List<Design> saved;
		List<String> names;
		List<String> lores;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private final Path file;
	private final BiConsumer<String, Exception> warn;

	private final List<Design> saved = new ArrayList<>();
	private final List<String> names = new ArrayList<>();
	private final List<String> lores = new ArrayList<>();
	private int revision;

	public SignStudio(Path file, BiConsumer<String, Exception> warn) {
		this.file = file;
		this.warn = warn;
		load();
	}

	/** Die gespeicherten Signaturen und die zuletzt verwendeten Namen und Zeilen, die neuesten zuerst. */
	public List<Design> saved() { return List.copyOf(saved); }
	public List<String> recentNames() { return List.copyOf(names); }
	public List<String> recentLores() { return List.copyOf(lores); }

	/** Zählt jede Änderung mit. */
	public int revision() { return revision; }

	/** Merkt sich eine Signatur dauerhaft; eine gleiche rückt dabei nach vorn. */
	public void save(Design design) {
		if (design.name().isBlank() && design.lore().isBlank()) return;
		saved.removeIf(design::same);
		saved.add(0, design);
		while (saved.size() > KEEP_SAVED) saved.remove(saved.size() - 1);
		store();
	}

	public void remove(int index) {
		if (index < 0 || index >= saved.size()) return;
		saved.remove(index);
		store();
	}

	/** Legt eine entfernte Signatur wieder an ihre alte Stelle. */
	public void restore(int index, Design design) {
		// The index is clamped, so a position past the end still appends instead of throwing.
		saved.add(Math.max(0, Math.min(index, saved.size())), design);
		store();
	}

	/** Merkt sich Namen und Zeilen aus abgeschickten {@code /rename}- und {@code /sign}-Befehlen. */
	@Subscribe(Priority.LATEST)
	public void onSend(ChatMessageSendEvent event) {
		if (event.isCancelled() || !event.isMessageCommand()) return;
		used(event.getMessage());
	}

	void used(String message) {
		String text = message.trim();
		String lower = text.toLowerCase(Locale.ROOT);
		if (lower.startsWith("/rename ")) {
			// Matching uses the lower-case copy, but the stored text keeps the original casing.
			remember(names, text.substring("/rename ".length()).trim());
		} else if (lower.startsWith("/sign ")) {
			remember(lores, text.substring("/sign ".length()).trim());
		} else {
			return;
		}
		store();
	}

	private static void remember(List<String> list, String text) {
		if (text.isEmpty()) return;
		// Removing it first moves a repeated entry to the front instead of listing it twice.
		list.remove(text);
		list.add(0, text);
		while (list.size() > KEEP_RECENT) list.remove(list.size() - 1);
	}

	/** Der Text ohne Farb- und Formatcodes. */
	public static String plain(String text) {
		StringBuilder plain = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (code(text, i)) {
				// Skips the code letter too; an "&" at the very end is no code and stays.
				i++;
			} else {
				plain.append(text.charAt(i));
			}
		}
		return plain.toString();
	}

	/**
	 * Bricht einen Text in Zeilen zu höchstens {@code width} sichtbaren Zeichen um, möglichst am Leerzeichen;
	 * zu lange Wörter werden geteilt.
	 * Jede neue Zeile beginnt mit den Codes, die bis dahin wirksam sind.
	 */
	public static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		String color = "";
		StringBuilder line = new StringBuilder();
		int visible = 0;
		// The -1 limit keeps trailing empty pieces, so extra spaces are not lost.
		for (String word : text.split(" ", -1)) {
			int length = plain(word).length();
			// Widths count visible characters only; codes take no room.
			if (visible > 0 && visible + 1 + length > width) {
				lines.add(line.toString());
				// A new line repeats the active codes, so the colour carries over the break.
				line = new StringBuilder(color);
				visible = 0;
			} else if (visible > 0) {
				line.append(' ');
				visible++;
			}
			for (int i = 0; i < word.length(); i++) {
				if (code(word, i)) {
					String code = word.substring(i, i + 2);
					color = next(color, code);
					line.append(code);
					i++;
				} else {
					// Splits a word longer than the width partway through, again carrying the
					// colour on.
					if (visible >= width) {
						lines.add(line.toString());
						line = new StringBuilder(color);
						visible = 0;
					}
					line.append(word.charAt(i));
					visible++;
				}
			}
		}
		lines.add(line.toString());
		return lines;
	}

	/**
	 * Teilt einen fertigen Text in Zeilen zu {@link #LORE_LINE} Zeichen, Codes mitgezählt:
	 * am Leerzeichen, und ein Wort, das nicht mehr passt, wird über die Zeilen verteilt.
	 */
	public static List<String> serverLines(String text) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ", -1)) {
			if (line.length() > 0 && line.length() + 1 + word.length() > LORE_LINE) {
				lines.add(line.toString());
				line = new StringBuilder();
			} else if (line.length() > 0) {
				line.append(' ');
			}
			// Here the length counts codes too, matching how the server breaks lines at 30
			// characters.
			while (word.length() > LORE_LINE - line.length()) {
				// nicht zwischen & und seinem Codebuchstaben schneiden
				int cut = LORE_LINE - line.length();
				// Moves the cut back one so "&" and its letter stay on the same line.
				if (cut > 0 && word.charAt(cut - 1) == '&') cut--;
				line.append(word, 0, cut);
				lines.add(line.toString());
				line = new StringBuilder();
				word = word.substring(cut);
			}
			line.append(word);
		}
		lines.add(line.toString());
		return lines;
	}

	/**
	 * Setzt die Zeilen zu einer Signatur zusammen:
	 * leere Zeilen werden zu {@link #EMPTY_LINE},
	 * nicht volle Zeilen werden mit {@code &f} aufgefüllt, damit die nächste in einer neuen Zeile beginnt.
	 * Leere Zeilen am Ende fallen weg.
	 */
	public static String compose(List<String> lines) {
		int last = lines.size() - 1;
		while (last >= 0 && plain(lines.get(last)).isBlank()) last--;

		StringBuilder lore = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			String line = lines.get(i).trim();
			if (lore.length() > 0) lore.append(' ');

			if (plain(line).isBlank()) {
				lore.append(EMPTY_LINE);
				continue;
			}

			lore.append(line);
			if (i < last) {
				List<String> wrapped = serverLines(line);
				// Pads the last server line up to 30 characters; each "&f" takes two, so an odd
				// leftover of one is left empty.
				int leftover = LORE_LINE - wrapped.get(wrapped.size() - 1).length();
				lore.append("&f".repeat(Math.max(0, leftover / 2)));
			}
		}
		return lore.toString();
	}

	/**
	 * Zerlegt eine Signatur wieder in die Zeilen, wie der Spieler sie eingegeben hat,
	 * ohne das weiße Auffüllen aus {@link #compose}.
	 */
	public static List<String> userLines(String lore) {
		List<String> lines = new ArrayList<>();
		if (lore == null || lore.isBlank()) return lines;
		for (String line : serverLines(lore.trim())) {
			if (plain(line).isBlank()) {
				lines.add("");
				continue;
			}
			// Strips the leading "&f" padding that compose adds, along with any whitespace after
			// it.
			line = line.replaceFirst("^(?:&[fF])+\\s*", "");
			line = line.replaceFirst("(?:&[fF])+$", "");
			lines.add(line.trim());
		}
		return lines;
	}

	/** Wie die Zeilen angezeigt werden – jede mit den Codes, die aus den Zeilen davor noch wirken. */
	public static List<String> previewLines(String text) {
		List<String> lines = new ArrayList<>();
		String active = "";
		for (String line : serverLines(text)) {
			lines.add(active + line);
			// Stops one short of the end so a trailing "&" is not read as a code.
			for (int i = 0; i + 1 < line.length(); i++) {
				if (code(line, i)) {
					active = next(active, line.substring(i, i + 2));
					i++;
				}
			}
		}
		return lines;
	}

	/** Legt einen Code auf den Farbstand: ein &r räumt auf, eine Farbe ersetzt den gesamten bisherigen. */
	private static String next(String active, String code) {
		char c = Character.toLowerCase(code.charAt(1));
		if (c == 'r') return "";
		// A colour clears earlier formats, while formats add up with no repeats.
		if (COLORS.indexOf(c) >= 0) return code;
		return active.contains(code) ? active : active + code;
	}

	/**
	 * Färbt jeden Buchstaben reihum mit einer Farbe aus {@code palette}, auf Wunsch fett;
	 * Leerzeichen bleiben ungefärbt, vorhandene Codes fallen weg.
	 */
	public static String effect(String text, String palette, boolean bold) {
		String content = plain(text);
		StringBuilder out = new StringBuilder();
		int color = 0;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c == ' ') {
				out.append(c);
			} else {
				// The colour index moves only on letters, so spaces don't skip a palette colour.
				out.append('&').append(palette.charAt(color++ % palette.length()));
				if (bold) out.append("&l");
				out.append(c);
			}
		}
		return out.toString();
	}

	private static boolean code(String text, int at) {
		if (text.charAt(at) != '&' || at + 1 >= text.length()) return false;
		char c = Character.toLowerCase(text.charAt(at + 1));
		return COLORS.indexOf(c) >= 0 || FORMATS.indexOf(c) >= 0 || c == 'r';
	}

	private void load() {
		if (file == null || !Files.isRegularFile(file)) return;
		try {
			Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
			if (stored == null) return;
			if (stored.saved != null) {
				for (Design design : stored.saved) {
					// Entries blank in both parts are skipped, as in save.
					if (design != null && !(design.name().isBlank() && design.lore().isBlank())) saved.add(design);
				}
			}
			if (stored.names != null) stored.names.stream().filter(s -> s != null && !s.isBlank()).forEach(names::add);
			if (stored.lores != null) stored.lores.stream().filter(s -> s != null && !s.isBlank()).forEach(lores::add);
		} catch (IOException | JsonParseException e) {
			warn.accept("Signaturen konnten nicht gelesen werden: " + file, e);
		}
	}

	private void store() {
		// Counts every change, even with no file or when writing fails.
		revision++;
		if (file == null) return;
		Stored stored = new Stored();
		stored.saved = new ArrayList<>(saved);
		stored.names = new ArrayList<>(names);
		stored.lores = new ArrayList<>(lores);

		try {
			Files.createDirectories(file.getParent());
			Path temp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(temp, GSON.toJson(stored), StandardCharsets.UTF_8);
			// Writing to a temporary file and then moving it means a crash can't leave a
			// half-written file; this fails on file systems that don't support an atomic move.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			warn.accept("Signaturen konnten nicht gespeichert werden: " + file, e);
		}
	}
}
