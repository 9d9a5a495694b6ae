// Stand-in for Minecraft's client singleton, which can't be had here: the local player and the
// partial tick of the frame being rendered.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public Entity player;
	public float frameTime;

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public float getFrameTime() {
		return this.frameTime;
	}
}
