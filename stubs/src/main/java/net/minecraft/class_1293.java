// Stand-in for Minecraft 1.21.11's class_1293 (entity/effect/StatusEffectInstance): plain, called members only.
package net.minecraft;

public class class_1293 implements Comparable<class_1293> {
    /** Duration of an effect that does not run out. */
    public static final int INFINITE = -1;

    private final class_6880<class_1291> type;
    public int duration;
    private final int amplifier;
    private final boolean showIcon;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) { this(type, duration, amplifier, true); }
    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean showIcon) {
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.showIcon = showIcon;
    }

    public class_6880<class_1291> method_5579() { return type; } // getEffectType
    public int method_5578() { return amplifier; } // getAmplifier
    public boolean method_5592() { return showIcon; } // shouldShowIcon
    public int getDuration() { return duration; }

    @Override public int compareTo(class_1293 o) {
        return duration != o.duration ? Integer.compare(o.duration, duration) : Integer.compare(o.amplifier, amplifier);
    }
}
