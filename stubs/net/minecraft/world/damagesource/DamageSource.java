// Stand-in for Minecraft's DamageSource: its id, the entity causing it and the entity dealing it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String id;
    private final Entity causing;
    private final Entity direct;

    public DamageSource(String id, Entity causing, Entity direct) {
        this.id = id;
        this.causing = causing;
        this.direct = direct;
    }

    public String m_19385_() {
        return id;
    }

    public Entity m_7639_() {
        return causing;
    }

    public Entity m_7640_() {
        return direct;
    }
}
