package in.co.drarelin.fitting;

import in.co.drarelin.matrix.Matrix;
import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

public final class LogisticFit{
	public Matrix coefficients = null;
	public int converged = 1;
	public int iteration = 1;
	
	LogisticFit(Matrix x, Matrix y, Matrix b, Matrix w, Matrix A, int[] m) throws VitalsLicenseException {
		Statistics.checkLicense();

		int r = y.getRowCount();
		Matrix Yb = b.copy();
		coefficients = new Matrix(r, 1);
		
		// convergence criterion
		Matrix slope = LogisticFit.solveStep(Yb, A, m);
		// The loop ends once the step norm falls to a tenth of the first one.
		double deltaLim = 0.1 * slope.norm();
		double nunWn = Yb.transpose().multiply(slope).get(0, 0);
		converged = 1;
		// maxit is the number of unknowns, so the loop body runs at most r times.
		int maxit = Math.max(1, r);
		Matrix Xb = null;
		double nunWn0 = 0;
		for(iteration = 1; iteration <= maxit; iteration++){
			if(iteration != 1){
				// Later passes add the previous direction, scaled by the ratio of the new nunWn to
				// the old one.
				slope = slope.plus(Xb.scale(nunWn / nunWn0));
			}
			Xb = slope;
			
			Matrix gg = x.multiply(w.elementTimes(x.multiply(Xb), 0)).plus(y.multiply(Xb));
			double nunGn = Xb.transpose().multiply(gg).get(0, 0); // v*G
			
			// Non-positive curvature along the direction stops the loop. It returns the
			// unit-length direction and sets converged to 0.
			if(nunGn <= 0){
				coefficients = Xb.divide(Xb.norm());
				converged = 0;
				return;
			}
			// The step length is the ratio nunWn / nunGn. For example, 4 / 2 gives 2.
			double delta = nunWn / nunGn;
			coefficients = coefficients.plus(Xb.scale(delta));
			Yb = Yb.minus(gg.scale(delta));
			
			// check convergence
			slope = LogisticFit.solveStep(Yb, A, m);
			if(slope.norm() <= deltaLim){
				return;
			}
			double nunWn1 = Yb.transpose().multiply(slope).get(0, 0);
			nunWn0 = nunWn;
			nunWn = nunWn1;
		}
	}
	
	private static Matrix solveStep(Matrix Y, Matrix A, int[] m) throws VitalsLicenseException{
		int p = Y.getRowCount();
		
		// an empty index set selects every row, with the identity as default for A
		int[] ip;
		if(m.length == 0){
			int[] i = new int[p];
			for(int j = 0; j < p; j++){
				i[j] = j;
			}
			ip = i;
			if(A == null){
				A = Matrix.identity(p, p);
			}
		}else{
			ip = m;
		}
		Matrix B = Y.select(ip, Y.getColumnCount() -1);
		B = A.solve(A.transpose().solve(B));
		// the solved rows go back to their places in a full-length step, zero elsewhere
		Matrix step = new Matrix(p, 1);
		for(int j = 0; j < ip.length; j++){
			step.set(ip[j], 0, B.get(j, 0));
		}
		return step;
	}	
}
