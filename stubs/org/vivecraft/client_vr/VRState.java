// Stand-in for Vivecraft's VR state, which can't be had here.
package org.vivecraft.client_vr;

public class VRState {
	public static boolean VR_RUNNING;
}
