// Stand-in for Minecraft 1.21.11's class_9290 (component/type/LoreComponent): plain, called members only.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) { // lines
    public static final class_9290 field_49340 = new class_9290(List.of()); // DEFAULT
}
