// Stand-in for Minecraft 1.21.11's class_374 (client/toast/ToastManager): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Keeps the toasts shown; the listener hears of each new one. */
public class class_374 {
    private final List<class_370> toasts = new ArrayList<>();
    public Consumer<class_370> listener;

    public void add(class_370 toast) {
        // Every toast stays in this list; Minecraft's manager queues toasts and drops each once
        // shown.
        toasts.add(toast);
        if (listener != null) listener.accept(toast);
    }

    public List<class_370> toasts() { return toasts; }
}
