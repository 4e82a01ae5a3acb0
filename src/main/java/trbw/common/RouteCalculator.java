/*
 * Finds where two lines meet, one leaving point A and one leaving point B, each at a given angle,
 * and returns the crossing as resultX and resultY in zoneA. compute() first brings the points into
 * matching terms: in non-zero mode it checks the zones and applies wrapOffset, and in mode 0 it
 * converts B into zoneA. It then gets the bearing and distance from A to B from SegmentSolver.
 * From the triangle formed by A, B and the crossing, it works out each leg's length by the law of
 * sines, asks ArcSolver for the point from each end and averages the two answers.
 */
package trbw.common;

import geometry.ArcSolver;

/**
 * Callers set mode, divisions and the hemispheres before compute(). The results are resultX,
 * resultY and resultHeight, with status and found reporting failure.
 */
public class RouteCalculator {

	public int zoneB;
	public int yB;
	public int heightB;
	public int xA;
	public int xB;
	public int zoneA;
	public int yA;
	public int heightA;
	public int divisions;
	public int fromBaseB;
	public int mode;
	public int hintB;
	public int directionB;
	public int directionA;
	public int fromBaseA;
	public int radiusOne;
	public int radiusTwo;
	public int startAngle;
	public int targetAngle;
	public int resultZone;
	public int resultY;
	public int resultX;
	public int resultHeight;
	public int hintA;
	public int hemisphereA;
	public int hemisphereB;
	protected int baseAngle;
	protected int baseRadius;
	protected String errorMessage;
	protected boolean found;
	public int status;
	
	public int flipped;
	
	private double angleStep;
	protected final double pi = Math.PI;
	private final double wrapOffset = 10000000;	

	/**
	 * The parameters come in this order: A's x, zone, y, height and hint, then directionA and
	 * fromBaseA, then B's x, zone, y, height, hint, direction and fromBase. reset() runs first so
	 * the results start at their defaults.
	 */
	public RouteCalculator(int sx, int zA, int sdA, int phA, int ah, int ssA, int ssB, int sy, int zB, int sdB, int phB, int sIA, int iIndexB, int sM) {
		reset();
		xA = sx;
		zoneA = zA;
		yA = sdA;
		heightA = phA;
		
		hintA = ah;
			
		directionA = ssA;
		fromBaseA = ssB;
		
		xB = sy;
		zoneB = zB;
		yB = sdB;
		heightB = phB;
		
		hintB = sIA;
		directionB = iIndexB;

		fromBaseB = sM;
	}

	public void compute() {

		reset();

		status = 0;
		found = false;
		
		// Any value other than 60 becomes 64; angleStep is radians per hundredth of a division,
		// which is 2π/6400 for 64.
		if(divisions != 60) divisions = 64;
		angleStep = (pi * 2) / (divisions * 100);
		
		// In non-zero mode, xA and xB must be non-negative (status 6) and both zones must match
		// (status 2).
		if(mode != 0){

			if(xA < 0) {
				status = 6;
				return;
			}

			if(xB < 0) {
				status = 6;
				return;
			}
			
			if(zoneA != zoneB) {
				status = 2;
				return;	
			}
			
			if(hemisphereA == 1){
				// This changes xA and xB in place, so calling compute() again with the flags set
				// subtracts the offset again.
				xA = (int)(xA - wrapOffset);
			}
			
			if(hemisphereB == 1){
				xB = (int)(xB - wrapOffset);
			}
			
		}
		else{
			
			// In mode 0, xB, yB and zoneB are replaced by their values converted into zoneA.
			CoordinateConverter cd = new CoordinateConverter(xB, zoneB, yB, zoneA);
			cd.compute();
			
			if(!cd.isFound()){
				errorMessage = cd.getErrorMessage();
				status = cd.status;
				return;	
			}
			
			xB = cd.coordinate;
			yB = cd.side;
			zoneB = cd.zone;
		}
		
		SegmentSolver segmentSolverA = new SegmentSolver(xA, zoneA, yA, 9999999, xB, zoneB, yB, 9999999);
		segmentSolverA.divisions = divisions;
		segmentSolverA.compute();
		
		if(segmentSolverA.isFound()){
			
			// baseAngle is A's bearing to B and baseRadius is the distance between them, as
			// SegmentSolver reports them.
			baseAngle = segmentSolverA.angle;
			baseRadius = segmentSolverA.distance;
			
			// When fromBaseA is 1, directionA is measured from baseAngle and wrapped into one circle.
			// Otherwise it is an absolute angle.
			if(fromBaseA == 1){
				startAngle = baseAngle - directionA;
				
				// With divisions 64, baseAngle 500 and directionA 800 give -300, which wraps to
				// 6100.
				if(startAngle < 0) startAngle = startAngle + (divisions * 100);
				if(startAngle > (divisions * 100)) startAngle = startAngle - (divisions * 100);
			}
			else{
				startAngle = directionA;
			}
			
			// When fromBaseB is 1, directionB is measured from the reverse bearing, baseAngle plus half a
			// circle.
			if(fromBaseB == 1){
				targetAngle = baseAngle + (divisions * 50) + directionB;
				
				if(targetAngle < 0) targetAngle = targetAngle + (divisions * 100);
				while(targetAngle > (divisions * 100)) targetAngle = targetAngle - (divisions * 100);
			}
			else{				
				targetAngle = directionB;				
			}

			// arcDeltaA and arcDeltaB are the triangle's angles at A and B: each line's turn away
			// from the line joining the points, with the one at B measured from the reverse
			// bearing.
			int arcDeltaA = angularDistance(startAngle, baseAngle);
			int arcDeltaB = angularDistance(targetAngle, (baseAngle + (divisions * 50)) % (divisions * 100));

			if(arcDeltaB > (divisions * 100)) arcDeltaB -= (divisions * 100);

			if(arcDeltaB < 0) arcDeltaB += (divisions * 100);

			// A triangle's angles sum to half a circle, so intervals is the angle at the crossing.
			// Below 1 the lines do not form a triangle, and status 4 is set.
			int intervals = 50 * divisions;
			intervals = intervals - (arcDeltaA + arcDeltaB);

			if(intervals < 1){
				status = 4;
				found = false;
				return;
			}
		
			// By the law of sines, the leg from A faces the angle at B. With divisions 64, angles
			// of 1067 and 1067 leave an intervals of 1066, so both legs come out at about
			// baseRadius.
			radiusOne = (int)((Math.sin(arcDeltaB * angleStep) * baseRadius) / Math.sin(intervals * angleStep));
			
			ArcSolver arcSolverA = new ArcSolver(xA, zoneA, yA, heightA);
			arcSolverA.divisions = divisions;
			arcSolverA.angle = startAngle;
			arcSolverA.distance = radiusOne;
			arcSolverA.hint = hintA;
			arcSolverA.compute();
			
			if(!arcSolverA.isFound()){
				errorMessage = arcSolverA.getErrorMessage();
				status = arcSolverA.status;
				found = false;
				return;
			}
			
			radiusTwo = (int)((Math.sin(arcDeltaA * angleStep) * baseRadius) / Math.sin(intervals * angleStep));
			
			ArcSolver arcSolverB = new ArcSolver(xB, zoneB, yB, heightB);
			arcSolverB.divisions = divisions;
			arcSolverB.mode = mode;
			arcSolverB.angle = targetAngle;
			arcSolverB.distance = radiusTwo;
			arcSolverB.hint = hintB;
			arcSolverB.compute();
			
			if(!arcSolverB.isFound()){
				errorMessage = arcSolverB.getErrorMessage();
				status = arcSolverB.status;
				found = false;
				return;
			}
			
			// Results of the same sign give their truncated mean; 100 and 203 give 151. Results of
			// opposite sign and equal size match neither branch below, so resultX stays 0 from
			// reset.
			if((arcSolverA.resultX >= 0 && arcSolverB.resultX >= 0) || (arcSolverA.resultX < 0 && arcSolverB.resultX < 0)){
				resultX = (int)(((float)(arcSolverA.resultX + arcSolverB.resultX) + 0.5) * 0.5);
			}
			else{
				// values of opposite sign: mean magnitude, signed by one of the points
				int midValA = (int)(((float)(Math.abs(arcSolverA.resultX) + Math.abs(arcSolverB.resultX)) + 0.5) * 0.5);
				
				if(Math.abs(arcSolverA.resultX) > Math.abs(arcSolverB.resultX)){
					resultX = Math.abs(arcSolverB.resultX) != 0 ? arcSolverA.resultX + (arcSolverB.resultX / Math.abs(arcSolverB.resultX)) * midValA : arcSolverA.resultX;
				}
				if(Math.abs(arcSolverB.resultX) > Math.abs(arcSolverA.resultX)){
					resultX = Math.abs(arcSolverA.resultX) != 0 ? arcSolverA.resultX + midValA * (arcSolverB.resultX / Math.abs(arcSolverB.resultX)) : arcSolverB.resultX;
				}				
			}
			
			// In mode 1 a negative result is moved back up by wrapOffset, and flipped records
			// that.
			if(resultX < 0 && mode == 1){
				resultX = (int)(resultX + wrapOffset);
				
				flipped = 1;
			}
			
			resultY = (int)(((float)(arcSolverA.resultY + arcSolverB.resultY) + 0.5) * 0.5);
			resultZone = zoneA;
			
			// The score from each end is used only where that end's hint is below 2000; if neither
			// hint is, B's score is used.
			if(hintA < 2000 && hintB < 2000){
				resultHeight = (arcSolverA.score + arcSolverB.score) / 2;
			}
			else if(hintA < 2000){
				resultHeight = arcSolverA.score;
			}
			else{
				resultHeight = arcSolverB.score;
			}					
			found = true;		
		}
		else{
			errorMessage = segmentSolverA.getErrorMessage();
			status = segmentSolverA.status;
		}
	}
	
	/**
	 * Clears the results before each run; resultHeight stays 999999 and found stays false when
	 * compute() returns early.
	 */
	public void reset(){
		resultZone = 0;
		resultY = 0;
		resultX = 0;
		resultHeight = 999999;
		found = false;
		errorMessage = "";
		status = 0;
		flipped = 0;
	}

	/**
	 * Returns the shorter way round between two angles in hundredths; with divisions 64, 100 and
	 * 6300 give 6400 - 6200 = 200.
	 */
	int angularDistance(int startAngle, int targetAngle) {

		int b = 0;
		if (startAngle > targetAngle) {
			b = startAngle - targetAngle;
		} else {
			b = targetAngle - startAngle;
		}

		int a = b < 0 ? -b : b;

		return a <= (divisions * 50) ? a < 0 ? -b : b : (divisions * 100) - b;
	}

	/**
	 * Empty after the status 2, 4 and 6 exits, which set no message; after a solver fails, it
	 * carries that solver's message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean isFound(){
		return found;
	}

}
