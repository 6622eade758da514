// Stand-in for Minecraft 1.21.11's class_3883 (client/render/entity/feature/FeatureRendererContext): plain, called members only.
package net.minecraft;

public interface class_3883 {
    default class_583 method_4038() { return null; } // getModel
}
