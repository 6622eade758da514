// Stand-in for Minecraft 1.21.11's class_7417 (text/TextContent): plain, called members only.
package net.minecraft;

import java.util.Optional;

public interface class_7417 {
    default <T> Optional<T> method_27659(class_5348.class_5246<T> visitor, class_2583 style) { return Optional.empty(); } // visit
    default <T> Optional<T> method_27658(class_5348.class_5245<T> visitor) { return Optional.empty(); } // visit
}
