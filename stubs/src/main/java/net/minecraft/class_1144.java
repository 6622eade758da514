// Stand-in for Minecraft 1.21.11's class_1144 (client/sound/SoundManager): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Plays sounds: there is no audio device, so it keeps what was played and tells the listener. */
public class class_1144 {
    private final List<class_1113> played = new ArrayList<>();
    public Consumer<class_1113> listener;

    public class_1140.class_11518 method_4873(class_1113 sound) { // play
        played.add(sound);
        if (listener != null) listener.accept(sound);
        // Always STARTED; the game can return NOT_STARTED.
        return class_1140.class_11518.STARTED;
    }

    public List<class_1113> played() { return played; }
}
