/*
 * Wraps a class_1646 as an Entity, casting it through Object to class_1297 for the superclass, and
 * adds nothing else.
 */
package de.alvera.labyshim.client.entity.passive.villager;

import de.alvera.labyshim.client.entity.Entity;

import net.minecraft.class_1297;
import net.minecraft.class_1646;

/**
 * Wraps a vanilla villager entity.
 */
public final class Villager extends Entity {

    public Villager(final class_1646 villager) {
        super((class_1297) (Object) villager);
    }
}
