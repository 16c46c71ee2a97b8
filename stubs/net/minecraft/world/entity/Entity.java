// Stand-in for Minecraft's Entity (the game can't be had here): a level, an id, a type, a position
// and the capabilities attached to it.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private final EntityType type;
    private final Level level;
    private final UUID id;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private double x;
    private double y;
    private double z;

    public Entity(EntityType type, Level level, UUID id) {
        this.type = type;
        this.level = level;
        this.id = id;
    }

    public Level m_9236_() {
        return level;
    }

    public UUID m_20148_() {
        return id;
    }

    public EntityType m_6095_() {
        return type;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Unlike Forge, where capabilities come through AttachCapabilitiesEvent, callers here put an
     * instance straight into a map, and a second put for the same key replaces the first.
     */
    public <T> void attachCapability(Capability<T> capability, T instance) {
        capabilities.put(capability, instance);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return new LazyOptional<>((T) capabilities.get(capability));
    }
}
