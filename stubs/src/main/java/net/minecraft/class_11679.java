// Stand-in for Minecraft 1.21.11's class_11679 (client/render/entity/state/CopperGolemEntityRenderState): plain, called members only.
package net.minecraft;

import java.util.Optional;

public class class_11679 extends class_10426 {
    public class_5955.class_5811 field_61811; // oxidation level
    public class_11577 field_61812 = class_11577.field_61292; // golem state
    public Optional<class_2680> field_62049 = Optional.empty(); // block on the head
}
