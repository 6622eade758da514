// Stand-in for Minecraft 1.21.11's class_8242 (block/entity/SignText): plain, called members only.
package net.minecraft;

import java.util.Arrays;

public class class_8242 {
    private final class_2561[] messages;
    private final class_2561[] filteredMessages;
    private final class_1767 color;
    private final boolean glowing;

    public class_8242() { this(empty(), empty(), class_1767.field_7963, false); }
    public class_8242(class_2561[] messages, class_2561[] filteredMessages, class_1767 color, boolean glowing) {
        this.messages = messages; this.filteredMessages = filteredMessages; this.color = color; this.glowing = glowing;
    }

    private static class_2561[] empty() { return new class_2561[] {class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473()}; }

    public class_2561 method_49859(int line, boolean filtered) { return (filtered ? filteredMessages : messages)[line]; } // getMessage
    public class_2561[] method_49877(boolean filtered) { return (filtered ? filteredMessages : messages).clone(); } // getMessages
    public class_8242 method_49857(int line, class_2561 message) { return method_49858(line, message, message); } // withMessage
    public class_8242 method_49858(int line, class_2561 message, class_2561 filtered) { // withMessage
        class_2561[] m = messages.clone(), f = filteredMessages.clone();
        m[line] = message; f[line] = filtered;
        return new class_8242(m, f, color, glowing);
    }
    public class_1767 method_49872() { return color; } // getColor
    public class_8242 method_49862(class_1767 color) { return new class_8242(messages, filteredMessages, color, glowing); } // withColor
    public boolean method_49856() { return glowing; } // isGlowing
    public class_8242 method_49861(boolean glowing) { return new class_8242(messages, filteredMessages, color, glowing); } // withGlowing
    @Override public String toString() { return "SignText" + Arrays.toString(messages); }
}
