/*
 * Maps a source coordinate array into a caller-supplied target array.
 */
package cn.hw.ics.locsdk;

/**
 * 用于对原始坐标进行映射，解决因地图坐标系与位置坐标系不同而引起的显示问题
 */
public interface CoordinateAdapter {
	public void mapPoint(double[] src, double[] tar);
}
