// Stand-in for Minecraft 1.21.11's class_8113 (entity/decoration/DisplayEntity): plain, called members only.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    protected class_8113(class_1937 world) { super(world); width = height = 0; }

    public static class class_8123 extends class_8113 { // TextDisplayEntity
        public class_2561 text;

        public class_8123(class_1937 world, class_2561 text) { super(world); this.text = text; }
    }
}
