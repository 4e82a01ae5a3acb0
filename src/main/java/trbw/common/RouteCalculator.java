package trbw.common;

import geometry.ArcSolver;

/**
 * Callers set mode, divisions and the wrap flags before compute(). The results are midValue,
 * resultDistance and resultScore, with status and found reporting failure.
 */
public class RouteCalculator {

	public int zoneB;
	public int sideB;
	public int phaseB;
	public int x;
	public int y;
	public int zoneA;
	public int sideA;
	public int phaseA;
	public int divisions;
	public int modeB;
	public int mode;
	public int indexA;
	public int indexB;
	public int offsetA;
	public int offsetB;
	public int radiusOne;
	public int radiusTwo;
	public int startAngle;
	public int targetAngle;
	public int resultIndex;
	public int resultDistance;
	public int midValue;
	public int resultScore;
	public int angleHint;
	public int wrapX;
	public int wrapY;
	protected int baseAngle;
	protected int baseRadius;
	protected String errorMessage;
	protected boolean found;
	public int status;
	
	public int flipped;
	
	private double angleStep;
	protected final double pi = Math.PI;
	private final double wrapOffset = 10000000;	

	public RouteCalculator(int sx, int zA, int sdA, int phA, int ah, int ssA, int ssB, int sy, int zB, int sdB, int phB, int sIA, int iIndexB, int sM) {
		reset();
		x = sx;
		zoneA = zA;
		sideA = sdA;
		phaseA = phA;
		
		angleHint = ah;
			
		offsetA = ssA;
		offsetB = ssB;
		
		y = sy;
		zoneB = zB;
		sideB = sdB;
		phaseB = phB;
		
		indexA = sIA;
		indexB = iIndexB;

		modeB = sM;
	}

	public void compute() {

		// Clears previous results so a failed run never leaves stale values.
		reset();

		status = 0;
		found = false;
		
		// Only 60 or 64 divisions are accepted; anything else becomes 64. Angles are in hundredths
		// of a division.
		if(divisions != 60) divisions = 64;
		angleStep = (pi * 2) / (divisions * 100);
		
		// In non-zero mode, x and y must be non-negative (status 6) and both zones must match
		// (status 2).
		if(mode != 0){

			if(x < 0) {
				status = 6;
				return;
			}

			if(y < 0) {
				status = 6;
				return;
			}
			
			if(zoneA != zoneB) {
				status = 2;
				return;	
			}
			
			if(wrapX == 1){
				// This changes x and y in place, so calling compute() again with the flags set
				// subtracts the offset again.
				x = (int)(x - wrapOffset);
			}
			
			if(wrapY == 1){
				y = (int)(y - wrapOffset);
			}
			
		}
		else{
			
			// In mode 0, y, sideB and zoneB are replaced by their values converted into zoneA.
			CoordinateConverter cd = new CoordinateConverter(y, zoneB, sideB, zoneA);
			cd.compute();
			
			if(!cd.isFound()){
				errorMessage = cd.getErrorMessage();
				status = cd.status;
				return;	
			}
			
			y = cd.coordinate;
			sideB = cd.side;
			zoneB = cd.zone;
		}
		
		SegmentSolver segmentSolverA = new SegmentSolver(x, zoneA, sideA, 9999999, y, zoneB, sideB, 9999999);
		segmentSolverA.divisions = divisions;
		segmentSolverA.compute();
		
		if(segmentSolverA.isFound()){
			
			baseAngle = segmentSolverA.angle;
			baseRadius = segmentSolverA.distance;
			
			// When offsetB is 1, offsetA is measured from baseAngle and wrapped into one circle.
			// Otherwise it is an absolute angle.
			if(offsetB == 1){
				startAngle = baseAngle - offsetA;
				
				if(startAngle < 0) startAngle = startAngle + (divisions * 100);
				if(startAngle > (divisions * 100)) startAngle = startAngle - (divisions * 100);
			}
			else{
				startAngle = offsetA;
			}
			
			// When modeB is 1, indexB is measured from the reverse bearing, baseAngle plus half a
			// circle.
			if(modeB == 1){
				targetAngle = baseAngle + (divisions * 50) + indexB;
				
				if(targetAngle < 0) targetAngle = targetAngle + (divisions * 100);
				while(targetAngle > (divisions * 100)) targetAngle = targetAngle - (divisions * 100);
			}
			else{				
				targetAngle = indexB;				
			}

			int arcDeltaA = angularDistance(startAngle, baseAngle);
			int arcDeltaB = angularDistance(targetAngle, (baseAngle + (divisions * 50)) % (divisions * 100));

			if(arcDeltaB > (divisions * 100)) arcDeltaB -= (divisions * 100);

			if(arcDeltaB < 0) arcDeltaB += (divisions * 100);

			// The two end angles and this third angle fill half a circle. Below 1, the two rays do
			// not meet, giving status 4.
			int intervals = 50 * divisions;
			intervals = intervals - (arcDeltaA + arcDeltaB);

			if(intervals < 1){
				status = 4;
				found = false;
				return;
			}
		
			// Law of sines. With divisions 64, end angles of 800 each leave 1600, a quarter
			// circle. A baseRadius of 1000 then gives sin(45°) * 1000 ≈ 707.
			radiusOne = (int)((Math.sin(arcDeltaB * angleStep) * baseRadius) / Math.sin(intervals * angleStep));
			
			ArcSolver arcSolverA = new ArcSolver(x, zoneA, sideA, phaseA);
			arcSolverA.divisions = divisions;
			arcSolverA.angle = startAngle;
			arcSolverA.distance = radiusOne;
			arcSolverA.hint = angleHint;
			arcSolverA.compute();
			
			if(!arcSolverA.isFound()){
				errorMessage = arcSolverA.getErrorMessage();
				status = arcSolverA.status;
				found = false;
				return;
			}
			
			radiusTwo = (int)((Math.sin(arcDeltaA * angleStep) * baseRadius) / Math.sin(intervals * angleStep));
			
			ArcSolver arcSolverB = new ArcSolver(y, zoneB, sideB, phaseB);
			arcSolverB.divisions = divisions;
			arcSolverB.mode = mode;
			arcSolverB.angle = targetAngle;
			arcSolverB.distance = radiusTwo;
			arcSolverB.hint = indexA;
			arcSolverB.compute();
			
			if(!arcSolverB.isFound()){
				errorMessage = arcSolverB.getErrorMessage();
				status = arcSolverB.status;
				found = false;
				return;
			}
			
			if((arcSolverA.resultX >= 0 && arcSolverB.resultX >= 0) || (arcSolverA.resultX < 0 && arcSolverB.resultX < 0)){
				// For example, 3 and 4 give (7 + 0.5) * 0.5 = 3.75, which the cast truncates to 3.
				midValue = (int)(((float)(arcSolverA.resultX + arcSolverB.resultX) + 0.5) * 0.5);
			}
			else{
				// values of opposite sign: mean magnitude, signed by one of the points
				int midValA = (int)(((float)(Math.abs(arcSolverA.resultX) + Math.abs(arcSolverB.resultX)) + 0.5) * 0.5);
				
				if(Math.abs(arcSolverA.resultX) > Math.abs(arcSolverB.resultX)){
					midValue = Math.abs(arcSolverB.resultX) != 0 ? arcSolverA.resultX + (arcSolverB.resultX / Math.abs(arcSolverB.resultX)) * midValA : arcSolverA.resultX;
				}
				if(Math.abs(arcSolverB.resultX) > Math.abs(arcSolverA.resultX)){
					midValue = Math.abs(arcSolverA.resultX) != 0 ? arcSolverA.resultX + midValA * (arcSolverB.resultX / Math.abs(arcSolverB.resultX)) : arcSolverB.resultX;
				}				
			}
			
			// Undoes the wrap offset for negative results in mode 1 and records it in flipped.
			if(midValue < 0 && mode == 1){
				midValue = (int)(midValue + wrapOffset);
				
				flipped = 1;
			}
			
			resultDistance = (int)(((float)(arcSolverA.resultY + arcSolverB.resultY) + 0.5) * 0.5);
			resultIndex = zoneA;
			
			// A hint of 2000 or more drops that solver's score. If both hints are that large, B's
			// score is used.
			if(angleHint < 2000 && indexA < 2000){
				resultScore = (arcSolverA.score + arcSolverB.score) / 2;
			}
			else if(angleHint < 2000){
				resultScore = arcSolverA.score;
			}
			else{
				resultScore = arcSolverB.score;
			}					
			found = true;		
		}
		else{
			errorMessage = segmentSolverA.getErrorMessage();
			status = segmentSolverA.status;
		}
	}
	
	public void reset(){
		resultIndex = 0;
		resultDistance = 0;
		midValue = 0;
		resultScore = 999999;
		found = false;
		errorMessage = "";
		status = 0;
		flipped = 0;
	}

	/**
	 * Shortest separation around the circle, in [0, divisions * 50]. With divisions 64, 100 and
	 * 6300 give 200.
	 */
	int angularDistance(int startAngle, int targetAngle) {

		int b = 0;
		if (startAngle > targetAngle) {
			b = startAngle - targetAngle;
		} else {
			b = targetAngle - startAngle;
		}

		int a = b < 0 ? -b : b;

		int iStep = a <= (divisions * 50) ? a < 0 ? -b : b : (divisions * 100) - b;

		return iStep;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean isFound(){
		return found;
	}

}
