/*
 * Summarizes a set of points. It averages their coordinates, averages distances below 9999 into
 * averageText, then measures how widely the points spread across and along the angle set by
 * direction. It gets a reference point from ArcSolver and takes each point's angle and distance
 * from it with SegmentSolver. Each distance is split into an offset across that angle and a
 * distance along it. The extremes give front and spread, and a second ArcSolver call sets meanX
 * and meanY before they are formatted into codeX, codeY and codeZ.
 */
package trbw.common;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import geometry.ArcSolver;

/**
 * xs and ys are read by shared index. distances is averaged on its own. Angles are in
 * hundredths of a division, so a full circle is count * 100.
 */
public class ResultCalculator {

	ArrayList<Integer> xs;
	ArrayList<Integer> zones;
	ArrayList<Integer> ys;
	ArrayList<Integer> distances;
	int direction;
	int count;
	public int front;
	public int spread;
	public String averageText;
	public String frontText;
	public String spreadText;
	public String codeX;
	public String codeY;
	public String codeZ;
	public int meanX;
	public int meanY;
	public int peak;
	Context context;

	public ResultCalculator(Context ct, ArrayList<Integer> xList, ArrayList<Integer> zoneList, ArrayList<Integer> yList, ArrayList<Integer> rangeList, int dir, int c) {
		context = ct;
		direction = dir;
		count = c;
		xs = xList;
		zones = zoneList;
		ys = yList;
		distances = rangeList;
	}

	/**
	 * Returns false when there are no points or when either ArcSolver call finds no point; the
	 * result fields are reset first.
	 */
	public boolean compute() {

		if(xs.isEmpty()) return false;

		meanY = 0;
		peak = 0;
		meanX = 0;
		spread = 0;
		front = 0;
		spreadText = "";
		frontText = "";
		codeZ = "";
		codeY = "";
		codeX = "";

		try {
			double maxLeftOffset = 0;
			double maxRightOffset = 0;
			double maxDistance = 0;
			double minDistance = 100000;
			double maxAmplitude = 0;
			double minAmplitude = 0;
			float sumFirst = 0;
			float sumSecond = 0;

			// average
			for (int i = 0; i < xs.size(); i++) {
				sumFirst += xs.get(i);
				sumSecond += ys.get(i);
			}

			meanX = (int) (sumFirst / xs.size());
			meanY = (int) (sumSecond / ys.size());

			float sn = 0;
			int ic = 0;
			// Distances of 9999 or more are left out of the average; 1000, 9999 and 1200 give
			// averageText "1100".
			for (int i = 0; i < distances.size(); i++) {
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

			// hr stays 0 when direction exceeds count.
			int hr = 0;
			if (direction <= count) {
				hr = direction * 100;
			}

			// turned by half a circle
			int shiftedHr;
			// shiftedHr lies half a circle from hr; with count 64 (a circle of 6400), hr 1000
			// gives 4200 and hr 5000 gives 1800.
			if (hr > (count * 100 / 2) && hr <= count * 100) {
				shiftedHr = hr - count * 50;
			} else {
				shiftedHr = hr + count * 50;
			}

			// solve for this point
			ArcSolver shifterSolver = new ArcSolver(meanX, 0, meanY, 0);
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

			int leftAngle = hr;
			int rightAngle = hr;

			// For each point, its angle from the reference point, compared with hr, splits its
			// distance into sy across hr and sx along hr. The largest sy on each side is kept with
			// its angle, and the largest and smallest sx are kept with their distances.
			for (int shIdx = 0; shIdx < xs.size(); shIdx++) {

				SegmentSolver hs = new SegmentSolver(hmx, 0, hmy, 0, xs.get(shIdx), 0, ys.get(shIdx), 0);
				hs.divisions = count;
				hs.compute();

				if (hs.isFound()) {

					int angle = hs.angleUnits * 100 + hs.angleHundredths;
					double ad = angleDiff(hr, angle);

					boolean onRight = false;

					// onRight picks the side of hr the point lies on, with extra cases for hr in
					// the first quarter, where angles wrap past zero. With count 64, hr 800 and
					// angle 6000 count as the left side.
					if (angle < hr && hr <= count * 100 && hr >= count * 25) {
						onRight = false;
					} else {
						onRight = true;
					}

					if (angle < hr && hr > 0 && hr <= count * 25) {
						if (angle < count * 25) {
							onRight = false;
						}
					}

					if (angle > hr && hr >= 0 && hr <= count * 25) {
						if (angle < count * 100 && angle > count * 75) {
							onRight = false;
						}
					}

					double sy = Math.abs(Math.sin(ad)) * hs.distance;
					double sx = Math.cos(ad) * hs.distance;

					if (sy > maxLeftOffset && !onRight) {
						maxLeftOffset = sy;
						leftAngle = angle;
					}
					if (sy > maxRightOffset && onRight) {
						maxRightOffset = sy;
						rightAngle = angle;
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

			// front is the width across hr, and spread is the depth along it, from the nearest
			// point to the farthest.
			front = (int) (maxLeftOffset + maxRightOffset);
			spread = (int) (maxDistance - minDistance);

			frontText = String.format("%d", front);
			spreadText = String.format("%d", spread);

			// The new centre is taken from the reference point at the midpoint of the two extreme
			// side angles, at the mean of the distances of the nearest and farthest points.
			int m = midpoint(leftAngle, rightAngle);

			ArcSolver solver = new ArcSolver(hmx, 0, hmy, 0);
			solver.divisions = count;
			solver.minRange = -1;
			solver.maxRange = -1;
			solver.distance = (int) (0.5 * (maxAmplitude + minAmplitude));
			solver.angle = m;
			solver.hint = 0;
			solver.compute();

			if (!solver.isFound()) {
				return false;
			}

			meanX = solver.resultX;
			meanY = solver.resultY;

			// When zones[0] > 0, the codes are 8 and 6 digits wide with zones[0] as a two-digit codeZ.
			// For example, 1234 gives "00001234". Otherwise both codes are 5 digits wide and codeZ
			// is empty.
			codeX = zones.get(0) > 0 ? String.format("%08d", meanX) : String.format("%05d", meanX);
			codeY = zones.get(0) > 0 ? String.format("%06d", meanY) : String.format("%05d", meanY);
			codeZ = zones.get(0) > 0 ? String.format("%02d", zones.get(0)) : String.format("");

		} catch (Exception ex) {
			Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	/**
	 * Returns the smaller angle between x and y in radians. With count 64, x 100 and y 6300 differ
	 * by 6200 units, about 6.09 rad, so the result is 2π minus that, about 0.196 rad (200 units).
	 */
	double angleDiff(int x, int y) {
		double radiansPerUnit = (Math.PI * 2) / (count * 100);
		double diff = x > y ? x - y : y - x;
		diff *= radiansPerUnit;

		diff = Math.abs(diff) > Math.PI ? (Math.PI * 2 - diff) : Math.abs(diff);

		return diff;
	}

	/**
	 * Averages two angles given in hundredths, moving the mean by half a circle when the angles
	 * lie more than half a circle apart. With count 64, 6300 and 100 have a mean of 3200 and give
	 * 0.
	 */
	int midpoint(int xb, int yb) {
		int gap = Math.abs(xb - yb);
		int mean = (xb + yb) / 2;

		if (gap < count * 50) {
			return mean;
		}
		if (gap > count * 50 && mean < count * 50) {
			return mean + count * 50;
		} else {
			return mean - count * 50;
		}
	}
}
