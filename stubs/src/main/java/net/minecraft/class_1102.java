// Stand-in for Minecraft 1.21.11's class_1102 (client/sound/AbstractSoundInstance): plain, called members only.
package net.minecraft;

/** A sound instance holding its values. */
public abstract class class_1102 implements class_1113 {
    protected final class_2960 id;
    protected final class_3419 category;
    protected final class_5819 random;
    protected float volume = 1.0F, pitch = 1.0F;
    protected double x, y, z;
    protected boolean repeat, relative;
    protected int repeatDelay;
    protected class_1113.class_1114 attenuationType = class_1113.class_1114.LINEAR;

    protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
        this.id = id;
        this.category = category;
        this.random = random;
    }

    @Override public class_2960 soundId() { return id; }
    @Override public float volume() { return volume; }
    @Override public float pitch() { return pitch; }
    public class_3419 category() { return category; }
}
