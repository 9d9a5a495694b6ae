// Stand-in for Epic Fight's 4x4 matrix, which can't be had here: row-vector layout, the
// translation in m30, m31 and m32; a new matrix is the identity.
package yesman.epicfight.api.utils.math;

public class OpenMatrix4f {
	public float m00 = 1.0F, m01, m02, m03;
	public float m10, m11 = 1.0F, m12, m13;
	public float m20, m21, m22 = 1.0F, m23;
	public float m30, m31, m32, m33 = 1.0F;

	public Vec3f toTranslationVector() {
		return new Vec3f(this.m30, this.m31, this.m32);
	}
}
