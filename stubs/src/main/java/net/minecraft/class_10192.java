// Stand-in for Minecraft 1.21.11's class_10192 (component/type/EquippableComponent): plain, called members only.
package net.minecraft;

import java.util.Optional;

public record class_10192(class_1304 comp_3174, Optional<class_5321<?>> comp_3176) { // slot, assetId
}
