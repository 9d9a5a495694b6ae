// Stand-in for the game's start, which can't be had here, and the project's example: it constructs
// the mod as Forge does, sets the game, Vivecraft and Epic Fight stand-ins, and renders one camera.
// Arguments: game folder, body yaw in degrees, render pass (LEFT, RIGHT, CENTER, THIRD), Epic
// Fight mode (true or false).
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.Locale;

import com.braranor.epicfightvrcamera.EpicFightVRCameraOffset;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.render.RenderPass;
import org.vivecraft.client_vr.render.XRCamera;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

public class Main {
	/**
	 * Unlike Minecraft's own Main, this launches no game; it expects four arguments in the order
	 * above and checks none of them.
	 */
	public static void main(String[] args) {
		System.setProperty("user.dir", Path.of(args[0]).toAbsolutePath().toString());
		new EpicFightVRCameraOffset();

		VRState.VR_RUNNING = true;
		ClientDataHolderVR.getInstance().currentPass = RenderPass.valueOf(args[2].toUpperCase(Locale.ROOT));
		Entity player = new Entity();
		Minecraft.getInstance().player = player;

		LocalPlayerPatch patch = new LocalPlayerPatch();
		patch.modelYRot = Float.parseFloat(args[1]);
		patch.epicFightMode = Boolean.parseBoolean(args[3]);
		patch.animator = new ClientAnimator();
		patch.armature = new Armature(new Joint("Head", new Vec3f(0.0F, 1.5F, 0.0F)));
		patch.animator.pose.putJointData("Head", new Vec3f(0.05F, -0.1F, 0.02F));
		patch.modelMatrix.m30 = 10.0F;
		patch.modelMatrix.m31 = 64.0F;
		patch.modelMatrix.m32 = -4.0F;
		EpicFightCapabilities.attach(player, patch);

		XRCamera camera = new XRCamera();
		Vec3 eyes = new Vec3(10.0D, 65.62D, -4.0D);
		camera.setPosition(eyes);
		Vec3 moved = camera.getPosition();
		System.out.printf(Locale.ROOT, "Camera before: (%.3f, %.3f, %.3f)%n", eyes.x, eyes.y, eyes.z);
		System.out.printf(Locale.ROOT, "Camera after:  (%.3f, %.3f, %.3f)%n", moved.x, moved.y, moved.z);
	}
}
