// Stand-in for Epic Fight's float vector, which can't be had here.
package yesman.epicfight.api.utils.math;

public class Vec3f {
	public float x;
	public float y;
	public float z;

	public Vec3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
