// Stand-in for Epic Fight's player patch, which can't be had here: whether Epic Fight mode is on.
package yesman.epicfight.world.capabilities.entitypatch.player;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PlayerPatch extends LivingEntityPatch {
	public boolean epicFightMode;

	public boolean isEpicFightMode() {
		return this.epicFightMode;
	}
}
