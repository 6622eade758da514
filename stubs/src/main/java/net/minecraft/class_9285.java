// Stand-in for Minecraft 1.21.11's class_9285 (component/type/AttributeModifiersComponent): plain, called members only.
package net.minecraft;

public record class_9285(java.util.List comp_2393) {
    public static record class_9287(class_6880 comp_2395, class_1322 comp_2396, class_9274 comp_2397) {
    }
}
