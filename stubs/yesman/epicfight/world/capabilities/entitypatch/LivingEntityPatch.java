// Stand-in for Epic Fight's living entity patch, which can't be had here: the armature, the client
// animator and the model matrix of the entity.
package yesman.epicfight.world.capabilities.entitypatch;

import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class LivingEntityPatch {
	public Armature armature;
	public ClientAnimator animator;
	public OpenMatrix4f modelMatrix = new OpenMatrix4f();

	public Armature getArmature() {
		return this.armature;
	}

	public ClientAnimator getClientAnimator() {
		return this.animator;
	}

	/**
	 * partialTick is ignored; Epic Fight computes this matrix from the body rotation interpolated
	 * by partialTick.
	 */
	public OpenMatrix4f getModelMatrix(float partialTick) {
		return this.modelMatrix;
	}
}
