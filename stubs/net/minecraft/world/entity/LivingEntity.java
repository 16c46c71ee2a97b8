// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/**
 * Holds no health or other living state, unlike Minecraft's.
 */
public class LivingEntity extends Entity {
    public LivingEntity(EntityType type, Level level, UUID id) {
        super(type, level, id);
    }
}
