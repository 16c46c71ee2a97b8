// Stand-in for Minecraft's OwnableEntity: the owner is looked up by its id in the entity's level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID m_21805_();

    Level m_9236_();

    default Entity m_269323_() {
        UUID ownerId = m_21805_();
        return ownerId == null ? null : m_9236_().m_46003_(ownerId);
    }
}
