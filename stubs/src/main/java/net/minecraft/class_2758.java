// Stand-in for Minecraft 1.21.11's class_2758 (state/property/IntProperty): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2758 extends class_2769<Integer> {
    private final List<Integer> values;

    /**
     * The game throws when min is negative or max is not above min; this stub doesn't, and max
     * below min gives no values.
     */
    private class_2758(String name, int min, int max) {
        super(name, Integer.class);
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        values = List.copyOf(v);
    }

    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); } // of
    @Override public List<Integer> method_11898() { return values; }
    @Override public String method_11901(Integer value) { return value.toString(); }
}
