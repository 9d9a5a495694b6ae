// Stand-in for Minecraft's render camera, which can't be had here. getPosition() is the target of
// the mod's mixin and is woven by the class loader that stands in for Forge's.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
	private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);

	/**
	 * Public here so the camera can be placed; in Minecraft setPosition is protected.
	 */
	public void setPosition(Vec3 position) {
		this.position = position;
	}

	public final Vec3 getPosition() {
		return this.position;
	}
}
