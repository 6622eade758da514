// Stand-in for Minecraft 1.21.11's class_1109 (client/sound/PositionedSoundInstance): plain, called members only.
package net.minecraft;

/** A sound played at a position, or everywhere (relative, no attenuation). */
public class class_1109 extends class_1102 {
    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
            int repeatDelay, class_1113.class_1114 attenuationType, double x, double y, double z, boolean relative) {
        super(id, category, random);
        this.volume = volume;
        this.pitch = pitch;
        this.repeat = repeat;
        this.repeatDelay = repeatDelay;
        this.attenuationType = attenuationType;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** A user-interface sound: everywhere, in the master category. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { // master
        return new class_1109(sound.comp_3319(), class_3419.field_15250, volume, pitch, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
    }

    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) { // master
        return method_4757(sound.comp_349(), pitch, 0.25F);
    }
}
