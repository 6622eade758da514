// Stand-in for Minecraft 1.21.11's class_5601 (client/render/entity/model/EntityModelLayer): plain, called members only.
package net.minecraft;

public record class_5601() {
}
