// Stand-in for Minecraft 1.21.11's class_5601 (client/render/entity/model/EntityModelLayer): plain, called members only.
package net.minecraft;

/** Names one model layer: the model's id and the layer within it. */
public record class_5601(class_2960 id, String name) {
    @Override public String toString() { return id + "#" + name; }
}
