package cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity;

import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class InitData {
	private static final String TAG = InitData.class.getSimpleName();
	private static final int startCounter = 5;
	private static int coldStartTime = 0;
	private static ArrayList<SensorDataNode> lastAccelerateList = null;
	private static ArrayList<SensorDataNode> historyAccelerateList = new ArrayList<SensorDataNode>();
	private static SensorDataNode gravity;
	
	public static SensorDataNode getGravity() {
        return gravity;
    }

	public static boolean process(ArrayList<SensorDataNode> acc) {
		// The first 5 batches (coldStartTime 0 to 4) only fill history and return false. The 6th
		// batch sets gravity from the history mean and is kept as the previous batch, with no
		// split yet. Every later batch is split.
		if(coldStartTime <= startCounter) {
			if(coldStartTime == startCounter) {
				lastAccelerateList = acc;
				// 获取Gravity vector
				gravity = Gravity.getMean(historyAccelerateList);

				coldStartTime++;
				return true;
			} else {
				historyAccelerateList.addAll(acc);
				coldStartTime++;
				return false;
			}
		} else {
			// Window = previous batch followed by the current one.
			ArrayList<SensorDataNode> curAccelerate = new ArrayList<SensorDataNode>();
			curAccelerate.addAll(lastAccelerateList);
			curAccelerate.addAll(acc);
			// which is doing for the estimation of IMU's gravity Vector.
			// finally, return the gravity Vector(3 axis)
			gravity = Gravity.estimateGravity(curAccelerate, historyAccelerateList, gravity);
			// According to the gravity vector, separate the original vector
			VerticalAndHorizon.getVerAndHor(curAccelerate, gravity);
			// drop the oldest acc.size() elements and append the previous batch
            for (int i = acc.size() - 1; i >= 0; i--) {
            	// Removing from the highest index down keeps the lower indices valid. History must
            	// hold at least acc.size() items.
            	historyAccelerateList.remove(i);
            }
			historyAccelerateList.addAll(lastAccelerateList);
			lastAccelerateList = acc;
			return true;
		}
	}
	
	/**
	 * gravity is kept here. It is replaced when the 6th batch after this reset recomputes it.
	 */
	public static void reInit() {
		coldStartTime = 0;
		historyAccelerateList.clear();
		lastAccelerateList = null;
		VerticalAndHorizon.reInit();
	}
}
