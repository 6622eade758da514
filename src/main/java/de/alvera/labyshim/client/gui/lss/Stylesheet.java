/*
 * Parses a SCSS-like subset into a flat list of rules, each holding a selector chain, its
 * declarations, a source order and a specificity weight. load caches one parsed sheet per resource
 * path. parse strips block comments, then block descends recursively through the braces while
 * sharing one cursor. Nested selectors extend the enclosing chain.
 */
package de.alvera.labyshim.client.gui.lss;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Geparstes Stylesheet. Die Sprache ist eine Teilmenge von SCSS:
 * Deklarationen, Klassen- und Typselektoren, verschachtelte Blöcke,
 * {@code &}, {@code :hover} und Nachfahren-Selektoren.
 */
public final class Stylesheet {

    /**
     * Missing or unreadable resources also cache an empty stylesheet, so the same path is never
     * read again.
     */
    private static final Map<String, Stylesheet> LOADED = new HashMap<>();

    /** Eine Stufe einer Selektor-Kette, etwa {@code Text.a.b:hover}. */
    record Part(List<String> classes, String type, boolean hover) {
        /**
         * Example: "Text.a.b:hover" weighs 2 classes + 1 type + 1 hover = 4.
         */
        int weight() {
            return this.classes.size() + (this.type == null ? 0 : 1) + (this.hover ? 1 : 0);
        }
    }

    /** Eine Regel: Selektor-Kette (Wurzel zuerst) und Eigenschaftsmenge. */
    record Rule(List<Part> parts, Map<String, String> properties, int order, int weight) {
    }

    private final List<Rule> rules = new ArrayList<>();

    private Stylesheet() {
    }

    /** Laedt und parst ein Stylesheet aus dem Theme-Package des Vanilla-Designs, gecacht. */
    public static Stylesheet load(String resourcePath) {
        return LOADED.computeIfAbsent(resourcePath, path -> {
            Stylesheet parsed = new Stylesheet();
            try (InputStream input = Stylesheet.class
                    .getResourceAsStream("/assets/preiswaechter/themes/vanilla/lss/" + path)) {
                // A resource that does not exist yields an empty stylesheet without a warning.
                if (input != null) {
                    parsed.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                LoggerFactory.getLogger("ChronoKit")
                        .warn("Stylesheet nicht lesbar: " + path, e);
            }
            return parsed;
        });
    }

    public List<Rule> rules() {
        return this.rules;
    }

    private void parse(String source) {
        String text = source.replaceAll("(?s)/\\*.*?\\*/", "");
        // The cursor is a one-element array, so a nested block call advances the position its
        // caller continues from.
        block(text, new int[]{0}, new ArrayList<>());
    }

    private void block(String text, int[] position, List<Part> parentChain) {
        StringBuilder buffer = new StringBuilder();
        Map<String, String> properties = new LinkedHashMap<>();
        while (position[0] < text.length()) {
            char character = text.charAt(position[0]++);
            if (character == '{') {
                String selector = buffer.toString().trim();
                buffer.setLength(0);
                // A nested block adds its rule when its closing brace is reached, before the
                // enclosing block adds its own, so the parent's declarations get a later order
                // than its nested blocks.
                block(text, position, selector(selector, parentChain));
            } else if (character == '}') {
                break;
            } else if (character == ';') {
                String declaration = buffer.toString().trim();
                buffer.setLength(0);
                int colon = declaration.indexOf(':');
                // The text is split at the first colon, so "a: b:c" stores "b:c"; text with no
                // name before a colon is dropped.
                if (colon > 0) {
                    properties.put(declaration.substring(0, colon).trim(),
                            declaration.substring(colon + 1).trim());
                }
            } else {
                buffer.append(character);
            }
        }
        // Top-level declarations and empty blocks create no rule.
        if (!properties.isEmpty() && !parentChain.isEmpty()) {
            int weight = 0;
            for (Part part : parentChain) {
                weight += part.weight();
            }
            // The order is the list position at insertion, which the resolver uses to break ties
            // in weight.
            this.rules.add(new Rule(parentChain, properties, this.rules.size(), weight));
        }
    }

    private List<Part> selector(String selector, List<Part> parentChain) {
        List<Part> chain = new ArrayList<>(parentChain);
        // From a "&" selector only the presence of ":hover" is taken; the enclosing last part is
        // otherwise copied unchanged.
        if (selector.startsWith("&")) {
            Part base = chain.remove(chain.size() - 1);
            chain.add(new Part(base.classes(), base.type(),
                    base.hover() || selector.contains(":hover")));
            return chain;
        }
        // Each whitespace-separated fragment becomes its own descendant part.
        for (String fragment : selector.split("\\s+")) {
            if (fragment.isEmpty()) {
                continue;
            }
            boolean hover = fragment.endsWith(":hover");
            String simples = hover ? fragment.substring(0, fragment.length() - ":hover".length()) : fragment;
            List<String> classes = new ArrayList<>();
            String type = null;
            // The lookahead split keeps each dot, so "Text.a.b" yields "Text", ".a" and ".b" (type
            // Text, classes a and b); empty pieces are skipped.
            for (String simple : simples.split("(?=\\.)")) {
                if (simple.startsWith(".")) {
                    classes.add(simple.substring(1));
                } else if (!simple.isEmpty()) {
                    type = simple;
                }
            }
            chain.add(new Part(classes, type, hover));
        }
        return chain;
    }
}
