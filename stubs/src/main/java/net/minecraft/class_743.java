// Stand-in for Minecraft 1.21.11's class_743 (client/input/KeyboardInput): plain, called members only.
package net.minecraft;

/** Movement input from the movement key bindings. */
public class class_743 extends class_744 {
    private final class_315 settings;

    public class_743(class_315 settings) { this.settings = settings; }

    @Override
    public void method_3129() { // tick
        field_54155 = new class_10185(settings.field_1894.method_1434(), settings.field_1881.method_1434(),
                settings.field_1913.method_1434(), settings.field_1849.method_1434(), settings.field_1903.method_1434(),
                settings.field_1832.method_1434(), settings.sprintKey.method_1434());
        float sideways = (settings.field_1913.method_1434() ? 1 : 0) - (settings.field_1849.method_1434() ? 1 : 0);
        float forward = (settings.field_1894.method_1434() ? 1 : 0) - (settings.field_1881.method_1434() ? 1 : 0);
        float length = (float) Math.sqrt(sideways * sideways + forward * forward);
        field_55868 = length == 0 ? class_241.field_1340 : new class_241(sideways / length, forward / length);
    }
}
