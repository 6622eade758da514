// Stand-in for Minecraft 1.21.11's class_1291 (entity/effect/StatusEffect): plain, called members only.
package net.minecraft;

public class class_1291 {
    private final String translationKey;
    private final boolean beneficial;

    public class_1291(String translationKey, boolean beneficial) { this.translationKey = translationKey; this.beneficial = beneficial; }

    public class_2561 method_5560() { return class_2561.method_43471(translationKey); } // getName
    public boolean method_5573() { return beneficial; } // isBeneficial
}
