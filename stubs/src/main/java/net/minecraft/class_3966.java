// Stand-in for Minecraft 1.21.11's class_3966 (util/hit/EntityHitResult): plain, called members only.
package net.minecraft;

public class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity) { this(entity, entity.method_73189()); }
    public class_3966(class_1297 entity, class_243 pos) { super(pos); this.entity = entity; }

    public class_1297 entity() { return entity; }
    @Override public class_239.class_240 method_17783() { return class_240.field_1331; } // getType
}
