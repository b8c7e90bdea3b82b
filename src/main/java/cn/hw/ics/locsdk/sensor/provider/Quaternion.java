/*
 * Unit quaternion for device orientation: setRowMajor sets it from a rotation matrix,
 * multiplyByQuat composes gyroscope deltas onto it, slerp blends two orientations, and array()
 * hands it back to SensorManager. Every operation except array writes into an existing quaternion
 * instead of allocating. multiplyByQuat and slerp read all operand components before writing, so
 * the output may be one of the operands.
 */
package cn.hw.ics.locsdk.sensor.provider;

/**
 * A rotation quaternion stored as x, y, z, w, the layout Android's rotation vector uses, so
 * {@link #array()} can be handed straight to SensorManager.getRotationMatrixFromVector. Like that
 * method and SensorManager.getRotationMatrix, it describes the rotation from the device frame to
 * the world frame. A new quaternion is the identity (0, 0, 0, 1).
 */
public class Quaternion {

	/**
	 * Below this cosine of the angle between two quaternions, slerp falls back to a normalised
	 * linear interpolation, since sin(theta) gets too small to divide by.
	 */
	private static final double SLERP_LINEAR_THRESHOLD = 0.9995;

	private float x;
	private float y;
	private float z;
	private float w;

	public Quaternion() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
		this.w = 1;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public void setW(float w) {
		this.w = w;
	}

	public void setXYZW(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/**
	 * Copies the four components of the given quaternion into this one.
	 */
	public void set(Quaternion quat) {
		this.x = quat.x;
		this.y = quat.y;
		this.z = quat.z;
		this.w = quat.w;
	}

	/**
	 * Sets this quaternion from a row-major rotation matrix, either 3x3 (9 entries) or 4x4 (16
	 * entries, as filled by SensorManager.getRotationMatrix, of which the upper-left 3x3 is read).
	 * The result is the inverse of SensorManager.getRotationMatrixFromVector: feeding array() back
	 * to it gives the same matrix again.
	 */
	public void setRowMajor(float[] matrix) {
		// The stride is the row length, so row i starts at i * stride; for a 4x4 matrix the fourth
		// column and fourth row are never read.
		final int stride;
		if (matrix.length == 16) {
			stride = 4;
		} else if (matrix.length == 9) {
			stride = 3;
		} else {
			// Any other length is rejected before a field changes, so the quaternion keeps its
			// previous value.
			throw new IllegalArgumentException("matrix must hold 9 or 16 entries, not " + matrix.length);
		}
		double m00 = matrix[0], m01 = matrix[1], m02 = matrix[2];
		double m10 = matrix[stride], m11 = matrix[stride + 1], m12 = matrix[stride + 2];
		double m20 = matrix[2 * stride], m21 = matrix[2 * stride + 1], m22 = matrix[2 * stride + 2];

		double qx, qy, qz, qw;
		// Example: the identity matrix has trace 3, so the first branch gives s = 4, qw = 1 and x,
		// y, z all 0.
		double trace = m00 + m11 + m22;
		// Shepperd's method: divide by the largest of the four candidates to stay accurate.
		if (trace > 0) {
			double s = Math.sqrt(trace + 1.0) * 2; // s = 4 * qw
			qw = 0.25 * s;
			qx = (m21 - m12) / s;
			qy = (m02 - m20) / s;
			qz = (m10 - m01) / s;
		} else if (m00 > m11 && m00 > m22) {
			// Here the x component dominates: a 180° turn about x (m00 = 1, m11 = m22 = -1) has
			// trace -1, so s = 4 and qx = 1, where the trace branch could not be used.
			double s = Math.sqrt(1.0 + m00 - m11 - m22) * 2; // s = 4 * qx
			qw = (m21 - m12) / s;
			qx = 0.25 * s;
			qy = (m01 + m10) / s;
			qz = (m02 + m20) / s;
		} else if (m11 > m22) {
			double s = Math.sqrt(1.0 + m11 - m00 - m22) * 2; // s = 4 * qy
			qw = (m02 - m20) / s;
			qx = (m01 + m10) / s;
			qy = 0.25 * s;
			qz = (m12 + m21) / s;
		} else {
			double s = Math.sqrt(1.0 + m22 - m00 - m11) * 2; // s = 4 * qz
			qw = (m10 - m01) / s;
			qx = (m02 + m20) / s;
			qy = (m12 + m21) / s;
			qz = 0.25 * s;
		}
		// Renormalising absorbs matrices that are not exactly orthonormal; when the norm is 0 or
		// NaN the raw values are kept instead of dividing.
		double norm = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		if (norm > 0 && !Double.isNaN(norm)) {
			qx /= norm;
			qy /= norm;
			qz /= norm;
			qw /= norm;
		}
		// The narrowing to float happens only here, so the whole computation runs in double.
		setXYZW((float) qx, (float) qy, (float) qz, (float) qw);
	}

	/**
	 * Stores input * this (Hamilton product) in output, i.e. applies this rotation in the frame of
	 * input. With input the device-to-world orientation and this a rotation measured in the device
	 * frame (a gyroscope delta), output is the new orientation. output may be input or this.
	 */
	public void multiplyByQuat(Quaternion input, Quaternion output) {
		// Both operands are copied first because output may be input or this and would otherwise
		// be overwritten mid-calculation.
		final float ax = input.x, ay = input.y, az = input.z, aw = input.w;
		final float bx = this.x, by = this.y, bz = this.z, bw = this.w;
		// Example: with this the identity (0, 0, 0, 1), output equals input.
		output.w = aw * bw - ax * bx - ay * by - az * bz;
		output.x = aw * bx + ax * bw + ay * bz - az * by;
		output.y = aw * by - ax * bz + ay * bw + az * bx;
		output.z = aw * bz + ax * by - ay * bx + az * bw;
	}

	/**
	 * The four-dimensional dot product. For unit quaternions its absolute value is the cosine of
	 * half the angle between the two rotations, so 1 (or -1) means the same rotation.
	 */
	public float dotProduct(Quaternion other) {
		// Computed in float, unlike slerp, which works in double.
		return this.x * other.x + this.y * other.y + this.z * other.z + this.w * other.w;
	}

	/**
	 * Spherical linear interpolation from this quaternion (t = 0) to input (t = 1), along the
	 * shorter arc, written to output as a unit quaternion. output may be this or input.
	 */
	public void slerp(Quaternion input, Quaternion output, float t) {
		// All components are read into doubles up front so output may be either operand.
		double ax = this.x, ay = this.y, az = this.z, aw = this.w;
		double bx = input.x, by = input.y, bz = input.z, bw = input.w;

		double cosHalfTheta = ax * bx + ay * by + az * bz + aw * bw;
		// q and -q are the same rotation; flip one to take the shorter way round.
		if (cosHalfTheta < 0) {
			bx = -bx;
			by = -by;
			bz = -bz;
			bw = -bw;
			cosHalfTheta = -cosHalfTheta;
		}

		double wa, wb;
		// Nearly parallel rotations use the plain weights 1 - t and t; the normalisation below
		// then restores unit length.
		if (cosHalfTheta > SLERP_LINEAR_THRESHOLD) {
			wa = 1.0 - t;
			wb = t;
		} else {
			// Example: from the identity to a 90° turn about z, (0, 0, 0.7071, 0.7071),
			// cosHalfTheta is 0.7071 and halfTheta is π/4; at t = 0.5 both weights are 0.5412,
			// giving (0, 0, 0.3827, 0.9239), a 45° turn.
			double halfTheta = Math.acos(Math.min(1.0, cosHalfTheta));
			double sinHalfTheta = Math.sin(halfTheta);
			wa = Math.sin((1.0 - t) * halfTheta) / sinHalfTheta;
			wb = Math.sin(t * halfTheta) / sinHalfTheta;
		}

		double rx = wa * ax + wb * bx;
		double ry = wa * ay + wb * by;
		double rz = wa * az + wb * bz;
		double rw = wa * aw + wb * bw;
		// Normalising also makes the result unit length when the inputs were not; a zero norm
		// leaves it unscaled.
		double norm = Math.sqrt(rx * rx + ry * ry + rz * rz + rw * rw);
		if (norm > 0) {
			rx /= norm;
			ry /= norm;
			rz /= norm;
			rw /= norm;
		}
		output.setXYZW((float) rx, (float) ry, (float) rz, (float) rw);
	}

	/**
	 * A new array {x, y, z, w}: the rotation vector layout read by
	 * SensorManager.getRotationMatrixFromVector (w last). Changing it does not change this
	 * quaternion.
	 */
	public float[] array() {
		return new float[]{x, y, z, w};
	}
}
