// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public static final EntityType TYPE = new EntityType("minecraft:player");

    /**
     * Takes no game profile or position, unlike Minecraft's constructor.
     */
    public Player(Level level, UUID id) {
        super(TYPE, level, id);
    }
}
