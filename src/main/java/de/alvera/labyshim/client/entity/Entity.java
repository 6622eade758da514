package de.alvera.labyshim.client.entity;

import de.alvera.labyshim.client.entity.passive.villager.Villager;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.util.math.position.Position;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_742;

/**
 * Base entity for Labyshim.
 *
 * <p>Think of {@code Entity} as a <strong>remote control</strong> for a
 * Minecraft entity. It does not contain any entity state itself;
 * instead, every method forwards directly to the vanilla entity that
 * this instance wraps.
 *
 * <p>Subclasses (e.g. {@link Villager}, {@link ClientPlayer}) wrap the
 * concrete vanilla type and expose type-specific methods.
 */
public class Entity {

    /** The vanilla entity this instance wraps. */
    protected final class_1297 vanilla;

    protected Entity(final class_1297 vanilla) {
        this.vanilla = vanilla;
    }

    /**
     * @param entity the vanilla entity to wrap; a vanilla player yields a
     *               {@link ClientPlayer}, a vanilla villager yields a
     *               {@link Villager}, anything else a plain {@code Entity}.
     */
    public static Entity of(final class_1297 entity) {
        // Players are checked before villagers; any other type falls through to a plain Entity.
        if (entity instanceof class_742 player) return ClientPlayer.of(player);
        // The Object cast lets the compiler accept the pattern match against the villager type.
        if ((Object) entity instanceof class_1646 villager) return new Villager(villager);
        return new Entity(entity);
    }

    /** @return the vanilla entity this instance wraps. */
    public class_1297 vanilla() {
        return this.vanilla;
    }

    /**
     * @return unique id of the vanilla entity.
     */
    public UUID getUniqueId() {
        return this.vanilla.method_5667();
    }

    /**
     * @return current position in world coordinates.
     */
    public Position position() {
        // Reads the live coordinates on every call; the returned Position is not updated
        // afterwards.
        return new Position(this.vanilla.method_23317(), this.vanilla.method_23318(), this.vanilla.method_23321());
    }

    /**
     * @return position from before the last tick.
     */
    public Position previousPosition() {
        // These are the coordinates stored before the last tick; interpolating between them and
        // position() gives smooth movement.
        return new Position(this.vanilla.field_6014, this.vanilla.field_6036, this.vanilla.field_5969);
    }

    /**
     * @return yaw in degrees.
     */
    public float getRotationYaw() {
        return this.vanilla.method_36454();
    }

    /**
     * @return pitch in degrees.
     */
    public float getRotationPitch() {
        return this.vanilla.method_36455();
    }

    public void setRotationYaw(final float yaw) {
        this.vanilla.method_36456(yaw);
    }

    public void setRotationPitch(final float pitch) {
        this.vanilla.method_36457(pitch);
    }

    /**
     * @return the entity's name as a plain string.
     */
    public String getName() {
        return this.vanilla.method_5477().getString();
    }

    @Override
    public boolean equals(final Object o) {
        // Identity of the vanilla entity, so two wrappers of the same entity are equal even when
        // they are of different wrapper classes.
        return o instanceof Entity entity && entity.vanilla == this.vanilla;
    }

    @Override
    public int hashCode() {
        // Matches equals by using the identity hash rather than the vanilla entity's own hashCode.
        return System.identityHashCode(this.vanilla);
    }
}
