package trbw.common;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import geometry.ArcSolver;

/**
 * xs, ys and weights are read by shared index. distances is averaged on its own. Angles are in
 * hundredths of a division, so a full circle is count * 100.
 */
public class ResultCalculator {

	ArrayList<Integer> xs;
	ArrayList<Integer> ys;
	ArrayList<Integer> weights;
	ArrayList<Integer> distances;
	int radius;
	int count;
	public int totalScore;
	public int spread;
	public String averageText;
	public String scoreText;
	public String spreadText;
	public String codeX;
	public String codeY;
	public String codeZ;
	public int meanFirst;
	public int meanSecond;
	public int peak;
	Context context;

	public ResultCalculator(Context ct, ArrayList<Integer> xes, ArrayList<Integer> zig, ArrayList<Integer> quadruple, ArrayList<Integer> flagella, int r, int c) {
		context = ct;
		radius = r;
		count = c;
		xs = xes;
		ys = zig;
		weights = quadruple;
		distances = flagella;
	}

	/**
	 * Returns false when xs is empty or the first ArcSolver finds no point. An exception is shown
	 * as a toast and still returns true, with the results only partly set.
	 */
	public boolean compute() {

		if(xs.isEmpty()) return false;

		meanSecond = 0;
		peak = 0;
		meanFirst = 0;
		spread = 0;
		totalScore = 0;
		spreadText = "";
		scoreText = "";
		codeZ = "";
		codeY = "";
		codeX = "";

		try {
			double bestScoreL = 0;
			double bestScoreR = 0;
			double maxDistance = 0;
			double minDistance = 100000;
			double maxAmplitude = 0;
			double minAmplitude = 0;
			float sumFirst = 0;
			float sumSecond = 0;

			// average
			for (int i = 0; i < xs.size(); i++) {
				sumFirst += xs.get(i);
				sumSecond += weights.get(i);
			}

			meanFirst = (int) (sumFirst / xs.size());
			meanSecond = (int) (sumSecond / weights.size());

			float sn = 0;
			int ic = 0;
			for (int i = 0; i < distances.size(); i++) {
				// Values of 9999 or more are left out. For example, 10, 20 and 9999 give "15".
				if (distances.get(i) < 9999) {
					sn += distances.get(i);
					ic++;
				}
			}

			if (ic > 0) {
				averageText = String.format("%d", (int) (sn / ic));
			} else {
				averageText = "";
			}

			int nRZE = radius;

			// hr stays 0 when radius exceeds count.
			int hr = 0;
			if (nRZE <= count) {
				hr = nRZE * 100;
			}

			// turned by half a circle
			int shiftedHr;
			// Turns hr by half a circle. With count 64, 4000 becomes 800, and 1000 becomes 4200.
			if (hr > (count * 100 / 2) && hr <= count * 100) {
				shiftedHr = hr - count * 50;
			} else {
				shiftedHr = hr + count * 50;
			}

			// solve for this point
			ArcSolver shifterSolver = new ArcSolver(meanFirst, 0, meanSecond, 0);
			shifterSolver.divisions = count;
			shifterSolver.minRange = -1;
			shifterSolver.maxRange = -1;
			shifterSolver.distance = 9000;
			shifterSolver.angle = shiftedHr;
			shifterSolver.hint = 0;
			shifterSolver.compute();

			if (!shifterSolver.isFound()) {
				return false;
			}

			int hmx = shifterSolver.resultX;
			int hmy = shifterSolver.resultY;

			// If no point lands on a side, that side keeps hr, so the midpoint leans back toward
			// hr.
			int xhits = hr;
			int yhits = hr;

			for (int shIdx = 0; shIdx < xs.size(); shIdx++) {

				SegmentSolver hs = new SegmentSolver(hmx, 0, hmy, 0, xs.get(shIdx), 0, weights.get(shIdx), 0);
				hs.divisions = count;
				hs.compute();

				if (hs.isFound()) {

					int x = hs.angleUnits * 100 + hs.angleHundredths;
					double ad = angleDiff(hr, x);

					boolean aL = false;

					if (x < hr && hr <= count * 100 && hr >= count * 25) {
						aL = false;
					} else {
						aL = true;
					}

					// These quarter-circle checks handle directions that wrap past zero.
					if (x < hr && hr > 0 && hr <= count * 25) {
						if (x < count * 25) {
							aL = false;
						}
					}

					if (x > hr && hr >= 0 && hr <= count * 25) {
						if (x < count * 100 && x > count * 75) {
							aL = false;
						}
					}

					// sy is the distance off the hr direction and sx the distance along it.
					double sy = Math.abs(Math.sin(ad)) * hs.distance;
					double sx = Math.cos(ad) * hs.distance;

					if (sy > bestScoreL && !aL) {
						bestScoreL = sy;
						xhits = x;
					}
					if (sy > bestScoreR && aL) {
						bestScoreR = sy;
						yhits = x;
					}
					if (sx > maxDistance) {
						maxDistance = sx;
						maxAmplitude = hs.distance;
					}
					if (sx < minDistance) {
						minDistance = sx;
						minAmplitude = hs.distance;
					}
				}
			}

			totalScore = (int) (bestScoreL + bestScoreR);
			spread = (int) (maxDistance - minDistance);

			scoreText = String.format("%d", totalScore);
			spreadText = String.format("%d", spread);

			int m = midpoint(xhits, yhits);

			ArcSolver solver = new ArcSolver(hmx, 0, hmy, 0);
			solver.divisions = count;
			solver.minRange = -1;
			solver.maxRange = -1;
			// The radius is the mean of the distances of the points with the largest and smallest
			// sx.
			solver.distance = (int) (0.5 * (maxAmplitude + minAmplitude));
			solver.angle = m;
			solver.hint = 0;
			solver.compute();

			if (!solver.isFound()) {
				return false;
			}

			meanFirst = solver.resultX;
			meanSecond = solver.resultY;

			// When ys[0] > 0, the codes are 8 and 6 digits wide with ys[0] as a two-digit codeZ.
			// For example, 1234 gives "00001234". Otherwise both codes are 5 digits wide and codeZ
			// is empty.
			codeX = ys.get(0) > 0 ? String.format("%08d", meanFirst) : String.format("%05d", meanFirst);
			codeY = ys.get(0) > 0 ? String.format("%06d", meanSecond) : String.format("%05d", meanSecond);
			codeZ = ys.get(0) > 0 ? String.format("%02d", ys.get(0)) : String.format("");

		} catch (Exception ex) {
			Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	double angleDiff(int x, int y) {
		// Returns the separation in radians, folded into [0, π]. With count 64, a gap of 4800
		// units is 1.5π and folds to 0.5π.
		double k1 = (Math.PI * 2) / (count * 100);
		double k2 = x > y ? x - y : y - x;
		k2 *= k1;

		k2 = Math.abs(k2) > Math.PI ? (Math.PI * 2 - k2) : Math.abs(k2);

		return k2;
	}

	/**
	 * Circular midpoint. When the angles are more than half a circle apart, the plain average is
	 * moved by half a circle. With count 64, 100 and 6300 give 3200, which is moved to 0.
	 */
	int midpoint(int xb, int yb) {
		int t2 = Math.abs(xb - yb);
		int t1 = (xb + yb) / 2;

		if (t2 < count * 50) {
			return t1;
		}
		if (t2 > count * 50 && t1 < count * 50) {
			return t1 + count * 50;
		} else {
			return t1 - count * 50;
		}
	}
}
