/*
 * Splits each acceleration sample into vertical and horizontal magnitudes relative to a gravity
 * vector, and stores both lists in static fields that readers fetch through the getters. Until
 * getVerAndHor runs, and again after reInit, the getters return null.
 */
package cn.hw.ics.locsdk.feature.AccelerateEliminatedGravity;

import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.util.ArrayList;

public class VerticalAndHorizon {
	private static ArrayList<Double> vertical;
	private static ArrayList<Double> horizontal;

	/**
	 * Get vertical and horizontal acceleration data according to gravity vector.
	 */
	public static void getVerAndHor(ArrayList<SensorDataNode> al, SensorDataNode g) {
		// Fresh lists replace the previous ones, so anyone holding the old lists keeps the earlier
		// window.
		vertical = new ArrayList<Double>();
		horizontal = new ArrayList<Double>();
		for(SensorDataNode t : al) {
			// 去除重力后的加速度向量
			float x = t.x - g.x;
			float y = t.y - g.y;
			float z = t.z - g.z;

			// 竖直向量
			// cof = 在重力方向上的投影系数
            double cof = 1.0 * (x * g.x + y * g.y + z * g.z)
                    / (g.x * g.x + g.y * g.y + g.z * g.z);
            // Projects onto g to get the vertical part. Example: g=(0,0,9.8) and a=(1,0,10.8) give
            // d=(1,0,1), cof of about 0.102 and v=(0,0,1), so h=(1,0,0) and both magnitudes are 1.
            double vx = cof * g.x;
            double vy = cof * g.y;
            double vz = cof * g.z;

            // 水平向量 = 加速度 - 竖直向量
            double hx = x - vx;
            double hy = y - vy;
            double hz = z - vz;

			// Only the magnitude is stored, so upward and downward vertical motion give the same
			// non-negative value.
			vertical.add(norm(vx, vy, vz));
			horizontal.add(norm(hx, hy, hz));
		}
	}
	
	public static double norm(double x, double y, double z) {
		return Math.sqrt(x * x + y * y + z * z);
	}
	
	public static ArrayList<Double> getVertical() {
		return vertical;
	}
	
	public static ArrayList<Double> getHorizontal() {
		return horizontal;
	}
	
	public static void reInit() {
		vertical = null;
		horizontal = null;
	}
}
