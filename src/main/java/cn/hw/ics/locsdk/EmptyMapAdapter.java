/*
 * Copies the source coordinates into the target unchanged; the two arrays must have equal lengths,
 * or it throws.
 */
package cn.hw.ics.locsdk;

/**
 * 空的映射器，不做任何的处理
 */
class EmptyMapAdapter implements CoordinateAdapter{
	@Override
	public void mapPoint(double[] src, double[] tar) {
		if(src.length!=tar.length)
			throw new ArrayIndexOutOfBoundsException("no match");
		System.arraycopy(src, 0, tar, 0, src.length);
	}
}
