package de.alvera.preiswaechter.music;

/**
 * Bereinigt Text aus Spielern und Liedtexten: ohne Steuer- und unsichtbare Zeichen, mit
 * normalen Leerzeichen und aufgelösten HTML-Zeichen wie {@code &amp;}.
 */
public final class LyricText {

    private LyricText() {}

    /** Der bereinigte Text; null gibt "". */
    public static String clean(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Zero-width characters, the byte order mark and soft hyphens vanish.
            if (c == '\uFEFF' || c == '\u00AD' || c >= '\u200B' && c <= '\u200F' || c == '\u2060') continue;
            // Tabs, other control characters and special spaces become a plain space.
            if (Character.isISOControl(c) || Character.isSpaceChar(c)) {
                out.append(' ');
                continue;
            }
            if (c == '&') {
                int end = text.indexOf(';', i);
                String entity = end > i && end - i <= 8 ? text.substring(i + 1, end) : "";
                String plain = entity(entity);
                if (plain != null) {
                    out.append(plain);
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Ein HTML-Zeichen ohne {@code &} und {@code ;}, oder null, wenn es keins ist. */
    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            default: break;
        }
        if (name.length() > 1 && name.charAt(0) == '#') {
            try {
                int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                // Angle brackets stay encoded, so no word stamp of the lyrics is made up.
                if (code == '<' || code == '>' || !Character.isValidCodePoint(code) || Character.isISOControl(code))
                    return null;
                return new String(Character.toChars(code));
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
        return null;
    }
}
