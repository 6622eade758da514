package de.alvera.labyshim.client.sound;

import de.alvera.labyshim.client.resources.ResourceLocation;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;

public final class SoundService {
  /**
   * Plays a sound once.
   *
   * @param sound  the sound to play
   * @param volume the volume
   * @param pitch  the pitch
   */
  public void playSound(ResourceLocation sound, float volume, float pitch) {
    // Note the factory takes pitch before volume, so the arguments are swapped relative to this
    // method's parameter order.
    class_310.method_1551().method_1483()
        .method_4873(class_1109.method_4757(class_3414.method_47908(sound.vanilla()), pitch, volume));
  }
}
