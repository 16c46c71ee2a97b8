// Stand-in for Minecraft's EntityType: only its id, such as cursedfate:divine_dog.
package net.minecraft.world.entity;

public final class EntityType {
    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
