// Stand-in for Epic Fight's client animator, which can't be had here: it holds the current pose.
package yesman.epicfight.api.client.animation;

import yesman.epicfight.api.animation.Pose;

public class ClientAnimator {
	public Pose pose = new Pose();

	/**
	 * partialTick is ignored; Epic Fight's animator blends the previous and current pose by it.
	 */
	public Pose getPose(float partialTick) {
		return this.pose;
	}
}
