/*
 * Estimates walking heading once per detected step by fusing a magnetic heading, measured against
 * the main axis of horizontal motion, with an integrated gyroscope heading. Sensor callbacks
 * remove the gravity component from magnetic field and linear acceleration samples, keep only the
 * vertical part of the gyroscope rate, and buffer all of them until the step callback calls
 * getGyrAndMagOrientation. That method integrates the buffered rates and computes the magnetic
 * heading by PCA over recent linear acceleration windows. It blends these with the previous step
 * heading using weights from Config, pulls the result toward the nearest dominant direction, then
 * empties the buffers for the next step. start must run before steps arrive, since it resets state
 * and registers the listeners; getOrientationMidRes consumes the same buffers and windows.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.beans.Acceleration;
import cn.hw.ics.locsdk.beans.AngularVelocity;
import cn.hw.ics.locsdk.beans.MagneticField;
import cn.hw.ics.locsdk.beans.TriaxialData;
import Jama.Matrix;
import cn.hw.ics.locsdk.sensor.config.Config;
import cn.hw.ics.locsdk.sensor.util.AngleUtils;
import cn.hw.ics.locsdk.sensor.util.PCA;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 返回连续多次磁场方向+加速度计线性化朝向角+陀螺仪的朝向角
 * 
 */
public class HeadingProvider {

	/**
	 * 回调接口，当朝向角改变时调用的方法
	 * 
	 */
	public interface HeadingChangeCallback {
		/**
		 * 
		 * @param orientations
		 *            朝向角数组
		 */
		public void onHeadingChange(double[] orientations);
	}

	/**
	 * log的Tag
	 */
	private static final String TAG = "HeadingProvider";
	/**
	 * The context
	 */
	private Context mContext;
	/**
	 * The system sensor service
	 */
	private SensorManager sensorManager;

	/**
	 * Listener of the change of orientation
	 */
	private HeadingChangeCallback headingChangeCallback;
	/**
	 * The sensors needed
	 */
	private Sensor gyrSensor, magSensor, gSensor, linearAccSensor;
	/**
	 * The current heading
	 */
	private double currentHeading = 0;

	/**
	 * Gyroscope's variables
	 */
	// nanosecond to second
	private static final double NS2S = 1.0E-9;
	// rad to angle
	private double RAD2DEG = 180.0 / Math.PI;
	// Counter of gravity samples
	private int gCount = 0;
	private int orientationCount = 0;
	private Acceleration gravity = null;
	/**
	 * Tallies which weight case getGyrAndMagOrientation chose on each step; only indices 0 to 3
	 * are incremented.
	 */
	public int countCond[] = new int[6];

	/**
	 * Becomes true once enough low-rotation steps have produced a starting heading; until then the
	 * gyro heading stays at the 720 sentinel.
	 */
	private boolean initAngle = false;
	private double initGyrHeading = 0.0;
	/**
	 * Magnetic headings from consecutive steps whose gyro turn stayed within 20 degrees; any
	 * sharper step empties it.
	 */
	private ArrayList<Double> initGyrMagList = new ArrayList<Double>();

	/**
	 * Counts consecutive steps whose fused heading moved less than 5 degrees; at 10 the gyro
	 * heading is reset to the step heading.
	 */
	private int calibrateGyrStepCount = 0;
	private ArrayList<Double> calibrateGyrMagList = new ArrayList<Double>();
	/**
	 * Drift increments collected while walking straight; on a turn they are replaced by their
	 * mean.
	 */
	private ArrayList<Double> integrationDeltaList = new ArrayList<Double>();
	private double calibrateGyrOrientationSum = 0;
	private double lastGyrOrientation = 0;
	/**
	 * 720 lies outside the [-180, 180] heading range and marks a heading not yet available;
	 * getGyrAndMagOrientation tests against it.
	 */
	private double lastMagOrientation = 720;
	private double lastStepOrientation = 720;
	private double lastTwoStepOrientation = 720;
	/**
	 * Primitive copies taken when the object is built, so later changes to Config don't reach this
	 * instance.
	 */
	private double thetaCThreshold = Config.thetaCThreshold;
	private double thetaMThreshold = Config.thetaMThreshold;

	private double lastThetaC = 0;

	private double lastIntegrationDelta = 0;
	private double lastDrift = 0;

	/**
	 * Counts consecutive steps where gyro and magnetic headings agreed within 5 degrees; at 5 both
	 * the gyro and step headings snap to the magnetic one.
	 */
	private int magCheckStepCount = 0;

	/**
	 * the arraylist of data
	 */
	// Gyroscope
	private ArrayList<AngularVelocity> gyr = new ArrayList<AngularVelocity>();
	// Magnetic
	private ArrayList<MagneticField> mag = new ArrayList<MagneticField>();
	// Acceleration
	private ArrayList<Acceleration> acc = new ArrayList<Acceleration>();
	// Linear acceleration
	private ArrayList<Acceleration> linearAcc = new ArrayList<Acceleration>();
	/**
	 * Horizontal linear acceleration of recent steps, one list per step and at most four lists;
	 * the PCA in getMagOrientation pools all of them.
	 */
	private ArrayList<ArrayList<Acceleration>> linearAccWin = new ArrayList<ArrayList<Acceleration>>();

	/**
	 * Holds at most the last two raw magnetic headings, which getMagOrientation averages to smooth
	 * its result.
	 */
	private ArrayList<Double> magHeadingWin = new ArrayList<Double>();

	private MagneticField lastMag = new MagneticField();
	/**
	 * Sampling period in microseconds passed to registerListener, requesting 50 Hz.
	 */
	private static final int DELAY = 20000;
	StepDetectionProvider stepDetectionProvider;

	/**
	 * 构造方法
	 * 
	 * @param mContext
	 *            使用此类的activity的context
	 * @param headingChangeCallback
	 *            回调接口，当朝向角改变时被调用
	 */
	public HeadingProvider(Context mContext,
			HeadingChangeCallback headingChangeCallback) {
		this.mContext = mContext;
		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		gyrSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		linearAccSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		this.headingChangeCallback = headingChangeCallback;
		// Each detected step triggers a full heading update, and the resulting array goes straight
		// to the caller's callback.
		stepDetectionProvider = new StepDetectionProvider(sensorManager,
				new StepDetectionProvider.OnStepDataCallback() {
					@Override
					public void onOneStep() {
						headingChangeCallback.onHeadingChange(getGyrAndMagOrientation());
					}
				});
	}

	/**
	 * Resets per-run state for start; gyr gets a placeholder sample so the list never starts
	 * empty.
	 */
	private void initValue() {
		// Initialize all the values
		clearLists();
		integrationDeltaList.clear();
		linearAccWin.clear();
		magHeadingWin.clear();
		gyr.clear();
		gyr.add(new AngularVelocity());
		initAngle = false;
		initGyrHeading = 0.0;
		calibrateGyrStepCount = 0;
		calibrateGyrOrientationSum = 0;
		lastGyrOrientation = 0;
		lastMagOrientation = 720;
		lastStepOrientation = 720;
		lastTwoStepOrientation = 720;
		lastIntegrationDelta = 0;
		lastDrift = 0;
		magCheckStepCount = 0;
		lastThetaC = 0;
		// With gravity null, the listener drops magnetic, gyro and linear acceleration samples
		// until a gravity sample is accepted; gCount is not reset here, so after a restart the
		// first gravity sample is used.
		gravity = null;
	}

	private void regListeners() {
		sensorManager.registerListener(sensorEventListener, gyrSensor, DELAY);
		sensorManager.registerListener(sensorEventListener, magSensor, DELAY);
		sensorManager.registerListener(sensorEventListener, gSensor, DELAY);
		sensorManager.registerListener(sensorEventListener, linearAccSensor,
				DELAY);
	}

	private void unregListeners() {
		sensorManager.unregisterListener(sensorEventListener);
	}

	private final SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			MagneticField magTemp;
			AngularVelocity gyrTemp, gyrZ;
			Acceleration gTemp, linearAccTemp, linearAccH;

			switch (event.sensor.getType()) {

			case Sensor.TYPE_MAGNETIC_FIELD: // 2

				magTemp = new MagneticField(event.values[0], event.values[1],
						event.values[2], event.timestamp);

				if (null != gravity) {
					// Computes m - g(g·m)/|g|², removing the field component along gravity and
					// leaving the horizontal field that is compared with the walking axis.
					MagneticField magH = (magTemp).subtract(((gravity
							.times(gravity.times(magTemp) / gravity
									.normSquare())).toMag()));
					mag.add(magH);

					try {
						// Keeps the 150 newest samples, about three seconds at 50 Hz.
						if (mag.size() == 151) {
							mag.remove(0);
						}
					} catch (Exception e) {
						WriteLogUtil
								.saveLogToFile("error HeadingProvider 149"
										+ e.getMessage());
					}
				}

				break;

			case Sensor.TYPE_GYROSCOPE: // 4
				// android defined gyro is ANTI-clockwise, change to the
				// clockwise
				gyrTemp = new AngularVelocity(-event.values[0],
						-event.values[1], -event.values[2], event.timestamp);
				if (null != gravity) {
					// Keeps only the rotation rate along gravity, i.e. turning about the vertical
					// axis; this list has no cap and is emptied by clearLists each step.
					gyrZ = gravity
							.times((gravity.times(gyrTemp)) / gravity.normSquare())
							.toAv();
					gyr.add(gyrZ);
				}
				break;

			case Sensor.TYPE_GRAVITY: // 9

				gTemp = new Acceleration(-event.values[0], -event.values[1],
						-event.values[2], event.timestamp);
				// Skip the first samples, then keep updating gravity
				if (gCount == 10) {
					// gCount stops at 10, so the first ten gravity samples are discarded and every
					// later one replaces gravity.
					gravity = gTemp;
					break;
				}
				gCount++;

				break;

			case Sensor.TYPE_LINEAR_ACCELERATION: // 10

				linearAccTemp = new Acceleration(-event.values[0],
						-event.values[1], -event.values[2], event.timestamp);

				if (null != gravity) {
					// Horizontal part of linear acceleration, the input for the PCA walking axis.
					linearAccH = (linearAccTemp).subtract(gravity.times(
							gravity.times(linearAccTemp)
									/ gravity.normSquare())
							.toAcc());
					linearAcc.add(linearAccH);
					try {
						if (linearAcc.size() >= 151) {
							linearAcc.remove(0);
						}
					} catch (Exception e) {

						WriteLogUtil.saveLogToFile("HeadingProvider 172"
								+ e.getMessage());
					}
				}

				break;

			}
		}
	};

	public void start() {
		initValue();
		regListeners();
		stepDetectionProvider.start();
	}

	public void stop() {
		stepDetectionProvider.stop();
		unregListeners();
		clearLists();
	}

	private void clearLists() {
		// The newest gyro sample is kept so the next integration starts where this one ended; the
		// other buffers start empty for the next step.
		if (gyr.isEmpty()) {
			gyr.clear();
			gyr.add(new AngularVelocity());
		} else {
			AngularVelocity avTemp = gyr.get(gyr.size() - 1);
			gyr.clear();
			gyr.add(avTemp);
		}
		mag.clear();
		acc.clear();
		linearAcc.clear();
	}

	private double getMagOrientation() {
		MagneticField magSum = new MagneticField();
		for (int i = 0; i < this.mag.size(); i++) {
			magSum = magSum.add(mag.get(i));
		}
		// Mean horizontal field; requires mag to be non-empty, otherwise the mean is not a number.
		magSum = magSum.times(1.0 / mag.size());

		ArrayList<Acceleration> linearAccForPCA = new ArrayList<Acceleration>();

		for (ArrayList<Acceleration> linearAccList : linearAccWin) {
			linearAccForPCA.addAll(linearAccList);
		}

		double accTemp[][] = new double[linearAccForPCA.size()][3];
		for (int i = 0; i < linearAccForPCA.size(); i++) {

			accTemp[i] = linearAccForPCA.get(i).toArray();
		}
		// First principal component of the pooled acceleration, taken as the walking axis; its
		// sign is arbitrary, hence the flip below.
		Matrix mobAxis = PCA.PCA(accTemp).getMatrix(0, 2, 0, 0);
		if (mobAxis.get(1, 0) < 0) {
			// 运动主轴的y<0时，即其指向南，所以*-1把其改回指向北。
			mobAxis = mobAxis.times(-1.);
		}

		TriaxialData mobOri = new TriaxialData(mobAxis.get(0, 0),
				mobAxis.get(1, 0), mobAxis.get(2, 0));

		// Unsigned angle between the mean field and the walking axis, 0 to 180 degrees after
		// conversion.
		double theta = Math.acos((magSum.times(mobOri))
				/ (magSum.norm() * mobOri.norm()));

		// This is the z of walking axis × field; a negative value makes theta negative, giving a
		// result in [-180, 180].
		if (mobOri.x * magSum.y - magSum.x * mobOri.y < 0) {
			theta = -theta;
		}
		theta = theta * RAD2DEG;
		magHeadingWin.add(theta);
		// Window of two, so each heading is averaged with the previous one through AngleUtils.
		if (magHeadingWin.size() == 3) {
			magHeadingWin.remove(0);
		}
		return AngleUtils.calculateMeanAngle(magHeadingWin);
	}

	private double getGyrDiff() {
		TriaxialData avSum = new TriaxialData();
		AngularVelocity temp1, temp2;

		// Trapezoid rule: each pair adds (w[i-1]+w[i])/2 times the gap in seconds, in degrees; z
		// rates of 0.2 and 0.4 rad/s 20 ms apart add 0.3*0.02*57.30 ≈ 0.34 degrees.
		for (int i = 1; i < gyr.size(); i++) {
			temp1 = gyr.get(i - 1);
			// Pairs whose first sample has timestamp 0 add nothing.
			if (temp1.timestamp != 0) {
				temp2 = gyr.get(i);

				// Both branches compute the same term.
				if (i == 1) {
					avSum = avSum.add(temp1.add(temp2)
							.times(Math.abs((temp1.timestamp - temp2.timestamp))
									* NS2S / 2 * RAD2DEG));
				} else {
					avSum = avSum
							.add(temp1
									.add(temp2)
									.times(Math.abs((temp1.timestamp - temp2.timestamp))
											* NS2S / 2 * RAD2DEG));
				}
			}
		}
		// Only z is returned, as this step's heading change in degrees.
		return avSum.z;
	}

	/**
	 * Weighted mean of angles: each orientation is repeated round(weight*1000) times before
	 * AngleUtils averages the list, so weights {0.8, 0.2} become 800 and 200 copies, and a weight
	 * under 0.0005 counts as zero.
	 */
	private double fuseOrientations(double[] orientations, double[] weight) {
		ArrayList<Double> list = new ArrayList<Double>();
		for (int i = 0; i < weight.length; i++) {
			int num = (int) Math.round(weight[i] * 1000);

			for (int j = 0; j < num; j++) {
				list.add(orientations[i]);

			}
		}
		return AngleUtils.calculateMeanAngle(list);
	}

	/**
	 * Returns {magnetic heading, gyro change} rounded to two decimals, or {0, 0} before linear
	 * acceleration and magnetic samples arrive; it consumes the same buffers as the per-step
	 * update.
	 */
	public double[] getOrientationMidRes() {
		// Zeros until linear acceleration and magnetic samples have arrived, as in
		// getGyrAndMagOrientation.
		if (linearAcc.isEmpty() || mag.isEmpty()) {
			double oris[] = { 0, 0 };
			return oris;
		}
		// A copy, since clearLists empties linearAcc after each call.
		linearAccWin.add(new ArrayList<Acceleration>(linearAcc));
		// Caps the window at four per-step lists by dropping the oldest.
		if (linearAccWin.size() >= 5) {
			linearAccWin.remove(0);
		}

		double gyrOrientationDiff = getGyrDiff();
		
		// 如果角度发生较大改变，有可能是尖刺的出现
		if (Math.abs(gyrOrientationDiff) > 45) {
			// A large turn makes old magnetic samples stale, so the smoothing window is reset and
			// the oldest samples dropped; the bound shrinks as mag shrinks, so 150 samples lose 60
			// and keep 90.
			magHeadingWin.clear();
			for (int i = 0; i < mag.size() * 2 / 3; i++) {
				mag.remove(0);
			}
		}

		double magOrientation = getMagOrientation();

		// Must follow getGyrDiff and getMagOrientation, because both read the buffers this
		// empties.
		clearLists();
		double orientations[] = { BigDecimal.valueOf(magOrientation)
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(),
				BigDecimal.valueOf(gyrOrientationDiff)
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(),

		};
		return orientations;

	}

	/**
	 * Per-step update returning {flag, gyro heading, magnetic heading, step heading}, where flag 0
	 * to 4 names the weight case; it returns five zeros when no linear acceleration arrived since
	 * the last step.
	 */
	private double[] getGyrAndMagOrientation() {
		linearAccWin.add(new ArrayList<Acceleration>(linearAcc));
		if (linearAccWin.size() >= 5) {
			linearAccWin.remove(0);
		}

		// A list was just added, so only the linearAcc test can be true here; the empty copy stays
		// in the window.
		if (linearAccWin.size() == 0 || linearAcc.size() == 0) {
			double oris[] = { 0, 0, 0, 0, 0 };
			return oris;
		}

		// Drift correction
		{
			double integrationDelta = 0;
			int isStraight = 0;

			// Runs only once two step headings exist; diffTemp is the last step's turn, wrapped
			// into [-180, 180].
			if (lastStepOrientation != 720 && lastTwoStepOrientation != 720) {
				double diffTemp;
				diffTemp = lastStepOrientation - lastTwoStepOrientation;
				if (diffTemp > 180) {
					diffTemp = diffTemp - 360;
				}
				if (diffTemp < -180) {
					diffTemp = diffTemp + 360;
				}
				// A turn beyond Config.straightThreshold makes isStraight nonzero; 0 means walking
				// straight.
				if (Math.abs(diffTemp) > Config.straightThreshold) {
					if (diffTemp > 0) {
						isStraight = -1;
					} else {
						isStraight = 1;
					}
				}

				if (isStraight == 0) {
					// Starting 180 degrees away, the largest possible difference, lets any closer
					// dominant direction win; the loop keeps the nearest one.
					double minDriftMainHeading = lastStepOrientation + 180;
					for (int i = 0; i < Config.dominantDirections.length; i++) {
						if ((getHeadingDiff(lastStepOrientation,
								Config.dominantDirections[i])) < (getHeadingDiff(
								minDriftMainHeading, lastStepOrientation))) {
							minDriftMainHeading = Config.dominantDirections[i];
						}
					}

					diffTemp = lastStepOrientation - minDriftMainHeading;

					if (diffTemp > 180) {
						diffTemp = diffTemp - 360;
					}

					if (diffTemp < -180) {
						diffTemp = diffTemp + 360;
					}

					// Moves the drift term against the deviation by HDE_c per 45 degrees; a
					// deviation of 9 degrees subtracts 0.2*HDE_c.
					if (diffTemp > 0) {
						integrationDelta = lastIntegrationDelta
								- Config.HDE_c * (Math.abs(diffTemp) / 45);
					} else {
						integrationDelta = lastIntegrationDelta
								+ Config.HDE_c * (Math.abs(diffTemp) / 45);
					}

					// Halves the term when the deviation has changed sign since the last straight
					// step.
					if (diffTemp * lastDrift < 0) {
						integrationDelta = integrationDelta / 2;
					}

					this.integrationDeltaList.add(integrationDelta);
					lastDrift = diffTemp;

				} else {
					// On a turn, the collected increments collapse into their mean, which then
					// seeds the list for the next straight stretch.
					double tempSum = 0;
					for (double d : this.integrationDeltaList) {
						tempSum = tempSum + d;
					}
					integrationDelta = tempSum / this.integrationDeltaList.size();

					this.integrationDeltaList.clear();
					lastDrift = 0;

					integrationDeltaList.add(integrationDelta);
				}
				lastIntegrationDelta = integrationDelta;
			}
		}

		double gyrOrientationDiff = getGyrDiff();
		// 如果角度发生较大改变，有可能是尖刺的出现
		if (Math.abs(gyrOrientationDiff) > 45) {
			// Same spike handling as in getOrientationMidRes.
			magHeadingWin.clear();
			for (int i = 0; i < mag.size() * 2 / 3; i++) {
				mag.remove(0);
			}
		}
		double magOrientation = getMagOrientation();
		double gyrOrientation = 720;
		double calibratedMagOrientation = 720;

		// Until initAngle is set, gyrOrientation stays 720, and only the magnetic and previous
		// step headings are fused.
		if (!initAngle) {
			// 在开始的几步大致定一个初始角度

			if (Math.abs(gyrOrientationDiff) > 20) {
				initGyrMagList.clear();
			} else {
				initGyrMagList.add(magOrientation);
			}

			// Needs 11 headings from consecutive steps, each turning at most 20 degrees; their
			// mean becomes the gyro start heading.
			if (initGyrMagList.size() > 10) {
				initAngle = true;
				initGyrHeading = AngleUtils.calculateMeanAngle(initGyrMagList);
				initGyrMagList.clear();
				gyrOrientation = initGyrHeading;
			}
		} else {
			// Dead reckoning from the previous gyro heading, wrapped into [-180, 180].
			gyrOrientation = lastGyrOrientation + gyrOrientationDiff;

			while (gyrOrientation > 180) {
				gyrOrientation = gyrOrientation - 360;
			}

			while (gyrOrientation < -180) {
				gyrOrientation = gyrOrientation + 360;
			}

		}

		// thetaC is the disagreement between gyro and magnetic headings; thetaM is the magnetic
		// change since the last step; both are taken the short way round.
		double thetaC = Math.abs(magOrientation - gyrOrientation);
		if (thetaC > 180) {
			thetaC = 360 - thetaC;
		}

		double thetaM = Math.abs(magOrientation - lastMagOrientation);
		if (thetaM > 180) {
			thetaM = 360 - thetaM;
		}

		int flag = 0;
		double stepOrientation;

		// The gyro heading is still the 720 sentinel.
		if (gyrOrientation > 360) {
			if (lastStepOrientation > 360) {
				stepOrientation = magOrientation;
			} else {
				// A magnetic jump over 15 degrees is trusted only when the gyro also turned 10
				// degrees or more; otherwise the previous step heading dominates 0.8 to 0.2.
				if (lastMagOrientation < 360 && thetaM > 15) {
					if (Math.abs(gyrOrientationDiff) < 10) {
						double[] orientations = { lastStepOrientation,
								magOrientation };
						double[] weights = { 0.8, 0.2 };
						stepOrientation = fuseOrientations(orientations,
								weights);
					} else {
						double[] orientations = { lastStepOrientation,
								magOrientation };
						double[] weights = { 0.2, 0.8 };
						stepOrientation = fuseOrientations(orientations,
								weights);
					}
				} else {
					double[] orientations = { lastStepOrientation,
							magOrientation };
					double[] weights = { 0.5, 0.5 };
					stepOrientation = fuseOrientations(orientations, weights);
				}

			}
			// The output's gyro element then shows the fused heading instead of the sentinel.
			gyrOrientation = stepOrientation;

		} else {
			double[] orientations = { lastStepOrientation, magOrientation,
					gyrOrientation };

			// The Config.weights row applies to {previous step, magnetic, gyro}, chosen by whether
			// thetaC and thetaM are within their thresholds; flag 1 means both within, 4 means
			// both beyond.
			if (thetaC <= thetaCThreshold && thetaM <= thetaMThreshold) {
				double[] weights = Config.weights[0];
				stepOrientation = fuseOrientations(orientations, weights);
				countCond[0]++;
				flag = 1;
			} else if ((thetaC <= thetaCThreshold && thetaM > thetaMThreshold)) {
				double[] weights = Config.weights[1];
				stepOrientation = fuseOrientations(orientations, weights);
				flag = 2;
				countCond[1]++;
			} else if ((thetaC > thetaCThreshold && thetaM <= thetaMThreshold)) {
				flag = 3;
				countCond[2]++;
				double[] weights = Config.weights[2];
				stepOrientation = fuseOrientations(orientations, weights);
			} else {
				flag = 4;
				countCond[3]++;
				double[] weights = Config.weights[3];
				stepOrientation = fuseOrientations(orientations, weights);
			}
		}

		double calibrateMagOri = 720;
		int magFlag = 0;

		double calibrateStepOri = 720;
		int stepFlag = 0;

		double stepDiff = Math.abs(lastStepOrientation - stepOrientation);
		if (stepDiff > 180) {
			stepDiff = 360 - stepDiff;
		}

		if (lastStepOrientation < 360 && stepDiff < 5) {
			++calibrateGyrStepCount;
		} else {
			calibrateGyrStepCount = 0;
		}

		if (calibrateGyrStepCount == 10) {
			calibrateStepOri = stepOrientation;
			stepFlag = 1;
			calibrateGyrStepCount = 0;
		}

		// This part is trying to Calibration
		if ((magFlag + stepFlag) == 1) {
			gyrOrientation = calibrateMagOri * magFlag + calibrateStepOri
					* stepFlag;
		}

		// lastThetaC is only ever 0, so this equals |thetaC|, and the count tracks consecutive
		// steps where gyro and magnetic headings agreed within 5 degrees.
		double thetaCDiff = Math.abs(thetaC - lastThetaC);

		if (thetaCDiff < 5) {
			++magCheckStepCount;
		} else {
			magCheckStepCount = 0;
		}

		if (magCheckStepCount == 5) {
			gyrOrientation = magOrientation;
			stepOrientation = magOrientation;
			magCheckStepCount = 0;
		}

		this.orientationCount++;

		{
			// Pulls the step heading toward the nearest dominant direction, 0.6 to 0.4; for 80 and
			// a dominant 90 the list holds 600 copies of 80 and 400 of 90.
			double minDriftMainHeading = stepOrientation + 180;
			for (int i = 0; i < Config.dominantDirections.length; i++) {
				if ((getHeadingDiff(stepOrientation,
						Config.dominantDirections[i])) < (getHeadingDiff(
						minDriftMainHeading, stepOrientation))) {
					minDriftMainHeading = Config.dominantDirections[i];
				}
			}

			double[] oriTemp = { stepOrientation, minDriftMainHeading };
			double[] weights = { 0.6, 0.4 };
			stepOrientation = fuseOrientations(oriTemp, weights);
			// magOrientation is overwritten, so lastMagOrientation and the returned magnetic
			// element hold the fused heading, not the raw one.
			magOrientation = stepOrientation;

		}
		lastGyrOrientation = gyrOrientation;
		lastMagOrientation = magOrientation;
		lastTwoStepOrientation = lastStepOrientation;
		lastStepOrientation = stepOrientation;

		double[] orientations = { flag, gyrOrientation,
				magOrientation, stepOrientation
		};

		// The buffers are emptied only after every read for this step.
		clearLists();

		currentHeading = stepOrientation;
		return orientations;
	}

	/**
	 * Short-way difference in [0, 180] for inputs less than 360 apart; 170 and -170 give 340,
	 * which folds to 20.
	 */
	private double getHeadingDiff(double h1, double h2) {
		double diff = Math.abs(h1 - h2);
		if (diff > 180) {
			diff = 360 - diff;
		}
		return diff;
	}

	/**
	 * Last fused step heading; 0 until a step completes a full update.
	 */
	public double getCurrentHeading() {
		return currentHeading;
	}
}
