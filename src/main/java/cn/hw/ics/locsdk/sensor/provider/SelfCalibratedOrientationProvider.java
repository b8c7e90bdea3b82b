package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Integrates gyroscope samples into an orientation quaternion and pulls it towards the
 * accelerometer and magnetometer solution. The rotation vector heading only decides when
 * integration may start. Results are read through the getters under synchronizationToken.
 */
public class SelfCalibratedOrientationProvider implements SensorEventListener {
	/**
	 * A constant specifying the factor between a Nano-second and a second.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	
	/**
	 * Lock guarding the current orientation quaternion and matrix.
	 */
	protected final Object synchronizationToken = new Object();
	/**
	 * The current orientation as a 4x4 rotation matrix.
	 */
	protected final float[] currentOrientationRotationMatrix;
	/**
	 * The rotation matrix derived from accelerometer and magnetometer only.
	 */
	protected final float[] currentOrientationRotationMatrixWithoutGyr;
	/**
	 * The current orientation as a quaternion.
	 */
	protected final Quaternion currentOrientationQuaternion;

	/**
	 * The {@link SensorManager} necessary to access most {@link Sensor}s on an
	 * Android device.
	 */
	protected SensorManager sensorManager;

	/**
	 * Scratch array for getAzimuthFromQuaternion, which is called only from onSensorChanged.
	 */
	private float[] mOrientVals = new float[3];



	/**
	 * The quaternion holding the difference in position after applying a
	 * gyroscope delta rotation. It will be multiplied with the previously
	 * measured absolute position. Use it to circumvent creating temporal
	 * objects.
	 */
	private final Quaternion deltaQuaternion = new Quaternion();
	
	/**
	 * The quaternion holding the absolute position derived from gyroscope
	 * samples.
	 */
	private Quaternion quaternionGyroscope = new Quaternion();

	private Quaternion quaternionRotationVector = new Quaternion();
	/**
	 * The quaternion holding the absolute rotation measured from accelerometer
	 * and magnetic field sensors.
	 */
	private Quaternion quaternionMagAcc = new Quaternion();
	/**
	 * The timestamp of the last gyroscope sensor reading. The interval from its
	 * last reading to the current reading is necessary for correct integration
	 * of the gyroscope samples.
	 */
	private long timestamp;

	private float gyroAngle = 0;

	private float gyroAngleBefore = 0;

	private float rotationAngle = 0;

	/**
	 * Stays -1 until the first accelerometer and magnetometer heading is computed. After that it
	 * is in [0, 360).
	 */
	private float magDegree = -1;
	/**
	 * The minimum value the gyroscope reading has to have in order to trigger
	 * calculations. Readings below this threshold are assumed to be noise only.
	 */
	private static final double EPSILON = 0.1f;
	/**
	 * The magnitude of the angular movement in radiants as measured by the
	 * gyroscope. Its value is occasionally logged for debugging purposes. Note
	 * that this value is close to zero when the smartphone is held still.
	 */
	private double omegaMagnitude = 0;

	/**
	 * Whether the gyroscope is initialised. Necessary for first time running.
	 */
	private boolean positionInitialised = false;
	/**
	 * Whether the accelerometers is running.
	 */
	private boolean accInitialised = false;
	/**
	 * Whether the magnetometers is running.
	 */
	private boolean magInitialised = false;
	/**
	 * Number of gyroscope samples in a row whose orientation deviates strongly
	 * from the accelerometer and magnetometer solution.
	 */
	private int abnormalCounter;
	/**
	 * Weight per unit of angular speed used when interpolating the gyroscope
	 * solution towards the accelerometer and magnetometer solution.
	 */
	private static final float INDIRECT_INTERPOLATION_WEIGHT = 0.001f;
	/**
	 * The threshold value the dot product can have as an absolute value to fall
	 * back to the interpolated rotation. Below this value we always trust the
	 * gyroscope. Above, we fall back to the position measured from
	 * accelerometers and magnetometers at the expense of accuracy.
	 */
	private static final float OUTLIER_THRESHOLD = 0.90f;

	/**
	 * hard set for sensor error ,gyroscope may be not available in realtiy or
	 * get the deformed value .
	 */
	private static final float OUTLIER_ABNORMAL_THRESHOLD =0.85f;

	/**
	 * More than 100 strongly deviating samples are needed before a reset is attempted. At
	 * SENSOR_DELAY_GAME's nominal 20 ms that is about 2 s.
	 */
	private static final int ABNORMAL_THRESHOLD=100;

	/**
	 * The array holding three raw values from the accelerometer sensor.
	 */
	private float[] accValues = new float[3];
	/**
	 * The array holding three raw values from the magnetometer sensor.
	 */
	private float[] magValues = new float[3];


	private float[] mLinearVector=new float[3];


	private float[] MagAccValues = new float[3];
	/**
	 * The magnitude of the raw acceleration as measured from the
	 * accelerometers.
	 */
	private float accMagnitude = 0;
	/**
	 * The quaternion holding the interpolated position between the
	 * accelerometer and magnetometer solution and the gyroscope solution.
	 */
	private final Quaternion interpolatedQuaternion = new Quaternion();

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Constructor.
	 * 
	 * @param sensorManager
	 */

	public SelfCalibratedOrientationProvider(final SensorManager sensorManager) {


		this.sensorManager = sensorManager;
		this.currentOrientationRotationMatrix = new float[16];
		this.currentOrientationRotationMatrixWithoutGyr = new float[16];
		this.currentOrientationQuaternion = new Quaternion();


	}

	/** {@inheritDoc} */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

	}

	/** {@inheritDoc} */
	@Override
	public void onSensorChanged(final SensorEvent event) {

		//init magnetic and acc
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			this.accValues = event.values.clone();
			if (!this.accInitialised) {
				this.accInitialised = true;
			}
			// Used as a reset gate further down: 19.6 m/s² is about twice gravity.
			this.accMagnitude =
					(float) Math.sqrt(this.accValues[0] * this.accValues[0] + this.accValues[1]
                            * this.accValues[1] + this.accValues[2] * this.accValues[2]);
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			this.magValues = event.values.clone();
			if (!this.magInitialised) {
				this.magInitialised = true;
			}
		} else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			this.quaternionRotationVector.setXYZW(event.values[0], event.values[1], event.values[2],
					event.values[3]);
			rotationAngle = getAzimuthFromQuaternion(quaternionRotationVector);
			rotationAngle = (rotationAngle < 0) ? (rotationAngle + 360) : rotationAngle;
		}else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION){
				mLinearVector= event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// Wait for initialisation steps. Necessary for correct calculatio
			// of
			// the magnitude of the acceleration

			if (this.accInitialised && this.magInitialised) {
				// We try to deduce the heading from the accelerometer and
				// magnetometer. If sensor is 90° pitch, no success;)
				try {
				float [] values = new float[3];
				// The boolean result is ignored. On failure, for example in free fall, the matrix
				// keeps its previous contents and the old heading is reused.
				SensorManager.getRotationMatrix(this.currentOrientationRotationMatrixWithoutGyr,
                        null, accValues, magValues);
					// Reference orientation used for drift correction and for reset.
					this.quaternionMagAcc.setRowMajor(this.currentOrientationRotationMatrixWithoutGyr);

					SensorManager.getOrientation(this.currentOrientationRotationMatrixWithoutGyr, values);//values为角度的弧度表示
                magDegree = (float) Math.toDegrees(values[0]);

					magDegree = (magDegree < 0) ? (magDegree + 360) : magDegree;
				} catch (Exception e) {
					Log.e("error", "self chucuo ");
				}
			}


			// Start from the mag/acc solution once its heading agrees with the
			// rotation vector.

			if (!this.positionInitialised && this.accInitialised && this.magInitialised) {
				// Takes the short way round the circle, e.g. 350 vs 10 gives 340, which becomes
				// 20. That is under 30, so integration is seeded.
				float diffAngle = Math.abs(magDegree - rotationAngle);
				if (diffAngle > 180) {
					diffAngle = 360 - diffAngle;
				}
				if (diffAngle < 30) {
					this.quaternionGyroscope.set(this.quaternionMagAcc);
					this.positionInitialised = true;
				}
			}

			// The first gyroscope event only records its timestamp, since no interval exists yet.
			if (this.timestamp != 0 && this.positionInitialised) {

				// e.g. 20,000,000 ns between samples gives dT = 0.02 s.
				final float dT = (event.timestamp - this.timestamp) * NS2S;
				// Axis of the rotation sample, not normalised yet.
				float axisX = event.values[0];
				float axisY = event.values[1];
				float axisZ = event.values[2];

				// Calculate the angular speed of the sample
				this.omegaMagnitude = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);

				// Normalize the rotation vector if it's big enough to get the
				// axis
				if (this.omegaMagnitude > EPSILON) {
					// Normalised only above 0.1 rad/s, which avoids dividing by a near-zero
					// magnitude.
					axisX /= this.omegaMagnitude;
					axisY /= this.omegaMagnitude;
					axisZ /= this.omegaMagnitude;
				}

				// Integrate around this axis with the angular speed by the
				// time
				// step in order to get a delta rotation from this sample over
				// the time step. We will convert this axis-angle representation
				// of the delta rotation into a quaternion before turning it
				// into
				// the rotation matrix.
				double thetaOverTwo = this.omegaMagnitude * dT / 2.0f;
				final double sinThetaOverTwo = Math.sin(thetaOverTwo);
				final double cosThetaOverTwo = Math.cos(thetaOverTwo);
				this.deltaQuaternion.setX((float) (sinThetaOverTwo * axisX));
				this.deltaQuaternion.setY((float) (sinThetaOverTwo * axisY));
				this.deltaQuaternion.setZ((float) (sinThetaOverTwo * axisZ));
				this.deltaQuaternion.setW((float) cosThetaOverTwo);

				this.gyroAngleBefore = getAzimuthFromQuaternion(quaternionGyroscope);
				this.gyroAngleBefore =
						(this.gyroAngleBefore < 0) ? (this.gyroAngleBefore + 360) : this.gyroAngleBefore;
				// Move current gyro orientation.
				this.deltaQuaternion.multiplyByQuat(this.quaternionGyroscope, this.quaternionGyroscope);

				gyroAngle = getAzimuthFromQuaternion(quaternionGyroscope);
				gyroAngle = (gyroAngle < 0) ? (gyroAngle + 360) : gyroAngle;
				rotationAngle = getAzimuthFromQuaternion(quaternionRotationVector);
				rotationAngle = (rotationAngle < 0) ? (rotationAngle + 360) : rotationAngle;

				// ~equivalent dot product of the two vectors: cosine
				// between them.
				final float dotProd = this.quaternionGyroscope.dotProduct(this.quaternionMagAcc);

				/*
				 * If the gyroscope and mag/acc solutions differ too much, keep the
				 * gyroscope solution; otherwise interpolate the gyroscope solution
				 * towards the mag/acc solution, weighted by the angular speed.
				 */
				if (Math.abs(dotProd) < OUTLIER_THRESHOLD) {
					// 陀螺仪可能的异常情况不考虑磁力计和加速度的准确性 发生该情况时，角速度和重力加速度应该会有异常的数据
					if (Math.abs(dotProd) < OUTLIER_ABNORMAL_THRESHOLD) {
						// Counts samples with |dot| below 0.85. Values from 0.85 up to 0.90 keep
						// the gyroscope solution but leave the counter unchanged.
						abnormalCounter++;
					}
					setOrientationQuaternionAndMatrix(this.quaternionGyroscope);
				} else {
					// The weight grows with angular speed, e.g. 2 rad/s gives 0.002, so there is
					// almost no pull while the device is still.
					this.quaternionGyroscope.slerp(this.quaternionMagAcc, this.interpolatedQuaternion,
							(float) (INDIRECT_INTERPOLATION_WEIGHT * this.omegaMagnitude));
					setOrientationQuaternionAndMatrix(this.interpolatedQuaternion);
					// Fed back so the correction accumulates over following samples.
					this.quaternionGyroscope.set(this.interpolatedQuaternion);
					// Only an agreeing sample resets the counter.
					this.abnormalCounter=0;
				}
				if (abnormalCounter > ABNORMAL_THRESHOLD) {
					Log.d("OrientationProvider", "陀螺仪数据异常.");
					// The reset needs under 3 rad/s and under 19.6 m/s². Otherwise the counter
					// stays above the threshold and this check repeats on every sample.
					if (this.omegaMagnitude < 3 && this.accMagnitude < 19.6) {
						// reset position
						Log.d("OrientationProvider", "旋转矢量重置");
						//	 use quaternionMagAcc
						setOrientationQuaternionAndMatrix(this.quaternionMagAcc);
						this.quaternionGyroscope.set(this.quaternionMagAcc);
						abnormalCounter=0;
					} else {
						Log.d("OrientationProvider",
								String.format("设备旋转抖动速度太大. 角速度: %.2f > 3",
										this.omegaMagnitude));
					}
				}
			}
			// Updated for every gyroscope event, even before the position is initialised, so dT
			// always spans consecutive gyroscope samples.
			this.timestamp = event.timestamp;
		}
	}

	/**
	 * Returns the azimuth in degrees within [0, 360).
	 */
	private float getAzimuthFromQuaternion(Quaternion quaternion) {
		float[] mRotationMatrix = new float[16];
		SensorManager.getRotationMatrixFromVector(mRotationMatrix, quaternion.array());

		// compute the orientation

		SensorManager.getOrientation(mRotationMatrix, mOrientVals);
			return (float) Math.toDegrees(normalizeAngle(mOrientVals[0]));
	}

	/**
	 * Maps any angle into [0, 2π), e.g. -π/2 becomes 3π/2 and 7 becomes about 0.717.
	 */
	public float normalizeAngle(float direction){
		direction = (float) (direction % (2 * Math.PI));

		if (direction < 0)
			direction += 2 * Math.PI;
		return direction;
	}

	/**
	 * Setting both under one lock means the getters never see a quaternion and a matrix from
	 * different samples.
	 */
	private void setOrientationQuaternionAndMatrix(final Quaternion newQuaternion) {
		synchronized (this.synchronizationToken) {
			this.currentOrientationQuaternion.set(newQuaternion);
			SensorManager.getRotationMatrixFromVector(this.currentOrientationRotationMatrix,
					newQuaternion.array());
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Registers this listener for the rotation vector, gyroscope,
	 * accelerometer, magnetometer and linear acceleration sensors.
	 */
	public void start() {
		// The published orientation changes only on gyroscope events, so without a gyroscope the
		// getters keep their initial values.
		this.sensorManager.registerListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(this, this.sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);

	}

	/**
	 * Unregisters this listener from all sensors.
	 */
	public void stop() {

		/* Unregister all the Sensor listeners of this provider. */
		this.sensorManager.unregisterListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
		this.sensorManager.unregisterListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		this.sensorManager.unregisterListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		this.sensorManager.unregisterListener(this, this.sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		this.sensorManager.unregisterListener(this, this.sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION));
		// Removes any registration left over after the per-sensor calls.
		this.sensorManager.unregisterListener(this);
	}

	/**
	 * Copies the current rotation matrix into the given array.
	 */

	public void getRotationMatrix(final float[] matrix4x4) {
		// matrix4x4 must hold at least 16 entries.
		synchronized (this.synchronizationToken) {
			System.arraycopy(this.currentOrientationRotationMatrix, 0, matrix4x4, 0,
					this.currentOrientationRotationMatrix.length);
		}
	}

	/**
	 * Copies the current orientation quaternion into the given quaternion.
	 */

	public void getQuaternion(final Quaternion result) {
		synchronized (this.synchronizationToken) {
			result.set(this.currentOrientationQuaternion);
		}
	}



	/**
	 * result needs at least three entries: azimuth, pitch and roll in radians.
	 */
	public void getEulerAngles(final float[] result) {
		synchronized (this.synchronizationToken) {
			SensorManager.getOrientation(this.currentOrientationRotationMatrix, result);
		}
	}



}
