// Stand-in for Minecraft 1.21.11's class_2248 (block/Block): plain, called members only.
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    protected final class_2689<class_2248, class_2680> field_10647; // stateManager
    private class_2680 defaultState;
    /** The block's item, set when the block is registered with one; otherwise the air item. */
    class_1792 item;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.method_11668(class_2680::new);
        this.defaultState = field_10647.method_11664();
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { } // appendProperties
    protected final void method_9590(class_2680 state) { this.defaultState = state; } // setDefaultState

    public final class_2680 method_9564() { return defaultState; } // getDefaultState
    public class_2689<class_2248, class_2680> method_9595() { return field_10647; } // getStateManager
    public String method_9539() { // getTranslationKey
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
    public class_5250 method_9518() { return class_2561.method_43471(method_9539()); } // getName
    @Override public class_1792 method_8389() { // asItem
        return item != null ? item : class_7923.field_41178.method_63535(class_2960.method_60656("air"));
    }
    @Override public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
