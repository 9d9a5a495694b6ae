// Stand-in for Epic Fight's capability access, which can't be had here: a patch is attached to a
// player once and looked up by that player.
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

public class EpicFightCapabilities {
	private static final Map<Entity, LocalPlayerPatch> PATCHES = new WeakHashMap<>();

	public static void attach(Entity player, LocalPlayerPatch patch) {
		PATCHES.put(player, patch);
	}

	public static LocalPlayerPatch getLocalPlayerPatch(Entity player) {
		return PATCHES.get(player);
	}
}
