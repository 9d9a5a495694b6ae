// Stand-in for Minecraft's entity, which can't be had here: only the tick counter is kept.
package net.minecraft.world.entity;

public class Entity {
	public int tickCount;
}
