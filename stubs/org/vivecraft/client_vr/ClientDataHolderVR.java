// Stand-in for Vivecraft's client data holder, which can't be had here: the pass being rendered.
package org.vivecraft.client_vr;

import org.vivecraft.client_vr.render.RenderPass;

public class ClientDataHolderVR {
	private static final ClientDataHolderVR INSTANCE = new ClientDataHolderVR();

	public RenderPass currentPass;

	public static ClientDataHolderVR getInstance() {
		return INSTANCE;
	}
}
