// Stand-in for Vivecraft's VR camera, which can't be had here.
package org.vivecraft.client_vr.render;

import net.minecraft.client.Camera;

public class XRCamera extends Camera {
}
