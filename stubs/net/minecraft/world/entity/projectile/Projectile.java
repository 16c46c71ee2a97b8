// Stand-in for Minecraft's Projectile: an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    private final Entity owner;

    public Projectile(EntityType type, Level level, UUID id, Entity owner) {
        super(type, level, id);
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }
}
