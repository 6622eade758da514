// Stand-in for Minecraft 1.21.11's class_2960 (util/Identifier): plain, called members only.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public String method_12836() { return namespace; } // getNamespace
    public String method_12832() { return path; } // getPath
    public String method_42093(String prefix) { return prefix + "." + namespace + "." + path.replace('/', '.'); } // toTranslationKey
    public class_2960 method_45136(String path) { return method_60655(namespace, path); } // withPath
    public class_2960 method_45138(String prefix) { return method_60655(namespace, prefix + path); } // withPrefixedPath
    public class_2960 method_48331(String suffix) { return method_60655(namespace, path + suffix); } // withSuffixedPath

    public static class_2960 method_60655(String namespace, String path) { // of
        // Invalid characters throw IllegalArgumentException here; the game throws its own
        // InvalidIdentifierException, a RuntimeException that handlers for
        // IllegalArgumentException do not catch.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        return new class_2960(namespace, path);
    }
    public static class_2960 method_60654(String id) { // of
        int colon = id.indexOf(':');
        return colon >= 0 ? method_60655(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1))
                : method_60655("minecraft", id);
    }
    public static class_2960 method_60656(String path) { return method_60655("minecraft", path); } // ofVanilla
    public static class_2960 method_12829(String id) { // tryParse
        if (id == null) return null;
        try { return method_60654(id); } catch (IllegalArgumentException e) { return null; }
    }
    public static class_2960 method_43902(String namespace, String path) { // tryParse
        return validNamespace(namespace) && validPath(path) ? new class_2960(namespace, path) : null;
    }

    private static boolean validNamespace(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }
    private static boolean validPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }

    @Override public int compareTo(class_2960 o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
    @Override public boolean equals(Object o) { return o instanceof class_2960 i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
