// Stand-in for Vivecraft's render passes, which can't be had here: the two eyes, the centre view
// and the third-person view.
package org.vivecraft.client_vr.render;

/**
 * Vivecraft has further passes, such as GUI and the scopes, which this stub leaves out.
 */
public enum RenderPass {
	LEFT,
	RIGHT,
	CENTER,
	THIRD
}
