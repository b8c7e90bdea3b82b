package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import cn.hw.ics.locsdk.beans.AtomaticLine;
import cn.hw.ics.locsdk.sensor.util.MagneticSampleTimer;

import java.util.ArrayList;

/**
 * 
 * Giving out some information of two adjacent turns
 */

public class LongTraceMatchProvider {
	/**
	 * Receives one AtomaticLine per stretch between two turns, only when that stretch is at least
	 * 9 steps long.
	 */
	public static interface LTMDataCallBack {
		public void onData(AtomaticLine line);
	}

	/**
	 * Get the step detection module
	 */
	private StepDetectionProvider stepDetectionProvider = null;
	/**
	 * Get the turn detection module
	 */
	private TurnDetectionProvider turnDetectionProvider = null;
	/**
	 * The current step count and previous step count
	 */
	private long currentStepCnt = 0;
	private long previousStepCnt = 0;
	/**
	 * Get the magneticSampler Object
	 */
	private MagneticSampleTimer magneticSamplerTimer = null;
	/**
	 * Start and end time of the current segment
	 */

	private long startTime = 0;
	private long endTime = 0;

	private final SensorManager sensorManager;
	private final TurnDetectionProvider.TurnDetectedCallBack turnDetectedCallBack;

	public LongTraceMatchProvider(Context mContext, LTMDataCallBack callback) {
		magneticSamplerTimer = new MagneticSampleTimer(mContext);
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

		this.ltmDataCallback = callback;
		turnDetectedCallBack = new TurnDetectionProvider.TurnDetectedCallBack() {

					@Override
					public void onTurnDetected(boolean isCurrentTurn) {
						/**
						 * Calculate the length, direction along the trace based
						 * on some constant value and hand the result to the
						 * callback
						 */
						try {
							// when the application detect a turn, then the
							// following procedure will be
							// started
							endTime = System.currentTimeMillis();
							AtomaticLine line = new AtomaticLine();
							line.setStartTime(startTime);
							line.setEndTime(endTime);

							currentStepCnt = stepDetectionProvider
									.getStepCnt();

							ArrayList<Double> magLists = magneticSamplerTimer
									.getMagList();
							ArrayList<Double> directionLists = new ArrayList<Double>();
							directionLists.addAll(magneticSamplerTimer
									.getDirectionList());

							// For example, 12 steps give 12 * 0.65 = 7.8.
							line.setLineLength((currentStepCnt - previousStepCnt)
									* STEP_LENGTH);
							for (int i = 0; i < magLists.size(); i++) {
								line.addMag(magLists.get(i));
							}
							for (int i = 0; i < directionLists.size(); i++) {
								line.addDirection(directionLists.get(i));
							}

							int dir = calculateDirection(directionLists);
							line.setAverageDirection(dir);

							// some updates to the line
							line.calDiffMagList();
							// some updates to the line
							line.calStdMagList();

							line.setStepCnt(stepDetectionProvider.getStepCnt());
							// Must come after both lists have been read into line, since the mag
							// list is not copied here.
							magneticSamplerTimer.clear();

							if (currentStepCnt - previousStepCnt >= 9)
								// long trace match only considers traces of
								// at least 9 steps
							{
								ltmDataCallback.onData(line);
							}

							// Counters and startTime advance even for short stretches, so the next
							// stretch always begins at this turn.
							previousStepCnt = currentStepCnt;

							startTime = System.currentTimeMillis();

						} catch (Exception e) {
							// After an exception previousStepCnt and startTime keep their old
							// values, so the next stretch also covers this one.
							Log.e("log", " an log IOException occured", e);
						}

					}
				};
	}

	public void start() {
		currentStepCnt = 0;
		previousStepCnt = 0;
		magneticSamplerTimer.start();
		stepDetectionProvider = new StepDetectionProvider(sensorManager, null);
		turnDetectionProvider = new TurnDetectionProvider(sensorManager, turnDetectedCallBack);
		stepDetectionProvider.start();
		turnDetectionProvider.start();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Both providers are set to null here; start() creates them again.
	 */
	public void stop() {

		if (stepDetectionProvider != null) {
			stepDetectionProvider.stop();
			stepDetectionProvider = null;
		}
		magneticSamplerTimer.stop();
		if (turnDetectionProvider != null) {
			turnDetectionProvider.stop();
			turnDetectionProvider = null;
		}
		previousStepCnt = 0;

	}

	private static final double STEP_LENGTH = 0.65;

	/**
	 * Values of 315 and up or 45 and below count as north, so negative values count as north.
	 * Boundaries go to the first bin checked: 45 is north, 135 east, 225 south.
	 */
	private int calculateDirection(ArrayList<Double> directions) {

		int eastCnt = 0;
		int westCnt = 0;
		int northCnt = 0;
		int southCnt = 0;

		/**
		 * Count the samples per direction: north for values >= 315 or <= 45,
		 * east for 45..135, south for 135..225, west otherwise
		 */

		for (int i = 0; i < directions.size(); i++) {
			double direction = directions.get(i);
			if (direction >= 315 || direction <= 45) {
				northCnt++;
			} else if (direction >= 45 && direction <= 135) {
				eastCnt++;
			} else if (direction >= 135 && direction <= 225) {
				southCnt++;
			} else{
				westCnt++;
			}
		}
		/**
		 * Return the direction with the most samples
		 */
		int maxCnt = Math.max(Math.max(eastCnt, westCnt),
				Math.max(northCnt, southCnt));
		// Ties favour east, then west, then south. An empty list gives 90.
		if (maxCnt == eastCnt) {
			return 90;
		} else if (maxCnt == westCnt) {
			return -90;
		}
		if (maxCnt == southCnt) {
			return 180;
		} else {
			return 0;
		}
	}

	private LTMDataCallBack ltmDataCallback = null;

}
