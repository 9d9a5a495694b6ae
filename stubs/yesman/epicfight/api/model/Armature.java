// Stand-in for Epic Fight's armature, which can't be had here: its joints by name, each bound
// where its rest position is moved by what the pose holds for it.
package yesman.epicfight.api.model;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

public class Armature {
	private final Joint[] joints;

	public Armature(Joint... joints) {
		this.joints = joints;
	}

	public Joint searchJointByName(String name) {
		for (Joint joint : this.joints) {
			if (joint.getName().equals(name)) return joint;
		}
		return null;
	}

	/**
	 * Adds translations only; Epic Fight chains full joint transforms through the parents.
	 */
	public OpenMatrix4f getBoundTransformFor(Pose pose, Joint joint) {
		Vec3f rest = joint.getRestPosition();
		Vec3f moved = pose.getJointData(joint.getName());
		OpenMatrix4f transform = new OpenMatrix4f();
		transform.m30 = rest.x + moved.x;
		transform.m31 = rest.y + moved.y;
		transform.m32 = rest.z + moved.z;
		return transform;
	}
}
