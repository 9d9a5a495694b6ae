// Stand-in for Epic Fight's animation pose, which can't be had here: the translation it gives each
// joint, by joint name. EMPTY_POSE holds none, so every joint stays at rest.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.utils.math.Vec3f;

public class Pose {
	public static final Pose EMPTY_POSE = new Pose();

	private final Map<String, Vec3f> jointTranslations = new HashMap<>();

	public void putJointData(String jointName, Vec3f translation) {
		this.jointTranslations.put(jointName, translation);
	}

	public Vec3f getJointData(String jointName) {
		return this.jointTranslations.getOrDefault(jointName, new Vec3f(0.0F, 0.0F, 0.0F));
	}
}
