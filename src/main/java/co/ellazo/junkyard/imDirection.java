/*
 * Holds the sign of each axis step from (mex, mey) toward (objx, objy). For example, (5,5) to
 * (2,9) gives DX -1 and DY 1.
 */
package co.ellazo.junkyard;

public class imDirection {
	public int DX = 0;
	public int DY = 0;

	public imDirection(int mex, int mey, int objx, int objy) {
		if (objx - mex != 0)
			DX = Math.abs(objx - mex) / (objx - mex);

		if (objy - mey != 0)
			DY = Math.abs(objy - mey) / (objy - mey);
	}
}
