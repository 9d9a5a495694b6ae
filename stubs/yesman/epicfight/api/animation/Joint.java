// Stand-in for Epic Fight's armature joint, which can't be had here: a name and a rest position.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.Vec3f;

public class Joint {
	private final String name;
	private final Vec3f restPosition;

	public Joint(String name, Vec3f restPosition) {
		this.name = name;
		this.restPosition = restPosition;
	}

	public String getName() {
		return this.name;
	}

	public Vec3f getRestPosition() {
		return this.restPosition;
	}
}
