// Stand-in for Minecraft 1.21.11's class_370 (client/toast/SystemToast): plain, called members only.
package net.minecraft;

/** A system toast: title and description, shown by the toast manager. */
public class class_370 {
    public final class_9037 type;
    public final class_2561 title;
    public final class_2561 description;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) { // show
        manager.add(new class_370(type, title, description));
    }

    /** A kind of system toast, with how long it shows (ms). */
    public static class class_9037 {
        public final long displayDuration;

        public class_9037(long displayDuration) { this.displayDuration = displayDuration; }
    }
}
