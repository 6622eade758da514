// Stand-in for Minecraft 1.21.11's class_1292 (entity/effect/StatusEffectUtil): plain, called members only.
package net.minecraft;

public final class class_1292 {
    private class_1292() { }

    /** The remaining time as m:ss (h:mm:ss from an hour on); an effect that does not run out says so. */
    public static class_2561 method_5577(class_1293 effect, float multiplier, float tickRate) { // getDurationText
        if (effect.getDuration() == class_1293.INFINITE) return class_2561.method_43471("effect.duration.infinite");
        int seconds = (int) Math.floor(effect.getDuration() * multiplier / tickRate);
        String text = seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
        return class_2561.method_43470(text);
    }
}
