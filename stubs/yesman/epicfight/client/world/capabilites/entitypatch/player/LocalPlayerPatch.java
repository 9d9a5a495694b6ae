// Stand-in for Epic Fight's local player patch, which can't be had here: the body yaw in degrees.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class LocalPlayerPatch extends PlayerPatch {
	public float modelYRot;

	public float getModelYRot() {
		return this.modelYRot;
	}
}
