// Stand-in for Forge's Capability: a key under which an entity holds an instance.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
}
